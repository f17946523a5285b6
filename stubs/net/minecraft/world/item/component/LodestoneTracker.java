/* Plain stand-in for Minecraft's LodestoneTracker: only the members this mod calls. */
package net.minecraft.world.item.component;

import java.util.Optional;
import net.minecraft.core.GlobalPos;

public record LodestoneTracker(Optional<GlobalPos> target, boolean tracked) {
}
