/*
 * Runs a duelling mage mob that is created with only a pending bracket and, on a later server
 * tick, gets a boss or ordinary deck through RenbefenData and the server's format policy, then a
 * matching skin and a title. Binding state (a boss id, a chest found by a template guard's search,
 * a rift, a home, entity tags, a pending bracket) decides whether the mage roams. Roamers may lay
 * camps, swap to decks of the land's colours and, as travellers, despawn when far from players.
 * Hits, touches, right-clicks, the hunting goal and chat calls all lead to DuelManager.challenge,
 * or to Guides.talk for guides. They are gated by the shared challengeCooldown and by leavesBe,
 * which weighs boss progress, compleation, tribe standing and kinship. Behaviour goals live in one
 * lazily built MageLife, and the binding, deck and camp fields are written and read back by the
 * two save methods.
 */
package com.renbefen.mc.entity;

import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.core.deck.Standing;
import com.renbefen.mc.core.npc.Alignment;
import com.renbefen.mc.core.npc.BossDef;
import com.renbefen.mc.core.npc.Bracket;
import com.renbefen.mc.core.npc.NpcDeck;
import com.renbefen.mc.core.npc.NpcFormatPolicy;
import com.renbefen.mc.core.world.PhyrexiaDepth;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.duel.DuelManager;
import com.renbefen.mc.progress.BossProgress;
import com.renbefen.mc.progress.Compleations;
import com.renbefen.mc.progress.Guides;
import com.renbefen.mc.progress.Kinship;
import com.renbefen.mc.progress.TribeStandings;
import com.renbefen.mc.world.NpcFormatSettings;
import com.renbefen.mc.world.PlaneGuard;
import com.renbefen.mc.world.planes.Caravans;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** A wandering mage that challenges players to card duels. */
public class WanderingMage extends PathfinderMob {

    /**
     * Synced to clients; holds the chosen skin's texture, not its id, and stays empty until
     * useSkin, assignBoss or dress finds a skin.
     */
    private static final EntityDataAccessor<String> SKIN = SynchedEntityData.defineId(
            WanderingMage.class, EntityDataSerializers.STRING);
    /**
     * Copied from the chosen skin's slim() in the same places that set SKIN, so the two always
     * change together.
     */
    private static final EntityDataAccessor<Boolean> SLIM = SynchedEntityData.defineId(
            WanderingMage.class, EntityDataSerializers.BOOLEAN);
    /**
     * The level of the current deck's bracket, read back through Bracket.of; defaults to 1, and
     * loaded values are clamped to 1..5.
     */
    private static final EntityDataAccessor<Integer> BRACKET = SynchedEntityData.defineId(
            WanderingMage.class, EntityDataSerializers.INT);

    /**
     * Empty means the mage has no deck yet; while it is empty and pendingBracket is above zero,
     * tick calls assignPending.
     */
    private String deckId = "";
    /** The format this mage plays — the one their deck came from. */
    private String format = "";
    /**
     * Counts down one per tick; while above zero the mage neither hunts, takes touch challenges
     * nor calls players, and restFor only ever raises it.
     */
    private int challengeCooldown;
    /** A bracket waiting to be given a deck on the next server tick. */
    private int pendingBracket;
    /**
     * Set by guardLair; when true, assignPending first tries a boss of the home plane before an
     * ordinary deck.
     */
    private boolean pendingBoss;

    /** Ticks left for a template guard to find its chest nearby. */
    private int templateGuardTries;
    /**
     * A non-null chest stops the mage from roaming, gives it a guardian title on deck assignment,
     * and on load restores a home of radius 6 around it.
     */
    private net.minecraft.core.@Nullable BlockPos lairChest;

    /** A boss this one stands in for; empty for ordinary wanderers. */
    private String bossId = "";
    /** The rift this mage guards, if any. */
    private java.util.@Nullable UUID riftId;

    /** The campfire this mage laid, if any, and the level it stands in. */
    private net.minecraft.core.@Nullable BlockPos camp;
    /**
     * Kept with camp so breakCamp can look the campfire up in the right level even after the mage
     * has changed dimension; both are saved only when both are set.
     */
    private @Nullable ResourceKey<Level> campLevel;

    /** Whether this mage is a traveller that may move on when no player is near. */
    private boolean traveller;
    private net.minecraft.core.@Nullable BlockPos roamTo;
    private int stuckLegs;
    /** Per player, the game time before which this mage won't call them again. */
    private final Map<UUID, Long> called = new HashMap<>();
    /**
     * Filled only through life(), so every goal added in registerGoals shares the same MageLife
     * instance.
     */
    private @Nullable MageLife life;

    /** The chance a roaming mage takes up the colours of the land it camps on. */
    static final double LAND_SHARE = 0.5;

    /** The land colours last rolled for, and whether the mage took to them. */
    private @Nullable Set<String> rolledLand;
    /**
     * The result of the last roll for rolledLand, reused until the land colours differ from that
     * set.
     */
    private boolean takesToLand;

    /** The rest after a duel — a minute before the next challenge. */
    public static final int AFTER_DUEL_PEACE_TICKS = 20 * 60;
    /** A challenge that didn't go through buys half a minute of peace. */
    public static final int FAILED_CHALLENGE_PEACE_TICKS = 20 * 30;
    /** The entity tag that marks a guide. */
    public static final String GUIDE = "renbefen_guide";
    /** Base range at which a mage notices a player. */
    private static final double SIGHT = 32.0;

    /** The faction this one stands behind on this plane, resolved once from the deck. */
    private java.util.Optional<String> tribe;

    /**
     * No deck exists yet, so the non-blue path costs apply until dress sees the deck's colours.
     */
    public WanderingMage(EntityType<? extends WanderingMage> type, Level level) {
        super(type, level);
        // keep out of fire, lava and powder snow; water is avoided unless the deck is blue
        mindTheGround(false);
    }

