/* Plain stand-in for Minecraft's ComponentSerialization: only the members this mod calls (keeps the text, not the style). */
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;

public final class ComponentSerialization {
    private ComponentSerialization() {}
    public static final Codec<Component> CODEC = Codec.STRING.xmap(Component::literal, Component::getString);
}
