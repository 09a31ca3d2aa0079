/*
 * Maps each supported mnemonic language to its word list and answers lookups on it. wordList wraps
 * the language's WORDS array in a fresh list on every call, and wordsByPrefix and findWord both
 * build on it. Mnemonic uses uniqueWords and findWord to guess a sentence's language and to turn
 * words into list indices.
 */
package org.quadeto.bip39;

import java.util.Collections;
import java.util.List;

import org.quadeto.bip39.dict.ChineseSimplifiedWords;
import org.quadeto.bip39.dict.ChineseTraditionalWords;
import org.quadeto.bip39.dict.CzechWords;
import org.quadeto.bip39.dict.EnglishWords;
import org.quadeto.bip39.dict.FrenchWords;
import org.quadeto.bip39.dict.ItalianWords;
import org.quadeto.bip39.dict.JapaneseWords;
import org.quadeto.bip39.dict.KoreanWords;
import org.quadeto.bip39.dict.PortugueseWords;
import org.quadeto.bip39.dict.SpanishWords;

public enum Language {
    English,
    SimplifiedChinese,
    TraditionalChinese,
    Czech,
    French,
    Italian,
    Japanese,
    Korean,
    Portuguese,
    Spanish;

    /**
     * Mnemonic.languageOf sizes its per-language flag array with this and indexes it in
     * declaration order, like all().
     */
    public static final int MAX_NB_LANGUAGES = Language.values().length;

    /**
     * Declaration order matters: languageOf returns the first unique-word language here that holds
     * the first word.
     */
    public static List<Language> all() {
        return List.of(values());
    }

    /** Get word list */
    public List<String> wordList() {
        return switch (this) {
            case English -> List.of(EnglishWords.WORDS);
            case SimplifiedChinese -> List.of(ChineseSimplifiedWords.WORDS);
            case TraditionalChinese -> List.of(ChineseTraditionalWords.WORDS);
            case Czech -> List.of(CzechWords.WORDS);
            case French -> List.of(FrenchWords.WORDS);
            case Italian -> List.of(ItalianWords.WORDS);
            case Japanese -> List.of(JapaneseWords.WORDS);
            case Korean -> List.of(KoreanWords.WORDS);
            case Portuguese -> List.of(PortugueseWords.WORDS);
            case Spanish -> List.of(SpanishWords.WORDS);
        };
    }

    /**
     * languageOf accepts a language returning true from the first word alone; the others are
     * narrowed word by word until one remains.
     */
    public boolean uniqueWords() {
        return switch (this) {
            case English -> false;
            case SimplifiedChinese -> false;
            case TraditionalChinese -> false;
            case Czech -> true;
            case French -> false;
            case Italian -> true;
            case Japanese -> true;
            case Korean -> true;
            case Portuguese -> true;
            case Spanish -> true;
        };
    }

    /** Get a sub list of words by prefix */
    public List<String> wordsByPrefix(String prefix) {
        // An empty prefix matches every word, and results keep the list's order.
        return this.wordList().stream().filter(w -> w.startsWith(prefix)).toList();
    }

    /** Get absolute word index in words list, or a negative value if absent */
    public int findWord(String word) {
        return switch (this) {
            // Binary search is correct only if these lists are in String natural order; an absent
            // word gives the negative insertion point, not -1.
            case English, Italian, Korean, Portuguese -> Collections.binarySearch(this.wordList(), word);
            // The linear scan returns the first matching position.
            default -> {
                List<String> list = wordList();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).equals(word)) {
                        yield i;
                    }
                }
                yield -1;
            }
        };
    }
}
