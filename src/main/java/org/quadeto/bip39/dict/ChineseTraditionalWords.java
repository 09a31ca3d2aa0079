package org.quadeto.bip39.dict;

/** The BIP-39 Traditional Chinese word list, in NFKD form. */
public final class ChineseTraditionalWords {
    public static final String[] WORDS = WordList.load("chinese_traditional");
}
