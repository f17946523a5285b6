/* Plain stand-in for NeoForge's BreakBlockEvent: only the members this mod calls. */
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BreakBlockEvent extends BlockEvent implements ICancellableEvent {
    private final Player player;

    public BreakBlockEvent(Player player, BlockPos pos, BlockState state) {
        super(pos, state);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
