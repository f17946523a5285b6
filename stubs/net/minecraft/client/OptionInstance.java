/* Plain stand-in for Minecraft's OptionInstance (one client setting): only the members this mod calls. */
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) { this.value = value; }

    public T get() { return value; }
}
