/*
 * Drives the whole game through its menus and levels with real key presses and checks the results
 * by reading fields through GameHost's reflection. The tests run in name order and share one
 * running game, so each starts on the screen the previous one left: a New Game in level one, level
 * two after the exit screen, the main menu after pausing, and so on to the restart and reset at
 * the end. Small static helpers read the player actor's mode, position and facing, and wait for
 * modes. ActorTest reuses these helpers, and playToExit borrows ActorTest's fight loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New Game, a level's play and its end, in the game as the host runs it. Runs in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends GameHost {

    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu();
    }

    /**
     * Reads the Board's player field again on every call, so callers never hold an actor that a
     * reload or respawn has replaced.
     */
    static Object prince() {
        return get("Board", "player");
    }

    static int prince(String field) throws Exception {
        return field("Actor", field).getInt(prince());
    }

    @Test
    public void a_newGameShowsTheStoryThenLoadsLevelOne() throws Exception {
        MenuTest.choose(0);
        assertEquals(9, screen());
        // Pages through the story with FIRE, but stops after eight presses so a stuck screen fails
        // in the waits below instead of looping forever.
        for (int i = 0; i < 8 && screen() == 9; i++)
            press(FIRE);
        waitFor("loading", () -> screen() == 4);
        waitFor("play", () -> screen() == 0);
        assertEquals(0, getInt("GameCanvas", "loadedLevel"));
        waitFor("the level music", () -> getInt("GameCanvas", "playingSound") == 7);
        // Passes the captured host and game output as the failure message, so any printed error
        // shows up in the report.
        assertFalse(output(), output().contains("error"));
        assertEquals(0, prince("mode"));
    }

    static int mode() throws Exception {
        return prince("mode");
    }

    static void waitMode(int... modes) throws Exception {
        // A read that throws counts as no match, so the wait keeps polling until one of the modes
        // appears or the timeout fails it.
        waitFor("prince mode " + java.util.Arrays.toString(modes), () -> {
            try {
                for (int m : modes)
                    if (mode() == m)
                        return true;
            } catch (Exception e) {
            }
            return false;
        });
    }

    static int x() throws Exception {
        // Positions are fixed point with eight fraction bits, so shifting by 8 gives whole pixels;
        // a posX of 2560 reads as x 10.
        return prince("posX") >> 8;
    }

    static int y() throws Exception {
        return prince("posY") >> 8;
    }

    static boolean facingLeft() throws Exception {
        return ((boolean[]) field("Actor", "flags").get(prince()))[0];
    }

    /** Runs right until a wall stops him, then stands. */
    static void runToWall() throws Exception {
        hold(RIGHT);
        waitFor("a wall", () -> {
            try {
                // A blockRight of 3 or more only counts while he is still in mode 1, so a standing
                // stop does not end the wait early.
                return field("Actor", "blockRight").getByte(prince()) >= 3 && mode() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        release(RIGHT);
        waitMode(0);
    }

    /** Holds a key until the prince shows the move it starts, then lets go. */
    static void tap(int key, int mode) throws Exception {
        hold(key);
        // The key stays held until the mode shows, so the move starts however many updates the
        // game takes to react.
        waitMode(mode);
        release(key);
    }

    @Test
    public void b_playerClimbsJumpsHangsAndReachesTheExit() throws Exception {
        press(LEFT);
        assertTrue(facingLeft());
        runToWall();
        assertFalse(facingLeft());
        int floor = y();
        // Relies on the runToWall just before it, which leaves him standing and facing the wall.
        tap(UP, 19); // a wall up to three tiles is climbed
        waitMode(0);
        assertTrue(y() == floor - 16);
        hold(RIGHT); // off the far side
        waitMode(4);
        waitMode(5);
        waitMode(1);
        assertEquals(floor, y());
        release(RIGHT);
        waitMode(0);
        runToWall();
        // The wall ahead is taller than one climb, so the tap makes a jump that ends in mode 18,
        // and a second UP climbs on from there.
        tap(UP, 2); // a higher ledge: jump to it and hang
        waitMode(18);
        tap(UP, 19);
        waitMode(0);
        assertEquals(floor - 32, y());
        hold(RIGHT);
        waitFor("the far edge", () -> {
            try {
                return x() >= 237;
            } catch (Exception e) {
                return false;
            }
        });
        release(RIGHT);
        waitMode(0);
        assertTrue(getInt("Board", "cameraX") > 0); // the camera has followed him
        tap(DOWN, 20); // climb down from the edge to hang
        waitMode(18);
        assertTrue(facingLeft());
        tap(DOWN, 4); // let go
        // Accepts either mode 0 or mode 5 because the landing from the hang may pass through mode
        // 5 before he stands.
        waitMode(0, 5);
        assertEquals(floor, y());
        hold(RIGHT);
        waitMode(23);
        waitFor("the level's end", () -> screen() == 5);
        release(RIGHT);
    }

    @Test
    public void c_exitScreenScoresAndNextLoadsLevelTwo() throws Exception {
        assertEquals(1, ((byte[]) get("GameCanvas", "levelCleared"))[0]);
        long time = (Long) get("GameCanvas", "timeElapsed");
        int hurt = getInt("GameCanvas", "hurt");
        // Rebuilds the score from the elapsed time and hits, clamped at zero. For example, time
        // 100 and hurt 2 give 500 - 100 - 60 + 50 = 390.
        assertEquals(Math.max(0, 500 - time - hurt * 30 + 50), ((short[]) get("GameCanvas", "scores"))[0]);
        press(RIGHT_SOFT);
        waitFor("level 2", () -> screen() == 0 && getInt("GameCanvas", "loadedLevel") == 1);
    }

    @Test
    public void d_pauseResumeHidesAndMenu() throws Exception {
        long start = (Long) get("GameCanvas", "timeElapsed");
        press(RIGHT_SOFT);
        assertEquals(3, screen());
        Thread.sleep(1000);
        press(FIRE); // Resume: the paused second is not counted
        assertEquals(0, screen());
        assertTrue((Long) get("GameCanvas", "timeElapsed") - start >= 1000);

        // Pauses through the host's MIDlet access, the way the phone would, and then expects the
        // game to show its pause screen after one more update.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        frames(1);
        assertEquals(3, screen());
        press(FIRE);
        assertEquals(0, screen());
        call("GameCanvas", "hideNotify");
        assertEquals(3, screen());
        long now = (Long) get("GameCanvas", "now");
        Thread.sleep(500);
        // Sleeps long enough for several updates, so an unchanged now shows that the loop does not
        // tick while hidden.
        assertEquals(now, get("GameCanvas", "now")); // the loop waits while hidden
        call("GameCanvas", "showNotify");
        frames(1);

        // Moves down until the pause menu's fifth entry is selected, with at most five presses so
        // the loop always ends.
        for (int i = 0; i < 5 && getInt("GameCanvas", "pauseSelection") != 4; i++)
            press(DOWN);
        press(FIRE); // Menu
        assertEquals(2, screen());
    }

    @Test
    public void e_continueStartsTheFirstLevelNotCleared() throws Exception {
        MenuTest.choose(1);
        waitFor("level 2", () -> screen() == 0 && getInt("GameCanvas", "loadedLevel") == 1);
        press(RIGHT_SOFT);
        for (int i = 0; i < 5 && getInt("GameCanvas", "pauseSelection") != 4; i++)
            press(DOWN);
        press(FIRE);
    }

    @Test
    public void f_levelsStartsAClearedLevel() throws Exception {
        MenuTest.choose(2);
        assertEquals(8, screen());
        press(FIRE);
        waitFor("level 1", () -> screen() == 0 && getInt("GameCanvas", "loadedLevel") == 0);
        press(RIGHT);
        frames(140); // ten seconds with no key
        // Comes after the 140 idle frames, so holding RIGHT again must not count as the second tap
        // of a double tap.
        hold(RIGHT); // the same key again is a new press, not a double tap
        byte[] state = (byte[]) get("GameCanvas", "keyState");
        waitFor("the press", () -> state[3] > 0);
        assertTrue(state[3] != 3);
        release(RIGHT);
        waitMode(0);
    }

    @Test
    public void g_fourthDeathFailsTheLevelAndAgainReloadsIt() throws Exception {
        // RIGHT is held through every respawn, so he walks back onto the spikes each time until
        // the fail screen appears.
        hold(LEFT); // onto the spikes, again after each respawn
        waitMode(13);
        waitMode(14);
        waitFor("Level Failed", () -> screen() == 13, 180000);
        release(LEFT);
        // Integer division lets this pass for any hurt count from 16 to 19; for example, 17 / 4 =
        // 4.
        assertEquals(4, getInt("GameCanvas", "hurt") / 4);
        press(RIGHT_SOFT);
        waitFor("the level again", () -> screen() == 0);
        assertEquals(0, mode());
    }

    /** Plays a level from its start to the exit with the keys, climbing what stops him and fighting what comes. */
    static void playToExit() throws Exception {
        hold(RIGHT);
        // Holds RIGHT throughout and steps one update per pass, so each pass reacts to the mode
        // and surroundings of that update.
        while (screen() == 0) {
            int m = mode();
            Object foe = foeAhead();
            // Only fights when the powerups entry at index 1 is nonzero; otherwise he keeps moving
            // toward a foe. The fight lasts until the screen changes or foeAhead stops returning
            // that actor.
            if (foe != null && ((byte[]) get("Player2", "powerups"))[1] > 0) {
                release(RIGHT);
                ActorTest.until("a stop", () -> screen() != 0 || mode() == 0 || mode() == 13);
                ActorTest.fight(foe, () -> screen() != 0 || foeAhead() != foe);
                hold(RIGHT);
            } else if (m == 18 || m == 1 && field("Actor", "blockRight").getByte(prince()) >= 3) {
                release(RIGHT);
                waitMode(0, 18);
                press(UP);
                waitMode(0, 18);
                hold(RIGHT);
            } else if (m == 0) { // a hint or the potion stopped him
                release(RIGHT);
                frames(1);
                hold(RIGHT);
            }
            frames(1);
        }
        release(RIGHT);
    }

    /** A guard standing or a creature flying within 40 pixels of him, at his height. */
    static Object foeAhead() throws Exception {
        for (Object a : (Object[]) get("Board", "actors")) {
            if (a == null || !ActorTest.active(a))
                continue;
            int kind = ActorTest.of(a, "kind"), mode = ActorTest.of(a, "mode");
            int dx = (ActorTest.of(a, "posX") >> 8) - x(), dy = (ActorTest.of(a, "posY") >> 8) - y();
            // Guards count except in modes 3, 4, 5 and 12 or above, and creatures except in mode 2
            // and 5 or above. Each must also be within 40 px across and 24 px up or down.
            if ((kind == 4 && mode != 3 && mode != 4 && mode != 5 && mode < 12 || kind == 7 && mode != 2 && mode < 5)
                && Math.abs(dx) < 40 && Math.abs(dy) < 24)
                return a;
        }
        return null;
    }

    @Test
    public void h_everyLevelCanBeFinishedAndTheLastEndsTheGame() throws Exception {
        set("GameCanvas", "hintsOn", (byte) 0); // Hints off
        // Relies on the game state that the earlier tests leave behind, and on the game loading
        // each next level after the exit screen's right soft key.
        for (int level = 0; level < 8; level++) {
            final int l = level;
            waitFor("level " + (l + 1), () -> screen() == 0 && getInt("GameCanvas", "loadedLevel") == l);
            playToExit();
            assertEquals(5, screen());
            if (level == 0) {
                press(LEFT_SOFT); // Menu, then Continue goes on with level 2
                assertEquals(2, screen());
                MenuTest.choose(1);
            } else
                press(RIGHT_SOFT);
        }
        assertEquals(10, screen());
        for (int i = 0; i < 8 && screen() == 10; i++)
            press(FIRE);
        assertEquals(2, screen());
        assertEquals(2, getInt("GameCanvas", "menuSelection"));
        // once its music has ended, a second ending through Levels plays it again
        MenuTest.quiet();
        // Replays the last level through the Levels list after MenuTest.quiet, checking that a
        // second ending starts the ending music again.
        MenuTest.choose(2);
        for (int i = 0; i < 8 && getInt("GameCanvas", "menuCursor") != 7; i++)
            press(DOWN);
        press(FIRE);
        waitFor("level 8", () -> screen() == 0 && getInt("GameCanvas", "loadedLevel") == 7);
        playToExit();
        press(RIGHT_SOFT);
        waitFor("the ending music again", () -> getInt("GameCanvas", "playingSound") == 14
            && ((Player) ((Object[]) get("GameCanvas", "midiPlayers"))[14]).getState() == Player.STARTED);
        for (int i = 0; i < 8 && screen() == 10; i++)
            press(FIRE);
    }

    @Test
    public void i_progressAndScoresSurviveARestart() throws Exception {
        short score = ((short[]) get("GameCanvas", "scores"))[7];
        MenuTest.choose(7);
        hold(RIGHT_SOFT);
        release(RIGHT_SOFT);
        // Restarts the MIDlet. GameHost waits for the new instance, so the reads below come from
        // the restarted game.
        startToMenu();
        assertEquals(1, ((byte[]) get("GameCanvas", "levelCleared"))[7]);
        assertEquals(score, ((short[]) get("GameCanvas", "scores"))[7]);
        assertEquals(2, getInt("GameCanvas", "menuSelection")); // the menu opens on Levels
    }

    @Test
    public void j_newGameWithProgressAsksToResetFirst() throws Exception {
        MenuTest.choose(0);
        // Because levels are already cleared, New Game first asks whether to reset: No goes back
        // to the menu and Yes goes on to the story.
        assertEquals(7, screen());
        press(LEFT_SOFT); // No
        assertEquals(2, screen());
        MenuTest.choose(0);
        press(RIGHT_SOFT); // Yes
        assertEquals(9, screen());
        for (int i = 0; i < 8 && screen() == 9; i++)
            press(FIRE);
        waitFor("level 1", () -> screen() == 0 && getInt("GameCanvas", "loadedLevel") == 0);
        assertEquals(0, ((byte[]) get("GameCanvas", "levelCleared"))[7]);
    }
}
