/*
 * Delegates to ImageSaver.save, so the count is 0 after a successful save and -1 otherwise.
 */
package unnamed;

public class ImageSaveWriter extends MeshRegistry {

    @Override
    public int getChunkCount(Sprite sprite) {
        return ImageSaver.save(sprite);
    }

}
