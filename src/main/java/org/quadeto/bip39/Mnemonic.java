package org.quadeto.bip39;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A BIP-39 mnemonic handler.
 *
 * A mnemonic can be parsed from words in any of the supported languages,
 * built from entropy, or generated securely, and converted to a seed or
 * back to its entropy.
 */
public class Mnemonic {

    // Min number of words
    public static final int MIN_NB_WORDS = 12;

    // Max number of words
    public static final int MAX_NB_WORDS = 24;

    // EOF sentinel value
    public static final int EOF = 0x7fff;

    /**
     * Mnemonic language
     */
    private final Language lang;

    /**
     * Mnemonic words as indexes.
     */
    private final int[] words;

    /**
     * Callers pass a 24-slot array with real indices first and EOF in every unused slot. words(),
     * wordCount() and equals rely on that layout.
     */
    private Mnemonic(Language lang, int[] words) {
        this.lang = lang;
        this.words = words;
    }

    /**
     * Normalize a string as NFKD.
     * If the string is already normalized, return the string as-is.
     */
    public static String normalizeUTF8(String str) {
        // BIP-39 compares words and passphrases in NFKD, so differently composed input must be
        // brought to that form before lookup or seeding.
        if (Normalizer.isNormalized(str, Normalizer.Form.NFKD)) {
            return str;
        } else {
            return Normalizer.normalize(str, Normalizer.Form.NFKD);
        }
    }

    /**
     * Generate a mnemonic from entropy bytes in a given language
     * <br/>
     * **Warning** if you call this outside a test you're probably doing it wrong.
     */
    public static Mnemonic fromEntropyIn(Language language, byte[] entropy) {
        final int MIN_ENTROPY_BITS = 128;
        final int MAX_ENTROPY_BITS = 256;
        final int MAX_CHECKSUM_BITS = (MAX_ENTROPY_BITS / 32); // sha256 produces 256 bits

        int nbBytes = entropy.length;
        int nbBits = nbBytes * 8;
        // Accepts 16, 20, 24, 28 or 32 bytes only.
        if ((nbBits % 32 != 0) || nbBits < MIN_ENTROPY_BITS || nbBits > MAX_ENTROPY_BITS) {
            throw new Error.BadEntropyBitCount(nbBits);
        }

        // (128 bits = 12 words) through (256 bits, 24 words)
        // Checksum is ENT / 32
        byte[] hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            hash = digest.digest(entropy);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 not available", e);
        }

        // Convert bytes to bits
        boolean[] bits = new boolean[MAX_ENTROPY_BITS + MAX_CHECKSUM_BITS];

        for (int i = 0; i < nbBytes; i++) {
            for (int j = 0; j < 8; j++) {
                // Extract the bit
                bits[i * 8 + j] = (entropy[i] & (1 << (7 - j))) != 0;
            }
        }

        // The checksum is the first ENT/32 bits of the SHA-256 hash, placed right after the
        // entropy bits. For example, 16 bytes give 4 checksum bits at bit positions 128 to 131. At
        // most 8 bits are used, so only hash[0] is read.
        for (int i = 0; i < nbBytes / 4; i++) {
            // Same as above
            bits[8 * nbBytes + i] = (hash[i / 8] & (1 << (7 - (i % 8)))) != 0;
        }

        // Get the words
        int[] words = new int[MAX_NB_WORDS];
        Arrays.fill(words, EOF);

        // Each 4 bytes carry 32 entropy bits plus 1 checksum bit, which is 33 bits or 3 words. For
        // example, 16 bytes give 12 words.
        int nbWords = (nbBytes * 3) / 4;
        for (int i = 0; i < nbWords; i++) {
            int idx = 0;

            // Read an 11-bit index
            for (int j = 0; j < 11; j++) {
                // Index the bits
                if (bits[i * 11 + j]) {
                    // Bits are read most significant first, so each index is in the range 0 to
                    // 2047. It can never equal the EOF sentinel 0x7fff.
                    idx += (1 << (10 - j));
                }
            }

            words[i] = idx;
        }

