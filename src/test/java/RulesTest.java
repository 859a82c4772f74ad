/*
 * Checks level rules by setting the static fields of GameCanvas and Board and calling their
 * methods directly, with no game running. Tests build their own actors: actor() puts an actor of
 * any kind on the small layer from layer(), marks it shown with flags[3] and places it in
 * positions shifted left 8. Worked numbers in the comments below come from the boxes in layer()
 * added to those positions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that levels rest on, called on the game's own classes. */
public class RulesTest {

    @Test
    public void scoreCountsTimeHurtsAndBonusAndStopsAtZero() {
        // Level 0 ends after now minus timeElapsed, 130000 - 10000 = 120000 ms, or 120 s, with 2
        // hurts; that scores 370, marks level 0 cleared and goes to screen 5.
        GameCanvas.selectedLevel = 0;
        GameCanvas.timeElapsed = 10000L;
        GameCanvas.now = 130000L; // 120 s
        GameCanvas.hurt = 2;
        GameCanvas.finishLevel(true);
        assertEquals(370, GameCanvas.scores[0]);
        assertEquals(1, GameCanvas.levelCleared[0]);
        assertEquals(5, GameCanvas.screen);

        // 900 s would take the score below zero, so it stops at 0.
        GameCanvas.selectedLevel = 1;
        GameCanvas.timeElapsed = 0L;
        GameCanvas.now = 900000L;
        GameCanvas.finishLevel(true);
        assertEquals(0, GameCanvas.scores[1]);

        // A failed finish goes to screen 13 instead of 5.
        GameCanvas.finishLevel(false);
        assertEquals(13, GameCanvas.screen);
    }

    @Test
    public void tileTypesReadStoredBitsAndOutsideIsSolid() {
        GameCanvas.mapWidth = 3;
        GameCanvas.mapHeight = 1;
        // Two bytes a cell, as MakeData writes them: the id shifted left 1, then the id. Cell 1
        // reads as type 3 and cell 2 as type 1.
        GameCanvas.tileData = new byte[] { 0, 0, 1 << 1, 1, 2 << 1, 2 };
        assertEquals(0, GameCanvas.tileType(0, 0));
        assertEquals(3, GameCanvas.tileType(1, 0));
        assertEquals(1, GameCanvas.tileType(2, 0));
        // Off the map, left of column 0 or below the single row, the type is 3, the same as cell
        // 1.
        assertEquals(3, GameCanvas.tileType(-1, 0));
        assertEquals(3, GameCanvas.tileType(0, 1));
    }

    @Test
    public void viewTestAndCameraClampToTheMap() {
        // One bound spans x 200 to 240 and y 0 to 40; isInView accepts x from 72, which is 128
        // left of 200, up to 240, and refuses y 41.
        Board.actorBounds = new int[][] { { 200, 0, 240, 40 } };
        Board board = new Board();
        assertTrue(board.isInView(72, 0, 0));
        assertTrue(board.isInView(240, 0, 0));
        assertFalse(board.isInView(71, 0, 0));
        assertFalse(board.isInView(241, 0, 0));
        assertFalse(board.isInView(100, 41, 0));

        GameCanvas.mapWidth = 40;
        GameCanvas.mapHeight = 16;
        Board.player = new Player2();
        Board.player.bounds = new byte[] { -3, -19, 3, 0 };
        Board.lastTarget = null;
        Board.player.posX = 10 << 8;
        Board.player.posY = 20 << 8;
        // Near the top-left corner, the camera clamps to 0 on both axes.
        Board.updateCamera(true);
        assertEquals(0, Board.cameraX);
        assertEquals(0, Board.cameraY);
        Board.player.posX = 319 << 8;
        Board.player.posY = 127 << 8;
        Board.updateCamera(true);
        // At the right edge, it stops at the map's 320 pixels less 128, which is 192; with 16 rows
        // of 8, Y stays 0 even with the player at y 127.
        assertEquals(40 * 8 - 128, Board.cameraX);
        assertEquals(0, Board.cameraY);
    }

