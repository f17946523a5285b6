/* Plain stand-in for Minecraft's AttributeInstance: only the members this mod calls; it keeps a base value and its modifiers and sums them. */
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final double baseValue;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Holder<Attribute> attribute) { this.attribute = attribute; this.baseValue = attribute.value().getDefaultValue(); }

    public Holder<Attribute> getAttribute() { return attribute; }
    public @Nullable AttributeModifier getModifier(Identifier id) { return modifiers.get(id); }
    public void addTransientModifier(AttributeModifier m) {
        if (modifiers.containsKey(m.id())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(m.id(), m);
    }
    public void addOrUpdateTransientModifier(AttributeModifier m) { modifiers.put(m.id(), m); }
    public boolean removeModifier(Identifier id) { return modifiers.remove(id) != null; }

    /**
     * Nothing is clamped here, while Minecraft bounds the result to the attribute's range.
     */
    public double getValue() {
        double v = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) v += m.amount();
        double total = v;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) total += v * m.amount();
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) total *= 1 + m.amount();
        return total;
    }
}
