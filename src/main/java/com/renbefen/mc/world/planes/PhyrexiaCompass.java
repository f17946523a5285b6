/*
 * Marks ordinary compasses as Phyrexian ones, hands one to each player who is on New Phyrexia and
 * has none, and keeps them aimed. On login or on arriving in New Phyrexia, give() checks the main
 * inventory and offhand and adds a compass made by make() only if none carries the mark. Once a
 * second on that plane, the tick handler calls point(), which asks target() for the way down out
 * of the player's current sphere. It writes that position into every marked compass's lodestone
 * tracker. Off the plane, compasses keep their last tracker until the player returns.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.world.PlaneGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Phyrexian compass: a vanilla compass carrying our mark, which on New Phyrexia points
 * at the way down out of the sphere its holder stands in.
 */
@EventBusSubscriber(modid = "renbefen")
public final class PhyrexiaCompass {
    private PhyrexiaCompass() {}

    /**
     * Boolean key in the stack's custom data; is() treats a compass as Phyrexian only when this
     * key is present and true.
     */
    static final String MARK = "renbefen_phyrexian_compass";

    /** A fresh compass: a vanilla one stamped with our mark, pointing nowhere yet. */
    public static ItemStack make() {
        ItemStack s = new ItemStack(Items.COMPASS);
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(MARK, true);
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        s.set(DataComponents.ITEM_NAME,
                Component.translatable("item.renbefen.phyrexian_compass"));
        s.set(DataComponents.LORE, new ItemLore(List.of(Component.translatable(
                "item.renbefen.phyrexian_compass.lore").withStyle(ChatFormatting.GRAY))));
        // The target is empty until point() fills it; tracked is false, so no lodestone block is
        // needed at the target.
        s.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(Optional.empty(), false));
        return s;
    }

    public static boolean is(ItemStack s) {
        if (!s.is(Items.COMPASS)) return false;
        CustomData data = s.get(DataComponents.CUSTOM_DATA);
        // A compass with no custom data, or whose data lacks the key, reads as false and counts as
        // a plain compass.
        return data != null && data.copyTag().getBooleanOr(MARK, false);
    }

    /**
     * The way down out of the sphere at {@code at}. Empty off New Phyrexia, below y 16 and
     * in the seedcore, where there is nothing deeper to find.
     */
    public static Optional<GlobalPos> target(ResourceKey<Level> dimension, BlockPos at) {
        // The dimension test comes first, so sphereAt is only asked about heights of New Phyrexia
        // at y 16 and above.
        if (!dimension.equals(PlaneGuard.NEW_PHYREXIA) || at.getY() < 16) return Optional.empty();
        PhyrexiaSpheres.Sphere here = PhyrexiaSpheres.sphereAt(at.getY());
        if (here == PhyrexiaSpheres.Sphere.SEEDCORE) return Optional.empty(); // the bottom
        // wayDown gives the exit as an x, y, z array for the column the player stands in.
        int[] e = PhyrexiaSpheres.wayDown(here, at.getX(), at.getZ());
        return Optional.of(GlobalPos.of(dimension, new BlockPos(e[0], e[1], e[2])));
    }

    /** Point every carried Phyrexian compass at the target, as seen from here. */
    public static void point(ServerPlayer p, ResourceKey<Level> dimension, BlockPos at) {
        // The copy holds the same stack objects as the inventory, so setting a component below
        // changes the real items; armour slots are not included.
        List<ItemStack> carried = new ArrayList<>(p.getInventory().getNonEquipmentItems());
        carried.add(p.getOffhandItem());
        LodestoneTracker want = null;
        for (ItemStack s : carried) {
            if (!is(s)) continue;
            // The target is worked out lazily and only once, and only if a marked compass is
            // carried, so one tracker is shared by all of them.
            if (want == null) want = new LodestoneTracker(target(dimension, at), false);
            // Record equality leaves compasses that already point at the target untouched.
            if (!want.equals(s.get(DataComponents.LODESTONE_TRACKER))) {
                s.set(DataComponents.LODESTONE_TRACKER, want); // changed-only: no churn
            }
        }
    }

    /** Give one to a player who carries none; spectators get nothing. */
    public static boolean give(ServerPlayer p) {
        if (p.isSpectator()) return false;
        boolean has = p.getInventory().getNonEquipmentItems().stream().anyMatch(PhyrexiaCompass::is)
                || is(p.getOffhandItem());
        if (has) return false;
        ItemStack compass = make();
        // With a full inventory the compass is dropped at the player instead.
        if (!p.getInventory().add(compass)) p.drop(compass, false);
        p.sendSystemMessage(Component.translatable("renbefen.phyrexian_compass.given")
                .withStyle(ChatFormatting.GRAY));
        return true;
    }

    @SubscribeEvent
    static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getTo().equals(PlaneGuard.NEW_PHYREXIA) && e.getEntity() instanceof ServerPlayer p) {
            give(p);
        }
    }

    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p
                && p.level().dimension().equals(PlaneGuard.NEW_PHYREXIA)) {
            give(p);
        }
    }

    @SubscribeEvent
    static void onTick(PlayerTickEvent.Post e) {
        // On tick counts 7, 27, 47 and so on, the modulo gives 7 and the compasses are re-aimed
        // from the player's block position.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Keep compasses current once a second, seven ticks off the whole second, and only
        // on New Phyrexia.
        if (p.tickCount % 20 == 7 && p.level().dimension().equals(PlaneGuard.NEW_PHYREXIA)) {
            point(p, p.level().dimension(), p.blockPosition());
        }
    }
}
