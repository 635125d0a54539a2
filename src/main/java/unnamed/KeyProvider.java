package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Keys of the transport: Diffie-Hellman key pairs and shared secrets (1024-bit MODP group
 * of RFC 2409, generator 2), key derivation and challenge responses (HMAC-MD5), AES-CBC
 * sealing with a random IV in front (the codec 64 format), and random bytes.
 */
public final class KeyProvider {

    /** The built-in key that seals profiles and the first challenge response. */
    public static final byte[] key = {
            (byte) 0x5a, (byte) 0x37, (byte) 0x54, (byte) 0x50, (byte) 0x9c, (byte) 0x1e, (byte) 0x63, (byte) 0xd4,
            (byte) 0x2b, (byte) 0x88, (byte) 0x0f, (byte) 0xa1, (byte) 0x76, (byte) 0xe5, (byte) 0x39, (byte) 0xc2};

    private static final BigInteger PRIME = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
            + "29024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
            + "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381"
            + "FFFFFFFFFFFFFFFF", 16);

    private static final BigInteger GENERATOR = BigInteger.valueOf(2);

    /** Length in bytes of a public key and of a shared secret. */
    private static final int GROUP_BYTES = 128;

    /** Length in bytes of a private key (the secret exponent). */
    private static final int PRIVATE_BYTES = 32;

    private static HashDrbgRandom random;

    private KeyProvider() {
    }

    /**
     * The device's own key pair. A new pair is made here; TransportSettings keeps it
     * (store keys 1 and 2) and its saved settings replace it on later starts.
     *
     * @return {private key, public key}
     */
    public static Object[] loadKeys() {
        return generateKeyPair();
    }

    /**
     * @return a new key pair {private key, public key}
     */
    public static Object[] generateKeyPair() {
        byte[] privateKey = randomBytes(PRIVATE_BYTES);
        BigInteger y = GENERATOR.modPow(new BigInteger(1, privateKey), PRIME);
        return new Object[]{privateKey, toBytes(y)};
    }

    /**
     * @param privateKey    own private key
     * @param peerPublicKey the other side's public key
     * @return the Diffie-Hellman secret, the same on both sides
     */
    public static byte[] computeSharedSecret(byte[] privateKey, byte[] peerPublicKey) {
        BigInteger z = new BigInteger(1, peerPublicKey).modPow(new BigInteger(1, privateKey), PRIME);
        return toBytes(z);
    }

    /**
     * Derive the session key of two endpoints from the secret of their ephemeral keys
     * and the secret of their static keys.
     *
     * @param ephemeralSecret the secret of the ephemeral keys
     * @param staticSecret    the secret of the static keys
     * @param initiator       the endpoint that started the exchange, or null
     * @param responder       the endpoint that answered, or null
     * @return a 16-byte AES key
     */
    public static byte[] deriveKey(byte[] ephemeralSecret, byte[] staticSecret, NodeId initiator, NodeId responder) {
        HmacDigest mac = new HmacDigest(new MD5Digest());
        mac.initKey(ephemeralSecret);
        mac.update(staticSecret, 0, staticSecret.length);
        if (initiator != null) {
            byte[] id = addressBytes(initiator);
            mac.update(id, 0, id.length);
        }
        if (responder != null) {
            byte[] id = addressBytes(responder);
            mac.update(id, 0, id.length);
        }
        byte[] derived = new byte[16];
        mac.doFinal(derived, 0);
        return derived;
    }

    /**
     * @param secret    the key shared with the other side
     * @param challenge the challenge it sent
     * @return the response that proves knowledge of the key (HMAC-MD5)
     */
    public static byte[] computeResponse(byte[] secret, byte[] challenge) {
        HmacDigest mac = new HmacDigest(new MD5Digest());
        mac.initKey(secret);
        mac.update(challenge, 0, challenge.length);
        byte[] response = new byte[16];
        mac.doFinal(response, 0);
        return response;
    }

    /**
     * @return the data encrypted with AES-CBC, the IV first and PKCS5 padding
     */
    public static byte[] encrypt(byte[] secret, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 32);
        try {
            EncryptOutputStream encoder = new EncryptOutputStream(secret, out);
            encoder.write(data, 0, data.length);
            encoder.execute();
        } catch (IOException e) {
            Log.error("encrypt failed", e);
            return null;
        }
        return out.toByteArray();
    }

    /**
     * @return the data sealed by encrypt, or null if it can't be opened with the key
     */
    public static byte[] decrypt(byte[] secret, byte[] data) {
        if (secret == null || data == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        try {
            DecryptInputStream in = new DecryptInputStream(secret, new ByteArrayInputStream(data));
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Log.warn("decrypt failed: " + e);
            return null;
        }
        return out.toByteArray();
    }

    /**
     * @return n bytes from the project's hash DRBG
     */
    public static synchronized byte[] randomBytes(int n) {
        if (random == null) {
            random = new HashDrbgRandom();
        }
        byte[] bytes = new byte[n];
        random.fillBytes(bytes);
        return bytes;
    }

    /** The address without its instance byte, so both sides use the same bytes. */
    private static byte[] addressBytes(NodeId address) {
        byte[] b = new byte[8];
        KeyUtil.writeInt(address.getHigh(), b, 0);
        KeyUtil.writeInt(address.getLow(), b, 4);
        return b;
    }

    private static byte[] toBytes(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] fixed = new byte[GROUP_BYTES];
        if (raw.length > GROUP_BYTES) {
            System.arraycopy(raw, raw.length - GROUP_BYTES, fixed, 0, GROUP_BYTES);
        } else {
            System.arraycopy(raw, 0, fixed, GROUP_BYTES - raw.length, raw.length);
        }
        return fixed;
    }
}
