/*
 * Scene node contract: attributes, children, update, start, stop and an active flag.
 */
package unnamed;

public interface Node {
    String getAttribute(String name);

    void addChild(Node node, boolean shared);

    void update();

    void start();

    void stop();

    boolean isActive();
}
