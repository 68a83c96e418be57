package com.zalrono.admin.core.update;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Decides whether a reported release is worth a notice and whether its links may be shown. */
public final class ReleasePolicy {

    private ReleasePolicy() {
    }

    /**
     * True only when candidate is a strictly higher version than installed. Versions are dotted
     * numbers ("1.13.2"; missing parts count as 0, so "1.14" equals "1.14.0") with an optional
     * "-pre.release" part and an ignored "+build" part. A pre-release is lower than the same
     * version without one ("1.14.0-beta" before "1.14.0"); pre-release parts compare numbers as
     * numbers, below words, and words by text. Anything that does not parse is never newer.
     */
    public static boolean newer(String candidate, String installed) {
        Version a = Version.parse(candidate);
        Version b = Version.parse(installed);
        // An unparsable installed version also gives false, so no notice is shown against it.
        return a != null && b != null && a.compareTo(b) > 0;
    }

    private record Version(long[] numbers, String[] pre) implements Comparable<Version> {
        static Version parse(String text) {
            if (text == null) return null;
            String value = text.trim();
            // Build metadata is cut first, so a dash inside it, as in "1.0+build-5", never starts
            // a pre-release.
            int build = value.indexOf('+');
            if (build >= 0) value = value.substring(0, build);
            // Only the first dash splits: "1.0-rc-1" has the single pre-release part "rc-1".
            int dash = value.indexOf('-');
            String core = dash >= 0 ? value.substring(0, dash) : value;
            // The -1 limit keeps empty parts, so "1..2" or "1.0-rc." is rejected rather than
            // trimmed.
            String[] pre = dash >= 0 ? value.substring(dash + 1).split("\\.", -1) : new String[0];
            String[] parts = core.split("\\.", -1);
            long[] numbers = new long[parts.length];
            for (int i = 0; i < parts.length; i++) {
                // A sign, space or letter rejects the whole version, e.g. "v1.2".
                if (!number(parts[i])) return null;
                numbers[i] = Long.parseLong(parts[i]);
            }
            for (String part : pre) {
                if (part.isEmpty()) return null;
            }
            return new Version(numbers, pre);
        }

        /** Up to 18 digits, so the value always fits a long. */
        static boolean number(String part) {
            return !part.isEmpty() && part.length() <= 18 && part.chars().allMatch(c -> c >= '0' && c <= '9');
        }

        @Override
        public int compareTo(Version other) {
            for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
                long a = i < numbers.length ? numbers[i] : 0;
                long b = i < other.numbers.length ? other.numbers[i] : 0;
                if (a != b) return Long.compare(a, b);
            }
            // Without a pre-release part a version ranks above the same version with one.
            if (pre.length == 0 || other.pre.length == 0) return Boolean.compare(pre.length == 0, other.pre.length == 0);
            for (int i = 0; i < Math.min(pre.length, other.pre.length); i++) {
                // A numeric part longer than 18 digits fails number() and is compared as a word.
                boolean an = number(pre[i]);
                boolean bn = number(other.pre[i]);
                int order = an && bn ? Long.compare(Long.parseLong(pre[i]), Long.parseLong(other.pre[i]))
                        : an ? -1 : bn ? 1 : pre[i].compareTo(other.pre[i]);
                if (order != 0) return order;
            }
            // When all shared parts match, more parts rank higher: "1.0-alpha" is below
            // "1.0-alpha.1".
            return Integer.compare(pre.length, other.pre.length);
        }
    }

    /**
     * A link may go into a chat click only when it is an absolute https URL with a host and no
     * user name or password in it. Spaces and other characters a URI cannot hold fail the parse.
     */
    public static boolean safeUrl(String url) {
        if (url == null) return false;
        try {
            URI uri = new URI(url);
            return uri.getScheme() != null && uri.getScheme().toLowerCase(Locale.ROOT).equals("https")
                    && uri.getHost() != null && !uri.getHost().isEmpty() && uri.getRawUserInfo() == null;
        } catch (URISyntaxException invalid) {
            return false;
        }
    }

    /**
     * A recipient is told again when the version differs from the one last told, or on another
     * UTC day (day = millis / 86,400,000) than the last notice; so at most once a day per version.
     */
    public static boolean shouldNotify(String lastVersion, long lastDay, String version, long today) {
        // Days are only tested for inequality, so a clock that moves back a day also allows a
        // notice.
        return lastVersion == null || !lastVersion.equals(version) || today != lastDay;
    }
}
