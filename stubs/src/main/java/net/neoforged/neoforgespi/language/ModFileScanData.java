// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.neoforgespi.language;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** The classes found in one mod file. */
public class ModFileScanData {
    private final Set<ClassData> classes = new LinkedHashSet<>();

    /** Host: the binary names of the classes the file holds (e.g. "com.example.Foo$Bar"). */
    public ModFileScanData(Collection<String> classNames) {
        for (String name : classNames) classes.add(new ClassData(new ClassType(name)));
    }

    public Set<ClassData> getClasses() {
        return classes;
    }

    public record ClassData(ClassType clazz) {}

    /** A class by name. */
    public record ClassType(String name) {
        public String getClassName() {
            return name;
        }
    }
}
