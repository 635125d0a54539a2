/*
 * Holds one pending change to an indexed item: its kind, a content value, attributes, a priority,
 * sequence and revision counters and a set of state flags. Records chain forward through next, and
 * root() walks that chain to its last record. getRootAttributes and the hasBit queries read from
 * that last record, and linkTo appends after it. Each setter ORs a bit into a private dirty mask
 * when its field changes. complete and completeRemaining trim the records after the head against
 * sequence and revision limits.
 */
package unnamed;

public final class PendingChange {
	private static final Log log = Log.getInstance();
	
    private int kind;
    private int index;
    private Value content;
    private short priority;
    private short sequence = 0;
    private short revision = 0;
    protected Persistable attributes;
    /**
     * Dirty bits used here: 0x01 content, 0x02 attributes, 0x04 kind, 0x10 sequence, 0x20
     * revision, 0x40 state flags; nothing in this class clears them.
     */
    private byte dirtyBits = 0;
    private short stateFlags;
    /**
     * Link to the following record; null marks the last record, which is the one root() returns.
     */
    private PendingChange next;
    
    /**
     * A fresh record starts with sequence, revision and state flags at zero and no link.
     */
    public PendingChange(int kind, int index, Value value, Persistable persistable, short priority) {
        this.kind = kind;
        this.index = index;
        this.content = value;
        this.attributes = persistable;
        this.priority = priority;
        this.sequence = 0;
        this.revision = 0;
        this.stateFlags = 0;
        this.next = null;
    }
	
    /**
     * Used only by copy(): every value field is reproduced, while next starts null and the dirty
     * mask starts at zero.
     */
    private PendingChange(int kind, int index, Value export, Persistable config, short priority, short sequence, short revision, short stateFlags) {
        this.kind = kind;
        this.index = index;
        this.content = export;
        this.attributes = config;
        this.priority = priority;
        this.sequence = sequence;
        this.revision = revision;
        this.stateFlags = stateFlags;
        this.next = null;
    }
    
    /**
     * The copy shares the content and attributes references with this record, stands outside any
     * chain, and must be cast back by the caller.
     */
    public final Object copy() {
        PendingChange copy;
        copy = new PendingChange(this.kind, this.index, this.content,
                attributes, this.priority, this.sequence, this.revision,
                this.stateFlags);
        return copy;
    }
    
    /**
     * Null-tolerant equality: the same reference or two nulls match, a single null does not, and
     * otherwise equals decides.
     */
    private static boolean sameValue(Object obj1, Object obj2) {
        if (obj1 == obj2)
            return true;
        if (obj1 == null || obj2 == null)
            return false;
        return obj1.equals(obj2);
    }
    
    /**
     * Compares every field except next and the dirty mask, so records in different chains can
     * still match.
     */
    public final boolean matches(PendingChange chg) {
        if (chg == null)
            return false;
        if (kind != chg.kind)
            return false;
        if (index != chg.index)
            return false;
        if (!sameValue(content, chg.content))
            return false;
        if (priority != chg.priority)
            return false;
        if (sequence != chg.sequence)
            return false;
        if (revision != chg.revision)
            return false;
        if (!sameValue(attributes, chg.attributes))
            return false;
        if (stateFlags != chg.stateFlags)
            return false;
        return true;
    }
    
    public final int getKind() {
        return kind;
    }

    public final void setKind(int kind) {
    	if (kind != this.kind) {
    		markDirty((byte) 0x04);
    	}
        this.kind = kind;
    }

    public final int getIndex() {
        return index;
    }

    public final Value getContent() {
        return content;
    }

    /**
     * Marks content dirty whenever the old content is non-null, or when the new value is non-null
     * and not isEqualTo the old one; the recursive call then pushes the value into every later
     * record of the chain.
     */
    public final void setContent(Value export) {
        if ((export != null && !export.isEqualTo(content))
                || content != null)
            markDirty((byte) 0x01);
        content = export;
        if (next != null)
            next.setContent(export);
        return;
    }

