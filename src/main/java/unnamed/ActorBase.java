/*
 * Abstract Layer subtype that gives its subclasses a public Camera2 field and an Actor field.
 */
package unnamed;

public abstract class ActorBase extends Layer{
	public Camera2 area;
	public Actor character;
}
