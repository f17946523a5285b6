/*
 * Projects a running card duel onto blocks and entities around a table in a server level, keeping
 * the world in step with events the duel side reports: zone moves, whole-board snapshots, taps,
 * attachments, stats, life totals, combat and commanders. Each loose battlefield card gets one
 * table-card entity on a reserved block, recorded in battlefield and taken. Cards attached to
 * another shown card are not spawned; they live in hosted/hostOf and are drawn on the host
 * entity's rider list. Badges, face labels and creature avatars are extra entities keyed by the
 * same card id and must be discarded together in remove. tick must be called steadily to replay
 * combat markings and ambient particles, which reach only players within WATCH blocks whose
 * preferences allow that effect kind.
 */
package com.renbefen.mc.duel;

import com.renbefen.mc.core.duel.CardNumbers;
import com.renbefen.mc.core.duel.DuelEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Owns every entity it spawns through spawn and TextDisplay creation, and removes them only
 * through discard, CreatureAvatars.discard or clear.
 */
public final class TableRenderer {

    /**
     * Two-seat rows for lands, tried in this order; row 3 is also the last creature row and the
     * first support row. freeSpot tells land rows apart by identity (rows == LAND_ROWS), so pass
     * this exact array, not a copy, for multiplayer land depths to apply.
     */
    private static final int[] LAND_ROWS = { 4, 3 };
    private static final int[] CREATURE_ROWS = { 1, 2, 3 };
    private static final int[] SUPPORT_ROWS = { 3, 2, 4 };
    /**
     * Filled by the static block with 0, 1, -1, 2, -2 … 11, -11, so slots are taken from the
     * middle outwards.
     */
    private static final int[] SLOT_X;

    private final ServerLevel level;
    private final DuelArena arena;
    private final Function<DuelEngine.CardRef, ItemStack> stacks;

    /**
     * A loose card on the table: its table-card entity, controlling seat, reserved block, tap
     * state, card reference and the card id and seat it is attached to, each -1 when unattached.
     */
    private record Shown(UUID entity, int seat, BlockPos spot, boolean tapped, DuelEngine.CardRef ref,
            int attachedToCardId, int attachedToSeat) {}

    /**
     * Kept for a card whose attach event came before the card reached the battlefield; moved
     * consumes it when the card arrives.
     */
    private record Attachment(int cardId, int seat) {}

    /** A rider lying under a host; re-placed when the host it rides leaves the table. */
    private record Hosted(DuelEngine.CardRef ref, int seat, boolean tapped) {}

    /**
     * Card id to Shown for loose cards only; riders never have an entry here, so cardPos, spotOf
     * and shownOnBattlefield ignore them. Insertion order is kept.
     */
    private final Map<Integer, Shown> battlefield = new java.util.LinkedHashMap<>();
    /**
     * Dropped when the card goes to any zone other than the battlefield, and wiped by board and
     * clear.
     */
    private final Map<Integer, Attachment> pendingAttachments = new HashMap<>();
    /** host card id -> riders keyed by card id, in riding order. */
    private final Map<Integer, LinkedHashMap<Integer, Hosted>> hosted = new HashMap<>();
    /** rider card id -> host card id. */
    private final Map<Integer, Integer> hostOf = new HashMap<>();
    /**
     * Blocks holding a loose card. freeSpot, attachmentSpot and morphFloor skip them; an entry is
     * added only after a spawn succeeds and removed when its card leaves.
     */
    private final Set<BlockPos> taken = new HashSet<>();
    /**
     * Seat to the single entity showing the newest card put into that seat's graveyard.
     */
    private final Map<Integer, UUID> graveyardTop = new HashMap<>();
    /**
     * Card id to the creature avatar standing over a loose, unattached creature card.
     */
    private final Map<Integer, UUID> avatars = new HashMap<>();
    /**
     * Seat to the entities showing its commanders, at most two.
     */
    private final Map<Integer, List<UUID>> commandShown = new HashMap<>();
    /**
     * Card id to the text display carrying the card's power/toughness, loyalty, defense and
     * counters.
     */
    private final Map<Integer, UUID> badges = new HashMap<>();
    /**
     * The one card drawn at the arena centre for the stack; stackCard holds its id, or -1 when
     * nothing is shown.
     */
    private UUID stackEntity;
    private int stackCard = -1;
    /** Attackers currently in combat. */
    private final java.util.Set<Integer> attacking = new java.util.LinkedHashSet<>();
    /** Blocker card id -> attacker card id it blocks. */
    private final java.util.Map<Integer, Integer> blockerOf
            = new java.util.LinkedHashMap<>();
    /**
     * Counts tick calls since the last combat declaration; markCombat is replayed every 6th count.
     */
    private int combatTicks;
    /**
     * Last stats seen per shown loose card. changed diffs against it, ambient reads it each pass,
     * and faceLabel uses it to rebuild other cards' labels; remove drops the entry.
     */
    private final Map<Integer, DuelEngine.Stats> lastStats = new HashMap<>();
    /**
     * Counts every tick call; ambient runs on each 8th.
     */
    private int ambientTicks;
    /**
     * BADGE, LABEL and NUMBER are set as the style insertion on badge text, name labels and their
     * number tags, marking which role a component plays.
     */
    public static final String BADGE = "renbefen:badge";
    public static final String LABEL = "renbefen:label";
    public static final String NUMBER = "renbefen:number";
    private final CardNumbers numbers;
    /**
     * Colours handed out in turn to attackers that have blockers; the ninth such attacker wraps
     * back to the first colour.
     */
    private static final int[] PAIR_COLORS = { 5088255, 16765503, 5104509, 14706431,
            16747069, 4057320, 16740264, 12123981 };
    /** Distance within which players see the table's effects. */
    static final double WATCH = 48;

    /** seat -> starting life (0 = unknown). seat -> last seen life. */
    private final int[] startingLife;
    /**
     * Filled with -1 in the constructor; lifeOf answers from it only once startingLife for the
     * seat is set.
     */
    private final int[] lastLife;

    /**
     * Both life arrays are sized from arena.seats() here and never resized, so life ignores seats
     * beyond that count.
     */
    public TableRenderer(ServerLevel level, DuelArena arena,
            Function<DuelEngine.CardRef, ItemStack> stacks, CardNumbers numbers) {
        this.level = level;
        this.arena = arena;
        this.stacks = stacks;
        this.numbers = numbers;
        this.startingLife = new int[arena.seats()];
        this.lastLife = new int[arena.seats()];
        java.util.Arrays.fill(lastLife, -1);
    }

    /** Declared attackers and blocks; marks who fights whom. */
    public void combat(java.util.List<Integer> attackers,
            java.util.Map<Integer, java.util.List<Integer>> blocks) {
        // Compares as sets, so order does not matter; re-declaring the same attackers, e.g. once
        // blocks are added to [3, 5], skips the sweep sound but still plays the shield sound.
        boolean charge = !attacking.equals(new java.util.LinkedHashSet<>(attackers));
        attacking.clear();
        attacking.addAll(attackers);
        blockerOf.clear();
        // Each blocker maps to one attacker; if a blocker is listed under two attackers, the one
        // visited last wins.
        blocks.forEach((attacker, blockers)
                -> blockers.forEach(b -> blockerOf.put(b, attacker)));
        // Restarts the 6-tick replay cycle so the immediate markCombat below is not doubled by
        // tick at once.
        combatTicks = 0;
        if (charge) sound(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.9f);
        if (!blockerOf.isEmpty())
            sound(net.minecraft.sounds.SoundEvents.SHIELD_BLOCK.value(), 1f, 1f);
        markCombat();
    }

