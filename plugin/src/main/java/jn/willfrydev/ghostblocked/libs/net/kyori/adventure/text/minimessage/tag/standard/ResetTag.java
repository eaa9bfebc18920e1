/*
 * Registers the reset tag by mapping its name directly to ParserDirective.RESET, so the parser
 * acts on it itself rather than inserting a component. The static initializer fills the integer
 * table before the string table, because the string slots, the RESET constant and the resolver's
 * name are all addressed through it.
 */
package jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.tag.standard;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.tag.ParserDirective;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

final class ResetTag {
    private static final String RESET;
    static final TagResolver RESOLVER;
    /**
     * Sizes and indices for the string table; it has to be filled before initStringTable runs.
     */
    private static int[] ints;
    private static String[] strings;

    static {
      ResetTag.initIntTable();
      ResetTag.initStringTable();
        RESET = ResetTag.strings[ResetTag.ints[0]];
        RESOLVER = TagResolver.resolver(ResetTag.strings[ResetTag.ints[1]], ParserDirective.RESET);
    }
    
    private static void initStringTable() {
        // Sized by ints[2], which is two: one slot for the RESET constant and one for the
        // registered tag name.
        ResetTag.strings = new String[ResetTag.ints[2]];
        ResetTag.strings[ResetTag.ints[0]] = decryptDes("", "");
        ResetTag.strings[ResetTag.ints[1]] = xorDecode("", "");
    }
    
  private static void initIntTable() {
        (ResetTag.ints = new int[4])[0] = (0xF3 ^ 0xA7) & ~(0x78 ^ 0x2C);
        ResetTag.ints[1] = " ".length();
        ResetTag.ints[2] = "  ".length();
        ResetTag.ints[3] = 93 + 17 - 67 + 98 ^ 98 + 120 - 89 + 4;
    }
    
    // Base64-decodes the input, then XORs it with the repeating key
    private static String xorDecode(String encoded, final String s) {
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder sb = new StringBuilder();
        final char[] charArray = s.toCharArray();
        int keyIndex = ResetTag.ints[0];
        final char[] chars = encoded.toCharArray();
        final int length = chars.length;
        int i = ResetTag.ints[0];
        while (isLessThan(i, length)) {
            // keyIndex % key length repeats the key, so a 3-character key XORs input character 4
            // with key character 1.
            sb.append((char)(chars[i] ^ charArray[keyIndex % charArray.length]));
            ++keyIndex;
            ++i;
        }
        return String.valueOf(sb);
    }
    
    private static String decryptDes(final String s, final String s2) {
        String s3 = null;
        try {
            // The digest is cut to ints[3] bytes with Arrays.copyOf before it becomes the DES key,
            // and mode ints[2] is 2, Cipher.DECRYPT_MODE.
            final SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(s2.getBytes(StandardCharsets.UTF_8)), ResetTag.ints[3]), "DES");
            final Cipher instance = Cipher.getInstance("DES");
            instance.init(ResetTag.ints[2], key);
            s3 = new String(instance.doFinal(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            // Errors are printed and the method returns null rather than throwing.
            ex.printStackTrace();
        }
        return s3;
    }
    
  private static boolean isLessThan(final int n, final int n2) {
        return n < n2;
    }
    
    private ResetTag() {
    }
}
