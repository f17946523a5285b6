/* Plain stand-in for Minecraft's Display entities: only the members this mod calls; a text display keeps its text and look. */
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    public enum BillboardConstraints { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private BillboardConstraints billboard = BillboardConstraints.FIXED;
    private Transformation transformation;
    private float viewRange = 1.0f;

    protected Display(EntityType<?> type, Level level) { super(type, level); }

    public void setBillboardConstraints(BillboardConstraints billboard) { this.billboard = billboard; }
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    public void setViewRange(float range) { viewRange = range; }

    public static class TextDisplay extends Display {
        private Component text = Component.empty();
        /**
         * Starts at zero here; Minecraft's text display starts with a faint translucent black
         * background instead.
         */
        private int backgroundColor;

        public TextDisplay(EntityType<?> type, Level level) { super(type, level); }

        public Component getText() { return text; }
        public void setText(Component text) { this.text = text; }
        public void setBackgroundColor(int color) { backgroundColor = color; }
    }
}
