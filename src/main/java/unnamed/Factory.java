package unnamed;

public class Factory
{
    /**
     * Every call returns a fresh config.
     */
    public ServerConfig create() {
        return new ServerConfig();
    }

    public ServerConfig getServer() {
        return create();
    }

    public ServerConfig getAuthenticator() {
        return create();
    }
}
