/*
 * Resolves two change records for the same item into one, chosen by the pair of record types, and
 * returns true only when it filled resultRecords[0]. Merging copies the base's fields first and
 * then the new record's, so the new record wins on any key both have. With useOob, pairs that
 * would otherwise keep the base are merged too. The result's change number is then raised to at
 * least the base's, and its last change number lowered to at most the base's.
 */
package unnamed;

public final class UpdateMerger {

    private static final Log log = Log.getInstance();

    private static ChangeItem merge(ChangeItem base, ChangeItem newRecord) {
        ChangeItem result = new ChangeItem();
        result.putAll(base);
        result.putAll(newRecord);
        return result;
    }

    public final boolean resolve(ChangeItem baseRecord, ChangeItem newRecord, ChangeItem[] resultRecords, boolean useOob) {

        boolean resolved = false;
        // Type 1 over type 1, or type 2 over a type 1 base that has data, merges the two and keeps
        // type 1.
        if (baseRecord.getType() == 1 && newRecord.getType() == 1 ||
                (baseRecord.getType() == 1 && newRecord.getType() == 2 && baseRecord.getData() != null)) {
            resultRecords[0] = merge(baseRecord, newRecord);
            resultRecords[0].setType(baseRecord.getType()); // reapply old  type
            resolved = true;
        } else if ((baseRecord.getType() == 1 && newRecord.getType() == 2)) {
            resultRecords[0] = new ChangeItem(newRecord.getParentId(), newRecord.getItemId(), newRecord.getChangeNumber(), newRecord.getFlags(), newRecord.getItemType());
            resultRecords[0].setType(baseRecord.getType());
            resolved = true;
        } else if (!useOob && baseRecord.getType() == 1 && (newRecord.getType() == 3 || newRecord.getType() == 6)) {
            // do not replace baseRecord
            // But skip this if running for oob_merge.
            resolved = false;
        } else if ((baseRecord.getType() == 2 && newRecord.getType() == 2)) {
            resultRecords[0] = merge(baseRecord, newRecord);
            resolved = true;
        } else if (!useOob && baseRecord.getType() == 2 && (newRecord.getType() == 3 || newRecord.getType() == 6)) {
            // leave base record as it is
            // Skip if running oob_merge.
            resolved = false;
        } else if ((baseRecord.getType() == 3 || baseRecord.getType() == 6) && (newRecord.getType() == 3 || newRecord.getType() == 6)) {
            // take the new record
            resultRecords[0] = new ChangeItem(newRecord.getParentId(), newRecord.getItemId(), newRecord.getChangeNumber(), newRecord.getFlags(), newRecord.getItemType());
            resultRecords[0].setType(3);
            resolved = true;
        } else if (useOob) {
            // For oob_merge all other record type combinations merge into each other.

            resultRecords[0] = merge(baseRecord, newRecord);
            resolved = true;
        } else {
            log.warn("Update type " + baseRecord.getType() + " unknown.");
        }

        // Example: a base with change number 9 and last change number 4, and a result with 7 and
        // 5, leave the result at 9 and 4.
        if (resultRecords[0] != null && baseRecord != null) {
            if (baseRecord.getChangeNumber() > resultRecords[0].getChangeNumber()) {
                resultRecords[0].setChangeNumber(baseRecord.getChangeNumber());
            }
            if ((baseRecord.getLastChangeNumber() < resultRecords[0].getLastChangeNumber())) {
                resultRecords[0].setLastChangeNumber(baseRecord.getLastChangeNumber());
            }
        }

        return resolved;
    }
}
