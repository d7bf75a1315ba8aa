package unnamed;

import android.app.Activity;
import android.view.View;

import jp.gree.reward.sdk.GreeRewardPromotionActivity;
import jp.gree.reward.sdk.GreeRewardPromotionLayout;

public final class CloseButtonListener implements View.OnClickListener {
    private GreeRewardPromotionLayout layout;

    public CloseButtonListener(GreeRewardPromotionLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {

        if (GreeRewardPromotionLayout.a(this.layout) instanceof GreeRewardPromotionActivity) {
            ((Activity) GreeRewardPromotionLayout.a(this.layout)).finish();
        } else {
            this.layout.c();
        }
    }
}
