/* Plain stand-in for Minecraft's ExperienceOrb: only the members this mod calls; it keeps its value, which a player who touches it takes. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private final int value;

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(EntityTypes.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    public int getValue() { return value; }
    /** A player who touches it takes its experience. */
    @Override public void playerTouch(net.minecraft.world.entity.player.Player player) {
        if (isRemoved() || level().isClientSide()) return;
        player.giveExperiencePoints(value);
        discard();
    }
}
