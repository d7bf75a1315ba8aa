/*
 * Model subtype that declares no members of its own.
 */
package unnamed;

public class Chunk extends Model {

}
