/*
 * Runs a roaming mage's everyday routine as a set of AI goals that all share this one instance's
 * state. Travel chooses a destination by scoring sampled ground against the mage's deck colours
 * and walks there in legs of at most 28 blocks. On arrival it sets a linger countdown, which
 * Linger spends on a small pastime. At night NightRest leads the mage to a fire, and while a world
 * event is on WatchEvent gathers it to watch the sky. All four of these yield while a player is
 * engaged: Notice picks the nearest visible player and, after a short look, sets the engaged
 * player and alignment that React uses to hold a distance, follow or greet, while AvoidSwarm moves
 * the mage away from groups of monsters.
 */
package com.renbefen.mc.entity;

import com.renbefen.mc.core.npc.Alignment;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A wandering mage's everyday behaviour: roaming toward ground that suits its
 * colours, lingering there, resting by a fire at night, watching world events,
 * noticing and reacting to players, and keeping away from monster swarms.
 */
final class MageLife {

    /**
     * The mage these goals belong to; every goal reads its state and drives its navigation, look,
     * pose and hands.
     */
    private final WanderingMage mage;

    /** The place it is walking toward (null between journeys). */
    @Nullable private BlockPos poi;
    /** Consecutive legs that did not close the gap — when they reach 3, a new poi. */
    private int stuckLegs;
    /** Ticks left to idle at the poi before choosing the next one. */
    private int lingerTicks;
    /** The player it is dealing with — set by {@link Notice}, handled by {@link React}. */
    @Nullable
    private ServerPlayer engaged;
    /**
     * Starts as WARY and is overwritten by decide on each engagement; React reads it to pick the
     * distance to hold, the card to show and the particles.
     */
    private Alignment alignment = Alignment.WARY;
    /**
     * Cleared by decide and set by React's first greeting, so each engagement greets the player
     * only once.
     */
    private boolean greeted;
    /**
     * Recently read deck colours per player, reused for a short while so the
     * carried deckboxes are not read again on every notice.
     */
    private static final java.util.Map<java.util.UUID, Seen> DECKS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Cache lifetime in game ticks; at the standard 20 ticks per second this is five seconds.
     */
    private static final int SEEN_TICKS = 100;

    /**
     * The game time at which the colours were read, and the colour names read then.
     */
    private record Seen(long at, Set<String> colours) {}

    /**
     * One instance per mage; the inner goal classes read and write its fields directly.
     */
    MageLife(WanderingMage mage) {
        this.mage = mage;
    }

    /** The gate on every wandering goal: roaming, not engaged with a player, with AI, and not in a duel. */
    private boolean idle() {
        // All four must hold. Because engaged stays set from decide until React or Notice stops,
        // travelling, lingering, night rest and event watching all pause while a player is being
        // dealt with.
        return mage.roams()
                && this.engaged == null
                && !mage.isNoAi()
                && !com.renbefen.mc.duel.DuelManager.duelingMages().contains(mage.getUUID());
    }

    private Set<String> colours() {
        // Empty when the mage has no deck, so every colour test fails and, for example, water
        // scores -100 in score.
        return mage.deck().map(d -> d.colors()).orElse(Set.of());
    }

    /**
     * An event is on: a world event in the mage's level, a sandstorm in Rabiah,
     * or a dragonstorm in Tarkir.
     */
    boolean eventOn() {
        // Only a server level is checked; on any other level no event counts.
        if (mage.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            if (com.renbefen.mc.world.planes.WorldEvents.activeIn(sl)) {
                return true;
            }
            if (sl.dimension().equals(com.renbefen.mc.world.PlaneGuard.RABIAH)
                    && com.renbefen.mc.world.planes.Sandstorms.blowing()) {
                return true;
            }
            // The dragonstorm test is given the level's game time, unlike the sandstorm test.
            return sl.dimension().equals(com.renbefen.mc.world.PlaneGuard.TARKIR)
                    && com.renbefen.mc.world.planes.Dragonstorms.raging(sl.getGameTime());
        }
        return false;
    }

    // ---- the roam point: ground that suits its colours ----

