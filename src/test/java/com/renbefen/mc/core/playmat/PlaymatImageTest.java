/*
 * Pins down how playmat image keys are made and checked. An https link becomes a "url:" key, but a
 * file link or a host with a space yields nothing. Server file names must be single plain names
 * with a picture extension checked without regard to case.
 */
package com.renbefen.mc.core.playmat;

import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class PlaymatImageTest {

    @Test
    void keysNameServerFilesAndWebLinks() {
        assertEquals(Optional.of("url:https://example.org/mat.png"), PlaymatImage.link("https://example.org/mat.png"));
        assertTrue(PlaymatImage.link("file:///etc/passwd").isEmpty());
        assertTrue(PlaymatImage.link("https://exa mple.org/x").isEmpty());
        assertTrue(PlaymatImage.fileName("My Mat (2).PNG"));
        assertFalse(PlaymatImage.fileName("../secret.png"));
        assertFalse(PlaymatImage.fileName("dir/mat.png"));
        assertFalse(PlaymatImage.fileName(".hidden"));
        assertTrue(PlaymatImage.picture("mat.JPG"));
        assertFalse(PlaymatImage.picture("mat.txt"));
        // shown strips the "srv:" prefix but leaves a card reference such as "neo/12" as it is,
        // and isImage is true only for the prefixed forms.
        assertEquals("mat.png", PlaymatImage.shown("srv:mat.png"));
        assertEquals("neo/12", PlaymatImage.shown("neo/12"));
        assertTrue(PlaymatImage.isImage("url:https://x.org/a.png"));
        assertFalse(PlaymatImage.isImage("neo/12"));
    }
}
