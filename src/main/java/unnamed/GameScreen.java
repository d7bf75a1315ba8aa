/*
 * Hosts the game's GL surface and key-pad view. It creates both through
 * DojaSystem.runOnMainThreadAndWait and maps Android key codes to game key ids through the static
 * keyMap. getWidth returns a mask of held game keys, getHeight and getDepth return the surface's
 * height and width, and captureBitmap reads the surface's pixels into a Bitmap. setState stores
 * the Screen that receives key events through KeyListenerTask, and text input is posted to the
 * main thread as a TextInputTask.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;

/**
 * Screen implementation for the game
 */
@SuppressWarnings("rawtypes")
public class GameScreen extends ViewDelegate {

    // Android key codes mapped to game key ids
    public static HashMap keyMap = new HashMap();
    Screen listener;
    public GlView surface;
    public View view;
    EditText inputField = null;

    static {
        // Each entry maps one Android key code to one game id. getWidth and KeyEventForwarder both
        // read this map, and getWidth uses the ids as bit indexes in its mask.
        keyMap.put(66, 20);
        keyMap.put(32, 24);
        keyMap.put(29, 21);
        keyMap.put(47, 22);
        keyMap.put(17, 10);
        keyMap.put(18, 11);
        keyMap.put(19, 17);
        keyMap.put(20, 19);
        keyMap.put(22, 18);
        keyMap.put(21, 16);
        keyMap.put(7, 0);
        keyMap.put(8, 1);
        keyMap.put(9, 2);
        keyMap.put(10, 3);
        keyMap.put(11, 4);
        keyMap.put(12, 5);
        keyMap.put(13, 6);
        keyMap.put(14, 7);
        keyMap.put(15, 8);
        keyMap.put(16, 9);
        keyMap.put(31, 12);
        keyMap.put(30, 13);
        keyMap.put(25, 25);
        keyMap.put(23, 23);
    }

    GameScreen(Activity a) {
        // A single-element array lets the main-thread task hand a caught exception back to this
        // constructor.
        Throwable[] errors = new Throwable[] {
                null
        };

        // Any exception ScreenInitTask hits while creating the surface and view is stored in
        // errors[0] and rethrown here wrapped in a RuntimeException.
        DojaSystem.runOnMainThreadAndWait(new ScreenInitTask(this, a, errors));

        if (errors[0] != null) {
            throw new RuntimeException(errors[0]);
        }
    }

    @Override
    public Canvas2 getView() {
        return this.surface.getGraphics();
    }

    @Override
    public void onMessage(int keyCode, String keyChar) {
        super.onMessage(keyCode, keyChar);
        // Only a KeyPadView view gets the extra DelayedCallback, and other views get just the
        // superclass handling.
        if (this.view instanceof KeyPadView) {
            DojaSystem.runOnMainThreadAndWait(new DelayedCallback(this, keyCode, keyChar));
        }
    }

    @Override
    public void onEvent(String action, int keyCode, int keyChar) {
        // Routes to onTrack with a fixed maximum length of 1024.
        onTrack(action, keyCode, keyChar, 1024);
    }

    @Override
    public synchronized void onTrack(String input, int id, int input_type, int maxLength) {
        // Requesting input while the field is still visible throws RuntimeException. The field
        // stays null until the first TextInputTask creates it.
        if (this.inputField != null) {
            if (this.inputField.getVisibility() == View.VISIBLE) {
                throw new RuntimeException();
            }
        }
        // TextInputTask takes the length before the text, and an input_type of 0 gives a numeric
        // keyboard.
        Runnable task = new TextInputTask(this, maxLength, input, input_type);
        DojaSystem.postToMain(task);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setState(HostedElement newScreen) {
        // Both casts assume a Screen and a KeyPadView view, and any other type throws
        // ClassCastException.
        this.listener = (Screen) newScreen;
        ((KeyPadView)this.view).setListener((Screen)newScreen);
        DojaSystem.runOnMainThreadAndWait(new KeyListenerTask(this, newScreen));
    }

    @Override
    public int getWidth() {
        // Returns a bitmask of the game keys currently held, not a width.
        int keyMask = 0;

        // A TouchKeyView supplies the mask itself.
        if (view instanceof TouchKeyView) {
            keyMask = ((TouchKeyView)view).getKeyState();
        }
        else {
            // Otherwise the codes active in the KeyPadView and those held by KeyHandler.instance
            // are mapped through keyMap and merged into one mask, and codes without a mapping are
            // skipped.
            for (int keyCode : ((KeyPadView)view).getActiveKeyCodes()) {
                Integer keyBit = (Integer) keyMap.get(keyCode);
                if (keyBit != null) {
                    keyMask = GlUtil.setBit(keyMask, keyBit, true);
                }
            }

            // When KeyHandler.instance is null, only the view's keys count.
            if (KeyHandler.instance != null) {
                int done[] = KeyHandler.instance.getHeldKeyCodes();
                if (done.length > 0) {
                    int length = done.length;
                    int i = 0;
                    while (i < length) {
                        Integer keyBit;
                        int key = done[i];
                        keyBit = (Integer) keyMap.get(key);
                        if (keyBit != null) {
                            keyMask = GlUtil.setBit(keyMask, keyBit, true);
                        }
                        i++;
                    }
                }
            }
        }

        return keyMask;
    }

    @Override
    public int getHeight() {
        return this.surface.getHeight();
    }

    @Override
    public int getDepth() {
        // Width comes from getDepth, which captureBitmap relies on.
        return this.surface.getWidth();
    }

    public Bitmap captureBitmap() {
        int x = this.getDepth();
        int y = this.getHeight();
        // One ARGB int per pixel, so a 240×320 surface needs 76,800 ints.
        int s = x * y;
        int[] data = new int[s];
        Canvas2 g = this.getView();

        g.getPixelsInto(0, 0, x, y, data, 0);

        return Bitmap.createBitmap(data, x, y, Bitmap.Config.ARGB_8888);
    }
}
