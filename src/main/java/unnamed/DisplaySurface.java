/*
 * Works out display and canvas sizes for the Android screen and installs the game screen's views.
 * refreshDisplayMetrics runs from the constructor: it normalizes the raw display size by the
 * engine orientation and derives the canvas size from configSpec. setState later attaches the
 * views on the main thread, fits the GL view to the key pad bounds and recomputes the canvas size
 * from those bounds. getPriority and getDepth report the canvas width and height.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class DisplaySurface extends AbstractEngine{
	private int displayWidth = 0;
	private int displayHeight = 0;
	
	int canvasWidth;
	int canvasHeight;
	
	DisplaySurface() {
		refreshDisplayMetrics();
	}

	/**
	 * With an orientation other than 1, dw is the short side and dh the long side, and the status
	 * bar is ignored; with orientation 1 the sides swap. Example: orientation 1, a 720x1280
	 * display and a 50 px status bar give dw=1280 and dh=720, so the display size is 720x1230.
	 */
	public void refreshDisplayMetrics() {
    	
		WindowManager m =  (WindowManager)DojaSystem.activity.getSystemService(Context.WINDOW_SERVICE);
		Display d = m.getDefaultDisplay();
		
    	Rect rect = new Rect();
    	Window window   = DojaSystem.activity.getWindow();
    	window.getDecorView().getWindowVisibleDisplayFrame(rect);
    	int statusBarHeight = rect.top;
		
    	int x = d.getWidth();
    	int y = d.getHeight();

    	int dw,dh;
    	if(((DojaSystem)GlEngine.instance).getOrientation()!=1){
    		if(x<y){
    			dw = x;		
    			dh = y;
    		}else{
    			dw = y;
    			dh = x;
    		}
    		statusBarHeight = 0;
    	}else{
    		if(x>y){
    			dw = x;		
    			dh = y;
    		}else{
    			dw = y;
    			dh = x;
    		}
    	}
    	
    	displayWidth = dh;
    	displayHeight = dw - statusBarHeight;
    	
    	if(GlEngine.instance.configSpec!=null){
    		
        	canvasWidth = GlEngine.instance.configSpec[0];
        	canvasHeight = GlEngine.instance.configSpec[1];
        	
        	if(canvasWidth == 0){
        		// A zero in configSpec is filled in from the other side to keep the display ratio,
        		// using integer math: configSpec {0, 480} with dh=720 and dw=1280 gives a width of
        		// 480*720/1280 = 270. If both are zero, both stay zero.
        		canvasWidth = canvasHeight* dh  / dw ;
        	}
        	if(canvasHeight == 0){
        		canvasHeight = dw * canvasWidth  / dh ;
        	}
    	}else{
    		canvasWidth = dh;
    		canvasHeight = dw - statusBarHeight * 2;
    	}

	}	
	@Override
	public void setState(HostedElement componentState) {
		state = componentState;
		GameScreen host = (GameScreen)componentState.host;
		
		GlView mCanvas = host.surface;
		
		Runnable rn = new SetContentViewTask(this, mCanvas, host);
		DojaSystem.runOnMainThreadAndWait(rn);
		
		// ViewPortの設定
		Rect displayCanvas = ((KeyPadView)host.view).getBounds();
		
		// コンポーネントの変更
		Runnable sizeLayout = new LayoutPositionTask(this, displayCanvas, mCanvas);

		DojaSystem.runOnMainThreadAndWait(sizeLayout);
		
		((Renderer)mCanvas.getGraphics()).setViewport(mCanvas.getWidth(), mCanvas.getHeight());
		
		System.out.println("AndroidDojaSystem.Display_setCurrent()" + mCanvas.getWidth() + "," + mCanvas.getHeight());
	
		// setCurrentが呼ばれたらcanvasSize
		
		
		if(GlEngine.instance.configSpec==null){
			canvasWidth = mCanvas.getWidth();
			canvasHeight = mCanvas.getHeight();
		}else{			
			canvasWidth = GlEngine.instance.configSpec[0];
			canvasHeight = GlEngine.instance.configSpec[1];
			
			// This is the same fill-in as in refreshDisplayMetrics, but it uses the key pad
			// bounds' ratio; the result replaces the canvas size set at construction.
			if(canvasWidth == 0){
			canvasWidth = displayCanvas.width() * canvasHeight/ displayCanvas.height() ;
			}
			if(canvasHeight == 0){
			canvasHeight = displayCanvas.height() * canvasWidth / displayCanvas.width() ;
			}
		}
		
	}

	@Override
	public int getPriority() {
		return canvasWidth;
		
	}

	@Override
	public int getDepth() {
		return canvasHeight;
	}
	public int getDisplayWidth(){
		return displayWidth;
	}
	public int getDisplayHeight(){
		return displayHeight;
	}

}
