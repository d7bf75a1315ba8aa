package unnamed;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a task, records any throwable it raises and then releases the latch.
 */
final class ExceptionCapturingRunnable implements Runnable {
    final Runnable task;
    final Throwable[] errors;
    final CountDownLatch latch;

    ExceptionCapturingRunnable(Runnable r, Throwable[] t, CountDownLatch l) {
        task = r;
        errors = t;
        latch = l;
    }

    /**
     * The latch is released even when the task throws, so a waiting thread never blocks forever.
     */
    @Override
    public void run() {
        try {
            task.run();
        } catch (Throwable e) {
            // Only the last throwable is kept; the caller checks errors[0] after await.
            errors[0] = e;
        }
        latch.countDown();
    }
}
