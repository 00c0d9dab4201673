/**
 * Runs one enemy that walks a path of turn points. restore loads its position, type, level, speed
 * and armor from a short array, picks hit points and a frame table for one of eight types, and
 * starts it in walking state 8 with direction 1. update advances the walk or death animation and
 * moves the enemy through move, which steers it whenever its box meets one of the shared game's
 * turn points. updateEffects ticks the status effects kept in effectTimers, and render queues the
 * health bar and sprite to SpriteRenderer at drawX and drawY, which update rebuilds from x and y
 * on every call. Hit points fall through takeDamage or effect ticks; render turns zero hit points
 * into the four-step death state 4, after which update pays gold and kills to EnemyWaveManager and
 * leaves the enemy in state 14.
 */
public final class PlayerSprite extends Entity
{
    /**
     * Shared by all instances: only the first constructor call stores it, move reads its
     * turnPoints, and update adds the death reward to its gold.
     */
    static EnemyWaveManager game;
    /**
     * Frame tables indexed by type, and restore fills only the slot for the enemy's own type.
     * drawLabel reads the third value of a row as the frame width, and render hands the whole row
     * to SpriteRenderer.addShortRegion. Types 0 to 3 and 7 get 9 rows and types 4 to 6 get 12,
     * which matches the largest frame index their walk sequences in update use.
     */
    short[][][] frames = new short[12][][];
    byte[][][] frameData = new byte[12][][];
    /**
     * Row of frames[type] to draw. update sets it from frameSequence at the current step, and
     * render draws nothing while it is not below the table length.
     */
    short frameIndex;
    /**
     * One slot per effect id. Column 0 holds the slot's own index while the effect runs and -1
     * when idle, column 1 counts ticks since it began, and column 2 steps through its overlay
     * frames. updateEffects reads slots 1, 2, 3, 4 and 7, and restore resets all 16.
     */
    short[][] effectTimers = new short[16][3];
    /**
     * Hit points removed on each fifth tick by effect slots 2, 4 and 7, without going through
     * takeDamage.
     */
    byte damageAmount;
    /**
     * Speed from the spawn data, kept so the freeze and slow effects can put speed back when they
     * end.
     */
    byte baseSpeed;
    byte armor;
    byte tickCounter = 0;
    /**
     * Number of update calls during which takeDamage ignores hits; takeDamage sets it to 4, and
     * update counts it down by one per call.
     */
    byte invulnerableTimer;
    /**
     * Horizontal draw offsets added to drawX, indexed by the same step as frameSequence. It is
     * null when the current walk has none and is cleared at the start of each update.
     */
    byte[] offsets;
    byte[] extraData;
    /**
     * Frame indices for the current animation, one per tick; cooldown indexes it and wraps back to
     * 0 at its length.
     */
    short[] frameSequence;



   /**
    * Only the first manager passed in is kept in the static game field, and managers given to
    * later constructors are ignored. Frame tables, stats and position are filled only by restore.
    */
   public PlayerSprite(EnemyWaveManager manager)
   {

      if(game == null) {
         game = manager;
      }

   }



    /**
     * Queues a health bar above the sprite: a 20 by 3 background and a fill whose width follows
     * the remaining hit points. Both are centred on the current frame's width and sit 10 pixels
     * above y minus height.
     */
    public void drawLabel() {
        // Centring example: a frame 27 wide gives an offset of (27 - 20) / 2 = 3 from drawX.
        SpriteRenderer.addRect((byte)1, drawX + (this.frames[this.type][this.frameIndex][2] - 20) / 2, this.y - this.height - 10, 20, 3, false, 36, 16777215, this.y);
        // Fill width is 19 * hitPoints / maxHitPoints in integer math, so 12 of 24 hit points
        // gives 9, and any share below 1/19 rounds to 0. The fill starts one pixel right of the
        // background.
        SpriteRenderer.addRect((byte)1, drawX + (this.frames[this.type][this.frameIndex][2] - 20) / 2 + 1, this.y - this.height - 10, 19 * this.hitPoints / this.maxHitPoints, 2, true, 36, 16711680, this.y);
    }

