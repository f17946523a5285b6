/* Plain stand-in for Minecraft's WeatheringCopperCollection: only the members this mod calls. A copper block's stages, plain and waxed. */
package net.minecraft.world.level.block;

public record WeatheringCopperCollection(ByState<Block> weathering, ByState<Block> waxed) {
    public record ByState<T>(T unaffected, T oxidized) {}
}
