/**
 * Runs one game object on a tile board: it reads and writes its state in a byte record, plays its
 * animation, moves it in 8-bit fixed point against tiles and a partner actor, and runs a behaviour
 * chosen by kind on each tick. update is the per-tick entry: an active actor moves in a way set by
 * its kind, adds acceleration to velocity, then hands off to a mode-driven state machine for its
 * kind. Those state machines call setState to switch mode, which restarts the animation and may
 * load speeds from the Layer. draw drives the animation through advanceFrame, whose atEnd flag the
 * behaviours poll before moving on. Collision boxes come per frame from the Layer, are cached in
 * bounds and mirrored by flags[0], and most behaviours act on the shared Board.player.
 */
public class Actor {

    /**
     * Per-kind Layer that supplies frames, frame timing, speed tables and boxes; load picks it
     * from Board.layers by kind.
     */
    Layer layer;

    /**
     * Selects the Layer and the movement and behaviour branches in update; save writes kinds 1 and
     * 2 without mode or position.
     */
    int kind;

    /**
     * Positions are fixed point with 8 fractional bits: the pixel is posX >> 8, so 0x100 is one
     * pixel.
     */
    int posX;
    int posY;

    /**
     * Per-tick displacement in the same fixed point; setState can load it from the Layer speed
     * table.
     */
    int velX;
    int velY;

    /**
     * Added to velocity after update has moved the actor, so a change shows in the motion one tick
     * later.
     */
    int accelX;
    int accelY;

    /**
     * Written only by scanAhead when it returns 2: the pixel beside the floor edge it found, in
     * fixed point.
     */
    int targetX;
    int targetY;

    /**
     * Bits of the record's flag byte: [0] mirrors horizontally (speeds, boxes, drawing), [1]
     * mirrors vertical speeds and drawing, [2] is set when the actor is spawned or woken, [3]
     * marks it active so that update runs it.
     */
    boolean flags[] = new boolean[4];

    /**
     * Kind-specific parameter bytes copied from the record; it stays unset when the size byte is
     * zero or negative, so kinds that index it need records that carry enough bytes.
     */
    byte data[];

    /**
     * Contact on the left after moveStep: -1 before probing, 2 when resolveCollision pushed
     * against another actor, 3 or 4 for a blocking tile, or the tile type found one pixel outside
     * the box.
     */
    byte blockLeft;

    byte blockUp;

    byte blockRight;

    /**
     * Same coding as blockLeft, for the floor; behaviours read >= 2 as standing on something and
     * >= 3 as standing on a tile.
     */
    byte blockDown;

    /**
     * Frame number in the Layer for the current mode and frameIndex, or -1 when hidden by
     * setState(-1, ...); update skips hidden actors.
     */
    int frame;

    /**
     * Behaviour and animation state; it indexes the Layer's per-mode tables, so it must lie within
     * them unless it is -1.
     */
    int mode;

    int frameIndex;

    /**
     * Ticks the current frame has been shown; -1 freezes the animation until setState or an
     * advanceFrame jump.
     */
    byte frameCounter;

    /**
     * When true, advanceFrame holds the last frame instead of wrapping to the first.
     */
    boolean stopAtEnd;

    /**
     * Set by advanceFrame when the mode's frame list runs past its end, and cleared only by
     * setState, so behaviours can wait on it for an animation to finish.
     */
    boolean atEnd;

    /**
     * Box as left, top, right, bottom in pixels from the position, already mirrored; computeBounds
     * replaces the array on each call.
     */
    byte bounds[];

    /**
     * Actor that moveStep resolves collisions against on every substep; guards also activate and
     * place it.
     */
    Actor partner;

    int health;

    int maxHealth;

    /**
     * Limits or home positions in fixed point; engageRange and updateGuard read zero as unset.
     */
    int rangeMin;
    int rangeMax;

    /**
     * Guards count it down while recovering and flip it between 0 and 1 to pick attack modes.
     */
    int timer;

    /**
     * Ticks a defeated guard waits before it recovers.
     */
    final int resetTime = 45;

    /**
     * Position of the most recently drawn kind 5 actor; draw reads lastX to decide whether to skip
     * some kind 8 actors, so the result depends on draw order.
     */
    static int lastX = -1;
    static int lastY = -1;

    /**
     * Record layout read here: two skipped bytes, kind, mode, flag byte, size, big-endian unsigned
     * pixel X and Y, eight skipped bytes, then size bytes of data; save writes the same offsets.
     */
    public void load(byte data[], int offset) {

    	offset += 2;

    	kind = data[ offset++ ];

    	layer = Board.layers[kind];

    	mode = data[ offset++ ];

    	byte f = data[ offset++ ];

    	flags[0] = (f & 1) != 0;
    	flags[1] = (f & 2) != 0;
    	flags[2] = (f & 4) != 0;
    	flags[3] = (f & 8) != 0;

    	byte size = data[ offset++ ];

    	// Converts pixels to fixed point, so a stored 300 gives posX 76800.
    	posX = GameCanvas.readUnsignedShort(data, offset) << 8;
    	offset += 2;

    	posY = GameCanvas.readUnsignedShort(data, offset) << 8;
    	offset += 2;

    	offset += 8;

        if (size > 0) {

        	this.data = new byte[ size ];

        	System.arraycopy(data, offset, this.data, 0, size);

        } //~ if (size > 0)

    	// Speeds for the stored mode are loaded before initFromType, which may call setState again
    	// or read data.
    	setState(mode, 1);

    	initFromType();

    }

    /**
     * Writes into a record laid out as load reads it, leaving kind, size and the skipped bytes as
     * they were.
     */
    public void save(final byte data[], int offset) {

    	offset += 3;

    	// For kinds 1 and 2 the stored mode byte is left alone, so these actors reload in their
    	// first mode.
    	if (kind != 2 && kind != 1) data[ offset ] = (byte) mode;

    	offset++;

    	byte f = 0;

    	// Rebuilds the flag byte in the bit order load uses: flags 0 and 3 set give 9.
    	if (flags[0]) f++;
    	if (flags[1]) f += 2;
    	if (flags[2]) f += 4;
    	if (flags[3]) f += 8;

    	data[ offset++ ] = f;

    	// Kinds 1 and 2 also keep their stored position, so they restart where the record first
    	// placed them.
    	if (kind == 2 || kind == 1) return;

    	// Skips the size byte.
    	offset++;

    	// Drops the fraction and writes the pixel value high byte first, matching
    	// readUnsignedShort in load.
    	int pos = posX >> 8;
    	data[ offset++ ] = (byte) (pos >> 8);
    	data[ offset++ ] = (byte) pos;

    	pos = posY >> 8;
    	data[ offset++ ] = (byte) (pos >> 8);
    	data[ offset++ ] = (byte) pos;

    }

    /**
     * Returns false and does nothing for an inactive or hidden actor; otherwise it moves the
     * actor, applies acceleration, runs the behaviour for its kind and returns true.
     */
    boolean update(int now, int touched) {

        if (!flags[3]) return false;

        if (frame == -1) return false;

        switch (kind) {

        	// These kinds move with tile and partner collision; kind 2 moves straight through
        	// tiles, and other kinds do not move here.
        	case 6: case 5: case 1: case 4:

            	moveStep(false);

            	break;

        	case 2:

                posX += velX;
                posY += velY;

                break;

        } //~ switch (kind)

        velX += accelX;
        velY += accelY;

        // Only downward speed is capped, at 16 pixels per tick; upward speed has no limit.
        if (velY > 0x1000) velY = 0x1000;

        // Behaviour runs after movement, so it sees this tick's position and block fields.
        switch (kind) {

        	case 0: updatePlate();      break;

			case 1: updateLooseTile();  break;

			case 2: turnAround();       break;

			case 3: updateSpikes();     break;

			case 4: updateGuard();      break;
			case 6: interact();         break;

			case 7: charge();           break;

        	case 8: updateItem();       break;

        	case 9: stopIfAtEnd();      break;

        } //~ switch (kind)

		return true;

    }

