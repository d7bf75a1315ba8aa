/*
 * Routes diagnostic output through one shared GameLog instance built in the static initializer.
 * The static methods format text and hand it to instance methods, which print to standard output
 * or error. writeLog also sets the text as the title of a new NamedItem and calls its getKey.
 * DebugFlags.showFps chooses between a full stack trace with a detailed description or only the
 * caller's message. Memory lines come from the per-index arrays of a MemoryMonitor created when
 * the class loads.
 */
package unnamed;

import java.util.Vector;

public class GameLog
{
    public static final boolean isSmartPhone;
    static MemoryMonitor memory;
    public static final GameLog logger;
    
    /**
     * Builds a NamedItem with kind 3 and an empty string, sets the given text as its title, and
     * reports whether getKey then returns 4.
     */
    public static boolean checkCode(final String string) {
        final NamedItem namedItem = new NamedItem(3, "");
        namedItem.setTitle(string);
        return namedItem.getKey() == 4;
    }
    
    public static void flushLog() {
        Platform.getInstance().reset();
    }
    
    public static void resetSystem() {
        Debug.setOption(0, 1);
    }
    
    public static void printErr(final String s) {
        GameLog.logger.printErrLine(s);
    }
    
    public static void printError(final String s, final Throwable t) {
        GameLog.logger.dumpException(s, t);
    }
    
    public static void printOut(final String s) {
        GameLog.logger.printStd(s);
    }
    
    public static void logInfo(final String s) {
        Platform.getInstance().handleCommand(1, new String[] { s });
    }
    
    public static void logThrowable(final String s, final Throwable t) {
        // With the flag on, the stack trace goes to standard error and the message plus the
        // describe text is logged. With it off, only the message is logged and the throwable is
        // dropped.
        if (DebugFlags.showFps) {
            GameLog.logger.reportException(s, t);
        }
        else {
            GameLog.logger.writeLog(s);
        }
    }
    
    public static void logError(final String s, final Throwable t) {
        if (DebugFlags.showFps) {
            GameLog.logger.reportException(s, t);
        }
        else {
            GameLog.logger.writeLog(s);
        }
        // Unlike logThrowable, every path here ends in flushLog, which calls Platform reset.
        flushLog();
    }
    
    public static void logAndFlush(final String s) {
        GameLog.logger.writeLog(s);
        flushLog();
    }
    
    public static void logMessage(final String s) {
        GameLog.logger.writeLog(s);
    }
    
    public static void logArray(final String[] array) {
        String string = "";
        // Each element is followed by a newline, so an empty array logs an empty string and a null
        // element appears as the text null.
        for (int i = 0; i < array.length; ++i) {
            string = string + array[i] + "\n";
        }
        logMessage(string);
    }
    
    public static void logLines(final Vector vector) {
        String string = "";
        for (int i = 0; i < vector.size(); ++i) {
            string = string + vector.elementAt(i) + "\n";
        }
        logMessage(string);
    }
    
    public static void logTiming(final Vector vector, final long[] array, final String s) {
        final long currentTimeMillis = System.currentTimeMillis();
        // array[0] carries the previous timestamp between calls and is always overwritten, so each
        // interval runs from the last call; only intervals of 100 ms or more are kept. Example:
        // previous 1000 and now 1150 adds "s:150", while now 1050 adds nothing.
        final long n = currentTimeMillis - array[0];
        final String string = s + ":" + n;
        array[0] = currentTimeMillis;
        if (n >= 100L) {
            vector.addElement(string);
        }
    }
    
    public static void logMemory(final int n, final String s) {
        final String formatMemory = formatMemory(n, s);
        System.out.println("Sys.java" + formatMemory);
    }
    
    public static void logMemoryReport(final String s) {
        logMemory(0, s);
    }
    
    public static String[] memorySnapshots(final String s) {
        final String[] array = new String[memory.getCpuCount()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = formatMemory(i, s + i);
        }
        return array;
    }
    
    protected static String formatMemory(final int n, final String s) {
        final long n2 = GameLog.memory.getAvailableMemory()[n];
        final long n3 = GameLog.memory.getFreeMemory()[n];
        // Both values are divided by 1024, and maxRate is max times 100 over free, all in long
        // arithmetic. Example: max 2048000 and free 1024000 give max=2000, free=1000, maxRate=200.
        // A free value of 0 throws ArithmeticException.
        return "---mem " + s + ", max=" + n2 / 1024L + ", free=" + n3 / 1024L + ", maxRate=" + n2 * 100L / n3;
    }
    
    public static void sleepQuietly(final long n) {
        try {
            Thread.sleep(n);
        }
        catch (Exception ex) {
            // Interruption and any other exception are logged and swallowed, so the sleep may end
            // early without the caller knowing.
            printError("sleep_err", ex);
        }
    }
    
    public static String describe(final Throwable t) {
        String string = t.getMessage();
        // The type checks are independent, so a throwable that matches several types gets each
        // code appended after its own bar.
        if (t instanceof ErrorCodeException) {
            string = string + "|" + ((ErrorCodeException)t).getCode();
        }
        if (t instanceof StatusException) {
            string = string + "|" + ((StatusException)t).getErrorCode();
        }
        if (t instanceof FileException) {
            string = string + "|" + ((FileException)t).getDetail();
        }
        if (t instanceof CodedException) {
            string = string + "|" + ((CodedException)t).getCode();
        }
        return string + "\n\n" + t.getClass().getName();
    }
    
    void dumpException(final String s, final Throwable t) {
        System.err.println(s);
        t.printStackTrace();
    }
    
    void reportException(final String s, final Throwable t) {
        this.dumpException(s, t);
        this.writeLog(s + "\n" + describe(t));
    }
    
    void printStd(final String s) {
        System.out.println("Sys.java" + s);
    }
    
    void printErrLine(final String s) {
        System.err.println(s);
    }
    
    void writeLog(final String title) {
        this.printStd(title);
        final NamedItem namedItem = new NamedItem(0, "");
        namedItem.setTitle(title);
        namedItem.getKey();
    }
    
    static {
        // memory is created before logger, and both exist before any static method runs because
        // class initialization finishes first.
        isSmartPhone = (System.getProperty("dojamodoki.isSmartPhone") != null);
        GameLog.memory = MemoryMonitor.create();
        logger = new GameLog();
    }
}
