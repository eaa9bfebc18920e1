/*
 * Parses and serializes score components. create reads two arguments, the name and then the
 * objective, and builds a score component from them. emit writes a ScoreComponent back out as a
 * tag with the same two arguments in the same order, so a parse and serialize round trip keeps
 * them aligned. The static initializer builds the integer table before the string table, which
 * supplies the error messages, the tag name and the public SCORE constant. RESOLVER joins create
 * and emit through SerializableResolver.claimingComponent.
 */
package jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.tag.standard;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.Component;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.ScoreComponent;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.Context;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.ParsingException;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.internal.serializer.Emitable;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.internal.serializer.SerializableResolver;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.tag.Tag;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.jetbrains.annotations.Nullable;

final class ScoreTag {
    private static int[] ints;
    /**
     * Public tag-name constant, taken from the string table during static initialization.
     */
    public static final String SCORE;
    static final TagResolver RESOLVER;
    private static String[] strings;

    static {
      ScoreTag.initIntTable();
      ScoreTag.initStringTable();
        SCORE = ScoreTag.strings[ScoreTag.ints[3]];
        // The resolver's name comes from strings[ints[4]], while emit writes the tag under
        // strings[ints[2]].
        RESOLVER = SerializableResolver.claimingComponent(ScoreTag.strings[ScoreTag.ints[4]], ScoreTag::create, ScoreTag::emit);
    }
    
    private static boolean isZero(final int n) {
        return n == 0;
    }
    
    private static void initStringTable() {
        ScoreTag.strings = new String[ScoreTag.ints[5]];
        ScoreTag.strings[ScoreTag.ints[0]] = decryptString("", "");
        ScoreTag.strings[ScoreTag.ints[1]] = decryptDes("", "");
        ScoreTag.strings[ScoreTag.ints[2]] = decryptDes("", "");
        ScoreTag.strings[ScoreTag.ints[3]] = decryptString("", "");
        ScoreTag.strings[ScoreTag.ints[4]] = decryptDes("", "");
    }
    
    private ScoreTag() {
    }
    
    @Nullable
    static Emitable emit(final Component component) {
        // Anything that is not a ScoreComponent is left unclaimed by returning null.
        if (isZero(component instanceof ScoreComponent ? 1 : 0)) {
            return null;
        }
        final ScoreComponent scoreComponent = (ScoreComponent)component;
        return emitter -> {
            // Arguments are emitted with the name first and the objective second, matching the pop
            // order in create.
            emitter.tag(ScoreTag.strings[ScoreTag.ints[2]]).argument(scoreComponent.name()).argument(scoreComponent.objective());
            "".length();
        };
    }
    
    static Tag create(final ArgumentQueue argumentQueue, final Context context) throws ParsingException {
        // Each popOr takes the next argument or fails with a ParsingException carrying its
        // string-table message; the first pop is the name, the second the objective, and further
        // arguments are not read.
        return Tag.inserting(Component.score(argumentQueue.popOr(ScoreTag.strings[ScoreTag.ints[0]]).value(), argumentQueue.popOr(ScoreTag.strings[ScoreTag.ints[1]]).value()));
    }
    
  private static void initIntTable() {
        (ScoreTag.ints = new int[7])[0] = ("  ".length() ^ (0x31 ^ 0x7)) & (141 + 123 - 190 + 87 ^ 72 + 47 - 7 + 37 ^ -" ".length());
        ScoreTag.ints[1] = " ".length();
        ScoreTag.ints[2] = "  ".length();
        ScoreTag.ints[3] = "   ".length();
        ScoreTag.ints[4] = 6 + 99 - 50 + 124 ^ 98 + 159 - 235 + 161;
        ScoreTag.ints[5] = 0x42 ^ 0x62 ^ (0x2A ^ 0xF);
        ScoreTag.ints[6] = 0xA6 ^ 0xAE;
    }
    
    private static String decryptString(final String s, final String s2) {
        String s3 = null;
        try {
            final SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(s2.getBytes(StandardCharsets.UTF_8)), "");
            final Cipher instance = Cipher.getInstance("");
            // Mode ints[2] is 2, Cipher.DECRYPT_MODE, and any exception below is printed and
            // yields null.
            instance.init(ScoreTag.ints[2], key);
            s3 = new String(instance.doFinal(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return s3;
    }
    
    private static String decryptDes(final String s, final String s2) {
        String s3 = null;
        try {
            // Only the first ints[6] bytes of the digest are kept to form the DES key.
            final SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(s2.getBytes(StandardCharsets.UTF_8)), ScoreTag.ints[6]), "DES");
            final Cipher instance = Cipher.getInstance("DES");
            instance.init(ScoreTag.ints[2], key);
            s3 = new String(instance.doFinal(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return s3;
    }
}
