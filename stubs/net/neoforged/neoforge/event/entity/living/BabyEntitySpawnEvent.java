/* Plain stand-in for NeoForge's BabyEntitySpawnEvent: only the members this mod calls. */
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public class BabyEntitySpawnEvent extends Event {
    private final Mob parentA;
    private final Player causedByPlayer;
    private final Mob child;

    /** causedByPlayer and child may be null. */
    public BabyEntitySpawnEvent(Mob parentA, Player causedByPlayer, Mob child) {
        this.parentA = parentA;
        this.causedByPlayer = causedByPlayer;
        this.child = child;
    }

    public Mob getParentA() {
        return parentA;
    }

    public Player getCausedByPlayer() {
        return causedByPlayer;
    }

    public Mob getChild() {
        return child;
    }
}
