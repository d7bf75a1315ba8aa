package unnamed;

/**
 * Creation option of a directory.
 */
public class CreateDirectoryOption extends CreateOption {
}
