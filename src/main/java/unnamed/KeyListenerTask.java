/*
 * Installs a KeyEventForwarder on the GameScreen's view so key events reach the element passed to
 * setState.
 */
package unnamed;

class KeyListenerTask implements Runnable {

    final GameScreen owner;
    final HostedElement target;

    KeyListenerTask(GameScreen k, HostedElement element) {
        owner = k;
        target = element;
    }

    @Override
    public void run() {
        owner.view.setOnKeyListener(new KeyEventForwarder(this));
    }
}
