package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class MessageConnection2Test {

    private static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private static final NodeId CLIENT = new NodeId(7, 2, (byte) 0);
    private static final NodeId RELAY = new NodeId(7, 1, (byte) 0);

    /**
     * TransportSettings' constructor loads the saved settings through a running CoreClient;
     * the connection only needs its address, its instance map and the relay's key and codecs,
     * so the test makes the object without the constructor and fills those.
     */
    static TransportSettings settings(NodeId self) throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        TransportSettings ts = (TransportSettings) unsafe.getClass()
                .getMethod("allocateInstance", Class.class).invoke(unsafe, TransportSettings.class);
        ts.instanceIdMap = new ObjectMap2();
        ts.store = new IntObjectMap();
        ts.store.put(3, self);
        ObjectList codecs = new ObjectList();
        codecs.add(new Short((short) 32)); // compress, then
        codecs.add(new Short((short) 64)); // encrypt
        ts.store.put(4, new ProfileRecord(null, codecs, KEY, null));
        return ts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /** Reads the connection's packets on a thread of their own */
    static Thread receive(final MessageConnection2 c) {
        Thread t = new Thread() {
            public void run() {
                c.readPacket();
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    public void requestGetsEncryptedCompressedResponseAndIsAckedOnce() throws Exception {
        final byte[] request = "list inbox".getBytes("UTF-8");
        final byte[] response = new byte[3000];
        for (int i = 0; i < response.length; i++) {
            response[i] = (byte) "new mail for you; ".charAt(i % 18);
        }

        final SecureSession client = new SecureSession(null, null, settings(CLIENT), new StreamCodec());
        final SecureSession relay = new SecureSession(null, null, settings(RELAY), new StreamCodec());
        PipedInputStream clientIn = new PipedInputStream(1 << 16);
        PipedInputStream relayIn = new PipedInputStream(1 << 16);
        final ByteArrayOutputStream wire = new ByteArrayOutputStream();
        OutputStream relayOut = new FilterOutputStream(new PipedOutputStream(clientIn)) {
            public void write(int b) throws IOException {
                wire.write(b);
                out.write(b);
            }
        };
        client.setStreams(new DataOutputStream(new PipedOutputStream(relayIn)), new DataInputStream(clientIn));
        relay.setStreams(new DataOutputStream(relayOut), new DataInputStream(relayIn));

        final byte[][] received = new byte[2][];
        final boolean[] encrypted = new boolean[2];
        relay.register((byte) 0, (short) 256, new StreamHandler() {
            public Result handleRead(Object source, Source header, short cid, short cmd, InputStream in) {
                return Result.FAILED;
            }

            public Result handleWrite(Object source, Source header, short cid, short cmd, InputStream in) {
                try {
                    received[0] = readAll(in);
                } catch (IOException e) {
                    return Result.READ_FAILED;
                }
                encrypted[0] = header.isFlagged();
                return relay.sendResponse(header.getDestinationAddress().getLowByte(), header.getSourceAddress(),
                        (short) 256, (short) 5, response, source);
            }

            public Result handleSync(Object source, Source header, short cid, short cmd, InputStream in) {
                return Result.FAILED;
            }
        });
        client.register((byte) 0, (short) 256, new StreamHandler() {
            public Result handleRead(Object source, Source header, short cid, short cmd, InputStream in) {
                return Result.FAILED;
            }

            public Result handleWrite(Object source, Source header, short cid, short cmd, InputStream in) {
                return Result.FAILED;
            }

            public Result handleSync(Object token, Source header, short cid, short cmd, InputStream in) {
                synchronized (received) {
                    try {
                        received[1] = readAll(in);
                    } catch (IOException e) {
                        received[1] = new byte[0];
                    }
                    encrypted[1] = header.isFlagged();
                    received.notifyAll();
                }
                return Result.OK;
            }
        });
        final int[] acks = new int[3];
        ItemListener listener = new ItemListener() {
            public void onAction(NodeId nodeId, Object item) {
                acks[0]++;
            }

            public void onCancel(NodeId nodeId, Object item) {
                acks[1]++;
            }

            public void onActionCode(NodeId nodeId, Object item, byte actionCode) {
                acks[2]++;
            }
        };
        receive(client);
        receive(relay);

        assertEquals(Result.OK, client.sendRequest((byte) 0, RELAY, (short) 256, (short) 2, request, listener, "token"));
        synchronized (received) {
            long end = System.currentTimeMillis() + 5000;
            while (received[1] == null && System.currentTimeMillis() < end) {
                received.wait(100);
            }
        }

        assertArrayEquals(request, received[0]);
        assertNotNull("no response", received[1]);
        assertArrayEquals(response, received[1]);
        assertTrue(encrypted[0] && encrypted[1]);
        assertTrue("the response went compressed", wire.size() < response.length / 4);
        assertEquals(1, acks[0]);
        assertEquals(0, acks[1] + acks[2]);
    }
}
