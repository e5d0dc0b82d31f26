/*
 * Decrypts data with triple DES and returns the plaintext as bytes or as lowercase hex.
 * decryptToHex parses data and key from hex and hands them to decryptBytes. decryptBytes expands
 * the key to 24 bytes, builds the transformation and key names from shared byte arrays, decrypts,
 * then chains blocks. Any cryptographic failure comes back as null.
 */
package com.bbpos.crypto2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class TripleDesCipher {
    /**
     * An 8-byte key is one of the sizes toDesKey24 accepts; it is repeated into all three parts.
     */
    protected static final byte[] defaultKey = {0, 0, 0, 0, 0, 0, 0, 0};

    // Expands an 8, 16 or 24 byte key to a 24 byte triple-DES key; other lengths give all zeros.
    private static byte[] toDesKey24(byte[] key) {
        byte[] expanded = new byte[24];
        if (key.length == 8) {
            for (int i = 0; i < 8; i++) {
                expanded[i] = key[i];
                expanded[i + 8] = key[i];
                expanded[i + 16] = key[i];
            }
        } else if (key.length == 16) {
            // A 16-byte key K1K2 becomes K1K2K1, so the third part reuses the first half.
            for (int i = 0; i < 8; i++) {
                expanded[i] = key[i];
                expanded[i + 8] = key[i + 8];
                expanded[i + 16] = key[i];
            }
        } else if (key.length == 24) {
            for (int i = 0; i < 24; i++) {
                expanded[i] = key[i];
            }
        }
        return expanded;
    }

    /**
     * Reads two hex digits per byte, so "0aff" gives {10, -1}; the input must have even length and
     * hold only hex digits, or substring or parseInt throws.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        int i = 0;
        while (i < hex.length()) {
            bytes[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
            i += 2;
        }
        return bytes;
    }

    protected static String decryptToHex(String data, String key) {
        byte[] decrypted = decryptBytes(hexToBytes(data), hexToBytes(key));
        String hex = "";
        for (int i = 0; i < decrypted.length; i++) {
            // High nibble then low nibble, so byte -1 gives "ff" and byte 5 gives "05"; masking
            // with 15 drops the sign bits the shift carries in.
            hex = hex + Integer.toString((decrypted[i] >> 4) & 15, 16);
            hex = hex + Integer.toString(decrypted[i] & 15, 16);
        }
        return hex;
    }

    protected static byte[] decryptBytes(byte[] data, byte[] key) {
        byte[] transformation = new byte[21];
        System.arraycopy(CipherAlgorithmBytes.algorithm, 0, transformation, 0, CipherAlgorithmBytes.algorithm.length);
        System.arraycopy(CipherModeBytes.mode, 0, transformation, CipherAlgorithmBytes.algorithm.length, CipherModeBytes.mode.length);
        System.arraycopy(CipherPaddingBytes.padding, 0, transformation, CipherAlgorithmBytes.algorithm.length + CipherModeBytes.mode.length, CipherPaddingBytes.padding.length);
        byte[] algorithm = new byte[7];
        // The key algorithm name comes from the first six algorithm bytes.
        System.arraycopy(CipherAlgorithmBytes.algorithm, 0, algorithm, 0, algorithm.length - 1);
        SecretKeySpec secretKeySpec = new SecretKeySpec(toDesKey24(key), new String(algorithm));
        try {
            Cipher cipher = Cipher.getInstance(new String(transformation));
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            byte[] decrypted = cipher.doFinal(data);
            // Chain each block after the first with the preceding ciphertext block.
            for (int i = 8; i < decrypted.length; i++) {
                // Output byte i is XORed with input byte i-8, so the first block keeps the
                // cipher's output.
                decrypted[i] = (byte) (decrypted[i] ^ data[i - 8]);
            }
            return decrypted;
        } catch (NoSuchPaddingException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (InvalidKeyException e) {
            return null;
        } catch (BadPaddingException e) {
            return null;
        } catch (IllegalBlockSizeException e) {
            return null;
        }
    }
}