    @Test
    public void snapshotRestoresRecordsAndDropsLiveActorsButThePrince() {
        Board.liveData = new byte[] { 1, 2, 3 };
        Board.savedData = new byte[3];
        Board.actorCount = 2;
        Board.player = new Player2();
        Actor other = new Actor();
        Board.actors = new Actor[] { Board.player, other };
        Board.actorOffsets = new int[] { 0, 0 };
        Board.actorCount = 0; // nothing to flush
        // Saving copies liveData into savedData. Restoring after liveData[1] changes copies it
        // back and, with actorCount 2, clears every slot but the prince's.
        Board.swapState(true);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Board.savedData);
        Board.liveData[1] = 9;
        Board.actorCount = 2;
        Board.swapState(false);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Board.liveData);
        assertSame(Board.player, Board.actors[0]);
        assertNull(Board.actors[1]);
    }

    /** A layer whose 24 modes all show frame 0 (a body with a sword box), and frame 1 (a small body). */
    static Layer layer() {
        Layer l = new Layer();
        // Frame 0's box is {-3, -19, 3, 0} with the sword box {3, -14, 14, -2}; frame 1's box is
        // {-3, -3, 3, 3}, and its alternate is all zero.
        l.frameBounds = new byte[] { -3, -19, 3, 0, 3, -14, 14, -2, -3, -3, 3, 3, 0, 0, 0, 0 };
        l.modeLengths = new byte[24];
        l.modeFrames = new byte[24][];
        l.speedMasks = new byte[24];
        l.speeds = new short[24 * 4];
        for (int m = 0; m < 24; m++) {
            l.modeLengths[m] = 1;
            l.modeFrames[m] = new byte[] { 0, 8 };
        }
        return l;
    }

    static <A extends Actor> A actor(A a, int kind, int frame, int x, int y) {
        a.layer = layer();
        a.kind = kind;
        // flags[3] marks the actor shown; test alternateBoxes clears it to hide the prince.
        a.flags[3] = true;
        // setState runs before the frame is forced, and computeBounds then takes the box of the
        // forced frame.
        a.setState(0, 1);
        a.frame = frame;
        a.computeBounds();
        a.posX = x << 8;
        a.posY = y << 8;
        return a;
    }

    @Test
    public void alternateBoxesHitOnTheFacingSideAndBoardFindsAttackersAndWeight() {
        Player2 prince = actor(new Player2(), 5, 0, 100, 100);
        Actor guard = actor(new Actor(), 4, 1, 110, 95);
        Actor plate = actor(new Actor(), 0, 1, 96, 98);
        Actor item = actor(new Actor(), 8, 0, 90, 100);
        Board.actors = new Actor[] { guard, prince, plate, item };
        Board.actorCount = 4;
        // The prince at 100,100 has his sword box at x 103 to 114 and y 86 to 98; the guard's
        // frame 1 box at 110,95 spans x 107 to 113 and y 92 to 98, so the two overlap.
        assertTrue(guard.collidesWithAlt(prince)); // the sword reaches 14 ahead
        assertSame(prince, Board.findAttackerOf(guard));
        prince.setFacing(true);
        assertFalse(guard.collidesWithAlt(prince));
        assertNull(Board.findAttackerOf(guard));
        // The plate's frame 1 box at 96,98 spans x 93 to 99 and y 95 to 101, meeting the prince's
        // body at x 97 to 103 and y 81 to 100.
        assertTrue(plate.collidesWith(prince));
        assertTrue(Board.isWeighedDown(plate));
        prince.flags[3] = false;
        assertFalse(Board.isWeighedDown(plate)); // hidden actors and kinds other than 4 to 6 do not press
        // The item's frame 0 box at 90 reaches x 93 and touches the plate, yet only kinds 4 to 6
        // weigh it down.
        assertTrue(plate.collidesWith(item));
        item.frame = -1;
        item.computeBounds();
        assertFalse(plate.collidesWith(item)); // a hidden actor's empty box never collides
    }

    @Test
    public void guardLosesAHitPerStrikeFallsOnTheLastAndRecoversAfterItsTimer() {
        GameCanvas.selectedLevel = 1;
        Player2 prince = actor(new Player2(), 5, 0, 100, 100);
        Actor guard = actor(new Actor(), 4, 1, 110, 95);
        // initFromType sets the guard's health from the level: 2 on level 1.
        guard.data = new byte[] { -1 };
        guard.initFromType();
        assertEquals(2, guard.health);
        Board.player = prince;
        Board.actors = new Actor[] { guard, prince };
        Board.actorCount = 2;
        // The first strike takes one hit and puts the guard in mode 2, hurt in MakeData's guard
        // layer. Back in mode 0, the second strike at health 1 makes it fall, mode 3, with its
        // timer set to resetTime.
        assertTrue(guard.handleEncounter());
        assertEquals(1, guard.health);
        assertEquals(2, guard.mode);
        guard.setState(0, 1);
        assertTrue(guard.handleEncounter());
        assertEquals(3, guard.mode);
        assertEquals(guard.resetTime, guard.timer);
        prince.posX = 300 << 8; // away, so no strike and no launch
        guard.setState(4, 1);
        // Mode 4, down, holds for resetTime - 1 updates; the next update puts the guard back in
        // mode 2 with its health restored to 2.
        for (int t = 1; t < guard.resetTime; t++)
            guard.updateGuard();
        assertEquals(4, guard.mode);
        guard.updateGuard();
        assertEquals(2, guard.mode);
        assertEquals(2, guard.health);
        // On level 3 the same guard starts with 3.
        GameCanvas.selectedLevel = 3;
        guard.initFromType();
        assertEquals(3, guard.health);
    }

    @Test
    public void abilitiesAreGrantedOnceRefilledOnlyWhenLowAndPotionsOnlyWhenHurt() {
        Player2 prince = actor(new Player2(), 5, 0, 100, 100);
        GameCanvas.selectedLevel = 2;
        // On level 2 the prince starts with 4 health and already holds ability 2.
        prince.initFromType();
        assertEquals(4, prince.health);
        assertFalse(prince.useAbility(2)); // held from the level: refused
        assertFalse(prince.drinkPotion()); // full: the potion stays
        // Ability 5 raises maxEnergy to 100 and plays mode 22, the take-a-power mode of MakeData's
        // prince; a second use is refused.
        assertTrue(prince.useAbility(5));
        assertEquals(100, prince.maxEnergy);
        assertEquals(22, prince.mode);
        assertFalse(prince.useAbility(5));
        // Ability 6 raises maxHealth to 5. Once owned it is refused at full health, but at health
        // 2 it refills to 5.
        assertTrue(prince.useAbility(6));
        assertEquals(5, prince.maxHealth);
        assertFalse(prince.useAbility(6)); // owned and full
        prince.health = 2;
        assertTrue(prince.useAbility(6));
        assertEquals(5, prince.health);
        prince.health = 2;
        // A potion adds 1, from 2 to 3, and plays mode 21, the drink.
        assertTrue(prince.drinkPotion());
        assertEquals(3, prince.health);
        assertEquals(21, prince.mode);
        assertTrue(prince.useAbility(0));
        assertEquals(5, prince.health); // a refill counts the granted heart too
    }

    @Test
    public void checkpointKeepsTheRespawnPointAndSnapshotsLiveActors() {
        Player2 prince = actor(new Player2(), 5, 0, 100, 100);
        Actor post = actor(new Actor(), 8, 0, 188, 103);
        Actor potion = actor(new Actor(), 8, 0, 260, 103);
        Board.player = prince;
        Board.liveData = new byte[20];
        Board.savedData = new byte[20];
        Board.actors = new Actor[] { potion };
        Board.actorOffsets = new int[] { 0 };
        Board.actorCount = 1;
        // Action 4 on the post stores the post's position as the respawn point in rangeMin and
        // rangeMax, and snapshots the live actors.
        prince.handleAction(4, post);
        assertEquals(188 << 8, prince.rangeMin);
        assertEquals(103 << 8, prince.rangeMax);
        // The potion's record starts at offset 0, and byte 4 is the flags byte in MakeData.actor's
        // layout. The 8 there goes with flags[3] being set, so clearing flags[3] and saving writes
        // 0.
        assertEquals(8, Board.savedData[4]); // the potion saved live
        potion.flags[3] = false;
        Board.swapState(true);
        assertEquals(0, Board.savedData[4]);
    }
}
