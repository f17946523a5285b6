/* Plain stand-in for Minecraft's FallingBlockEntity: only the members this mod calls; the block leaves its place and becomes this entity, which moves as gravity pulls it and lands as the block again on the first block that is not air or replaceable. */
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class FallingBlockEntity extends Entity {
    private final BlockState blockState;

    private FallingBlockEntity(Level level, BlockState state) { super(EntityTypes.FALLING_BLOCK, level); blockState = state; }

    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity e = new FallingBlockEntity(level, state);
        e.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(e);
        return e;
    }

    public BlockState getBlockState() { return blockState; }

    /** A tick's move: gravity and drag; on meeting the ground on its way down, the block is set where it came to rest (lost if that place is taken). */
    @Override public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement().add(0, -0.04, 0);
        double x = getX() + v.x, y = getY() + v.y, z = getZ() + v.z;
        for (int by = (int) Math.floor(getY()); v.y < 0 && by >= Math.floor(y); by--) {
            BlockPos rest = BlockPos.containing(x, by + 1, z);
            if (level().getBlockState(rest.below()).canBeReplaced()) continue;
            if (level().getBlockState(rest).canBeReplaced()) level().setBlock(rest, blockState, 3);
            discard();
            return;
        }
        if (y < level().getMinY()) discard();
        setPos(x, y, z);
        setDeltaMovement(v.scale(0.98));
    }
}