    /**
     * Bit 0 of appear decides whether the new mode's speeds are loaded; with 0 the old velocity
     * and acceleration stay, so callers can change the look without changing the motion.
     */
    void setState(int newMode, int appear) {

    	atEnd = false;

		mode = newMode;

		// Mode -1 hides the actor: frame -1 makes update skip it and makes computeBounds return an
		// all-zero box.
		if (mode == -1) {

			frame = frameIndex = -1;

			computeBounds();

		} else {

	    	frameIndex = 0;

	    	frameCounter = 0;

	    	frame = layer.frameAt(mode, frameIndex);

	    	stopAtEnd = false;

	    	computeBounds();

	    	if ((appear & 1) > 0) {

            	// Each mask bit gates one of four entries at mode*4: bit 0 velX, 1 velY, 2 accelX,
            	// 3 accelY; mask 5 loads velX and accelX and keeps the vertical values.
            	byte mask = layer.speedMasks[mode];

            	if ((mask & 1) != 0) {

            		velX = layer.speeds[mode * 4 + 0];

            		// Table speeds are stored unmirrored, so flags[0] negates the horizontal parts
            		// and flags[1] the vertical ones.
            		if (flags[0]) velX = -velX;

            	} //~ if ((mask & 1) != 0)

            	if ((mask & 2) != 0) {

            		velY = layer.speeds[mode * 4 + 1];

            		if (flags[1]) velY = -velY;

            	} //~ if ((mask & 2) != 0)

            	if ((mask & 4) != 0) {

            		accelX = layer.speeds[mode * 4 + 2];

            		if (flags[0]) accelX = -accelX;

            	} //~ if ((mask & 4) != 0)

            	if ((mask & 8) != 0) {

            		accelY = layer.speeds[mode * 4 + 3];

            		if (flags[1]) accelY = -accelY;

            	} //~ if ((mask & 8) != 0)

	    	} //~ if ((appear & 1) > 0)

        } //~ if (mode == -1) ~else

    }

    /**
     * instant freezes the current frame at once; otherwise the mode plays to its last frame and
     * stays there, and atEnd is still set.
     */
    void stopFrames(boolean instant) {

    	if (instant) frameCounter = -1;

    	else stopAtEnd = true;

    }

    /**
     * offset 0 is a normal tick that honours frame timing and freezing; any other offset jumps
     * that many frames at once. Returns the new frame, or -1 when hidden or frozen.
     */
    int advanceFrame(int offset) {

        if (frame < 0) return -1;

        if (offset == 0) {

        	if (frameCounter < 0) return -1;

	        frameCounter++;

	        // Each frame is held for layer.frameTicks ticks before moving on.
	        if (frameCounter < layer.frameTicks(mode, frameIndex)) return frame;

	        offset = 1;

        } //~ if (offset == 0)

        // A jump also sets frameCounter to 0 below, so it restarts an animation frozen with
        // stopFrames(true).
        frameIndex += offset;

        // Running past the end sets atEnd either way: a 3-frame mode at index 2 stepping by 1
        // wraps to 0, or stays at 2 when stopAtEnd is set.
        if (frameIndex >= layer.modeLengths[mode]) {

        	if (stopAtEnd) frameIndex--;

        	else {

        		frameIndex = 0;

        	} //~ if(stopAtEnd) ~else

        	atEnd = true;

        } //~ if (frameIndex >= layer.modeLengths[mode])

        frame = layer.frameAt(mode, frameIndex);

        computeBounds();

        frameCounter = 0;

        return frame;
    }

    /**
     * Converts the position to screen pixels by subtracting the shift, one pixel lower. It also
     * ticks the animation, so animation pace follows the draw rate and pauses while a message
     * shows or screen is not 0.
     */
    public void draw(int shiftX, int shiftY, int layerPos) {

    	int x = shiftX;

    	// shiftX now holds shiftY, so the vertical position below is offset by shiftY.
    	shiftX = shiftY;

        int posX = (this.posX >> 8) - x;
        int posY = (this.posY >> 8) - shiftX;

        posY++;

        // The frame is skipped only for a kind 8 actor on level 0 with posY of at least 55000
        // while lastX lies in either of two ranges; every other case draws.
        if (
        		GameCanvas.selectedLevel != 0 ||
        		kind != 8 ||
        		this.posY < 55000 ||
        		(lastX < 69888 || lastX >= 76928) &&
        		(lastX < 83328 || lastX > 91904)
        ) {

        layer.drawFrame(posX, posY, flags[0], flags[1], frame, kind);

        } //~ if (...)

        if (kind == 5) {

        	lastX = this.posX;
        	lastY = this.posY;

        } //~ if (kind == 5)

        if (GameCanvas.messageIndex < 0 && GameCanvas.screen == 0) advanceFrame(0);

    }

    /**
     * frameBounds holds 8 bytes per frame: the main box as left, top, right, bottom, then an
     * alternate box in the same order. Mirroring negates and swaps the horizontal edges, so (-3,
     * -10, 5, 0) becomes (-5, -10, 3, 0).
     */
    byte[] computeBounds() {

    	bounds = new byte[ 4 ];

    	byte bs[] = layer.frameBounds;

        // A hidden actor or a layer with no boxes gets all zeros, which collidesWith treats as
        // having no box.
        if (frame == -1 || bs == null) return bounds;

        bounds[1] = bs[frame * 8 + 1];
        bounds[3] = bs[frame * 8 + 3];

        if (flags[0]) {

        	bounds[0] = (byte)(-bs[frame * 8 + 2]);
        	bounds[2] = (byte)(-bs[frame * 8 + 0]);

        } else {

        	bounds[0] = bs[frame * 8 + 0];
        	bounds[2] = bs[frame * 8 + 2];

        } //~ if (flags[0]) ~else

	    return bounds;

    }

    /**
     * Builds the cache on first use; after that it returns the same array until computeBounds
     * replaces it.
     */
    byte[] getBounds() {

    	if (bounds == null) computeBounds();

        return bounds;

    }

    /**
     * Reads the second four bytes of the frame's entry the same way computeBounds reads the first
     * four, and allocates a new array on every call.
     */
    byte[] getAltBounds() {

    	byte bs[] = layer.frameBounds;

    	byte altB[] = new byte[ 4 ];

        if (frame == -1 || bs == null) return altB;

        altB[1] = bs[frame * 8 + 4 + 1];
        altB[3] = bs[frame * 8 + 4 + 3];

        if (flags[0]) {

        	altB[0] = (byte) (-bs[frame * 8 + 4 + 2]);
        	altB[2] = (byte) (-bs[frame * 8 + 4 + 0]);

        } else {

        	altB[0] = bs[frame * 8 + 4 + 0];
        	altB[2] = bs[frame * 8 + 4 + 2];

        } //~ if (flags[0]) ~else

        return altB;

    }

