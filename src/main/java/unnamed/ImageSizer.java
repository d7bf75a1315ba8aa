/*
 * Computes a target width and height for a bitmap from a maximum width and a size mode, keeping
 * the bitmap's aspect ratio.
 */
package unnamed;

import android.graphics.Bitmap;

public class ImageSizer {

    private int maxWidth = 0;

    private int sizeMode = 0;

    protected ImageSizer(int maxWidth, int maxHeight, int sizeMode) {
        this.maxWidth = maxWidth;
        this.sizeMode = sizeMode;
    }

    /**
     * Returns null for a null bitmap. Example: maxWidth 480, mode 2 and a 200x100 bitmap give
     * width 240 and height 120; a mode other than 1 or 2 gives {0, 0}.
     */
    protected int[] computeSize(Bitmap image) {
        int[] size = null;

        if (image == null) {
            return size;
        }

        size = new int[2];

        int originalWidth = image.getWidth();
        int originalHeight = image.getHeight();

        int width = 0;
        int height = 0;

        // mode 1 uses the full width, mode 2 half of it
        switch (sizeMode) {
        case 1:
            width = maxWidth;
            break;
        case 2:
            width = maxWidth / 2;
            break;
        default:
            break;
        }

        // keeps the bitmap's aspect ratio
        height = (int) ((float) width / originalWidth * originalHeight);

        size[0] = width;
        size[1] = height;

        return size;
    }
}
