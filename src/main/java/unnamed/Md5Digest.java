package unnamed;

/**
 * A message digest (MD5, SHA-256, ...) as the running engine provides it.
 */
public abstract class Md5Digest {
    private final String algorithm;

    protected Md5Digest(String algorithm) {
        this.algorithm = algorithm;
    }

    public static Md5Digest getInstance(String algorithm) {
        return GlEngine.instance.createDigest(algorithm);
    }

    public abstract void update(byte in);

    public abstract void update(byte[] in, int off, int len);

    public abstract byte[] digest();

    public abstract byte[] digest(byte[] in);

    public abstract void reset();
}
