/**
 * The player character, run as a per-tick state machine. update reads GameCanvas.keyState, picks
 * nextState from the current mode, then applies it through setState and sets the camera lead. The
 * tile probes (canClimbWall, findLedge, findSurfaceAhead) write targetX/targetY, which
 * tryMoveToTarget or the calling case then commits. handleAction and moveOnTarget keep a partner
 * actor attached for pushing and pulling. Positions are fixed point with 8 fractional bits, so ">>
 * 8" gives pixels and "<< 8" converts pixel offsets back. Static fields are shared by every
 * instance.
 */
public class Player2 extends Actor {

    /**
     * Both are reset to mode at the start of each update. The helper methods write nextState, and
     * a case that calls setState itself also sets lastState so the transition block after the
     * switch does not run again.
     */
    static int lastState, nextState;

    int energy, maxEnergy;
    /**
     * Indices 0 to 6 are rewritten by initFromType; indices 7 to 9 are never touched here.
     */
    static byte[] powerups = new byte[10];
    /**
     * The camera offset: ±32 horizontally and ±21 vertically, recomputed at the end of every
     * update.
     */
    static int cameraLeadX, cameraLeadY;

    /**
     * The flags[0] value saved with the respawn point and restored through setFacing on respawn.
     */
    boolean respawnFacesLeft;
    /**
     * Incremented on every initFromType call; state 14 ends the level once it exceeds 3.
     */
    int deaths;
    int checkpointCooldown;
    /**
     * Set just before a respawn so initFromType restores powerups[4] after clearing the entries
     * above selectedLevel. It is cleared again at the end of initFromType.
     */
    boolean keepBreakPowerup = false;

    static long lastBlinkTime;

    static boolean blinking = false;
    static int blinkCount = 0;

    static boolean blinkShown = true;

    /**
     * Cycles through 0, 1 and 2 to throttle the key-4 action in the idle state; see that case.
     */
    static byte tapState = 0;

    static long lastTapTime = 0;
    public static long lastJumpTime;

    /**
     * Entries 0..selectedLevel become 1 and selectedLevel+1..6 become 0. For example,
     * selectedLevel 2 gives entries 0–2 set and 3–6 cleared. The current position is then stored
     * as the respawn point, and health and energy are refilled.
     */
    void initFromType() {
	for (int i = 0; i <= GameCanvas.selectedLevel; i++) {
	    powerups[i] = 1;
	}
	for (int i = GameCanvas.selectedLevel + 1; i < 7; i++) {
	    powerups[i] = 0;
	}
	if (keepBreakPowerup) {
	    powerups[4] = 1;
	}
	deaths++;
	// rangeMin and rangeMax hold the respawn X and Y here, not a range.
	rangeMin = posX;
	rangeMax = posY;
	respawnFacesLeft = flags[0];

	// With powerups[0] == 1 this gives 4 hit points; maxEnergy likewise becomes 100 when
	// powerups[5] == 1.
	maxHealth = 3 + powerups[0] * 1;
	health = maxHealth;
	maxEnergy = 60 + powerups[5] * 40;
	energy = maxEnergy;
	cameraLeadX = 32;
	cameraLeadY = -21;

	// Any push or pull partner is dropped so no grab survives a reset.
	partner = null;
	keepBreakPowerup = false;
    }

    /**
     * At full health this returns false with no side effects. Otherwise it adds exactly one point,
     * so health stays at or below maxHealth.
     */
    boolean drinkPotion() {
	if (health >= maxHealth) {
	    return false;
	}
	setState(21, 1);
	GameCanvas.playMusic(3, 1);
	GameCanvas.clearKeys();
	health++;
	return true;
    }

