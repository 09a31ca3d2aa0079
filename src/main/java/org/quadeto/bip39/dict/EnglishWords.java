package org.quadeto.bip39.dict;

/** The BIP-39 English word list, in NFKD form. */
public final class EnglishWords {
    public static final String[] WORDS = WordList.load("english");
}
