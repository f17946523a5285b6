/* Plain stand-in for Minecraft's MobEffects: only the effects this mod calls, each registered under its name. */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class MobEffects {
    /**
     * These effects carry no colour and no attribute modifiers here, so Speed or Health Boost
     * change no attribute as they do in Minecraft.
     */
    public static final Holder<MobEffect> ABSORPTION = of("absorption", MobEffectCategory.BENEFICIAL), DARKNESS = of("darkness", MobEffectCategory.HARMFUL),
            DOLPHINS_GRACE = of("dolphins_grace", MobEffectCategory.BENEFICIAL), FIRE_RESISTANCE = of("fire_resistance", MobEffectCategory.BENEFICIAL),
            GLOWING = of("glowing", MobEffectCategory.NEUTRAL), HASTE = of("haste", MobEffectCategory.BENEFICIAL), HEALTH_BOOST = of("health_boost", MobEffectCategory.BENEFICIAL),
            HUNGER = of("hunger", MobEffectCategory.HARMFUL), INSTANT_HEALTH = of("instant_health", MobEffectCategory.BENEFICIAL), JUMP_BOOST = of("jump_boost", MobEffectCategory.BENEFICIAL),
            LEVITATION = of("levitation", MobEffectCategory.HARMFUL), LUCK = of("luck", MobEffectCategory.BENEFICIAL), NAUSEA = of("nausea", MobEffectCategory.HARMFUL),
            NIGHT_VISION = of("night_vision", MobEffectCategory.BENEFICIAL), POISON = of("poison", MobEffectCategory.HARMFUL), REGENERATION = of("regeneration", MobEffectCategory.BENEFICIAL),
            RESISTANCE = of("resistance", MobEffectCategory.BENEFICIAL), SLOWNESS = of("slowness", MobEffectCategory.HARMFUL), SLOW_FALLING = of("slow_falling", MobEffectCategory.BENEFICIAL),
            SPEED = of("speed", MobEffectCategory.BENEFICIAL), STRENGTH = of("strength", MobEffectCategory.BENEFICIAL), WATER_BREATHING = of("water_breathing", MobEffectCategory.BENEFICIAL),
            WITHER = of("wither", MobEffectCategory.HARMFUL);

    private static Holder<MobEffect> of(String name, MobEffectCategory category) {
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(Registry.register(BuiltInRegistries.MOB_EFFECT, Identifier.withDefaultNamespace(name), new MobEffect(category, "effect.minecraft." + name)));
    }
}
