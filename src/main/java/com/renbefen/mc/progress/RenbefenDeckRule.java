/*
 * Makes sure that a survival player in the Renbefen dimension who is not in a duel carries a deck
 * legal in some enabled format, checking once every 20 ticks. onPlayerTick uses applies to decide
 * whether the rule is active, formats to pick the formats, and hasLegalDeck to test the carried
 * decks. Failing players build up a negative tick count in WARNED, get a warning on their first
 * failure and a countdown overlay after that, and sendBack moves them to the overworld spawn when
 * GRACE_TICKS runs out. WARNED is the only shared state, keyed by UUID, and its entry is cleared
 * whenever the rule stops applying, a legal deck turns up, or the player is sent back.
 */
package com.renbefen.mc.progress;

import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.command.RenbefenCommands;
import com.renbefen.mc.core.deck.DeckValidator;
import com.renbefen.mc.core.format.GameFormat;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.deck.Deckboxes;
import com.renbefen.mc.duel.DuelManager;
import com.renbefen.mc.world.NpcFormatSettings;
import com.renbefen.mc.world.PlaneGuard;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Requires players in Renbefen to carry a deck that is legal in one of the
 * enabled formats.
 *
 * A player without one is warned, shown a countdown as an overlay, and sent
 * back to the overworld spawn once the grace window runs out. The countdown
 * is cancelled as soon as a legal deck is carried again.
 */
@EventBusSubscriber(modid = "renbefen")
public final class RenbefenDeckRule {

    private RenbefenDeckRule() {
    }

    /** Warning window before the plane gives up on the player. */
    static final int GRACE_TICKS = 200;
    /**
     * Each failed check costs CHECK_EVERY ticks of grace, so the player is sent back on the tenth
     * failed check in a row: left goes -20, -40, …, -200, and remaining reaches 0.
     */
    private static final int CHECK_EVERY = 20;
    /** Ticks spent without a legal deck, stored as a negative count. */
    private static final Map<UUID, Integer> WARNED = new ConcurrentHashMap<>();

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        // tickCount belongs to each player, so players are checked on their own schedules rather
        // than all in the same tick.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % CHECK_EVERY != 0) {
            return;
        }
        // Dropping the entry here means that leaving the plane, switching to creative or
        // spectator, or starting a duel wipes any countdown, and the next failure starts a full
        // window again.
        if (!applies(player)) {
            WARNED.remove(player.getUUID());
            return;
        }
        List<GameFormat> formats = formats(player.level().getServer());
        if (hasLegalDeck(player, formats)) {
            // remove returns non-null only when a countdown was running, so players who never
            // failed get no "fixed" message.
            if (WARNED.remove(player.getUUID()) != null) {
                player.sendSystemMessage(Component.translatable("renbefen.deck_rule.fixed")
                        .withStyle(ChatFormatting.GREEN));
            }
            return;
        }
        // merge stores -20 on the first failure and adds -20 on each later one, so a result of
        // exactly -CHECK_EVERY marks the first failed check since the last reset.
        int left = WARNED.merge(player.getUUID(), -CHECK_EVERY, Integer::sum);
        if (left == -CHECK_EVERY) {
            // The first argument is the number of checks in the window (200 / 20 = 10). The second
            // lists at most four format names joined by commas, or "?" when there are none.
            player.sendSystemMessage(Component.translatable("renbefen.deck_rule.warn",
                    GRACE_TICKS / CHECK_EVERY,
                    formats.stream().map(GameFormat::name).limit(4).reduce((a, b) -> a + ", " + b).orElse("?"))
                    .withStyle(ChatFormatting.RED));
            player.sendSystemMessage(Component.translatable("renbefen.deck_rule.hint")
                    .withStyle(ChatFormatting.GRAY));
        }
        // `left` drops by CHECK_EVERY on every failed check; once the whole
        // grace window is used up the player is sent back.
        int remaining = GRACE_TICKS + left;
        // (remaining + 19) / 20 rounds up to whole seconds: 180 ticks shows 9, and 1 tick would
        // still show 1.
        if (remaining > 0) {
            player.sendOverlayMessage(Component.translatable("renbefen.deck_rule.countdown",
                    (remaining + 19) / 20).withStyle(ChatFormatting.RED));
            return;
        }
        // The entry is cleared before teleporting so that coming back to the plane starts a fresh
        // grace window.
        WARNED.remove(player.getUUID());
        sendBack(player);
    }

    /** Rule enabled, player in the plane, not creative or spectator, and not in a duel. */
    static boolean applies(ServerPlayer player) {
        // The cheap config and dimension checks run before the duel lookup. The duel check keeps a
        // match from being cut off by a teleport.
        return RenbefenConfig.RENBEFEN_REQUIRES_DECK.get()
                && player.level().dimension().equals(PlaneGuard.RENBEFEN)
                && !player.isCreative() && !player.isSpectator()
                && DuelManager.duelOf(player).isEmpty();
    }

    /** The enabled formats, or every known format if that list is empty. */
    static List<GameFormat> formats(MinecraftServer server) {
        // Sorting the ids keeps the format order stable, which fixes the four names shown in the
        // warning. Ids with no known format are dropped by flatMap(Optional::stream).
        Set<String> ids = NpcFormatSettings.get(server).policy().enabled();
        List<GameFormat> selected = ids.stream()
                .sorted()
                .map(id -> RenbefenData.formats().get(id))
                .flatMap(Optional::stream)
                .toList();
        // The fallback also applies when enabled ids exist but none of them resolves. If no
        // formats are known at all, the list is empty and no deck can pass.
        return selected.isEmpty()
                ? RenbefenData.formats().ids().stream()
                        .map(id -> RenbefenData.formats().get(id)).flatMap(Optional::stream).toList()
                : selected;
    }

    /** Any carried deck that is legal in any of the given formats. */
    static boolean hasLegalDeck(ServerPlayer player, List<GameFormat> formats) {
        // This returns at the first deck and format pair that validates. A player with no carried
        // decks always fails, and every check validates the decks again.
        for (Deckboxes.Deck deck : Deckboxes.carried(player)) {
            for (GameFormat format : formats) {
                if (DeckValidator.validate(deck.toDeckList(), format).legal()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Teleports the player to a safe spot at the overworld spawn. */
    private static void sendBack(ServerPlayer player) {
        ServerLevel overworld = player.level().getServer().overworld();
        BlockPos spawn = overworld.getRespawnData().pos();
        BlockPos safe = RenbefenCommands.findSafeSurface(overworld, spawn.getX(), spawn.getZ());
        // When findSafeSurface finds no spot, the player lands on the raw spawn position.
        if (safe == null) {
            safe = spawn;
        }
        // The player arrives at the bottom centre of the block with zero velocity and keeps their
        // facing.
        player.teleport(new TeleportTransition(overworld,
                Vec3.atBottomCenterOf(safe), Vec3.ZERO, player.getYRot(), player.getXRot(),
                TeleportTransition.DO_NOTHING));
        player.sendSystemMessage(Component.translatable("renbefen.deck_rule.sent_back")
                .withStyle(ChatFormatting.GOLD));
    }
}
