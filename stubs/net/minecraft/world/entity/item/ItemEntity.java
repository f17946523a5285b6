/* Plain stand-in for Minecraft's ItemEntity: only the members this mod calls; it keeps its stack and its owner; a player who touches it picks it up. */
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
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

    /** Its pickup delay runs out; then a player who touches it picks up what fits (the pickup event posted). */
    @Override public void tick() { super.tick(); if (pickupDelay > 0) pickupDelay--; }
    @Override public void playerTouch(Player player) {
        if (level().isClientSide() || pickupDelay > 0 || isRemoved()) return;
        ItemStack before = item.copy();
        player.getInventory().add(item);
        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, before, item));
        if (item.isEmpty()) discard();
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }
    public @Nullable Entity getOwner() { return owner; }
    public void setThrower(Entity thrower) { owner = thrower; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }
}
