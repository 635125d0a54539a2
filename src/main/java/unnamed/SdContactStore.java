package unnamed;

public final class SdContactStore extends SyncMapStore {

    SdContactStore(SyncDataStore syncDataStore) {
        super(syncDataStore, 0x102);
    }

    public final Result addItem(FixedTypeMessage uid, Record content, Value[] itemIds, Persistable[] contexts) {
        Log.debug(new StringBuffer().append("SDContactStore.addItem:").append(content).append(" , ").append(itemIds).append(" , ").append(contexts).append(",").append(uid).toString());
        // Adds an item to the datastore.
        //  inputs:
        //    content -         the content of the item as a PDA specific Record
        //  outputs:
        //    itemIds -         the datastore specific itemId for the item.
        //    contexts  -       the context.
        //  return: Result
        Result r;

        Contact2 contact = new Contact2(content);
        r = CoreClient.getInstance().getContactManager().addContact(contact);
        if (Result.isSuccess(r)) {
            // get the datastore ID so we can return it
            String nativeId = (String)contact.get2(4098);
            itemIds[0] = new ItemIdentifier(nativeId, getStoredCount(), (short)258);

            CoreClient.getInstance().getContactManager();
            long repCo = ContactSelection.computeRepCo(contact);

            contexts[0] = new ContactIdentity(repCo);
        }

        return r;
    }

    public final Result deleteItem(FixedTypeMessage uid, Value itemId) {
        Log.debug(new StringBuffer().append("SDContactStore.deleteItem:").append(uid).append(" , ").append(itemId).toString());
        // Deletes an item from the datastore.
        //  inputs:
        //    itemId -          the datastore specific itemId for the item.
        //  return: Result

        String nativeId = ((ItemIdentifier)itemId).nativeId.toString();
        try {
            Contact2 c = CoreClient.getInstance().getContactManager().getLocalContact(nativeId);
            if (c != null) {
                // delete the object
                CoreClient.getInstance().getContactManager().removeContact(nativeId);
            }
            return Result.SUCCESS;

        } catch (Exception e) {
            Log.error(new StringBuffer().append("PIM ERROR on deleteItem. ").append(e).toString());
            return Result.ERROR;
        } 
    }

    public final Result getItem(FixedTypeMessage uid, Value itemId, Record[] content) {
        Log.debug(new StringBuffer().append("SDContactStore.getItem:").append(itemId).append(" , ").append(content).append(",").append(uid).toString());
        // Gets an item from the datastore.
        //  inputs:
        //    itemId -          the datastore specific itemId for the item.
        //  outputs:
        //    content -         the content of the item as a PDA specific Record
        //  return: Result
        String nativeId = ((ItemIdentifier)itemId).nativeId.toString();
        try {
            content[0] = CoreClient.getInstance().getContactManager().getLocalContact(nativeId);
        } catch (RuntimeException x) {
            Log.trace("SDContactStore.getItem()",x);
                throw x;
        }
        if (content[0] != null) {
            return Result.SUCCESS;
        } else {
            return Result.ERROR;
        }
    }

    public final boolean itemDataDeliveryNotification(FixedTypeMessage uid, Value itemId, ChangeItem item, Result result) {
        Log.debug(new StringBuffer().append("SDContactStore.itemDataDeliveryNotification:").append(itemId).append(" , ").append(item).append(",").append(uid).append(",").append(result).toString());

        Contact2 c;

        // return true to remove the item from the staging table
        // return false to keep it
        if (result != null && result.equals(Result.LIMIT_REACHED)) {
            // we reached a limit at the other endpoint
            // for now, just assume contact limit
            Log.warn("itemDataDelivNotif: Contact limit reached at other endpoint");
            Account account = CoreClient.getDatabase().getAccount(idBase);
            if (account.isServiceActive((short)258)) {
                UiBridge.showMessage(4096, StringUtils.format(Strings.CONTACT_LIMIT_REACHED, new String[]{account.accountName}));
                account.getDataStore().resetSyncLog((short)258);
                account.deactivateService((short)258, true);
            }
            return true;
        } else if (result != null && Result.isFailure(result)) {
            // did not deliver 
            // ask for resend
            Log.info("Should be resent");
            return false;
        }
        // item should be there
        String nativeId = ((ItemIdentifier)itemId).nativeId.toString();
        c = CoreClient.getInstance().getContactManager().getLocalContact(nativeId);
        if (c != null) {
            return true;
        } 
        return false;
    }

