/*
 * Enumerates every reminder map in owner.reminders, which nests three levels: groups, then slots,
 * then lists of items. hasMoreElements finds the next item ahead of time and keeps it in nextItem;
 * nextElement hands it out and clears it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

final class ReminderEnumeration implements Enumeration {
    private final int groupCount;
    private int groupIndex;
    private int slotIndex;
    private int itemIndex;
    private IntObjectMap nextItem;
    private final ReminderManager owner;

    /**
     * The group count is fixed here, so groups added later are not visited.
     */
    ReminderEnumeration(ReminderManager owner) {
        this.owner = owner;
        this.groupCount = this.owner.reminders.size();
    }

    /**
     * Repeated calls do not skip items, because a waiting nextItem returns at once. The three
     * indices resume where the last search stopped: itemIndex moves past the item it returns, and
     * a finished slot or group resets the inner indices to 0.
     */
    public final boolean hasMoreElements() {
        if (this.nextItem != null) {
            return true;
        } else {
            while (this.groupIndex < this.groupCount) {
                IntObjectMap group = (IntObjectMap) this.owner.reminders.valueAt(this.groupIndex);
                int slotCount = group.size();

                while (this.slotIndex < slotCount) {
                    Vector items = (ObjectList) group.valueAt(this.slotIndex);
                    if (this.itemIndex < items.size()) {
                        int index = this.itemIndex++;
                        this.nextItem = (IntObjectMap) items.elementAt(index);
                        return true;
                    }

                    this.itemIndex = 0;
                    ++this.slotIndex;
                }

                this.slotIndex = 0;
                ++this.groupIndex;
            }

            return false;
        }
    }

    /**
     * Throws NoSuchElementException once all groups are exhausted.
     */
    public final Object nextElement() {
        if (this.nextItem != null || this.hasMoreElements()) {
            IntObjectMap item = this.nextItem;
            this.nextItem = null;
            return item;
        } else {
            throw new NoSuchElementException();
        }
    }
}