    public final short getPriority() {
        return priority;
    }

    /**
     * Pre-increments, so the first call on a fresh record returns 1; short arithmetic wraps from
     * 32767 to -32768.
     */
    public final short nextSequence() {
        markDirty((byte) 0x10);
        return ++sequence;
    }

    public final short getSequence() {
        return sequence;
    }

    public final void setSequence(short sequence) {
        if (sequence != this.sequence) {
            markDirty((byte) 0x10);
        }
        this.sequence = sequence;
    }

    public final short getRevision() {
        return revision;
    }

    public final void setRevision(short revision) {
        if (revision != this.revision) {
            markDirty((byte) 0x20);
        }
        this.revision = revision;
    }

    public final Persistable getAttributes() {
        return attributes;
    }

    /**
     * Reads from the last record of the chain, not from this one.
     */
    public final Persistable getRootAttributes() {
        return root().attributes;
    }

    /**
     * Uses the same dirty rule as setContent, with matches in place of isEqualTo, but does not
     * propagate down the chain.
     */
    public final void setAttributes(Persistable config) {
        if ((config != null && !config.matches(attributes))
                || this.attributes != null)
            markDirty((byte) 0x02);
        attributes = config;
    }

    public final short getStateFlags() {
        return stateFlags;
    }

    /**
     * Marks dirty even when every bit is already set.
     */
    public final void addStateFlags(final short bits) {
        markDirty((byte) 0x40);
        stateFlags |= bits;
    }

    public final void removeStateFlags(final short bits) {
        markDirty((byte) 0x40);
        stateFlags &= ~bits;
    }

	/**
	 * Tests bit 0 (value 1) of the last record's flags; the sibling queries below test bits 2, 4
	 * and 5, which are the values 4, 16 and 32.
	 */
	public final boolean hasBitOne() {
	    if ((root().stateFlags & (1 << 0)) != 0)
	        return true;
	    return false;
	}

	public final boolean hasBitFour() {
	    if ((root().stateFlags & (1 << 2)) != 0)
	        return true;
	    return false;
	}
    
	public final boolean hasBitSixteen() {
	    if ((root().stateFlags & (1 << 4)) != 0)
	        return true;
	    return false;
	}


	public final boolean hasBitFourOrSixteen() {
	    if (hasBitFour() || hasBitSixteen())
	        return true;
	    return false;
	}

	public final boolean hasBitThirtyTwo() {
	    if ((root().stateFlags & (1 << 5)) != 0)
	        return true;
	    return false;
	}

	
	
	
	private void markDirty(byte dirtyFlags) {
		this.dirtyBits |= dirtyFlags;
	}

	public final boolean hasNext() {
	    if (this.next != null)
	        return true;
	    return false;
	}

	/**
	 * The new record, together with its own chain, hangs off the current last record; the result
	 * is always SUCCESS.
	 */
	public final Result linkTo(PendingChange chg) {
		PendingChange root = root();
	    root.next = chg;
	    return Result.SUCCESS;
	}

	/**
	 * The chain must stay acyclic, or this loop never ends.
	 */
	public final PendingChange root() {
	    PendingChange current = this;
	    while (current.next != null) {
	        current = current.next;
	    }
	    return current;
	}

