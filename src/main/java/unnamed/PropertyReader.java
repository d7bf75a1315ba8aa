package unnamed;

/**
 * Named values read as numbers, with a default for a missing name.
 */
public interface PropertyReader {
    float getFloat(String name, float defaultValue);
}
