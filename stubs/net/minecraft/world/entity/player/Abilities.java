/* Plain stand-in for Minecraft's Abilities: only the members this mod calls. */
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public boolean instabuild;
}
