/*
 * Contract for applying colour, parameters, transforms and matrices, plus viewport, scissor and
 * flush.
 */
package unnamed;

public interface Renderer {

    void setRgb(float r, float g, float b);

    void applyParameter(Parameter parameter, Matrix4 matrix);

    void applyTransform(Transform positionTransf);

    void applyMatrix(Matrix4 params);

    void setViewport(int w, int h);

    void flush2();

    void setScissor(int x, int y, int w, int h);
}
