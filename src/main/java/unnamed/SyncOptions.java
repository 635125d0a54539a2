package unnamed;

public final class SyncOptions extends IntObjectMap {
    private static final Log log = Log.getInstance();

    public SyncOptions() {
    }

    public SyncOptions(IntObjectMap syncOptions) {
        super(syncOptions);
    }

    public final int getFullCount() {
        return this.getInt(1051701, 0);
    }

    public final boolean validatePartialParams() {
        if (this.get2(1051701) != null && !(this.get2(1051701) instanceof Integer)) {
            Log.warn("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT) is invalid type");
            return false;
        }

        if (this.get2(1051702) != null && !(this.get2(1051702) instanceof Integer)) {
            Log.warn("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX) is invalid type");
            return false;
        }

        if (this.get2(1051703) != null && !(this.get2(1051703) instanceof Integer)) {
            Log.warn("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT) is invalid type");
            return false;
        }

        return true;
    }
}