    /** The holder of this mage's behaviour goals, made on first use. */
    MageLife life() {
        // Built on first use because registerGoals is reached from the Mob constructor, before
        // this class's own fields are set; the field has no initialiser, so the instance made
        // there is kept.
        return life == null ? (life = new MageLife(this)) : life;
    }

    /**
     * Sets the path costs for dangerous ground.
     * @param blue whether the mage plays blue, and so walks through water freely
     */
    void mindTheGround(boolean blue) {
        // A malus of -1 makes these node types impassable, while 12 beside fire or damage only
        // makes paths detour around them.
        setPathfindingMalus(PathType.LAVA, -1.0F);
        setPathfindingMalus(PathType.FIRE, -1.0F);
        setPathfindingMalus(PathType.DAMAGING, -1.0F);
        setPathfindingMalus(PathType.FIRE_IN_NEIGHBOR, 12.0F);
        setPathfindingMalus(PathType.DAMAGING_IN_NEIGHBOR, 12.0F);
        setPathfindingMalus(PathType.POWDER_SNOW, -1.0F);
        // Non-blue mages pay 10 per water node and 4 at its edge, so they swim only when the dry
        // route costs more; blue mages pay nothing.
        setPathfindingMalus(PathType.WATER, blue ? 0.0F : 10.0F);
        setPathfindingMalus(PathType.WATER_BORDER, blue ? 0.0F : 4.0F);
    }

    /**
     * Health, walking speed and a 40-block follow range for pathfinding; damage never reaches
     * health except through hurtServer's bypass case.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 40.0);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win: avoiding swarms at 1 can interrupt hunting, noticing and reacting at 2,
        // which in turn outrank watching, resting, lingering and travelling.
        goalSelector.addGoal(0, new FloatGoal(this));
        var life = life();
        goalSelector.addGoal(1, life.new AvoidSwarm());
        goalSelector.addGoal(2, new HuntPlayersGoal());
        goalSelector.addGoal(2, life.new React());
        goalSelector.addGoal(3, life.new WatchEvent());
        goalSelector.addGoal(3, life.new NightRest());
        goalSelector.addGoal(4, life.new Linger());
        goalSelector.addGoal(5, life.new Travel());
        goalSelector.addGoal(2, life.new Notice());
        // only mages that don't roam stroll at random
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6) {
            @Override public boolean canUse() { return !roams() && super.canUse(); }
        });
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults match the load fallbacks: no texture, not slim, bracket 1.
        builder.define(SKIN, "");
        builder.define(SLIM, false);
        builder.define(BRACKET, 1);
    }

    /**
     * Walks toward the nearest player this mage would challenge — never while on cooldown,
     * never at a player already in an arena.
     */
    private final class HuntPlayersGoal extends Goal {
        /**
         * Chosen in canUse, then used by canContinueToUse and tick until stop clears it.
         */
        private Player target;

        HuntPlayersGoal() {
            setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // A resting mage hunts no one, which also lets other goals run.
            if (challengeCooldown > 0) return false;
            boolean hunts = huntsPlayers();
            // On Lorwyn, mages that don't hunt still go after players their tribe holds a grudge against.
            boolean lorwyn = !hunts && level().dimension().equals(PlaneGuard.LORWYN);
            if (!hunts && !lorwyn) return false;
            // Holds the squared distance of the best player so far; players at 10 and 20 blocks
            // give 100, then 400, and the second is skipped because it is not nearer.
            double best = Double.MAX_VALUE;
            target = null;
            for (Player p : level().players()) {
                if (p.isSpectator() || p.isCreative() || !p.isAlive()) continue;
                // grudges only count on Lorwyn
                if (!hunts && !grudge(p)) continue;
                double d = distanceToSqr(p);
                // how far this player can be noticed
                double sight = Compleations.noticeRange(p, SIGHT);
                // The cheap distance checks come before the arena lookup and the leavesBe rules.
                if (d >= sight * sight || d >= best) continue;
                // players already in an arena are left alone
                if (DuelManager.inAnyArena(p)) continue;
                if (leavesBe(p)) continue;
                best = d;
                target = p;
            }
            return target != null;
        }

        @Override
        public boolean canContinueToUse() {
            if (challengeCooldown > 0 || target == null || !target.isAlive() || target.isSpectator()) return false;
            // give up once the target is well beyond notice range
            double reach = Compleations.noticeRange(target, SIGHT) * 1.5;
            return distanceToSqr(target) < reach * reach;
        }

        @Override
        public void tick() {
            // Repaths every 10 ticks at 1.15 times speed instead of every tick; tickCount is per
            // entity, so mages repath at different moments.
            if (tickCount % 10 == 0) getNavigation().moveTo(target, 1.15);
        }

        @Override
        public void stop() {
            // Halts the walk so the mage doesn't keep heading for a player the goal has dropped.
            getNavigation().stop();
            target = null;
        }
    }

    /** A player's hit starts a duel or a talk; other damage is ignored unless it bypasses invulnerability. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Any hit by a server player is turned into a talk or a challenge, with no cooldown check,
        // and returns false so the mage takes no damage; the challenge result is ignored here,
        // unlike in playerTouch.
        if (source.getEntity() instanceof ServerPlayer player) {
            // the guide talks instead of duelling
            if (guide()) {
                Guides.talk(player, this);
            } else {
                DuelManager.challenge(player, this);
            }
            return false;
        }
        // Only damage types in the bypasses-invulnerability tag reach the normal damage path;
        // anything else just has its fire cleared.
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // ordinary damage does nothing; put out any fire
            if (isOnFire()) {
                clearFire();
            }
            return false;
        }
        return super.hurtServer(level, source, amount);
    }

    public String skinTexture() {
        return entityData.get(SKIN);
    }

    public boolean slim() {
        return entityData.get(SLIM);
    }

    /**
     * Decodes the synced level, which is set from each deck's bracket.
     */
    public Bracket bracket() {
        return Bracket.of(entityData.get(BRACKET));
    }

