package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The application's resource archive (res/raw/work_res), a zip read whole into memory.
 */
public class ResourceArchive extends ZipArchive {
    public ResourceArchive(InputStream in) throws IOException {
        super(in, "work_res");
    }

    public ResourceArchive(byte[] data) {
        super(data);
    }
}
