/*
 * Integer-keyed map holding sizes and a start position for a partial sync. It has typed accessors
 * for two of these values and a check that all four stored values are Integers.
 */
package unnamed;

public final class PartialSyncState extends IntObjectMap {
    private static final Log logHelper = Log.getLogger();
    
    private static final int KEY_FULL_SIZE = 1051698;
    private static final int KEY_EST_SIZE = 1051704;
    private static final int KEY_START_POS = 1051699;
    private static final int KEY_REQUESTED_SIZE = 1051700;
    
    public PartialSyncState() {
    }
    
    public PartialSyncState(IntObjectMap other) {
        super(other);
    }
    
    /**
     * Only records max as the full size and always returns SUCCESS.
     */
    public final Result ensureCapacity(int max) {
        put(KEY_FULL_SIZE, new Integer(max));
        return Result.SUCCESS;
    }
    
    /**
     * Returns the stored full size, passing 0 as the fallback to getInt.
     */
    public final int getFullSize() {
        return getInt(KEY_FULL_SIZE, 0);
    }
    
    public final Result setEstSize(int estSize) {
        put(KEY_EST_SIZE, new Integer(estSize));
        return Result.SUCCESS;
    }
    
    public final int getEstSize() {
        return getInt(KEY_EST_SIZE, 0);
    }
    
    /**
     * Each of the four keys may be absent or hold an Integer. The first key found holding another
     * type logs a warning and makes the result false. This class only checks start position and
     * requested size, never writes them.
     */
    public final boolean isValid() {
        if ((get2(KEY_FULL_SIZE) != null) && !(get2(KEY_FULL_SIZE) instanceof Integer)) {
            Log.warn("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE) is invalid type");
            return false;
        }
        if ((get2(KEY_EST_SIZE) != null) && !(get2(KEY_EST_SIZE) instanceof Integer)) {
            Log.warn("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE) is invalid type");
            return false;
        }
        if ((get2(KEY_START_POS) != null) && !(get2(KEY_START_POS) instanceof Integer)) {
            Log.warn("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS) is invalid type");
            return false;
        }
        if ((get2(KEY_REQUESTED_SIZE) != null) && !(get2(KEY_REQUESTED_SIZE) instanceof Integer)) {
            Log.warn("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE) is invalid type");
            return false;
        }
        return true;
    }
}
