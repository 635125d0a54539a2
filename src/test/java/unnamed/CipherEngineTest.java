package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CipherEngineTest {

    private static byte[] javaxAes(int mode, byte[] key, byte[] block) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"));
        return c.doFinal(block);
    }

    private static void check(int keyLength, long seed) throws Exception {
        Random rnd = new Random(seed);
        byte[] key = new byte[keyLength];
        byte[] block = new byte[16];
        rnd.nextBytes(key);
        rnd.nextBytes(block);

        // the first block of the CBC mode has a zero chain, so it is the plain block cipher
        byte[] encrypted = new byte[16];
        new BlockCipherMode(true, key).processBlock(block, 0, encrypted, 0);
        assertArrayEquals(javaxAes(Cipher.ENCRYPT_MODE, key, block), encrypted);

        CipherEngine engine = new CipherEngine();
        engine.workingKey = engine.generateWorkingKey(key, false);
        engine.forEncryption = false;
        byte[] decrypted = new byte[16];
        engine.process(block, 0, decrypted, 0);
        assertArrayEquals(javaxAes(Cipher.DECRYPT_MODE, key, block), decrypted);
    }

    @Test
    public void encryptsAndDecryptsLikeJavaxAes128() throws Exception {
        for (int i = 0; i < 20; i++) {
            check(16, i);
        }
    }

    @Test
    public void encryptsAndDecryptsLikeJavaxAes256() throws Exception {
        for (int i = 0; i < 20; i++) {
            check(32, 100 + i);
        }
    }
}
