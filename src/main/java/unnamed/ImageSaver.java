/*
 * Saves a BitmapImage to external storage after the user confirms a folder and file name in an
 * InputDialog. save posts the dialog to DojaSystem.handler and blocks on the static latch until
 * SaveDialogClickListener or SaveDialogKeyListener counts it down. Only the positive button sets
 * the static confirmed flag. It then writes the original bytes, or a PNG of the bitmap if they
 * were dropped, registers the file with MediaStore and posts a result dialog. It returns 0 on
 * success and -1 on cancel, interruption or failure.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public class ImageSaver {

    private static ImageSaver instance = new ImageSaver();
    static CountDownLatch latch;
    static boolean confirmed;

    @SuppressWarnings("deprecation")
    public static int save(Sprite sprite) {
        // Locking on the single instance lets only one save run at a time, so the static latch and
        // confirmed flag belong to it.
        synchronized (instance) {
            // A sprite that is not a BitmapImage throws ClassCastException, and one whose bitmap
            // was released throws StatusException(1).
            if (((BitmapImage) sprite).bitmap == null) {
                throw new StatusException(1);
            }
            long timeMillis = System.currentTimeMillis();
            // In this pattern kk gives the hour as 1 to 24, and the same timeMillis later becomes
            // DATE_TAKEN.
            String str = DateFormat.format("yyyy-MM-dd_kk.mm.ss", timeMillis).toString() + ".jpg";
            final Activity activity = DojaSystem.activity;
            // Reset because the static flag may still be true from an earlier save.
            confirmed = false;
            SaveDialogClickListener listener = new SaveDialogClickListener(Objects.requireNonNull(instance));
            SaveDialogKeyListener keyListener = new SaveDialogKeyListener(Objects.requireNonNull(instance));
            // The dialog starts with the default folder and name, and after the latch opens
            // getFirstText and getSecondText return the folder and file name to use.
            InputDialog shower = new InputDialog(activity, listener, keyListener, "/CELES_SS", str);
            DojaSystem.handler.post(shower);
            latch = new CountDownLatch(1);
            try {
                // Blocks the caller until a listener counts down, so save must not run on the
                // handler's thread, where the dialog itself has to run.
                latch.await();
                latch = null;

                // The Back key and any non-positive button leave confirmed false, so nothing is
                // written.
                if (!confirmed) {
                    return -1;
                }

                String first = shower.getFirstText();
                final String dest = shower.getSecondText();
                File path = Environment.getExternalStorageDirectory();
                // The folder text is appended directly to the storage path, so it needs a leading
                // slash, as "/CELES_SS" has.
                File folder = new File(path + first);

                // A folder that is missing and cannot be created is reported through string 21
                // with $Path replaced.
                if (!folder.exists() && !folder.mkdirs()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(GeneralUtil.replaceFirst(LocalizedStrings.getString(21), "$Path", first));
                    builder.setPositiveButton("OK", null);
                    // Result dialogs go through the handler because this code runs off that
                    // thread.
                    DojaSystem.handler.post(new DialogShower(builder));
                    return -1;
                }

                File file = new File(folder + "/" + dest);

                // An existing file is never overwritten, and string 22 names it instead.
                if (file.exists()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(GeneralUtil.replaceFirst(LocalizedStrings.getString(22), "$FName", dest));
                    builder.setPositiveButton("OK", null);
                    DojaSystem.handler.post(new DialogShower(builder));
                    return -1;
                }

                boolean isWriteOK;
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    // Without kept bytes the bitmap is written as PNG, which ignores the quality
                    // value of 0.
                    byte[] bytes = ((BitmapImage) sprite).bytes;
                    if (bytes != null) {
                        out.write(bytes);
                    } else {
                        ((BitmapImage) sprite).bitmap
                                .compress(Bitmap.CompressFormat.PNG, 0, out);
                    }
                    isWriteOK = true;
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    isWriteOK = false;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    isWriteOK = false;
                } finally {
                    // A failure on close is only printed and does not change isWriteOK.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                if (isWriteOK) {
                    // Register the saved file with the media gallery
                    ContentValues cv = new ContentValues(7);
                    // The file name serves as both title and display name.
                    cv.put(MediaStore.MediaColumns.TITLE, dest);
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, dest);
                    cv.put(MediaStore.Images.ImageColumns.DATE_TAKEN, Long.toString(timeMillis));
                    cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(LocalizedStrings.getString(24));
                    builder.setPositiveButton("OK", null);
                    DojaSystem.handler.post(new DialogShower(builder));
                    return 0;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // A failed write reports string 23 with $FName replaced by the file name.
                builder.setMessage(GeneralUtil.replaceFirst(LocalizedStrings.getString(23), "$FName", dest));
                builder.setPositiveButton("OK", null);
                DojaSystem.handler.post(new DialogShower(builder));
                return -1;

            } catch (InterruptedException e) {
                // Interruption while waiting returns -1 and writes nothing.
                e.printStackTrace();
                return -1;
            }
        }
    }
}
