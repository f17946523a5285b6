/* Plain stand-in for Minecraft's ParticleEngine: only the members this mod calls. No particle is drawn here, so none is made. */
package net.minecraft.client.particle;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.particles.ParticleOptions;
import org.jspecify.annotations.Nullable;

public class ParticleEngine {
    public final Map<String, ParticleGroup<?>> particles = new HashMap<>();

    public @Nullable Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        return null;
    }
}