    /**
     * In state 8 the enemy walks the way its direction points.
     */
    public void restore(short[] data) {

       // Going through setAction also rewinds cooldown to step 0. Direction 1 is the case that
       // update maps to moving by +speed on y.
       setAction((byte)8);
        this.direction = 1;


        // Every effect slot is marked idle with -1 and its tick and frame counters are zeroed, so
        // a restored enemy starts with no effect running.
        for(int i = 0; i < this.effectTimers.length; ++i) {
            this.effectTimers[i][0] = -1;

            for(int j = 1; j < this.effectTimers[i].length; ++j) {
                this.effectTimers[i][j] = 0;
            }
        }

        // Data layout: [0] x, [1] y, [2] type, [3] level, [4] speed, [5] armor. Values cast to
        // byte keep only their low 8 bits, so 200 would become -56.
        this.x = data[0];
        this.y = data[1];
        this.type = (byte)data[2];
        this.level = (byte)data[3];
        this.speed = (byte)data[4];
        this.baseSpeed = (byte) this.speed;
        this.armor = (byte)data[5];
        // Sets the base hit points and the frame table for types 0 to 7, and any other type gets
        // neither. scaleByLevel below adds to this base, so the base must be assigned first.
        switch(this.type) {
            case 0:
                this.maxHitPoints = 24;
                spriteId = 0;
                this.frames[this.type] = new short[][]{{0, 0, 27, 27}, {28, 0, 25, 29}, {55, 0, 27, 27}, {0, 30, 27, 27}, {28, 30, 26, 29}, {55, 30, 27, 27}, {0, 59, 20, 29}, {20, 59, 16, 29}, {37, 60, 17, 28}};
                break;
            case 1:
                // Types 1 and 4 start at 800 and use the steeper per-level scaling in
                // scaleByLevel.
                this.maxHitPoints = 800;
                spriteId = 0;
                this.frames[this.type] = new short[][]{{0, 0, 59, 47}, {60, 0, 55, 47}, {116, 0, 59, 47}, {0, 49, 59, 47}, {59, 48, 58, 48}, {118, 49, 59, 47}, {0, 98, 34, 48}, {35, 97, 36, 49}, {72, 98, 34, 48}};
                break;
            case 2:
                this.maxHitPoints = 24;
                spriteId = 0;
                this.frames[this.type] = new short[][]{{0, 24, 18, 19}, {19, 27, 20, 16}, {40, 22, 16, 21}, {0, 46, 18, 19}, {19, 49, 20, 16}, {40, 44, 16, 21}, {0, 2, 18, 19}, {19, 4, 20, 17}, {40, 0, 16, 21}};
                break;
            case 3:
                this.maxHitPoints = 24;
                spriteId = 0;
                this.frames[this.type] = new short[][]{{0, 1, 22, 23}, {23, 0, 21, 24}, {45, 2, 22, 23}, {0, 26, 23, 23}, {24, 25, 21, 24}, {46, 26, 23, 23}, {0, 50, 20, 22}, {25, 50, 15, 23}, {46, 51, 18, 22}};
                break;
            case 4:
                this.maxHitPoints = 800;
                spriteId = 0;
                this.frames[this.type] = new short[][]{{0, 0, 29, 39}, {30, 0, 30, 39}, {61, 0, 29, 39}, {91, 0, 30, 39}, {0, 40, 29, 39}, {30, 41, 30, 38}, {61, 40, 29, 39}, {91, 41, 30, 38}, {0, 80, 29, 40}, {30, 80, 25, 40}, {56, 82, 25, 38}, {82, 80, 25, 40}};
                break;
            case 5:
                this.maxHitPoints = 24;
                spriteId = 0;
                this.frames[this.type] = new short[][]{{2, 0, 27, 32}, {30, 0, 27, 32}, {58, 0, 27, 32}, {86, 0, 27, 32}, {2, 32, 27, 32}, {30, 33, 27, 31}, {58, 32, 27, 32}, {86, 33, 27, 31}, {0, 64, 26, 32}, {26, 65, 26, 31}, {52, 64, 25, 32}, {77, 65, 26, 31}};
                break;
            case 6:
                this.maxHitPoints = 24;
                spriteId = 0;
                this.frames[this.type] = new short[][]{{0, 0, 16, 27}, {17, 0, 16, 27}, {34, 0, 16, 27}, {51, 0, 16, 27}, {0, 28, 16, 27}, {17, 28, 16, 27}, {34, 28, 16, 27}, {51, 28, 16, 27}, {0, 56, 13, 28}, {17, 56, 13, 28}, {34, 57, 13, 27}, {51, 56, 13, 28}};
                break;
            case 7:
                this.maxHitPoints = 24;
                spriteId = 0;
                this.frames[this.type] = new short[][]{{0, 0, 25, 30}, {26, 0, 25, 30}, {52, 0, 25, 30}, {0, 31, 25, 30}, {26, 32, 25, 29}, {52, 31, 25, 30}, {0, 63, 22, 30}, {23, 64, 22, 29}, {46, 62, 22, 31}};
        }

        // Order matters here. scaleByLevel adds to maxHitPoints with +=, so it needs the fresh
        // base from the switch, and hitPoints is copied only after scaling so the enemy starts at
        // full health.
        this.scaleByLevel();
        this.hitPoints = maxHitPoints;
        // The starting x and y are copied into weight and zone.
        this.weight = (short)this.x;
        this.zone = (short)this.y;
    }

