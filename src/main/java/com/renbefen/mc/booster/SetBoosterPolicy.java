/*
 * Makes sure every booster pack the server handles carries a set, by calling ensureSet from three
 * event hooks: item use, item entities joining a level, and a once-a-second scan of each player's
 * inventory and cursor stack. ensureSet picks the set with pick(), which filters BoosterPool by
 * the configured allowed and blocked codes and can switch to uniform weighting. A separate anvil
 * hook cancels any anvil operation whose left input is a booster. All work happens server-side,
 * and stacks are changed in place through MTGBridge.stampBooster.
 */
package com.renbefen.mc.booster;

import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.booster.BoosterPool;
import com.renbefen.mc.data.RenbefenData;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Stamps each booster pack with a set the first time the server sees it
 * unstamped (on use, as a dropped item, or in a player's inventory), and keeps
 * booster packs out of the anvil.
 */
@EventBusSubscriber(modid = "renbefen")
public final class SetBoosterPolicy {

    private SetBoosterPolicy() {}

    /**
     * Stamp {@code stack} with a picked set if it is an unstamped booster; a stamped
     * sprite set without an item model is stamped again. @return true on a new pick
     */
    public static boolean ensureSet(ItemStack stack, RandomSource random) {
        // Non-boosters return at once, so the tick scan costs one isBooster call per slot.
        if (!MTGBridge.isBooster(stack)) return false;
        Optional<String> stamped = MTGBridge.boosterSet(stack);
        // An already stamped pack keeps its set. The only rework is for a sprite set whose stack
        // lacks an ITEM_MODEL component, which is stamped again with the same set; this still
        // returns false because no new pick was made.
        if (stamped.isPresent()) {
            RenbefenData.boosters().find(stamped.get())
                    .filter(BoosterPool.BoosterSet::sprite)
                    .filter(set -> !stack.has(DataComponents.ITEM_MODEL))
                    .ifPresent(set -> MTGBridge.stampBooster(stack, set));
            return false;
        }
        // Seeds a java.util.Random from the event's RandomSource because BoosterPool.pick takes a
        // java.util.Random.
        BoosterPool.BoosterSet set = pick(new Random(random.nextLong()));
        MTGBridge.stampBooster(stack, set);
        // The true result tells onItemEntity that the stack changed and must be set back on the
        // entity.
        return true;
    }

    /** Pick a set, honouring the configured allowed/blocked sets and weighting. */
    public static BoosterPool.BoosterSet pick(Random rng) {
        BoosterPool pool = RenbefenData.boosters();
        // Both sets hold stripped, lowercase codes, so config entries match regardless of case or
        // surrounding spaces.
        Set<String> allowed = codes(RenbefenConfig.BOOSTER_ALLOWED_SETS);
        Set<String> blocked = codes(RenbefenConfig.BOOSTER_BLOCKED_SETS);
        // Config may not be loaded yet; fall back to the default weighting.
        if (valueOr(RenbefenConfig.BOOSTER_WEIGHTING, RenbefenConfig.BoosterWeighting.PRICE)
                == RenbefenConfig.BoosterWeighting.UNIFORM) pool = pool.uniform();
        // An empty allowed set admits every set, and blocked wins over allowed. For example, with
        // allowed {m10} and blocked {m10}, no set passes the filter.
        return pool.pick(rng, s -> (allowed.isEmpty() || allowed.contains(s.code()))
                && !blocked.contains(s.code()));
    }

    private static <T> T valueOr(net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<T> v, T dflt) {
        // ModConfigSpec values throw IllegalStateException before the config has loaded, so early
        // calls get the default instead of failing.
        try { return v.get(); } catch (IllegalStateException notLoaded) { return dflt; }
    }

    private static Set<String> codes(net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<List<? extends String>> v) {
        Set<String> out = new HashSet<>();
        // Blank entries are dropped and the rest normalized; for example, " M10 " becomes "m10"
        // and "" is skipped.
        for (String s : valueOr(v, List.of())) if (!s.isBlank()) out.add(s.strip().toLowerCase(java.util.Locale.ROOT));
        return out;
    }

    /**
     * HIGHEST priority stamps the pack before other handlers of the same right-click see the
     * stack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onUse(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().isClientSide()) return;
        ensureSet(event.getItemStack(), event.getEntity().getRandom());
    }

    @SubscribeEvent
    static void onItemEntity(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()
                || !(event.getEntity() instanceof ItemEntity item)) return;
        ItemStack stack = item.getItem();
        // setItem is called only on a fresh pick, handing the stamped stack back to the entity.
        if (ensureSet(stack, event.getLevel().getRandom())) item.setItem(stack);
    }

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;
        // Runs the scan once every 20 player ticks instead of every tick.
        if ((player.tickCount % 20) != 0) return;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) ensureSet(inv.getItem(i), player.getRandom());
        // Covers the stack held on the cursor in an open menu, which is not one of the inventory
        // slots.
        ensureSet(player.containerMenu.getCarried(), player.getRandom());
    }

    @SubscribeEvent
    static void onAnvil(AnvilUpdateEvent event) {
        if (!MTGBridge.isBooster(event.getLeft())) return;
        // Cancels on both sides, so the anvil never produces an output for a booster. The message
        // below is sent only server-side and only when a player is present.
        event.setCanceled(true);
        if (event.getPlayer() != null && !event.getPlayer().level().isClientSide()) {
            event.getPlayer().sendOverlayMessage(
                    net.minecraft.network.chat.Component.translatable("renbefen.booster.no_rename"));
        }
    }
}
