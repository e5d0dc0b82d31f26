package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in helper (not the SDK's code): what the audio-jack swipe reader does with an
 * encrypt-with-settings request. The settings come as tag, length, value: 1 method, 2 key source,
 * 3 padding, 4 MAC length, 5 initial vector, 6 random number, 7 encrypted working key, 8 its check
 * value, 9 key usage, 10 data. Method, source and padding use the SDK's ids.
 */
public final class EncryptionSettings {
    private EncryptionSettings() {
    }

    /** The encrypted data or MAC; null when the settings cannot be served. */
    static byte[] apply(byte[] c, int offset, byte[] masterKey, Supplier<byte[]> sessionKey) {
        Map<Integer, byte[]> t = new HashMap<Integer, byte[]>();
        for (int o = offset; o + 1 < c.length; ) {
            int tag = c[o] & 0xff;
            int len = c[o + 1] & 0xff;
            t.put(tag, Arrays.copyOfRange(c, o + 2, o + 2 + len));
            o += 2 + len;
        }
        int method = t.get(1)[0];
        int source = t.get(2)[0];
        int padding = t.get(3)[0];
        byte[] data = t.get(10);
        byte[] key;
        switch (source) {
            case 1: key = sessionKey.get(); break;
            case 2: key = Arrays.copyOf(sessionKey.get(), 8); break;
            case 3: key = AudioLine.tdes(Cipher.ENCRYPT_MODE, masterKey, null, Arrays.copyOf(t.get(6), 16)); break;
            case 4:
            case 5:
                key = AudioLine.tdes(Cipher.DECRYPT_MODE, masterKey, null, t.get(7));
                byte[] kcv = t.get(8);
                if (!Arrays.equals(Arrays.copyOf(AudioLine.tdes(Cipher.ENCRYPT_MODE, key, null, new byte[8]), kcv.length), kcv))
                    return null;
                break;
            default: key = masterKey;
        }
        if (method >= 5) {
            byte[] mac;
            if (method == 5)
                mac = desMac(Arrays.copyOf(key, 8), zeroPad(data, 8));
            else if (method == 6)
                mac = retailMac(key, zeroPad(data, 8));
            else if (method == 7)
                mac = cbcMac(key, zeroPad(data, 8));
            else
                mac = cbcMac(key, method2Pad(data));
            return Arrays.copyOf(mac, t.get(4)[0]);
        }
        boolean aes = method == 3 || method == 4;
        int block = aes ? 16 : 8;
        byte[] padded = padding == 2 ? pkcs7(data, block) : zeroPad(data, block);
        if (!aes)
            return AudioLine.tdes(Cipher.ENCRYPT_MODE, key, method == 2 ? new byte[8] : null, padded);
        if (key.length != 16)
            return null;
        try {
            Cipher cipher = Cipher.getInstance(method == 4 ? "AES/CBC/NoPadding" : "AES/ECB/NoPadding");
            if (method == 4)
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(t.containsKey(5) ? t.get(5) : new byte[16]));
            else
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(padded);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] zeroPad(byte[] data, int block) {
        return Arrays.copyOf(data, (data.length + block - 1) / block * block);
    }

    static byte[] pkcs7(byte[] data, int block) {
        int n = block - data.length % block;
        byte[] out = Arrays.copyOf(data, data.length + n);
        Arrays.fill(out, data.length, out.length, (byte) n);
        return out;
    }

    static byte[] method2Pad(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(data);
        out.write(0x80);
        return zeroPad(out.toByteArray(), 8);
    }

    /** Last block of triple-DES CBC over whole blocks. */
    public static byte[] cbcMac(byte[] key, byte[] padded) {
        byte[] enc = AudioLine.tdes(Cipher.ENCRYPT_MODE, key, new byte[8], padded);
        return Arrays.copyOfRange(enc, enc.length - 8, enc.length);
    }

    /** ANSI X9.9: single-DES CBC-MAC. */
    static byte[] desMac(byte[] key8, byte[] padded) {
        return cbcMac(key8, padded);
    }

    /** ANSI X9.19: single-DES CBC with the left key, the last block through triple DES. */
    static byte[] retailMac(byte[] key, byte[] padded) {
        byte[] left = Arrays.copyOf(key, 8);
        byte[] chain = new byte[8];
        if (padded.length > 8)
            chain = cbcMac(left, Arrays.copyOf(padded, padded.length - 8));
        byte[] last = Arrays.copyOfRange(padded, padded.length - 8, padded.length);
        for (int i = 0; i < 8; i++)
            last[i] ^= chain[i];
        return AudioLine.tdes(Cipher.ENCRYPT_MODE, key, null, last);
    }
}
