/* Plain stand-in for Minecraft's PathNavigation: only the members this mod calls; no paths are searched, it keeps the target it was sent to. */
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class PathNavigation {
    private @Nullable Vec3 target;

    public boolean moveTo(double x, double y, double z, double speed) { target = new Vec3(x, y, z); return true; }
    public boolean moveTo(Entity entity, double speed) { return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed); }
    public boolean isDone() { return target == null; }
    public void stop() { target = null; }
}