    /**
     * Mirrors the motion along with the facing, so the actor keeps moving the way it faces;
     * nothing changes when the flag already matches.
     */
    void setFacing(boolean newFlag0) {

        if (flags[0] == newFlag0) return;

        flags[0] = newFlag0;

        velX = -velX;
        accelX = -accelX;

        computeBounds();

    }

    /**
     * Tests this actor's main box against the other's alternate box, the pairing the behaviours
     * use for damage.
     */
    boolean collidesWithAlt(Actor other) {

    	int posX = other.posX;
    	int posY = other.posY;
    	byte otherBS[] = other.getAltBounds();

    	return collidesWith(posX, posY, otherBS, 0);

    }

    boolean collidesWith(Actor other) {

    	int posX = other.posX;
    	int posY = other.posY;
    	byte otherBS[] = other.getBounds();

    	return collidesWith(posX, posY, otherBS, 0);

    }

    /**
     * Boxes are offsets from each owner's pixel position, and maxDiff widens this actor's box on
     * all sides. Touching edges count as a hit: with dX 10 and the other's left at -2, the edges
     * meet at 8, and a right edge of 8 still overlaps.
     */
    boolean collidesWith(int otherX, int otherY, byte other[], int maxDiff) {

        // A zero-width box, as returned for hidden actors, never collides.
        if (other[0] == other[2]) return false;

        byte myself[] = getBounds();

    	int dX = (otherX - this.posX) >> 8;
        int dY = (otherY - this.posY) >> 8;

        if (
    		dX + other[0] > myself[2] + maxDiff ||
        	dY + other[1] > myself[3] + maxDiff ||
        	dX + other[2] < myself[0] - maxDiff ||
        	dY + other[3] < myself[1] - maxDiff
        ) return false;

        return true;

    }

    boolean moveStep(boolean moveIfZero) {

    	if (!moveIfZero && velX == 0 && velY == 0) return false;

        boolean skipX = velX == 0;
        boolean skipY = velY == 0;

        // Substeps keep each step under about one tile so walls are not skipped: with 16-pixel
        // tiles and velX 0x2800 (40 pixels), 0x2800 / 16 >> 8 is 2, mag becomes 3, and each step
        // is 0x2800 / 3.
        int mag = Math.max(
    		Math.abs(velX / GameCanvas.tileWidth ) >> 8,
    		Math.abs(velY / GameCanvas.tileHeight) >> 8
    	);

        mag++;

        int stepX = velX / mag;
        int stepY = velY / mag;

        // -1 marks a side not probed in this call, so the edge probes at the end fill in only the
        // sides nothing touched.
        blockLeft  = -1;
        blockRight = -1;
        blockUp    = -1;
        blockDown  = -1;

        // With no vertical speed, the column at the position is probed once; a blocking tile
        // pushes the actor past its right side when flags[0] is set, otherwise before its left
        // side.
        if (skipY) probeHorizontal(0, false);

    	// Before moving, a wall already touching on either side cancels any step toward it.
    	if (flags[0]) {

            if (probeHorizontal(-1, false) && stepX < 0) stepX = 0;
            if (probeHorizontal( 1, false) && stepX > 0) stepX = 0;

    	} else {

            if (probeHorizontal( 1, false) && stepX > 0) stepX = 0;
            if (probeHorizontal(-1, false) && stepX < 0) stepX = 0;

    	} //~ if (flags[0]) ~else

        // Each substep moves one axis and probes in that axis's direction of travel; a hit keeps
        // the probe's push-out and zeroes that axis's step for the remaining substeps.
        for (int step = 0; step < mag; step++) {

            posX += stepX;

            if (velX != 0) {

                boolean collided;

                if (velX > 0) collided = probeHorizontal(1, false);

                else collided = probeHorizontal(-1, false);

                if (collided) stepX = 0;

            } //~ if (velX != 0)

            posY += stepY;

            if (velY != 0) {

                boolean collided;

                if (velY > 0) collided  = probeVertical(1, false);

                else collided = probeVertical(-1, false);

                if (collided) stepY = 0;

            } //~ if (velY != 0)

            // resolveCollision can zero the velocity, for example when landing on the partner,
            // which then stops the matching step.
            if (partner != null && resolveCollision(partner)) {

                if (velX == 0) stepX = 0;
                if (velY == 0) stepY = 0;

            } //~ if (partner != null && resolveCollision(partner))

        } //~ for (int step = 0; step < mag; step++)

        // A zero vertical step ends vertical motion, and this also holds when velY was zero to
        // start with; a stopped fall also clears accelY until setState loads it again.
        if (stepY == 0) {

            if (velY > 0) accelY = 0;

            velY = 0;

        } //~ if (stepY == 0)

        // Sides not yet probed are checked one pixel outside the box to record the tile there; a
        // blocking tile there still snaps the position flush.
        if (blockLeft  == -1) probeHorizontal(-1, true);
        if (blockRight == -1) probeHorizontal( 1, true);
        if (blockUp    == -1) probeVertical(-1, true);
        if (blockDown  == -1) probeVertical(1, true);

        // Returns false only when nothing moved and moveIfZero is false.
        return true;

    }

    /**
     * Pushes this actor out of the other's main box and sets a 2 in the block field for the side
     * of contact; returns false when the boxes do not overlap. It reads bounds directly, so this
     * actor's box must already be built.
     */
    boolean resolveCollision(Actor other) {

    	final int dX = (posX - other.posX) >> 8;
    	final int dY = (posY - other.posY) >> 8;

    	final byte otherBS[] = other.getBounds();

        if (
    		dX + bounds[0] > otherBS[2] ||
    		dX + bounds[2] < otherBS[0] ||
    		dY + bounds[1] > otherBS[3] ||
    		dY + bounds[3] < otherBS[1]
        ) return false;

        // Falling: if the overlap below is no more than this tick's fall, the actor is set on top
        // and all motion stops; a deeper overlap is handled as a side hit.
        if (velY > 0) {

            if (dY + bounds[3] >= otherBS[1]) {

            	final int dPosY = ((dY + bounds[3]) - otherBS[1]) << 8;

            	if (dPosY <= velY) {

                    posY -= dPosY;

                    blockDown = 2;

                    velX = 0;
                    velY = 0;

                    accelY = 0;

                    return true;

            	} //~ if (dPosY <= velY)

            } //~ if (dY + bounds[3] >= otherBS[1])

        } else if (velY < 0) {

            // Rising: a small enough overlap moves the actor back below and stops only vertical
            // speed.
            if (dY + bounds[1] <= otherBS[3]) {

            	final int dPosY = ((dY + bounds[1]) - otherBS[3]) << 8;

            	if (dPosY >= velY) {

                    posY -= dPosY;

                    blockUp = 2;

                    velY = 0;

                    return true;

            	} //~ if (dPosY >= velY)

            } //~ if (dY + bounds[1] <= otherBS[3])

        } else while(true) {

            // With no vertical speed, standing exactly on the other's top counts as floor; the
            // loop only serves as a block that can be left with break.
            if (dY + bounds[3] == otherBS[1]) {

                blockDown = 2;

                return true;

            } //~ if (dY + bounds[3] == otherBS[1])

            break;

        } //~ while(true) ~else if (velY != 0) ~else if (velY == 0)

        // The contact side depends on which of this box's edges sticks out past the other box;
        // when neither does, flags[0] picks left.
        if (dX + bounds[0] < otherBS[0]) {

            if (dX > otherBS[2]) blockLeft = 2;

            else blockRight = 2;

        } else if (dX + bounds[2] > otherBS[2]) {

            if (dX < otherBS[0]) blockRight = 2;

            else blockLeft = 2;

        } else if (flags[0]) {

            blockLeft = 2;

        } else {

            blockRight = 2;

        } //~ if (dX + bounds[0] < otherBS[0]) ~elseif ... ~elseif ... ~else

        // Shifts this actor so the touching edges line up; no shift happens when the opposite side
        // already holds a tile value above 2.
        if (blockLeft == 2) {

        	if (blockRight <= 2)
        		posX -= ((dX + bounds[0]) - otherBS[2]) << 8;

        } else if (blockRight == 2 && blockLeft <= 2) {

        	posX -= ((dX + bounds[2]) - otherBS[0]) << 8;

        } //~ if (blockLeft == 2) ~elseif

        return true;

    }