    public String deckId() {
        return deckId;
    }

    public String format() {
        return format;
    }

    /**
     * Looked up again on every call; empty when deckId is empty or names no known deck.
     */
    public Optional<NpcDeck> deck() {
        return RenbefenData.findDeck(deckId);
    }

    /** The chest this mage guards, if any. */
    public java.util.Optional<net.minecraft.core.BlockPos> lairChest() {
        return java.util.Optional.ofNullable(lairChest);
    }

    /** The rift this one keeps, if any. */
    public java.util.Optional<java.util.UUID> rift() {
        return java.util.Optional.ofNullable(riftId);
    }

    /** Makes this mage the herald of a rift, kept near its centre. */
    public void guardRift(java.util.UUID rift, net.minecraft.core.BlockPos center, int bracket) {
        // The bracket is clamped to 1..5 (7 becomes 5, 0 becomes 1) and left pending, so the next
        // tick's assignPending gives the deck and, seeing riftId, the herald look; the home keeps
        // the mage within 8 blocks of the centre.
        this.riftId = rift;
        this.pendingBracket = Math.clamp(bracket, 1, 5);
        setPersistenceRequired();
        setHomeTo(center, 8);
    }

    /** Wears the skin with the given id, if there is one. */
    public void wearSkin(String id) {
        useSkin(id);
    }

    /**
     * An id that matches no skin leaves the current texture and slim flag as they were.
     */
    private void useSkin(String id) {
        RenbefenData.skins().stream().filter(x -> x.id().equals(id)).findFirst()
                .ifPresent(chosen -> {
                    entityData.set(SKIN, chosen.texture());
                    entityData.set(SLIM, chosen.slim());
                });
    }

    /** @return the boss this one stands in for. */
    public java.util.Optional<BossDef> boss() {
        // Empty for ordinary mages; a set id that names no known boss also yields empty.
        return bossId.isEmpty() ? java.util.Optional.empty() : RenbefenData.boss(bossId);
    }

    /** A template guard may spawn before its chest is placed — so it waits for it. */
    public void markTemplateGuard() {
        // Gives 200 ticks of searching and clears pendingBracket so tick does not hand out a deck
        // before the chest is found.
        templateGuardTries = 200;
        pendingBracket = 0;
        pendingBoss = false;
        lairChest = null;
        setPersistenceRequired();
    }

    /** Looks for the nearest chest to guard; gives up after the tries run out. */
    private void bindTemplateGuard() {
        // The pre-decrement means 200 tries give 199 scans; on reaching zero the mage becomes
        // bracket 3, and since tick calls this before assignPending, it gets its deck in that same
        // tick.
        if (--templateGuardTries <= 0) {
            // no chest turned up in time: fall back to an ordinary bracket-3 mage
            pendingBracket = 3;
            return;
        }
        var here = blockPosition();
        net.minecraft.core.BlockPos best = null;
        // Scans a 17 by 9 by 17 box (2601 blocks) each tick for the nearest chest; immutable() is
        // needed because betweenClosed reuses one mutable position.
        for (var p : net.minecraft.core.BlockPos.betweenClosed(here.offset(-8, -4, -8), here.offset(8, 4, 8))) {
            if (level().getBlockState(p).is(net.minecraft.world.level.block.Blocks.CHEST)
                    && (best == null || p.distSqr(here) < best.distSqr(here))) {
                best = p.immutable();
            }
        }
        if (best == null) return;
        // the guardian's bracket grows with distance from the origin; a few are bosses
        double dist = Math.sqrt((double) best.getX() * best.getX() + (double) best.getZ() * best.getZ());
        // About one guardian in twelve (8%) is made a boss.
        guardLair(best, Math.min(5, 2 + (int) (dist / 1500.0)), getRandom().nextFloat() < 0.08f);
        templateGuardTries = 0;
    }

    /** A lair guardian keeps to its chest. */
    public void guardLair(net.minecraft.core.BlockPos chest, int bracket, boolean boss) {
        // Clearing the tries stops bindTemplateGuard; the pending bracket and boss flag wait for
        // assignPending, and the home keeps the guard within 6 blocks.
        templateGuardTries = 0;
        this.lairChest = chest.immutable();
        this.pendingBracket = Math.clamp(bracket, 1, 5);
        this.pendingBoss = boss;
        setPersistenceRequired();
        setHomeTo(chest, 6);
    }