    /**
     * Empties both combat sets, which stops tick from replaying markCombat.
     */
    public void combatEnded() {
        attacking.clear();
        blockerOf.clear();
    }

    /**
     * Attackers plus blockers; zero outside combat.
     */
    public int inCombat() {
        return attacking.size() + blockerOf.size();
    }

    /**
     * combatTicks advances only while attackers exist, so the replay cycle pauses between combats;
     * ambientTicks always advances.
     */
    public void tick() {
        if (!attacking.isEmpty() && ++combatTicks % 6 == 0) markCombat();
        if (++ambientTicks % 8 == 0) ambient();
    }

    /** Keyword to particle, or null if the keyword has none. */
    public static net.minecraft.core.particles.ParticleOptions keywordParticle(String keyword) {
        return switch (keyword) {
            case "flying" -> net.minecraft.core.particles.ParticleTypes.CLOUD;
            case "first strike" -> net.minecraft.core.particles.ParticleTypes.CRIT;
            case "double strike" -> net.minecraft.core.particles.ParticleTypes.ENCHANTED_HIT;
            case "deathtouch" -> net.minecraft.core.particles.ParticleTypes.SOUL;
            case "lifelink" -> net.minecraft.core.particles.ParticleTypes.HEART;
            case "trample" -> net.minecraft.core.particles.ParticleTypes.POOF;
            case "haste" -> net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK;
            case "vigilance" -> net.minecraft.core.particles.ParticleTypes.END_ROD;
            case "reach" -> net.minecraft.core.particles.ParticleTypes.SPORE_BLOSSOM_AIR;
            case "menace" -> net.minecraft.core.particles.ParticleTypes.ANGRY_VILLAGER;
            case "hexproof", "shroud", "ward", "protection" -> net.minecraft.core.particles.ParticleTypes.ENCHANT;
            case "indestructible" -> net.minecraft.core.particles.ParticleTypes.WAX_ON;
            case "defender" -> new net.minecraft.core.particles.DustParticleOptions(9080729, 0.8f);
            case "infect", "wither" -> new net.minecraft.core.particles.DustParticleOptions(4165439, 0.9f);
            case "skulk", "fear", "intimidate" -> net.minecraft.core.particles.ParticleTypes.SMOKE;
            case "flash" -> net.minecraft.core.particles.ParticleTypes.FIREWORK;
            default -> null;
        };
    }

    /** The small constant movement of a table in play. */
    private void ambient() {
        // Bails out before any random draws when no nearby player wants ALL effects. Only cards
        // with an entry in lastStats are visited, so riders and cards never given stats emit
        // nothing.
        if (!effects(com.renbefen.mc.RenbefenClientConfig.TableEffects.ALL)) return;
        var rnd = level.getRandom();
        for (var entry : lastStats.entrySet()) {
            var s = entry.getValue();
            var p = cardPos(entry.getKey());
            if (p == null) continue;
            // A summoning-sick creature gives off a single rising dust mote per pass, jittered
            // within half a block.
            if (s.creature() && s.sick())
                send(com.renbefen.mc.RenbefenClientConfig.TableEffects.ALL,
                        new net.minecraft.core.particles.DustParticleOptions(10135495, 0.7f),
                        p.x + (rnd.nextDouble() - 0.5) * 0.5, p.y + 0.25 + rnd.nextDouble() * 0.4,
                        p.z + (rnd.nextDouble() - 0.5) * 0.5, 1, 0, 0.03, 0, 0);
            for (String k : s.keywords()) {
                var particle = keywordParticle(k);
                // Flying shows on every pass; every other keyword with a particle shows on about
                // one pass in three (nextInt(3) == 0).
                if (particle != null && (k.equals("flying") || rnd.nextInt(3) == 0))
                    send(com.renbefen.mc.RenbefenClientConfig.TableEffects.ALL, particle,
                            p.x, p.y + 0.3, p.z, 1, 0.3, 0.15, 0.3, 0.01);
            }
        }
    }

    /** Something on the table changed. Say so with motes, in the keyword's own particle. */
    private void changed(int cardId, DuelEngine.Stats before, DuelEngine.Stats now) {
        // Nothing is shown on a card's first stats report (before is null) or when it has no
        // position.
        var p = cardPos(cardId);
        if (p == null || before == null) return;
        var top = p.add(0, 0.4, 0);
        // Fires only on the report where sickness wears off, not while the creature stays awake.
        if (now.creature() && before.sick() && !now.sick())
            burst(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK, top, 10, 0.35);
        // Change in power plus toughness, e.g. 2/2 becoming 3/3 gives d = 2 and 5 green motes (3 +
        // d, capped at 10); 3/3 becoming 1/1 gives d = -4 and 7 smoke motes.
        int d = now.power() + now.toughness() - before.power() - before.toughness();
        if (now.creature() && before.creature() && d > 0)
            burst(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER, top, Math.min(10, 3 + d), 0.35);
        if (now.creature() && before.creature() && d < 0)
            burst(net.minecraft.core.particles.ParticleTypes.SMOKE, top, Math.min(10, 3 - d), 0.3);
        // Only keywords gained since the last report burst; lost keywords are silent.
        for (String k : now.keywords()) {
            if (before.keywords().contains(k)) continue;
            var particle = keywordParticle(k);
            if (particle != null) burst(particle, top, 8, 0.3);
        }
    }

    /** A ring of dust around a point. */
    private void ring(Vec3 at, int rgb, double radius, float size) {
        var dust = new net.minecraft.core.particles.DustParticleOptions(rgb, size);
        for (int k = 0; k < 12; k++) {
            double a = k * Math.PI / 6;
            send(com.renbefen.mc.RenbefenClientConfig.TableEffects.COMBAT, dust,
                    at.x + Math.cos(a) * radius, at.y + 0.1, at.z + Math.sin(a) * radius,
                    1, 0, 0, 0, 0);
        }
    }

