/* Plain stand-in for Minecraft's BossEvent: only the members this mod calls. */
package net.minecraft.world;

import net.minecraft.network.chat.Component;

/** A boss bar: its name, how full it is, its colour and its look. */
public abstract class BossEvent {
    public enum BossBarColor { GREEN, RED, PURPLE, BLUE, WHITE }

    public enum BossBarOverlay { PROGRESS }

    protected Component name;
    protected float progress = 1f;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public Component getName() { return name; }
    public void setName(Component name) { this.name = name; }
    public float getProgress() { return progress; }
    public void setProgress(float progress) { this.progress = progress; }
    public BossBarColor getColor() { return color; }
}
