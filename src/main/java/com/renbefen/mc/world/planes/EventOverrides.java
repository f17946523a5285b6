/*
 * Lets a player force world events by hand. Sky events get an expiry tick in a shared map that
 * forced() checks against the game time. The aurora is a single flag that flips on each request.
 * Tale events run at once, but only in the plane they belong to. start returns a message on
 * failure, or it tells the player the event started and returns empty.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.mc.world.PlaneGuard;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Manual control of events: force a sky event for a while, toggle the aurora, or trigger a tale. */
public final class EventOverrides {
    private EventOverrides() {}

    /** How long a forced event lasts, in minutes. */
    public static final int MINUTES = 5;

    /**
     * The ids listed to the player when an unknown id is given. Each one has its own case in
     * start.
     */
    public static final List<String> IDS = List.of(
            "sandstorm", "blood_moon", "meteor_shower", "eclipse", "monsoon", "roil", "dragonstorm",
            "aurora", "tale_thief", "tale_djinn", "tale_caravan", "tale_sultan", "faerie");

    /** Each forced sky event and its expiry in game ticks; absence means the normal sky. */
    private static final Map<String, Long> UNTIL = new ConcurrentHashMap<>();

    /**
     * Volatile so that a flip made on one thread is seen by readers on others. It has no expiry
     * and stays flipped until the next aurora request.
     */
    private static volatile boolean auroraFlipped;

    /** Whether an event has been forced and not yet expired. */
    public static boolean forced(String id, long gameTime) {
        // Ids that were never forced default to Long.MIN_VALUE and so read as not forced. Expired
        // entries stay in the map but compare false from then on.
        return UNTIL.getOrDefault(id, Long.MIN_VALUE) > gameTime;
    }

    public static boolean auroraFlipped() {
        return auroraFlipped;
    }

    /**
     * Triggers an event for whatever dimension the player is standing in.
     * Returns an error message, or empty on success.
     */
    public static Optional<Component> start(ServerPlayer p, String id) {
        ServerLevel level = p.level();
        long now = level.getGameTime();
        switch (id) {
            case "sandstorm", "blood_moon", "meteor_shower", "eclipse",
                 "monsoon", "roil", "dragonstorm" ->
                UNTIL.put(id, now + MINUTES * 60 * 20L);
            case "aurora" -> {
                auroraFlipped = !auroraFlipped;
            }
            // Tale events only run in the plane they belong to.
            case "tale_thief" -> {
                // Each tale case returns its error before reaching the shared "started" message,
                // so that message is only sent when the event actually ran.
                if (!level.dimension().equals(PlaneGuard.RABIAH)) {
                    return Optional.of(Component.translatable("renbefen.event.need_plane", "Rabiah"));
                }
                // Thieves.steal returning false ends the request with a message rather than a
                // start notice.
                if (!Thieves.steal(level, p, true)) {
                    return Optional.of(Component.translatable("renbefen.event.nothing_to_steal"));
                }
            }
            case "tale_djinn" -> {
                if (!level.dimension().equals(PlaneGuard.RABIAH)) {
                    return Optional.of(Component.translatable("renbefen.event.need_plane", "Rabiah"));
                }
                RabiahTales.djinn(level, p);
            }
            case "tale_caravan" -> {
                if (!level.dimension().equals(PlaneGuard.RABIAH)) {
                    return Optional.of(Component.translatable("renbefen.event.need_plane", "Rabiah"));
                }
                if (!Caravans.caravan(level, p)) {
                    return Optional.of(Component.translatable("renbefen.event.no_room"));
                }
            }
            case "tale_sultan" -> {
                if (!level.dimension().equals(PlaneGuard.RABIAH)) {
                    return Optional.of(Component.translatable("renbefen.event.need_plane", "Rabiah"));
                }
                RabiahTales.sultan(level, p);
            }
            case "faerie" -> {
                // The faerie event is accepted in either Lorwyn or Shadowmoor, though the error
                // message names only Lorwyn.
                if (!level.dimension().equals(PlaneGuard.LORWYN)
                        && !level.dimension().equals(PlaneGuard.SHADOWMOOR)) {
                    return Optional.of(Component.translatable("renbefen.event.need_plane", "Lorwyn"));
                }
                if (!Thieves.steal(level, p, false)) {
                    return Optional.of(Component.translatable("renbefen.event.nothing_to_steal"));
                }
            }
            default -> {
                // The unknown-id message carries the full comma-separated list from IDS.
                return Optional.of(Component.translatable("renbefen.event.unknown", id, String.join(", ", IDS)));
            }
        }
        p.sendSystemMessage(Component.translatable("renbefen.event.started", id)
                .withStyle(ChatFormatting.GRAY));
        return Optional.empty();
    }
}
