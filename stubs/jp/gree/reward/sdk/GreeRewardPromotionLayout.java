// Stand-in for jp.gree.reward.sdk.GreeRewardPromotionLayout of the GREE reward ad SDK: the outside
// SDK is not available here. Only the members the project's listeners call: the promotion page and
// the inquiry page, each a web view with a header, a progress view and a title line.
package jp.gree.reward.sdk;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class GreeRewardPromotionLayout extends FrameLayout {
	private final Context context;
	private final View promotionHeader;
	private final WebView promotionView;
	private final View inquiryHeader;
	private final WebView inquiryView;
	private final View progress;
	private final TextView title;

	public GreeRewardPromotionLayout(final Context context) {
		super(context);
		this.context = context;
		this.promotionHeader = new FrameLayout(context);
		this.promotionView = new WebView(context);
		this.inquiryHeader = new FrameLayout(context);
		this.inquiryView = new WebView(context);
		this.progress = new ProgressBar(context);
		this.title = new TextView(context);
		this.addView(this.promotionHeader);
		this.addView(this.promotionView);
		this.addView(this.inquiryHeader);
		this.addView(this.inquiryView);
		this.addView(this.progress);
		this.addView(this.title);
	}

	/** The context the layout was made with. */
	public static Context a(final GreeRewardPromotionLayout layout) {
		return layout.context;
	}

	/**
	 * The page address for a key ("i" the promotion page, "q" the inquiry page). The SDK's
	 * server is not available here, so there is no page: "".
	 */
	public static String a(final GreeRewardPromotionLayout layout, final String key) {
		return "";
	}

	/** The promotion page header. */
	public static View b(final GreeRewardPromotionLayout layout) {
		return layout.promotionHeader;
	}

	/** The promotion page. */
	public static WebView c(final GreeRewardPromotionLayout layout) {
		return layout.promotionView;
	}

	/** The inquiry page header. */
	public static View d(final GreeRewardPromotionLayout layout) {
		return layout.inquiryHeader;
	}

	/** The inquiry page. */
	public static WebView e(final GreeRewardPromotionLayout layout) {
		return layout.inquiryView;
	}

	/** The progress view shown while a page loads. */
	public static View f(final GreeRewardPromotionLayout layout) {
		return layout.progress;
	}

	/** The title line of the inquiry page. */
	public static TextView g(final GreeRewardPromotionLayout layout) {
		return layout.title;
	}

	/** Closes the layout when it is not hosted by its own activity. */
	public void c() {
		this.setVisibility(View.GONE);
	}
}
