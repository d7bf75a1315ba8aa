/*
 * A media resource that also reports its duration.
 */
package unnamed;

public interface TimedMediaResource extends MediaResource {
	long getDuration();
}
