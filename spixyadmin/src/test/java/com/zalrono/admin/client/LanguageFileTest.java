/*
 * Walks every .java file under src/main/java of the folder named by the basedir property, collects
 * the translation keys the sources name, and fails when any of them is missing from the bundled
 * en_us.json. Keys written out whole are found in every file. Files with a known prefix also have
 * the quoted arguments of their helper calls joined to that prefix. Each missing key is listed
 * with the name of the file that names it.
 */
package com.zalrono.admin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Every translation key the sources name stands in the language file. */
class LanguageFileTest {
    /** A key written out whole (not a prefix that code is appended to). */
    private static final Pattern WHOLE = Pattern.compile("\"((?:key\\.(?:categories\\.)?)?spixyadmin\\.[a-z0-9_.]*[a-z0-9_])\"(?!\\s*\\+)");
    /** The screens' own helpers that put a fixed prefix before the key: tr(...), OptimizationView's text(...). */
    private static final Pattern HELPER = Pattern.compile("\\b(?:tr|text)\\(\"([a-z0-9_.]*[a-z0-9_])\"(?!\\s*\\+)");
    /** AdventureUi's tr(...) and field(...), whose label is a key of the same prefix. */
    private static final Pattern ADVENTURE = Pattern.compile("\\b(?:tr|field)\\(\"([a-z0-9_.]*[a-z0-9_])\"(?!\\s*\\+)");

    @Test
    void everyKeyTheCodeNamesIsTranslated() throws Exception {
        JsonObject lang;
        try (var in = getClass().getResourceAsStream("/assets/spixyadmin/lang/en_us.json")) {
            lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Path base = Path.of(System.getProperty("basedir"));
        TreeSet<String> missing = new TreeSet<>();
        for (String part : List.of("src/main/java")) {
            try (Stream<Path> files = Files.walk(base.resolve(part))) {
                for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                    String src = Files.readString(file);
                    String name = file.getFileName().toString();
                    // The prefix comes from the file: AdminScreen gets spixyadmin.admin.,
                    // OptimizationView gets spixyadmin.opt., and files in an adventure folder or
                    // extending AdventureUi get spixyadmin.adventure.; for any other file only
                    // whole keys are checked.
                    String prefix = name.equals("AdminScreen.java") ? "spixyadmin.admin."
                            : name.equals("OptimizationView.java") ? "spixyadmin.opt."
                            : file.getParent().endsWith("adventure") || src.contains("extends AdventureUi") ? "spixyadmin.adventure." : null;
                    // For example, "spixyadmin.perk.healed" is checked, while "spixyadmin.opt."
                    // followed by + is skipped: it ends in a dot and is joined to more text.
                    for (Matcher m = WHOLE.matcher(src); m.find(); ) {
                        if (!lang.has(m.group(1))) missing.add(m.group(1) + " (" + name + ")");
                    }
                    // Adventure files use the pattern for tr and field calls; the other prefixed
                    // files use the one for tr and text.
                    Pattern helper = prefix != null && prefix.endsWith("adventure.") ? ADVENTURE : HELPER;
                    // The prefix test in the loop condition skips helper matching for files
                    // without a prefix.
                    for (Matcher m = helper.matcher(src); prefix != null && m.find(); ) {
                        if (!lang.has(prefix + m.group(1))) missing.add(prefix + m.group(1) + " (" + name + ")");
                    }
                }
            }
        }
        // Comparing against an empty sorted set makes a failure print every missing key in order,
        // not just the first one.
        assertEquals(new TreeSet<String>(), missing);
    }
}
