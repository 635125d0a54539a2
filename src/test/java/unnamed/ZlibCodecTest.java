package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

public class ZlibCodecTest {

    /** Text with repeats, random bytes and a long run: stored, fixed and dynamic blocks. */
    private static byte[] sample(int size, long seed) {
        Random rnd = new Random(seed);
        byte[] b = new byte[size];
        String words = "mail calendar contact relay sync folder inbox ";
        for (int i = 0; i < size; i++) {
            int part = (i / 4000) % 3;
            b[i] = part == 0 ? (byte) words.charAt(rnd.nextInt(words.length()))
                    : part == 1 ? (byte) rnd.nextInt(256) : (byte) 'x';
        }
        return b;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[777];
        int n;
        while ((n = in.read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void encoderOutputInflatesWithJavaUtilZip() throws Exception {
        for (int size : new int[]{0, 1, 100, 30000}) {
            byte[] data = sample(size, size);
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            OutputStream encoder = new StreamCodec().createEncoder((short) 32, null, packet);
            assertTrue("nothing written before the first data byte", packet.size() == 0);
            encoder.write(data, 0, Math.min(size, 10));
            encoder.write(data, Math.min(size, 10), size - Math.min(size, 10));
            ((IoAction) encoder).execute();
            byte[] inflated = readAll(new InflaterInputStream(new ByteArrayInputStream(packet.toByteArray())));
            assertArrayEquals(data, inflated);
        }
    }

    @Test
    public void decoderReadsJavaUtilZipOutput() throws Exception {
        for (int level : new int[]{0, 1, 9}) {
            byte[] data = sample(30000, level);
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            DeflaterOutputStream out = new DeflaterOutputStream(zipped, new Deflater(level));
            out.write(data);
            out.close();
            InputStream decoder = new StreamCodec().createDecoder((short) 32, null,
                    new DataInputStream(new ByteArrayInputStream(zipped.toByteArray())));
            assertArrayEquals(data, readAll(decoder));
        }
    }
}
