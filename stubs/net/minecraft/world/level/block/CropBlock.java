/* Plain stand-in for Minecraft's CropBlock: only the members this mod calls. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class CropBlock extends Block {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 7);
    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }

    /**
     * Fixed at AGE and 7; Minecraft's version asks overridable age methods.
     */
    public boolean isMaxAge(BlockState state) { return state.getValue(AGE) >= 7; }
}
