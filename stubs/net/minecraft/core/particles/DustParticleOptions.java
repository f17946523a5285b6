/* Plain stand-in for Minecraft's DustParticleOptions: only the members this mod calls. */
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    static final ParticleType<DustParticleOptions> DUST = new ParticleType<>();
    @Override public ParticleType<DustParticleOptions> getType() { return DUST; }
}
