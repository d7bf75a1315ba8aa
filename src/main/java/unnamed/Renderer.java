package unnamed;

/**
 * Rendering calls for colour, parameters, transforms, viewport and scissor.
 */
public interface Renderer {

    void setRgb(float r, float g, float b);

    void applyParameter(Parameter parameter, Matrix4 matrix);

    void applyTransform(Transform positionTransf);

    void applyMatrix(Matrix4 params);

    void setViewport(int w, int h);

    void flush2();

    void setScissor(int x, int y, int w, int h);

    // The same calls under their other names.
    default void drawFigure(ParameterBinder figure, Matrix4 matrix) {
        applyParameter(figure, matrix);
    }

    default void drawModel(ParameterBinder figure, Matrix4 matrix) {
        applyParameter(figure, matrix);
    }

    default void applyParameterList(ParameterList list, Matrix4 matrix) {
        applyParameter(list, matrix);
    }

    /** Perspective projection from the near and far distances and the field of view. */
    default void setProjection(float near, float far, float fov) {
        setRgb(near, far, fov);
    }
}