    /**
     * Adds a bonus of (level - 1) times a rate to maxHitPoints, where the rate depends on the type
     * and the level. It never resets the base, so each extra call stacks another bonus on top.
     */
    public void scaleByLevel() {
        switch(this.type) {
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                // Rates for normal types are 16 below level 20, then 20, 24, 28, 34, 40 and 48 for
                // the bands starting at 20, 40, 50, 60, 70 and 80, and 56 from 90 up. For example,
                // type 0 at level 25 gets 24 + 24 * 20 = 504. Level 1 adds nothing. Level 0 or
                // below falls in the first band and lowers the total: level 0 gives 24 - 16 = 8.
                if (this.level < 20) {
                    this.maxHitPoints += (this.level - 1) * 16;
                } else if (this.level < 40 && this.level >= 20) {
                    this.maxHitPoints += (this.level - 1) * 20;
                } else if (this.level < 50 && this.level >= 40) {
                    this.maxHitPoints += (this.level - 1) * 24;
                } else if (this.level < 60 && this.level >= 50) {
                    this.maxHitPoints += (this.level - 1) * 28;
                } else if (this.level < 70 && this.level >= 60) {
                    this.maxHitPoints += (this.level - 1) * 34;
                } else if (this.level < 80 && this.level >= 70) {
                    this.maxHitPoints += (this.level - 1) * 40;
                } else if (this.level < 90 && this.level >= 80) {
                    this.maxHitPoints += (this.level - 1) * 48;
                } else {
                    this.maxHitPoints += (this.level - 1) * 56;
                }
                break;
            case 1:
            case 4:
                // For types 1 and 4 the rate is 250 times the level up to level 9 and 2500 from
                // level 10 on, so the bonus is (level - 1) * 250 * min(level, 10). For example,
                // level 3 gives 800 + 2 * 750 = 2300 and level 10 gives 800 + 9 * 2500 = 23300.
                // Level 0 or below takes the last branch.
                if (this.level == 1) {
                    this.maxHitPoints += (this.level - 1) * 250;
                } else if (this.level == 2) {
                    this.maxHitPoints += (this.level - 1) * 500;
                } else if (this.level == 3) {
                    this.maxHitPoints += (this.level - 1) * 750;
                } else if (this.level == 4) {
                    this.maxHitPoints += (this.level - 1) * 1000;
                } else if (this.level == 5) {
                    this.maxHitPoints += (this.level - 1) * 1250;
                } else if (this.level == 6) {
                    this.maxHitPoints += (this.level - 1) * 1500;
                } else if (this.level == 7) {
                    this.maxHitPoints += (this.level - 1) * 1750;
                } else if (this.level == 8) {
                    this.maxHitPoints += (this.level - 1) * 2000;
                } else if (this.level == 9) {
                    this.maxHitPoints += (this.level - 1) * 2250;
                } else {
                    this.maxHitPoints += (this.level - 1) * 2500;
                }
        }

    }

    /**
     * A new state always starts at step 0, because update uses cooldown as the step index into
     * that state's frame sequence.
     */
    public void setAction(byte action) {
        this.cooldown = 0;
        this.state = action;
    }

    /**
     * Sets the size for each type and is re-applied at the start of every update. width and height
     * feed the turn-point box in move, the health bar position and the position passed to
     * addEffect. Types outside 0 to 7 keep whatever size they had before.
     */
    public void setBounds() {
        switch(this.type) {
            case 0:
                this.width = 25;
                this.height = 25;
                break;
            case 1:
                this.width = 59;
                this.height = 42;
                break;
            case 2:
                this.width = 24;
                this.height = 20;
                break;
            case 3:
                this.width = 24;
                this.height = 20;
                break;
            case 4:
                this.width = 30;
                this.height = 39;
                break;
            case 5:
                this.width = 27;
                this.height = 32;
                break;
            case 6:
                this.width = 16;
                this.height = 27;
                break;
            case 7:
                this.width = 25;
                this.height = 30;
        }

    }

