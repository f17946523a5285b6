/* Plain stand-in for Minecraft's StructureTemplate: only the members this mod calls; it keeps the tag it loads and its size, and places its blocks (turned, through the processors, inside the settings' box) with their data in their block entities, then its entities. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.ValueInput;

public class StructureTemplate {
    private static final String[] KEYS = {"size", "palette", "palettes", "blocks", "entities", "DataVersion"};

    private final CompoundTag kept = new CompoundTag();
    private Vec3i size = BlockPos.ZERO;

    /**
     * Only these keys are copied as tags and the rest are dropped, where Minecraft parses the
     * palettes, blocks and entities into its own lists.
     */
    public void load(Registry<Block> blocks, CompoundTag tag) {
        for (String key : KEYS) {
            Tag value = tag.get(key);
            if (value != null) kept.put(key, value);
        }
        ListTag s = tag.getListOrEmpty("size");
        size = new BlockPos(s.getIntOr(0, 0), s.getIntOr(1, 0), s.getIntOr(2, 0));
    }

    public CompoundTag save(CompoundTag tag) {
        for (String key : KEYS) {
            Tag value = kept.get(key);
            if (value != null) tag.put(key, value);
        }
        return tag;
    }

    public Vec3i getSize() {
        return size;
    }

    public Vec3i getSize(Rotation rotation) {
        return quarterTurns(rotation) % 2 == 0 ? size : new BlockPos(size.getZ(), size.getY(), size.getX());
    }

    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos pos) {
        BlockPos a = transform(BlockPos.ZERO, Mirror.NONE, settings.getRotation(), settings.getRotationPivot());
        BlockPos b = transform(new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1), Mirror.NONE,
                settings.getRotation(), settings.getRotationPivot());
        return new BoundingBox(pos.getX() + Math.min(a.getX(), b.getX()), pos.getY() + Math.min(a.getY(), b.getY()),
                pos.getZ() + Math.min(a.getZ(), b.getZ()), pos.getX() + Math.max(a.getX(), b.getX()),
                pos.getY() + Math.max(a.getY(), b.getY()), pos.getZ() + Math.max(a.getZ(), b.getZ()));
    }

    /** The origin to place from so that the turned template's low corner lands on {@code pos}. */
    public BlockPos getZeroPositionWithTransform(BlockPos pos, Mirror mirror, Rotation rotation) {
        BoundingBox box = getBoundingBox(new StructurePlaceSettings().setRotation(rotation), BlockPos.ZERO);
        return new BlockPos(pos.getX() - box.minX(), pos.getY(), pos.getZ() - box.minZ());
    }

    public boolean placeInWorld(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        ListTag palettes = kept.getListOrEmpty("palettes");
        // The palette is drawn from the random passed in, where Minecraft draws it from the
        // settings' random for the position.
        ListTag palette = palettes.isEmpty() ? kept.getListOrEmpty("palette") : palettes.getListOrEmpty(random.nextInt(palettes.size()));
        ListTag blocks = kept.getListOrEmpty("blocks");
        // A template with entities but no blocks places nothing here; Minecraft still places its
        // entities.
        if (blocks.isEmpty()) return false;
        BlockState[] states = new BlockState[palette.size()];
        for (int i = 0; i < states.length; i++) states[i] = NbtUtils.readBlockState(BuiltInRegistries.BLOCK, palette.getCompoundOrEmpty(i));
        BoundingBox box = settings.getBoundingBox();
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompoundOrEmpty(i);
            ListTag at = block.getListOrEmpty("pos");
            BlockPos local = new BlockPos(at.getIntOr(0, 0), at.getIntOr(1, 0), at.getIntOr(2, 0));
            BlockPos world = transform(local, Mirror.NONE, settings.getRotation(), settings.getRotationPivot()).offset(pos);
            int state = block.getIntOr("state", 0);
            if (state < 0 || state >= states.length || box != null && !box.isInside(world)) continue;
            StructureBlockInfo original = new StructureBlockInfo(local, states[state], block.getCompound("nbt").orElse(null));
            StructureBlockInfo info = new StructureBlockInfo(world, original.state(), original.nbt());
            for (StructureProcessor processor : settings.getProcessors()) {
                if (info == null) break;
                info = processor.process(level, pos, pivot, original, info, settings, this);
            }
            if (info == null || info.state().is(Blocks.STRUCTURE_VOID)) continue;
            level.setBlock(info.pos(), info.state(), flags);
            // The block's data (a chest's loot table) goes into its block entity.
            if (info.nbt() != null && level.getBlockEntity(info.pos()) instanceof BlockEntity be) {
                Map<String, Object> values = new HashMap<>();
                for (String key : info.nbt().keySet()) {
                    Tag value = info.nbt().get(key);
                    values.put(key, value instanceof StringTag t ? t.value() : value instanceof NumericTag n ? n.value() : value);
                }
                be.loadWithComponents(new ValueInput(values));
            }
        }
        // The entities, each made by its type at its block, turned with the blocks, where the box holds it.
        for (Tag t : settings.isIgnoreEntities() ? new ListTag() : kept.getListOrEmpty("entities")) {
            ListTag at = ((CompoundTag) t).getListOrEmpty("blockPos");
            BlockPos world = transform(new BlockPos(at.getIntOr(0, 0), at.getIntOr(1, 0), at.getIntOr(2, 0)), Mirror.NONE, settings.getRotation(), settings.getRotationPivot()).offset(pos);
            Identifier id = Identifier.tryParse(((CompoundTag) t).getCompoundOrEmpty("nbt").getStringOr("id", ""));
            // Only the entity's id is used here, so the rest of its data, its exact position and
            // its facing are lost; Minecraft loads the whole entity tag and turns it with the
            // template.
            Entity entity = id == null || box != null && !box.isInside(world) ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                    .map(type -> type.create(level.getLevel(), EntitySpawnReason.STRUCTURE)).orElse(null);
            if (entity == null) continue;
            entity.snapTo(world.getX() + 0.5, world.getY(), world.getZ() + 0.5, 0, 0);
            level.addFreshEntityWithPassengers(entity);
        }
        return true;
    }

    /** Turns {@code pos} clockwise (seen from above) about {@code pivot}, a quarter turn per step of {@code rotation}. */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        // The mirror argument is ignored here, where Minecraft mirrors the position before turning
        // it.
        int dx = pos.getX() - pivot.getX();
        int dz = pos.getZ() - pivot.getZ();
        for (int i = quarterTurns(rotation); i > 0; i--) {
            int t = dx;
            dx = -dz;
            dz = t;
        }
        return new BlockPos(pivot.getX() + dx, pos.getY(), pivot.getZ() + dz);
    }

    private static int quarterTurns(Rotation rotation) {
        return switch (rotation.name()) {
            case "CLOCKWISE_90" -> 1;
            case "CLOCKWISE_180" -> 2;
            case "COUNTERCLOCKWISE_90" -> 3;
            default -> 0;
        };
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }
}
