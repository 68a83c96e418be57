// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A player: profile (its UUID is the player's), inventory, ender chest, hunger, abilities,
 * experience and score, and the menu it has open. Game mode lives in the server/client subclass.
 */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    protected PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    protected FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private int score;
    private int containerCounter;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    public RegistryAccess registryAccess() { return level().registryAccess(); }

    /** Chat (or with actionBar, the line above the hotbar); the server subclass sends it. */
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    /** A sound only this player hears; the server subclass sends it. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    // -- Inventory and equipment ---------------------------------------------------------

    public Inventory getInventory() { return inventory; }

    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }

    /** Hands and armour come from the inventory. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    /** Throws the stack out as an item entity in front of the player; null when empty. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        // Ignores includeThrowerName and gives the item no speed, unlike Minecraft, which records
        // the thrower when asked and throws the item forward along the player's look.
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        entity.setPickUpDelay(40);
        level().addFreshEntity(entity);
        return entity;
    }

    // -- Menus ---------------------------------------------------------------------------

    /** Opens the provider's menu with the next container id. */
    public OptionalInt openMenu(MenuProvider provider) {
        // Sends no open-screen packet, unlike Minecraft's server player, which sends one after
        // creating the menu.
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu and goes back to the inventory menu. */
    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    // -- Hunger, abilities, reach ------------------------------------------------------------

    public FoodData getFoodData() { return foodData; }

    public Abilities getAbilities() { return abilities; }

    /** Tells the client about changed abilities; the server subclass sends them. */
    public void onUpdateAbilities() {
    }

    /**
     * A fixed value in this stub, unlike Minecraft, which reads the block interaction range
     * attribute and so counts its modifiers.
     */
    public double blockInteractionRange() { return 4.5; }

    public void stopFallFlying() { setFallFlying(false); }

    // -- Experience and score ------------------------------------------------------------

    public int getScore() { return score; }
    public void setScore(int score) { this.score = score; }
    public void increaseScore(int amount) { this.score += amount; }

    /** Points needed from the current level to the next. */
    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int points) {
        increaseScore(points);
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = (int) Math.max(0, Math.min((long) totalExperience + points, Integer.MAX_VALUE));
        while (experienceProgress < 0.0F) {
            float lost = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + lost / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        // Leaves totalExperience alone when the level would drop below zero, unlike Minecraft,
        // which then zeroes the level, the progress and the total.
        experienceLevel = Math.max(0, experienceLevel + levels);
        if (experienceLevel == 0) experienceProgress = Math.max(0.0F, experienceProgress);
    }

    // -- Saving --------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Writes no XpSeed, SleepTimer or shoulder entities, unlike Minecraft's player, which
        // saves those too.
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("Score", score);
        tag.putInt("XpLevel", experienceLevel);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpTotal", totalExperience);
        foodData.addAdditionalSaveData(tag);
        abilities.addSaveData(tag);
        tag.put("EnderItems", enderChestInventory.createTag(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", 10));
        inventory.selected = tag.getInt("SelectedItemSlot");
        score = tag.getInt("Score");
        experienceLevel = tag.getInt("XpLevel");
        experienceProgress = tag.getFloat("XpP");
        totalExperience = tag.getInt("XpTotal");
        foodData.readAdditionalSaveData(tag);
        abilities.loadSaveData(tag);
        if (tag.contains("EnderItems", 9)) enderChestInventory.fromTag(tag.getList("EnderItems", 10), registryAccess());
    }
}
