/* Plain stand-in for Minecraft's ItemEntity: only the members this mod calls; it keeps its stack and its owner. */
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class ItemEntity extends Entity {
    private ItemStack item;
    private @Nullable Entity owner;
    private int pickupDelay;
    private boolean glowing;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityTypes.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }
    public @Nullable Entity getOwner() { return owner; }
    public void setThrower(Entity thrower) { owner = thrower; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }
}