    /**
     * dir -1 checks the column at the left edge, 1 at the right edge and 0 at the position itself;
     * isNull true tests one pixel further out and records the type found even when nothing blocks.
     * Rows run from the box bottom up to one pixel below its top.
     */
    boolean probeHorizontal(int dir, boolean isNull) {

        int x = posX >> 8;

        if (dir == -1) {

            x += bounds[0];

            if (isNull) x--;

        } else if (dir ==  1) {

            x += bounds[2];

            if (isNull) x++;

        } //~ if (dir == -1) ~if ...

        // Negative x gets column -1 because integer division would round it toward zero into
        // column 0.
        final int col = (x < 0) ? (-1) : (x / GameCanvas.tileWidth);

        int topRow = ((posY >> 8) + bounds[1] + 1) / GameCanvas.tileHeight;
        final int botRow = ((posY >> 8) + bounds[3]) / GameCanvas.tileHeight;

        byte type = 0;

        // Scans bottom-up and stops at the first type 3 tile, reporting it as 4 when it lies below
        // the top row; with no hit, type holds the top row's tile type.
        for (int y = botRow; y >= topRow; y--) {

            type = GameCanvas.tileType(col, y);

            if (type != 3) continue;

            if (y != topRow) type = 4;

            if (dir == -1 || dir == 0 && flags[0]) {

                // Snaps the box edge to the first pixel beside the tile: column 2 with 16-pixel
                // tiles and left edge -4 puts the pixel X at 52.
                posX = ((col + 1) * GameCanvas.tileWidth - bounds[0]) << 8;

            } else {

                posX = (col * GameCanvas.tileWidth - 1 - bounds[2]) << 8;

            } //~ if (dir == -1 || ...) ~else

            isNull = true;

            break;

        } //~ for (int y = botRow; y >= topRow; y--)

        if (isNull) {

       		if (dir == -1) blockLeft = type;
       		else if (dir == 1) blockRight = type;

        } //~ if (isNull)

        // True on a hit, and also when the last tile seen has a type above 3.
        return type >= 3;

    }

    /**
     * Same scheme vertically: it checks each column the box spans, left to right, and records into
     * blockUp or blockDown; only type 3 blocks.
     */
    boolean probeVertical(int dir, boolean isNull) {

        final int leftCol = ((posX >> 8) + bounds[0]) / GameCanvas.tileWidth;
        final int rightCol = ((posX >> 8) + bounds[2]) / GameCanvas.tileWidth;

        int y = posY >> 8;

        int dY;

        if (dir == -1) {

            dY = y + bounds[1];

            if (isNull) dY--;

        } else {

            dY = y + bounds[3];

            if (isNull) dY++;

        } //~ if (dir == -1) ~else

        y = dY / GameCanvas.tileHeight;

        byte type = 0;

        for (int x = leftCol; x <= rightCol; x++) {

            type = GameCanvas.tileType(x, y);

            if (type != 3) continue;

            if (dir == -1) {

                // The shift applies to the whole pixel value, as in the other branch.
                posY = (y + 1) * GameCanvas.tileHeight - bounds[1] << 8;

            } else {

                posY = (y * GameCanvas.tileHeight - 1 - bounds[3]) << 8;

            } //~ if (dir == -1) ~else

            isNull = true;

            break;

        } //~ for (int x = leftCol; x <= rightCol; x++)

        if (isNull) {

       		if (dir == -1) blockUp   = type;
       		else           blockDown = type;

        } //~ if (isNull)

        return type == 3;

    }

    /**
     * Looks along the floor row just under the box, starting beneath the posThere edge and moving
     * toward the other edge and one column past it. Returns 0 when the first column has floor or
     * no floor tile follows, 1 when the tile one row below the gap's last column is type 3,
     * otherwise 2 after setting targetX and targetY.
     */
    int scanAhead(boolean direction) {

        byte bottom = bounds[3];

        int posThere;
        int posAhead;

        int sign;

        if (direction) {

        	posThere = bounds[0];
        	posAhead = bounds[2];

        	sign = 1;

        } else {

        	posThere = bounds[2];
        	posAhead = bounds[0];

        	sign = -1;

        } //~ if (direction) ~else

        int firstCol = ((posX >> 8) + posThere) / GameCanvas.tileWidth;
        int lastCol  = ((posX >> 8) + posAhead) / GameCanvas.tileWidth + sign;

        int floorRow = (posY >> 8) + bottom + 1;

        floorRow /= GameCanvas.tileHeight;

        // Starting at 3 makes floor in the first column return 0 at once; after any other tile
        // prevType never holds 3 again.
        byte prevType = 3;

        int col = firstCol;

        while(col != lastCol) {

            final byte type = GameCanvas.tileType(col, floorRow);

            if (type != 3) {

                prevType = type;

                col += sign;

                continue;

            } //~ if (type != 3)

            if (prevType == 3) return 0;

            int abyssCol = col - sign;

            // Runs once, for the row below the floor only.
            for (int checkRow = floorRow + 1; checkRow > floorRow; checkRow--) {

                if (GameCanvas.tileType(abyssCol, checkRow) == 3) return 1;

            } //~ for (int checkRow = floorRow + 1; checkRow > floorRow; checkRow--)

            int groundCol = abyssCol + sign;

            if (direction) {

            	// The target is the pixel of the gap column next to the ground column, one pixel
            	// above the floor row.
            	targetX = (groundCol * GameCanvas.tileWidth - 1) << 8;

            } else {

            	targetX = ((groundCol + 1) * GameCanvas.tileWidth) << 8;

            } //~ if (direction) ~else

            targetY = (floorRow * GameCanvas.tileHeight - 1) << 8;

            return 2;

        } //~ while(col != lastCol)

        return 0;

    }

