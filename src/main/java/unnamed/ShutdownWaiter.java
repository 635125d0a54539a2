package unnamed;

final class ShutdownWaiter implements Runnable {

	ShutdownWaiter(CommandListener2 context) {
	}

	public final void run() {
		int i = 0;
		do
			try {
				DateUtil.sleepMillis(2000L);
				i++;
			} catch (InterruptedException e) {
			}
		while (TaskScheduler.getInstance().getTaskCount() > 0 && i < 5);
		CoreClient.shutDown(true, SdccApplication.loadGenericInfo());
	}
}
