/* Plain stand-in for Minecraft's RenderPipeline: the mod only hands one on by name. */
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
