package unnamed;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdLoadTask extends AsyncTask {
    UidReporter request;

    AdLoadTask(UidReporter request) {
        this.request = request;
    }

    private Map requestAd() {
        AdRequester adRequester = new AdRequester();
        Map adData = null;
        try {
            String requestUrl = request.buildQueryString();
            adData = adRequester.fetchAdData(requestUrl, request.context);
            Log.v("SDKLog", "Status: OK");
        } catch (Exception e) {
            Log.e("SDKLog", "Status: ERROR " + e.toString());
        }
        return adData;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        Map adData = requestAd();
        return adData;
    }

    @Override
    protected final void onPostExecute(Object result) {
        Map adData = (Map) result;
        if (adData != null && adData.size() != 0) {
            final JsonOptionParser jsonOptionParser = new JsonOptionParser();
            final UrlOpener urlOpener = new UrlOpener();
            final AdRequester adRequester = new AdRequester();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams wrapContentParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            if (request.activity != null) {
                if (!adData.containsKey("AD_IMP")) {
                    ;
                } else {

                    int lay, width, height, orientation = (Integer) adData.get("ORIENT");

                    List ad = (List) adData.get("AD_IMP");
                    int adCount = ad.size();
                    for (int i = 0; i < adCount; i++) {
                        Map adImgSettings = (Map) ad.get(i);
                        String adLink = (String) adImgSettings.get("link");
                        lay = (Integer) adImgSettings.get("lay");
                        width = (Integer) adImgSettings.get("width");
                        height = (Integer) adImgSettings.get("height");
                        Bitmap bmp = (Bitmap) adImgSettings.get("img");

                        ImageView adView = new ImageView(request.activity);
                        adView.setImageBitmap(bmp);
                        LinearLayout bannerLayout = new LinearLayout(request.activity);
                        LinearLayout.LayoutParams adViewLayoutParams = new LinearLayout.LayoutParams(width, height);
                        bannerLayout.addView(adView, adViewLayoutParams);

                        request.activity.addContentView(bannerLayout, fillParams);
                        try {
                            // make room for the banner by padding the existing content view
                            ViewGroup viewGroup = (ViewGroup) bannerLayout.getParent();
                            int childCount = viewGroup.getChildCount();
                            if (lay == 1 && orientation == 1) {
                                bannerLayout.setGravity(Gravity.TOP);
                                View child = viewGroup.getChildAt(0);
                                child.setPadding(child.getPaddingLeft(), height + child.getPaddingTop(),
                                        child.getPaddingRight(), child.getPaddingBottom());
                            } else {
                                bannerLayout.setGravity(Gravity.BOTTOM);
                                View child = viewGroup.getChildAt(childCount - (i + 2));
                                if (lay == 2 && orientation == 2) {
                                    if (ad.size() == 1)
                                        child.setPadding(child.getPaddingLeft(), child.getPaddingTop(),
                                                child.getPaddingRight(), height + child.getPaddingBottom());
                                    adViewLayoutParams.setMargins((Integer) adData.get("DISP_WIDTH") - width, 0, 0, 0);
                                } else {
                                    child.setPadding(child.getPaddingLeft(), child.getPaddingTop(),
                                            child.getPaddingRight(), height + child.getPaddingBottom());
                                }
                            }
                        } catch (Exception e) {
                        }

                        adView.setOnClickListener(new AdImageClickListener(this, adRequester, adLink, urlOpener));
                    }
                }
                if (adData.containsKey("POP_UP")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(request.activity);
                    TextView tvMessages = new TextView(request.activity);
                    LinearLayout popupLayout = new LinearLayout(request.activity);
                    tvMessages.setTextSize(17);
                    tvMessages.setTextColor(Color.WHITE);
                    popupLayout.setOrientation(LinearLayout.VERTICAL);
                    try {
                        JSONObject popupInfo = (JSONObject) adData.get("POP_UP");

                        switch (popupInfo.getInt("htm")) {
                            case 0:
                                JSONArray html = popupInfo.getJSONArray("frm");
                                int tags = html.length();
                                for (int i = 0; i < tags; i++) {
                                    JSONObject tag = html.getJSONObject(i);
                                    switch (tag.getInt("typ")) {
                                        case 1:
                                            builder.setTitle(tag.getString("ttl"));
                                            break;
                                        case 2:
                                            tvMessages.setText(tag.getString("mes"));
                                            popupLayout.addView(tvMessages, params);
                                            break;
                                        case 8:
                                            String btnName = tag.getString("lab");
                                            switch (tag.getInt("evt")) {
                                                case 1:
                                                    String popUpUrl = tag.getString("url");
                                                    builder.setPositiveButton(btnName, new PopupButtonListener(
                                                            this, urlOpener, popUpUrl));
                                                    break;
                                                case 3:
                                                    builder.setNegativeButton(btnName, new NoOpDialogListener(this));
                                                    break;
                                            }
                                            break;
                                        case 4:
                                            LinearLayout rbLayout = new LinearLayout(request.activity);
                                            RadioGroup rbGroup = new RadioGroup(request.activity);
                                            String[] labels = jsonOptionParser.getStringArray(tag, "lis");
                                            int labelCount = labels.length;
                                            int defaultValue = jsonOptionParser.parseDefaultInt(tag);
                                            jsonOptionParser.addLabelView(tag, request.activity, rbLayout, wrapContentParams);
                                            for (int j = 0; j < labelCount; j++) {
                                                RadioButton rb = new RadioButton(request.activity);
                                                rb.setId(j);
                                                rb.setText(labels[j]);
                                                rbGroup.addView(rb, wrapContentParams);
                                            }
                                            rbGroup.check(defaultValue);
                                            rbLayout.addView(rbGroup, wrapContentParams);
                                            popupLayout.addView(rbLayout, wrapContentParams);
                                            break;
                                        case 6:
                                            LinearLayout cbLayout = new LinearLayout(request.activity);
                                            String[] checkboxLabels = jsonOptionParser.getStringArray(tag, "lis");
                                            int checkboxCount = checkboxLabels.length;
                                            boolean[] isChecked = jsonOptionParser.getBooleanArray(tag);
                                            jsonOptionParser.addLabelView(tag, request.activity, cbLayout, wrapContentParams);
                                            CheckBox[] cbl = new CheckBox[checkboxCount];
                                            for (int j = 0; j < checkboxCount; j++) {
                                                cbl[j] = new CheckBox(request.activity);
                                                cbl[j].setText(checkboxLabels[j]);
                                                if (isChecked[j])
                                                    cbl[j].setChecked(true);
                                                cbLayout.addView(cbl[j], wrapContentParams);
                                            }
                                            popupLayout.addView(cbLayout, params);
                                            break;
                                    }
                                }
                                break;
                        }
                        ScrollView scroller = new ScrollView(request.activity);
                        popupLayout.setPadding(20, 20, 20, 20);
                        scroller.addView(popupLayout);
                        AlertDialog popup = builder.setView(scroller).create();
                        popup.show();
                    } catch (JSONException e) {
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
