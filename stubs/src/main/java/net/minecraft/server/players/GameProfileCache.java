// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The profiles of players seen by this server, by lower-case name and by id (kept in memory). */
public class GameProfileCache {
    private final Map<String, GameProfile> profilesByName = new ConcurrentHashMap<>();
    private final Map<UUID, GameProfile> profilesByUUID = new ConcurrentHashMap<>();

    /**
     * Memory only; the host's add also saves usercache.json.
     */
    public void add(GameProfile profile) {
        GameProfile old = profilesByUUID.put(profile.getId(), profile);
        if (old != null) profilesByName.remove(old.getName().toLowerCase(Locale.ROOT));
        profilesByName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }

    public Optional<GameProfile> get(UUID id) {
        return Optional.ofNullable(profilesByUUID.get(id));
    }
}
