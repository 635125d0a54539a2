package unnamed;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public abstract class CoreClient implements PairCallback, BooleanListener {

    public static int retryLimit = 15;

    public static AccountList accountList;

    ConnectionManager connectionManager;

    private AccountLoginHandler loginHandler;

    private SyncHandler syncHandler;

    private ResourceHandler resourceHandler;

    private DataTransferHandler notifier;

    static TransportSettings connectorStore;

    public boolean ready;

    private static int idCounter = 500;

    public long lastUserActivity = 0L;

    private IntObjectMap genericInfo;

    public static boolean selfStarted;

    public static boolean upgradeCheckEnabled = true;

    public static boolean debugEnabled;

    static CoreClient instance;

    private TaskScheduler scheduler;

    ContactSelection contactManager;

    Log logger;

    private Object genericLock = new Object();

    private static final Object timerLock = new Object();

    protected static Timer globalTimer;

    private static boolean timerRestartAllowed = true;

    private Vector listeners = new Vector(1, 1);

    private static TimerTask inactivityTask;

    public void initLogger() {
        if (logger == null) {
            logger = new Log();
        }
    }

    public final TaskScheduler getScheduler() {
        if (scheduler == null) {
            Log.error("CORE Scheduler Not intitialized");
        }
        return scheduler;
    }

    public final ContactSelection getContactManager() {
        if (contactManager == null) {
            Log.error("CORE ContactManager Not intitialized");
        }
        return contactManager;
    }

    public static CoreClient getInstance() {
        if (instance == null) {
            Log.error("CORE Z7ClientCore Not intitialized");
        }
        return instance;
    }

    protected void onStart() {
    }

    protected void onPreStart() {
    }

    protected void onGenericInfoLoaded(boolean loaded) {
    }

    protected final void start2(SocketStream socket, StreamCodec codec) {
        initLogger();
        Config.load();

        DateUtil.setFlagsFromString(Config.flags);

        onPreStart();

        boolean genericLoaded = loadGenericInfo();

        Locales.getInstance().initialize();

        onGenericInfoLoaded(genericLoaded);

        Short s = (Short) SettingsMediator.getSettingValue(AppSettings.LOG_LEVEL_KEY);
        logger.setLevel((byte) s.shortValue());

        CoreClient.accountList = new AccountList();

        if (TransportSettings.instance == null)
            TransportSettings.instance = new TransportSettings();

        connectorStore = TransportSettings.instance;

        SecureSession session = new SecureSession(null, null, connectorStore, codec);
        session.configure(Config.sessionFlags);
        connectionManager = new ConnectionManager(socket, session, accountList.accounts);
        loginHandler = new AccountLoginHandler(session, connectorStore, retryLimit, connectionManager);
        syncHandler = new SyncHandler(session);
        resourceHandler = new ResourceHandler(session, connectorStore);
        notifier = new DataTransferHandler(session);

        notifier.forType((short) 11).register(new Event2());

        TaskScheduler taskScheduler = new TaskScheduler(session);
        taskScheduler.start();
        scheduler = taskScheduler;

        contactManager = createContactManager();

        session.register((byte) 0, (short) 256, syncHandler);
        session.register((byte) 0, (short) 258, syncHandler);
        session.register((byte) 0, (short) 257, syncHandler);
        session.register((byte) 0, (short) 281, syncHandler);
        session.register((byte) 0, (short) 6, resourceHandler);
        session.register((byte) 0, (short) 254, notifier);
        session.registerStatusHandler(new AccountStatusHandler());
        session.register((byte) 0, (short) 261, contactManager);
        ObjectList accounts = accountList.accounts.getAccounts();
        for (int index = 0; index < accounts.size(); index++) {
            Account account = (Account) accounts.get(index);
            account.initialize();
            account.getDataStore();
            account.initServiceHandler();
            account.isCalendarEnabled();
        }
        AppSettings.getInstance().addListener(this);
        onStart();
        TimeZone zone = DateUtil.defaultZone();

        Log.info(new StringBuffer().append("CORE Device TZ ID: ").append(zone.getID())
                .append(", uses DST: ").append(zone.useDaylightTime()).append(", raw offset: ")
                .append(zone.getRawOffset()).append(", ").append(
                        Calendar.getInstance(zone).getTime().toString()).toString());

        boolean flag = false;
        TimeZoneInfo dt1 = DateUtil.utcOffset(zone);

        for (int index = 0; index < accounts.size(); index++) {
            Account account = (Account) accounts.get(index);
            if (account.isServiceActive((short) 258)) {
                TaskScheduler.submitRunnable(new ContactAddedTask(this, account),
                        "Z7CC.init.chkContAddedInPimEx");
            }
            account.requestSync();
            if (!dt1.sameAs((TimeZoneInfo) SettingsMediator.getSetting((short) 0, 0, 17))) {
                SettingsMediator.putSetting(new SettingValue((short) 0, 0, 17, dt1), true);
                flag = true;
            }
            if (Locales.getInstance().isLocaleChanged() && Locales.getInstance().hasLocale()) {
                // replace the stored signature only while it is still the default one
                Z7Setting key = new Z7Setting((short) 256, 0, 6);
                String signature = (String) account.serviceHandler.lookupSetting(key);
                if (signature != null && signature.equals(account.tag)) {
                    SettingValue signatureSetting = new SettingValue((short) 256, 0,
                            6,
                            ResourceTable.getLocalizedOr("settings.mail.signature",
                                    account.localeTag, Strings.DEFAULT_SIGNATURE));
                    account.serviceHandler.setPending(signatureSetting, true);
                    account.serviceHandler.commit(false);
                }
                account.tag = ResourceTable.getLocalizedOr("settings.mail.signature",
                        account.localeTag, Strings.DEFAULT_SIGNATURE);
                getDatabase().update(account);
            }
        }
        if (flag)
            SettingsMediator.flushAll();
    }

    public final Object setGenericInfo(int key, Object value) {
        Object o1;
        synchronized (genericLock) {
            if (genericInfo == null) {
                initGenericInfo(null);
            }
            o1 = genericInfo.put(key, value);
            if (o1 == null && value != null || o1 != null && !o1.equals(value)) {
                saveGenericInfo();
            }
        }
        return o1;
    }

    public final Object getGenericInfo(int key) {
        if (genericInfo == null) {
            initGenericInfo(null);
        }
        return genericInfo.get2(key);
    }

    private boolean loadGenericInfo() {
        if (genericInfo != null) {
            return true;
        } else {
            synchronized (genericLock) {
                try {
                    genericInfo = (IntObjectMap) Persistence.load(8, 0, 1);
                    return genericInfo != null;
                } catch (Exception e) {
                    Log.warn(new StringBuffer().append("CORE ERROR getting generic info: ")
                            .append(e).toString(), e);
                    return false;
                }
            }
        }
    }

    protected final void initGenericInfo(IntObjectMap info) {
        synchronized (genericLock) {
            try {
                genericInfo = (IntObjectMap) Persistence.load(8, 0, 1);
            } catch (Exception e) {
                Log.warn(new StringBuffer().append("CORE ERROR getting generic info: ").append(
                        e).toString(), e);
            }
            if (genericInfo == null) {
                genericInfo = info != null ? info : new IntObjectMap();
                saveGenericInfo();
            }
        }
    }

    private void saveGenericInfo() {
        synchronized (genericLock) {
            try {
                Persistence.save(8, 0, 1, genericInfo);
            } catch (Exception e) {
                Log.error("Couldn't saveGenericInfo", e);
            }
        }
    }

    public static void scheduleTask(TimerTask task, long delay) {
        scheduleTimerTask(task, delay, -1L, false);
    }

    public static void scheduleTask(TimerTask task, long delay, long interval) {
        scheduleTimerTask(task, delay, interval, false);
    }

    public static void scheduleTimerTask(TimerTask task, long delay, long interval,
            boolean fixedRate) {
        synchronized (timerLock) {
            try {
                scheduleOnTimer(task, delay, interval, fixedRate);
                Log.debug(new StringBuffer().append(
                        "CORE Global timer scheduled. Task= ").append(task)
                        .append(", delay= ").append(delay).append(", interval= ").append(
                                interval).append(", fixedRate= ").append(fixedRate).toString());
            } catch (IllegalStateException e) {
                Log.error("CORE Trying to reuse closed global timer?!? Will create new one.");
                if (timerRestartAllowed) {
                    globalTimer = null;
                    scheduleOnTimer(task, delay, interval, fixedRate);
                }
            }
        }
    }

    private static void scheduleOnTimer(TimerTask task, long delay, long interval,
            boolean fixedRate) {
        if (globalTimer == null) {
            globalTimer = new Timer();
        }
        if (interval == -1L) {
            globalTimer.schedule(task, delay);
        } else if (fixedRate) {
            globalTimer.scheduleAtFixedRate(task, delay, interval);
        } else {
            globalTimer.schedule(task, delay, interval);
        }
    }

    protected abstract void onShutdown(boolean force);

    protected void onStop() {
    }

    public static final void shutDown(boolean unconditional, boolean registerAlarm) {
        Log.debug(new StringBuffer().append("CORE shutDown, unconditional: ").append(
                unconditional).append(", registerAlarm: ").append(registerAlarm).toString());
        if (unconditional) {
            synchronized (timerLock) {
                if (globalTimer != null) {
                    timerRestartAllowed = false;
                    globalTimer.cancel();
                    globalTimer = null;
                }
            }
            instance.release();
            TaskScheduler.getInstance().stop();
            try {
                if (!instance.connectionManager.shutdownRequested) {
                    accountList.accounts.save();
                }
                instance.connectionManager.closeStreams();
            } catch (Exception e) {
            }
            instance.onShutdownHook(registerAlarm);
        } else {
            getInstance().onShutdown(registerAlarm);
        }
    }

    protected abstract void release();

    public static final AccountList getStore() {
        return accountList;
    }

    public static final AccountRegistry getDatabase() {
        return accountList != null ? accountList.accounts : null;
    }

    public static final ConnectionManager getSessionManager() {
        return instance.connectionManager;
    }

    public static final TransportSettings getSettings() {
        return connectorStore;
    }

    public static final AccountLoginHandler getRequestQueue() {
        return instance.loginHandler;
    }

    public static synchronized Integer nextId() {
        return new Integer(idCounter++);
    }

    public static final ResourceHandler getMailHandler() {
        return instance.resourceHandler;
    }

    public abstract void onResult(boolean result);

    public abstract void onPause();

    public final void checkForUpgrades(boolean force) {
        Long l1 = (Long) getGenericInfo(3);
        if (l1 == null) {
            l1 = new Long(0L);
            setGenericInfo(3, l1);
        }
        boolean flag = force || System.currentTimeMillis() - l1.longValue() > 90000000L;
        if (!flag && upgradeCheckEnabled) {
            Boolean b1 = (Boolean) getGenericInfo(4);
            boolean flag1 = b1 == null ? false : b1.booleanValue();
            if (flag1) {
                flag = true;
            }
        }
        if (flag && !TaskScheduler.isUpgradeCheckPending()) {
            Log.warn("CORE Checking for upgrades");
            TaskScheduler.submitUpgradeCheck(false, false, UiBridge.changeListener);
        }
    }

    public abstract boolean onSettingsChanged();

    public abstract void onResume();

    public abstract void onContactChanged(Account account, boolean flag);

    public abstract void onContactAdded(Account account);

    public final void addListener(BooleanListener msisdn1) {
        synchronized (listeners) {
            listeners.addElement(msisdn1);
        }
    }

    public void onUserActivity() {
    }

    public final void removeListener(BooleanListener msisdn1) {
        synchronized (listeners) {
            listeners.removeElement(msisdn1);
        }
    }

    public final void setMsisdn(String msisdn) {
        Log.info(new StringBuffer().append("CORE Setting MSISDN: ").append(msisdn).toString());
        synchronized (listeners) {
            setGenericInfo(5, msisdn);
            setGenericInfo(22, DateUtil.toBoolean(true));
            if (Config.imsiSupported) {
                setGenericInfo(21, Config.getImsi());
            }
            for (int index = 0; index < listeners.size(); index++) {
                BooleanListener msisdn1 = (BooleanListener) listeners.elementAt(index);
                msisdn1.onResult(msisdn != null);
            }
        }
    }

    protected abstract boolean canSelfShutdown();

    public final boolean shutDownIfInactive() {
        Boolean b1 = null;
        if (selfStarted
                && lastUserActivity <= 0L
                && (((b1 = (Boolean) getInstance().getGenericInfo(12)) == null) || b1)
                && canSelfShutdown()) {
            Log.warn("CORE Shutting down after user inactivity");
            shutDown(true, true);
            return true;
        } else {
            Log.trace(new StringBuffer().append("CORE NOT shutting down. SelfStarted=")
                    .append(selfStarted).append(" SHUTDOWN_AFTER_SELFSTART=").append(b1)
                    .append(" lastUserActivity=").append(lastUserActivity).toString());
        }
        return false;
    }

    public final void markUserActivity() {
        lastUserActivity = System.currentTimeMillis();
    }

    public static boolean setInactivityTimer() {
        if (inactivityTask != null) {
            inactivityTask.cancel();
            inactivityTask = null;
        }
        try {
            Boolean b1 = (Boolean) SettingsMediator.getSettingValue(new Z7Setting((short) 0, 0, 9));
            boolean flag = b1.booleanValue();
            if (!flag) {
                return true;
            }
            String password = (String) SettingsMediator.getSettingValue(new Z7Setting((short) 0, 0, -2));
            Short s1 = (Short) SettingsMediator.getSettingValue(new Z7Setting((short) 0, 0, 11));
            Short s2 = (Short) SettingsMediator.getSettingValue(new Z7Setting((short) 0, 0, 13));
            short waitMinutes = s1.shortValue();
            short minPasswordLength = s2.shortValue();
            // only set the timer if the password has at least the minimum length
            if (waitMinutes > 0 && password.length() >= minPasswordLength) {
                inactivityTask = new ActionTimerTask(1);
                long inactivityInterval = waitMinutes * 60000L;
                int initialDelay = (int) Math.max(0L, inactivityInterval
                        - (System.currentTimeMillis() - getInstance().lastUserActivity));
                scheduleTimerTask(inactivityTask, initialDelay, inactivityInterval, true);
                Log.info(new StringBuffer().append(
                        "CORE Setting an InactivityTimer for ").append(
                        initialDelay / 1000).append(" seconds from now").toString());
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.error(new StringBuffer().append("CORE setInactivityTimer ERROR: ")
                    .append(e).toString(), e);
            return false;
        }
        return true;
    }

    protected void onShutdownHook(boolean flag) {
        if (!instance.connectionManager.shutdownRequested && instance.connectionManager.isConnected()) {
            getInstance().setGenericInfo(13, new Long(System.currentTimeMillis()));
            AccountRegistry.flush(8);
        }
        if (contactManager != null) {
            contactManager.flush();
        }
    }

    public abstract boolean isOnline();

    public abstract boolean isRoaming();

    public abstract String getStringSetting(String key);

    public abstract String getAppProperty(String key);

    public abstract FileHandle openFile(String fileName, int type);

    public abstract boolean hasFeature(int port, int feature);

    public abstract Persistence openStore(int accountId, int serviceId);

    public abstract ContactSelection createContactManager();

    public abstract String getDeviceId();

    public abstract int getSmsPort();

    public abstract int getTriggerMode();

    public abstract String getUserAgent();

    public abstract String getMidpVersionString();

    public abstract String getProfileVersion();

    public abstract String getPhoneVendor();

    public abstract String getDeviceModel();

    public abstract String getUserAgentName();

    public abstract String getPlatformName();

    public static boolean isHttpOrSmsTransport() {
        String addr = Config.transportType;
        if (addr == null || addr.length() == 0) {
            return false;
        }
        String lcaddr = addr.toLowerCase();
        return "http".equals(lcaddr) || "sms".equals(lcaddr);
    }

    public final boolean isSimChanged() {
        if (!Config.imsiSupported) {
            return false;
        }
        String oldIMSI = (String) getGenericInfo(21);
        String newIMSI = Config.getImsi();
        Log.debug(new StringBuffer().append("Z7CC.isSIMChanged with new:").append(
                newIMSI).append(" old:").append(oldIMSI).toString());
        if (oldIMSI == null) {
            if (newIMSI == null) {
                return false;
            } else {
                return true;
            }
        }
        if (!oldIMSI.equals(newIMSI)) {
            return true;
        } else {
            return false;
        }
    }

    public final void onPair(Z7Setting newKey, Z7Setting oldKey) {
        int property = newKey.property;
        switch (property) {
            case 9:
            case 11:
            case 13:
                Log.warn(new StringBuffer()
                        .append("CORE Setting changed from ").append(oldKey).append(
                                " to ").append(newKey).toString());
                if (newKey instanceof SettingValue) {
                    // only fire onSettingsChanged if the value changed and flag 0x20 is not set
                    boolean sameValue = ((SettingValue) newKey).value.equals(((SettingValue) oldKey).value);
                    boolean flagged = (((SettingValue) newKey).flags & 0x20) != 0;
                    if (!sameValue && !flagged) {
                        onSettingsChanged();
                    }
                    boolean timerSet = setInactivityTimer();
                    Log.warn(new StringBuffer().append(
                            "CORE InactivityTimer returned :").append(timerSet).append(
                            " after settings received.").toString());
                }
            default:
        }
    }

    // ---- members the callers use beside the twin's

    /** true while the MIDlet is hidden (Z7Socrates.sendToBackground); a shown canvas clears it */
    public static boolean inBackground;

    /** true while the user has chosen to leave (upgrade accepted or declined with exit) */
    public static boolean exiting;

    /** High part of the relay's node address (NodeId(high, low, type)) */
    public static int highId = 0;

    /** High part of this client's default node address */
    public static int DEFAULT_ADDRESS = 0;

    /** Told on the first connection to the relay */
    public static CoreClient settingsNotifier;

    /** true while the application is paused; the keep-alive is skipped then */
    public boolean suspended;

    /** set by pauseApp: the next startApp is a resume, not a start */
    public boolean pauseRequested;

    /** Seed for the wake-up jitter (SmsMessageHandler) */
    public long jitterSeed = System.currentTimeMillis();

    public static final AccountList getAccounts() {
        return accountList;
    }

    public static final AccountList getAccountManager() {
        return accountList;
    }

    public static final AccountRegistry getAccountRegistry() {
        return getDatabase();
    }

    /** The core answers for the profile (getProfile) */
    public static final CoreClient getProfileStore() {
        return instance;
    }

    /** The core answers for the global settings (generic info) */
    public static final CoreClient getGlobalSettings() {
        return instance;
    }

    /** The core answers for content requests (handleContent) */
    public static final CoreClient getContentHandler() {
        return instance;
    }

    /** The core answers for the upgrade state (isUpgradePending) */
    public static final CoreClient getUpgradeStatus() {
        return instance;
    }

    /** Saves the generic info now */
    public static final void persist() {
        instance.saveGenericInfo();
    }

    /** @return the number of tasks waiting in the scheduler */
    public static final int countTasks() {
        int count = TaskScheduler.getInstance().getTaskCount();
        Log.debug(new StringBuffer().append("CORE tasks pending: ").append(count).toString());
        return count;
    }

    /** The profile this client reports to the relay */
    public final Profile getProfile() {
        return connectorStore.createProfile();
    }

    /** Requests a resource of the given type from the relay */
    public final void handleContent(String id, String type) {
        resourceHandler.requestResource(id, type);
    }

    /** @return true while the relay has announced an upgrade (generic info 4) */
    public final boolean isUpgradePending() {
        Boolean pending = (Boolean) getGenericInfo(4);
        return pending != null && pending.booleanValue();
    }

    public final Object getProperty(int key) {
        return getGenericInfo(key);
    }

    public final Object setProperty(int key, Object value) {
        return setGenericInfo(key, value);
    }

    public final Object saveSetting(int key, String value) {
        return setGenericInfo(key, value);
    }

    /** The source of contacts added on the device since the last contact sync */
    public final ContactSelection getContactSource() {
        return getContactManager();
    }

    /** Saves a changed account; with refresh the screens are made again for it */
    public final void saveAccount(Account account, boolean refresh) {
        getDatabase().saveAccount(account);
        if (refresh) {
            onContactChanged(account, false);
        }
    }

    /** @return the number of accounts with changes not yet sent to the relay */
    public final int getPendingCount() {
        int count = 0;
        if (accountList == null) {
            return 0;
        }
        ObjectList accounts = accountList.accounts.getAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            Account account = (Account) accounts.get(i);
            if (account.dataStore != null && account.dataStore.hasPendingData()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Makes an account the current one. With null, the first account that is not expired
     * (status 6) is taken.
     */
    public void switchAccount(Account account, boolean show) {
        if (account == null) {
            ObjectList accounts = accountList.accounts.getAccounts();
            for (int i = 0; i < accounts.size(); i++) {
                Account candidate = (Account) accounts.get(i);
                if (candidate.accountStatus != 6) {
                    account = candidate;
                    break;
                }
            }
        }
        if (account != null) {
            accountList.setCurrentAccount(account);
            onContactChanged(account, show);
        }
    }

    /** Told on the first connection to the relay: looks for an upgrade (forced: whatever the last check) */
    public final void notifyChange(boolean force) {
        Log.info(new StringBuffer().append("CORE first connection, forced upgrade check: ").append(force).toString());
        checkForUpgrades(force);
    }

    // ---- device strings for the relay profile (TransportSettings.createProfile)

    /** operating system name */
    public abstract String getImsi();

    /** operating system version */
    public abstract String getMsisdn();

    /** build of the client */
    public abstract String getCarrierId();

    /** phone model */
    public abstract String getUsername();

    /** phone locale */
    public abstract String getLocaleName();

    /** screen profile (MIDP and CLDC versions) */
    public abstract String getVersion();

    /** screen size, "width x height" */
    public abstract String getBuild();

    public abstract int getRegion();

    public abstract int getRevision();

    public abstract String getPlatformProperty(String key);

    /** @return true if the phone number can be validated (a validation method is configured) */
    public abstract boolean isValidationAvailable();

    /** @return true if the phone number must be validated again (the SIM changed) */
    public final boolean isValidationRequired() {
        return isSimChanged();
    }
}
