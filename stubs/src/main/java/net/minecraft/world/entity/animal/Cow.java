// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.entity.animal;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** A cow; eats wheat. */
public class Cow extends Animal {
    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isFood(ItemStack stack) { return stack.is(Items.WHEAT); }

    @Override
    public List<ItemStack> loot() { return List.of(new ItemStack(Items.BEEF), new ItemStack(Items.LEATHER)); }

    /**
     * Always 1 here; the host gives an animal 1 to 3.
     */
    @Override
    public int experience() { return 1; }
}
