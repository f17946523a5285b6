/* Plain stand-in for Minecraft's MobEffectInstance: only the members this mod calls; its duration counts down. */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/**
 * Its tick only counts the duration down; Minecraft's also applies the effect to the entity it is
 * on.
 */
public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private final int amplifier;
    private int duration;
    private final boolean ambient, visible, showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true, true); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.visible = visible; this.showIcon = showIcon;
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public boolean isAmbient() { return ambient; }
    public boolean isVisible() { return visible; }
    public boolean isInfiniteDuration() { return duration == -1; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    /** One tick of it passes; false once it has ended. */
    public boolean tick() { return isInfiniteDuration() || --duration > 0; }
}