    /**
     * Ticks each active status effect once. A running slot draws its overlay and counts a tick.
     * When it ends, column 0 goes back to -1 and its tick count to 0.
     */
    public void updateEffects() {
        // Nothing ticks while the enemy is dying (4) or finished (14), or while x < 120 and y < 92
        // both hold. For example, effects pause at (100, 50) but run at (100, 95).
        if (state != 4 && (x >= 120 || y >= 92) && state != 14) {
            byte[][] regions = null;
            // Slot 2 cycles four overlay frames and deals damageAmount on ticks 5, 10 and so on up
            // to 30, six hits in all, then ends on tick 31. Each hit also passes the damage to
            // EnemyWaveManager.addEffect at drawX + width / 2, y - height.
            if(this.effectTimers[2][0] == 2) {
                regions = new byte[][]{{0, 0, 22, 34}, {23, 0, 22, 34}, {46, 0, 22, 34}, {69, 0, 22, 34}};
                SpriteRenderer.addByteRegion(40, drawX, this.y, regions[this.effectTimers[2][2]], 36, (byte)0, this.y + 1);
                this.effectTimers[2][2]++;
                // Wrapping by the region count keeps column 2 a valid index. This method does not
                // reset it when the effect ends.
                this.effectTimers[2][2] %= regions.length;
                ++this.effectTimers[2][1];
                if(this.effectTimers[2][1] > 30) {
                    this.effectTimers[2][0] = -1;
                    this.effectTimers[2][1] = 0;
                } else if(this.effectTimers[2][1] % 5 == 0) {
                    this.hitPoints -= this.damageAmount;
                    EnemyWaveManager.addEffect(drawX + this.width / 2, this.y - this.height, (byte)0, 0, 0, this.damageAmount);
                }
            }

            // Slot 1 holds speed at 0 for ticks 1 to 15 and restores baseSpeed on tick 16,
            // alternating two overlay frames meanwhile.
            if(this.effectTimers[1][0] == 1) {
                speed =0;
                regions = new byte[][]{{0, 0, 28, 21}, {0, 22, 28, 22}};
                SpriteRenderer.addByteRegion(51, drawX, this.y, regions[this.effectTimers[1][2]], 36, (byte)0, this.y - 1);
                this.effectTimers[1][2]++;
                this.effectTimers[1][2] %= regions.length;
                ++this.effectTimers[1][1];
                if(this.effectTimers[1][1] > 15) {
                    this.effectTimers[1][0] = -1;
                    this.effectTimers[1][1] = 0;
                    speed = baseSpeed;
                }
            }

            // Slot 3 sets speed to baseSpeed - 1 on each tick and restores baseSpeed after tick
            // 21. It runs after slot 1, so while both are active, speed is left at baseSpeed - 1
            // rather than 0.
            if(this.effectTimers[3][0] == 3) {
                speed = baseSpeed;
                --speed;
                regions = new byte[][]{{0, 0, 19, 15}, {20, 0, 19, 15}, {40, 0, 19, 15}, {60, 0, 19, 15}};
                SpriteRenderer.addByteRegion(41, drawX, this.y, regions[this.effectTimers[3][2]], 36, (byte)0, this.y - 1);
                this.effectTimers[3][2]++;
                this.effectTimers[3][2] %= regions.length;
                ++this.effectTimers[3][1];
                if(this.effectTimers[3][1] > 20) {
                    this.effectTimers[3][0] = -1;
                    this.effectTimers[3][1] = 0;
                    speed = baseSpeed;
                }
            }

            // Slot 4 checks its tick limit before drawing, so it ends on tick 31 without an
            // overlay. On ticks 1 to 30 it draws one of four frames and hits on every fifth tick,
            // as slot 2 does.
            if(this.effectTimers[4][0] == 4) {
                ++this.effectTimers[4][1];
                if(this.effectTimers[4][1] > 30) {
                    this.effectTimers[4][0] = -1;
                    this.effectTimers[4][1] = 0;
                } else {
                    regions = new byte[][]{{0, 1, 19, 15}, {20, 1, 19, 15}, {40, 1, 19, 15}, {60, 1, 19, 15}};
                    SpriteRenderer.addByteRegion(19, drawX, this.y, regions[this.effectTimers[4][2]], 36, (byte)0, this.y - 1);
                    this.effectTimers[4][2]++;
                    this.effectTimers[4][2] %= regions.length;
                    if(this.effectTimers[4][1] % 5 == 0) {
                        this.hitPoints -= this.damageAmount;
                        EnemyWaveManager.addEffect(drawX + this.width / 2, this.y - this.height, (byte)0, 0, 0, this.damageAmount);
                    }
                }
            }

            // Slot 7 has no overlay and only deals the fifth-tick damage for 30 ticks. Damage from
            // slots 2, 4 and 7 skips takeDamage, so it ignores invulnerableTimer, leaves the state
            // alone and may push hitPoints below 0. render turns that into the death state.
            if(this.effectTimers[7][0] == 7) {
                ++this.effectTimers[7][1];
                if(this.effectTimers[7][1] > 30) {
                    this.effectTimers[7][0] = -1;
                    this.effectTimers[7][1] = 0;
                } else if(this.effectTimers[7][1] % 5 == 0) {
                    this.hitPoints -= this.damageAmount;
                    EnemyWaveManager.addEffect(drawX + this.width / 2, this.y - this.height, (byte)0, 0, 0, this.damageAmount);
                }
            }

        }
    }

