/*
 * Supplies one string constant, NAMESPACE, set once when the class loads. The static block fills
 * an int table, decrypts one Base64 Blowfish ciphertext into a one-slot string table, then copies
 * that slot out.
 */
package jn.willfrydev.ghostblocked.libs.net.kyori.adventure;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Adventure {
    public static final String NAMESPACE;

    private Adventure() {
    }

    // Decrypts Base64 Blowfish ciphertext using the MD5 digest of the key string.
    private static String decryptBlowfish(final String input, final String ke) {
        // Any failure prints the stack trace and returns null, which would leave NAMESPACE null.
        try {
            SecretKeySpec k = new SecretKeySpec(MessageDigest.getInstance("MD5").digest((ke).getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher c = Cipher.getInstance("Blowfish");
            // constants[2] is 2, the value of Cipher.DECRYPT_MODE.
            c.init(Adventure.constants[2], k);
            return new String(c.doFinal(Base64.getDecoder().decode((input).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (final Exception ef) {
            ef.printStackTrace();
        }
        return null;
    }

    private static int[] constants;
    private static String[] strings;

    private static void initConstants() {
        constants = new int[3];
        constants[0] = (87 + 140 - 192 + 128 ^ 90 + 27 - 103 + 129) & (0xaf ^ 0xa1 ^ (0x54 ^ 0x76) ^ -" ".length());
        constants[1] = " ".length();
        constants[2] = ("  ").length();
    }

    private static void initStrings() {
        // constants[1] is 1, so the table has a single slot and constants[0] must be 0 for the
        // next line to succeed.
        strings = new String[Adventure.constants[1]];
        Adventure.strings[Adventure.constants[0]] = decryptBlowfish("uwrzQ+GudFjdUfzcfFsZGw==", "tcVQY");
    }

    static {
        // initStrings reads the constants table, so initConstants must run first.
        initConstants();
        initStrings();
        NAMESPACE = Adventure.strings[Adventure.constants[0]];
    }
}
