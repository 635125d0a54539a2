package unnamed;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public abstract class AccountManager implements PairCallback, MsisdnListener {

    public static int retryLimit = 15;

    public static AccountList accountList;

    ConnectionManager connectionManager;

    private AccountLoginHandler loginHandler;

    private SyncHandler syncHandler;

    private ResourceHandler resourceHandler;

    private Notifier2 notifier;

    static ConnectorStore connectorStore;

    public boolean ready;

    private static int idCounter = 500;

    public long lastUserActivity = 0L;

    private IdMap genericInfo;

    public static boolean selfStarted;

    public static boolean upgradeCheckEnabled = true;

    public static boolean debugEnabled;

    static AccountManager instance;

    private ConnectorManager scheduler;

    ContactSelection contactManager;

    Logger logger;

    private Object genericLock = new Object();

    private static final Object timerLock = new Object();

    protected static Timer globalTimer;

    private static boolean timerRestartAllowed = true;

    private Vector listeners = new Vector(1, 1);

    private static TimerTask inactivityTask;

    public void initLogger() {
        if (logger == null) {
            logger = new Logger();
        }
    }

    public final ConnectorManager getScheduler() {
        if (scheduler == null) {
            Logger.error("CORE Scheduler Not intitialized");
        }
        return scheduler;
    }

    public final ContactSelection getContactManager() {
        if (contactManager == null) {
            Logger.error("CORE ContactManager Not intitialized");
        }
        return contactManager;
    }

    public static AccountManager getInstance() {
        if (instance == null) {
            Logger.error("CORE Z7ClientCore Not intitialized");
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
        AppFlags.load();

        StringUtil.setFlagsFromString(AppFlags.flags);

        onPreStart();

        boolean genericLoaded = loadGenericInfo();

        Locales.getInstance().initialize();

        onGenericInfoLoaded(genericLoaded);

        Short s = (Short) Registry.getSettingValue(AppSettings.LOG_LEVEL_KEY);
        logger.setLevel((byte) s.shortValue());

        AccountManager.accountList = new AccountList();

        if (ConnectorStore.instance == null)
            ConnectorStore.instance = new ConnectorStore();

        connectorStore = ConnectorStore.instance;

        SecureSession cq1 = new SecureSession(null, null, connectorStore, codec);
        cq1.configure(Config.sessionFlags);
        connectionManager = new ConnectionManager(socket, cq1, accountList.registry);
        loginHandler = new AccountLoginHandler(cq1, connectorStore, retryLimit, connectionManager);
        syncHandler = new SyncHandler(cq1);
        resourceHandler = new ResourceHandler(cq1, connectorStore);
        notifier = new Notifier2(cq1);

        notifier.forType((short) 11).register(new Event2());

        ConnectorManager fu1 = new ConnectorManager(cq1);
        fu1.start();
        scheduler = fu1;

        contactManager = createContactManager();

        cq1.register((byte) 0, (short) 256, syncHandler);
        cq1.register((byte) 0, (short) 258, syncHandler);
        cq1.register((byte) 0, (short) 257, syncHandler);
        cq1.register((byte) 0, (short) 281, syncHandler);
        cq1.register((byte) 0, (short) 6, resourceHandler);
        cq1.register((byte) 0, (short) 254, notifier);
        cq1.registerStatusHandler(new AccountStatusHandler());
        cq1.register((byte) 0, (short) 261, contactManager);
        ObjectList accounts = accountList.registry.getAccounts();
        for (int index = 0; index < accounts.size(); index++) {
            Account cy1 = (Account) accounts.get(index);
            cy1.initialize();
            cy1.getDataStore();
            cy1.initServiceHandler();
            cy1.isCalendarEnabled();
        }
        AppSettings.getInstance().addListener(this);
        onStart();
        TimeZone zone = StringUtil.defaultZone();

        Logger.info(new StringBuffer().append("CORE Device TZ ID: ").append(zone.getID())
                .append(", uses DST: ").append(zone.useDaylightTime()).append(", raw offset: ")
                .append(zone.getRawOffset()).append(", ").append(
                        Calendar.getInstance(zone).getTime().toString()).toString());

        boolean flag = false;
        TimeZoneInfo dt1 = StringUtil.utcOffset(zone);

        for (int index = 0; index < accounts.size(); index++) {
            Account cy1 = (Account) accounts.get(index);
            if (cy1.isServiceActive((short) 258)) {
                ConnectorManager.submitRunnable(new ContactAddedTask(this, cy1),
                        "Z7CC.init.chkContAddedInPimEx");
            }
            cy1.requestSync();
            if (!dt1.sameAs((TimeZoneInfo) Registry.getSetting((short) 0, 0, 17))) {
                Registry.putSetting(new SettingEntry((short) 0, 0, 17, dt1), true);
                flag = true;
            }
            if (Locales.getInstance().isLocaleChanged() && Locales.getInstance().hasLocale()) {
                // replace the stored signature only while it is still the default one
                EntryKey key = new EntryKey((short) 256, 0, 6);
                String signature = (String) cy1.settings.lookupSetting(key);
                if (signature != null && signature.equals(cy1.tag)) {
                    SettingEntry gg1 = new SettingEntry((short) 256, 0,
                            6,
                            ResourceTable.getLocalizedOr("settings.mail.signature",
                                    cy1.localeTag, Config.defaultSignature));
                    cy1.settings.setPending(gg1, true);
                    cy1.settings.commit(false);
                }
                cy1.tag = ResourceTable.getLocalizedOr("settings.mail.signature",
                        cy1.localeTag, Config.defaultSignature);
                getDatabase().update(cy1);
            }
        }
        if (flag)
            Registry.flushAll();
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
                    genericInfo = (IdMap) SyncRecordStore.load(8, 0, 1);
                    return genericInfo != null;
                } catch (Exception e) {
                    Logger.warn(new StringBuffer().append("CORE ERROR getting generic info: ")
                            .append(e).toString(), e);
                    return false;
                }
            }
        }
    }

    protected final void initGenericInfo(IdMap info) {
        synchronized (genericLock) {
            try {
                genericInfo = (IdMap) SyncRecordStore.load(8, 0, 1);
            } catch (Exception e) {
                Logger.warn(new StringBuffer().append("CORE ERROR getting generic info: ").append(
                        e).toString(), e);
            }
            if (genericInfo == null) {
                genericInfo = info != null ? info : new IdMap();
                saveGenericInfo();
            }
        }
    }

    private void saveGenericInfo() {
        synchronized (genericLock) {
            try {
                SyncRecordStore.save(8, 0, 1, genericInfo);
            } catch (Exception e) {
                Logger.error("Couldn't saveGenericInfo", e);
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
                Logger.debug(new StringBuffer().append(
                        "CORE Global timer scheduled. Task= ").append(task)
                        .append(", delay= ").append(delay).append(", interval= ").append(
                                interval).append(", fixedRate= ").append(fixedRate).toString());
            } catch (IllegalStateException e) {
                Logger.error("CORE Trying to reuse closed global timer?!? Will create new one.");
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
        Logger.debug(new StringBuffer().append("CORE shutDown, unconditional: ").append(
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
            ConnectorManager.getInstance().stop();
            try {
                if (!instance.connectionManager.shutdownRequested) {
                    accountList.registry.save();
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
        return accountList != null ? accountList.registry : null;
    }

    public static final ConnectionManager getSessionManager() {
        return instance.connectionManager;
    }

    public static final ConnectorStore getSettings() {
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
        boolean flag = System.currentTimeMillis() - l1.longValue() > 90000000L;
        if (!flag && upgradeCheckEnabled) {
            Boolean b1 = (Boolean) getGenericInfo(4);
            boolean flag1 = b1 == null ? false : b1.booleanValue();
            if (flag1) {
                flag = true;
            }
        }
        if (flag && !ConnectorManager.isUpgradeCheckPending()) {
            Logger.warn("CORE Checking for upgrades");
            ConnectorManager.checkUpgrades(false, false, Notifier.defaultCallback);
        }
    }

    public abstract boolean onSettingsChanged();

    public abstract void onResume();

    public abstract void onContactChanged(Account account, boolean flag);

    public abstract void onContactAdded(Account account);

    public final void addListener(MsisdnListener msisdn1) {
        synchronized (listeners) {
            listeners.addElement(msisdn1);
        }
    }

    public void onUserActivity() {
    }

    public final void removeListener(MsisdnListener msisdn1) {
        synchronized (listeners) {
            listeners.removeElement(msisdn1);
        }
    }

    public final void setMsisdn(String msisdn) {
        Logger.info(new StringBuffer().append("CORE Setting MSISDN: ").append(msisdn).toString());
        synchronized (listeners) {
            setGenericInfo(5, msisdn);
            setGenericInfo(22, StringUtil.toBoolean(true));
            if (AppFlags.simSupported) {
                setGenericInfo(21, AppFlags.getSimSerial());
            }
            for (int index = 0; index < listeners.size(); index++) {
                MsisdnListener msisdn1 = (MsisdnListener) listeners.elementAt(index);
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
            Logger.warn("CORE Shutting down after user inactivity");
            shutDown(true, true);
            return true;
        } else {
            Logger.trace(new StringBuffer().append("CORE NOT shutting down. SelfStarted=")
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
            Boolean b1 = (Boolean) Registry.getSettingValue(new EntryKey((short) 0, 0, 9));
            boolean flag = b1.booleanValue();
            if (!flag) {
                return true;
            }
            String password = (String) Registry.getSettingValue(new EntryKey((short) 0, 0, -2));
            Short s1 = (Short) Registry.getSettingValue(new EntryKey((short) 0, 0, 11));
            Short s2 = (Short) Registry.getSettingValue(new EntryKey((short) 0, 0, 13));
            short waitMinutes = s1.shortValue();
            short minPasswordLength = s2.shortValue();
            // only set the timer if the password has at least the minimum length
            if (waitMinutes > 0 && password.length() >= minPasswordLength) {
                inactivityTask = new ActionTimerTask(1);
                long inactivityInterval = waitMinutes * 60000L;
                int initialDelay = (int) Math.max(0L, inactivityInterval
                        - (System.currentTimeMillis() - getInstance().lastUserActivity));
                scheduleTimerTask(inactivityTask, initialDelay, inactivityInterval, true);
                Logger.info(new StringBuffer().append(
                        "CORE Setting an InactivityTimer for ").append(
                        initialDelay / 1000).append(" seconds from now").toString());
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.error(new StringBuffer().append("CORE setInactivityTimer ERROR: ")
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

    public abstract SyncRecordStore openStore(int accountId, int serviceId);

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
        if (!AppFlags.simSupported) {
            return false;
        }
        String oldIMSI = (String) getGenericInfo(21);
        String newIMSI = AppFlags.getSimSerial();
        Logger.debug(new StringBuffer().append("Z7CC.isSIMChanged with new:").append(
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

    public final void onPair(EntryKey newKey, EntryKey oldKey) {
        short property = newKey.property;
        switch (property) {
            case 9:
            case 11:
            case 13:
                Logger.warn(new StringBuffer()
                        .append("CORE Setting changed from ").append(oldKey).append(
                                " to ").append(newKey).toString());
                if (newKey instanceof SettingEntry) {
                    // only fire onSettingsChanged if the value changed and flag 0x20 is not set
                    boolean sameValue = ((SettingEntry) newKey).value.equals(((SettingEntry) oldKey).value);
                    boolean flagged = (((SettingEntry) newKey).flags & 0x20) != 0;
                    if (!sameValue && !flagged) {
                        onSettingsChanged();
                    }
                    boolean timerSet = setInactivityTimer();
                    Logger.warn(new StringBuffer().append(
                            "CORE InactivityTimer returned :").append(timerSet).append(
                            " after settings received.").toString());
                }
            default:
        }
    }
}
