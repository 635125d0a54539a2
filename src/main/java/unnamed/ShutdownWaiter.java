package unnamed;

final class ShutdownWaiter implements Runnable {

	ShutdownWaiter(CommandListener2 context) {
	}

	public final void run() {
		int i = 0;
		do
			try {
				StringUtil.sleepMillis(2000L);
				i++;
			} catch (InterruptedException e) {
			}
		while (ConnectorManager.getInstance().getTaskCount() > 0 && i < 5);
		AccountManager.shutDown(true, SdccApplication.loadGenericInfo());
	}
}
