/* Plain stand-in for NeoForge's IPayloadHandler: only the members this mod calls. */
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
