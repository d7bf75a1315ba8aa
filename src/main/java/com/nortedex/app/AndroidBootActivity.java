/*
 * Runs the game's boot steps. HTTP form posts check whether the game is in maintenance, whether
 * the account must register in a browser, and whether the title screen shows. The engine is then
 * configured from manifest meta-data and language, and resources are downloaded. The three checks
 * share postForm and parseResponse and set public flags; login repeats them until all pass,
 * fetching and saving a new token and waiting on a user dialog between rounds. fetchToken,
 * downloadResources and login block in loops until they succeed. The URL fields start empty, and
 * the checks post to whatever they hold.
 */
package com.nortedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.nortedex.dojamodoki.AndroidDojaActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import unnamed.AuthTokenProvider;
import unnamed.BootChoiceDialog;
import unnamed.BootRetryDialog;
import unnamed.BuildInfo;
import unnamed.ConfigFactory;
import unnamed.DisplaySurface;
import unnamed.DojaSystem;
import unnamed.EngineConfig;
import unnamed.FileResourceStorage;
import unnamed.GameEngine;
import unnamed.GameLog;
import unnamed.GameMessages;
import unnamed.GlEngine;
import unnamed.LanguageSettings;
import unnamed.MessageStrings;
import unnamed.MessageTable2;
import unnamed.MessageTable3;
import unnamed.MessageTable4;
import unnamed.OrientationHelper;
import unnamed.ResourceNotFoundException;
import unnamed.StreamUtils;
import unnamed.StringTable;
import unnamed.Strings;

@SuppressWarnings({ "deprecation", "unchecked" })
public class AndroidBootActivity extends AndroidDojaActivity {
    protected Thread bootThread;
    protected boolean bootDone;
    protected final boolean enabled;
    // Set by checkMaintenance: true only when is_game_maintenance is "true".
    public boolean noticePending;
    // Set by checkLogin: true only when is_open_browser is "true".
    public boolean registrationRequired;
    // Set by checkDisplayTitle: false only when is_display_title is "false".
    public boolean freeRegistered;

	public AndroidBootActivity() {
        super();
        this.bootDone = true;
        this.enabled = true;
        this.noticePending = false;
        this.registrationRequired = false;
        this.freeRegistered = true;
        this.maintenanceUrl = "";
        this.browserUrl = "";
        this.titleUrl = "";
		bootThread = null;
	}
    
    // メンテナンスURL、ログインURLの定義---------
    protected String maintenanceUrl;
    protected String browserUrl;
    protected String titleUrl;
    
