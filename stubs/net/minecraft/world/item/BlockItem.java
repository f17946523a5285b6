/* Plain stand-in for Minecraft's BlockItem: only the members this mod and the other stand-ins call; it keeps its block and places it where a player uses it on a block. */
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) { super(properties); this.block = block; }

    public Block getBlock() { return block; }
    /** Named as its block is. */
    @Override public String getDescriptionId() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        return id == null ? super.getDescriptionId() : "block." + id.getNamespace() + "." + id.getPath();
    }

    /** Places the block against the used face (in the used block itself when that can be replaced), where no one stands; one is used up unless the player has infinite materials. */
    @Override public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos at = level.getBlockState(context.getClickedPos()).canBeReplaced() ? context.getClickedPos() : context.getClickedPos().relative(context.getClickedFace());
        if (!level.getBlockState(at).canBeReplaced() || !level.getEntitiesOfClass(LivingEntity.class, new AABB(at)).isEmpty()) return InteractionResult.FAIL;
        level.setBlock(at, block.defaultBlockState(), Block.UPDATE_ALL);
        if (!context.getPlayer().hasInfiniteMaterials()) context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
