package unnamed;

import android.view.View;

import jp.gree.reward.sdk.GreeRewardPromotionLayout;

public final class InquiryButtonListener implements View.OnClickListener {
    GreeRewardPromotionLayout layout;

    public InquiryButtonListener(GreeRewardPromotionLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {

        GreeRewardPromotionLayout.b(this.layout).setVisibility(View.GONE);
        GreeRewardPromotionLayout.c(this.layout).setVisibility(View.GONE);
        GreeRewardPromotionLayout.d(this.layout).setVisibility(View.VISIBLE);
        GreeRewardPromotionLayout.e(this.layout).setVisibility(View.VISIBLE);

        GreeRewardPromotionLayout.e(this.layout).setWebViewClient(new InquiryWebViewClient(this));
        GreeRewardPromotionLayout.e(this.layout).getSettings().setBuiltInZoomControls(true);
        GreeRewardPromotionLayout.e(this.layout).getSettings().setJavaScriptEnabled(true);
        GreeRewardPromotionLayout.e(this.layout).requestFocus(View.FOCUS_DOWN);
        String inquiryUrl = GreeRewardPromotionLayout.a(this.layout, "q");
        LogHelper.log("inquiryUrl: ", inquiryUrl);
        GreeRewardPromotionLayout.e(this.layout).loadUrl(inquiryUrl);
        GreeRewardPromotionLayout.e(this.layout).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }
}
