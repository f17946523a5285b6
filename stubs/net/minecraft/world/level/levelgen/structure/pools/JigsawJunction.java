/* Plain stand-in for Minecraft's JigsawJunction: only the members this mod calls (it hands junctions from piece to piece). */
package net.minecraft.world.level.levelgen.structure.pools;

public class JigsawJunction {
}
