// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

/** What a player may do: fly, build, take damage. */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;

    /**
     * Writes no flySpeed or walkSpeed, unlike Minecraft, whose abilities tag also carries both
     * speeds.
     */
    public void addSaveData(CompoundTag tag) {
        CompoundTag abilities = new CompoundTag();
        abilities.putBoolean("invulnerable", invulnerable);
        abilities.putBoolean("flying", flying);
        abilities.putBoolean("mayfly", mayfly);
        abilities.putBoolean("instabuild", instabuild);
        abilities.putBoolean("mayBuild", mayBuild);
        tag.put("abilities", abilities);
    }

    public void loadSaveData(CompoundTag tag) {
        if (!tag.contains("abilities", 10)) return;
        CompoundTag abilities = tag.getCompound("abilities");
        invulnerable = abilities.getBoolean("invulnerable");
        flying = abilities.getBoolean("flying");
        mayfly = abilities.getBoolean("mayfly");
        instabuild = abilities.getBoolean("instabuild");
        if (abilities.contains("mayBuild")) mayBuild = abilities.getBoolean("mayBuild");
    }
}
