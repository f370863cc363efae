/*
 * Prints debug text to standard output; log(int) routes through log(String), so its prefix appears
 * twice.
 */
package unnamed;

public final class Log
{
  private Log()
  {
  }
  public static final void log(String text) {
    System.out.println((new StringBuffer()).append("Debug:").append(text).toString());
  }

  public static final void log(int value) {
    log((new StringBuffer()).append("Debug:").append(value).toString());
  }
}
