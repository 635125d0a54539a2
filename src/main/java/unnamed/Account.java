/*
 * Holds one account's identity, its connection and account status, and a state byte per service
 * content id (256, 257, 258, 261, 281), and reacts to changes in these. Status and connection
 * changes refresh the UI, record the account through the registry's onAccountChanged, and flush
 * pending transactions once the account is both up (connection 1) and LOGGED_IN (status 3).
 * initialize must run after a real accountId is set: it builds the SyncDataStore and a sync entry
 * in dataStores for mail and, when enabled, calendar. initServiceHandler registers the
 * SettingsMediator that getServiceContent, activateService and the settings lookups all depend on.
 * Calendar sync dates come from the settings queue of content 257.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Equality is by accountId alone, so lookups and the exclusive-mode loop treat any instance with
 * the same id as this account.
 */
public final class Account {

    public String accountName;

    public int accountId;

    public String displayName;

    public String userName;

    public String password = "";

    public String serverUrl;

    /**
     * Starts at 1, which the name table in setConnectionState calls NEW.
     */
    public byte accountStatus = 1;

    /**
     * 0 means not yet known, 1 up and 2 down, as the log messages in setConnectionState show.
     */
    public byte connectionState = 0;

    public String tag = "";

    public boolean dirty = false;

    public int retries = 0;

    public boolean verified = false;

    public ProfileRecord storage;

    public String emailAddress = "";

    public String localeTag = "";

    public NodeId address;

    public boolean autoSync = false;

    public boolean notifications = false;

    public int maxRetries = 0;

    public int mode = 0;

    /**
     * Holds int[2] pairs {sid, fid}; addFeature keeps each pair at most once.
     */
    public Vector subscribedFeatures;

    public IntObjectMap intSettings;

    public int deliveryIndex = -1;

    public int selectedIndex = -1;

    public boolean isDefault = false;
    // EmailFolderView's state of this account's list: selected mails, view mode, items changed meanwhile
    public Vector selectedIds;
    public int nextHeaders;
    public Vector changedItems;
    // the mail server the relay signs this account in to (login task)
    public String host;
    public int port;
    public String domain;

    public long lastSyncTime = 0L;

    /**
     * Maps a content id to a Byte state; getByte returns -1 for ids never set.
     * describeServiceState reads 1 as enabled, 2 and 3 as error and 0 as none.
     */
    protected IntObjectMap serviceStates = new IntObjectMap(5);

    private boolean initialized = false;

    /**
     * Maps a content id to the persistence id of its saved PropertyPage, and key 4097 to the value
     * of getSettingInt.
     */
    protected IntObjectMap settings = new IntObjectMap(5);

    /**
     * Maps a content id to the CountedRequest built by initServiceEntry; getEntry and setAddress
     * read the values back as ContentSyncHandler.
     */
    public IntObjectMap dataStores;

    public Vector items;

    public SettingsMediator serviceHandler = null;

    /**
     * A pending task that is enqueued, then cleared, the next time setAccountStatus finds the
     * account up and LOGGED_IN.
     */
    public Task syncRequest = null;

    /**
     * Read and written only through the synchronized isBusy/setBusy; while true, setAccountStatus
     * ignores status 4 and 8.
     */
    private boolean busy = false;

    private DataTransferHandler notifier;

    /**
     * The status that was current before the last setAccountStatus call; used to hold back a
     * repeated event for status 4.
     */
    private byte previousStatus = 1;

    public SyncDataStore dataStore;

    public boolean hasCredentials = false;

    public byte lastError = 0;

    public int syncState;

    public int reserved;

    /**
     * Replaced by restartRefreshTimer, and cancelled and set to null when the calendar service is
     * set to 0.
     */
    TimerTask refreshTask;

    boolean updating = false;

    /**
     * The ids start at -1 to mean unassigned; initialize refuses to run while accountId is still
     * -1.
     */
    public Account(String name) {
        this.accountName = name;
        this.accountId = -1;
        this.defaultFolderId = -1;
        this.userName = "";
        this.serverUrl = "";
        this.displayName = "";
        this.emailAddress = "";
        this.subscribedFeatures = new Vector();
        dataStores = new IntObjectMap(3);
        intSettings = new IntObjectMap(3);
    }

