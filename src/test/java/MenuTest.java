/*
 * Drives the game through its intro and menus by pressing keys, then works on its record store,
 * key queue and level loader through GameHost's get, set and call by class and member name. All
 * tests share the one game started in startGame and run in name order, each starting on the screen
 * the previous one left. Test a waits for the main menu, b to e move about it, and e closes the
 * MIDlet and starts it again to the menu. Tests g to i pause the loop before driving its methods
 * by hand, and i ends the MIDlet, so it has to stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The intro and every menu screen, in the game as the host runs it. Runs in order: e_exit ends it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHost {

    @BeforeClass
    public static void startGame() throws Exception {
        // Runs once for the whole class; only test e starts the game again.
        start();
    }

    @Test
    public void a_introTurnsToCopyrightPagesThenMenuWithMusic() throws Exception {
        waitFor("the intro", () -> screen() == 15);
        waitFor("the image phase", () -> getInt("Starfield", "phase") >= 9);
        waitFor("the copyright pages", () -> screen() == 14, 30000);
        waitFor("the second page", () -> getInt("GameCanvas", "scrollOffset") == 9, 30000);
        waitFor("the main menu", () -> screen() == 2, 60000);
        // Sound 12 is the menu music in MakeData's CLIPS table.
        waitFor("the menu music", () -> getInt("GameCanvas", "playingSound") == 12);
    }

    /** Waits until no sound plays, since tickSound drops requests while one does. */
    static void quiet() throws Exception {
        // The array is read once, but each of its players is asked for its state again on every
        // poll.
        Object[] players = (Object[]) get("GameCanvas", "midiPlayers");
        waitFor("the sound to end", () -> {
            // 400 is MMAPI's Player.STARTED, so any started player keeps the wait going.
            for (Object p : players)
                if (((javax.microedition.media.Player) p).getState() == 400)
                    return false;
            return true;
        });
    }

    @Test
    public void b_menuStepsThroughAllItemsBothWaysWithSounds() throws Exception {
        // Waits for quiet first, so the move sound below is not dropped for one still playing.
        quiet();
        // Slot 9 holds the menu-move clip (CLIPS 9 in MakeData); the object taken here before any
        // move is the one expected to be closed after the sound plays.
        Player unplayed = (Player) ((Object[]) get("GameCanvas", "midiPlayers"))[9];
        int start = getInt("GameCanvas", "menuSelection");
        // Eight steps right pass every item and wrap: from start 3, the fifth press expects (3 +
        // 5) % 8 = 0.
        for (int i = 1; i <= 8; i++) {
            press(RIGHT);
            assertEquals((start + i) % 8, getInt("GameCanvas", "menuSelection"));
        }
        // Sound 9 is the menu-move clip.
        waitFor("the move sound", () -> getInt("GameCanvas", "playingSound") == 9);
        assertEquals(Player.CLOSED, unplayed.getState()); // the player the clip was loaded again over
        for (int i = 1; i <= 8; i++) {
            press(LEFT_SOFT); // the soft keys step too, in the menus
            // Adding 8 before the modulo keeps the expected value in 0 to 7: from start 0, the
            // first press expects 7.
            assertEquals((start + 8 - i) % 8, getInt("GameCanvas", "menuSelection"));
        }
        assertFalse(output().contains("Exceptie"));
    }

    static void choose(int item) throws Exception {
        // At most eight DOWN presses, one full round of the eight items, so a selection that never
        // matches still ends the loop and fails the assertion, whose message names the screen
        // reached.
        for (int i = 0; i < 8 && getInt("GameCanvas", "menuSelection") != item; i++)
            press(DOWN);
        assertEquals("menu item on screen " + screen(), item, getInt("GameCanvas", "menuSelection"));
        press(FIRE);
    }

    @Test
    public void c_controlsPageForwardAndBackThenFiveLeaves() throws Exception {
        quiet();
        // Item 5 opens the controls on screen 11 and plays the select sound, clip 11.
        choose(5);
        assertEquals(11, screen());
        waitFor("the select sound", () -> getInt("GameCanvas", "playingSound") == 11);
        press(RIGHT);
        assertEquals(9, getInt("GameCanvas", "scrollOffset"));
        press(RIGHT); // forward works only from the first page
        assertEquals(9, getInt("GameCanvas", "scrollOffset"));
        press(LEFT);
        assertEquals(0, getInt("GameCanvas", "scrollOffset"));
        // FIRE leaves the controls for the menu, screen 2.
        press(FIRE);
        assertEquals(2, screen());
    }

    @Test
    public void d_aboutHasTenPagesAndTheManifestVersion() throws Exception {
        choose(6);
        assertEquals(12, screen());
        // Nine RIGHT_SOFT presses step through the ten pages, 9 apart, up to 81.
        for (int page = 1; page <= 9; page++) {
            press(RIGHT_SOFT);
            assertEquals(page * 9, getInt("GameCanvas", "scrollOffset"));
        }
        // A tenth press stays on 81, the last page, and LEFT then goes back one page to 72.
        press(RIGHT_SOFT);
        assertEquals(81, getInt("GameCanvas", "scrollOffset"));
        press(LEFT);
        assertEquals(72, getInt("GameCanvas", "scrollOffset"));
        // The version is read through the running MIDlet's application properties.
        assertEquals("1.0.0", midlet.getAppProperty("MIDlet-Version"));
        press(FIRE);
        assertEquals(2, screen());
    }

    @Test
    public void e_exitAsksThenSavesTogglesAndCloses() throws Exception {
        // Choosing 3 and then 4 toggles hints and sound to 0; both are checked again after the
        // restart below.
        choose(3);
        assertEquals(0, getInt("GameCanvas", "hintsOn")); // Hints
        choose(4);
        assertEquals(0, getInt("GameCanvas", "soundOn")); // Sound
        // Item 7 asks first on screen 1: LEFT_SOFT declines and returns to the menu, and on the
        // second ask RIGHT_SOFT confirms.
        choose(7);
        assertEquals(1, screen());
        press(LEFT_SOFT);
        assertEquals(2, screen());
        choose(7);
        hold(RIGHT_SOFT); // the loop ends: no more frames
        release(RIGHT_SOFT);
        // The MIDlet counts as closed once the emulator's current MIDlet is no longer this one.
        waitFor("the MIDlet to close", () -> !(midlet == org.microemu.MIDletBridge.getCurrentMIDlet()), 20000);
        String out = output();
        assertFalse(out, out.contains("Exception"));

        // A fresh start back to the menu must read the saved toggles, both still 0.
        startToMenu();
        assertEquals(0, getInt("GameCanvas", "hintsOn"));
        assertEquals(0, getInt("GameCanvas", "soundOn"));
    }

    @Test
    public void f_recordRoundTripsFiftyBytesAndAWrongLengthResets() throws Exception {
        ((byte[]) get("GameCanvas", "levelCleared"))[3] = 1;
        ((short[]) get("GameCanvas", "scores"))[7] = -2;
        ((short[]) get("GameCanvas", "scores"))[0] = 300;
        ((byte[]) get("Player2", "powerups"))[9] = 1;
        // Marks placed in every saved array, including a negative score, are saved, wiped and must
        // come back from loadRecords.
        call("GameCanvas", "saveRecords");
        ((byte[]) get("GameCanvas", "levelCleared"))[3] = 0;
        ((short[]) get("GameCanvas", "scores"))[7] = 0;
        ((short[]) get("GameCanvas", "scores"))[0] = 0;
        call("GameCanvas", "loadRecords");
        assertEquals(1, ((byte[]) get("GameCanvas", "levelCleared"))[3]);
        assertEquals(-2, ((short[]) get("GameCanvas", "scores"))[7]);
        assertEquals(300, ((short[]) get("GameCanvas", "scores"))[0]);
        assertEquals(1, ((byte[]) get("Player2", "powerups"))[9]);

        // Record 1 is overwritten with 10 bytes instead of the 50 a save writes; loading it resets
        // level progress and powerups but leaves the scores as they were.
        RecordStore rs = RecordStore.openRecordStore("POP2RECORD", false);
        rs.setRecord(1, new byte[10], 0, 10);
        rs.closeRecordStore();
        call("GameCanvas", "loadRecords");
        assertEquals(0, ((byte[]) get("GameCanvas", "levelCleared"))[3]);
        assertEquals(0, ((byte[]) get("Player2", "powerups"))[9]);
        assertEquals(300, ((short[]) get("GameCanvas", "scores"))[0]); // scores are kept
    }

    @Test
    public void g_keyQueueKeepsEachPressAndReleaseForOneUpdate() throws Exception {
        set("GameCanvas", "paused", true);
        // The sleep gives the running loop time to see the pause, so no frame calls updateKeys
        // between the calls below.
        Thread.sleep(300);
        byte[] state = (byte[]) get("GameCanvas", "keyState");
        // From a cleared queue, state[0] follows UP and state[6] follows FIRE. As traced below, a
        // press shows 1, a seen release -1, a press kept over one update 2, and FIRE drops back to
        // 0 after one update.
        call("GameCanvas", "clearKeys");
        call("GameCanvas", "keyPressed", UP);
        call("GameCanvas", "keyReleased", UP); // released before any update saw the press
        assertEquals(1, state[0]);
        // This update delivers the queued release, so the early press was still kept for one
        // update.
        call("GameCanvas", "updateKeys");
        assertEquals(-1, state[0]);
        call("GameCanvas", "keyPressed", UP); // pressed again before the release was seen
        call("GameCanvas", "updateKeys");
        assertEquals(1, state[0]);
        call("GameCanvas", "updateKeys");
        assertEquals(2, state[0]);
        call("GameCanvas", "keyPressed", FIRE); // select is one-shot
        assertEquals(1, state[6]);
        call("GameCanvas", "updateKeys");
        assertEquals(0, state[6]);
        set("GameCanvas", "paused", false);
    }

    @Test
    public void h_levelDataHandedOverAFewBytesAtATimeLoadsWhole() throws Exception {
        set("GameCanvas", "paused", true);
        Thread.sleep(300);
        set("GameCanvas", "stepCounter", 2);
        call("GameCanvas", "loadLevelStep"); // opens o.bin and reads the header
        InputStream whole = (InputStream) get("GameCanvas", "levelStream");
        set("GameCanvas", "levelStream", new DataInputStream(new FilterInputStream(whole) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 3)); // as a slow stream hands them over
            }
        }));
        // Steps 3 to 7 load the rest of the level through the slow stream.
        for (int step = 3; step <= 7; step++) {
            set("GameCanvas", "stepCounter", step);
            call("GameCanvas", "loadLevelStep");
        }
        assertFalse(output(), output().contains("load level data error"));
        // Map 0 in MakeData is 60 cells by 16, with two bytes a cell: 1920 bytes.
        assertEquals(60 * 16 * 2, ((byte[]) get("GameCanvas", "tileData")).length);
        set("GameCanvas", "paused", false);
    }

    @Test
    public void i_levelDataWithAWrongSectionOffsetIsRefused() throws Exception {
        set("GameCanvas", "paused", true);
        Thread.sleep(300);
        set("GameCanvas", "levelStrings", null); // the strings are read, as on the first load
        set("GameCanvas", "stepCounter", 2);
        call("GameCanvas", "loadLevelStep"); // the header
        ((byte[]) get("GameCanvas", "headerData"))[3]++; // the strings' end, one byte off
        set("GameCanvas", "stepCounter", 3);
        call("GameCanvas", "loadLevelStep");
        // The loader reports the mismatch and the MIDlet ends, which the wait below sees; no test
        // can run after this one.
        assertTrue(output().contains("load level data error: error string size"));
        waitFor("the MIDlet to end", () -> midlet != org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
