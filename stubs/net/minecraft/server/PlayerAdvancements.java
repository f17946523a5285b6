/* Plain stand-in for Minecraft's PlayerAdvancements: only the members this mod calls. */
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

public class PlayerAdvancements {
    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) { return new AdvancementProgress(); }
}
