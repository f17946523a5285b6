/* Plain stand-in for Minecraft's ServerTickRateManager: only the members this mod calls. */
package net.minecraft.server;

public class ServerTickRateManager {
    private long sprintTicks;

    public boolean requestGameToSprint(int ticks) { boolean was = sprintTicks > 0; sprintTicks = ticks; return was; }
    public boolean stopSprinting() { boolean was = sprintTicks > 0; sprintTicks = 0; return was; }
}
