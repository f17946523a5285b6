/* Plain stand-in for NeoForge's DeferredHolder: only the members this mod calls. */
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

/** Names an entry of a DeferredRegister; get() answers once the register event has built it. */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final Identifier id;
    private T value;

    protected DeferredHolder(Identifier id) {
        this.id = id;
    }

    public Identifier getId() {
        return id;
    }

    void bind(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        if (value == null) throw new IllegalStateException("Registry entry not yet registered: " + id);
        return value;
    }
}
