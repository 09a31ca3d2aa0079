package org.quadeto.bip39.dict;

/** The BIP-39 Portuguese word list, in NFKD form. */
public final class PortugueseWords {
    public static final String[] WORDS = WordList.load("portuguese");
}
