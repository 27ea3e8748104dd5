package macromedia.jdbc.db2.drda;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import macromedia.db2util.Encoding;
import macromedia.db2util.UtilityException;

/**
 * DRDA's Diffie-Hellman key agreement and the DES or AES encryption of user IDs and passwords.
 */
public class EncryptionContext {
    private static String revision = "$Revision$";

    // DRDA's 256-bit prime and base
    private static final BigInteger PRIME = new BigInteger("C62112D73EE613F0947AB31F0F6846A1BFF5B3A4CA0D60BC1E4C7A0D8C16B3E3", 16);
    private static final BigInteger BASE = new BigInteger("4690FA1F7B9E1D4442C86C9114603FDECF071EDCEC5F626E21E256AED9EA34E4", 16);

    // the server's public value
    public byte[] serverToken;

    // 1 DES, 2 AES
    private final int algorithm;
    private BigInteger privateValue;
    private byte[] key;
    private byte[] startToken;

    /**
     * algorithm 2 selects AES with 16-byte keys and start tokens. Any other value selects DES with
     * 8-byte ones.
     */
    public EncryptionContext(DrdaSession session, int algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * AES counts as usable only if the policy allows a key of at least 128 bits. A runtime without
     * AES returns false rather than throwing.
     */
    public static boolean isAesSupported() {
        try {
            return Cipher.getMaxAllowedKeyLength("AES") >= 128;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    // a fresh private value; returns this side's public value
    public byte[] generateRandom(String randomGenerator, String secureRandomAlgorithm) throws UtilityException {
        Random random;
        try {
            // The setting "random", in any case, selects java.util.Random. Otherwise a named
            // SecureRandom algorithm is used, or the platform default when no name is given.
            if ("random".equalsIgnoreCase(randomGenerator)) {
                random = new Random();
            } else if (secureRandomAlgorithm != null) {
                random = SecureRandom.getInstance(secureRandomAlgorithm);
            } else {
                random = new SecureRandom();
            }
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name gives code 1005, the same code a failed encryption gives.
            throw new UtilityException(1005, e.getMessage());
        }
        // With 255 random bits the private value always stays below 2^255, which is under the
        // 256-bit prime.
        privateValue = new BigInteger(255, random);
        // The public value is BASE^private mod PRIME, always 32 bytes long.
        return toBytes(BASE.modPow(privateValue, PRIME));
    }

    // the value to agree the key with: the server's
    public byte[] getPublicKey() {
        // This stays null until serverToken is assigned.
        return serverToken;
    }

    // the token the cipher starts from: the middle of the server's public value, else the user ID cut or zero-padded
    public void setPublicKey(byte[] token) {
        // The size matches the cipher's block: 16 bytes for AES, 8 for DES.
        int size = algorithm == 2 ? 16 : 8;
        // This compares references, not contents. Only the serverToken array itself takes the
        // middle. Any other array is cut or zero-padded: a 5-byte user ID under DES gets 3 zero
        // bytes, a 20-byte one keeps its first 8.
        startToken = token == serverToken ? middle(token, size) : Arrays.copyOf(token, size);
    }

    // the key is the middle of the shared value: 8 bytes for DES, 16 for AES
    public void deriveSharedKey(byte[] publicValue) {
        // The sign argument 1 reads the server's bytes as unsigned, so a leading 0x80 or higher
        // does not make the value negative.
        byte[] shared = toBytes(new BigInteger(1, publicValue).modPow(privateValue, PRIME));
        key = middle(shared, algorithm == 2 ? 16 : 8);
    }

    public byte[] encrypt(String value, Encoding encoding) throws UtilityException {
        String name = algorithm == 2 ? "AES" : "DES";
        try {
            // PKCS5 padding always adds at least one byte. A 6-byte value under DES becomes 8
            // bytes, and an 8-byte value becomes 16.
            Cipher cipher = Cipher.getInstance(name + "/CBC/PKCS5Padding");
            // deriveSharedKey and setPublicKey must both run first. Otherwise the key or start
            // token is null and the spec constructors fail before the cipher runs.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, name), new IvParameterSpec(startToken));
            return cipher.doFinal(encoding.encode(value));
        } catch (GeneralSecurityException e) {
            // Provider failures are wrapped with the same code 1005 as an unknown random
            // algorithm.
            throw new UtilityException(1005, name + " encryption failed: " + e.getMessage());
        }
    }

    public byte[] encrypt(char[] value, Encoding encoding) throws UtilityException {
        return encrypt(new String(value), encoding);
    }

    private static byte[] middle(byte[] value, int size) {
        // This takes the centre of a 32-byte value: bytes 12 to 19 for size 8, bytes 8 to 23 for
        // size 16. A shorter array is zero-filled at the end.
        return Arrays.copyOfRange(value, 16 - size / 2, 16 + size / 2);
    }

    // 32 bytes, unsigned
    private static byte[] toBytes(BigInteger value) {
        // toByteArray can give 33 bytes, with a leading sign byte, or fewer than 32 when the top
        // bytes are zero.
        byte[] bytes = value.toByteArray();
        byte[] fixed = new byte[32];
        int count = Math.min(bytes.length, 32);
        // Keeps the last 32 bytes and left-pads with zeros. A 31-byte result gains one leading
        // zero; a 33-byte one loses its sign byte.
        System.arraycopy(bytes, bytes.length - count, fixed, 32 - count, count);
        return fixed;
    }
}
