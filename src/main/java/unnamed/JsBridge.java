/*
 * Registered with the page's JavaScript under the name celes; it holds its panel but exposes no
 * methods.
 */
package unnamed;

// JavascriptInterface
public class JsBridge {

    final WebPanel panel;

    public JsBridge(WebPanel pane) {
        super();
        panel = pane;
    }
    
}
