/* Plain stand-in for Minecraft's Potion: only the members this mod calls; it keeps its effects. */
package net.minecraft.world.item.alchemy;

import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

public record Potion(List<MobEffectInstance> effects) {
}
