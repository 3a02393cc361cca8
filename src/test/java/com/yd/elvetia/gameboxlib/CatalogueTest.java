/*
 * Checks the manager's catalogue calls against the test server: before init they refuse to run,
 * and after init listing and lookups by gid and by package give the same games on both APIs.
 */
package com.yd.elvetia.gameboxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

public class CatalogueTest extends ServerTestBase {

    @Test
    public void callsBeforeInitThrow() {
        // Before init, queryGameList throws an IllegalStateException whose message says the SDK is
        // not initialized, while getSdkVersion still answers.
        try {
            manager.queryGameList(0, 10);
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("SDK not initialized"));
        }
        assertEquals("1.6.2", manager.getSdkVersion());
    }

    @Test
    public void listsAndFindsGamesOnBothApis() {
        // Each pass inits the manager again on one API, so the same three test games must come
        // back from the new and the old endpoints.
        for (boolean newApi : new boolean[]{true, false}) {
            init(newApi);
            List<GameInfo> games = manager.queryGameList(0, 10);
            assertEquals(3, games.size());
            GameInfo racer = games.get(0);
            assertEquals(1, racer.gid);
            assertEquals("com.test.racer", racer.pkgName);
            assertEquals("Racer", racer.name);
            assertEquals("racer.png", racer.iconUrl);
            assertEquals(1200, racer.size);
            assertEquals(7, racer.playCount);
            assertEquals(500, racer.getEffectTime());
            assertEquals("Puzzle", manager.queryGame(2).name);
            // An unknown gid gives null rather than an exception.
            assertNull(manager.queryGame(99));
            assertEquals("Chess", manager.queryGames("com.test.chess").get(0).name);
        }
    }
}
