/* Plain stand-in for Minecraft's Mob: only the members this mod calls; it keeps its goals, navigation target, home and flags, and runs its goals on its tick. */
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import org.jspecify.annotations.Nullable;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    private final PathNavigation navigation = new PathNavigation(this);
    private final LookControl lookControl = new LookControl();
    private final Map<PathType, Float> pathfindingMalus = new HashMap<>();
    private boolean noAi, persistenceRequired;
    private @Nullable BlockPos home;
    private int homeRadius = -1;
    /** The experience it gives the player who kills it. */
    protected int xpReward;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        // Goals are registered on client levels too here; Minecraft registers them only on the
        // server.
        registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() { return new AttributeSupplier.Builder().add(Attributes.MAX_HEALTH, 20).add(Attributes.FOLLOW_RANGE, 16); }
    /**
     * This is always true here, while Minecraft also needs a valid spawn block below unless a
     * spawner spawns the mob.
     */
    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, LevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) { return true; }

    protected void registerGoals() {}
    /** On the server a mob with AI runs its goals, then its navigation walks it on. */
    @Override public void tick() {
        super.tick();
        if (level().isClientSide() || noAi) return;
        goalSelector.tick();
        navigation.tick();
    }
    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    @Override public InteractionResult interact(Player player, InteractionHand hand) { return mobInteract(player, hand); }
    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData data) { return data; }
    public boolean removeWhenFarAway(double distSqr) { return true; }
    public int getExperienceReward(ServerLevel level, @Nullable Entity killer) { return xpReward; }

    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public void setPathfindingMalus(PathType type, float malus) { pathfindingMalus.put(type, malus); }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public void setHomeTo(BlockPos pos, int radius) { home = pos; homeRadius = radius; }
    public boolean hasHome() { return homeRadius != -1; }
}