    /** Stands this one in for a boss. Returns whether a deck could be found. */
    public boolean assignBoss(BossDef boss, Random rng) {
        // try the boss's formats the server has enabled first, then the rest
        Set<String> enabled = NpcFormatSettings.get(((ServerLevel) level()).getServer()).policy().enabled();
        // Enabled formats come first in the boss's own order, then the rest; formats A, B, C with
        // only B enabled are tried as B, A, C until one yields a deck.
        List<String> order = new ArrayList<>(boss.formats().stream().filter((String f) -> enabled.contains(f)).toList());
        boss.formats().stream().filter(f -> !order.contains(f)).forEach(order::add);
        for (String f : order) {
            var d = RenbefenData.bossDeck(f, boss, rng);
            if (d.isEmpty())
                continue;
            this.format = f;
            this.deckId = d.get().id();
            this.bossId = boss.id();
            // The bracket comes from the found deck, not from any pending bracket.
            entityData.set(BRACKET, d.get().bracket().level);
            // a boss with a rush shows as the rush's first boss
            var shown = presented(boss);
            RenbefenData.skins().stream().filter(s -> s.id().equals(shown.skin())).findFirst()
                    .or(() -> RenbefenData.pickSkin(d.get().colors(), rng))
                    .ifPresent(s -> {
                        entityData.set(SKIN, s.texture());
                        entityData.set(SLIM, s.slim());
                    });
            setCustomName(net.minecraft.network.chat.Component.literal(shown.name())
                    .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
            setCustomNameVisible(true);
            setPersistenceRequired();
            return true;
        }
        // No format gave a deck, so every field is left as it was and assignPending falls back to
        // an ordinary deck.
        return false;
    }

    /**
     * Gives this mage a boss's deck in the given format, and the boss's look.
     *
     * @return whether a deck could be found
     */
    public boolean takeBossDeck(BossDef facing, String format, Random rng) {
        // Unlike assignBoss, bossId is left untouched, so hunts and leavesBe keep treating the
        // mage as it was.
        var borrowed = RenbefenData.bossDeck(format, facing, rng);
        if (borrowed.isEmpty()) return false;
        this.format = format;
        this.deckId = borrowed.get().id();
        entityData.set(BRACKET, borrowed.get().bracket().level);
        lookLike(facing);
        return true;
    }

    /** Wears the presented boss's skin and name. */
    public void lookLike(BossDef boss) {
        var shown = presented(boss);
        useSkin(shown.skin());
        setCustomName(net.minecraft.network.chat.Component.literal(shown.name())
                .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
        setCustomNameVisible(true);
    }

    /**
     * On a Renbefen plane, by the plane's share, prefers the decks that fit the plane;
     * null when there is no preference.
     */
    private java.util.function.@Nullable Predicate<NpcDeck> planePreference(Random rng) {
        // Only dimensions in the renbefen namespace have plane decks; outside them, or when the
        // roll misses the plane's share, there is no preference.
        var id = level().dimension().identifier();
        if (!id.getNamespace().equals("renbefen")) return null;
        // One roll per call: with a share of 0.3, about three calls in ten get a predicate that
        // keeps decks RenbefenData.fits accepts.
        return RenbefenData.planeDecks(id.getPath())
                .filter(p -> rng.nextDouble() < p.share())
                .<java.util.function.Predicate<NpcDeck>>map(
                        p -> d -> RenbefenData.fits(p, d))
                .orElse(null);
    }

    /** A boss with a rush presents as the rush's first boss; any other is itself. */
    static BossDef presented(BossDef boss) {
        // If the rush's first id names no known boss, the boss presents as itself.
        return boss.rush().isEmpty() ? boss
                : RenbefenData.boss(boss.rush().getFirst()).orElse(boss);
    }

    /**
     * Picks a format and a deck of the wanted bracket, then dresses the mage.
     *
     * @param forcedFormat a format to use, or null to let the policy choose
     */
    public boolean assign(Bracket wanted, @Nullable String forcedFormat, Random rng) {
        // Must run on the server, as the cast shows; the policy supplies the enabled formats to
        // choose from.
        NpcFormatPolicy policy = NpcFormatSettings.get(((ServerLevel) level()).getServer()).policy();
        // try a format that has one of the plane's preferred decks first
        var prefer = planePreference(rng);
        // A forced format is used as given and skips both policy choices, even when it later
        // yields no deck.
        Optional<String> f = forcedFormat != null ? Optional.of(forcedFormat) : Optional.empty();
        if (f.isEmpty() && prefer != null) {
            // Probing uses a fresh Random(0L) so the test is repeatable and draws nothing from
            // rng; the extra filter requires that a probed deck really fits the preference.
            f = policy.choose(rng, it -> RenbefenData
                            .pickDeck(it, wanted, new Random(0L), prefer).filter(prefer).isPresent());
        }
        if (f.isEmpty() && forcedFormat == null) {
            // Reached when no plane preference exists or no format had a preferred deck.
            f = policy.choose(rng, it -> RenbefenData.pickDeck(it, wanted, new Random(0L)).isPresent());
        }
        if (f.isEmpty()) return false;

        // The real draw uses rng, with the preference when there is one; an empty draw returns
        // false with nothing changed.
        Optional<NpcDeck> d = prefer == null
                ? RenbefenData.pickDeck(f.get(), wanted, rng)
                : RenbefenData.pickDeck(f.get(), wanted, rng, prefer);
        if (d.isEmpty())
            return false;
        // Set before dress, which reads format to build the title.
        this.format = f.get();
        dress(d.get(), rng);
        return true;
    }

    /** Dresses the mage in a deck's colours and the format it was drawn from. */
    private void dress(NpcDeck d, Random rng) {
        // Null, unlike an empty Optional, marks the faction as not yet worked out, so allegiance
        // recomputes it for the new deck.
        this.tribe = null;
        this.deckId = d.id();
        entityData.set(BRACKET, d.bracket().level);
        // blue mages walk through water
        mindTheGround(d.colors().contains("U"));

        // a skin matching the deck's colours, if any
        var skin = RenbefenData.pickSkin(d.colors(), rng);
        skin.ifPresent(s -> {
            entityData.set(SKIN, s.texture());
            entityData.set(SLIM, s.slim());
        });

        // the name shows skill and format, with the skin's name in front when it has one
        String formatName = RenbefenData.formats().get(format).map(x -> x.name()).orElse(format);
        // Title-cases the skill constant's name, so one named like EXPERT reads as Expert.
        String weight = d.bracket().skill.name().charAt(0)
                + d.bracket().skill.name().substring(1).toLowerCase(Locale.ROOT);
        // Drops a trailing bracketed part from the skin name, so "Mira (red)" gives "Mira"; an
        // empty result falls back to the title without a name.
        String who = skin.map(s -> s.name().replaceAll("\\s*\\(.*\\)$", "").trim())
                .filter(n -> !n.isEmpty()).orElse("");
        setCustomName(who.isEmpty()
                ? Component.translatable("entity.renbefen.wandering_mage.title", weight, formatName)
                : Component.translatable("entity.renbefen.wandering_mage.named", who, weight, formatName));
        setCustomNameVisible(true);
    }

    /** The colours of the biome this mage stands in. */
    public Set<String> landColours() {
        // Off the Renbefen planes the plane path is empty for the colour lookup.
        String plane = level().dimension().identifier().getNamespace().equals("renbefen")
                ? level().dimension().identifier().getPath() : "";
        return RenbefenData.biomeColors(level().getBiome(blockPosition()), plane);
    }

    /**
     * A roamer may take up a deck of the land's colours; the roll is made once for each
     * new set of land colours.
     */
    public boolean takeUpTheLand(Random rng) {
        // Non-roamers and colourless land return false before any roll is made.
        if (!roams()) return false;
        Set<String> land = landColours();
        if (land.isEmpty()) return false;
        // The roll is made once per distinct colour set: staying on the same colours reuses the
        // last result, while new colours reroll at LAND_SHARE. rolledLand starts null, so the
        // first call always rolls.
        if (!land.equals(rolledLand)) {
            rolledLand = land;
            takesToLand = rng.nextDouble() < LAND_SHARE;
        }
        // adoptTheLand runs only when the roll for this land succeeded.
        return takesToLand && adoptTheLand(land, rng);
    }

    /** Swaps to a deck sharing a colour with the land, unless the current one already does. */
    public boolean adoptTheLand(Set<String> land, Random rng) {
        // A deck fits when it shares any colour with the land; land G and W fits a deck of R and
        // G, and a colourless deck never fits.
        Predicate<NpcDeck> fits = candidate -> candidate.colors().stream().anyMatch(land::contains);
        if (deck().filter(fits).isPresent()) return false;
        // Keeps the current format and bracket, and filters again in case the draw returns a deck
        // without a shared colour.
        Optional<NpcDeck> d = RenbefenData.pickDeck(format, bracket(), rng, fits).filter(fits);
        if (d.isEmpty()) return false;
        dress(d.get(), rng);
        return true;
    }

    @Override
    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason reason, @Nullable SpawnGroupData spawnGroupData) {
        var out = super.finalizeSpawn(level, difficulty, reason, spawnGroupData);
        // A fresh mage gets a pending bracket; it grows with distance from the origin,
        // with a small random nudge.
        if (deckId.isEmpty() && pendingBracket == 0) {
            // At x 3000, z 4000 the distance is 5000, giving min(4, 2 + 2) = 4; anywhere within
            // 2500 blocks gives 2.
            double dist = Math.sqrt((double) getBlockX() * getBlockX() + (double) getBlockZ() * getBlockZ());
            int bracket = Math.min(4, 2 + (int) (dist / 2500.0));
            if (this.level().dimension().equals(PlaneGuard.RENBEFEN)) {
                // Renbefen itself: mostly bracket 4, sometimes 3
                pendingBracket = getRandom().nextInt(4) == 0 ? 3 : 4;
                return out;
            }
            // New Phyrexia: the bracket follows the sphere at this height
            if (this.level().dimension().equals(PlaneGuard.NEW_PHYREXIA)) {
                pendingBracket = PhyrexiaDepth.mageBracket(
                        PhyrexiaSpheres.sphereAt(getBlockY()),
                        new Random(getRandom().nextLong()));
                return out;
            }
            // A bracket of 2 drops to 1 one time in eight, and otherwise rises to 3 with a chance
            // of 7/8 times 1/10; 3 rises to 4 one time in ten, and 4 stays.
            if (bracket == 2 && getRandom().nextInt(8) == 0) bracket = 1;
            else if (bracket < 4 && getRandom().nextInt(10) == 0) bracket++;
            // wandering spawns never roll bracket 5
            pendingBracket = bracket;
        }
        return out;
    }

    /**
     * Only lengthens a rest: with 100 ticks left, restFor(600) gives 600 while restFor(50) keeps
     * 100.
     */
    public void restFor(int ticks) {
        challengeCooldown = Math.max(challengeCooldown, ticks);
    }

    /** Ticks left before this mage takes challenges again. */
    public int challengeCooldownTicks() {
        return challengeCooldown;
    }

    /** Walking into a mage challenges the player, unless it leaves them be or is a guide. */
    public void playerTouch(Player player) {
        // Client-side players are ignored, so the challenge is issued once, on the server.
        if (!(player instanceof ServerPlayer sp)) {
            return;
        }
        if (challengeCooldown == 0 && !leavesBe(sp) && !guide()) {
            // The five-second rest is set before challenging so contact on the following ticks
            // does not challenge again; a refused challenge extends it to 30 seconds.
            challengeCooldown = 20 * 5;
            if (!DuelManager.challenge(sp, this))
                restFor(FAILED_CHALLENGE_PEACE_TICKS);
        }
    }

    /** Guides talk instead of duelling. */
    public boolean guide() {
        // Guides are marked by the GUIDE entity tag, which also stops them from roaming since
        // roams needs no tags.
        return entityTags().contains(GUIDE);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Right-clicking challenges with no cooldown or leavesBe check; on the client the result
        // is only SUCCESS, with no action taken.
        if (player instanceof ServerPlayer sp) {
            // the guide answers questions and never picks a fight
            if (guide()) {
                Guides.talk(sp, this);
                return InteractionResult.SUCCESS_SERVER;
            }
            DuelManager.challenge(sp, this);
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.SUCCESS;
    }

    /** Whether this mage goes after players on its own. */
    boolean huntsPlayers() {
        return hunts();
    }

    /**
     * Guides never hunt; caravan raiders always do; otherwise mages hunt on Renbefen,
     * and non-boss mages on New Phyrexia, Shadowmoor and Tarkir.
     */
    private boolean hunts() {
        if (guide()) return false;
        // Caravan raiders hunt on any plane; only the dimension rules below depend on the boss id.
        if (Caravans.raider(this)) return true;
        var dim = level().dimension();
        // Because && binds tighter than ||, the boss check applies only to the three other planes;
        // on Renbefen even boss mages hunt.
        return dim.equals(PlaneGuard.RENBEFEN)
                || (dim.equals(PlaneGuard.NEW_PHYREXIA) || dim.equals(PlaneGuard.SHADOWMOOR)
                        || dim.equals(PlaneGuard.TARKIR)) && bossId.isEmpty();
    }

    /**
     * Whether this mage lets {@code p} be: a posted boss the player has beaten, a tolerated
     * player on New Phyrexia, a friendly tribe standing, or a shared tribe.
     */
    boolean leavesBe(Player p) {
        // A boss mage lets a player be only if the boss is posted and that server player has
        // beaten it; the plane and tribe rules are never consulted.
        if (!bossId.isEmpty())
            return p instanceof ServerPlayer sp && boss().filter(b -> b.posted() && BossProgress.beaten(sp, b)).isPresent();
        var dim = level().dimension();
        // on New Phyrexia peace depends on the player's compleation at this sphere
        if (dim.equals(PlaneGuard.NEW_PHYREXIA))
            return Compleations.tolerated(p, PhyrexiaSpheres.sphereAt(getBlockY()));
        // A player without a kinship plane is never let be.
        var plane = Kinship.plane(p);
        if (plane.isPresent()) {
            var theirs = allegiance(plane.get());
            // the tribe standing is consulted first and beats kinship either way
            var tribe = TribeStandings.tribeOf(p, this);
            if (tribe.isPresent()) {
                // A hostile standing overrides any kinship, and a friendly one grants peace; a
                // neutral standing falls through to the kinship test.
                Standing standing = TribeStandings.of(p);
                if (standing.hostile(tribe.get())) return false;
                if (standing.friendly(tribe.get())) return true;
            }
            // otherwise only a player of the same tribe is let be
            var mine = Kinship.tribe(p);
            // Both sides must name the same tribe; if this mage's deck has no faction on the
            // plane, the player is not let be.
            return mine.isPresent() && mine.equals(theirs);
        }
        return false;
    }

    /** The faction this mage's deck stands behind on the given plane; cached. */
    public java.util.Optional<String> allegiance(String plane) {
        // Worked out once per deck: later calls return the cached value even when given a
        // different plane, until dress resets it.
        if (tribe == null) tribe = deck().flatMap(d -> Kinship.ofDeck(plane, d.deck()));
        return tribe;
    }

    /** Whether the player's standing is hostile with this mage's tribe; never for bosses or guides. */
    private boolean grudge(Player p) {
        if (!bossId.isEmpty() || guide()) return false;
        // Hostile only when the player has a tribe relation to this mage and their standing marks
        // it hostile.
        return TribeStandings.tribeOf(p, this).filter(TribeStandings.of(p)::hostile).isPresent();
    }

    /** Whether this is a free roamer: not bound to a boss, lair, rift, home, tag or tournament. */
    public boolean roams() {
        // Any binding stops roaming, including a pending bracket, any entity tag, and a tournament
        // key in the persistent data.
        return bossId.isEmpty() && lairChest == null && riftId == null && templateGuardTries == 0 && !hasHome()
                && pendingBracket == 0 && entityTags().isEmpty()
                && !getPersistentData().contains("renbefen_tournament_for");
    }

    public Optional<BlockPos> camp() {
        return Optional.ofNullable(camp);
    }

    /** Lays a campfire close by, if there is a fitting spot. */
    public boolean makeCamp() {
        if (!(level() instanceof ServerLevel sl)) return false;
        BlockPos here = blockPosition();
        // Searches a 5 by 3 by 5 box but skips blocks within 1.2 of the mage's own block, which
        // leaves out that block and the six touching it. The first fitting spot in scan order is
        // taken, not the nearest.
        for (BlockPos p : BlockPos.betweenClosed(here.offset(-2, -1, -2), here.offset(2, 1, 2))) {
            if (!p.closerThan(here, 1.2) && campable(sl, p)) {
                // Flag 3 updates neighbours and sends the change to clients.
                sl.setBlock(p, Blocks.CAMPFIRE.defaultBlockState(), Block.UPDATE_ALL);
                camp = p.immutable();
                campLevel = sl.dimension();
                // Each new camp gives the roamer a chance to take up the land's colours, seeded
                // from the entity's random.
                takeUpTheLand(new Random(getRandom().nextLong()));
                return true;
            }
        }
        return false;
    }

    /** Open sky, replaceable dry ground over natural soil, and no structure. */
    public static boolean campable(ServerLevel sl, BlockPos p) {
        BlockState at = sl.getBlockState(p);
        BlockState under = sl.getBlockState(p.below());
        // The spot must be air, or replaceable without fluid, and must see the sky; the precedence
        // groups the first two tests before the || with the sky test.
        if (!at.isAir() && (!at.canBeReplaced() || !at.getFluidState().isEmpty()) || !sl.canSeeSky(p)) return false;
        if (!natural(under)) return false;
        Predicate<Holder<Structure>> any = s -> true;
        // Any structure piece at the spot or just below it rules the spot out.
        return !sl.structureManager().getStructureWithPieceAt(p, any).isValid()
                && !sl.structureManager().getStructureWithPieceAt(p.below(), any).isValid();
    }

    /**
     * Tag keys in the default namespace; a tag missing from the registry matches no block.
     */
    private static final TagKey<Block> GRASS = TagKey.create(Registries.BLOCK,
            Identifier.withDefaultNamespace("grass_blocks"));
    private static final TagKey<Block> SUBSTRATE = TagKey.create(Registries.BLOCK,
            Identifier.withDefaultNamespace("substrate_overworld"));

    static boolean natural(BlockState under) {
        return under.is(GRASS) || under.is(SUBSTRATE) || under.is(BlockTags.DIRT) || under.is(BlockTags.SAND)
                || under.is(Blocks.GRAVEL) || under.is(Blocks.SNOW_BLOCK) || under.is(BlockTags.TERRACOTTA)
                || under.is(Blocks.STONE) || under.is(Blocks.PODZOL) || under.is(Blocks.MYCELIUM)
                || under.is(Blocks.COARSE_DIRT);
    }

    /** Puts out this mage's campfire, if it is still there, and forgets it. */
    private void breakCamp() {
        // The campfire's own level is looked up, and a chunk that is not loaded is left alone. The
        // block is removed only if it is still a campfire, while the fields are always cleared.
        if (camp != null && campLevel != null && level().getServer() != null) {
            ServerLevel sl = level().getServer().getLevel(campLevel);
            if (sl != null && sl.isLoaded(camp) && sl.getBlockState(camp).is(Blocks.CAMPFIRE)) {
                sl.setBlock(camp, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, camp.getX() + 0.5, camp.getY() + 0.4,
                        camp.getZ() + 0.5, 6, 0.2, 0.2, 0.2, 0.01);
            }
        }
        camp = null;
        campLevel = null;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Only removals that destroy the mage (killed or discarded, not unloaded) put out the
        // camp, and only on the server.
        if (reason.shouldDestroy() && !level().isClientSide())
            breakCamp(); // a gone mage takes his fire with him
        super.remove(reason);
    }

    /** Invites a player to a duel in chat, at most once every CALL_EVERY ticks per player. */
    void callOver(ServerPlayer p, Alignment how) {
        // Mages without a deck, resting ones and ones that would let the player be stay silent.
        if (!(level() instanceof ServerLevel sl) || deckId.isEmpty() || challengeCooldown > 0 || leavesBe(p)) return;
        long now = sl.getGameTime();
        Long last = called.get(p.getUUID());
        // called holds the earliest game time for the next call: a call at 1000 allows the next at
        // 7000, and wavedOff pushes it 12000 ahead. The map is not saved, so it empties on reload.
        if (last != null && now < last) return;
        called.put(p.getUUID(), now + CALL_EVERY);
        Component colours = colourWords(deck().map(NpcDeck::colors).orElse(Set.of()));
        // Hostile and kindred calls take precedence; otherwise a camped mage uses its own line.
        String key = how == Alignment.HOSTILE ? "renbefen.mage.call_hostile"
                : how == Alignment.KINDRED ? "renbefen.mage.call_kindred"
                : camp != null ? "renbefen.mage.call_camp" : "renbefen.mage.call";
        // the call, followed by clickable play and not-now answers
        Component line = Component.translatable(key, getDisplayName(), colours)
                .withStyle(how == Alignment.HOSTILE ? ChatFormatting.RED : ChatFormatting.GOLD)
                .append(Component.literal("  ")).append(Component.translatable("renbefen.mage.play").withStyle(Style.EMPTY
                        .withColor(ChatFormatting.GREEN).withUnderlined(true)
                        .withClickEvent(new ClickEvent.RunCommand("/renbefen duel mage " + getUUID()))))
                .append(Component.literal("  ")).append(Component.translatable("renbefen.mage.not_now").withStyle(Style.EMPTY
                        .withColor(ChatFormatting.GRAY).withUnderlined(true)
                        .withClickEvent(new ClickEvent.RunCommand("/renbefen duel mage " + getUUID() + " decline"))));
        p.sendSystemMessage(line);
    }

    /** Keeps this mage from calling the player again for a while. */
    public void wavedOff(ServerPlayer p) {
        called.put(p.getUUID(), p.level().getGameTime() + WAVED_OFF);
    }

    /** Lists the colour names in WUBRG order, each from its own translation key. */
    static net.minecraft.network.chat.Component colourWords(java.util.Set<String> colours) {
        // Colour letters are put in W, U, B, R, G order and unknown letters are dropped; G, U and
        // R give the keys for U, R and G joined by a comma and then " and ".
        List<String> order = new ArrayList<>();
        for (String c : List.of("W", "U", "B", "R", "G"))
            if (colours.contains(c)) order.add(c);
        // No known colour gives the colourless key instead of an empty list.
        if (order.isEmpty()) return net.minecraft.network.chat.Component.translatable("renbefen.mage.colourless");
        var out = net.minecraft.network.chat.Component.empty();
        for (int i = 0; i < order.size(); i++) {
            if (i > 0) out.append(net.minecraft.network.chat.Component.literal(i == order.size() - 1 ? " and " : ", "));
            out.append(net.minecraft.network.chat.Component.translatable("renbefen.color." + order.get(i)));
        }
        return out;
    }

    /** How long before the same player is called again. */
    static final long CALL_EVERY = 20 * 60 * 5;
    /** A waved-off mage keeps quiet for a while. */
    static final long WAVED_OFF = 20 * 60 * 10;
    /** The distance past which a traveller may move on. */
    public static final int MOVES_ON = 128;

    @Override
    public void tick() {
        super.tick();
        // the campfire is put out once it is light outside
        if (!level().isClientSide() && tickCount % 40 == 17 && camp != null && !level().isDarkOutside())
            breakCamp();
        if (challengeCooldown > 0)
            challengeCooldown--;
        // a template guard keeps looking for its chest
        if (!level().isClientSide() && templateGuardTries > 0)
            bindTemplateGuard();
        if (!level().isClientSide() && deckId.isEmpty() && pendingBracket > 0)
            assignPending();
    }

    /**
     * Gives the mage a deck for its pending bracket — a boss of its home plane when a boss
     * is pending, otherwise an ordinary deck. A mage that can get no deck is discarded.
     */
    public void assignPending() {
        // Does nothing for a mage that already has a deck or has no pending bracket.
        if (!deckId.isEmpty() || pendingBracket <= 0) return;
        // A java.util.Random seeded from the entity's random feeds the deck and skin picks.
        var rng = new Random(getRandom().nextLong());
        boolean ok = false;
        // the home plane is the dimension's own on Renbefen planes, else the configured overworld plane
        var id = level().dimension().identifier();
        // Outside the renbefen namespace the configured overworld plane, lower-cased, picks the
        // bosses.
        String home = id.getNamespace().equals("renbefen") ? id.getPath()
                : RenbefenConfig.OVERWORLD_PLANE.get().toLowerCase(Locale.ROOT);
        // Zendikar's bosses only outside the Zendikar dimension fall back to Renbefen's
        if (home.equals("zendikar") && !level().dimension().equals(PlaneGuard.ZENDIKAR))
            home = "renbefen";
        var bosses = RenbefenData.bossesOf(home);
        // The boss is picked uniformly; if none of its formats gives a deck, an ordinary deck of
        // the pending bracket is tried.
        if (pendingBoss && !bosses.isEmpty())
            ok = assignBoss(bosses.get(rng.nextInt(bosses.size())), rng);
        if (!ok) {
            // The pending bracket passes through the configured difficulty's mapping before a deck
            // is chosen.
            ok = assign(RenbefenConfig.DIFFICULTY.get().deck(Bracket.of(pendingBracket)), null, rng);
            // The guardian and herald titles take the existing name as an argument, wrapping the
            // skill and format title.
            if (ok && lairChest != null)
                setCustomName(net.minecraft.network.chat.Component
                        .translatable("entity.renbefen.wandering_mage.guardian", getCustomName()));
            // a rift herald wears one of two dark skins and a purple title
            if (ok && riftId != null) {
                useSkin(rng.nextBoolean() ? "planeswalker_void" : "dark_wizard");
                setCustomName(net.minecraft.network.chat.Component
                        .translatable("entity.renbefen.wandering_mage.herald", getCustomName())
                        .withStyle(net.minecraft.ChatFormatting.DARK_PURPLE));
            }
        }
        // Cleared whether or not a deck was found, so the attempt is never retried; a mage with no
        // deck is removed.
        pendingBracket = 0;
        if (!ok) discard();
    }

    public void travels() {
        traveller = true;
    }

    public boolean traveller() {
        return traveller;
    }

    /**
     * A roaming traveller that isn't persistent or in a duel may move on once the nearest
     * player is more than MOVES_ON blocks away.
     */
    public boolean movesOn(double distSqr) {
        // Compares against 128 squared (16384), so a traveller 130 blocks from the nearest player
        // may go, but never while it is duelling or persistent.
        return traveller && roams() && !isPersistenceRequired() && distSqr > MOVES_ON * MOVES_ON
                && !DuelManager.duelingMages().contains(getUUID());
    }

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        // The despawn check defers to movesOn, so only roaming travellers are removed for
        // distance.
        return movesOn(distSqr);
    }

    public void headFor(net.minecraft.core.BlockPos to) {
        // Delegates to the lazily built MageLife.
        life().headFor(to);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Saved: deck, format, look, bracket, binding and camp; the cooldown, call times, land
        // roll and cached faction are not saved and start fresh after loading.
        output.putString("deck", deckId);
        output.putString("format", format);
        output.putString("skin", skinTexture());
        output.putBoolean("slim", slim());
        output.putInt("bracket", entityData.get(BRACKET));
        output.putInt("pending_bracket", pendingBracket);
        output.putBoolean("pending_boss", pendingBoss);
        output.putInt("template_guard", templateGuardTries);
        output.putString("boss", bossId);
        // Written only when set; loading treats a missing key as Long.MIN_VALUE and so as no
        // chest.
        if (lairChest != null) output.putLong("lair_chest", lairChest.asLong());
        if (riftId != null) output.putString("rift", riftId.toString());
        if (camp != null && campLevel != null) {
            output.putLong("camp", camp.asLong());
            output.putString("camp_level", campLevel.identifier().toString());
        }
        output.putBoolean("traveller", traveller);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.deckId = input.getStringOr("deck", "");
        this.format = input.getStringOr("format", "");
        entityData.set(SKIN, input.getStringOr("skin", ""));
        entityData.set(SLIM, input.getBooleanOr("slim", false));
        // Clamped so a damaged or edited save still decodes to a bracket of 1 to 5.
        entityData.set(BRACKET, Math.clamp(input.getIntOr("bracket", 1), 1, 5));
        this.pendingBracket = input.getIntOr("pending_bracket", 0);
        this.pendingBoss = input.getBooleanOr("pending_boss", false);
        this.templateGuardTries = input.getIntOr("template_guard", 0);
        this.bossId = input.getStringOr("boss", "");
        long chest = input.getLongOr("lair_chest", Long.MIN_VALUE);
        this.lairChest = chest == Long.MIN_VALUE ? null : net.minecraft.core.BlockPos.of(chest);
        String rift = input.getStringOr("rift", "");
        this.riftId = rift.isEmpty() ? null : java.util.UUID.fromString(rift);
        // The lair home is restored with the same radius of 6 that guardLair uses.
        if (lairChest != null)
            setHomeTo(lairChest, 6);

        long campAt = input.getLongOr("camp", Long.MIN_VALUE);
        String campDim = input.getStringOr("camp_level", "");
        // A camp is restored only when both its position and its level were saved.
        this.camp = campAt == Long.MIN_VALUE || campDim.isEmpty() ? null
                : net.minecraft.core.BlockPos.of(campAt);
        this.campLevel = camp == null ? null
                : net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                        net.minecraft.resources.Identifier.parse(campDim));
        // saves without the flag count as travellers
        this.traveller = input.getBooleanOr("traveller", true);
    }
}
