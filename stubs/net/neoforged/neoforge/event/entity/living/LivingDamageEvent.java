/* Plain stand-in for NeoForge's LivingDamageEvent: only the members this mod calls. */
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() {
        return source;
    }

    /** After the damage was dealt: the amount first dealt, what was inflicted after reductions, and what of it came off health. */
    public static class Post extends LivingDamageEvent {
        private final float originalDamage;
        private final float inflictedDamage;
        private final float healthDamage;

        public Post(LivingEntity entity, DamageSource source, float originalDamage, float inflictedDamage, float healthDamage) {
            super(entity, source);
            this.originalDamage = originalDamage;
            this.inflictedDamage = inflictedDamage;
            this.healthDamage = healthDamage;
        }

        public float getOriginalDamage() {
            return originalDamage;
        }

        public float getInflictedDamage() {
            return inflictedDamage;
        }

        public float getHealthDamage() {
            return healthDamage;
        }
    }
}