    /**
     * Cancels the old task first, so only one mode-3 CalendarSyncTask is held at a time; the new
     * task is not scheduled here, requestRefresh does that.
     */
    void restartRefreshTimer() {
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        refreshTask = new CalendarSyncTask(this, 3);
    }

    /**
     * Index order is 261, 256, 258, 257; a service with no recorded state yields -1.
     */
    public final byte[] getServiceStates() {
        byte retval[] = new byte[4];
        retval[0] = serviceStates.getByte(261, (byte) -1);
        retval[1] = serviceStates.getByte(256, (byte) -1);
        retval[2] = serviceStates.getByte(258, (byte) -1);
        retval[3] = serviceStates.getByte(257, (byte) -1);
        return retval;
    }

    public final void setOnline(boolean online) {
        if (online == false) {
            setConnectionState((byte) 2);
        } else {
            setConnectionState((byte) 1);
        }
    }

    /**
     * Sets state 2 directly rather than through setConnectionState, so no down log, error message
     * or UI refresh follows; while already 2 the call returns at once, so the event is raised once
     * per outage.
     */
    public final void markDown(byte httpStatus) {
        if (connectionState == 2) {
            return;
        }
        UiBridge.handleEvent(this,
                (byte) -1,
                (byte) -1);
        connectionState = 2;
    }

    /**
     * Returns early on an unchanged state, so the UI refresh and the pending sends below run only
     * on a real transition.
     */
    public final void setConnectionState(byte state) {
        if (connectionState == state) {
            return;
        }
        byte oldState = connectionState;
        connectionState = state;
        // A move to up from down or from the initial 0 only logs the account status by name.
        if (connectionState == 1 &&
                (oldState == 2 ||
                        oldState == 0)) {
            String statusName;
            switch (accountStatus) {
                case 0:
                    statusName = "UNKNOWN";
                    break;
                case 1:
                    statusName = "NEW";
                    break;
                case 2:
                    statusName = "REGISTERED";
                    break;
                case 3:
                    statusName = "LOGGED_IN";
                    break;
                case 4:
                    statusName = "REQUIRES_RELOGIN";
                    break;
                case 5:
                    statusName = "REMOVING";
                    break;
                case 6:
                    statusName = "EXPIRED";
                    break;
                case 7:
                    statusName = "RELOGIN_NOT_POSSIBLE";
                    break;
                default:
                    statusName = "unknown value";
                    break;
            }
            Log.debug("Endpoint corresponding to account " +
                    accountName + " is up, account status " +
                    statusName);
        } else if (connectionState == 2 &&
                (oldState == 1 ||
                        oldState == 0)) {
            Log.debug("Endpoint corresponding to account " +
                    accountName + " is down");
            // An expired account (6) gets no down error here; setAccountStatus shows its own
            // expiry message for that status.
            switch (accountStatus) {
                case 6:
                    break;

                default:
                    ServiceException ex = new
                            ServiceException(ResultCode.CODE_106);
                    String msg =
                            StringUtils.describeError(ex, null);

                    UiBridge.showError(4096,
                            msg);

            }
        }
        // Runs on every real transition, including down to up and 0 to down.
        UiBridge.refreshAccount(this, (byte) -1, (byte) -1);
        // connectionState always differs from oldState at this point, so the send happens whenever
        // the account has just come up while LOGGED_IN (3), e.g. 2 to 1 with status 3.
        if (connectionState != oldState && connectionState == 1 && accountStatus == 3) {
            Log.info("Sending pending TXs and " +
                    "attachments for " + accountName);
            SyncHandler.forceSendAll(null, false);
            RetryPolicy.resetRetries();
        }
    }

