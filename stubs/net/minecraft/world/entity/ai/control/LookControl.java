/* Plain stand-in for Minecraft's LookControl: only the members this mod calls; it keeps the point it was told to look at. */
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class LookControl {
    private @Nullable Vec3 wanted;

    public void setLookAt(double x, double y, double z, float yMax, float xMax) { wanted = new Vec3(x, y, z); }
    public void setLookAt(Entity entity, float yMax, float xMax) { setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMax, xMax); }
}