    // 文字チェック-------------
    private boolean checkLogin(String platform_code ,String account_id, String account_token){
    	String res = null;
		HashMap data = null;
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("platform_code", platform_code));
		list.add(new BasicNameValuePair("galnenia_id", account_id));
		list.add(new BasicNameValuePair("galnenia_token", account_token));
		res = postForm(browserUrl, list);
		data = parseResponse(res);
    	try {
			if(data != null && !data.isEmpty()) {
				String str = (String)data.get("is_open_browser");
				if (str.equals("true")) {
					registrationRequired = true;
				} else {
					registrationRequired = false;
				}
			} else {
	        	DojaSystem.sendCommand(Strings.get(16));
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
	    	GameLog.logError(Strings.get(6), e);
			return false;
		}
    	return true;
    }
    // Only a null map takes the command path. An empty map passes that test and then fails through
    // the catch on the missing key.
    private boolean checkMaintenance(String platform_code) {
    	String res = null;
		HashMap data = null;
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("platform_code", platform_code));
		res = postForm(maintenanceUrl, list);
		System.out.println("test-" + res);
		data = parseResponse(res);
    	try {
    		if(data == null) {
            	DojaSystem.sendCommand(Strings.get(16));
				return false;
    		} else {
    			String str = (String)data.get("is_game_maintenance");
    			if (str.equals("true")) {
    				noticePending = true;
    			} else {
    				noticePending = false;
    			}
    		}
		} catch (Exception e) {
			e.printStackTrace();
	    	GameLog.logError(Strings.get(6), e);
			return false;
		}
    	return true;
    }
    private boolean checkDisplayTitle(String platform_code,String account_id,String account_token){
    	String res = null;
		HashMap data = null;
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("platform_code",platform_code));
		list.add(new BasicNameValuePair("galnenia_id", account_id));
		list.add(new BasicNameValuePair("galnenia_token", account_token));
		res = postForm(titleUrl,list);
		
		data = parseResponse(res);
		System.out.println("res"+res);
    	try {
    		if(data == null) {
            	DojaSystem.sendCommand(Strings.get(16));
				return false;
    		} else {
    			String str = (String)data.get("is_display_title");
    			if (str.equals("false")) {
    				freeRegistered = false;
    			} else {
    				freeRegistered = true;
    			}
    		}
		} catch (Exception e) {
			e.printStackTrace();
	    	GameLog.logError(Strings.get(6), e);
			return false;
		}
    	
    	return true;
    }
    
    
    // The account name is cached in googleid.dat: read first, otherwise taken from
    // OrientationHelper and written back. The token loaded from preferences is only printed. The
    // loop always asks AuthTokenProvider for a new token and, on null or an exception, blocks in
    // waitUntilReady before retrying, so it returns only a non-null token.
    private String fetchToken() {
        byte[] googleIdData = null;
    	try {
    		googleIdData = FileResourceStorage.loadFile("googleid.dat");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        
		String googleId = null;
		if(googleIdData != null) {
			googleId = new String(googleIdData);
		}
		
		if (googleId == null) {
	    	googleId = OrientationHelper.getGoogleAccountName();
	    	byte[] data = googleId.getBytes();
	        try {
				FileResourceStorage.saveFile("googleid.dat", data, 0, data.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		System.out.println("accounts=" + googleId);
        SharedPreferences preferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
        String token = loadToken(preferences);
        System.out.println("Token on the preference:" + (token != null));
        while (true) {
            try {
                System.out.println("Token:" + (token != null));
            	token = AuthTokenProvider.fetchServiceToken(this, googleId);
                System.out.println("Token on:" + (token != null));
            	if (token != null) {
            		break;
            	}
            } catch (Exception e) {
            }
            waitUntilReady();
        }
        return token;
    }
    // n is the level from setPlatformMode and n2 the language index. Only indexes 0 and 1 have
    // URLs, 2 to 4 give empty strings, and larger ones throw ArrayIndexOutOfBoundsException.
    protected String getPromotionUrl(final int n, final int n2) {
        if (n == 2) {
            final String[] array = { "http://android.game.example/?from=googleplay", "http://android.ue.game.example/?from=googleplay", "", "", "" };
            return array[n2];
        }
        final String[] array3 = { "http://android.game.example/?from=portal", "http://android.ue.game.example/?from=portal", "", "", "" };
        return array3[n2];
    }
    
    protected String loadAccountId(SharedPreferences preferences) {
        return preferences.getString("galneniaId", null);
    }
    
    
    // Returns the whole response body as text, or null on any exception; parseResponse turns null
    // into a null map, so the caller treats the check as failed.
    protected String postForm(String url, List<NameValuePair> params){
    	
    	HttpClient client;
    	HttpPost post;
    	HttpResponse response;
    	String res = null;
    	
    	try{
			client = new DefaultHttpClient();
			post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params));
			//2 エンコード済みフォームデータ型で送信
			response = client.execute(post);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			response.getEntity().writeTo(os);
			res = os.toString();
		}catch (UnknownHostException e) {
		} catch (Exception e) {
		}
		return res;
    }
    
    // Reads a flat key/value object: the text from the first '{' is split on braces, tabs, line
    // breaks, spaces, colons, commas and quotes, and non-empty pieces alternate between key and
    // value. For {"is_open_browser":"true"}, the pieces are is_open_browser and true, giving one
    // entry. Returns null when res is null or has no '{'.
    protected HashMap parseResponse(String res) {
    	HashMap dict = null;
    	int index = 0;
		if (res != null && (index = res.indexOf('{')) >= 0) {
			String jsonstr = res.substring(index);
			dict = new HashMap();
			String tmp = new String();
			String key = new String();
			String value = new String();
			String[] items = Pattern.compile("[{}	\r\n:,\" ]").split(jsonstr);
			boolean flg = false;
			for (int i = 0; i < items.length; i++) {
				if (items[i].length() > 0) {
					if (flg == false) {
						key = tmp = items[i];
						flg = true;
					} else {
						value = items[i];
						dict.put(key, value);
						flg = false;
					}
				}
			}
		}
		return dict;	
    }

	protected void initEngine() throws IOException, ResourceNotFoundException {
		EngineConfig config = new EngineConfig();
		config.debugMode = true;
		config.logEnabled = false;
		// Portrait uses spec {240, 320} and landscape {0, 240}; setupDisplay repeats this choice
		// once the orientation is settled.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			config.configSpec = new int[]{240, 320};
		} else {
			config.configSpec = new int[]{0, 240};
		}
		config.attribs = new int[]{1984, 64, 32, 400};

		try {
			// Manifest meta-data supplies the platform, the country and the flag stored in
			// DojaSystem.initialized, which setupDisplay reads.
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			DojaSystem.platform = appInfo.metaData.getString("PLATFORM_TYPE");
			DojaSystem.country	= appInfo.metaData.getString("COUNTRY");
			DojaSystem.initialized	= appInfo.metaData.getBoolean("DEBUGMODE");
			System.out.println("metaData:"+DojaSystem.platform);
			System.out.println("debamo："+DojaSystem.initialized);
			
		}catch(PackageManager.NameNotFoundException e) {}
		
		// 有効な言語のみを選択させる
		String[] languages = LanguageSettings.getLanguages();
		// The country becomes the language code only when it is listed in getLanguages(). Its
		// index is kept too, and getAccountUrl later uses it to pick a URL.
		for (int i = 0; i < languages.length; i++) {
			if (DojaSystem.country.equals(languages[i])) {
				LanguageSettings.setLanguageCode(DojaSystem.country);
				LanguageSettings.setIndex(i);
				break;
			}
		}
		
		// Order matters: setPlatformMode reads DojaSystem.platform and setLocaleHandler reads the
		// language code, both set above.
		BuildInfo.setMode(2);
		setPlatformMode();
		setLocaleHandler();
		DojaSystem.useFallbackGraphics = true;
		DojaSystem.init(config, this, getResources().getIdentifier("work_res", "raw", getPackageName()));
	}
	protected void saveAccountId(SharedPreferences preferences, String accountId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("galneniaId", accountId);
        editor.commit();
    }
	// && short-circuits, so a failed maintenance check skips the other two. After any failure, a
	// fresh token replaces regId and is saved, then waitUntilReady blocks until the user chooses
	// to go on.
	public void login(String accountId, String regId) {
    	System.out.println("Way");
    	int count = 0;
        while (true) {
    		if (checkMaintenance("android") && checkLogin("android", accountId, regId) && checkDisplayTitle("android", accountId, regId)) {
    			break;
    		}
    		regId = fetchToken();
    		SharedPreferences preferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
            saveToken(preferences, regId);
    		count++;
    		waitUntilReady();
        }
	}
	protected String loadToken(SharedPreferences preferences) {
        return preferences.getString("token", null);
    }
	protected void saveToken(SharedPreferences preferences, String token) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", token);
        editor.commit();
    }
	
	// Retries FileResourceStorage.init until it returns without an exception, with a user dialog
	// between attempts. The system property is set on every attempt before init.
	public void downloadResources() {
        while (true) {
            try {
                System.setProperty("galnenia.system.ultradl", "1");
    			FileResourceStorage.init(getDownloadBaseUrl() + "dlPath.php?path=gumma/netres2/", DojaSystem.activity.getFilesDir().getPath() + "/local_cache/", "net_db_ex.csv");
	            break;
	        } catch (Exception e) {
	        	waitUntilReady();
	        }
        }
	}
    public void startGame() {
    	setupDisplay();
    	setupCharset();
    	((DojaSystem) GlEngine.instance).setStoreUrl(getMarketUrl());
	}
	// choice is a one-element array the dialogs write into: 0 shows BootChoiceDialog, 1 shows
	// BootRetryDialog, and 2 ends the wait. Each dialog gets a latch, and this thread blocks on
	// await until the dialog counts it down. An interrupt restarts the loop.
	protected void waitUntilReady() {
		int[] choice = new int[1];
		while(true) {
			try {
				if (choice[0] == 0) {
					final CountDownLatch latch = new CountDownLatch(1);
					DojaSystem.runOnMainThreadAndWait(new BootChoiceDialog(this, this, choice, latch));
					latch.await();
				} else if (choice[0] == 1) {
					final CountDownLatch latch = new CountDownLatch(1);
					DojaSystem.runOnMainThreadAndWait(new BootRetryDialog(this, this, latch, choice));
					latch.await();
				} else if (choice[0] == 2) {
					break;
				}
			} catch (final InterruptedException e) {}
		}
	}
	// The two known platform strings map to levels 1 and 2; any other value leaves the level
	// unchanged.
	protected void setPlatformMode() {
    	if (DojaSystem.platform.equals("galnenia")) {
    		BuildInfo.setLevel(1);
		} else if (DojaSystem.platform.equals("googlePlay")) {
	    	BuildInfo.setLevel(2);
	    }
	}
	// Unknown language codes leave the current StringTable provider in place.
	protected void setLocaleHandler() {
		if (LanguageSettings.getLanguageCode().equals("jp")) {
	        StringTable.setProvider(new MessageTable2());
	        return;
	    }
	    if (LanguageSettings.getLanguageCode().equals("en")) {
	        StringTable.setProvider(new MessageStrings());
	        return;
	    }
	    if (LanguageSettings.getLanguageCode().equals("cn")) {
	    	StringTable.setProvider(new GameMessages());
	        return;
	    }
	    if (LanguageSettings.getLanguageCode().equals("kr")) {
	    	StringTable.setProvider(new MessageTable3());
	        return;
	    } else if (LanguageSettings.getLanguageCode().equals("tw")) {
	    	StringTable.setProvider(new MessageTable4());
	        return;
	    }
	}
	// When the DEBUGMODE flag is false, the user chooses the orientation first. The config spec
	// then follows the engine's orientation, and the renderer recomputes its metrics.
	protected void setupDisplay() {
    	boolean initialized = DojaSystem.initialized;
    	if(!initialized) {
            OrientationHelper.chooseOrientation(this);
    	}
		if (((DojaSystem) GlEngine.instance).getOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
			GlEngine.instance.configSpec = new int[]{240, 320};
		} else {
			GlEngine.instance.configSpec = new int[]{0, 240};
		}
		((DisplaySurface) GlEngine.instance.renderer).refreshDisplayMetrics();
	}
	protected void setupCharset() {
		if(LanguageSettings.getLanguageCode().equals("en")) {
			StreamUtils.setCharset("SJIS");
		}
	}
	// The en language gets its own host; every other language shares the second one.
	protected String getDownloadBaseUrl() {
		if (LanguageSettings.getLanguageCode().equals("en")) {
	        return "http://ugs1.game.example/PATH_KEY/";
		} else {
			return "http://gs2.game.example/PATH_KEY/";
		}
	}
	// As with the download host, en has its own market id and all other languages share one.
	protected String getMarketUrl() {
		if (LanguageSettings.getLanguageCode().equals("en")) {
			return "market://details?id=com.example.game_en";
		} else {
		    return "market://details?id=com.example.game";
		}
	}
    
	public String getAccountUrl() {
		return getPromotionUrl(BuildInfo.getLevel(), LanguageSettings.getIndex());
	}
	// Reads isStart from the "pref" file; it is false until markStarted commits it.
	public boolean isStarted() {
		SharedPreferences preferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
		return preferences.getBoolean("isStart", false);
	}
	public void markStarted() {
		SharedPreferences preferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isStart", true);
		editor.commit();
	}
	public void initNetwork() {
		GameEngine.setConfig(new ConfigFactory());
	}
}
