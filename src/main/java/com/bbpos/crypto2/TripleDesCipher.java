package com.bbpos.crypto2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class TripleDesCipher {
    protected static final byte[] defaultKey = {0, 0, 0, 0, 0, 0, 0, 0};

    // Expands an 8, 16 or 24 byte key to a 24 byte triple-DES key; other lengths give all zeros.
    private static byte[] toDesKey24(byte[] bArr) {
        byte[] bArr2 = new byte[24];
        if (bArr.length == 8) {
            for (int i = 0; i < 8; i++) {
                bArr2[i] = bArr[i];
                bArr2[i + 8] = bArr[i];
                bArr2[i + 16] = bArr[i];
            }
        } else if (bArr.length == 16) {
            for (int i2 = 0; i2 < 8; i2++) {
                bArr2[i2] = bArr[i2];
                bArr2[i2 + 8] = bArr[i2 + 8];
                bArr2[i2 + 16] = bArr[i2];
            }
        } else if (bArr.length == 24) {
            for (int i3 = 0; i3 < 24; i3++) {
                bArr2[i3] = bArr[i3];
            }
        }
        return bArr2;
    }

    private static byte[] hexToBytes(String str) {
        byte[] bArr = new byte[(str.length() / 2)];
        int i = 0;
        while (i < str.length()) {
            bArr[i / 2] = (byte) Integer.parseInt(str.substring(i, i + 2), 16);
            i += 2;
        }
        return bArr;
    }

    protected static String decryptToHex(String str, String str2) {
        byte[] decryptBytes = decryptBytes(hexToBytes(str), hexToBytes(str2));
        String str3 = "";
        for (int i = 0; i < decryptBytes.length; i++) {
            str3 = String.valueOf(str3) + Integer.toString((decryptBytes[i] >> 4) & 15, 16);
            str3 = String.valueOf(str3) + Integer.toString(decryptBytes[i] & 15, 16);
        }
        return str3;
    }

    protected static byte[] decryptBytes(byte[] bArr, byte[] bArr2) {
        byte[] bArr3 = new byte[21];
        System.arraycopy(CipherAlgorithmBytes.algorithm, 0, bArr3, 0, CipherAlgorithmBytes.algorithm.length);
        System.arraycopy(CipherModeBytes.mode, 0, bArr3, CipherAlgorithmBytes.algorithm.length, CipherModeBytes.mode.length);
        System.arraycopy(CipherPaddingBytes.padding, 0, bArr3, CipherAlgorithmBytes.algorithm.length + CipherModeBytes.mode.length, CipherPaddingBytes.padding.length);
        byte[] bArr4 = new byte[7];
        System.arraycopy(CipherAlgorithmBytes.algorithm, 0, bArr4, 0, bArr4.length - 1);
        SecretKeySpec secretKeySpec = new SecretKeySpec(toDesKey24(bArr2), new String(bArr4));
        try {
            Cipher instance = Cipher.getInstance(new String(bArr3));
            instance.init(2, secretKeySpec);
            byte[] doFinal = instance.doFinal(bArr);
            // Chain each block after the first with the preceding ciphertext block.
            for (int i = 8; i < doFinal.length; i++) {
                doFinal[i] = (byte) (doFinal[i] ^ bArr[i - 8]);
            }
            return doFinal;
        } catch (NoSuchPaddingException unused) {
            return null;
        } catch (NoSuchAlgorithmException unused2) {
            return null;
        } catch (InvalidKeyException unused3) {
            return null;
        } catch (BadPaddingException unused4) {
            return null;
        } catch (IllegalBlockSizeException unused5) {
            return null;
        }
    }
}