    /**
     * Ability 0 refills health at the current maxHealth. An owned ability below 6 is rejected, and
     * an owned ability of 6 or more only refills health when health is not full. Taking an unowned
     * 5 raises maxEnergy to 100. Taking an unowned 6+ adds a hit point: maxHealth 4 becomes 5 and
     * powerups[0] goes from 1 to 2. On success the player enters state 22.
     */
    boolean useAbility(int ability) {
	if (ability == 0) {
	    maxHealth = 3 + powerups[0] * 1;
	    health = maxHealth;
	    return true;
	}
	if (powerups[ability] > 0) {
	    if (ability < 6 || health >= maxHealth) {
		return false;
	    }
	    health = maxHealth;
	} else {
	    if (ability == 5) {
		maxEnergy = 100;
		energy = maxEnergy;
	    } else if (ability >= 6) {
		maxHealth++;
		health = maxHealth;
		// The cap of 4 keeps later resets at 7 hit points at most.
		if (powerups[0] < 4) {
		    powerups[0]++;
		}
	    }
	    powerups[ability] = 1;
	    health = maxHealth;
	}

	setState(22, 1);
	GameCanvas.playMusic(4, 1);
	GameCanvas.clearKeys();

	return true;
    }

    /**
     * Energy is clamped at 0 and the remainder returned, so callers test "> 0" to mean energy is
     * left after paying. For example, energy 4 minus 6 returns 0.
     */
    int reduceEnergy(int amount) {
	energy -= amount;
	if (energy < 0) {
	    energy = 0;
	}
	return energy;
    }

    /**
     * Copies velX to the partner so the partner moves with the player. If the side in the flags[0]
     * direction has blockLeft or blockRight below 3, the player's bounds edge is snapped against
     * the partner's opposite edge, with pixel bounds shifted into fixed point. If that side is
     * blocked, the partner is released through action 2.
     */
    void moveOnTarget() {
	partner.velX = velX;
	if (flags[0]) {
	    if (blockLeft < 3) {
		posX = partner.posX +
		       ((partner.getBounds()[2] - getBounds()[0]) << 8);
		return;
	    }
	} else {
	    if (blockRight < 3) {
		posX = partner.posX +
		       ((partner.getBounds()[0] - getBounds()[2]) << 8);
		return;
	    }
	}
	handleAction(2, partner);
    }

    /**
     * Action 1 attaches other as partner and may grab it, 2 releases it, 3 applies a hit, and 4
     * stores other's position as the respawn point.
     */
    void handleAction(int action, Actor other) {
	switch (action) {
	    case 1:
		// resolveCollision runs only when the partner changes, not on every contact.
		if (partner == null || !partner.equals(other)) {
		    partner = other;
		    resolveCollision(partner);
		}
		// "^" binds looser than "<", so the test is flags[0] XOR (posX < other.posX). The grab
		// needs other on the matching side, mode 1, other.data[0] > 0, feet within 2 pixels
		// vertically, and a free side.
		if ((flags[0] ^ posX < other.posX) && mode == 1 &&
		    other.data[0] > 0 &&
		    Math.abs(posY - other.posY) < (2 << 8) &&
		    (!flags[0] || blockLeft < 3) &&
		    (flags[0] || blockRight < 3)) {
		    setState(8, 1);
		    moveOnTarget();
		}
		break;
	    case 2:
		if (partner != null && partner.equals(other)) {
		    partner.velX = 0;
		    partner = null;
		    // Leaving the grab states 8/9/10 returns to state 0; in any other state the ground is
		    // probed again instead.
		    if (mode == 9 || mode == 10 || mode == 8) {
			setState(0, 1);
		    } else {
			probeVertical(1, true);
		    }
		}
		break;
	    case 3:
		// A nonzero timer means a recent hit; states 13 and 14 are already hit or dying.
		if (timer == 0 && mode != 13 && mode != 14) {
		    if (mode == 8 || mode == 10 || mode == 9) {
			partner.velX = 0;
			partner = null;
		    }
		    GameCanvas.hurt++;
		    // A player hanging in state 18 is dropped off first so the hit state starts from a
		    // normal pose.
		    if (mode == 18) {
			dropFromLedge(true);
		    }
		    // health is the hit budget. While some remain, a 30-tick timer blocks
		    // further hits; losing the last one enters state 14.
		    if (--health > 0) {
			lastBlinkTime = System.currentTimeMillis();
			blinking = true;
			blinkCount = 0;
			if (mode != 4) {
			    setState(13, 1);
			}
			// Actors of kind 2 or 3 do not turn the player toward themselves.
			if (other.kind != 2 && other.kind != 3) {
			    setFacing(posX > other.posX);
			}
			timer = 30;
			GameCanvas.playMusic(6, 1);
		    } else {
			blinking = false;
			setState(14, 1);
			GameCanvas.playMusic(2, 1);
		    }
		}
		break;
	    case 4:
		rangeMin = other.posX;
		rangeMax = other.posY;
		respawnFacesLeft = flags[0];
		Board.swapState(true);
		break;
	}
    }

