package unnamed;

/** Another name of RemoteFileRoot. */
public class ResourceOpener extends RemoteFileRoot {
    public ResourceOpener(String baseUrl, String basePath) {
        super(baseUrl, basePath);
    }
}