        return new Mnemonic(language, words);
    }

    /**
     * Generate a mnemonic from entropy bytes
     */
    public static Mnemonic fromEntropy(byte[] entropy) {
        return Mnemonic.fromEntropyIn(Language.English, entropy);
    }

    /**
     * Generate a secure mnemonic with a user-defined language and word count,
     * using a custom random number generator
     *
     * <p>**Warning** if you call this outside a test you're probably doing it wrong.</p>
     */
    public static Mnemonic generateInWith(SecureRandom rng, Language language, int wordCount) {
        if (isInvalidWordCount(wordCount)) {
            throw new Error.BadWordCount(wordCount);
        }

        // This is the inverse of the word count formula. For example, 12 words need 16 bytes and
        // 24 words need 32 bytes.
        int nbBytes = wordCount / 3 * 4;
        byte[] entropy = new byte[nbBytes];
        rng.nextBytes(entropy);

        return Mnemonic.fromEntropyIn(language, entropy);
    }

    /**
     * Generate a secure mnemonic with a user-defined language and word count
     */
    public static Mnemonic generateIn(Language language, int wordCount) {
        var rand = new SecureRandom();
        return generateInWith(rand, language, wordCount);
    }

    /**
     * Generate a secure mnemonic with a user-defined word count
     */
    public static Mnemonic generate(int wordCount) {
        return Mnemonic.generateIn(Language.English, wordCount);
    }

    /**
     * Get the language for this mnemonic
     */
    public Language language() {
        return this.lang;
    }

    /**
     * Get the words for this mnemonic
     */
    public List<String> words() {
        var list = lang.wordList();

        return wordIndices()
                .stream()
                .map(list::get)
                .toList();
    }

    /**
     * Get the word indices for this mnemonic
     *
     * The indices are a compact representation for storage, not meant to be displayed to a user.
     * They can be presented to a user in any one of the defined languages.
     */
    public List<Integer> wordIndices() {
        // Stops at the first EOF, so any indices after a sentinel would be ignored.
        return Arrays.stream(words)
                .takeWhile(w -> w != EOF)
                .boxed()
                .toList();
    }

    public static Language languageOf(List<String> mnemonicWords) {
        var words = mnemonicWords.iterator();

        if (!words.hasNext()) {
            throw new Error.BadWordCount(0);
        }

        // First, try using a language with a globally unique first word
        String firstWord = words.next();

        // A blank input splits into a single empty token, which is reported here as zero words.
        if (firstWord.length() == 0) {
            throw new Error.BadWordCount(0);
        }

        List<Language> langs = Language.all();

        // The first unique language in Language.all() order whose list contains the first word
        // wins.
        for (var lang : langs) {
            if (lang.uniqueWords() && lang.findWord(firstWord) >= 0) {
                return lang;
            }
        }

        // The words are not unique, so try checking all words against all word lists
        boolean[] possible = new boolean[Language.MAX_NB_LANGUAGES];

        for (int i = 0; i < langs.size(); i++) {
            // Languages with unique words were already ruled out by the first-word check, so only
            // the others stay candidates.
            possible[i] = !langs.get(i).uniqueWords();
        }

        // idx is the 0-based position of the word being checked. The loop starts again at the
        // first word, which the other lists must hold too, so idx starts at 0.
        int idx = 0;
        words = mnemonicWords.iterator();
        while (words.hasNext()) {
            String word = words.next();
            for (int i = 0; i < langs.size(); i++) {
                possible[i] = possible[i] && (langs.get(i).findWord(word) >= 0);
            }

            List<Language> remaining = new ArrayList<>();

            for (int i = 0; i < langs.size(); i++) {
                if (possible[i]) {
                    remaining.add(langs.get(i));
                }
            }

            if (remaining.isEmpty()) {
                throw new Error.UnknownWord(idx);
            }

            // Returns as soon as one candidate is left. Later words are not checked here, but the
            // parse methods reject them if they are unknown.
            if (remaining.size() == 1) {
                return remaining.get(0);
            }

            idx += 1;
        }

        List<Language> ambiguous = new ArrayList<>();

        for (int i = 0; i < langs.size(); i++) {
            if (possible[i]) {
                ambiguous.add(langs.get(i));
            }
        }

        // Reached when the input runs out with several candidates left, for example a single word
        // that is not in any unique list.
        throw new Error.AmbiguousLanguages(ambiguous);
    }

    /**
     * Guess the language from a mnemonic word set
     */
    public static Language languageOf(String mnemonic) {
        // Trimming first keeps leading whitespace from producing an empty first token.
        return languageOf(Arrays.asList(mnemonic.trim().split("\\s+")));
    }

    /**
     * Parse a mnemonic with a given language, without unicode normalization,
     * also checking the checksum
     */
    public static Mnemonic parseInNormalized(Language language, String s) throws Error {
        int nbWords = (int) Arrays.stream(s.trim().split("\\s+")).count();

        if (isInvalidWordCount(nbWords)) {
            throw new Error.BadWordCount(nbWords);
        }

        int[] words = new int[MAX_NB_WORDS];
        Arrays.fill(words, EOF);

        boolean[] bits = new boolean[MAX_NB_WORDS * 11];
        String[] splitWords = s.trim().split("\\s+");
        for (int i = 0; i < nbWords; i++) {
            String word = splitWords[i];
            int idx = language.findWord(word);

            // The UnknownWord index is the 0-based position of the word.
            if (idx < 0) {
                throw new Error.UnknownWord(i);
            }

            words[i] = idx;

            // Split the 11 bits of the word between the bits vector
            for (int j = 0; j < 11; j++) {
                // Each index adds 11 bits, most significant first. 24 words fill all 264 slots.
                bits[i * 11 + j] = ((idx >> (10 - j)) & 1) == 1;
            }
        }

        // Parse bits
        int nbBytesEntropy = (nbWords / 3) * 4;
        byte[] entropy = new byte[MAX_NB_WORDS / 3 * 4];

        for (int i = 0; i < nbBytesEntropy; i++) {
            for (int j = 0; j < 8; j++) {
                if (bits[i * 8 + j]) {
                    // Compound assignment narrows to byte, so setting bit 7 stores a negative
                    // value with the intended bit pattern.
                    entropy[i] += (1 << (7 - j));
                }
            }
        }

        byte[] check;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            check = md.digest(Arrays.copyOfRange(entropy, 0, nbBytesEntropy));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        // Recomputes ENT/32 checksum bits from the rebuilt entropy and rejects the mnemonic on the
        // first mismatch.
        for (int i = 0; i < nbBytesEntropy / 4; i++) {
            boolean bit = bits[8 * nbBytesEntropy + i];

            // Same as above
            boolean checkBit = (check[i / 8] & (1 << (7 - (i % 8)))) != 0;

            if (bit != checkBit) {
                throw new Error.InvalidChecksum();
            }
        }

        return new Mnemonic(language, words);
    }

    /**
     * Parse a mnemonic with a given language, without unicode normalization,
     * **without** checking the checksum
     */
    public static Mnemonic parseInNormalizedWithoutChecksumCheck(Language language, String s) throws Error {
        // Any known words in a valid count are accepted, even if their checksum bits do not match.
        int nbWords = (int) Arrays.stream(s.trim().split("\\s+")).count();

        if (isInvalidWordCount(nbWords)) {
            throw new Error.BadWordCount(nbWords);
        }

        int[] words = new int[MAX_NB_WORDS];
        Arrays.fill(words, EOF);

        String[] splitWords = s.trim().split("\\s+");
        for (int i = 0; i < nbWords; i++) {
            String word = splitWords[i];
            int idx = language.findWord(word);

            if (idx < 0) {
                throw new Error.UnknownWord(i);
            }

            words[i] = idx;
        }

        return new Mnemonic(language, words);
    }

    /**
     * Parse a mnemonic in normalized UTF-8, guessing its language
     */
    public static Mnemonic parseNormalized(String s) {
        Language lang = languageOf(s);
        return parseInNormalized(lang, s);
    }

    /**
     * Parse a mnemonic in unknown UTF-8 in the given language
     */
    public static Mnemonic parseIn(Language language, String s) {
        String normalized = normalizeUTF8(s);
        return parseInNormalized(language, normalized);
    }

    /**
     * Parse a mnemonic in unknown UTF-8, guessing its language
     */
    public static Mnemonic parse(String s) {
        String normalized = normalizeUTF8(s);

        Language language;

        // Language detection is skipped only when exactly one language is defined.
        if (Language.all().size() == 1) {
            language = Language.all().get(0);
        } else {
            language = languageOf(normalized);
        }

        return parseInNormalized(language, normalized);
    }

    /**
     * Gets the number of words in this mnemonic
     */
    public int wordCount() {
        return this.wordIndices().size();
    }

    /**
     * Convert the mnemonic to a byte seed, without unicode normalization
     *
     * The passphrase can be used to hide the result from others that do not have
     * access to your passphrase. If you do not supply a passphrase, you
     * should use an empty string `""` which is the default for most
     * mnemonic implementations.
     */
    public byte[] toSeedNormalized(String normalizedPassphrase) {
        final int PBKDF2_ROUNDS = 2048;
        final int PBKDF2_BYTES = 64;

        // Words are always joined with a single ASCII space, whatever the language.
        String mnemonicSentence = words()
                .stream()
                .collect(Collectors.joining(" "));

        // BIP-39 salt: the literal "mnemonic" followed by the passphrase. An empty passphrase
        // gives just "mnemonic".
        byte[] salt = ("mnemonic" + normalizedPassphrase).getBytes(StandardCharsets.UTF_8);

        byte[] seed;

        try {
            // 2048 rounds of HMAC-SHA512 with a 512-bit key length, which gives the 64-byte seed.
            PBEKeySpec spec = new PBEKeySpec(mnemonicSentence.toCharArray(), salt, PBKDF2_ROUNDS, PBKDF2_BYTES * 8);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
            seed = skf.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("PBKDF2 error", e);
        }

        return seed;
    }

    /**
     * Convert the mnemonic to a byte seed using the given password
     *
     * The passphrase can be used to hide the result from others that do not have
     * access to your passphrase. If you do not supply a passphrase, you
     * should use an empty string `""` which is the default for most
     * mnemonic implementations.
     */
    public byte[] toSeed(String passphrase) {
        String normalizedPassphrase = normalizeUTF8(passphrase);
        return toSeedNormalized(normalizedPassphrase);
    }

    public record EntropyResult(byte[] entropy, int length) {
    }

    /**
     * Convert the mnemonic content back to entropy
     *
     * Returns the raw buffer together with the number of entropy bytes in it.
     * It is strongly advised to use [`Mnemonic#toEntropy`].
     */
    public EntropyResult toEntropyArray() {
        // 24 words of 11 bits give 264 bits, which is 33 bytes including the checksum bits.
        byte[] entropy = new byte[32 + 1];
        int cursor = 0;

        int offset = 0;
        int remainder = 0;
        int nbWords = wordCount();

        for (String word : words()) {
            int idx = this.lang.findWord(word);

            if (idx < 0) {
                throw new IllegalStateException("invalid mnemonic");
            }

            // Places the 11-bit index at bits 31 to 21, then shifts it right below the bits still
            // pending. After the first word, offset is 11, so one byte is emitted and 3 bits stay
            // pending.
            remainder |= (idx << 21) >>> offset;
            offset += 11;

            while (offset >= 8) {
                entropy[cursor++] = (byte) (remainder >>> 24);
                remainder <<= 8;
                offset -= 8;
            }
        }

        // The trailing partial byte holds the checksum bits, for example the 4 bits after 16 bytes
        // for 12 words.
        if (offset != 0) {
            entropy[cursor] = (byte) (remainder >>> 24);
        }

        // The returned length excludes the checksum byte. For example, 12 words give 16 bytes.
        int entropyBytes = (nbWords / 3) * 4;
        return new EntropyResult(entropy, entropyBytes);
    }

    /**
     * Convert the mnemonic content back to entropy
     */
    public byte[] toEntropy() {
        EntropyResult result = toEntropyArray();
        return Arrays.copyOfRange(result.entropy(), 0, result.length());
    }

    /**
     * Get the checksum byte
     */
    public byte checksum() {
        int wordCount = wordCount();
        int lastWord = words[wordCount - 1];
        // The checksum is the low wordCount/3 bits of the last index. For example, 12 words give
        // mask 0x0f and 24 words give mask 0xff.
        int mask = 0xff >> (8 - (wordCount / 3));
        return (byte) (lastWord & mask);
    }

    /**
     * Get the mnemonic words in its language, separated by spaces
     */
    @Override
    public String toString() {
        return String.join(" ", words());
    }

    public static boolean isInvalidWordCount(int wordCount) {
        // Valid counts are 12, 15, 18, 21 and 24.
        return wordCount < MIN_NB_WORDS || wordCount % 3 != 0 || wordCount > MAX_NB_WORDS;
    }

    /**
     * Unchecked, so callers are not forced to handle parse failures.
     */
    public static abstract sealed class Error extends RuntimeException {

        public Error(String message) {
            super(message);
        }

        /**
         * The mnemonic has an invalid word count
         */
        public static final class BadWordCount extends Error {
            public final int count;

            public BadWordCount(int count) {
                super("mnemonic has an invalid word count: " + count + ". Word count must be 12, 15, 18, 21, or 24");
                this.count = count;
            }
        }

        /**
         * The mnemonic contains an unknown word
         */
        public static final class UnknownWord extends Error {
            public final int index;

            public UnknownWord(int index) {
                super("mnemonic contains an unknown word (word " + index + ")");
                this.index = index;
            }
        }

        /**
         * The entropy has an invalid number of bits
         */
        public static final class BadEntropyBitCount extends Error {
            public final int count;

            public BadEntropyBitCount(int count) {
                super("entropy was not between 128-256 bits or not a multiple of 32 bits: " + count + " bits");
                this.count = count;
            }
        }

        /**
         * The mnemonic has an invalid checksum
         */
        public static final class InvalidChecksum extends Error {
            public InvalidChecksum() {
                super("the mnemonic has an invalid checksum");
            }
        }

        /**
         * Ambiguous language detection
         */
        public static final class AmbiguousLanguages extends Error {
            public final List<Language> langs;

            public AmbiguousLanguages(List<Language> langs) {
                super("ambiguous word list: " + format(langs));
                this.langs = langs;
            }

            private static String format(List<Language> langs) {
                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < langs.size(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(langs.get(i));
                }

                return sb.toString();
            }
        }

    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object instanceof Mnemonic mnemonic) {
            // Compares all 24 slots including EOF padding. This matches on content because every
            // constructor path pads the same way.
            return lang == mnemonic.lang && Objects.deepEquals(words, mnemonic.words);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(lang, Arrays.hashCode(words));
    }
}
