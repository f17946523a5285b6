/* Plain stand-in for Minecraft's RegistryFriendlyByteBuf: only the members this mod calls; a netty buffer with the mod's VarInt and string calls. */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;

public class RegistryFriendlyByteBuf extends WrappedByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) { super(source); }

    public int readVarInt() { return ByteBufCodecs.VAR_INT.decode(this); }
    public RegistryFriendlyByteBuf writeVarInt(int value) { ByteBufCodecs.VAR_INT.encode(this, value); return this; }
    public String readUtf() { return ByteBufCodecs.STRING_UTF8.decode(this); }
    public RegistryFriendlyByteBuf writeUtf(String value) { ByteBufCodecs.STRING_UTF8.encode(this, value); return this; }
}
