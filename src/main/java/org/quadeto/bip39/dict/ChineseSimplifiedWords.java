package org.quadeto.bip39.dict;

/** The BIP-39 Simplified Chinese word list, in NFKD form. */
public final class ChineseSimplifiedWords {
    public static final String[] WORDS = WordList.load("chinese_simplified");
}
