package unnamed;

import java.util.TimerTask;

// flag checked under the owner's lock so a cancelled task does nothing

final class DialogTimeoutTask extends TimerTask
{

	private final MsisdnValidator owner;
	/**
	 * Guarded by the owner's lock, so a run that takes the lock after cancel() reports nothing.
	 */
	private boolean cancelled;

	DialogTimeoutTask(MsisdnValidator owner)
	{
		this.owner = owner;
		this.cancelled = false;
	}

	// process task
	public final void run()
	{
		synchronized (this.owner)
		{
			if (!this.cancelled)
			{
				this.owner.onResult(false);
			}
		}
	}

	// prevent dialog timeout
	public final boolean cancel()
	{
		synchronized (this.owner)
		{
			this.cancelled = true;
		}

		return super.cancel();
	}
}
