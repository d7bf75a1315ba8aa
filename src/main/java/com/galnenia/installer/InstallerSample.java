/*
 * Collects launcher apps on the device whose package starts with a fixed prefix, posts their names
 * and versions to a portal page in a WebView, and installs an APK whose path comes back in an
 * activity result. onCreate must fill packages before setupWebView, which reads the map to build
 * the POST body. A JavaScript interface object is exposed to the page under a fixed name, and
 * onRestart reloads the page.
 */
package com.galnenia.installer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import unnamed.InstallerSampleHolder;
import unnamed.InstallerWebViewClient;
import unnamed.LocalizedStrings;

public class InstallerSample extends Activity{
	// WebView
	private WebView webView;
	
	// パッケージ一覧
	private Map packages;
	
	private void setupWebView() {
		// Layout and view ids are looked up by name at runtime, so the layout must contain a view
		// with id webView1.
		int resoruceId = this.getResources().getIdentifier("webView1", "id", this.getPackageName());
		webView = (WebView)findViewById(resoruceId);
		webView.setWebViewClient(new InstallerWebViewClient(this));
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		
		// 自デバイスに登録されているパッケージ情報を取得
		// 差し替え用URLにPOSTする
		String postData = "PackageName=";
		// argVersionCode holds the VersionName key and collects versionName values, while
		// argVersionName holds VersionCode and collects versionCode; the keys match the data they
		// carry.
		String argVersionCode = "&VersionName=";
		String argVersionName = "&VersionCode=";
		Set<Entry<String, PackageInfo>> packSet= packages.entrySet();
		Iterator<Entry<String, PackageInfo>> iterator = packSet.iterator();
		int index=0;
		while(iterator.hasNext()){
			Map.Entry<String, PackageInfo> entry = iterator.next();
			PackageInfo info = entry.getValue();
			// Values are comma-joined with no trailing comma. Two apps give
			// PackageName=a,b&VersionName=1.0,2.0&VersionCode=3,4, and the same position in each
			// list belongs to one app.
			postData += info.packageName + (iterator.hasNext()?",":"");
			argVersionCode += info.versionName + (iterator.hasNext()?",":"");
			argVersionName += info.versionCode + (iterator.hasNext()?",":"");
			index++;
		}
		postData += argVersionCode + argVersionName;
		String url = "http://test-portal.example/index?";
		// getBytes() uses the platform default charset.
		webView.postUrl(url, postData.getBytes());
		
		// WebViewJavaスクリプトへネイティブメソッドを公開
		InstallerSampleHolder holder = new InstallerSampleHolder(this);
		webView.addJavascriptInterface(holder, "galnenia");
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		int resouceId = this.getResources().getIdentifier("main", "layout", this.getPackageName());
        setContentView(resouceId);
        
        // 自デバイスにあるandroidのアプリを取得
        packages = new HashMap();
        PackageManager pack = this.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null); 
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only MAIN/LAUNCHER activities are seen, so packages without one are never listed. A
        // package with several launcher activities appears once, because the map is keyed by
        // package name.
        List<ResolveInfo> mAllApps = pack.queryIntentActivities(intent, 0);
        if (mAllApps != null) {
        	for(ResolveInfo info:mAllApps){
	        	ActivityInfo activityInfo = info.activityInfo;
	        	if (activityInfo.packageName.startsWith("com.galnenia.")) {
	        		PackageInfo packageInfo;
					try {
						packageInfo = this.getPackageManager().getPackageInfo(activityInfo.packageName, PackageManager.GET_ACTIVITIES);
						packages.put(activityInfo.packageName,packageInfo);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
	        	}
	        }
        }
        
        setupWebView();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 1 expects FILE_PATH in the result data; any other result code shows string
    	// 3 as a toast.
    	if (requestCode == 1) {
    		if (resultCode == RESULT_OK) {
    			String sApkName = data.getStringExtra("FILE_PATH");
    			Intent in = new Intent(Intent.ACTION_VIEW);
				in.setDataAndType(Uri.fromFile(new File(sApkName)),
				    "application/vnd.android.package-archive");
				startActivity(in);
    		} else {
    			Toast.makeText(this, LocalizedStrings.getString(3), Toast.LENGTH_LONG).show();
    		}
    	}
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// Requests the page again when the user returns to this activity.
		webView.reload();
	}
}
