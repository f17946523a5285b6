/*
 * Runs a knockout tournament for one player against spawned mage opponents. join finds a nearby
 * altar or host. joinAt checks the deck and fee, writes the run's state into the player's
 * persistent data (round, format, anchor position, prize set) and spawns the first opponent. Each
 * opponent is tagged with the player's UUID, and onResult uses that tag to recognise the
 * tournament duel, then replays the round, advances or pays out. clear removes the run state that
 * round() reads, so every path that ends a run calls it.
 */
package com.renbefen.mc.duel;

import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.booster.BoosterPool;
import com.renbefen.mc.core.format.FormatRegistry;
import com.renbefen.mc.core.format.GameFormat;
import com.renbefen.mc.core.npc.Bracket;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.deck.Deckboxes;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.registry.ModRegistries;

import java.util.Optional;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Single-elimination tournaments at a {@link DuelingAltarBlock} or with a tournament host.
 *
 * <p>A player with a legal deck pays the fee (skipped in creative) and faces {@link #ROUNDS}
 * {@link WanderingMage} opponents one after another. A loss ends the run with a few boosters,
 * winning the final pays the champion's boosters, and a draw replays the round.
 */
public final class Tournaments {
    private Tournaments() {
    }

    /** Emeralds to enter, and the number of rounds in a run. */
    public static final int FEE = 8;
    /**
     * PRIZE needs an entry for every round up to this, since onResult indexes it by round - 1.
     */
    public static final int ROUNDS = 3;

    /** Boosters paid when knocked out in round 1, 2 or 3. */
    static final int[] PRIZE = {1, 2, 3};
    /** Boosters paid to the champion. */
    static final int[] CHAMPION = {5};

    /**
     * Keys in the player's persistent data, all removed together by clear. ALTAR holds a BlockPos
     * packed with asLong: the spot opponents spawn around, which is either the altar or the host's
     * position.
     */
    static final String ROUND = "renbefen_tournament_round";
    static final String FORMAT = "renbefen_tournament_format";
    static final String ALTAR = "renbefen_tournament_altar";

    /** Entity tag on a wandering mage that hosts his own tournament. */
    public static final String HOST = "renbefen_tournament_host";
    /** The host's tournament format, stamped on him. */
    public static final String HOST_FORMAT = "renbefen_host_format";
    /** The set a tournament's prize boosters come from. */
    public static final String PRIZE_SET = "renbefen_prize_set";

    /**
     * Also used when the host has no format stamped, or when the player has no legal deck for the
     * host's format.
     */
    static final String FALLBACK_FORMAT = "commander";

    /** Stamped on an opponent mage: the UUID of the player whose run he belongs to. */
    public static final String OPPONENT = "renbefen_tournament_for";

    /** The round a player is in, {@code 0} when not in a tournament. */
    public static int round(ServerPlayer p) {
        // A missing key reads as 0; during a run it holds 1 to ROUNDS.
        return p.getPersistentData().getIntOr(ROUND, 0);
    }

    // --- entering ---

    public static Optional<Component> join(ServerPlayer p) {
        // Scans a 17 by 9 by 17 box centred on the player and stops at the first altar in
        // iteration order.
        ServerLevel level = p.level();
        BlockPos knelt = null;
        GameFormat format = null;
        for (BlockPos q : BlockPos.betweenClosed(
                p.blockPosition().offset(-8, -4, -8), p.blockPosition().offset(8, 4, 8))) {
            if (level.getBlockState(q).getBlock() instanceof DuelingAltarBlock) {
                // betweenClosed hands out one mutable position that keeps moving, so it is copied
                // before being kept.
                knelt = q.immutable();
                format = DuelingAltarBlock.format(level.getBlockState(q)).orElse(null);
                break;
            }
        }
        if (knelt == null) {
            // No altar nearby: join a nearby tournament host instead, if there is one.
            Optional<WanderingMage> host = level.getEntitiesOfClass(WanderingMage.class,
                    p.getBoundingBox().inflate(8), m -> m.entityTags().contains(HOST)).stream().findFirst();
            if (host.isPresent()) return joinHost(p, host.get());
            return Optional.of(Component.translatable("renbefen.tournament.no_altar"));
        }
        // An altar without a format refuses the player instead of trying a host.
        if (format == null)
            return Optional.of(Component.translatable("renbefen.tournament.no_format"));
        // Altar runs carry no prize set, so their prizes come from random sets.
        return joinAt(p, knelt, format, "");
    }

    /** With a host: in his format when the player has a legal deck for it (else {@value #FALLBACK_FORMAT}), paying in his prize set. */
    public static Optional<Component> joinHost(ServerPlayer p, WanderingMage host) {
        FormatRegistry formats = RenbefenData.formats();
        // The host's format is kept only if the player has a legal deck for it. The fallback
        // format is not checked here, because joinAt refuses an illegal deck anyway.
        Optional<GameFormat> format = formats.get(host.getPersistentData().getStringOr(HOST_FORMAT, FALLBACK_FORMAT))
                .filter(f -> Deckboxes.pickFor(p, f).legal().isPresent())
                .or(() -> formats.get(FALLBACK_FORMAT));
        // Empty only when neither format is registered.
        if (format.isEmpty()) return Optional.of(Component.translatable("renbefen.tournament.no_format"));
        return joinAt(p, host.blockPosition(), format.get(), host.getPersistentData().getStringOr(PRIZE_SET, ""));
    }

    static Optional<Component> joinAt(ServerPlayer p, BlockPos at, GameFormat format, String prizeSet) {
        CompoundTag data = p.getPersistentData();
        // A player already in a run is refused before anything is charged or overwritten.
        if (data.getIntOr(ROUND, 0) > 0)
            return Optional.of(Component.translatable("renbefen.tournament.already", data.getIntOr(ROUND, 0)));

        // A legal deck for the format is required before any fee is taken.
        if (Deckboxes.pickFor(p, format).legal().isEmpty())
            return Optional.of(Component.translatable("renbefen.tournament.no_deck", format.name()));

        // The fee comes after the other checks, so a refusal never costs emeralds; creative
        // players enter free.
        if (!p.isCreative() && !payFee(p))
            return Optional.of(Component.translatable("renbefen.tournament.fee", FEE));

        // State is written before the opponent spawns, because opponent reads FORMAT and ALTAR.
        data.putInt(ROUND, 1);
        data.putString(FORMAT, format.id());
        data.putLong(ALTAR, at.asLong());
        // Removing the key when the prize set is empty keeps a leftover value from applying to
        // this run.
        if (prizeSet.isEmpty()) data.remove(PRIZE_SET); else data.putString(PRIZE_SET, prizeSet);
        p.sendSystemMessage(Component.translatable("renbefen.tournament.joined",
                format.name(), ROUNDS, FEE).withStyle(ChatFormatting.GOLD));
        opponent(p.level(), p, 1);
        // An empty Optional means success; every other path returns the message to show.
        return Optional.empty();
    }

    /** Take {@link #FEE} emeralds, from anywhere in the inventory, or take nothing — never a part of it. */
    static boolean payFee(ServerPlayer p) {
        int have = 0;
        Inventory inv = p.getInventory();
        // The first pass counts every emerald, so nothing is removed unless the whole fee is
        // there.
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(Items.EMERALD)) have += inv.getItem(i).getCount();
        if (have < FEE) return false;
        int left = FEE;
        // Example: stacks of 5 and 4 emeralds total 9, which is enough. The first stack is emptied
        // and 3 are taken from the second, leaving 1.
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.EMERALD)) { int take = Math.min(left, s.getCount()); s.shrink(take); left -= take; }
        }
        return true;
    }

    // --- the opponent ---

    /**
     * A spot for a mage four blocks from the altar: walks the ring starting at {@code angle},
     * trying a few heights at each step, and returns the first block with solid ground under it
     * and room to stand. Falls back to {@code fallback} when none is found.
     */
    public static BlockPos standBeside(ServerLevel level, BlockPos altar, BlockPos fallback, double angle) {
        int[] heights = {0, 1, -1, 2, -2, 3, -3}; // level first, then up and down a step at a time
        for (int turn = 0; turn < 16; turn++) {   // 16 steps of a sixteenth of a circle each
            // Example: angle 0 tries the column at offset (4, 0); the next step, at π/8, rounds
            // 3.70 and 1.53 to offset (4, 2). At most 112 spots are checked.
            double a = angle + turn * Math.PI / 8;
            BlockPos column = altar.offset((int) Math.round(Math.cos(a) * 4), 0, (int) Math.round(Math.sin(a) * 4));
            for (int dy : heights) {
                BlockPos feet = column.above(dy);
                if (standable(level, feet)) return feet;
            }
        }
        return fallback;
    }

    private static boolean standable(ServerLevel level, BlockPos feet) {
        BlockPos ground = feet.below();
        // Needs a sturdy top face below, no collision box at feet or head height, and no fluid at
        // the feet.
        return level.getBlockState(ground).isFaceSturdy(level, ground, Direction.UP)
                && level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getFluidState(feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty();
    }

    static void opponent(ServerLevel level, ServerPlayer p, int round) {
        CompoundTag data = p.getPersistentData();
        // Without an ALTAR entry, the opponent spawns around the player's current position.
        BlockPos altar = BlockPos.of(data.getLongOr(ALTAR, p.blockPosition().asLong()));
        // A new Random seeded from the player's random drives both the deck choice and the spawn
        // angle.
        Random rng = new Random(p.getRandom().nextLong());

        WanderingMage mage = ModRegistries.WANDERING_MAGE.get().create(level, EntitySpawnReason.EVENT);
        // If the entity can't be created, nothing spawns and the run state stays as it is.
        if (mage == null) return;
        // The configured difficulty, one bracket up per round, in the run's format.
        if (!mage.assign(RenbefenConfig.DIFFICULTY.get().deck(Bracket.of(1 + round)),
                data.getStringOr(FORMAT, ""), rng)) {
            p.sendSystemMessage(Component.translatable("renbefen.tournament.no_opponent").withStyle(ChatFormatting.RED));
            // With no opponent the run can't continue, so it is cleared; nothing in this path
            // returns the fee.
            clear(p);
            return;
        }
        // Random angle around the anchor; standBeside falls back to the player's own position.
        double a = rng.nextDouble() * Math.PI * 2;
        BlockPos at = standBeside(level, altar, p.blockPosition(), a);
        // The spawn angle's degrees plus 90 as yaw turns him toward the anchor at the centre of
        // the ring.
        mage.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, (float) Math.toDegrees(a) + 90, 0);
        // This tag is how onResult and leave find the run's opponent.
        mage.getPersistentData().putString(OPPONENT, p.getUUID().toString());
        mage.setCustomName(Component.translatable(round == ROUNDS ? "renbefen.tournament.finalist" : "renbefen.tournament.round_name",
                round, mage.getCustomName()).withStyle(ChatFormatting.GOLD));
        // Persistence keeps the mage from despawning while the run is on.
        mage.setPersistenceRequired();
        mage.setHomeTo(at, 4);
        level.addFreshEntity(mage);
        level.sendParticles(ParticleTypes.PORTAL, at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5, 60, 0.4, 0.8, 0.4, 0.3);
        p.sendSystemMessage(Component.translatable(round == ROUNDS ? "renbefen.tournament.final" : "renbefen.tournament.round",
                round, mage.getName()).withStyle(ChatFormatting.YELLOW));
    }

    // --- the result ---

    /**
     * Called when a duel ends. Duels against a mage that is not this player's tournament
     * opponent are ignored. A draw replays the round, a win before the final advances to the
     * next round, and otherwise the run ends and the prize boosters are handed out.
     */
    public static void onResult(ServerPlayer p, WanderingMage mage, boolean won, boolean draw) {
        // Non-tournament duels and other players' opponents return here untouched.
        if (!p.getUUID().toString().equals(mage.getPersistentData().getStringOr(Tournaments.OPPONENT, ""))) return;
        // The tag is removed first, so a repeated result for the same mage is ignored.
        mage.getPersistentData().remove(Tournaments.OPPONENT);

        CompoundTag data = p.getPersistentData();
        int round = data.getIntOr(ROUND, 0);
        if (round <= 0) return; // not in a run

        if (draw) {
            // A draw replays the same round against a fresh opponent.
            p.sendSystemMessage(Component.translatable("renbefen.tournament.draw", round)
                    .withStyle(ChatFormatting.YELLOW));
            dismiss(mage);
            // ROUND is left unchanged, and the same round number is passed to the new opponent.
            p.level().getServer().execute(() -> opponent(p.level(), p, round));
            return;
        }

        // A win before the final only moves the run on a round.
        if (won && round < ROUNDS) {
            data.putInt(ROUND, round + 1);
            dismiss(mage);
            // Spawn the next opponent on a later server task.
            p.level().getServer().execute(() -> opponent(p.level(), p, round + 1));
            return;
        }

        // Reached on any loss or on winning the final round. Example: losing in round 2 pays
        // PRIZE[1] = 2 boosters; winning round 3 pays 5.
        int boosters = won ? CHAMPION[0] : PRIZE[round - 1];
        p.sendSystemMessage(Component.translatable(won ? "renbefen.tournament.champion" : "renbefen.tournament.out",
                round, boosters).withStyle(won ? ChatFormatting.GOLD : ChatFormatting.YELLOW));

        Random rng = new Random(p.getRandom().nextLong());
        // The run's prize set if the registry has it, else a random set for each booster.
        Optional<BoosterPool.BoosterSet> set = RenbefenData.boosters().find(data.getStringOr(PRIZE_SET, ""));
        // orElseGet runs once per booster, so without a prize set each pack may come from a
        // different random set.
        for (int i = 0; i < boosters; i++) {
            ItemStack pack = MTGBridge.makeBooster(set.orElseGet(() -> RenbefenData.boosters().pick(rng)));
            if (!p.getInventory().add(pack)) p.drop(pack, false); // a full inventory drops them at the player's feet
        }
        // The run is cleared before the mage is removed, and the removal itself happens on a later
        // task.
        clear(p);
        dismiss(mage);
    }

    /** Removes the mage on a later server task, with a puff of portal particles. */
    static void dismiss(WanderingMage mage) {
        // With no server, the mage is left in place.
        MinecraftServer server = mage.level().getServer();
        if (server != null) server.execute(() -> {
            // The level is read again when the task runs, since the mage may have changed level by
            // then.
            Level current = mage.level();
            if (current instanceof ServerLevel level) level.sendParticles(ParticleTypes.PORTAL,
                    mage.getX(), mage.getY() + 1, mage.getZ(), 40, 0.4, 0.8, 0.4, 0.3);
            mage.discard();
        });
    }

    /**
     * Leaving mid-run: no refund and no prize. Dismisses the player's opponent if it is within
     * 48 blocks.
     */
    public static Optional<Component> leave(ServerPlayer p) {
        if (round(p) <= 0) return Optional.of(Component.translatable("renbefen.tournament.not_in"));
        // Opponents more than 48 blocks away keep their tag; a later result against one finds
        // round 0 and changes nothing.
        String me = p.getUUID().toString();
        p.level().getEntitiesOfClass(WanderingMage.class, p.getBoundingBox().inflate(48),
                        m -> me.equals(m.getPersistentData().getStringOr(OPPONENT, "")))
                .forEach(Tournaments::dismiss);
        clear(p);
        p.sendSystemMessage(Component.translatable("renbefen.tournament.left").withStyle(ChatFormatting.GRAY));
        return Optional.empty();
    }

    /**
     * Afterwards round() returns 0 and joinAt accepts a new entry.
     */
    static void clear(ServerPlayer p) {
        p.getPersistentData().remove(ROUND);
        p.getPersistentData().remove(FORMAT);
        p.getPersistentData().remove(ALTAR);
        p.getPersistentData().remove(PRIZE_SET);
    }
}
