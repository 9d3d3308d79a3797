/*
 * Animated sprite instance that keeps position, health and animation state, and reads frame
 * timing, part offsets and drawing from a shared AnimationLoader. setData must come first: it
 * resolves typeId to a sprite index and calls reset. Reset places the actor at baseX/baseY, picks
 * the start animation by mode and type, and resolves the linked sprite. Each update advances tick
 * and then loops, ends or switches the animation according to state and mode. Draw paints the
 * current frame relative to the camera, and computeBoxes and getNextBoxes report part rectangles
 * in one reused four-element array.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
   /**
    * Shared animation tables; null until setData, and null again after release.
    */
   AnimationLoader data;
   protected int spriteIndex;
   protected int frameIndex;
   /**
    * Reused x, y, width, height buffer returned by computeBoxes and getNextBoxes, so each call
    * overwrites the values an earlier caller received.
    */
   protected int[] boxes;
   private int nextFrame;
   public int posX;
   public int posY;
   public short objectId;
   /**
    * Negative values make draw and update do nothing; update ends states 4 and 5 once their last
    * frame has passed.
    */
   public byte state;
   public byte flip;
   public byte dir;
   /**
    * Counts updates since the last startAnim; update divides it by ticksPerFrame to get animFrame.
    */
   public short tick;
   public short ticksPerFrame;
   public int frameCount;
   public short animFrame;
   public int rawFrame;
   public short typeId;
   public boolean ready;
   public byte mode;
   public byte facing;
   public boolean visible;
   public byte speed;
   public byte actionIndex;
   public byte health;
   public short speedX;
   public int lastFrame;
   public int baseX;
   public int baseY;
   public int pose;
   public byte startFacing;
   public byte defaultAnim;
   public int hp;
   public int maxHp;
   public byte loop;
   public short counter;
   public byte delay;
   public byte dirMode;
   public short linkedId;
   /**
    * Sprite index resolved from linkedId by setLinked, or -1 when there is no linked sprite.
    */
   public int linkedSprite;
   public short moveStep;
   public byte alt;
   public byte alt2;
   public short timer;
   public int hitCount;
   public int tick2;
   public EntityBase task;
   public int rate;
   public boolean busy;
   public int speedTicks;
   public int anim;
   public int xOffset;
   public int jump;
   public byte edge;
   public int recordIndex;
   public int[] hitsX;
   public int[] hitsY;
   public byte[] frameData;
   public byte kind;
   public byte kindCode;
   public boolean dead;
   public boolean flag;
   public byte idle;
   public boolean onScreen;
   public int prevX;
   public int prevY;
   public byte prevSpeed;
   public byte ownerType;
   public boolean primary;

   /**
    * Only typeId is stored here; sprite and frame indexes stay unresolved until setData. hp starts
    * at -1 so that reset fills it from maxHp.
    */
   public Actor(short typeId) {
      this.typeId = typeId;
      this.dead = false;
      this.kindCode = -1;
      this.kind = -1;
      this.tick = 0;
      this.animFrame = 0;
      this.ready = false;
      this.visible = true;
      this.speed = 0;
      this.lastFrame = -1;
      this.flip = 0;
      this.dir = 0;
      this.defaultAnim = 0;
      this.startFacing = -1;
      this.maxHp = -1;
      this.hp = -1;
      this.speed = 0;
      this.speedX = 0;
      this.alt = 0;
      this.alt2 = 0;
      this.timer = 0;
      this.loop = -1;
      this.counter = 0;
      this.delay = 10;
      this.linkedId = -1;
      this.linkedSprite = -1;
      this.idle = 0;
      this.moveStep = 0;
      this.flag = false;
      this.busy = false;
      this.health = 0;
      this.rate = 0;
      this.xOffset = 0;
      this.edge = 0;
      // Created here because reset reads task.action.
      this.task = new EntityBase();
      this.recordIndex = -1;
      this.boxes = new int[4];
   }

   /**
    * Drops the loader and arrays; computeBoxes, getNextBoxes or any loader call afterwards throws
    * NullPointerException.
    */
   public void release() {
      this.data = null;
      this.boxes = null;
      this.hitsX = null;
      this.hitsY = null;
      this.frameData = null;
   }

   public void setData(AnimationLoader loader) {
      this.data = loader;
      // With typeId -1 no sprite is resolved and reset does not run, so no animation has been
      // started.
      if (this.typeId != -1) {
         this.spriteIndex = loader.findTypeIndex(this.typeId);
         this.reset();
      }
   }

   /**
    * frame is a group id that is mapped to a group index of the current sprite; timing and frame
    * count come from that group, and playback restarts at frame 0.
    */
   public void startAnim(int frame) {
      this.rawFrame = frame;
      this.tick = 0;
      this.animFrame = 0;
      this.frameIndex = this.data.findGroupIndex(this.spriteIndex, this.rawFrame);
      this.ticksPerFrame = this.data.getGroupPercent(this.spriteIndex, this.frameIndex);
      this.frameCount = this.data.getGroupFrameCount(this.spriteIndex, this.frameIndex);
   }

   /**
    * Part 0 is the one getWidth and getHeight read; x and y are made absolute by adding posX and
    * posY.
    */
   public int[] computeBoxes(int part) {
      this.boxes[0] = this.posX + this.data.getPartX(this.spriteIndex, this.frameIndex, this.animFrame, part);
      this.boxes[1] = this.posY + this.data.getPartY(this.spriteIndex, this.frameIndex, this.animFrame, part);
      this.boxes[2] = this.data.getPartW(this.spriteIndex, this.frameIndex, this.animFrame, part);
      this.boxes[3] = this.data.getPartH(this.spriteIndex, this.frameIndex, this.animFrame, part);
      // If either size is zero, the point moves by half of each size; with width 0 and height 10,
      // y gains 5 and x is unchanged.
      if (this.boxes[2] == 0 || this.boxes[3] == 0) {
         this.boxes[0] += this.boxes[2] >> 1;
         this.boxes[1] += this.boxes[3] >> 1;
      }

      return this.boxes;
   }

   public int getWidth() {
      return this.data.getPartW(this.spriteIndex, this.frameIndex, this.animFrame, 0);
   }

   public int getHeight() {
      return this.data.getPartH(this.spriteIndex, this.frameIndex, this.animFrame, 0);
   }

   public int[] getNextBoxes() {
      // Without a linked sprite this uses part 1 of the actor's own frame and never returns null.
      if (this.linkedSprite == -1) {
         return this.computeBoxes(1);
      } else {
         // The linked sprite's group is looked up by the same rawFrame and shares animFrame, so
         // both play in step.
         this.nextFrame = this.data.findGroupIndex(this.linkedSprite, this.rawFrame);
         // Part 1 of the actor's frame acts as the anchor, and part 0 of the linked frame is
         // offset from it.
         this.boxes[0] = this.posX + this.data.getPartX(this.spriteIndex, this.frameIndex, this.animFrame, 1) + this.data.getPartX(this.linkedSprite, this.nextFrame, this.animFrame, 0);
         this.boxes[1] = this.posY + this.data.getPartY(this.spriteIndex, this.frameIndex, this.animFrame, 1) + this.data.getPartY(this.linkedSprite, this.nextFrame, this.animFrame, 0);
         this.boxes[2] = this.data.getPartW(this.linkedSprite, this.nextFrame, this.animFrame, 0);
         this.boxes[3] = this.data.getPartH(this.linkedSprite, this.nextFrame, this.animFrame, 0);
         // Null means the linked part has zero width or height.
         return this.boxes[2] != 0 && this.boxes[3] != 0 ? this.boxes : null;
      }
   }

   public void draw(Graphics g, int cameraX, int cameraY) {
      if (this.state >= 0) {
         // the player blinks while hurtTimer runs, hidden on its even values
         if (this.mode != 0 || GameCanvas2.playerState.hurtTimer <= 0 || GameCanvas2.playerState.hurtTimer % 2 != 0) {
            this.data.drawAction(g, this.posX - cameraX, this.posY - cameraY, this.spriteIndex, this.frameIndex, this.animFrame);
         }

         // The linked sprite is drawn only in state 4 with loop 0, placed at the part 1 anchor.
         if (this.state == 4 && this.loop == 0 && this.linkedSprite > -1) {
            this.data.drawAction(g, this.posX - cameraX + this.data.getPartX(this.spriteIndex, this.frameIndex, this.animFrame, 1), this.posY - cameraY + this.data.getPartY(this.spriteIndex, this.frameIndex, this.animFrame, 1), this.linkedSprite, this.data.findGroupIndex(this.linkedSprite, this.rawFrame), this.animFrame);
         }

      }
   }

   /**
    * rawFrame, tick and animFrame are kept, so the same animation continues on the new sprite;
    * without data only the type is stored for setData to resolve.
    */
   public void setSpriteType(short type) {
      this.typeId = type;
      if (this.data != null) {
         this.spriteIndex = this.data.findTypeIndex(type);
         this.frameIndex = this.data.findGroupIndex(this.spriteIndex, this.rawFrame);
         this.ticksPerFrame = this.data.getGroupPercent(this.spriteIndex, this.frameIndex);
         this.frameCount = this.data.getGroupFrameCount(this.spriteIndex, this.frameIndex);
      }

   }

   public void reset() {
      this.posX = this.baseX;
      this.posY = this.baseY;
      // Mode 0 keeps hp across resets once it is set.
      if (this.mode != 0 || this.hp == -1) {
         this.hp = this.maxHp;
      }

      this.xOffset = 0;
      // Must be set before frameFor, which reads facing.
      this.facing = this.startFacing;
      // Event flags are 1-based: flag 3 tests bit 2 of eventFlags. A set flag forces the default
      // animation to 0.
      if (this.task.action != -1 && (GameCanvas2.eventFlags >> this.task.action - 1 & 1) == 1) {
         this.defaultAnim = 0;
      }

      // state takes the default animation number, while pose is the frame group that frameFor
      // derives from it.
      this.state = this.defaultAnim;
      this.pose = this.frameFor(this.defaultAnim);
      // Mode 6 always starts group 14 and type 2 starts group 4; every other case starts the pose
      // group.
      if (this.mode == 0) {
         this.startAnim(this.pose);
      } else if (this.mode == 6) {
         this.startAnim(14);
      } else if (this.typeId == 2) {
         this.startAnim(4);
      } else {
         this.startAnim(this.pose);
      }

      // Re-resolves the linked sprite against the current loader.
      this.setLinked(this.linkedId);
   }

   /**
    * Animations 0 and 1 map to themselves; others give anim * 2 + facing / 2, so anim 3 with
    * facing 2 gives 7.
    */
   private int frameFor(int anim) {
      if (anim == 0) {
         return 0;
      } else {
         return anim == 1 ? 1 : (anim << 1) + (this.facing >> 1);
      }
   }

   public void setLinked(short id) {
      this.linkedId = id;
      if (this.linkedId > -1) {
         this.linkedSprite = this.data.findTypeIndex(this.linkedId);
      } else {
         this.linkedSprite = -1;
      }

   }

   public void update() {
      if (this.state >= 0) {
         ++this.tick;
         // With ticksPerFrame 3, tick 7 gives frame 2; the byte cast wraps results above 127 to
         // negative numbers.
         this.animFrame = (short)((byte)(this.tick / this.ticksPerFrame));
         // Reached once the last frame of the group has played.
         if (this.animFrame >= this.frameCount) {
            if (this.state == 4) {
               this.busy = false;
               // Mode 0 moves to state 2 and sets lives to 0, then starts group 8 when facing is 0
               // or 1, group 9 when facing is 2, or group 15 while aiming up.
               if (this.mode == 0) {
                  this.state = 2;
                  GameCanvas2.playerState.lives = 0;
                  if (!GameCanvas2.playerState.aimingUp) {
                     this.startAnim(8 + (this.facing >> 1));
                  } else {
                     this.startAnim(15);
                  }
               } else if (this.mode != 6 && this.mode != 7) {
                  this.state = this.defaultAnim;
                  this.startAnim(this.frameFor(this.defaultAnim));
               } else if (this.typeId != 74) {
                  this.tick = 0;
                  this.animFrame = 0;
               } else {
                  this.state = 0;
                  this.startAnim(0);
               }
            } else if (this.state == 5) {
               this.state = 0;
               this.startAnim(0);
            } else {
               // All other states loop from frame 0 and keep the same group.
               this.tick = 0;
               this.animFrame = 0;
            }
         }

      }
   }
}
