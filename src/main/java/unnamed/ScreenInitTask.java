/*
 * Creates GameScreen's GL surface and KeyPadView for the activity. Any Exception from either is
 * stored in errors[0] for the GameScreen constructor to rethrow.
 */
package unnamed;

import android.app.Activity;

class ScreenInitTask implements Runnable {
    final GameScreen owner;
    final Activity activity;
    final Throwable[] errors;

    ScreenInitTask(GameScreen gameScreen, Activity a, Throwable[] t) {
        owner = gameScreen;
        activity = a;
        errors = t;
    }

    @Override
    public void run() {
        try {
            owner.surface = new GlView(activity);
            owner.view = new KeyPadView(activity);
        } catch (Exception e) {
            errors[0] = e;
        }
    }
}
