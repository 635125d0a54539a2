package unnamed;

import java.io.InputStream;

public final class SyncHandler implements StreamHandler, BoolValues {
    private MessageConnection2 context;

    public SyncHandler(MessageConnection2 core) {
        super();
        this.context = core;
    }

    /**
     * Processes incoming sync data.
     */
    private Result processSync(Object targetObj, Source header,
                               short contentId, short requestType, InputStream payload,
                               int ioState) {
        {
            Account a;
            ContentSyncHandler accountSyncHandler;
            byte id;

            // Name of contentId for logging
            String contentName = MessageConnection2.contentIdToString(contentId);
            Log.info(new StringBuffer().append("SYNC received ").append(contentName)
                    .append(", commandId: ").append(requestType).append(
                            " from ").append(header.getSourceAddress()).append(" callType:").append(ioState).toString());

            id = header.getDestinationAddress().getLowByte();
            a = CoreClient.getDatabase().getAccount(id);

            if (a == null) {
                Log.error(new StringBuffer().append("SYNC FAILED, no account with account id: ")
                        .append(id).append(". Returning Z7_E_FAIL").toString());

                return Result.FAIL;
            }

            Log.debug(new StringBuffer().append("SYNC account ").append(
                    a.accountName).append(" got ").append(contentName)
                    .toString());

            accountSyncHandler = a.getEntry(contentId);

            if (accountSyncHandler == null) {
                Log.warn(new StringBuffer().append(
                        "SYNC FAILED, no accountSyncHandler for ").append(
                        contentName).append(". Returning Z7_E_FAIL").toString());

                return Result.FAIL;
            }

            if (AccountRegistry.beginSync(a)) {
                UiBridge.refresh();
            }

            try {
                accountSyncHandler.beginSyncTransaction2(1);
                try {
                    accountSyncHandler.receiveData(targetObj, payload, ioState);
                } finally {
                    accountSyncHandler
                            .endTransaction();
                }
            } catch (Exception e) {
                Log.warn(new StringBuffer().append(
                        "SYNC ERROR processing sync package for ").append(
                        a.accountName).toString(), e);
                e.printStackTrace();
                return Result.FAIL;
            } finally {

                AccountRegistry.endSync(a);
            }

            this.context.sendAckTo(id, header.getSourceAddress(),
                    targetObj);

            Log.debug(new StringBuffer()
                    .append(
                            "SYNC sync pkg processing STATUS_DONE for ")
                    .append(a.accountName).toString());

            TransactionLog changeLog = accountSyncHandler
                    .getChangeLog();

            if (changeLog != null) {
                changeLog.hasChangeState((short) 0,
                        1);
            }

            // get sync change state
            boolean hasChanges = (changeLog != null) ? changeLog
                    .hasChangeState((short) 0, 2)
                    : false;

            if (contentId == 256) {
                a.lastSyncTime = System.currentTimeMillis();
            }

            UiBridge
                    .refreshAreas
                            (new int[]{128});

            if (a.notifications) {
                UiBridge.notifyNewData(a, contentId);
            }

            a.setAccountStatus((byte) 3);
            a.setConnectionState((byte) 1);

            // do we still have changes to continue later
            if (ioState == 3 && !hasChanges) {
                a.getDataStore().submitPending(false);
            }

            System.gc(); // garbage collect after sync

            return Result.OK;
        }

    }

    public final Result handleRead(Object targetObj,
                                   Source transportHeader, short cid, short cmd,
                                   InputStream ios) {
        return processSync(targetObj, transportHeader, cid, cmd, ios,
                1);
    }

    public final Result handleWrite(Object targetObj,
                                    Source transportHeader, short cid, short cmd,
                                    InputStream ios) {
        return this.processSync(targetObj, transportHeader, cid, cmd, ios,
                2);
    }

    public final Result handleSync(Object targetObj,
                                   Source transportHeader, short cid, short cmd,
                                   InputStream ios) {
        int callType = 3;

        return processSync(targetObj, transportHeader, cid, cmd, ios,
                callType);
    }

    /**
     * Sends all pending changes.
     *
     * @param core
     * @param forceSync boolean indicating force sync was called
     */
    public static void forceSendAll(ChangeListener core, boolean forceSync) {
        if (Log.isEnabled()) {
            Log.trace("Call forceSendAllPendingAction");
        }

        SyncDataStore.cancelInactivityTimer();

        {
            TaskScheduler.submitAllAccounts(core, forceSync);
        }
    }

    /**
     * Remove an item identified by externalId
     * from the pending sync list
     */
    public static void removeSyncItem(Account a, int externalId) {
        Persistence.deleteRecord(6, a.accountId, externalId);
    }

    /**
     * Loads the pending items of an account, sorted by the command id
     * in the high nibble of their first byte. clusterHolder[0] receives
     * their record ids in the same order.
     */
    public static byte[][] loadSortedItems(Account a, int[][] clusterHolder) {
        Persistence submitList = Persistence.open(6,
                a.accountId);
        int items[] = submitList.getRecordIds();
        byte sorted[][] = new byte[items.length][];

        for (int i = 0; i < items.length; i++) {
            sorted[i] = submitList.getRecord(items[i]);
        }

        clusterHolder[0] = items;
        // sort based on commandId, then on the record id: the order they were queued in (the
        // record store may list its records in any order)
        int top = sorted.length;
        boolean swap = true;

        for (int a_x = top - 1; a_x >= 1 && swap == true; a_x--) {
            swap = false;

            for (int b_x = 0; b_x < a_x; b_x++) {
                if ((sorted[b_x] != null) && (sorted[b_x + 1] != null)
                        && ((sorted[b_x][0] >> 4) > (sorted[b_x + 1][0] >> 4)
                        || (sorted[b_x][0] >> 4) == (sorted[b_x + 1][0] >> 4) && items[b_x] > items[b_x + 1])) {
                    byte[] temp = sorted[b_x];

                    swap = true;
                    sorted[b_x] = sorted[b_x + 1];
                    sorted[b_x + 1] = temp;

                    int tmpclusterHolderInt = clusterHolder[0][b_x];

                    clusterHolder[0][b_x] = clusterHolder[0][b_x + 1];
                    clusterHolder[0][b_x + 1] = tmpclusterHolderInt;
                }
            }
        }

        return sorted;
    }

    public static void processPending(ChangeListener core, boolean forceSync) { forceSendAll(core, forceSync); }
}
