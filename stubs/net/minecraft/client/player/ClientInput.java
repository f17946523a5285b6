/* Plain stand-in for Minecraft's ClientInput (the player's movement keys): only the members this mod calls; it writes moveVector directly. */
package net.minecraft.client.player;

import net.minecraft.world.phys.Vec2;

public class ClientInput {
    public Vec2 moveVector = new Vec2(0, 0);

    public Vec2 getMoveVector() { return moveVector; }
}