    /**
     * While busy, requests for status 4 or 8 are dropped entirely, so neither accountStatus nor
     * previousStatus changes.
     */
    public final void setAccountStatus(byte status) {
        if (isBusy()) {
            if (status == 4 || status == 8) {
                return;
            }
        }
        byte oldStatus = accountStatus;
        accountStatus = status;
        // Side effects run only on a real change; the expiry message and the previousStatus update
        // below run every time, so setting 6 twice shows the message twice.
        if (oldStatus != status) {
            // An account that expires while it is the store's current account makes the client
            // switch to no account.
            if (accountStatus == 6) {
                if (CoreClient.getStore().getAccount() == this) {
                    CoreClient.getInstance().switchAccount(null, false);
                }
            } else if (accountStatus == 4) {
                // The event is held back only for a 4, 8, 4 sequence: setting 4 with oldStatus 8
                // and previousStatus 4 raises nothing, while 3 to 8 to 4 does raise it.
                if (previousStatus != 4 || oldStatus != 8) {
                    UiBridge.handleEvent(this, status, oldStatus);
                }
            } else if (status == 7) {
                UiBridge.handleEvent(this, status, (byte) -1);
            }
            CoreClient.getDatabase().onAccountChanged(this);
            // Unlike setConnectionState this also commits serviceHandler and releases syncRequest,
            // so dataStore and serviceHandler must already exist (initialize, initServiceHandler).
            if (connectionState == 1 && accountStatus == 3) {
                UiBridge.refreshAccount(this, status, oldStatus);
                Log.info("Sending pending TXs and " + "attachments for " +
                        accountName);
                dataStore.submitPending(false);
                RetryPolicy.resetRetries();
                serviceHandler.commit(false);
                if (syncRequest != null) {
                    TaskScheduler.getInstance().enqueue(syncRequest);
                    syncRequest = null;
                }
                TaskScheduler.getInstance().sendRetries(accountId);
            }
        }
        if (status == 6) {
            StringBuffer sb = new StringBuffer();
            sb.append(accountName).append("\n").append(Strings.accountExpired);
            UiBridge.showMessage(4096, sb.toString());
        }
        previousStatus = oldStatus;
    }

    /**
     * Values other than 0 to 3, including the -1 for a missing state, map to the unknown string.
     */
    private static String describeServiceState(byte state) {
        switch (state) {
            case 1:
                return Strings.serviceStateEnabled;

            case 2:
            case 3:
                return Strings.serviceStateError;

            case 0:
            return Strings.serviceStateNone;

        }
        return Strings.serviceStateUnknown;
    }

    /**
     * Adds a newline only between entries, so the first entry starts the buffer; with showCount it
     * appends the mail store's free slots for 256 or size2 for other ids, and nothing if that
     * store does not exist.
     */
    public void appendServiceInfo(StringBuffer sb, short cid, String name, boolean showCount) {
        if (sb.length() > 0) {
            sb.append('\n');
        }
        String[] args = new String[2];
        args[0] = name;
        args[1] =
                describeServiceState(serviceStates.getByte(cid, (byte) -1));
        sb.append(StringUtils.format(Strings.serviceInfoFormat, args));
        if (showCount) {
            SyncMapStore store = dataStore.getDataStore(cid);
            if (store != null) {
                sb.append(' ');
                if (cid == 256) {
                    sb.append(((MailDataStore) store).getFreeSlots());
                } else {
                    sb.append(store.size2());
                }
            }
        }
    }

    /**
     * The initialized flag makes this run once; the handler is registered under this account's id,
     * its current address and content 255, so address must be set before the first call.
     */
    public final void initServiceHandler() {
        if (!initialized) {
            this.serviceHandler = new SettingsMediator(this, address);
            SecureSession ss = TaskScheduler.getConnection();
            this.serviceHandler.activate((String) null, ss);
            this.serviceHandler.account = this;
            ss.registerHandler((byte) accountId, address, (short) 255, this.serviceHandler);
            initialized = true;
        }
    }

    /**
     * Skips ids already present so repeated enabling does not build a second handler; dataStore
     * must exist, which initialize ensures.
     */
    private void initServiceEntry(short cid) {
        if (dataStores.containsKey(cid)) {
            return;
        }
        SyncMapStore store = dataStore.getDataStore(cid);
        Log.info("DataStore:" + store);
        DataHandler handler = new DataHandler(TaskScheduler.getConnection(), address, (byte) accountId, cid, null, store, store, (short) 0);
        DelegatingItem delegate = new DelegatingItem(dataStore, new UpdateMerger(), cid);
        CountedRequest ce = new CountedRequest((short) 0, null, store, handler, delegate, true);
        dataStores.put(cid, ce);
    }

    /**
     * Immediate requests run a mode-4 CalendarSyncTask on its own thread; otherwise the refresh
     * timer is rebuilt and scheduled with zero delay.
     */
    public final void requestRefresh(boolean immediate) {
        if (immediate) {
            DateUtil.startThread(new CalendarSyncTask(this, 4));
        } else {
            restartRefreshTimer();
            CoreClient.scheduleTask(refreshTask, 0L);
        }
    }