    /**
     * Twelve sampled bearings 40 to 100 blocks out, each scored against the colours.
     * Null when no loaded spot scored above -50 — the mage stays put instead.
     */
    @Nullable BlockPos choosePoi() {
        // A level that is not a server level never yields a destination.
        if (!(mage.level() instanceof net.minecraft.server.level.ServerLevel sl)) return null;
        Set<String> colours = colours();
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        // Each sample takes a random bearing and a distance of 40 to 100 blocks; for example a =
        // π/2 and d = 70 leave x unchanged and move z 70 blocks in the positive direction.
        for (int i = 0; i < 12; i++) {
            double a = mage.getRandom().nextDouble() * Math.PI * 2.0;
            double d = 40.0 + mage.getRandom().nextDouble() * 60.0;
            int x = (int) Math.floor(mage.getX() + Math.cos(a) * d);
            int z = (int) Math.floor(mage.getZ() + Math.sin(a) * d);
            // Unloaded chunks are skipped, not loaded; if all twelve samples are skipped,
            // bestScore stays at negative infinity and the result is null.
            if (!sl.hasChunkAt(new BlockPos(x, 0, z))) continue;
            // The top is the free block above the highest motion-blocking block that is not
            // leaves, so a forest floor is scored rather than its canopy.
            BlockPos top = sl.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            double s = score(sl, top, colours);
            // A strict comparison keeps the first of equal scores, although the jitter makes exact
            // ties rare.
            if (s > bestScore) { bestScore = s; best = top; }
        }
        // Nothing usable in any direction (lava, open water): stay put.
        return bestScore == Double.NEGATIVE_INFINITY || bestScore < -50.0 ? null : best;
    }

