/*
 * Keeps the level's actors as one flat byte record per actor and creates live Actor objects only
 * while an actor's bounding box is inside the 128-pixel camera view. When an actor leaves the
 * view, its state is written back into that record. loadActors must run first to fill the records,
 * offsets and bounds; reset then reloads the actors, places the camera and spawns the visible
 * ones, and update and render run every frame. swapState copies all records to or from a second
 * buffer to snapshot and restore the level. updateCamera follows the player, or the midpoint of
 * the player and lastTarget, and clamps the camera to the map.
 */
import java.io.DataInputStream;

public class Board {
	static Player2 player;
	static Actor projectile;
	static Actor overlay;

	static int actorCount;

	static Actor[] actors;
	/**
	 * Per actor: min x, min y, max x and max y in pixels, read from its record and tested by
	 * isInView.
	 */
	static int[][] actorBounds;
	/**
	 * Start of each actor's record in liveData; Actor.load and Actor.save use this offset.
	 */
	static int[] actorOffsets;
	/**
	 * Holds the current state of every actor that has no live object.
	 */
	static byte[] liveData;
	static byte[] savedData; // snapshot buffer
	static Layer[] layers;

	private int healthBarWidth;
	private int energyBarWidth;

	/**
	 * Record loaded into the overlay actor on every reset.
	 */
	static byte[] overlayInit = new byte[] { 0, 0, 9, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/*
	 * Posisi kamera yang mengatur bagian peta yang tampil di layar device
	 */
	static int cameraX;
	static int cameraY;
	/**
	 * Frames of camera shake left; updateCamera counts it down only on damped updates.
	 */
	static int shakeTimer;

	// aktor kedua yang ikut difokuskan kamera bersama player;
	// dilepas bila jaraknya terlalu jauh dari player
	static Actor lastTarget;

	// the sand creature that is chasing; Actor.charge claims and releases it
	static Actor chaser;

	// indeks projectile, digambar 2 piksel lebih tinggi
	int projectileIndex = 24;

	/**
	 * The first unsigned short is the actor count. Records follow, each starting with a 2-byte
	 * length that excludes itself. For example, one record of length 30 returns 2+2+30 = 34, the
	 * offset just past the last record. The player (type byte 5 at +2) and the projectile (type
	 * 4 with bit 2 set at +4) get their objects here, before any view test.
	 */
	public int loadActors(DataInputStream in, int size) throws Exception {
		liveData = new byte[size];
		savedData = new byte[size];
		in.readFully(liveData, 0, size);
		actorCount = GameCanvas.readUnsignedShort(liveData, 0);
		actorBounds = new int[actorCount][];
		actors = new Actor[actorCount];
		actorOffsets = new int[actorCount];
		// All actors are still null at this point, so this only copies the fresh records into
		// savedData as the first snapshot.
		swapState(true);
		int j = 2;
		for (int k = 0; k < actorCount; k++) {
			actorOffsets[k] = j;
			if (liveData[j + 2] == 5) {
				player = new Player2();
				actors[k] = player;
			} else if (liveData[j + 2] == 4 && (liveData[j + 4] & 4) != 0) {
				projectile = new Actor();
				actors[k] = projectile;
				projectileIndex = k;
			}
			actorBounds[k] = new int[4];
			actorBounds[k][0] = GameCanvas.readUnsignedShort(liveData, j + 10);
			actorBounds[k][1] = GameCanvas.readUnsignedShort(liveData, j + 12);
			actorBounds[k][2] = GameCanvas.readUnsignedShort(liveData, j + 14);
			actorBounds[k][3] = GameCanvas.readUnsignedShort(liveData, j + 16);
			j += 2 + GameCanvas.readUnsignedShort(liveData, j);
		}

		return j;
	}

	public void unload() {
		if (layers == null)
			return;
		for (int i = 0; i < layers.length; i++) {
			(layers[i]).image = null;
			layers[i] = null;
		}

		layers = null;
		for (int i = 0; i < actorCount; i++)
			actors[i] = null;

		actors = null;
		actorOffsets = null;
		actorCount = 0;
		liveData = null;
		savedData = null;
	}

	/**
	 * Overwrites actors[i] without saving it, so callers only use it on an empty slot. Kind 4 in a
	 * mode below 6 is linked to projectile, and kind 6 gets an initial vertical probe.
	 */
	static Actor createActor(int i) {
		Actor actor = new Actor();
		actors[i] = actor;
		actor.load(liveData, actorOffsets[i]);
		if (actor.kind == 4 && actor.mode < 6)
			actor.partner = projectile;
		else if (actor.kind == 6)
			actor.probeVertical(1, true);
		return actor;
	}

	/**
	 * Saves the actor into its record so a later createActor restores it. A kind 1 actor in mode 3
	 * with data[0] at or below zero is saved with flags[3] cleared. lastTarget is dropped if it
	 * was this actor, so the camera stops following it.
	 */
	static void removeActor(int i) {
		if (actors[i].kind == 1 && actors[i].mode == 3 && actors[i].data[0] <= 0)
			actors[i].flags[3] = false;
		actors[i].save(liveData, actorOffsets[i]);
		if (lastTarget != null && lastTarget.equals(actors[i]))
			lastTarget = null;
		actors[i] = null;
	}

	// menyimpan (true) atau memulihkan (false) kondisi aktor
	static void swapState(boolean save) {
		// Live actors are flushed into liveData first, so the snapshot holds their current values.
		if (save) {
			for (int i = 0; i < actorCount; i++)
				if (actors[i] != null)
					actors[i].save(liveData, actorOffsets[i]);
			System.arraycopy(liveData, 0, savedData, 0, liveData.length);
		} else {
			// After restoring, every live actor except the player and projectile is dropped, so
			// update recreates them from the restored records. Those two keep their objects and
			// are reloaded only when reset runs.
			System.arraycopy(savedData, 0, liveData, 0, liveData.length);
			for (int i = 0; i < actorCount; i++)
				if (actors[i] != null && !actors[i].equals(player) && !actors[i].equals(projectile))
					actors[i] = null;

			lastTarget = null;
			System.gc();
		}
	}

	/**
	 * Actors must be reloaded before the camera is placed, because the camera reads the player's
	 * position. The camera must be placed before the view test picks which actors to spawn.
	 */
	public void reset() {
		overlay = new Actor();
		overlay.load(overlayInit, 0);
		for (int i = 0; i < layers.length; i++)
			(layers[i]).resolveImage();

		for (int i = 0; i < actorCount; i++) {
			Actor actor = actors[i];
			if (actor != null)
				actor.load(liveData, actorOffsets[i]);
		}

		lastTarget = null;
		updateCamera(true);
		for (int i = 0; i < actorCount; i++)
			if (isInView(cameraX, cameraY, i) && actors[i] == null)
				createActor(i);

		healthBarWidth = 0;
		energyBarWidth = 0;
		player.moveStep(true);
	}

	/**
	 * Visible actors (flags[3]) are drawn in index order, so higher indices paint over lower ones.
	 * The overlay is drawn after them, then the clip is reset to the 128x128 screen, because
	 * Layer.drawFrame leaves a per-part clip set.
	 */
	public void render() {
		for (int i = 0; i < actorCount; i++)
			if (actors[i] != null && actors[i].flags[3]) {
				if (i != projectileIndex)
					actors[i].draw(cameraX, cameraY, i);
				else
					actors[i].draw(cameraX, cameraY - 2, i);
			}

		if (overlay != null && overlay.flags[3])
			overlay.draw(cameraX, cameraY, 1000);
		GameCanvas.graphics.setClip(0, 0, 128, 128);
		if (player != null)
			drawHealthBars();
	}

	// Gambarkan health bars
	private void drawHealthBars() {
		// Both bars are 53 pixels wide at full scale, 4 high, at y 6. The left bar starts at x 15
		// and fills health sevenths, with the rest up to maxHealth drawn dark. For
		// example, health 3 gives 53*3/7 = 22 filled pixels.
		int i = 15;
		int j = 6;
		int k = 4;
		int l = 53;
		int i1 = l * player.maxHealth / 7;
		healthBarWidth = l * player.health / 7;
		GameCanvas.graphics.setColor(0xff0000);
		GameCanvas.graphics.fillRect(i, j, healthBarWidth, k);
		GameCanvas.graphics.setColor(0x200000);
		GameCanvas.graphics.fillRect(i + healthBarWidth, j, i1 - healthBarWidth, k);
		GameCanvas.graphics.setColor(0xffffff);
		GameCanvas.graphics.drawRoundRect(i, j - 1, i1, k + 1, 2, 2);
		if (Player2.powerups[2] <= 0)
			return;
		int j1 = l * player.maxEnergy / 100;
		energyBarWidth = l * player.energy / 100;
		// The energy bar ends at x 125 and fills from its right end. For example, maxEnergy 100
		// and energy 50 give a frame from x 72 with the filled 26 pixels at 99 to 124.
		int k1 = 125 - j1;
		GameCanvas.graphics.setColor(0x80F0);
		GameCanvas.graphics.fillRect(k1 + j1 - energyBarWidth, j, energyBarWidth, k);
		GameCanvas.graphics.setColor(0x1020);
		GameCanvas.graphics.fillRect(k1, j, j1 - energyBarWidth, k);
		GameCanvas.graphics.setColor(0xffffff);
		GameCanvas.graphics.drawRoundRect(k1, j - 1, j1, k + 1, 2, 2);
	}

	// cari aktor jenis 1-5 yang bertabrakan dengan actor
	static Actor findAttackerOf(Actor actor) {
		// Scans from the highest index down, so the highest-index match wins. It skips hidden
		// actors, the actor itself and kinds outside 1 to 5.
		for (int i = actorCount - 1; i >= 0; i--) {
			Actor actor1 = actors[i];
			if (actor1 == null || !actor1.flags[3] || actor1 == actor || actor1.kind < 1 || actor1.kind > 5)
				continue;
			if (actor.collidesWithAlt(actor1))
				return actor1;
		}

		return null;
	}

	// cek apakah actor bertabrakan dengan aktor jenis 4, 5 atau 6
	static boolean isWeighedDown(Actor actor) {
		// Unlike findAttackerOf, this does not skip the actor itself, and it uses collidesWith.
		for (int i = actorCount - 1; i >= 0; i--) {
			Actor actor1 = actors[i];
			if (actor1 == null || !actor1.flags[3] || actor1.kind != 5 && actor1.kind != 6 && actor1.kind != 4)
				continue;
			if (actor.collidesWith(actor1))
				return true;
		}

		return false;
	}

	// update aktor yang terlihat, lalu update kamera
	public void update() {
		// Actors entering the view are created. Actors outside it are saved and removed unless
		// flags[2] is set, and removed actors skip this frame's update. The camera moves only
		// after the loop, so every actor sees the same camera this frame.
		for (int i = actorCount - 1; i >= 0; i--) {
			if (isInView(cameraX, cameraY, i)) {
				if (actors[i] == null) {
					actors[i] = createActor(i);
				}
			} else if (actors[i] != null && !actors[i].flags[2]) {
				removeActor(i);
				continue;
			}
			if (actors[i] != null) {
				actors[i].update(cameraX, cameraY);
			}
		}
		if (overlay != null) {
			overlay.update(cameraX, cameraY);
		}
		updateCamera(false);
	}

	// cek apakah ada aktor jenis 6 di dekat posisi yang diberikan
	static boolean isBoxNear(int playerY, int playerX, boolean facesLeft) {
		// Positions are 8-bit fixed point, so >>8 gives pixels. The box's 24-pixel body above y
		// must overlap playerY to playerY+36. With facesLeft false it must overlap the 8 pixels left
		// of playerX, with facesLeft true the 8 pixels from playerX rightward. For example, x 100
		// with playerX 110 matches the left side.
		for (int k = 0; k < actorCount; k++) {
			Actor actor = actors[k];
			if (actor == null || !actor.flags[3] || actor.kind != 6)
				continue;
			int x = actor.posX >> 8;
			int y = actor.posY >> 8;
			if (y - 24 < playerY + 36 && y > playerY) {
				if (!facesLeft) {
					if (x < playerX && x + 24 > playerX - 8)
						return true;
				} else if (x < playerX + 8 && x + 24 > playerX) {
					return true;
				}
			}
		}
		return false;
	}

	// Cek apakah aktor masih dalam jarak pandang
	boolean isInView(int viewX, int viewY, int index) {
		// viewX and viewY are the camera's. For example, bounds 200 to 240 in x count as visible
		// for camera x from 72 to 240.
		return viewX > actorBounds[index][2] || viewY > actorBounds[index][3]
				? false
				: viewX + 128 >= actorBounds[index][0] && viewY + 128 >= actorBounds[index][1];
	}

	/**
	 * Moves the camera offset i by at most a few pixels per frame, given the player's pixel speed
	 * j. If |i| is not above |j|, i is applied whole. Otherwise the step is 1, or 2 when the gap
	 * is 16 or more, and j is added when it points the same way. For example, i 40 and j 3 become
	 * 37, then 2+3 = 5.
	 */
	private static int dampSpeed(int i, int j) {
		if (Math.abs(i) > Math.abs(j)) {
			if (j != 0 && i / j > 0)
				i -= j;
			if (i > 0) {
				if (i < 16)
					i = 1;
				else
					i = 2;
				if (j > 0)
					i += j;
			} else {
				if (i > -16)
					i = -1;
				else
					i = -2;
				if (j < 0)
					i += j;
			}
		}
		return i;
	}

	/*
	 * Update posisi Kamera
	 * menghitung kamera di antara 2 target (kalau ada)
	 * Kalau shakeTimer aktif, kamera goyang sebentar
	 * pastikan kamera ga keluar dari batas kawasan 
	 */
	static void updateCamera(boolean snap) {
		// i and j end up as the offset from the current camera to the wanted one; with no
		// lastTarget left the player-only path is taken.
		int i = -1;
		int j = -1;
		if (lastTarget != null) {
			// Subtraction binds tighter than >>, so the difference is taken in fixed point and
			// then turned into pixels.
			int k = player.posX - lastTarget.posX >> 8;
			int l = player.posY - lastTarget.posY >> 8;
			if (k < 0)
				k = -k;
			if (l < 0)
				l = -l;
			// The midpoint is framed only while both pixel distances are below 96.
			if (k < 96 && l < 96) {
				i = (player.posX + lastTarget.posX) / 2 >> 8;
				j = (player.posY + lastTarget.posY) / 2 >> 8;
				// Subtracting 64 centres the point on the 128-pixel screen; vertically it uses the
				// middle of the player's bounds.
				i = i - 64 - cameraX;
				j = j + (player.getBounds()[3] + player.getBounds()[1]) / 2 - 64 - cameraY;
			} else {
				lastTarget = null;
				i = -1;
				j = -1;
			}
		}
		if (lastTarget == null) {
			i = (player.posX >> 8) - 64;
			j = (player.posY >> 8) + (player.getBounds()[3] + player.getBounds()[1]) / 2 - 64;
			// The player-only target is further shifted by Player2.cameraLeadX in x and
			// Player2.cameraLeadY in y.
			i += Player2.cameraLeadX - cameraX;
			j += Player2.cameraLeadY - cameraY;
		}
		// The snap path jumps straight to the target and asks for a full redraw; the other path
		// damps the move by the player's velocity.
		if (snap) {
			GameCanvas.redrawAll = true;
			cameraX += i;
			cameraY += j;
		} else {
			cameraX += dampSpeed(i, player.velX >> 8);
			cameraY += dampSpeed(j, player.velY >> 8);
			if (shakeTimer > 0) {
				// Even timer values move the camera up 4 and odd ones down 4, so it alternates
				// every frame.
				cameraY += shakeTimer % 2 != 1 ? -4 : 4;
				shakeTimer--;
			}
		}
		// Assumes 8-pixel tiles and a 128-pixel view. The upper clamp runs last, so it wins when
		// the map is smaller than the view.
		if (cameraX < 0)
			cameraX = 0;
		if (cameraX > GameCanvas.mapWidth * 8 - 128)
			cameraX = GameCanvas.mapWidth * 8 - 128;
		if (cameraY < 0)
			cameraY = 0;
		if (cameraY > GameCanvas.mapHeight * 8 - 128)
			cameraY = GameCanvas.mapHeight * 8 - 128;
	}
}
