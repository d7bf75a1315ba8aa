/*
 * A node whose update runs the inherited animation and updates the shader. It then updates the
 * first count2 index buffers and submeshes, and transforms each bone track and the root track by
 * workMatrix into their target vectors. indexBuffers, submeshes, boneTracks and trackTargets each
 * need at least count2 entries.
 */
package unnamed;

public class SkinnedMesh extends AnimatedNode {
    public IndexBuffer indexBuffers[];
    public SubmeshData submeshes[];
    public Mesh shader;
    public Vector3 boneTracks[];
    public Vector3 trackTargets[];
    public Vector3 rootTrack;
    public Vector3 rootTarget;
    public float boneWeights[];
    public float rootWeight;
    int count2;

    @Override
    int update(Matrix4 mat, int t, float alpha){
   	  super.update(mat, t, alpha);
      if(shader!=null)shader.update(null, t, 1);
      
      for(int i=0;i<count2;i++)
      {
    	indexBuffers[i].update(null, t, 1);
        submeshes[i].update(null, t, 1);
        workMatrix.transform(boneTracks[i], trackTargets[i]);
      }
      workMatrix.transform(rootTrack, rootTarget);
      return(0);
    }
}
