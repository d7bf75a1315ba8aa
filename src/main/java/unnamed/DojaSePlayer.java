package unnamed;

/**
 * The sound effect player under its other name: every call is SePlayer's own.
 */
public class DojaSePlayer extends SePlayer {
}
