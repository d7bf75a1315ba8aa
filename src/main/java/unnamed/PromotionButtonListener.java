package unnamed;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import jp.gree.reward.sdk.GreeRewardPromotionLayout;

public final class PromotionButtonListener implements View.OnClickListener {
    private GreeRewardPromotionLayout layout;

    public PromotionButtonListener(GreeRewardPromotionLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {

        ((InputMethodManager) GreeRewardPromotionLayout.a(this.layout).getSystemService("input_method"))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
        GreeRewardPromotionLayout.e(this.layout).setVisibility(View.GONE);
        GreeRewardPromotionLayout.d(this.layout).setVisibility(View.GONE);
        GreeRewardPromotionLayout.b(this.layout).setVisibility(View.VISIBLE);
        GreeRewardPromotionLayout.c(this.layout).setVisibility(View.VISIBLE);
        String promotionUrl = GreeRewardPromotionLayout.a(this.layout, "i");
        LogHelper.log("promotionUrl: ", promotionUrl);
        GreeRewardPromotionLayout.c(this.layout).loadUrl(promotionUrl);
        GreeRewardPromotionLayout.c(this.layout).setVisibility(View.VISIBLE);

    }
}
