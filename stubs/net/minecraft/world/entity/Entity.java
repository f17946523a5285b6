/* Plain stand-in for Minecraft's Entity: only the members this mod calls; it keeps its level, position, velocity, whether it is on the ground, rotation, tags, persistent data, name and attachments. */
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import org.jspecify.annotations.Nullable;

public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        public boolean shouldDestroy() { return destroy; }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = IDS.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private final RandomSource random = RandomSource.create(ThreadLocalRandom.current().nextLong());
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround, noGravity, invulnerable, silent, customNameVisible, shiftKeyDown;
    private final Set<String> tags = new HashSet<>();
    private final CompoundTag persistentData = new CompoundTag();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private @Nullable Component customName;
    private @Nullable RemovalReason removalReason;
    private Pose pose = Pose.STANDING;
    public int tickCount;
    /** Ticks left of the cooldown after a hurt (see LivingEntity). */
    public int invulnerableTime;
    public boolean noPhysics;
    public boolean hurtMarked;
    public double fallDistance;
    protected final SynchedEntityData entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    // What subclasses fill in.
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    protected void readAdditionalSaveData(ValueInput in) {}
    protected void addAdditionalSaveData(ValueOutput out) {}
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public void tick() { tickCount++; }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    /** A player walked into this entity. */
    public void playerTouch(Player player) {}
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith(@Nullable Entity other) { return false; }
    public boolean canBeHitByProjectile() { return isPickable(); }
    public boolean isAttackable() { return true; }
    public boolean shouldBeSaved() { return !isRemoved() && type.canSerialize(); }

    // Level, identity and type.
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public RandomSource getRandom() { return random; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return level.damageSources(); }
    public @Nullable ItemStack getWeaponItem() { return null; }

    // Position, rotation and movement.
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void snapTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); setOldPosAndRot(); }
    public void snapTo(Vec3 pos, float yRot, float xRot) { snapTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public void snapTo(Vec3 pos) { snapTo(pos.x, pos.y, pos.z); }
    public void snapTo(double x, double y, double z) { snapTo(x, y, z, yRot, xRot); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    /**
     * Any value is stored here, NaN and infinity too; Minecraft refuses a rotation that is not
     * finite.
     */
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    /**
     * Empty here, so no previous position or rotation is kept; Minecraft copies the current ones
     * into its last-tick fields.
     */
    public void setOldPosAndRot() {}
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void resetFallDistance() { fallDistance = 0; }
    public double distanceToSqr(double px, double py, double pz) { double dx = x - px, dy = y - py, dz = z - pz; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }
    /**
     * The same object changes level and is returned here; when the level differs, Minecraft
     * instead makes a copy of a non-player entity in the new level and removes this one.
     */
    public @Nullable Entity teleport(TeleportTransition to) {
        moveToLevel(to.newLevel());
        snapTo(to.position(), to.yRot(), to.xRot());
        setDeltaMovement(to.deltaMovement());
        return this;
    }
    /**
     * The relative flags and resetCamera are ignored, so coordinates and rotations are always
     * taken as absolute, unlike Minecraft.
     */
    public boolean teleportTo(ServerLevel to, double x, double y, double z, Set<Relative> relative, float yRot, float xRot, boolean resetCamera) {
        moveToLevel(to);
        snapTo(x, y, z, yRot, xRot);
        return true;
    }
    private void moveToLevel(Level to) {
        if (to == level) return;
        level = to;
        to.addFreshEntity(this);
    }

    // Size and look.
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public float getBbWidth() { return getDimensions(pose).width(); }
    public float getBbHeight() { return getDimensions(pose).height(); }
    public float getEyeHeight() { return getDimensions(pose).eyeHeight(); }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public AABB getBoundingBox() { double w = getBbWidth() / 2; return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w); }
    public void refreshDimensions() {}
    public void setPose(Pose pose) { this.pose = pose; }
    /**
     * partialTick is ignored and the current rotation used; Minecraft blends with the last tick's
     * rotation for values other than one.
     */
    public Vec3 getViewVector(float partialTick) {
        double yaw = Math.toRadians(-yRot), pitch = Math.toRadians(-xRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    public Vec3 getLookAngle() { return getViewVector(1.0f); }

    // Flags.
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    /**
     * These flags stay false or do nothing whatever the entity's state, where Minecraft tracks
     * sprinting, fire, lava, submersion and spectator mode.
     */
    public boolean isSprinting() { return false; }
    public boolean isOnFire() { return false; }
    public void clearFire() {}
    /** Its feet are in water. */
    public boolean isInWater() { return level.getFluidState(blockPosition()).is(net.minecraft.tags.FluidTags.WATER); }
    public boolean isInLava() { return false; }
    public boolean isUnderWater() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isAlive() { return !isRemoved(); }

    // Removal.
    public void remove(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public boolean isRemoved() { return removalReason != null; }

    // Tags, persistent data and names.
    public Set<String> entityTags() { return tags; }
    /**
     * No limit here; Minecraft refuses a new tag and returns false once an entity holds 1024.
     */
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public CompoundTag getPersistentData() { return persistentData; }
    public @Nullable Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public Component getName() { return customName != null ? customName : type.getDescription(); }
    public Component getDisplayName() { return getName(); }

    // NeoForge data attachments: the value is made from the type's default on first read.
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) { return (T) attachments.computeIfAbsent(type, t -> type.createDefault()); }
    public <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }
    @SuppressWarnings("unchecked")
    public <T> @Nullable T setData(AttachmentType<T> type, T value) { return (T) attachments.put(type, value); }
    public <T> @Nullable T setData(Supplier<AttachmentType<T>> type, T value) { return setData(type.get(), value); }
    /** A player who respawns keeps only the attachments marked copyOnDeath, as NeoForge copies them into the new player. */
    public void keepAttachmentsCopiedOnDeath() { attachments.keySet().removeIf(type -> !type.copiesOnDeath()); }
}
