/* Plain stand-in for Minecraft's BeehiveBlock: only the members this mod calls. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class BeehiveBlock extends Block {
    public static final IntegerProperty HONEY_LEVEL = IntegerProperty.create("honey_level", 0, 5);
    public BeehiveBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Only honey_level here; Minecraft's beehive also has a facing property.
     */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(HONEY_LEVEL); }
}
