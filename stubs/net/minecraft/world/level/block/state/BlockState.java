/* Plain stand-in for Minecraft's BlockState: only the members this mod calls. A state keeps its block and its property values; there is one state object per combination. */
package net.minecraft.world.level.block.state;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holds a block and its property values; setValue copies the map, changes one entry and asks the
 * block's state definition for the matching shared state, and the codec reads a block id then
 * applies each named value it can match, skipping unknown names.
 */
public class BlockState {
    /** The saved form: the block's id under "Name" and the property values by name under "Properties". */
    public static final Codec<BlockState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("Name").forGetter(s -> BuiltInRegistries.BLOCK.getKey(s.getBlock())),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(BlockState::valueNames)
    ).apply(i, BlockState::read));

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }
    /** A player's use of this block, as the host hands it on: with the held item, then with the empty hand. */
    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) { return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit); }
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit); }
    /** An entity inside this block, as the host reports it each tick. */
    public void entityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects) { block.entityInside(this, level, pos, entity, effects, true); }
    public boolean is(Block block) { return this.block == block; }
    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(block).is(tag); }
    public boolean isAir() { return block.properties.air; }
    /** Solid: a block that stops movement and is no liquid. */
    public boolean isSolid() { return !isAir() && block.hasCollision() && !block.properties.liquid; }
    public boolean canBeReplaced() { return block.properties.replaceable; }
    /** Its hardness: -1 where it can't be broken. */
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.properties.destroyTime; }
    public boolean requiresCorrectToolForDrops() { return block.properties.requiresCorrectToolForDrops; }
    /** The light it gives (0 to 15), and how much of the light passing through it it stops (15: all). */
    public int getLightEmission() { return block.properties.lightEmission.applyAsInt(this); }
    public int getLightDampening() { return block.getLightDampening(this); }
    public boolean hasBlockEntity() { return block instanceof EntityBlock; }
    public FluidState getFluidState() { return block.getFluidState(this); }
    /**
     * Only a full cube or nothing in this stub, chosen by whether the block collides; Minecraft
     * returns the block's own collision shape, which can be partial, as for a slab.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.hasCollision() ? Shapes.block() : Shapes.empty(); }
    /**
     * The face and position are ignored here and the answer is just isSolid(); Minecraft tests the
     * block's support shape against that face.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return isSolid(); }

    // Property values.
    public Collection<Property<?>> getProperties() { return block.getStateDefinition().getProperties(); }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) v;
    }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return block.getStateDefinition().state(next);
    }
    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        var all = property.getPossibleValues();
        return setValue(property, all.get((all.indexOf(getValue(property)) + 1) % all.size()));
    }

    private Map<String, String> valueNames() {
        Map<String, String> out = new LinkedHashMap<>();
        values.forEach((p, v) -> out.put(p.getName(), name(p, v)));
        return out;
    }
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.getName((T) v); }
    private static BlockState read(Identifier id, Map<String, String> names) {
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        BlockState state = (block == null ? Blocks.AIR : block).defaultBlockState();
        for (Map.Entry<String, String> e : names.entrySet()) {
            Property<?> p = state.getBlock().getStateDefinition().getProperty(e.getKey());
            if (p != null) state = withName(state, p, e.getValue());
        }
        return state;
    }
    private static <T extends Comparable<T>> BlockState withName(BlockState state, Property<T> p, String name) {
        return p.getValue(name).map(v -> state.setValue(p, v)).orElse(state);
    }

    @Override public String toString() { return block + (values.isEmpty() ? "" : valueNames().toString()); }
}
