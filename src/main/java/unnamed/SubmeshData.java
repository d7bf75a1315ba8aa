/*
 * Per-submesh state whose update passes time t to its render state, compositing mode, material,
 * position and each layer, all with a null matrix and alpha 1.
 */
package unnamed;

public class SubmeshData extends Component2
{ 
  byte flags4;
  Vector32 position;
  public Material2 color;
  public RenderState2 renderState;
  public CompositingMode transform;

  public Layer2 layers[];
        
  @Override
  int update(Matrix4 mat, int t, float alpha)
  {Matrix4 local=null;
   if(renderState!=null)renderState.update(local, t, 1);
   if(transform!=null)transform.update(local, t, 1);
   if(color!=null)color.update(local, t, 1);
   if(position!=null)position.update(local, t, 1);
   // The layers array itself must not be null; null entries inside it are skipped.
   for(int i=0;i<layers.length;i++)if(layers[i]!=null)layers[i].update(local, t, 1);
   return 0;
  }
}
