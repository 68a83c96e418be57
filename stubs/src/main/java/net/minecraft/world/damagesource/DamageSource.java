// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** What dealt damage: a kind (e.g. "player", "mob", "fall") and the entities behind it. */
public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    /** directEntity hit the victim (e.g. an arrow); causingEntity is who is to blame (its shooter). */
    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** The entity to blame, null for environmental damage. */
    public Entity getEntity() { return causingEntity; }

    @Override
    public String toString() { return "DamageSource (" + msgId + ")"; }
}
