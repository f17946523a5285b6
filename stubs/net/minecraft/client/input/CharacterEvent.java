/* Plain stand-in for Minecraft's CharacterEvent (a typed character handed to screens): only the members this mod calls. */
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    /** Printable characters may be typed into chat and text boxes; control characters may not. */
    public boolean isAllowedChatCharacter() { return codepoint >= ' ' && codepoint != 127 && Character.isValidCodePoint(codepoint); }
}