    /**
     * Sets starting values by kind, once, after load.
     */
    void initFromType() {

    	switch (kind) {

    		case 1:

    			// Keeps the start height so updateLooseTile can put the tile back there.
    			rangeMin = rangeMax = posY;

    			break;

    		case 2:

    			switch (mode) {

    				case 0:
    				case 1:

    					// data[0] and data[1] are unsigned pixel distances back and forward: a
    					// pixel X of 100 with 20 and 30 gives limits at pixels 80 and 130.
    					rangeMin = posX - ((data[0] & 0xff) << 8);
    					rangeMax = posX + ((data[1] & 0xff) << 8);

    					break;

    				default:

    					rangeMin = posY - ((data[0] & 0xff) << 8);
    					rangeMax = posY + ((data[1] & 0xff) << 8);

    					break;

    			} //~ switch (mode) ~case 2:

    			break;

    		case 4:

    			// Kind 4 takes 2 hits on levels below 3, otherwise 3.
    			health = maxHealth = GameCanvas.selectedLevel < 3 ? 2 : 3;

    			timer = 0;

    			// Mode 9 stores the position in both limits, which engageRange treats as a mode 9
    			// start; mode 6 stores only a home X, and other modes leave the limits unchanged.
    			if (mode == 9) {

    				rangeMin = rangeMax = posX;

    				break;

    			} //~ if (mode == 9)

    			if (mode == 6) rangeMin = posX;

    			break;

    		case 7:

    			maxHealth = 2;
    			health = 2;

    			break;

			case 8:

				switch (mode) {

					case 1:

						// A powerup already owned hides the pickup.
						if (Player2.powerups[data[0]] > 0) flags[3] = false;

						break;

					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:

						// Shown frozen on its first frame, keeping the speeds loaded in load.
						setState(mode, 0);

						stopFrames(true);

						break;

					case 11:
					case 12:
					case 13:
					case 14:

						// Modes 13 and 14 restart as 11 and 12, and switch back only while the
						// prince overlaps it with checkpointCooldown above 50.
						if (mode == 13 || mode == 14) setState(mode - 13 + 11, 1);

						if (Board.player.checkpointCooldown > 50 && Board.player.collidesWith(this)) {

							setState(mode - 11 + 13, 1);

							Board.player.checkpointCooldown = 50;

						} //~ if (Board.player.checkpointCooldown > 50 && ...)

						break;

		        } //~ switch (mode) ~case 8:

				break;

        } //~ switch (kind)

    }

    /**
     * Reports whether the attacker Board finds for this actor counts: kinds 1 and 3 always, kind 2
     * also after being put in mode 4, kinds 4 and 5 only when this actor's data[1] is positive,
     * others never.
     */
    boolean struck() {

        Actor event = Board.findAttackerOf(this);

        if (event == null) return false;

        switch (event.kind) {

        	case 1: case 3:

        		break;

        	case 2:

        		event.setState(4, 1);

        		break;

        	case 4: case 5:

        		return data[1] > 0;

        	default:

        		return false;

        } //~ switch (event.kind)

        return true;

    }

    /**
     * Kind 6 behaviour in paired modes: 0/4 supported, 1/5 unsupported (blockDown below 2), 2/6
     * struck and removed once their animation ends; each pair tells the player through
     * handleAction.
     */
    void interact() {

    	switch (mode) {

    		case 0: case 4:

    			// Clears horizontal speed on each resting tick so pushes do not carry over.
    			velX = 0;

    			if (struck()) {

    				if (data[2] >= 0) {

    					// When data[3] is non-negative, even ticks use it in place of data[2], so
    					// the spawned slot alternates.
    					byte index = data[data[3] >= 0 && GameCanvas.now % 2 == 0 ? 3 : 2];

    					if (Board.actors[index] == null) Board.actors[index] = Board.createActor(index);

    					Actor spawned = Board.actors[index];

    					spawned.flags[3] = true;
    					spawned.flags[2] = true;

    					// spawned at the horizontal centre of this actor
    					spawned.posX = posX + ((getBounds()[0] + getBounds()[2]) << 7);
    					spawned.posY = posY;

    				} //~ if (data[2] >= 0)

    				Board.player.handleAction(2, this);

    				setState(mode + 2, 0);

    				break;

    			} //~ if (struck())

    			if (blockDown < 2) {

    				Board.player.handleAction(2, this);

    				setState(mode + 1, 1);

    				break;

    			} //~ if (blockDown < 2)

    			// The box widened by 8 pixels lets the player count as touching from a short
    			// distance.
    			if (Board.player.collidesWith(posX, posY, getBounds(), 8)) {

    				Board.player.handleAction(1, this);

    				break;

    			} //~ if (Board.player.collidesWith(...))

    			Board.player.handleAction(2, this);

    			break;

    		case 1: case 5:

    			if (struck()) {

    				Board.player.handleAction(2, this);

    				setState(mode + 1, 0);

    				break;

    			} //~ if (struck())

    			// Landing returns to the supported mode of the pair with speeds reloaded.
    			if (blockDown >= 2) setState(mode - 1, 1);

    			break;

    		case 2: case 6:

    			if (atEnd) flags[3] = false;

    			break;

    		case 3:

    			// Links through the player's partner only when it sits at exactly this height.
    			if (Board.player.partner != null && Board.player.partner.posY == posY)
    				Board.player.partner.partner = this;

    			break;

    	} //~ switch (mode)

    }

    /**
     * Starts a hint: resets paging, holds it until 100 ticks from now, idles the player and drops
     * pending keys.
     */
    void showMessage(byte message) {

    	// Ignored for negative messages or while hintsOn is 0.
    	if (message >= 0 && GameCanvas.hintsOn > 0) {

    		GameCanvas.messageIndex = message;

    		GameCanvas.messageLine = 0;

    		GameCanvas.messageHoldTime = GameCanvas.now + 100;

    		Board.player.setState(0, 1);

    		GameCanvas.clearKeys();

    	} //~ if (message >= 0 && GameCanvas.hintsOn > 0)

    }

    /**
     * True when the reported attacker is not kind 5. A kind 5 attacker instead moves this actor to
     * mode 16, sets flags[0] when the attacker is to the right, and gives false.
     */
    boolean tryEngage() {

        Actor event = Board.findAttackerOf(this);

        if (event == null) return false;

        if (event.kind == 5) {

            setState(16, 1);

            setFacing(event.posX > posX);

            return false;

        } //~ if (event.kind == 5)

        return true;

    }

    /**
     * Applies a hit from Board's reported attacker and picks the reaction mode; returns false only
     * when there is no attacker or a kind 4 attacker does not count.
     */
    boolean handleEncounter() {

        Actor event = Board.findAttackerOf(this);

        if (event == null) return false;

        switch (event.kind) {

        	case 4:

                // A kind 4 attacker counts only in modes 15 and 16 while moving toward this actor:
                // one on the right needs negative velX, one on the left zero or positive. It is
                // then put in mode 17.
                if (event.mode < 15 || event.mode > 16 ||
            		(event.posX > posX) ^ (event.velX < 0)
                ) return false;

                event.setState(17, 1);

        	// Kind 4 falls through here on purpose, so it also costs one hit point.
        	case 5:

        		health--;

        		// While health remains, flags[0] is set when the attacker is to the left.
        		if (health != 0) setFacing(posX > event.posX);

                break;

            default:

                // Any other attacker kind ends health at once.
                health = 0;

                break;

        } //~ switch (event.kind)

        // Modes above 5 use 11 and 12, lower modes use 2 and 3. Running out of health also starts
        // the resetTime wait.
        if (mode > 5) {

        	if (health <= 0) {

                timer = resetTime;

                setState(12, 1);

            } else {

            	setState(11, 1);

            } //~ if (health <= 0) ~else

        } else if (health <= 0) {

        	timer = resetTime;

            setState(3, 1);

        } else setState(2, 1);

        return true;

    }

