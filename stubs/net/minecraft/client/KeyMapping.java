/* Plain stand-in for Minecraft's KeyMapping: only the members this mod calls. It keeps its name, key, context and category, and counts the presses of its key until they are consumed. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;
    private final KeyConflictContext context;
    private final InputConstants.Type type;
    private final int key;
    private final Category category;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this(name, KeyConflictContext.UNIVERSAL, type, key, category);
    }

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.context = context;
        this.type = type;
        this.key = key;
        this.category = category;
    }

    public boolean matches(KeyEvent event) { return type == InputConstants.Type.KEYSYM && event.key() == key; }

    /** A press of its key while no screen is open, kept until the game consumes it. */
    public void click() { clicks++; }

    /** Takes one waiting press, if any. */
    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public Component getTranslatedKeyMessage() { return Component.literal(Character.toString(key)); }

    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }
}
