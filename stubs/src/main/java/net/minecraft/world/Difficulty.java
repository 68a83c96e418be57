// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world;

/** The world difficulty. */
public enum Difficulty {
    PEACEFUL(0, "peaceful"), EASY(1, "easy"), NORMAL(2, "normal"), HARD(3, "hard");

    private final int id;
    private final String key;

    Difficulty(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int getId() { return id; }
    public String getKey() { return key; }

    /** Ids outside 0-3 wrap around. */
    public static Difficulty byId(int id) {
        return values()[Math.floorMod(id, values().length)];
    }
}
