/* Plain stand-in for Minecraft's PotionContents: only the members this mod calls; it keeps its potion and extra effects. */
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;

public record PotionContents(Optional<Holder<Potion>> potion, List<MobEffectInstance> customEffects) {
    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>(potion.map(p -> p.value().effects()).orElse(List.of()));
        all.addAll(customEffects);
        return all;
    }
}
