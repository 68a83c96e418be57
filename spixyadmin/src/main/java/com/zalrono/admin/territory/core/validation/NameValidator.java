/*
 * Checks a proposed territory name after trimming and reports the first rule it breaks, in this
 * order: length, then allowed characters, then blocked words matched case-insensitively as
 * substrings.
 */
package com.zalrono.admin.territory.core.validation;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Territory name rules: length, allowed characters, bad-word filter.
 * Pure and engine-free.
 */
public final class NameValidator {
    public static final int MIN = 1;
    public static final int MAX = 32;

    private static final Pattern ALLOWED =
            Pattern.compile("^[\\p{L}\\p{N} _\\-]+$", Pattern.UNICODE_CHARACTER_CLASS);
    // Small starter block list; replaceable via setBadWords.
    private static volatile Set<String> badWords = Set.of("fuck", "shit", "nigger", "хуй", "пизда", "ебать", "бля");

    private NameValidator() {}

    public enum Result { OK, TOO_SHORT, TOO_LONG, BAD_CHARS, BAD_WORD }

    /**
     * Null is ignored, and the set is copied, so later changes to the caller's set do not affect
     * validation.
     */
    public static void setBadWords(Set<String> words) { if (words != null) badWords = Set.copyOf(words); }

    public static Result validate(String name) {
        if (name == null) return Result.TOO_SHORT;
        String n = name.trim();
        // Length counts the trimmed text, so "  ab  " has length 2.
        if (n.length() < MIN) return Result.TOO_SHORT;
        if (n.length() > MAX) return Result.TOO_LONG;
        if (!ALLOWED.matcher(n).matches()) return Result.BAD_CHARS;
        String lower = n.toLowerCase(Locale.ROOT);
        for (String w : badWords) {
            // Empty entries are skipped, since an empty string is contained in every name.
            if (!w.isEmpty() && lower.contains(w)) return Result.BAD_WORD;
        }
        return Result.OK;
    }

    public static boolean isValid(String name) { return validate(name) == Result.OK; }
}
