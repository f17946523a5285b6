/* Plain stand-in for Minecraft's ParticleTypes: only the members this mod calls. */
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}
    /**
     * Each type here is a bare, unregistered object with no codec; Minecraft registers every
     * particle type and gives it codecs to read and send its options.
     */
    public static final SimpleParticleType ANGRY_VILLAGER = new SimpleParticleType();
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType();
    public static final SimpleParticleType CLOUD = new SimpleParticleType();
    public static final SimpleParticleType CRIT = new SimpleParticleType();
    public static final SimpleParticleType DAMAGE_INDICATOR = new SimpleParticleType();
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType();
    public static final SimpleParticleType ENCHANT = new SimpleParticleType();
    public static final SimpleParticleType ENCHANTED_HIT = new SimpleParticleType();
    public static final SimpleParticleType END_ROD = new SimpleParticleType();
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType();
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType();
    public static final SimpleParticleType FIREWORK = new SimpleParticleType();
    public static final SimpleParticleType FLAME = new SimpleParticleType();
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType();
    public static final SimpleParticleType HEART = new SimpleParticleType();
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType();
    public static final SimpleParticleType LAVA = new SimpleParticleType();
    public static final SimpleParticleType POOF = new SimpleParticleType();
    public static final SimpleParticleType PORTAL = new SimpleParticleType();
    public static final SimpleParticleType SMOKE = new SimpleParticleType();
    public static final SimpleParticleType SOUL = new SimpleParticleType();
    public static final SimpleParticleType SPORE_BLOSSOM_AIR = new SimpleParticleType();
    public static final SimpleParticleType WAX_ON = new SimpleParticleType();
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>();
    public static final ParticleType<BlockParticleOption> FALLING_DUST = new ParticleType<>();
    public static final ParticleType<ItemParticleOption> ITEM = new ParticleType<>();
}
