package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Base of an account's settings mediator, the handler of content 255: keeps one MessageQueue per
 * content (the subclass attaches its property pages to it), sends the settings package
 * (an AccountServiceMessage) to the account's address, and applies the packages the relay sends.
 */
public abstract class Mediator implements StreamHandler {
	/** Content id of the settings service */
	static final short CONTENT_SETTINGS = 255;
	/** Command of a settings package, both ways */
	static final short SETTINGS_PACKAGE = 1;

	protected final byte instance;
	public NodeId address;
	protected SecureSession session;
	protected AccountServiceMessage settingsPackage;
	private final IntObjectMap queues = new IntObjectMap();
	private final IntObjectMap serviceStates = new IntObjectMap();
	/** The settings the relay last sent that no page keeps */
	private final AccountServiceMessage received = new AccountServiceMessage();
	/** While above 0, packages are kept instead of sent */
	private int updateDepth;

	protected Mediator(byte instance, NodeId address) {
		this.instance = instance;
		this.address = address;
	}

	public Result activate(String name, SecureSession session) {
		Log.info("[Mediator.activate] " + name + " instance " + instance);
		this.session = session;
		getQueue((short) 0); // the application's and the mail settings
		return Result.OK;
	}

	protected final synchronized MessageQueue getQueue(short content) {
		MessageQueue queue = (MessageQueue) queues.get(content);
		if (queue == null) {
			queue = new MessageQueue(content);
			queue.setSender(this);
			queues.put(content, queue);
			dispatch(content, queue);
		}
		return queue;
	}

	public final MessageQueue getMessageQueue(short content) {
		return getQueue(content);
	}

	/** Attaches the handlers of a content to its new queue. */
	protected abstract void dispatch(short id, MessageQueue queue);

	public abstract Result collectSettings(boolean flagA, boolean flagB, boolean includeDefaults);

	public abstract Object lookupSettingAt(short content, int context, int property);

	public abstract void commit(boolean includeSelf);

	/** A service state the relay sent back (the confirmation of an activation): the account takes it. */
	protected abstract void onServiceState(short content, byte status);

	public final String getString(short content, int context, int property) {
		return (String) lookupSettingAt(content, context, property);
	}

	public final Object getOrDefault(short content, int context, int property) {
		return lookupSettingAt(content, context, property);
	}

	public final Object call(short content, int context, int property) {
		return lookupSettingAt(content, context, property);
	}

	/** Sends the settings package whose sending was put off (ResumeSettingsTask). */
	public final void resumeSending() {
		sendPackage();
	}

	public final Object getValue(short content, int context, int property) {
		return lookupSettingAt(content, context, property);
	}

	/** Sends the pending settings changes. */
	public final void save() {
		commit(false);
	}

	/** Drops the settings package being built. */
	public final synchronized void clear() {
		settingsPackage = null;
	}

	public final void setFlags(boolean flagA, boolean flagB, boolean includeDefaults) {
		collectSettings(flagA, flagB, includeDefaults);
	}

	public final void apply() {
		sendPackage();
	}

	/** Sends all settings with the service states (setting-sync task). */
	public final void dispatch() {
		collectSettings(false, false, true);
		sendPackage();
	}

	public final Result sendAll(boolean flagA, boolean flagB, boolean includeDefaults) {
		return collectSettings(flagA, flagB, includeDefaults);
	}

	public final Result flush() {
		return sendPackage();
	}

	public final synchronized void beginUpdate() {
		updateDepth++;
	}

	public final void endUpdate() {
		boolean send;
		synchronized (this) {
			send = --updateDepth == 0;
		}
		if (send) {
			sendPackage();
		}
	}

	public final void start() {
		dispatch();
	}

	public final synchronized byte getContentState(short content) {
		Byte state = (Byte) serviceStates.get(content);
		return state == null ? storedState(content) : state.byteValue();
	}

	/** The state of a service not set since the start: as the account keeps it */
	protected abstract byte storedState(short content);

	public final synchronized void setServiceStatus(short content, byte status) {
		serviceStates.put(content, new Byte(status));
	}

	/** Sends the changes a MessageQueue collected. */
	public final Result send(AccountServiceMessage changes) {
		synchronized (this) {
			if (settingsPackage == null) {
				settingsPackage = changes;
			} else {
				settingsPackage.merge(changes);
			}
		}
		return sendPackage();
	}

	/** The value the relay sent for a setting that no page keeps, or null; flags[0] gets its flags. */
	public final synchronized Object find(Z7Setting key, short[] flags) {
		SettingValue value = received.findQuaternary(key);
		if (value == null) {
			return null;
		}
		flags[0] = value.flags;
		return value.value;
	}

	protected final Result sendPackage() {
		AccountServiceMessage pkg;
		synchronized (this) {
			if (updateDepth > 0) {
				return Result.PENDING;
			}
			pkg = settingsPackage;
			settingsPackage = null;
		}
		if (pkg == null) {
			return Result.OK;
		}
		if (session == null) {
			Log.warn("[Mediator.sendPackage] not activated");
			restore(pkg);
			return Result.FAILED;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Result result = pkg.writeTo(out);
		if (Result.isError(result)) {
			restore(pkg);
			return result;
		}
		return session.sendRequest(instance, address, CONTENT_SETTINGS, SETTINGS_PACKAGE, out.toByteArray(), CoreClient.getInstance().getScheduler(), pkg);
	}

	/** Puts back a package that was not sent, with the changes collected since. */
	private synchronized void restore(AccountServiceMessage pkg) {
		if (settingsPackage != null) {
			pkg.merge(settingsPackage);
		}
		settingsPackage = pkg;
	}

	/** Applies a settings package from the relay: service states, then each value through its content's queue. */
	private Result receive(InputStream in) {
		AccountServiceMessage msg = new AccountServiceMessage(true);
		Result result = msg.readFrom(in);
		if (Result.isError(result)) {
			Log.error("[Mediator] bad settings package: " + result);
			return result;
		}
		for (int i = 0; i < msg.getSecondaryCount(); i++) {
			ServiceState state = msg.getSecondary((short) i);
			setServiceStatus(state.getServiceId(), state.getStatus());
			onServiceState(state.getServiceId(), state.getStatus());
		}
		for (int i = 0; i < msg.getQuaternaryCount(); i++) {
			SettingValue value = msg.getQuaternary((short) i);
			if (!Result.OK.equals(getQueue(value.content).dispatch(value.context, value.property, value.value, false))) {
				synchronized (this) {
					received.putQuaternary(value, value.value, value.flags); // no page keeps it
				}
			}
		}
		return Result.OK;
	}

	public Result handleRead(Object source, Source header, short requestId, short result, InputStream stream) {
		return receive(stream);
	}

	public Result handleWrite(Object source, Source header, short requestId, short result, InputStream stream) {
		return receive(stream);
	}

	public Result handleSync(Object source, Source header, short requestId, short result, InputStream stream) {
		return receive(stream);
	}
}
