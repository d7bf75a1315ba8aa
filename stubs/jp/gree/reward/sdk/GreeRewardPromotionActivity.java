// Stand-in for jp.gree.reward.sdk.GreeRewardPromotionActivity of the GREE reward ad SDK: the outside
// SDK is not available here. Only what the project's code uses: an Activity that can host the layout.
package jp.gree.reward.sdk;

import android.app.Activity;

public class GreeRewardPromotionActivity extends Activity {
}
