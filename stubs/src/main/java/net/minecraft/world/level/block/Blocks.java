// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.material.Fluids;

/** The block kinds, registered in BuiltInRegistries.BLOCK. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(props().air()));
    public static final Block STONE = register("stone", new Block(props()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(props()));
    public static final Block DIRT = register("dirt", new Block(props()));
    public static final Block FARMLAND = register("farmland", new Block(props().notSolid()));
    /**
     * Sand is a plain block here, while the game's sand falls. Gravel below is likewise plain.
     */
    public static final Block SAND = register("sand", new Block(props()));
    public static final Block BEDROCK = register("bedrock", new Block(props()));
    public static final Block OBSIDIAN = register("obsidian", new Block(props()));
    public static final Block OAK_LOG = register("oak_log", new Block(props()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(props()));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(props()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, props().noCollission()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, props().noCollission()));
    public static final Block FIRE = register("fire", new Block(props().noCollission()));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(props().noCollission()));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(props()));
    public static final Block CACTUS = register("cactus", new Block(props().notSolid()));
    /**
     * Campfires are plain blocks here with no block entity, unlike the game's.
     */
    public static final Block CAMPFIRE = register("campfire", new Block(props().notSolid()));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Block(props().notSolid()));
    public static final Block PISTON = register("piston", new PistonBaseBlock(false, props()));
    public static final Block STICKY_PISTON = register("sticky_piston", new PistonBaseBlock(true, props()));
    public static final Block CHEST = register("chest", new ChestBlock(props().notSolid()));
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(props()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(props().notSolid()));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock(props().notSolid()));
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock(props().notSolid()));
    public static final Block LEVER = register("lever", new LeverBlock(props().noCollission()));
    public static final Block STONE_BUTTON = register("stone_button", new ButtonBlock(props().noCollission()));
    public static final Block STONE_PRESSURE_PLATE = register("stone_pressure_plate", new BasePressurePlateBlock(props().noCollission()));
    public static final Block REPEATER = register("repeater", new DiodeBlock(props().notSolid()));
    /**
     * The comparator shares the repeater's plain class here, so it gets no block entity, unlike
     * the game's comparator.
     */
    public static final Block COMPARATOR = register("comparator", new DiodeBlock(props().notSolid()));
    public static final Block NOTE_BLOCK = register("note_block", new NoteBlock(props()));
    public static final Block OAK_SIGN = register("oak_sign", new SignBlock(props().noCollission()));
    public static final Block ANVIL = register("anvil", new AnvilBlock(props().notSolid()));
    public static final Block GRINDSTONE = register("grindstone", new GrindstoneBlock(props().notSolid()));
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new EnchantingTableBlock(props().notSolid()));
    public static final Block SMITHING_TABLE = register("smithing_table", new SmithingTableBlock(props()));
    public static final Block LOOM = register("loom", new LoomBlock(props()));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", new CartographyTableBlock(props()));
    public static final Block STONECUTTER = register("stonecutter", new StonecutterBlock(props().notSolid()));
    /**
     * The brewing stand, and the beacon and bed below, make no block entity here, unlike the
     * game's.
     */
    public static final Block BREWING_STAND = register("brewing_stand", new BrewingStandBlock(props().notSolid()));
    public static final Block BEACON = register("beacon", new BeaconBlock(props()));
    public static final Block RED_BED = register("red_bed", new BedBlock(props().notSolid()));
    public static final Block RESPAWN_ANCHOR = register("respawn_anchor", new RespawnAnchorBlock(props()));
    public static final Block LECTERN = register("lectern", new LecternBlock(props().notSolid()));
    public static final Block FLOWER_POT = register("flower_pot", new FlowerPotBlock(props().notSolid()));
    public static final Block CAKE = register("cake", new CakeBlock(props().notSolid()));
    // Named by the adventure templates (goals, icons and prizes).
    public static final Block COBBLESTONE = register("cobblestone", new Block(props()));
    public static final Block ANDESITE = register("andesite", new Block(props()));
    public static final Block DIORITE = register("diorite", new Block(props()));
    public static final Block GRANITE = register("granite", new Block(props()));
    public static final Block DEEPSLATE = register("deepslate", new Block(props()));
    public static final Block GRAVEL = register("gravel", new Block(props()));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(props()));
    public static final Block GLASS = register("glass", new Block(props()));
    public static final Block COAL_ORE = register("coal_ore", new Block(props()));
    public static final Block COPPER_ORE = register("copper_ore", new Block(props()));
    public static final Block IRON_ORE = register("iron_ore", new Block(props()));
    public static final Block FURNACE = register("furnace", new Block(props()));
    /**
     * The game's ladder has a thin collision box, but here it has none.
     */
    public static final Block LADDER = register("ladder", new Block(props().noCollission()));
    public static final Block OAK_SAPLING = register("oak_sapling", new Block(props().noCollission()));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new Block(props().noCollission()));

    static {
        // Tags are bound once at class load with only these blocks, while the game fills them from
        // data packs with many more entries.
        BuiltInRegistries.BLOCK.bindTag(BlockTags.FIRE, FIRE, SOUL_FIRE);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.LOGS, OAK_LOG);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.LEAVES, OAK_LEAVES);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.COAL_ORES, COAL_ORE);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.COPPER_ORES, COPPER_ORE);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.IRON_ORES, IRON_ORE);
    }

    private Blocks() {}

    /** Loads this class (and so registers its blocks). */
    public static void bootstrap() {}

    private static Block.Properties props() {
        return Block.Properties.of();
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, name, block);
    }
}
