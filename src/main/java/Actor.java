/*
 * Represents one map entity, the player or another typed actor, built from a level record of
 * shorts. update() moves it in 8.8 fixed point, runs the behaviour for its type, rebuilds its
 * hitboxes from the current sprite frame when flagged and copies flipped into flag bit 0x1.
 * updateAndRender() draws the sprite relative to the camera, redraws covering tiles and advances
 * the animation. Most behaviour reads and writes GameCanvas statics such as player, camera
 * position and scriptVars. Several methods share the static rectangle bounds and the tile probe
 * fields, so a result held in bounds lasts only until the next call that fills it.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor
{
    /**
     * When both this and autoPlay are true, updatePlayer skips collision and input handling and
     * instead moves the player 20 pixels per tick along one axis while a direction key is pressed
     * or held.
     */
    public static boolean  debugEnabled = true;
    
    public static boolean  autoPlay = false;
    
    /**
     * Target for render(), so it must be set before any actor is drawn; drawTiles instead uses the
     * Graphics passed to it, which updateAndRender takes from GameCanvas.graphics.
     */
    public static Graphics graphics;
    
    public int             flagIndex;
    
    // position in 8.8 fixed point
    public int             subX;
    
    public int             subY;
    
    /**
     * Velocity in 1/256 pixel per tick, added to subX on each update; for example 1536 moves 6
     * pixels per tick.
     */
    public int             velX;
    
    public int             velY;
    
    /**
     * Acceleration is added to velocity once in update and then reset to zero, so it acts as a
     * one-tick impulse that must be set again each tick.
     */
    public int             accX;
    
    public int             accY;
    
    /**
     * Whole-pixel position. update re-bases subX on posX before applying velocity, so code may
     * write posX directly and the sub-pixel fraction is kept.
     */
    public int             posX;
    
    public int             posY;
    
    /**
     * Recomputed by isNearPlayer as the distance from the screen centre in screen widths plus
     * screen heights, then compared with maxDistance.
     */
    public int             distance;
    
    public int             maxDistance;
    
    public int             uid;
    
    /**
     * Selects the per-tick behaviour in update and the drawing and hitbox rules; type 99 is
     * produced by the constructor from a type-0 record whose data[3] exceeds 5.
     */
    public int             type;
    
    /**
     * Set to 101 for type 0, changed by command 0 in handleCommand, and spawnChild stores its
     * timer argument here.
     */
    public int             depth;
    
    /**
     * Bit masks as this code uses them: 0x1 mirrors flipped, 0x10 limits drawing to when
     * isNearPlayer holds, 0x20 is set or cleared by command 1, 0x40 freezes the animation frame
     * and is cleared by setAnimation, and 0x80 hides the actor and stops item, door and enemy
     * logic. The whole value is also passed to the sprite draw and rectangle calls.
     */
    public int             flags;
    
    /**
     * 0 moves up (negative velY), 1 right, 2 down and 3 left, matching directionToAngle and
     * startMoving; 3 also sets flipped.
     */
    public int             direction;
    
    /**
     * Script event run by onHit; -1 means none, and updateItem then skips its prompt. Type 3 takes
     * it from data[5].
     */
    public int             eventId;
    
    public int             animId;
    
    /**
     * Ticks spent on the current frame. A negative value stops advanceFrame and makes render,
     * computeBounds and updateHitboxes use the whole-animation or single-frame sprite calls
     * instead.
     */
    public int             frameTimer;
    
    public int             totalTicks;
    
    public int             frameIndex;
    
    /**
     * Shared rectangle {left, top, right, bottom} written by computeBounds and getPaddedBox and
     * read by drawTiles; each call overwrites the previous result.
     */
    public static int[]    bounds;
    
    /**
     * World rectangle {left, top, right, bottom}. For types 1, 2 and 4 it is fixed at
     * construction; for other types updateHitboxes rebuilds it from the sprite frame plus posX and
     * posY.
     */
    public int[]           hitbox;
    
    /**
     * Bottom quarter of hitbox, used for actor-to-actor contact; it is only allocated by
     * updateHitboxes, so it stays null for types 1, 2, 4 and 16.
     */
    public int[]           collisionBox;
    
    /**
     * Sprite rectangles fetched with argument 1 (probeRight) and -1 (probeLeft), moved to world
     * coordinates like hitbox; isNearPlayer tests probeLeft against the view rectangle.
     */
    public int[]           probeRight;
    
    public int[]           probeLeft;
    
    /**
     * Lifts the drawn bounds upward by this many pixels in computeBounds and shifts the prompt
     * drawn above the player.
     */
    public int             groundOffset;
    
    public Sprite       anim;
    
    /**
     * Record payload after type and uid; data[0] and data[1] are the spawn position and the
     * meaning of later entries depends on type.
     */
    public short[]         data;
    
    public int             cameraMode;
    
    /**
     * Set by setAnimation and cleared by updateHitboxes; update rebuilds the boxes when it is
     * still set after the type behaviour runs.
     */
    public boolean         needsUpdate;
    
    /**
     * Copied into flag bit 0x1 at the end of every update; the constructor seeds it from bit 0 of
     * data[2].
     */
    public boolean         flipped;
    
    /**
     * Tile codes sampled by resolveTileCollision at the midpoint of each box edge; code 1 blocks
     * movement. These are static, so each call overwrites them.
     */
    private static int     topTile;
    
    private static int     bottomTile;
    
    private static int     leftTile;
    
    private static int     rightTile;
    
    /**
     * Holds the actor most recently built by spawnChild; each call replaces the previous one.
     */
    public static Actor    pendingSpawn;
    
    /**
     * When true, update divides velocity and acceleration by timeScale and updateAndRender
     * advances frames only every timeScale-th tick.
     */
    public static boolean  slowMotion;
    
    /**
     * Starts at 0 until resetStatics sets it to 1; it is only used as a divisor while slowMotion
     * is true.
     */
    public static int      timeScale;
    
    /**
     * Set by triggerEvent event 23 to the counter whose slot item was just added.
     */
    public static int      selectedIndex;
    
    // animation set for each actor type, -1 for none
    public static final int[] typeSpriteIds;
    
    static
    {
        bounds = new int[4];
        slowMotion = false;
        Actor.selectedIndex = -1;
        // Indexed directly by the record's type, which the constructor reads before any remap to
        // 99.
        typeSpriteIds = new int[] { 0, -1, -1, 1, -1, 1, 4, 5, 6, 8, 7, 9, 10, 11, 12, 5 };
    }
    
    /**
     * Used by spawnChild, which fills in type, sprite, animation and position itself; data and the
     * boxes stay null until updateHitboxes runs.
     */
    public Actor() {
        this.distance = 10;
        this.maxDistance = 1;
        this.eventId = -1;
        this.animId = -1;
    }
    
    /**
     * record[0] is the type, record[1] is the uid and the rest goes into data. So data[0] and
     * data[1] are the spawn x and y, and length must be at least 4. The branches below read data up to
     * index 13, depending on the type.
     */
    public Actor(final short[] record, final int length) {
        this.distance = 10;
        this.maxDistance = 1;
        this.eventId = -1;
        this.animId = -1;
        this.type = record[0];
        this.uid = record[1];
        if (Actor.typeSpriteIds[this.type] != -1) {
            this.anim = GameCanvas.getSprite(Actor.typeSpriteIds[this.type]);
        }
        // length counts the whole record, so type and uid are left out of data.
        this.data = new short[length - 2];
        for (int i = 0; i < this.data.length; ++i) {
            this.data[i] = record[2 + i];
        }
        this.posX = this.data[0];
        this.posY = this.data[1];
        // The sub-pixel position starts with a zero fraction so the first update does not shift
        // the actor.
        this.subX = this.posX << 8;
        this.subY = this.posY << 8;
        // Types 1 and 2 skip taking flags and facing from data[2]; type 2 still takes flags unless
        // data[2] is 800.
        if (this.type != 1 && this.type != 2) {
            this.flipped = ((this.data[2] & 0x1) != 0x0);
            this.flags = this.data[2];
        }
        if (this.type == 2 && this.data[2] != 800) {
            this.flags = this.data[2];
        }
        // The remap happens before the switch below, so such an actor skips the player setup, gets
        // sprite hitboxes and is updated as an item.
        if (this.type == 0 && this.data[3] > 5) {
            this.type = 99;
        }
        switch (this.type) {
            case 0: {
                this.depth = 101;
                this.direction = 2;
                break;
            }
            case 3: {
                this.eventId = this.data[5];
                break;
            }
            case 5: {
                // On level 3 this actor starts hidden with flag 0x80 while scriptVars[34] is 0,
                // which skips both its drawing and its updateEnemy logic.
                if (GameCanvas.currentLevel == 3 && GameCanvas.scriptVars[34] == 0) {
                    this.flags |= 0x80;
                    break;
                }
                break;
            }
        }
        // Types 1, 2 and 4 have no animation; for them data[3] and data[4] are the width and
        // height of a fixed box instead.
        if (this.type != 1 && this.type != 4 && this.type != 2) {
            this.setAnimation(this.data[3]);
        }
        // The player gets no boxes here; setAnimation above left needsUpdate true, so setPosition
        // or the first update() builds them.
        if (this.type != 0) {
            if (this.type != 1 && this.type != 4 && this.type != 2) {
                this.updateHitboxes();
            }
            else {
                // These boxes are absolute world coordinates, and updateHitboxes returns them
                // untouched for these types, so they do not follow posX or posY later.
                this.hitbox = new int[4];
                this.probeRight = new int[4];
                this.probeLeft = new int[4];
                this.hitbox[0] = this.posX;
                this.hitbox[1] = this.posY;
                this.hitbox[2] = this.hitbox[0] + this.data[3];
                this.hitbox[3] = this.hitbox[1] + this.data[4];
            }
        }
        // A saved spawn point takes priority over a warp point; each needs both coordinates
        // positive and is zeroed once used, so it applies to one player construction only.
        if (this.type == 0) {
            if (GameCanvas.savedSpawnX > 0 && GameCanvas.savedSpawnY > 0) {
                this.setPosition(GameCanvas.savedSpawnX, GameCanvas.savedSpawnY);
                this.direction = GameCanvas.savedSpawnDir;
                if (this.direction == 3) {
                    this.flipped = true;
                }
                GameCanvas.savedSpawnX = 0;
                GameCanvas.savedSpawnY = 0;
                this.setAnimation(this.pickAnimFor(true));
            }
            else if (GameCanvas.warpX > 0 && GameCanvas.warpY > 0) {
                this.setPosition(GameCanvas.warpX, GameCanvas.warpY);
                GameCanvas.warpX = 0;
                GameCanvas.warpY = 0;
                this.direction = GameCanvas.warpDir;
                if (this.direction == 3) {
                    this.flipped = true;
                }
                this.setAnimation(this.pickAnimFor(true));
            }
        }
    }
    
    /**
     * After this, updateHitboxes reallocates hitbox, probes and collisionBox if called again, but
     * data is not rebuilt.
     */
    final void releaseBuffers() {
        this.hitbox = null;
        this.probeRight = null;
        this.probeLeft = null;
        this.collisionBox = null;
        this.data = null;
    }
    
    /**
     * Restores static play state; timeScale becomes 1, so slow-motion divisions are defined.
     */
    public static final void resetStatics() {
        Actor.pendingSpawn = null;
        Actor.slowMotion = false;
        Actor.timeScale = 1;
        Actor.selectedIndex = -1;
    }
    
    /**
     * The sub-pixel fraction is dropped and the boxes are rebuilt at once, so collision checks
     * after this call see the new position.
     */
    final void setPosition(final int x, final int y) {
        this.subX = x << 8;
        this.subY = y << 8;
        this.posX = x;
        this.posY = y;
        this.updateHitboxes();
    }
    
    /**
     * Any value other than 0, 1 or 2 gives 180, the same angle as direction 3.
     */
    static final int directionToAngle(final int direction) {
        if (direction == 0) {
            return 270;
        }
        if (direction == 1) {
            return 0;
        }
        if (direction == 2) {
            return 90;
        }
        return 180;
    }
    
    /**
     * This is a point distance pixels ahead in the facing direction. GameCanvas.cos and GameCanvas.sin are scaled by
     * 256, so the product is shifted down by 8.
     */
    final int worldX(final int distance) {
        // Example: direction 1 and distance 10 give cos(0) = 256, so 10 * 256 >> 8 = 10 and the
        // point is posX + 10; direction 3 gives -2560 >> 8 = -10.
        return this.posX + (distance * GameCanvas.cos(directionToAngle(this.direction)) >> 8);
    }
    
    final int worldY(final int distance) {
        return this.posY + (distance * GameCanvas.sin(directionToAngle(this.direction)) >> 8);
    }
    
    /**
     * With no sprite any non-negative id is accepted. An out-of-range id is logged and ignored,
     * leaving the current animation running.
     */
    public final void setAnimation(final int animId) {
        if (animId < 0 || (this.anim != null && animId >= this.anim.sequences.length)) {
            System.out.println(new StringBuffer().append("ERROR: Anim out of range ! at UID:").append(this.uid).append(",AType:").append(this.type).toString());
            return;
        }
        // Requesting the current animation again does not restart it, so callers may set it every
        // tick. The mask 0xFFFFFFBF clears only bit 0x40, which unfreezes frame advance.
        if (animId != this.animId) {
            this.animId = animId;
            this.frameIndex = 0;
            this.frameTimer = 0;
            this.totalTicks = 0;
            this.flags &= 0xFFFFFFBF;
            this.needsUpdate = true;
        }
    }
    
    /**
     * Redraws every tile of type 7 (index above 0) inside the shared bounds over the actor. It
     * relies on computeBounds having filled bounds first, as updateAndRender does.
     */
    protected final void drawTiles(final Graphics graphics, final boolean unused) {
        // The left and top edges are rounded down to the 16-pixel grid, and the right and bottom
        // edges are rounded up past the edge; for example bounds[2] = 37 gives 53 - 5 = 48, so the
        // column starting at 32 is included.
        for (int left = Actor.bounds[0] - Actor.bounds[0] % 16, right = Actor.bounds[2] + 16 - (Actor.bounds[2] + 16) % 16, top = Actor.bounds[1] - Actor.bounds[1] % 16, bottom = Actor.bounds[3] + 16 - (Actor.bounds[3] + 16) % 16, x = left; x < right; x += 16) {
            for (int y = top; y < bottom; y += 16) {
                final int tile = GameCanvas.tileIndexAt(x, y);
                final byte tileType = GameCanvas.getTileType(tile);
                if (tile > 0 && tileType == 7) {
                    // This loop runs exactly once, with layer = 0.
                    for (int layer = 0; layer >= 0; --layer) {
                        GameCanvas.drawSpriteCell(graphics, layer, tile, x, y);
                    }
                }
            }
        }
    }
    
    /**
     * The three drawing modes are chosen in the same order as in computeBounds and updateHitboxes,
     * so the drawn image and the boxes come from the same sprite data.
     */
    public final void render(final int cameraX, final int cameraY) {
        if (this.anim == null) {
            return;
        }
        ++DebugTrace.sampleCount;
        // Types 0 and 99 draw sprite frame 60 and types 3 and 5 draw frame 160 at the actor's
        // screen position before the animation itself, so it sits underneath.
        if (this.type == 0 || this.type == 99 || this.type == 3 || this.type == 5) {
            if (this.type == 3 || this.type == 5) {
                this.anim.drawFrame(Actor.graphics, 160, this.posX - cameraX, this.posY - cameraY, 0, 0, 0);
            }
            else {
                this.anim.drawFrame(Actor.graphics, 60, this.posX - cameraX, this.posY - cameraY, 0, 0, 0);
            }
        }
        if (this.frameTimer >= 0) {
            this.anim.drawAnimationFrame(Actor.graphics, this.animId, this.frameIndex, this.posX, this.posY, this.flags, cameraX, cameraY);
        }
        else if (this.animId >= 0) {
            this.anim.drawAnim(Actor.graphics, this.animId, this.posX, this.posY, this.flags);
        }
        else if (this.frameIndex >= 0) {
            this.anim.drawFrame(Actor.graphics, this.frameIndex, this.posX, this.posY, this.flags, cameraX, cameraY);
        }
    }
    
    /**
     * Each frame is shown for the sprite's duration in ticks. For example, with duration 3 the
     * timer reaches 1 and 2 and returns, then at 3 it resets and moves to the next frame, wrapping
     * to 0 after the last. A duration of 0 holds the frame.
     */
    public final void advanceFrame() {
        if ((this.flags & 0x40) != 0x0 || this.anim == null || this.frameTimer < 0) {
            return;
        }
        final int duration = this.anim.getFrameDuration(this.animId, this.frameIndex);
        if (duration == 0) {
            return;
        }
        ++this.frameTimer;
        ++this.totalTicks;
        if (duration > this.frameTimer) {
            return;
        }
        this.frameTimer = 0;
        ++this.frameIndex;
        if (this.frameIndex >= this.anim.getFrameCount(this.animId)) {
            this.frameIndex = 0;
        }
    }
    
    /**
     * Returns the shared bounds array in world coordinates, raised by groundOffset, or null with
     * bounds untouched when there is no sprite.
     */
    final int[] computeBounds() {
        if (this.anim != null) {
            if (this.frameTimer >= 0) {
                this.anim.getAnimFrameRect(Actor.bounds, this.animId, this.frameIndex, 0, this.flags, 0, 0);
            }
            else if (this.animId >= 0) {
                this.anim.getAnimRect(Actor.bounds, this.animId, this.flags);
            }
            else if (this.frameIndex >= 0) {
                this.anim.getFrameRect(Actor.bounds, this.frameIndex, 0, this.flags, 0, 0);
            }
            Actor.bounds[1] -= this.groundOffset;
            Actor.bounds[3] -= this.groundOffset;
            Actor.bounds[0] += this.posX;
            Actor.bounds[1] += this.posY;
            Actor.bounds[2] += this.posX;
            Actor.bounds[3] += this.posY;
            return Actor.bounds;
        }
        return null;
    }
    
    /**
     * Types 1, 2, 4 and 16 return their existing hitbox unchanged, which is the fixed box from the
     * constructor or null. For other types needsUpdate is cleared and all four arrays are
     * allocated together on first use.
     */
    public final int[] updateHitboxes() {
        if (this.type == 1 || this.type == 4 || this.type == 16 || this.type == 2) {
            return this.hitbox;
        }
        this.needsUpdate = false;
        if (this.hitbox == null) {
            this.hitbox = new int[4];
            this.probeRight = new int[4];
            this.probeLeft = new int[4];
            this.collisionBox = new int[4];
        }
        // The sprite calls write rectangles relative to the actor's origin; the additions below
        // move them to world coordinates.
        if (this.anim != null) {
            if (this.frameTimer >= 0) {
                this.anim.getAnimFrameRect(this.hitbox, this.animId, this.frameIndex, 0, this.flags, 0, 0);
            }
            else if (this.animId >= 0) {
                this.anim.getAnimRect(this.hitbox, this.animId, this.flags);
            }
            else if (this.frameIndex >= 0) {
                this.anim.getFrameRect(this.hitbox, this.frameIndex, 0, this.flags, 0, 0);
            }
            if (this.frameTimer >= 0) {
                this.anim.getAnimFrameRect(this.probeRight, this.animId, this.frameIndex, 1, this.flags, 0, 0);
            }
            else {
                this.anim.getFrameRect(this.probeRight, this.animId, 1, this.flags, 0, 0);
            }
            if (this.frameTimer >= 0) {
                this.anim.getAnimFrameRect(this.probeLeft, this.animId, this.frameIndex, -1, this.flags, 0, 0);
            }
            else {
                this.anim.getFrameRect(this.probeLeft, this.animId, -1, this.flags, 0, 0);
            }
        }
        this.hitbox[0] += this.posX;
        this.hitbox[1] += this.posY;
        this.hitbox[2] += this.posX;
        this.hitbox[3] += this.posY;
        if (this.collisionBox != null) {
            // bottom quarter of the hitbox
            this.collisionBox[0] = this.hitbox[0];
            // For example, a hitbox from top 100 to bottom 140 has height 40, 40 >> 2 = 10, so the
            // collision box runs from 130 to 140.
            this.collisionBox[1] = this.hitbox[3] - (this.hitbox[3] - this.hitbox[1] >> 2);
            this.collisionBox[2] = this.hitbox[2];
            this.collisionBox[3] = this.hitbox[3];
        }
        this.probeRight[0] += this.posX;
        this.probeRight[1] += this.posY;
        this.probeRight[2] += this.posX;
        this.probeRight[3] += this.posY;
        this.probeLeft[0] += this.posX;
        this.probeLeft[1] += this.posY;
        this.probeLeft[2] += this.posX;
        this.probeLeft[3] += this.posY;
        return this.hitbox;
    }
    
    /**
     * Scans the first mobCount pool slots, skipping null entries and this actor, and returns the
     * first type 3 or 7 actor whose collision box touches the player's collision box grown by 4
     * pixels. The test uses the player, not this actor, and the padded box is rebuilt for each
     * candidate because getPaddedBox rewrites bounds.
     */
    public final Actor findNearbyTarget() {
        for (int i = 0; i < GameCanvas.mobCount; ++i) {
            final Actor actor;
            if ((actor = GameCanvas.actorPool[i]) != null) {
                if (actor != this) {
                    if (actor.type == 3 || actor.type == 7) {
                        if (actor.overlapsRect(GameCanvas.player.getPaddedBox())) {
                            return actor;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Treats this actor's collision box as solid and pushes the other actor out of it, then
     * re-syncs that actor with setPosition. It returns true whenever the boxes overlap, even if no
     * push was needed.
     */
    private boolean collideWith(final Actor actor) {
        // tolerance is the other actor's collision height, allowed below this box's bottom edge.
        final int tolerance = actor.collisionBox[3] - actor.collisionBox[1];
        final int left = this.collisionBox[0];
        final int top = this.collisionBox[1];
        final int right = this.collisionBox[2];
        final int bottom = this.collisionBox[3];
        if (overlaps(actor.collisionBox, this.collisionBox)) {
            // Boxes that only share an edge while the other actor moves along that edge are not
            // pushed, so it can slide past a side it is touching.
            if ((this.collisionBox[0] == actor.collisionBox[2] && actor.velY != 0) || (this.collisionBox[2] == actor.collisionBox[0] && actor.velY != 0) || (this.collisionBox[1] == actor.collisionBox[3] && actor.velX != 0) || (this.collisionBox[3] == actor.collisionBox[1] && actor.velX != 0)) {
                return false;
            }
            // A horizontal push places the other actor's centre half its hitbox width beyond the
            // edge; for example left = 100 and width 16 give posX = 92.
            if (actor.posX < left && actor.posY < bottom + tolerance) {
                actor.posX = left - (actor.hitbox[2] - actor.hitbox[0]) / 2;
                actor.velX = 0;
            }
            else if (actor.posX > right && actor.posY < bottom + tolerance) {
                actor.posX = right + (actor.hitbox[2] - actor.hitbox[0]) / 2;
                actor.velX = 0;
            }
            // An actor between this box's top and this actor's posY is lifted to the top edge
            // unless its hitbox is exactly flush with a side; otherwise one inside the box and
            // overlapping it horizontally is moved down to bottom + tolerance.
            if (actor.posY > top && actor.posY < this.posY) {
                if (left != actor.hitbox[2] && right != actor.hitbox[0]) {
                    actor.posY = top;
                }
            }
            else if (actor.posY < bottom + tolerance && actor.posY > top && actor.hitbox[0] < right && actor.hitbox[2] > left) {
                actor.posY = bottom + tolerance;
            }
            actor.setPosition(actor.posX, actor.posY);
            return true;
        }
        return false;
    }
    
    /**
     * A type 7 target in animation 0 adds data[5] to script counter data[4] and switches to
     * animation 1, so it fires once while it stays there; other targets get onHit. The result is
     * false in every case.
     */
    public final boolean interact() {
        final Actor nearbyTarget;
        if ((nearbyTarget = this.findNearbyTarget()) != null) {
            if (nearbyTarget.type == 7 && nearbyTarget.animId == 0) {
                this.triggerEvent(nearbyTarget, 23, nearbyTarget.data[4], 0, nearbyTarget.data[5]);
                nearbyTarget.setAnimation(1);
            }
            else {
                nearbyTarget.onHit(this, 0, this.subX, this.subY, 0);
            }
        }
        return false;
    }
    
    /**
     * Event 21 refreshes the labels for the primary and secondary items and event 23 adds to a
     * script counter; other event numbers do nothing.
     */
    public final void triggerEvent(final Actor actor, final int event, final int counter, final int extra, final int amount) {
        if (event == 21) {
            if (GameCanvas.primaryItem >= 0) {
                GameCanvas.primaryItemResource = GameCanvas.getCommand(15);
                // Each itemTable record is 13 bytes wide. Offset 11 holds a cap, and offset 10
                // indexes the scriptVars counter that the cap limits.
                final int primaryRecord = GameCanvas.primaryItem * 13;
                final byte primaryCap = GameCanvas.itemTable[primaryRecord + 11];
                String primaryText = GameCanvas.primaryItemName;
                if (primaryCap > 0) {
                    // The & 0xFF reads the counter index as unsigned, so table bytes above 127
                    // still give indexes 128 to 255.
                    final int primaryCounter = GameCanvas.itemTable[primaryRecord + 10] & 0xFF;
                    // The counter is clamped to the cap before display; for example counter 7 with
                    // cap 5 becomes 5, the label reads "name 5 / 5" and notifyTimer is set to 30.
                    GameCanvas.scriptVars[primaryCounter] = (byte)Math.min(GameCanvas.scriptVars[primaryCounter], primaryCap);
                    primaryText = new StringBuffer().append(primaryText).append(" ").append(GameCanvas.scriptVars[primaryCounter]).append(" / ").append(primaryCap).toString();
                    if (GameCanvas.scriptVars[primaryCounter] == primaryCap) {
                        GameCanvas.notifyTimer = 30;
                    }
                }
                GameCanvas.setString(1045, primaryText);
            }
            if (GameCanvas.secondaryItem >= 0) {
                GameCanvas.secondaryItemResource = GameCanvas.getCommand(42);
                final int secondaryRecord = GameCanvas.secondaryItem * 13;
                final byte secondaryCap = GameCanvas.itemTable[secondaryRecord + 11];
                String secondaryText = GameCanvas.secondaryItemName;
                if (secondaryCap > 0) {
                    final int secondaryCounter = GameCanvas.itemTable[secondaryRecord + 10] & 0xFF;
                    GameCanvas.scriptVars[secondaryCounter] = (byte)Math.min(GameCanvas.scriptVars[secondaryCounter], secondaryCap);
                    secondaryText = new StringBuffer().append(secondaryText).append(" ").append(GameCanvas.scriptVars[secondaryCounter]).append(" / ").append(secondaryCap).toString();
                    if (GameCanvas.scriptVars[secondaryCounter] == secondaryCap) {
                        GameCanvas.notifyTimer = 30;
                    }
                }
                GameCanvas.setString(1046, secondaryText);
                return;
            }
        }
        else if (event == 23) {
            // The amount is added on any screen; the slot bookkeeping below runs only on screen 8.
            GameCanvas.scriptVars[counter] += amount;
            if (GameCanvas.screenId == 8) {
                // Counters 70 to 140 are item ids in slot tables. The row is counter minus the
                // slot's first id, so first id 70 and counter 73 give row 3. Column 3 of the row
                // is a string id for the name and column 1 is passed to addSlotItem.
                if (counter >= 70 && counter <= 140) {
                    final int slot = GameCanvas.getItemSlot(counter);
                    final int firstItem = GameCanvas.slotTables[slot][0][0];
                    GameCanvas.setString(1050, GameCanvas.getString(GameCanvas.slotTables[slot][counter - firstItem][3]));
                    GameCanvas.setCommandValue(52, 3, 1, 1120);
                    GameCanvas.setCommandValue(52, 3, 8, 0);
                    // The counter is capped at 9 after the addition above.
                    GameCanvas.scriptVars[counter] = (short)Math.min(9, GameCanvas.scriptVars[counter]);
                    final int hero;
                    // A row value of 3 adds the item under first arguments 0, 1 and 2; any other
                    // value adds it under that value only.
                    if ((hero = GameCanvas.slotTables[slot][counter - firstItem][1]) == 3) {
                        for (int i = 0; i < hero; ++i) {
                            GameCanvas.addSlotItem(i, slot, counter);
                        }
                    }
                    else {
                        GameCanvas.addSlotItem(hero, slot, counter);
                    }
                    Actor.selectedIndex = counter;
                }
                GameCanvas.startFade((byte)13, 1050);
                GameCanvas.updateLinkedEntities();
            }
        }
    }
    
    /**
     * Only types 3 and 0 respond. If running eventId with argument 1 returns true, this actor
     * becomes interactTarget; otherwise, or with no event, interactTarget is cleared.
     */
    public final void onHit(final Actor actor, final int kind, final int x, final int y, final int extra) {
        if (this.type == 3 || this.type == 0) {
            if (this.eventId >= 0) {
                if (GameCanvas.runEvent(this.eventId, 1, this)) {
                    GameCanvas.interactTarget = this;
                    return;
                }
                GameCanvas.interactTarget = null;
            }
            else {
                GameCanvas.interactTarget = null;
            }
        }
    }
    
    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping; for example a right
     * edge of 50 and a left edge of 50 overlap. A null or too-short array is printed and reported
     * as no overlap.
     */
    public static final boolean overlaps(final int[] a, final int[] b) {
        try {
            if (a[0] > b[2]) {
                return false;
            }
            if (a[2] < b[0]) {
                return false;
            }
            if (a[1] > b[3]) {
                return false;
            }
            if (a[3] < b[1]) {
                return false;
            }
            // empty rectangles never overlap
            if (a[0] == a[2] && a[1] == a[3]) {
                return false;
            }
            if (b[0] == b[2] && b[1] == b[3]) {
                return false;
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Same inclusive test as overlaps, but against this actor's collision box, with no point check
     * and no exception handling, so collisionBox must be allocated.
     */
    final boolean overlapsRect(final int[] box) {
        if (this.collisionBox[0] > box[2]) {
            return false;
        }
        if (this.collisionBox[2] < box[0]) {
            return false;
        }
        if (this.collisionBox[1] > box[3]) {
            return false;
        }
        if (this.collisionBox[3] < box[1]) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns the shared bounds holding the collision box grown 4 pixels on every side, for
     * example left 10 and right 20 become 6 and 24; the next computeBounds or getPaddedBox call
     * overwrites it.
     */
    final int[] getPaddedBox() {
        this.updateHitboxes();
        System.arraycopy(this.collisionBox, 0, Actor.bounds, 0, Actor.bounds.length);
        Actor.bounds[0] -= 4;
        Actor.bounds[2] += 4;
        Actor.bounds[1] -= 4;
        Actor.bounds[3] += 4;
        return Actor.bounds;
    }
    
    /**
     * The distance is measured from the screen centre, the camera position plus (120, 160), not
     * from the player. For example dx = 250 and dy = 100 give 2 + 0 = 2, which exceeds the default
     * maxDistance of 1, so the result is false.
     */
    public final boolean isNearPlayer() {
        int dx = this.posX - (GameCanvas.cameraX + 120);
        int dy = this.posY - (GameCanvas.cameraY + 160);
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // distance from the screen centre in screen units
        this.distance = dx / 120 + dy / 160;
        if (this.distance <= this.maxDistance) {
            this.updateHitboxes();
            // Within range, type 8 checks the player's hitbox (true when it has none) and every
            // other type checks probeLeft against GameCanvas.viewRect.
            if (this.type == 8) {
                if (this.hitbox == null) {
                    return true;
                }
                return overlaps(GameCanvas.player.hitbox, this.hitbox);
            }
            else {
                return overlaps(GameCanvas.viewRect, this.probeLeft);
            }
        }
        else {
            return false;
        }
    }
    
    /**
     * The player tests its bottom-quarter collision box and other types test the full hitbox,
     * sampling one tile at the midpoint of each edge. Only the edges in the direction of motion
     * can block, and only posX and posY change; update moves subX and subY to match on the next
     * tick.
     */
    private void resolveTileCollision() {
        this.updateHitboxes();
        int left;
        int top;
        int right;
        int bottom;
        if (this.type == 0) {
            left = this.collisionBox[0];
            top = this.collisionBox[1];
            right = this.collisionBox[2];
            bottom = this.collisionBox[3];
        }
        else {
            left = this.hitbox[0];
            top = this.hitbox[1];
            right = this.hitbox[2];
            bottom = this.hitbox[3];
        }
        // Shifting right by 4 turns pixels into 16-pixel tile indexes; for example top 100 and
        // bottom 140 give a midpoint of 120 and tile row 7.
        Actor.leftTile = GameCanvas.getCollisionTile(left >> 4, top + bottom >> 1 >> 4);
        Actor.rightTile = GameCanvas.getCollisionTile(right >> 4, top + bottom >> 1 >> 4);
        Actor.topTile = GameCanvas.getCollisionTile(left + right >> 1 >> 4, top >> 4);
        Actor.bottomTile = GameCanvas.getCollisionTile(left + right >> 1 >> 4, bottom >> 4);
        if (this.velX != 0) {
            if ((Actor.leftTile == 1 && this.velX < 0) || (Actor.rightTile == 1 && this.velX > 0)) {
                if (this.velX < 0) {
                    // Moving left into a solid tile shifts the actor right until its left edge
                    // sits at the end of the tile. For example, left = 35 shifts it by 12.
                    this.posX += 16 - left % 16 - 1;
                }
                else {
                    // Moving right pulls the actor back by how far its right edge reaches into the
                    // tile. For example, right = 37 shifts it by 5.
                    this.posX -= right % 16;
                }
                this.velX = 0;
            }
        }
        if (this.velY != 0) {
            if ((Actor.topTile == 1 && this.velY < 0) || (Actor.bottomTile == 1 && this.velY > 0)) {
                // Moving up moves the actor down to the next tile boundary, so top = 35 shifts by
                // 13 to 48; moving down pulls it back by bottom % 16, so bottom = 37 shifts by 5.
                if (this.velY < 0) {
                    this.posY += 16 - top % 16;
                }
                else {
                    this.posY -= bottom % 16;
                }
                this.velY = 0;
            }
        }
    }
    
    /**
     * Command 0 adds value to depth, command 1 clears bit 0x20 for value 1, sets it for 0 and sets
     * 0x10 for 2, and command 2 removes the actor. Other commands and values are ignored.
     */
    public final void handleCommand(final int command, final int value) {
        switch (command) {
            case 0: {
                if (value != 0) {
                    this.depth += value;
                    return;
                }
                break;
            }
            case 1: {
                if (value == 1) {
                    this.flags &= 0xFFFFFFDF;
                    return;
                }
                if (value == 0) {
                    this.flags |= 0x20;
                    return;
                }
                if (value == 2) {
                    this.flags |= 0x10;
                    return;
                }
                break;
            }
            case 2: {
                GameCanvas.removeActor(this);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * The child starts at this actor's position and facing, with uid -1 and the timer kept in
     * depth. It is only placed in pendingSpawn, not added to any actor list here.
     */
    public final void spawnChild(final int type, final int spriteId, final int animId, final int timer) {
        Actor.pendingSpawn = new Actor();
        Actor.pendingSpawn.uid = -1;
        Actor.pendingSpawn.distance = 0;
        Actor.pendingSpawn.type = type;
        Actor.pendingSpawn.anim = GameCanvas.getSprite(spriteId);
        // The sprite is assigned before setAnimation so the range check uses the child's own
        // sequences.
        Actor.pendingSpawn.setAnimation(animId);
        Actor.pendingSpawn.depth = timer;
        Actor.pendingSpawn.posX = this.posX;
        Actor.pendingSpawn.posY = this.posY;
        Actor.pendingSpawn.flipped = this.flipped;
        Actor.pendingSpawn.updateHitboxes();
    }
    
    public final void update() {
        if (Actor.slowMotion) {
            // The subtraction happens before the shift, so a direct change of posX by d pixels
            // adds d * 256 and keeps the fraction. For example subX = 2600 (10 px plus 40) with
            // posX set to 15 becomes 3880 (15 px plus 40).
            this.subX += this.posX - (this.subX >> 8) << 8;
            this.subY += this.posY - (this.subY >> 8) << 8;
            // Integer division slows motion; for example velX 1536 with timeScale 4 moves 384, 1.5
            // pixels per tick. Velocity is applied before acceleration, so an impulse shows up in
            // position one tick later.
            this.subX += this.velX / Actor.timeScale;
            this.subY += this.velY / Actor.timeScale;
            this.velX += this.accX / Actor.timeScale;
            this.velY += this.accY / Actor.timeScale;
            this.accX = 0;
            this.accY = 0;
            this.posX = this.subX >> 8;
            this.posY = this.subY >> 8;
        }
        else {
            this.subX += this.posX - (this.subX >> 8) << 8;
            this.subY += this.posY - (this.subY >> 8) << 8;
            this.subX += this.velX;
            this.subY += this.velY;
            this.velX += this.accX;
            this.velY += this.accY;
            this.accX = 0;
            this.accY = 0;
            this.posX = this.subX >> 8;
            this.posY = this.subY >> 8;
        }
        switch (this.type) {
            case 0: {
                this.updatePlayer();
                break;
            }
            case 3:
            case 99: {
                this.updateItem();
                break;
            }
            case 4: {
                this.updateDoor();
                break;
            }
            case 5: {
                this.updateEnemy();
                break;
            }
            case 7: {
                this.updateTimedSpawn();
                break;
            }
            case 2: {
                this.updateTrigger();
                break;
            }
        }
        // A type behaviour that changed animation leaves needsUpdate set, and the boxes are
        // rebuilt here before the next collision checks.
        if (this.needsUpdate) {
            this.updateHitboxes();
        }
        if (this.flipped) {
            this.flags |= 0x1;
        }
        else {
            this.flags &= 0xFFFFFFFE;
        }
    }
    
    /**
     * Returns false only when a type 5 or 15 actor is frozen because tracks are active or
     * GameCanvas is busy; it is then neither drawn nor animated.
     */
    public final boolean updateAndRender() {
        if ((this.type == 5 || this.type == 15) && (GameCanvas.hasActiveTracks() || GameCanvas.busy)) {
            return false;
        }
        // isNearPlayer is called only when flag 0x10 is set, and it also refreshes distance and
        // the hitboxes.
        if ((this.flags & 0x10) == 0x0 || this.isNearPlayer()) {
            if ((this.flags & 0x80) == 0x0) {
                this.render(GameCanvas.cameraX, GameCanvas.cameraY);
            }
        }
        this.computeBounds();
        this.drawTiles(GameCanvas.graphics, false);
        GameCanvas.runDrawCommands(this.uid);
        // In slow motion the animation advances only when stateTicks is a multiple of timeScale,
        // and it does not advance while the game is paused.
        if (Actor.slowMotion && GameCanvas.stateTicks % Actor.timeScale != 0) {
            return true;
        }
        if (!GameCanvas.paused) {
            this.advanceFrame();
        }
        return true;
    }
    
    /**
     * Directions 1 and 3 share the side animation; flipped mirrors it for direction 3. Walking ids
     * are 3, 4 and 5 and standing ids are 0, 1 and 2.
     */
    private int pickAnimFor(final boolean standing) {
        int animIndex;
        if (this.direction == 0) {
            animIndex = 3;
        }
        else if (this.direction == 1) {
            animIndex = 4;
        }
        else if (this.direction == 2) {
            animIndex = 5;
        }
        else {
            animIndex = 4;
        }
        // standing animations come three before the walking ones
        if (standing) {
            animIndex -= 3;
        }
        return animIndex;
    }
    
    private void stopMoving() {
        this.velX = 0;
        this.velY = 0;
    }
    
    /**
     * Only the velocity on the axis of motion is set, to 1536 (6 pixels per tick), and the other
     * axis is left as it is.
     */
    private void startMoving() {
        switch (this.direction) {
            case 0: {
                this.velY = -1536;
                break;
            }
            case 1: {
                this.velX = 1536;
                break;
            }
            case 2: {
                this.velY = 1536;
                break;
            }
            case 3: {
                this.velX = -1536;
                break;
            }
        }
    }
    
    private boolean startWalk() {
        this.setAnimation(this.pickAnimFor(false));
        this.startMoving();
        return true;
    }
    
    private boolean idle() {
        this.velX = 0;
        this.velY = 0;
        this.setAnimation(this.pickAnimFor(true));
        return true;
    }
    
    /**
     * A held key for the current facing starts walking. A key for another facing only turns the
     * player and falls through to idle, so walking begins on a later tick with the same key held.
     * The first mask takes the vertical branch, where mask 16388 chooses up and anything else
     * down.
     */
    private boolean handleInput() {
        if (GameCanvas.isHeld(49412)) {
            if (GameCanvas.isHeld(16388)) {
                if (this.direction == 0) {
                    return this.startWalk();
                }
                this.direction = 0;
            }
            else {
                if (this.direction == 2) {
                    return this.startWalk();
                }
                this.direction = 2;
            }
        }
        else if (GameCanvas.isHeld(4112)) {
            if (this.direction == 3) {
                return this.startWalk();
            }
            this.direction = 3;
            this.flipped = true;
        }
        else if (GameCanvas.isHeld(8256)) {
            if (this.direction == 1) {
                return this.startWalk();
            }
            this.direction = 1;
            this.flipped = false;
        }
        return this.idle();
    }
    
    /**
     * Free-move mode zeroes velocity and steps one axis per tick with left checked first, skipping
     * tile collision.
     */
    private void updatePlayer() {
        if (Actor.debugEnabled && Actor.autoPlay) {
            this.velX = 0;
            this.velY = 0;
            if (GameCanvas.isPressed(4112) || GameCanvas.isHeld(4112)) {
                this.posX -= 20;
            }
            else if (GameCanvas.isPressed(8256) || GameCanvas.isHeld(8256)) {
                this.posX += 20;
            }
            else if (GameCanvas.isPressed(16388) || GameCanvas.isHeld(16388)) {
                this.posY -= 20;
            }
            else if (GameCanvas.isPressed(33024) || GameCanvas.isHeld(33024)) {
                this.posY += 20;
            }
            return;
        }
        // Collision is resolved before input, for the motion integrated this tick, and again after
        // it, so a new velocity toward a wall is cancelled in the same tick.
        this.resolveTileCollision();
        // Input is read only in the standing and walking animations 0 to 5. Holding mask 65568
        // interacts instead of moving and leaves velocity unchanged.
        switch (this.animId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                if (GameCanvas.isHeld(65568)) {
                    this.interact();
                    break;
                }
                this.handleInput();
                break;
            }
        }
        this.resolveTileCollision();
    }
    
    /**
     * Hidden actors (flag 0x80) do nothing. Others block the player, and one with an event adds a
     * prompt draw command 56 pixels above the player while the player's padded box touches it.
     */
    private void updateItem() {
        if ((this.flags & 0x80) != 0x0) {
            return;
        }
        this.collideWith(GameCanvas.player);
        if (this.eventId == -1) {
            return;
        }
        if (this.overlapsRect(GameCanvas.player.getPaddedBox())) {
            GameCanvas.addDrawCommand(1, GameCanvas.player.uid, 6, 1, 0, GameCanvas.player.subX >> 8, (GameCanvas.player.subY - GameCanvas.player.groundOffset >> 8) - 56);
        }
    }
    
    /**
     * Bits of data[9] choose which edges of this actor's hitbox limit the camera: 0x1 and 0x2 set
     * the minimum x and y, while 0x4 and 0x8 set the maximum as the right edge minus 240 and the
     * bottom minus 320. For example a right edge of 1000 gives maxCameraX 760. The camera is then
     * clamped at once.
     */
    public final void applyCameraBounds() {
        if (this.hitbox == null) {
            this.updateHitboxes();
        }
        final short mask = this.data[9];
        final int[] hitbox = this.hitbox;
        if ((mask & 0x1) != 0x0) {
            GameCanvas.minCameraX = hitbox[0];
        }
        if ((mask & 0x4) != 0x0) {
            GameCanvas.maxCameraX = hitbox[2] - 240;
        }
        if ((mask & 0x2) != 0x0) {
            GameCanvas.minCameraY = hitbox[1];
        }
        if ((mask & 0x8) != 0x0) {
            GameCanvas.maxCameraY = hitbox[3] - 320;
        }
        GameCanvas.cameraX = GameCanvas.clampValue(GameCanvas.cameraX, GameCanvas.minCameraX, GameCanvas.maxCameraX);
        GameCanvas.cameraY = GameCanvas.clampValue(GameCanvas.cameraY, GameCanvas.minCameraY, GameCanvas.maxCameraY);
    }
    
    /**
     * Fires once on contact with the player's collision box. If the actor with id data[6] exists,
     * the track named by data[5] starts and that actor is removed; otherwise a type 1 actor with
     * id data[5] applies its camera bounds. The door removes itself in both cases.
     */
    private void updateDoor() {
        if ((this.flags & 0x80) != 0x0) {
            return;
        }
        if (overlaps(GameCanvas.player.collisionBox, this.hitbox)) {
            if (GameCanvas.findActor(this.data[6]) != null) {
                GameCanvas.startTrack(GameCanvas.indexOfTrack(this.data[5]));
                GameCanvas.removeActor(GameCanvas.findActor(this.data[6]));
            }
            else {
                final Actor target;
                if ((target = GameCanvas.findActor(this.data[5])) != null && target.type == 1) {
                    target.applyCameraBounds();
                }
            }
            GameCanvas.removeActor(this);
        }
    }
    
    private void updateEnemy() {
        if ((this.flags & 0x80) != 0x0) {
            return;
        }
        final int dx = GameCanvas.player.posX - this.posX;
        final int dy = GameCanvas.player.posY - this.posY;
        // Within an approximate distance of 64 the enemy moves a quarter of the offset per tick;
        // for example dx = 40 gives 10 << 8, 10 pixels per tick. Integer division makes offsets
        // under 4 give no motion.
        if (GameCanvas.approxMagnitude(Math.abs(dx), Math.abs(dy)) < 64) {
            this.velX = dx / 4 << 8;
            this.velY = dy / 4 << 8;
        }
        else {
            this.velX = 0;
            this.velY = 0;
        }
        // Contact stores the level range from data[6] and data[7] in Unit, switches to screen 31
        // and removes the enemy, so it triggers once.
        if (overlaps(GameCanvas.player.collisionBox, this.hitbox)) {
            Unit.minEnemyLevel = this.data[6];
            Unit.maxEnemyLevel = this.data[7];
            GameCanvas.setScreen(31);
            GameCanvas.removeActor(this);
        }
    }
    
    private void updateTimedSpawn() {
        // collideWith runs on every tick because it is evaluated first. The prompt is added only
        // in animation 0 and once every N ticks, where N is the frame count of animation 0 of
        // levelSprites[6].
        if (this.collideWith(GameCanvas.player) && this.animId == 0 && GameCanvas.stateTicks % GameCanvas.levelSprites[6].getFrameCount(0) == 0) {
            GameCanvas.addDrawCommand(1, GameCanvas.player.uid, 6, 0, 0, GameCanvas.player.subX >> 8, (GameCanvas.player.subY - GameCanvas.player.groundOffset >> 8) - 56);
        }
    }
    
    /**
     * Fires while the player's collision box overlaps this box and there is a target id or a
     * positive destination. data[7] is the fade flag, data[11] the facing, data[12] the
     * destination level and data[13] the music.
     */
    private void updateTrigger() {
        final Actor player = GameCanvas.player;
        this.updateHitboxes();
        final boolean overlaps = overlaps(player.collisionBox, this.hitbox);
        final short targetId = this.data[5];
        int destX = this.data[9];
        int destY = this.data[10];
        if ((targetId > 0 || (destX > 0 && destY > 0)) && overlaps) {
            final short fadeFlag = this.data[7];
            final short destLevel = this.data[12];
            final short music = this.data[13];
            // A map change is refused with popup 14 while the secondary item's table byte 12 has
            // bit 0x4 set.
            if (destLevel > -2 && GameCanvas.secondaryItem >= 0 && (GameCanvas.itemTable[GameCanvas.secondaryItem * 13 + 12] & 0x4) != 0x0) {
                GameCanvas.showPopup(14);
                return;
            }
            // With a nonzero fade flag the first overlap only starts fade 4 tagged with this uid;
            // the move itself happens on a tick when fadeMode is 5.
            if (GameCanvas.fadeMode == 5 || fadeFlag == 0) {
                final short destDir = this.data[11];
                // A destination level of -2 or lower moves the player within the current map. -1
                // keeps the current level but still goes through the warp below.
                if (destLevel > -2) {
                    // switch to another map
                    final int previousMap = GameCanvas.currentLevel;
                    if (destLevel != -1) {
                        GameCanvas.currentLevel = destLevel;
                    }
                    GameCanvas.warpX = destX;
                    GameCanvas.warpY = destY;
                    GameCanvas.warpDir = destDir;
                    GameCanvas.pendingMusic = music;
                    // Script variables on some levels override the music, palette or loading text.
                    // Entering level 2 from level 0 while scriptVars[0] is not 2 goes to level 6
                    // at (84, 1024), facing right, instead.
                    if (GameCanvas.currentLevel == 2) {
                        if (GameCanvas.scriptVars[0] == 2) {
                            GameCanvas.pendingMusic = 0;
                            GameCanvas.loadingTextId = 1225;
                        }
                        else if (previousMap == 0) {
                            GameCanvas.tilePalette = 1;
                            GameCanvas.currentLevel = 6;
                            GameCanvas.warpX = 84;
                            GameCanvas.warpY = 1024;
                            GameCanvas.warpDir = 1;
                        }
                    }
                    else if (GameCanvas.currentLevel == 5) {
                        if (GameCanvas.scriptVars[1] == 1) {
                            GameCanvas.pendingMusic = 1;
                        }
                        else if (GameCanvas.scriptVars[35] == 1) {
                            GameCanvas.pendingMusic = 4;
                        }
                        else if (GameCanvas.scriptVars[34] == 2) {
                            GameCanvas.pendingMusic = 2;
                        }
                    }
                    else if (GameCanvas.currentLevel == 3) {
                        if (GameCanvas.scriptVars[33] == 2) {
                            GameCanvas.tilePalette = 1;
                        }
                    }
                    else if (GameCanvas.currentLevel == 7 && GameCanvas.scriptVars[35] == 1) {
                        GameCanvas.loadingTextId = 1228;
                        GameCanvas.pendingMusic = 0;
                    }
                    // Screen 32 takes over from here; the next type-0 Actor constructor reads
                    // warpX, warpY and warpDir and clears them.
                    GameCanvas.screenId = 32;
                    return;
                }
                // move the player within the current map
                if (destDir >= 0) {
                    player.direction = destDir;
                }
                final Actor target;
                // The landing point is the middle of the target's edge matching the player's
                // facing; for example facing down onto a hitbox spanning x 100 to 140 and y 200 to
                // 260 gives (120, 260).
                if ((target = GameCanvas.findActor(targetId)) != null) {
                    final int[] hitbox = target.updateHitboxes();
                    int landX;
                    int landY;
                    if (player.direction == 3 || player.direction == 1) {
                        landX = hitbox[(player.direction == 3) ? 0 : 2];
                        landY = hitbox[1] + (hitbox[3] - hitbox[1]) / 2;
                        if (player.direction == 1) {
                            player.flipped = false;
                        }
                        else {
                            player.flipped = true;
                        }
                    }
                    else {
                        landX = hitbox[0] + (hitbox[2] - hitbox[0]) / 2;
                        landY = hitbox[(player.direction == 0) ? 1 : 3];
                    }
                    destX = landX;
                    destY = landY;
                }
                player.posX = destX;
                player.posY = destY;
                player.stopMoving();
                // worldX(10) and worldY(16) step the player forward from the landing point along
                // its facing before the standing animation is set.
                player.setPosition(player.worldX(10), player.worldY(16));
                player.setAnimation(player.pickAnimFor(true));
                if (GameCanvas.getRegionAt(GameCanvas.player.subX, GameCanvas.player.subY) == 30) {
                    GameCanvas.swapLayers();
                }
                final short region = this.data[6];
                final short targetRegion = (target != null) ? target.data[6] : 0;
                // When the target's region id is positive and differs from this trigger's, the
                // actor with that id applies its camera bounds.
                if (region != targetRegion && targetRegion > 0) {
                    final Actor cameraActor = GameCanvas.findActor(targetRegion);
                    cameraActor.applyCameraBounds();
                }
                // Without a fade the move ends here; after a fade the camera is recentred and a
                // full redraw is requested.
                if (fadeFlag == 0) {
                    return;
                }
                GameCanvas.updateMapCamera(2);
                GameCanvas.fullRedraw = true;
            }
            else if (fadeFlag != 0) {
                GameCanvas.startFade((byte)4, this.uid);
            }
        }
    }
}
