/*
 * Keeps one link to a relay endpoint: connect opens a socket to the host and port held in generic
 * info slots 8 and 9, gives its streams to the session, starts this object as the receiver thread
 * and blocks until the relay registration callback arrives. Quiet-time rules (a weekday mask and a
 * daily time window from the settings) decide whether a connect that is not forced is refused, and
 * what getBlockReason and getNextAllowedConnectTime report. checkInactivity handles idle
 * disconnects and adapts the keep-alive interval, and reconnectIfNeeded picks when to connect
 * again. Connection state moves through 0, 1 (connecting), 2 (connected) and 3 (down), and a
 * static lock lets concurrent connect callers wait for one attempt.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

import javax.microedition.io.Connection;

/**
 * Manages the connection to the relay endpoint, the quiet time rules,
 * the keep-alive and inactivity handling, and runs the receiver thread.
 */
public final class ConnectionManager implements java.lang.Runnable {

    /**
     * Socket interface used to create connections.
     */
    private SocketStream connection;

    /**
     * Session used to send and receive data over the connection.
     */
    private SecureSession transport;

    /**
     * Flag to indicate when a relayRegistration is in progress.
     */
    private boolean registrationPending;

    /**
     * Error state returned from relayRegistration.
     */
    private ServiceException relayError;

    /**
     * Service interface providing a local account list.
     */
    private AccountRegistry accounts;

    /**
     * Remote endpoint as host:port.
     */
    private String endpoint;
    /**
     * Read without synchronization by isConnected and isDisconnected; written under this object's
     * monitor, or under the lock while a connect attempt is claimed.
     */
    private byte connectionState;
    /**
     * Static, so it is shared by every instance; callers of connect wait on it while the state is
     * 1 and are woken by notifyAll in connect's finally block or in onConnected.
     */
    private static final Object lock = new Object();
    /**
     * Copied from the session's last activity time on each checkInactivity call; reconnectIfNeeded
     * measures its reconnect hours from it.
     */
    private long lastActivityTime;
    /**
     * Reset by refresh and after each keep-alive evaluation; scheduleConnectionTask aligns it with
     * lastActivityTime when connected.
     */
    private long lastKeepaliveTime;
    /**
     * The default of 3 minutes stays only if reading the configured timeout throws; otherwise the
     * constructor replaces it.
     */
    private int inactivityTimeout = 3 * 60 * 1000;
    /**
     * A value of -1 or 0 turns keep-alive evaluation off, since checkInactivity requires a
     * positive interval.
     */
    private int keepaliveInterval = -1;
    private int keepaliveBase = -1;
    private int keepaliveMax = -1;
    private int keepaliveMin = -1;
    /**
     * Milliseconds added to the interval after each keep-alive check that finds the session
     * healthy.
     */
    private int keepaliveStep = 1 * 1000;
    /**
     * Once set, disconnect no longer stores a timestamp and handleConnectionLost returns at once.
     */
    public boolean shutdownRequested;
    /**
     * Static: only the first successful onConnected in the process notifies settings listeners and
     * schedules the connection task.
     */
    private static boolean firstConnect = true;
    /**
     * Static and only ever set to true here; once true, connect calls onConnected even when a task
     * of type 32 is queued.
     */
    private static boolean connected = false;
    /**
     * Cleared by onConnected; a positive value already in the past makes reconnectIfNeeded force a
     * connect.
     */
    public static long nextConnectTime;
    /**
     * One shared timer task for all instances; scheduleConnectionTask creates it only while this
     * is null.
     */
    private static TimerTask connectionTask;

    /**
     * Create a new receiver endpoint.
     */
    public ConnectionManager(SocketStream conn, SecureSession service,
            AccountRegistry payload) {
        this.transport = service;
        accounts = payload;
        connection = conn;
        connectionState = 0;
        try {
            // Example: a configured 45 seconds gives 45000 ms, which is then raised to the 60000
            // ms floor.
            this.inactivityTimeout = Strings.inactivityTimeoutSec * 1000;
            if (inactivityTimeout < 60 * 1000) {
                // Inactivity timeout is less than 60s. Fix it to 60s
                inactivityTimeout = 60 * 1000;
            }
        } catch (Exception e) {
        }
        this.keepaliveInterval = Strings.keepaliveBaseSec * 1000;
        keepaliveBase = this.keepaliveInterval;
        // Starting previousKeepalive equal to the interval means a first keep-alive failure takes
        // the reset branch of checkInactivity rather than the step-back branch.
        previousKeepalive = this.keepaliveInterval;
        keepaliveStep = Strings.keepaliveStepSec * 1000;
        keepaliveMin = Strings.keepaliveMinSec * 1000;
        keepaliveMax = Strings.keepaliveMaxSec * 1000;
    }