    /**
     * This returns true whenever the wall on the facing side reads 4, which stops the jump key
     * from doing anything else that tick. It boosts only with powerups[3] and at least 24 energy:
     * the player turns around, enters state 16 and pays 24.
     */
    private boolean tryBoost() {
	if ((flags[0] && blockLeft == 4) || (!flags[0] && blockRight == 4)) {
	    if (powerups[3] > 0 && energy >= 24) {
		setFacing(!flags[0]);
		nextState = 16;
		reduceEnergy(24);
	    }
	    return true;
	}
	return false;
    }

    /**
     * The probe column sits 7 pixels past the front edge, and colAhead is its neighbour on the
     * player's side. Rows are scanned from one body height above the head down to the feet. With
     * top 3 and bottom 5, rows 1–5 are checked. A solid tile (type 3) in colAhead, or a first
     * solid tile in col outside [top, bottom), refuses the climb.
     */
    private boolean canClimbWall() {
	int col = ((posX >> 8) +
		   ((flags[0]) ? (bounds[0] - 7) : (bounds[2] + 7))) /
		  GameCanvas.tileWidth;
	int colAhead = col + ((flags[0]) ? 1 : -1);
	int bottom = ((posY >> 8) + bounds[3]) / GameCanvas.tileHeight;
	int top = ((posY >> 8) + bounds[1]) / GameCanvas.tileHeight;
	for (int row = top - (bottom - top); row <= bottom; row++) {
	    if (GameCanvas.tileType(colAhead, row) == 3) {
		return false;
	    }
	    if (GameCanvas.tileType(col, row) == 3) {
		if (row >= bottom || row < top) {
		    return false;
		}
		if (flags[0]) {
		    // The target is just outside the tile's near edge and one pixel above its top, in
		    // fixed point; "- 1 << 8" shifts after subtracting.
		    targetX = (col + 1) * GameCanvas.tileWidth << 8;
		} else {
		    targetX = col * GameCanvas.tileWidth - 1 << 8;
		}
		targetY = row * GameCanvas.tileHeight - 1 << 8;
		return true;
	    }
	}
	// With no wall to climb, a partner standing at exactly the same posY serves as the step, and
	// its top corner becomes the target.
	if (partner != null) {
	    byte[] box = partner.getBounds();
	    if (posY == partner.posY) {
		if (flags[0] && posX > partner.posX) {
		    targetX = partner.posX + (box[2] << 8);
		    targetY = partner.posY + (box[1] << 8);
		    return true;
		} else if (!flags[0] && posX < partner.posX) {
		    targetX = partner.posX + (box[0] << 8);
		    targetY = partner.posY + (box[1] << 8);
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Starts at the front edge in the row above the head and tries two rows upward, three columns
     * each, stepping in the facing direction.
     */
    private boolean findLedge() {
	int step = (flags[0]) ? -1 : 1;
	byte[] box = getBounds();
	int col = ((posX >> 8) +
		   ((flags[0]) ? (box[0]) : (box[2]))) /
		  GameCanvas.tileWidth;
	int row = ((posY >> 8) + box[1]) / GameCanvas.tileHeight - 1;
	for (int tries = 0; tries < 2; tries++) {
	    int probeCol = col;
	    for (int k = 0; k < 3; k++) {
		if (GameCanvas.tileType(probeCol, row) != 3) {
		    probeCol += step;
		    continue;
		}
		// blocked above or behind: try the next row up
		if (GameCanvas.tileType(probeCol, row - 1) == 3 ||
		    GameCanvas.tileType(probeCol - step, row) == 3) {
		    break;
		}
		if (flags[0]) {
		    targetX = (probeCol + 1) * GameCanvas.tileWidth << 8;
		} else {
		    targetX = probeCol * GameCanvas.tileWidth - 1 << 8;
		}
		targetY = row * GameCanvas.tileHeight - 1 << 8;
		return true;
	    }
	    row--;
	}
	return false;
    }

    /**
     * Looks at one tile 7 pixels ahead, 3 pixels below the head. That tile must be solid, while
     * the tile above it and both tiles in the column on the player's side must be empty.
     */
    private boolean findSurfaceAhead() {
	int col = ((posX >> 8) +
		   ((flags[0]) ? (bounds[0] - 7) : (bounds[2] + 7))) /
		  GameCanvas.tileWidth;
	int row = ((posY >> 8) + bounds[1] + 3) / GameCanvas.tileHeight;
	if (GameCanvas.tileType(col, row) != 3 ||
	    GameCanvas.tileType(col, row - 1) == 3 ||
	    GameCanvas.tileType(col - ((flags[0]) ? (-1) : 1), row) == 3 ||
	    GameCanvas.tileType(col - ((flags[0]) ? (-1) : 1), row - 1) == 3) {
	    return false;
	}
	if (flags[0]) {
	    targetX = (col + 1) * GameCanvas.tileWidth << 8;
	} else {
	    targetX = col * GameCanvas.tileWidth - 1 << 8;
	}
	targetY = row * GameCanvas.tileHeight - 1 << 8;
	return true;
    }

    /**
     * setState(18) and advanceFrame(2) must come before the checks, because the checks read the
     * bounds of the hanging pose. If the three tiles up from the feet in the centre column are
     * solid, or a box is near, the position and lastState are restored.
     */
    private boolean tryMoveToTarget() {
	int savedX = posX;
	int savedY = posY;
	posX = targetX;
	posY = targetY;
	setState(18, 0);
	advanceFrame(2);
	int col = ((posX >> 8) +
		   (bounds[0] + bounds[2]) / 2) /
		  GameCanvas.tileWidth;
	int row = ((posY >> 8) + bounds[3]) / GameCanvas.tileHeight;
	if (GameCanvas.tileType(col, row) == 3 ||
	    GameCanvas.tileType(col, row - 1) == 3 ||
	    GameCanvas.tileType(col, row - 2) == 3 ||
	    Board.isBoxNear((posY >> 8), (posX >> 8),
		flags[0])) {
	    posX = savedX;
	    posY = savedY;
	    setState(lastState, 0);
	    return false;
	}
	nextState = 18;
	return true;
    }

    /**
     * Moves down by the body height and half a width plus one pixel sideways, then enters falling
     * state 4. lastState is set as well so update's transition block does not reapply the state.
     * If probeVertical finds ground, the player stands instead.
     */
    private void dropFromLedge(boolean reset) {
	if (reset) {
	    setState(18, 0);
	    advanceFrame(2);
	}
	byte[] box = getBounds();
	posY += (box[3] - box[1]) << 8;
	setState(4, 1);
	nextState = 4;
	lastState = 4;
	byte[] box2 = getBounds();
	int offset = ((box2[2] - box2[0]) / 2 + 1) << 8;
	posX += (flags[0]) ? offset : -offset;
	if (probeVertical(1, true)) {
	    setState(0, 1);
	    nextState = 0;
	    lastState = 0;
	}
    }

    /**
     * When flags[0] is set this checks the right side (blockRight, scanAhead(false)); otherwise it
     * checks the left side.
     */
    private final boolean isClearBehind() {
	return ((flags[0] || blockLeft < 3 && scanAhead(true) <= 0) &&
		(!flags[0] || blockRight < 3 && scanAhead(false) <= 0));
    }

    /**
     * Needs powerups[4] and a left or right key state of 3. With more than 12 energy the player
     * enters state 7; otherwise the key is lowered to 2 so it is not retried every tick. Falling
     * through always sets nextState to 1, even for callers that ignore the result.
     */
    private boolean tryBreakBlock() {
	if (powerups[4] > 0 &&
	    (GameCanvas.keyState[2] == 3 || GameCanvas.keyState[3] == 3)) {
	    if (energy > 12) {
		nextState = 7;
		return true;
	    }
	    if (GameCanvas.keyState[2] == 3) {
		GameCanvas.keyState[2] = 2;
	    } else {
		GameCanvas.keyState[3] = 2;
	    }
	}
	nextState = 1;
	return false;
    }

    /**
     * Returns false, changing nothing, when flags[3] is unset or frame is -1. Otherwise energy
     * regains 1 per tick and timer and checkpointCooldown count down.
     */
    public boolean update(int dx, int dy) {
	if (!flags[3]) {
	    return false;
	}
	if (frame == -1) {
	    return false;
	}
	super.update(dx, dy);
	if (energy < maxEnergy) {
	    energy++;
	}
	if (timer > 0) {
	    timer--;
	}
	if (checkpointCooldown > 0) {
	    checkpointCooldown--;
	}

	lastState = mode;
	nextState = mode;
	// choose the next state from the current one and the pressed keys
	switch (lastState) {
	    case 1:
		if (blockDown < 2) {
		    nextState = 4;
		    break;
		}
		if (tryBreakBlock()) {
		    break;
		}
		if (GameCanvas.keyState[0] == 1) {
		    nextState = 3;
		} else if (GameCanvas.keyState[2] >= 1 || GameCanvas.keyState[3] >= 1) {
		    if ((this.flags[0] != (GameCanvas.keyState[2] >= 1))) {
			nextState = 0;
		    }
		} else {
		    nextState = 0;
		}
		break;
	    // No break here: state 21 runs state 0's logic on the same tick.
	    case 21:
		if (atEnd) {
		    nextState = 0;
		}
	    case 0:
		if (blockDown < 2) {
		    nextState = 4;
		} else if (GameCanvas.keyState[1] == 1 &&
			   blockDown >= 3) {
		    if (scanAhead(false) == 2) {
			setFacing(true);
		    } else if (scanAhead(true) == 2) {
			setFacing(false);
		    } else {
			break;
		    }
		    posX = targetX;
		    posY = targetY;
		    nextState = 20;
		} else if (GameCanvas.keyState[2] < 1 && GameCanvas.keyState[3] < 1) {
		    if (GameCanvas.keyState[0] == 1) {
			if (canClimbWall()) {
			    posX = targetX;
			    posY = targetY;
			    nextState = 19;
			} else if (findLedge()) {
			    nextState = 2;
			} else {
			    nextState = 3;
			}
		    } else if (powerups[1] > 0 && GameCanvas.keyState[4] == 1) {
			// repeated presses within 1500 ms switch the tap state
			if (tapState == 2) {
			    if (System.
				      currentTimeMillis() - lastTapTime >=
				1500) {
				tapState = 1;
				nextState = 11;
				lastTapTime = System.currentTimeMillis();
			    }
			} else if (tapState == 0) {
			    nextState = 11;
			    tapState = 1;
			    lastTapTime = System.currentTimeMillis();
			} else {
			    if (System.
				  currentTimeMillis() -
				lastTapTime < 1500) {
				tapState = 2;
			    }
			    nextState = 11;
			    lastTapTime = System.currentTimeMillis();
			}
		    }
		} else {
		    setFacing(GameCanvas.keyState[2] >= 1);
		    tryBreakBlock();
		}
		break;
	    case 17:
	    case 3:
		// Falls through into state 4. Rising states become falling once velY exceeds 3 pixels per
		// tick (3 << 8).
		if (velY > (3 << 8)) {
		    setState(4, 1);
		    nextState = 4;
		    lastState = 4;
		}
	    case 4:
		if (findSurfaceAhead() && tryMoveToTarget()) {
		    break;
		}
		if (GameCanvas.keyState[0] == 1) {
		    if (tryBoost()) {
			break;
		    }
		    // The air jump needs blockDown 1, powerups[2], and energy left after paying 6; state
		    // 17 cannot start it.
		    if (mode != 17 && blockDown == 1 && powerups[2] > 0 &&
			reduceEnergy(6) > 0) {
			lastJumpTime = System.currentTimeMillis();
			nextState = 15;
			break;
		    }
		}
		if (velY >= 0 && blockDown >= 2) {
		    nextState = 5;
		}
		break;
	    case 19:
		if (atEnd) {
		    posX += ((this.flags[0] ? -1 : 1)) << 8;
		    nextState = 0;
		}
		break;
	    case 15:
		// The state ends when energy runs out, when the jump key is no longer held and more than
		// 600 ms have passed since lastJumpTime, or when contact changes.
		long now = System.currentTimeMillis();
		boolean jumpReady = (GameCanvas.keyState[0] < 2 &&
				       now - lastJumpTime > 600);
		if (reduceEnergy(6) == 0 || jumpReady ||
		    blockDown != 1 || blockLeft >= 2 ||
		    blockRight >= 2) {
		    nextState = 4;
		}
		break;
	    case 16:
		if (atEnd) {
		    nextState = (energy == 0) ? 4 : 17;
		}
		break;
	    case 18:
		if (GameCanvas.keyState[0] == 1) {
		    nextState = 19;
		} else if (GameCanvas.keyState[1] == 1) {
		    dropFromLedge(true);
		} else if (GameCanvas.keyState[4] == 1) {
		    cameraLeadY = -cameraLeadY;
		}
		break;
	    case 5:
		if (atEnd) {
		    nextState = 0;
		}
		break;
	    case 7:
		if (atEnd) {
		    nextState = 6;
		}
		break;
	    case 6:
		if (blockDown < 2) {
		    nextState = 4;
		    byte[] box = getBounds();
		    posY += ((box[3] - box[1]) / 2) << 8;
		    break;
		}
		// Energy is charged before the key test, so every tick in state 6 costs 6.
		if (reduceEnergy(6) > 0 &&
		    (GameCanvas.keyState[2] == 3 ||
		     GameCanvas.keyState[3] == 3)) {
		    break;
		}
		if (GameCanvas.keyState[2] < 1 && GameCanvas.keyState[3] < 1) {
		    nextState = 0;
		    break;
		}
		setFacing(GameCanvas.keyState[2] >= 1);
		nextState = 0;
		break;
	    case 2:
		// Closes an eighth of the remaining distance per tick: 16 pixels (4096) gives a velX of
		// 512.
		super.velX = (targetX - posX) / 8;
		if ((findSurfaceAhead() || blockUp >= 2 || velY >= 0) &&
		    !tryMoveToTarget()) {
		    nextState = 4;
		}
		break;
	    case 20:
		if (atEnd && !tryMoveToTarget()) {
		    dropFromLedge(false);
		}
		break;
	    case 8:
		if (GameCanvas.keyState[2] >= 1 ||
		    GameCanvas.keyState[3] >= 1) {
		    boolean leftHeld = (GameCanvas.keyState[2] >= 1);
		    // A direction key pointing toward the partner pushes (state 9); the opposite key pulls
		    // (state 10) only when isClearBehind passes.
		    if ((leftHeld && posX > partner.posX) ||
			(!leftHeld && posX < partner.posX)) {
			nextState = 9;
		    } else if (isClearBehind()) {
			nextState = 10;
		    } else {
			break;
		    }
		    // The state is applied here, with lastState matched, so moveOnTarget runs in the new
		    // state.
		    setState(nextState, 1);
		    lastState = nextState;
		    moveOnTarget();
		} else if (GameCanvas.keyState[4] >= 1 ||
			   GameCanvas.keyState[1] >= 1) {
		    nextState = 0;
		    partner.velX = 0;
		    // 512 is 2 pixels, which separates the player from the partner on release.
		    posX += ((this.flags[0]) ? 512 : -512);
		} else if (GameCanvas.keyState[0] >= 1 && canClimbWall()) {
		    posX = targetX;
		    posY = targetY;
		    nextState = 19;
		}
		break;
	    case 9:
	    case 10:
		moveOnTarget();
		// moveOnTarget may have released the partner, so partner can be null here.
		if (partner != null) {
		    if (velX == 0 ||
			(mode == 9 &&
			 ((this.flags[0] && GameCanvas.keyState[2] <= 0) ||
			  (!this.flags[0] && GameCanvas.keyState[3] <= 0)))
			|| (mode == 10 &&
			    ((!this.flags[0] && GameCanvas.keyState[2] <= 0) ||
			     (this.flags[0] && GameCanvas.keyState[3] <= 0) ||
			     !isClearBehind()))) {
			nextState = 8;
			partner.velX = 0;
		    }
		}
		break;
	    case 12:
		if (atEnd) {
		    velX = 0;
		}
		break;
	    case 11:
		if (atEnd) {
		    nextState = 0;
		}
		break;
	    case 13:
	    case 22:
		if (atEnd) {
		    nextState = 0;
		}
		break;
	    case 14:
		// Respawn waits for the death animation to end and the player to stop vertically.
		if (atEnd && velY == 0) {
		    if (deaths > 3) {
			GameCanvas.finishLevel(false);
		    } else {
			Board.swapState(false);
			posX = rangeMin;
			posY = rangeMax;
			setFacing(respawnFacesLeft);
			if (powerups[4] > 0) {
			    keepBreakPowerup = true;
			}
			initFromType();
			checkpointCooldown = 100;
			Board.updateCamera(true);
			setState(21, 1);
		    }
		}
		break;
	}
	// Entering state 4 lowers the player 1 pixel and halves velX, and entering state 0 calls
	// moveStep; neither runs for state 11.
	if (lastState != nextState) {
	    setState(nextState, 1);
	    if (nextState != 11) {
		if (nextState == 4) {
		    posY += 256;
		    velX /= 2;
		} else if (nextState == 0) {
		    moveStep(true);
		}
	    }
	}
	if (nextState == 18 || nextState == 2 || nextState == 3 ||
	    nextState == 14 || nextState == 4 || nextState == 23) {
	    stopFrames(false);
	}
	if (nextState == 20 || nextState == 4) {
	    cameraLeadY = 21;
	} else if (nextState == 18 && lastState == 4) {
	    cameraLeadY = -21;
	} else if (nextState != 18) {
	    if (this.flags[0]) {
		cameraLeadX = -32;
	    } else {
		cameraLeadX = 32;
	    }
	    cameraLeadY = -21;
	}
	// Held keys override the cameraLeadX and cameraLeadY chosen above, every tick.
	if (GameCanvas.keyState[1] >= 1) {
	    cameraLeadY = 21;
	} else if (GameCanvas.keyState[2] >= 1) {
	    cameraLeadX = -32;
	} else if (GameCanvas.keyState[3] >= 1) {
	    cameraLeadX = 32;
	}
	return true;
    }

}
