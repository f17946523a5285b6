/* Plain stand-in for Minecraft's ParticleGroup (the live particles of one kind): the mod reads its particles directly. */
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

public class ParticleGroup<P extends Particle> {
    public final List<P> particles = new ArrayList<>();
}
