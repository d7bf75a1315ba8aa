/*
 * Plain node holding a light's position, radius, intensity, spread, color and kind.
 */
package unnamed;

public class LightNode extends AnimatedNode {
    float posX, posY, posZ;
    float radius, intensity, spread;
    ColorRgb color;
    int kind;
}
