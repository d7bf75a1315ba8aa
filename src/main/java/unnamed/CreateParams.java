package unnamed;

/**
 * Open options made by StoreParamsFactory for FileSystem2.openStore.
 */
public abstract class CreateParams extends OpenOptions {
}
