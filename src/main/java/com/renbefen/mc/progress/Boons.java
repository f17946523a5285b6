/*
 * Keeps the player's effects in step with the boons they hold. The wanted set comes from
 * SparkEvents and the Kinship blessing, and each candidate effect is then added or removed.
 */
package com.renbefen.mc.progress;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/** Keeps a player's Kinship blessing and Spark boons applied as infinite ambient effects, and removes
 *  those they no longer have. */
final class Boons {
    private Boons() {
    }

    /** Every boon this mechanic can ever carry — the candidate set we settle against. */
    private static final Set<Holder<MobEffect>> ALL = new LinkedHashSet<>();

    static {
        ALL.addAll(Kinship.BLESSINGS.values());
        ALL.addAll(SparkEvents.BOONS);
    }

    /** Brings the player's boon effects into line with the boons they currently have. */
    static void settle(ServerPlayer p) {
        Set<Holder<MobEffect>> want = new HashSet<>(SparkEvents.boons(p));
        Kinship.blessing(p).ifPresent(want::add);
        for (Holder<MobEffect> effect : ALL) {
            MobEffectInstance has = p.getEffect(effect);
            // Ours = infinite and ambient.
            boolean ours = has != null && has.isInfiniteDuration() && has.isAmbient();
            if (want.contains(effect)) {
                // Duration -1 marks an infinite effect. The instance uses amplifier 0, is ambient,
                // hides particles and shows its icon.
                if (!ours) p.addEffect(new MobEffectInstance(effect, -1, 0, true, false, true));
            } else if (ours) {
                p.removeEffect(effect);
            }
        }
    }
}
