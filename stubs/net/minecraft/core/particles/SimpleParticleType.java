/* Plain stand-in for Minecraft's SimpleParticleType (a particle type that is its own options): only the members this mod calls. */
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    @Override public SimpleParticleType getType() { return this; }
}
