package com.zalrono.admin.territory.platform.events;

import com.zalrono.admin.territory.core.permission.FlagKey;
import com.zalrono.admin.territory.core.region.Region;
import com.zalrono.admin.territory.core.region.RegionType;
import com.zalrono.admin.territory.core.rules.ExternalPolicies;
import com.zalrono.admin.territory.core.text.TerritoryGreeting;
import com.zalrono.admin.territory.platform.Protection;
import com.zalrono.admin.territory.platform.net.ClaimService;
import com.zalrono.admin.territory.platform.net.RequestBudget;
import com.zalrono.admin.territory.platform.net.Selection;
import com.zalrono.admin.territory.platform.store.ClaimStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ArmorStandItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.EndCrystalItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.HangingEntityItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.BeaconBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CartographyTableBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.LoomBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.SmithingTableBlock;
import net.minecraft.world.level.block.StonecutterBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.fluids.FluidUtil;

/**
 * NeoForge event handlers enforcing territory flags. Each handler resolves the acting
 * player, picks a {@link FlagKey} by context, and asks {@link Protection} whether the
 * action is allowed. Unmapped or world actions pass untouched.
 */
@EventBusSubscriber(modid = "spixyadmin")
public final class ProtectionEvents {

    private ProtectionEvents() {}

