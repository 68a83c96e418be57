// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * A player clicks a block, an item or an entity, on the side whose level the player is in.
 * When a handler cancels, the host uses getCancellationResult() as the outcome.
 */
public class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final ItemStack itemStack;
    private final BlockPos pos;
    private final Direction face;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    public PlayerInteractEvent(Player player, InteractionHand hand, ItemStack itemStack, BlockPos pos, Direction face) {
        super(player);
        this.hand = hand;
        this.itemStack = itemStack;
        this.pos = pos;
        this.face = face;
    }

    public InteractionHand getHand() {
        return hand;
    }

    /** The stack in the hand used. */
    public ItemStack getItemStack() {
        return itemStack;
    }

    /** The clicked block, or the position of the player / target entity. */
    public BlockPos getPos() {
        return pos;
    }

    /** The clicked face, or null when no block face is involved. */
    public Direction getFace() {
        return face;
    }

    public Level getLevel() {
        return getEntity().level();
    }

    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    public void setCancellationResult(InteractionResult result) {
        this.cancellationResult = result;
    }

    /** Left click on a block (starting, finishing or aborting to break it). */
    public static class LeftClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private final Action action;

        public LeftClickBlock(Player player, ItemStack itemStack, BlockPos pos, Direction face, Action action) {
            super(player, InteractionHand.MAIN_HAND, itemStack, pos, face);
            this.action = action;
        }

        public Action getAction() {
            return action;
        }

        public enum Action {
            START,
            STOP,
            ABORT
        }
    }

    /** Right click on a block. */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickBlock(Player player, InteractionHand hand, ItemStack itemStack, BlockPos pos, Direction face) {
            super(player, hand, itemStack, pos, face);
        }
    }

    /** Right click with an item in the air (or on something that is not a block or entity). */
    public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickItem(Player player, InteractionHand hand, ItemStack itemStack) {
            super(player, hand, itemStack, player.blockPosition(), null);
        }
    }

    /** Right click on an entity. */
    public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteract(Player player, InteractionHand hand, ItemStack itemStack, Entity target) {
            super(player, hand, itemStack, target.blockPosition(), null);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    /** Right click on a specific spot of an entity (before EntityInteract). */
    public static class EntityInteractSpecific extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteractSpecific(Player player, InteractionHand hand, ItemStack itemStack, Entity target) {
            super(player, hand, itemStack, target.blockPosition(), null);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }
}
