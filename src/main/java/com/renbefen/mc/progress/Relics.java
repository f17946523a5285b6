/*
 * Holds a plane-to-item-id mapping loaded from data files and grants each plane's relic at most
 * once per player. apply() replaces the volatile map as a whole, so a reader sees either the old
 * or the new mapping. bossBeaten() records the plane in the RELICS attachment before handing over
 * the item that RelicItem.make builds.
 */
package com.renbefen.mc.progress;

import com.google.gson.JsonElement;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.core.npc.BossDef;
import com.renbefen.mc.item.RelicItem;
import com.renbefen.mc.registry.ModAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Relic items granted for beating a plane's boss; data files map each plane to its relic item. */
public final class Relics {
    private Relics() {}

    /**
     * The map is unmodifiable and replaced, never changed in place, which is why a volatile field
     * is enough for readers on other threads.
     */
    private static volatile Map<String, String> byPlane = Map.of();

    /** Install the plane-to-relic mapping from a freshly loaded set of files. */
    public static void apply(Map<Identifier, JsonElement> files) {
        Map<String, String> all = new HashMap<>();
        for (var e : files.entrySet()) {
            try {
                var o = e.getValue().getAsJsonObject();
                Map<String, String> planes = new HashMap<>();
                // A file without a "planes" object contributes no planes.
                if (o.has("planes")) o.getAsJsonObject("planes")
                        .entrySet().forEach(p -> planes.put(p.getKey(), p.getValue().getAsString()));
                // Each well-formed file is merged into the mapping built from all files.
                all.putAll(planes);
            } catch (RuntimeException ex) {
                // A file that fails to parse is logged and contributes nothing.
                RenbefenMod.LOGGER.warn("Bad relics file {}: {}", e.getKey(), ex.toString());
            }
        }
        byPlane = Map.copyOf(all);
    }

    /** The relic a given plane's boss drops, if any (a missing/undeclared plane has none). */
    public static Optional<Item> of(String plane) {
        return item(byPlane.get(plane));
    }

    public static Map<String, String> planes() { return byPlane; }

    /** Grants this plane's relic to the player, once per plane. */
    static void bossBeaten(ServerPlayer p, BossDef boss) {
        Optional<Item> relic = Relics.of(boss.plane());
        var had = p.getData(ModAttachments.RELICS);
        // No relic for the plane, or one already granted, means nothing is given and nothing is
        // recorded.
        if (relic.isEmpty() || had.contains(boss.plane())) return;
        var next = new ArrayList<>(had);
        next.add(boss.plane());
        // The plane is stored as granted before the item is given, so the check above blocks a
        // second grant.
        p.setData(ModAttachments.RELICS, List.copyOf(next));
        give(p, RelicItem.make(relic.get(), p.registryAccess()), "renbefen.relic.won");
    }

    private static void give(ServerPlayer p, ItemStack relic, String message) {
        p.sendSystemMessage(Component.translatable(message, relic.getHoverName())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        p.level().playSound(null, p.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                SoundSource.PLAYERS, 0.6f, 1.0f);
        // When the inventory cannot take the relic it is dropped at the player instead.
        if (!p.getInventory().add(relic)) p.drop(relic, false);
    }

    private static Optional<Item> item(String id) {
        // A null, empty or unparsable id gives no item; so does an id the item registry does not
        // know.
        var key = id == null || id.isEmpty() ? null : Identifier.tryParse(id);
        return key == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(key);
    }
}
