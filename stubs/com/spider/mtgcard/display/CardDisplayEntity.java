/* Small working replacement for the mtgcard mod's CardDisplayEntity, written from this mod's calls: a card lying on a block face, keeping its stack, rotation and yaw. */
package com.spider.mtgcard.display;

import com.spider.mtgcard.ModEntities;
import java.util.OptionalDouble;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class CardDisplayEntity extends Entity {
    private BlockPos support = BlockPos.ZERO;
    private Direction face = Direction.UP;
    private ItemStack stack = ItemStack.EMPTY;
    private int flatYawStep;
    private int rotStep;

    public CardDisplayEntity(EntityType<? extends CardDisplayEntity> type, Level level) { super(type, level); }

    /** A card on {@code face} of {@code support}, at local position (x, y, z) inside the support block. */
    public CardDisplayEntity(Level level, BlockPos support, Direction face, double surfaceOffset, double x, double y, double z) {
        this(ModEntities.CARD_DISPLAY, level);
        this.support = support.immutable();
        this.face = face;
        setPos(support.getX() + x, support.getY() + y, support.getZ() + z);
    }

    /**
     * The height of a horizontal face of the support block above the block's bottom: 1 for its top, 0 for its bottom.
     * Empty when the face is not horizontal or there is no block to rest on.
     */
    public static OptionalDouble findHorizontalSurfaceOffset(Level level, BlockPos support, Direction face, Vec3 hit) {
        if (face.getAxis() != Direction.Axis.Y || level.getBlockState(support).isAir()) return OptionalDouble.empty();
        return OptionalDouble.of(face == Direction.UP ? 1.0 : 0.0);
    }

    public ItemStack getStack() { return stack; }
    public void setStack(ItemStack stack) { this.stack = stack == null ? ItemStack.EMPTY : stack; }
    public void setFlatYawStep(int step) { flatYawStep = step; }
    public void setRotStep(int step) { rotStep = step; }
    public int getAttachmentCount() { return CardDisplayAttachmentData.readAttachments(stack).size(); }
    public Direction getFace() { return face; }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        stack = in.read("stack", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        flatYawStep = in.getIntOr("yaw", 0);
        rotStep = in.getIntOr("rot", 0);
        face = in.read("face", Direction.CODEC).orElse(Direction.UP);
        support = BlockPos.of(in.getLongOr("support", 0L));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        if (!stack.isEmpty()) out.store("stack", ItemStack.CODEC, stack);
        out.putInt("yaw", flatYawStep);
        out.putInt("rot", rotStep);
        out.store("face", Direction.CODEC, face);
        out.putLong("support", support.asLong());
    }
}
