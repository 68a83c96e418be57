/*
 * Finds a player's UUID by name by reading the map fields of a profile cache object through
 * reflection, with no lookup I/O. Each map field declared directly on the cache's class is tried
 * in turn. The first entry whose profile carries the exact name and a non-null id wins.
 */
package com.zalrono.admin.platform.rank;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Resolves known player identities from an in-memory profile cache. */
public final class KnownPlayerIdentity {

    private KnownPlayerIdentity() {
    }

    /** Returns the UUID of a cached profile whose name matches exactly, including case, without any lookup I/O. */
    public static UUID cached(Object rawCache, String expectedName) {
        // Names outside 3 to 16 letters, digits or underscores return null before any reflection,
        // so "ab" or "bad-name" are never looked up.
        if (rawCache == null || expectedName == null || !expectedName.matches("[A-Za-z0-9_]{3,16}")) return null;
        try {
            for (Field field : rawCache.getClass().getDeclaredFields()) {
                if (!Map.class.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                Object value = field.get(rawCache);
                if (!(value instanceof Map<?, ?> map)) continue;
                // The key is lowercased, but the exact-case check below still rejects "steve" when
                // the profile is named "Steve".
                Object entry = map.get(expectedName.toLowerCase(Locale.ROOT));
                if (entry == null) continue;
                GameProfile profile = entry instanceof GameProfile known
                        ? known : null;
                if (profile == null) {
                    // An entry that is not itself a profile is searched for its first field typed
                    // exactly GameProfile.
                    for (Field entryField : entry.getClass().getDeclaredFields()) {
                        if (entryField.getType() != GameProfile.class) continue;
                        entryField.setAccessible(true);
                        profile = (GameProfile) entryField.get(entry);
                        break;
                    }
                }
                if (profile != null && expectedName.equals(profile.getName()) && profile.getId() != null) {
                    return profile.getId();
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Unreadable cache layout: treat the name as unknown.
        }
        // Reached when no map field holds a matching profile with an id.
        return null;
    }
}
