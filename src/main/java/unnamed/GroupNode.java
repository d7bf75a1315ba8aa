/*
 * Updates the node itself, then each child with the inherited workMatrix and this node's
 * effectiveScale as the child's alpha, so scale multiplies down the tree.
 */
package unnamed;

public class GroupNode extends AnimatedNode {
    AnimatedNode children[];
    
    @Override
    public int update(Matrix4 mat, int t, float alpha){
        super.update(mat, t, alpha);
        for(int i=0;i<children.length;i++){
            children[i].update(workMatrix, t, effectiveScale);
        }
        return 0;
    }
}
