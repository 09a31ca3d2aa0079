package org.quadeto.bip39.dict;

/** The BIP-39 Spanish word list, in NFKD form. */
public final class SpanishWords {
    public static final String[] WORDS = WordList.load("spanish");
}
