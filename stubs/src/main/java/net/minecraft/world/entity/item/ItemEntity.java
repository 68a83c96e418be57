// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped item stack; it ages each tick and vanishes after five minutes. */
public class ItemEntity extends Entity {
    public static final int LIFETIME = 6000;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(item);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }

    /** Ticks since it was dropped. */
    public int getAge() { return age; }

    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { setPickUpDelay(10); }

    @Override
    public void tick() {
        super.tick();
        // Unlike the host, a 32767 delay and a -32768 age still count here.
        if (pickupDelay > 0) pickupDelay--;
        age++;
        if (age >= LIFETIME || item.isEmpty()) discard();
    }
}