    public final void packageDataDeliveryNotification(short method, Object key, Result result) {
        Log.debug(new StringBuffer().append("SDContactStore.packageDataDeliveryNotification:").append(method).append(" , ").append(key).append(",").append(result).toString());
    }

    public final Result resetData() {
        Log.debug("SDContactStore.resetData:");
        return Result.SUCCESS;
    }

    public final Result updateItem(FixedTypeMessage uid, Value itemId, Record content, Value[] itemIds, Persistable[] contexts) {
        Log.debug(new StringBuffer().append("SDContactStore.updateItem:").append(uid).append(" , ").append(itemId).append(",").append(content).toString());

        // Updates an item in the datastore.
        //  inputs:
        //    itemId -          the datastore specific itemId for the item.
        //    content -         the content of the item as a PDA specific Record
        //  outputs:
        //    itemIds -         the new datastore specific itemId for the item.
        //    contexts  -       the context.
        //  return: Result
        //
        // since there is nothing to update for a contact yet (or event), just delete and re-add

        String nativeId = ((ItemIdentifier)itemId).nativeId.toString();
        try {
        Contact2 c = CoreClient.getInstance().getContactManager().getLocalContact(nativeId);
            if (c != null) {
                Log.info(new StringBuffer().append("SDContactStore.updateItem - removing and re-adding! ").append(nativeId).toString());
                CoreClient.getInstance().getContactManager().removeContact(nativeId);

                Contact2 contact = new Contact2(content);
                Result r = CoreClient.getInstance().getContactManager().addContact(contact);
                if (!Result.isSuccess(r)) {
                    Log.error(new StringBuffer().append("PIM ERROR on updateItem re-add. ").append(r).toString());
                    return r;
                }
                // get the datastore ID so we can return it
                nativeId = (String)contact.get2(4098);
                itemIds[0] = new ItemIdentifier(nativeId, ((ItemIdentifier)itemId).syncMapId, (short)258);

                long repCo = ContactSelection.computeRepCo(contact);

                contexts[0] = new ContactIdentity(repCo);
            }
            return Result.SUCCESS;
        } catch (Exception e) {
            Log.error(new StringBuffer().append("PIM ERROR on updateItem. ").append(e).toString());
            return Result.ERROR;
        }
    }
    
    final Result flushState() {
        return Result.SUCCESS; //not needed
    }

    public final void addNewContacts(CacheIterator newContacts, boolean restore) {
        // Adds every contact to the sync map
        while (newContacts.hasNext()) {
            Contact2 c = (Contact2)newContacts.next();
            String nativeId = (String)c.get2(4098);
            boolean isRestore = restore;
            try {
                Log.trace("Calling Contacts item added");
                IntWrapper[] additionContext = new IntWrapper[1];
                Result r = newFolderId(0, additionContext);
                if (Result.isSuccess(r)) {
                    ItemIdentifier ii = new ItemIdentifier(nativeId, getStoredCount(), (short)258);                          
                    ContactIdentity ci = new ContactIdentity(ContactSelection.computeRepCo(c));
                    storeContext.persistAdd(additionContext[0], ii, ci, isRestore);
                } else {
                    Log.warn("Unable to get FOLDER_NONE for new Contact");
                }
            } catch (Exception e) {
                Log.warn("updateNewContact",e);
            }
        }
    }

}