    /**
     * True when the player is on the side flags[0] points to (smaller X when set), less than 106
     * pixels away (27136 >> 8), and vertically overlapping.
     */
    boolean inRangeAhead() {

        if (
    		(posX > Board.player.posX) ^ flags[0] ||
			Math.abs(posX - Board.player.posX) >= 27136 ||
			!inVerticalRange()
        ) return false;

        return true;

    }

    /**
     * Always false while Player2.lastState is 14; otherwise the player's box must reach this box's
     * top and start above its bottom.
     */
    boolean inVerticalRange() {

    	byte layerBounds[] = Board.player.getBounds();

    	if (
			Player2.lastState == 14 ||
			(Board.player.posY >> 8) + layerBounds[3] <  (posY >> 8) + bounds[1] ||
			(Board.player.posY >> 8) + layerBounds[1] >= (posY >> 8) + bounds[3]
    	) return false;

        return true;

    }

    /**
     * Picks a mode from the stored limits, zero meaning unset: with both set, mode 9 facing the
     * player; with only rangeMin and away from it, mode 8 toward it, giving false if already in
     * mode 8 so the walk is not restarted; at rangeMin, mode 6 facing the player.
     */
    boolean engageRange() {

    	if (rangeMin == 0) return false;

    	if (rangeMax != 0) {

            setState(9, 1);

            setFacing(Board.player.posX < posX);

    	} else if (rangeMin != posX) {

			if (mode == 8) return false;

	        setState(8, 1);

	        setFacing(rangeMin < posX);

    	} else {

	        setState(6, 1);

	        setFacing(Board.player.posX < posX);

    	} //~ if (rangeMax != 0) ~elseif (rangeMin != posX) ~else

        return true;

    }

    /**
     * Keeps the player out of this actor's box horizontally; does nothing while the player is in
     * mode 14 or when the vertical gap exceeds this box's height.
     */
    void pushAside() {

    	if (Board.player.mode == 14) return;

        if (Board.player.velX == 0) {

        	// A still player is resolved against this actor in modes 7, 8 and 10, which may set
        	// the player's block fields.
        	if (mode == 8 || mode == 7 || mode == 10) Board.player.resolveCollision(this);

        } //~ if (Board.player.velX == 0)

        if (
    		Math.abs(posY - Board.player.posY) >
			(bounds[3] - bounds[1]) << 8
        ) return;

        if (posX > Board.player.posX) {

        	// X at which the player's right edge would meet this actor's left edge.
        	final int boundLeft = (posX + ((bounds[0] - Board.player.getBounds()[2]) << 8));

        	if (Board.player.posX <= boundLeft) return;

        	// A player pinned on that side makes this actor give way instead.
        	if (Board.player.blockLeft >= 2) {

                resolveCollision(Board.player);

            } else if (Board.player.posX - boundLeft > 1024) {

                Board.player.posX -= 1024 + Board.player.velX;

            } else {

                Board.player.posX = boundLeft;

            } //~ if (Board.player.blockLeft >= 2) ~elseif ~else

        } else { //~ if (posX > Board.player.posX)

        	final int boundRight = (posX + ((bounds[2] - Board.player.getBounds()[0]) << 8));

        	if (Board.player.posX >= boundRight) return;

            if (Board.player.blockRight >= 2) {

                resolveCollision(Board.player);

            } else if (boundRight - Board.player.posX > 1024) {

                Board.player.posX += 1024 - Board.player.velX;

            } else {

                Board.player.posX = boundRight;

            } //~ if (Board.player.blockRight >= 2) ~elseif ~else

        } //~ if (posX > Board.player.posX) ~else

    }

    /**
     * A non-negative data[0] forces key 4 on each call, so the launch fires without input; a
     * negative one waits for the key and adds a horizontal window check.
     */
    boolean tryLaunch() {

        if (data[0] >= 0) {

        	GameCanvas.clearKeys();

        	GameCanvas.keyState[4] = 1;

        } //~ if (data[0] >= 0)

        if (GameCanvas.keyState[4] != 1) return false;

        // Needs the player within 2 pixels vertically and in mode 0 or 1, or on the first frame of
        // mode 11.
        if (Board.player.posY > posY + 512 ||
    		Board.player.posY < posY - 512
        ) return false;

        if (Board.player.mode > 1 && (Board.player.mode != 11 || Board.player.frameIndex != 0))
        	return false;

        int width = bounds[2] - bounds[0];

        int diff = (
    		(posX >> 8) + bounds[2] + bounds[0] -
			(Board.player.posX >> 8)
    	);

        // diff is in pixels and measured along the player's facing, so a mirrored player flips its
        // sign.
        if (Board.player.flags[0]) diff = -diff;

        // The window for width 20 lets diff run from -10 to 30.
        if (data[0] < 0 && (
    		diff < -width / 2 ||
			diff > width * 3 / 2
        )) return false;

        Board.player.setState(12, 1);

        Board.player.stopFrames(false);

        // Launch speed grows with how far diff exceeds width: width 20 and diff 26 give (6 << 8) /
        // 3 = 512, two pixels per tick, negated for a mirrored player.
        Board.player.velX = ((diff - width) << 8) / 3;

        if (Board.player.flags[0]) Board.player.velX = -Board.player.velX;

        return true;

    }

    /**
     * Kind 8 behaviour: the first switch handles animation-only modes; the second runs only while
     * the player's box overlaps this one; the last block finishes modes 0 to 2.
     */
    void updateItem() {

    	switch (mode) {

    		// A frozen pickup freezes again on its first frame once a stepped animation wraps.
    		case 3: case 4: case 5: case 6: case 7: case 8: case 9:

    			if (atEnd) {

                    setState(mode, 0);

                    stopFrames(true);

                    return;

                } //~ if (atEnd)

                break;

    		case 13: case 14:

    			// An active checkpoint reverts after its animation and skips touch handling.
    			if (atEnd) setState(mode - 13 + 11, 1);

    			return;

    	} //~ switch (mode)

        if (!Board.player.collidesWith(this)) return;

        switch (mode) {

        	case 0:

                break;

        	case 2:

    			if (GameCanvas.hintsOn == 0) return;

        	// Mode 2 falls through into the mode 1 handling once the hints check passes.
        	case 1:

				// A player above mode 1, other than mode 5, touching without floor is put in mode
				// 4 and stopped; otherwise mode 1 applies its ability below.
				if (Board.player.mode > 1 && Board.player.mode != 5 && Board.player.blockDown < 2) {

					Board.player.setState(4, 1);

					GameCanvas.clearKeys();

					Board.player.velX = 0;

					return;

				} //~ if (Board.player.mode > 1 && ...)

				break;

			case 3: case 4: case 5:

				// Modes 3 to 5 need powerup index mode-1 (2 to 4) and matching facing, then fall
				// through to the frame step.
				if (Player2.powerups[mode - 3 + 2] <= 0 || Board.player.flags[0] != flags[0]) return;

			case 6: case 7: case 8: case 9:

    			if (GameCanvas.hintsOn == 0) return;

    			// A one-frame jump restarts the frozen animation until the wrap above freezes it
    			// again.
    			advanceFrame(1);

    			return;

			case 10:

				// An idle player first enters mode 23; the level ends once that animation has
				// finished while still touching.
				if (Board.player.mode <= 1) {

					Board.player.setState(23, 1);

					return;

				} //~ if (Board.player.mode <= 1)

				if (Board.player.mode == 23 && Board.player.atEnd) GameCanvas.finishLevel(true);

				return;

			case 11: case 12:

				// Fires only at cooldown 0; setting it back to 50 on each touching tick keeps it
				// from firing again while the player stays on it.
				if (Board.player.checkpointCooldown == 0) {

					Board.player.handleAction(4, this);

					setState(mode - 11 + 13, 1);

				} //~ if (Board.player.checkpointCooldown == 0)

				Board.player.checkpointCooldown = 50;

				return;

            case 15:

                if (Board.player.drinkPotion()) flags[3] = false;

                return;

            case 16:

                if (Board.player.useAbility(data[0])) {

                    flags[3] = false;

                    showMessage(data[1]);

                } //~ if (Board.player.useAbility(data[0]))

                return;

            default:

            	return;

        } //~ switch (mode)

		// In mode 1 a successful useAbility returns the item to mode 0 without loading speeds, and
		// a failed one removes it; modes 0 and 2 vanish and show data[1] once their animation has
		// ended.
		if (mode == 1) {

			if (Board.player.useAbility(data[0])) {

				setState(0, 0);

			} else {

				flags[3] = false;

			} //~ if (Board.player.useAbility(data[0])) ~else

		} else if (atEnd) {

        	flags[3] = false;

            showMessage(data[1]);

		} //~ if (mode == 1) ~elseif (atEnd)

    }

