/* Plain stand-in for Minecraft's VineBlock: only the members this mod calls. */
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Only declares the up and four side face properties, without the spreading, support check or
 * shapes of Minecraft's vine.
 */
public class VineBlock extends Block {
    private static final Map<Direction, BooleanProperty> FACES = Map.of(
            Direction.UP, BooleanProperty.create("up"), Direction.NORTH, BooleanProperty.create("north"),
            Direction.EAST, BooleanProperty.create("east"), Direction.SOUTH, BooleanProperty.create("south"),
            Direction.WEST, BooleanProperty.create("west"));

    public VineBlock(BlockBehaviour.Properties properties) { super(properties); }

    public static BooleanProperty getPropertyForFace(Direction face) { return FACES.get(face); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        for (Direction d : new Direction[] {Direction.UP, Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) builder.add(FACES.get(d));
    }
}
