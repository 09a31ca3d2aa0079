package org.quadeto.bip39.dict;

/** The BIP-39 Japanese word list, in NFKD form. */
public final class JapaneseWords {
    public static final String[] WORDS = WordList.load("japanese");
}