    public final byte getConnectionState() {
        return connectionState;
    }

    public final byte getState() {
        return getConnectionState();
    }

    /**
     * @return why no connection is kept now, as getBlockReason tells it
     * (shown as the next-connection status of the settings screen)
     */
    public final byte getScheduleMode() {
        // The byte codes are those of getBlockReason: 7, 2, 3, 4, or 127 when nothing blocks.
        return getBlockReason();
    }

    /**
     * Drops the link to the relay, so that the next task connects and registers anew.
     */
    public final void reset() {
        Log.info("Resetting the relay connection");
        // disconnect sets the state to 3, so the next connect goes through open and registration
        // again instead of returning early.
        disconnect();
    }

    /**
     * The client's profile is being (re)built for the relay: the keep-alive clock starts over.
     */
    public final void refresh() {
        // Postpones the next keep-alive evaluation by a full interval from now.
        lastKeepaliveTime = System.currentTimeMillis();
    }

    /**
     * @return Disconnect time or 0 if unknown
     */
    public static long getLastDisconnectTime() {
        // Slot 13 holds the Long written by disconnect and by handleConnectionLost.
        Long genInfo;
        if ((genInfo = (Long)
                (CoreClient.getInstance().getGenericInfo(13))
                ) != null) {
            return genInfo.longValue();
        } else {
            return 0;
        }
    }

    public static boolean canAutoConnect() {
        // Returns true only when the database holds at least one account, auto-connect is enabled
        // in Config and setting (0,0,2) is explicitly false; a null setting gives false.
        // getBlockReason reports true as code 2, and isQuietNow counts it as quiet.
        if (CoreClient.getDatabase().getCount() != 0 && Config.isAutoConnectEnabled()) {
            Boolean value = (Boolean) SettingsMediator.getSetting((short) 0, 0, 2);
            return value != null && !value.booleanValue();
        }
        return false;
    }

    /**
     * Works in minutes of the day; returns false when there are no accounts or when setting
     * (0,0,21) is not enabled.
     */
    private static boolean isInQuietHours(Calendar cal) {

        boolean ret;
        if (CoreClient.getDatabase().getCount() < 1) {
            return false;
        }
        Z7Setting key;

        Boolean enabled = (Boolean) SettingsMediator.getSettingValue(key = new Z7Setting((short)
                0,
                0,
                21));
        if (enabled != null && enabled.booleanValue()) {
            int min;
            int start;
            int end;
            min = cal.get(cal.HOUR_OF_DAY) * 60 + cal.get(cal.MINUTE);
            // The same key object is reused and only its property changes, 3 for the start date
            // and 4 for the end date.
            key.property = 3;
            Date quietStart =
                    (Date) SettingsMediator.getSettingValue(key);
            key.property = 4;
            Date quietEnd =
                    (Date) SettingsMediator.getSettingValue(key);
            start = DateUtil.minutesOfDay(quietStart);
            end = DateUtil.minutesOfDay(quietEnd);
            // Start before end: minutes outside the closed range count as quiet; e.g. start 480
            // (08:00), end 1080 (18:00), at 20:00 min is 1200, so the result is true.
            if (end > start) {
                if (min < start || min > end) {
                    ret = true;
                } else {
                    ret = false;
                }
            } else if (end < start) {
                if (min > end && min < start) {
                    ret = true;
                } else {
                    ret = false;
                }
            } else {
                ret = false;
            }
            return ret;
        }
        return false;
    }

    private static boolean isQuietToday(Calendar cal) {
        return isQuietWeekday(cal.get(cal.DAY_OF_WEEK));
    }

