package unnamed;

import java.io.IOException;

/** Another name of CsvReader. */
public class ArcReader extends CsvReader {
    public ArcReader(FileSystem fs, String filepath) throws IOException {
        super(fs, filepath);
    }
}
