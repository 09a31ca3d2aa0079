package org.quadeto.bip39.dict;

/** The BIP-39 Italian word list, in NFKD form. */
public final class ItalianWords {
    public static final String[] WORDS = WordList.load("italian");
}
