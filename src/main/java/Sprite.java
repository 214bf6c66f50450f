/**
 * One actor. spriteType picks the behaviour update runs, and state is both the animation index in
 * animation and the step of that behaviour. Most behaviours act on the controlled actor,
 * actors[GameCanvas.controlledSlot].
 */
public final class Sprite {

    public boolean paused = false;
    /**
     * Ticks spent on the current animation step. advanceFrame counts it up and compares it with
     * the step duration. setState and each step change reset it to 0.
     */
    public byte frameTick;
    /**
     * Index of the current step within the animation for state. advanceFrame moves it forward and
     * getStepFrame maps it to frameId. reset leaves it at 0 and setState(-1) makes it -1.
     */
    public int animFrame;
    /**
     * The frame shown now. -1 marks a sprite with no animation, which update, advanceFrame and
     * both box methods skip. Any other value picks an 8-byte record in animation.frameData: bytes
     * 0 to 3 for hitBox and 4 to 7 for contactBox.
     */
    public int frameId;
    /**
     * Counter whose meaning depends on spriteType. The player counts type 14 and 15 deaths on
     * level 8. Type 13 counts hit reactions in state 6, type 16 counts respawns left, and type 4
     * uses 0 to choose the camera hand-off path. loadState reads it as a signed byte.
     */
    public int idleCounter;
    /**
     * Counted down by one at the start of each update. applyAttack and strikeTarget do nothing
     * while it is non-zero. After a hit they set it to 3, so three decrements bring it back to 0
     * and the next hit can land in the third update after.
     */
    public int cooldown;
    /**
     * Player only: the number of idle updates with isJumpInput(true). The third one starts state 2
     * through startAttack, which resets it.
     */
    public int retryCount;
    /**
     * Written by a type 9 actor in state 0 while the controlled actor overlaps it. isOnAnyPlatform
     * reads it from every other actor.
     */
    boolean standingOnPlatform;
    /**
     * flags[0] mirrors the sprite horizontally (boxes, velX, accX, forwardReach) and flags[1]
     * negates the vertical motion loaded by setState. flags[3] marks the actor active, since
     * update returns false while it is clear. flags[2] is saved, copied by changeTarget and
     * cleared on some deaths. saveState packs all four into bits 1, 2, 4 and 8.
     */
    public boolean[] flags;
    /**
     * Animation set for this spriteType, taken from ActorManager.slots by loadState. It supplies
     * step frames and durations, the motion values per state and the frame box bytes.
     */
    SpriteAnimation animation;
    public int state;
    public int spriteType;
    /**
     * When 1, update runs this sprite even when isOnScreen fails. Other values matter only in that
     * they let types 1 and above be culled.
     */
    public int ownerIndex;
    /**
     * General timer whose use depends on the state: AI decision count, death pass step (0, then
     * 1), prompt match count for type 11, and wait counter in stunned states. setState does not
     * reset it, so each caller sets it where a count must start over.
     */
    public int actionTimer;
    /**
     * Horizontal reach in pixels whose sign follows flags[0]: 44 unmirrored, -44 mirrored.
     * setFacing negates it, and startAttack and loadState set it from the facing.
     */
    public int forwardReach = 44;
    /**
     * Never changed here. updatePlayer and updateTrigger use it as a 44 px vertical offset,
     * shifted by 8 into position units.
     */
    public int backwardReach = -44;
    /**
     * Hits left. applyAttack lowers it according to the attacker's state, and the behaviours check
     * it after their hit animation. Several reset it to 20 on recovery. loadState reads it
     * unsigned, 0 to 255.
     */
    public int energy;
    /**
     * Two actor indexes. They serve as camera targets for the hand-off states and as the actors a
     * type 8 switch advances (skipped when negative). For type 16, linkedSprites[0] is the actor
     * activated after the last respawn.
     */
    public int[] linkedSprites;
    /**
     * Position in 1/256 pixel units, so posX >> 8 is the pixel; 15360, for example, is 60 px.
     * loadState reads whole pixels and shifts them left by 8.
     */
    public int posX;
    public int posY;
    /**
     * Motion per update in the same units. moveWithCollision adds it to the position for the
     * moving types, and update caps velY at 4096, which is 16 px per update.
     */
    public int velX;
    public int velY;
    /**
     * Added to the velocity in each update after the move, so a change shows in the position one
     * update later. setState loads velocity and acceleration from animMotion when mode bit 1 is
     * set.
     */
    public int accX;
    public int accY;
    /**
     * Patrol bounds in position units. moveWithCollision stops outward steps past them only when
     * both are greater than 0, and the walk states turn around at them.
     */
    public int minX;
    public int maxX;
    /**
     * Buffers one input during an animation: a combo kick for the player, or the escape input for
     * type 10 state 7. It is read when the animation ends.
     */
    boolean pendingAction;
    /**
     * Tile types recorded by the collision probes. upperLeftTile comes from moveVertically upward,
     * upperRightTile from moveVertically downward, and lowerLeftTile and lowerRightTile from
     * moveHorizontally left and right. moveWithCollision sets them to -1 first. upperRightTile ==
     * 3 is how behaviours test for solid ground below.
     */
    public int upperRightTile;
    public int upperLeftTile;
    public int lowerRightTile;
    public int lowerLeftTile;
    /**
     * [left, top, right, bottom] pixel offsets from posX >> 8 and posY >> 8, taken from frame
     * bytes 0 to 3 and rebuilt by updateHitBox. Used for tile collision and as the receiving side
     * of overlap tests.
     */
    public int[] hitBox;
    /**
     * Same layout from frame bytes 4 to 7, rebuilt on each computeContactBox call. It is the box
     * an attacker reaches with.
     */
    public int[] contactBox;
    /**
     * When set, advanceFrame holds the last step instead of looping. setState clears it.
     */
    public boolean engaged;
    /**
     * Raised by advanceFrame when the last step has run and cleared only by setState. Most
     * behaviour states wait for it before moving on.
     */
    public boolean animationDone;
    /**
     * Returns true when any actor from index 1 to ActorManager.count - 1 is type 9 with
     * standingOnPlatform set; slot 0 is never checked. Each flag holds the value from that
     * platform's most recent update, which is from an earlier frame when the platform was culled
     * or is updated after the reader.
     */
    private static boolean isOnAnyPlatform() {
        // Each method in this class starts with a check like this one: when the static key differs
        // from the matching IntegrityCheck.keys entry, it returns at once with false, 0, null or
        // nothing.
        if (integrityKey13 != IntegrityCheck.keys[13]) { return false; }
        for (int idx = 1; idx < ActorManager.count; idx++) {
            if (ActorManager.actors[idx] == null) {
                continue;
            }
            if (ActorManager.actors[idx].spriteType != 9) { continue; }
            if (ActorManager.actors[idx].standingOnPlatform) {
                return true;
            }
        }
        return false;
    }
    /**
     * Compared with IntegrityCheck.keys[8] to [13] by the checks at the top of the methods. A
     * mismatch makes each method guarded by that key return without acting.
     */
    public static int integrityKey8 = 41179;
    public static int integrityKey9 = 29892;
    public static int integrityKey10 = 52657;
    public static int integrityKey11 = 22114;
    public static int integrityKey12 = 7759;
    public static int integrityKey13 = 59265;
    {
        standingOnPlatform = false;
        pendingAction = false;
        flags = new boolean[4];
        hitBox = new int[4];
        contactBox = new int[4];
        linkedSprites = new int[2];
    }
    public Sprite() {
    }
    /**
     * Culls against a window larger than the view. With camX 100 the box must reach pixels -20 to
     * 460 horizontally, a 120 px margin on each side of 240. Vertically the margin is 160 px above
     * and below 320. Both box edges are tested, so a sprite counts while any part of its box is
     * inside.
     */
    private static boolean isOnScreen(Sprite other) {
        if (integrityKey10 != IntegrityCheck.keys[10]) {
            return false;
        }
        return (other.posX >> 8) + other.hitBox[0] <= ActorManager.camX + 240 + 120 && (other.posX >> 8) + other.hitBox[2] >= ActorManager.camX - 120 && (other.posY >> 8) + other.hitBox[1] <= ActorManager.camY + 320 + 160 && (other.posY >> 8) + other.hitBox[3] >= ActorManager.camY - 160;
    }
    /**
     * Returns true only when the behaviour ran. Inactive sprites (flags[3] clear) and sprites with
     * frameId -1 are skipped, as are culled sprites of types 1 and up with ownerIndex other than
     * 1. While GameCanvas.bossFight is set, every sprite returns false before cooldown or motion
     * is touched.
     */
    public final boolean update() {
        if (integrityKey12 != IntegrityCheck.keys[12]) {
            return false;
        }
        if (!flags[3]) {
            return false;
        }
        if (frameId == -1) {
            return false;
        }
        if (spriteType >= 1 && ownerIndex != 1) {
            if (!isOnScreen(this)) {
                return false;
            }
        }
        if (GameCanvas.bossFight) {
            return false;
        } else {
            if (cooldown > 0) {
                cooldown--;
            }
            // Only these types move by their velocity. The others still integrate velX and velY
            // below, but their position changes only when a behaviour writes posX or posY. The
            // move uses the velocity from the previous update, before accX and accY are added.
            switch (spriteType) {
            default:
                break;
            case 3:
            case 12:
            case 13:
            case 14:
            case 10:
            case 5:
            case 2:
            case 0:
                moveWithCollision(false);
                break;
            }
            velX += accX;
            velY += accY;
            // Caps the falling speed at 16 px per update. Upward speed (negative velY) is not
            // limited.
            if (velY > 4096) {
                velY = 4096;
            }
            // Behaviour dispatch. Types with no case still make update return true, as do
            // behaviours that do nothing in their current state.
            switch (spriteType) {
            case 0:
                updatePlayer();
                break;
            case 16:
                updateRush();
                break;
            case 12:
                updateDefend();
                break;
            case 13:
                updateCharge();
                break;
            case 14:
                updateSkirmish();
                break;
            case 15:
                updateBlock();
                break;
            case 1:
                updateTrigger();
                break;
            case 10:
                updateAttack();
                break;
            case 11:
                updateTimedAttack();
                break;
            case 6:
                updateSwing();
                break;
            case 7:
                restoreMeters();
                break;
            case 8:
                updateSwitch();
                break;
            case 9:
                updatePlatform();
                break;
            case 3:
                updateFallingTrap();
                break;
            case 4:
                updateRetreat();
                break;
            case 2:
            case 5:
                updateGrunt();
                break;
            case 191:
                updateCycle();
                break;
            case 40:
            case 112:
                updateWait();
                break;
            }
            return true;
        }
    }
    /**
     * offX and offY are the camera origin in pixels, so the draw point is the sprite's pixel
     * position minus that offset.
     */
    public final void drawSprite(int offX, int offY) {
        if (integrityKey9 != IntegrityCheck.keys[9]) {
            return;
        }
        // The player (types below 1) skips drawing on odd progress values. It blinks while
        // updatePlayer counts progress down, the same time in which strikeTarget ignores hits.
        if (spriteType < 1 && GameCanvas.progress % 2 == 1) {
            return;
        }
        if (spriteType == 1) {
            return;
        }
        // Uses the same culling window as update, so a culled sprite is neither drawn nor
        // animated.
        if (spriteType >= 1 && !isOnScreen(this)) {
            return;
        }
        int drawX = (posX >> 8) - offX;
        int drawY = (posY >> 8) - offY;
        animation.drawFrame(drawX, drawY, flags[0], flags[1], frameId);
        animation.animate();
        // This is the only call to advanceFrame. Frames advance, and animationDone is raised, only
        // for sprites drawn while screenState is 7 and neither bossFight nor purchasing is set. Type
        // 1 is never drawn, so its animations never finish. States that wait for animationDone
        // also stall while off screen.
        if (GameCanvas.screenState == 7) {
            if (!GameCanvas.bossFight) {
                if (!GameCanvas.purchasing) {
                    advanceFrame(false);
                }
            }
        }
    }
    /**
     * Starts animation newState at frame 0 and clears animationDone and engaged. State -1 sets
     * frameId to -1, which update and advanceFrame skip. Mode bit 1 loads velX, velY, accX and
     * accY from four values per state in animation.animMotion (state * 4 + 0 to 3). The X pair is
     * negated when flags[0] is set and the Y pair when flags[1] is set. actionTimer, cooldown and
     * energy are never touched here, so callers reset them themselves.
     */
    final void setState(int newState, int mode) {
        if (integrityKey13 != IntegrityCheck.keys[13]) {
            return;
        }
        animationDone = false;
        state = newState;
        // Going to -1 still calls updateHitBox, which zeroes the hit box and then skips the frame
        // bytes because frameId is -1.
        if (state == -1) {
            frameId = -1;
            animFrame = -1;
            updateHitBox();
            return;
        }
        animFrame = 0;
        frameTick = 0;
        // frameId is taken from step 0 before updateHitBox runs, so the hit box matches the new
        // frame at once.
        frameId = animation.getStepFrame(state, animFrame);
        engaged = false;
        updateHitBox();
        if ((mode & 1) > 0) {
            velX = animation.animMotion[state * 4 + 0];
            if (flags[0]) {
                velX = -velX;
            }
            velY = animation.animMotion[state * 4 + 1];
            if (flags[1]) {
                velY = -velY;
            }
            accX = animation.animMotion[state * 4 + 2];
            if (flags[0]) {
                accX = -accX;
            }
            accY = animation.animMotion[state * 4 + 3];
            if (flags[1]) {
                accY = -accY;
            }
        }
    }
    /**
     * Writes only the flag byte at pos + 2, the slot loadState reads flags from. The two bytes
     * before it (spriteType and state in loadState's layout) and everything after are left as they
     * are in data.
     */
    public final void saveState(byte[] data, int pos) {
        if (integrityKey12 != IntegrityCheck.keys[12]) {
            return;
        }
        pos++;
        pos++;
        byte flagBits = 0;
        if (flags[0]) {
            flagBits = 1;
        }
        if (flags[1]) {
            flagBits += 2;
        }
        if (flags[2]) {
            flagBits += 4;
        }
        if (flags[3]) {
            flagBits += 8;
        }
        data[pos] = flagBits;
    }
    /**
     * Reads a 15-byte record: spriteType, state, flag bits, energy, idleCounter, linkedSprites[0]
     * and [1], then big-endian 16-bit posX, posY, minX and maxX in pixels. Bytes are signed, so
     * state, idleCounter and the links range from -128 to 127. A negative link is how updateSwitch
     * knows a slot is unused.
     */
    public final void loadState(byte[] data, int pos) {
        if (integrityKey9 != IntegrityCheck.keys[9]) {
            return;
        }
        spriteType = data[pos++];
        // The type selects the shared animation set before setState runs, since setState reads
        // animation for step frames, motion and boxes.
        animation = ActorManager.slots[spriteType];
        state = data[pos++];
        byte flagBits = data[pos++];
        flags[0] = (flagBits & 1) != 0;
        flags[1] = (flagBits & 2) != 0;
        flags[2] = (flagBits & 4) != 0;
        flags[3] = (flagBits & 8) != 0;
        // forwardReach is set from the facing here; backwardReach keeps its value.
        forwardReach = flags[0] ? -44 : 44;
        energy = data[pos++];
        // Energy is stored unsigned: a stored byte of -56 becomes 200.
        if (energy < 0) {
            energy += 256;
        }
        idleCounter = data[pos++];
        linkedSprites[0] = data[pos++];
        linkedSprites[1] = data[pos++];
        // Stored pixels become position units: a stored 100 gives posX 25600.
        posX = GameCanvas.readShortBE(data, pos) << 8;
        pos += 2;
        posY = GameCanvas.readShortBE(data, pos) << 8;
        pos += 2;
        minX = GameCanvas.readShortBE(data, pos) << 8;
        pos += 2;
        maxX = GameCanvas.readShortBE(data, pos) << 8;
        // A player saved in state 0 or 1 comes back in the idle state of the current weaponType
        // rather than the saved one. Every other state is restarted with its motion from
        // animMotion.
        if (spriteType == 0) {
            if (state <= 1) {
                setState(GameCanvas.weaponType, 1);
                return;
            }
        }
        setState(state, 1);
    }
    /**
     * Clears motion, boxes, flags and animation, leaving state -1 and animation null. loadState,
     * which assigns animation, must run before setState, drawing or collision use this sprite.
     * energy, idleCounter, linkedSprites, minX, maxX, forwardReach and pendingAction keep their
     * old values, and frameId is 0 rather than -1.
     */
    public final void reset() {
        if (integrityKey11 != IntegrityCheck.keys[11]) {
            return;
        }
        animation = null;
        posX = 0;
        posY = 0;
        velY = 0;
        velX = 0;
        accX = 0;
        accY = 0;
        retryCount = 0;
        for (int idx = 0; idx < 4; idx++) {
            flags[idx] = false;
            hitBox[idx] = 0;
            contactBox[idx] = 0;
        }
        frameId = 0;
        frameTick = 0;
        state = -1;
        animFrame = 0;
        spriteType = 0;
        // actionTimer starts at -1, so a state that counts it up from here needs one extra update
        // to reach the same threshold.
        actionTimer = -1;
        engaged = false;
        animationDone = false;
        cooldown = 0;
    }
    /**
     * Moves by velX and velY in equal sub-steps, so one step never crosses more than about one
     * tile. Example with tileWidth 16 and velX 8192 (32 px): 8192 / 16 = 512, and >> 8 gives 2, so
     * steps is 3 and stepX is 2730, about 10.7 px per step.
     */
    private boolean moveWithCollision(boolean force) {
        if (integrityKey12 != IntegrityCheck.keys[12]) {
            return false;
        }
        // Returns false without moving when both velocities are 0 and force is false. This happens
        // before the tile fields are set to -1, so a stationary sprite keeps the tile types from
        // its last move.
        if (!force) {
            if (velX == 0) {
                if (velY == 0) {
                    return false;
                }
            }
        }
        int steps = Math.max(Math.abs(velX / GameCanvas.tileWidth) >> 8, Math.abs(velY / GameCanvas.tileHeight) >> 8) + 1;
        int stepX = velX / steps;
        int stepY = velY / steps;
        // -1 marks a side with no contact yet; the probes after the loop fill in only those sides.
        lowerLeftTile = -1;
        lowerRightTile = -1;
        upperLeftTile = -1;
        upperRightTile = -1;
        // For the player in states 18 and 20, only a downward probe runs before the loop, so stepX
        // is not cleared by a wall the sprite already touches. The checks inside the loop still
        // stop it.
        if (spriteType == 0 && (state == 18 || state == 20)) {
            moveVertically(1, false);
        } else if (flags[0]) {
            if (moveHorizontally(-1, false)) {
                if (stepX < 0) {
                    stepX = 0;
                }
            }
            if (moveHorizontally(1, false)) {
                if (stepX > 0) {
                    stepX = 0;
                }
            }
            // Past maxX only steps that increase posX are stopped, and past minX only steps that
            // decrease it, so a sprite outside its bounds can still walk back in.
            if (minX > 0 && maxX > 0) {
                if (posX > maxX && stepX > 0) {
                    stepX = 0;
                }
                if (posX < minX && stepX < 0) {
                    stepX = 0;
                }
            }
        } else {
            if (moveHorizontally(1, false)) {
                if (stepX > 0) {
                    stepX = 0;
                }
            }
            if (moveHorizontally(-1, false)) {
                if (stepX < 0) {
                    stepX = 0;
                }
            }
            if (minX > 0 && maxX > 0) {
                if (posX < minX && stepX < 0) {
                    stepX = 0;
                }
                if (posX > maxX && stepX > 0) {
                    stepX = 0;
                }
            }
        }
        // Each step moves X and checks the wall on the side velX points to, then moves Y and
        // checks the ceiling or floor. A blocked axis gets step 0 for the rest of the loop while
        // the other axis keeps moving, so a sprite slides along a wall.
        for (int step = 0; step < steps; step++) {
            posX += stepX;
            if (velX != 0) {
                if (velX > 0) {
                    if (moveHorizontally(1, false)) {
                        stepX = 0;
                    }
                } else if (moveHorizontally(-1, false)) {
                    stepX = 0;
                }
            }
            posY += stepY;
            if (velY != 0) {
                if (velY > 0) {
                    if (moveVertically(1, false)) {
                        stepY = 0;
                    }
                } else if (moveVertically(-1, false)) {
                    stepY = 0;
                }
            }
        }
        // stepY 0 after the loop means a vertical block, or a step that was 0 from the start
        // because integer division truncated a |velY| smaller than steps. Either way velY is
        // cleared. When moving down, accY is cleared too, so gravity stays off until setState
        // loads motion again.
        if (stepY == 0) {
            if (velY > 0) {
                accY = 0;
            }
            velY = 0;
        }
        // Sides not touched during the move are probed one pixel beyond the box edge, so the tile
        // fields describe the neighbouring tiles. upperRightTile from the downward probe is the
        // ground test the behaviours read. A solid tile found here also snaps the position flush
        // against it.
        if (lowerLeftTile == -1) {
            moveHorizontally(-1, true);
        }
        if (lowerRightTile == -1) {
            moveHorizontally(1, true);
        }
        if (upperLeftTile == -1) {
            moveVertically(-1, true);
        }
        if (upperRightTile == -1) {
            moveVertically(1, true);
        }
        return true;
    }
    /**
     * Tests the tile row just inside the top edge (dir < 0), the bottom edge (dir > 0) or the
     * origin row (dir 0), across every column the box spans. atEdge moves the tested row one pixel
     * outward. Tile type 3 is solid, and only it makes this return true.
     */
    private boolean moveVertically(int dir, boolean atEdge) {
        if (integrityKey13 != IntegrityCheck.keys[13]) {
            return false;
        }
        int colStart = (posX >> 8) + hitBox[0];
        colStart /= GameCanvas.tileWidth;
        int colEnd = (posX >> 8) + hitBox[2];
        colEnd /= GameCanvas.tileWidth;
        int pixY = posY >> 8;
        if (dir < 0) {
            pixY += hitBox[1];
            if (atEdge) {
                pixY--;
            }
        } else if (dir > 0) {
            pixY += hitBox[3];
            if (atEdge) {
                pixY++;
            }
        }
        int row = pixY / GameCanvas.tileHeight;
        byte tile = 0;
        for (int col = colStart; col <= colEnd; col++) {
            tile = GameCanvas.tileTypeAt(col, row);
            // On a solid tile the sprite is snapped just outside it. Moving down with tileHeight
            // 16, row 10 and hitBox[3] 0 gives posY = (10 * 16 - 1 - 0) << 8, pixel 159, the last
            // pixel above the tile. The shift applies to the whole difference because << binds
            // more loosely than - and *.
            if (tile == 3) {
                if (dir == -1) {
                    posY = (row + 1) * GameCanvas.tileHeight - hitBox[1] << 8;
                } else if (dir == 1) {
                    posY = row * GameCanvas.tileHeight - 1 - hitBox[3] << 8;
                }
                atEdge = true;
                break;
            }
        }
        // A result is recorded when probing at the edge or after a hit. Without a hit, the
        // recorded value is the tile of the last column tested.
        if (atEdge) {
            if (dir < 0) {
                upperLeftTile = tile;
            } else if (dir > 0) {
                upperRightTile = tile;
            }
        }
        if (tile == 3) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Same test for the column at the left edge (dir -1) or the right edge (any other dir), over
     * the rows from one pixel below the top edge to the bottom edge, scanned upward. For the
     * player in state 23, nothing is tested, snapped or recorded, so it passes through walls.
     */
    private boolean moveHorizontally(int dir, boolean atEdge) {
        if (integrityKey8 != IntegrityCheck.keys[8]) {
            return false;
        }
        if (spriteType == 0) {
            if (state == 23) {
                return false;
            }
        }
        int pixX = posX >> 8;
        int col;
        if (dir == -1) {
            col = pixX + hitBox[0];
            if (atEdge) {
                col--;
            }
        } else {
            col = pixX + hitBox[2];
            if (atEdge) {
                col++;
            }
        }
        int tileCol;
        // A pixel left of the map gets column -1 directly, because integer division would round
        // pixels -1 to -15 (with tileWidth 16) toward column 0.
        if (col < 0) {
            tileCol = -1;
        } else {
            tileCol = col / GameCanvas.tileWidth;
        }
        // Example with tileHeight 16, pixel y 100, hitBox[1] -32 and hitBox[3] 0: rows 69 / 16 = 4
        // to 100 / 16 = 6. The + 1 leaves the top pixel row out of the wall test.
        int rowStart = (posY >> 8) + hitBox[1] + 1;
        rowStart /= GameCanvas.tileHeight;
        int rowEnd = (posY >> 8) + hitBox[3];
        rowEnd /= GameCanvas.tileHeight;
        byte tile = 0;
        for (int row = rowEnd; row >= rowStart; row--) {
            tile = GameCanvas.tileTypeAt(tileCol, row);
            if (tile == 3) {
                // A solid tile with another solid tile directly above it is reported as 4, a wall
                // at least two tiles high. Both 3 and 4 count as blocked in the return value.
                if (row != rowStart && GameCanvas.tileTypeAt(tileCol, row - 1) == 3) {
                    tile = 4;
                }
                // dir -1, or dir 0 on a mirrored sprite, snaps the left edge to the first pixel
                // right of the tile. All other cases snap the right edge to the last pixel left of
                // it.
                if (dir == -1 || dir == 0 && flags[0]) {
                    posX = (tileCol + 1) * GameCanvas.tileWidth - hitBox[0] << 8;
                } else {
                    posX = tileCol * GameCanvas.tileWidth - 1 - hitBox[2] << 8;
                }
                atEdge = true;
                break;
            }
        }
        if (atEdge) {
            if (dir == -1) {
                lowerLeftTile = tile;
            } else if (dir == 1) {
                lowerRightTile = tile;
            }
        }
        if (tile >= 3) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Looks at the tile one pixel below the bottom edge, reach pixels outside the right edge
     * (ahead) or the left edge. Returns true only when that tile is solid (3) and moveHorizontally
     * finds no wall on that side. Past the map's right end (mapWidths[0] tiles) it returns false.
     * The wall test can snap posX as a side effect.
     */
    private boolean isPathBlocked(boolean ahead, int reach) {
        if (integrityKey11 != IntegrityCheck.keys[11]) {
            return false;
        }
        int topY;
        int bottomY = topY = posY >> 8;
        bottomY += hitBox[3];
        bottomY++;
        int row = bottomY / GameCanvas.tileHeight;
        int col;
        if (!ahead) {
            col = (posX >> 8) + hitBox[0] - reach;
        } else {
            col = (posX >> 8) + hitBox[2] + reach;
            if ((posX >> 8) + hitBox[2] + reach >= GameCanvas.mapWidths[0] * GameCanvas.tileWidth) {
                return false;
            }
        }
        col /= GameCanvas.tileWidth;
        byte tile;
        if ((tile = GameCanvas.tileTypeAt(col, row)) != 3) {
            return false;
        }
        boolean blockedOther;
        if (ahead) {
            blockedOther = moveHorizontally(1, false);
        } else {
            blockedOther = moveHorizontally(-1, false);
        }
        if (blockedOther) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Each frame is held for animation.getStepDuration(state, animFrame) ticks; peek skips the
     * wait and moves on at once. After the last frame, engaged keeps that frame, otherwise the
     * animation loops to frame 0. animationDone is raised either way and only setState clears it. frameTick
     * is a byte, so counting past 127 makes it negative, and the animation then stops until the
     * next setState.
     */
    private int advanceFrame(boolean peek) {
        if (integrityKey12 != IntegrityCheck.keys[12]) {
            return 0;
        }
        if (frameId == -1) {
            return -1;
        } else if (frameTick < 0) {
            return -1;
        }
        if (!peek) {
            frameTick++;
            // With a step duration of 3: after setState frameTick is 0, the next two calls count
            // it to 1 and 2 and keep the frame, and the third reaches 3 and moves to the next
            // step. Each step therefore lasts three calls.
            if (frameTick < animation.getStepDuration(state, animFrame)) {
                return frameId;
            }
        }
        animFrame++;
        if (animFrame >= animation.animStepCounts[state]) {
            if (engaged) {
                animFrame--;
            } else {
                animFrame = 0;
            }
            animationDone = true;
        }
        // The & 255 keeps frameId in 0 to 255, so frameId * 8 gives a non-negative offset into
        // frameData.
        frameId = animation.getStepFrame(state, animFrame) & 255;
        frameTick = 0;
        return frameId;
    }
    /**
     * Acts only for the sprite tryGrabTarget stored in ActorManager.player. It deactivates the
     * level's prompt actor at promptTable[selectedLevel * 6] and ends autoPlay.
     */
    private void releaseLinkedSprite() {
        if (integrityKey13 != IntegrityCheck.keys[13]) {
            return;
        }
        if (!equals(ActorManager.player)) {
            return;
        }
        int lvl = GameCanvas.selectedLevel;
        ActorManager.actors[GameCanvas.promptTable[lvl * 6]].flags[3] = false;
        GameCanvas.autoPlay = false;
    }
    /**
     * Hands control to actor newSlot: copies the flags, position and forwardReach, makes it the
     * controlled actor (controlledSlot and cameraSlot) in state newAction, then deactivates this
     * sprite. If newSlot is already controlled, this sprite only changes state. state is set to -1
     * directly rather than through setState, so frameId and the hit box keep their last values.
     */
    private void changeTarget(int newSlot, int newAction) {
        if (integrityKey12 != IntegrityCheck.keys[12]) {
            return;
        }
        if (GameCanvas.controlledSlot == newSlot) {
            setState(newAction, 1);
            return;
        }
        GameCanvas.controlledSlot = newSlot;
        GameCanvas.cameraSlot = GameCanvas.controlledSlot;
        Sprite target = ActorManager.actors[GameCanvas.controlledSlot];
        target.flags[0] = flags[0];
        target.flags[1] = flags[1];
        target.flags[2] = flags[2];
        target.flags[3] = flags[3];
        target.posX = posX;
        target.posY = posY;
        target.forwardReach = forwardReach;
        target.setState(newAction, 1);
        flags[2] = false;
        flags[3] = false;
        state = -1;
    }
    /**
     * The input helpers share one pattern. They report no input while playerHp is negative or
     * bossFight is set, and during autoPlay only a type 11 sprite reads keys. Here current true
     * tests pressedKeys against mask 0x1010 and false tests prevKeys.
     */
    private boolean isBlockInput(boolean current) {
        if (integrityKey13 != IntegrityCheck.keys[13]) {
            return false;
        }
        if (GameCanvas.playerHp < 0 || GameCanvas.bossFight) {
            return false;
        } else {
            if (!GameCanvas.autoPlay) {
                return ((current ? GameCanvas.pressedKeys : GameCanvas.prevKeys) & 0x1010) != 0;
            } else if (spriteType == 11) {
                return ((current ? GameCanvas.pressedKeys : GameCanvas.prevKeys) & 0x1010) != 0;
            } else {
                return false;
            }
        }
    }
    /**
     * Unlike the block, special, throw, kick and strike helpers, current true tests prevKeys here
     * and false tests pressedKeys. The same holds for isDodgeInput and isJumpInput.
     */
    private boolean isRunInput(boolean current) {
        if (integrityKey10 != IntegrityCheck.keys[10]) {
            return false;
        }
        if (GameCanvas.playerHp < 0 || GameCanvas.bossFight) {
            return false;
        } else {
            if (!GameCanvas.autoPlay) {
                return ((current ? GameCanvas.prevKeys : GameCanvas.pressedKeys) & 0x80000) != 0;
            } else if (spriteType == 11) {
                return ((current ? GameCanvas.prevKeys : GameCanvas.pressedKeys) & 0x80000) != 0;
            } else {
                return false;
            }
        }
    }
    private boolean isDodgeInput(boolean current) {
        if (integrityKey9 != IntegrityCheck.keys[9]) {
            return false;
        }
        if (GameCanvas.playerHp < 0 || GameCanvas.bossFight) {
            return false;
        } else {
            if (!GameCanvas.autoPlay) {
                return ((current ? GameCanvas.prevKeys : GameCanvas.pressedKeys) & 0x40000) != 0;
            } else if (spriteType == 11) {
                return ((current ? GameCanvas.prevKeys : GameCanvas.pressedKeys) & 0x40000) != 0;
            } else {
                return false;
            }
        }
    }
    private boolean isSpecialInput(boolean current) {
        if (integrityKey9 != IntegrityCheck.keys[9]) {
            return false;
        }
        if (GameCanvas.playerHp < 0 || GameCanvas.bossFight) {
            return false;
        } else {
            if (!GameCanvas.autoPlay) {
                return ((current ? GameCanvas.pressedKeys : GameCanvas.prevKeys) & 0x404) != 0;
            } else if (spriteType == 11) {
                return ((current ? GameCanvas.pressedKeys : GameCanvas.prevKeys) & 0x404) != 0;
            } else {
                return false;
            }
        }
    }
    private boolean isThrowInput(boolean current) {
        if (integrityKey8 != IntegrityCheck.keys[8]) {
            return false;
        }
        if (GameCanvas.playerHp < 0 || GameCanvas.bossFight) {
            return false;
        } else {
            if (!GameCanvas.autoPlay) {
                return ((current ? GameCanvas.pressedKeys : GameCanvas.prevKeys) & 0x2040) != 0;
            } else if (spriteType == 11) {
                return ((current ? GameCanvas.pressedKeys : GameCanvas.prevKeys) & 0x2040) != 0;
            } else {
                return false;
            }
        }
    }
    private boolean isJumpInput(boolean current) {
        if (integrityKey13 != IntegrityCheck.keys[13]) {
            return false;
        }
        if (GameCanvas.playerHp < 0 || GameCanvas.bossFight) {
            return false;
        } else {
            if (!GameCanvas.autoPlay) {
                return ((current ? GameCanvas.prevKeys : GameCanvas.pressedKeys) & 0x3050) != 0;
            } else if (spriteType == 11) {
                return ((current ? GameCanvas.prevKeys : GameCanvas.pressedKeys) & 0x3050) != 0;
            } else {
                return false;
            }
        }
    }
    /**
     * Facing comes from prevKeys. Mask 0x1010 (the block mask) mirrors the sprite with negative
     * reach, mask 0x2040 (the throw mask) clears the mirror, and neither keeps the facing.
     * flags[0] is set directly rather than through setFacing, because setState then loads the
     * motion already mirrored for the new facing.
     */
    private void startAttack(int attack, int reach) {
        if (integrityKey11 != IntegrityCheck.keys[11]) {
            return;
        }
        int keys;
        if (((keys = GameCanvas.prevKeys) & 0x1010) != 0) {
            flags[0] = true;
            forwardReach = -reach;
        } else if ((keys & 0x2040) != 0) {
            forwardReach = reach;
            flags[0] = false;
        }
        retryCount = 0;
        setState(attack, 1);
    }
    private boolean isKickInput(boolean current) {
        if (integrityKey12 != IntegrityCheck.keys[12]) {
            return false;
        }
        if (GameCanvas.playerHp < 0 || GameCanvas.bossFight) {
            return false;
        } else {
            if (!GameCanvas.autoPlay) {
                return ((current ? GameCanvas.pressedKeys : GameCanvas.prevKeys) & 0x4020) != 0;
            } else if (spriteType == 11) {
                return ((current ? GameCanvas.pressedKeys : GameCanvas.prevKeys) & 0x4020) != 0;
            } else {
                return false;
            }
        }
    }
    private boolean isStrikeInput(boolean current) {
        if (integrityKey8 != IntegrityCheck.keys[8]) {
            return false;
        }
        if (GameCanvas.playerHp < 0 || GameCanvas.bossFight) {
            return false;
        } else {
            if (!GameCanvas.autoPlay) {
                return ((current ? GameCanvas.pressedKeys : GameCanvas.prevKeys) & 0x900) != 0;
            } else if (spriteType == 11) {
                return ((current ? GameCanvas.pressedKeys : GameCanvas.prevKeys) & 0x900) != 0;
            } else {
                return false;
            }
        }
    }
    /**
     * Player behaviour (type 0). Each case reads the current state, usually waits for
     * animationDone, then picks the next state with setState(..., 1) so the new motion loads at
     * once. The idle state for the current weapon is weaponType itself, 0 or 1.
     */
    private void
    updatePlayer() {
        if (integrityKey11 != IntegrityCheck.keys[11]) {
            return;
        }
        // On level 8, type 14 and 15 deaths count up idleCounter. After the ninth, the player
        // returns to idle and bossFight is set, which stops every update.
        if (GameCanvas.selectedLevel == 8) {
            if (idleCounter > 8) {
                setState(GameCanvas.weaponType, 1);
                idleCounter = 0;
                GameCanvas.bossFight = true;
            }
        }
        // progress counts down by one per update. While it is above 0, strikeTarget ignores hits
        // and drawSprite blinks the player.
        if (GameCanvas.progress > 0) {
            GameCanvas.progress--;
        }
        switch (state) {
        default:
            break;

        // States 24 and 6 end by returning to idle; 6 closes the weapon 0 combo.
        case 24:
        case 6:
            if (animationDone) {
                setState(GameCanvas.weaponType, 1);
                return;
            }
            break;

        // Death takes two passes after the animation. The first sets purchasing, which stops frames
        // advancing so animationDone stays true, and sets actionTimer to 1. A later pass revives
        // with full hp, healthLevel 6 and progress 100 if purchased is set; otherwise it restarts
        // state 16 and shows the death screen.
        case 16:
            if (animationDone) {
                if (actionTimer == 0) {
                    GameCanvas.purchasing = true;
                    actionTimer++;
                } else if (actionTimer == 1) {
                    if (GameCanvas.purchased) {
                        setState(0, 1);
                        GameCanvas.playerHp = GameCanvas.maxHealth;
                        GameCanvas.healthLevel = 6;
                        GameCanvas.progress = 100;
                        GameCanvas.purchased = false;
                        actionTimer = 0;
                    } else {
                        setState(16, 1);
                        GameCanvas.showDeathScreen();
                        actionTimer = 0;
                    }
                }
            }
            break;

        // State 10 ends the weapon 1 combo (7, 8, 9, 10) with music and a screen shake before
        // idle.
        case 10:
            if (animationDone) {
                GameCanvas.playMusic(0);
                ActorManager.shake(3);
                setState(GameCanvas.weaponType, 1);
                return;
            }
            break;

        // Idle. Inputs are tested in a fixed order and the first match wins: kick attacks with the
        // current weapon (state 3 or 7), run spends one healthLevel for state 24, special starts
        // state 18, and dodge toggles weaponType between 0 and 1 and restarts idle. Jump comes
        // next. With no input and neither floor nor platform, the fall state 22 starts.
        case 0:
        case 1:
            cMIDlet.game.markFirstRun();
            // Stamina refills by one per idle update, up to 50. The combo steps spend 2 of it.
            if (GameCanvas.staminaLevel < 50) {
                GameCanvas.staminaLevel++;
            }
            if (isKickInput(true)) {
                if (GameCanvas.weaponType == 0) {
                    GameCanvas.playMusic(1);
                    setState(3, 1);
                    return;
                }
                if (GameCanvas.weaponType == 1) {
                    GameCanvas.playMusic(0);
                    setState(7, 1);
                    return;
                }
                break;
            }
            // State 24 is the heaviest hit in applyAttack, 20 energy. With healthLevel 0 the run
            // input is ignored and idle goes on.
            if (isRunInput(false)) {
                if (GameCanvas.healthLevel > 0) {
                    GameCanvas.healthLevel--;
                    setState(24, 1);
                    return;
                }
                break;
            }
            if (isSpecialInput(true)) {
                setState(18, 1);
                return;
            }
            if (isDodgeInput(false)) {
                GameCanvas.weaponType++;
                GameCanvas.weaponType %= 2;
                setState(GameCanvas.weaponType, 1);
                return;
            }
            // retryCount counts every idle update with isJumpInput(true), which reads prevKeys. It
            // is not cleared when the input stops, so the third such update in total starts state
            // 2 with reach 44 and actionTimer 0.
            if (isJumpInput(true) && ++retryCount > 2) {
                startAttack(2, 44);
                actionTimer = 0;
                return;
            }
            // isJumpInput(false) reads pressedKeys. The player turns to the side given by the
            // block input and restarts the same state, so its motion reloads for the new facing.
            if (isJumpInput(false)) {
                setFacing(isBlockInput(true));
                setState(state, 1);
                actionTimer = 0;
                return;
            }
            // moveVertically(1, true) probes one pixel below the box and also refreshes
            // upperRightTile.
            if (!moveVertically(1, true) && !isOnAnyPlatform()) {
                setState(22, 1);
                return;
            }
            break;

        // State 2 lasts while the jump input stays set in prevKeys. It drops into state 22 when
        // the ground goes.
        case 2:
            if (!isJumpInput(true)) {
                setState(GameCanvas.weaponType, 1);
                return;
            }
            if (upperRightTile != 3 && !isOnAnyPlatform()) {
                setState(22, 1);
                return;
            }
            break;

        // Combo steps: weapon 0 runs 3, 4, 5, then 6, and weapon 1 runs 7, 8, 9, then 10. A kick
        // during a step is buffered in pendingAction when stamina is above 0. At the step's end
        // the fall test runs first. A buffered kick then costs 2 stamina (none when hasSave is
        // set, clamped at 0) and moves to state + 1.
        case 3:
        case 4:
        case 5:
        case 7:
        case 8:
        case 9:
            if (isKickInput(true)) {
                if (GameCanvas.staminaLevel > 0) {
                    pendingAction = true;
                }
            }
            if (!animationDone) {
                break;
            }
            if (upperRightTile != 3 && !isOnAnyPlatform()) {
                setState(22, 1);
                pendingAction = false;
                return;
            }
            if (!pendingAction) {
                setState(GameCanvas.weaponType, 1);
                return;
            }
            if (!GameCanvas.hasSave) {
                GameCanvas.staminaLevel -= 2;
            }
            if (GameCanvas.staminaLevel < 0) {
                GameCanvas.staminaLevel = 0;
            }
            if (GameCanvas.weaponType == 0) {
                GameCanvas.playMusic(1);
            } else {
                GameCanvas.playMusic(0);
            }
            setState(state + 1, 1);
            pendingAction = false;
            break;

        // Hit reactions set by strikeTarget: 11 and 12 for weapon 0, 13 and 14 for weapon 1.
        // Afterwards a live player goes to idle on solid ground, or to state 21 in the air. At 0
        // hp or less it goes to state 15.
        case 11:
        case 12:
        case 13:
        case 14:
            if (animationDone) {
                if (GameCanvas.playerHp > 0) {
                    if (moveVertically(1, true)) {
                        setState(GameCanvas.weaponType, 1);
                    } else {
                        setState(21, 1);
                    }
                } else {
                    setState(15, 1);
                    actionTimer = 0;
                }
                return;
            }
            break;

        // State 15 pins hp at 0 on each update, then leads to the death state 16 with actionTimer
        // 0.
        case 15:
            GameCanvas.playerHp = 0;
            if (animationDone) {
                setState(16, 1);
                actionTimer = 0;
                return;
            }
            break;

        // The airborne states end on a solid tile below or on a platform.
        case 21:
        case 22:
            if (upperRightTile == 3 || isOnAnyPlatform()) {
                setState(GameCanvas.weaponType, 1);
                return;
            }
            break;

        // In the 18, 19, 20 sequence, a special input in 18 or 19 goes to 20. Otherwise 18 becomes
        // 19 at its end, 19 lands into idle, and 20 ends in the fall state 21.
        case 18:
            if (isSpecialInput(true)) {
                setState(20, 1);
                return;
            }
            if (animationDone) {
                setState(19, 1);
                return;
            }
            break;

        case 19:
            if (isSpecialInput(true)) {
                setState(20, 1);
                return;
            }
            if (upperRightTile == 3 || isOnAnyPlatform()) {
                setState(GameCanvas.weaponType, 1);
                return;
            }
            break;

        case 20:
            if (animationDone) {
                setState(21, 1);
                return;
            }
            break;

        // State 17 is entered from updateTrigger.
        case 17:
            if (animationDone) {
                if (isSpecialInput(true)) {
                    setState(23, 1);
                    return;
                }
                if (isStrikeInput(true)) {
                    // Subtracting backwardReach << 8 moves posY 44 px toward larger values, the
                    // downward direction in moveVertically. This drops the player from the hang
                    // into the fall state.
                    posY -= (backwardReach << 8);
                    setState(22, 1);
                }
            }
            break;

        case 23:
            if (animationDone) {
                setState(GameCanvas.weaponType, 1);
                return;
            }
            break;

        // States 27 to 30 end in state 26 (30 in 24). For some storyIndex values, and always in
        // state 30, they also set bossFight.
        case 27:
            if (animationDone) {
                setState(26, 1);
                GameCanvas.showKeyHelp(-1);
                if (GameCanvas.storyIndex == 4) {
                    GameCanvas.bossFight = true;
                }
            }
            break;

        case 28:
            if (animationDone) {
                setState(26, 1);
                GameCanvas.showKeyHelp(-1);
                if (GameCanvas.storyIndex == 5) {
                    GameCanvas.bossFight = true;
                }
            }
            break;

        case 29:
            if (animationDone) {
                setState(26, 1);
                if (GameCanvas.storyIndex == 3) {
                    GameCanvas.bossFight = true;
                }
            }
            break;

        case 30:
            if (animationDone) {
                setState(24, 1);
                actionTimer = 0;
                GameCanvas.bossFight = true;
                GameCanvas.showKeyHelp(-1);
            }
            break;

        // 25 and 26 hold the player still until another actor changes them: updateGrunt turns 26
        // into 29 on contact, and updateAttack state 16 sets 25.
        case 26:
        case 25:
            break;
        }
    }

    /**
     * Type 9. In state 0 it publishes standingOnPlatform for isOnAnyPlatform while the
     * controlled actor overlaps it. A controlled actor in states 19 to 21 has its vertical motion
     * cleared and posY set to this platform's posY.
     */
    private void updatePlatform() {
        if (integrityKey8 != IntegrityCheck.keys[8]) {
            return;
        }
        Sprite target = ActorManager.actors[GameCanvas.controlledSlot];
        switch (state) {
        default:
            break;

        case 0:
            if (isAboveTarget()) {
                if (target.state == 19 || target.state == 20 || target.state == 21) {
                    target.velY = 0;
                    target.accY = 0;
                    target.posY = posY;
                }
                standingOnPlatform = true;
            } else {
                standingOnPlatform = false;
            }
            break;

        // State 1 stops reporting support and moves on to 2 when its animation ends; state 3
        // returns to 0. Only state 0 supports the controlled actor.
        case 1:
            standingOnPlatform = false;
            if (animationDone) {
                setState(2, 1);
                return;
            }
            break;

        case 3:
            if (animationDone) {
                setState(0, 1);
                return;
            }
            break;

        case 2:
            break;
        }
    }

    /**
     * Pushes the controlled actor out of this active actor's box horizontally, toward the side it
     * is already on, and returns true if it moved it. The boxes overlap vertically when neither
     * lies wholly above the other; edges that only touch still count.
     */
    private boolean pushAgainstTarget() {
        if (integrityKey10 != IntegrityCheck.keys[10]) {
            return false;
        }
        if (!flags[3]) {
            return false;
        }
        Sprite target = ActorManager.actors[GameCanvas.controlledSlot];
        if (posY + (hitBox[1] << 8) > target.posY + (target.hitBox[3] << 8)) {
            return false;
        }
        if (posY + (hitBox[3] << 8) < target.posY + (target.hitBox[1] << 8)) {
            return false;
        }
        // limitX is the target posX at which its right edge meets this actor's left edge. An
        // overlap of 20 px while the target's velX is 512 pushes it back 2048 + 512 (10 px),
        // cancelling its own approach. An overlap of up to 8 px snaps it exactly to the limit.
        // moveHorizontally then keeps it out of walls.
        if (posX > target.posX) {
            int limitX = posX + (hitBox[0] - target.getHitBox()[2] << 8);
            if (target.posX > limitX) {
                if (target.posX - limitX > 2048) {
                    target.posX -= 2048 + target.velX;
                } else {
                    target.posX = limitX;
                }
                target.moveHorizontally(-1, false);
                return true;
            }
        } else {
            // Mirror case: limitX is where the target's left edge meets this actor's right edge,
            // and the push is 8 px minus its velX.
            int limitX = posX + (hitBox[2] - target.getHitBox()[0] << 8);
            if (target.posX < limitX) {
                if (limitX - target.posX > 2048) {
                    target.posX += 2048 - target.velX;
                } else {
                    target.posX = limitX;
                }
                target.moveHorizontally(1, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Same overlap test as pushAgainstTarget without moving anything: true when this active
     * actor's box and the controlled actor's box overlap.
     */
    private boolean isAboveTarget() {
        if (integrityKey11 != IntegrityCheck.keys[11]) {
            return false;
        }
        if (!flags[3]) {
            return false;
        }
        Sprite target = ActorManager.actors[GameCanvas.controlledSlot];
        if (posY + (hitBox[1] << 8) > target.posY + (target.hitBox[3] << 8)) {
            return false;
        }
        if (posY + (hitBox[3] << 8) < target.posY + (target.hitBox[1] << 8)) {
            return false;
        }
        if (posX > target.posX) {
            int limitX = posX + (hitBox[0] - target.getHitBox()[2] << 8);
            if (target.posX > limitX) {
                return true;
            }
        } else {
            int limitX = posX + (hitBox[2] - target.getHitBox()[0] << 8);
            if (target.posX < limitX) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a hit on this actor. A hit counts only while the controlled actor other is in an
     * attack state (3 to 10, 24, 27 or 28), ActorManager.findOverlap(this) returns a sprite of
     * type 0 or below, and cooldown is 0. Returns true when a hit was taken, even for types with
     * no reaction below.
     */
    private boolean applyAttack(Sprite other) {
        if (integrityKey13 != IntegrityCheck.keys[13]) {
            return false;
        }
        Sprite blocker = ActorManager.findOverlap(this);
        if ((other.state < 3 || other.state > 10) && other.state != 24) {
            if (other.state != 27) {
                if (other.state != 28) {
                    return false;
                }
            }
        }
        if (blocker == null) {
            return false;
        } else if (blocker.spriteType >= 1) {
            return false;
        } else if (cooldown != 0) {
            return false;
        }
        // Damage depends on the attacker's state: 24 takes 20 energy, 10 takes 4, the combo states
        // take 1 and 6 takes 16. All but 24 also set cooldown 3. States 27 and 28 pass the gate
        // but cost no energy. A blocker type below 0 takes the default branch and empties energy.
        switch (blocker.spriteType) {
        default:
            energy = 0;
            break;

        case 0:
            switch (other.state) {
            default:
                break;

            case 24:
                energy -= 20;
                break;

            case 10:
                energy -= 4;
                cooldown = 3;
                break;

            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
                energy--;
                cooldown = 3;
                break;

            case 6:
                energy -= 16;
                cooldown = 3;
                break;
            }
            // A hit effect starts at this sprite: offset 8 px by the attacker's facing and 32 px
            // up for weapon 0, or 28 px up at the origin for weapon 1. Types 3 and 6 get none.
            if (spriteType != 6 && spriteType != 3) {
                if (GameCanvas.weaponType == 0) {
                    animation.start((posX >> 8) + (other.flags[0] ? 8 : -8), (posY >> 8) - 32, other.flags[0]);
                } else {
                    animation.start(posX >> 8, (posY >> 8) - 28, other.flags[0]);
                }
            }
            break;
        }
        // Reaction per type. Type 6 goes from 0 to 4 or from 1 to 5, the states where updateSwing
        // checks energy. Types 2 and 5 restart actionTimer and pick 4 at no energy, 3 otherwise.
        switch (spriteType) {
        case 10:
            setFacing(other.flags[0]);
            setState(3, 1);
            break;

        case 12:
            setState(5, 1);
            break;

        case 13:
            setState(6, 1);
            break;

        case 14:
            setState(5, 1);
            break;

        case 2:
        case 5:
            actionTimer = 0;
            if (energy <= 0) {
                setState(4, 1);
            } else {
                setState(3, 1);
            }
            break;

        case 15:
            setState(2, 1);
            break;

        case 3:
            setState(5, 1);
            break;

        case 6:
            setState(state + 4, 1);
            break;
        }
        return true;
    }

    /**
     * Type 10 behaviour. target is the controlled actor, and overlapping tells whether this
     * actor's contact box reaches the target's hit box.
     */
    private void updateAttack() {
        if (integrityKey8 != IntegrityCheck.keys[8]) {
            return;
        }
        Sprite target;
        boolean overlapping = (target = ActorManager.actors[GameCanvas.controlledSlot]).overlapsSprite(this);
        switch (state) {
        case 0:
            pushAgainstTarget();
            if (applyAttack(target)) {
                return;
            }
            // isNearTarget is a 264 px window (67584). Within 60 px across and 10 px vertically,
            // the orientation test below decides: one orientation attacks, the other turns the
            // actor.
            if (animationDone) {
                if (isNearTarget()) {
                    int spare = 0;
                    actionTimer++;
                    if (Math.abs(posX - target.posX) <= 15360 && isYWithinRange(2560)) {
                        // True when this actor is at a larger posX than the target with flags[0]
                        // clear, or at a smaller one with it set. Attacks wait while the target is
                        // in states 15 to 23 and until the fifth decision. Under autoPlay no
                        // attack starts, but the count still restarts. About one time in five the
                        // attack is state 5, the grab; otherwise it is state 2.
                        if (posX - target.posX > 0 ? !flags[0] : flags[0]) {
                            if (target.state >= 15 && target.state <= 23 || actionTimer <= 4) {
                                break;
                            }
                            if (!GameCanvas.autoPlay) {
                                if (Math.abs(GameCanvas.random.nextInt() % 5) == 0) {
                                    setState(5, 1);
                                } else {
                                    setState(2, 1);
                                }
                            }
                            actionTimer = 0;
                            break;
                        }
                        setFacing(!flags[0]);
                        break;
                    }
                    // Out of range, the fifth decision switches to the walk state 1.
                    if (actionTimer > 4) {
                        setState(1, 1);
                        actionTimer = 0;
                    }
                    break;
                }
            }
            break;

        // Hit reaction. With energy left it returns to 0, or goes to the grab 5 with 3 chances in
        // 10 (rolls 7 to 9). With no energy it is stunned in state 11.
        case 3:
            pushAgainstTarget();
            if (animationDone) {
                if (energy > 0) {
                    if (Math.abs(GameCanvas.random.nextInt() % 10) > 6) {
                        setState(5, 1);
                    } else {
                        setState(0, 1);
                    }
                } else {
                    setState(11, 1);
                }
                return;
            }
            break;

        // The strike hurts the target by 10 on contact unless it is in states 15 to 23. reverse
        // tells strikeTarget that the target is at a smaller posX than this actor.
        case 2:
            if (overlapping && (target.state < 15 || target.state > 23)) {
                target.strikeTarget(10, target.posX < posX);
            }
            pushAgainstTarget();
            if (animationDone) {
                setState(0, 1);
                return;
            }
            break;

        case 4:
            pushAgainstTarget();
            if (animationDone && GameCanvas.storyIndex == 11) {
                GameCanvas.bossFight = true;
                return;
            }
            break;

        // Walking: it returns to 0 once in range. At or below minX with flags[0] clear, or at or
        // above maxX with it set, it turns and restarts 0.
        case 1:
            pushAgainstTarget();
            if (applyAttack(target)) {
                return;
            }
            if (isNearTarget()) {
                int spare = 0;
                if (Math.abs(posX - target.posX) <= 15360 && isYWithinRange(2560)) {
                    setState(0, 1);
                    break;
                } else if (posX <= minX && !flags[0] || posX >= maxX && flags[0]) {
                    setFacing(!flags[0]);
                    setState(0, 1);
                    return;
                }
            }
            break;

        // A grab that touches the target while it can be hit and progress is 0 hides the target
        // and starts the hold state 7. The target is first put back in idle, so it reappears
        // there.
        case 5:
            pushAgainstTarget();
            if (overlapping && (target.state < 15 || target.state > 23) && GameCanvas.progress == 0) {
                setState(7, 1);
                target.setState(GameCanvas.weaponType, 1);
                target.flags[3] = false;
                return;
            }
            if (animationDone) {
                setState(6, 1);
                return;
            }
            break;

        case 6:
            if (animationDone) {
                setState(0, 1);
                return;
            }
            break;

        // Key help 0 shows for the whole hold. A special input at any point selects the escape
        // state 8 at the end; otherwise the hold ends in 9 with actionTimer 0.
        case 7:
            GameCanvas.showKeyHelp(0);
            if (isSpecialInput(true)) {
                pendingAction = true;
            }
            if (animationDone) {
                if (pendingAction) {
                    setState(8, 1);
                } else {
                    setState(9, 1);
                    actionTimer = 0;
                }
                pendingAction = false;
                GameCanvas.showKeyHelp(-1);
                return;
            }
            break;

        // Escape: this actor jumps 48 px along its facing (positive when flags[0] is clear), and
        // the target reappears in idle.
        case 8:
            if (animationDone) {
                setState(0, 1);
                posX += (flags[0] ? -48 : 48) << 8;
                target.setState(GameCanvas.weaponType, 1);
                target.flags[3] = true;
                return;
            }
            break;

        // Each ended pass takes 20 hp. When hp drops below 0, the same two-pass purchase flow as
        // the player's state 16 runs, ending in 8 after a purchase or in 10 with the death screen.
        // Otherwise it goes to 8.
        case 9:
            if (animationDone) {
                GameCanvas.playerHp -= 20;
                if (GameCanvas.playerHp < 0) {
                    GameCanvas.playerHp = 0;
                    if (actionTimer == 0) {
                        GameCanvas.purchasing = true;
                        actionTimer++;
                    } else if (actionTimer == 1) {
                        if (GameCanvas.purchased) {
                            setState(8, 1);
                            GameCanvas.playerHp = GameCanvas.maxHealth;
                            GameCanvas.healthLevel = 6;
                            GameCanvas.progress = 100;
                            GameCanvas.purchased = false;
                            actionTimer = 0;
                        } else {
                            setState(10, 1);
                            GameCanvas.playerHp = 0;
                            GameCanvas.showDeathScreen();
                            actionTimer = 0;
                        }
                    }
                } else {
                    setState(8, 1);
                }
            }
            break;

        case 10:
        case 17:
            break;

        // 15 waits for its animation, then hands the camera back in 19.
        case 15:
            if (animationDone) {
                setState(19, 1);
                return;
            }
            break;

        case 19:
            // Two-step hand-off used by many states: the first update writes GameCanvas.cameraSlot
            // and stops. Once cameraSlot already matches, the sprite waits until
            // GameCanvas.cameraMoved is false and then moves on.
            if (GameCanvas.cameraSlot != 0) {
                GameCanvas.cameraSlot = 0;
                break;
            }
            if (!GameCanvas.cameraMoved) {
                GameCanvas.autoPlay = false;
                setState(0, 1);
                if (GameCanvas.soundMode != 2) {
                    GameCanvas.screenState = 7;
                }
            }
            break;

        // 18 waits until it pushes the target, then plays 15 and returns the target to idle.
        case 18:
            if (pushAgainstTarget()) {
                setState(15, 1);
                target.setState(GameCanvas.weaponType, 1);
                if (GameCanvas.storyIndex == 10) {
                    GameCanvas.bossFight = true;
                }
            }
            break;

        // Keeps autoPlay on and moves the camera to slot 3 with the two-step hand-off. It then
        // enters 17 and parks the target in 25.
        case 16:
            GameCanvas.autoPlay = true;
            if (GameCanvas.cameraSlot != 3) {
                GameCanvas.cameraSlot = 3;
                break;
            }
            if (!GameCanvas.cameraMoved) {
                setState(17, 1);
                target.setState(25, 1);
                if (GameCanvas.storyIndex == 9) {
                    GameCanvas.bossFight = true;
                }
                return;
            }
            break;

        // Stunned: after more than 100 updates and an ended animation it recovers and releases the
        // prompt actor. Within 32 px (8192), with the target idle and the strike input in
        // prevKeys, tryGrabTarget starts the prompt. This actor then goes to 12 with the target
        // hidden.
        case 11:
            actionTimer++;
            if (actionTimer > 100 && animationDone) {
                setState(0, 1);
                releaseLinkedSprite();
                return;
            }
            int dx;
            if (Math.abs(dx = posX - target.posX) <= 8192) {
                if (target.state == GameCanvas.weaponType) {
                    if (isStrikeInput(false)) {
                        if (tryGrabTarget()) {
                            setState(12, 1);
                            target.setState(GameCanvas.weaponType, 1);
                            target.flags[3] = false;
                            return;
                        }
                    }
                }
            }
            break;

        // 12 goes to 14 and releases the prompt. 13 and 14 bring the target back in state 18 on
        // their first update. 13 ends in 4, and 14 ends in 0 with energy 20.
        case 12:
            if (animationDone) {
                setState(14, 1);
                releaseLinkedSprite();
                return;
            }
            break;

        case 13:
            if (!target.flags[3]) {
                target.flags[3] = true;
                target.setState(18, 1);
            }
            if (animationDone) {
                setState(4, 1);
                return;
            }
            break;

        case 14:
            if (!target.flags[3]) {
                target.flags[3] = true;
                target.setState(18, 1);
            }
            if (animationDone) {
                energy = 20;
                actionTimer = 0;
                setState(0, 1);
                return;
            }
            break;
        }
    }

    /**
     * Types 2 and 5. Contact turns a target in state 26 into 29, and otherwise hurts it by 5
     * unless it is in states 15 to 23.
     */
    private void updateGrunt() {
        if (integrityKey12 != IntegrityCheck.keys[12]) {
            return;
        }
        Sprite target;
        boolean overlapping;
        if (overlapping = (target = ActorManager.actors[GameCanvas.controlledSlot]).overlapsSprite(this)) {
            if (target.state == 26) {
                target.setState(29, 1);
            } else if (target.state < 15 || target.state > 23) {
                target.strikeTarget(5, target.posX < posX);
            }
        }
        switch (state) {
        case 0:
            pushAgainstTarget();
            if (applyAttack(target)) {
                return;
            }
            // Works like updateAttack state 0 with a 32 px range (8192) and an attack on the
            // seventh decision. A target in state 27 or above is never attacked. After an ended
            // animation this always returns.
            if (animationDone) {
                if (isNearTarget()) {
                    actionTimer++;
                    if (isXWithinRange(8192) && isYWithinRange(2560) && (target.state < 15 || target.state > 23)) {
                        if (target.state >= 27) {
                            break;
                        }
                        if (posX - target.posX > 0 ? !flags[0] : flags[0]) {
                            if (actionTimer > 6) {
                                if (!GameCanvas.autoPlay) {
                                    setState(2, 1);
                                }
                                actionTimer = 0;
                            }
                            break;
                        } else {
                            setFacing(!flags[0]);
                            break;
                        }
                    } else if (actionTimer > 6) {
                        setState(1, 1);
                        actionTimer = 0;
                    }
                }
                return;
            }
            break;

        case 2:
        case 3:
            pushAgainstTarget();
            if (animationDone) {
                setState(0, 1);
                return;
            }
            break;

        // 4 is the death from applyAttack, and 8 then deactivates the actor. flags[2] stays set
        // only for type 2 on level 0.
        case 4:
            if (animationDone) {
                setState(8, 1);
                return;
            }
            break;

        // 5 goes to 6, which waits for solid ground below, then returns to 0, ends autoPlay and
        // sets bossFight.
        case 5:
            if (animationDone) {
                setState(6, 1);
                return;
            }
            break;

        case 6:
            if (upperRightTile == 3) {
                setState(0, 1);
                GameCanvas.autoPlay = false;
                GameCanvas.bossFight = true;
            }
            break;

        // 7 waits until the target is within 150 px (38400), then parks it in 26 and starts 5
        // under autoPlay.
        case 7:
            if (isXWithinRange(38400)) {
                target.setState(26, 1);
                setState(5, 1);
                GameCanvas.autoPlay = true;
                return;
            }
            break;

        case 8:
            if (animationDone) {
                if (spriteType != 2 || GameCanvas.selectedLevel != 0) {
                    flags[2] = false;
                }
                flags[3] = false;
            }
            break;

        // Walking as in updateAttack state 1, except that it does not stop for a target in states
        // 15 to 23 or 27 and above.
        case 1:
            pushAgainstTarget();
            if (applyAttack(target)) {
                return;
            }
            if (isNearTarget()) {
                if (isXWithinRange(8192)) {
                    if (isYWithinRange(2560)) {
                        if ((target.state < 15 || target.state > 23) && target.state < 27) {
                            setState(0, 1);
                            break;
                        }
                    }
                }
                if (posX <= minX && !flags[0] || posX >= maxX && flags[0]) {
                    setFacing(!flags[0]);
                    setState(0, 1);
                }
            }
            break;

        case 9:
        default:
            break;
        }
    }

    /**
     * Type 3. Within 130 px across (33280) with the target below, storyIndex 7 sets bossFight and
     * skips the rest. Contact hurts the target by 10 unless it is in states 11 to 23, a wider
     * range than the other types spare.
     */
    private void updateFallingTrap() {
        if (integrityKey11 != IntegrityCheck.keys[11]) {
            return;
        }
        Sprite target = ActorManager.actors[GameCanvas.controlledSlot];
        if (isXWithinRange(33280) && target.posY > posY) {
            if (GameCanvas.storyIndex == 7) {
                GameCanvas.bossFight = true;
                return;
            }
        }
        boolean overlapping;
        if ((overlapping = target.overlapsSprite(this)) && (target.state < 11 || target.state > 23)) {
            target.strikeTarget(10, target.posX < posX);
        }
        switch (state) {
        case 0:
            // Drops when the target is within 30 px across (7680), below it and within 320 px
            // vertically (81920). State 1 falls until the downward probe finds solid ground; state
            // 2 then shakes the screen and deactivates at its end.
            if (isXWithinRange(7680) && target.posY > posY) {
                if (isYWithinRange(81920)) {
                    setState(1, 1);
                    if (GameCanvas.storyIndex == 8) {
                        GameCanvas.bossFight = true;
                    }
                    GameCanvas.showKeyHelp(0);
                }
            }
            break;

        case 1:
            if (upperRightTile == 3) {
                setState(2, 1);
                ActorManager.shake(3);
            }
            break;

        case 2:
            if (animationDone) {
                GameCanvas.showKeyHelp(-1);
                flags[3] = false;
                return;
            }
            break;

        // 4 and 5 are the hit cycle entered after applyAttack sets 5. isYWithinRange(0) needs
        // equal posY, so key help 4 shows only at exactly the same height, within 48 px, and when
        // the orientation test on the target's flags[0] passes.
        case 4:
            applyAttack(target);
            pushAgainstTarget();
            if (isXWithinRange(12288) && isYWithinRange(0)) {
                if (posX - target.posX > 0 ? !target.flags[0] : target.flags[0]) {
                    GameCanvas.showKeyHelp(4);
                    break;
                }
                GameCanvas.showKeyHelp(-1);
                return;
            }
            break;

        case 5:
            pushAgainstTarget();
            if (animationDone) {
                if (energy <= 0) {
                    setState(2, 1);
                    GameCanvas.showKeyHelp(-1);
                } else {
                    setState(4, 1);
                }
                return;
            }
            break;

        case 3:
        default:
            break;
        }
    }

    /**
     * Type 6. States 0 and 1 take hits, and applyAttack sends 0 to 4 and 1 to 5.
     */
    private void updateSwing() {
        if (integrityKey8 != IntegrityCheck.keys[8]) {
            return;
        }
        Sprite target = ActorManager.actors[GameCanvas.controlledSlot];
        switch (state) {
        default:
            break;

        case 0:
        case 1:
            pushAgainstTarget();
            // Within 64 px on both axes the key help follows the side test; between 64 and 80 px
            // it is cleared.
            if (isXWithinRange(16384) && isYWithinRange(16384)) {
                if (posX - target.posX > 0 ? !target.flags[0] : target.flags[0]) {
                    GameCanvas.showKeyHelp(4);
                } else {
                    GameCanvas.showKeyHelp(-1);
                }
            } else if (isXWithinRange(20480) && isYWithinRange(16384)) {
                GameCanvas.showKeyHelp(-1);
            }
            applyAttack(target);
            break;

        // 5 goes to 2 and then 3, with a shake, once energy is gone; otherwise it returns to 1. 4
        // goes to 1 at energy 10 or less and to 0 otherwise, so the second stance starts below 11
        // energy.
        case 5:
            pushAgainstTarget();
            if (animationDone) {
                if (energy <= 0) {
                    GameCanvas.showKeyHelp(-1);
                    ActorManager.shake(3);
                    setState(2, 1);
                } else {
                    setState(1, 1);
                }
                return;
            }
            break;

        case 4:
            pushAgainstTarget();
            if (animationDone) {
                if (energy <= 10) {
                    setState(1, 1);
                } else {
                    setState(0, 1);
                }
                return;
            }
            break;

        case 2:
            if (animationDone) {
                setState(3, 1);
                return;
            }
            break;
        }
    }

    /**
     * Type 13. Contact hurts the target by 5 unless it is in states 15 to 23.
     */
    private void updateCharge() {
        if (integrityKey12 != IntegrityCheck.keys[12]) {
            return;
        }
        Sprite target;
        boolean overlapping;
        if (overlapping = (target = ActorManager.actors[GameCanvas.controlledSlot]).overlapsSprite(this)) {
            if (target.state < 15 || target.state > 23) {
                target.strikeTarget(5, target.posX < posX);
            }
        }
        switch (state) {
        case 0:
            // With storyIndex 23, state 0 only waits for the target within 88 px (22528) to set
            // bossFight.
            if (GameCanvas.storyIndex == 23) {
                if (isXWithinRange(22528)) {
                    GameCanvas.bossFight = true;
                }
                return;
            }
            pushAgainstTarget();
            if (applyAttack(target)) {
                return;
            }
            if (animationDone) {
                if (isNearTarget()) {
                    actionTimer++;
                    // The actor turns when the orientation test fails. Within 40 px (10240), after
                    // the fifth decision, it picks 3 with two chances in five, else 1 or 2 by a
                    // coin. Within 80 px (20480) it picks state 4. Farther away it picks state 5
                    // after the count, even under autoPlay.
                    if (isYWithinRange(2560)) {
                        if (posX - target.posX > 0 ? flags[0] : !flags[0]) {
                            setFacing(!flags[0]);
                        }
                        if (target.state < 15 || target.state > 23) {
                            if (isXWithinRange(10240)) {
                                if (!GameCanvas.autoPlay && actionTimer > 4) {
                                    if (Math.abs(GameCanvas.random.nextInt() % 5) <= 1) {
                                        setState(3, 1);
                                    } else if (Math.abs(GameCanvas.random.nextInt() % 2) == 1) {
                                        setState(1, 1);
                                    } else {
                                        setState(2, 1);
                                    }
                                    actionTimer = 0;
                                }
                                break;
                            } else if (isXWithinRange(20480)) {
                                if (!GameCanvas.autoPlay && actionTimer > 4) {
                                    setState(4, 1);
                                }
                                break;
                            } else if (actionTimer > 4) {
                                setState(5, 1);
                                break;
                            }
                        }
                    }
                }
                return;
            }
            break;

        case 1:
            pushAgainstTarget();
            if (applyAttack(target)) {
                return;
            }
            if (isNearTarget()) {
                if (isXWithinRange(20480) && isYWithinRange(2560)) {
                    setState(0, 1);
                    break;
                } else if (posX <= 10240 && !flags[0] || posX >= 112640 && flags[0]) {
                    setFacing(!flags[0]);
                    setState(0, 1);
                    return;
                }
            }
            break;

        case 2:
            pushAgainstTarget();
            if (applyAttack(target)) {
                return;
            }
            if (isNearTarget()) {
                if (isXWithinRange(10240) && isYWithinRange(2560)) {
                    setState(0, 1);
                    break;
                } else if (posX <= 10240 && !flags[0] || posX >= 112640 && flags[0]) {
                    setFacing(!flags[0]);
                    setState(0, 1);
                    return;
                }
            }
            break;

        // 3 and 4 take hits, then fall through into 5. All three return to 0 at their end.
        case 3:
        case 4:
            applyAttack(target);
        case 5:
            pushAgainstTarget();
            if (animationDone) {
                setState(0, 1);
                return;
            }
            break;

        // Hit reaction. idleCounter++ < 3 lets three reactions return to 0: counts 0, 1 and 2 pass
        // and become 1, 2 and 3, and at 3 the test fails. That fourth reaction, or any with no
        // energy left, resets the count and goes to 7.
        case 6:
            pushAgainstTarget();
            if (animationDone) {
                if (idleCounter++ < 3 && energy > 0) {
                    setState(0, 1);
                } else {
                    idleCounter = 0;
                    setState(7, 1);
                }
                return;
            }
            break;

        // With energy it counters in 8. Without it, between 134 and 356 px (34304 and 91136) it is
        // stunned in 9; elsewhere it recovers with energy 20.
        case 7:
            pushAgainstTarget();
            if (animationDone) {
                if (energy > 0) {
                    setState(8, 1);
                } else if (posX > 34304 && posX < 91136) {
                    setState(9, 1);
                } else {
                    energy = 20;
                    setState(0, 1);
                    return;
                }
                return;
            }
            break;

        // A coin picks 0 or 5.
        case 8:
            pushAgainstTarget();
            if (animationDone) {
                if (Math.abs(GameCanvas.random.nextInt() % 2) == 1) {
                    setState(0, 1);
                } else {
                    setState(5, 1);
                }
                return;
            }
            break;

        // Stunned like updateAttack state 11, but the grab also needs the target to share this
        // actor's flags[0]. Success goes to 21, which only waits out the same 100 updates.
        case 9:
            pushAgainstTarget();
            actionTimer++;
            if (actionTimer > 100 && animationDone) {
                setState(0, 1);
                releaseLinkedSprite();
                energy = 20;
                return;
            }
            if (isXWithinRange(8192) && target.flags[0] == flags[0]) {
                if (target.state == GameCanvas.weaponType) {
                    if (isStrikeInput(false)) {
                        if (tryGrabTarget()) {
                            setState(21, 1);
                        }
                    }
                }
                return;
            }
            break;

        // 10 and 11 put the target back 100 px (25600) on the side flags[0] picks and reactivate
        // it.
        case 10:
            if (animationDone) {
                setState(12, 1);
                target.posX = posX + 25600 * (flags[0] ? -1 : 1);
                target.flags[3] = true;
                return;
            }
            break;

        case 21:
            pushAgainstTarget();
            actionTimer++;
            if (actionTimer > 100 && animationDone) {
                setState(0, 1);
                releaseLinkedSprite();
                energy = 20;
                return;
            }
            break;

        case 11:
            if (animationDone) {
                setState(0, 1);
                energy = 20;
                actionTimer = 0;
                target.posX = posX + 25600 * (flags[0] ? -1 : 1);
                target.flags[3] = true;
                return;
            }
            break;

        // 12 raises GameCanvas.eventFlag on each update once its animation ends.
        case 12:
            if (animationDone) {
                GameCanvas.eventFlag = true;
                return;
            }
            break;

        // 13 moves the actor back 56 px (14336) and enters 17.
        case 13:
            if (animationDone) {
                posX -= 14336;
                setState(17, 1);
                return;
            }
            break;

        // 14 and 18 count actionTimer past 32 before moving on. setState does not reset it, so the
        // wait depends on its value on entry.
        case 14:
            if (actionTimer++ > 32) {
                setState(13, 1);
                return;
            }
            break;

        case 19:
            if (animationDone) {
                setState(20, 1);
                return;
            }
            break;

        case 18:
            if (actionTimer++ > 32) {
                setState(19, 1);
                target.setState(GameCanvas.weaponType, 1);
                GameCanvas.bossFight = true;
                return;
            }
            break;

        // Deactivates once the target is more than 240 px away (61440).
        case 20:
            if (!isXWithinRange(61440)) {
                flags[3] = false;
                return;
            }
            break;

        // Camera hand-off to linkedSprites[0] under autoPlay, then state 14 and actor 1 in state
        // 4.
        case 16:
            GameCanvas.autoPlay = true;
            if (GameCanvas.cameraSlot != linkedSprites[0]) {
                GameCanvas.cameraSlot = linkedSprites[0];
                break;
            }
            if (!GameCanvas.cameraMoved) {
                setState(14, 1);
                ActorManager.actors[1].setState(4, 1);
                return;
            }
            break;

        // After landing, the camera returns to the controlled actor, and this actor deactivates
        // when the camera has arrived.
        case 17:
            if (upperRightTile == 3) {
                if (GameCanvas.cameraSlot != GameCanvas.controlledSlot) {
                    GameCanvas.cameraSlot = GameCanvas.controlledSlot;
                    break;
                }
                if (!GameCanvas.cameraMoved) {
                    GameCanvas.autoPlay = false;
                    flags[3] = false;
                }
                return;
            }
            break;
        }
    }

    /**
     * Type 14. Nothing runs on level 8 while the target is in state 25. Contact hurts by 5 outside
     * states 15 to 23.
     */
    private void updateSkirmish() {
        if (integrityKey9 != IntegrityCheck.keys[9]) {
            return;
        }
        Sprite target = ActorManager.actors[GameCanvas.controlledSlot];
        if (GameCanvas.selectedLevel == 8 && target.state == 25) {
            return;
        }
        boolean overlapping;
        if ((overlapping = target.overlapsSprite(this)) && (target.state < 15 || target.state > 23)) {
            target.strikeTarget(5, target.posX < posX);
        }
        switch (state) {
        case 0:
            pushAgainstTarget();
            if (applyAttack(target)) {
                return;
            }
            if (animationDone) {
                if (isNearTarget()) {
                    actionTimer++;
                    // 64 px range (16384); the seventh decision attacks. Out of range, walking
                    // starts with actionTimer set to 1 or 2, which state 1 divides its range by.
                    if (isXWithinRange(16384) && isYWithinRange(2560)) {
                        if (posX - target.posX > 0 ? !flags[0] : flags[0]) {
                            if (target.state >= 15 && target.state <= 23 || actionTimer <= 6) {
                                break;
                            }
                            if (!GameCanvas.autoPlay) {
                                setState(2, 1);
                            }
                            actionTimer = 0;
                            break;
                        } else {
                            setFacing(!flags[0]);
                            break;
                        }
                    } else if (actionTimer > 6) {
                        setState(1, 1);
                        actionTimer = Math.abs(GameCanvas.random.nextInt()) % 2 + 1;
                    }
                }
                return;
            }
            break;

        // actionTimer must not be 0 here, since integer division by 0 throws. State 0 sets it to 1
        // or 2, giving a stop range of 64 or 32 px, and it is reset to 0 on stopping.
        case 1:
            pushAgainstTarget();
            if (applyAttack(target)) {
                return;
            }
            if (isNearTarget()) {
                if (isXWithinRange(16384 / actionTimer) && isYWithinRange(2560)) {
                    actionTimer = 0;
                    setState(0, 1);
                    break;
                } else if (posX <= minX && !flags[0] || posX >= maxX && flags[0]) {
                    setFacing(!flags[0]);
                    setState(1, 1);
                    return;
                }
            }
            break;

        // 2 takes hits and falls through into 6. Both move on to state + 1, that is 3 or 7.
        case 2:
            applyAttack(target);
        case 6:
            pushAgainstTarget();
            if (animationDone) {
                setState(state + 1, 1);
                return;
            }
            break;

        // Second stance. When no hit lands and the target is within 10 px vertically, it attacks
        // in 4 within 32 px, or anywhere with one chance in five per update. The attack still
        // needs the orientation test and a seventh count. Beyond 64 px it dashes in 8.
        case 3:
            pushAgainstTarget();
            if (!applyAttack(target) && isYWithinRange(2560)) {
                if (isXWithinRange(8192) || Math.abs(GameCanvas.random.nextInt() % 5) < 1) {
                    if (posX - target.posX > 0 ? !flags[0] : flags[0]) {
                        if (target.state >= 15 && target.state <= 23 || actionTimer++ <= 6) {
                            break;
                        }
                        if (!GameCanvas.autoPlay) {
                            setState(4, 1);
                        }
                        actionTimer = 0;
                        break;
                    } else {
                        setFacing(!flags[0]);
                        break;
                    }
                } else if (!isXWithinRange(16384)) {
                    setState(8, 1);
                }
                return;
            }
            break;

        case 4:
            pushAgainstTarget();
            applyAttack(target);
            if (animationDone) {
                setState(3, 1);
                return;
            }
            break;

        // Hit reaction: with energy it goes back to 3, otherwise to 6 and then the death state 7.
        case 5:
            pushAgainstTarget();
            if (animationDone) {
                if (energy > 0) {
                    setState(3, 1);
                } else {
                    setState(6, 1);
                }
                return;
            }
            break;

        case 7:
            if (animationDone) {
                flags[3] = false;
                // On level 8 each death counts up the target's idleCounter for updatePlayer.
                if (GameCanvas.selectedLevel == 8) {
                    target.idleCounter++;
                    break;
                } else {
                    flags[2] = false;
                    return;
                }
            }
            break;

        case 8:
            applyAttack(target);
            if (animationDone) {
                setState(0, 1);
                return;
            }
            break;
        }
    }

    /**
     * Type 7 pickups in pairs. Each even state waits for its animation and an overlap with the
     * controlled actor. The odd state after it applies the effect at its end and deactivates: 1
     * sets healthLevel 6, 3 restores full hp, 5 adds one healthLevel up to 6, and 7 adds 20 hp up
     * to maxHealth.
     */
    private void restoreMeters() {
        if (integrityKey13 != IntegrityCheck.keys[13]) {
            return;
        }
        switch (state) {
        case 0:
            if (animationDone && isAboveTarget()) {
                setState(state + 1, 1);
            }
            break;

        case 1:
            if (animationDone) {
                flags[3] = false;
                GameCanvas.healthLevel = 6;
            }
            break;

        case 2:
            if (animationDone && isAboveTarget()) {
                setState(state + 1, 1);
            }
            break;

        case 3:
            if (animationDone) {
                flags[3] = false;
                GameCanvas.playerHp = GameCanvas.maxHealth;
            }
            break;

        case 4:
            if (animationDone && isAboveTarget()) {
                setState(state + 1, 1);
            }
            break;

        case 5:
            if (animationDone) {
                flags[3] = false;
                GameCanvas.healthLevel++;
                if (GameCanvas.healthLevel > 6) {
                    GameCanvas.healthLevel = 6;
                }
            }
            break;

        case 6:
            if (animationDone && isAboveTarget()) {
                setState(state + 1, 1);
            }
            break;

        case 7:
            if (animationDone) {
                flags[3] = false;
                GameCanvas.playerHp += 20;
                if (GameCanvas.playerHp > GameCanvas.maxHealth) {
                    GameCanvas.playerHp = GameCanvas.maxHealth;
                }
            }
            break;
        }
    }

    /**
     * Type 16. Contact hurts by 5 only when slot 0 is controlled in state 0 or 1, or slot 1 is
     * controlled in state 7.
     */
    private void updateRush() {
        if (integrityKey12 != IntegrityCheck.keys[12]) {
            return;
        }
        Sprite target;
        boolean overlapping;
        if (overlapping = (target = ActorManager.actors[GameCanvas.controlledSlot]).overlapsSprite(this)) {
            if (GameCanvas.controlledSlot == 0 && (target.state == 0 || target.state == 1) || GameCanvas.controlledSlot == 1 && target.state == 7) {
                target.strikeTarget(5, target.posX < posX);
            }
        }
        switch (state) {
        case 0:
            pushAgainstTarget();
            if (animationDone) {
                setState(1, 1);
                return;
            }
            break;

        case 1:
            pushAgainstTarget();
            if (applyAttack(target)) {
                return;
            }
            // Within 32 px across and 100 px vertically (25600), it turns to face the target. When
            // slot 0 is controlled and idle, it attacks on decision 17 or later. Out of range, the
            // seventh decision starts the walk 2.
            if (animationDone) {
                if (isNearTarget()) {
                    int spare = 0;
                    actionTimer++;
                    if (Math.abs(posX - target.posX) <= 8192 && isYWithinRange(25600)) {
                        if (posX - target.posX > 0 ? flags[0] : !flags[0]) {
                            setFacing(!flags[0]);
                        }
                        if (GameCanvas.controlledSlot == 0 && target.state <= 1 && (posX - target.posX > 0 ? !flags[0] : flags[0]) && actionTimer > 16) {
                            if (!GameCanvas.autoPlay) {
                                setState(3, 1);
                            }
                            actionTimer = 0;
                        }
                    } else if (actionTimer > 6) {
                        setState(2, 1);
                        actionTimer = 0;
                    }
                }
                return;
            }
            break;

        case 2:
            pushAgainstTarget();
            if (applyAttack(target)) {
                return;
            }
            // Walking: in range with the matching orientation, it stops in 1. Otherwise
            // isPathBlocked checks for floor and no wall 16 px out, with flags[0] picking the
            // side. If that check fails, or the orientation is the opposite one, the actor turns
            // and stops in 1.
            if (isNearTarget()) {
                int spare = 0;
                label0: {
                    if (Math.abs(posX - target.posX) <= 8192 && isYWithinRange(25600)) {
                        if (posX - target.posX > 0 ? !flags[0] : flags[0]) {
                            break label0;
                        }
                    }
                    if (!isPathBlocked(flags[0], 16) || (posX - target.posX > 0 ? flags[0] : !flags[0])) {
                        setFacing(!flags[0]);
                        setState(1, 1);
                    }
                    return;
                }
                setState(1, 1);
                break;
            }
            break;

        case 3:
        case 4:
            pushAgainstTarget();
            if (animationDone) {
                setState(1, 1);
                return;
            }
            break;

        case 7:
            if (animationDone) {
                setState(8, 1);
                // changeTarget updates controlledSlot, so the actors[controlledSlot] read next is the newly
                // controlled actor 0. It is placed 64 px (16384) on the side its flags[0] picks,
                // then its facing and reach are flipped.
                target.changeTarget(0, 0);
                Sprite partner;
                (partner = ActorManager.actors[GameCanvas.controlledSlot]).flags[3] = true;
                partner.posX = posX + ((partner.flags[0] ? -64 : 64) << 8);
                partner.flags[0] = !partner.flags[0];
                partner.forwardReach = partner.flags[0] ? -44 : 44;
                return;
            }
            break;

        // Respawn: idleCounter is the number of lives left. At 0 the actor deactivates and
        // activates linkedSprites[0]. Otherwise it reappears at a random posX from minX up to but
        // not including maxX, with energy 20. maxX must be above minX, because a modulo by 0
        // throws.
        case 8:
            if (animationDone) {
                if (idleCounter <= 0) {
                    flags[3] = false;
                    ActorManager.actors[linkedSprites[0]].flags[3] = true;
                    break;
                }
                if (GameCanvas.storyIndex == 4) {
                    GameCanvas.bossFight = true;
                }
                posX = minX + Math.abs(GameCanvas.random.nextInt()) % (maxX - minX);
                idleCounter--;
                energy = 20;
                setState(0, 1);
                return;
            }
            break;

        // Stunned; with storyIndex 3 it sets bossFight instead. The grab needs the target within
        // 32 px, with the target's flags[0] set when this actor is at a smaller posX and clear
        // when it is at a larger one.
        case 5:
            if (GameCanvas.storyIndex == 3) {
                GameCanvas.bossFight = true;
                return;
            }
            pushAgainstTarget();
            actionTimer++;
            if (actionTimer > 100 && animationDone) {
                energy = 20;
                actionTimer = 0;
                setState(1, 1);
                releaseLinkedSprite();
                return;
            }
            int dx;
            if (Math.abs(dx = posX - target.posX) <= 8192 && (dx < 0 && target.flags[0] || dx > 0 && !target.flags[0])) {
                if (isStrikeInput(false)) {
                    if (tryGrabTarget()) {
                        setState(9, 1);
                        return;
                    }
                }
                return;
            }
            break;

        // 11 ends like 7: control returns to actor 0, which is placed 64 px away and flipped.
        case 11:
            if (animationDone) {
                setState(8, 1);
                target.changeTarget(0, 0);
                Sprite partner;
                (partner = ActorManager.actors[GameCanvas.controlledSlot]).flags[3] = true;
                partner.posX = posX + ((partner.flags[0] ? -64 : 64) << 8);
                partner.flags[0] = !partner.flags[0];
                partner.forwardReach = partner.flags[0] ? -44 : 44;
                return;
            }
            break;

        // 6 and 10 restore energy, return to 1 and hand control back to actor 0 as in state 7.
        case 6:
        case 10:
            if (animationDone) {
                setState(1, 1);
                energy = 20;
                target.changeTarget(0, 0);
                Sprite partner;
                (partner = ActorManager.actors[GameCanvas.controlledSlot]).flags[3] = true;
                partner.posX = posX + ((partner.flags[0] ? -64 : 64) << 8);
                partner.flags[0] = !partner.flags[0];
                partner.forwardReach = partner.flags[0] ? -44 : 44;
                return;
            }
            break;

        default:
            break;

        // After a grab, the actor waits out more than 100 updates and its animation before
        // recovering.
        case 9:
            actionTimer++;
            if (actionTimer > 100) {
                if (animationDone) {
                    energy = 20;
                    setState(1, 1);
                    releaseLinkedSprite();
                    actionTimer = 0;
                    return;
                }
                break;
            }
            break;
        }
    }

    /**
     * Type 191 acts on state % 8, so each block of eight states runs the same phases. Phase 1
     * hands the camera to linkedSprites[0], then goes to 4, then 6, then back to 2 after the
     * camera returns. Phase 3 goes to 5, then 7, then back to 0. State 9, for example, runs 9, 12,
     * 14, 10. Phases 0 and 2 rest; 2 pushes the target.
     */
    private void updateCycle() {
        if (integrityKey8 != IntegrityCheck.keys[8]) {
            return;
        }
        switch (state % 8) {
        case 3:
            GameCanvas.autoPlay = true;
            if (GameCanvas.cameraSlot != linkedSprites[0]) {
                GameCanvas.cameraSlot = linkedSprites[0];
                break;
            }
            if (!GameCanvas.cameraMoved) {
                setState(state + 2, 1);
                return;
            }
            break;

        case 4:
            pushAgainstTarget();
            if (animationDone) {
                setState(state + 2, 1);
                return;
            }
            break;

        case 5:
            pushAgainstTarget();
            if (animationDone) {
                setState(state + 2, 1);
                return;
            }
            break;

        case 7:
            if (GameCanvas.cameraSlot != GameCanvas.controlledSlot) {
                GameCanvas.cameraSlot = GameCanvas.controlledSlot;
                break;
            }
            if (!GameCanvas.cameraMoved) {
                GameCanvas.autoPlay = false;
                setState(state - 7, 1);
            }
            break;

        case 2:
            pushAgainstTarget();
            break;

        case 1:
            GameCanvas.autoPlay = true;
            if (GameCanvas.cameraSlot != linkedSprites[0]) {
                GameCanvas.cameraSlot = linkedSprites[0];
                break;
            }
            if (!GameCanvas.cameraMoved) {
                setState(state + 3, 1);
                return;
            }
            break;

        case 6:
            if (GameCanvas.cameraSlot != GameCanvas.controlledSlot) {
                GameCanvas.cameraSlot = GameCanvas.controlledSlot;
                break;
            }
            if (!GameCanvas.cameraMoved) {
                GameCanvas.autoPlay = false;
                setState(state - 4, 1);
                return;
            }
            break;
        }
    }

    /**
     * Type 11 prompt. promptTable holds six entries per level at selectedLevel * 6: [0] is the
     * actor tryGrabTarget activates, [1] and [3] are player states on success, and [2] and [4] are
     * player states on failure. The first of each pair is used when the target and the player
     * share flags[0]. [5] is the number of correct inputs needed. Each state 0 to 4 waits for one
     * input (special, block, strike, throw, kick). A match counts up actionTimer and rolls a new
     * prompt; any other key fails at once. More than [5] matches is a success. Both outcomes
     * deactivate this actor and the target and clear autoPlay.
     */
    private void updateTimedAttack() {
        if (integrityKey12 != IntegrityCheck.keys[12]) {
            return;
        }
        Sprite target = ActorManager.actors[GameCanvas.controlledSlot];
        // A new roll is drawn on every update but used only after a correct input, and it can
        // repeat the same prompt.
        int roll = Math.abs(GameCanvas.random.nextInt() % 5);
        switch (state) {
        case 0:
            if (isSpecialInput(true)) {
                actionTimer++;
                // Example with promptTable[selectedLevel * 6 + 5] at 2: the first two matches roll
                // new prompts, and the third makes actionTimer 3 and succeeds.
                if (actionTimer > GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 5]) {
                    actionTimer = 0;
                    if (target.flags[0] == ActorManager.player.flags[0]) {
                        ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 1], 1);
                    } else {
                        ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 3], 1);
                    }
                    target.flags[3] = false;
                    flags[3] = false;
                    GameCanvas.autoPlay = false;
                    return;
                } else {
                    setState(roll, 1);
                    return;
                }
            } else if (GameCanvas.pressedKeys != 0) {
                if (target.flags[0] == ActorManager.player.flags[0]) {
                    ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 2], 1);
                } else {
                    ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 4], 1);
                }
                target.flags[3] = false;
                flags[3] = false;
                GameCanvas.autoPlay = false;
                return;
            }
            break;

        case 1:
            if (isBlockInput(true)) {
                actionTimer++;
                if (actionTimer > GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 5]) {
                    actionTimer = 0;
                    if (target.flags[0] == ActorManager.player.flags[0]) {
                        ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 1], 1);
                    } else {
                        ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 3], 1);
                    }
                    target.flags[3] = false;
                    flags[3] = false;
                    flags[3] = false;
                    GameCanvas.autoPlay = false;
                    return;
                } else {
                    setState(roll, 1);
                    return;
                }
            } else if (GameCanvas.pressedKeys != 0) {
                if (target.flags[0] == ActorManager.player.flags[0]) {
                    ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 2], 1);
                } else {
                    ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 4], 1);
                }
                target.flags[3] = false;
                flags[3] = false;
                GameCanvas.autoPlay = false;
                return;
            }
            break;

        case 2:
            if (isStrikeInput(true)) {
                actionTimer++;
                if (actionTimer > GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 5]) {
                    actionTimer = 0;
                    if (target.flags[0] == ActorManager.player.flags[0]) {
                        ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 1], 1);
                    } else {
                        ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 3], 1);
                    }
                    target.flags[3] = false;
                    flags[3] = false;
                    GameCanvas.autoPlay = false;
                    return;
                } else {
                    setState(roll, 1);
                    return;
                }
            } else if (GameCanvas.pressedKeys != 0) {
                if (target.flags[0] == ActorManager.player.flags[0]) {
                    ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 2], 1);
                } else {
                    ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 4], 1);
                }
                target.flags[3] = false;
                flags[3] = false;
                GameCanvas.autoPlay = false;
                return;
            }
            break;

        case 3:
            if (isThrowInput(true)) {
                actionTimer++;
                if (actionTimer > GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 5]) {
                    actionTimer = 0;
                    if (target.flags[0] == ActorManager.player.flags[0]) {
                        ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 1], 1);
                    } else {
                        ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 3], 1);
                    }
                    target.flags[3] = false;
                    flags[3] = false;
                    GameCanvas.autoPlay = false;
                    return;
                } else {
                    setState(roll, 1);
                    return;
                }
            } else if (GameCanvas.pressedKeys != 0) {
                if (target.flags[0] == ActorManager.player.flags[0]) {
                    ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 2], 1);
                } else {
                    ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 4], 1);
                }
                target.flags[3] = false;
                flags[3] = false;
                GameCanvas.autoPlay = false;
                return;
            }
            break;

        case 4:
            if (isKickInput(true)) {
                actionTimer++;
                if (actionTimer > GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 5]) {
                    actionTimer = 0;
                    if (target.flags[0] == ActorManager.player.flags[0]) {
                        ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 1], 1);
                    } else {
                        ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 3], 1);
                    }
                    target.flags[3] = false;
                    flags[3] = false;
                    GameCanvas.autoPlay = false;
                    return;
                } else {
                    setState(roll, 1);
                    return;
                }
            } else if (GameCanvas.pressedKeys != 0) {
                if (target.flags[0] == ActorManager.player.flags[0]) {
                    ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 2], 1);
                } else {
                    ActorManager.player.setState(GameCanvas.promptTable[GameCanvas.selectedLevel * 6 + 4], 1);
                }
                target.flags[3] = false;
                flags[3] = false;
                GameCanvas.autoPlay = false;
                return;
            }
            break;
        }
    }

    /**
     * Type 12. State 0 moves the camera to linkedSprites[0]. On arrival, level 5 waits in 1 for
     * the target within 64 px, level 6 goes straight to 3 with bossFight, and other levels stay in
     * 0. State 3 returns the camera, ends autoPlay and rests in 6.
     */
    private void updateDefend() {
        if (integrityKey11 != IntegrityCheck.keys[11]) {
            return;
        }
        switch (state) {
        case 0:
            GameCanvas.autoPlay = true;
            if (GameCanvas.cameraSlot != linkedSprites[0]) {
                GameCanvas.cameraSlot = linkedSprites[0];
                break;
            }
            if (!GameCanvas.cameraMoved) {
                if (GameCanvas.selectedLevel == 5) {
                    setState(1, 1);
                    break;
                }
                if (GameCanvas.selectedLevel == 6) {
                    setState(3, 1);
                    GameCanvas.bossFight = true;
                    return;
                }
                return;
            }
            break;

        case 1:
            if (isXWithinRange(16384)) {
                setState(3, 1);
                GameCanvas.bossFight = true;
                return;
            }
            break;

        case 3:
            if (GameCanvas.cameraSlot != GameCanvas.controlledSlot) {
                GameCanvas.cameraSlot = GameCanvas.controlledSlot;
                break;
            }
            if (!GameCanvas.cameraMoved) {
                GameCanvas.autoPlay = false;
                if (GameCanvas.selectedLevel == 5) {
                    GameCanvas.bossFight = true;
                }
                setState(6, 1);
                return;
            }
            break;

        case 6:
        default:
            break;

        // 4 patrols between minX and maxX, and restarting 4 after a turn reloads its motion for
        // the new facing. applyAttack sends a hit to 5, which raises eventFlag and ends in 7.
        case 4:
            Sprite target = ActorManager.actors[GameCanvas.controlledSlot];
            if (!applyAttack(target) && (posX <= minX && !flags[0] || posX >= maxX && flags[0])) {
                setFacing(!flags[0]);
                setState(4, 1);
                return;
            }
            break;

        case 5:
            if (animationDone) {
                GameCanvas.eventFlag = true;
                setState(7, 1);
                return;
            }
            break;
        }
    }

    /**
     * Flips the facing and negates velX, accX and forwardReach, so motion reverses with it. The
     * hit box is rebuilt only when state % 10 is 0 (states 0, 10, 20). In other states it keeps
     * the old orientation until the next setState.
     */
    public final void setFacing(boolean facingLeft) {
        if (integrityKey12 != IntegrityCheck.keys[12]) {
            return;
        }
        if (flags[0] == facingLeft) {
            return;
        }
        flags[0] = facingLeft;
        velX = -velX;
        accX = -accX;
        forwardReach = -forwardReach;
        if (state % 10 == 0) {
            updateHitBox();
        }
    }

    /**
     * Type 4. With idleCounter 0 the states wait on the camera hand-off; any other value skips it
     * and advances at once. Contact costs 20 hp, only while progress is 0 and the target is
     * outside states 11 to 23.
     */
    private void updateRetreat() {
        if (integrityKey12 != IntegrityCheck.keys[12]) {
            return;
        }
        Sprite target;
        boolean overlapping;
        if ((overlapping = (target = ActorManager.actors[GameCanvas.controlledSlot]).overlapsSprite(this)) && (target.state < 11 || target.state > 23)) {
            if (GameCanvas.progress == 0) {
                target.strikeTarget(20, target.posX < posX);
            }
        }
        // Hand-off path: 2 moves the camera to linkedSprites[0], 3 plays, and 4 returns the camera
        // and rests in 5. 6 moves it again, 7 plays, and 8 returns it and ends in 1.
        if (idleCounter == 0) {
            switch (state) {
            case 2:
            case 6:
                GameCanvas.autoPlay = true;
                if (GameCanvas.cameraSlot != linkedSprites[0]) {
                    GameCanvas.cameraSlot = linkedSprites[0];
                    break;
                }
                if (!GameCanvas.cameraMoved) {
                    setState(state + 1, 1);
                    return;
                }
                break;

            case 3:
            case 7:
                if (animationDone) {
                    setState(state + 1, 1);
                    return;
                }
                break;

            case 4:
                if (GameCanvas.cameraSlot != GameCanvas.controlledSlot) {
                    GameCanvas.cameraSlot = GameCanvas.controlledSlot;
                    return;
                }
                if (!GameCanvas.cameraMoved) {
                    GameCanvas.autoPlay = false;
                    setState(5, 1);
                    return;
                }
                break;

            default:
                break;

            case 8:
                if (GameCanvas.cameraSlot != GameCanvas.controlledSlot) {
                    GameCanvas.cameraSlot = GameCanvas.controlledSlot;
                    break;
                }
                if (!GameCanvas.cameraMoved) {
                    GameCanvas.autoPlay = false;
                    setState(1, 1);
                }
                break;
            }
            return;
        }
        // Without the hand-off, 2 and 6 advance at once, 3 and 7 wait for their animation, and 4
        // and 8 skip the camera return.
        switch (state) {
        case 2:
        case 6:
            setState(state + 1, 1);
            return;

        case 3:
        case 7:
            if (animationDone) {
                setState(state + 1, 1);
                return;
            }
            break;

        case 4:
            setState(5, 1);
            return;

        case 8:
            setState(1, 1);
            break;

        default:
            break;
        }
    }

    /**
     * Types 40 and 112. 1 ends in 2 and sets bossFight for storyIndex 2; 2 only pushes the target;
     * 3 ends in 0.
     */
    private void updateWait() {
        if (integrityKey10 != IntegrityCheck.keys[10]) {
            return;
        }
        switch (state) {
        case 0:
        default:
            break;

        case 1:
            pushAgainstTarget();
            if (animationDone) {
                setState(2, 1);
                if (GameCanvas.storyIndex == 2) {
                    GameCanvas.bossFight = true;
                }
                return;
            }
            break;

        case 2:
            pushAgainstTarget();
            break;

        case 3:
            pushAgainstTarget();
            if (animationDone) {
                setState(0, 1);
                return;
            }
            break;
        }
    }

    /**
     * Type 8. While autoPlay is off and the idle controlled actor with flags[0] clear overlaps it
     * from the left, key help 2 is shown. Strike input then hides the target and starts state 1
     * or 3. At the end of that animation each linked actor with a non-negative index moves up one
     * state, and the target is reactivated. The states cycle 0, 1, 2, 3, 0.
     */
    private void updateSwitch() {
        if (integrityKey13 != IntegrityCheck.keys[13]) {
            return;
        }
        Sprite target = ActorManager.actors[GameCanvas.controlledSlot];
        switch (state) {
        case 0:
            if (!GameCanvas.autoPlay && target.overlapsSprite(this) && target.posX < posX && !target.flags[0] && target.state <= 1) {
                GameCanvas.showKeyHelp(2);
                if (isStrikeInput(false)) {
                    GameCanvas.showKeyHelp(-1);
                    target.setState(GameCanvas.weaponType, 1);
                    target.flags[3] = false;
                    setState(1, 1);
                    return;
                }
                break;
            }
            // With the controlled actor overlapping but failing the test above, the key help is
            // hidden.
            if (isAboveTarget()) {
                GameCanvas.showKeyHelp(-1);
                return;
            }
            break;

        case 1:
            if (animationDone) {
                if (linkedSprites[0] >= 0) {
                    ActorManager.actors[linkedSprites[0]].setState(ActorManager.actors[linkedSprites[0]].state + 1, 1);
                }
                if (linkedSprites[1] >= 0) {
                    ActorManager.actors[linkedSprites[1]].setState(ActorManager.actors[linkedSprites[1]].state + 1, 1);
                }
                setState(2, 1);
                target.flags[3] = true;
                return;
            }
            break;

        case 2:
            if (!GameCanvas.autoPlay && target.overlapsSprite(this) && target.posX < posX && !target.flags[0] && target.state <= 1) {
                GameCanvas.showKeyHelp(2);
                if (isStrikeInput(false)) {
                    GameCanvas.showKeyHelp(-1);
                    target.setState(GameCanvas.weaponType, 1);
                    target.flags[3] = false;
                    setState(3, 1);
                    return;
                }
                break;
            }
            if (isAboveTarget()) {
                GameCanvas.showKeyHelp(-1);
                return;
            }
            break;

        case 3:
            if (animationDone) {
                if (linkedSprites[0] >= 0) {
                    ActorManager.actors[linkedSprites[0]].setState(ActorManager.actors[linkedSprites[0]].state + 1, 1);
                }
                if (linkedSprites[1] >= 0) {
                    ActorManager.actors[linkedSprites[1]].setState(ActorManager.actors[linkedSprites[1]].state + 1, 1);
                }
                setState(0, 1);
                target.flags[3] = true;
                return;
            }
            break;
        }
    }

    /**
     * Type 15. Contact hurts by 5 outside states 15 to 23.
     */
    private void updateBlock() {
        if (integrityKey9 != IntegrityCheck.keys[9]) {
            return;
        }
        Sprite target;
        boolean overlapping;
        if (overlapping = (target = ActorManager.actors[GameCanvas.controlledSlot]).overlapsSprite(this)) {
            if (target.state < 15 || target.state > 23) {
                target.strikeTarget(5, target.posX < posX);
            }
        }
        switch (state) {
        case 0:
            pushAgainstTarget();
            if (applyAttack(target)) {
                return;
            }
            if (animationDone) {
                if (isNearTarget()) {
                    actionTimer++;
                    // Within 88 px across (22528) and 10 px vertically, it turns when needed and
                    // otherwise attacks in 1 on the seventh decision.
                    if (isXWithinRange(22528)) {
                        if (isYWithinRange(2560)) {
                            if (posX - target.posX > 0 ? flags[0] : !flags[0]) {
                                setFacing(!flags[0]);
                                break;
                            }
                            if (target.state >= 15 && target.state <= 23 || actionTimer <= 6) {
                                break;
                            }
                            if (!GameCanvas.autoPlay) {
                                setState(1, 1);
                            }
                            actionTimer = 0;
                            break;
                        }
                    }
                }
                return;
            }
            break;

        case 1:
            pushAgainstTarget();
            if (animationDone) {
                setState(0, 1);
                return;
            }
            break;

        // Hit reaction from applyAttack: back to 0 with energy left, else to 3 and then 4, which
        // deactivates it. On level 8 the death counts up the target's idleCounter instead of
        // clearing flags[2].
        case 2:
            pushAgainstTarget();
            if (animationDone) {
                actionTimer = 0;
                if (energy > 0) {
                    setState(0, 1);
                } else {
                    setState(3, 1);
                    return;
                }
            }
            break;

        case 3:
            if (animationDone) {
                setState(4, 1);
                return;
            }
            break;

        case 4:
            if (animationDone) {
                flags[3] = false;
                if (GameCanvas.selectedLevel == 8) {
                    target.idleCounter++;
                } else {
                    flags[2] = false;
                }
            }
            break;
        }
    }

    /**
     * Type 1, which drawSprite never draws.
     */
    private void updateTrigger() {
        if (integrityKey12 != IntegrityCheck.keys[12]) {
            return;
        }
        Sprite target = ActorManager.actors[GameCanvas.controlledSlot];
        switch (state) {
        default:
            break;

        case 0:
            // Catches the player during states 18 to 21. The player must be at or past the
            // trigger's posX on the side its flags[0] picks, more than 44 px below it, and
            // overlapping it. The player is then moved onto the trigger and hangs in state 17.
            if (target.state >= 18 && target.state <= 21) {
                if (target.flags[0] && target.posX >= posX || !target.flags[0] && target.posX <= posX) {
                    if (target.posY + (backwardReach << 8) > posY) {
                        if (isAboveTarget()) {
                            target.posX = posX;
                            target.posY = posY;
                            target.setState(17, 1);
                            return;
                        }
                    }
                }
            }
            break;

        // State 1 ignores an airborne player (states 18 to 22). Within 32 px it sets bossFight,
        // returns the player to state 0 and deactivates.
        case 1:
            if (target.state >= 18 && target.state <= 22) {
                break;
            }
            if (isXWithinRange(8192)) {
                GameCanvas.autoPlay = true;
                if (GameCanvas.autoPlay) {
                    GameCanvas.bossFight = true;
                    GameCanvas.autoPlay = false;
                    target.setState(0, 1);
                    flags[3] = false;
                }
                return;
            }
            break;

        // 2 and 3 are a camera round trip to linkedSprites[0]. At the end, linkedSprites[1] equal
        // to 1 sets bossFight, and the trigger deactivates.
        case 2:
            GameCanvas.autoPlay = true;
            if (GameCanvas.cameraSlot != linkedSprites[0]) {
                GameCanvas.cameraSlot = linkedSprites[0];
                return;
            }
            if (!GameCanvas.cameraMoved) {
                setState(3, 1);
                return;
            }
            break;

        case 3:
            if (GameCanvas.cameraSlot != GameCanvas.controlledSlot) {
                GameCanvas.cameraSlot = GameCanvas.controlledSlot;
                break;
            }
            if (!GameCanvas.cameraMoved) {
                GameCanvas.autoPlay = false;
                if (linkedSprites[1] == 1) {
                    GameCanvas.bossFight = true;
                }
                flags[3] = false;
            }
            break;
        }
    }

    /**
     * Returns the hitBox array itself, so callers see its later updates.
     */
    private int[] getHitBox() {
        if (integrityKey13 != IntegrityCheck.keys[13]) {
            return null;
        }
        if (hitBox == null) {
            updateHitBox();
        }
        return hitBox;
    }
    /**
     * A 264 px window (67584), exclusive. The range helpers below are inclusive and take position
     * units, so 8192 means 32 px.
     */
    private boolean isNearTarget() {
        if (integrityKey11 != IntegrityCheck.keys[11]) {
            return false;
        }
        if (Math.abs(posX - ActorManager.actors[GameCanvas.controlledSlot].posX) < 67584) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isXWithinRange(int range) {
        if (integrityKey9 != IntegrityCheck.keys[9]) {
            return false;
        }
        if (Math.abs(posX - ActorManager.actors[GameCanvas.controlledSlot].posX) <= range) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isYWithinRange(int range) {
        if (integrityKey9 != IntegrityCheck.keys[9]) {
            return false;
        }
        if (Math.abs(posY - ActorManager.actors[GameCanvas.controlledSlot].posY) <= range) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests other's contact box against this sprite's hit box. The behaviours call
     * target.overlapsSprite(this), so the attacker's reach is tested against the controlled
     * actor's body.
     */
    final boolean overlapsSprite(Sprite other) {
        if (integrityKey8 != IntegrityCheck.keys[8]) {
            return false;
        }
        int box[] = other.computeContactBox();
        return overlapsBox(other.posX, other.posY, box, 0);
    }
    /**
     * box is relative to (x, y) and is compared with this hit box shifted by the pixel offset
     * between the origins, inclusive at the edges and grown by margin on every side. A box with
     * equal left and right, such as the all-zero box of a frame without contact data, never
     * overlaps. Example: dx 10, box 0 to 20 and own box -8 to 8 give 10 <= 8, false, so there is
     * no overlap.
     */
    private boolean overlapsBox(int x, int y, int[] box, int margin) {
        if (integrityKey9 != IntegrityCheck.keys[9]) {
            return false;
        }
        if (box[0] == box[2]) {
            return false;
        }
        int[] ownBox = getHitBox();
        // The subtraction binds tighter than the shift, so the difference is converted to pixels,
        // rounding toward negative infinity.
        int dx = x - posX >> 8;
        int dy = y - posY >> 8;
        if (dx + box[0] <= ownBox[2] + margin && dy + box[1] <= ownBox[3] + margin) {
            if (dx + box[2] >= ownBox[0] - margin && dy + box[3] >= ownBox[1] - margin) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Each frame record in frameData is 8 signed bytes: hit box left, top, right and bottom, then
     * the contact box in the same order. Mirroring negates and swaps left and right, so left stays
     * at most right: bytes -10 and 6 become -6 and 10.
     */
    private int[] updateHitBox() {
        if (integrityKey11 != IntegrityCheck.keys[11]) {
            return null;
        }
        for (int idx = 0; idx < 4; idx++) {
            hitBox[idx] = 0;
        }
        byte[] frameBytes = animation.frameData;
        if (frameId != -1 && frameBytes != null) {
            frameId &= 255;
            hitBox[1] = frameBytes[frameId * 8 + 1];
            hitBox[3] = frameBytes[frameId * 8 + 3];
            if (flags[0]) {
                hitBox[0] = (byte) -frameBytes[frameId * 8 + 2];
                hitBox[2] = (byte) -frameBytes[frameId * 8 + 0];
            } else {
                hitBox[0] = frameBytes[frameId * 8 + 0];
                hitBox[2] = frameBytes[frameId * 8 + 2];
            }
        }
        return hitBox;
    }
    /**
     * Builds contactBox from bytes 4 to 7 of the current frame with the same mirroring. It clears
     * the box to zeros first, so frameId -1 yields an empty box that overlapsBox rejects.
     */
    private int[] computeContactBox() {
        if (integrityKey10 != IntegrityCheck.keys[10]) {
            return null;
        }
        byte[] frameBytes = animation.frameData;
        for (int idx = 0; idx < 4; idx++) {
            contactBox[idx] = 0;
        }
        if (frameId != -1 && frameBytes != null) {
            frameBytes[frameId * 8 + 4 + 1] &= 255;
            frameBytes[frameId * 8 + 4 + 3] &= 255;
            if (frameBytes[frameId * 8 + 4 + 2] > 0) {
                frameBytes[frameId * 8 + 4 + 2] &= 255;
            }
            if (frameBytes[frameId * 8 + 4 + 0] > 0) {
                frameBytes[frameId * 8 + 4 + 0] &= 255;
            }
            contactBox[1] = frameBytes[frameId * 8 + 4 + 1];
            contactBox[3] = frameBytes[frameId * 8 + 4 + 3];
            if (flags[0]) {
                contactBox[0] = -frameBytes[frameId * 8 + 4 + 2];
                contactBox[2] = -frameBytes[frameId * 8 + 4 + 0];
            } else {
                contactBox[0] = frameBytes[frameId * 8 + 4 + 0];
                contactBox[2] = frameBytes[frameId * 8 + 4 + 2];
            }
        }
        return contactBox;
    }
    /**
     * Called on the controlled actor by the attacking sprite. It is ignored while cooldown is
     * non-zero or progress is above 0. The hit state is 11 or 12 plus 2 * weaponType, matching
     * updatePlayer's 11 to 14, and reverse swaps the choice. Example: weaponType 1, reverse true
     * and flags[0] clear give 13.
     */
    private void strikeTarget(int damage, boolean reverse) {
        if (integrityKey12 != IntegrityCheck.keys[12]) {
            return;
        }
        if (cooldown != 0) {
            return;
        } else if (GameCanvas.progress > 0) {
            return;
        }
        GameCanvas.playerHp -= damage;
        if (reverse) {
            if (!flags[0]) {
                setState(11 + GameCanvas.weaponType * 2, 1);
            } else {
                setState(12 + GameCanvas.weaponType * 2, 1);
            }
            cooldown = 3;
            return;
        }
        if (flags[0]) {
            setState(11 + GameCanvas.weaponType * 2, 1);
        } else {
            setState(12 + GameCanvas.weaponType * 2, 1);
        }
        cooldown = 3;
    }

    /**
     * Fails while the level's linked actor at promptTable[selectedLevel * 6] is already active.
     * Makes this sprite ActorManager.player, the only sprite releaseLinkedSprite acts for.
     * Activates the linked actor 60 px (15360) above posY with a random state 0 to 4 and timer 0,
     * turns on autoPlay and returns the target to idle.
     */
    private boolean tryGrabTarget() {
        if (integrityKey9 != IntegrityCheck.keys[9]) {
            return false;
        }
        int lvl = GameCanvas.selectedLevel;
        if (ActorManager.actors[GameCanvas.promptTable[lvl * 6]].flags[3]) {
            return false;
        }
        Sprite target = ActorManager.actors[GameCanvas.controlledSlot];
        ActorManager.player = this;
        ActorManager.actors[GameCanvas.promptTable[lvl * 6]].flags[3] = true;
        ActorManager.actors[GameCanvas.promptTable[lvl * 6]].setState(Math.abs(GameCanvas.random.nextInt() % 5), 1);
        ActorManager.actors[GameCanvas.promptTable[lvl * 6]].posX = posX;
        ActorManager.actors[GameCanvas.promptTable[lvl * 6]].posY = posY - 15360;
        ActorManager.actors[GameCanvas.promptTable[lvl * 6]].actionTimer = 0;
        GameCanvas.autoPlay = true;
        target.setState(GameCanvas.weaponType, 1);
        // Clears every key, so the input that made the grab is not seen as a wrong answer by the
        // prompt actor, which fails on any non-zero pressedKeys.
        GameCanvas.pressedKeys &= 0;
        return true;
    }
}
