/*
 * Exercises Mnemonic end to end: generation in each language and count, building from entropy,
 * parsing with and without a named language, seed and entropy derivation, and the typed errors
 * with their fields. Many tests round-trip, rendering a mnemonic with toString, parsing it back
 * and comparing with equals, so parsing and equality are checked together.
 */
package org.quadeto.bip39;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

class MnemonicTest {

    // The published BIP-39 vector: 16 zero bytes, and its seed with the passphrase "TREZOR"
    static final String ZERO_PHRASE =
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";
    /**
     * 128 hex digits, the 64-byte seed whose length derivesTheSeed also checks.
     */
    static final String TREZOR_SEED = "c55257c360c07c72029aebc1b53c05ed0362ada38ead3e3e9efa3708e53495531f09a6987599d18264c1e1c92f2cf141630c7a3c4ab7c81b2f001698e7463b04";

    // A valid Simplified Chinese phrase: the first word stands in that list only, the others in
    // both Chinese lists.
    static final String SIMPLIFIED_ONLY_FIRST = "这 的 的 的 的 的 的 的 的 的 的 人";

    /**
     * Composes characters, giving input that differs from the NFKD form of the word lists, so the
     * tests show which methods normalize it.
     */
    static String nfc(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    @Test
    void generatesEveryCountInEveryLanguage() throws Exception {
        for (Language lang : Language.all()) {
            // n takes 12, 15, 18, 21 and 24, the five counts isInvalidWordCount accepts.
            for (int n = 12; n <= 24; n += 3) {
                Mnemonic m = Mnemonic.generateIn(lang, n);
                assertEquals(n, m.wordCount());
                assertTrue(lang.wordList().containsAll(m.words()));
                assertEquals(m, Mnemonic.parseIn(lang, m.toString()));
            }
        }
        assertEquals(Language.English, Mnemonic.generate(24).language());
        // Two SHA1PRNG instances seeded alike before first use yield the same bytes, so equal
        // results show generateInWith takes its entropy from the given source.
        SecureRandom a = SecureRandom.getInstance("SHA1PRNG");
        SecureRandom b = SecureRandom.getInstance("SHA1PRNG");
        a.setSeed(7);
        b.setSeed(7);
        assertEquals(Mnemonic.generateInWith(a, Language.Korean, 15), Mnemonic.generateInWith(b, Language.Korean, 15));
    }

    @Test
    void buildsFromEntropyWithChecksum() {
        // Sixteen zero bytes give eleven index-0 words, and the final word holds the checksum,
        // which lands on "about" (index 3).
        assertEquals(ZERO_PHRASE, Mnemonic.fromEntropy(new byte[16]).toString());
        Mnemonic m = Mnemonic.fromEntropyIn(Language.Czech, new byte[32]);
        // 256 entropy bits plus 8 checksum bits make 264 bits, which at 11 bits per word is 24
        // words.
        assertEquals(24, m.wordCount());
        // The last word of 32 zero bytes carries the checksum 0x66
        assertEquals((byte) 0x66, m.checksum());
        // The last word's 11 bits are the three final zero entropy bits followed by the 8 checksum
        // bits, so its index equals 0x66.
        assertEquals(Language.Czech.wordList().get(0x66), m.words().get(23));
    }

    @Test
    void parsesAnyFormGuessingTheLanguage() {
        Mnemonic japanese = Mnemonic.generateIn(Language.Japanese, 12);
        // Words are joined by ideographic spaces (U+3000), tabs and spaces, with one more
        // ideographic space before and a newline after, and parse must still recover them.
        String spaced = "\u3000" + nfc(String.join("\u3000 \t", japanese.words())) + "\n";
        Mnemonic parsed = Mnemonic.parse(spaced);
        assertEquals(japanese, parsed);
        assertEquals(Language.Japanese, parsed.language());
        // parseNormalized is also expected to accept leading blanks and runs of spaces and tabs.
        assertEquals(Mnemonic.fromEntropy(new byte[16]), Mnemonic.parseNormalized("  " + ZERO_PHRASE.replace(" ", " \t ")));
        assertEquals(Language.SimplifiedChinese, Mnemonic.parse(SIMPLIFIED_ONLY_FIRST).language());
    }

    @Test
    void parsesInAGivenLanguage() {
        Mnemonic korean = Mnemonic.generateIn(Language.Korean, 18);
        assertEquals(korean, Mnemonic.parseIn(Language.Korean, nfc(korean.toString())));
        // toString output is already in list form, so the Normalized variant can take it as is.
        assertEquals(korean, Mnemonic.parseInNormalized(Language.Korean, korean.toString()));
        // Words of both Chinese lists, read in the language that is named
        Mnemonic traditional = Mnemonic.parseIn(Language.TraditionalChinese, "的 的 的 的 的 的 的 的 的 的 的 在");
        assertEquals(Language.TraditionalChinese, traditional.language());
    }

    @Test
    void parsesWithoutChecksumCheck() {
        // With every index zero the low checksum bits are 0 instead of 3, so the checksum fails.
        String badChecksum = ZERO_PHRASE.replace("about", "abandon");
        Mnemonic m = Mnemonic.parseInNormalizedWithoutChecksumCheck(Language.English, badChecksum);
        assertEquals(Collections.nCopies(12, 0), m.wordIndices());
        assertThrows(Mnemonic.Error.InvalidChecksum.class, () -> Mnemonic.parseIn(Language.English, badChecksum));
        // Skipping the checksum does not skip word lookup.
        assertThrows(Mnemonic.Error.UnknownWord.class,
                () -> Mnemonic.parseInNormalizedWithoutChecksumCheck(Language.French, badChecksum.replace("abandon", "zzz")));
    }

    @Test
    void guessesTheLanguage() {
        assertEquals(Language.English, Mnemonic.languageOf(ZERO_PHRASE));
        Mnemonic spanish = Mnemonic.generateIn(Language.Spanish, 12);
        // languageOf takes either a whole phrase or a list of words.
        assertEquals(Language.Spanish, Mnemonic.languageOf(spanish.words()));
        assertEquals(Language.SimplifiedChinese, Mnemonic.languageOf(SIMPLIFIED_ONLY_FIRST));
    }

    @Test
    void derivesTheSeed() {
        Mnemonic m = Mnemonic.fromEntropy(new byte[16]);
        assertEquals(TREZOR_SEED, HexFormat.of().formatHex(m.toSeed("TREZOR")));
        assertEquals(64, m.toSeedNormalized("").length);
        // The passphrase is brought to NFKD first
        String passphrase = "\u00e9t\u00e9";
        // toSeed turns the precomposed é into e plus a combining acute; toSeedNormalized uses the
        // passphrase as given, so the composed form yields a different seed.
        assertArrayEquals(m.toSeedNormalized(Mnemonic.normalizeUTF8(passphrase)), m.toSeed(passphrase));
        assertFalse(Arrays.equals(m.toSeedNormalized(passphrase), m.toSeed(passphrase)));
    }

    @Test
    void recoversTheEntropyInEveryLanguage() {
        // 20 bytes are 160 bits; with 5 checksum bits that is 165 bits, or 15 words.
        byte[] entropy = HexFormat.of().parseHex("7f7f7f7f7f7f7f7f7f7f7f7f7f7f7f7f80808080");
        for (Language lang : Language.all()) {
            Mnemonic m = Mnemonic.fromEntropyIn(lang, entropy);
            assertArrayEquals(entropy, m.toEntropy());
            assertArrayEquals(entropy, Mnemonic.parseIn(lang, m.toString()).toEntropy());
            assertEquals(20, m.toEntropyArray().length());
        }
        // Every word of this one stands in both Chinese lists
        assertArrayEquals(new byte[16], Mnemonic.fromEntropyIn(Language.SimplifiedChinese, new byte[16]).toEntropy());
    }

    @Test
    void readsAMnemonicBack() {
        Mnemonic m = Mnemonic.parse(ZERO_PHRASE);
        assertEquals(Language.English, m.language());
        assertEquals(12, m.wordCount());
        // The last index, 3, is seven zero entropy bits followed by the checksum bits 0011.
        assertEquals(List.of(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3), m.wordIndices());
        assertEquals("about", m.words().get(11));
        assertEquals(ZERO_PHRASE, m.toString());
        assertEquals(3, m.checksum());
        assertEquals(Mnemonic.fromEntropy(new byte[16]).hashCode(), m.hashCode());
        // Same entropy in another language is unequal, so language takes part in equality.
        assertNotEquals(Mnemonic.fromEntropyIn(Language.French, new byte[16]), m);
    }

    @Test
    void helpers() {
        assertEquals("e\u0301te\u0301", Mnemonic.normalizeUTF8("\u00e9t\u00e9"));
        for (int n = 0; n <= 27; n++) {
            // Of 0 to 27, only the five counts from 12 to 24 in steps of 3 are valid.
            assertEquals(!List.of(12, 15, 18, 21, 24).contains(n), Mnemonic.isInvalidWordCount(n));
        }
    }

    @Test
    void rejectsBadCounts() {
        assertEquals(13, assertThrows(Mnemonic.Error.BadWordCount.class, () -> Mnemonic.generate(13)).count);
        // Dropping the leading "abandon " (8 characters) leaves 11 words.
        assertEquals(11, assertThrows(Mnemonic.Error.BadWordCount.class,
                () -> Mnemonic.parse(ZERO_PHRASE.substring(8))).count);
        assertEquals(0, assertThrows(Mnemonic.Error.BadWordCount.class, () -> Mnemonic.parse("  ")).count);
        // 17 bytes are 136 bits, which is not an accepted entropy size; 36 bytes (288 bits) is
        // rejected too.
        assertEquals(136, assertThrows(Mnemonic.Error.BadEntropyBitCount.class,
                () -> Mnemonic.fromEntropy(new byte[17])).count);
        assertThrows(Mnemonic.Error.BadEntropyBitCount.class, () -> Mnemonic.fromEntropy(new byte[36]));
    }

    @Test
    void rejectsBadWords() {
        // Cutting 32 characters removes four "abandon " words, so "zzz" sits at index 3 in a
        // 12-word phrase.
        assertEquals(3, assertThrows(Mnemonic.Error.UnknownWord.class,
                () -> Mnemonic.parse("abandon abandon abandon zzz " + ZERO_PHRASE.substring(32))).index);
        // Both leading words are unknown, and the error reports the first one.
        assertEquals(0, assertThrows(Mnemonic.Error.UnknownWord.class,
                () -> Mnemonic.parse("zzz yyy" + ZERO_PHRASE.substring(15))).index);
        assertThrows(Mnemonic.Error.InvalidChecksum.class,
                () -> Mnemonic.parse(ZERO_PHRASE.replace("about", "zoo")));
        Mnemonic.Error.AmbiguousLanguages ambiguous = assertThrows(Mnemonic.Error.AmbiguousLanguages.class,
                () -> Mnemonic.parse("的 的 的 的 的 的 的 的 的 的 的 在"));
        // Every listed word fits both Chinese lists, and the error names both languages in this
        // order.
        assertEquals(List.of(Language.SimplifiedChinese, Language.TraditionalChinese), ambiguous.langs);
    }
}
