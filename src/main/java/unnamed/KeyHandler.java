/*
 * Translates Android key events into a bitmask of held keys and forwards key changes to a
 * KeyPadView. onKeyEvent maps the key code to a mask bit with keyCodeToMask, saves the old mask,
 * and updates the held mask. When that key's bit changed, it dispatches a KeyEvent remapped by
 * remapKeyCode to the static target. isJustPressed compares the saved mask with the current one,
 * so it reflects only the most recent event. getHeldKeyCodes turns the held mask back into key
 * codes with maskToKeyCode. The constructor stores itself as the static instance, and release
 * clears both that instance and the target.
 */
package unnamed;

import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;

public class KeyHandler{
	static public KeyHandler instance=null;
	static private KeyPadView target=null;

	private int currentKey;
	private int heldKeys;
	private int previousKeys;
	private int lastAction;
	private boolean enabled=true;

	public KeyHandler()
	{
		Log.d("DebugMessage","AndroidXPeriaPlay start inst ");
		currentKey=KeyEvent.KEYCODE_UNKNOWN;
		heldKeys=0;
		previousKeys=0;
		lastAction=KeyEvent.ACTION_UP;

		instance=this;

		System.setProperty("dojamodoki.isXPediaPlay", "true");
	}

	public static void release()
	{
		instance=null;
		target=null;
	}

	public void onKeyEvent(KeyEvent event)
	{
		if(enabled){
			currentKey=event.getKeyCode();

			// keyCodeToMask returns unmapped codes unchanged, so such a code is used as its own
			// mask.
			int mask=keyCodeToMask(currentKey);
			lastAction=event.getAction();
			previousKeys=heldKeys;
			if(lastAction==KeyEvent.ACTION_DOWN){
				heldKeys|=mask;
			}else{
				// Non-down actions toggle the key's bits with XOR, which clears them when the down
				// event set them.
				heldKeys^=mask;
			}
			if(target!=null){
				// Dispatch only when this key's bits changed, so repeated down events for a key
				// that is already held are not forwarded.
				if((previousKeys&mask) != (heldKeys&mask)){
					// The new event keeps the original action but carries the code chosen by
					// remapKeyCode.
					target.dispatchKeyEvent(new KeyEvent(event.getAction(),remapKeyCode(event.getKeyCode())));
				}
				if(heldKeys!=0){
					Log.d("DebugMessage","NowKey:"+Integer.toBinaryString(heldKeys));
					// mask of KEYCODE_BUTTON_Y
					if(isJustPressed(128)){
						// Each fresh Y press flips the target's all-selected state.
						target.setAllSelected(!target.getAllSelected());
					}
					// mask of KEYCODE_DPAD_CENTER
					if(isJustPressed(16)){
						target.setAllSelected(false);
					}
				}
			}

			Log.d("XPeriaPlayKey","Action = "+(lastAction==KeyEvent.ACTION_DOWN?"DOWN":"UP")+" , oldKey = "+previousKeys+" , nowKey = "+heldKeys);
		}
	}

	public void setTarget(KeyPadView view)
	{
		target=view;
	}

	public void setEnabled(boolean b)
	{
		enabled=b;
	}

	public boolean isJustPressed(int dojaMask)
	{
		return (previousKeys&dojaMask)==0 && (heldKeys&dojaMask)==dojaMask;
	}

	/*
	 * Convert the Android internal keycode to its corresponding DoJa key mask. (MaDoKiで使用されるキーマスクを返す。Androidキーコードに対応)
	 *
	 * @param keyCode Android key code.
	 *
	 * @return the DoJa version of the Android key code; unmapped codes are returned unchanged
	 */
	public int keyCodeToMask(int keyCode) {
		// For example, DPAD_LEFT, two codes after DPAD_UP, gives 1<<2 = 4.
		if (KeyEvent.KEYCODE_DPAD_UP <= keyCode && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) {
			// the four D-pad keys take the lowest four bits
			return 1 << (keyCode - KeyEvent.KEYCODE_DPAD_UP);
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return 32;
		case KeyEvent.KEYCODE_DPAD_UP:
			return 1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 4;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 8;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return 16;
		case KeyEvent.KEYCODE_MENU:
			return 16384;
		case KeyEvent.KEYCODE_BUTTON_X:
			return 64;
		case KeyEvent.KEYCODE_BUTTON_Y:
			return 128;
		case KeyEvent.KEYCODE_BUTTON_L1:
			return 256;
		case KeyEvent.KEYCODE_BUTTON_R1:
			return 512;
		case KeyEvent.KEYCODE_BUTTON_L2:
			return 1024;
		case KeyEvent.KEYCODE_BUTTON_R2:
			return 2048;
		case KeyEvent.KEYCODE_BUTTON_START:
			return 8192;
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			return 4096;
		default:
			break;
		}
		return keyCode;
	}

