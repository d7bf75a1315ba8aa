package unnamed;

/**
 * The ui sprite groups under their other name: every group and sprite is SpriteBank's own.
 */
public class Icons extends SpriteBank {
}
