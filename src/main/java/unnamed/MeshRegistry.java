/*
 * Registry whose methods ignore their arguments and return 0 or null.
 */
package unnamed;

public class MeshRegistry {
	
  public    int getChunkCount(Sprite script) { return 0;}
  public    SpriteIndex getChunk( int index )  {return null;}
  public    int[] mapChunks( Sprite scripts[] ){
     return null;
  }

}
