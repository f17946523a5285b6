/* Plain stand-in for Minecraft's ParticleOptions: only the members this mod calls. */
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
