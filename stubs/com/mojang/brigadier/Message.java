/* Small working replacement for brigadier's Message, written from this mod's calls: the text of a command reply or error. */
package com.mojang.brigadier;

public interface Message {
    String getString();
}
