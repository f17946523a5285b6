/*
 * Tracks each player's mission progress on the mod's planes and turns game events into progress,
 * rewards, maps and boss summons. Event handlers and the player tick call record or hold. These
 * find the active missions on the player's plane whose objective type and targets match, build a
 * new MissionLog and pass it to advance. advance stores that log in the player's MISSIONS
 * attachment, then shows progress or, on completion, the title, reward, radiant cleanup and any
 * plane conquest. Command-facing methods return an empty Optional on success, or the message
 * explaining why nothing happened.
 */
package com.renbefen.mc.progress;

import com.google.gson.JsonParser;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.mission.Mission;
import com.renbefen.mc.core.mission.MissionLog;
import com.renbefen.mc.core.mission.Radiant;
import com.renbefen.mc.core.npc.BossDef;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.registry.ModAttachments;

import java.io.BufferedReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Missions -- plane-bound goals. {@link #record} advances the matching active mission, {@link #advance}
 * stores the new log and rewards a completed one, {@link #rollRadiant} opens one repeatable variant,
 * and {@link #giveMap} delivers a structure-seeking map.
 * <p>See also:
 * <ul>
 *   <li>{@link MissionLog} -- the player attachment the fixed and radiant state lives in</li>
 *   <li>{@link Radiant} -- templates, pick, spec helpers</li>
 *   <li>{@link com.renbefen.mc.data.RenbefenData} -- the loaded missions and radiant templates</li>
 * </ul>
 */
@EventBusSubscriber(modid = "renbefen")
public final class Missions {

    private Missions() {
    }

    public static MissionLog log(ServerPlayer p) {
        // The log lives in the player's MISSIONS attachment. Every change in this class stores a
        // returned log through setData, so a log read before a setData call is the old state.
        return p.getData(ModAttachments.MISSIONS);
    }

    /** The plane a player is standing in; empty outside the mod's dimensions. */
    public static Optional<String> planeOf(ServerPlayer p) {
        Identifier dim = p.level().dimension().identifier();
        // Only dimensions in the renbefen namespace count as planes. The dimension's path becomes
        // the plane name, so a dimension renbefen:x is plane "x".
        if (!dim.getNamespace().equals("renbefen")) return Optional.empty();
        return Optional.of(dim.getPath());
    }

    /**
     * The player's standing radiant variant on {@code plane}, rebuilt from its remembered template; an
     * empty Optional when none is open, or its template is no longer loaded.
     */
    public static Optional<Mission> radiantOf(ServerPlayer p, String plane) {
        MissionLog log = log(p);
        return log.radiantOpen(plane).flatMap(key -> {
            String spec = log.radiant().get(key);
            // The variant number is the text after the last underscore of the open key, so a key
            // ending in "_3" rebuilds variant 3. A key without a numeric tail makes parseInt
            // throw.
            int n = Integer.parseInt(key.substring(key.lastIndexOf('_') + 1));
            // The template id and the seed both come from the stored spec, so the rebuilt Mission
            // matches the one rolled earlier. If the template is no longer loaded, the result is
            // empty and the variant drops out of current.
            return RenbefenData.radiantTemplate(Radiant.templateOf(spec))
                    .map(t -> Radiant.build(plane, n, t, Radiant.seedOf(spec)));
        });
    }

    /** All missions offered on {@code plane}: the fixed ones plus the player's one radiant, if any. */
    public static List<Mission> current(ServerPlayer p, String plane) {
        List<Mission> fixed = RenbefenData.missions(plane);
        Optional<Mission> radiant = radiantOf(p, plane);
        // With no radiant, the loaded fixed list is returned as is, not copied. Only when a
        // radiant exists is a new list built, with the radiant appended last.
        if (radiant.isEmpty()) return fixed;
        List<Mission> all = new ArrayList<>(fixed);
        all.add(radiant.get());
        return all;
    }

    /** Count progress toward every active objective of {@code type} whose targets match {@code target}. */
    static void record(ServerPlayer p, String type, Predicate<String> target, int amount) {
        // Events with no extra context use the full overload with Ctx.NONE for the condition test.
        record(p, type, target, amount, MissionConditions.Ctx.NONE);
    }

    /** Runtime state for the time-bounded "N happen within the window" objective form: a player+mission's
     *  recent hit timestamps, kept in memory only; the folded count is what goes into the log. */
    private static final Map<String, ArrayDeque<Long>> WINDOWS = new ConcurrentHashMap<>();

    static void record(ServerPlayer p, String type, Predicate<String> target, int amount, MissionConditions.Ctx ctx) {
        record(p, m -> m.objective().type().equals(type), target, amount, ctx);
    }

    /** Count progress toward every active mission that {@code which} picks and whose targets match {@code target}. */
    static void record(ServerPlayer p, Predicate<Mission> which, Predicate<String> target, int amount, MissionConditions.Ctx ctx) {
        // Spectators, and players outside any plane, never earn progress.
        if (p.isSpectator()) return;
        Optional<String> plane = planeOf(p);
        if (plane.isEmpty()) return;
        for (Mission m : current(p, plane.get())) {
            // Missions that which leaves out, or not marked active in the log, are skipped.
            // The log is reread on each pass, so an advance earlier in the loop is seen by later
            // missions.
            if (!which.test(m) || !log(p).active(m)) continue;
            List<String> targets = m.objective().targets();
            int index = -1;
            // The first matching target wins: "*" matches anything, otherwise the event's
            // predicate decides. The index found matters only for distinct objectives, where it
            // names the slot to mark.
            for (int i = 0; i < targets.size(); i++) {
                if (targets.get(i).equals("*") || target.test(targets.get(i))) {
                    index = i;
                    break;
                }
            }
            // The objective's conditions are tested only once a target has matched, using the
            // event context, such as a kill's damage source and position.
            if (index < 0 || !MissionConditions.test(m.objective(), p, ctx)) continue;
            if (m.objective().flag("distinct")) {
                // Each target counts once.
                if (!log(p).marked(m, index)) advance(p, m, log(p).mark(m, index));
                continue;
            }
            // The window is read from the objective's where map as a string of seconds and parsed
            // below.
            String window = m.objective().where().get("window");
            if (window != null) {
                // Count only the hits within the last `window` seconds.
                long now = p.level().getGameTime();
                // Seconds become game ticks at 20 per second, so a window of "60" gives a span of
                // 1200 ticks.
                long span = Long.parseLong(window) * 20L;
                ArrayDeque<Long> times = WINDOWS.computeIfAbsent(p.getUUID() + "|" + m.key(),
                        k -> new ArrayDeque<>());
                // Each of the amount hits is stamped with the current game time, then stamps older
                // than the span are pruned from the front. Example with a span of 1200: stamps 100
                // and 500 plus a new hit at 1400 drop the 100 stamp, leaving progress 2.
                for (int i = 0; i < amount; i++) times.addLast(now);
                while (!times.isEmpty() && now - times.peekFirst() > span) times.removeFirst();
                // The window count replaces the logged progress rather than adding to it. So
                // progress can fall, but only when a new hit arrives, since pruning happens only
                // here.
                advance(p, m, log(p).set(m, times.size()));
                continue;
            }
            // Plain objectives add the amount, so crafting a stack of 4 adds 4.
            advance(p, m, log(p).add(m, amount));
        }
    }

    /** Hold tick-driven objectives at {@code value}; equality with the log means "unchanged". */
    static void hold(ServerPlayer p, Mission m, int value) {
        // Setting the value already logged gives an equal log, and advance then returns at once.
        // Tick callers can repeat this without sending any messages.
        advance(p, m, log(p).set(m, value));
    }

    static void advance(ServerPlayer p, Mission m, MissionLog log) {
        // before is the stored log. It is compared with the new one to skip no-op updates, and
        // later to catch the moment the plane becomes conquered.
        MissionLog before = log(p);
        if (log.equals(before)) return;
        // Conquest is judged against the plane's fixed missions only; a radiant variant is not
        // part of this list.
        java.util.List<Mission> plane = RenbefenData.missions(m.plane());
        // The new log is stored before any message or reward, so reward, the radiant cleanup and
        // Campaigns.ensure all see the updated state.
        p.setData(ModAttachments.MISSIONS, log);
        // Unfinished missions only get an action-bar line of progress against the objective count.
        // Everything below this point runs only on completion.
        if (!log.done(m)) {
            p.sendOverlayMessage(Component.translatable("renbefen.mission.progress",
                    m.title(), log.progress(m), m.objective().count()).withStyle(ChatFormatting.AQUA));
            return;
        }
        title(p, Component.translatable("renbefen.mission.complete_title")
                .withStyle(ChatFormatting.GOLD), Component.literal(fit(m.title())));
        p.level().playSound(null, p.blockPosition(),
                SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.7f, 1.0f);
        reward(p, m);
        // Finishing a radiant removes it from the log with the flag true; dropRadiant passes
        // false. Its in-memory hit window, keyed by player and mission, is discarded too.
        if (Radiant.radiant(m)) {
            // The variant is consumed by finishing it.
            p.setData(ModAttachments.MISSIONS, log(p).forgetRadiant(m, true));
            WINDOWS.remove(p.getUUID() + "|" + m.key());
        }
        // Conquest is announced only on the transition: the new log conquers the plane's fixed
        // missions and the previous log did not. Later completions on a conquered plane stay
        // silent.
        if (log.conquered(plane) && !before.conquered(plane)) {
            Component name = Component.translatable("renbefen.plane." + m.plane());
            // A centred title for conquering the plane; the chat line is the scrollback copy.
            title(p, Component.translatable("renbefen.mission.conquered_title")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                    Component.translatable("renbefen.mission.conquered_sub", name));
            p.sendSystemMessage(Component.translatable("renbefen.mission.conquered", name)
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            // Announce the planes this conquest opens.
            Progressions.opened(m.plane()).forEach(opened -> p.sendSystemMessage(Component.translatable("renbefen.progression.opened",
                    Component.translatable("renbefen.plane." + opened)).withStyle(ChatFormatting.AQUA)));
        }
        // The new log may have unlocked a campaign: offer whatever it unlocked.
        com.renbefen.mc.progress.Campaigns.ensure(p);
    }

    /** A styled on-screen title with a yellow subtitle. */
    static void title(ServerPlayer p, Component big, Component small) {
        // Fade-in, stay and fade-out are in ticks: 8, 50 and 16, about 3.7 seconds in all.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(8, 50, 16));
        // The subtitle is sent before the title because the client shows its stored subtitle when
        // the title packet arrives.
        p.connection.send(new ClientboundSetSubtitleTextPacket(small.copy().withStyle(ChatFormatting.YELLOW)));
        p.connection.send(new ClientboundSetTitleTextPacket(big));
    }

    /** Longest subtitle shown whole; longer ones are shortened at a word break with an ellipsis. */
    static final int SUBTITLE_MAX = 36;

    static String fit(String s) {
        // A null title becomes an empty string. Titles of up to 36 characters pass through
        // untouched.
        if (s == null || s.length() <= SUBTITLE_MAX) return s == null ? "" : s;
        // One character is reserved for the ellipsis, so the result never exceeds SUBTITLE_MAX.
        String cut = s.substring(0, SUBTITLE_MAX - 1);
        int space = cut.lastIndexOf(' ');
        // A word break is used only when it lies past the middle, at an index above 18; otherwise
        // the 35-character cut stays mid-word. Example: a 50-character title whose last space in
        // the cut is at index 30 becomes 30 characters plus "…".
        if (space > SUBTITLE_MAX / 2) cut = cut.substring(0, space);
        return cut.stripTrailing() + "…";
    }

    /** Give + activate a mission -- the capstone-grant flow. */
    static void giveMaster(ServerPlayer p, Mission m) {
        // give and activate are chained on one log and stored in a single setData, so the capstone
        // is both given and active from the start.
        p.setData(ModAttachments.MISSIONS, log(p).give(m).activate(m));
        title(p, Component.translatable("renbefen.mission.master_title")
                .withStyle(ChatFormatting.LIGHT_PURPLE), Component.literal(fit(m.title())));
        p.sendSystemMessage(Component.translatable("renbefen.mission.given_capstone", m.title(), m.text())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // A capstone with places comes with its map; otherwise the boss's own data decides.
        if (!m.places().isEmpty()) {
            givePlaceMap(p, m);
        } else {
            // Without places, the boss decides. Structures earn a map; a boss with no structures,
            // no sphere and no rush is summoned at once. A boss with a sphere or rush gets nothing
            // here.
            bossOf(m).ifPresent(b -> {
                if (!b.structures().isEmpty()) giveMap(p, b);
                else if (b.sphere().isEmpty() && b.rush().isEmpty()) summon(p, b); // no chart, no hunt: the mage comes
            });
        }
    }

    // -- radiant -------------------------------------------------------------------------------

    /** Roll this plane's radiant variant. Returns whether one opened (false if one is already open,
     *  or no template could be picked). */
    static boolean rollRadiant(ServerPlayer p, String plane) {
        MissionLog log = log(p);
        // Returns false without touching the log.
        if (log.radiantOpen(plane).isPresent()) return false;                  // one variant at a time
        // This seed drives both the template pick and the build. It is also stored in the spec, so
        // radiantOf can rebuild the same variant later.
        long seed = p.getRandom().nextLong();
        // The plane's draw list and the player's recent templates for this plane are handed to
        // Radiant.pick together.
        Optional<Radiant.Template> t = Radiant.pick(RenbefenData.radiantTemplates(), RenbefenData.radiantDraw(plane),
                new java.util.Random(seed), java.util.Set.copyOf(log.recent(plane)), plane);
        if (t.isEmpty()) return false;

        // The number is one past the plane's radiant count. It becomes the numeric tail that
        // radiantOf later parses from the key.
        Mission m = Radiant.build(plane, log.radiantCount(plane) + 1, t.get(), seed);
        String spec = Radiant.spec(t.get(), seed);
        // A fetch needs a target spot; when none is found, pick another template instead.
        Optional<BlockPos> errand = Optional.empty();
        // Only fetch objectives need a target spot, and one is looked for only on a ServerLevel.
        if (m.objective().type().equals("fetch") && p.level() instanceof ServerLevel level) {
            errand = Errands.target(level, p.blockPosition(), m, p.getRandom());
            if (errand.isEmpty()) {
                // The second pick draws with seed + 1, so it can land on a different template. The
                // build and the spec still use the original seed.
                t = Radiant.pick(RenbefenData.radiantTemplates(), RenbefenData.radiantDraw(plane),
                        new java.util.Random(seed + 1), java.util.Set.copyOf(log.recent(plane)));
                if (t.isEmpty()) return false;
                m = Radiant.build(plane, log.radiantCount(plane) + 1, t.get(), seed);
                spec = Radiant.spec(t.get(), seed);
            } else {
                // Stamp the target's x/z into the spec so the map can be handed out again later.
                spec = Radiant.spec(t.get(), seed, errand.get().getX(), errand.get().getZ());
            }
        }
        // giveRadiant records the spec and activate makes the variant the active mission, both in
        // one stored log.
        p.setData(ModAttachments.MISSIONS, log.giveRadiant(m, spec).activate(m));
        p.sendOverlayMessage(Component.translatable("renbefen.mission.new", m.title())
                .withStyle(ChatFormatting.AQUA));
        // A fetch gets the map to its target; otherwise a mission with places gets a place map.
        if (errand.isPresent()) {
            // The map is handed out only after the log is stored, so the variant is already open
            // if the map hand-off sends messages.
            Errands.giveMap(p, m, errand.get());
        } else if (!m.places().isEmpty()) {
            givePlaceMap(p, m);
        }
        return true;
    }

    /** Drop the standing radiant variant so a fresh one can roll. */
    public static Optional<Component> dropRadiant(ServerPlayer p) {
        java.util.Optional<String> plane = planeOf(p);
        java.util.Optional<Mission> m = plane.flatMap(pl -> radiantOf(p, pl));
        // Fails when the player is outside a plane or no radiant is open there. On success the
        // player gets a grey chat line and the result is empty.
        if (m.isEmpty()) return Optional.of(Component.translatable("renbefen.mission.no_radiant"));
        p.setData(ModAttachments.MISSIONS, log(p).forgetRadiant(m.get(), false));
        p.sendSystemMessage(Component.translatable("renbefen.mission.dropped", m.get().title())
                .withStyle(ChatFormatting.GRAY));
        return Optional.empty();
    }

    /** The clickable "Set Active" quest-log button. */
    static Component activateButton(Mission m) {
        // Clicking the text sends the missions active command with this mission's id.
        return Component.translatable("renbefen.mission.set_active").withStyle(s -> s
                .withColor(ChatFormatting.GREEN).withUnderlined(true)
                .withClickEvent(new ClickEvent.RunCommand("/renbefen missions active " + m.id())));
    }

    /** Make a given, unfinished mission on the current plane the active one. */
    public static Optional<Component> activate(ServerPlayer p, String id) {
        java.util.Optional<String> plane = planeOf(p);
        // Only missions on the current plane can be found, the radiant included. Outside a plane
        // the list is empty, so every id is reported as unknown.
        java.util.List<Mission> missions = plane.map(pl -> current(p, pl)).orElse(java.util.List.of());
        java.util.Optional<Mission> m = missions.stream().filter(x -> x.id().equals(id)).findFirst();
        if (m.isEmpty()) return Optional.of(Component.translatable("renbefen.mission.no_such", id));
        MissionLog log = log(p);
        // Checks run in order: unknown id, already done, then not given. Only the first failing
        // check is reported.
        if (log.done(m.get())) return Optional.of(Component.translatable("renbefen.mission.already_done", m.get().title()));
        if (!log.given(m.get())) return Optional.of(Component.translatable("renbefen.mission.not_given", m.get().title()));
        p.setData(ModAttachments.MISSIONS, log.activate(m.get()));
        p.sendSystemMessage(Component.translatable("renbefen.mission.now_active",
                m.get().title(), log.progress(m.get()), m.get().objective().count(), m.get().text())
                .withStyle(ChatFormatting.GREEN));
        return Optional.empty();
    }

    // -- boss maps & summons -------------------------------------------------------------------

    /** A boss mission's boss -- the first target that names a known boss. */
    static Optional<BossDef> bossOf(Mission m) {
        // Targets that name no known boss are skipped. Objectives of any type other than boss
        // never yield a boss.
        return m.objective().type().equals("boss")
                ? m.objective().targets().stream().map(RenbefenData::boss)
                        .flatMap(java.util.Optional::stream).findFirst()
                : java.util.Optional.empty();
    }

    /** Hand the player a map to the nearest of the boss's structures,
     *  or say so -- and give nothing -- when none is found. */
    public static boolean giveMap(ServerPlayer p, BossDef boss) {
        return giveMap(p, boss.structures(),
                Component.translatable("renbefen.mission.map_name", boss.name()),
                Component.translatable("renbefen.mission.map_given", boss.name()),
                Component.translatable("renbefen.mission.map_none", boss.name()));
    }

    /** Place-map path: the nearest of the mission's places. */
    static boolean givePlaceMap(ServerPlayer p, Mission m) {
        return giveMap(p, m.places(),
                Component.translatable("renbefen.mission.place_map_name", m.title()),
                Component.translatable("renbefen.mission.place_map_given", m.title()),
                Component.translatable("renbefen.mission.place_map_none", m.title()));
    }

    /** The shared map body for boss structures and places alike; the map's name carries the
     *  structure's depth when it has one. */
    static boolean giveMap(ServerPlayer p, java.util.List<String> structures,
                           Component name, Component given, Component none) {
        // Returns false silently when there is nothing to look for or the level is not a
        // ServerLevel. Only a failed search tells the player why.
        if (structures.isEmpty() || !(p.level() instanceof ServerLevel level)) return false;
        java.util.Optional<MissionMaps.Found> spot = MissionMaps.nearest(level, structures, p.blockPosition());
        if (spot.isEmpty()) {
            p.sendSystemMessage(none.copy().withStyle(ChatFormatting.GRAY));
            return false;
        }
        // The found structure's depth both names the map and, when present, picks the matching
        // renbefen.mission.lies chat key.
        java.util.Optional<String> depth = MissionMaps.depth(spot.get().structure());
        net.minecraft.world.item.ItemStack map = MissionMaps.circled(level, spot.get().at(), p.getRandom());
        map.set(net.minecraft.core.component.DataComponents.ITEM_NAME, MissionMaps.named(name, depth));
        // With a full inventory, the map is dropped at the player instead.
        if (!p.getInventory().add(map)) p.drop(map, false);
        p.sendSystemMessage(given.copy().withStyle(ChatFormatting.GOLD));
        // The depth is also said in chat.
        depth.ifPresent(d -> p.sendSystemMessage(
                Component.translatable("renbefen.mission.lies." + d).withStyle(ChatFormatting.GOLD)));
        return true;
    }

    /** {@code /renbefen map}: a fetch hands the map to its target, an active mission with places hands
     *  over its place map, and a given capstone hands over its boss's map if it has structures (else
     *  not-needed). The error names why nothing was given. */
    public static Optional<Component> mapCapstone(ServerPlayer p) {
        java.util.Optional<String> plane = planeOf(p);
        // A standing fetch variant's map first.
        java.util.Optional<Mission> errand = plane.flatMap(pl -> radiantOf(p, pl))
                .filter(m -> m.objective().type().equals("fetch"));
        if (errand.isPresent()) {
            // Radiant.target reads the stored x and z from the open variant's spec as a
            // two-element array. A spec without a target falls through to the later cases.
            java.util.Optional<int[]> spot = log(p).radiantOpen(plane.get())
                    .map(key -> log(p).radiant().get(key)).flatMap(Radiant::target);
            if (spot.isPresent()) {
                // Only x and z were kept, so y is fixed at 64.
                Errands.giveMap(p, errand.get(), new BlockPos(spot.get()[0], 64, spot.get()[1]));
                return Optional.empty();
            }
        }
        // An active mission with places owes a map too.
        java.util.Optional<Mission> going = plane.flatMap(pl -> current(p, pl).stream()
                .filter(m -> log(p).active(m) && !m.places().isEmpty()).findFirst());
        if (going.isPresent()) {
            // Having an active place mission ends the search even when no place is found, so the
            // capstone is never tried in that case.
            return givePlaceMap(p, going.get()) ? Optional.empty() : Optional.of(
                    Component.translatable("renbefen.mission.place_map_none", going.get().title()));
        }
        // The capstone is looked for among the plane's fixed missions only.
        java.util.List<Mission> missions = plane.map(com.renbefen.mc.data.RenbefenData::missions)
                .orElse(java.util.List.of());
        java.util.Optional<Mission> capstone = missions.stream().filter(Mission::capstone).findFirst();
        // Same gate as summonCapstone: the capstone must exist, be given and not be done.
        if (capstone.isEmpty() || !log(p).given(capstone.get()) || log(p).done(capstone.get()))
            return Optional.of(Component.translatable("renbefen.mission.summon_not_open"));
        // A boss without structures has nothing to chart, so the player is told no map is needed.
        java.util.Optional<BossDef> boss = bossOf(capstone.get()).filter(b -> !b.structures().isEmpty());
        if (boss.isEmpty()) return Optional.of(Component.translatable("renbefen.mission.map_not_needed"));
        return giveMap(p, boss.get()) ? Optional.empty() : Optional.of(
                Component.translatable("renbefen.mission.map_none", boss.get().name()));
    }

    /** Game time of each player's last summon, kept in memory for the server's lifetime. */
    private static final Map<UUID, Long> SUMMONED = new ConcurrentHashMap<>();

    /** Re-summon cooldown per player: five minutes of game time. */
    public static final long SUMMON_COOLDOWN = 6000L;

    /** Summon the boss of this plane's given, unfinished capstone, subject to the cooldown. */
    public static Optional<Component> summonCapstone(ServerPlayer p) {
        java.util.Optional<String> plane = planeOf(p);
        java.util.List<Mission> missions = plane.map(com.renbefen.mc.data.RenbefenData::missions)
                .orElse(java.util.List.of());
        java.util.Optional<Mission> capstone = missions.stream().filter(Mission::capstone).findFirst();
        if (capstone.isEmpty() || !log(p).given(capstone.get()) || log(p).done(capstone.get()))
            return Optional.of(Component.translatable("renbefen.mission.summon_not_open"));
        // A capstone whose objective names no known boss reports the same not-open message.
        java.util.Optional<BossDef> boss = bossOf(capstone.get());
        if (boss.isEmpty()) return Optional.of(Component.translatable("renbefen.mission.summon_not_open"));
        // Cooldown on game time; the wait is reported in whole minutes, rounded up.
        Long last = SUMMONED.get(p.getUUID());
        long now = p.level().getGameTime();
        // Example: a summon at tick 1000 and a request at tick 2000. Elapsed is 1000, below 6000,
        // so 5000 ticks remain, and (5000 + 1199) / 1200 = 5 minutes are reported.
        if (last != null && now - last < SUMMON_COOLDOWN) {
            return Optional.of(Component.translatable("renbefen.mission.summon_wait",
                    (SUMMON_COOLDOWN - (now - last) + 1199) / 1200));
        }
        // summon records the time only when a mage actually spawns. A refusal, or an answer that
        // one is already near, starts no new wait.
        summon(p, boss.get());
        return Optional.empty();
    }

    /**
     * Bring a boss forth as a {@link com.renbefen.mc.entity.WanderingMage} a few blocks away. One live
     * body per boss: when one is already near, the player is told where it is instead.
     */
    static void summon(ServerPlayer p, BossDef boss) {
        // The player's level is used directly as the ServerLevel to search and spawn in.
        ServerLevel level = p.level();
        // One body per boss: point to one that is already there.
        java.util.List<com.renbefen.mc.entity.WanderingMage> near = level.getEntitiesOfClass(
                com.renbefen.mc.entity.WanderingMage.class, p.getBoundingBox().inflate(96),
                        e -> e.boss().filter(b -> b.is(boss.id())).isPresent());
        if (!near.isEmpty()) {
            var w = near.getFirst();
            p.sendSystemMessage(Component.translatable("renbefen.mission.boss_near",
                    boss.name(), w.getBlockX(), w.getBlockZ()).withStyle(ChatFormatting.GOLD));
            return;
        }
        net.minecraft.util.RandomSource rng = p.getRandom();
        // Picks a random direction at a radius of 14. The int cast truncates toward zero, so each
        // axis moves at most 14 blocks.
        double angle = rng.nextDouble() * Math.PI * 2;
        int x = p.getBlockX() + (int) (Math.cos(angle) * 14);
        int z = p.getBlockZ() + (int) (Math.sin(angle) * 14);
        net.minecraft.core.BlockPos at = com.renbefen.mc.command.RenbefenCommands.findSafeSurface(level, x, z);
        // When findSafeSurface returns null, the mage appears at the player's own position.
        if (at == null) at = p.blockPosition();

        com.renbefen.mc.entity.WanderingMage mage = com.renbefen.mc.registry.ModRegistries.WANDERING_MAGE.get()
                .create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT);
        if (mage == null) return;
        // The mage is centred on the block with a random yaw.
        mage.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, rng.nextFloat() * 360f, 0f);
        // No usable deck, no summon: say so rather than spawn a deckless mage.
        if (!mage.assignBoss(boss, new java.util.Random(rng.nextLong()))) {
            p.sendSystemMessage(Component.translatable("renbefen.mission.boss_no_deck", boss.name())
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }
        // Leash the boss to where it appeared.
        mage.setHomeTo(at, 8);
        level.addFreshEntity(mage);
        // The cooldown is recorded only after addFreshEntity. Summons started by giveMaster start
        // the wait too.
        SUMMONED.put(p.getUUID(), level.getGameTime());
        p.sendSystemMessage(Component.translatable("renbefen.mission.boss_comes",
                boss.name(), at.getX(), at.getZ(),
                boss.taunt().isEmpty() ? "" : "“" + boss.taunt() + "”").withStyle(ChatFormatting.GOLD));
    }

    // -- completion reward ---------------------------------------------------------------------

    /** Grant a completed mission's reward: named cards, one drop from each listed pool, and
     *  {@code paid_boosters} boosters from the plane's own sets. */
    static void reward(ServerPlayer p, Mission m) {
        // One java.util.Random, seeded from the player's random, drives both the pool drops and
        // the booster set picks.
        java.util.Random rng = new java.util.Random(p.getRandom().nextLong());
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        for (String name : m.reward().cards()) {
            java.util.Optional<CardInfo> info = com.renbefen.mc.data.RenbefenData.findCard(name);
            // A card name that findCard cannot resolve is logged and skipped; the rest of the
            // reward still pays out.
            if (info.isPresent()) out.add(MTGBridge.buildCard(info.get()));
            else RenbefenMod.LOGGER.warn("Mission {} rewards {}, which no card pool or deck lists", m.key(), name);
        }
        for (String pool : m.reward().pools()) {
            // A pool that yields nothing adds no item.
            com.renbefen.mc.loot.CardDropModifier.drop(pool, rng).ifPresent(out::add);
        }
        // A plane that names no sets lets any booster set be picked.
        java.util.List<String> sets = planeSets(p, m.plane());
        // Gives one booster per paidBoosters; zero or a negative value gives none.
        for (int i = 0; i < m.reward().paidBoosters(); i++) {
            com.renbefen.mc.core.booster.BoosterPool pool =
                    com.renbefen.mc.data.RenbefenData.boosters();
            com.renbefen.mc.core.booster.BoosterPool.BoosterSet set = sets.isEmpty()
                    ? pool.pick(rng)
                    : pool.pick(rng, s -> sets.contains(s.code()));
            out.add(MTGBridge.makeBooster(set));
        }
        net.minecraft.network.chat.MutableComponent names = Component.empty();
        // Each item is added to the comma-separated overlay list, then put in the inventory, or
        // dropped at the player when the inventory is full.
        for (int i = 0; i < out.size(); i++) {
            ItemStack s = out.get(i);
            if (i > 0) names.append(", ");
            names.append(s.getHoverName());
            if (!p.getInventory().add(s)) p.drop(s, false);
        }
        // The reward overlay appears only when at least one item was given.
        if (!out.isEmpty()) {
            p.sendOverlayMessage(Component.translatable("renbefen.mission.reward", names)
                    .withStyle(ChatFormatting.GREEN));
        }
    }

    /** The lower-cased set codes a plane names in its own {@code planes/<plane>.json}; empty when the
     *  file is missing, unreadable, or names none. */
    static java.util.List<String> planeSets(ServerPlayer p, String plane) {
        // Reads renbefen:planes/<plane>.json from the server's resource manager.
        Identifier file = Identifier.fromNamespaceAndPath(
                "renbefen", "planes/" + plane + ".json");
        return p.level().getServer().getResourceManager().getResource(file)
                .map(resource -> {
                    // Any read or parse failure, including a root that is not an object or entries
                    // that are not strings, yields an empty list. That is the same as a missing
                    // file, which reward treats as "any set".
                    try (BufferedReader reader = resource.openAsReader()) {
                        var json = JsonParser.parseReader(reader).getAsJsonObject();
                        java.util.List<String> sets = new java.util.ArrayList<>();
                        // Codes are lowercased with Locale.ROOT so the server's locale cannot
                        // change them.
                        if (json.has("sets")) json.getAsJsonArray("sets").forEach(
                                e -> sets.add(e.getAsString().toLowerCase(java.util.Locale.ROOT)));
                        return sets;
                    } catch (Exception e) {
                        return java.util.List.<String>of();
                    }
                }).orElse(java.util.List.of());
    }

    // -- objective wiring: mod events -> record() ----------------------------------------------

    /** Matches a target spec against a holder: {@code #tag} by tag, otherwise by registry id. */
    static <T> Predicate<String> matcher(net.minecraft.core.Holder<T> holder) {
        return spec -> {
            // A "#" prefix makes the rest a tag id. An unparsable id never matches; otherwise the
            // holder must carry that tag.
            if (spec.startsWith("#")) {
                Identifier tag = Identifier.tryParse(spec.substring(1));
                return tag != null && holder.tags().anyMatch(t -> t.location().equals(tag));
            }
            // Any other spec must equal the full registry id string, such as "minecraft:zombie". A
            // holder with no registry key never matches.
            return holder.unwrapKey()
                    .map(k -> k.identifier().toString().equals(spec))
                    .orElse(false);
        };
    }

    private static java.util.function.Predicate<String> entity(net.minecraft.world.entity.Entity e) {
        // Wraps the entity's type as a holder, so kill, breed and tame targets use the same
        // tag-or-id rules.
        return matcher(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(e.getType()));
    }

    @SubscribeEvent
    static void onKill(LivingDeathEvent e) {
        // Only kills made by a player, and only of victims that are not players, count. The
        // context carries the damage source and the victim's position for conditions.
        if (e.getSource().getEntity() instanceof ServerPlayer p && !(e.getEntity() instanceof ServerPlayer)) {
            record(p, "kill", entity(e.getEntity()), 1,
                    new MissionConditions.Ctx(e.getSource(), null, e.getEntity().blockPosition()));
        }
    }

    @SubscribeEvent
    static void onBreak(BreakBlockEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer p)) return;
        net.minecraft.world.level.block.state.BlockState state = e.getState();
        // A crop only counts when harvested at full growth.
        if (state.getBlock() instanceof net.minecraft.world.level.block.CropBlock crop && !crop.isMaxAge(state)) return;
        record(p, "mine", matcher(net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .wrapAsHolder(state.getBlock())), 1);
    }

    @SubscribeEvent
    static void onBreed(BabyEntitySpawnEvent e) {
        if (e.getCausedByPlayer() instanceof ServerPlayer p && e.getChild() != null) {
            // Breeding is matched on parent A's type only, and only when a child was actually
            // produced.
            record(p, "breed", entity(e.getParentA()), 1);
        }
    }

    @SubscribeEvent
    static void onTame(AnimalTameEvent e) {
        if (e.getTamer() instanceof ServerPlayer p) {
            record(p, "tame", entity(e.getAnimal()), 1);
        }
    }

    @SubscribeEvent
    static void onCraft(PlayerEvent.ItemCraftedEvent e) {
        // Empty results are ignored, and the full crafted count is recorded as the amount.
        if (e.getEntity() instanceof ServerPlayer p && !e.getCrafting().isEmpty()) {
            record(p, "craft",
                    matcher(net.minecraft.core.registries.BuiltInRegistries.ITEM
                            .wrapAsHolder(e.getCrafting().getItem())),
                    e.getCrafting().getCount());
        }
    }

    @SubscribeEvent
    static void onTrade(net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && e.getAbstractVillager() instanceof net.minecraft.world.entity.npc.villager.Villager v) {
            // Trades are matched on the villager's profession. Traders that are not a Villager are
            // ignored.
            record(p, "trade", matcher(v.getVillagerData().profession()), 1);
        }
    }

    /** Every two seconds: a reach_y objective completes once the player is at or above its height,
     *  and a boss objective completes once any of its bosses has been beaten. */
    @SubscribeEvent
    static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Runs every 40 ticks, which is two seconds at 20 ticks per second.
        if (p.tickCount % 40 != 0 || p.isSpectator()) return;
        java.util.Optional<String> plane = Missions.planeOf(p);
        if (plane.isEmpty()) return;
        for (Mission m : Missions.current(p, plane.get())) {
            if (!log(p).active(m)) continue;
            switch (m.objective().type()) {
                case "reach_y" -> {
                    // For reach_y the objective count doubles as the height. Progress is set
                    // straight to the count, and repeat ticks are no-ops through advance's
                    // equality check.
                    if (p.getBlockY() >= m.objective().count()) Missions.advance(p, m, log(p).set(m, m.objective().count()));
                }
                case "boss" -> {
                    // Targets that name no known boss are dropped; beating any one of the rest
                    // completes the objective.
                    boolean beaten = m.objective().targets().stream()
                            .map(com.renbefen.mc.data.RenbefenData::boss).flatMap(java.util.Optional::stream)
                            .anyMatch(b -> BossProgress.beaten(p, b));
                    if (beaten) Missions.advance(p, m, log(p).set(m, m.objective().count()));
                }
                default -> {}
            }
        }
    }

    // -- display -----------------------------------------------------------------------------

    /** Every mission on the player's current plane, as quest-log lines. */
    public static java.util.List<net.minecraft.network.chat.Component> describe(ServerPlayer p) {
        java.util.List<net.minecraft.network.chat.Component> out = new java.util.ArrayList<>();
        java.util.Optional<String> plane = planeOf(p);
        java.util.List<Mission> missions = plane.map(pl -> current(p, pl)).orElse(java.util.List.of());
        // Outside a plane, or on a plane with no missions, the result is a single grey line.
        if (missions.isEmpty()) {
            out.add(Component.translatable("renbefen.mission.none_here").withStyle(ChatFormatting.GRAY));
            return out;
        }
        MissionLog log = log(p);
        // The header's conquered form is judged on the plane's fixed missions only.
        out.add(Component.translatable(log.conquered(com.renbefen.mc.data.RenbefenData.missions(plane.get()))
                        ? "renbefen.mission.header_conquered"
                        : "renbefen.mission.header", Component.translatable("renbefen.plane." + plane.get()))
                .withStyle(ChatFormatting.GOLD));
        for (Mission m : missions) {
            // Status takes the first that holds, in order: done, active, given, not given. The
            // same order picks the line's colour.
            String key = log.done(m) ? "renbefen.mission.line_done"
                    : log.active(m) ? "renbefen.mission.line_active"
                    : log.given(m) ? "renbefen.mission.line_given" : "renbefen.mission.line_not_given";
            net.minecraft.network.chat.MutableComponent line = Component.translatable(key,
                            m.title(), log.progress(m), m.objective().count(), m.text())
                    .withStyle(log.done(m) ? ChatFormatting.GREEN
                            : log.active(m) ? ChatFormatting.WHITE
                            : log.given(m) ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY);
            // Only given, unfinished, inactive missions get the Set Active button.
            if (log.given(m) && !log.done(m) && !log.active(m)) line.append(" ").append(activateButton(m));
            out.add(line);
        }
        // The count of radiant variants finished on this plane is shown only when it is positive.
        int radiantDone = log.radiantDone().getOrDefault(plane.get(), 0);
        if (radiantDone > 0) {
            out.add(Component.translatable("renbefen.mission.radiant_count", radiantDone)
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
        return out;
    }
}
