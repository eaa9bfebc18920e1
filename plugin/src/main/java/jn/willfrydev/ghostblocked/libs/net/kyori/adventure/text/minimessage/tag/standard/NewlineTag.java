/*
 * Registers the MiniMessage tag that inserts a line break, and turns a newline component back into
 * a self-closing tag when serializing. The static initializer fills the integer table first and
 * then the string table, because every string slot and every later lookup is indexed through the
 * integers. The tag names and the NEWLINE and BR constants are read from the string table. Parsing
 * goes through create and serialization through claimComponent, and RESOLVER joins the two.
 */
package jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.tag.standard;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.Component;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.Context;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.ParsingException;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.internal.serializer.Emitable;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.internal.serializer.SerializableResolver;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.tag.Tag;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.jetbrains.annotations.Nullable;

final class NewlineTag {
    private static final String NEWLINE;
    private static final String BR;
    /**
     * Index and size table shared by every lookup in this class; it must be filled before
     * initStringTable or any string access runs.
     */
    private static int[] ints;
    static final TagResolver RESOLVER;
    /**
     * Strings looked up by position through ints, filled once during class initialization and only
     * read afterwards.
     */
    private static String[] strings;

    static {
      NewlineTag.initIntTable();
      NewlineTag.initStringTable();
        NEWLINE = NewlineTag.strings[NewlineTag.ints[1]];
        BR = NewlineTag.strings[NewlineTag.ints[2]];
        // Two-slot array, sized by ints[2], that holds the names the tag answers to; it is passed
        // to StandardTags.names to build the resolver's name set.
        final String[] array = new String[NewlineTag.ints[2]];
        array[NewlineTag.ints[0]] = NewlineTag.strings[NewlineTag.ints[3]];
        array[NewlineTag.ints[1]] = NewlineTag.strings[NewlineTag.ints[4]];
        // claimingComponent pairs the parser side (create) with the serializer side
        // (claimComponent), so one resolver handles both directions.
        RESOLVER = SerializableResolver.claimingComponent(StandardTags.names(array), NewlineTag::create, NewlineTag::claimComponent);
    }
    
  private static void initIntTable() {
        (NewlineTag.ints = new int[7])[0] = (0x64 ^ 0x54) & ~(0x63 ^ 0x53);
        NewlineTag.ints[1] = " ".length();
        NewlineTag.ints[2] = "  ".length();
        NewlineTag.ints[3] = "   ".length();
        NewlineTag.ints[4] = 0x59 ^ 0x2E ^ (0xDD ^ 0xAE);
        NewlineTag.ints[5] = 0x17 ^ 0x12;
        NewlineTag.ints[6] = 0x19 ^ 0x11;
    }
    
    @Nullable
    static Emitable claimComponent(final Component component) {
        // Only a component equal to Component.newline() is claimed; for anything else this
        // resolver returns null and does not claim it.
        if (isNonZero(Component.newline().equals(component) ? 1 : 0)) {
            return emitter -> {
                // Emitted as a self-closing tag because a line break has no content to wrap.
                emitter.selfClosingTag(NewlineTag.strings[NewlineTag.ints[0]]);
                "".length();
            };
        }
        return null;
    }
    
    private static String decryptDes(final String s, final String s2) {
        String s3 = null;
        try {
            // The key text is hashed, and Arrays.copyOf cuts the digest to ints[6] bytes to form
            // the DES key.
            final SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(s2.getBytes(StandardCharsets.UTF_8)), NewlineTag.ints[6]), "DES");
            final Cipher instance = Cipher.getInstance("DES");
            // ints[2] is 2, the value of Cipher.DECRYPT_MODE.
            instance.init(NewlineTag.ints[2], key);
            s3 = new String(instance.doFinal(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            // Any failure is printed and swallowed, so the caller gets null instead of an
            // exception.
            ex.printStackTrace();
        }
        return s3;
    }
    
  private static void initStringTable() {
        NewlineTag.strings = new String[NewlineTag.ints[5]];
        NewlineTag.strings[NewlineTag.ints[0]] = decryptString("", "");
        NewlineTag.strings[NewlineTag.ints[1]] = decryptDes("", "");
        NewlineTag.strings[NewlineTag.ints[2]] = xorDecode("", "");
        NewlineTag.strings[NewlineTag.ints[3]] = xorDecode("", "");
        NewlineTag.strings[NewlineTag.ints[4]] = xorDecode("", "");
    }
    
    private NewlineTag() {
    }
    
  private static boolean isNonZero(final int n) {
        return n != 0;
    }
    
    private static String decryptString(final String s, final String s2) {
        String s3 = null;
        try {
            final SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(s2.getBytes(StandardCharsets.UTF_8)), "");
            final Cipher instance = Cipher.getInstance("");
            instance.init(NewlineTag.ints[2], key);
            s3 = new String(instance.doFinal(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return s3;
    }
    
    static Tag create(final ArgumentQueue argumentQueue, final Context context) throws ParsingException {
        // Arguments and context are ignored, so every use inserts the same newline component, and
        // the self-closing form means the tag never wraps content.
        return Tag.selfClosingInserting(Component.newline());
    }
    
    // Base64-decodes the input, then XORs it with the repeating key
    private static String xorDecode(String encoded, final String s) {
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder sb = new StringBuilder();
        final char[] charArray = s.toCharArray();
        int keyIndex = NewlineTag.ints[0];
        final char[] chars = encoded.toCharArray();
        final int length = chars.length;
        int i = NewlineTag.ints[0];
        while (isLessThan(i, length)) {
            // The key index wraps with the modulo, so a 2-character key XORs input character 3
            // with key character 1.
            sb.append((char)(chars[i] ^ charArray[keyIndex % charArray.length]));
            ++keyIndex;
            ++i;
        }
        return String.valueOf(sb);
    }
    
  private static boolean isLessThan(final int n, final int n2) {
        return n < n2;
    }
}
