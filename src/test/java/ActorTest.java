import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Every actor kind and the prince's powers, met in play in the game as the host runs it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorTest extends GameHost {

    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu();
    }

    /** Starts level n (from 0) through the Levels menu, as after clearing all of them. */
    static void play(int n) throws Exception {
        if (screen() == 0) {
            press(RIGHT_SOFT);
            for (int i = 0; i < 5 && getInt("GameCanvas", "pauseSelection") != 4; i++)
                press(DOWN);
            press(FIRE);
        }
        java.util.Arrays.fill((byte[]) get("GameCanvas", "levelCleared"), (byte) 1);
        MenuTest.choose(2);
        frames(2);
        for (int i = 0; i < 8 && getInt("GameCanvas", "menuCursor") != n; i++)
            press(DOWN);
        press(FIRE);
        waitFor("level " + (n + 1), () -> screen() == 0 && getInt("GameCanvas", "loadedLevel") == n);
        frames(2);
    }

    /** The live actor of a kind in one of the modes, or null. */
    static Object actor(int kind, int... modes) throws Exception {
        for (Object a : (Object[]) get("Board", "actors"))
            if (a != null && field("Actor", "kind").getInt(a) == kind)
                for (int m : modes)
                    if (field("Actor", "mode").getInt(a) == m)
                        return a;
        return null;
    }

    static int of(Object actor, String field) throws Exception {
        return field("Actor", field).getInt(actor);
    }

    static boolean active(Object actor) throws Exception {
        return ((boolean[]) field("Actor", "flags").get(actor))[3];
    }

    static void until(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        waitFor(what, () -> {
            try {
                return done.call();
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Sets the prince down at x px on the floor he stands on, with the camera on him. */
    static void place(int px) throws Exception {
        place(px, LevelTest.y());
    }

    static void place(int px, int py) throws Exception {
        field("Actor", "posY").setInt(LevelTest.prince(), py << 8);
        field("Actor", "posX").setInt(LevelTest.prince(), px << 8);
        call("Board", "updateCamera", true);
        frames(2);
    }

    /** Runs until the prince's x passes px, then stands. */
    static void runTo(int px) throws Exception {
        int key = LevelTest.x() < px ? RIGHT : LEFT;
        hold(key);
        until("x " + px, () -> key == RIGHT ? LevelTest.x() >= px : LevelTest.x() <= px);
        release(key);
        LevelTest.waitMode(0);
    }

    @Test
    public void a_plateDropsALooseTileThatHurtsShattersAndComesBack() throws Exception {
        play(0);
        place(40 * 8);
        runTo(44 * 8 + 2); // onto the plate, under the waiting tile
        Object tile = actor(1, 0, 3);
        assertTrue(tile != null);
        int home = of(tile, "rangeMax");
        assertEquals(1, of(actor(0, 1), "mode"));
        LevelTest.waitMode(13); // the falling tile hurts him
        until("the tile to shatter", () -> of(tile, "mode") == 1);
        until("the tile to come back", () -> of(tile, "mode") == 2);
        assertEquals(home, of(tile, "posY"));
        runTo(50 * 8 + 4); // the tile that falls once shatters for good
        Object once = actor(1, 0, 3, 1);
        until("the second tile to go", () -> !active(once));
        assertEquals(0, of(actor(0, 0), "mode")); // the plate is up again
    }

    /** The prince's distance to an actor ahead of him. */
    static int ahead(Object actor) throws Exception {
        int dx = (of(actor, "posX") >> 8) - LevelTest.x();
        return LevelTest.facingLeft() ? -dx : dx;
    }

    /** Swings the sword whenever the actor comes within reach ahead, until done. */
    static void fight(Object foe, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("the fight goes on too long", System.currentTimeMillis() < end);
            int d = ahead(foe);
            if (LevelTest.mode() != 0)
                frames(1);
            else if (d > 0 && d < 18)
                press(FIRE);
            else if (d >= 18 || d < -4)
                press(d > 0 ^ LevelTest.facingLeft() ? RIGHT : LEFT);
            else
                frames(1);
        }
    }

    @Test
    public void b_bladesTurnAtTheirRangeAndHurt() throws Exception {
        play(1);
        Object blade = actor(2, 0, 1);
        int x = 42 * 8 + 4;
        until("the turn at the right end", () -> of(blade, "mode") == 0 && of(blade, "posX") >> 8 >= x + 15);
        until("the turn at the left end", () -> of(blade, "mode") == 1 && of(blade, "posX") >> 8 <= x - 15);
        int before = getInt("GameCanvas", "hurt");
        place(x + 10);
        until("a cut", () -> getInt("GameCanvas", "hurt") > before);
        assertTrue((Boolean) get("Player2", "blinking")); // the prince blinks
        play(3);
        Object saw = actor(2, 2, 3);
        int y = of(saw, "posY") >> 8;
        until("the turn at the top", () -> of(saw, "mode") == 3 && of(saw, "posY") >> 8 <= y - 23);
        until("the turn at the bottom", () -> of(saw, "mode") == 2 && of(saw, "posY") >> 8 >= y - 1);
        int hurt = getInt("GameCanvas", "hurt");
        place(27 * 8 + 4);
        until("a cut", () -> getInt("GameCanvas", "hurt") == hurt + 1);
    }

    @Test
    public void c_throwerThrowsIsBeatenByItsReturnAndTheSwordAndVanishes() throws Exception {
        play(1);
        place(33 * 8);
        Object guard = actor(4, 0, 1);
        Object ball = get("Board", "projectile");
        until("a throw", () -> active(ball) && of(ball, "mode") == 15);
        assertTrue(((boolean[]) field("Actor", "flags").get(guard))[0]); // it faces him
        assertFalse(LevelTest.facingLeft());
        fight(ball, () -> of(ball, "mode") != 15); // sent back
        assertEquals(16, of(ball, "mode"));
        until("the guard hurt", () -> of(guard, "health") == 1);
        runTo(LevelTest.x() + 4);
        fight(guard, () -> of(guard, "mode") == 3 || of(guard, "mode") == 4);
        until("the hint", () -> getInt("GameCanvas", "messageIndex") == 2);
        while (getInt("GameCanvas", "messageIndex") >= 0)
            press(FIRE); // line by line
        LevelTest.waitMode(12); // the hint's guard launches him at once
        until("the guard gone", () -> !active(guard));
        Object puff = get("Board", "overlay");
        assertTrue(active(puff));
        assertEquals(of(guard, "posX"), of(puff, "posX"));
        until("the puff to end", () -> !active(puff));
    }

    @Test
    public void d_swordsmanWalksStrikesShakesAndIsBeaten() throws Exception {
        set("GameCanvas", "hintsOn", (byte) 0); // Hints off
        play(2);
        place(32 * 8);
        Object guard = actor(4, 6, 9);
        assertEquals(2, of(guard, "health"));
        until("a walk to him", () -> of(guard, "mode") == 8);
        until("a heavy strike", () -> of(guard, "mode") == 10);
        until("the camera shake", () -> getInt("Board", "shakeTimer") > 0);
        fight(guard, () -> of(guard, "mode") == 12 || of(guard, "mode") == 13);
        assertEquals(-1, getInt("GameCanvas", "messageIndex"));
        until("the guard down", () -> of(guard, "mode") == 13);
        hold(RIGHT);
        until("close", () -> ahead(guard) < 12);
        release(RIGHT);
        LevelTest.waitMode(0);
        press(FIRE); // finishes him
        until("the guard gone", () -> !active(guard));
        set("GameCanvas", "hintsOn", (byte) 1);
    }

    @Test
    public void e_boxIsGrabbedPulledPushedOffTheLedgeAndBrokenForItsPotion() throws Exception {
        play(1);
        Object box = actor(6, 0);
        hold(LEFT); // runs into it and takes hold
        LevelTest.waitMode(8);
        release(LEFT);
        int gap = LevelTest.prince("posX") - of(box, "posX");
        LevelTest.tap(DOWN, 0); // lets go with a step back
        assertEquals(gap + 512, LevelTest.prince("posX") - of(box, "posX"));
        LevelTest.tap(LEFT, 8);
        int x = of(box, "posX");
        LevelTest.tap(RIGHT, 10); // pull
        until("the pull", () -> of(box, "posX") > x);
        release(RIGHT);
        LevelTest.waitMode(8);
        hold(LEFT); // push it over the edge of the pit
        LevelTest.waitMode(9);
        until("the fall", () -> of(box, "mode") == 1);
        release(LEFT);
        until("the landing", () -> of(box, "mode") == 0);
        LevelTest.waitMode(0);
        assertTrue(of(box, "posY") > LevelTest.prince("posY"));
        press(FIRE);
        until("the box broken", () -> !active(box));
        Object potion = actor(8, 15);
        assertTrue(active(potion));
        assertEquals(of(box, "posY"), of(potion, "posY"));
    }

    @Test
    public void f_sandCreatureRisesChasesRetreatsAndDies() throws Exception {
        play(2);
        Object sand = actor(7, 3);
        place(23 * 8);
        until("the rise", () -> of(sand, "mode") == 4);
        until("the slow chase", () -> of(sand, "mode") == 0);
        fight(sand, () -> of(sand, "mode") == 2);
        until("the fast chase", () -> of(sand, "mode") == 1);
        fight(sand, () -> of(sand, "mode") == 5);
        until("the end", () -> !active(sand));
    }

    static int princeInt(String field) throws Exception {
        return field("Player2", field).getInt(LevelTest.prince());
    }

    @Test
    public void g_hintStonesPickupsShrinesPotionsAndCheckpoints() throws Exception {
        set("GameCanvas", "hintsOn", (byte) 0); // with Hints off the stone stays quiet
        play(2);
        Object stone = actor(8, 2);
        runTo(9 * 8);
        assertEquals(-1, getInt("GameCanvas", "messageIndex"));
        assertTrue(active(stone));
        set("GameCanvas", "hintsOn", (byte) 1);
        hold(LEFT); // back over it with Hints on: its message, line by line
        until("the hint", () -> getInt("GameCanvas", "messageIndex") == 3);
        release(LEFT);
        assertFalse(active(stone));
        until("the hold time", () -> (Long) get("GameCanvas", "messageHoldTime") == 0);
        press(FIRE);
        assertEquals(1, getInt("GameCanvas", "messageLine"));
        while (getInt("GameCanvas", "messageIndex") >= 0)
            press(FIRE);

        int max = of(LevelTest.prince(), "maxHealth");
        place(31 * 8);
        Object pickup = actor(8, 16);
        hold(RIGHT); // the pickup adds a hit point and shows its message
        until("the pickup taken", () -> !active(pickup));
        release(RIGHT);
        assertEquals(max + 1, of(LevelTest.prince(), "maxHealth"));
        until("the message", () -> getInt("GameCanvas", "messageIndex") == 4);
        while (getInt("GameCanvas", "messageIndex") >= 0)
            press(FIRE);

        play(3);
        Object shrine = actor(8, 1);
        place(11 * 8 + 2, 55); // on the shrine's ledge
        LevelTest.tap(RIGHT, 22);
        assertEquals(100, princeInt("maxEnergy"));
        assertEquals(0, of(shrine, "mode")); // given once
        assertEquals(1, ((byte[]) get("Player2", "powerups"))[5]);

        place(21 * 8, 103);
        runTo(25 * 8); // past the checkpoint: it lights up
        until("the light", () -> of(actor(8, 11, 13), "mode") == 13);
        Object potion = actor(8, 15);
        max = of(LevelTest.prince(), "maxHealth");
        field("Actor", "health").setInt(LevelTest.prince(), max - 1);
        place(31 * 8);
        LevelTest.tap(RIGHT, 21); // drinks: one hit point back
        assertEquals(max, of(LevelTest.prince(), "health"));
        assertFalse(active(potion));
        field("Actor", "health").setInt(LevelTest.prince(), 1);
        place(38 * 8);
        LevelTest.tap(RIGHT, 14); // the spikes end this life
        LevelTest.waitMode(21);
        assertEquals(188, LevelTest.x()); // back at the checkpoint, as the level was then
        until("the potion back", () -> actor(8, 15) != null && active(actor(8, 15)));
        assertEquals(2, princeInt("deaths"));
    }

    @Test
    public void h_powersComeByLevel() throws Exception {
        play(0);
        press(FIRE);
        assertEquals(0, LevelTest.mode()); // no sword on the first level
        assertEquals(60, princeInt("maxEnergy"));

        play(1);
        LevelTest.tap(FIRE, 11);

        play(2); // hover over the blue air
        place(9 * 8);
        hold(RIGHT);
        until("the edge", () -> LevelTest.x() >= 13 * 8);
        press(UP);
        LevelTest.tap(UP, 15);
        assertTrue(princeInt("energy") < 60);
        until("the end of the hover", () -> LevelTest.mode() != 15);
        release(RIGHT);

        play(3); // jump by the hanging wall, then boost off it
        place(18 * 8 - 4);
        press(UP);
        until("the wall beside him", () -> LevelTest.y() < 92);
        LevelTest.tap(UP, 16);
        assertTrue(LevelTest.facingLeft());
        assertTrue(princeInt("energy") < 60 - 12);

        play(4); // dash: 4 twice, into the box, which breaks
        Object box = actor(6, 0);
        field("Actor", "health").setInt(LevelTest.prince(), 1);
        hold(LEFT);
        frames(1);
        release(LEFT);
        frames(1);
        hold(LEFT);
        LevelTest.waitMode(7);
        LevelTest.waitMode(6);
        until("the box broken", () -> of(box, "mode") == 2);
        until("the refill", () -> of(LevelTest.prince(), "health") == 4); // the pickup inside
        release(LEFT);
        assertTrue(Math.abs(of(actor(8, 16), "posX") - of(box, "posX")) < 256); // it came out of the box
    }

    /** Waits until a sign stands frozen on its first frame. */
    static void frozen(Object sign) throws Exception {
        until("the sign frozen", () -> of(sign, "frameIndex") == 0 && of(sign, "frameCounter") == -1);
    }

    /** Whether a sign's frames move within a few ticks, from its frozen first frame. */
    static boolean plays(Object sign) throws Exception {
        frozen(sign);
        int seen = 0;
        for (int i = 0; i < 6; i++) {
            frames(1);
            seen = Math.max(seen, of(sign, "frameIndex"));
        }
        return seen > 0;
    }

    @Test
    public void i_signsPlayWithHintsOrTheirPowerAndTheSecondCheckpointKeepsHim() throws Exception {
        set("GameCanvas", "hintsOn", (byte) 0); // Hints off, past the hint stones
        play(1);
        Object sign = actor(8, 6);
        runTo(of(sign, "posX") >> 8);
        assertFalse(plays(sign));
        set("GameCanvas", "hintsOn", (byte) 1);
        assertTrue(plays(sign));
        LevelTest.runToWall(); // off it: it plays to its end and freezes on its first frame
        frozen(sign);

        set("GameCanvas", "hintsOn", (byte) 0);
        play(2);
        Object hover = actor(8, 3);
        runTo(of(hover, "posX") >> 8);
        set("GameCanvas", "hintsOn", (byte) 1);
        assertTrue(plays(hover)); // he has hover and faces its way
        byte[] powerups = (byte[]) get("Player2", "powerups");
        powerups[2] = 0;
        assertFalse(plays(hover));
        powerups[2] = 1;
        press(LEFT);
        LevelTest.waitMode(0);
        assertTrue(LevelTest.facingLeft());
        assertTrue(Math.abs(ahead(hover)) <= 6); // still on it
        assertFalse(plays(hover));

        play(3);
        place(34 * 8);
        runTo(37 * 8); // over the checkpoint of the second form: it lights up
        until("the light", () -> of(actor(8, 12, 14), "mode") == 14);
        field("Actor", "health").setInt(LevelTest.prince(), 1);
        LevelTest.tap(RIGHT, 14); // the spikes end this life
        LevelTest.waitMode(21);
        assertEquals(36 * 8 + 4, LevelTest.x()); // back at it
    }
}
