package unnamed;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public class DisplayInfo {
    private static Display display = null;

    protected DisplayInfo(Context context) {
        DisplayInfo.display = ((WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    protected int getDisplayWidth() {
        return display.getWidth();
    }

    protected int getDisplayHeight() {
        return display.getHeight();
    }
}