    /**
     * Adding an existing pair returns before the UI refresh.
     */
    public final void addFeature(int sid, int fid) {
        for (int i = 0; i < subscribedFeatures.size(); i++) {
            int[] f = (int[]) subscribedFeatures.elementAt(i);
            if (f[0] == sid && f[1] == fid) {
                return;
            }
        }
        int[] f = new int[2];
        f[0] = sid;
        f[1] = fid;
        subscribedFeatures.addElement(f);
        UiBridge.refreshAccounts();
    }

    /**
     * Refreshes the account list even when no pair matched.
     */
    public final void removeFeature(int sid, int fid) {
        for (int i = 0; i < subscribedFeatures.size(); i++) {
            int[] f = (int[]) subscribedFeatures.elementAt(i);
            if (f[0] == sid && f[1] == fid) {
                subscribedFeatures.removeElementAt(i);
            }
        }
        UiBridge.refreshAccounts();
    }

    /**
     * Does nothing before initServiceHandler; for supported ids it marks the service 1 and
     * optionally starts a sync, and unsupported ids return without any state change.
     */
    public final void activateService(final short cid, boolean sync) {
        if (serviceHandler == null) {
            return;
        }
        Log.debug("ACTIVATING service " + MessageConnection2.contentIdToString(cid) + " for account " + accountId);
        switch (cid) {
            case 257:
                MessageQueue cq = getServiceContent((short) 257);
                // getDaysBefore subtracts 1 from the stored value and this adds it back, so a
                // stored 8 is written back as 8; with no calendar queue anywhere,
                // Strings.defaultDaysBefore is written.
                int daysPast = getDaysBefore(cq);
                cq.dispatch(0,
                        1,
                        new Integer(daysPast + 1), false);
                cq.dispatch(0,
                        2,
                        SyncIntervalSetting.DEFAULT_VALUE, false);
                // Key 3 gets the end date of getSyncDateRange, whose days-ahead value comes from
                // the active account's calendar queue via findCalendarContent.
                cq.dispatch(0,
                        3,
                        getSyncDateRange(DateUtil.defaultZone(), false)[1],
                        false);
                break;

            case 256:
                break;

            case 261:
                break;

            case 258:
                break;

            case 281:
                break;

            default:
                Log.info("FAILED Attempting to activate unsupported " + "service content id=" + cid + " supported=[" + 261 + "," + 256 + "]");
                return;
        }
        this.serviceHandler.setServiceStatus(cid, (byte) 1);
        if (sync) {
            this.serviceHandler.start();
        }
    }

    /**
     * Calendar is only turned off when isCalendarEnabled holds; every other id is set to 0
     * unconditionally and its item purged from dataStore, which must exist.
     */
    public final void deactivateService(short cid, boolean sync) {
        if (serviceHandler == null) {
            return;
        }
        byte status = 0;
        switch (cid) {
            case 257:
                if (isCalendarEnabled() == false) {
                    return;
                }
                break;

            default:
                break;
        }
        this.serviceHandler.setServiceStatus(cid, status);
        if (sync) {
            this.serviceHandler.start();
        }
        dataStore.purgeItem(cid);
    }

    /**
     * Builds a fresh SyncDataStore on every call, replacing the previous one; the mail store and
     * entry are always made, the calendar pair only when isCalendarEnabled holds.
     */
    public final void initialize() {
        Log.info("INITIALIZING ACCOUNT, name: \"" + accountName + "\", id: " +
                accountId);
        if (accountId == -1) {
            Log.severe("Can't initialize account that doesn't have valid id");
            return;
        }
        this.dataStore = new SyncDataStore(this);
        this.dataStore.ensureDataStore((short) 256);
        initServiceEntry((short) 256);
        if (isCalendarEnabled()) {
            this.dataStore.ensureDataStore((short) 257);
            Log.info("INITIALIZED CALENDAR DATASTORE/SYNCMAP");
            if (dataStores.get2(257) == null) {
                initServiceEntry((short) 257);
            }
        }
    }

    /**
     * Returns null before initialize; otherwise rebuilds the sync cache lazily when it was never
     * built or the mail item store is missing.
     */
    public final SyncDataStore getDataStore() {
        if (this.dataStore == null) {
            Log.error("Account hasn't been initialized");
            return null;
        }
        MailDataStore itemStore = dataStore.getItemStore();
        if (dataStore.initialized == false || itemStore == null) {
            dataStore.rebuildSyncCache();
        }
        return dataStore;
    }

