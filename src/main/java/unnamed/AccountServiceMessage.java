/*
 * Holds one account-service message in four lists plus an index, and supports in-place updates,
 * merging and a binary wire form. The two service-state lists (primary, secondary) hold
 * ServiceState entries, the tertiary list holds RangeSetting entries, and the quaternary list
 * holds SettingValue entries mirrored in index for keyed lookup. Updates replace a matching
 * entry's fields or append a new one. merge folds another message in after checking secondary
 * statuses for conflicts. writeTo and readFrom stream a version byte followed by each list as a
 * 16-bit count and its entries, in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AccountServiceMessage {

    private Log context = Log.getInstance();

    /**
     * Written as the first byte by writeTo; readFrom overwrites it with the byte it reads and
     * rejects anything other than 0.
     */
    private byte version = 0x00;
    boolean server = false;
    Object tag;
    ObjectList2 primaryList;
    ObjectList2 secondaryList;
    ObjectList2 tertiaryList;
    ObjectList2 quaternaryList;
    /**
     * Maps each quaternary SettingValue to itself so putQuaternary, findQuaternary and merge can
     * find a match without scanning; putQuaternary, merge and readFrom all add to it alongside
     * quaternaryList.
     */
    ObjectMap index;

    public AccountServiceMessage() {
        // The tag defaults to Integer 0 when none is given.
        this(false, new Integer(0));
    }

    public AccountServiceMessage(boolean server) {
        this(server, new Integer(0));
    }

    private AccountServiceMessage(boolean server, Object tag) {
        this.server = server;
        this.tag = tag;

        primaryList = new ObjectList();
        secondaryList = new ObjectList();
        tertiaryList = new ObjectList();
        quaternaryList = new ObjectList();
        index = new ObjectMap();
    }

    public final void setTag(Object tag1) {
        tag = tag1;
    }

    public final Object getTag() {
        return tag;
    }

    public final ObjectList2 getPrimaryList() {
        return primaryList;
    }

    public final int getSecondaryCount() {
        return secondaryList.size();
    }

    /**
     * The short argument is a list position, not a service id.
     */
    public final ServiceState getSecondary(short jdlName) {
        return (ServiceState) secondaryList.get(jdlName);
    }

    /**
     * Scans from the end and updates the status of the first entry with the same service id, else
     * appends; e.g. on [(3,0),(7,1)], updateSecondary(7,2) yields [(3,0),(7,2)] while (9,1) would
     * be appended, so ids added only here stay unique.
     */
    public final void updateSecondary(short serviceId, byte status) {
        ServiceState info = new ServiceState(serviceId, status);
        boolean updated = false;
        for (int i = secondaryList.size(); --i >= 0 & !updated;) {
            ServiceState serial;
            serial = (ServiceState) secondaryList.get(i);
            if (serial.getServiceId() == info.getServiceId()) {
                serial.setStatus(info.getStatus());
                updated = true;
            }
        }

        if (!updated) {
            secondaryList.add(info);
        }

    }

    public final int getTertiaryCount() {
        return tertiaryList.size();
    }

    public final RangeSetting getTertiary(short jdlName) {
        return (RangeSetting) tertiaryList.get(jdlName);
    }

    /**
     * Matching uses RangeSetting.equals on the new entry; value becomes lowerLimit and first
     * becomes upperLimit, which is why addRange passes lower then upper.
     */
    public final void putTertiary(Z7Setting key, Object value, Object first) {
        RangeSetting pref = new RangeSetting(key.content, key.context, key.property, value, first);
        boolean updated = false;
        for (int i = tertiaryList.size(); --i >= 0 & !updated;) {
            RangeSetting serial;
            serial = (RangeSetting) tertiaryList.get(i);
            if (serial.equals(pref)) {
                serial.lowerLimit = pref.lowerLimit;
                serial.upperLimit = pref.upperLimit;
                updated = true;
            }
        }
        if (!updated) {
            tertiaryList.add(pref);
        }

    }

    public final int getQuaternaryCount() {
        return quaternaryList.size();
    }

    public final SettingValue getQuaternary(short jdlName) {
        return (SettingValue) quaternaryList.get(jdlName);
    }

    /**
     * Found only if the stored SettingValue's lookup through the map accepts a Z7Setting as key.
     */
    public final SettingValue findQuaternary(Z7Setting key) {
        return (SettingValue) index.get(key);
    }

    public final void putQuaternary(Z7Setting key, Object value, short flags) {
        SettingValue pref = new SettingValue(key.content, key.context, key.property, value, flags);
        SettingValue serial;
        // The fresh entry is used as a probe into index, so a match replaces value and flags on
        // the stored object and the list keeps its position.
        serial = (SettingValue) index.get(pref);
        if (serial != null) {
            serial.value = pref.value;
            serial.flags = pref.flags;
        } else {
            quaternaryList.add(pref);
            index.put(pref, pref);
        }

    }

    /**
     * addContent, addValue and addRange only forward to the update methods above.
     */
    public final void addContent(short serviceId, byte status) { updateSecondary(serviceId, status); }

    public final void addValue(Z7Setting key, Object value, short flags) { putQuaternary(key, value, flags); }

    public final void addRange(Z7Setting key, Object lower, Object upper) { putTertiary(key, lower, upper); }

    /**
     * Returns false, with nothing changed, when a service id in other's secondary list is present
     * here with a different status; e.g. here (5,1) and there (5,2) aborts. Otherwise copies
     * primary, secondary, tertiary and quaternary entries in that order and returns true.
     */
    public final boolean merge(AccountServiceMessage other) {
        ServiceState isrv;
        ServiceState osrv;
        SettingValue iref;
        SettingValue oref;
        RangeSetting ipref;
        RangeSetting opref;

        // This check runs before any list is touched so a rejected merge leaves this message as it
        // was.
        for (int i = other.secondaryList.size(); --i >= 0;) {
            isrv = (ServiceState) other.secondaryList.get(i);
            for (int j = secondaryList.size(); --j >= 0;) {
                osrv = (ServiceState) secondaryList.get(j);
                if (osrv.getServiceId() == isrv.getServiceId() && osrv.getStatus() != isrv.getStatus()) {
                    return false;
                }
            }
        }

        for (int i = other.primaryList.size(); --i >= 0;) {
            isrv = (ServiceState) other.primaryList.get(i);
            boolean replaced = false;
            for (int j = primaryList.size(); --j >= 0 & !replaced;) {
                osrv = (ServiceState) primaryList.get(j);
                if (osrv.getServiceId() == isrv.getServiceId()) {
                    osrv.setStatus(isrv.getStatus());
                    replaced = true;
                }
            }

            if (!replaced) {
                // A new ServiceState is created so the two messages never share a mutable entry.
                primaryList.add(new ServiceState(isrv.getServiceId(), isrv.getStatus()));
            }

        }

        // After the conflict check any matching id already carries the same status, so this pass
        // in effect only appends ids missing here.
        for (int i = other.secondaryList.size(); --i >= 0;) {
            isrv = (ServiceState) other.secondaryList.get(i);
            boolean replaced = false;
            for (int j = secondaryList.size(); --j >= 0 & !replaced;) {
                osrv = (ServiceState) secondaryList.get(j);
                if (osrv.getServiceId() == isrv.getServiceId()) {
                    osrv.setStatus(isrv.getStatus());
                    replaced = true;
                }
            }

            if (!replaced) {
                secondaryList.add(new ServiceState(isrv.getServiceId(), isrv.getStatus()));
            }

        }

        for (int i = other.tertiaryList.size(); --i >= 0;) {
            ipref = (RangeSetting) other.tertiaryList.get(i);
            boolean replaced = false;
            for (int j = tertiaryList.size(); --j >= 0 & !replaced;) {
                opref = (RangeSetting) tertiaryList.get(j);
                if (opref.equals(ipref)) {
                    opref.lowerLimit = ipref.lowerLimit;
                    opref.upperLimit = ipref.upperLimit;
                    replaced = true;
                }
            }

            if (!replaced) {
                tertiaryList.add(new RangeSetting(ipref.content, ipref.context, ipref.property, ipref.lowerLimit, ipref.upperLimit));
            }
        }

        // Quaternary entries match through index rather than a list scan, and unmatched ones are
        // copied into both the list and index.
        for (int i = other.quaternaryList.size(); --i >= 0;) {
            iref = (SettingValue) other.quaternaryList.get(i);
            oref = (SettingValue) index.get(iref);
            if (oref != null) {
                oref.value = iref.value;
                oref.flags = iref.flags;
            } else {
                SettingValue nref = new SettingValue(iref.content, iref.context, iref.property, iref.value, iref.flags);
                quaternaryList.add(nref);
                index.put(nref, nref);

            }
        }

        return true;
    }

    /**
     * Entries are written straight to out while counts go through dataStream; DataOutputStream
     * does not buffer, so bytes land in order. Returns WRITE_ERROR on an IOException or the first
     * failing entry's result.
     */
    public final Result writeTo(OutputStream out) {
        DataOutputStream dataStream = new DataOutputStream(out);
        Result result = Result.OK;
        try {
            short count;
            ServiceState sm;
            RangeSetting pm;
            SettingValue km;
            dataStream.writeByte(version);
            // Counts are written as 16-bit values, so a list size is cast to short here and in
            // each later section.
            count = (short) primaryList.size();
            if (Result.isOk(result)) {
                dataStream.writeShort(count);
            }
            // Once an entry reports a non-OK result, later entries and later section counts are
            // skipped.
            for (int i = 0; i < count && Result.isOk(result); i++) {
                sm = (ServiceState) primaryList.get(i);
                result = sm.serialize(out);
            }
            count = (short) secondaryList.size();
            if (Result.isOk(result)) {
                dataStream.writeShort(count);
            }
            for (int i = 0; i < count && Result.isOk(result); i++) {
                sm = (ServiceState) secondaryList.get(i);
                result = sm.serialize(out);
            }
            count = (short) tertiaryList.size();
            if (Result.isOk(result)) {
                dataStream.writeShort(count);
            }
            for (int i = 0; i < count && Result.isOk(result); i++) {
                pm = (RangeSetting) tertiaryList.get(i);
                result = pm.writeTo(out);
            }
            count = (short) quaternaryList.size();
            if (Result.isOk(result)) {
                dataStream.writeShort(count);
            }
            for (int i = 0; i < count && Result.isOk(result); i++) {
                km = (SettingValue) quaternaryList.get(i);
                result = km.writeTo(out);
            }
        } catch (IOException ex) {
            Log.error("error serializing Z7AccountServiceMessage", ex);
            result = Result.WRITE_ERROR;
        }

        return result;
    }

    /**
     * Mirrors writeTo's order; all lists and index are emptied first, so on a failure the message
     * holds only the entries read before it.
     */
    public final Result readFrom(InputStream in) {
        DataInputStream I = new DataInputStream(in);
        Result result = Result.OK;
        primaryList.clear();
        secondaryList.clear();
        tertiaryList.clear();
        quaternaryList.clear();
        index = new ObjectMap();
        try {
            version = I.readByte();
            // Only version 0 is accepted; any other value returns READ_ERROR with the lists left
            // empty.
            if (version != 0) {
                return Result.READ_ERROR;
            }
            short count = I.readShort();
            // A zero or negative count reads no entries, and reading stops at the first entry
            // whose result is not OK.
            for (int i = 0; i < count && Result.isOk(result); i++) {
                ServiceState sm = new ServiceState();
                result = sm.deserialize(in);
                if (Result.isOk(result)) {
                    primaryList.add(sm);
                }
            }
            count = I.readShort();
            for (int i = 0; i < count && Result.isOk(result); i++) {
                ServiceState sm = new ServiceState();
                result = sm.deserialize(in);
                if (Result.isOk(result)) {
                    secondaryList.add(sm);
                }
            }
            count = I.readShort();
            for (int i = 0; i < count && Result.isOk(result); i++) {
                RangeSetting pm = new RangeSetting();
                result = pm.readFrom(in);
                if (Result.isOk(result)) {
                    tertiaryList.add(pm);
                }
            }
            count = I.readShort();
            for (int i = 0; i < count && Result.isOk(result); i++) {
                SettingValue km = new SettingValue();
                result = km.readFrom(in);
                if (Result.isOk(result)) {
                    quaternaryList.add(km);
                    // Keeps index in step with quaternaryList so findQuaternary and later
                    // putQuaternary calls see read entries.
                    index.put(km, km);
                }
            }
        } catch (IOException ex) {
            Log.error("error deserializing Z7AccountServiceMessage", ex);
            result = Result.READ_ERROR;
        }

        return result;
    }
}
