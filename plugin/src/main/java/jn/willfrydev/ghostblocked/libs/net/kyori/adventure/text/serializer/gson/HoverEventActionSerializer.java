/*
 * Supplies a Gson adapter for HoverEvent.Action values, built by IndexedSerializer.lenient from
 * HoverEvent.Action.NAMES and the one string in decodedStrings. That string is decrypted with DES
 * when the class loads. initInts must run before initStrings, because the array size, slot index,
 * key length and cipher mode are read from intConstants. The slot order differs from the DES
 * helper in BlockNBTComponentPosSerializer: here the key length is in [2] and the mode is in [3].
 */
package jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.serializer.gson;

import com.google.gson.TypeAdapter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.event.HoverEvent;

final class HoverEventActionSerializer {
   static final TypeAdapter<HoverEvent.Action<?>> INSTANCE;
   private static String[] decodedStrings;
   private static int[] intConstants;

   private static void initStrings() {
      decodedStrings = new String[intConstants[1]];
      decodedStrings[intConstants[0]] = decryptDes("", "");
   }

   private HoverEventActionSerializer() {
   }

   // Index, key length and cipher mode constants
   private static void initInts() {
      intConstants = new int[4];
      intConstants[0] = (134 + 102 - 141 + 67 ^ 12 + 97 - 96 + 158) & (92 + 32 - 88 + 93 ^ 97 + 104 - 151 + 86 ^ -" ".length());
      intConstants[1] = " ".length();
      intConstants[2] = 73 + 57 - 52 + 59 ^ 52 + 16 - -30 + 31;
      // "  ".length() is 2, the value of Cipher.DECRYPT_MODE, which decryptDes passes to
      // cipher.init.
      intConstants[3] = "  ".length();
   }

   static {
      initInts();
      initStrings();
      INSTANCE = IndexedSerializer.lenient(decodedStrings[intConstants[0]], HoverEvent.Action.NAMES);
   }

   private static String decryptDes(String strToDecrypt, String secret) {
      try {
         // Arrays.copyOf cuts the digest to intConstants[2] bytes, or pads it with zeros if the
         // digest is shorter.
         SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(secret.getBytes(StandardCharsets.UTF_8)), intConstants[2]), "DES");
         Cipher cipher = Cipher.getInstance("DES");
         cipher.init(intConstants[3], secretKey);
         return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
      } catch (Exception e) {
         e.printStackTrace();
         // Failures print a stack trace and return null, so the static block still builds
         // INSTANCE, using that null slot.
         return null;
      }
   }
}
