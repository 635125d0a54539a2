/*
 * Serves one setting type: values are batched into a pending AccountServiceMessage, read through
 * the sender's cache with a handler fallback, or saved directly through handlers. Every key is a
 * Z7Setting built from typeId, the account id and the context id. setSender must be called before
 * flush or lookup, which call through it.
 */
package unnamed;

public final class MessageQueue {

    private Mediator sender;
    private short typeId;
    protected ObjectList2 handlers;
    private AccountServiceMessage pending;

    protected MessageQueue(short typeId) {
        this.typeId = typeId;
        handlers = new ObjectList();
    }

    public final void setSender(Mediator sender) {
        this.sender = sender;
    }

    /**
     * Repeated calls for the same key overwrite the batched value through putQuaternary; flags are
     * 1 for sync and 0 otherwise.
     */
    public final Result queue(int accountId, int contextId, Object value, boolean sync) {
        if (pending == null) {
            pending = new AccountServiceMessage();
        }
        Z7Setting key = new Z7Setting(typeId, accountId, contextId);
        pending.putQuaternary(key, value, sync ? (short) 1 : (short) 0);
        return Result.OK;
    }

    /**
     * Returns UNHANDLED when nothing is batched; after a send the batch is dropped whatever the
     * result, so the next queue starts a new message.
     */
    public final Result flush() {
        Result result = Result.OK;
        if (pending == null) {
            result = Result.UNHANDLED;
        } else {
            Mediator output = sender;
            AccountServiceMessage snapshot = pending;
            result = ((Mediator) output).send(snapshot);
            pending = null;
        }
        return result;
    }

    public final Object lookup(int accountId, int contextId) {
        Z7Setting key = new Z7Setting(typeId, accountId, contextId);
        Object result = null;
        short[] expiryOut = new short[1];
        expiryOut[0] = 0;
        Mediator cache = sender;
        short[] expiry = expiryOut;
        Z7Setting pref = key;
        if ((result = (Object) ((Mediator) cache).find(pref, expiry)) == null) {
            result = (Object) resolve(accountId, contextId);
        }

        return result;
    }

    /**
     * Handlers are asked from the last added to the first and the loop stops at the first status
     * other than UNHANDLED; result stays null if no handler fills it.
     */
    public final Object resolve(int accountId, int contextId) {
        Z7Setting key = new Z7Setting(typeId, accountId, contextId);
        Object result[] = new Object[1];
        Result status = Result.UNHANDLED;
        short[] expiry = new short[1];
        expiry[0] = 0;

        for (int i = handlers.size(); --i >= 0 && status.equals(Result.UNHANDLED);) {    // highest pref first
            PropertyPage handler = (PropertyPage) handlers.get(i);
            status = handler.load(key, result, expiry);
        }

        return result[0];
    }

    /**
     * Same handler order as resolve; onSaved runs only for an OK save, and any result other than
     * UNHANDLED ends the loop.
     */
    public final Result dispatch(int accountId, int contextId, Object value, boolean sync) {
        Z7Setting key = new Z7Setting(typeId, accountId, contextId);
        Result result = Result.UNHANDLED;
        for (int i = handlers.size(); --i >= 0 && result.equals(Result.UNHANDLED);) {
            PropertyPage handler = (PropertyPage) handlers.get(i);
            result = handler.save(key, value, (short) 0);
            if (result.equals(Result.OK)) {
                handler.onSaved();
            }
        }
        return result;
    }

    public final void addHandler(PropertyPage h) {
        handlers.add(h);
    }

    public final Result enqueue(int accountId, int contextId, Object value, boolean sync) { return queue(accountId, contextId, value, sync); }
}
