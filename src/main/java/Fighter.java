/**
 * Runs one actor of a tile-based fighting level: either the fighter at
 * GameWorld.fighters[WusongCanvas.levelIndex], which the methods name player and whose kind 0
 * machine reads the keys, or another actor whose kind picks one of several per-tick state
 * machines. load fills a fighter from a level record, and setState starts the animation and motion
 * of a state. update then moves physics kinds through moveWithCollision against the WusongCanvas
 * tiles, adds acceleration and dispatches by kind. The machines poll animDone, which draw sets
 * through advanceFrame, and they coordinate through WusongCanvas statics such as selectedMenu,
 * loaded, gameOverFlag and inDialog. Positions and speeds are 8.8 fixed point, while hit boxes are
 * pixel offsets read from each frame's record in animation.frameData.
 */
public final class Fighter {
  /**
   * Set by advanceFrame once the last frame of the current state has been passed, and cleared by
   * setState, so most machines advance on the tick after a state's animation ends.
   */
  public boolean animDone;
  /**
   * Ticks counted by updateIdle while isJumpPressed(true) holds; once it passes 2 it triggers
   * startAttack, which zeroes it.
   */
  public int attackCounter;
  /**
   * Read by anyPartnerReady, which looks for an active kind 9 fighter.
   */
  boolean active;
  /**
   * Sprite data for this kind, taken from GameWorld.spriteTable in load; it supplies frame ids,
   * frame durations, per-state motion and the 8-byte box records, and reset sets it to null.
   */
  SpriteEntry animation;
  /**
   * General per-state counter whose meaning depends on kind and state: tick counts for attack
   * delays and 100-tick dazes, the two-phase step of the defeat states, a range divisor of 1 or 2
   * in updateRetreat, or correct presses in updateKeyPrompt.
   */
  public int stateCounter;
  /**
   * When set, advanceFrame holds the last frame at the end of the animation instead of looping to
   * frame 0; setState clears it.
   */
  public boolean locked;
  public int counter;
  /**
   * Hit points of a non-player fighter; tryAttack subtracts from it, and several machines switch
   * state once it is 0 or less. load reads it as an unsigned byte.
   */
  public int stamina;
  /**
   * Buffers a key press seen during an animation so that the follow-up state starts when that
   * animation ends; it is cleared after use.
   */
  boolean attackQueued;
  /**
   * Index into the animation's per-state tables; -1 means no state and goes with frameId -1.
   */
  public int state;
  /**
   * 44, or plus or minus the offset given to startAttack; load sets its sign from flags[0] and
   * setFacing flips it along with flags[0].
   */
  public int facingOffset;
  public int kind;
  /**
   * Patrol bounds in 8.8 units. The walking states turn at them, and moveWithCollision stops
   * motion beyond them only when both are above 0.
   */
  public int leftLimit;
  public int rightLimit;
  /**
   * Ticks left before this fighter can be hit again; update lowers it by one per tick, and
   * tryAttack and applyDamage set it to 3.
   */
  public int hitCooldown;
  /**
   * Ticks spent on the current frame; advanceFrame moves on when it reaches
   * animation.frameDuration, and a negative value stops the animation.
   */
  public byte frameCounter;
  public int frameIndex;

  /**
   * 8.8 fixed point: posX >> 8 is the pixel position used against hit boxes, tiles and the camera,
   * so 256 units are one pixel.
   */
  public int posX;
  public int posY;
  /**
   * Applied to the position through moveWithCollision; update adds accelX and accelY afterwards
   * and caps speedY at 4096, which is 16 pixels per tick.
   */
  public int speedX;
  public int speedY;
  public int accelX;
  public int accelY;
  /**
   * Frame number into the animation data and the box records; -1 means nothing is shown, and
   * update then skips the fighter.
   */
  public int frameId;
  /**
   * Pixel offsets left, top, right and bottom from the position, read from bytes 0 to 3 of the
   * frame's record and mirrored when flags[0] is set. They are used for tile collision, for
   * pushing, and as the receiving side of overlapsWith.
   */
  public int[] hitBox;
  /**
   * Second box, from bytes 4 to 7 of the frame's record and rebuilt by computeWorldBox;
   * overlapsWith tests it against the other fighter's hitBox.
   */
  public int[] worldBox;
  public boolean paused = false;
  /**
   * flags[0] mirrors the fighter horizontally and negates X motion, flags[1] negates Y motion and
   * is passed to drawFrame, and flags[3] must be set for update to run most kinds and for
   * pushPlayer to act. load and writeFlags pack all four into one byte.
   */
  public boolean[] flags;
  /**
   * Two values from the level record: fighter indexes whose state updateCombo advances, a
   * selectedMenu value in the menu handshakes, and a dialog switch in updateTargeting.
   */
  public int[] partnerIds;
  /**
   * When it is 1, a fighter of kind 1 or more keeps updating while outside the isOnScreen window.
   */
  public int moveMode;
  /**
   * Starts at -44; updateTargeting and state 17 of updateIdle use spriteOffset << 8 as a 44-pixel
   * vertical offset between the player and this fighter.
   */
  public int spriteOffset;
  /**
   * Tile types found above, left, right and below by the last moveWithCollision, which resets them
   * to -1 before its probes refill them; 3 is the solid type the machines test for ground.
   */
  public int ceilingTile;
  public int leftWallTile;
  public int rightWallTile;
  public int floorTile;

  /**
   * Allocates the flag and box arrays once; reset and load overwrite their contents without
   * replacing the arrays.
   */
  public Fighter() {
    this.facingOffset = 44;
    this.spriteOffset = -44;
    this.paused = false;

    this.active = false;
    this.attackQueued = false;
    this.flags = new boolean[4];
    this.hitBox = new int[4];
    this.worldBox = new int[4];
    this.partnerIds = new int[2];
  }

  /**
   * Kind 7 pickup with four effects, each a pair of states. An even state waits for its animation
   * to end while the player presses into its box, then moves to the next odd state, whose end
   * applies the effect and hides the fighter by clearing flags[3]. State 1 sets lives to 6, state
   * 3 refills hp to maxHp, state 5 adds a life capped at 6, and state 7 adds 20 hp capped at
   * maxHp; with hp at 90 of 100, state 7 gives 100.
   */
  private void updateHealing() {
    switch (this.state) {
      case 0:
        if (this.animDone && isPushing()) {
          setState(this.state + 1, 1);
          return;
        }
        break;
      case 1:
        if (this.animDone) {
          this.flags[3] = false;
          WusongCanvas.playerLives = 6;
          return;
        }
        break;
      case 2:
        if (this.animDone && isPushing()) {
          setState(this.state + 1, 1);
          return;
        }
        break;
      case 3:
        if (this.animDone) {
          this.flags[3] = false;
          WusongCanvas.playerHp = WusongCanvas.maxHp;
          return;
        }
        break;
      case 4:
        if (this.animDone && isPushing()) {
          setState(this.state + 1, 1);
          return;
        }
        break;
      case 5:
        if (this.animDone) {
          this.flags[3] = false;
          WusongCanvas.playerLives++;
          if (WusongCanvas.playerLives > 6) {
            WusongCanvas.playerLives = 6;
          }
          return;
        }
        break;
      case 6:
        if (this.animDone && isPushing()) {
          setState(this.state + 1, 1);
          return;
        }
        break;
      case 7:
        if (this.animDone) {
          this.flags[3] = false;
          WusongCanvas.playerHp += 20;
          if (WusongCanvas.playerHp > WusongCanvas.maxHp) {
            WusongCanvas.playerHp = WusongCanvas.maxHp;
          }
        }
        break;
    }
  }

  /**
   * Kind 1 machine. State 0 catches the player while it is in states 18 to 21 and on the side its
   * flags[0] selects, snapping it onto this position in state 17. State 1 ends the sequence once
   * the player has left states 18 to 22 and is within 32 pixels. States 2 and 3 run the
   * selectedMenu handshake used across this class: write a value, return, then advance once
   * WusongCanvas.loaded reads false.
   */
  private void updateTargeting() {
    Fighter player = GameWorld.fighters[WusongCanvas.levelIndex];
    switch (this.state) {
      case 0:
        // With spriteOffset at -44 the height test reads player.posY - 11264 > posY, so a player
        // 50 pixels lower qualifies and one 40 pixels lower does not.
        if (player.state >= 18 && player.state <= 21
            && (player.flags[0] && player.posX >= this.posX || !player.flags[0] && player.posX <= this.posX)
            && player.posY + (this.spriteOffset << 8) > this.posY
            && isPushing()) {
          player.posX = this.posX;
          player.posY = this.posY;
          player.setState(17, 1);
          return;
        }
        break;
      case 1:
        if ((player.state < 18 || player.state > 22) && isWithinX(8192)) {
          WusongCanvas.gameOverFlag = true;
          if (WusongCanvas.gameOverFlag) {
            WusongCanvas.inDialog = true;
            WusongCanvas.gameOverFlag = false;
            player.setState(1, 1);
            this.flags[3] = false;
          }
          return;
        }
        break;
      case 2:
        WusongCanvas.gameOverFlag = true;
        // Requests partnerIds[0] and waits a tick; gameOverFlag stays set meanwhile, which makes
        // the key checks return false for every kind except 11.
        if (WusongCanvas.selectedMenu != this.partnerIds[0]) {
          WusongCanvas.selectedMenu = this.partnerIds[0];
          return;
        }
        if (!WusongCanvas.loaded) {
          setState(3, 1);
          return;
        }
        break;
      case 3:
        if (WusongCanvas.selectedMenu != WusongCanvas.levelIndex) {
          WusongCanvas.selectedMenu = WusongCanvas.levelIndex;
          return;
        }
        if (!WusongCanvas.loaded) {
          WusongCanvas.gameOverFlag = false;
          // A partnerIds[1] of 1 opens a dialog when the handshake back to levelIndex finishes.
          if (this.partnerIds[1] == 1) {
            WusongCanvas.inDialog = true;
          }
          this.flags[3] = false;
        }
        break;
    }
  }

