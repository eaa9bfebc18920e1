/*
 * Supplies a Gson adapter that maps ClickEvent.Action values through IndexedSerializer.lenient,
 * built from ClickEvent.Action.NAMES. The first argument is the single string in decodedStrings,
 * made by Blowfish decryption at class load. The static block must call initInts first, because
 * the array size, slot index and cipher mode come from intConstants. initStrings must finish
 * before INSTANCE reads its slot.
 */
package jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.serializer.gson;

import com.google.gson.TypeAdapter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.event.ClickEvent;

final class ClickEventActionSerializer {
   static final TypeAdapter<ClickEvent.Action> INSTANCE;
   private static String[] decodedStrings;
   private static int[] intConstants;

   private ClickEventActionSerializer() {
   }

   private static String decryptBlowfish(String strToDecrypt, String secret) {
      try {
         // The whole digest of the UTF-8 secret is the Blowfish key, with no cut to a fixed length
         // as in the DES helpers.
         SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("").digest(secret.getBytes(StandardCharsets.UTF_8)), "Blowfish");
         Cipher cipher = Cipher.getInstance("Blowfish");
         // intConstants[2] is 2, the value of Cipher.DECRYPT_MODE.
         cipher.init(intConstants[2], secretKey);
         return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   private static void initStrings() {
      decodedStrings = new String[intConstants[1]];
      decodedStrings[intConstants[0]] = decryptBlowfish("", "");
   }

   // Index and cipher mode constants
   private static void initInts() {
      intConstants = new int[3];
      intConstants[0] = (0xd0 ^ 0x89) & ~(0x9b ^ 0xc2);
      intConstants[1] = " ".length();
      intConstants[2] = "  ".length();
   }

   static {
      initInts();
      initStrings();
      INSTANCE = IndexedSerializer.lenient(decodedStrings[intConstants[0]], ClickEvent.Action.NAMES);
   }
}
