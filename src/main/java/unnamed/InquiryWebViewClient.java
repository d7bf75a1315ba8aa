package unnamed;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.gree.reward.sdk.GreeRewardPromotionLayout;

final class InquiryWebViewClient extends WebViewClient {
    private InquiryButtonListener inquiry;

    InquiryWebViewClient(InquiryButtonListener inquiry) {
        this.inquiry = inquiry;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        GreeRewardPromotionLayout.f(this.inquiry.layout).setVisibility(View.GONE);
        GreeRewardPromotionLayout.g(this.inquiry.layout)
                .setText(GreeRewardPromotionLayout.e(this.inquiry.layout).getTitle());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        webView.loadUrl(url);
        return false;
    }
}
