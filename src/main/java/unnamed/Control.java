package unnamed;

/**
 * Base of the plain form controls (Label, ListBox, Spacer) that a Panel lists with addWidget.
 */
public abstract class Control
{
}
