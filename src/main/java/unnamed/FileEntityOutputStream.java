/*
 * File output stream over the entity's file. After the file is closed, it tells the entity to
 * clear its output slot so that a new output stream can be opened.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ファイルエンティティ向け出力ストリームの実装
 */
public class FileEntityOutputStream extends FileOutputStream {
    private FileEntity file;

    public FileEntityOutputStream(FileEntity file) throws FileNotFoundException {
        super(file.getFile());
        this.file = file;
    }

    @Override
    public void close() throws IOException {
        super.close();
        file.releaseOutputStream();
    }
}
