/* Plain stand-in for NeoForge's BonemealEvent: only the members this mod calls. */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;

public class BonemealEvent extends Event {
    private final Player player;
    private final BlockPos pos;
    private final BlockState state;
    private final boolean validTarget;

    /** player may be null (a dispenser). */
    public BonemealEvent(Player player, BlockPos pos, BlockState state, boolean validTarget) {
        this.player = player;
        this.pos = pos;
        this.state = state;
        this.validTarget = validTarget;
    }

    public Player getPlayer() {
        return player;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    public boolean isValidBonemealTarget() {
        return validTarget;
    }
}