	/**
	 * Walks the records after this head while their sequence stays within lastSequence, unlinking
	 * each completed record as it passes. Example: H->A(seq 1)->B(2)->C(5) with lastSequence 2.
	 * Unforced, H ends as H->C and takes B's attributes, flags and kind. Forced, H also ends as
	 * H->C with SUCCESS but copies nothing. If every record completes, the unforced call leaves H
	 * alone with B's data, while the forced call leaves H alone and returns INVALID_STATE.
	 */
	private Result completeUpTo(final short lastSequence, final short lastRevision, final boolean isForce) {
	    PendingChange p2 = this;
	
	    // Look for items to flag as complete
	    PendingChange next = this.next;
	    if (next == null) {
	        Log.warn("pendingChangeComplete - no pending items to flag as complete, ignoring completion request");
	        return Result.INVALID_STATE;
	    }
	    // Holds the sequence of the record before next, so the stop test sees the step where the
	    // sequence first crosses lastSequence.
	    int prevSequence = next.sequence;
	    // The first pending record must lie within both limits; otherwise nothing is completed.
	    if (!(next.sequence <= lastSequence && next.revision <= lastRevision)) {
	    	StringBuffer message = new StringBuffer();
	    	message.append("Warning, pendingChangeComplete - (lcc: ").append(next.sequence).append(", rcc: ").append(next.revision).append(") is older than first list entry (lcc: %ld, rcc: %ld)").append(" so nothing to complete, ignoring completion request");
	        Log.error(message.toString());
	        return Result.INVALID_STATE;
	    }
	    
	    boolean foundEnd = false;
	    while (foundEnd == false) {
	        // stop at the end of the list or where the sequence first passes lastSequence
	        if (next == null
	        		|| (prevSequence <= lastSequence && next.sequence > lastSequence)) {
	            // Unforced, the loop stops with p2 on the last completed record, which the code
	            // after the loop uses.
	            if (isForce == false) {
	                break;
	            }
	            // forced: drop the completed entries and keep the rest
	            foundEnd = true;
	        }
	        // Cuts the previously visited record loose; this is skipped on the first pass, so the
	        // head itself is never unlinked.
	        if (p2 != this) {
	        	p2.next = null;
	            p2 = null;
	        }
	        // The head is moved forward after each step, so it always points at the first record
	        // not yet removed.
	        this.next = next;
	        if (foundEnd == true) {
	        	if (next != null) {
	                return Result.SUCCESS;
	        	}
	        	break;
	        }

	        p2 = next;
	        prevSequence = next.sequence;
	        next = next.next;
	    }
	
	    // Reached only by a forced walk that ran off the end, where every record after the head
	    // has been removed.
	    if (isForce == true) {
	        return Result.INVALID_STATE;
	    }
	    
	    // Copy the last completed entry into this head item and unlink the completed chain
	    PendingChange root = p2;
	    PendingChange requeue = this;
	    requeue.setAttributes(root.attributes);
	    requeue.stateFlags = 0; // Clean the list before adding bits from the root item
	    requeue.addStateFlags((short)root.stateFlags);
	    requeue.setKind(root.kind);

	    PendingChange moveToFreeList;
	    
	    moveToFreeList = requeue.next;
	    
	    // Don't want to free ourselves twice !
	    PendingChange release = root;
	    // When the last completed record is the head's direct successor, it is also
	    // moveToFreeList, so it is unlinked only once.
	    if (root == requeue.next)
	    	release = null;

	    // Point at head of queue and clean it
	    requeue.next = root.next;
	    // The head now skips straight to the first record past the completed ones.
	    if (requeue.next != null) {
	    	root.next = null;
	    }
	    if (moveToFreeList != null) {
	    	moveToFreeList.next = null;
	    }
	    if (release != null) {
	    	release.next = null;
	    }
	    
	    return Result.SUCCESS;
	}

	/**
	 * Unforced form: the head absorbs the data of the last completed record.
	 */
	public final Result complete(final short lastSequence, final short lastRevision) {
	    return completeUpTo(lastSequence, lastRevision, false);
	}

	/**
	 * Forced form: completed records are dropped and the head's own data is kept.
	 */
	public final Result completeRemaining(final short lastSequence, final short lastRevision) {
	    return completeUpTo(lastSequence, lastRevision, true);
	}

	/**
	 * Drops everything after this record without touching the dropped records' own links.
	 */
	public final Result clearNext() {
	    this.next = null;
	    return Result.SUCCESS;
	}

	public final PendingChange getRoot() { return root(); }
}