    /**
     * Moves by (dx, dy); touching a turn point takes that point's direction.
     */
    public void move(int dx, int dy) {
        // x and y change first, but the turn-point test below uses drawX and drawY. When called
        // from update, those still hold the position from before this move, so turning is decided
        // by where the enemy stood at the start of the tick.
        this.x += dx;
        this.y += dy;
        short index;
        int left;
        // Each turnPoints row holds an x, a y and a direction. Every row is tested, so when
        // several overlap, the last matching row in the array sets the direction. Types outside 0
        // to 7 move without turning.
        switch(this.type) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Normal types test a box that starts 4 pixels right of drawX, is width wide and
                // half the height tall, against an 8 by 8 square at the turn point. For example,
                // type 0 at drawX 100 tests a 25 by 12 box at (104, drawY).
                for(index = 0; index < game.turnPoints.length; ++index) {
                    left = drawX + 4;
                    int top = drawY;
                    int otherWidth = 8;
                    int otherHeight = 8;
                    int ownWidth = this.width;
                    int ownHeight = this.height / 2;
                    int otherX = game.turnPoints[index][0];
                    int otherY = game.turnPoints[index][1];
                    if(SpriteRenderer.rectsOverlap(left, top, ownWidth, ownHeight, otherX, otherY, otherWidth, otherHeight)) {
                        this.direction = game.turnPoints[index][2];
                    }
                }
                break;
            case 1:
                // Type 1 tests a box that starts 8 pixels left of drawX and is half the current
                // frame width wide, for example 29 for its 59-wide first frame.
                for(index = 0; index < game.turnPoints.length; ++index) {
                    left = drawX - 8;
                    int top = drawY;
                    int ownWidth = frames[1][frameIndex][2] / 2;
                    int ownHeight = height / 2;
                    int otherX = game.turnPoints[index][0];
                    int otherY = game.turnPoints[index][1];
                    int otherWidth = 8;
                    int otherHeight = 8;
                    if(SpriteRenderer.rectsOverlap(left, top, ownWidth, ownHeight, otherX, otherY, otherWidth, otherHeight)) {
                        this.direction = game.turnPoints[index][2];
                    }
                }
        }

    }

    /**
     * Applies a direct hit unless the enemy is dying, already at 0 or fewer hit points, or still
     * invulnerable. An accepted hit switches to state 7, subtracts the full amount and blocks
     * further hits until update has run four times.
     */
    public void takeDamage(int amount) {
        if (state == 4) return;
        if(this.hitPoints > 0 && this.invulnerableTimer == 0) {
            setAction((byte)7);
            this.hitPoints -= amount;
            this.invulnerableTimer = 4;
        }

    }

    /**
     * Advances one tick. It clears the per-step tables, refreshes the size, counts down
     * invulnerability and resets the draw position, then runs the death or walk step for the
     * current type and state. States other than 4 and 8 do nothing beyond these preparation steps.
     */
    public void update() {

        // The tables are nulled so that a walk case that sets no offsets, as for types 4 to 6
        // outside direction 0, adds no shift left over from an earlier tick.
        this.offsets = null;
        this.extraData = null;
        this.frameSequence = null;
        setBounds();
        if(this.invulnerableTimer > 0) {
            --this.invulnerableTimer;
        }
        // drawX is rebuilt from x on every tick because the walk code adds a per-step offset to
        // it; without this, the offsets would pile up across ticks.
        drawX = x;
        drawY = y;
        // Types 0, 3 and 7 share one animation, and type 2 repeats the same tables in its own
        // case.
        switch(this.type) {
            case 0:
            case 3:
            case 7:
                switch(this.state) {
                    case 4:
                        // Death runs for four ticks, with drawEffect getting steps 0 to 3. When
                        // cooldown reaches 4, the reward is paid once and the state moves to 14,
                        // which no case here handles, so the reward is not paid again.
                        this.frameSequence = new short[]{0, 0, 0, 0};
                        this.drawEffect(cooldown);
                        ++this.cooldown;
                        if(this.cooldown == this.frameSequence.length) {
                            // Normal types pay gold and kills equal to their level: a level 12
                            // enemy adds 12 to each.
                            this.game.gold += this.level;
                            EnemyWaveManager.kills += this.level;
                            setAction((byte)14);
                        }
                        break;
                    case 8:
                        // Direction 0 moves by -speed on y and 1 by +speed on y. Direction 2 moves
                        // by -speed on x with the sprite mirrored, and 3 by +speed on x.
                        // Directions 2 and 3 share the side-view frames 6 to 8, and each frame is
                        // held for two ticks. The step below indexes frameSequence, so it relies
                        // on one of these four cases having run.
                        switch(this.direction) {
                            case 0:
                                mirrored = false;
                                this.frameSequence = new short[]{3, 3, 4, 4, 5, 5, 4, 4};
                                this.offsets = new byte[]{0, 0, 2, 2, 1, 1, 2, 2};
                                this.move(0, -speed);
                                break;
                            case 1:
                                mirrored = false;
                                this.frameSequence = new short[]{0, 0, 1, 1, 2, 2, 1, 1};
                                this.offsets = new byte[]{0, 0, 1, 1, 1, 1, 1, 1};
                                this.move(0, speed);
                                break;
                            case 2:
                                mirrored = true;
                                this.frameSequence = new short[]{6, 6, 7, 7, 8, 8, 7, 7};
                                this.offsets = new byte[]{-3, -3, -1, -1, -1, -1, -1, -1};
                                this.move(-speed, 0);
                                break;
                            case 3:
                               mirrored = false;
                                this.frameSequence = new short[]{6, 6, 7, 7, 8, 8, 7, 7};
                                this.offsets = new byte[]{0, 0, 1, 1, 1, 1, 1, 1};
                                this.move(speed, 0);
                        }

                        // The offset for the current step shifts only drawX; drawY stays at y.
                        if(this.offsets != null) {
                            drawX += this.offsets[this.cooldown];
                        }

                        // cooldown indexes both frameSequence and offsets, which are both 8 long,
                        // and it wraps to 0 after the eighth step so the cycle repeats.
                        frameIndex = this.frameSequence[this.cooldown];
                        ++this.cooldown;
                        if(this.cooldown == this.frameSequence.length) {
                            this.cooldown = 0;
                        }
                }
                break;
            case 1:
                switch(state) {
                    case 4:
                        this.frameSequence = new short[]{0, 0, 0, 0};
                        this.drawEffect(this.cooldown);
                        ++this.cooldown;
                        if(this.cooldown == this.frameSequence.length) {
                            // Type 1 pays 100 gold per level but a flat 10 kills, so a level 3
                            // enemy adds 300 gold.
                            this.game.gold += this.level * 100;

                            EnemyWaveManager.kills += 10;

                            setAction((byte)14);
                        }
                        break;
                    case 8:
                        switch(this.direction) {
                            case 0:
                                mirrored = false;
                                this.frameSequence = new short[]{3, 3, 4, 4, 5, 5, 4, 4};
                                // Type 1 offsets place drawX 21 to 23 pixels left of x in every
                                // direction, alternating from step to step.
                                this.offsets = new byte[]{-23, -23, -21, -21, -23, -23, -21, -21};
                                this.move(0, -speed);
                                break;
                            case 1:
                                mirrored = false;
                                this.frameSequence = new short[]{0, 0, 1, 1, 2, 2, 1, 1};
                                this.offsets = new byte[]{-23, -23, -22, -22, -23, -23, -22, -22};
                                this.move(0, speed);
                                break;
                            case 2:
                                mirrored = true;
                                this.frameSequence = new short[]{6, 6, 7, 7, 8, 8, 7, 7};
                                this.offsets = new byte[]{-23, -23, -22, -22, -23, -23, -22, -22};
                                this.move(-speed, 0);
                                break;
                            case 3:
                                mirrored = false;
                                this.frameSequence = new short[]{6, 6, 7, 7, 8, 8, 7, 7};
                                this.offsets = new byte[]{-23, -23, -22, -22, -23, -23, -22, -22};
                                this.move(speed, 0);
                        }

                        if(this.offsets != null) {
                            drawX += this.offsets[this.cooldown];
                        }

                        frameIndex = this.frameSequence[this.cooldown];
                        ++this.cooldown;
                        if(this.cooldown == this.frameSequence.length) {
                            this.cooldown = 0;
                        }
                }
                break;
            // Same tables as types 0, 3 and 7; render draws this type with its mirror byte
            // inverted.
            case 2:
                switch(this.state) {
                    case 4:
                        this.frameSequence = new short[]{0, 0, 0, 0};
                        this.drawEffect(this.cooldown);
                        ++this.cooldown;
                        if(this.cooldown == this.frameSequence.length) {
                            this.game.gold += this.level;

                            EnemyWaveManager.kills += this.level;
                            setAction((byte)14);
                        }
                        break;
                    case 8:
                        switch(this.direction) {
                            case 0:
                                mirrored = false;
                                this.frameSequence = new short[]{3, 3, 4, 4, 5, 5, 4, 4};
                                this.offsets = new byte[]{0, 0, 2, 2, 1, 1, 2, 2};
                                this.move(0, -speed);
                                break;
                            case 1:
                                mirrored = false;
                                this.frameSequence = new short[]{0, 0, 1, 1, 2, 2, 1, 1};
                                this.offsets = new byte[]{0, 0, 1, 1, 1, 1, 1, 1};
                                this.move(0, speed);
                                break;
                            case 2:
                                mirrored = true;
                                this.frameSequence = new short[]{6, 6, 7, 7, 8, 8, 7, 7};
                                this.offsets = new byte[]{-3, -3, -1, -1, -1, -1, -1, -1};
                                this.move(-speed, 0);
                                break;
                            case 3:
                                mirrored = false;
                                this.frameSequence = new short[]{6, 6, 7, 7, 8, 8, 7, 7};
                                this.offsets = new byte[]{0, 0, 1, 1, 1, 1, 1, 1};

                                this.move(speed, 0);
                        }

                        if(this.offsets != null) {
                            drawX += this.offsets[this.cooldown];
                        }

                        frameIndex = this.frameSequence[this.cooldown];
                        ++this.cooldown;
                        if(this.cooldown == this.frameSequence.length) {
                            this.cooldown = 0;
                        }
                }
                break;
            case 4:
            case 5:
            case 6:
                switch(this.state) {
                    case 4:
                        this.frameSequence = new short[]{0, 0, 0, 0};
                        this.drawEffect(this.cooldown);
                        ++this.cooldown;
                        if(this.cooldown == this.frameSequence.length) {
                            // Types 4 to 6 pay gold equal to their level. Kills are a flat 10 for
                            // type 4 and the level for types 5 and 6.
                            this.game.gold += this.level;
                            if(this.type == 4) {
                                EnemyWaveManager.kills += 10;
                            }
                            else {
                                EnemyWaveManager.kills += this.level;
                            }
                            setAction((byte)14);
                        }
                        break;
                    case 8:
                        // These types use 12-frame tables with four frames per view, each held for
                        // two ticks. Only direction 0 sets offsets, so the other directions draw
                        // at x unchanged.
                        switch(this.direction) {
                            case 0:
                                mirrored = false;
                                this.frameSequence = new short[]{4, 4, 5, 5, 6, 6, 7, 7};
                                this.offsets = new byte[]{0, 0, 2, 2, 1, 1, 2, 2};
                                this.move(0, -speed);
                                break;
                            case 1:
                                this.frameSequence = new short[]{0, 0, 1, 1, 2, 2, 3, 3};
                                mirrored = false;
                                this.move(0, speed);
                                break;
                            case 2:
                                this.frameSequence = new short[]{8, 8, 9, 9, 10, 10, 11, 11};
                                mirrored = true;
                                this.move(-speed, 0);
                                break;
                            case 3:
                                this.frameSequence = new short[]{8, 8, 9, 9, 10, 10, 11, 11};
                                mirrored = false;
                                this.move(speed, 0);
                        }

                        if(this.offsets != null) {
                            drawX += this.offsets[this.cooldown];
                        }

                        frameIndex = this.frameSequence[this.cooldown];
                        ++this.cooldown;
                        if(this.cooldown == this.frameSequence.length) {
                            this.cooldown = 0;
                        }
                }
        }

    }

    /**
     * Queues the death-effect frame for one step from image 8, at x and y rather than drawX. Steps
     * 1 and 4 stack two regions, with the upper one 27 pixels higher. Steps 0, 5, 6 and 7 stack
     * two regions at the same point, steps 2 and 3 draw one each, and any other step draws
     * nothing.
     */
    public void drawEffect(int step) {
        switch(step) {
            case 0:
            case 5:
            case 6:
            case 7:
                SpriteRenderer.addImageRegion((byte)8, x, y, 0, 17, 26, 12, 36, (byte)0, y + 1);
                SpriteRenderer.addImageRegion((byte)8, x, y, 0, 0, 33, 16, 36, (byte)0, y - 1);
                break;
            case 1:
            case 4:
                SpriteRenderer.addImageRegion((byte)8, x, y, 34, 19, 33, 27, 36, (byte)0, y + 1);
                SpriteRenderer.addImageRegion((byte)8, x, y - 27, 34, 0, 26, 18, 36, (byte)0, y - 1);
                break;
            case 2:
                SpriteRenderer.addImageRegion((byte)8, x, y, 0, 30, 33, 34, 36, (byte)0, y + 1);
                break;
            case 3:
                SpriteRenderer.addImageRegion((byte)8, x, y, 68, 0, 28, 39, 36, (byte)0, y + 1);
                break;
        }

    }

    public void render() {
        // Zero or negative hit points, from takeDamage or effect ticks, are clamped to 0 and start
        // the death state. The check below then skips drawing on this call, and update plays the
        // death animation from step 0.
        if(this.hitPoints <= 0 && state != 4 && state != 14) {
            this.hitPoints = 0;
            setAction((byte)4);
        }
        if(frameIndex < frames[this.type].length && state != 4 && state != 14) {

            // Each stage hides enemies in certain screen areas, and returning here skips the
            // health bar as well. Since && binds tighter than ||, stage 0 skips drawing when x <
            // 64 and y < 67, or when x > 240 and y < 28.
            switch(EnemyWaveManager.stage) {
                case 0:
                    if(x < 64 && y < 67 || x > 240 && y < 28) return;
                    break;
                case 1:
                    if(x < 92 && y < 70 || x > 477 && y > 480) return;
                    break;
                case 2:
                    // Stage 2 hides enemies on both sides: x below 120 or above 455, combined with
                    // y below 92.
                    if((x < 120 || x > 455) && y < 92) return;
                    break;
                case 3:
                    if(x < 82 && y < 70 || x > 450 && y > 480) return;
                    break;
                case 4:
                    if(x > 497 && y < 70 || x < 84 && y > 480) return;
            }

            drawLabel();
            // Each type draws its own image id with the row frames[type][frameIndex] at drawX,
            // drawY, and passes y last. The byte argument is 1 when mirrored is true for every
            // type except 2, which gets 1 when mirrored is false.
            switch(type) {
                case 0:
                    SpriteRenderer.addShortRegion(16, drawX, drawY, frames[this.type][frameIndex], 36, mirrored ? (byte)1 : (byte)0, y);
                    break;
                case 1:
                    SpriteRenderer.addShortRegion(3, drawX, drawY, frames[this.type][frameIndex], 36, (byte)(mirrored ? 1 : 0), y);
                    break;
                case 2:
                    SpriteRenderer.addShortRegion(17, drawX, drawY, frames[this.type][frameIndex], 36, (byte)(mirrored ? 0 : 1), y);
                    break;
                case 3:
                    SpriteRenderer.addShortRegion(18, drawX, drawY, frames[this.type][frameIndex], 36, (byte)(mirrored ? 1 : 0), y);
                    break;
                case 4:
                    SpriteRenderer.addShortRegion(82, drawX, drawY, frames[this.type][frameIndex], 36, (byte)(mirrored ? 1 : 0), y);
                    break;
                case 5:
                    SpriteRenderer.addShortRegion(83, drawX, drawY, frames[this.type][frameIndex], 36, (byte)(mirrored ? 1 : 0), y);
                    break;
                case 6:
                    SpriteRenderer.addShortRegion(84, drawX, drawY, frames[this.type][frameIndex], 36, (byte)(mirrored ? 1 : 0), y);
                    break;
                case 7:
                    SpriteRenderer.addShortRegion(85, drawX, drawY, frames[this.type][frameIndex], 36, (byte)(mirrored ? 1 : 0), y);
                    break;
            }
        }
    }
}
