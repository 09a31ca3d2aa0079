package org.quadeto.bip39.dict;

/** The BIP-39 French word list, in NFKD form. */
public final class FrenchWords {
    public static final String[] WORDS = WordList.load("french");
}