	public int[] getHeldKeyCodes()
	{
		/*
		 * Returns the converted key codes of all held keys.
		 * */
		ArrayList held=new ArrayList();
		// Tests each of the 32 bits on its own, so each held key is converted separately and the
		// result lists the lowest bit first.
		for(int i=0;i<32;i++){
			if((heldKeys&(1<<i))!=0){
				Log.d("HoldCursorKeys","getHold:"+Integer.toBinaryString((1<<i)));
				// maskToKeyCode receives a single-bit value, e.g. 8 becomes DPAD_RIGHT.
				held.add(new Integer(maskToKeyCode(heldKeys&(1<<i))));
			}
		}
		int[] ret=new int[held.size()];
		for(int i=0;i<ret.length;i++){
			int hold=((Integer)held.get(i)).intValue();
			Log.d("HoldCursorKeys","getHold:"+hold);

			ret[i]=hold;
		}
		return ret;
	}

	public int remapKeyCode(int code)
	{
		/*拡張キーの変換*/
		Log.d("DebugMessage","ConvertKeyCordForCeles:"+code);

		switch(code)
		{
		case KeyEvent.KEYCODE_BACK:
			// With language index 1, Back becomes Enter and DPAD_CENTER is left as it is. With any
			// other index, Back becomes DPAD_CENTER and DPAD_CENTER becomes Enter.
			if(LanguageSettings.getIndex()==1){
				code=KeyEvent.KEYCODE_ENTER;
			}else{
				code=KeyEvent.KEYCODE_DPAD_CENTER;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if(LanguageSettings.getIndex()!=1){
				code=KeyEvent.KEYCODE_ENTER;
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			code=KeyEvent.KEYCODE_D;
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			code=KeyEvent.KEYCODE_A;
			break;
		case KeyEvent.KEYCODE_BUTTON_L1:
			code=KeyEvent.KEYCODE_C;
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
			code=KeyEvent.KEYCODE_B;
			break;
		case KeyEvent.KEYCODE_BUTTON_START:
			code=KeyEvent.KEYCODE_0;
			break;
		default:
			break;
		}
		return code;
	}

	public int maskToKeyCode(int key)
	{
		Log.d("DebugMessage","convertDojaVk:"+key);

		int ret;
		// Maps mask bits to the remapped codes rather than to the raw ones: 32 gives Enter and 16
		// gives DPAD_CENTER whatever the language. Bits with no branch, such as 128, 1024, 2048
		// and 4096, come back as the mask value itself.
		if(key==1){
			ret=KeyEvent.KEYCODE_DPAD_UP;
		}else if(key==2){
			ret=KeyEvent.KEYCODE_DPAD_DOWN;
		}else if(key==8){
			ret=KeyEvent.KEYCODE_DPAD_RIGHT;
		}else if(key==4){
			ret=KeyEvent.KEYCODE_DPAD_LEFT;
		}else if(key==32){
			ret=KeyEvent.KEYCODE_ENTER;
		}else if(key==16){
			ret=KeyEvent.KEYCODE_DPAD_CENTER;
		}else if(key==64){
			ret=KeyEvent.KEYCODE_A;
		}else if(key==256){
			ret=KeyEvent.KEYCODE_C;
		}else if(key==512){
			ret=KeyEvent.KEYCODE_B;
		}else if(key==8192){
			ret=KeyEvent.KEYCODE_0;
		}else if(key==16384){
			ret=KeyEvent.KEYCODE_D;
		}else{
			ret=key;
		}

		return ret;
	}

}
