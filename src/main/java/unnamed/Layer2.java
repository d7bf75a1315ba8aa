/*
 * A layer that runs the inherited animation, then updates its vertex buffer, if it has one, with
 * no matrix and alpha 1.
 */
package unnamed;

public class Layer2 extends ColorAnimation {
    public VertexBuffer buffer;
    public int mode;
    public int start;
    public int count;
    public int offset;
    public int blend;
    public ColorRgb color;

    @Override
    int update(Matrix4 mat, int t, float alpha){
        super.update(mat,t,alpha);
        if(buffer!=null)buffer.update(null, t, 1);
        return(0);
    }
}
