package com.belvidex.village.library;

import java.text.Normalizer;

public class StringUtils {

    /**
     * Removes diacritics, so "Musculação" gives "Musculacao"; null stays null.
     */
    public static String stripAccents(String input) {
        if (input == null) {
            return null;
        }
        // NFD splits each accented letter into the letter and its combining marks, which \p{M}
        // removes. Letters with no decomposition stay as they are.
        return Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
