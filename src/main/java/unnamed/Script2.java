package unnamed;

/**
 * Marks a node as a script.
 */
public interface Script2 extends Node {

}
