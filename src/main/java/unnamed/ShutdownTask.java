package unnamed;

import com.pelvitec.client.Z7Socrates;

final class ShutdownTask implements Runnable {
  ShutdownTask(final ExitCommandListener listener) {
  }

  public final void run() {
    // Wait for task list to empty out, but don't check more than 5 times
    int counter = 0;
    while ((TaskScheduler.getInstance().getTaskCount() > 0) && (counter < 5)) {
      try {
        DateUtil.sleepMillis(2000L);
        counter++;
      } catch (InterruptedException e) {
        // ignore the interrupt, it doesn't matter.
      }
    }

    CommandCanvas.clearDialogs();
    Z7Socrates.sendToBackground();
  }
}
