/*
 * Android host for the engine: a GlEngine subclass whose static init builds the single instance.
 * init stores the activity and a Handler, installs the Android-backed engine parts and billing
 * objects, and loads the resource archive. The engine calls its overrides to create sound players,
 * fonts, textures, models and views, and to handle commands that open links, web panels or
 * dialogs. The blocking helpers post a Runnable to the Handler and wait on a CountDownLatch, so
 * worker code can get a dialog answer or run UI work synchronously. init must run first, because
 * many members read the activity and handler it sets.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLU;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.galnenia.ASPurchase.BillingService;
import com.galnenia.installer.DownLoadController;
import com.nortedex.dojamodoki.AndroidDojaActivity;
import com.nortedex.dojamodoki.graphics.NativeCalclator;
import com.nortedex.dojamodoki.graphics.NativeGlesFigure;
import com.nortedex.dojamodoki.graphics.NativeGlesLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class DojaSystem extends GlEngine {
	/**
	 * Set by init and read statically by DisplaySurface, ResourceStreamHandler, the tasks and the
	 * dialog helpers; it is null until init runs.
	 */
	public static Activity activity;
	
	/**
	 * Created in init on the calling thread, so every posted task runs on that thread's looper;
	 * all the blocking helpers post here.
	 */
	public static Handler handler;
	public static PurchaseObserver notifier;
	public static ReceiptVerifier listener;
	public static BillingService billingService;
	
	/**
	 * platform and country must be set before init, because System.setProperty throws
	 * NullPointerException on a null value; onArguments also calls equals on platform.
	 */
	public static String platform;
	public static String country;
	/**
	 * Recomputed in init from whether Build.DEVICE starts with "SC-0".
	 */
	public static boolean isSc0Device = true;
	public static boolean isSmartPhone = true; 
	public static boolean useFallbackGraphics = false;
	/**
	 * In debug mode, devices whose Build.DEVICE appears here load SafeNativeGraphics instead of
	 * NativeGraphics.
	 */
	static String nativeGraphicsDevices[] = new String[]{"l06c", "picasso", "ventana", "sunfire", "x2"}; 
	static String nativeGraphicsDeviceList = "l06c,picasso,ventana,sunfire,x2";
	static StringTokenizer deviceTokenizer = new StringTokenizer("l06c,picasso,ventana,sunfire,x2", ",");
	/**
	 * A List view over nativeGraphicsDevices, used for the contains check in init.
	 */
	final static List nativeGraphicsDeviceSet = Arrays.asList(nativeGraphicsDevices);
	
	/**
	 * Casts the shared engine instance, so it throws ClassCastException if another GlEngine
	 * subclass was installed.
	 */
	public static DojaSystem instance(){
		return (DojaSystem)GlEngine.instance;
	}
	ResourceArchive resourceArchive;
	public static boolean initialized = false;
	
	int timeoutMillis = 10000;
	HashMap entries = new HashMap<>();
	
	/**
	 * Starts the activity, then blocks the caller until the number of running tasks whose base
	 * activity is the intent's component changes from the number first seen.
	 */
	public static void startActivityAndWait(Activity activity, Intent intent){
		activity.startActivity(intent);
		int count;
		count = 0;
		
		// First phase: up to ten polls, 100 ms apart, until such a task shows up. count keeps the
		// number found on that poll, or stays 0 if none appeared.
		for(int i=0;i<10;i++){
			ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(Integer.MAX_VALUE);
			for(ActivityManager.RunningTaskInfo info : list){
				if (info.baseActivity.equals(intent.getComponent())){
					count++;
				}
			}
			if(count > 0)
				break;
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignored) {
			}
		}

		// Second phase: polls every 500 ms with no limit and returns once the match count differs,
		// for example from 1 to 0 when the task ends; if count is 0, it returns when a task
		// appears.
		while(true){
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignored) {
			}
			int count2 = 0;
			ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(Integer.MAX_VALUE);
			for(ActivityManager.RunningTaskInfo info : list){
				if (info.baseActivity.equals(intent.getComponent())){
					count2++;
				}
			}
			if (count2 != count)
				break;
		}
	}
	public static void postToMain(Runnable r){
		handler.post(r);
	}
	public static void init(EngineConfig config, AndroidDojaActivity activity, int resId) throws IOException, ResourceNotFoundException{
		// Repeated calls keep the first instance and skip all the setup below.
		if (instance instanceof DojaSystem) {
			return; //ゲストアクティブからゲストシステムは二度生成しない。
		}
		System.out.println("AndroidDojaSystem.Init()");

		//OS情報の設定
		System.setProperty("microedition.platform", "ap");
		System.setProperty("file.encoding", "SJIS");
		System.setProperty("dojamodoki.isSmartPhone","true");
		System.setProperty("dojamodoki.isAndroid","true");
		
		// These throw if platform or country is still null.
		System.setProperty("platform", DojaSystem.platform);
		System.setProperty("country", DojaSystem.country);
		
		System.setProperty("model", android.os.Build.MODEL);
		
		//ユーザー情報の設定を行う。
	    try{

		    SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
			// The hashed device id is cached in the activity's private preferences, so the
			// telephony lookup and hashing run only while the stored value is empty.
			String imeisum = sp.getString("galnenia.user.imeisum", "");
			if(imeisum.length() ==0 ){
				TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
				"".getBytes();
				String imei = tm.getDeviceId();
				
		        byte[] dv = imei.getBytes();
		        dv = Md5Digest.getInstance("SHA-256").digest(dv);
		        // Hex-encodes the digest, two digits per byte; a negative byte such as -1 prints
		        // as ff, so a 32-byte SHA-256 digest gives 64 characters.
		        for(int i=0;i<dv.length;i++){
		        	imeisum += String.format("%02x", dv[i]);
		        }
		        sp.edit().putString("galnenia.user.imeisum", imeisum).commit();
		        System.out.println("IMEISUM:"+imeisum);
		        System.setProperty("galnenia.user.imeisum", imeisum);
			}
	        System.setProperty("galnenia.user.imeisum", imeisum);
	        System.out.println("IMEISUM2:"+imeisum);
			System.setProperty("galnenia.user.imeisum", imeisum);
		} catch (Exception e) {
			e.printStackTrace();
		}

	    isSc0Device  = android.os.Build.DEVICE.startsWith("SC-0");
		
		DojaSystem system = new DojaSystem(config);
		// instance is published before the parts below are built, because their constructors read
		// GlEngine.instance; for example, DisplaySurface reads the orientation and configSpec.
		instance = system;
		if(instance.debugMode){
			// Native graphics load only in debug mode. A listed device, SDK 12 or later, or the
			// fallback flag selects SafeNativeGraphics.
			if (nativeGraphicsDeviceSet.contains(android.os.Build.DEVICE) ||  isHoneycombMr1OrLater() || DojaSystem.useFallbackGraphics) {
				java.lang.System.loadLibrary("SafeNativeGraphics");
			} else {
				java.lang.System.loadLibrary("NativeGraphics");
			}			
			instance.matrixOps = new NativeCalclator();
		}

		// activity and handler must be set before DisplaySurface and ResourceStreamHandler are
		// built, since their constructors use the activity.
		DojaSystem.activity = activity;
		handler = new Handler();
		
		//androidの場合は画面サイズが固定なので利用可能な画面サイズをここで確定させておく。
		instance().renderer = new DisplaySurface();
		instance().chunkRegistry = new ImageSaveWriter();
		instance().inputHandler = new SourceFactory();
		instance().properties = new ViewState();
		instance().loader = new StreamImageLoader();
		instance().streamOpener = new ResourceStreamHandler();

		
		notifier = new PurchaseObserver(activity, handler);
		listener = new ReceiptVerifier();
		billingService = new BillingService();
		billingService.initialize(activity, handler, listener);
		PurchaseObservers.register(notifier);
		// If billing is unsupported, this is only logged and init carries on.
		if (!billingService.isBillingSupported()) {
			System.out.println("アプリ内課金不可");
		}
		
		// アセット展開
		if (resId != 0) {
			InputStream is = DojaSystem.activity.getResources().openRawResource(resId);
			try {
				instance().resourceArchive = new ResourceArchive(is);
			} finally {
				is.close();
			}
		} else {
			instance().resourceArchive = new ResourceArchive(new byte[0]);
		}
		// Clears whichever sound cache matches the playback mode that createHelper also switches
		// on.
		if (!BgmPlayer.streamMode) {
			SoundData.clearCache();
		} else {
			TempFileSound.clearTempFiles();
		}
		
		
	}
	
	/**
	 * Returns true only when the item's getKey yields 4.
	 */
	public static boolean queryBoolean(String query){
		NamedItem i = new NamedItem(3, "");
		i.setTitle(query);
		int result = i.getKey();
		return result == 4;
	}
	

	/**
	 * Posts an AlertDialogTask and blocks until the latch is counted down, retrying the wait after
	 * an interrupt. result starts at 1 and returns whatever the task stored. Calling this on the
	 * handler's own thread would wait forever, since the task could never run.
	 */
	static int sendRequest(NamedItem i){
		int[] result = new int[1];
		result[0] = 1;
		
    	CountDownLatch signal = new CountDownLatch(1);
    	handler.post(new AlertDialogTask(i,signal,result));
    	while (true) {
    		try {
    			signal.await();
    		} catch (InterruptedException e1) {
    			continue;
    		}
    		return result[0];
    	}
	}
    /**
     * Runs r on the handler thread and blocks until it finishes. An Error thrown by r reaches the
     * caller as is. Any other throwable, or an interrupt while waiting, reaches the caller wrapped
     * in a new Error, because the catch below also catches the RuntimeException rethrown inside
     * the try.
     */
    public static void runOnMainThreadAndWait(Runnable r){
        try {        	
            final Throwable[] exception = new Throwable[1];
            exception[0] = null;
            
            CountDownLatch latch = new CountDownLatch(1);
            handler.post(new ExceptionCapturingRunnable(r, exception, latch));
            latch.await();
            
            if (exception[0] != null) {
                if (exception[0] instanceof Error) {
                    throw (Error)exception[0];
                } else {
                    throw (RuntimeException)exception[0];
                }
            }
        } catch (Exception e) {
            throw new Error(e);
        }
		
	}
	/**
	 * Shows the title through a kind-0 request and waits for it; the result is discarded.
	 */
	public static void sendCommand(String title){
		NamedItem i = new NamedItem(0, "");
		i.setTitle(title);
		sendRequest(i);
	}
	
	
	public static boolean isHoneycombMr1OrLater() {
        return (Build.VERSION.SDK_INT >= 12);
    }

	
	
	/**
	 * Posts a ChoiceDialogTask with the options and waits, ignoring interrupts; it returns -1
	 * unless the task stored another value.
	 */
	public static int runOnMainThreadWithResult(String title, String[] params) {
    	final int[] result = new int[1];
    	result[0] = -1;
    	
    	CountDownLatch signal = new CountDownLatch(1);
    	handler.post(new ChoiceDialogTask(title, signal, params, result));
    	while (true)
			try {
		    	signal.await();
		    	return result[0];
			} catch (InterruptedException e1) {
			}    	
    }
	/**
	 * Read by DisplaySurface.refreshDisplayMetrics, where 1 is the only value that keeps the
	 * status bar height; any other value zeroes it.
	 */
	int orientation = 1;
	
	DojaSystem(EngineConfig config) {
		super(config);
	}
	@Override
	public int getFeatureLevel(NamedItem suggestion) {
		return sendRequest(suggestion);
	}
	@Override
	public Component createHelper(int kind) {
		if (!BgmPlayer.streamMode) {
			if (kind >= 0) {
				return new SoundPlayer(kind);
			} else {			
				return new SoundPlayer();
			}
		} else {
			if (kind >= 0) {
				return new AudioPresenter(kind);
			} else {			
				return new AudioPresenter();
			}
		}
	}
	@Override
	public Size createConfig(int capabilities, int info) {
		return new PaintFont(capabilities, info);
	}
	
	@Override
	public Texture2 createTexture(GL10 gl, int requestedPriority, int requestedDepth,
			int[] format, int descr) {
		// Forces full alpha on every pixel in place, which changes the caller's array: 0x00123456
		// becomes 0xff123456.
		for (int i = 0; i < format.length; i++) {
			format[i] |= 0xff000000;
		}
		
		// format is read from offset descr with a row stride equal to the width requestedPriority,
		// for requestedDepth rows.
		Bitmap src = Bitmap.createBitmap(requestedPriority, requestedDepth, Bitmap.Config.ARGB_8888);
		src.setPixels(format, descr, requestedPriority, 0, 0, requestedPriority, requestedDepth);
		return new BitmapBuffer(src);
	}
	@Override
	public Model decodeImage(GL10 gl, byte[] bytes) {
		// Outside debug mode the base decoder handles every input. In debug mode the first two
		// bytes choose a native loader, so bytes must hold at least two entries.
		if (!debugMode) {
			return super.decodeImage(gl, bytes);
		} else if (bytes[0] == 'D' && bytes[1] == '4') {
			return NativeGlesLoader.loadD4d(bytes);
		} else if (bytes[0] == 'M' && bytes[1] == 'T') {
			return NativeGlesLoader.loadActionTable(bytes);
		} else if (bytes[0] == 'M' && bytes[1] == 'B') {
			return new NativeGlesFigure(NativeGlesLoader.LoadNativeFigure(bytes));
		} else if (bytes[0] == 'B' && bytes[1] == 'M') {
			return NativeGlesLoader.loadTexture(bytes);
		} else {
			return super.decodeImage(gl, bytes);
		}

	}
	@Override
	public PoseBase createWrapper(ParameterBinder format) {
		if (!debugMode) {
			return super.createWrapper(format);
		} else {
			// In debug mode, format must be a NativeGlesFigure, which is what decodeImage produces
			// for MB data; otherwise the cast fails.
			return NativeGlesLoader.loadFigureBoneData((NativeGlesFigure)format);
		}
	}

	@Override
	public void onArguments(int command, String[] arguments) {
		if (command == 2) {
			// finish only schedules the close, so after this branch execution still continues into
			// the dialog and store steps below.
			if (arguments != null && arguments[0].equals("mente")) {
				GameLog.logAndFlush(LocalizedStrings.getString(60));
				activity.finish();
			}
			// Blocks on a dialog first. Then googlePlay opens storeUrl in a viewer and closes this
			// activity, galnenia starts DownLoadController with GlEngine.instance.language as
			// DOWNLOAD_URL, and other platforms do nothing more.
			sendCommand(LocalizedStrings.getString(20));
			if (platform.equals("googlePlay")) {
				Uri uri = Uri.parse( storeUrl );
				Intent i = new Intent(Intent.ACTION_VIEW,uri);
				activity.startActivity(i);
				activity.finish();
			} else if (platform.equals("galnenia")) {
				Intent i = new Intent();
				i.setClassName( activity.getPackageName(), DownLoadController.class.getName() );
				i.putExtra("DOWNLOAD_URL", GlEngine.instance.language);
				activity.startActivity( i );
			}
		} else if (command == 1) {
			Uri uri = Uri.parse( arguments[0] );
			Intent i = new Intent(Intent.ACTION_VIEW,uri);
			activity.startActivity(i);
			activity.finish();
		} else if (command == 14) {
			WebPanel i;
			try {
				boolean needsRun;
				needsRun = LanguageSettings.getIndex()==0 ? true : false;
				i = new WebPanel(arguments[0], arguments[1],arguments[2],arguments[3], needsRun);
				postToMain(i);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
		} else if (command == 15) {
			WebPanel i;
			try {
				i = new WebPanel(arguments[0], arguments[1],arguments[2],arguments[3], false);
				postToMain(i);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
		}
	}
	@Override
	public void setPerspective(GL10 gl, float fov, float aspect, float near, float far){
		GLU.gluPerspective(gl, fov, aspect, near, far);
	}
	@Override
	public ViewDelegate createDelegate() {
		return new GameScreen(DojaSystem.activity);
	}
	@Override
	public DefaultOpenOptions createSurface(int redBits, int depthBits) {
		return new SurfaceOptions(redBits, depthBits);
	}


	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getOrientation() {
		return orientation;
	}
	@Override
	public GL10 requireGL() {
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLContext ctx = egl.eglGetCurrentContext();
		
		return (GL10)ctx.getGL();
	}
	@Override
	public FileSystem2 createFont(String kind) {		
		return new AppStorageRoot(kind, new StorageConfig(), DojaSystem.activity);
	}
	/**
	 * GL10 の取得（nullを返すことがある）
	 * 
	 * @return GL10
	 */
	@Override
	public GL10 getGL2(){
	    EGL10 egl;
	    egl = (EGL10) EGLContext.getEGL();
	    GL10 gl;
	    if(egl.eglGetCurrentContext() != EGL10.EGL_NO_CONTEXT){
	        gl = (GL10) egl.eglGetCurrentContext().getGL();    
	    }else{
	        gl = null;
	    }
		return gl;
	}

	@Override
	public Painter openAsset(String resourcePath) {
		return new JpegEncoder(resourcePath);
	}
	/**
	 * Opened by command 2 on the googlePlay platform, so set it with setStoreUrl before then.
	 */
	String storeUrl = "";
	public void setStoreUrl(String url) {
		storeUrl = url;
	}
    
	
	 /**
	  * These are the raw current metrics in pixels, not adjusted for orientation or the status bar
	  * the way DisplaySurface's sizes are.
	  */
	 public int getScreenHeight(){
		 DisplayMetrics outMetrics = new DisplayMetrics(); 
		 WindowManager windowManager =  activity.getWindowManager(); 
		 windowManager.getDefaultDisplay().getMetrics(outMetrics);
		 return outMetrics.heightPixels;
	 }
	 public int getScreenWidth(){
		 DisplayMetrics outMetrics = new DisplayMetrics(); 
		 WindowManager windowManager =  activity.getWindowManager(); 
		 windowManager.getDefaultDisplay().getMetrics(outMetrics); 
		 return outMetrics.widthPixels;
	 }

}
