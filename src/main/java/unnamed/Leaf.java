package unnamed;

/**
 * Marker node type with no extra members.
 */
public interface Leaf extends Node {

  /** The attribute of that name; the same call as getAttribute. */
  default String lookup(String name) {
    return getAttribute(name);
  }
}
