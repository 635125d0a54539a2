/*
 * Runs a single background worker that keeps a priority-ordered queue of numbered task types and
 * executes them one at a time, often by sending a request over the shared session and leaving the
 * task waiting for an asynchronous reply. Static submit methods build a Task with a type, numbered
 * params and a checkpoint, then enqueue it at status 0. The run loop scans the queue under the
 * queue's monitor and picks the first runnable task. It executes that task outside the lock
 * through the type switch, then completes, parks or drops it according to the status the task ends
 * with. Replies come back through the listener callbacks and deliverCallback, which find the task
 * by its id token and finish it so a later scan removes it. The queue Vector's monitor guards both
 * vectors and every status change, and the constructor must run before any static method, since
 * they all go through the single instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Serves both as the worker thread, whose run method is the scheduling loop, and as the listener
 * handed to sendRequest calls, so send outcomes arrive at onAction, onActionCode and onCancel.
 */
public final class TaskScheduler extends Thread implements ItemListener {
    /**
     * Only the default branch of executeTask reads this, to log an unhandled type by name, and
     * only when the type number is below the array length.
     */
    public static final String[] taskTypeNames;

    /**
     * Cleared by shutdown under the queue lock; run tests it only at the top of each pass, so a
     * task already executing runs to its end before the worker stops.
     */
    private boolean running = true;
    /**
     * Kept in descending priority order, with equal priorities in arrival order; finished and
     * cancelled tasks stay here until a later scan removes them. Its monitor is also the lock for
     * retryTasks and for every status change.
     */
    private final Vector tasks;
    /**
     * Holds tasks reset to status 0 until sendRetries moves them back into the queue; after
     * execution the worker drops such a task from the queue so it does not run again in the
     * meantime.
     */
    private final Vector retryTasks;
    /**
     * Set by the constructor; every static method dereferences it, so a call made before a
     * scheduler has been constructed throws NullPointerException.
     */
    private static TaskScheduler instance;
    private SecureSession connection;

    /**
     * Publishes this object as the shared instance before the vectors exist; the worker loop only
     * runs once the caller starts this thread.
     */
    protected TaskScheduler(SecureSession connection) {
        instance = this;

        this.tasks = new Vector();
        this.retryTasks = new Vector();

        this.connection = connection;
    }

    public static TaskScheduler getInstance() {
        return instance;
    }

    /**
     * Queues the task at status 0, the state the worker claims and runs.
     */
    public final void enqueue(Task task) {
        enqueueWithPriority(task, 0);
    }

    /**
     * Sets the status first, then inserts the task before the first queued task of lower priority,
     * unless this exact object is already queued or isDuplicate finds an equivalent status 0 task.
     * Example: queued priorities 100, 0, 0 and a new task of priority 0 give index 3, the end; a
     * new task of priority 100 gives index 1, behind the existing 100. The worker is woken even
     * when nothing was inserted, so a bare status change also triggers a rescan.
     */
    public final void enqueueWithPriority(Task task, int status) {
        setTaskStatus(task, status);
        Log.trace(new StringBuffer().append("Submitting ").append(task).toString());
        int priority = task.getPriority();
        synchronized (tasks) {
            if (!tasks.contains(task) && !isDuplicate(task)) {
                int index = 0;
                for (int i = 0, s = tasks.size(); i < s; i++) {
                    Object item = tasks.elementAt(i);
                    if (!(item instanceof Task)) {
                        Log.error("WTF");
                    }
                    // Stopping at the first lower priority keeps tasks of equal priority in
                    // first-in-first-out order.
                    if (((Task) item).getPriority() < priority) {
                        break;
                    }
                    index++;
                }
                tasks.insertElementAt(task, index);
                Log.info(new StringBuffer().append("[Scheduler] Queued ").append(task).append(", position= ").append(index + 1).append(" of ").append(tasks.size()).toString());
            }
            tasks.notifyAll();
        }
    }

    /**
     * The flag is set and the worker woken under the same lock it waits on, so a worker blocked in
     * wait sees the change on its next check.
     */
    public final void shutdown() {
        synchronized (tasks) {
            running = false;
            tasks.notifyAll();
        }
    }

    /**
     * Sends an acknowledgement through the shared session, addressed by the low byte of the
     * source's destination address, with both flags passed through unchanged.
     */
    public static void sendWithFlags(Object object, Source source, boolean flagA, byte flagS) {
        instance.connection.sendAckFor(source.getDestinationAddress().getLowByte(), object, flagA, flagS);
    }

    /**
     * Like sendWithFlags, but passes the source's own address instead of the flags.
     */
    public static void send(Object object, Source source) {
        instance.connection.sendAckTo(source.getDestinationAddress().getLowByte(), source.getSourceAddress(), object);
    }

    public static SecureSession getConnection() {
        return instance.connection;
    }

    /**
     * Taking the queue lock keeps a status write from interleaving with the worker's scan of the
     * queue; the monitor is reentrant, so callers already holding it may call this too.
     */
    public static void setTaskStatus(Task task, int status) {
        synchronized (instance.tasks) {
            task.setStatus(status);
        }
    }

