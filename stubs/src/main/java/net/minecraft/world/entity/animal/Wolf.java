// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** A wolf; tamable, eats meat. */
public class Wolf extends TamableAnimal {
    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    /**
     * Only cooked beef here; the host accepts any meat.
     */
    @Override
    public boolean isFood(ItemStack stack) { return stack.is(Items.COOKED_BEEF); }
}
