/* Plain stand-in for Minecraft's MobEffect: only the members this mod calls. */
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final String descriptionId;

    protected MobEffect(MobEffectCategory category, String descriptionId) { this.category = category; this.descriptionId = descriptionId; }

    public MobEffectCategory getCategory() { return category; }
    public String getDescriptionId() { return descriptionId; }
}
