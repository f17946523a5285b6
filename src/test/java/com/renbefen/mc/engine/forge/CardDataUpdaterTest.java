package com.renbefen.mc.engine.forge;

import com.renbefen.host.ModHost;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CardDataUpdaterTest {

    /** The state once a check has written it whole: a commit and a stamp other than 0 (a write truncates first). */
    static String state(Path res) throws InterruptedException, IOException {
        Path file = res.resolve(CardDataUpdater.STATE);
        String state = "";
        for (int i = 0; i < 400 && !state.matches("\\p{XDigit}{40} [1-9]\\d*"); i++) {
            Thread.sleep(25);
            state = Files.exists(file) ? Files.readString(file) : "";
        }
        return state;
    }

    @Test
    void theCheckLaysDownTheCodeHostsNewDataThenFindsItUpToDate() throws Exception {
        ModHost.get();
        Path res = Files.createTempDirectory("renbefen-forge-res");
        CardDataUpdater.startAsync(res);
        String commit = state(res).split(" ")[0];
        assertEquals(40, commit.length());
        List<Path> editions;
        try (var served = Files.list(Path.of("stubs/forge-res/editions"))) {
            editions = served.toList();
        }
        for (Path e : editions) assertEquals(Files.readString(e), Files.readString(res.resolve("editions/" + e.getFileName())));

        // Checked long ago, with the same data: nothing is fetched again, and the check is stamped.
        Path gone = res.resolve("editions/" + editions.getFirst().getFileName());
        Files.delete(gone);
        Files.writeString(res.resolve(CardDataUpdater.STATE), commit + " 0");
        CardDataUpdater.startAsync(res);
        assertEquals(commit, state(res).split(" ")[0]);
        assertFalse(Files.exists(gone));
    }
}
