package org.quadeto.bip39.dict;

/** The BIP-39 Czech word list, in NFKD form. */
public final class CzechWords {
    public static final String[] WORDS = WordList.load("czech");
}