    // -- Break ---------------------------------------------------------------

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!Protection.allowsOrNotify(player, FlagKey.BREAK_BLOCKS, event.getPos())) {
            event.setCanceled(true);
        }
    }

    // -- Place ---------------------------------------------------------------

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!Protection.allowsOrNotify(player, FlagKey.PLACE_BLOCKS, event.getPos())) {
            event.setCanceled(true);
        }
    }

    // -- Farmland trampling --------------------------------------------------

    @SubscribeEvent
    public static void onTrample(BlockEvent.FarmlandTrampleEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Silent deny: trampling happens on every jump, so no message.
        if (!Protection.allows(player, FlagKey.TRAMPLE_FARMLAND, event.getPos())) {
            event.setCanceled(true);
        }
    }

    // -- Block interaction (also place rules for bucket/flint on block) --------

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // An interaction another handler already cancelled needs no second check or denial
        // message.
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        FlagKey key = classifyUse(player, event.getItemStack(), event.getPos());
        if (key == null) return;

        boolean deny = !Protection.allows(player, key, event.getPos());
        // Buckets, fire and placement items act on the block adjacent to the clicked face,
        // so that block must be allowed as well.
        if (!deny && event.getFace() != null
                && (key == FlagKey.USE_BUCKETS || key == FlagKey.USE_FLINT_AND_STEEL || key == FlagKey.PLACE_BLOCKS)) {
            deny = !Protection.allows(player, key, event.getPos().relative(event.getFace()));
        }
        if (deny) {
            Protection.notifyDenied(player);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /** Classify a block-use interaction; {@code null} ⇒ not a protected interaction. */
    private static FlagKey classifyUse(ServerPlayer player, ItemStack stack, BlockPos pos) {
        var item = stack.getItem();
        if (item instanceof BucketItem) return FlagKey.USE_BUCKETS;
        if (item instanceof FlintAndSteelItem || item instanceof FireChargeItem) return FlagKey.USE_FLINT_AND_STEEL;
        // Items that place an entity on use need build rights.
        if (item instanceof EndCrystalItem || item instanceof ArmorStandItem
                || item instanceof HangingEntityItem || item instanceof MinecartItem) {
            return FlagKey.PLACE_BLOCKS;
        }
        // Held-item rules come first, so a bucket or flint used on a chest is judged as bucket or
        // fire use, not container access.
        if (player.level().getBlockEntity(pos) instanceof Container) return FlagKey.OPEN_CONTAINERS;
        Block block = player.level().getBlockState(pos).getBlock();
        if (block instanceof DoorBlock || block instanceof FenceGateBlock) return FlagKey.USE_DOORS;
        if (block instanceof TrapDoorBlock) return FlagKey.USE_TRAPDOORS;
        if (block instanceof LeverBlock || block instanceof ButtonBlock
                || block instanceof BasePressurePlateBlock
                || block instanceof DiodeBlock           // repeater + comparator
                || block instanceof NoteBlock) return FlagKey.USE_REDSTONE;
        // Signs are checked before utilities and after redstone; a block matching an earlier test
        // never reaches later ones.
        if (block instanceof SignBlock) return FlagKey.PLACE_BLOCKS;  // editing text = modifying build
        if (block instanceof CraftingTableBlock || block instanceof AnvilBlock
                || block instanceof GrindstoneBlock || block instanceof EnchantingTableBlock
                || block instanceof SmithingTableBlock || block instanceof LoomBlock
                || block instanceof CartographyTableBlock || block instanceof StonecutterBlock
                || block instanceof BrewingStandBlock || block instanceof BeaconBlock
                || block instanceof BedBlock || block instanceof RespawnAnchorBlock
                || block instanceof LecternBlock || block instanceof FlowerPotBlock
                || block instanceof CakeBlock) return FlagKey.USE_UTILITIES;
        // Any other block, including plain terrain clicked with an ordinary item, is left
        // unprotected here.
        return null;
    }

    // -- Bucket use on fluids (no RightClickBlock fires for those) ----

    @SubscribeEvent
    public static void onBucket(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getItemStack().getItem() instanceof BucketItem)) return;
        // Raytrace the way the bucket does: an empty bucket hits fluid sources, a filled one ignores fluids.
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
        boolean empty = FluidUtil.getFluidContained(event.getItemStack()).isEmpty();
        ClipContext.Fluid fluidMode = empty ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE;
        BlockHitResult hit = player.level().clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, fluidMode, player));
        // A miss or an entity hit means the bucket acts on nothing protectable, so the use goes
        // ahead.
        if (hit.getType() != HitResult.Type.BLOCK) return;
        BlockPos hitPos = hit.getBlockPos();
        BlockPos other = hitPos.relative(hit.getDirection());
        // Both the hit block and the adjacent one must be allowed.
        if (!Protection.allows(player, FlagKey.USE_BUCKETS, hitPos)
                || !Protection.allows(player, FlagKey.USE_BUCKETS, other)) {
            Protection.notifyDenied(player);
            event.setCanceled(true);
        }
    }

    // -- Entity interaction ---------------------------------------------------

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Entity target = event.getTarget();
        FlagKey key = null;
        if (target instanceof ItemFrame) key = FlagKey.ROTATE_ITEM_FRAMES;
        else if (target instanceof Boat || target instanceof AbstractMinecart) key = FlagKey.USE_VEHICLES;
        else if (target instanceof Animal a) {
            // Feeding isn't an attack, so only gate when the held item isn't the animal's food.
            if (!a.isFood(event.getItemStack()))
                key = FlagKey.ATTACK_ANIMALS;
        }
        if (key != null && !Protection.allowsOrNotify(player, key, target.blockPosition())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Taking or placing armor stand equipment counts as container access.
        if (event.getTarget() instanceof ArmorStand
                && !Protection.allowsOrNotify(player, FlagKey.OPEN_CONTAINERS, event.getTarget().blockPosition())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    // -- Melee attack -----------------------------------------------------------

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer attacker)) return;
        Entity target = event.getTarget();
        // Anything that isn't a frame, player or monster falls under ATTACK_ANIMALS.
        FlagKey key;
        if (target instanceof ItemFrame) key = FlagKey.ROTATE_ITEM_FRAMES;
        else if (target instanceof Player) key = FlagKey.ATTACK_PLAYERS;
        else if (target instanceof Enemy) key = FlagKey.ATTACK_MONSTERS;
        else key = FlagKey.ATTACK_ANIMALS;
        if (!Protection.allowsOrNotify(attacker, key, target.blockPosition())) {
            event.setCanceled(true);
        }
    }

    // -- Incoming damage ------------------------------------------------

    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        // A player whose damage-immune flag is set takes no damage.
        if (event.getEntity() instanceof ServerPlayer victim
                && Protection.check(victim, FlagKey.DAMAGE_IMMUNE, victim.blockPosition()).allowed()) {
            // Returning skips the PvP check, which can't add anything once the damage is
            // cancelled.
            event.setCanceled(true);
            return;
        }
        // PvP backstop for damage that doesn't go through AttackEntityEvent (e.g. projectiles).
        // Silent, like the melee path's repeated checks would be noisy.
        if (event.getEntity() instanceof Player) {
            Entity from = event.getSource().getEntity();
            // Only damage whose source entity is a player is gated; mobs, environment and
            // ownerless projectiles pass.
            if (from instanceof ServerPlayer attacker
                    && !Protection.allows(attacker, FlagKey.ATTACK_PLAYERS,
                            event.getEntity().blockPosition())) {
                event.setCanceled(true);
            }
        }
    }

    // -- Pickup / toss --------------------------------------------------------

    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Pre event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!Protection.allows(player, FlagKey.PICKUP_ITEMS, event.getItemEntity().blockPosition())) {
            // Silent, because pickup is attempted every tick the player stands on the item.
            event.setCanPickup(TriState.FALSE);
        }
    }

    @SubscribeEvent
    public static void onToss(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        // Cancelling the toss would lose the stack, so give it back first.
        if (!Protection.allowsOrNotify(player, FlagKey.DROP_ITEMS, player.blockPosition())) {
            // If the inventory is full, add leaves the remainder in the stack, and that part is
            // lost when the toss is cancelled.
            player.getInventory().add(event.getEntity().getItem());
            event.setCanceled(true);
        }
    }

    // -- Projectiles vs frames/stands -----------------------------------------

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
        Entity victim = hit.getEntity();
        if (!(victim instanceof HangingEntity) && !(victim instanceof ArmorStand)) return;
        if (!(event.getProjectile().getOwner() instanceof ServerPlayer player)) return;
        // Armor stands and non-frame hanging entities such as paintings are gated by
        // ATTACK_ANIMALS.
        FlagKey key = victim instanceof ItemFrame ? FlagKey.ROTATE_ITEM_FRAMES : FlagKey.ATTACK_ANIMALS;
        if (!Protection.allowsOrNotify(player, key, victim.blockPosition())) {
            event.setCanceled(true);
        }
    }

    // -- Explosions: filter affected blocks and decorations ---

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ClaimStore store = ClaimStore.get(level.getServer());
        boolean allowExplosions = store.config().explosionsInClaim();
        String dim = Protection.dimId(level);
        event.getAffectedBlocks().removeIf(pos ->
                explosionProtected(store, allowExplosions, dim, pos.getX(), pos.getY(), pos.getZ()));
        // Hanging entities and armor stands are not blocks, so they get the same verdict separately.
        event.getAffectedEntities().removeIf(entity -> {
            // Mobs, players and item entities stay in the list; only decorations take the claim
            // verdict.
            if (!(entity instanceof HangingEntity) && !(entity instanceof ArmorStand)) return false;
            BlockPos p = entity.blockPosition();
            return explosionProtected(store, allowExplosions, dim, p.getX(), p.getY(), p.getZ());
        });
    }

    /** Shared verdict for the blocks list and the entity list of an explosion. */
    private static boolean explosionProtected(ClaimStore store,
                                              boolean allowExplosions, String dim, int x, int y, int z) {
        // While claim geometry is uncertain every block and decoration is kept, so an explosion
        // can't slip through a region the store can't currently place.
        if (store.uncertainGeometry()) return true;
        // External policy areas are tested as a single-column rectangle (x,z to x,z), so their
        // protection ignores height.
        if (!allowExplosions && ExternalPolicies.overlaps(dim, x, z, x, z)) return true;
        List<Region> hits = store.regionsAt(dim, x, y, z);
        if (hits.isEmpty()) return false;
        // With explosions off, any region hit protects the cell; only with them on does the region
        // type decide.
        if (!allowExplosions) return true;
        // Even with explosions allowed, admin and safezone regions stay protected.
        for (Region r : hits) {
            if (r.type() == RegionType.ADMIN || r.type() == RegionType.SAFEZONE) return true;
        }
        return false;
    }

    // -- Piston: every cell the piston touches must lie only in regions that contain the piston itself.

    @SubscribeEvent
    public static void onPiston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ClaimStore store = ClaimStore.get(level.getServer());
        String dim = Protection.dimId(level);
        // Pistons are frozen everywhere while geometry is uncertain, matching explosions and mob
        // griefing.
        if (store.uncertainGeometry()) {
            event.setCanceled(true);
            return;
        }
        BlockPos base = event.getPos();
        Direction dir = event.getDirection();
        List<BlockPos> touched = new ArrayList<>();
        if (event.getPistonMoveType().isExtend) {
            touched.add(base.relative(dir));
            PistonStructureResolver helper = event.getStructureHelper();
            // resolve() fills the push and destroy lists; if it fails the piston won't move, so
            // only the head cell is checked.
            if (helper != null && helper.resolve()) {
                for (BlockPos p : helper.getToPush()) {
                    touched.add(p);                  // the cell the block leaves and the one it enters
                    touched.add(p.relative(dir));
                }
                touched.addAll(helper.getToDestroy());
            }
        } else {
            // A sticky piston pulls the block two cells out.
            if (level.getBlockState(base).is(Blocks.STICKY_PISTON)) {
                touched.add(base.relative(dir, 2));
            }
        }
        // A touched cell in no region passes; one inside any region that does not also contain the
        // piston cancels the whole move, so a piston outside a claim can't push into or pull out
        // of it.
        for (BlockPos t : touched) {
            for (Region r : store.regionsAt(dim, t.getX(), t.getY(), t.getZ())) {
                if (!r.contains(base.getX(), base.getY(), base.getZ())) { event.setCanceled(true); return; }
            }
        }
    }

    // -- Mob griefing: suppress hostile mob block damage in claims -------

    @SubscribeEvent
    public static void onMobGriefing(EntityMobGriefingEvent event) {
        Entity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) return;
        ClaimStore store = ClaimStore.get(level.getServer());
        // Uncertain geometry freezes mob griefing everywhere.
        if (store.uncertainGeometry()) { event.setCanGrief(false); return; }
        String dim = Protection.dimId(level);
        // Non-hostile mobs keep their normal griefing outside that uncertain state.
        if (!(entity instanceof Enemy)) return;
        BlockPos pos = entity.blockPosition();
        boolean claimed = !store.regionsAt(dim, pos.getX(), pos.getY(), pos.getZ()).isEmpty()
                || ExternalPolicies.overlaps(dim, pos.getX(), pos.getZ(), pos.getX(), pos.getZ());
        if (claimed) event.setCanGrief(false);
    }

    // -- Ender pearl teleport -------

    @SubscribeEvent
    public static void onEnderPearl(EntityTeleportEvent.EnderPearl event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // BlockPos.containing floors the coordinates, so a landing at x = -0.5 maps to block -1,
        // not 0.
        BlockPos target = BlockPos.containing(event.getTargetX(), event.getTargetY(), event.getTargetZ());
        if (!Protection.allowsOrNotify(player, FlagKey.USE_ENDER_PEARL, target)) {
            event.setCanceled(true);
        }
    }

    // -- Per-tick: selection resend, enter-region enforcement, elytra, entry messages -----

    /** Per-player current region for entry announcements (per-session). */
    private static final Map<UUID, UUID> currentRegion = new ConcurrentHashMap<>();
    /** Last position where the player passed enter-region, for the bounce-back (per-session, dim-tagged). */
    private static final Map<UUID, SafePos> lastSafePos = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BlockPos pos = player.blockPosition();
        UUID uuid = player.getUUID();
        ServerLevel level = (ServerLevel) player.level();
        String dim = Protection.dimId(level);
        // Resend the selection when the player changes dimension.
        if (Selection.changedDimension(uuid, dim)) {
            ClaimService.sendSelection(player);
        }

        // 1) Enter-region enforcement: bounce back to the last allowed position in this
        //    dimension, or to the overworld spawn if there is none.
        if (!Protection.check(player, FlagKey.ENTER_REGION, pos).allowed()) {
            SafePos safePos = lastSafePos.get(uuid);
            // The dimension check matters because teleportTo with bare coordinates stays in the
            // current level, so a point saved in another dimension would land the player at those
            // coordinates in the wrong world.
            if (safePos != null && safePos.dim().equals(dim)) {
                player.teleportTo(safePos.pos().x, safePos.pos().y, safePos.pos().z);
            } else {
                ServerLevel ow = level.getServer().overworld();
                BlockPos sp = ow.getSharedSpawnPos();
                // Half a block is added on x and z to stand the player in the middle of the spawn
                // block rather than on its corner.
                player.teleportTo(ow, sp.getX() + 0.5, sp.getY(), sp.getZ() + 0.5,
                        player.getYRot(), player.getXRot());
            }
            // Enforcement repeats every tick the player stays inside, so this notice may be sent
            // on consecutive ticks until the teleport lands.
            Protection.notifyDeniedEntry(player);
            // Do NOT overwrite lastSafePos — preserve the last genuine safe point for next time.
            return;
        }
        // Recorded only after ENTER_REGION passes, so the map always holds a position the player
        // was allowed to stand on; a denied tick returns above and leaves the old point intact.
        lastSafePos.put(uuid, new SafePos(dim, player.position()));

        // 2) Elytra gate.
        if (player.isFallFlying() && !Protection.check(player, FlagKey.USE_ELYTRA, pos).allowed()) {
            // Gliding is stopped without a teleport; the player falls from where they are.
            player.stopFallFlying();
            Protection.notifyDenied(player);
        }

        // 3) Entry message, shown only when the region the player stands in changes. The
        //    configured welcome message is used if set, the default line otherwise.
        Region here = Protection.regionAt(level, pos);
        // A null id means the player stands in no region; leaving a region clears the entry so the
        // next region is announced again.
        UUID nowId = here == null ? null : here.id();
        if (!Objects.equals(currentRegion.get(uuid), nowId)) {
            // ConcurrentHashMap rejects null values, so leaving a region removes the entry instead
            // of storing null.
            if (nowId == null) currentRegion.remove(uuid); else currentRegion.put(uuid, nowId);
            if (here != null) {
                ClaimStore store = ClaimStore.get(level.getServer());
                // TerritoryGreeting.entry returns null when no welcome message applies, which
                // selects the translated default line.
                String styled = TerritoryGreeting.entry(store.config().welcomeMessage(), here.name());
                player.displayClientMessage(styled == null
                        ? Component.translatable("spixyadmin.territory.msg.enter", here.name())
                        : Component.literal(styled), true);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();
        // Drop all per-session state for a player who left.
        currentRegion.remove(uuid);
        lastSafePos.remove(uuid);
        Protection.forget(uuid);
        RequestBudget.forget(uuid);
        Selection.clear(uuid);
    }

    /** A player's last safe standing point: dimension + exact position. */
    private record SafePos(String dim, Vec3 pos) {}
}
