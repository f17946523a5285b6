/* Plain stand-in for Minecraft's BlockBehaviour: only the members this mod calls, and the hooks its blocks override. */
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public boolean hasCollision() { return properties.hasCollision; }
    /** How fast one walks on or in it (1 for most). */
    public float getSpeedFactor() { return properties.speedFactor; }

    // The hooks a block overrides.
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return InteractionResult.TRY_WITH_EMPTY_HAND; }
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean precise) {}
    /**
     * Judged only by the occlusion flag; Minecraft also looks at the block's shape and fluid.
     */
    protected boolean propagatesSkylightDown(BlockState state) { return !properties.canOcclude; }
    /**
     * Gives only 0 or 15; Minecraft's also gives 1 to blocks that are neither solid nor let
     * skylight through.
     */
    protected int getLightDampening(BlockState state) { return propagatesSkylightDown(state) ? 0 : 15; }
    protected boolean skipRendering(BlockState state, BlockState adjacent, Direction direction) { return false; }
    protected boolean hasAnalogOutputSignal(BlockState state) { return false; }
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) { return 0; }
    /**
     * Gives water for any state with waterlogged set; Minecraft's base gives empty and leaves
     * water to each waterlogged block's own override.
     */
    protected FluidState getFluidState(BlockState state) {
        return state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)
                ? Fluids.WATER.defaultFluidState() : Fluids.EMPTY.defaultFluidState();
    }

    public interface StatePredicate { boolean test(BlockState state, BlockGetter level, BlockPos pos); }
    public interface StateArgumentPredicate<A> { boolean test(BlockState state, BlockGetter level, BlockPos pos, A argument); }

    /** A block's settings, as its registration sets them. */
    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        float destroyTime, explosionResistance, speedFactor = 1.0F, jumpFactor = 1.0F;
        boolean hasCollision = true, canOcclude = true, replaceable, liquid, air, requiresCorrectToolForDrops, noLootTable;
        PushReaction pushReaction = PushReaction.NORMAL;
        /**
         * Always true here; Minecraft's default needs a sturdy top face and low light.
         */
        StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, l, p, t) -> true;
        /**
         * Each defaults to true; Minecraft's defaults test the block's collision shape.
         */
        StatePredicate isRedstoneConductor = (s, l, p) -> true, isSuffocating = (s, l, p) -> true, isViewBlocking = (s, l, p) -> true;

        public static Properties of() { return new Properties(); }

        public Properties mapColor(MapColor color) { mapColor = color; return this; }
        public Properties sound(SoundType sound) { soundType = sound; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> light) { lightEmission = light; return this; }
        public Properties strength(float destroy, float resistance) { destroyTime = destroy; explosionResistance = resistance; return this; }
        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties speedFactor(float f) { speedFactor = f; return this; }
        public Properties jumpFactor(float f) { jumpFactor = f; return this; }
        public Properties noCollision() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties liquid() { liquid = true; return this; }
        public Properties air() { air = true; return this; }
        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }
        public Properties noLootTable() { noLootTable = true; return this; }
        public Properties pushReaction(PushReaction reaction) { pushReaction = reaction; return this; }
        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> test) { isValidSpawn = test; return this; }
        public Properties isRedstoneConductor(StatePredicate test) { isRedstoneConductor = test; return this; }
        public Properties isSuffocating(StatePredicate test) { isSuffocating = test; return this; }
        public Properties isViewBlocking(StatePredicate test) { isViewBlocking = test; return this; }
    }
}
