/*
 * Subclass of ResourceFactory that adds no members and keeps all inherited behaviour.
 */
package unnamed;

public class SourceFactory extends ResourceFactory {

}
