/*
 * Supplies a newly constructed ServerConfig on every create call.
 */
package unnamed;

public class Factory
{
    public ServerConfig create() {
        return new ServerConfig();
    }
}
