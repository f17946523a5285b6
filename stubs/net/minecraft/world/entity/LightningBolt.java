/* Plain stand-in for Minecraft's LightningBolt: only the members this mod calls; it is gone after a few ticks. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }

    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }
    /** A bolt strikes for a few ticks, then is gone. */
    @Override public void tick() { super.tick(); if (tickCount > 2) discard(); }
}
