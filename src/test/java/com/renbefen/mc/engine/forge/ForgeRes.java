package com.renbefen.mc.engine.forge;

import com.renbefen.mc.core.deck.DeckValidator;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Forge's card data for the tests: the shipped res folder stubs/forge-res, copied to a temp dir with
 * what only the tests need (the small Test Set, a split card, a script without types) and booted
 * through -Drenbefen.forgeRes; and the boot state, which is one per JVM, set around a test and put
 * back after it.
 */
public final class ForgeRes {

    /** Test Set [TST]: twelve commons, three uncommons, a rare, a mythic and a basic land. */
    static final String EDITION = """
            [metadata]
            Code=TST
            Name=Test Set
            Date=2020-01-01
            [cards]
            """ + cards();

    private static String cards() {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= 12; i++) b.append(i).append(" C Common ").append(i).append('\n');
        for (int i = 1; i <= 3; i++) b.append(12 + i).append(" U Uncommon ").append(i).append('\n');
        return b.append("16 R Test Rare\n17 M Test Mythic\n18 L Mountain\n").toString();
    }

    private ForgeRes() {
    }

    /** Boots Forge on the test res folder before a test class, and puts the boot state back after it. */
    public static final class Booted implements BeforeAllCallback, AfterAllCallback {
        private ForgeRuntime.State before;

        @Override
        public void beforeAll(ExtensionContext context) throws IOException {
            before = load();
        }

        @Override
        public void afterAll(ExtensionContext context) {
            restore(before);
        }
    }

    /** Boots Forge on the test res folder; returns the state it was in, for {@link #restore}. */
    public static ForgeRuntime.State load() throws IOException {
        Path res = Files.createTempDirectory("renbefen-forge-res"), shipped = Path.of("stubs/forge-res");
        try (var files = Files.walk(shipped)) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                Files.createDirectories(res.resolve(shipped.relativize(f).toString()).getParent());
                Files.copy(f, res.resolve(shipped.relativize(f).toString()));
            }
        }
        Map<String, String> files = Map.of(
                "editions/TST.txt", EDITION,
                "cardsfolder/g/goblin_piker.txt", "Name:Goblin Piker\nManaCost:1 R\nTypes:Creature Goblin Warrior\nPT:2/1\n",
                "cardsfolder/f/fire_ice.txt", "Name:Fire\nManaCost:1 R\nTypes:Instant\n",
                "cardsfolder/b/broken_card.txt", "Name:Broken Card\nManaCost:G\n",
                "cardsfolder/t/test_rare.txt", "Name:Test Rare\nManaCost:2 R R\nTypes:Sorcery\n");
        for (var e : files.entrySet()) {
            Files.createDirectories(res.resolve(e.getKey()).getParent());
            Files.writeString(res.resolve(e.getKey()), e.getValue());
        }
        ForgeRuntime.State before = set(ForgeRuntime.State.NOT_STARTED);
        System.setProperty("renbefen.forgeRes", res.toString());
        try {
            if (ForgeRuntime.loadNow(res.resolve("cache")) != ForgeRuntime.State.READY) {
                throw new IllegalStateException(ForgeRuntime.error());
            }
        } finally {
            System.clearProperty("renbefen.forgeRes");
        }
        return before;
    }

    /** Puts the boot state back, and takes out the set catalog a boot installs. */
    public static void restore(ForgeRuntime.State before) {
        set(before);
        DeckValidator.catalog(null);
    }

    /** Sets the boot state once any boot under way has ended; returns the state before. */
    public static ForgeRuntime.State set(ForgeRuntime.State state) {
        try {
            for (int i = 0; i < 200 && ForgeRuntime.state() == ForgeRuntime.State.LOADING; i++) Thread.sleep(50);
            Field f = ForgeRuntime.class.getDeclaredField("state");
            f.setAccessible(true);
            ForgeRuntime.State before = ForgeRuntime.state();
            f.set(null, state);
            return before;
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
