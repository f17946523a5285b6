/* Plain stand-in for Minecraft's PathNavigation: only the members this mod calls; no paths are searched: the mob walks straight toward the target it was sent to, on the ground's surface. */
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class PathNavigation {
    private final Mob mob;
    private @Nullable Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(double x, double y, double z, double speed) { target = new Vec3(x, y, z); this.speed = speed; return true; }
    public boolean moveTo(Entity entity, double speed) { return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed); }
    public boolean isDone() { return target == null; }
    public void stop() { target = null; }

    /** One tick's walk: a quarter block times the speed toward the target, standing on the ground where there is some; done on arrival. */
    public void tick() {
        if (target == null) return;
        double dx = target.x - mob.getX(), dz = target.z - mob.getZ(), d = Math.sqrt(dx * dx + dz * dz);
        double step = Math.min(d, 0.25 * speed), x = d == 0 ? target.x : mob.getX() + dx / d * step, z = d == 0 ? target.z : mob.getZ() + dz / d * step;
        int ground = mob.level().getHeight(Heightmap.Types.OCEAN_FLOOR, (int) Math.floor(x), (int) Math.floor(z));
        mob.setPos(x, ground > mob.level().getMinY() ? ground : mob.getY(), z);
        if (step >= d) target = null;
    }
}
