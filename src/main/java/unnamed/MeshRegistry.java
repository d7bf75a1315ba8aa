package unnamed;

/**
 * Empty registry: no chunks, and lookups yield null.
 */
public class MeshRegistry {
	
  public    int getChunkCount(Sprite script) { return 0;}
  public    SpriteIndex getChunk( int index )  {return null;}
  public    int[] mapChunks( Sprite scripts[] ){
     return null;
  }
  // The same calls under the names SpriteIndex uses.
  public    int indexOf(Sprite sprite) { return getChunkCount(sprite); }
  public    SpriteIndex fromIndex(int index) { return getChunk(index); }
  public    int[] indicesOf(Sprite[] list) { return mapChunks(list); }

}