  /**
   * Tests the strip of tiles just past the left edge (dir -1) or right edge of hitBox and, on a
   * solid tile 3, snaps posX so the box sits flush against it. probe moves the edge one pixel
   * outward so that a touching wall is found without overlap, and a hit forces probe on so
   * leftWallTile or rightWallTile records the tile. Returns true when the last tile examined is 3
   * or more; with dir 0 the snap side follows flags[0].
   */
  private boolean collideWallX(int dir, boolean probe) {
    // The player in state 23 ignores walls.
    if (this.kind == 0 && this.state == 23) {
      return false;
    }
    int x = this.posX >> 8;
    int edge;
    if (dir == -1) {
      edge = x + this.hitBox[0];
      if (probe) {
        --edge;
      }
    } else {
      edge = x + this.hitBox[2];
      if (probe) {
        ++edge;
      }
    }
    int column;
    // Integer division truncates toward zero, so -1 / tileW would give column 0; negative edges
    // are forced to column -1 instead.
    if (edge < 0) {
      column = -1;
    } else {
      column = edge / WusongCanvas.tileW;
    }
    // The +1 leaves out the box's topmost pixel row, so a tile that only touches that row does not
    // block sideways motion.
    int topRow = ((this.posY >> 8) + this.hitBox[1] + 1) / WusongCanvas.tileH;
    int bottomRow = ((this.posY >> 8) + this.hitBox[3]) / WusongCanvas.tileH;
    byte tile = 0;

    for (int row = bottomRow; row >= topRow; row--) {
      tile = WusongCanvas.tileTypeAt(column, row);
      if (tile == 3) {
        // A solid tile with another solid tile above it is recorded as 4, which still counts as
        // blocking in the return test.
        if (row != topRow && WusongCanvas.tileTypeAt(column, row - 1) == 3) {
          tile = 4;
        }

        if (dir != -1 && (dir != 0 || !this.flags[0])) {
          // The shift applies after the subtraction: with tileW 16, column 5 and hitBox[2] 7 this
          // gives (80 - 1 - 7) << 8, which puts the right edge on pixel 79, just left of the tile.
          this.posX = column * WusongCanvas.tileW - 1 - this.hitBox[2] << 8;
        } else {
          // Left-side snap: the box's left edge lands on the first pixel of the next column, for
          // example (5 + 1) * 16 - hitBox[0].
          this.posX = (column + 1) * WusongCanvas.tileW - this.hitBox[0] << 8;
        }
        probe = true;
        break;
      }
    }

    if (probe) {
      if (dir == -1) {
        this.leftWallTile = tile;
      } else if (dir == 1) {
        this.rightWallTile = tile;
      }
    }

    if (tile >= 3) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Vertical counterpart of collideWallX. It scans the columns under the box's width in the row
   * just above (dir < 0) or below (dir > 0) the box, snaps posY flush to the first solid tile 3,
   * and records ceilingTile or floorTile when probing or on a hit. With dir 0 it tests the row at
   * posY itself without snapping. Returns true only when the last tile examined is 3.
   */
  private boolean collideWallY(int dir, boolean probe) {
    int firstColumn = ((this.posX >> 8) + this.hitBox[0]) / WusongCanvas.tileW;
    int lastColumn = ((this.posX >> 8) + this.hitBox[2]) / WusongCanvas.tileW;
    int edge = this.posY >> 8;
    if (dir < 0) {
      edge += this.hitBox[1];
      if (probe) {
        --edge;
      }
    } else if (dir > 0) {
      edge += this.hitBox[3];
      if (probe) {
        ++edge;
      }
    }

    int row = edge / WusongCanvas.tileH;
    byte tile = 0;

    for (int column = firstColumn; column <= lastColumn; column++) {
      tile = WusongCanvas.tileTypeAt(column, row);
      if (tile == 3) {
        if (dir == -1) {
          // Ceiling hit: the top edge moves to the first pixel below the tile row.
          this.posY = (row + 1) * WusongCanvas.tileH - this.hitBox[1] << 8;
        } else if (dir == 1) {
          // Floor hit: the bottom edge lands one pixel above the tile row; row 10 with tileH 16
          // and hitBox[3] 20 gives (160 - 1 - 20) << 8.
          this.posY = (row * WusongCanvas.tileH - 1 - this.hitBox[3]) << 8;
        }
        probe = true;
        break;
      }
    }

    if (probe) {
      if (dir < 0) {
        this.ceilingTile = tile;
      } else if (dir > 0) {
        this.floorTile = tile;
      }
    }

    if (tile == 3) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Kind 3 machine. State 0 waits until the player is within 30 pixels across, lower on screen and
   * within 320 pixels vertically, then drops in state 1 until floorTile is solid, lands in state 2
   * and hides itself. States 4 and 5 form a fight loop: tryAttack sends it to 5, and running out
   * of stamina ends it through state 2. Touching the player costs the player 10 hp through
   * applyDamage unless the player is in states 11 to 23.
   */
  private void updateApproach() {
    Fighter player = GameWorld.fighters[WusongCanvas.levelIndex];
    // In chapter 7, a player within 130 pixels and lower opens a dialog and skips the rest of the
    // tick.
    if (isWithinX(33280) && player.posY > this.posY && WusongCanvas.chapter == 7) {
      WusongCanvas.inDialog = true;
      return;
    }
    boolean touching;
    if ((touching = player.overlapsWith(this)) && (player.state < 11 || player.state > 23)) {
      player.applyDamage(10, player.posX < this.posX);
    }

    switch (state) {
      case 0:
        if (isWithinX(7680) && player.posY > this.posY && isWithinY(81920)) {
          setState(1, 1);
          if (WusongCanvas.chapter == 8) {
            WusongCanvas.inDialog = true;
          }
          WusongCanvas.setHint(0);
          return;
        }
        break;
      case 1:
        if (this.floorTile == 3) {
          setState(2, 1);
          GameWorld.playSound(3);
          return;
        }
        break;
      case 2:
        if (animDone) {
          WusongCanvas.setHint(-1);
          flags[3] = false;
          return;
        }
        break;
      case 3:
        return;
      case 4:
        tryAttack(player);
        pushPlayer();
        if (isWithinX(12288) && isWithinY(0)) {
          // True when this fighter is right of the player and the player's flags[0] is clear, or
          // not right of it with flags[0] set; hint 4 is shown then, otherwise the hint is
          // cleared.
          if ((this.posX - player.posX > 0) ^ player.flags[0]) {
            WusongCanvas.setHint(4);
            break;
          }
          WusongCanvas.setHint(-1);
          return;
        }
        break;
      case 5:
        pushPlayer();
        if (animDone) {
          // A hit that leaves stamina at 0 or below ends the fight through state 2; otherwise the
          // fighter returns to state 4.
          if (stamina <= 0) {
            setState(2, 1);
            WusongCanvas.setHint(-1);
            return;
          }
          setState(4, 1);
        }
        break;
    }
  }

  /**
   * Reverses tryGrab. Only the fighter stored in GameWorld.grabber may release; it hides the
   * prompt fighter at levelParams[selectedOption * 6] and clears gameOverFlag so the key checks
   * work again. Fighter does not override equals, so the test is by identity.
   */
  private void releaseTarget() {
    if (!equals(GameWorld.grabber)) {
      return;
    }

    int option = WusongCanvas.selectedOption;
    GameWorld.fighters[WusongCanvas.levelParams[option * 6]].flags[3] = false;
    WusongCanvas.gameOverFlag = false;
  }

  /**
   * Input-driven machine for kind 0. States 0 and 1 rest, read keys and regenerate energy. States
   * 3 to 10 form a chain in which a guard press during one animation queues the next. States 11 to
   * 16 handle being hurt and defeat, 17 to 23 end on landing or by key, and 26 to 30 are scripted
   * states that open chapter dialogs. Most ending paths return to state 1.
   */
  private void updateIdle() {
    // counter is raised by updateThrown and updateRetreat when their fighter is removed under
    // option 8; the sixth removal puts the player in state 1 and opens a dialog.
    if (WusongCanvas.selectedOption == 8 && this.counter > 5) {
      setState(1, 1);
      this.counter = 0;
      WusongCanvas.inDialog = true;
    }
    // menuCounter counts down once per player tick. While it is above 0, applyDamage does nothing
    // and draw skips kind 0 on odd values, so a revive's 100 gives about 100 ticks of blinking
    // protection.
    if (WusongCanvas.menuCounter > 0) {
      WusongCanvas.menuCounter--;
    }
    switch (state) {
      case 0:
      case 1:
        if (WusongCanvas.playerEnergy < 50) {
          WusongCanvas.playerEnergy++;
        }
        // Checks run in a fixed order: guard, heavy, light, held jump, jump, then falling; the
        // first match decides the tick.
        if (isGuardPressed(true)) {
          WusongCanvas.playRoutine(0);
          setState(7, 1);
          return;
        }
        if (isHeavyPressed(false)) {
          // The heavy move spends a life; with no lives left the press is ignored and the fall
          // check is skipped this tick.
          if (WusongCanvas.playerLives > 0) {
            WusongCanvas.playerLives--;
            setState(24, 1);
            return;
          }
          break;
        }
        if (isLightPressed(true)) {
          setState(18, 1);
          return;
        }
        // isJumpPressed(true) reads prevKeys, unlike most key checks, where true reads
        // keysPressed; the third counted tick pushes attackCounter past 2 and starts state 2.
        if (isJumpPressed(true) && ++attackCounter > 2) {
          startAttack(2, 44);
          stateCounter = 0;
          return;
        }
        // keysPressed alone restarts the current state after turning to the side isSpecialPressed
        // picks, so the reloaded motion takes the new sign.
        if (isJumpPressed(false)) {
          setFacing(isSpecialPressed(true));
          setState(state, 1);
          stateCounter = 0;
          return;
        }
        // No solid floor below and no ready kind 9 helper means falling, state 22.
        if (!collideWallY(1, true) && !anyPartnerReady()) {
          setState(22, 1);
          return;
        }
        break;
      case 2:
        if (!isJumpPressed(true)) {
          setState(1, 1);
          return;
        }
        if (floorTile != 3 && !anyPartnerReady()) {
          setState(22, 1);
          return;
        }
        break;
      case 3:
      case 4:
      case 5:
      case 7:
      case 8:
      case 9:
        // A guard press with energy left during the animation queues the next step of the chain.
        if (isGuardPressed(true) && WusongCanvas.playerEnergy > 0) {
          attackQueued = true;
        }
        if (this.animDone) {
          if (floorTile != 3 && !anyPartnerReady()) {
            setState(22, 1);
            attackQueued = false;
            return;
          }
          // Each chain step costs 2 energy unless lostFlag is set, clamped at 0; state 9 leads to
          // 10, whose end returns to 1 with a sound.
          if (attackQueued) {
            if (!WusongCanvas.lostFlag) {
              WusongCanvas.playerEnergy -= 2;
            }
            if (WusongCanvas.playerEnergy < 0) {
              WusongCanvas.playerEnergy = 0;
            }
            WusongCanvas.playRoutine(0);
            setState(state + 1, 1);
            attackQueued = false;
            break;
          }
          setState(1, 1);
          return;
        }
        break;
      case 6:
      case 24:
        if (animDone) {
          setState(1, 1);
          return;
        }
        break;
      case 10:
        if (animDone) {
          WusongCanvas.playRoutine(0);
          GameWorld.playSound(3);
          setState(1, 1);
          return;
        }
        break;
      case 11:
      case 12:
      case 13:
      case 14:
        // Hurt states from applyDamage: with hp above 0 the player recovers to state 1 on the
        // ground or falls in 21, otherwise it enters the defeat sequence at 15.
        if (animDone) {
          if (WusongCanvas.playerHp > 0) {
            if (collideWallY(1, true)) {
              setState(1, 1);
              break;
            }
            setState(21, 1);
          } else {
            setState(15, 1);
            stateCounter = 0;
          }
          return;
        }
        break;
      case 15:
        WusongCanvas.playerHp = 0;
        if (animDone) {
          setState(16, 1);
          stateCounter = 0;
          return;
        }
        break;
      case 16:
        // Two-phase defeat: the first end of the animation raises dialogueActive, and the next
        // checks storyDone to revive with full hp, 6 lives and 100 ticks of menuCounter, or else
        // calls enterGameOver.
        if (animDone) {
          if (stateCounter == 0) {
            WusongCanvas.dialogueActive = true;
            stateCounter++;
            break;
          }
          if (stateCounter == 1) {
            if (WusongCanvas.storyDone) {
              setState(1, 1);
              WusongCanvas.playerHp = WusongCanvas.maxHp;
              WusongCanvas.playerLives = 6;
              WusongCanvas.menuCounter = 100;
              WusongCanvas.storyDone = false;
              stateCounter = 0;
              return;
            }
            setState(16, 1);
            WusongCanvas.enterGameOver();
            stateCounter = 0;
          }
          return;
        }
        break;
      case 17:
        if (animDone) {
          if (isLightPressed(true)) {
            setState(23, 1);
            return;
          }
          if (isAttackPressed(true)) {
            // spriteOffset is -44, so this moves the player 44 pixels down before it falls in
            // state 22.
            this.posY -= this.spriteOffset << 8;
            setState(22, 1);
            return;
          }
          return;
        }
        break;
      case 18:
        if (isLightPressed(true)) {
          setState(20, 1);
          return;
        }
        if (animDone) {
          setState(19, 1);
          return;
        }
        break;
      case 19:
        if (isLightPressed(true)) {
          setState(20, 1);
          return;
        }
        // Stays in 19 while floorTile is not 3 and no helper is ready; landing returns to 1.
        if (floorTile != 3 && !anyPartnerReady()) {
          break;
        }
        setState(1, 1);
        return;
      case 20:
        if (animDone) {
          setState(21, 1);
          return;
        }
        break;
      case 21:
      case 22:
        if (floorTile != 3 && !anyPartnerReady()) {
          break;
        }
        setState(1, 1);
        return;
      case 23:
        if (animDone) {
          setState(1, 1);
          return;
        }
        break;
      case 25:
        return;
      case 26:
        return;
      // States 27 to 29 settle in 26, which does nothing, and open the dialog only in their own
      // chapter.
      case 27:
        if (animDone) {
          setState(26, 1);
          WusongCanvas.setHint(-1);
          if (WusongCanvas.chapter == 4) {
            WusongCanvas.inDialog = true;
          }
          return;
        }
        break;
      case 28:
        if (animDone) {
          setState(26, 1);
          WusongCanvas.setHint(-1);
          if (WusongCanvas.chapter == 5) {
            WusongCanvas.inDialog = true;
          }
          return;
        }
        break;
      case 29:
        if (animDone) {
          setState(26, 1);
          if (WusongCanvas.chapter == 3) {
            WusongCanvas.inDialog = true;
          }
          return;
        }
        break;
      case 30:
        if (animDone) {
          setState(24, 1);
          stateCounter = 0;
          WusongCanvas.inDialog = true;
          WusongCanvas.setHint(-1);
        }
        break;
    }
  }

  /**
   * Kind 10 enemy. In state 0 it watches the player: within 60 pixels across and 10 vertically,
   * facing it, and after more than 4 ticks it picks the grab state 5 with a 1 in 5 chance or the
   * strike state 2, turning first if it faces away. Out of range for more than 4 ticks, it walks
   * in state 1 and turns at leftLimit and rightLimit. A hit that empties stamina leaves it dazed
   * in 11, where the player can grab it, and states 7 to 9 resolve its own grab of the player.
   */
  private void updateFight() {
    Fighter player = GameWorld.fighters[WusongCanvas.levelIndex];
    boolean touching = player.overlapsWith(this);
    switch (state) {
      case 0:
        pushPlayer();
        if (!tryAttack(player)) {
          if (this.animDone && isNear()) {
            ++stateCounter;
            // 15360 and 2560 are 60 and 10 pixels at the 8.8 scale.
            if (Math.abs(this.posX - player.posX) <= 15360 && isWithinY(2560)) {
              // The XOR is true when this fighter is right of the player with flags[0] clear, or
              // not right of it with flags[0] set; otherwise it flips flags[0] instead of
              // attacking.
              if ((this.posX - player.posX > 0) ^ this.flags[0]) {
                // Holds off while the player is in states 15 to 23, and until stateCounter passes
                // 4.
                if (player.state >= 15 && player.state <= 23 || stateCounter <= 4) {
                  break;
                }
                if (!WusongCanvas.gameOverFlag) {
                  // Math.abs of nextInt() % 5 is 0 to 4, so the grab is taken on one value in
                  // five.
                  if (Math.abs(WusongCanvas.rng.nextInt() % 5) == 0) {
                    this.setState(5, 1);
                  } else {
                    this.setState(2, 1);
                  }
                }
                stateCounter = 0;
                break;
              }
              this.setFacing(!this.flags[0]);
            } else if (stateCounter > 4) {
              this.setState(1, 1);
              stateCounter = 0;
            }
          }
          return;
        }
        break;
      case 1:
        pushPlayer();
        if (!tryAttack(player) && isNear()) {
          if (Math.abs(this.posX - player.posX) <= 15360 && isWithinY(2560)) {
            this.setState(0, 1);
            break;
          }

          if (this.posX <= leftLimit && !this.flags[0] || this.posX >= this.rightLimit && this.flags[0]) {
            this.setFacing(!this.flags[0]);
            this.setState(0, 1);
          }
          return;
        }
        break;
      case 2:
        if (touching && (player.state < 15 || player.state > 23)) {
          player.applyDamage(10, player.posX < this.posX);
        }
        pushPlayer();
        if (this.animDone) {
          this.setState(0, 1);
          return;
        }
        break;
      case 3:
        pushPlayer();
        if (this.animDone) {
          if (this.stamina > 0) {
            // Values 7, 8 and 9 out of 0 to 9 pick the grab state, three chances in ten; stamina
            // at 0 dazes the fighter in state 11.
            if (Math.abs(WusongCanvas.rng.nextInt() % 10) > 6) {
              this.setState(5, 1);
              break;
            }
            this.setState(0, 1);
          } else {
            this.setState(11, 1);
          }
          return;
        }
        break;
      case 4:
        pushPlayer();
        if (this.animDone) {
          if (WusongCanvas.chapter == 11) {
            WusongCanvas.inDialog = true;
            return;
          }
          return;
        }
        break;
      case 5:
        pushPlayer();
        // The grab connects only on contact while the player is outside states 15 to 23 and
        // menuCounter is 0; the player is hidden by clearing its flags[3] while states 7 to 9
        // play.
        if (touching && (player.state < 15 || player.state > 23) && WusongCanvas.menuCounter == 0) {
          this.setState(7, 1);
          player.setState(1, 1);
          player.flags[3] = false;
          return;
        }
        if (this.animDone) {
          this.setState(6, 1);
          return;
        }
        break;
      case 6:
        if (this.animDone) {
          this.setState(0, 1);
          return;
        }
        break;
      case 7:
        WusongCanvas.setHint(0);
        // Any light press during the grab queues the escape state 8; without one the hold goes to
        // 9 and costs 20 hp.
        if (isLightPressed(true)) {
          this.attackQueued = true;
        }
        if (this.animDone) {
          if (this.attackQueued) {
            this.setState(8, 1);
          } else {
            this.setState(9, 1);
            this.stateCounter = 0;
          }
          this.attackQueued = false;
          WusongCanvas.setHint(-1);
          return;
        }
        break;
      case 8:
        if (this.animDone) {
          this.setState(0, 1);
          // On escape this fighter moves 48 pixels, toward smaller x when flags[0] is set, and the
          // player is shown again.
          this.posX += (this.flags[0] ? -48 : 48) << 8;
          player.setState(1, 1);
          player.flags[3] = true;
          return;
        }
        break;
      case 9:
        if (this.animDone) {
          // Each hold costs 20 hp. Only a result below 0 runs the two-phase defeat check, where
          // storyDone revives the player and sends this fighter to 8, and otherwise enterGameOver
          // is called; a result of 0 or more goes straight to 8.
          WusongCanvas.playerHp -= 20;
          if (WusongCanvas.playerHp < 0) {
            WusongCanvas.playerHp = 0;
            if (this.stateCounter == 0) {
              WusongCanvas.dialogueActive = true;
              ++this.stateCounter;
              return;
            }
            if (this.stateCounter == 1) {
              if (WusongCanvas.storyDone) {
                this.setState(8, 1);
                WusongCanvas.playerHp = WusongCanvas.maxHp;
                WusongCanvas.playerLives = 6;
                WusongCanvas.menuCounter = 100;
                WusongCanvas.storyDone = false;
                this.stateCounter = 0;
                return;
              }
              this.setState(10, 1);
              WusongCanvas.playerHp = 0;
              WusongCanvas.enterGameOver();
              this.stateCounter = 0;
            }
            break;
          }
          this.setState(8, 1);
          return;
        }
        break;
      case 10:
        return;
      case 11:
        // Dazed for up to 100 ticks, after which it recovers to 0 and releases any target.
        ++stateCounter;
        if (stateCounter > 100 && animDone) {
          this.setState(0, 1);
          this.releaseTarget();
          return;
        }
        int dx;
        // Within 32 pixels and with the player in state 1, the attack key read from prevKeys grabs
        // through tryGrab, which starts the key prompt.
        if (Math.abs(dx = this.posX - player.posX) <= 8192) {
          if (player.state == 1 && this.isAttackPressed(false)) {
            if (this.tryGrab()) {
              this.setState(12, 1);
              player.setState(1, 1);
              player.flags[3] = false;
              return;
            }
            break;
          }
          return;
        }
        break;
      case 12:
        if (this.animDone) {
          this.setState(14, 1);
          this.releaseTarget();
          return;
        }
        break;
      case 13:
        // Shows the player again in state 18 only once; the flags[3] test keeps the player's state
        // from restarting every tick.
        if (!player.flags[3]) {
          player.flags[3] = true;
          player.setState(18, 1);
        }

        if (this.animDone) {
          this.setState(4, 1);
          return;
        }
        break;
      case 14:
        if (!player.flags[3]) {
          player.flags[3] = true;
          player.setState(18, 1);
        }

        if (this.animDone) {
          // Recovering from the prompt refills stamina to 20.
          this.stamina = 20;
          this.stateCounter = 0;
          this.setState(0, 1);
          return;
        }
        break;
      case 15:
        if (this.animDone) {
          this.setState(19, 1);
          return;
        }
        break;
      case 16:
        // Handshake to menu value 3, then state 17 for this fighter and 25 for the player; chapter
        // 9 opens a dialog.
        WusongCanvas.gameOverFlag = true;
        if (WusongCanvas.selectedMenu != 3) {
          WusongCanvas.selectedMenu = 3;
          return;
        }

        if (!WusongCanvas.loaded) {
          this.setState(17, 1);
          player.setState(25, 1);
          if (WusongCanvas.chapter == 9) {
            WusongCanvas.inDialog = true;
          }
          return;
        }
        break;
      case 17:
        return;
      case 18:
        if (pushPlayer()) {
          this.setState(15, 1);
          player.setState(1, 1);
          if (WusongCanvas.chapter == 10) {
            WusongCanvas.inDialog = true;
          }
          return;
        }
        break;
      case 19:
        if (WusongCanvas.selectedMenu != 0) {
          WusongCanvas.selectedMenu = 0;
          return;
        }

        if (!WusongCanvas.loaded) {
          WusongCanvas.gameOverFlag = false;
          this.setState(0, 1);
          // After returning to menu 0, a songIndex below 2 sets screenState 7, the value draw
          // requires before animations advance.
          if (WusongCanvas.songIndex < 2) {
            WusongCanvas.screenState = 7;
          }
        }
        break;
    }
  }

  /**
   * Kind 13 enemy, like updateFight but with two attack ranges, 40 pixels for state 3 and 80 for
   * state 4, each after more than 4 watching ticks, and fixed patrol bounds. Each hit goes to
   * state 6 and is counted in counter. The fourth hit, or one that empties stamina, leads to 7,
   * which retaliates in 8 while stamina remains; otherwise it dazes in 9 between 134 and 356
   * pixels or refills stamina. States 10 to 21 cover throwing the player, scripted moves and the
   * grab prompt.
   */
  private void updateGuard() {
    Fighter player = GameWorld.fighters[WusongCanvas.levelIndex];
    boolean touching;
    // Contact costs the player 5 hp unless it is in states 15 to 23.
    if ((touching = player.overlapsWith(this)) && (player.state < 15 || player.state > 23)) {
      player.applyDamage(5, player.posX < this.posX);
    }

    switch (this.state) {
      case 0:
        if (WusongCanvas.chapter == 23) {
          // In chapter 23 this fighter only waits for the player to come within 88 pixels, then
          // opens a dialog.
          if (isWithinX(22528)) {
            WusongCanvas.inDialog = true;
            return;
          }
          break;
        }
        pushPlayer();
        if (!tryAttack(player)) {
          if (this.animDone && isNear()) {
            ++stateCounter;
            if (isWithinY(2560)) {
              // Turns when its flags[0] matches the side test, so it faces the player before
              // choosing an attack.
              if ((this.posX - player.posX > 0) == this.flags[0]) {
                this.setFacing(!this.flags[0]);
              }
              if (player.state < 15 || player.state > 23) {
                if (isWithinX(10240)) {
                  if (!WusongCanvas.gameOverFlag && stateCounter > 4) {
                    this.setState(3, 1);
                    stateCounter = 0;
                  }
                  break;
                }
                if (isWithinX(20480)) {
                  if (!WusongCanvas.gameOverFlag && stateCounter > 4) {
                    this.setState(4, 1);
                    stateCounter = 0;
                  }
                  break;
                }
                this.setState(1, 1);
                stateCounter = 0;
              }
            }
          }
          return;
        }
        break;
      case 1:
        pushPlayer();
        if (!tryAttack(player) && isNear()) {
          if (isWithinX(20480) && isWithinY(2560)) {
            this.setState(0, 1);
            break;
          }

          // Fixed bounds, 10240 and 112640 being 40 and 440 pixels, rather than leftLimit and
          // rightLimit.
          if (this.posX <= 10240 && !this.flags[0] || this.posX >= 112640 && this.flags[0]) {
            this.setFacing(!this.flags[0]);
            this.setState(0, 1);
          }
          return;
        }
        break;
      case 2:
        pushPlayer();
        if (!tryAttack(player) && isNear()) {
          if (isWithinX(10240) && isWithinY(2560)) {
            this.setState(0, 1);
            break;
          }

          if (this.posX <= 10240 && !this.flags[0] || this.posX >= 112640 && this.flags[0]) {
            this.setFacing(!this.flags[0]);
            this.setState(0, 1);
          }
          return;
        }
        break;
      case 3:
      case 4:
        tryAttack(player);
        // falls through
      case 5:
        pushPlayer();
        if (animDone) {
          setState(0, 1);
          return;
        }
        break;
      case 6:
        pushPlayer();
        if (this.animDone) {
          // counter++ compares the old value, so three hits return to state 0 and the fourth goes
          // to 7.
          if (this.counter++ < 3 && this.stamina > 0) {
            this.setState(0, 1);
            break;
          }
          this.counter = 0;
          this.setState(7, 1);
          return;
        }
        break;
      case 7:
        pushPlayer();
        if (this.animDone) {
          if (this.stamina > 0) {
            this.setState(8, 1);
            break;
          }
          // 34304 and 91136 are 134 and 356 pixels.
          if (this.posX > 34304 && this.posX < 91136) {
            this.setState(9, 1);
            break;
          }
          this.stamina = 20;
          this.setState(0, 1);
          return;
        }
        break;
      case 8:
        pushPlayer();
        if (this.animDone) {
          // Math.abs of nextInt() % 2 is 0 or 1: 1 returns to watching and 0 strikes again in
          // state 4.
          if (Math.abs(WusongCanvas.rng.nextInt() % 2) == 1) {
            this.setState(0, 1);
            break;
          }
          this.setState(4, 1);
          return;
        }
        break;
      case 9:
        pushPlayer();
        ++this.stateCounter;
        if (this.stateCounter > 100 && this.animDone) {
          this.setState(0, 1);
          this.releaseTarget();
          this.stamina = 20;
          return;
        }

        // The grab also needs the player facing the same way as this fighter.
        if (isWithinX(8192) && player.flags[0] == this.flags[0]) {
          if (player.state == 1 && this.isAttackPressed(false)) {
            if (this.tryGrab()) {
              this.setState(21, 1);
              return;
            }
            break;
          }
          return;
        }
        break;
      case 10:
        if (animDone) {
          this.setState(12, 1);
          // Throws the player 100 pixels to the facing side, toward smaller x when flags[0] is
          // set, and shows it again.
          player.posX = this.posX + 25600 * (this.flags[0] ? -1 : 1);
          player.flags[3] = true;
          return;
        }
        break;
      case 11:
        if (animDone) {
          this.setState(0, 1);
          stamina = 20;
          stateCounter = 0;
          player.posX = this.posX + 25600 * (flags[0] ? -1 : 1);
          player.flags[3] = true;
          return;
        }
        break;
      case 12:
        if (animDone) {
          // The end of the throw sets WusongCanvas.locked, and the state stays as it is here.
          WusongCanvas.locked = true;
          return;
        }
        break;
      case 13:
        if (animDone) {
          // Steps back 56 pixels (14336) before dropping in 17.
          posX -= 14336;
          this.setState(17, 1);
          return;
        }
        break;
      case 14:
        // Post-increment: this passes on the tick when stateCounter was already 33 or more.
        if (stateCounter++ > 32) {
          setState(13, 1);
          return;
        }
        break;
      case 16:
        WusongCanvas.gameOverFlag = true;
        if (WusongCanvas.selectedMenu != this.partnerIds[0]) {
          WusongCanvas.selectedMenu = this.partnerIds[0];
          return;
        }

        if (!WusongCanvas.loaded) {
          this.setState(14, 1);
          // Also moves the fighter at index 1 to state 4.
          GameWorld.fighters[1].setState(4, 1);
          return;
        }
        break;
      case 17:
        // After landing, hands the menu back to levelIndex and hides itself once loaded is false.
        if (this.floorTile == 3) {
          if (WusongCanvas.selectedMenu != WusongCanvas.levelIndex) {
            WusongCanvas.selectedMenu = WusongCanvas.levelIndex;
            break;
          }
          if (!WusongCanvas.loaded) {
            WusongCanvas.gameOverFlag = false;
            this.flags[3] = false;
          }
          return;
        }
        break;
      case 18:
        if (this.stateCounter++ > 32) {
          this.setState(19, 1);
          player.setState(1, 1);
          WusongCanvas.inDialog = true;
          return;
        }
        break;
      case 19:
        if (this.animDone) {
          this.setState(20, 1);
          return;
        }
        break;
      case 20:
        // Hides itself once the player is more than 176 pixels away.
        if (!isWithinX(45056)) {
          this.flags[3] = false;
          return;
        }
        break;
      case 21:
        pushPlayer();
        ++stateCounter;
        // Held dazed like state 9 but with no grab; after 100 ticks it recovers and releases.
        if (stateCounter > 100 && animDone) {
          setState(0, 1);
          releaseTarget();
          stamina = 20;
        }
        break;
      default:
        break;
    }
  }

  /**
   * AI wake-up distance: the player within 264 pixels across, a strict bound unlike isWithinX.
   */
  private boolean isNear() {
    if (Math.abs(this.posX - GameWorld.fighters[WusongCanvas.levelIndex].posX) < 67584) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Inclusive horizontal distance test to the player in 8.8 units; 8192 is 32 pixels.
   */
  private boolean isWithinX(int range) {
    if (Math.abs(this.posX - GameWorld.fighters[WusongCanvas.levelIndex].posX) <= range) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Inclusive vertical test; isWithinY(0) needs equal posY.
   */
  private boolean isWithinY(int range) {
    if (Math.abs(this.posY - GameWorld.fighters[WusongCanvas.levelIndex].posY) <= range) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Registers a hit on this fighter while the player is in an attacking state (3 to 10, 24, 27 or
   * 28) and GameWorld.findTarget returns a kind 0 fighter for it, unless hitCooldown is still
   * running. Chain states cost 2 stamina, state 6 costs 16, state 10 costs 6 and state 24 costs
   * 20; the reaction state is then picked by this fighter's kind. Returning true tells callers
   * that a hit took the tick, so they skip their own decisions.
   */
  private boolean tryAttack(Fighter player) {
    Fighter target = GameWorld.findTarget(this);
    if (player.state >= 3 && player.state <= 10
        || player.state == 24
        || player.state == 27
        || player.state == 28) {
      if (target == null) {
        return false;
      }
      // A target of kind 1 or more counts as no hit.
      if (target.kind >= 1) {
        return false;
      }
      if (this.hitCooldown != 0) {
        return false;
      }
      switch (target.kind) {
        case 0:
          switch (player.state) {
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
              this.stamina -= 2;
              this.hitCooldown = 3;
              break;
            case 6:
              this.stamina -= 16;
              this.hitCooldown = 3;
              break;
            case 10:
              this.stamina -= 6;
              this.hitCooldown = 3;
              break;
            // State 24 sets no cooldown, so it can hit again on the next tick while it lasts.
            case 24:
              this.stamina -= 20;
              break;
          }

          // Calls animation.draw 28 pixels above this fighter's position with the player's
          // flags[0]; kinds 6 and 3 skip it.
          if (this.kind != 6 && this.kind != 3) {
            this.animation.draw(this.posX >> 8, (this.posY >> 8) - 28, player.flags[0]);
          }
          break;
        default:
          this.stamina = 0;
          break;
      }

      switch (this.kind) {
        case 2:
        case 5:
          this.stateCounter = 0;
          if (this.stamina <= 0) {
            this.setState(4, 1);
            break;
          }
          this.setState(3, 1);
          break;
        case 3:
          this.setState(5, 1);
          break;
        case 6:
          // Kind 6 moves its state on by 4.
          this.setState(this.state + 4, 1);
          break;
        case 10:
          // Kind 10 is turned to the player's facing before its hurt state 3.
          this.setFacing(player.flags[0]);
          this.setState(3, 1);
          break;
        case 12:
          this.setState(5, 1);
          break;
        case 13:
          this.setState(6, 1);
          break;
        case 14:
          this.setState(5, 1);
          break;
        case 15:
          this.setState(2, 1);
          break;
      }

      return true;
    } else {
      return false;
    }
  }

  /**
   * Axis-aligned overlap between this hitBox and another box at (otherX, otherY), both in pixels
   * relative to their positions; margin widens the test on every side. A box with equal left and
   * right, as computeWorldBox leaves when there is no frame, never overlaps.
   */
  private boolean isInRange(int otherX, int otherY, int[] otherBox, int margin) {
    if (otherBox[0] == otherBox[2]) {
      return false;
    } else {
      int[] box = this.getHitBox();
      // The shift applies to the whole difference, so dx is the pixel distance between the two
      // positions.
      int dx = otherX - this.posX >> 8;
      int dy = otherY - this.posY >> 8;
      // Example: the other fighter 10 pixels to the right (dx 10) with otherBox[0] -5, and box[2]
      // 8, gives 5 <= 8, so this side overlaps.
      if (dx + otherBox[0] <= box[2] + margin && dy + otherBox[1] <= box[3] + margin) {
        if (dx + otherBox[2] >= box[0] - margin && dy + otherBox[3] >= box[1] - margin) {
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    }
  }

  /**
   * Tests the other fighter's worldBox against this fighter's hitBox; the machines call it on the
   * player, so the enemy's worldBox meets the player's hitBox.
   */
  final boolean overlapsWith(Fighter other) {
    int[] otherBox = other.computeWorldBox();
    return isInRange(other.posX, other.posY, otherBox, 0);
  }

  /**
   * Scans fighters 1 to fighterCount - 1 for an active kind 9; the player's falling checks treat
   * such a fighter as ground.
   */
  private static boolean anyPartnerReady() {
    for (int index = 1; index < GameWorld.fighterCount; ++index) {
      if (GameWorld.fighters[index] != null && GameWorld.fighters[index].kind == 9 && GameWorld.fighters[index].active) {
        return true;
      }
    }
    return false;
  }

  /**
   * Kind 15 machine. It watches within 88 pixels across and 10 vertically, turns to face the
   * player, and attacks in state 1 after more than 6 ticks. A hit in state 2 returns it to 0 until
   * stamina runs out, then states 3 and 4 remove it. Under option 8 the removal raises
   * player.counter and keeps flags[2]; otherwise flags[2] is cleared too.
   */
  private void updateThrown() {
    Fighter player = GameWorld.fighters[WusongCanvas.levelIndex];
    boolean touching;
    if ((touching = player.overlapsWith(this)) && (player.state < 15 || player.state > 23)) {
      player.applyDamage(5, player.posX < this.posX);
    }

    switch (this.state) {
      case 0:
        pushPlayer();
        if (!tryAttack(player)) {
          if (this.animDone && isNear()) {
            stateCounter++;
            if (isWithinX(22528) && isWithinY(2560)) {
              // The negated XOR turns the fighter when the side test and flags[0] agree, so the
              // attack only starts while it faces the player.
              if (!((this.posX - player.posX > 0) ^ flags[0])) {
                setFacing(!flags[0]);
                break;
              }
              if ((player.state < 15 || player.state > 23) && stateCounter > 6) {
                if (!WusongCanvas.gameOverFlag) {
                  this.setState(1, 1);
                }
                stateCounter = 0;
              }
            }
          }
          return;
        }
        break;
      case 1:
        pushPlayer();
        if (animDone) {
          setState(0, 1);
          return;
        }
        break;
      case 2:
        pushPlayer();
        if (this.animDone) {
          this.stateCounter = 0;
          if (stamina > 0) {
            setState(0, 1);
            break;
          }
          this.setState(3, 1);
          return;
        }
        break;
      case 3:
        if (this.animDone) {
          this.setState(4, 1);
          return;
        }
        break;
      case 4:
        if (this.animDone) {
          this.flags[3] = false;
          if (WusongCanvas.selectedOption == 8) {
            ++player.counter;
            return;
          }
          this.flags[2] = false;
        }
        break;
    }
  }

  // Pushes the player out of this fighter's box; true when the player was moved.
  private boolean pushPlayer() {
    if (!this.flags[3]) {
      return false;
    }
    Fighter player = GameWorld.fighters[WusongCanvas.levelIndex];
    // First requires the two boxes to overlap vertically, comparing tops and bottoms in 8.8 units.
    if (this.posY + (this.hitBox[1] << 8) > player.posY + (player.hitBox[3] << 8)) {
      return false;
    }
    if (this.posY + (this.hitBox[3] << 8) < player.posY + (player.hitBox[1] << 8)) {
      return false;
    }
    if (this.posX > player.posX) {
      // limit is the player posX at which its right edge touches this box's left edge; this
      // fighter at 100 pixels with hitBox[0] -10 and the player's hitBox[2] 8 gives 82 pixels.
      int limit = this.posX + (this.hitBox[0] - player.getHitBox()[2] << 8);
      if (player.posX > limit) {
        // Deep overlaps are resolved 8 pixels (2048) per tick, with the player's speedX also taken
        // away so walking into the fighter does not cancel the push; shallow ones snap to limit.
        if (player.posX - limit > 2048) {
          player.posX -= 2048 + player.speedX;
        } else {
          player.posX = limit;
        }
        // collideWallX snaps the player back out if the push moved it into a wall.
        player.collideWallX(-1, false);
        return true;
      }
    } else {
      int limit = this.posX + (this.hitBox[2] - player.getHitBox()[0] << 8);
      if (player.posX < limit) {
        if (limit - player.posX > 2048) {
          player.posX += 2048 - player.speedX;
        } else {
          player.posX = limit;
        }
        player.collideWallX(1, false);
        return true;
      }
    }
    return false;
  }

  /**
   * Same test as pushPlayer without moving anyone: true when this fighter is active and the player
   * overlaps it vertically and past the touching limit horizontally.
   */
  private boolean isPushing() {
    if (!this.flags[3]) {
      return false;
    } else {
      Fighter player = GameWorld.fighters[WusongCanvas.levelIndex];
      if (this.posY + (this.hitBox[1] << 8) > player.posY + (player.hitBox[3] << 8)) {
        return false;
      } else if (this.posY + (this.hitBox[3] << 8) < player.posY + (player.hitBox[1] << 8)) {
        return false;
      } else {
        int limit;
        if (this.posX > player.posX) {
          limit = this.posX + (this.hitBox[0] - player.getHitBox()[2] << 8);
          if (player.posX > limit) {
            return true;
          }
        } else {
          limit = this.posX + (this.hitBox[2] - player.getHitBox()[0] << 8);
          if (player.posX < limit) {
            return true;
          }
        }

        return false;
      }
    }
  }

  /**
   * Builds the box tested by overlapsWith from bytes 4 to 7 of frameId's 8-byte record, mirrored
   * when flags[0] is set. The box is zeroed first, so with frameId -1 or no frame data it has
   * equal left and right, and isInRange reports no overlap.
   */
  private int[] computeWorldBox() {
    byte[] data = this.animation.frameData;

    for (int index = 0; index < 4; ++index) {
      this.worldBox[index] = 0;
    }

    if (this.frameId != -1 && data != null) {
      int stride = 8;
      data[this.frameId * stride + 4 + 1] &= 255;
      data[this.frameId * stride + 4 + 3] &= 255;
      if (data[this.frameId * stride + 4 + 2] > 0) {
        data[this.frameId * stride + 4 + 2] = (byte)(255 & data[this.frameId * stride + 4 + 2]);
      }

      if (data[this.frameId * stride + 4 + 0] > 0) {
        data[this.frameId * stride + 4 + 0] = (byte)(255 & data[this.frameId * stride + 4 + 0]);
      }

      this.worldBox[1] = data[this.frameId * stride + 4 + 1];
      this.worldBox[3] = data[this.frameId * stride + 4 + 3];
      // Mirroring swaps the sides: left becomes minus the right offset and right becomes minus the
      // left offset, so offsets -6 and 10 become -10 and 6.
      if (this.flags[0]) {
        this.worldBox[0] = data[this.frameId * stride + 4 + 2] * -1;
        this.worldBox[2] = data[this.frameId * stride + 4 + 0] * -1;
      } else {
        this.worldBox[0] = data[this.frameId * stride + 4 + 0];
        this.worldBox[2] = data[this.frameId * stride + 4 + 2];
      }
    }

    return this.worldBox;
  }

  /**
   * Kind 4 machine with two runs, 2 through 5 and 6 through 8, ending in 1. With counter at 0,
   * menu states 2, 4, 6 and 8 wait for the selectedMenu handshake, and 3 and 7 wait for their
   * animation; with counter non-zero, 2, 4, 6 and 8 move on at once. Contact costs the player 20
   * hp unless it is in states 11 to 23 or menuCounter is running.
   */
  private void updateEntrance() {
    Fighter player = GameWorld.fighters[WusongCanvas.levelIndex];
    boolean touching;
    if ((touching = player.overlapsWith(this)) && (player.state < 11 || player.state > 23)) {
      if (WusongCanvas.menuCounter == 0) {
        player.applyDamage(20, player.posX < this.posX);
      }
    }

    if (this.counter == 0) {
      switch (this.state) {
        case 2:
        case 6:
          WusongCanvas.gameOverFlag = true;
          if (WusongCanvas.selectedMenu != this.partnerIds[0]) {
            WusongCanvas.selectedMenu = this.partnerIds[0];
          } else if (!WusongCanvas.loaded) {
            this.setState(this.state + 1, 1);
          }
          break;
        case 3:
        case 7:
          if (this.animDone) {
            this.setState(this.state + 1, 1);
            return;
          }
          break;
        case 4:
          if (WusongCanvas.selectedMenu != WusongCanvas.levelIndex) {
            WusongCanvas.selectedMenu = WusongCanvas.levelIndex;
          } else if (!WusongCanvas.loaded) {
            WusongCanvas.gameOverFlag = false;
            this.setState(5, 1);
          }
          break;
        case 8:
          if (WusongCanvas.selectedMenu != WusongCanvas.levelIndex) {
            WusongCanvas.selectedMenu = WusongCanvas.levelIndex;
          } else if (!WusongCanvas.loaded) {
            WusongCanvas.gameOverFlag = false;
            this.setState(1, 1);
          }
          break;
      }
    } else {
      switch (this.state) {
        case 2:
        case 6:
          this.setState(this.state + 1, 1);
          return;
        case 3:
        case 7:
          if (this.animDone) {
            this.setState(this.state + 1, 1);
          }
          break;
        case 4:
          this.setState(5, 1);
          return;
        case 8:
          this.setState(1, 1);
          break;
      }
    }
  }

  /**
   * Shared machine for kinds 2 and 5. They watch within 32 pixels across and 10 vertically and
   * strike in state 2 after more than 6 ticks, or walk between leftLimit and rightLimit. tryAttack
   * sends them to 3 when hit and to 4 when stamina is gone, and 4 leads to 8, which hides the
   * fighter. States 5 to 7 are a scripted drop that starts when the player comes within 150
   * pixels.
   */
  private void updateSeek() {
    Fighter player = GameWorld.fighters[WusongCanvas.levelIndex];
    boolean touching;
    if (touching = player.overlapsWith(this)) {
      // Touching a player in state 26 moves it to 29 instead of hurting it.
      if (player.state == 26) {
        player.setState(29, 1);
      } else {
        if (player.state < 15 || player.state > 23) {
          player.applyDamage(5, player.posX < this.posX);
        }
      }
    }

    switch (this.state) {
      case 0:
        pushPlayer();
        if (!tryAttack(player)) {
          if (this.animDone && isNear()) {
            ++stateCounter;
            if (isWithinX(8192)
                && isWithinY(2560)
                && (player.state < 15 || player.state > 23)) {
              // A player in state 27 or above is neither attacked nor faced.
              if (player.state >= 27) {
                break;
              }

              if ((this.posX - player.posX > 0) ^ this.flags[0]) {
                if (stateCounter > 6) {
                  if (!WusongCanvas.gameOverFlag) {
                    this.setState(2, 1);
                  }
                  stateCounter = 0;
                }
                break;
              }
              this.setFacing(!this.flags[0]);
            } else if (stateCounter > 6) {
              this.setState(1, 1);
              stateCounter = 0;
            }
          }
          return;
        }
        break;
      case 1:
        pushPlayer();
        if (!tryAttack(player) && isNear()) {
          if (isWithinX(8192)
              && isWithinY(2560)
              && (player.state < 15 || player.state > 23)
              && player.state < 27) {
            setState(0, 1);
            break;
          }

          if ((this.posX <= leftLimit && !this.flags[0]) || (this.posX >= rightLimit && this.flags[0])) {
            this.setFacing(!this.flags[0]);
            this.setState(0, 1);
          }
          return;
        }
        break;
      case 2:
      case 3:
        pushPlayer();
        if (animDone) {
          setState(0, 1);
          return;
        }
        break;
      case 4:
        if (this.animDone) {
          this.setState(8, 1);
          return;
        }
        break;
      case 5:
        if (this.animDone) {
          this.setState(6, 1);
          return;
        }
        break;
      case 6:
        if (this.floorTile == 3) {
          this.setState(0, 1);
          WusongCanvas.gameOverFlag = false;
          WusongCanvas.inDialog = true;
          return;
        }
        break;
      case 7:
        if (this.isWithinX(38400)) {
          player.setState(26, 1);
          this.setState(5, 1);
          WusongCanvas.gameOverFlag = true;
          return;
        }
        break;
      case 8:
        if (this.animDone) {
          // flags[2] survives only for kind 2 when selectedOption is 0.
          if (kind != 2 || WusongCanvas.selectedOption != 0) {
            this.flags[2] = false;
          }
          this.flags[3] = false;
        }
        break;
    }
  }

  /**
   * Kind 14 enemy that strikes and then keeps its distance. After the strike in state 2 it stays
   * in 3: when the player is more than 32 pixels away, four times in five it waits, moving to 8
   * once the player is beyond 64 pixels; otherwise it turns to face the player and strikes again
   * in 4. Hits go to 5, and empty stamina leads to 6 and 7, which hide it. Under option 8 it does
   * nothing while the player is in state 25.
   */
  private void updateRetreat() {
    Fighter player = GameWorld.fighters[WusongCanvas.levelIndex];
    if (WusongCanvas.selectedOption == 8 && player.state == 25) {
      return;
    }
    boolean touching;
    if ((touching = player.overlapsWith(this)) && (player.state < 15 || player.state > 23)) {
      player.applyDamage(5, player.posX < this.posX);
    }
    switch (this.state) {
      case 0:
        pushPlayer();
        if (!tryAttack(player)) {
          if (this.animDone && isNear()) {
            ++stateCounter;
            if (isWithinX(16384) && isWithinY(2560)) {
              if ((this.posX - player.posX > 0) ^ this.flags[0]) {
                if (player.state >= 15 && player.state <= 23 || stateCounter <= 6) {
                  break;
                }
                if (!WusongCanvas.gameOverFlag) {
                  setState(2, 1);
                }
                stateCounter = 0;
                break;
              }
              this.setFacing(!this.flags[0]);
            } else if (stateCounter > 6) {
              this.setState(1, 1);
              // Walks with stateCounter at 1 or 2, the divisor for state 1's range test.
              stateCounter = Math.abs(WusongCanvas.rng.nextInt()) % 2 + 1;
            }
          }
          return;
        }
        break;
      case 1:
        pushPlayer();
        if (!tryAttack(player) && isNear()) {
          // 16384 / stateCounter is 64 pixels when it is 1 and 32 pixels when it is 2.
          if (isWithinX(16384 / stateCounter) && isWithinY(2560)) {
            stateCounter = 0;
            this.setState(0, 1);
            break;
          }
          if ((this.posX <= leftLimit && !this.flags[0]) || (this.posX >= rightLimit && this.flags[0])) {
            this.setFacing(!this.flags[0]);
            this.setState(1, 1);
          }
          return;
        }
        break;
      case 2:
        tryAttack(player);
        // falls through
      case 6:
        pushPlayer();
        // State 2 ends in 3 and state 6 ends in 7.
        if (this.animDone) {
          this.setState(this.state + 1, 1);
          return;
        }
        break;
      case 3:
        pushPlayer();
        if (!tryAttack(player) && isWithinY(2560)) {
          if (!isWithinX(8192) && Math.abs(WusongCanvas.rng.nextInt() % 5) >= 1) {
            if (!isWithinX(16384)) {
              setState(8, 1);
            }
          } else {
            if ((this.posX - player.posX > 0) ^ this.flags[0]) {
              // stateCounter++ counts ticks here too; more than 6 are needed before striking.
              if (player.state >= 15 && player.state <= 23 || stateCounter++ <= 6) {
                break;
              }
              if (!WusongCanvas.gameOverFlag) {
                this.setState(4, 1);
              }
              stateCounter = 0;
              break;
            }
            this.setFacing(!this.flags[0]);
          }
          return;
        }
        break;
      case 4:
        pushPlayer();
        tryAttack(player);
        if (this.animDone) {
          this.setState(3, 1);
          return;
        }
        break;
      case 5:
        pushPlayer();
        if (animDone) {
          if (this.stamina > 0) {
            setState(3, 1);
            break;
          }
          setState(6, 1);
          return;
        }
        break;
      case 7:
        if (this.animDone) {
          this.flags[3] = false;
          if (WusongCanvas.selectedOption == 8) {
            ++player.counter;
            break;
          }
          this.flags[2] = false;
          return;
        }
        break;
      case 8:
        tryAttack(player);
        if (animDone) {
          setState(0, 1);
        }
        break;
    }
  }

  /**
   * Runs one tick for this fighter and returns true when its kind's handler was reached. Kinds 15,
   * 6 and 9 return false at once. The others skip the tick when hidden (flags[3] clear), without a
   * frame, outside isOnScreen for kind 1 or more unless moveMode is 1, or while a dialog is open.
   * Physics kinds move first with last tick's speed and then add acceleration, so motion loaded by
   * setState in a handler takes effect on the next tick.
   */
  public final boolean update() {
    if (this.kind != 15 && this.kind != 6 && this.kind != 9) {
      if (!this.flags[3]) {
        return false;
      } else if (this.frameId == -1) {
        return false;
      } else if (this.kind >= 1 && this.moveMode != 1 && !isOnScreen(this)) {
        return false;
      } else if (WusongCanvas.inDialog) {
        return false;
      } else {
        if (this.hitCooldown > 0) {
          --this.hitCooldown;
        }
        switch (this.kind) {
          case 0:
          case 2:
          case 3:
          case 5:
          case 10:
          case 12:
          case 13:
          case 14:
            this.moveWithCollision(false);
            break;
          default:
            break;
        }

        this.speedX += this.accelX;
        this.speedY += this.accelY;
        // Caps downward speed at 4096, 16 pixels per tick.
        if (this.speedY > 4096) {
          this.speedY = 4096;
        }

        switch (this.kind) {
          case 0:
            this.updateIdle();
            break;
          case 1:
            this.updateTargeting();
            break;
          case 2:
          case 5:
            this.updateSeek();
            break;
          case 3:
            this.updateApproach();
            break;
          case 4:
            this.updateEntrance();
            break;
          case 7:
            this.updateHealing();
            break;
          case 8:
            this.updateCombo();
            break;
          case 10:
            this.updateFight();
            break;
          case 11:
            this.updateKeyPrompt();
            break;
          case 12:
            this.updateRescue();
            break;
          case 13:
            this.updateGuard();
            break;
          case 14:
            this.updateRetreat();
            break;
          case 15:
            this.updateThrown();
            break;
          default:
            break;
        }

        return true;
      }
    } else {
      return false;
    }
  }

  /**
   * Returns the hitBox array, building it only if the array is missing.
   */
  private int[] getHitBox() {
    if (this.hitBox == null) {
      this.computeHitBox();
    }

    return this.hitBox;
  }

  /**
   * Rebuilds hitBox from bytes 0 to 3 of frameId's 8-byte record, mirrored like computeWorldBox
   * when flags[0] is set; setState calls it each time a frame restarts. With frameId -1 or no
   * frame data it stays all zero.
   */
  private int[] computeHitBox() {
    for (int index = 0; index < 4; ++index) {
      this.hitBox[index] = 0;
    }

    byte[] data = this.animation.frameData;
    if (this.frameId != -1 && data != null) {
      int stride = 8;
      // Masking keeps frameId in 0 to 255, so the record offset frameId * 8 is not negative.
      this.frameId &= 255;
      this.hitBox[1] = data[this.frameId * stride + 1];
      this.hitBox[3] = data[this.frameId * stride + 3];
      if (this.flags[0]) {
        // The byte cast keeps the negated value in byte range, like the stored offsets.
        this.hitBox[0] = (byte)(data[this.frameId * stride + 2] * -1);
        this.hitBox[2] = (byte)(data[this.frameId * stride + 0] * -1);
      } else {
        this.hitBox[0] = data[this.frameId * stride + 0];
        this.hitBox[2] = data[this.frameId * stride + 2];
      }
    }

    return this.hitBox;
  }

  /**
   * Leaves animation null and state -1 with flags[3] clear; load must follow before draw or
   * setState, which read animation.
   */
  public final void reset() {
    this.animation = null;
    this.posX = 0;
    this.posY = 0;
    this.speedX = 0;
    this.speedY = 0;
    this.accelX = 0;
    this.accelY = 0;
    this.attackCounter = 0;

    for (int index = 0; index < 4; ++index) {
      this.flags[index] = false;
      this.hitBox[index] = 0;
      this.worldBox[index] = 0;
    }
    this.frameId = 0;
    this.frameCounter = 0;
    this.state = -1;
    this.frameIndex = 0;
    this.kind = 0;
    this.stateCounter = -1;
    this.locked = false;
    this.animDone = false;
    this.hitCooldown = 0;
  }

  /**
   * Reads one 15-byte record: kind, state, flag byte, stamina, counter, partnerIds[0],
   * partnerIds[1], then posX, posY, leftLimit and rightLimit as 2-byte values shifted into 8.8
   * units. animation is taken from spriteTable by kind, so after reset this must run before
   * setState or draw.
   */
  public final void load(byte[] data, int offset) {
    this.kind = data[offset++];
    this.animation = GameWorld.spriteTable[this.kind];
    this.state = data[offset++];
    byte packedFlags = data[offset++];
    this.flags[0] = (packedFlags & 1) != 0;
    this.flags[1] = (packedFlags & 2) != 0;
    this.flags[2] = (packedFlags & 4) != 0;
    this.flags[3] = (packedFlags & 8) != 0;
    this.facingOffset = this.flags[0] ? -44 : 44;
    this.stamina = data[offset++];
    // Stamina is stored unsigned: a byte of -56 becomes 200.
    if (this.stamina < 0) {
      this.stamina += 256;
    }
    this.counter = data[offset++];
    this.partnerIds[0] = data[offset++];
    this.partnerIds[1] = data[offset++];
    this.posX = WusongCanvas.readUnsignedShortAt(data, offset) << 8;
    offset += 2;
    this.posY = WusongCanvas.readUnsignedShortAt(data, offset) << 8;
    offset += 2;
    this.leftLimit = WusongCanvas.readUnsignedShortAt(data, offset) << 8;
    offset += 2;
    this.rightLimit = WusongCanvas.readUnsignedShortAt(data, offset) << 8;
    // A kind 0 record with state 1 or lower starts in state 1.
    if (this.kind == 0) {
      if (this.state <= 1) {
        this.setState(1, 1);
        return;
      }
    }

    this.setState(this.state, 1);
  }

  /**
   * Culling window around the camera in pixels: the current hitBox must reach into cameraX - 88 to
   * cameraX + 264 across and cameraY - 102 to cameraY + 306 down.
   */
  private static boolean isOnScreen(Fighter fighter) {
    if ((fighter.posX >> 8) + fighter.hitBox[0] <= GameWorld.cameraX + 176 + 88
        && (fighter.posX >> 8) + fighter.hitBox[2] >= GameWorld.cameraX - 88
        && (fighter.posY >> 8) + fighter.hitBox[1] <= GameWorld.cameraY + 204 + 102
        && (fighter.posY >> 8) + fighter.hitBox[3] >= GameWorld.cameraY - 102) {
      return true;
    }

    return false;
  }

  /**
   * Kind 8 switch with two resting states, 0 and 2. When the player is in state 1 or lower,
   * overlaps it from the smaller-x side with flags[0] clear, and gameOverFlag is off, hint 2 is
   * shown, and the attack key hides the player and plays state 1 or 3. At the end of that
   * animation it advances each fighter named in partnerIds by one state, skipping negative ids,
   * and shows the player again, so the cycle runs 0, 1, 2, 3 and back to 0.
   */
  private void updateCombo() {
    Fighter player = GameWorld.fighters[WusongCanvas.levelIndex];
    switch (this.state) {
      case 0:
        if (!WusongCanvas.gameOverFlag && player.overlapsWith(this) && player.posX < this.posX && !player.flags[0] && player.state <= 1) {
          WusongCanvas.setHint(2);
          if (this.isAttackPressed(false)) {
            WusongCanvas.setHint(-1);
            player.setState(1, 1);
            player.flags[3] = false;
            this.setState(1, 1);
            return;
          }
          break;
        }
        // When the hint conditions fail but the player still presses against it, the hint is
        // cleared.
        if (isPushing()) {
          WusongCanvas.setHint(-1);
          return;
        }
        break;
      case 1:
        if (this.animDone) {
          if (this.partnerIds[0] >= 0) {
            GameWorld.fighters[partnerIds[0]].setState(GameWorld.fighters[partnerIds[0]].state + 1, 1);
          }

          if (this.partnerIds[1] >= 0) {
            GameWorld.fighters[partnerIds[1]].setState(GameWorld.fighters[partnerIds[1]].state + 1, 1);
          }

          this.setState(2, 1);
          player.flags[3] = true;
          return;
        }
        break;
      case 2:
        if (!WusongCanvas.gameOverFlag && player.overlapsWith(this) && player.posX < this.posX && !player.flags[0] && player.state <= 1) {
          WusongCanvas.setHint(2);
          if (this.isAttackPressed(false)) {
            WusongCanvas.setHint(-1);
            player.setState(1, 1);
            player.flags[3] = false;
            this.setState(3, 1);
            return;
          }
          break;
        }
        if (isPushing()) {
          WusongCanvas.setHint(-1);
          return;
        }
        break;
      case 3:
        if (this.animDone) {
          if (this.partnerIds[0] >= 0) {
            GameWorld.fighters[partnerIds[0]].setState(GameWorld.fighters[partnerIds[0]].state + 1, 1);
          }

          if (this.partnerIds[1] >= 0) {
            GameWorld.fighters[partnerIds[1]].setState(GameWorld.fighters[partnerIds[1]].state + 1, 1);
          }

          this.setState(0, 1);
          player.flags[3] = true;
        }
        break;
    }
  }

  /**
   * Kind 12 machine driven by selectedOption. After the handshake to partnerIds[0], option 5 walks
   * in state 1 until the player is within 64 pixels, and option 6 goes straight to 3 with a
   * dialog; state 3 hands the menu back and parks in 6. State 4 patrols between leftLimit and
   * rightLimit, and state 5 sets WusongCanvas.locked at its end.
   */
  private void updateRescue() {
    switch (this.state) {
      case 0:
        WusongCanvas.gameOverFlag = true;
        if (WusongCanvas.selectedMenu != this.partnerIds[0]) {
          WusongCanvas.selectedMenu = this.partnerIds[0];
          return;
        }

        if (!WusongCanvas.loaded) {
          if (WusongCanvas.selectedOption == 5) {
            setState(1, 1);
            break;
          }

          if (WusongCanvas.selectedOption == 6) {
            this.setState(3, 1);
            WusongCanvas.inDialog = true;
          }
          return;
        }
        break;
      case 1:
        if (this.isWithinX(16384)) {
          this.setState(3, 1);
          WusongCanvas.inDialog = true;
          return;
        }
        break;
      case 3:
        if (WusongCanvas.selectedMenu != WusongCanvas.levelIndex) {
          WusongCanvas.selectedMenu = WusongCanvas.levelIndex;
          return;
        }

        if (!WusongCanvas.loaded) {
          WusongCanvas.gameOverFlag = false;
          if (WusongCanvas.selectedOption == 5) {
            WusongCanvas.inDialog = true;
          }
          this.setState(6, 1);
          return;
        }
        break;
      case 4:
        if (!tryAttack(GameWorld.fighters[WusongCanvas.levelIndex])
            && (this.posX <= this.leftLimit && !this.flags[0]
            || this.posX >= this.rightLimit && this.flags[0])) {
          this.setFacing(!this.flags[0]);
          this.setState(4, 1);
          return;
        }
        break;
      case 5:
        if (this.animDone) {
          WusongCanvas.locked = true;
          this.setState(7, 1);
        }
        break;
      case 6:
        return;
    }
  }

  /**
   * All the key checks share one gate: no input while playerHp is negative, a dialog is open or
   * gameOverFlag is set, except that kind 11, the prompt, still reads keys under gameOverFlag.
   * Here true reads keysPressed and false reads prevKeys.
   */
  private boolean isAttackPressed(boolean current) {
    if (WusongCanvas.playerHp >= 0 && !WusongCanvas.inDialog && (!WusongCanvas.gameOverFlag || this.kind == 11)) {
      int keys;
      if (((keys = current ? WusongCanvas.keysPressed : WusongCanvas.prevKeys) & 2304) != 0) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Same gate as isAttackPressed with its own key mask.
   */
  private boolean isGuardPressed(boolean current) {
    if (WusongCanvas.playerHp >= 0 && !WusongCanvas.inDialog && (!WusongCanvas.gameOverFlag || this.kind == 11)) {
      int keys;
      if (((keys = current ? WusongCanvas.keysPressed : WusongCanvas.prevKeys) & 16416) != 0) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Unlike its neighbours, true here selects prevKeys and false selects keysPressed.
   */
  private boolean isJumpPressed(boolean previous) {
    if (WusongCanvas.playerHp >= 0 && !WusongCanvas.inDialog && (!WusongCanvas.gameOverFlag || this.kind == 11)) {
      int keys;
      if (((keys = previous ? WusongCanvas.prevKeys : WusongCanvas.keysPressed) & 12368) != 0) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  private boolean isSpecialPressed(boolean current) {
    if (WusongCanvas.playerHp >= 0 && !WusongCanvas.inDialog && (!WusongCanvas.gameOverFlag || this.kind == 11)) {
      int keys;
      if (((keys = current ? WusongCanvas.keysPressed : WusongCanvas.prevKeys) & 4112) != 0) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  private boolean isDodgePressed(boolean current) {
    if (WusongCanvas.playerHp >= 0 && !WusongCanvas.inDialog && (!WusongCanvas.gameOverFlag || this.kind == 11)) {
      int keys;
      if (((keys = current ? WusongCanvas.keysPressed : WusongCanvas.prevKeys) & 8256) != 0) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  private boolean isLightPressed(boolean current) {
    if (WusongCanvas.playerHp >= 0 && !WusongCanvas.inDialog && (!WusongCanvas.gameOverFlag || this.kind == 11)) {
      int keys;
      if (((keys = current ? WusongCanvas.keysPressed : WusongCanvas.prevKeys) & 1028) != 0) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * As in isJumpPressed, true selects prevKeys.
   */
  private boolean isHeavyPressed(boolean previous) {
    if (WusongCanvas.playerHp >= 0 && !WusongCanvas.inDialog && (!WusongCanvas.gameOverFlag || this.kind == 11)) {
      int keys;
      if (((keys = previous ? WusongCanvas.prevKeys : WusongCanvas.keysPressed) & 524288) != 0) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  // Each state asks for one key; enough hits release the grabbed fighter one way, a wrong key the other.
  private void updateKeyPrompt() {
    Fighter player = GameWorld.fighters[WusongCanvas.levelIndex];
    // A fresh prompt from 0 to 4 is drawn every tick but used only after a correct press, which
    // moves this fighter to that state and so changes the key asked for.
    int nextPrompt = Math.abs(WusongCanvas.rng.nextInt() % 5);
    switch (this.state) {
      case 0:
        if (isLightPressed(true)) {
          stateCounter++;
          // levelParams holds six values per selectedOption: entry 0 is the prompt fighter,
          // entries 1 and 3 the grabber's success states, 2 and 4 its failure states, and 5 the
          // press count. Success needs stateCounter above entry 5, so an entry of 3 needs 4
          // correct presses.
          if (stateCounter > WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 5]) {
            stateCounter = 0;
            // Entries 1 and 2 are used when the player faces the same way as the grabber, and
            // entries 3 and 4 otherwise.
            if (player.flags[0] == GameWorld.grabber.flags[0]) {
              GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 1], 1);
            } else {
              GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 3], 1);
            }
            player.flags[3] = false;
            this.flags[3] = false;
            WusongCanvas.gameOverFlag = false;
            break;
          }
          setState(nextPrompt, 1);
          return;
        }
        // The matching key was tested first, so any other key in keysPressed fails the prompt.
        if (WusongCanvas.keysPressed != 0) {
          if (player.flags[0] == GameWorld.grabber.flags[0]) {
            GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 2], 1);
          } else {
            GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 4], 1);
          }
          player.flags[3] = false;
          this.flags[3] = false;
          WusongCanvas.gameOverFlag = false;
          return;
        }
        break;
      case 1:
        if (isSpecialPressed(true)) {
          stateCounter++;
          if (stateCounter > WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 5]) {
            stateCounter = 0;
            if (player.flags[0] == GameWorld.grabber.flags[0]) {
              GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 1], 1);
            } else {
              GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 3], 1);
            }
            player.flags[3] = false;
            this.flags[3] = false;
            this.flags[3] = false;
            WusongCanvas.gameOverFlag = false;
            break;
          }
          setState(nextPrompt, 1);
          return;
        }
        if (WusongCanvas.keysPressed != 0) {
          if (player.flags[0] == GameWorld.grabber.flags[0]) {
            GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 2], 1);
          } else {
            GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 4], 1);
          }
          player.flags[3] = false;
          this.flags[3] = false;
          WusongCanvas.gameOverFlag = false;
          return;
        }
        break;
      case 2:
        if (isAttackPressed(true)) {
          stateCounter++;
          if (stateCounter > WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 5]) {
            stateCounter = 0;
            if (player.flags[0] == GameWorld.grabber.flags[0]) {
              GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 1], 1);
            } else {
              GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 3], 1);
            }
            player.flags[3] = false;
            this.flags[3] = false;
            WusongCanvas.gameOverFlag = false;
            break;
          }
          setState(nextPrompt, 1);
          return;
        }
        if (WusongCanvas.keysPressed != 0) {
          if (player.flags[0] == GameWorld.grabber.flags[0]) {
            GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 2], 1);
          } else {
            GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 4], 1);
          }
          player.flags[3] = false;
          this.flags[3] = false;
          WusongCanvas.gameOverFlag = false;
          return;
        }
        break;
      case 3:
        if (isDodgePressed(true)) {
          stateCounter++;
          if (stateCounter > WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 5]) {
            stateCounter = 0;
            if (player.flags[0] == GameWorld.grabber.flags[0]) {
              GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 1], 1);
            } else {
              GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 3], 1);
            }
            player.flags[3] = false;
            this.flags[3] = false;
            WusongCanvas.gameOverFlag = false;
            break;
          }
          setState(nextPrompt, 1);
          return;
        }
        if (WusongCanvas.keysPressed != 0) {
          if (player.flags[0] == GameWorld.grabber.flags[0]) {
            GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 2], 1);
          } else {
            GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 4], 1);
          }
          player.flags[3] = false;
          this.flags[3] = false;
          WusongCanvas.gameOverFlag = false;
          return;
        }
        break;
      case 4:
        if (isGuardPressed(true)) {
          stateCounter++;
          if (stateCounter > WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 5]) {
            stateCounter = 0;
            if (player.flags[0] == GameWorld.grabber.flags[0]) {
              GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 1], 1);
            } else {
              GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 3], 1);
            }
            player.flags[3] = false;
            this.flags[3] = false;
            WusongCanvas.gameOverFlag = false;
            break;
          }
          setState(nextPrompt, 1);
          return;
        }
        if (WusongCanvas.keysPressed != 0) {
          if (player.flags[0] == GameWorld.grabber.flags[0]) {
            GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 2], 1);
          } else {
            GameWorld.grabber.setState(WusongCanvas.levelParams[WusongCanvas.selectedOption * 6 + 4], 1);
          }
          player.flags[3] = false;
          this.flags[3] = false;
          WusongCanvas.gameOverFlag = false;
        }
        break;
      default:
        break;
    }
  }

  // Moves in sub-steps of at most one tile so that walls are not skipped.
  private boolean moveWithCollision(boolean force) {
    // Returns false without probing when not forced and not moving, which leaves the tile fields
    // from the previous move.
    if (!force && this.speedX == 0 && this.speedY == 0) {
      return false;
    }
    // steps is the number of whole tiles covered per tick plus one: speedX 10240 (40 pixels) with
    // tileW 16 gives 640 >> 8 = 2, so 3 steps of 3413.
    int steps = Math.max(Math.abs(this.speedX / WusongCanvas.tileW) >> 8, Math.abs(this.speedY / WusongCanvas.tileH) >> 8) + 1;
    int stepX = this.speedX / steps;
    int stepY = this.speedY / steps;
    // Reset so that the probes at the end refill any side the motion did not touch.
    this.leftWallTile = -1;
    this.rightWallTile = -1;
    this.ceilingTile = -1;
    this.floorTile = -1;
    // Player states 18 and 20 skip the horizontal checks and the limits; only the floor is tested
    // before moving.
    if (this.kind == 0 && (this.state == 18 || this.state == 20)) {
      collideWallY(1, false);
    } else if (this.flags[0]) {
      // Pre-checks zero the horizontal step when the fighter is already against a wall in that
      // direction; the side checked first follows flags[0], because each check may snap posX.
      if (collideWallX(-1, false) && stepX < 0) {
        stepX = 0;
      }
      if (collideWallX(1, false) && stepX > 0) {
        stepX = 0;
      }
      // Limits apply only when both are above 0, and they stop motion beyond them without pulling
      // the fighter back.
      if (this.leftLimit > 0 && this.rightLimit > 0) {
        if (this.posX > this.rightLimit && stepX > 0) {
          stepX = 0;
        }
        if (this.posX < this.leftLimit && stepX < 0) {
          stepX = 0;
        }
      }
    } else {
      if (collideWallX(1, false) && stepX > 0) {
        stepX = 0;
      }
      if (collideWallX(-1, false) && stepX < 0) {
        stepX = 0;
      }
      if (this.leftLimit > 0 && this.rightLimit > 0) {
        if (this.posX < this.leftLimit && stepX < 0) {
          stepX = 0;
        }
        if (this.posX > this.rightLimit && stepX > 0) {
          stepX = 0;
        }
      }
    }
    // Each sub-step moves and then collides in the direction of speed; a block zeroes the
    // remaining steps on that axis.
    for (int step = 0; step < steps; step++) {
      this.posX += stepX;
      if (this.speedX != 0) {
        boolean blockedX;
        if (this.speedX > 0) {
          blockedX = collideWallX(1, false);
        } else {
          blockedX = collideWallX(-1, false);
        }
        if (blockedX) {
          stepX = 0;
        }
      }
      this.posY += stepY;
      if (this.speedY != 0) {
        boolean blockedY;
        if (this.speedY > 0) {
          blockedY = collideWallY(1, false);
        } else {
          blockedY = collideWallY(-1, false);
        }
        if (blockedY) {
          stepY = 0;
        }
      }
    }
    // stepY is 0 after a vertical block, or when |speedY| is smaller than steps, as with speedY 1
    // over 2 steps; either way speedY is cleared, and stopping while moving down also clears
    // accelY.
    if (stepY == 0) {
      if (this.speedY > 0) {
        this.accelY = 0;
      }
      this.speedY = 0;
    }
    // Probing the untouched sides keeps floorTile and the other tile fields current on every move,
    // since the state machines read them.
    if (this.leftWallTile == -1) {
      collideWallX(-1, true);
    }
    if (this.rightWallTile == -1) {
      collideWallX(1, true);
    }
    if (this.ceilingTile == -1) {
      collideWallY(-1, true);
    }
    if (this.floorTile == -1) {
      collideWallY(1, true);
    }
    return true;
  }

  /**
   * Steps the animation by one tick: frameCounter counts up to animation.frameDuration for the
   * current frame and then frameIndex moves on, or it moves on at once when skipDelay is set.
   * Returns the frame now showing, or -1 when there is no frame or frameCounter is negative.
   */
  private int advanceFrame(boolean skipDelay) {
    if (this.frameId == -1) {
      return -1;
    }
    if (this.frameCounter < 0) {
      return -1;
    }
    if (!skipDelay) {
      this.frameCounter++;
      if (this.frameCounter < this.animation.frameDuration(this.state, this.frameIndex)) {
        return this.frameId;
      }
    }
    this.frameIndex++;
    // Past the last frame animDone is set; locked holds the last frame, otherwise the animation
    // loops, so with 4 frames index 4 becomes 3 or 0.
    if (this.frameIndex >= this.animation.frameCounts[this.state]) {
      if (this.locked) {
        this.frameIndex--;
      } else {
        this.frameIndex = 0;
      }
      this.animDone = true;
    }
    // The & 0xff keeps the id in 0 to 255 for the box records.
    this.frameId = this.animation.frameAt(this.state, this.frameIndex) & 0xff;
    this.frameCounter = 0;
    return this.frameId;
  }

  /**
   * Restarts the animation of newState and clears animDone and locked. State -1 sets frameId to
   * -1: update then returns false and both boxes read as all zero. Bit 1 of mode reloads motion
   * from animation.motion, four ints per state (speedX, speedY, accelX, accelY). X values are
   * negated when flags[0] is set, Y values when flags[1] is set.
   */
  final void setState(int newState, int mode) {
    this.animDone = false;
    this.state = newState;
    if (this.state == -1) {
      this.frameId = -1;
      this.frameIndex = -1;
      // Zeroes hitBox, since frameId is -1.
      computeHitBox();
      return;
    }
    this.frameIndex = 0;
    this.frameCounter = 0;
    // frameId must be set before computeHitBox, which reads the box of that frame.
    this.frameId = this.animation.frameAt(this.state, this.frameIndex);
    this.locked = false;
    computeHitBox();
    if ((mode & 1) > 0) {
      // motion holds four ints per state, so state 3 reads entries 12 to 15.
      this.speedX = this.animation.motion[this.state * 4 + 0];
      if (this.flags[0]) {
        this.speedX = -this.speedX;
      }
      this.speedY = this.animation.motion[this.state * 4 + 1];
      if (this.flags[1]) {
        this.speedY = -this.speedY;
      }
      this.accelX = this.animation.motion[this.state * 4 + 2];
      if (this.flags[0]) {
        this.accelX = -this.accelX;
      }
      this.accelY = this.animation.motion[this.state * 4 + 3];
      if (this.flags[1]) {
        this.accelY = -this.accelY;
      }
    }
  }

  /**
   * Turns the fighter by flipping flags[0], X speed, X acceleration and facingOffset, and does
   * nothing if it already faces that way. hitBox is rebuilt only for states divisible by 10; other
   * states keep the old box until their next setState.
   */
  public final void setFacing(boolean facingLeft) {
    if (this.flags[0] == facingLeft) {
      return;
    }
    this.flags[0] = facingLeft;
    this.speedX = -this.speedX;
    this.accelX = -this.accelX;
    this.facingOffset = -this.facingOffset;
    if (this.state % 10 == 0) {
      computeHitBox();
    }
  }

  /**
   * Subtracts amount from WusongCanvas.playerHp whichever fighter it is called on (the callers
   * call it on the player), then plays hurt state 13 or 14 with 3 ticks of hitCooldown. Nothing
   * happens while the cooldown or menuCounter is running. fromRight is true when the attacker has
   * the larger x; state 13 is chosen when it differs from flags[0], and 14 when they match.
   */
  private void applyDamage(int amount, boolean fromRight) {
    if (this.hitCooldown == 0 && WusongCanvas.menuCounter <= 0) {
      WusongCanvas.playerHp -= amount;
      if (fromRight) {
        if (!this.flags[0]) {
          setState(13, 1);
        } else {
          setState(14, 1);
        }
        this.hitCooldown = 3;
        return;
      }
      if (this.flags[0]) {
        setState(13, 1);
      } else {
        setState(14, 1);
      }
      this.hitCooldown = 3;
      return;
    }
  }

  /**
   * Writes the flags back into a record laid out as in load: the flag byte is the third, after
   * kind and state, with bits 1, 2, 4 and 8 for flags[0] to flags[3].
   */
  public final void writeFlags(byte[] data, int offset) {
    offset++;
    offset++;
    byte packedFlags = 0;
    if (this.flags[0]) {
      packedFlags = 1;
    }
    if (this.flags[1]) {
      packedFlags += 2;
    }
    if (this.flags[2]) {
      packedFlags += 4;
    }
    if (this.flags[3]) {
      packedFlags += 8;
    }
    data[offset] = packedFlags;
  }

  /**
   * Draws the current frame at the camera-relative pixel position, and is the only place where the
   * animation advances, while screenState is 7 and no dialog is running. A fighter culled by
   * isOnScreen, or one of kind 1, 6, 9 or 15, therefore does not advance its frames or set
   * animDone. Kind 0 and below blink by skipping odd menuCounter values.
   */
  public final void draw(int cameraX, int cameraY) {
    if (this.kind < 1 && WusongCanvas.menuCounter % 2 == 1) {
      return;
    }
    if (this.kind != 1 && this.kind != 6 && this.kind != 9 && this.kind != 15) {
      if (this.kind >= 1 && !isOnScreen(this)) {
        return;
      }
      int screenX = (this.posX >> 8) - cameraX;
      int screenY = (this.posY >> 8) - cameraY;
      this.animation.drawFrame(screenX, screenY, this.flags[0], this.flags[1], this.frameId);
      if (WusongCanvas.screenState == 7 && !WusongCanvas.inDialog && !WusongCanvas.dialogueActive) {
        advanceFrame(false);
      }
      return;
    }
  }

  /**
   * Starts the key prompt. It fails if the prompt fighter at levelParams[selectedOption * 6] is
   * already shown; otherwise it records this fighter as GameWorld.grabber, shows the prompt in a
   * random state 0 to 4, 60 pixels above this fighter, and sets gameOverFlag so that only kind 11
   * reads keys. keysPressed is cleared so that keys down this tick are not read by the prompt as a
   * wrong key.
   */
  private boolean tryGrab() {
    int option = WusongCanvas.selectedOption;
    if (GameWorld.fighters[WusongCanvas.levelParams[option * 6]].flags[3]) {
      return false;
    }
    Fighter player = GameWorld.fighters[WusongCanvas.levelIndex];
    GameWorld.grabber = this;
    GameWorld.fighters[WusongCanvas.levelParams[option * 6]].flags[3] = true;
    GameWorld.fighters[WusongCanvas.levelParams[option * 6]].setState(Math.abs(WusongCanvas.rng.nextInt() % 5), 1);
    GameWorld.fighters[WusongCanvas.levelParams[option * 6]].posX = this.posX;
    GameWorld.fighters[WusongCanvas.levelParams[option * 6]].posY = this.posY - 15360;
    GameWorld.fighters[WusongCanvas.levelParams[option * 6]].stateCounter = 0;
    WusongCanvas.gameOverFlag = true;
    player.setState(1, 1);
    WusongCanvas.keysPressed &= 0;
    return true;
  }

  /**
   * Chooses the facing from prevKeys before starting newState, so the motion that setState loads
   * gets the new sign. One key set sets flags[0] and a facingOffset of -offset, the other clears
   * flags[0] and sets +offset; with neither, the facing stays.
   */
  private void startAttack(int newState, int offset) {
    int keys;
    if (((keys = WusongCanvas.prevKeys) & 4112) != 0) {
      this.flags[0] = true;
      this.facingOffset = -offset;
    } else if ((keys & 8256) != 0) {
      this.facingOffset = offset;
      this.flags[0] = false;
    }

    this.attackCounter = 0;
    this.setState(newState, 1);
  }
}
