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
        GameCanvas.selectedLevel = 0;
        GameCanvas.timeElapsed = 10000L;
        GameCanvas.now = 130000L; // 120 s
        GameCanvas.hurt = 2;
        GameCanvas.finishLevel(true);
        assertEquals(370, GameCanvas.scores[0]);
        assertEquals(1, GameCanvas.levelCleared[0]);
        assertEquals(5, GameCanvas.screen);

        GameCanvas.selectedLevel = 1;
        GameCanvas.timeElapsed = 0L;
        GameCanvas.now = 900000L;
        GameCanvas.finishLevel(true);
        assertEquals(0, GameCanvas.scores[1]);

        GameCanvas.finishLevel(false);
        assertEquals(13, GameCanvas.screen);
    }

    @Test
    public void tileTypesReadStoredBitsAndOutsideIsSolid() {
        GameCanvas.mapWidth = 3;
        GameCanvas.mapHeight = 1;
        GameCanvas.tileData = new byte[] { 0, 0, 1 << 1, 1, 2 << 1, 2 };
        assertEquals(0, GameCanvas.tileType(0, 0));
        assertEquals(3, GameCanvas.tileType(1, 0));
        assertEquals(1, GameCanvas.tileType(2, 0));
        assertEquals(3, GameCanvas.tileType(-1, 0));
        assertEquals(3, GameCanvas.tileType(0, 1));
    }

    @Test
    public void viewTestAndCameraClampToTheMap() {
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
        Board.updateCamera(true);
        assertEquals(0, Board.cameraX);
        assertEquals(0, Board.cameraY);
        Board.player.posX = 319 << 8;
        Board.player.posY = 127 << 8;
        Board.updateCamera(true);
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
        Board.swapState(true);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Board.savedData);
        Board.liveData[1] = 9;
        Board.actorCount = 2;
        Board.swapState(false);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Board.liveData);
        assertSame(Board.player, Board.actors[0]);
        assertNull(Board.actors[1]);
    }
}
