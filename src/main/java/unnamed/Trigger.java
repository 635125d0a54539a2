package unnamed;

import java.io.ByteArrayInputStream;

public final class Trigger {
    private TransportSettings transport = null;
    private int type = -1;

    public Trigger(String trg, TransportSettings transport) {

        try {
            this.transport = transport;
            String payload = null;
            if ("FAKE TRIGGER".equals(trg)) {
                Log.info("Fake trigger received");
                type = 0;
            } else {
                int idx = -1;
                if ((idx = trg.indexOf("//SV")) != -1) {
                    trg = trg.substring(idx);
                } else if ((idx = trg.indexOf("SV")) != -1) {
                    trg = trg.substring(idx);
                }
                if (trg.startsWith("//SV") && trg.endsWith("//VS")) {
                    payload = trg.substring(4, trg.length() - 4);
                }
                if (trg.startsWith("SV") && trg.endsWith("VS")) {
                    payload = trg.substring(2, trg.length() - 2);
                }

                if (payload != null) {
                    Log.info(new StringBuffer().append("Trigger = ").append(
                            trg).toString());
                    byte[] zRawData = Base64.decode(payload.getBytes());
                    type = parseCommand(zRawData);
                    Log.debug(new StringBuffer().append("TRG CMD:").append(
                            type).toString());
                }
            }
        } catch (Throwable e) {
            Log.info(new StringBuffer().append(
                    "Failed to process trigger : ").append(trg).toString());
            e.printStackTrace();
        }
    }

    private int parseCommand(byte[] zRawData) {
        byte[] securityKey;
        ProfileRecord item = transport.getEndpointInfo((byte) 0, null);
        securityKey = (item == null) ? new byte[0] : item.payload;
        try {
            DecryptInputStream e = new DecryptInputStream(securityKey,
                    new ByteArrayInputStream(zRawData));

            Object _data = ObjectWriter.readObject(e);

            Log.debug(new StringBuffer().append("TRG PLD:").append(_data)
                    .toString());
            if (_data instanceof IntObjectMap) {
                IntObjectMap data = (IntObjectMap) _data;

                return data.getInt(0, -1);
            }
            return -1;
        } catch (Exception e) {
            Log.error("Trigger decrypting failed", e);
        }

        return -1;
    }

    public final boolean isSync() {
        return type == 0 ? true : false;
    }

    public final boolean isOblit() {
        return (type == 1);
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Trigger:");
        sb.append(type);

        if (isSync()) {
            sb.append("SYNC");
        } else if (isOblit()) {
            sb.append("OBLIT");
        } else {
            sb.append("UNK(").append(type).append(")");
        }
        return sb.toString();
    }
}
