package com.zalrono.admin.territory.core.text;

/** Entry title text: trimmed greeting followed by the territory name, or null without a greeting. */
public final class TerritoryGreeting {
    private TerritoryGreeting() {}

    public static String entry(String greeting, String name) {
        // A null or blank greeting gives null; the name is not checked or trimmed.
        return greeting == null || greeting.isBlank() ? null : greeting.trim() + " · " + name;
    }
}