    /**
     * day is a Calendar DAY_OF_WEEK value, Sunday being 1; setting (0,0,22) must be enabled, and
     * property 7 holds the day bitmask.
     */
    private static boolean isQuietWeekday(int day) {
        Short days;
        boolean ret;
        if (CoreClient.getDatabase().getCount() < 1) {
            return false;
        }
        Z7Setting key;

        Boolean enabled = (Boolean) SettingsMediator.getSettingValue(key = new Z7Setting((short) 0, 0, 22));
        if (enabled != null && enabled.booleanValue()) {
            key.property = 7;
            days = (Short) SettingsMediator.getSettingValue(key);
            int index = day - 1; // [0,6]
            if (days != null && index >= 0 && index < DayMasks.masks.length) {
                // A cleared bit for the day marks it as quiet; a missing mask or an out-of-range
                // day counts as not quiet.
                if ((days.shortValue() & DayMasks.masks[index]) == 0) {
                    ret = true;
                } else {
                    ret = false;
                }
                return ret;
            }
            return false;
        }
        return false;
    }

    /**
     * Starts from the current time in the default zone and returns it unchanged when there are no
     * accounts or no quiet rule applies.
     */
    public static java.util.Date getNextAllowedConnectTime() {
        Calendar cal;
        Date d;
        long time;
        int hour;
        int minute;
        int day;
        int now;
        int quietTime;
        cal = Calendar.getInstance(DateUtil.defaultZone());
        if (CoreClient.getDatabase().getCount() > 0) {
            day = cal.get(Calendar.DAY_OF_WEEK);
            if (isQuietWeekday(day)) {
                int c; // count days to the next non-quiet day
                // Walks forward at most six days with wrap-around; e.g. a quiet Saturday (7)
                // followed by a free Sunday gives day 1 at c = 1, so one day is added. If every
                // day is quiet, the loop ends with c = 7, a week ahead.
                for (c = 1; c < 7; c++) {
                    day++;
                    if (day > Calendar.SATURDAY) {
                        day = Calendar.SUNDAY;
                    }
                    if (!isQuietWeekday(day)) {
                        // This day is not quiet
                        break;
                    }
                }
                DateUtil.addDays(cal, c);
                // Clean time to get 00:00
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 0);
            }
            // Checked on the adjusted calendar, so after a day shift this tests midnight of the
            // new day.
            if (isInQuietHours(cal)) {
                // Get quiet start time
                d = (Date) SettingsMediator.getSetting((short) 0, 0, 3);
                time = d.getTime();
                // Takes the epoch milliseconds modulo one day, so hour and minute come from the
                // stored value on a UTC day; e.g. 30,600,000 ms is 510 minutes, giving 08:30.
                quietTime = (int) (time % (24 * 3600 * 1000)); // msec/day
                // Get hour and minute
                hour = (int) (((quietTime / (60 * 1000)) / 60));
                minute = (int) ((quietTime / (60 * 1000)) % 60);
                // If the quiet start is already past today, use the next day
                now = (cal.get(Calendar.MINUTE) + cal.get(Calendar.HOUR_OF_DAY) * 60);
                quietTime = (hour * 60) + minute;
                // Example: now is 600 (10:00) and the start is 510 (08:30), already past, so the
                // result is 08:30 tomorrow.
                if (quietTime < now) {
                    DateUtil.addDays(cal, 1); // next day
                }
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.HOUR_OF_DAY, hour);
            }
        }
        return cal.getTime();
    }

    /**
     * The checks run in a fixed order and the first match wins; the weekday and hour checks share
     * one Calendar, so both see the same instant.
     */
    public final byte getBlockReason() {
        boolean allowOnDemand;
        allowOnDemand = ConnectionManager.isConnectionEnabled();
        if (allowOnDemand == false) {
            return 7;
        }
        if (canAutoConnect()) {
            return 2;
        }
        Calendar calendar;
        if (isQuietToday((calendar = Calendar.getInstance(DateUtil.defaultZone())))) {
            return 3;
        }
        if (isInQuietHours(calendar)) {
            return 4;
        }
        return 127;
    }

    /**
     * @return whether connecting is enabled in the settings
     */
    public static boolean isConnectionEnabled() {
        Boolean isEnabled = (Boolean) SettingsMediator.getSettingValue(AppSettings.LOG_VALUE_KEY);
        return isEnabled.booleanValue();
    }

    /**
     * Connect to endpoint and install a receiver thread.
     * @param forceConnect connect even during quiet time
     * @return true if successful, false if failed.
     */
    public final boolean connect(boolean forceConnect) {
        // Returns true when already connected, or when this call or a concurrent one ends
        // connected.
        String host;
        String port;
        if (isConnected()) {
            // already connected
            return true;
        }
        // A refused call only schedules the shared connection task; it changes no connection
        // state.
        if (forceConnect == false) {
            if (isQuietNow()) {
                Log.warn("Not connecting due to quiet time");
                scheduleConnectionTask();
                return false;
            }
        }
        // Only one thread opens the socket; the others wait here while the state is 1, then return
        // true for 2 and false for 0 or 3, and any other state makes them wait again.
        synchronized (lock) {
            while (connectionState == 1) {
                // Another thread is trying to connect
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                }
                if (connectionState == 2) {
                    return true;
                }
                if (connectionState == 3
                        || connectionState == 0) {
                    return false;
                }
                // We should not get here unless an error has been made
                Log.error("Pending connection notified with unexpected connection state: " + connectionState);
            }
            // Claimed while holding the lock, so checking and setting the state happen as one step
            // for all callers.
            connectionState = 1;
        }
        try {
            // The monitor is held through open and the registration wait; wait() releases it, so
            // the synchronized onRelayRegistered and handleConnectionLost can run.
            synchronized (this) {
                // Get the Host and Port values
                host = (String) (CoreClient.getInstance().getGenericInfo(8));
                port = (String) (CoreClient.getInstance().getGenericInfo(9));
                // Checking the value.
                if (host == null) {
                    Log.logFatal("Error: Host is null and port is " + port);
                    host = Config.defaultHost;
                    // Saving the value.
                    CoreClient.getInstance().setGenericInfo(8, host);
                    if (port == null) {
                        port = Config.defaultPort;
                        // Saving the value.
                        CoreClient.getInstance().setGenericInfo(9, port);
                    }
                }
                // Example: host "h" and port "4000" give the endpoint "h:4000".
                endpoint = new StringBuffer().append(host).append(':').
                        append(port).toString();
                Log.logFatal("Connecting to: " + endpoint);
                // On failure the state becomes 3, so the finally block wakes waiting callers, who
                // then return false.
                if (connection.open(endpoint) == false) {
                    UiBridge.setFlags(new int[]{256});
                    UiBridge.showMessage(65536, Strings.connectErrorText);
                    connectionState = 3;
                    return false;
                }
                UiBridge.setFlags(new int[]{65536});
                // The streams must reach the session before the receiver thread starts, because
                // run reads packets from it straight away.
                transport.setStreams(connection.outputStream, connection.inputStream);
                DateUtil.startThread(this);
                Log.log("connected to : " + endpoint);
                Log.debug("Waiting for relayRegistration to complete.");
                // The receiver's callbacks cannot clear this flag before it is set, because they
                // are synchronized on this object and this thread holds it; the loop also absorbs
                // interrupts and spurious wake-ups.
                registrationPending = true;
                while (registrationPending) {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                    }
                }
                // Set by onRelayRegistered, either from the relay or from handleConnectionLost
                // with code 102.
                if (relayError != null) {
                    Log.error("relayRegistration failed err = " + relayError);
                    disconnect();
                    return false;
                }
                // When this is skipped, the state stays 1 and waiting callers are released only
                // when onConnected runs later.
                if (!TaskScheduler.getInstance().hasTaskOfType(32)
                        || connected) {
                    onConnected();
                }
            }
        } catch (RuntimeException e) {
            // A runtime failure during the attempt marks the state 3, so waiters return false, and
            // the exception is rethrown.
            if (connectionState == 1) {
                connectionState = 3;
            }
            throw e;
        } finally {
            synchronized (lock) {
                // Waiters are woken only when the state has left 1; they would otherwise just wait
                // again.
                if (connectionState != 1) {
                    // connect() is finished, release other waiters
                    lock.notifyAll();
                }
            }
        }
        return true;
    }

    /**
     * Marks the link up, clears nextConnectTime, submits a setting display for each stored
     * account, flushes settings, resends retries and locks the task store; the finally block
     * always wakes connect callers waiting on the lock.
     */
    public final void onConnected() {
        try {
            synchronized (this) {
                connected = true;
                connectionState = 2;
                final long now;
                now = System.currentTimeMillis();
                // Clear last failed connectTime.
                nextConnectTime = 0;
                final AccountList store =
                        CoreClient.getStore();
                CacheIterator accountIterator;
                Account account;

                accountIterator =
                        store.accounts.getItems().
                        iterator();
                while (accountIterator.hasNext()) {
                    account = (Account) accountIterator.next();
                    TaskScheduler.submitSettingDisplay((byte) account.accountId, account.address);
                }
                // Let's flush all.
                SettingsMediator.flushAll();
                TaskScheduler.getInstance().sendRetries(0);
                TaskScheduler.lockTaskStore();
                Log.debug("CONNECTED. isFirstConnect= " + firstConnect);
                if (firstConnect == true) {
                    CoreClient.settingsNotifier.notifyChange(false);
                    scheduleConnectionTask();
                    firstConnect = false;
                }
                // Update UiBridge
                UiBridge.refresh();
            }
        } finally {
            synchronized (lock) {
                lock.notifyAll(); // release other waiters
            }
        }
    }
    /**
     * Create an inactivity and link keep alive task.
     */

    private void scheduleConnectionTask() {
        // Only one repeating task exists across instances; it first runs after 15 seconds and then
        // every 15 seconds.
        if (connectionTask == null) {
            if (isConnected()) {
                // Measures the next keep-alive check from the last traffic rather than from an
                // older keep-alive time.
                lastKeepaliveTime = lastActivityTime;
            }
            CoreClient.scheduleTask(connectionTask = new ActionTimerTask(
                    5), 15 * 1000, 15 * 1000);
            Log.log("Submitted a connection management task with repetitive interval of " + (15 * 1000));
        }
    }

    /**
     * @return Address and if available, port of peer.
     */
    public final String getConnectionAddress() {
        // Returns whatever the socket reports as its local address, and null when no SocketStream
        // was given.
        if (connection != null) {
            return connection.getLocalAddress();
        } else {
            return null;
        }
    }

    /**
     * Stores the disconnection time, marks all accounts down and closes the streams.
     */
    public final synchronized void disconnect() {
        // Runs under this object's monitor; marks every account from the registry down with status
        // 2 and then closes the streams.
        Log.trace("disconnect enter");
        if (!shutdownRequested) {
            Log.trace("Storing disconnection timestamp");
            CoreClient.getInstance().setGenericInfo(13, new Long(System.currentTimeMillis()));
            Log.trace(" ...stored");
        }
        connectionState = 3;
        Log.trace("Setting accounts ENDPOINT_STATUS_DOWN");
        Account account;
        IntObjectMap accountList = accounts.listAccounts(false);
        Log.trace(" ...retireved accounts:"
                + (accountList == null ? "null" : Integer.toString(accountList.size())));
        for (int i = 0; i < accountList.size(); i++) {
            account = (Account) accountList.valueAt(i);
            account.markDown((byte) 2);
            Log.trace(" ...set " + account);
        }
        Log.trace("Closing connections");
        closeStreams();
        Log.trace(" ...closed");
        Log.trace("disconnect exit");
    }

    /**
     * Keeps this object's monitor during the 3-second sleep; connect(false) may still refuse
     * because of quiet time, and any exception it throws only raises the UI error flags and
     * message.
     */
    private synchronized void reconnectAfterDelay() {
        Log.log("Re-connecting in 3 sec");
        try {
            DateUtil.sleepMillis(3000L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        try {
            connect(false);
        } catch (Exception e) {
            UiBridge.setFlags(new int[]{256, 128});
            UiBridge.showMessage(65536, Strings.connectErrorText);
            return;
        }

    }

    /**
     * Closes input, output and socket one by one, logging and ignoring each IOException; clearing
     * the references makes a repeated call do nothing.
     */
    public final synchronized void closeStreams() {
        SocketStream socket = connection;
        Log.trace("Closing I/O streams");
        if (socket.inputStream != null) {
            try {
                Log.trace(" Closing Input");
                socket.inputStream.close();
                Log.trace("  ...OK");
            } catch (IOException e) {
                Log.trace("  ...failed", e);
            }
            socket.inputStream = null;
        }
        if (socket.outputStream != null) {
            try {
                Log.trace(" Closing Output");
                socket.outputStream.close();
                Log.trace("  ...OK");
            } catch (IOException e) {
                Log.trace("  ...failed", e);
            }
            socket.outputStream = null;
        }
        if (socket.socket != null) {
            try {
                Log.trace(" Closing Socket");
                ((Connection) socket.socket).close();
                Log.trace("  ...OK");
            } catch (IOException e) {
                Log.trace("  ...failed", e);
            }
            socket.socket = null;
        }
    }

    /**
     * Called when the receiver stops.
     * @param error reason the receiver stopped.
     */
    private synchronized void handleConnectionLost(Result error) {
        // Runs on the receiver thread after its read loop ends; it wakes only threads waiting on
        // this object, not those waiting on the lock.
        if (shutdownRequested == true) {
            return;
        }
        final long disconnectTime = System.currentTimeMillis();
        CoreClient.getInstance().setGenericInfo(13,
                new Long(disconnectTime));
        Log.warn("Connection to " + endpoint + " lost. Reason = " + error);
        closeStreams();
        if (registrationPending) {
            // Fails a registration still in progress with code 102, so the connect call waiting on
            // it wakes and disconnects.
            onRelayRegistered(new ServiceException(ResultCode.CODE_102, error, "failed "));
        }
        final AccountList store = CoreClient.getStore();
        CacheIterator i;
        i = store.accounts.getItems().iterator();
        while (i.hasNext()) {
            ((Account) i.next()).markDown((byte) 2);
        }
        connectionState = 3;
        UiBridge.refresh();
        // Give anyone waiting for this open() a chance to go on.
        notifyAll();
    }

    /**
     * Calling this will cause the connection to be shut down.
     * No reconnection attempts will be made.
     */
    public final void shutdown() {
        // Only sets the flag; it closes nothing by itself.
        shutdownRequested = true;
    }

    /**
     * A Relay registration callback.
     * @param err Error state - null if successful.
     */
    public final synchronized void onRelayRegistered(ServiceException err) {
        // A null error means success; the waiting connect reads relayError after it wakes.
        Log.debug("Relay registration callback: " + err);
        relayError = err;
        registrationPending = false;
        notifyAll(); // Free whoever needs a relay now.
    }

    /**
     * @return true if the connection is disconnected.
     */
    public final boolean isDisconnected() {
        if (connectionState == 3) {
            return true;
        }
        return false;
    }

    public final boolean isConnected() {
        if (connectionState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when CoreClient shuts itself down for inactivity; flushing first lets
     * pending output count as activity before the time is read.
     */
    public final synchronized boolean checkInactivity() {
        long timeSinceKeepAlive;
        long now;
        long inactivity2;
        if (isDisconnected() == false) {
            transport.flush();
        }
        lastActivityTime = transport.getLastActivityTime();
        now = System.currentTimeMillis();
        inactivity2 = -1;
        boolean closed = false;
        boolean quietDisc = false;
        final boolean hasPending = CoreClient.getInstance().getPendingCount() != 0;
        // The idle timeout applies only during quiet time or while tasks are pending.
        if (isQuietNow() || hasPending) {
            inactivity2 = now - lastActivityTime;
            if (inactivity2 > inactivityTimeout) {
                // If the client does not shut down, a link that is still up is dropped instead.
                if (CoreClient.getInstance().shutDownIfInactive() == true) {
                    closed = true;
                } else if (isDisconnected() == false) {
                    disconnect();
                    quietDisc = true;
                }
            }
        }
        Log.trace("Inactivity action: "
                + (closed ? "shut down" : quietDisc ? "disconnect" : "none")
                + ". inactivityDuration="
                + (inactivity2 >= 0 ? Long.toString(inactivity2) : "n/a")
                + " timeout=" + inactivityTimeout);
        // Keep-alive handling is skipped after a shutdown, while suspended, when not connected or
        // when the interval is not positive.
        if (!closed && (keepaliveInterval > 0) && isConnected() && (CoreClient.getInstance().suspended == false)) {
            timeSinceKeepAlive = now - lastKeepaliveTime;
            if (timeSinceKeepAlive > keepaliveInterval) {
                // While the link stays fine the keep-alive interval grows by one step
                // up to the maximum; on failure it is reset or stepped back.
                if (Result.isOk(transport.getState())) {
                    previousKeepalive = keepaliveInterval;
                    // Interval is increased only if connection is ok and alive
                    if (!keepaliveAdjusted && keepaliveInterval < keepaliveMax) {
                        // Example with base 60000, step 1000 and max 62000: successes take the
                        // interval to 61000 and then to 62000, after which it stays, with
                        // previousKeepalive one step behind.
                        keepaliveInterval += keepaliveStep;
                    }
                } else {
                    disconnect();
                    // A failure right after growth, e.g. interval 61000 with previous 60000, steps
                    // back to 60000 and sets keepaliveAdjusted, which stops further growth; a
                    // failure at a settled interval resets to the base, or to the minimum when
                    // already at the base.
                    if (keepaliveInterval == previousKeepalive) {
                        if (keepaliveInterval > keepaliveBase) {
                            // Link keep-alive was failed, and interval is already increased,
                            // then set interval back to base value
                            keepaliveInterval = keepaliveBase;
                        } else {
                            // Link keep-alive was failed, and interval is at base level,
                            // then set interval to minimum to reinitialize interval adjustment logic
                            keepaliveInterval = keepaliveMin;
                        }
                        previousKeepalive = keepaliveInterval;
                        keepaliveAdjusted = false;
                    } else {
                        keepaliveAdjusted = true; // Only one step back
                        keepaliveInterval = previousKeepalive;
                    }
                }
                lastKeepaliveTime = now;
                Log.debug("calling sendLinkKeepalive()");
            }
        }
        return closed;
    }

    /**
     * Returns true in exactly the cases where getBlockReason would return something other than
     * 127.
     */
    private boolean isQuietNow() {
        Calendar cal;
        cal = Calendar.getInstance(DateUtil.defaultZone());
        if (!(isConnectionEnabled() &&
              !canAutoConnect() &&
              !isQuietToday(cal) &&
              !isInQuietHours(cal))) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * The checks run in order: already connected, activation of idle accounts with status 8, an
     * immediate delayed reconnect when not quiet and nothing is pending, an overdue
     * nextConnectTime, then the reconnect-hours limit.
     */
    public final synchronized void reconnectIfNeeded() {
        int i;
        Account account;
        final boolean hasPending;
        if (isConnected()) {
            return;
        }
        CoreClient.countTasks();
        boolean activated;
        IntObjectMap accountList = CoreClient.getDatabase().listAccounts(false);
        activated = false;
        for (i = 0; i < accountList.size(); i++) {
            account = (Account) accountList.valueAt(i);
            if (account.accountStatus == 8
                    && (account.isBusy() == false)) {
                activated = true;
                AccountLoginHandler.activateAccount(account, account.address);
            }
        }
        if (activated == true) {
            return;
        }
        hasPending = CoreClient.getInstance().getPendingCount() != 0;
        if (isQuietNow() == false && hasPending == false) {
            reconnectAfterDelay();
            return;
        }
        final long now = System.currentTimeMillis();
        // Forced, so this connect ignores quiet time; any Throwable only raises the UI error
        // message.
        if (nextConnectTime > 0 && nextConnectTime < now) {
            try {
                Log.warn("Reconnect for g_nextConnectingTime " +
                        new Date(nextConnectTime));
                connect(true);
            } catch (Throwable e) {
                UiBridge.setFlags(new int[]{256, 128});
                UiBridge.showMessage(65536, Strings.connectErrorText);
            }
            return;
        }
        // Example: with reconnectHours at 4, this fires once more than 14,400,000 ms have passed
        // since the last recorded activity.
        if (lastActivityTime + ((Strings.reconnectHours)) * 60 * 60 * 1000 < now) {
            Log.warn("Reconnecting after " +
                    (Strings.reconnectHours) +
                    " hours of diconnect");
            reconnectAfterDelay();
        }
    }

    //
    //
    //  Receiver
    //
    public final void run() {
        Result result;
        Log.warn("Z7Socrates receiver STARTED");
        try {
            // Reads until a packet result differs from Result.NONE; that result becomes the reason
            // passed on as the disconnect cause.
            while ((result = transport.readPacket()).equals(Result.NONE)) {
                // empty
            }
        } catch (OutOfMemoryError err) {
            // Stops the client, closes the session and sends close code 19 before the loss is
            // handled; Errors other than OutOfMemoryError are not caught here, so they skip
            // handleConnectionLost.
            Log.error("OOM - trying to recover... ", err);
            CoreClient.getInstance().onStop();
            transport.closeSession();
            transport.sendClose((byte) 19);
            result = Result.OUT_OF_MEMORY;
        } catch (Exception e) {
            Log.logFatal("Receiver failure", e);
            result = Result.RECEIVER_FAILURE;
        }
        handleConnectionLost(result);
        Log.debug("Receiver GOING DOWN, reason : " + result);
    }
    /**
     * Link keep-alive logic flag
     * is true when link keep-alive interval was changed to some new value
     */
    private boolean keepaliveAdjusted = false;
    /**
     * Field initializers run before the constructor body, so this first holds -1; the constructor
     * then overwrites it with the configured interval.
     */
    private int previousKeepalive = keepaliveInterval;
}