    /**
     * Kind 9 disappears when its animation ends.
     */
    void stopIfAtEnd() {

	    if (atEnd) flags[3] = false;

    }

    /**
     * Kind 3 reports action 3 whenever the player's box meets its alternate box.
     */
    void updateSpikes() {

    	if (Board.player.collidesWithAlt(this)) Board.player.handleAction(3, this);

    }

    /**
     * Kind 0 stays in mode 1 while weighed down. Pressing it sends the actor indexed by data[0]
     * from mode 2 to mode 0; releasing does not reverse that.
     */
    void updatePlate() {

        switch (mode) {

            case 0:

            	if (Board.isWeighedDown(this)) {

            		setState(1, 0);

            		if (Board.actors[ data[0] ] != null && Board.actors[ data[0] ].mode == 2)
            			Board.actors[ data[0] ].setState(0, 1);

            	} //~ if (Board.isWeighedDown(this))

                break;

            case 1:

            	if (!Board.isWeighedDown(this)) setState(0, 0);

        } //~ switch (mode)

    }

    /**
     * Kind 1: mode 0 waits for its animation, 3 falls and hurts, 1 plays out after landing, 2
     * stays parked at the start height.
     */
    void updateLooseTile() {

		switch (mode) {

			case 0:

				if (atEnd) {

					// The fall starts with speeds loaded, then falls through so the mode 3 checks
					// run on the same tick.
					setState(3, 1);

					GameCanvas.playMusic(1, 1);

				} //~ if (atEnd)

	    	case 3:

            	if (Board.player.collidesWithAlt(this)) Board.player.handleAction(3, this);

                // Only landing on a tile (3 or more) ends the fall; resting on an actor (2) does
                // not.
                if (blockDown >= 3) setState(1, 1);

		        break;

	    	case 1:

		        if (!atEnd) break;

		        // A positive data[0] brings the tile back at its start height; otherwise it is
		        // gone.
		        if (data[0] > 0) {

		            posY = rangeMax;

		            setState(2, 1);

		            blockDown = 0;

		        } else {

		        	flags[3] = false;

		        } //~ if (data[0] > 0) ~else

		        break;

		    case 2:

		        posY = rangeMax;

        } //~ switch (mode)

    }

    /**
     * Kind 4 behaviour. The damage check runs first for every mode. Modes 0 and 1 watch and
     * release the partner, 2/11 recoil, 3/12 and 4/13 handle defeat and recovery, 5/14 finish, 6
     * to 10 guard and attack, 15 to 17 run for an actor placed as a partner.
     */
    void updateGuard() {

		boolean canHit = Board.player.collidesWithAlt(this);

        if (canHit) Board.player.handleAction(3, this);

		switch (mode) {

			case 0:

				pushAside();

				stopFrames(false);

		        if (handleEncounter()) break;

		        setFacing(posX > Board.player.posX);

				// Releases its partner only when one is linked and inactive.
				if (inRangeAhead() && partner != null && !partner.flags[3]) setState(mode + 1, 1);

				break;

		    case 1:

		    	pushAside();

	            if (handleEncounter() || !atEnd) break;

	            GameCanvas.playMusic(13, 1);

			    // The partner starts at this X, 6 pixels below this box's top, with rangeMin set
			    // to that X for its 128-pixel limit in modes 15 and 16.
			    this.partner.flags[3] = true;

				this.partner.posX = this.posX;
				this.partner.rangeMin = this.posX;
				this.partner.posY = this.posY +
					((this.getBounds()[1] + 6) << 8
				);

				this.partner.setState(15, 1);

		        this.partner.setFacing(flags[0]);

				setState(mode - 1, 1);

				break;

		    case 2: case 11:

				pushAside();

	            if (atEnd) setState(mode - 1, 1);

	            break;

    		case 3: case 12:

	            if (!atEnd) break;

        		showMessage(data[0]);

        		// data[0] is both the message index and the auto-launch switch in tryLaunch, so
        		// clearing it while hints are off also stops the forced launch.
        		if (GameCanvas.hintsOn == 0) data[0] = -1;

        		setState(mode + 1, 1);

	            break;

    		case 4: case 13:

	            // A player in mode 12 or a set rangeMax advances the mode; otherwise timer counts
	            // down from resetTime and the guard recovers at full health into mode 2 or 11.
	            if (Board.player.mode == 12) {

	                setState(mode + 1, 1);

		        	break;

	            } //~ if (Board.player.mode == 12)

	            if (tryLaunch()) {

				    GameCanvas.playMusic(0, 1);

				    break;

	            } //~ if (tryLaunch())

	            if (rangeMax != 0) {

			        setState(mode + 1, 1);

			        break;

	            } //~ if (rangeMax != 0)

	            if (--timer <= 0) {

			        health = maxHealth;

	    		    setFacing(posX > Board.player.posX);

			        setState(mode - 2, 1);

					pushAside();

	            } //~ if (--timer <= 0)

		        break;

    		case 5: case 14:

	            // Goes back to waiting when the player leaves mode 12 and rangeMax is unset.
	            if (Board.player.mode != 12) {

			        if (rangeMax == 0) {

			        	timer = resetTime;

			        	setState(mode - 1, 1);

			        } //~ if (rangeMax == 0)

	            } else if (atEnd) {

			        GameCanvas.clearKeys();

			        Board.player.setState(0, 1);

		        } //~ if (Board.player.mode != 12) ~elseif (atEnd)

	            // Once finished, the player is idled, this actor is removed and Board.overlay is
	            // activated in its place.
	            if (atEnd) {

			        Board.player.setState(0, 1);

			        flags[3] = false;

			        // Board.overlay takes over at this actor's position.
			        Actor sentinel = Board.overlay;

			        sentinel.posX = this.posX;
			        sentinel.posY = this.posY;

			        sentinel.setState(0, 1);

			        sentinel.flags[3] = true;

	            } //~ if (atEnd)

		        break;

		    case 6:

				pushAside();

				if (handleEncounter() || !inRangeAhead()) break;

				setFacing(posX > Board.player.posX);

	            setState(9, 1);

				break;

			case 7: case 9: case 10:

    			pushAside();

	            if (handleEncounter()) break;

       			// The shake is added on every tick that the last frame is showing, not once per
       			// cycle.
       			if (mode == 10 && frameIndex == layer.modeLengths[mode] - 1) Board.shakeTimer += 2;

	            if (!atEnd) break;

	            // Within 35 pixels (8960 >> 8) it attacks; with rangeMin set, timer flips each
	            // time, so 0 becomes 1 and picks mode 7, then 1 becomes 0 and picks mode 10.
	            if (inRangeAhead()) {

		            if (Math.abs(posX - Board.player.posX) <= 8960) {

		            	if (rangeMin != 0) timer = 1 - timer;

		            	setState(timer == 1 ? 7 : 10, 1);

			            break;

		            } //~ if (Math.abs(...) <= 8960)

		            if (rangeMin != 0 && rangeMax != 0) setState(9, 1);

		            else setState(8, 1);

	                break;

				} //~ if (inRangeAhead())

	            if (!engageRange()) setState(8, 1);

	            break;

            case 8:

				pushAside();

				if (handleEncounter()) break;

	            if (inRangeAhead()) {

		            if (Math.abs(posX - Board.player.posX) <= 8960) {

		            	if (Board.player.mode == 12) {

		            		setState(9, 1);

		            		break;

		            	} //~ if (Board.player.mode == 12)

		            	setState(timer == 1 ? 7 : 10, 1);

		            	break;

		            } //~ if (Math.abs(...) <= 8960)

		        } else if (engageRange()) break;

                // Turns around at a ledge found by scanAhead or at a tile wall on the side it
                // faces.
                if (
            		scanAhead(flags[0]) > 0 ||
					flags[0] && blockLeft >= 3 ||
					!flags[0] && blockRight >= 3
            	) setFacing(!flags[0]);

	            break;

            case 15:
            case 16:

                // Stays in mode 15 or 16 until a wall, damage, an attacker other than kind 5, or
                // more than 128 pixels past rangeMin; then mode 17 removes it after its animation.
                if (blockLeft < 3 && blockRight < 3 && !canHit && !tryEngage() && (posX - rangeMin) >> 8 <= 0x80) break;

            	setState(17, 1);

            	break;

            case 17:

				if (atEnd) flags[3] = false;

	            break;

    	} //~ switch (mode)

	    // Runs after this tick's move, so a ledge behind stops horizontal motion from the next
	    // tick.
	    if (mode == 11 && scanAhead(!flags[0]) > 0) velX = 0;

    }

