package unnamed;

/**
 * Marks the object a Panel is handed with addLayout: the owner that waits on the panel's form.
 */
public interface Layout
{
}
