package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class KeyProviderTest {

    @Test
    public void bothSidesOfTheKeyExchangeDeriveTheSameKey() {
        NodeId client = new NodeId(5, 42, (byte) 3);
        NodeId relay = new NodeId(5, 1, (byte) 0);
        Object[] clientStatic = KeyProvider.generateKeyPair();
        Object[] clientEphemeral = KeyProvider.generateKeyPair();
        Object[] relayStatic = KeyProvider.generateKeyPair();
        Object[] relayEphemeral = KeyProvider.generateKeyPair();

        byte[] clientKey = KeyProvider.deriveKey(
                KeyProvider.computeSharedSecret((byte[]) clientEphemeral[0], (byte[]) relayEphemeral[1]),
                KeyProvider.computeSharedSecret((byte[]) clientStatic[0], (byte[]) relayStatic[1]),
                client, relay);
        // the relay sees the client's address with another instance byte
        byte[] relayKey = KeyProvider.deriveKey(
                KeyProvider.computeSharedSecret((byte[]) relayEphemeral[0], (byte[]) clientEphemeral[1]),
                KeyProvider.computeSharedSecret((byte[]) relayStatic[0], (byte[]) clientStatic[1]),
                new NodeId(client, (byte) 0), relay);

        assertEquals(16, clientKey.length);
        assertArrayEquals(clientKey, relayKey);
        byte[] otherKey = KeyProvider.deriveKey(
                KeyProvider.computeSharedSecret((byte[]) KeyProvider.generateKeyPair()[0], (byte[]) relayEphemeral[1]),
                KeyProvider.computeSharedSecret((byte[]) clientStatic[0], (byte[]) relayStatic[1]),
                client, relay);
        assertFalse(Arrays.equals(clientKey, otherKey));
    }

    @Test
    public void challengeResponseIsHmacMd5() throws Exception {
        byte[] key = KeyProvider.randomBytes(16);
        byte[] challenge = "a challenge of more than one block: 0123456789abcdefghijklmnopqrstuvwxyz".getBytes("UTF-8");
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        assertArrayEquals(mac.doFinal(challenge), KeyProvider.computeResponse(key, challenge));
    }

    @Test
    public void sealedDataIsAesCbcWithTheIvFirst() throws Exception {
        byte[] data = "profile bytes, 33 bytes long.....".getBytes("UTF-8");
        byte[] sealed = KeyProvider.encrypt(KeyProvider.key, data);
        assertEquals(16 + 48, sealed.length);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KeyProvider.key, "AES"), new IvParameterSpec(sealed, 0, 16));
        assertArrayEquals(data, c.doFinal(sealed, 16, sealed.length - 16));
        assertArrayEquals(data, KeyProvider.decrypt(KeyProvider.key, sealed));
    }
}
