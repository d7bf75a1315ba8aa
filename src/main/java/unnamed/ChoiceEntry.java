/*
 * Pairs the text shown for a choice with an optional value object that it stands for.
 */
package unnamed;

public class ChoiceEntry
{
  public Object value;
  public String text;
  public int[] styles;

  public ChoiceEntry(String _text)
  {
    text = _text;
  }

  public ChoiceEntry(final String _text, final Object arg2)
  {
    text = _text;
    value = arg2;
  }
}
