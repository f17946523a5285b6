/* Plain stand-in for Minecraft's ChatScreen: the mod only checks whether it is open. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    public ChatScreen() { super(Component.empty()); }
}