    /**
     * Does nothing before initialize has created dataStore.
     */
    public final void requestSync() {
        if (dataStore != null) {
            DateUtil.startThread(new CalendarSyncTask(this, 1));
        }
    }

    /**
     * Two accounts that both still have accountId -1 compare equal.
     */
    public final boolean equals(Object obj) {
        if (this == obj || ((obj instanceof Account) && ((Account) obj).accountId == accountId)) {
            return true;
        }
        return false;
    }

    /**
     * Needs initServiceHandler to have run, since serviceHandler is dereferenced directly.
     */
    public final MessageQueue getServiceContent(short serviceId) {
        return this.serviceHandler.getMessageQueue(serviceId);
    }

    public final SettingsMediator getServiceHandler() {
        return this.serviceHandler;
    }

    public final IntObjectMap getDataStores() {
        return dataStores;
    }

    public final ContentSyncHandler getEntry(int contentid) {
        return (ContentSyncHandler) dataStores.get2(contentid);
    }

    /**
     * Only 256, 257 and 261 are advertised, and a missing state is sent as 0 rather than -1.
     */
    public final Result advertiseServices(ObjectList output) {
        output.add(new ServiceState((short) 256, serviceStates.getByte(256, (byte) 0)));
        output.add(new ServiceState((short) 257, serviceStates.getByte(257, (byte) 0)));
        output.add(new ServiceState((short) 261, serviceStates.getByte(261, (byte) 0)));
        return Result.OK;
    }

    public final byte getServiceState(short cid) {
        return serviceStates.getByte(cid, (byte) -1);
    }

    public final boolean isServiceActive(final short cid) {
        if (getServiceState(cid) == 1) {
            return true;
        }
        return false;
    }

    /**
     * True as soon as any state is recorded for 257, including 0; only a missing entry gives
     * false.
     */
    public final boolean isCalendarReady(short contentid) {
        if (getServiceState((short) 257) != -1) {
            return true;
        }
        return false;
    }

