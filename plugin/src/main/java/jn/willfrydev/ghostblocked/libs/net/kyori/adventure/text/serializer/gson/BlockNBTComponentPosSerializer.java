/*
 * Reads and writes BlockNBTComponent.Pos values as their string form through Gson. read takes the
 * next JSON string and parses it with Pos.fromString. If parsing fails, it throws a
 * JsonParseException whose message puts the input text between the two strings in decodedStrings.
 * write emits asString. The static block must run initInts before initStrings, because every
 * index, array size, cipher mode and key length used by the decoding helpers comes from
 * intConstants. INSTANCE is wrapped with nullSafe, so JSON null reads as null and a null Pos
 * writes JSON null.
 */
package jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.serializer.gson;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.BlockNBTComponent;

final class BlockNBTComponentPosSerializer extends TypeAdapter<BlockNBTComponent.Pos> {
   static final TypeAdapter<BlockNBTComponent.Pos> INSTANCE;
   /**
    * Filled once by initInts and read by every other method for slot indexes, the DES cipher mode
    * and the key length.
    */
   private static int[] intConstants;
   private static String[] decodedStrings;

   @Override
   public BlockNBTComponent.Pos read(final JsonReader in) throws IOException {
      String pos = in.nextString();

      try {
         return BlockNBTComponent.Pos.fromString(pos);
      } catch (final IllegalArgumentException e) {
         // The first slot is the prefix, then comes the raw input, and the second slot closes the
         // message.
         StringBuilder message = (new StringBuilder()).append(decodedStrings[intConstants[0]]).append(pos);
         String suffix = decodedStrings[intConstants[1]];
         // Only IllegalArgumentException is converted, and the original exception is not attached
         // as the cause.
         throw new JsonParseException(String.valueOf(message.append(suffix)));
      }
   }

   @Override
   public void write(final JsonWriter out, final BlockNBTComponent.Pos value) throws IOException {
      out.value(value.asString());
      "".length();
   }

   private static String decryptDes(String strToDecrypt, String secret) {
      try {
         // The key is the digest of the UTF-8 secret. Arrays.copyOf cuts it to intConstants[3]
         // bytes, or pads it with zeros if the digest is shorter.
         SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(secret.getBytes(StandardCharsets.UTF_8)), intConstants[3]), "DES");
         Cipher cipher = Cipher.getInstance("DES");
         // intConstants[2] is "  ".length(), which is 2, the value of Cipher.DECRYPT_MODE.
         cipher.init(intConstants[2], secretKey);
         return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
      } catch (Exception e) {
         e.printStackTrace();
         // Any failure, such as bad Base64, bad padding or an unknown algorithm, prints the stack
         // trace and returns null instead of throwing out of the static initializer.
         return null;
      }
   }

   // Base64-decodes the input, then XORs it with the repeated key characters
   private static String xorDecode(String encodedStr, String secretKey) {
      encodedStr = new String(Base64.getDecoder().decode(encodedStr.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
      StringBuilder sb = new StringBuilder();
      char[] key = secretKey.toCharArray();
      int j = intConstants[0];
      char[] chars = encodedStr.toCharArray();
      int length = chars.length;
      int i = intConstants[0];

      while(isLess(i, length)) {
         char c = chars[i];
         // j grows by one per character and the modulo wraps it, so with a 3-character key,
         // successive j values 4, 5 and 6 pick key characters 1, 2 and 0.
         char decryptedChar = (char)(c ^ key[j % key.length]);
         sb.append(decryptedChar);
         "".length();
         ++j;
         ++i;
         "".length();
         if (-"   ".length() >= 0) {
            return null;
         }
      }

      return String.valueOf(sb);
   }

   private static boolean isLess(int left, int right) {
      return left < right;
   }

   // Index, cipher mode and key length constants
   private static void initInts() {
      intConstants = new int[4];
      intConstants[0] = (29 + 142 - 112 + 96 ^ 166 + 100 - 128 + 58) & (0x23 ^ 0x17 ^ (0x29 ^ 0x42) ^ -" ".length());
      intConstants[1] = " ".length();
      intConstants[2] = "  ".length();
      intConstants[3] = 0x2a ^ 0x22;
   }

   private static void initStrings() {
      // The array has intConstants[2] slots, which is 2, one for each string written below.
      decodedStrings = new String[intConstants[2]];
      decodedStrings[intConstants[0]] = decryptDes("", "");
      decodedStrings[intConstants[1]] = xorDecode("", "");
   }

   static {
      initInts();
      initStrings();
      INSTANCE = new BlockNBTComponentPosSerializer().nullSafe();
   }

   /**
    * Private, so the static block makes the only instance.
    */
   private BlockNBTComponentPosSerializer() {
   }
}
