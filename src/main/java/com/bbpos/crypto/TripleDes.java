/*
 * Decrypts hex-encoded data with triple DES and returns the plaintext as lowercase hex. decryptHex
 * parses data and key into bytes, tripleDesDecrypt widens the key with expandKey, decrypts each
 * 8-byte block in ECB mode, then XORs blocks after the first with the preceding ciphertext block.
 * A cipher failure makes tripleDesDecrypt return null.
 */
package com.bbpos.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class TripleDes {

   // Expands an 8, 16 or 24 byte DES key to a 24 byte triple DES key.
   private static byte[] expandKey(byte[] key) {
      byte[] expanded = new byte[24];
      if(key.length == 8) {
         for(int i = 0; i < 8; ++i) {
            expanded[i] = key[i];
            // Three copies of one key make the triple DES encrypt-decrypt-encrypt sequence act as
            // single DES.
            expanded[i + 8] = key[i];
            expanded[i + 16] = key[i];
         }

         return expanded;
      } else if(key.length == 16) {
         for(int i = 0; i < 8; ++i) {
            expanded[i] = key[i];
            expanded[i + 8] = key[i + 8];
            // The third part reuses the first half, giving the K1-K2-K1 layout.
            expanded[i + 16] = key[i];
         }

         return expanded;
      } else if(key.length == 24) {
         for(int i = 0; i < 24; ++i) {
            expanded[i] = key[i];
         }

         return expanded;
      } else {
         // Other lengths get a fresh 24-byte array with no key bytes copied.
         return expanded;
      }
   }

   private static byte[] hexToBytes(String hex) {
      byte[] bytes = new byte[hex.length() / 2];
      int index = 0;

      // Expects an even length; an odd length makes the last substring call throw.
      for(int pos = 0; pos < hex.length(); pos += 2) {
         String pair = hex.substring(pos, pos + 2);
         // A pair above 7f wraps to a negative byte, so "ff" becomes -1.
         byte value = (byte)Integer.parseInt(pair, 16);
         bytes[index] = value;
         ++index;
      }

      return bytes;
   }

   protected static String decryptHex(String data, String key) {
      byte[] decrypted = tripleDesDecrypt(hexToBytes(data), hexToBytes(key));

      String result = "";
      for(int i = 0; i < decrypted.length; ++i) {
         // Masking each nibble with 15 undoes sign extension and keeps leading zeros, so byte -1
         // gives "ff" and 0x0a gives "0a".
         result = result + Integer.toString(decrypted[i] >> 4 & 15, 16) + Integer.toString(decrypted[i] & 15, 16);
      }

      return result;
   }

   protected static byte[] tripleDesDecrypt(byte[] data, byte[] key) {
      SecretKeySpec keySpec = new SecretKeySpec(expandKey(key), "DESede");

      try {
         // With no padding, data whose length is not a multiple of 8 throws
         // IllegalBlockSizeException, which returns null.
         Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
         cipher.init(Cipher.DECRYPT_MODE, keySpec);
         byte[] decrypted = cipher.doFinal(data);

         // Chains each block with the previous ciphertext block (CBC with a zero IV).
         for(int i = 8; i < decrypted.length; ++i) {
            // Byte 8 is XORed with ciphertext byte 0, and so on.
            decrypted[i] = (byte)(decrypted[i] ^ data[i - 8]);
         }

         return decrypted;
      } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
         return null;
      }
   }
}
