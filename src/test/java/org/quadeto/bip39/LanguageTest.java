/*
 * Checks the Language word lists through their public lookups: ten languages exist, each list has
 * 2048 entries whose sampled words findWord maps back to their own positions, and prefix search
 * returns the matching words.
 */
package org.quadeto.bip39;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class LanguageTest {

    @Test
    void everyListHoldsItsWords() {
        assertEquals(10, Language.all().size());
        for (Language lang : Language.all()) {
            List<String> words = lang.wordList();
            assertEquals(2048, words.size());
            // Stepping by 97 samples 22 of the 2048 positions (0, 97, up to 2037).
            for (int i = 0; i < words.size(); i += 97) {
                assertEquals(i, lang.findWord(words.get(i)));
            }
            // A word absent from the list gives a negative result, not an exception.
            assertTrue(lang.findWord("zzz") < 0);
        }
        assertEquals(3, Language.English.findWord("about"));
        assertTrue(Language.Czech.uniqueWords());
        assertFalse(Language.French.uniqueWords());
    }

    @Test
    void findsEveryWordByPrefix() {
        List<String> ac = Language.Spanish.wordsByPrefix("ac");
        assertEquals(19, ac.size());
        assertTrue(ac.contains("aclarar"));
        assertEquals(List.of("svah", "svalstvo", "svatba", "svazek"), Language.Czech.wordsByPrefix("sva"));
        // An empty prefix matches every word, so the whole list comes back.
        assertEquals(Language.Korean.wordList(), Language.Korean.wordsByPrefix(""));
        assertEquals(List.of(), Language.English.wordsByPrefix("zz"));
    }
}
