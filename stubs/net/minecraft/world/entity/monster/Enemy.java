/* Plain stand-in for Minecraft's Enemy (the marker of hostile mobs): only the members this mod calls. */
package net.minecraft.world.entity.monster;

public interface Enemy {
}
