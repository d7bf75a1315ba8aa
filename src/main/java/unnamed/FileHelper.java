/*
 * File helpers: readFirstLine returns the first line of a UTF-8 file, writeInternalFile writes a
 * string to an app-private file through the Context, and writeExternalFile writes one under the
 * external storage root when ExternalStorage reports it mounted. Both writers return quietly on
 * missing arguments, and every stream is closed in a finally block.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileHelper {

    public FileHelper() {
        super();
    }

    /**
     * Returns null for an empty file; a missing file throws FileNotFoundException from
     * FileInputStream.
     */
    protected String readFirstLine(String filePath) throws IOException {
        String line = null;

        BufferedReader br = null;
        InputStreamReader is = null;
        FileInputStream fi = null;

        try {
            fi = new FileInputStream(filePath);
            is = new InputStreamReader(fi, "UTF-8");
            br = new BufferedReader(is);
            line = br.readLine();
        } finally {
            if (br != null) {
                br.close();
            }
            if (is != null) {
                is.close();
            }
            if (fi != null) {
                fi.close();
            }
        }

        return line;
    }

    /**
     * mode goes straight to openFileOutput, for example Context.MODE_PRIVATE; content is encoded
     * with the platform default charset.
     */
    protected void writeInternalFile(Context context, String fileName, String content, int mode)
            throws IOException {
        if ((context == null) || (fileName == null) || (fileName.length() == 0) || (content == null)
                || (fileName.length() == 0)) {
            return;
        }

        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(fileName, mode);
            fos.write(content.getBytes());
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    protected void writeExternalFile(String fileName, String content) throws IOException {
        if ((fileName == null) || (fileName.length() == 0) || (content == null)
                || (fileName.length() == 0)) {
            return;
        }

        ExternalStorage storage = new ExternalStorage();

        FileOutputStream fos = null;
        // When storage is not mounted nothing is written and no error is raised; an existing file
        // at the path is overwritten.
        if (storage.isExternalAvailable()) {
            try {
                String baseDir = Environment.getExternalStorageDirectory().toString();
                String fullPath = baseDir + "/" + fileName;
                File file = new File(fullPath);
                fos = new FileOutputStream(file);
                fos.write(content.getBytes());
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        }

    }

}
