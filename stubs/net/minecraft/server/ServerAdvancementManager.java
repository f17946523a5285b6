/* Plain stand-in for Minecraft's ServerAdvancementManager: only the members this mod calls. No advancements are loaded here. */
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    public AdvancementHolder get(Identifier id) { return null; }
}
