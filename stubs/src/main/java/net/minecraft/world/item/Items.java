// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/** The item kinds, registered in BuiltInRegistries.ITEM. */
public final class Items {
    /**
     * Air is a plain BlockItem here. In Minecraft it has its own AirItem class, which is not a
     * BlockItem.
     */
    public static final Item AIR = block(Blocks.AIR);
    public static final Item STONE = block(Blocks.STONE);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item SAND = block(Blocks.SAND);
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE);
    public static final Item PISTON = block(Blocks.PISTON);
    public static final Item STICKY_PISTON = block(Blocks.STICKY_PISTON);
    public static final Item OAK_DOOR = block(Blocks.OAK_DOOR);
    public static final Item LEVER = block(Blocks.LEVER);
    public static final Item STONE_BUTTON = block(Blocks.STONE_BUTTON);
    public static final Item ANVIL = block(Blocks.ANVIL);
    /**
     * Cake stacks to 64 here, as does RED_BED below. In Minecraft both cake and beds stack to 1.
     */
    public static final Item CAKE = block(Blocks.CAKE);
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(new Item.Properties().food(4)));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(5)));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties().food(8)));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    /**
     * This and the other tools, weapons, armour pieces, elytra, shield and fishing rod are plain
     * Item with only durability set. In Minecraft each has its own item class.
     */
    public static final Item WOODEN_AXE = register("wooden_axe", new Item(new Item.Properties().durability(59)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().durability(1561)));
    public static final Item BOW = register("bow", new Item(new Item.Properties().durability(384)));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", new Item(new Item.Properties().durability(363)));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new Item(new Item.Properties().durability(528)));
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", new Item(new Item.Properties().durability(495)));
    public static final Item DIAMOND_BOOTS = register("diamond_boots", new Item(new Item.Properties().durability(429)));
    public static final Item ELYTRA = register("elytra", new Item(new Item.Properties().durability(432)));
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().durability(336)));
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(Fluids.LAVA, new Item.Properties().stacksTo(1)));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new FlintAndSteelItem(new Item.Properties().durability(64)));
    public static final Item FIRE_CHARGE = register("fire_charge", new FireChargeItem(new Item.Properties()));
    public static final Item END_CRYSTAL = register("end_crystal", new EndCrystalItem(new Item.Properties()));
    public static final Item ARMOR_STAND = register("armor_stand", new ArmorStandItem(new Item.Properties().stacksTo(16)));
    public static final Item ITEM_FRAME = register("item_frame", new HangingEntityItem(EntityType.ITEM_FRAME, new Item.Properties()));
    public static final Item PAINTING = register("painting", new HangingEntityItem(EntityType.PAINTING, new Item.Properties()));
    public static final Item MINECART = register("minecart", new MinecartItem(new Item.Properties().stacksTo(1)));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item(new Item.Properties()));
    // Named by the adventure templates and editors (icons and rewards).
    public static final Item RED_BED = block(Blocks.RED_BED);
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    /**
     * Torch, fence, banner and redstone are plain Item here, so they are not BlockItem. In
     * Minecraft each places a block through a BlockItem subclass.
     */
    public static final Item TORCH = register("torch", new Item(new Item.Properties()));
    public static final Item OAK_FENCE = register("oak_fence", new Item(new Item.Properties()));
    public static final Item BLUE_BANNER = register("blue_banner", new Item(new Item.Properties().stacksTo(16)));
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item ANDESITE = block(Blocks.ANDESITE);
    public static final Item DIORITE = block(Blocks.DIORITE);
    public static final Item GRANITE = block(Blocks.GRANITE);
    public static final Item DEEPSLATE = block(Blocks.DEEPSLATE);
    public static final Item GRAVEL = block(Blocks.GRAVEL);
    public static final Item STONE_BRICKS = block(Blocks.STONE_BRICKS);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item COAL_ORE = block(Blocks.COAL_ORE);
    public static final Item COPPER_ORE = block(Blocks.COPPER_ORE);
    public static final Item IRON_ORE = block(Blocks.IRON_ORE);
    public static final Item FURNACE = block(Blocks.FURNACE);
    public static final Item LADDER = block(Blocks.LADDER);
    public static final Item OAK_SAPLING = block(Blocks.OAK_SAPLING);
    public static final Item BROWN_MUSHROOM = block(Blocks.BROWN_MUSHROOM);
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item FLINT = register("flint", new Item(new Item.Properties()));
    public static final Item IRON_NUGGET = register("iron_nugget", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item CLOCK = register("clock", new Item(new Item.Properties()));
    public static final Item BOWL = register("bowl", new Item(new Item.Properties()));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item FISHING_ROD = register("fishing_rod", new Item(new Item.Properties().durability(64)));
    public static final Item CARROT = register("carrot", new Item(new Item.Properties().food(3)));
    public static final Item BAKED_POTATO = register("baked_potato", new Item(new Item.Properties().food(5)));
    public static final Item MELON_SLICE = register("melon_slice", new Item(new Item.Properties().food(2)));
    public static final Item COOKED_COD = register("cooked_cod", new Item(new Item.Properties().food(5)));
    /**
     * Spawn eggs are plain Item here, unlike Minecraft's SpawnEggItem class.
     */
    public static final Item ZOMBIE_SPAWN_EGG = register("zombie_spawn_egg", new Item(new Item.Properties()));
    public static final Item SKELETON_SPAWN_EGG = register("skeleton_spawn_egg", new Item(new Item.Properties()));
    public static final Item SPIDER_SPAWN_EGG = register("spider_spawn_egg", new Item(new Item.Properties()));
    public static final Item CREEPER_SPAWN_EGG = register("creeper_spawn_egg", new Item(new Item.Properties()));
    public static final Item DROWNED_SPAWN_EGG = register("drowned_spawn_egg", new Item(new Item.Properties()));
    // What the host's mobs drop.
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties().food(4)));
    public static final Item BEEF = register("beef", new Item(new Item.Properties().food(3)));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));

    private Items() {}

    /** Loads this class (and so registers its items). */
    public static void bootstrap() {}

    private static Item block(Block block) {
        return Registry.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block),
                new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, name, item);
    }
}
