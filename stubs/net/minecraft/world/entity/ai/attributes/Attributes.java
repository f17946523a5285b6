/* Plain stand-in for Minecraft's Attributes: only the attributes this mod calls. */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    /**
     * Attack damage defaults to 1 in this stub, unlike Minecraft, where its default is 2.
     */
    public static final Holder<Attribute> ATTACK_DAMAGE = of(1), ATTACK_SPEED = of(4), BLOCK_INTERACTION_RANGE = of(4.5),
            CAMERA_DISTANCE = of(4), ENTITY_INTERACTION_RANGE = of(3), FOLLOW_RANGE = of(32), GRAVITY = of(0.08),
            JUMP_STRENGTH = of(0.42), MAX_HEALTH = of(20), MOVEMENT_SPEED = of(0.7), SAFE_FALL_DISTANCE = of(3), SCALE = of(1),
            STEP_HEIGHT = of(0.6);

    private static Holder<Attribute> of(double defaultValue) { return Holder.direct(new Attribute(defaultValue)); }
}
