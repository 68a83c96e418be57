/*
 * Checks NameValidator.validate, which trims a name and then reports OK, TOO_SHORT, TOO_LONG,
 * BAD_CHARS or BAD_WORD. Names may be 1 to 32 characters after trimming, with letters beyond
 * Latin, digits, spaces, underscores and hyphens allowed. Null and blank names count as too short.
 */
package com.zalrono.admin.territory.core.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.territory.core.validation.NameValidator.Result;

import org.junit.jupiter.api.Test;

class NameValidatorTest extends HostTestBase {

    @Test
    void namesAreTrimmedAndCheckedForLengthCharactersAndBadWords() {
        assertEquals(Result.OK, NameValidator.validate("  a  "));
        assertEquals(Result.OK, NameValidator.validate("Дом 2_north-side"));
        assertEquals(Result.OK, NameValidator.validate("x".repeat(32)));
        assertEquals(Result.TOO_SHORT, NameValidator.validate(null));
        assertEquals(Result.TOO_SHORT, NameValidator.validate("   "));
        assertEquals(Result.TOO_LONG, NameValidator.validate("x".repeat(33)));
        // This string is 34 characters before trimming and 32 after, so the length check applies
        // to the trimmed name.
        assertEquals(Result.OK, NameValidator.validate(" " + "x".repeat(32) + " "));
        assertEquals(Result.BAD_CHARS, NameValidator.validate("Home!"));
        assertEquals(Result.BAD_CHARS, NameValidator.validate("a/b"));
        // The bad word is found in a different letter case and inside a longer word.
        assertEquals(Result.BAD_WORD, NameValidator.validate("My SHIThouse"));
    }
}
