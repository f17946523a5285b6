/* Plain stand-in for Minecraft's EditBox (a one-line text field): only the members this mod calls. It keeps its text, limit, hint and responder; typing appends and Backspace deletes at the end. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private @Nullable Consumer<String> responder;
    private @Nullable Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (next.equals(value)) return;
        value = next;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setHint(Component hint) { this.hint = hint; }
    public boolean isVisible() { return visible; }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        boolean over = visible && event.button() == 0 && isMouseOver(event.x(), event.y());
        setFocused(over);
        return over;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!visible || !active || !isFocused() || !event.isAllowedChatCharacter()) return false;
        setValue(value + Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Backspace at the end of the text is handled here, while the real box keeps a cursor
        // and a selection and also handles Delete, the arrow keys, and copy and paste.
        if (!visible || !active || !isFocused() || event.key() != 259 || value.isEmpty()) return false;
        setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        return true;
    }
}
