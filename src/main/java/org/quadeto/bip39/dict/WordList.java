package org.quadeto.bip39.dict;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Reads a BIP-39 word list that the build takes from the npm package bip39: a JSON array of
 * plain strings, in UTF-8, lying beside this class.
 */
final class WordList {

    private static final Pattern STRING = Pattern.compile("\"([^\"]*)\"");

    private WordList() {
    }

    static String[] load(String name) {
        try (InputStream in = WordList.class.getResourceAsStream(name + ".json")) {
            if (in == null) {
                throw new IllegalStateException("word list not found: " + name + ".json");
            }
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return STRING.matcher(json).results().map(m -> m.group(1)).toArray(String[]::new);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
