/*
 * Reports JVM memory from one cached Runtime, wrapping each value in a new one-element long array;
 * the CPU count is fixed at 1.
 */
package unnamed;

public final class MemoryMonitor
{
  Runtime runtime = Runtime.getRuntime();
  
  private MemoryMonitor()
  {
  }
  
  public static MemoryMonitor create() {
    return new MemoryMonitor();
  }
  
  public long[] getTotalMemory() {
    long[] arr = new long[1];
    arr[0] = runtime.totalMemory();
    return arr;
  }
  
  public long[] getFreeMemory() {
    long[] arr = new long[1];
    arr[0] = runtime.freeMemory();
    return arr;
  }
  
  /**
   * Returns the same free-memory figure as getFreeMemory, read afresh on each call.
   */
  public long[] getAvailableMemory() {
    long[] arr = new long[1];
    arr[0] = runtime.freeMemory();
    return arr;
  }
  
  public int getCpuCount() {
    return 1;
  }

}