    /**
     * The new state is stored before the switch, which then compares it with oldstate to decide
     * what to build or tear down.
     */
    public final Result setServiceState(final short contentId, final short state) {
        Log.debug(" SETTING service state of " +
                MessageConnection2.contentIdToString(contentId)
                + " from " +
                describeServiceState(getServiceState(contentId))
                + " to " +
                describeServiceState((byte) state));
        AccountRegistry aregistry = CoreClient.getDatabase();
        byte oldstate = getServiceState(contentId);
        serviceStates.put(contentId, new Byte((byte) state));
        switch (contentId) {
            case 256:
                // Continues only when the old state was 0 or -1 and the new one is 1, so
                // re-enabling an already enabled mail service does nothing more.
                if (oldstate != 0 && oldstate != -1 || state != 1) {
                    break;
                }
                this.dataStore.ensureDataStore((short) 256);
                break;

            case 257:
                // First enabling of calendar clears generic info 14 and builds the 257 store and
                // sync entry if absent.
                if (state == 1 && (oldstate == 0 || oldstate == -1)) {
                    CoreClient.getInstance().setGenericInfo(14, null);
                    this.dataStore.ensureDataStore(contentId);
                    if (dataStores.get2(contentId) == null) {
                        initServiceEntry(contentId);
                    }
                } else if (state == 0) {
                    if (this.refreshTask != null) {
                        this.refreshTask.cancel();
                    }
                    this.refreshTask = null;
                    this.dataStore.deleteDataStore((short) 257);
                    dataStores.remove(257);
                }
                break;

            case 258:
                // Returns before the registry update and UI refresh below.
                return Result.NOT_HANDLED;

            case 261:
                break;

            case 281:
                if (oldstate != 0 && oldstate != -1 || state != 1) {
                    Log.info("VVM DataStore NOT Initialized old:" + oldstate + " new:" + state);
                    break;
                }
                this.dataStore.ensureDataStore((short) 281);
                if (dataStores.get2(contentId) == null) {
                    initServiceEntry(contentId);
                }
                Log.info("VVM DataStore Initialized");
                break;

            default:
                Log.severe("Trying to set service state for " + "UNSUPPORTED service " + MessageConnection2.contentIdToString(contentId));
                return Result.UNSUPPORTED;
        }
        aregistry.onAccountChanged(this);
        UiBridge.refreshAccount(this, (byte) -1, (byte) -1);
        // After calendar is set to 0, generic info 14 may hold an int[] whose [1] is the id of a
        // waiting account; e.g. {x, 5} becomes {-1, 5}, account 5 gets calendar activated with a
        // sync, and the record is cleared if id 5 is not registered.
        if (contentId == 257) {
            switch (state) {
                case 0:
                    CoreClient shim = CoreClient.getInstance();
                    int[] syncInfo = (int[]) shim.getGenericInfo(14);
                    if (syncInfo != null && syncInfo[1] != -1) {
                        syncInfo[0] = -1;
                        shim.setGenericInfo(14, syncInfo);

                        // activate the calendar on the account that was waiting for it
                        Account oldAccount = aregistry.getAccountById(syncInfo[1]);
                        if (oldAccount != null) {
                            oldAccount.activateService((short) 257, true);
                        }
                        if (oldAccount == null) {
                            shim.setGenericInfo(14, null);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        return Result.OK;
    }

    /**
     * Sets every listed content id to state 0 without saving or refreshing.
     */
    public final void clearServiceStates(ObjectList2 input) {
        CacheIterator i = input.iterator();
        while (i.hasNext()) {
            Short cid = (Short) i.next();
            serviceStates.put(cid.shortValue(), new Byte((byte) 0));
        }
    }

    /**
     * A -1 status is replaced by a default: 0 for 256 and 257, 1 for 261; other ids with -1 are
     * skipped. The account is saved and the UI refreshed only when the map gained ids, not when
     * existing values changed.
     */
    public final Result processServiceAdvertisement(ObjectList input) {
        Log.info("Z7ServiceSetupHandler.processServiceAdvertisement " + input);
        CacheIterator i = input.iterator();
        int oldsize = serviceStates.size();
        while (i.hasNext()) {
            ServiceState svc = (ServiceState) i.next();
            byte status = svc.getStatus();
            short id = svc.getServiceId();
            if (status == -1) {
                switch (id) {
                    case 256:
                    case 257:
                        status = 0;
                        break;

                    case 261:
                        status = 1;
                        break;

                    default:
                        break;
                }
            }
            if (status != -1) {
                serviceStates.put(id, new Byte(status));
                if (id == 257) {
                    getServiceContent((short) 257);
                }
            }
        }
        if (oldsize != serviceStates.size()) {
            CoreClient.getDatabase().onAccountChanged(this);
            UiBridge.refreshAll(null);
        }
        return Result.OK;
    }

    public final Result processServiceReply() {
        return Result.OK;
    }

    /**
     * Tries the localized resource for localeTag first and falls back to the built-in string;
     * unknown keys give null.
     */
    public final String getMenuLabel(String commandkey) {
        if (null == commandkey) {
            return null;
        }
        String result = null;
        if (commandkey.equals("commandCompose")) {
            result = ResourceTable.getLocalizedOr("menu.compose", localeTag, null);
            if (result == null) {
                result = Strings.menuCompose;
            }
        } else if (commandkey.equals("commandMarkUnread")) {
            result = ResourceTable.getLocalizedOr("menu.mark_unread", localeTag, null);
            if (result == null) {
                result = Strings.menuMarkUnread;
            }
        }
        return result;
    }

    /**
     * Created once under the lock and registered for content 254 at the address current at that
     * moment; setAddress updates it afterwards.
     */
    public final synchronized DataTransferHandler getNotifier() {
        if (this.notifier == null) {
            MessageConnection2 cloud = TaskScheduler.getConnection();
            this.notifier = new DataTransferHandler(cloud, (byte) accountId, this.address);
            cloud.registerHandler((byte) accountId, this.address, (short) 254, this.notifier);
        }
        return this.notifier;
    }

    public final synchronized boolean isBusy() {
        return this.busy;
    }

    public final synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Reads setting (0, 0, 0) as a Boolean; no handler or no value means false.
     */
    public final boolean isServiceEnabled() {
        if (this.serviceHandler == null) {
            return false;
        }
        Boolean enabled =
                (Boolean) this.serviceHandler.lookupSettingAt((short) 0,
                        0, 0);
        if (enabled != null) {
            return enabled.booleanValue();
        }
        return false;
    }

    /**
     * Returns true only when the value changes; enabling logs out each registered account whose
     * accountId differs from this one.
     */
    public final boolean applyExclusiveMode(boolean newvalue, boolean oldvalue) {
        if (newvalue != oldvalue) {
            if (newvalue == true) {
                Log.info("Exclusive account enabled, deleting other accounts");
                {
                    ObjectList accounts = CoreClient.getDatabase().getAccounts();
                    for (int i = 0; i < accounts.size(); i++) {
                        Account a = (Account) accounts.get(i);
                        if (this.equals(a) == false) {
                            TaskScheduler.submitLogout(a);
                        }
                    }
                }
                UiBridge.showMessage(512,
                        Strings.exclusiveEnabled);
            } else {
                Log.info("Exclusive account disabled, extra accounts enabled");
                UiBridge.showMessage(512,
                        Strings.exclusiveDisabled);
            }
            return true;
        }
        return false;
    }

    /**
     * Both dates are offsets from today's midnight in tz. Example with pastEnabled false, calendar
     * key 1 set to 8 and key -2 set to 30: syncPast is 7, so the range is today minus 7 days to
     * today plus 30 days.
     */
    public static Date[] getSyncDateRange(TimeZone tz, boolean pastEnabled) {
        Calendar now = Calendar.getInstance(tz);
        DateUtil.clearTime(now);
        long syncStart = now.getTime().getTime();
        long syncPast;
        int syncAhead;
        if (pastEnabled) {
            syncPast = (Strings.defaultDaysBefore - 1);
            syncAhead = Strings.defaultDaysAhead;
        } else {
            MessageQueue cq;
            syncPast = getDaysBefore(cq = findCalendarContent());
            if (cq == null) {
                cq = findCalendarContent();
            }
            Integer settingint;
            if (((settingint = (Integer) ((cq != null) ? cq.lookup(0, -2) : null)) != null)) {
                syncAhead = settingint.intValue();
            } else {
                syncAhead = Strings.defaultDaysAhead;
            }
        }
        Date[] range = new Date[2];
        // syncPast is a long, so the millisecond product is computed in long arithmetic; syncAhead
        // * 86400000L is promoted to long as well.
        range[0] = new Date(syncStart - syncPast * 86400000L);
        range[1] = new Date(syncStart + syncAhead * 86400000L);
        return range;
    }

    /**
     * The stored value counts one more than the days before today, hence the minus 1 here and on
     * the default.
     */
    private static int getDaysBefore(MessageQueue cq) {
        if (cq == null) {
            cq = findCalendarContent();
        }
        Integer settingint;
        if (((settingint = (Integer) ((cq != null) ? cq.lookup(0, 1) : null)) != null)) {
            return settingint.intValue() - 1;
        }
        return Strings.defaultDaysBefore - 1;
    }

    /**
     * Uses the active account, not necessarily this one, and yields null when there is none.
     */
    private static MessageQueue findCalendarContent() {
        MessageQueue cq;
        //find calendar settings for current account
        {
            Account a = CoreClient.getStore().getActiveAccount();
            if (a != null) {
                cq = a.getServiceContent((short) 257);
            } else {
                cq = null;
            }
        }
        return cq;
    }

    /**
     * Needs state 1 for 257 and, when the registry exists, that the registry still knows this
     * account's id.
     */
    public final boolean isCalendarEnabled() {
        if (serviceStates.getByte(257, (byte) -1) != 1) {
            return false;
        }
        AccountRegistry aCmd = CoreClient.getDatabase();
        if (aCmd != null && aCmd.getAccountById(accountId) == null) {
            return false;
        }
        return true;
    }

    public static void disableCalendar(Account a, boolean pastEnabled) {
        if (a.isCalendarEnabled() && a.isCalendarEnabled()) {
            a.deactivateService((short) 257, true);
        }
    }

    public final void putIntSetting(int key, int value) {
        intSettings.put(key, new Integer(value));
    }

    /**
     * A null address is ignored; otherwise it is pushed to the service handler, the notifier
     * (created here if absent) and the DataHandler of each sync entry built by initServiceEntry.
     */
    public final void setAddress(final NodeId address) {
        if (address == null) {
            Log.warn("trying to update with null address");
            return;
        }
        Log.info("Updating " + accountName + " address to:" + address);
        this.address = address;
        if (this.serviceHandler != null) {
            this.serviceHandler.address = address;
        }
        DataTransferHandler notifier = getNotifier();
        if (notifier != null) {
            notifier.setAddress(address);
        }
        IntObjectMap stores = dataStores;
        if (stores != null) {
            int[] keys = stores.getKeys();
            if (keys != null) {
                for (int x = keys.length - 1; x >= 0; x--) {
                    ContentSyncHandler cse = (ContentSyncHandler) stores.get2(keys[x]);
                    if (cse != null && cse.getConnection() != null) {
                        ((DataHandler) cse.getConnection()).setAddress(address);
                    }
                }
            }
        }
    }

    /**
     * Returns -1 until setSettingInt has stored a value under key 4097.
     */
    public final int getSettingInt() {
        return settings.getInt(4097, -1);
    }

    /**
     * The account is saved only when the value changes; the first call counts as a change because
     * the old value is null.
     */
    public final void setSettingInt(int settingInt) {
        Integer newsetting = new Integer(settingInt);
        Integer oldsetting = (Integer) settings.put(4097, newsetting);
        if (!newsetting.equals(oldsetting)) {
            CoreClient.getDatabase().onAccountChanged(this);
        }
    }

    /**
     * The persistence id comes from settings, -1 if never saved; when the read fails or finds
     * nothing, mail gets a new MailOptionsPage, calendar a new SyncIntervalSetting, and other ids
     * null.
     */
    public final PropertyPage loadSettings(final short cid) {
        PropertyPage retval = null;
        int persistentId = settings.getInt(cid, -1);
        try {
            retval = (PropertyPage) Persistence.read(8, 0,
                    persistentId);
        } catch (Exception e) {
            Log.info("No settings found in persistence, creating new");
        }
        if (retval == null) {
            switch (cid) {
                case 256:
                    retval = new MailOptionsPage(this);
                    break;

                case 257:
                    retval = new SyncIntervalSetting(this);
                    break;
            }
        }
        return retval;
    }

    /**
     * Persistence.write returns the id the page was stored under; the account is saved only when
     * that id is new, and a failure is printed rather than thrown.
     */
    public final void saveSettings(PropertyPage page) {
        try {
            int persistentId = settings.getInt(page.getKey(), -1);
            int newpersistentId = Persistence.write(8, 0,
                    persistentId, page);
            if (persistentId != newpersistentId)
            {
                settings.put(page.getKey(), new Integer(newpersistentId));
                CoreClient.getDatabase().onAccountChanged(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the feature is in both the client list (setting 17) and the connector list
     * (setting 16) of content 256; serviceHandler must exist.
     */
    public final boolean hasExtraFeature(String feature, short contentid) {
        Log.trace("Checking extra feature '" + feature + "' availability for content " + 256);
        ObjectList cf = (ObjectList) this.serviceHandler.lookupSettingAt((short) 256,
                0, 17);
        ObjectList sf = (ObjectList) this.serviceHandler.lookupSettingAt((short) 256,
                0, 16);
        if (cf != null && sf != null) {
            CacheIterator it = cf.iterator();
            CacheIterator sit = sf.iterator();
            while (it.hasNext()) {
                if (it.next().equals(feature)) {
                    Log.trace(" ...supported by client");
                    while (sit.hasNext()) {
                        if (sit.next().equals(feature)) {
                            Log.trace(" ...supported by connector -> OK");
                            return true;
                        }
                    }
                    Log.trace(" ...not supported by connector");
                    return false;
                }
            }
            Log.trace(" ...not supported by client");
        }
        Log.trace(" ...not supported");
        return false;
    }

    /**
     * Set to -1 by the constructor.
     */
    public int defaultFolderId;

    // The same members as CalendarManager and AccountEditForm name them
    public final SyncDataStore getFolders() { return getDataStore(); }
    public final SyncDataStore getMailbox() { return getDataStore(); }
    public final boolean hasService(short cid) { return isServiceActive(cid); }
    // the account status as SettingsDisplay asks for it to pick the account's icon
    public final byte getIconState() { return accountStatus; }
    /**
     * Same value as getIconState: the raw accountStatus byte.
     */
    public final byte getStatusCode() { return accountStatus; }
    // whether this is the exclusive account (setting 0,0,0, see applyExclusiveMode)
    public final boolean isExclusive() { return isServiceEnabled(); }
}
