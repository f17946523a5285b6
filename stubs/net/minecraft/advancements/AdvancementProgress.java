/* Plain stand-in for Minecraft's AdvancementProgress: only the members this mod calls. No criteria are tracked, so none is done. */
package net.minecraft.advancements;

public class AdvancementProgress {
    public boolean isDone() { return false; }
}
