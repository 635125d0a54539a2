package unnamed;

import java.io.InterruptedIOException;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/** This class is responsible to connect to the SMS Push listener.*/
public final class SmsMessageHandler implements Runnable, MessageListener
{
	private TransportSettings owner = null;
	private Trigger currentTrigger = null;
	private static String smsUrl = null;
	private MessageConnection messageConnection = null;
	private boolean closed = false;
	private int receivedCount = 0;
	private int notifiedCount = 0;

	/** Save the settings and build the sms URL for the port.*/
	public SmsMessageHandler(TransportSettings asettings, int port)
	{
		Log.info("Creating Message Handler");
		this.owner = asettings;
		smsUrl = new StringBuffer().append("sms://:").append(port).toString();
	}

	/** Called internally to handle each message */
	private synchronized void handleMessage(Message msg)
	{
		String sms = null;

		int runState = CoreClient.getSessionManager().getState();
		if (runState == 3
			|| runState == 4
			|| runState == 2)
		{
			UiUtils.alertVibrateOrTone(1000, false);
			int jitter =
				(int) (CoreClient.getInstance().jitterSeed % (5 * 60)); // 5 minutes

			ConnectionManager.nextConnectTime =
				ConnectionManager.getNextAllowedConnectTime().getTime()
					+ (jitter * 1000);

			Log.notice(
				"Got trigger during quiet time, setting next connecting time at "
					+ new Date(ConnectionManager.nextConnectTime));
			return;
		}

		if (msg instanceof BinaryMessage)
		{
			try
			{
				BinaryMessage infoMsg = (BinaryMessage) msg;
				byte[] data = infoMsg.getPayloadData();
				sms = new String(data);
			} catch (Throwable e)
			{
				Log.error("Failed to get binary payload", e);
			}
		} else if (msg instanceof TextMessage)
		{
			TextMessage textMessage = (TextMessage) msg;
			sms = textMessage.getPayloadText();
		}

		Log.info("PayLoad : " + sms);

		if (sms != null)
		{
			currentTrigger = new Trigger(sms, owner);
			Log.info("NEW trigger created:" + currentTrigger);

			if (currentTrigger.isSync())
			{
				// submit a task to trigger a sync.
				Task tsk = new Task(3);
				tsk.setCheckpoint(1);
				CoreClient.getInstance().getScheduler().enqueue(tsk);
			}

			if (currentTrigger.isOblit())
			{
				// submit a task to trigger a oblit.
				Task tsk = new Task(3);
				tsk.setCheckpoint(2);
				CoreClient.getInstance().getScheduler().enqueue(tsk);
			}
		}
	}

	/** This thread calls receive until the handler is closed */
	public final void run()
	{
		while (!closed && messageConnection != null)
		{
			try
			{
				Log.info("[MsgHdlr] receiving");
				Message msg = messageConnection.receive();
				Log.debug("[MsgHdlr] received (" + (++receivedCount) + "/" + notifiedCount + ")");
				handleMessage(msg);
			} catch (Exception e)
			{
				if (e instanceof InterruptedIOException)
				{
					Log.error("[MsgHdlr] InterruptedIO");
				}
				else
				{
					Log.error("[MsgHdlr]", e);
				}
			}
		}
		Log.info("[MsgHdlr] Exiting");
	}

	/**
	 * Register for the push.
	 */
	public final void start3()
	{

		try
		{
			if (messageConnection != null)
			{
				return;
			}
			String adr = smsUrl;
			try
			{
				if (messageConnection == null)
				{

					messageConnection =
						(MessageConnection) Connector.open(
							adr);
					messageConnection.setMessageListener(this);
					new Thread(this).start();
				}
			} catch (Throwable e)
			{
				Log.debug("FAILED to register for push " + adr, e);
			}

		} catch (Throwable e)
		{
		}
	}

	/**
	 * Stop the push registration.
	 */
	public final void stop()
	{
		try
		{
			if (messageConnection != null)
			{
				closed = true;
				Log.info("[MsgHdlr] closing (" + notifiedCount + "/" + receivedCount + ")");
				messageConnection.close();
				messageConnection = null;
				Log.info("[MsgHdlr] ...closed");

			}
		} catch (Throwable e)
		{
		}
	}

	public final void notifyIncomingMessage(MessageConnection mc)
	{
		Log.debug("Notification for incoming SMS (" + (++notifiedCount) + ")");
	}
}
