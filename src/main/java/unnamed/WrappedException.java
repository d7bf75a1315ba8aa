/*
 * Unchecked wrapper whose message, string form and stack trace all come from the wrapped cause,
 * which the constructor stores in its own field.
 */
package unnamed;

public class WrappedException extends RuntimeException
{
  String detail;
  
  Throwable cause;

  public WrappedException(Throwable cause0, String detail0)
  {
    this.detail = detail0;
    this.cause = cause0;
  }

  @Override
  public String getMessage() {
    return cause.getMessage();
  }

  @Override
  public void printStackTrace() {
    // Prints the cause's trace first, then this wrapper's own.
    cause.printStackTrace();
    super.printStackTrace();
  }

  @Override
  public String toString()
  {
    return cause.toString();
  }
}
