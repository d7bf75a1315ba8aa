package unnamed;

/**
 * The field scene as the event scripts see it: the scene that holds the player (character) and the
 * field camera (area), which carries the ids of the place the player stands in.
 */
public abstract class DataManager extends ActorBase {
}
