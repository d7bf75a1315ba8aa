/*
 * Subinterface of Node that declares no members of its own.
 */
package unnamed;

public interface Leaf extends Node {
  
}
