/* Plain stand-in for Minecraft's LeavesBlock: only the members this mod calls. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class LeavesBlock extends Block {
    public static final BooleanProperty PERSISTENT = BooleanProperty.create("persistent");
    public LeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Only persistent is added; Minecraft's leaves also carry distance and waterlogged.
     */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(PERSISTENT); }
}
