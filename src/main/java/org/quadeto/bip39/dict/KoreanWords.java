package org.quadeto.bip39.dict;

/** The BIP-39 Korean word list, in NFKD form. */
public final class KoreanWords {
    public static final String[] WORDS = WordList.load("korean");
}
