// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted on the game bus when a player's body is drawn. */
public abstract class RenderPlayerEvent extends Event {
    private final Player player;
    private final PoseStack poseStack;
    private final float partialTick;

    protected RenderPlayerEvent(Player player, PoseStack poseStack, float partialTick) {
        this.player = player;
        this.poseStack = poseStack;
        this.partialTick = partialTick;
    }

    public Player getEntity() {
        return player;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public float getPartialTick() {
        return partialTick;
    }

    /** Before the body is drawn; cancelling hides it. */
    public static class Pre extends RenderPlayerEvent implements ICancellableEvent {
        public Pre(Player player, PoseStack poseStack, float partialTick) {
            super(player, poseStack, partialTick);
        }
    }
}
