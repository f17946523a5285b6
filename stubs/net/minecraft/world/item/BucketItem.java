/* Plain stand-in for Minecraft's BucketItem: only the members this mod calls; it keeps its fluid and empties it where a player uses it on a block. */
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Properties properties) { super(properties); this.content = content; }

    /** The fluid's block stands against the used face; an empty bucket is left unless the player has infinite materials. */
    @Override public InteractionResult useOn(UseOnContext context) {
        BlockPos at = context.getClickedPos().relative(context.getClickedFace());
        if (!context.getLevel().getBlockState(at).canBeReplaced()) return InteractionResult.FAIL;
        context.getLevel().setBlock(at, content.defaultFluidState().createLegacyBlock(), Block.UPDATE_ALL);
        if (!context.getPlayer().hasInfiniteMaterials())
            context.getPlayer().setItemSlot(context.getHand() == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, new ItemStack(Items.BUCKET));
        return InteractionResult.SUCCESS;
    }
}
