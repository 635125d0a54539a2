package unnamed;

import java.util.TimerTask;

public final class DelayedActionTask extends TimerTask {
  private Object target;
  private int taskType;

  public DelayedActionTask(int taskType, Object target) {
    this.taskType = taskType;
    this.target = target;
  }

  public final void run() {
    switch (taskType) {
      case 2:
        ((InfoDialog)target).render(true);
        // falls through
      case 1:
        UiBridge.dismissMessage();
        break;
      default:
        break;
    }
  }
}
