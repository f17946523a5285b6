/* Plain stand-in for NeoForge's IModBusEvent marker: tells the host which events go on the mod bus. */
package net.neoforged.fml.event;

public interface IModBusEvent {
}
