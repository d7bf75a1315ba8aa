/*
 * File input stream over the entity's file. After the file is closed, it tells the entity to clear
 * its input slot so that a new input stream can be opened.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * ファイルエンティティ向け入力ストリームの実装
 */
public class FileEntityInputStream extends FileInputStream {
    private FileEntity file;

    public FileEntityInputStream(FileEntity file) throws FileNotFoundException {
        super(file.getFile());
        this.file = file;
    }

    @Override
    public void close() throws IOException {
        super.close();
        file.releaseInputStream();
    }
}