    /**
     * Kind 2 damages on alternate-box overlap and switches modes at the limits from initFromType:
     * 0 and 1 horizontally, 2 and 3 vertically; the direction of motion comes from each mode's
     * speed entry. Mode 4 is removed at its end.
     */
    void turnAround() {

    	if (Board.player.collidesWithAlt(this)) Board.player.handleAction(3, this);

        switch (mode) {

            case 0:

                if (rangeMin >= posX) setState(1, 1);

                break;

            case 1:

                if (rangeMax <= posX) setState(0, 1);

                break;

            case 2:

                if (rangeMin >= posY) setState(3, 1);

                break;

            case 3:

                if (rangeMax <= posY) setState(2, 1);

                break;

            case 4:

                if (atEnd) flags[3] = false;

        } //~ switch (mode)

    }

    /**
     * Kind 7 behaviour: 0 and 1 chase the player, 6 dashes in the facing direction, 2 recoils, 3
     * waits, 4 wakes, 5 dies.
     */
    void charge() {

        switch (mode) {

        	case 0:

        	case 1: case 6:

        		// The first charger claims Board.chaser. It is released when that actor runs out
        		// of health.
        		if (Board.chaser == null) Board.chaser = this;

				// 2 pixels per tick in mode 0, 4 in modes 1 and 6.
				int vel = (mode == 0) ? 0x200 : 0x400;

				if (mode == 6) {

					if (flags[0]) posX -= vel;
					else posX += vel;

                    if (atEnd) {

                    	setState(0, 1);

                    	break;

                    } //~ if (atEnd)

				} else { //~ if (mode == 6)

					setFacing(posX > Board.player.posX);

	                if (posX > Board.player.posX) posX -= vel;

	                else posX += vel;

			        // Aims at the vertical middle of the player's box; (top + bottom) << 7 is half
			        // their sum in fixed point, and the clamps stop it from overshooting.
			        int breastY = Board.player.posY +
	            		((Board.player.getBounds()[1] + Board.player.getBounds()[3]) << 7
	        		);

	                if (posY > breastY) {

	                    posY -= vel;

	                    if (posY < breastY) posY = breastY;

	                } else { //~ if (posY > breastY)

	                    posY += vel;

	                    if (posY > breastY) posY = breastY;

	                } //~ if (posY > breastY) ~else

				} //~ if (mode == 6) ~else

                // A player touching this alternate box is hurt and this actor dashes (mode 6);
                // otherwise this box meeting the player's alternate box costs one health.
                if (Board.player.collidesWithAlt(this)) {

                    Board.player.handleAction(3, this);

                    setState(6, 1);

                } else if (collidesWithAlt(Board.player)) {

                    if (--health > 0) {

                        setState(2, 1);

                    } else { //~ if (--health > 0)

                        setState(5, 1);

                        // Releases the chase claim only when this actor holds it.
                        if (Board.chaser.equals(this)) Board.chaser = null;

                    } //~ if (--health > 0) ~else

                } //~ if (Board.player.collidesWithAlt(this)) ~elseif (collidesWithAlt(Board.player))

                break;

            case 2:

				// Recoils away from the player at 3 pixels per tick horizontally and 1.5
				// vertically, relative to the middle of the player's box.
				vel = 0x300;

                if (posX > Board.player.posX) posX += vel;

                else posX -= vel;

				int breastY = Board.player.posY +
            		((Board.player.getBounds()[1] + Board.player.getBounds()[3]) << 7
        		);

                if (posY > breastY) posY += vel / 2;

                else posY -= vel / 2;

                if (atEnd) setState(1, 1);

                break;

        	case 3:

    			// Wakes when the player is within 90 pixels horizontally (23040 >> 8) and 50
    			// vertically.
    			if (
            		Math.abs(posX - Board.player.posX) < 23040 &&
					Math.abs(posY - Board.player.posY) < 12800
    			) {

					flags[2] = true;

                    setState(4, 1);

                    setFacing(posX > Board.player.posX);

                    break;

    			} //~ if (... && ...)

		        // On level 5, inside a fixed region, it also wakes at slightly wider distances,
		        // but only when the player is to the right.
		        if (GameCanvas.selectedLevel == 5
		        	    && posX > 165000 && posX < 170000
                	    && posY > 55000 && posY < 60000
                	    && posX < Board.player.posX
            	    	&& Math.abs(posX - Board.player.posX) < 24040
        	    		&& Math.abs(posY - Board.player.posY) < 13800) {

			        flags[2] = true;

	                setState(4, 1);

	                setFacing(posX > Board.player.posX);

		        } //~ if (GameCanvas.selectedLevel == 5 && ...)

                break;

        	case 4:

                if (atEnd) {

                    setState(0, 1);

                    timer = 0;

                } //~ if (atEnd)

                break;

            case 5:

                // Dying clears the spawn flag and the active flag, so update stops running it.
                if (atEnd) {

                    flags[2] = false;

                    flags[3] = false;

                } //~ if (atEnd)

        } //~ switch (mode)

    }

}