    /**
     * Adds points for each feature that suits a colour. For example, for a mage with G and R in a
     * forest whose biome colours include G, with jitter 0.3: 0.15 + 3 for the biome + 3 for a
     * canopy of 6 or more = 6.15. Lava, and water for a mage without U, return -100 at once.
     */
    static double score(net.minecraft.server.level.ServerLevel sl, BlockPos top, Set<String> colours) {
        var ground = sl.getBlockState(top.below());
        // Wet means fluid at the top itself or in the block beneath it.
        boolean wet = !sl.getFluidState(top).isEmpty() || !sl.getFluidState(top.below()).isEmpty();
        // Lava is tested before the blue exception, so even a U mage rejects it.
        if (ground.is(Blocks.LAVA) || sl.getFluidState(top.below()).is(FluidTags.LAVA)) return -100.0;
        if (wet && !colours.contains("U")) return -100.0;
        // Adds noise in the range 0 to 0.5, smaller than any feature bonus.
        double s = jitter(sl) * 0.5;
        // Only this mod's planes pass a plane name to the biome colour lookup.
        String plane = sl.dimension().identifier().getNamespace().equals("renbefen")
                ? sl.dimension().identifier().getPath() : "";
        // Each of the mage's colours that the biome also carries adds 3, so a two-colour mage on
        // land that matches both gains 6.
        java.util.Set<String> land = com.renbefen.mc.data.RenbefenData.biomeColors(sl.getBiome(top), plane);
        for (String c : colours) if (land.contains(c)) s += 3.0;
        int sea = sl.getSeaLevel();
        int y = top.getY();
        var structures = sl.structureManager();
        // Only structures tagged as villages count here.
        boolean village = structures.getStructureWithPieceAt(top, StructureTags.VILLAGE).isValid();
        // The predicate accepts every structure, so any structure piece at the spot that is not a
        // village counts as a ruin.
        boolean ruin = !village && structures.getStructureWithPieceAt(top,
                (java.util.function.Predicate<net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure>>) h -> true)
                .isValid();
        // W: a village, and a high place.
        if (colours.contains("W")) {
            if (village) s += 4.0;
            if (y > sea + 30) s += 2.0;
        }
        // U: a shore, and height.
        if (colours.contains("U")) {
            // The shore bonus needs the spot itself to be dry, with surface water 4 blocks away
            // along an axis.
            if (!wet && nearWater(sl, top)) s += 3.0;
            if (y > sea + 50) s += 2.0;
        }
        // B: ruins, and bones or souls nearby.
        if (colours.contains("B")) {
            if (ruin) s += 3.0;
            if (near(sl, top, 3, st -> st.is(Blocks.BONE_BLOCK) || st.is(Blocks.SKELETON_SKULL)
                    || st.is(Blocks.WITHER_SKELETON_SKULL) || st.is(Blocks.SOUL_SAND) || st.is(Blocks.SOUL_SOIL))) s += 2.0;
        }
        // R: fire, and a cliff to fly from.
        if (colours.contains("R")) {
            if (near(sl, top, 5, st -> st.is(Blocks.LAVA) || st.is(Blocks.MAGMA_BLOCK))) s += 4.0;
            // Compares the spot's height with the surface 4 blocks east. A difference over 6 on
            // ground more than 40 above sea level counts as a cliff.
            int drop = Math.abs(y - sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    top.getX() + 4, top.getZ()));
            if (y > sea + 40 && drop > 6) s += 3.0;
        }
        // G: canopy over the head, flowers, and beasts.
        if (colours.contains("G")) {
            // MOTION_BLOCKING includes leaves and the top does not, so the difference is the
            // height of the leaves above the floor; 6 or more counts as canopy.
            int canopy = sl.getHeight(Heightmap.Types.MOTION_BLOCKING, top.getX(), top.getZ()) - y;
            if (canopy >= 6) s += 3.0;
            if (near(sl, top, 3, st -> st.is(net.minecraft.tags.BlockTags.FLOWERS))) s += 2.0;
            // Three or more animals within 16 blocks of the spot's block box count as beasts.
            if (sl.getEntitiesOfClass(net.minecraft.world.entity.animal.Animal.class,
                    new net.minecraft.world.phys.AABB(top).inflate(16.0)).size() >= 3) s += 2.0;
        }
        // Several monsters around: a worse place to go.
        if (sl.getEntitiesOfClass(net.minecraft.world.entity.monster.Monster.class,
                new net.minecraft.world.phys.AABB(top).inflate(16.0)).size() >= 3) s -= 5.0;
        // Bonuses only add, so an accepted spot's lowest possible score is 0 - 5 = -5, for a spot
        // with zero jitter and the monster penalty.
        return s;
    }

    /** Random noise, so equally suited spots do not always tie. */
    private static double jitter(net.minecraft.server.level.ServerLevel sl) {
        // Drawn from the level's random, in the range 0 to 1.
        return sl.getRandom().nextDouble();
    }

    private static boolean nearWater(net.minecraft.server.level.ServerLevel sl, BlockPos top) {
        // Four probes, 4 blocks out along each axis, each taken at its own surface.
        for (int[] o : new int[][]{{4, 0}, {-4, 0}, {0, 4}, {0, -4}}) {
            BlockPos p = sl.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, top.offset(o[0], 0, o[1]));
            // Only water counts as a shore; other fluids at the probe do not.
            if (!sl.getFluidState(p.below()).isEmpty() && sl.getFluidState(p.below()).is(FluidTags.WATER)) return true;
        }
        return false;
    }

    /**
     * Scans a (2r+1) × 5 × (2r+1) box around top and returns at the first match; r = 3 scans 245
     * positions and r = 5 scans 605.
     */
    private static boolean near(net.minecraft.server.level.ServerLevel sl, BlockPos top, int r,
                                java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> what) {
        // The positions are only read here and none is kept, so the reused mutable position from
        // betweenClosed needs no copy.
        for (BlockPos p : BlockPos.betweenClosed(top.offset(-r, -2, -r), top.offset(r, 2, r))) {
            if (what.test(sl.getBlockState(p))) return true;
        }
        return false;
    }

    /** Sets a new destination and clears the stuck and linger counters. */
    void headFor(BlockPos to) {
        // Stored as an immutable copy, so a caller's mutable position cannot move the destination
        // later.
        poi = to.immutable();
        // Resetting both counters means Travel's next canUse walks to this point at once, rather
        // than lingering or replacing it.
        stuckLegs = 0;
        lingerTicks = 0;
    }

    // ---- the roam point goal ----------------------------------------------

    final class Travel extends Goal {

        /** The leg this journey is pacing toward (for the look). */
        @Nullable private BlockPos leg;

        /**
         * Holding MOVE and LOOK keeps the selector from running another goal with either flag at
         * the same time.
         */
        Travel() {
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Lingering, night and events each have their own goal, so travel waits until they are
            // over.
            if (!idle() || lingerTicks > 0 || mage.level().isDarkOutside() || eventOn()) return false;
            // Passes about one check in ten, so the mage pauses between legs.
            if (mage.getRandom().nextInt(10) != 0) return false; // only now and then
            // A fresh poi when there is none, on arrival, or after 3 stuck legs.
            if (poi == null || poi.closerThan(mage.blockPosition(), 6.0) || stuckLegs >= 3) {
                // This may set poi to null when no place suits, and the next passing check then
                // samples again.
                poi = choosePoi();
                stuckLegs = 0;
            }
            if (poi == null) return false;
            // The leg also feeds the look in tick; a null leg means this attempt is given up.
            leg = nextLeg();
            // The goal starts only if a path to the leg is found. When it does not start, stop is
            // not called, so a leg with no path is counted as a stuck leg here.
            if (leg != null && mage.getNavigation().moveTo(leg.getX() + 0.5, leg.getY(), leg.getZ() + 0.5, 1.15)) return true;
            if (leg != null) stuckLegs++;
            return false;
        }

        @Override
        public boolean canContinueToUse() {
            // Ends when the navigation finishes the leg or when any of the canUse conditions stop
            // holding; the next leg waits for another passing canUse.
            return idle() && !mage.getNavigation().isDone() && !mage.level().isDarkOutside() && !eventOn();
        }

        @Override
        public void tick() {
            if (leg != null) {
                // Looks at the leg at its own eye height, so the head stays level while walking.
                mage.getLookControl().setLookAt(leg.getX() + 0.5, mage.getEyeY(), leg.getZ() + 0.5, 6.0f, 20.0f);
            }
        }

        @Override
        public void stop() {
            // Ending within 4 blocks of the leg resets the count, and each leg that falls short
            // adds one. Three short legs in a row make canUse choose a new poi.
            if (leg == null || leg.closerThan(mage.blockPosition(), 4.0)) {
                stuckLegs = 0; // reached this leg, or near enough
            } else {
                stuckLegs++;
            }
            // The same 6-block arrival radius as in canUse, so arriving here also makes the next
            // canUse choose a fresh poi.
            if (poi != null && poi.closerThan(mage.blockPosition(), 6.0)) {
                // Arrived: linger a while, and maybe take up the land.
                lingerTicks = 140 + mage.getRandom().nextInt(200);
                // A new Random seeded from the mage's own random.
                mage.takeUpTheLand(new Random(mage.getRandom().nextLong()));
            }
            // Cleared so that a later tick never looks toward an old leg.
            leg = null;
        }

        /** One leg toward the poi, ≤28 blocks out on a heightmap top; null means give up this beat. */
        @Nullable
        private BlockPos nextLeg() {
            // For example, a poi 100 blocks east gives len 100 and step 28, so the leg is 28
            // blocks east. A poi 10 blocks away gives step 10, so the leg is the poi itself. The
            // floor of 1 avoids dividing by zero.
            double dx = poi.getX() - mage.getX();
            double dz = poi.getZ() - mage.getZ();
            double len = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
            double step = Math.min(28.0, len);
            int x = (int) Math.floor(mage.getX() + dx / len * step);
            int z = (int) Math.floor(mage.getZ() + dz / len * step);
            if (!mage.level().hasChunkAt(new BlockPos(x, 0, z))) {
                // Sets the count to 3, so the next canUse replaces the poi instead of retrying
                // toward unloaded ground.
                stuckLegs = 3; // unloaded ground: choose a new poi next time
                return null;
            }
            BlockPos top = mage.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            // Only a blue mage walks into water.
            if (!mage.level().getFluidState(top.below()).isEmpty() && !colours().contains("U")) {
                // Counts as a stuck leg, so three watery legs in a row also force a new poi.
                stuckLegs++;
                return null;
            }
            return top;
        }
    }

    // ---- field lingering --------------------------------------------------

    private enum Pastime {
        READ,
        /** Looking up at the sky. */
        SKYWATCH,
        /** Looking at a nearby block, crouching when close. */
        INSPECT,
        /** Swinging an arm and glancing around. */
        GESTURE
    }

    final class Linger extends Goal {

        /**
         * Only a default; start always picks a pastime again.
         */
        private Pastime pastime = Pastime.READ;
        /** The block inspected, chosen at start. */
        @Nullable private BlockPos subject;

        Linger() {
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Runs while lingerTicks is positive, and tick counts it down, so the goal ends by
            // itself when the time is up.
            return idle() && lingerTicks > 0 && !mage.level().isDarkOutside() && !eventOn();
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void start() {
            // Picks one of the four pastimes at random, each equally likely.
            pastime = Pastime.values()[mage.getRandom().nextInt(Pastime.values().length)];
            subject = pastime == Pastime.INSPECT ? somethingToLookAt() : null;
            // Falls back to gesturing when the scan found nothing.
            if (pastime == Pastime.INSPECT && subject == null) pastime = Pastime.GESTURE; // nothing to inspect
            // Reading holds the journal.
            if (pastime == Pastime.READ) {
                mage.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                        new net.minecraft.world.item.ItemStack(com.renbefen.mc.registry.ModItems.JOURNAL.get()));
            }
            if (subject != null) {
                // Walks slowly toward the subject; tick makes the mage crouch once it is within
                // 2.5 blocks.
                mage.getNavigation().moveTo(subject.getX() + 0.5, subject.getY(), subject.getZ() + 0.5, 0.7);
            }
        }

        @Override
        public void tick() {
            // At zero, canContinueToUse fails, and Travel's canUse can pass again.
            lingerTicks--;
            var at = mage.position();
            switch (pastime) {
                case READ -> {
                    var look = mage.getLookAngle();
                    // Looks two blocks ahead and 1.6 below the eyes, down toward the hands that
                    // hold the journal.
                    mage.getLookControl().setLookAt(at.x + look.x * 2, mage.getEyeY() - 1.6,
                            at.z + look.z * 2, 4.0f, 40.0f);
                }
                // Looks at a fixed point 12 above the eyes, offset 3 and 1 blocks sideways.
                case SKYWATCH -> mage.getLookControl().setLookAt(at.x + 3, mage.getEyeY() + 12, at.z + 1, 3.0f, 60.0f);
                case INSPECT -> {
                    if (subject != null) {
                        mage.getLookControl().setLookAt(subject.getX() + 0.5, subject.getY() + 0.5,
                                subject.getZ() + 0.5, 6.0f, 60.0f);
                        // Crouch over the subject once close to it.
                        boolean close = subject.closerThan(mage.blockPosition(), 2.5);
                        mage.setPose(close ? net.minecraft.world.entity.Pose.CROUCHING : net.minecraft.world.entity.Pose.STANDING);
                    }
                }
                case GESTURE -> {
                    // Every 30 ticks: a swing and a glance in a random direction.
                    if (mage.tickCount % 30 < 2) {
                        mage.swing(InteractionHand.MAIN_HAND);
                        double angle = mage.getRandom().nextDouble() * Math.PI * 2;
                        mage.getLookControl().setLookAt(at.x + Math.cos(angle) * 4, mage.getEyeY(), at.z + Math.sin(angle) * 4, 8, 30);
                    }
                }
            }
        }

        @Override
        public void stop() {
            // Empties the main hand whatever the pastime was, which removes the journal that READ
            // put there.
            mage.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    net.minecraft.world.item.ItemStack.EMPTY);
            mage.setPose(net.minecraft.world.entity.Pose.STANDING);
            subject = null;
        }

        /** A nearby block matching the mage's colours, each match taken with a 1-in-4 chance — or none. */
        @Nullable
        private BlockPos somethingToLookAt() {
            // The colours are read once for the whole scan.
            Set<String> c = colours();
            BlockPos here = mage.blockPosition();
            // Scans 13 × 5 × 13 = 845 positions in a fixed order. Each match is taken with a
            // 1-in-4 chance, so matches early in the scan order are likelier to be picked than
            // later ones.
            for (BlockPos p : BlockPos.betweenClosed(here.offset(-6, -2, -6), here.offset(6, 2, 6))) {
                var s = mage.level().getBlockState(p);
                boolean fits = (c.contains("G") && (s.is(net.minecraft.tags.BlockTags.FLOWERS) || s.is(net.minecraft.tags.BlockTags.LOGS)))
                        || (c.contains("U") && s.is(Blocks.WATER))
                        || (c.contains("R") && (s.is(Blocks.LAVA) || s.is(Blocks.MAGMA_BLOCK)))
                        || (c.contains("B") && (s.is(Blocks.BONE_BLOCK) || s.is(Blocks.SOUL_SAND) || s.is(Blocks.MUD)))
                        || (c.contains("W") && (s.is(Blocks.BELL) || s.is(Blocks.HAY_BLOCK)));
                // Copied because betweenClosed reuses one mutable position for the whole
                // iteration.
                if (fits && mage.getRandom().nextInt(4) == 0) return p.immutable();
            }
            return null;
        }
    }

    // ---- night rest: by a fire, or at it ---------------------------------

    final class NightRest extends Goal {

        /** Where it rests: its camp, a fellow's camp, or a village centre. */
        @Nullable private BlockPos fire;

        NightRest() {
            // MOVE and LOOK, so the rest cannot overlap with travelling or lingering.
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Rest happens only at night and only when no event is on, and it is gated by idle()
            // like the other goals.
            if (!idle() || !mage.level().isDarkOutside() || eventOn()) return false;
            // The search runs once in a while, not every tick.
            if (fire == null && mage.tickCount % 40 < 2) {
                // Once found, the fire is kept until stop clears it.
                fire = findFire();
            }
            // While no fire is found this stays false; the search is repeated only on the first
            // two ticks of every 40.
            return fire != null;
        }

        @Override
        public boolean canContinueToUse() {
            // Never searches again while running; the fire found at the start is kept.
            return idle() && mage.level().isDarkOutside() && !eventOn() && fire != null;
        }

        @Override
        public void tick() {
            if (fire == null) return;
            // Measured to the centre of the fire block.
            double d = mage.position().distanceTo(Vec3.atCenterOf(fire));
            // Beyond 2.6 blocks the mage walks, re-issuing the path every 20 ticks. The path aims
            // one block east of the fire, so the mage stands beside it rather than in it.
            if (d > 2.6) {
                if (mage.tickCount % 20 < 2) {
                    mage.getNavigation().moveTo(fire.getX() + 1.5, fire.getY(), fire.getZ() + 0.5, 0.8);
                }
                mage.setPose(net.minecraft.world.entity.Pose.STANDING);
            } else {
                // Within 2.6 blocks it stops, crouches and looks at the fire.
                mage.getNavigation().stop();
                // Crouched by the fire: the pose says rest.
                mage.setPose(net.minecraft.world.entity.Pose.CROUCHING);
                mage.getLookControl().setLookAt(fire.getX() + 0.5, fire.getY() + 0.3, fire.getZ() + 0.5, 4.0f, 40.0f);
            }
        }

        @Override
        public void stop() {
            mage.setPose(net.minecraft.world.entity.Pose.STANDING);
            fire = null; // found again next time: the camp may have moved
        }

        /** The camp; failing one, the nearest fellow's camp or a village centre; failing that, make one. */
        @Nullable
        private BlockPos findFire() {
            // The mage's own camp always comes first.
            if (mage.camp().isPresent()) return mage.camp().get();
            if (!(mage.level() instanceof net.minecraft.server.level.ServerLevel sl)) return null;
            // Checks other mages within 32 blocks in the order the level returns them; the first
            // one with a camp wins.
            for (WanderingMage other : sl.getEntitiesOfClass(WanderingMage.class,
                    mage.getBoundingBox().inflate(32), m -> m != mage)) {
                if (other.camp().isPresent()) return other.camp().get();
            }
            BlockPos here = mage.blockPosition();
            // Probes twelve points, 16, 32 and 48 blocks out along each axis, nearest ring first;
            // the first village piece found decides.
            for (int r = 16; r <= 48; r += 16) {
                for (int[] o : new int[][]{{r, 0}, {-r, 0}, {0, r}, {0, -r}}) {
                    var start = sl.structureManager().getStructureWithPieceAt(here.offset(o[0], 0, o[1]),
                            StructureTags.VILLAGE);
                    if (start.isValid()) {
                        var box = start.getBoundingBox();
                        // The horizontal centre of the village's bounding box at y 0, using
                        // integer division, which is then raised to the surface.
                        BlockPos mid = new BlockPos((box.minX() + box.maxX()) / 2, 0, (box.minZ() + box.maxZ()) / 2);
                        return sl.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, mid);
                    }
                }
            }
            // No camp and no village nearby: try to make a camp.
            return mage.makeCamp() ? mage.camp().orElse(null) : null;
        }
    }

    // ---- event watching ---------------------------------------------------

    /**
     * While an event is on, the mage gathers at its camp or by a fellow mage,
     * journal in hand, and watches the sky.
     */
    final class WatchEvent extends Goal {

        /**
         * Chosen once at start: the camp, or where a fellow mage stood then. It does not follow
         * that mage afterwards.
         */
        private @Nullable BlockPos gather;

        WatchEvent() {
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Has no random gate and inherits canContinueToUse from canUse, so it runs for as long
            // as the mage is idle and the event lasts.
            return idle() && eventOn();
        }

        @Override
        public void start() {
            mage.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    new net.minecraft.world.item.ItemStack(com.renbefen.mc.registry.ModItems.JOURNAL.get()));
            gather = mage.camp().orElse(null);
            if (gather == null) {
                // The first other mage within 32 blocks in the order the level returns them; with
                // none, the mage watches from where it stands.
                Optional<WanderingMage> other = mage.level().getEntitiesOfClass(WanderingMage.class,
                        mage.getBoundingBox().inflate(32), m -> m != mage).stream().findFirst();
                gather = other.map(Entity::blockPosition).orElse(null);
            }
            if (gather != null) {
                mage.getNavigation().moveTo(gather.getX() + 0.5, gather.getY(), gather.getZ() + 0.5, 0.9);
            }
        }

        @Override
        public void tick() {
            // The path is given only at start; within 3.5 blocks of the gathering point the mage
            // stops.
            if (gather != null && gather.closerThan(mage.blockPosition(), 3.5)) {
                mage.getNavigation().stop();
            }
            var at = mage.position();
            // Looks up at a point 14 blocks above its eyes, offset 2 blocks on each horizontal
            // axis.
            mage.getLookControl().setLookAt(at.x + 2, mage.getEyeY() + 14, at.z + 2, 3.0f, 70.0f);
        }

        @Override
        public void stop() {
            // Clears the journal that start put in the hand.
            mage.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    net.minecraft.world.item.ItemStack.EMPTY);
            gather = null;
        }
    }

    // ---- noticing players -------------------------------------------------

    final class Notice extends Goal {

        /**
         * The player being looked at; it becomes the engaged player once the countdown ends.
         */
        @Nullable private ServerPlayer watched;
        /**
         * The countdown in ticks before decide is called.
         */
        private int watching;

        Notice() {
            setFlags(EnumSet.of(Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Checked only every fifth tick, and never while a player is already engaged. It tests
            // roams and AI itself instead of idle().
            if (!mage.roams() || mage.isNoAi() || engaged != null || mage.tickCount % 5 != 0) return false;
            if (!(mage.level() instanceof net.minecraft.server.level.ServerLevel sl)) return false;
            watched = null;
            // 15 squared, so only players closer than 15 blocks qualify; each closer match lowers
            // best, so the nearest one wins.
            double best = 15.0 * 15.0;
            for (ServerPlayer p : sl.players()) {
                double d = mage.distanceToSqr(p);
                if (d < best && !p.isSpectator() && !p.isCreative()
                        && com.renbefen.mc.duel.DuelManager.duelOf(p).isEmpty() && mage.hasLineOfSight(p)) {
                    best = d;
                    watched = p;
                }
            }
            return watched != null;
        }

        @Override
        public void start() {
            // Watches for 40 to 60 ticks before deciding.
            watching = 40 + mage.getRandom().nextInt(21);
        }

        @Override
        public boolean canContinueToUse() {
            // 225 is 15 squared. The goal keeps running after decide, because engaged then equals
            // watched, and it looks at the player alongside React.
            return watched != null && watched.isAlive() && mage.distanceToSqr(watched) < 225.0
                    && (engaged == null ? watching > 0 : engaged == watched);
        }

        @Override
        public void tick() {
            if (watched == null) return;
            mage.getLookControl().setLookAt(watched, 8.0f, 30.0f);
            // Calls decide once when the countdown reaches zero; after that engaged is set, so
            // decide is not called again.
            if (engaged == null && --watching <= 0) {
                decide(watched);
            }
        }

        @Override
        public void stop() {
            // Let go of the player it was dealing with.
            if (engaged == watched) engaged = null;
            // With engaged cleared, the goals gated by idle() can run again.
            watched = null;
        }
    }

    /** Engages the player and settles the alignment from both sides' colours. */
    private void decide(ServerPlayer p) {
        // Setting engaged halts the goals gated by idle() and allows React's canUse to pass.
        engaged = p;
        greeted = false;
        // Takes up the land with a new Random seeded from the mage's random, as on arrival in
        // Travel.
        mage.takeUpTheLand(new Random(mage.getRandom().nextLong()));
        // Combines the mage's colours with the colours of the player's deck; both may be empty.
        alignment = Alignment.of(colours(), deckColours(p));
    }

    /**
     * The colours of the first deck a player carries in a deckbox, cached briefly;
     * empty when no deck is carried.
     */
    static Set<String> deckColours(ServerPlayer p) {
        // Uses the player's level time as the clock for the cache.
        long now = p.level().getGameTime();
        Seen seen = DECKS.get(p.getUUID());
        // A read within the last 100 ticks is reused; for example, a read at tick 1000 serves
        // calls up to tick 1099, and a call at tick 1100 reads the deckboxes again.
        if (seen != null && now - seen.at() < SEEN_TICKS) return seen.colours();
        // Collects the colour names, dropping repeats; when no deck is carried it stays empty.
        Set<String> out = new java.util.LinkedHashSet<>();
        java.util.List<com.renbefen.mc.deck.Deckboxes.Deck> decks = com.renbefen.mc.deck.Deckboxes.carried(p);
        if (!decks.isEmpty()) {
            for (com.renbefen.mc.core.progress.Spark.Color c
                    : com.renbefen.mc.core.progress.Spark.colorsOf(decks.getFirst().toDeckList())) {
                out.add(c.name());
            }
        }
        // Set.copyOf makes the cached set unmodifiable, so callers sharing it cannot change it.
        Set<String> colours = Set.copyOf(out);
        // The cache is static, shared by all mages and keyed by player UUID; each fresh read
        // replaces the player's entry.
        DECKS.put(p.getUUID(), new Seen(now, colours));
        return colours;
    }

    // ---- reacting to the engaged player ------------------------------------

    final class React extends Goal {

        /** Holding MOVE only, so Notice keeps running and looking at the player alongside it. */
        React() {
            setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Requires the engaged player to be within 16 blocks and not in a duel, and the mage
            // not to be one that hunts players. Because canContinueToUse repeats this test, a
            // failure ends the goal and stop clears engaged.
            return engaged != null
                    && mage.roams()
                    && !mage.huntsPlayers()
                    && !mage.isNoAi()
                    && engaged.isAlive()
                    && com.renbefen.mc.duel.DuelManager.duelOf(engaged).isEmpty()
                    && mage.distanceToSqr(engaged) < 16.0 * 16.0;
        }

        @Override
        public void start() {
            // A hostile mage holds up a card from its deck.
            if (alignment == Alignment.HOSTILE) {
                // Only a hostile mage shows a card, and stop clears the hand only for hostile
                // mages to match.
                mage.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, drawnCard());
            }
        }

        @Override
        public void tick() {
            ServerPlayer p = engaged;
            if (p == null) return;
            mage.getLookControl().setLookAt(p, 10.0f, 30.0f);
            double d = mage.distanceTo(p);
            // HOSTILE holds 8 blocks and KINDRED holds 4. WARY holds 4.5 when closer than 3
            // blocks, and otherwise its current distance, so it never approaches the player.
            double keep = switch (alignment) { // the distance to hold
                case HOSTILE -> 8.0;
                case WARY -> d < 3.0 ? 4.5 : d;
                case KINDRED -> 4.0;
            };
            // Every keep is at least 3, so tooClose means closer than 3 blocks. For example, WARY
            // at 2 blocks steps back to 5, HOSTILE at 6 steps back to 8.5 because 6 < 7.5, and
            // KINDRED at 7 follows because 7 > 4.5.
            boolean tooClose = d < Math.min(keep, 3.0);
            if (tooClose || (alignment == Alignment.HOSTILE && d < keep - 0.5)) {
                stepBack(p, keep + 0.5);
            } else if (d > keep + 0.5 && alignment == Alignment.KINDRED) {
                // The kindred follow the player.
                if (mage.tickCount % 10 < 2) mage.getNavigation().moveTo(p, 0.7);
            } else {
                mage.getNavigation().stop();
            }
            // Non-kindred greet on the first tick; kindred wait until they are within keep + 1 = 5
            // blocks.
            if (!greeted && (alignment != Alignment.KINDRED || d <= keep + 1.0)) {
                greeted = true;
                // Greet once; the kindred only once they are close.
                mage.callOver(p, alignment);
                if (mage.level() instanceof net.minecraft.server.level.ServerLevel sl) {
                    // Angry particles for hostile mages and happy ones otherwise, four puffs above
                    // the head.
                    sl.sendParticles(alignment == Alignment.HOSTILE
                                    ? net.minecraft.core.particles.ParticleTypes.ANGRY_VILLAGER
                                    : net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                            mage.getX(), mage.getEyeY() + 0.5, mage.getZ(), 4, 0.3, 0.2, 0.3, 0.02);
                }
            }
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void stop() {
            // Only a hostile mage was given a card in start.
            if (alignment == Alignment.HOSTILE) {
                mage.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                        net.minecraft.world.item.ItemStack.EMPTY);
            }
            mage.getNavigation().stop();
            // Clearing engaged lets the goals gated by idle() pass again.
            engaged = null;
        }

        private void stepBack(ServerPlayer p, double to) {
            // The horizontal direction from the player to the mage; if they stand on the same
            // spot, east is used.
            Vec3 away = mage.position().subtract(p.position()).multiply(1, 0, 1);
            if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0);
            // The destination is `to` blocks from the player along that line, at the mage's own
            // height.
            Vec3 dest = p.position().add(away.normalize().scale(to));
            mage.getNavigation().moveTo(dest.x, mage.getY(), dest.z, 0.9);
        }

        /** The deck's first commander, else its first main card, glinting; paper when there is none. */
        private net.minecraft.world.item.ItemStack drawnCard() {
            // Uses the first commander, or the first main-deck card when there are no commanders;
            // a mage with no deck or no cards shows paper.
            net.minecraft.world.item.ItemStack card = mage.deck()
                    .flatMap(d -> d.deck().commanders().isEmpty()
                            ? d.deck().main().stream().findFirst()
                            : d.deck().commanders().stream().findFirst())
                    .map(e -> com.renbefen.mc.api.MTGBridge.buildCard(e.card()))
                    .orElse(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.PAPER));
            // Forces the enchantment glint on, whatever card was built.
            card.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            return card;
        }
    }

    // ---- avoiding swarms --------------------------------------------------

    /** Three or more monsters within 10 blocks: move 16 blocks away from their centre. */
    final class AvoidSwarm extends Goal {

        AvoidSwarm() {
            setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Checks once every 20 ticks, on the ticks where tickCount % 20 is 2 or 3.
            if (!mage.roams() || mage.isNoAi() || mage.tickCount % 20 / 2 != 1) return false;
            // Monsters within 10 blocks of the mage's bounding box.
            List<net.minecraft.world.entity.monster.Monster> pack = mage.level().getEntitiesOfClass(
                    net.minecraft.world.entity.monster.Monster.class, mage.getBoundingBox().inflate(10));
            if (pack.size() < 3) return false;
            Vec3 centre = Vec3.ZERO;
            for (net.minecraft.world.entity.LivingEntity m : pack) centre = centre.add(m.position());
            // The average monster position; for example, monsters at x = 0, 3 and 6 give a centre
            // at x = 3.
            centre = centre.scale(1.0 / pack.size());
            Vec3 away = mage.position().subtract(centre).multiply(1, 0, 1);
            if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0);
            // A point 16 blocks horizontally away from that centre, at the mage's own height.
            Vec3 dest = mage.position().add(away.normalize().scale(16.0));
            poi = null; // the leg was toward somewhere else; choose again after
            // Runs faster than travel (1.3 against 1.15), and only when a path is found.
            return mage.getNavigation().moveTo(dest.x, mage.getY(), dest.z, 1.3);
        }

        @Override
        public boolean canContinueToUse() {
            // Runs until the path is done; it checks neither idle() nor the monsters again.
            return !mage.getNavigation().isDone();
        }
    }
}