    /**
     * Each pass first scans under the lock for a task to run and sleeps on the queue monitor when
     * none is found. It then executes the chosen task without the lock, so submitters and reply
     * callbacks are not blocked meanwhile, and finally settles the task by the status it was left
     * in.
     */
    public final void run() {
        while (running) {
            Task executingTask = null;

            synchronized (tasks) {
                Task nextTask;
                // The loop ends as soon as a task is chosen; the bound is re-read on each pass
                // because removals shrink the vector.
                for (int i = 0; executingTask == null && i < tasks.size(); i++) {
                    Object object = tasks.elementAt(i);
                    if (!(object instanceof Task)) {
                        Log.error(new StringBuffer().append("[ST] Task is not and SDTask? ").append(object).toString());
                    }
                    nextTask = (Task) object;

                    Log.trace(new StringBuffer().append("[ST] Queue index:").append(i).append(" ").append(nextTask).toString());
                    // Status 0 is ready and is claimed by switching it to 1; a task found already
                    // at 1 is only logged and the scan moves on.
                    switch (nextTask.getStatus()) {
                    case 0:
                        setTaskStatus(nextTask, 1);
                        executingTask = nextTask; // running
                        break;

                    case 1:
                        Log.info(new StringBuffer().append("[ST] SDTask Status ERROR").append(nextTask).append(" is running already. Make sure it updates its status proerply").toString());
                        executingTask = null;
                        break;

                    // A task awaiting a reply is skipped; it leaves this state only when another
                    // caller changes its status or finishes it.
                    case 2: // WAITING_RESPONSE
                        nextTask = null;
                        break;

                    // No break: a cancelled task notifies its listener with CANCELLED and then
                    // falls into the removal below, like a finished one.
                    case 3: // CANCELED
                        nextTask.notifyListener(Result.CANCELLED);

                    case 4: // DONE
                        Log.debug(new StringBuffer().append("[ST] REMOVING ").append(nextTask).toString());
                        // The post-decrement keeps i on the element that slides into this slot, so
                        // that element is not skipped. Example: removing index 2 of 5 leaves i at
                        // 1, and the loop's increment brings it back to 2.
                        tasks.removeElementAt(i--);
                        executingTask = nextTask = null;
                        break;

                    // A confirmed task, and any status outside 0 to 5, is run as it stands without
                    // being claimed as 1.
                    case 5: // CONFIRMED
                        executingTask = nextTask;
                        Log.info("[ST] SDTask Status Confirmed");
                        break;

                    default:
                        executingTask = nextTask;
                    }
                }

                // With nothing runnable, wait releases the lock until enqueue, shutdown, takeTask,
                // sendRetries or another notifier wakes the worker; continue then re-checks
                // running and rescans from the start.
                if (executingTask == null) {
                    try {
                        Log.debug("[ST] Sleeping until notified");
                        tasks.wait();
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }
            } // synch

            try {
                Log.info(new StringBuffer().append("[ST] Executing SDTask ").append(executingTask).toString());

                // Runs without the queue lock; any call inside that completes or re-queues the
                // task takes the lock again itself.
                executeTask(executingTask);

                // The outcome depends on the status after execution: 2 leaves the task waiting for
                // its reply, and 4 means it is already done.
                synchronized (tasks) {
                    int status = executingTask.getStatus();
                    Log.info(new StringBuffer().append("[ST] SDTask ").append(executingTask).append(" executed, ").append(status == 2 ? "and waiting for response" : "and will be removed").toString());
                    switch (status) {
                    case 2:
                    case 4:
                        break;

                    // A task placed on the retry list is taken out of the queue but kept in
                    // retryTasks; a status 0 task that is not on that list falls through to
                    // default and is completed.
                    case 0:
                        if (isInRetryQueue(executingTask)) {
                            tasks.removeElement(executingTask);
                            break;
                        }

                    // Any other status, including 1 from a task that finished synchronously, is
                    // completed here. With no outcome attached it finishes with OK; otherwise
                    // completeTask uses the result or error already stored and throws if there is
                    // neither, which the catch below turns into an error finish.
                    default:
                        if (executingTask.getOutcome() != null) {
                            completeTask(executingTask);
                        } else {
                            finishTaskWithResult(executingTask, Result.OK);
                        }
                        break;
                    }
                }
            } catch (OutOfMemoryError e) {
                // Out of memory is reported to the user as well as finishing the task with the
                // wrapped error, and the loop carries on with the next pass.
                Log.error(new StringBuffer().append("[ST} OOM running ").append(executingTask).toString());
                finishTaskWithError(executingTask, ServiceException.wrap(e));
                UiBridge.notifyMessage(4096, Strings.OUT_OF_MEMORY);
            } catch (Throwable e) {
                // Any other throwable finishes the task with a wrapped error instead of ending the
                // worker thread; a task that is already done is left untouched by
                // finishTaskWithError.
                Log.fatalException(new StringBuffer().append("[ST] EXCEPTION running ").append(executingTask).toString(), e);
                finishTaskWithError(executingTask, ServiceException.wrap(e));
            }
        }

        Log.info("[ST] Worker thread shutdown.");
    }

    /**
     * Linear search under the queue lock, comparing each task id with the token by equals;
     * getTaskById passes an Integer. Returns the first match, which may be a finished task not yet
     * removed, or null.
     */
    public final Task findTaskByToken(Object token) {
        Log.debug(new StringBuffer().append("Getting task ").append(token).toString());
        synchronized (tasks) {
            for (Enumeration e = tasks.elements(); e.hasMoreElements();) {
                Task task;
                if ((task = (Task) e.nextElement()).getTaskId().equals(token)) {
                    Log.debug(new StringBuffer().append("Task gotten ").append(task).toString());
                    return task;
                }
            }

        }

        Log.debug("Couldn't find task from async resp");
        return null;
    }

    /**
     * Resets the task to status 0 and adds it to retryTasks unless it is already there or an
     * equivalent status 0 task exists. The worker then drops it from the queue after the current
     * run, and it returns only when sendRetries is called for its account or for account 0.
     */
    public static void scheduleRetry(Task task) {
        Log.debug(new StringBuffer().append("[Scheduler] Adding for retry ").append(task).toString());
        setTaskStatus(task, 0);
        synchronized (instance.tasks) {
            if (!instance.retryTasks.contains(task) && !isDuplicate(task)) {
                instance.retryTasks.addElement(task);
            }
        }
    }

    /**
     * Consulted by run after execution and by the pending-transaction branch, so a task waiting
     * for retry is neither completed nor queued a second time.
     */
    private boolean isInRetryQueue(Task task) {
        return this.retryTasks.contains(task);
    }

    /**
     * True when either list holds a different task of the same type at status 0 whose match fields
     * agree; the retry list is searched first.
     */
    private static boolean isDuplicate(Task task) {
        synchronized (instance.tasks) {
            return matchesQueuedTask(instance.retryTasks, task) || matchesQueuedTask(instance.tasks, task);
        }
    }

    /**
     * A null list or task never matches. Each element is compared only on the param indexes the
     * new task lists in getMatchFields, so tasks that differ only in unlisted params still match.
     * Example: with filter {1} and equal accounts in param 1, two tasks match even if their param
     * 2 differs.
     */
    private static boolean matchesQueuedTask(Vector vector, Task task) {
        if (vector == null || task == null) {
            return false;
        }

        for (Enumeration e = vector.elements(); e.hasMoreElements();) {
            Task queued;
            try {
                // The same object, a different type, or a queued task not at status 0 never
                // matches, so running, waiting and done tasks cannot block a new submission.
                if ((queued = (Task) e.nextElement()) == task || queued.getType() != task.getType() || queued.getStatus() != 0) {
                    continue; // not queued or not same type
                }

                int[] filter = task.getMatchFields();
                boolean same = true;
                for (int j = 0, s = filter.length; j < s; j++) {
                    int index = filter[j];
                    if (index >= 10000) {
                        // fields from 10000 up are not compared
                        continue;
                    }

                    Object queuedParam = queued.getParam(index);
                    Object taskParam = task.getParam(index);

                    // Two params count as equal when both are null or equals says so; a null on
                    // exactly one side is a mismatch.
                    if ((queuedParam != null && (taskParam == null || !taskParam.equals(queuedParam))) || (queuedParam == null && taskParam != null)) {
                        same = false;
                        break;
                    }
                }
                if (same) {
                    return true;
                }
            } catch (ClassCastException ex) {
                // A non-Task element is logged and skipped, and the search goes on with the next
                // element.
                Log.error("Non-SDTask object in queue");
            }
        }

        return false;
    }

    /**
     * Account 0 releases every parked task; otherwise only tasks whose param 1 is an Account with
     * that id are released. Released tasks are appended to the end of the queue without regard to
     * priority, and the worker is woken. Example: three parked tasks of which one matches leave
     * two, and the log reports 2 pending.
     */
    public final void sendRetries(int accountId) {
        Log.debug(new StringBuffer().append("[Scheduler] Sending retries for account ").append(accountId).toString());

        int retryCount = 0;
        synchronized (tasks) {
            retryCount = retryTasks.size();
            for (int i = 0; i < retryCount; i++) {
                Task retryTask = (Task) retryTasks.elementAt(i);
                if (accountId == 0 || (retryTask.getParam(1) instanceof Account && ((Account) retryTask.getParam(1)).accountId == accountId)) {
                    // Removal shifts later elements down, so the index and the bound both step
                    // back to visit the element now at i.
                    retryTasks.removeElementAt(i--);
                    retryCount--;
                    tasks.addElement(retryTask);
                }
            }
            tasks.notifyAll();
        }
        Log.trace(new StringBuffer().append("[Scheduler] ").append(retryCount).append(" retries pending").toString());
    }

    /**
     * Takes and at once releases the monitor of the interned string literal, so it returns only
     * once no other thread holds that same monitor.
     */
    public static void lockTaskStore() {
        synchronized ("TASK_STORE_NAME") {
        }
    }

    // CONVENIENCE METHODS FOR ALL TYPES

    public static int submitCheckEmail(int id) {
        // Looks the account up by id in the database and queues a type 3 task for it. When an
        // equivalent status 0 task is already queued, enqueue does not insert this one, yet its id
        // is still returned here and by the other submit methods, so a later getTaskById for it
        // finds nothing.
        Task task = new Task(3);
        task.setParam(1, CoreClient.getDatabase().getAccount(id));
        instance.enqueueWithPriority(task, 0);
        return task.getTaskIdInt();
    }

    /**
     * Cancels by id through takeTask and returns the task, or null if none is queued.
     */
    public static Task takeTaskById(int id) {
        return instance.takeTask(id);
    }

    /**
     * Marks the task cancelled, status 3, so the next scan notifies its listener with CANCELLED
     * and removes it; a type 32 task first has its validator told the result is false.
     */
    private Task takeTask(int id) {
        Task task = getTaskById(id);
        if (task != null) {
            setTaskStatus(task, 3);
            switch (task.getType()) {
            case 32:
                MsisdnValidator validator = (MsisdnValidator) task.getParam(2);
                if (validator != null) {
                    Log.trace("Canceling validation");
                    validator.onResult(false);
                }
                break;
            default:
            }

            // Wakes the worker so the cancellation is acted on without waiting for another
            // submission.
            synchronized (tasks) {
                tasks.notifyAll();
            }
        }
        return task;
    }

    /**
     * Priority 100 places this ahead of every queued task of lower priority. The checkpoint is 2
     * when disconnect is set and 1 otherwise: executeTask connects with reconnect only for 2, and
     * only 2 can trigger the roaming prompt. Pending sync data is force-sent after queuing.
     */
    public static Task submitSettingSync(Vector accounts, boolean disconnect, int autoCheckMins) {
        Task task = new Task(17);
        task.setParam(1, accounts);
        task.setPriority(100);
        task.setCheckpoint(disconnect ? 2 : 1);
        instance.enqueueWithPriority(task, 0);
        SyncHandler.forceSendAll(null, false);
        return task;
    }

    /**
     * The account is stored under index -1; the type 20 branch reads it back from there, resets
     * every content store of the account and starts a fresh sync.
     */
    public static int submitAccountRefresh(Account account, ChangeListener listener) {
        Task task = new Task(20);
        task.setParam(-1, account);
        task.setListener(listener);
        task.setCheckpoint(2);
        instance.enqueueWithPriority(task, 0);
        return task.getTaskIdInt();
    }

    /**
     * Records both account ids under generic info 14 before queuing; only lhs and the service id
     * go into the task, at -1 and -2, and the type 35 branch deactivates that service on lhs.
     */
    public static int submitServiceLink(Account lhs, Account rhs, short serviceId) {
        CoreClient.getInstance().setGenericInfo(14, new int[]{lhs.accountId, rhs.accountId});

        Task task = new Task(35);
        task.setParam(-1, lhs);
        task.setParam(-2, new Short(serviceId));
        task.setCheckpoint(1);
        instance.enqueueWithPriority(task, 0);

        return task.getTaskIdInt();
    }

    /**
     * A null account is allowed: the type 21 branch then sends the profile update with id 0 and no
     * address.
     */
    public static int submitAccountSetup(Account account) {
        final Task task = new Task(21);
        task.setParam(1, account);
        task.setCheckpoint(1);
        instance.enqueueWithPriority(task, 0);
        return task.getTaskIdInt();
    }

    /**
     * Targets the shared request queue; the recipient string travels as param 1 to
     * sendMarketingMail in the type 25 branch.
     */
    public static int submitMarketingMail(String recipient) {
        final Task task = new Task(25);
        task.setParam(1, recipient);
        task.setTarget(CoreClient.getRequestQueue());
        task.setCheckpoint(2);
        Log.debug(new StringBuffer().append("Submitting marketing mail to ").append(recipient).append(" ").append(task).toString());
        instance.enqueueWithPriority(task, 0);
        return task.getTaskIdInt();
    }

    public static int submitGetConnectors() {
        // Queues a profile update with no account first and then the connectors task, both at
        // their default priority, in that order.
        submitAccountSetup(null);
        final Task task = new Task(9);
        task.setCheckpoint(2);
        instance.enqueueWithPriority(task, 0);
        return task.getTaskIdInt();
    }

    /**
     * The type 22 branch reads the map back: keys 16 and 17 form the node id and key 54 supplies
     * the id byte.
     */
    public static int submitRegisterEndpoint(IntObjectMap params) {
        Task task = new Task(22);
        task.setParam(1, params);
        task.setCheckpoint(2);
        task.setTarget(CoreClient.getRequestQueue());
        instance.enqueueWithPriority(task, 0);
        return task.getTaskIdInt();
    }

    /**
     * Type 36 renews encryption keys for the account in executeTask; the listener is attached only
     * when non-null.
     */
    public static int submitLogin(Account account, ChangeListener listener) {
        Task task = new Task(36);
        task.setParam(1, account);

        task.setCheckpoint(2);
        if (listener != null) {
            task.setListener(listener);
        }

        instance.enqueueWithPriority(task, 0);
        return task.getTaskIdInt();
    }

    /**
     * The type 23 branch takes the id byte from key 54, a short from key 10 defaulting to 1, and
     * the text under key 22.
     */
    public static int submitLookupService(IntObjectMap params) {
        Task task = new Task(23);
        task.setParam(1, params);
        task.setCheckpoint(2);
        task.setTarget(CoreClient.getRequestQueue());
        instance.enqueueWithPriority(task, 0);
        return task.getTaskIdInt();
    }

    /**
     * Queues type 26, whose branch in executeTask sends validateUrl with the text under key 24 of
     * the map.
     */
    public static int submitAddIspServer(IntObjectMap params) {
        Task task = new Task(26);
        task.setParam(1, params);
        task.setCheckpoint(2);
        task.setTarget(CoreClient.getRequestQueue());
        instance.enqueueWithPriority(task, 0);
        return task.getTaskIdInt();
    }

    /**
     * The type 10 branch passes the account's fields to login; that branch also accepts a
     * parameter map in place of an account.
     */
    public static int submitLoginCommand(Account account) {
        Task task = new Task(10);
        task.setParam(1, account);
        task.setCheckpoint(2);
        task.setTarget(CoreClient.getRequestQueue());
        instance.enqueueWithPriority(task, 0);
        return task.getTaskIdInt();
    }

    /**
     * The value returned by the logout request becomes the task's result in the type 13 branch.
     */
    public static int submitLogout(Account account) {
        Task task = new Task(13);
        task.setParam(1, account);
        task.setCheckpoint(2);
        task.setTarget(CoreClient.getRequestQueue());
        instance.enqueueWithPriority(task, 0);
        return task.getTaskIdInt();
    }

    /**
     * True while any type 19 task is in the queue, whatever its status, including one done but not
     * yet removed.
     */
    public static boolean isUpgradeCheckPending() {
        return instance.hasTaskOfType(19);
    }

    /**
     * Both flags are stored as boolean objects in params 1 and 2; performUpgradeCheck reads only
     * param 1, defaulting to true.
     */
    public static int submitUpgradeCheck(boolean manual, boolean userVisible, ChangeListener listener) {
        Log.debug(new StringBuffer().append("submitUpgradeCheck l:").append(listener != null ? listener.getClass().getName() : "null").toString());
        Task task = new Task(19);
        task.setParam(1, DateUtil.toBoolean(manual));
        task.setParam(2, DateUtil.toBoolean(userVisible));
        task.setListener(listener);
        task.setCheckpoint(2);
        instance.enqueueWithPriority(task, 0);
        return task.getTaskIdInt();
    }

    /**
     * Same task type as submitCheckEmail, but with the caller's account and listener; pending sync
     * data is force-sent after queuing.
     */
    public static int submitCheckForUpdates(Account account, ChangeListener listener) {
        Log.debug(new StringBuffer().append("submitCheckForUpdates l:").append("null").toString());
        Task task = new Task(3);
        task.setParam(1, account);
        task.setListener(listener);
        task.setCheckpoint(2);
        instance.enqueueWithPriority(task, 0);
        SyncHandler.forceSendAll(null, false);
        return task.getTaskIdInt();
    }

    /**
     * Param 4 holds resultCode and param 5 the constant 5120; the output stream goes into param 6
     * and the header and message into params 2 and 3.
     */
    public static int submitMailBodyDownload(OutputStream out, Account account, MailHeader header, MailMessage message, int resultCode, int size, ChangeListener l) {
        final Task task = new Task(29);
        task.setParam(1, account);
        task.setParam(2, header);
        task.setParam(3, message);
        task.setParam(4, new Integer(resultCode));
        task.setParam(5, new Integer(5120));
        task.setParam(6, out);
        task.setListener(l);
        task.setCheckpoint(2);
        instance.enqueueWithPriority(task, 0);
        SyncHandler.forceSendAll(null, false);
        return task.getTaskIdInt();
    }

    /**
     * Param 4 starts at 0 and param 5 holds downloadSize; the type 27 branch passes both to
     * download, using 0 and 32768 when absent.
     */
    public static int submitAttachmentDownload(ChunkTransfer attachment, Account account, OutputStream out, int resultCode, int mode, int downloadSize, ChangeListener l) {
        final Task task = new Task(27);
        task.setParam(1, account);
        task.setParam(8, attachment);
        task.setParam(4, new Integer(0));
        task.setParam(5, new Integer(downloadSize));
        task.setParam(6, out);
        task.setParam(11, new Integer(mode));
        task.setListener(l);
        task.setCheckpoint(2);
        instance.enqueueWithPriority(task, 0);
        SyncHandler.forceSendAll(null, false);
        return task.getTaskIdInt();
    }

    /**
     * The type 28 branch passes params 4, 5, 6 and 11 to upload, with 0 and 32768 as defaults for
     * the first two; the location index goes into param 9.
     */
    public static int submitAttachmentUpload(ChunkTransfer attachment, Account account, int locationIndex, InputStream in, int mode, int resultCode, int size, ChangeListener l) {
        final Task task = new Task(28);
        task.setParam(1, account);
        task.setParam(8, attachment);
        task.setParam(4, new Integer(resultCode));
        task.setParam(5, new Integer(size));
        task.setParam(6, in);
        task.setParam(9, new Integer(locationIndex));
        task.setParam(11, new Integer(mode));
        task.setListener(l);
        task.setCheckpoint(2);
        instance.enqueueWithPriority(task, 0);
        return task.getTaskIdInt();
    }

    /**
     * Type 8 builds a profile request from the account and the profile string; see that branch for
     * the status 4 account case.
     */
    public static int submitProfileUpdate(Account account, String profile, ChangeListener l) {
        Task task = new Task(8);
        task.setParam(1, account);
        task.setListener(l);
        task.setParam(2, profile);
        task.setCheckpoint(2);
        instance.enqueueWithPriority(task, 0);
        return task.getTaskIdInt();
    }

    /**
     * The content type is boxed as a Short because the type 12 branch unboxes it to choose the
     * store that deletes the ids.
     */
    public static int submitBatchDelete(Account account, short contentType, Vector itemIds, ChangeListener l) {
        Task task = new Task(12);
        task.setParam(1, account);
        task.setParam(2, new Short(contentType));
        task.setParam(3, itemIds);
        task.setCheckpoint(1);
        task.setListener(l);
        instance.enqueueWithPriority(task, 0);
        return task.getTaskIdInt();
    }

    /**
     * The msisdn is stored only when non-null; the validator goes into param 2, where takeTask
     * finds it to report a cancel.
     */
    public static int submitMsisdnValidation(String msisdn, MsisdnValidator validator, ChangeListener listener) {
        final Task task = new Task(32);
        if (msisdn != null) {
            task.setParam(1, msisdn);
        }
        task.setParam(2, validator);
        task.setListener(listener);
        task.setCheckpoint(2);
        instance.enqueueWithPriority(task, 0);
        return task.getTaskIdInt();
    }

    // ----------

    public static int submitPendingTransaction(Account account, ChangeListener listener, boolean autoOnly, boolean online) {
        // autoOnly sets param 2 to TRUE, which lets the type 1 branch process entries whose
        // priority nibble is non-zero; without it, processing stops at the first such entry unless
        // a priority 0 entry came before. online selects checkpoint 2 over 1.
        Task task = new Task(1);
        task.setParam(1, account);
        if (autoOnly) {
            task.setParam(2, BoolValues.TRUE);
        }
        task.setCheckpoint(online ? 2 : 1);
        if (listener != null) {
            task.setListener(listener);
        }
        instance.enqueueWithPriority(task, 0);
        return task.getTaskIdInt();
    }

    /**
     * Returns one slot per account in list order; an account with status 4 is skipped and keeps 0
     * in its slot. Example: three accounts with the middle one at status 4 give {id1, 0, id3}.
     */
    public static int[] submitAllAccounts(ChangeListener l, boolean online) {
        AccountList accountList = CoreClient.getAccounts();
        ObjectList2 accounts = accountList.accounts.getItems();
        int[] taskIds = new int[accounts.size()];
        for (int i = 0; i < accounts.size(); i++) {
            Account acc = (Account) accounts.get(i);
            if (acc.accountStatus != 4) {
                taskIds[i] = submitPendingTransaction(acc, l, true, online);
            }
        }
        return taskIds;
    }

    public static void submitRunnable(Runnable runnable, String type) {
        // Checkpoint 0 makes executeTask skip the connection attempt and rely on the current
        // connection state; the type 33 branch logs the runnable's exceptions, so the task still
        // completes.
        final Task task = new Task(33);
        task.setParam(1, runnable);
        task.setParam(2, type);
        task.setCheckpoint(0);
        instance.enqueueWithPriority(task, 0);
    }

    /**
     * The type 34 branch resets every account's service handler and queues a refresh for each.
     */
    public static void submitPingEndpoint() {
        Task task = new Task(34);
        task.setCheckpoint(2);
        instance.enqueueWithPriority(task, 0);
    }

    // ---------------------------------

    private static boolean needsRoaming(Task task) {
        Log.trace(new StringBuffer().append("[ST] needRoaming with condition:").append(task.getCheckpoint() == 2).append(" status:").append(task.getStatus()).append(" connstatus:").append(CoreClient.getSessionManager().getConnectionState()).append(" roam:").append(ConnectionManager.canAutoConnect()).toString());
        // All five conditions must hold, and confirm is evaluated last, so the user is only asked
        // when the task needs a reconnect (checkpoint 2), is not yet confirmed (status 5), the
        // session state is 0 or 3 and auto-connect is allowed.
        return task.getCheckpoint() == 2
                && task.getStatus() != 5
                && (CoreClient.getSessionManager().getConnectionState() == 0 || CoreClient.getSessionManager().getConnectionState() == 3)
                && ConnectionManager.canAutoConnect()
                && UiBridge.confirm(32, Strings.ROAMING_CONFIRM, task.getTaskIdInt());
    }

    /**
     * Any exception from connect is logged and reported as no connection.
     */
    private static boolean checkConnection(boolean reconnect) {
        try {
            return CoreClient.getSessionManager().connect(reconnect);
        } catch (Exception ex) {
            Log.exception("Connection error", ex);
            return false;
        }
    }

    /**
     * Checks for roaming confirmation, connects according to the checkpoint, fails the task with
     * NO_CONNECTION when hasCheckpoint demands a connection that is missing, then dispatches on
     * the task type. Branches that send a request set status 2 so run leaves the task for its
     * reply; branches that finish locally leave the status alone, and run completes the task.
     */
    private void executeTask(Task task) {
        Log.debug(new StringBuffer().append("[ST] RUNNING TASK ").append(task).toString());
        // The current connection state is kept as the result for checkpoint 0 tasks, which make no
        // connection attempt.
        boolean success = CoreClient.getSessionManager().isConnected();
        final int checkpoint = task.getCheckpoint();

        // While the user's answer is pending, status 2 keeps the task in the queue but out of the
        // scan until something changes its status.
        if (needsRoaming(task)) {
            Log.info(new StringBuffer().append("[ST] doRun: suspend task for roaming confimation, task status:").append(task.getStatus()).toString());
            setTaskStatus(task, 2);
            return;
        }

        // Checkpoint 1 connects without reconnect and 2 with it; any other non-zero value behaves
        // like 1.
        if (checkpoint != 0) {
            success = checkConnection(checkpoint == 2);
        }

        // When hasCheckpoint is false a missing connection is not fatal; the branch then runs with
        // success false, which some branches test.
        if (!success && task.hasCheckpoint()) {
            Log.info(new StringBuffer().append("[ST] Task ").append(task).append(" failed, no connection available").toString());
            finishTaskWithResult(task, Result.NO_CONNECTION);
            return;
        }

        Object outcome = null;

        // task types index taskTypeNames
        switch (task.getType()) {
        // Replays up to ten stored pending-change entries for the account while holding the sync
        // store lock; each entry starts with an action byte whose high nibble is a priority and
        // low nibble the kind of change.
        case 1: {
            Account account = (Account) task.getParam(1);
            SyncDataStore store = account.getDataStore();
            boolean noPending = task.getParam(2) == BoolValues.TRUE;
            int[][] syncStoreIds = new int[1][]; // receiver for found stores
            try {
                synchronized (SyncDataStore.lock) {
                    // A status 4 account puts the task on the retry list; the finally below then
                    // sees it there and does not queue it again.
                    if (account.accountStatus == 4) {
                        Log.error("[ST] No connection while trying to send Pending TXs. Adding to retriables");
                        scheduleRetry(task);
                        return;
                    }

                    Log.trace("[ST] Getting PENDING_TX_STORE data");
                    int fetchCount = 0;
                    ByteArrayInputStream bin = null;
                    DataInputStream in = null;
                    int storeId = 0;
                    // syncStoreIds is a one-slot holder that loadSortedItems fills with store ids,
                    // parallel to the returned data array.
                    byte[][] syncStoreData = SyncHandler.loadSortedItems(account, syncStoreIds);
                    // Only non-null entries count toward the limit of ten.
                    for (int i = 0; fetchCount < 10 && i < syncStoreIds[0].length; i++) {
                        try {
                            byte[] pendingData;
                            // A null entry is skipped by continue, which also skips the
                            // removeSyncItem call at the end of the loop body.
                            if ((pendingData = syncStoreData[i]) == null) {
                                continue;
                            }

                            fetchCount++;
                            bin = new ByteArrayInputStream(pendingData);
                            in = new DataInputStream(bin);
                            byte action = in.readByte();
                            // The arithmetic shift works on the signed byte: 0x12 gives priority 1
                            // and kind 2, while 0x82 gives priority -8, which is still non-zero.
                            byte actionPriority = (byte) (action >> 4);
                            storeId = syncStoreIds[0][i];
                            // A priority 0 entry enables processing for all later entries; a
                            // non-zero priority reached while it is disabled ends the branch,
                            // leaving that entry and the rest stored and noPending false, so the
                            // task is not queued again.
                            if (actionPriority == 0) { // first LP
                                Log.trace("[ST] Start to process LP action");
                                noPending = true;
                            } else if (!noPending) { // not pending LP
                                syncStoreData = null;
                                return;
                            }

                            // Kinds 0, 1 and 2 are delete, add and update; any other kind does
                            // nothing here, but the entry is still removed below.
                            switch (action & 15) {
                            case 0: { // Delete Pending
                                Log.trace("[ST] Delete pend");
                                PendingChange changeKey = (PendingChange) DataSerializer.readObject(in);
                                store.deliverItem(changeKey);
                                ItemIdentifier data;
                                data = (ItemIdentifier) changeKey.getContent();

                                short contentId = data.getContentType();
                                // Content type 256 carries the change kind in an IntWrapper; for
                                // every other type null is passed to deleteItem.
                                IntWrapper r = (contentId == 256) ? new IntWrapper(changeKey.getKind()) : null;

                                SyncMapStore mapStore = store.getDataStore((int) contentId);
                                if (mapStore != null) {
                                    mapStore.deleteItem(r, data);
                                    mapStore.deleteMapItem(changeKey.getIndex());
                                }

                                break;
                            }

                            case 1: { // Add Pending
                                Log.trace("[ST] Add pend");
                                Object added = DataSerializer.readObject(in);
                                Log.trace(new StringBuffer().append(" *** ").append(added).toString());
                                // A Record means the older layout; an Integer marks the newer one,
                                // where a wrapper, an item identifier and a content-specific key
                                // follow in the stream, read in that order.
                                if (!(added instanceof Record)) {
                                    if (added instanceof Integer) { // new format with kind
                                        Log.trace("[ST] Calling new itemAdded");
                                        IntWrapper r2 = new IntWrapper();
                                        r2.readFrom(in);

                                        ItemIdentifier id2 = new ItemIdentifier();
                                        id2.readFrom(in);

                                        short contentId2 = id2.getContentType();
                                        Persistable cKey = null;
                                        // Only content types 256 and 257 have a key class; any
                                        // other leaves cKey null and is logged without notifying
                                        // the store.
                                        switch (contentId2) {
                                        case 256:
                                            cKey = new FlagUpdate();
                                            break;

                                        case 257:
                                            cKey = new CalendarId(-1L);
                                            break;
                                        }

                                        if (cKey != null) {
                                            cKey.readFrom(in);
                                            store.notifyItem(r2, id2, cKey);
                                        } else {
                                            Log.error(new StringBuffer().append("[ST] Failed to create changekey for content ").append(contentId2).toString());
                                        }
                                    } else {
                                        Log.error(new StringBuffer().append("[ST] Unrecognized data for adding in PENDING_TX_STORE: ").append(added.getClass().getName()).toString());
                                    }
                                } else { // old format w/o kind
                                    Log.trace("[ST] Calling old itemAdded");
                                    store.onItemChanged((Record) added);
                                }

                                break;
                            }

                            case 2: { // Update Pending
                                Log.trace("[ST] Update pend");
                                Persistable updateKey = null;
                                PendingChange pending;
                                // Nine bytes left after the action byte mean the older mail
                                // layout: two ints and one flag byte, 4 + 4 + 1 = 9.
                                if (in.available() == 9) { // old mail format
                                    int n2 = in.readInt();
                                    int recId = in.readInt();
                                    boolean deleted = in.readByte() > 0;
                                    MailHeader tempKey = new MailHeader((short) recId);
                                    tempKey.requestId = (short) n2;
                                    tempKey.deleted = deleted;
                                    updateKey = new FlagUpdate();
                                    pending = ((MailDataStore) store.getDataStore(256)).getSyncItem(tempKey);
                                } else { // new standard format
                                    short contentType = in.readShort();
                                    pending = (PendingChange) DataSerializer.readObject(in);
                                    switch (contentType) {
                                    case 256:
                                        updateKey = new FlagUpdate();
                                        break;

                                    case 257:
                                        updateKey = new CalendarId(-1L);
                                        break;
                                    }

                                    if (updateKey != null) {
                                        updateKey.readFrom(in);
                                    }
                                }

                                store.itemChanged(pending, updateKey);
                                break;
                            }
                            }

                            DateUtil.closeInput(in);
                            DateUtil.closeInput(bin);
                            // Yields between entries so other threads can run during a long
                            // replay.
                            Thread.yield();
                        } catch (Exception e) {
                            Log.exception("[ST] PENDING_TX_STORE, marking offending entry for deletion", e);
                        }
                        // Runs after both the normal path and a caught exception, so an entry that
                        // throws while being parsed is removed as well.
                        SyncHandler.removeSyncItem(account, storeId);
                    }
                }
            } finally {
                // When processing was enabled and the task is not waiting for retry, enqueue
                // resets it to status 0; because the task is still in the queue, no second copy is
                // inserted.
                if (!isInRetryQueue(task) && noPending) {
                    enqueue(task);
                }
            }
        }
        break;

        case 3: {
            Account account;
            IntObjectMap handlers;
            int handlersCount;
            // Proceeds only for a non-null account that has at least one data store; otherwise the
            // branch does nothing and run then completes the task.
            if ((account = (Account) task.getParam(1)) != null && (handlers = account.getDataStores()) != null && (handlersCount = handlers.size()) > 0) {
                // A status 4 account holds the task in its syncRequest field at status 2, and the
                // UI is asked to refresh and show the account.
                if (account.accountStatus == 4) {
                    setTaskStatus(task, 2);
                    account.syncRequest = task;
                    UiBridge.notifyRefresh(new int[]{256, 128});
                    UiBridge.notifyAccount(account);
                    return;
                }

                // done becomes true once any handler returns a non-retryable result; endUse is
                // then skipped in the finally and the branch returns early.
                boolean done = false;
                AccountRegistry.beginUse(account);
                try {
                    for (int i = 0; i < handlersCount; i++) {
                        Log.debug(new StringBuffer().append("[ST] Checking updates for account ").append(account.accountName).toString());
                        Result rc = Result.UNKNOWN;
                        ContentSyncHandler ha = null;
                        try {
                            rc = (ha = (ContentSyncHandler) handlers.valueAt(i)).handleRequest();
                        } catch (Exception ex) {
                            Log.exception(new StringBuffer().append("[ST] Exception checking updates for account: ").append(account.accountName).append(", handler content id: ").append(ha.getHandler().getContentId().getValue()).toString(), ex);
                        }

                        // A retryable result only triggers a UI refresh, and the loop goes on to
                        // the next handler.
                        if (Result.isRetryable(rc)) {
                            UiBridge.notifyRefresh(new int[]{128});
                        } else {
                            done = true;
                        }
                    }
                } finally {
                    if (!done) {
                        AccountRegistry.endUse(account);
                    }
                }

                if (done) {
                    return;
                }
            }
        }
        break;

        case 6: {
            Account account;
            // A status 4 account gets an authentication message and nothing is sent. Otherwise the
            // handler in param 2 selects the content entry, whose sendPending outcome picks the
            // success or failure callback, and the data store then submits its pending items.
            if ((account = (Account) task.getParam(1)).accountStatus == 4) {
                UiBridge.notifyMessage(0x0800, StringUtils.format(Strings.AUTHENTICATION_ERROR_FORMAT, new String[]{account.accountName}));
                return;
            } else {
                ResponseHandler handler;
                ContentSyncHandler serviceHandler;
                if ((serviceHandler = account.getEntry((handler = (ResponseHandler) task.getParam(2)).getContentId().getValue())).sendPending(true)) {
                    handler.handleSuccess(account.accountId);
                } else {
                    handler.handleFailure();
                }
                account.getDataStore().submitPending(false);
            }
        }
        break;

        case 8: {
            // Status 2 is set before the account check, so both paths leave the task waiting; a
            // status 4 account keeps it in syncRequest instead of sending.
            setTaskStatus(task, 2);
            Account account = (Account) task.getParam(1);
            if (account.accountStatus == 4) {
                account.syncRequest = task;
                UiBridge.notifyAccount(account);
                return;
            } else {
                String profile = (String) task.getParam(2);
                IntObjectMap settings = new IntObjectMap();
                settings.put(1056769, new Integer(0));
                settings.put(1056772, new Integer(0));
                settings.put(1056773, new Integer(0));

                IntObjectMap profileMap = new IntObjectMap();
                profileMap.put(1056869, profile);
                profileMap.put(1056870, settings);
                profileMap.put(1056871, new Integer(25));
                profileMap.put(1056873, BoolValues.TRUE);
                profileMap.put(1056872, new Integer(0));

                // The server URL is included only when it is non-empty and the account is dirty.
                if (account.serverUrl.length() != 0 && account.dirty) {
                    profileMap.put(1052679, account.serverUrl);
                } else if (profileMap.containsKey(1052679)) {
                    profileMap.remove(1052679);
                }

                // Passing this scheduler as listener and the task id as token routes the send
                // result to onAction, onActionCode or onCancel, which look the task up by that
                // token.
                connection.sendRequest(
                        (byte) account.accountId,
                        account.address,
                        (short) 261,
                        (short) 0,
                        profileMap,
                        instance,
                        task.getTaskId());
            }
        }
        break;

        case 9:
            // The task waits for the connectors reply, which is matched by the task id passed
            // along.
            setTaskStatus(task, 2);
            CoreClient.getRequestQueue().requestConnectors((byte) 0, task.getTaskId(), null, null, true);
            break;

        case 10:
            setTaskStatus(task, 2);
            // An Account param logs in with the account's fields, passing empty user name and
            // domain as null; otherwise param 1 is a map giving the node id from keys 16, 17 and
            // 30 and the id byte from key 54.
            if (task.getParam(1) instanceof Account) {
                Account loggingInA = (Account) task.getParam(1);
                CoreClient.getRequestQueue().login(
                        (byte) loggingInA.accountId,
                        task.getTaskId(),
                        loggingInA.address,
                        loggingInA.host,
                        (short) loggingInA.port,
                        loggingInA.displayName,
                        loggingInA.serverUrl,
                        DateUtil.isEmpty(loggingInA.userName) ? null : loggingInA.userName,
                        loggingInA.deliveryIndex,
                        DateUtil.isEmpty(loggingInA.domain) ? null : loggingInA.domain,
                        null,
                        null,
                        loggingInA.maxRetries,
                        loggingInA.autoSync);
            } else {
                IntObjectMap mnsValues;
                mnsValues = task.getParamTable(1);
                Log.debug(new StringBuffer().append("[ST] Sending login:").append(describeParams(mnsValues)).toString());
                int contentId = mnsValues.getInt(16, -1);
                int resourceId = mnsValues.getInt(17, -1);
                byte type = mnsValues.getByte(30, (byte) 0);

                NodeId nodeId = new NodeId(contentId, resourceId, type);

                CoreClient.getRequestQueue().loginWithParams(
                        (byte) mnsValues.getInt(54, 0),
                        task.getTaskId(),
                        nodeId,
                        mnsValues);
            }
            break;

        case 11: {
            Account account = (Account) task.getParam(1);
            CacheIterator batch;
            // A pending contact batch is added to store 258 and the branch returns; otherwise, if
            // setting 4 of service 258 is true, it is switched to false and saved.
            if ((batch = CoreClient.getInstance().getContactSource().getBatch()).hasItems()) {
                ((SdContactStore) account.getDataStore().getDataStore(258)).addNewContacts(batch, true);
                return;
            }
            if (((Boolean) account.getServiceHandler().getValue((short) 258, 0, 4)).booleanValue()) {
                SettingValue setting = new SettingValue((short) 258, 0, 4, BoolValues.FALSE);
                account.getServiceHandler().putSetting(setting, true);
                account.getServiceHandler().save();
                return;
            }
        }
        break;

        case 12: {
            Account account = (Account) task.getParam(1);
            short contentId = ((Short) task.getParam(2)).shortValue();
            Vector idVector = (Vector) task.getParam(3);
            account.getDataStore().getDataStore((int) contentId).deleteMails(idVector);
        }
        break;

        case 13: {
            Log.trace("[ST] send logout request");
            Account account3 = (Account) task.getParam(1);
            task.setResult(CoreClient.getRequestQueue().logout((byte) account3.accountId, null, task.getTaskId(), account3.address));
        }
        break;

        // Does nothing; run then completes the task.
        case 16:
            return;

        case 17: {
            // Without a connection the task goes on the retry list instead of dispatching; each
            // element of param 1 must be a Mediator or a MessageQueue, and anything else is
            // logged.
            if (success) {

                Enumeration e = ((Vector) task.getParam(1)).elements();
                while (e.hasMoreElements()) {
                    Object handler = e.nextElement();
                    if (handler instanceof Mediator) {
                        ((Mediator) handler).dispatch();
                    } else if (handler instanceof MessageQueue) {
                        ((MessageQueue) handler).flush();
                    } else {
                        Log.error(new StringBuffer().append("[ST] Unidentified mediator type ").append(handler).toString());
                    }
                }
            } else {
                scheduleRetry(task);
            }
        }
        break;

        case 18: {
            String resourceName = task.getParamString(1);
            ObjectList contentTypes = new ObjectList(1);
            contentTypes.add(task.getParam(2));
            ResourceHandler handler = (ResourceHandler) task.getParam(3);
            Log.trace("[ST] Running Resource task");
            // The resource handler in param 3 sends the request tagged with the task id, so the
            // reply can find this waiting task.
            setTaskStatus(task, 2);
            Log.debug(new StringBuffer().append("[ST] Sending resource info request for ").append(resourceName).append(" contentTypes:").append(contentTypes).append(" brand identifier:").append(Strings.BRAND_ID).toString());
            handler.requestResourceInfo(task.getTaskId(), resourceName, Strings.BRAND_ID, Locales.getNativeLocale(), contentTypes);
        }
        break;

        case 19:
            performUpgradeCheck(task);
            break;

        case 20: {
            Account account = (Account) task.getParam(-1);
            Log.debug(new StringBuffer().append("[ST] Full refresh running for ").append(account.accountName).toString());
            int ids[] = account.getDataStores().getKeys();
            // Resets and restarts sync for every content store of the account, then clears the
            // last sync time.
            for (int i = 0; i < ids.length; i++) {
                ContentSyncHandler entry = account.getEntry(ids[i]);
                entry.reset();
                entry.startSync();
            }
            account.lastSyncTime = 0L;
        }
        break;

        case 21: {
            Account account;
            // With an account the request is addressed to it; without one it goes out with id 0
            // and no address. Neither path sets status 2, so run completes the task once the
            // request has been handed over.
            if ((account = (Account) task.getParam(1)) != null) {
                CoreClient.getRequestQueue().updateProfile((byte) account.accountId, this, task.getTaskId(), account.address, CoreClient.getProfileStore().getProfile());
                return;
            }
            CoreClient.getRequestQueue().updateProfile((byte) 0, this, task.getTaskId(), null, CoreClient.getProfileStore().getProfile());
        }
        break;

        case 22: {
            setTaskStatus(task, 2);
            IntObjectMap params = task.getParamTable(1);
            int contentId = params.getInt(16, -1);
            int resourceId = params.getInt(17, -1);
            NodeId nodeId = new NodeId(contentId, resourceId, (byte) 0);
            CoreClient.getRequestQueue().registerEndpoint((byte) params.getInt(54, 0), task.getTaskId(), nodeId);
        }
        break;

        case 23: {
            IntObjectMap searchData = task.getParamTable(1);
            setTaskStatus(task, 2);
            CoreClient.getRequestQueue().lookupService(
                    (byte) searchData.getInt(54, 0),
                    task.getTaskId(),
                    searchData.getShort(10, (short) 1),
                    searchData.getText(22));
        }
        break;

        case 24: {
            IntObjectMap params = task.getParamTable(1);
            setTaskStatus(task, 2);
            CoreClient.getRequestQueue().addIspServer((byte) params.getInt(54, 0), task.getTaskId(), params);
        }
        break;

        case 25:
            // Here status 2 is set after the request call rather than before it.
            CoreClient.getRequestQueue().sendMarketingMail((byte) 0, task.getTaskId(), task.getParamString(1));
            setTaskStatus(task, 2);
            break;

        case 26: {
            setTaskStatus(task, 2);
            IntObjectMap ispData = task.getParamTable(1);
            CoreClient.getRequestQueue().validateUrl((byte) 0, task.getTaskId(), ispData.getText(24));
        }
        break;

        case 27:
            ((ChunkTransfer) task.getParam(8)).download(
                    task.getInt(4, 0), task.getInt(5, 32768));
            // Status 3 is kept when the task was cancelled during the transfer call, so the cancel
            // is not overwritten by the waiting state.
            if (task.getStatus() != 3) {
                setTaskStatus(task, 2);
            }
            break;

        case 28:
            ((ChunkTransfer) task.getParam(8)).upload(task.getInt(4, 0),
                    task.getInt(5, 32768),
                    (InputStream) task.getParam(6),
                    task.getInt(11, 0));
            if (task.getStatus() != 3) {
                setTaskStatus(task, 2);
            }
            break;

        case 29:
            // A cancelled task is skipped entirely. A status 4 account parks it in syncRequest;
            // without a connection nothing is downloaded and run completes it; a failed download
            // returns with the status unchanged.
            if (task.getStatus() != 3) {
                Account account = (Account) task.getParam(1);
                if (account.accountStatus == 4) {
                    account.syncRequest = task;
                    setTaskStatus(task, 2);
                    UiBridge.notifyRefresh(new int[]{256});
                    UiBridge.notifyAccount(account);
                    return;
                } else {
                    Log.trace("[ST] Downloading mail body");
                    if (success) {
                        Result result = ChunkTransfer.downloadBody(task);
                        // A successful download leaves the task at status 2, unless it was
                        // cancelled meanwhile.
                        if (Result.isSuccess(result)) {
                            if (task.getStatus() != 3) {
                                setTaskStatus(task, 2);
                            }
                            break;
                        } else {
                            Log.info(new StringBuffer().append("[ST] Mail chunk download failed, result; ").append(result).toString());
                            return;
                        }
                    }
                }
            }
            break;

        case 31: {
            byte serviceId = ((Byte) task.getParam(1)).byteValue();
            NodeId recipient = (NodeId) task.getParam(2);
            // Sends a status request with this scheduler as listener and the task id as token;
            // this branch does not set status 2.
            connection.sendStatusRequest(serviceId, recipient, this, task.getTaskId(), true, false, false);
        }
        break;

        case 32: {
            MsisdnValidator validator;
            if ((validator = (MsisdnValidator) task.getParam(2)) != null) {
                validator.validate(task);
            }
        }
        break;

        case 33: {
            Runnable runnable = (Runnable) task.getParam(1);
            String runnableName = (String) task.getParam(2);
            if (runnable != null) {
                Log.debug(new StringBuffer().append("[ST] Executing runnable: ").append(runnableName).toString());
                // Exceptions from the runnable are caught and logged here, so run still completes
                // the task with OK.
                try {
                    runnable.run();
                } catch (Exception ex) {
                    Log.exception(new StringBuffer().append("[ST] Error in ").append(runnableName).toString(), ex);
                }
            } else {
                Log.error(new StringBuffer().append("[ST] EXECUTE_RUNNABLE '").append(runnableName).append("' has null runnable:").toString());
            }
        }
        break;

        case 34: {
            IntObjectMap accounts = CoreClient.getDatabase().getAccounts(false);
            // Walks the accounts from last to first; each gets its service handler cleared,
            // flagged and applied, and a new refresh task queued.
            for (int i = accounts.size() - 1; i >= 0; i--) {
                Account account = (Account) accounts.valueAt(i);
                account.serviceHandler.clear();
                account.serviceHandler.setFlags(true, false, false);
                account.serviceHandler.apply();
                submitAccountRefresh(account, (ChangeListener) null);
            }
        }
        break;

        case 35: {
            // Reads the account and service number back from params -1 and -2, as set by
            // submitServiceLink.
            Account account = (Account) task.getParam(-1);
            short serviceNumber = ((Short) task.getParam(-2)).shortValue();
            Log.debug(new StringBuffer().append("[ST] Disabling ").append(serviceNumber).append(" service for ").append(account.accountName).toString());
            account.deactivateService(serviceNumber, true);
        }
        break;

        case 36: {
            // The task waits for the key renewal reply, which is matched by the task id.
            setTaskStatus(task, 2);
            Account loggingInB = (Account) task.getParam(1);
            CoreClient.getRequestQueue().renewEncryptionKeys((byte) loggingInB.accountId, task.getTaskId(), loggingInB.address);
        }
        break;

        default: {
            // A type at or beyond the table's length is logged as UNKNOWN followed by its number.
            String name = task.getType() < taskTypeNames.length
                    ? taskTypeNames[task.getType()]
                    : new StringBuffer().append("UNKNOWN(").append(task.getType()).append(")").toString();
            Log.error(new StringBuffer().append("[ST] Unhandled task: ").append(name).toString());
        }
        }
    }

    /**
     * Returns the text of the object returned by copy, with key 15 removed from it before
     * printing.
     */
    private static String describeParams(IntObjectMap params) { // debug function
        IntObjectMap x = (IntObjectMap) params.copy();
        x.remove(15);
        return x.toString();
    }

    /**
     * Same as finishTaskWithResult.
     */
    public static void finishTask(Task task, Result result) { finishTaskWithResult(task, result); }

    /**
     * Does nothing when the task is already done, so a later second outcome, such as a timeout
     * after the reply, cannot overwrite the first.
     */
    public static void finishTaskWithResult(Task task, Result result) {
        if (isAlreadyDone(task)) {
            return;
        }
        task.setResult(result);
        completeTask(task);
    }

    /**
     * Uses the same already-done guard, but stores the error instead of a result before
     * completing.
     */
    public static void finishTaskWithError(Task task, ServiceException error) {
        if (isAlreadyDone(task)) {
            return;
        }

        task.setError(error);
        completeTask(task);
    }

    /**
     * Uses the stored result when there is one; otherwise it derives one from the error, and an
     * error whose result is OK but whose code is not NONE becomes UNKNOWN. Example: result OK with
     * CODE_104 gives UNKNOWN. With neither a result nor an error it throws
     * IllegalArgumentException before the status changes.
     */
    private static void completeTask(Task task) {
        Result result = task.getResult();
        if (result == null) {
            ServiceException ex;
            if ((ex = task.getError()) != null) {
                result = ex.result;
                if (Result.OK.equals(result)) {
                    if (!ResultCode.NONE.equals(ex.code)) {
                        result = Result.UNKNOWN;
                    }
                }
            }

            if (result == null) {
                Log.fatal("[Scheduler] doDone: result is UNEXPECTEDLY null");
                throw new IllegalArgumentException("[Scheduler] doDone: result is UNEXPECTEDLY null");
            }
        }
        // Done is set before the listener runs, so a listener that looks the task up sees it
        // finished and any repeated finish call is ignored.
        setTaskStatus(task, 4);
        Log.debug(new StringBuffer().append("[Scheduler] doDone ").append(task).toString());
        task.notifyListener(result);
    }

    private static boolean isAlreadyDone(Task task) {
        if (task.getStatus() == 4) {
            Log.debug(new StringBuffer().append("[Scheduler] doDone: task is already done! ").append(task).toString());
            return true;
        }
        return false;
    }

    /**
     * Registers the mail handler for service 7 on the session, then sends a service 7 request
     * carrying two version maps of four numbers each, the version string with the locale appended,
     * the brand id, the locale and the flag from param 1.
     */
    private static void performUpgradeCheck(Task task) {
        ResourceHandler handler = CoreClient.getMailHandler();
        instance.connection.registerHandler((byte) 0, (short) 7, handler);
        IntObjectMap provData = new IntObjectMap();
        IntObjectMap palmData = new IntObjectMap();
        palmData.put(0, new Integer(Strings.CLIENT_MAJOR));
        palmData.put(1, new Integer(Strings.CLIENT_MINOR));
        palmData.put(2, new Integer(Strings.CLIENT_REVISION));
        palmData.put(3, new Integer(Strings.BUILD_NUMBER));
        IntObjectMap twinData = new IntObjectMap();
        twinData.put(0, new Integer(Strings.PROTOCOL_MAJOR));
        twinData.put(1, new Integer(Strings.PROTOCOL_MINOR));
        twinData.put(2, new Integer(Strings.PROTOCOL_REVISION));
        twinData.put(3, new Integer(Strings.BUILD_NUMBER));
        provData.put(1, palmData);
        provData.put(2, twinData);
        provData.put(3, new StringBuffer().append(Config.VERSION).append("-").append(Locales.getNativeLocale()).toString());
        provData.put(4, Strings.BRAND_ID);
        provData.put(5, Locales.getNativeLocale());
        // Param 1 defaults to true when it is absent.
        provData.put(6, task.getBoolean(1, true) ? BoolValues.TRUE : BoolValues.FALSE);
        // Status 2 is set before sending, so the task waits for the reply that is routed to it by
        // task id.
        setTaskStatus(task, 2);
        instance.connection.sendRequest(
                (byte) 0,
                handler.header,
                (short) 7,
                (short) 1,
                provData,
                instance,
                task.getTaskId());
    }

    /**
     * Boxes the id so findTaskByToken can compare it with the task ids by equals.
     */
    public static Task getTaskById(int id) {
        return instance.findTaskByToken(new Integer(id));
    }

    /**
     * Called when a send fails. Error code 25 on a type 8 task parks the task in syncRequest of
     * the account whose id is the recipient's high part, without finishing it; any other failure
     * finishes the task with CODE_104. A null or unknown token is ignored.
     */
    public final void onActionCode(NodeId receipent, Object token, byte errorCode) {
        Log.error(new StringBuffer().append("Send Failed ").append(receipent).toString());
        if (token != null) {
            final Task task;
            if ((task = instance.findTaskByToken(token)) != null) {
                if (errorCode == 25) {
                    final Task failedTask = task;
                    boolean isTroubleTask;
                    switch (failedTask.getType()) {
                    case 8:
                        isTroubleTask = true;
                        break;

                    default:
                        isTroubleTask = false;
                        break;
                    }

                    if (isTroubleTask) {
                        Account botched = CoreClient.getDatabase().getAccount(receipent.getHigh());
                        botched.syncRequest = task;
                        return;
                    }
                }
                finishTaskWithError(task, new ServiceException(ResultCode.CODE_104));
            }
        }
    }

    /**
     * On a timeout the matching task, if still queued, finishes with CODE_105; a task that is
     * already done keeps its earlier outcome.
     */
    public final void onCancel(NodeId targetAddress, Object token) {
        Log.error("Send TimeOut");
        if (token != null) {
            Task task = instance.findTaskByToken(token);
            if (task != null) {
                finishTaskWithError(task, new ServiceException(ResultCode.CODE_105));
            }
        }
    }

    /**
     * A successful send is only logged; the task stays waiting for its reply.
     */
    public final void onAction(NodeId source, Object token) {
        Task task = findTaskByToken(token);
        Log.trace(new StringBuffer().append("Send Succeeded ").append(task).toString());
    }

    // ---------------------------

    public static void submitSettingDisplay(byte serviceId, NodeId userId) {
        // Type 31 sends a status request for this service and user; checkpoint 1 connects without
        // reconnect.
        final Task task = new Task(31);
        task.setParam(1, new Byte(serviceId));
        task.setParam(2, userId);
        task.setCheckpoint(1);
        instance.enqueueWithPriority(task, 0);
    }

    /**
     * Delivers an asynchronous reply by storing the outcome in param 10007, at or above 10000 and
     * so never compared by matchesQueuedTask. It then finishes with the error when one is given,
     * or with OK. A token with no queued task is logged and dropped.
     */
    public static void deliverCallback(Object token, ServiceException err, Object outcome) {
        final Task task;
        if ((task = instance.findTaskByToken(token)) == null) {
            Log.error(new StringBuffer().append("Could not find task t#").append(token).append(" and cannot deliver callback or Done with result:").append(outcome).toString());
            return;
        }
        task.setParam(10007, outcome);
        if (err != null) {
            finishTaskWithError(task, err);
        } else {
            finishTaskWithResult(task, Result.OK);
        }
    }

    /**
     * Read without the queue lock; the count includes tasks that are done but not yet removed.
     */
    public final int getTaskCount() {
        return tasks.size();
    }

    /**
     * Matches tasks of any status, including finished ones still in the queue.
     */
    public final boolean hasTaskOfType(int type) {
        synchronized (tasks) {
            for (Enumeration e = tasks.elements(); e.hasMoreElements();) {
                if (((Task) e.nextElement()).getType() == type) {
                    return true;
                }
            }
            return false;
        }
    }

    static {
        // Index 0 is a placeholder; the default branch of executeTask looks entries up by task
        // type number.
        taskTypeNames = new String[]{"Invalid Task Type!?!?", "SUBMIT_PENDING_TRANSACTION",
                "RESOURCE_INFO_REQUEST", "CHECK_EMAIL", "CALENDAR_PRUNE_OLD_ITEMS",
                "CALENDER_UPDATE_WINDOW", "SYNC_SEND_PENDING_CHANGES", "ATTACHMENT",
                "CONTACT_SEARCH", "GET_AVAILABLE_CONNECTORS", "LOGIN", "CONTACT_SEND_ALL",
                "BATCH_DELETE", "LOGOUT", "PENDING_FAILURE", "TIMEOUT", "ACCOUNT_PROVISIONED",
                "SETTING_SYNC", "RESOURCE", "CHECK_FOR_UPGRADE", "REFRESH_DATA",
                "SEND_UPDATE_PROFILE", "REGISTER_ENDPOINT", "LOOKUP_SERVICE",
                "ADD_ISP_SERVER", "SEND_MARKETING_MAIL", "VALIDATE_URL", "ATTACHMENT_DOWNLOAD",
                "ATTACHMENT_UPLOAD", "DOWNLOAD_MAIL_BODY", "SETTING_DISPLAY", "PING_ENDPOINT",
                "VALIDATE_MSISDN", "EXECUTE_RUNNABLE", "HANDLE_UPGRADE", "DISABLE_CONTENT_SERVICE",
                "RENEW_ENCRYPTION_KEYS"};
    }
}