    /** Who is fighting whom: rings on the field, dust arcs between the clashing. */
    private void markCombat() {
        // Each pass redraws everything, so tick calling it every 6 ticks keeps the markings
        // visible while combat lasts.
        if (!effects(com.renbefen.mc.RenbefenClientConfig.TableEffects.COMBAT)) return;
        // each blocked attacker gets its own colour across the field
        var colorOf = new java.util.HashMap<Integer, Integer>();
        // Colours go only to attackers that appear as a value in blockerOf, in attacking order, so
        // the first blocked attacker always gets PAIR_COLORS[0].
        int next = 0;
        for (int attacker : attacking)
            if (blockerOf.containsValue(attacker))
                colorOf.put(attacker, PAIR_COLORS[next++ % PAIR_COLORS.length]);
        var red = new net.minecraft.core.particles.DustParticleOptions(15220778, 0.9f);
        // attackers: a ring on the flags
        for (int id : attacking) {
            var p = cardPos(id);
            if (p == null) continue;
            Integer c = colorOf.get(id);
            // Unblocked attackers get a loose red puff; blocked ones get a ring in their pair
            // colour and a spark.
            if (c == null) {
                send(com.renbefen.mc.RenbefenClientConfig.TableEffects.COMBAT, red, p.x, p.y + 0.12, p.z,
                        3, 0.25, 0.02, 0.25, 0);
            } else {
                ring(p, c, 0.62, 1.2f);
                send(com.renbefen.mc.RenbefenClientConfig.TableEffects.COMBAT,
                        net.minecraft.core.particles.ParticleTypes.ENCHANTED_HIT,
                        p.x, p.y + 0.5, p.z, 2, 0.15, 0.1, 0.15, 0.01);
            }
        }
        // blocks: a ring on the defender, a dust arc to what it stops
        for (var e : blockerOf.entrySet()) {
            var b = cardPos(e.getKey());
            var a = cardPos(e.getValue());
            if (b == null) continue;
            // Falls back to a fixed colour when the blocked card is not in the attacking set and
            // so has no pair colour.
            int c = colorOf.getOrDefault(e.getValue(), 7320831);
            ring(b, c, 0.5, 1f);
            send(com.renbefen.mc.RenbefenClientConfig.TableEffects.COMBAT,
                    net.minecraft.core.particles.ParticleTypes.ENCHANTED_HIT,
                    b.x, b.y + 0.15, b.z, 2, 0.2, 0.03, 0.2, 0.01);
            // The blocker's ring is still drawn when the attacker has no position; only the arc is
            // skipped.
            if (a == null) continue;
            var line = new net.minecraft.core.particles.DustParticleOptions(c, 1f);
            // Fifteen points from blocker to attacker (k = 1..15 of 16), lifted by a sine hump
            // that peaks 0.15 higher at the midpoint.
            for (int k = 1; k < 16; k++) {
                var q = b.lerp(a, k / 16.0);
                send(com.renbefen.mc.RenbefenClientConfig.TableEffects.COMBAT, line, q.x,
                        q.y + 0.4 + 0.15 * Math.sin(Math.PI * k / 16), q.z, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Uses the live entity position when the entity is found; otherwise half a block above the
     * centre of its reserved block. Returns null for riders and cards not on the table.
     */
    private @Nullable Vec3 cardPos(int cardId) {
        var s = battlefield.get(cardId);
        if (s == null) return null;
        var e = level.getEntity(s.entity());
        return e != null ? e.position() : Vec3.atCenterOf(s.spot()).add(0, 0.5, 0);
    }

    /** How many cards are shown on the battlefield. */
    public int shownOnBattlefield() {
        return battlefield.size();
    }

    /** The table spot a card is standing on. */
    public @Nullable BlockPos spotOf(int cardId) {
        var s = battlefield.get(cardId);
        return s == null ? null : s.spot();
    }

    /** Shows a card moving from one zone to another. */
    public void moved(DuelEngine.CardRef card, int seat, DuelEngine.Zone from, DuelEngine.Zone to,
            boolean tapped, boolean land, boolean creature) {
        if (from == DuelEngine.Zone.BATTLEFIELD) {
            unhost(card.id());
            remove(card.id());
        }
        if (to == DuelEngine.Zone.BATTLEFIELD && seat >= 0) {
            // A pending attachment rides only if its host card is already shown loose; otherwise
            // the card is placed with the stored ids, which aims it next to the host or into the
            // support rows.
            var attachment = pendingAttachments.remove(card.id());
            if (attachment != null && attachment.cardId() >= 0 && battlefield.containsKey(attachment.cardId()))
                ride(card.id(), new Hosted(card, seat, tapped), attachment.cardId());
            else
                place(card, seat, land, creature, tapped, attachment == null ? -1 : attachment.cardId(),
                        attachment == null ? -1 : attachment.seat());
            // Floor changes only for lands arriving from another zone, so a land moving
            // battlefield to battlefield does not morph the floor twice.
            if (land && from != DuelEngine.Zone.BATTLEFIELD) morphFloor(seat, stacks.apply(card));
        } else if (to != DuelEngine.Zone.BATTLEFIELD) {
            pendingAttachments.remove(card.id());
        }
        // The stack display is cleared only when this card is the one shown there.
        if (from == DuelEngine.Zone.STACK && stackCard == card.id()) clearStack();
        if (to == DuelEngine.Zone.STACK) showOnStack(card, seat);
        if (to == DuelEngine.Zone.GRAVEYARD && seat >= 0) showGraveyardTop(seat, card);
        cue(card, from, to, land);
    }

    /** Plays a sound at the table for everyone nearby. */
    private void sound(net.minecraft.sounds.SoundEvent s, float volume, float pitch) {
        // A null player makes the sound audible to everyone near the table, from one block above
        // the arena centre.
        level.playSound(null, arena.center().above(), s,
                net.minecraft.sounds.SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * True if at least one player within 48 blocks of the arena centre (the same distance as
     * WATCH) has the needed effect kind enabled; callers use it to skip building particles nobody
     * would receive.
     */
    private boolean effects(com.renbefen.mc.RenbefenClientConfig.TableEffects needed) {
        for (var p : level.players())
            if (p.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(arena.center())) < WATCH * WATCH
                    && com.renbefen.mc.PlayerPrefs.sees(p, needed)) return true;
        return false;
    }

    /**
     * Particles are sent per player so each one's preference is applied on its own; the distance
     * is compared squared against WATCH squared.
     */
    private void send(com.renbefen.mc.RenbefenClientConfig.TableEffects kind,
            net.minecraft.core.particles.ParticleOptions p, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        for (var player : level.players())
            if (player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(arena.center()))
                    < WATCH * WATCH && com.renbefen.mc.PlayerPrefs.sees(player, kind))
                level.sendParticles(player, p, false, false, x, y, z, count, dx, dy, dz, speed);
    }

    /** Broadcast particles to whoever is watching. */
    private void burst(net.minecraft.core.particles.ParticleOptions p, Vec3 at, int count,
            double spread) {
        if (!effects(com.renbefen.mc.RenbefenClientConfig.TableEffects.ALL)) return;
        send(com.renbefen.mc.RenbefenClientConfig.TableEffects.ALL, p,
                at.x, at.y, at.z, count, spread, spread * 0.5, spread, 0.02);
    }

    /**
     * The outcome is behind you by the time you're looking. Say it with what you're already
     * looking at: sound everywhere, motes where the card is.
     */
    private void cue(DuelEngine.CardRef card, DuelEngine.Zone from, DuelEngine.Zone to,
            boolean land) {
        var middle = Vec3.atCenterOf(arena.center()).add(0, 0.8, 0);
        if (to == DuelEngine.Zone.STACK) {
            sound(net.minecraft.sounds.SoundEvents.ENCHANTMENT_TABLE_USE, 0.9f, 1.0f);
            burst(net.minecraft.core.particles.ParticleTypes.ENCHANT, middle, 24, 0.6);
        } else if (to == DuelEngine.Zone.BATTLEFIELD && from != DuelEngine.Zone.BATTLEFIELD) {
            var at = cardPos(card.id());
            if (land) {
                sound(net.minecraft.sounds.SoundEvents.GRASS_PLACE, 0.8f, 0.9f);
                if (at != null) burst(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                        at.add(0, 0.2, 0), 6, 0.3);
            } else {
                sound(net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 1.1f);
                if (at != null) burst(net.minecraft.core.particles.ParticleTypes.END_ROD,
                        at.add(0, 0.3, 0), 8, 0.25);
            }
        } else if (from == DuelEngine.Zone.BATTLEFIELD && to == DuelEngine.Zone.GRAVEYARD) {
            sound(net.minecraft.sounds.SoundEvents.SOUL_ESCAPE.value(), 1f, 0.9f);
            burst(net.minecraft.core.particles.ParticleTypes.SOUL, middle, 6, 0.8);
        }
    }

    public void tapped(int cardId, boolean tapped) {
        // A rider's tap state lives in its Hosted record; the record is replaced under the same
        // key, which keeps its riding order, and the host entity is re-sent its rider list.
        if (hostOf.containsKey(cardId)) {
            // A rider's tap state is shown on its host.
            var riders = hosted.get(hostOf.get(cardId));
            // hostOf and hosted are kept in step by ride, unhost, remove and attached, so a rider
            // listed in hostOf has an entry here.
            var h = riders.get(cardId);
            if (h.tapped() != tapped) {
                riders.put(cardId, new Hosted(h.ref(), h.seat(), tapped));
                refreshHost(hostOf.get(cardId));
            }
            return;
        }
        var s = battlefield.get(cardId);
        // No-op for unknown cards and unchanged state, so repeated reports send nothing to
        // clients.
        if (s == null || s.tapped() == tapped) return;
        // Shown is immutable, so the entry is rebuilt with only the tap state changed.
        battlefield.put(cardId, new Shown(s.entity(), s.seat(), s.spot(), tapped,
                s.ref(), s.attachedToCardId(), s.attachedToSeat()));
        var e = level.getEntity(s.entity());
        if (e != null) com.renbefen.mc.api.MTGBridge.setTableCardTapped(e, tapped);
        var avatar = avatars.get(cardId);
        if (avatar != null) CreatureAvatars.tap(level, avatar, tapped, readerFacing(s.seat()));
    }

    /** Attaches a card to another card or to a seat. */
    public void attached(int cardId, int targetCardId, int targetSeat) {
        Integer oldHost = hostOf.get(cardId);
        if (oldHost != null && oldHost == targetCardId) return;
        // Detach from a previous host, if any.
        Hosted rider = null;
        if (oldHost != null) {
            // The rider's Hosted record, with its tap state, is carried over to wherever the card
            // goes next.
            rider = hosted.get(oldHost).remove(cardId);
            hostOf.remove(cardId);
            refreshHost(oldHost);
        }
        var s = battlefield.get(cardId);
        if (rider == null && s == null) {
            pendingAttachments.put(cardId, new Attachment(targetCardId, targetSeat));
            return;
        }
        if (rider == null) rider = new Hosted(s.ref(), s.seat(), s.tapped());
        if (targetCardId >= 0 && battlefield.containsKey(targetCardId)
                && targetCardId != cardId) {
            // remove also drops the card's stats, label, badge and avatar, and puts the card's own
            // riders down loose before it starts riding.
            if (s != null) remove(cardId);
            ride(cardId, rider, targetCardId);
            return;
        }
        // No host on the table: place it loose.
        if (s == null) {
            placeLoose(rider, targetSeat);
            return;
        }
        // Nothing to redo if the loose card is already recorded against this target.
        if (s.attachedToCardId() == targetCardId && s.attachedToSeat() == targetSeat) return;
        var spot = targetCardId >= 0 ? attachmentSpot(targetCardId) : null;
        if (spot == null) spot = freeSpot(s.seat(), SUPPORT_ROWS);
        if (spot == null) return;
        // The new entity is spawned before the old one is discarded, so a failed spawn leaves the
        // old display and records untouched.
        var entity = spawn(stacks.apply(s.ref()), spot, cardFacing(s.seat()), s.tapped());
        if (entity == null) return;
        discard(s.entity());
        taken.remove(s.spot());
        taken.add(spot);
        battlefield.put(cardId, new Shown(entity, s.seat(), spot, s.tapped(),
                s.ref(), targetCardId, targetSeat));
        var avatar = avatars.remove(cardId);
        if (avatar != null) CreatureAvatars.discard(level, avatar);
        var label = faceLabels.containsKey(cardId) ? level.getEntity(faceLabels.get(cardId)) : null;
        if (label != null) label.setPos(spot.getX() + 0.5, spot.getY() + 1.05, spot.getZ() + 0.5);
        // The badge is moved to the fixed 1.3 height above the new spot.
        var badge = badges.containsKey(cardId) ? level.getEntity(badges.get(cardId)) : null;
        if (badge != null) badge.setPos(spot.getX() + 0.5, spot.getY() + 1.3, spot.getZ() + 0.5);
    }


    /**
     * Rebuilds the table from a full snapshot. Hosting maps are cleared before removal so remove
     * has no riders to re-place loose. Hosts are placed in a first pass so that riders in the
     * second pass can find them on the table; cards without a controlling seat are skipped. remove
     * drops badges and stats, so they come back only with the next stats calls.
     */
    public void board(List<DuelEngine.Permanent> permanents) {
        hosted.clear();
        hostOf.clear();
        for (int id : new ArrayList<>(battlefield.keySet())) remove(id);
        pendingAttachments.clear();
        // Pass 1: hosts settle where their zone wants them.
        for (var p : permanents) {
            if (p.controllerSeat() < 0) continue;
            if (p.attachedToCardId() < 0 && p.attachedToSeat() < 0)
                place(p.card(), p.controllerSeat(), p.land(), p.creature(), p.tapped());
        }
        // Pass 2: riders place relative to their host, and only then; or loose if no host.
        for (var p : permanents) {
            if (p.controllerSeat() < 0) continue;
            if (p.attachedToCardId() < 0 && p.attachedToSeat() < 0) continue;
            // A rider whose host is itself a rider finds no host in battlefield and is placed
            // loose.
            if (p.attachedToCardId() >= 0 && battlefield.containsKey(p.attachedToCardId()))
                ride(p.card().id(), new Hosted(p.card(), p.controllerSeat(), p.tapped()),
                        p.attachedToCardId());
            else
                place(p.card(), p.controllerSeat(), p.land(), p.creature(), p.tapped(),
                        p.attachedToCardId(), p.attachedToSeat());
        }
    }

    /** The monolith: its height shows life as a share of starting life, learned from the first report. */
    public void life(int seat, int life) {
        if (seat < 0 || seat >= startingLife.length) return;
        boolean first = startingLife[seat] == 0;
        // At least 1, so a first report of 0 or less still leaves a divisor for the share below
        // and marks the seat as known.
        if (first) startingLife[seat] = Math.max(1, life);
        // a change of life is shown with sound and particles
        int before = lastLife[seat];
        lastLife[seat] = life;
        if (!first && life != before) {
            var top = net.minecraft.world.phys.Vec3.atCenterOf(arena.monolithPos(seat)).add(0, 3.6, 0);
            // Loss of 3 (20 to 17) gives 5 damage particles (2 + loss, capped at 12); gain of 3
            // gives 4 hearts (1 + gain, capped at 8).
            if (life < before) {
                sound(net.minecraft.sounds.SoundEvents.PLAYER_HURT, 0.7f, 1.0f);
                burst(net.minecraft.core.particles.ParticleTypes.DAMAGE_INDICATOR, top,
                        Math.min(12, 2 + before - life), 0.4);
            } else {
                sound(net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP, 0.4f, 1.6f);
                burst(net.minecraft.core.particles.ParticleTypes.HEART, top,
                        Math.min(8, 1 + life - before), 0.4);
            }
        }
        int full = 6;
        float share = Math.max(0f, (float) life / startingLife[seat]);
        // Any positive life keeps at least one block. With 20 starting life: 7 life gives share
        // 0.35, ceil(2.1) = 3 blocks with a SHROOMLIGHT cap; 25 life gives share 1.25 and is
        // clamped to 6 blocks.
        int height = life <= 0 ? 0 : Math.clamp((int) Math.ceil(full * share), 1, full);
        net.minecraft.world.level.block.Block cap = share > 0.5f ? Blocks.OCHRE_FROGLIGHT
                : share > 0.25f ? Blocks.SHROOMLIGHT : Blocks.CRYING_OBSIDIAN;
        var base = arena.monolithPos(seat);
        for (int y = 0; y < full; y++) {
            net.minecraft.world.level.block.state.BlockState s;
            // Layering from the top down: air above the height, the cap on the highest block,
            // TUFF_BRICKS at the base, then chiseled on even heights and polished on odd ones. The
            // cap test comes before the base test, so a one-block monolith is only its cap.
            if (y >= height) {
                s = Blocks.AIR.defaultBlockState();
            } else if (y == height - 1) {
                s = cap.defaultBlockState();
            } else if (y == 0) {
                s = Blocks.TUFF_BRICKS.defaultBlockState();
            } else {
                s = (y % 2 == 0 ? Blocks.CHISELED_TUFF : Blocks.POLISHED_TUFF).defaultBlockState();
            }
            // Flag 2 sends the change to clients without notifying neighbours.
            level.setBlock(base.above(y), s, Block.UPDATE_CLIENTS);
        }
    }

    /** The life this stone is showing. */
    public int lifeOf(int seat) {
        // Integer.MIN_VALUE for a seat out of range or never reported.
        return seat >= 0 && seat < lastLife.length && startingLife[seat] != 0
                ? lastLife[seat] : Integer.MIN_VALUE;
    }

    /** How many blocks stand. Zero means none are left. */
    public int monolithHeight(int seat) {
        int n = 0;
        while (n < 6 && !level.getBlockState(arena.monolithPos(seat).above(n)).isAir()) n++;
        return n;
    }

    /** Icon key for a counter; counters without a stock icon get "custom". */
    static String iconFor(String counter) {
        // Engine counter names are tried first, then a lower-cased, underscored form checked
        // against stock icon names; e.g. "First Strike" becomes "first_strike", and an unlisted
        // name returns "custom".
        return switch (counter) {
            case "P1P1" -> "_1_1";
            case "M1M1" -> "-1-1";
            case "LOYALTY" -> "loyalty";
            case "DEFENSE" -> "defense";
            default -> {
                String k = counter.toLowerCase(Locale.ROOT).replace(' ', '_');
                yield switch (k) {
                    case "deathtouch", "first_strike", "double_strike", "flying", "haste",
                     "hexproof", "indestructible", "lifelink", "menace", "reach",
                     "trample", "vigilance", "charge", "shield", "stun", "time",
                     "lore", "oil", "doom", "flood", "energy", "experience", "poison",
                     "rad", "bounty", "corpse", "egg", "finality", "aether", "acorn" -> k;
                    default -> "custom";
                };
            }
        };
    }

    /** Counter type to a readable label for the badge. */
    static String counterLabel(String counter) {
        // Other names keep their first character and lower-case the rest, e.g. "FIRST_STRIKE"
        // becomes "First strike"; names of at most one character are returned unchanged.
        return switch (counter) {
            case "P1P1" -> "+1/+1";
            case "M1M1" -> "-1/-1";
            default -> counter.length() <= 1 ? counter
                    : counter.charAt(0) + counter.substring(1).toLowerCase(Locale.ROOT).replace('_', ' ');
        };
    }

    /** Text for a card's badge, or null if there is nothing to show. */
    public static net.minecraft.network.chat.Component badgeText(DuelEngine.Stats s) {
        var out = net.minecraft.network.chat.Component.empty();
        boolean any = false;
        if (s.creature()) {
            // Compares sums only, so a 2/2 shown as 3/1 counts as unchanged and is coloured white.
            int sign = Integer.compare(s.power() + s.toughness(),
                    s.basePower() + s.baseToughness());
            var color = sign > 0 ? net.minecraft.ChatFormatting.GREEN
                    : sign < 0 ? net.minecraft.ChatFormatting.RED
                    : net.minecraft.ChatFormatting.WHITE;
            out.append(net.minecraft.network.chat.Component.literal(s.power() + "/" + s.toughness())
                    .withStyle(color, net.minecraft.ChatFormatting.BOLD));
            if (s.sick()) out.append(net.minecraft.network.chat.Component.literal(" Zz")
                    .withStyle(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC));
            any = true;
        }
        // Negative loyalty or defense means the card has none; the first line items are joined by
        // two spaces.
        if (s.loyalty() >= 0) {
            out.append(net.minecraft.network.chat.Component.literal((any ? "  " : "") + "◆" + s.loyalty())
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
            any = true;
        }
        if (s.defense() >= 0) {
            out.append(net.minecraft.network.chat.Component.literal((any ? "  " : "") + "⛨" + s.defense())
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
            any = true;
        }
        // Each counter gets its own line, with " xN" only when N is above 1; LOYALTY and DEFENSE
        // are skipped because they were shown above.
        for (var e : s.counters().entrySet()) {
            if (e.getKey().equals("LOYALTY") || e.getKey().equals("DEFENSE")) continue;
            String line = counterLabel(e.getKey())
                    + (e.getValue() > 1 ? " x" + e.getValue() : "");
            out.append(net.minecraft.network.chat.Component.literal((any ? "\n" : "") + line)
                    .withStyle(net.minecraft.ChatFormatting.YELLOW));
            any = true;
        }
        return any ? out : null;
    }

    /** Updates a card's badge, face label and counters. */
    public void stats(int cardId, DuelEngine.Stats s) {
        // Riders and cards not shown return before lastStats is written, so no stats are kept for
        // them.
        if (hostOf.containsKey(cardId)) return; // riders are shown on their host
        var shown = battlefield.get(cardId);
        if (shown == null) return;
        // The previous stats are swapped out here so changed can diff against them.
        var before = lastStats.put(cardId, s);
        changed(cardId, before, s);
        // Show the new face when a double-faced card turns over.
        if (!s.backName().isEmpty()
                && (before == null || before.face() != s.face())) {
            var e = level.getEntity(shown.entity());
            if (e != null && com.renbefen.mc.api.MTGBridge.setTableCardFace(e,
                    s.frontName(), s.backName(), s.face())) {
                if (before != null)
                    burst(net.minecraft.core.particles.ParticleTypes.ENCHANT,
                            Vec3.atCenterOf(shown.spot()).add(0, 0.5, 0), 14, 0.35);
                // After a successful face change the card's own rider list is re-sent to its
                // entity.
                refreshHost(cardId);
            }
        }
        faceLabel(cardId, shown, s);
        // Counters on the card entity.
        {
            var card = level.getEntity(shown.entity());
            if (card != null) {
                // Counts are keyed by stock icon, or by the lower-cased name for custom counters,
                // and merged by sum; e.g. "Flying" 1 and "FLYING" 2 both become "flying" 3, and
                // P1P1 2 becomes "_1_1" 2.
                var counts = new java.util.LinkedHashMap<String, Integer>();
                var icons = new java.util.HashMap<String, String>();
                s.counters().forEach((k, v) -> {
                    String icon = iconFor(k);
                    String key = icon.equals("custom") ? k.toLowerCase(Locale.ROOT) : icon;
                    counts.merge(key, v, Integer::sum);
                    icons.put(key, icon);
                });
                com.renbefen.mc.api.MTGBridge.setTableCardCounters(card, counts, icons);
            }
        }
        var text = badgeText(s);
        if (text != null)
            text = net.minecraft.network.chat.Component.empty()
                    .withStyle(style -> style.withInsertion(BADGE)).append(text);
        // The entry is removed first and put back only on reuse or a successful add, so a failed
        // creation leaves no stale id.
        var old = badges.remove(cardId);
        if (text == null) {
            if (old != null) discard(old);
            return;
        }
        var existing = old == null ? null : level.getEntity(old);
        // An existing display is reused: moved to the current badge height, since an avatar may
        // have appeared, and given the new text.
        if (existing instanceof net.minecraft.world.entity.Display.TextDisplay td) {
            var spot = shown.spot();
            td.setPos(spot.getX() + 0.5, spot.getY() + badgeHeight(cardId), spot.getZ() + 0.5);
            td.setText(text);
            badges.put(cardId, old);
            return;
        }
        // A new badge is drawn at 0.45 scale, facing the viewer, above the spot.
        var created = net.minecraft.world.entity.EntityTypes.TEXT_DISPLAY.create(level,
                net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
        if (created == null) return;
        created.setText(text);
        created.setBackgroundColor(0xC0101010);
        created.setBillboardConstraints(net.minecraft.world.entity.Display.BillboardConstraints.CENTER);
        created.setTransformation(new com.mojang.math.Transformation(
                new org.joml.Vector3f(), new org.joml.Quaternionf(),
                new org.joml.Vector3f(0.45f), new org.joml.Quaternionf()));
        created.setViewRange(0.5f);
        var spot = shown.spot();
        created.setPos(spot.getX() + 0.5, spot.getY() + badgeHeight(cardId), spot.getZ() + 0.5);
        if (level.addFreshEntity(created)) badges.put(cardId, created.getUUID());
    }


    /**
     * Card id to the text display naming the card's current face.
     */
    private final Map<Integer, UUID> faceLabels = new HashMap<>();

    /**
     * The shown name is the reference name for single-faced cards, otherwise the back name when
     * face is 1 and the front name else; a blank name removes the label.
     */
    private void faceLabel(int cardId, Shown shown, DuelEngine.Stats s) {
        var old = faceLabels.remove(cardId);
        String name = s.backName().isEmpty() ? shown.ref().name()
                : (s.face() == 1 ? s.backName() : s.frontName());
        if (name == null || name.isBlank()) {
            if (old != null) discard(old);
            return;
        }
        // alone is read before tag is asked for, and shared is asked again afterwards; when the
        // answer turns from not shared to shared, the other cards of that name are relabelled.
        boolean alone = !numbers.shared(name);
        String tag = numbers.tag(cardId, name);
        var text = net.minecraft.network.chat.Component.empty()
                .withStyle(style -> style.withInsertion(LABEL));
        text.append(net.minecraft.network.chat.Component.literal(name)
                .withStyle(net.minecraft.ChatFormatting.WHITE, net.minecraft.ChatFormatting.ITALIC));
        if (!s.backName().isEmpty())
            text.append(net.minecraft.network.chat.Component.literal(
                    s.face() == 1 ? "  (back)" : "  (front)")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        if (!tag.isEmpty())
            text.append(net.minecraft.network.chat.Component.literal("  " + tag)
                    .withStyle(style -> style.withColor(net.minecraft.ChatFormatting.GOLD)
                            .withBold(true).withInsertion(NUMBER)));
        var entity = old == null ? null : level.getEntity(old);
        var spot = shown.spot();
        // A reused label keeps its position; only new labels are placed, 1.05 above the spot at
        // 0.35 scale.
        if (entity instanceof net.minecraft.world.entity.Display.TextDisplay td) {
            td.setText(text);
            faceLabels.put(cardId, old);
        } else {
            var created = net.minecraft.world.entity.EntityTypes.TEXT_DISPLAY.create(level,
                    net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
            if (created == null) return;
            created.setText(text);
            created.setBackgroundColor(0xB0101010);
            created.setBillboardConstraints(net.minecraft.world.entity.Display.BillboardConstraints.CENTER);
            created.setTransformation(new com.mojang.math.Transformation(
                    new org.joml.Vector3f(), new org.joml.Quaternionf(),
                    new org.joml.Vector3f(0.35f), new org.joml.Quaternionf()));
            created.setViewRange(0.5f);
            created.setPos(spot.getX() + 0.5, spot.getY() + 1.05, spot.getZ() + 0.5);
            if (level.addFreshEntity(created)) faceLabels.put(cardId, created.getUUID());
        }
        // joining a pair gives the other member its number too
        if (alone && numbers.shared(name))
            for (int other : numbers.others(cardId, name)) {
                var os = battlefield.get(other);
                var osStats = lastStats.get(other);
                if (os != null && osStats != null) faceLabel(other, os, osStats);
            }
    }

    /** Badge height above the spot, raised over a creature avatar. */
    private double badgeHeight(int cardId) {
        var avatar = avatars.get(cardId);
        var e = avatar == null ? null : level.getEntity(avatar);
        if (e instanceof com.renbefen.mc.entity.CreatureAvatarEntity a)
            return 1.0 + com.renbefen.mc.core.creature.CreatureModels.figureHeight(a.scale()) + 0.3;
        return 1.3;
    }

    /**
     * Moves an existing badge up once an avatar is spawned; does nothing if the card has no badge
     * yet.
     */
    private void liftBadge(int cardId) {
        var b = badges.get(cardId);
        var shown = battlefield.get(cardId);
        var e = b == null || shown == null ? null : level.getEntity(b);
        if (e instanceof net.minecraft.world.entity.Display.TextDisplay td)
            td.setPos(shown.spot().getX() + 0.5, shown.spot().getY() + badgeHeight(cardId),
                    shown.spot().getZ() + 0.5);
    }

    net.minecraft.server.MinecraftServer server() {
        return level.getServer();
    }

    /** Re-present every token of this name. */
    public void restack(String name) {
        for (var s : battlefield.values()) {
            if (!s.ref().token() || !s.ref().name().equals(name)) continue;
            var e = level.getEntity(s.entity());
            if (e != null) com.renbefen.mc.api.MTGBridge.setTableCardStack(e, stacks.apply(s.ref()));
        }
        // riders wear the stacks too
        for (int host : new ArrayList<>(hosted.keySet())) refreshHost(host);
    }

    /** How many riders lie with this host. */
    public int attachedUnder(int hostCardId) {
        // 0 for a card with no riders.
        return hosted.getOrDefault(hostCardId, new java.util.LinkedHashMap<>()).size();
    }

    /** How many cards wear their counts. */
    public int badgesShown() {
        return badges.size();
    }

    /**
     * Hosting maps are cleared before the removal loop so riders are not re-placed loose while
     * everything is torn down. Monolith blocks, changed floor blocks, morphed and the life arrays
     * are left as they are.
     */
    public void clear() {
        lastStats.clear();
        faceLabels.values().forEach(this::discard);
        faceLabels.clear();
        hosted.clear();
        hostOf.clear();
        for (int id : new ArrayList<>(battlefield.keySet())) remove(id);
        pendingAttachments.clear();
        avatars.values().forEach(a -> CreatureAvatars.discard(level, a));
        avatars.clear();
        badges.values().forEach(this::discard);
        badges.clear();
        clearStack();
        graveyardTop.values().forEach(this::discard);
        graveyardTop.clear();
        commandShown.values().forEach(list -> list.forEach(this::discard));
        commandShown.clear();
        combatEnded();
    }

    /** Shows up to two commanders at a seat's command spots. */
    public void command(int seat, java.util.List<DuelEngine.CardRef> commanders) {
        // Seats outside the arena are ignored; the previous commander entities are discarded
        // before the new ones are spawned.
        if (seat < 0 || seat >= arena.seats()) return;
        var old = commandShown.remove(seat);
        if (old != null) old.forEach(this::discard);
        var shown = new java.util.ArrayList<java.util.UUID>();
        // Only the first two commanders are drawn; failed spawns are left out of the stored list.
        for (int i = 0; i < commanders.size() && i < 2; i++) {
            var id = spawn(stacks.apply(commanders.get(i)), commandSpot(seat, i),
                    cardFacing(seat), false);
            if (id != null) shown.add(id);
        }
        commandShown.put(seat, shown);
    }

    BlockPos commandSpot(int seat, int index) {
        return arena.commandPos(seat, index);
    }

    /** Floor blocks changed by played lands. */
    private final java.util.Set<BlockPos> morphed = new java.util.HashSet<>();
    public static final int MORPH_PER_LAND = 7;

    /** Land type to a floor block. */
    static net.minecraft.world.level.block.state.BlockState terrainFor(ItemStack land) {
        var info = com.renbefen.mc.api.MTGBridge.cardInfo(land);
        if (info.isEmpty()) return null;
        var type = info.get().typeLine() == null ? "" : info.get().typeLine();
        net.minecraft.world.level.block.Block b = null;
        if (type.contains("Forest")) b = Blocks.MOSS_BLOCK;
        else if (type.contains("Island")) b = Blocks.PRISMARINE;
        else if (type.contains("Swamp")) b = Blocks.MUD;
        else if (type.contains("Mountain")) b = Blocks.GRANITE;
        else if (type.contains("Plains")) b = Blocks.SMOOTH_SANDSTONE;
        else for (String c : info.get().colorIdentity()) {
            b = switch (c) {
                case "W" -> Blocks.SMOOTH_SANDSTONE;
                case "U" -> Blocks.PRISMARINE;
                case "B" -> Blocks.MUD;
                case "R" -> Blocks.GRANITE;
                case "G" -> Blocks.MOSS_BLOCK;
                default -> null;
            };
            if (b != null) break;
        }
        return b == null ? null : b.defaultBlockState();
    }

    /** Changes a few floor blocks on the seat's side to the land's terrain. */
    void morphFloor(int seat, ItemStack land) {
        var state = terrainFor(land);
        if (state == null) return;
        var hidden = arena.deckPos(seat).below();
        var rng = level.getRandom();
        if (arena.seats() <= 2) {
            // In two-seat mode seat 0 uses the positive-z half and any other seat the negative
            // one, x from -11 to 11 and depth 1 to 8.
            int side = seat == 0 ? 1 : -1;
            int placed = 0;
            for (int tries = 0; placed < MORPH_PER_LAND && tries < 40; tries++) {
                int x = rng.nextInt(23) - 11;
                int z = side * (1 + rng.nextInt(8));
                var pos = arena.center().offset(x, 0, z);
                if (pos.equals(hidden) || taken.contains(pos)
                        || pos.equals(commandSpot(seat, 0))
                        || pos.equals(commandSpot(seat, 1)) || !morphed.add(pos)) continue;
                level.setBlock(pos, state, Block.UPDATE_CLIENTS);
                placed++;
            }
            return;
        }
        // Multiplayer: random spots on the seat's part of the ring.
        int placed = 0;
        for (int tries = 0; placed < MORPH_PER_LAND && tries < 40; tries++) {
            // Math.max keeps nextInt from getting 0 when the field radius is 0; tangents run from
            // -4 to 4.
            int depth = 1 + rng.nextInt(Math.max(1, arena.fieldRadius()));
            int tangent = rng.nextInt(9) - 4;
            var pos = arena.tableSpot(seat, depth, tangent);
            if (pos.equals(hidden) || taken.contains(pos)
                    || pos.equals(commandSpot(seat, 0))
                    || pos.equals(commandSpot(seat, 1)) || !morphed.add(pos)) continue;
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
            placed++;
        }
    }

    /** How many floor blocks stand changed. */
    public int morphedBlocks() {
        return morphed.size();
    }

    /** The direction a seat's player looks. */
    private Direction readerFacing(int seat) {
        // Turns the seat's yaw into the nearest horizontal direction.
        return Direction.fromYRot(arena.facing(seat));
    }

    private Direction cardFacing(int seat) {
        var d = readerFacing(seat);
        // With CARDS_FACE_OWNER set, cards turn to face their owner instead of facing the way the
        // owner looks.
        return com.renbefen.mc.RenbefenConfig.CARDS_FACE_OWNER.get() ? d.getOpposite() : d;
    }

    private static boolean isCreature(ItemStack stack) {
        // A card with no info or no type line counts as a creature.
        var info = com.renbefen.mc.api.MTGBridge.cardInfo(stack);
        return info.isEmpty() || info.get().typeLine() == null
                || info.get().typeLine().contains("Creature");
    }

    /** First empty spot, filling from centre out in the player's own coordinates. */
    private BlockPos freeSpot(int seat, int[] rows) {
        boolean land = rows == LAND_ROWS;
        if (arena.seats() <= 2) {
            int side = seat == 0 ? 1 : -1; // seat 0 plays the south side: +z is forward
            for (int row : rows) {
                for (int x : SLOT_X) {
                    var spot = arena.center().offset(x * side, 0, row * side);
                    if (!taken.contains(spot)) return spot;
                }
            }
            return null;
        }
        // Multiplayer: fill the seat's part of the ring by depth, centre out.
        int fieldRadius = arena.fieldRadius();
        int minDepth = land ? 1 : 3, maxDepth = land ? Math.min(2, fieldRadius) : fieldRadius;
        // With a field radius below 3, non-land cards find no spot in multiplayer.
        for (int depth = minDepth; depth <= maxDepth; depth++)
            for (int tangent : new int[] { 0, 1, -1, 2, -2, 3, -3, 4, -4 }) {
                var spot = arena.tableSpot(seat, depth, tangent);
                if (!taken.contains(spot)) return spot;
            }
        return null;
    }

    private void place(DuelEngine.CardRef card, int seat, boolean land, boolean creature, boolean tapped) {
        place(card, seat, land, creature, tapped, -1, -1);
    }

    /** Places a former rider as a loose card. */
    private void placeLoose(Hosted h, int attachedToSeat) {
        place(h.ref(), h.seat(),
                false, isCreature(stacks.apply(h.ref())),
                h.tapped(), -1, attachedToSeat);
    }

    /**
     * Spot choice: beside the attached card, else the support rows if attached to a seat, else the
     * rows for its kind, lands before creatures. Nothing is recorded when no spot is found or the
     * spawn fails.
     */
    private void place(DuelEngine.CardRef card, int seat, boolean land, boolean creature, boolean tapped,
            int attachedToCardId, int attachedToSeat) {
        var spot = attachedToCardId >= 0 ? attachmentSpot(attachedToCardId) : null;
        var stack = stacks.apply(card);
        if (spot == null && attachedToSeat >= 0) spot = freeSpot(seat, SUPPORT_ROWS);
        if (spot == null) spot = freeSpot(seat, land ? LAND_ROWS : creature ? CREATURE_ROWS : SUPPORT_ROWS);
        if (spot == null) return;
        UUID id = spawn(stack, spot, cardFacing(seat), tapped);
        if (id == null) return;
        taken.add(spot);
        battlefield.put(card.id(), new Shown(id, seat, spot, tapped, card, attachedToCardId, attachedToSeat));
        // Avatars only for unattached, non-land creatures; the badge is lifted to clear the
        // figure, and a tapped card gets a tapped avatar.
        if (!land && attachedToCardId < 0 && attachedToSeat < 0 && creature) {
            var avatar = CreatureAvatars.spawn(level, stack, spot, readerFacing(seat));
            if (avatar != null) {
                avatars.put(card.id(), avatar);
                liftBadge(card.id());
                if (tapped) CreatureAvatars.tap(level, avatar, true, readerFacing(seat));
            }
        }
    }

    /**
     * Tries north, south, west, east of the host in that order; a candidate must be untaken,
     * non-air (the card stands on it) and inside the arena at its centre. Null when the host is
     * not shown loose.
     */
    private BlockPos attachmentSpot(int targetCardId) {
        var host = battlefield.get(targetCardId);
        if (host == null) return null;
        var base = host.spot();
        for (var d : new Direction[] { Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST }) {
            var candidate = base.relative(d);
            if (taken.contains(candidate)) continue;
            // Only on solid ground inside the arena.
            if (!level.getBlockState(candidate).isAir()
                    && arena.contains(new Vec3(candidate.getX() + 0.5,
                            candidate.getY() + 0.5, candidate.getZ() + 0.5))) return candidate;
        }
        return null;
    }

    /**
     * The entity's UUID only when it was created and added to the level; callers treat null as
     * nothing shown.
     */
    private UUID spawn(ItemStack stack, BlockPos support, Direction facing, boolean tapped) {
        var e = com.renbefen.mc.api.MTGBridge.tableCard(level, support, stack, facing, tapped);
        if (e != null && level.addFreshEntity(e)) return e.getUUID();
        return null;
    }

    private void showOnStack(DuelEngine.CardRef card, int seat) {
        // Only one stack card is shown; the previous one is discarded first.
        clearStack();
        // Faces the next seat round; a negative seat faces seat 0, e.g. with two seats a card from
        // seat 0 is turned for seat 1.
        int reader = seat < 0 ? 0 : (seat + 1) % arena.seats();
        stackEntity = spawn(stacks.apply(card), arena.center(), cardFacing(reader), false);
        // Set even when the spawn failed, so the later move off the stack still clears it.
        stackCard = card.id();
    }

    private void clearStack() {
        if (stackEntity != null) discard(stackEntity);
        stackEntity = null;
        stackCard = -1;
    }

    private void showGraveyardTop(int seat, DuelEngine.CardRef card) {
        // Only the newest graveyard card is shown per seat.
        var old = graveyardTop.remove(seat);
        if (old != null) discard(old);
        var id = spawn(stacks.apply(card), arena.graveyardPos(seat), cardFacing(seat), false);
        if (id != null) graveyardTop.put(seat, id);
    }

    /**
     * Tears down everything keyed by the card, then re-places its riders loose. The host's block
     * is freed first, so a rider may be placed onto it.
     */
    private void remove(int cardId) {
        lastStats.remove(cardId);
        var label = faceLabels.remove(cardId);
        if (label != null) discard(label);
        var a = avatars.remove(cardId);
        if (a != null) CreatureAvatars.discard(level, a);
        var badge = badges.remove(cardId);
        if (badge != null) discard(badge);
        var s = battlefield.remove(cardId);
        if (s != null) {
            discard(s.entity());
            taken.remove(s.spot());
        }
        var riders = hosted.remove(cardId);
        if (riders != null)
            riders.forEach((id, h) -> {
                hostOf.remove(id);
                placeLoose(h, -1);
            });
    }

    private void ride(int cardId, Hosted rider, int hostCardId) {
        // A new rider goes to the end of its host's riding order; a rider already present keeps
        // its place.
        hosted.computeIfAbsent(hostCardId, k -> new java.util.LinkedHashMap<>())
                .put(cardId, rider);
        hostOf.put(cardId, hostCardId);
        refreshHost(hostCardId);
    }

    private void unhost(int cardId) {
        // A card not riding anything is ignored.
        var host = hostOf.remove(cardId);
        if (host == null) return;
        var riders = hosted.get(host);
        if (riders != null) {
            riders.remove(cardId);
            // An empty rider map is dropped so attachedUnder and refreshHost see the host as bare.
            if (riders.isEmpty()) hosted.remove(host);
        }
        refreshHost(host);
    }

    /**
     * Sends three parallel lists in riding order: rider ids, their stacks and their tap states;
     * empty lists when the host has no riders. Does nothing if the host is not shown loose or its
     * entity is not found.
     */
    private void refreshHost(int hostCardId) {
        var host = battlefield.get(hostCardId);
        if (host == null) return;
        var e = level.getEntity(host.entity());
        if (e == null) return;
        var riders = hosted.getOrDefault(hostCardId, new java.util.LinkedHashMap<>());
        com.renbefen.mc.api.MTGBridge.setTableCardAttachments(e,
                new java.util.ArrayList<>(riders.keySet()),
                riders.values().stream().map(h -> stacks.apply(h.ref())).toList(),
                riders.values().stream().map(Hosted::tapped).toList());
    }

    /**
     * Only an entity the level can currently find is removed.
     */
    private void discard(UUID id) {
        var e = level.getEntity(id);
        if (e != null) com.renbefen.mc.api.MTGBridge.removeTableCard(e);
    }

    static {
        // 11 slots either side of centre plus the centre gives 23 entries.
        int reach = 11;
        SLOT_X = new int[reach * 2 + 1];
        int x = 0;
        for (int i = 0; i < SLOT_X.length; i++) {
            // Odd indices step outward positive, even ones take the negated current reach: i = 0
            // gives 0, i = 1 gives 1, i = 2 gives -1, i = 3 gives 2.
            SLOT_X[i] = i % 2 == 1 ? ++x : -x;
        }
    }
}
