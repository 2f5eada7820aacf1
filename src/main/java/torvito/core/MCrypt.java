/*
 * Encrypts strings with AES in CBC mode, using a fixed key and IV built from the two text fields,
 * and decrypts hex-encoded ciphertext back to bytes. The cipher uses no padding, so encrypt
 * zero-pads its input to a multiple of 16 bytes and decrypt strips trailing zero bytes. toHex and
 * fromHex convert between bytes and lowercase hex. The single Cipher is reinitialized on each
 * call, so one instance should not be shared across threads.
 */
package torvito.core;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MCrypt {
    private String ivText = "YOUR_IV_16_BYTES";
    private String keyText = "YOUR_KEY_16BYTES";
    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;
    private Cipher cipher;

    /**
     * Lowercase digits indexed by nibble value.
     */
    static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public MCrypt() {
        ivSpec = new IvParameterSpec(ivText.getBytes());
        keySpec = new SecretKeySpec(keyText.getBytes(), "AES");
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes two characters per byte, high nibble first; byte 0x3c gives "3c".
     */
    public static String toHex(byte[] buf) {
        char[] result = new char[2 * buf.length];
        for (int i = 0; i < buf.length; i++) {
            int j = i * 2;
            result[j] = HEX_DIGITS[(buf[i] & 0xf0) >>> 4];
            result[j + 1] = HEX_DIGITS[buf[i] & 0x0f];
        }
        return new String(result);
    }

    /**
     * Parses two characters per byte; input shorter than 2 gives null and an odd trailing
     * character is dropped, so "abc" gives the single byte 0xab.
     */
    public static byte[] fromHex(String str) {
        if (str == null) return null;
        if (str.length() < 2) return null;

        byte[] retarray = new byte[str.length() / 2];
        for (int i = 0; i < retarray.length; i++) {
            retarray[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        }
        return retarray;
    }

     /**
      * Always adds between 1 and 16 zero bytes: 5 bytes become 16 and 16 bytes become 32, because
      * a full extra block is added when the length is already a multiple of 16.
      */
     private static byte[] padWithZeros(byte[] data) {
        return Arrays.copyOf(data, data.length + 16 - (data.length % 16));
    }

    public byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0)
            throw new Exception("Empty string");
        try {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            // The text is turned into bytes with the platform default charset.
            byte[] encrypted = cipher.doFinal(padWithZeros(text.getBytes()));
            return encrypted;
        } catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }

    public byte[] decrypt(String code) throws Exception {
        if (code == null || code.length() == 0)
            throw new Exception("Empty string");
        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // The argument is hex, not raw ciphertext; its decoded length must be a multiple of 16
            // for NoPadding.
            byte[] decrypted = cipher.doFinal(MCrypt.fromHex(code));
            int zeros = 0;
            if (decrypted.length > 0) {
                // Cut the trailing zero bytes from the end
                for (int i = decrypted.length - 1; i >= 0; i--) {
                    if (decrypted[i] == 0) {
                        zeros++;
                    } else {
                        break;
                    }
                }
                // Zero bytes at the end of the plaintext itself are removed too, since nothing
                // tells them apart from padding.
                if (zeros > 0) {
                    byte[] decrypted2 = new byte[decrypted.length - zeros];
                    System.arraycopy(decrypted, 0, decrypted2, 0, decrypted.length - zeros);
                    return decrypted2;
                }
            }
            return decrypted;
        } catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }
    }
}
