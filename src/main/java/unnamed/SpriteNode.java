/*
 * Node holding a rectangle, a matrix reference and an index.
 */
package unnamed;

public class SpriteNode extends AnimatedNode {
    float x, y, width, height;
    Matrix4 owner;
    int index3;
}
