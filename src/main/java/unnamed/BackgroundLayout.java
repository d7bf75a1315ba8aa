package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import jp.syvomex.androidsdk.ProgressActivity;

public final class BackgroundLayout extends LinearLayout {
    public BackgroundLayout(ProgressActivity progressActivity, Context context) {
        super(context);
        this.setBackgroundColor(Color.WHITE);
    }
}
