/*
 * Decides which mission a player should hold on the plane they stand in, and issues or reactivates
 * it through Missions and the MISSIONS attachment. ensure walks a fixed priority: a master mission
 * already given, then a master that has become ready, then an open radiant trial, then a freshly
 * rolled trial. When rolling fails, it falls back to the master. It runs from a periodic tick
 * handler for each player and once after every dimension change.
 */
package com.renbefen.mc.progress;

import com.renbefen.mc.core.mission.Mission;
import com.renbefen.mc.core.mission.MissionLog;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.registry.ModAttachments;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Keeps every player supplied with a mission on their current plane ({@link #ensure}): a periodic
 *  sweep and a check after each dimension change. */
@EventBusSubscriber(modid = "renbefen")
public final class Campaigns {
    private Campaigns() {
    }

    /** Planes that never issue missions. */
    static final Set<String> NONE = Set.of("duel_plane");

    /** Planes with no radiant trials: the master mission is ready at once. */
    static final Set<String> BOSSES_ONLY = Set.of("new_phyrexia");

    /** The capstone mission of a plane (the first, if there are several). */
    static Optional<Mission> master(String plane) {
        return RenbefenData.missions(plane).stream().filter(Mission::capstone).findFirst();
    }

    /** Radiant trials cleared on this plane — absent means none. */
    public static int trialsDone(MissionLog log, String plane) {
        // A plane missing from the map counts as zero trials.
        return log.radiantDone().getOrDefault(plane, 0);
    }

    /** Whether the master mission may be issued: enough trials cleared, or always on
     *  {@link #BOSSES_ONLY} planes. */
    static boolean readyForMaster(MissionLog log, String plane) {
        // With a campaign threshold of 3, two cleared trials are not enough and three are.
        return BOSSES_ONLY.contains(plane)
                || trialsDone(log, plane) >= RenbefenData.campaign().missions();
    }

    /** Makes sure the player has a mission on their current plane: the given master, else the master
     *  once ready, else an open radiant trial (rolling one if none is open); if none can be rolled,
     *  the master itself. */
    public static void ensure(ServerPlayer p) {
        if (p.isSpectator()) return;
        java.util.Optional<String> here = Missions.planeOf(p);
        if (here.isEmpty() || NONE.contains(here.get())) return;
        String plane = here.get();
        MissionLog log = Missions.log(p);
        List<Mission> fixed = RenbefenData.missions(plane);
        Optional<Mission> master = master(plane);
        // Master handling is skipped once the plane's fixed missions are all conquered, which
        // leaves only radiant trials.
        if (master.isPresent() && !log.conquered(fixed)) {
            Mission m = master.get();
            if (log.given(m)) {
                // A master already given is made active again if it is inactive, and nothing else
                // is issued.
                if (!log.active(m)) p.setData(ModAttachments.MISSIONS, log.activate(m));
                return;
            }
            if (readyForMaster(log, plane)) {
                Missions.giveMaster(p, m);
                return;
            }
        }
        // A boss-only plane reaches this line only when it has no master or is conquered, because
        // readyForMaster is always true there.
        if (BOSSES_ONLY.contains(plane)) return; // no radiant trials here
        java.util.Optional<Mission> open = Missions.radiantOf(p, plane);
        if (open.isPresent()) {
            if (!log.active(open.get())) p.setData(ModAttachments.MISSIONS, log.activate(open.get()));
            return;
        }
        // No radiant trial could be rolled: hand out the master instead.
        if (!Missions.rollRadiant(p, plane) && master.isPresent()
                && !log.conquered(fixed) && !log.given(master.get())) {
            Missions.giveMaster(p, master.get());
        }
    }

    /** The periodic sweep: every 100 ticks, offset to tick 17. */
    @SubscribeEvent
    static void onTick(PlayerTickEvent.Post e) {
        // Fires on ticks 17, 117, 217 and so on of each player's own tick count.
        if (e.getEntity() instanceof ServerPlayer p && p.tickCount % 100 == 17) ensure(p);
    }

    /** Checks the player's missions right after a dimension change. */
    @SubscribeEvent
    static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        // Queued on the server thread rather than run inside the event, so ensure runs only after
        // the event handler has returned.
        if (e.getEntity() instanceof ServerPlayer p) p.level().getServer().execute(() -> ensure(p));
    }
}
