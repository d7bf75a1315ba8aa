package unnamed;

import java.io.InputStream;

public final class SpriteIndex {
  /**
   * Static lookups that go through the engine's chunk registry.
   */
  public static int indexOf(Sprite sprite) {
    return GlEngine.instance.chunkRegistry.getChunkCount(sprite);
  }
  public static SpriteIndex fromIndex(int index) {
    return GlEngine.instance.chunkRegistry.getChunk(index);
  }
  public static int[] indicesOf(Sprite[] list) {
    return GlEngine.instance.chunkRegistry.mapChunks(list);
  }
  public final InputStream openStream() throws CodedException {
    // No stream is kept for a saved segment, so it always reads as no longer present (code 2),
    // the case ArchiveStore reports only in developer mode.
    throw new CodedException(2, null);
  }
}
