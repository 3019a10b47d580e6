/*
 * An animated battle unit that walks, attacks, plays a one-shot blood splash and can be driven
 * along a scripted path towards a target point. update runs once per game frame: it advances the
 * animation only on the unit's due ticks, lets a pushed skill animation override the normal pose
 * for a set number of loops, plays the blood splash, and steps any scripted move one stride closer
 * to its target. Walking goes through performAction and startAction, which turn a direction into a
 * stepSize offset, set the facing, and on collision fall back to slideMove and then a sideways
 * lane search. checkCollision tests the strip a move would sweep against other visible units, the
 * world, tile obstacles and the map bounds. stepSize is captured when a scripted move starts and
 * restored on arrival, and queuedAction is consumed by the next step.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Subclasses supply the pose codes through setPhase, getSkillAction and getSkillPhase, and decide
 * blocking and damage through canHit and takeHit.
 */
public abstract class Fighter extends Component {
   /**
    * Compared against the TEAM_* codes; only player and enemy units get a blood effect, so every
    * blood use is gated by isCombatant.
    */
   public byte team;
   public static byte TEAM_PLAYER;
   public static byte TEAM_ENEMY;
   public static byte TEAM_SUMMON;
   /**
    * Current pose code read by update and isIdleState; codes 4, 5 and 2 play once and then fall
    * back to another pose.
    */
   public byte action;
   public byte stepSize;
   private boolean showBlood;
   private short[] hitBox;
   public short hitRange;
   public Component partner;
   /**
    * Frame-counter residue on which this unit's animation advances; set by setLastAction.
    */
   private byte phase;
   private byte lastAction;
   private Animator bloodEffect;
   /**
    * Pose for the next startAction only; -1 means none, and the walk pose 1 is used instead.
    */
   private byte queuedAction;
   private boolean moving;
   private byte moveMode;
   private short targetX;
   private short targetY;
   private byte moveEndAction;
   private byte moveType;
   private boolean stopOnArrive;
   /**
    * stepSize as it was when the scripted move started; written back on arrival.
    */
   private byte savedStep;
   public boolean skillActive;
   private byte skillAction;
   private byte afterAction;
   private short nextIndex;
   /**
    * Remaining full passes of the pushed skill animation; the skill ends when it reaches 0.
    */
   private int skillFrames;
   private byte savedFacing;
   private byte savedAction;
   private boolean resetOnEnd;

   public Fighter() {
      // Starts empty so the first step uses the walk pose.
      this.queuedAction = -1;
   }

   /**
    * kind 1 marks the component as a Fighter, which checkCollision and applyHit rely on when they
    * cast. Position is set only when an animator exists, because setPosition writes through to it.
    */
   public final void init(byte team, Animator anim, int step, int x, int y, int action, int facing) {
      this.kind = 1;
      this.team = team;
      if (this.isCombatant()) {
         this.bloodEffect = GraphicsUtil.loadAnimation(null, "/battle/bulletBlood.av", 1, true);
      }

      this.animator = anim;
      if (anim != null) {
         // The step argument becomes the per-move step in pixels.
         this.stepSize = (byte)step;
         this.state = (byte)facing;
         this.setPhase((byte)action);
         // The animator bounds are kept as the hit box, and their third value becomes the unit
         // width.
         this.hitBox = anim.getBounds();
         this.width = this.hitBox[2];
         this.setPosition(x, y);
      } else {
         System.out.println("Nh\u00e2n v\u1eadt anime gia n\u0103m th\u1ea5t b\u1ea1i!");
      }
   }

   private boolean isCombatant() {
      return this.team == TEAM_PLAYER || this.team == TEAM_ENEMY;
   }

   /**
    * Feet line from the default rects, lifted by 5 pixels; with posY 100 and a second rect value
    * of 40 the result is 135.
    */
   public final short getBottomY() {
      short[] defaultRects = this.animator.getDefaultRects();
      return (short)(this.posY + defaultRects[1] - 5);
   }

   /**
    * Category-1 box pushed one stride ahead of the facing: y grows for 0 and shrinks for 1, while
    * x moves by twice the step for 2 (left) and 3 (right). With stepSize 4 and facing 2, x drops
    * by 8.
    */
   public final short[] getAttackBox() {
      short[] box = this.getRects(1);
      if (this.state == 0) {
         box[1] += this.stepSize;
      } else if (this.state == 1) {
         box[1] -= this.stepSize;
      } else if (this.state == 2) {
         box[0] -= this.stepSize << 1;
      } else if (this.state == 3) {
         box[0] += this.stepSize << 1;
      }

      return box;
   }

   /**
    * Grows the body box by 15 pixels on every side, so 10,10,20,20 becomes -5,-5,50,50.
    */
   public final short[] getSelectBox() {
      short[] box = this.getRects(1);
      box[0] -= 15;
      box[1] -= 15;
      box[2] += 30;
      box[3] += 30;
      return box;
   }

   /**
    * Chooses the larger of the frame rect and the category-1 rect, with ties going to the frame
    * rect. The frame rect is shifted by the position, while the body rect is used as returned. If
    * only one exists it is used, and if neither exists a zero-size box at the position is
    * returned. For example, a 10x10 frame against an 8x20 body gives 100 < 160, so the body box
    * wins.
    */
   public final short[] getAreaBox() {
      short[] frameRects = this.animator.getFrameRects();
      short[] bodyRects = this.getRects(1);
      short[] area = new short[4];
      area[0] = this.posX;
      area[1] = this.posY;
      area[2] = 0;
      area[3] = 0;
      if (frameRects != null || bodyRects != null) {
         if (bodyRects == null || frameRects != null) {
            if (bodyRects == null) {
               area = frameRects;
               frameRects[0] += this.posX;
               frameRects[1] += this.posY;
            } else if (frameRects[2] * frameRects[3] < bodyRects[2] * bodyRects[3]) {
               area = bodyRects;
            } else {
               area = frameRects;
               frameRects[0] += this.posX;
               frameRects[1] += this.posY;
            }
         } else {
            area = bodyRects;
         }

         return area;
      } else {
         System.out.println("Thao t\u00e1c \u0111\u1ed1i t\u01b0\u1ee3ng thao t\u00e1c khu v\u1ef1c vi kh\u00f4ng");
         return area;
      }
   }

   public final void setPosition(int x, int y) {
      this.posX = (short)x;
      this.posY = (short)y;
      // Animator and unit coordinates must stay equal; moveActor keeps them in step the same way.
      this.animator.setPosition(x, y);
   }

   public final boolean isReadyToAct() {
      return GameScreen.isReadyToPlay() && GameScreen.isIdle() && this.isIdleState();
   }

   public final boolean isIdleState() {
      // Poses 0, 1, 3, 6, 7, 8 and 9 count as free; 2, 4, 5, 10 and any other code count as busy.
      return this.action == 1 || this.action == 0 || this.action == 3 || this.action == 7 || this.action == 9 || this.action == 6 || this.action == 8;
   }

   public final void update() {
      if (this.animator != null) {
         // Only the animation waits for a due tick; the blood splash and scripted movement below
         // run every frame.
         if (this.isPhaseDue()) {
            if (this.skillActive) {
               // The skill animation loops, and each time it sits on its last frame one pass is
               // counted off.
               if (this.skillFrames > 0) {
                  this.animator.nextFrame(true);
                  if (this.animator.getFrameIndex() >= this.animator.getCurrentFrameCount() - 1) {
                     --this.skillFrames;
                  }
               } else if (this.skillFrames == 0) {
                  this.setDirection(this.savedFacing);
                  this.setPhase(this.savedAction);
                  this.skillActive = false;
                  this.nextAction(this.nextIndex);
                  if (this.resetOnEnd) {
                     GameCanvas.instance.gameScreen.hud.actionEnded(2);
                     this.resetOnEnd = false;
                  }
               }
            } else {
               boolean endAttack = false;
               // A player attack with weapon type 1 checks frames 5 and 11. With autoRepeat the
               // sound plays again and the attack goes on; otherwise the attack is cut short
               // there.
               if (this.team == TEAM_PLAYER && this.action == 4 && SaveManager.profile.weapon.weaponType == 1 && (this.animator.getFrameIndex() == 5 || this.animator.getFrameIndex() == 11)) {
                  if (((Player)SaveManager.profile.weapon).autoRepeat) {
                     GameCanvas.playSfx(SaveManager.profile.weapon.attackSound);
                  } else {
                     endAttack = true;
                  }
               }

               // One-shot poses advance without looping until their last frame: attack 4 then
               // settles into 3, and 5 or 2 into 0.
               if (this.action == 4 || this.action == 5 || this.action == 2) {
                  if (this.animator.getFrameIndex() < this.animator.getCurrentFrameCount() - 1 && !endAttack) {
                     this.animator.nextFrame(false);
                  } else if (this.action == 4) {
                     this.setPhase((byte)3);
                  } else if (this.action == 5 || this.action == 2) {
                     this.setPhase((byte)0);
                  }
               } else if (this.action == 6 || this.action == 8) {
                  // these poses keep their current frame
               } else if (this.action == 10) {
                  // Pose 10 advances with the non-looping flag and no fallback pose.
                  this.animator.nextFrame(false);
               } else {
                  this.animator.nextFrame(true);
               }
            }
         }

         if (this.isCombatant() && this.showBlood) {
            // The splash plays through once and is then hidden and rewound for the next hit.
            if (this.bloodEffect.getFrameIndex() >= this.bloodEffect.getCurrentFrameCount() - 1) {
               this.showBlood = false;
               this.bloodEffect.setFrameIndex(0);
            } else {
               this.bloodEffect.nextFrame(false);
            }
         }

         if (this.moving) {
            // Arrival needs exact equality, which the unchecked short final step below makes
            // possible. On arrival the unit turns to moveEndAction when it is not negative,
            // updates the registry for move type 1, optionally stops in pose 0, restores stepSize
            // and tells the HUD.
            if (this.posX == this.targetX && this.posY == this.targetY) {
               this.moving = false;
               if (this.moveEndAction >= 0) {
                  this.setDirection(this.moveEndAction);
               }

               if (this.moveType == 1) {
                  this.updateRegistry((byte)1);
               }

               if (this.stopOnArrive) {
                  this.setPhase((byte)0);
               }

               this.stepSize = this.savedStep;
               GameCanvas.instance.gameScreen.hud.actionEnded(2);
            } else if (this.posX != this.targetX && (this.posY == this.targetY || this.moveMode == 4)) {
               // A full stride away or more, the unit walks through performAction; a smaller gap
               // is closed directly. With posX 18, target 20 and step 4, the gap -2 is moved in
               // one go.
               if (this.posX - this.targetX <= -this.stepSize) {
                  this.performAction((byte)3);
               } else if (this.posX - this.targetX >= this.stepSize) {
                  this.setPhase((byte)1);
                  this.performAction((byte)2);
               } else {
                  moveActor(this, this.targetX - this.posX, 0, false);
               }
            } else if (this.posY != this.targetY) {
               if (this.posY - this.targetY <= -this.stepSize) {
                  this.setPhase((byte)1);
                  this.performAction((byte)0);
               } else if (this.posY - this.targetY >= this.stepSize) {
                  this.setPhase((byte)1);
                  this.performAction((byte)1);
               } else {
                  moveActor(this, 0, this.targetY - this.posY, false);
               }
            }
         }
      }

   }

   public final void paintUnit(Graphics g) {
      if (this.animator != null) {
         // The blood splash is painted after the body so it shows on top.
         this.animator.paint(g);
      }

      if (this.isCombatant() && this.showBlood) {
         this.bloodEffect.paint(g);
      }

   }

   public final void drawHitboxes(Graphics g) {
      if (this.animator != null) {
         this.animator.drawHitboxes(g);
      }

   }

   public final void setDirection(int facing) {
      // The current pose is passed back through setPhase after the facing changes.
      this.state = (byte)facing;
      this.setPhase(this.action);
   }

   public final void setQueuedAction(byte code) {
      this.queuedAction = code;
   }

   public final void performAction(byte dir) {
      // The direction code is turned into an angle and stepped through startAction.
      int angle = GraphicsUtil.angleForCode(dir);
      this.startAction(angle);
   }

   /**
    * Steps stepSize pixels along the angle after a fixed-point to int conversion, sets the facing
    * from the angle and uses the queued pose once, or else the walk pose 1.
    */
   public final void startAction(int angle) {
      long[] offsets = GraphicsUtil.polarOffset(angle, this.stepSize);
      int dx = FixedMath.fixedToInt(offsets[0]);
      int dy = FixedMath.fixedToInt(offsets[1]);
      this.state = GraphicsUtil.codeForAngle(angle, true);
      if (this.queuedAction >= 0) {
         this.setPhase(this.queuedAction);
         this.queuedAction = -1;
      } else {
         this.setPhase((byte)1);
      }

      if (this.animator != null) {
         // During a scripted move the step skips collision entirely, so the path ignores units and
         // walls.
         if (this.moving) {
            moveActor(this, dx, dy, false);
         } else {
            short[] box = this.getRects(1);
            // When blocked, slideMove first tries shortened steps. Players (while no treasure box
            // is active) and enemies then search for a free lane; summons only slide.
            if (checkCollision(this, box, dx, dy)) {
               slideMove(this, dx, dy);
               boolean canSidestep = false;
               if (this.team == TEAM_PLAYER) {
                  if (!TreasureBox.isActive()) {
                     canSidestep = true;
                  }
               } else if (this.team == TEAM_ENEMY) {
                  canSidestep = true;
               }

               if (canSidestep) {
                  // look for a free lane beside the blocked path and step towards it
                  for (byte shift = 0; shift < 15; ++shift) {
                     if (this.state != 1 && this.state != 0) {
                        if (this.state == 2 || this.state == 3) {
                           if (!checkCollision(this, new short[]{box[0], (short)(box[1] - shift), box[2], box[3]}, this.state == 2 ? -this.stepSize : (int)this.stepSize, 0)) {
                              moveActor(this, 0, shift < this.stepSize ? -shift : -this.stepSize, true);
                              return;
                           }

                           if (!checkCollision(this, new short[]{box[0], (short)(box[1] + shift), box[2], box[3]}, this.state == 2 ? -this.stepSize : (int)this.stepSize, 0)) {
                              moveActor(this, 0, shift < this.stepSize ? (int)shift : (int)this.stepSize, true);
                              return;
                           }
                        }
                     } else {
                        if (!checkCollision(this, new short[]{(short)(box[0] - shift), box[1], box[2], box[3]}, 0, this.state == 1 ? -this.stepSize : (int)this.stepSize)) {
                           moveActor(this, shift < this.stepSize ? -shift : -this.stepSize, 0, true);
                           return;
                        }

                        if (!checkCollision(this, new short[]{(short)(box[0] + shift), box[1], box[2], box[3]}, 0, this.state == 1 ? -this.stepSize : (int)this.stepSize)) {
                           moveActor(this, shift < this.stepSize ? (int)shift : (int)this.stepSize, 0, true);
                           return;
                        }
                     }
                  }
               }
               return;
            }

            // A clear path gets the normal checked move.
            moveActor(this, dx, dy, true);
         }
      }
   }

   /**
    * Categories 1 and 2 read frame 0 of the current animation, while 3 and 4 read the current
    * frame. Here 1 is used for collision, 2 for the area that can be hit and 3 for the attack
    * area. Any other category gives null.
    */
   public final short[] getRects(int category) {
      if (category == 1) {
         return this.getFrameBox(this.animator.getAnimIndex(), 0, category);
      } else if (category == 2) {
         return this.getFrameBox(this.animator.getAnimIndex(), 0, category);
      } else if (category == 3) {
         return this.getFrameBox(this.animator.getAnimIndex(), this.animator.getFrameIndex(), category);
      } else {
         return category == 4 ? this.getFrameBox(this.animator.getAnimIndex(), this.animator.getFrameIndex(), category) : null;
      }
   }

   public final short[] getFrameBox(int animIndex, int frameIndex, int category) {
      // Null when no animator is set, which applyHit and checkCollision treat as nothing to test.
      return this.animator != null ? this.animator.getRectsAt(animIndex, frameIndex, category) : null;
   }

   public final short[] getBounds() {
      return this.hitBox;
   }

   public final boolean isPhaseDue() {
      // Pose 1 advances on every frame (count 1, so the phase must be 0); other poses advance
      // every other frame, for example phase 1 matches frames 1, 3, 5.
      return GameCanvas.instance.frameCounter % getPhaseCount(this.action) == this.phase;
   }

   private static byte getPhaseCount(byte action) {
      return (byte)(action == 1 ? 1 : 2);
   }

   /**
    * On a change of pose, the phase is set to the current counter residue so the new pose advances
    * from this frame on; counter 7 with count 2 gives phase 1.
    */
   public final void setLastAction(byte action) {
      if (action != this.lastAction) {
         this.phase = (byte)(GameCanvas.instance.frameCounter % getPhaseCount(action));
         this.lastAction = action;
      }

   }

   public final void hitWithAttackBox(int damage, int force) {
      // Hits with the current frame's category-3 rect.
      this.applyHit(this.getRects(3), damage, force);
   }

   /**
    * Applies only on due ticks. Units of another team whose category-2 rect overlaps take damage
    * with a push of length force, pointing from attacker to target, along with the attacker's
    * facing. Treasure boxes (kind 12) get the area regardless of team.
    */
   public final void applyHit(short[] area, int damage, int force) {
      if (this.isPhaseDue() && area != null) {
         Component[] units = GameScreen.world.entities;

         for(int i = 0; i < units.length; ++i) {
            if (units[i] != null && units[i].visible) {
               Fighter target;
               if (units[i].kind == 1) {
                  if ((target = (Fighter)units[i]).team != this.team && GraphicsUtil.rectsOverlap(target.getRects(2), area)) {
                     long[] push = GraphicsUtil.polarOffset(Utils.angleBetween(this.posX, this.posY, target.posX, target.posY), force);
                     target.takeHit(damage, FixedMath.fixedToInt(push[0]), FixedMath.fixedToInt(push[1]), this.state, 0, 0);
                  }
               } else if (units[i].kind == 12) {
                  TreasureBox.collideWith((TreasureBox)units[i], area);
               }
            }
         }

      }
   }

   /**
    * Directions 2 and 3 move horizontally (mode 4), and 0 and 1 move vertically (mode 5). Facing
    * is left as it is, no registry update happens, and action 1 stops the unit on arrival. From
    * posX 50, direction 2 with dist 20 targets x 30.
    */
   public final void moveStep(int dir, int dist, int action) {
      int x = this.posX;
      int y = this.posY;
      byte mode = 5;
      if (dir == 2) {
         mode = 4;
         x -= dist;
      } else if (dir == 3) {
         mode = 4;
         x += dist;
      } else if (dir == 0) {
         y += dist;
      } else if (dir == 1) {
         y -= dist;
      }

      this.setMoveTarget(mode, x, y, -1, (byte)0, action);
   }

   /**
    * useAutoRun 2 updates the registry as the move starts and 1 does so on arrival; targetOption 1
    * makes the unit stop in pose 0 when it gets there.
    */
   public final void setMoveTarget(int mode, int targetX, int targetY, int onArrive, byte useAutoRun, int targetOption) {
      this.moveMode = (byte)mode;
      this.targetX = (short)targetX;
      this.targetY = (short)targetY;
      this.moveEndAction = (byte)onArrive;
      this.moveType = useAutoRun;
      if (useAutoRun == 2) {
         this.updateRegistry((byte)2);
      }

      this.stopOnArrive = targetOption == 1;
      this.moving = true;
      this.savedStep = this.stepSize;
   }

   /**
    * Point 32 pixels from the partner against this unit's facing: with the partner at (100,100)
    * and facing 2 the result is (132,100). The partner must be set.
    */
   public final int[] getPartnerPosition() {
      int offsetX = 0;
      int offsetY = 0;
      if (this.state == 0) {
         offsetY = -32;
      } else if (this.state == 1) {
         offsetY = 32;
      } else if (this.state == 2) {
         offsetX = 32;
      } else if (this.state == 3) {
         offsetX = -32;
      }

      return new int[]{this.partner.posX + offsetX, this.partner.posY + offsetY};
   }

   /**
    * Mode 1 adds the unit to the party by id; a summon is then unregistered and hidden. Mode 2
    * registers and shows a summon, then removes the unit from teamRoles.
    */
   private void updateRegistry(byte mode) {
      if (mode == 1) {
         short id = this.unitId;
         GameScreen.addToParty(GameScreen.findUnitById(id));
         if (this.team == TEAM_SUMMON) {
            BattleRole.unregister((BattleRole)this);
            this.visible = false;
            return;
         }
      } else if (mode == 2) {
         if (this.team == TEAM_SUMMON) {
            BattleRole.register((BattleRole)this);
            this.visible = true;
         }

         short id = this.unitId;
         boolean notFound = true;
         if (SaveManager.teamRoles != null) {
            int index = -1;

            for(int i = 0; i < SaveManager.teamRoles.length; ++i) {
               if (id == SaveManager.teamRoles[i].unitId) {
                  index = i;
                  break;
               }
            }

            if (index >= 0) {
               if (SaveManager.teamRoles.length == 1) {
                  SaveManager.teamRoles = null;
               } else {
                  // Removal shifts later entries left and copies all but the last: removing B from
                  // [A,B,C] gives [A,C,C] and then [A,C]. When the only entry is removed, the
                  // array becomes null instead.
                  for(int i = index; i < SaveManager.teamRoles.length - 1; ++i) {
                     SaveManager.teamRoles[i] = SaveManager.teamRoles[i + 1];
                  }

                  Fighter[] remaining = new Fighter[SaveManager.teamRoles.length - 1];
                  System.arraycopy(SaveManager.teamRoles, 0, remaining, 0, SaveManager.teamRoles.length - 1);
                  SaveManager.teamRoles = remaining;
               }

               GameScreen.printParty();
               notFound = false;
            }
         }

         if (notFound) {
            System.out.println("Mu\u1ed1n d\u1eddi tr\u1eeb nh\u00e2n kh\u00f4ng t\u1ed3n t\u1ea1i!");
         }
      }

   }

   /**
    * x and y both 0 mean the default spot: posX, and halfway between posY and the feet line, so
    * posY 100 with a bottom of 136 gives y 118. shape picks the animation, which restarts from
    * frame 0.
    */
   public final void playBlood(byte shape, int x, int y) {
      if (this.isCombatant()) {
         if (x == 0 && y == 0) {
            this.bloodEffect.setPosition(this.posX, this.posY + (this.getBottomY() - this.posY) / 2);
         } else {
            this.bloodEffect.setPosition(x, y);
         }

         this.bloodEffect.setAnimIndex(shape);
         this.bloodEffect.setFrameIndex(0);
         this.showBlood = true;
      }
   }

   /**
    * Saves the facing and pose, then applies the skill's facing before its pose, because
    * setDirection reapplies the old pose. count is the number of passes, index is the pose to take
    * afterwards, and endIt tells the HUD when the skill ends.
    */
   public final void pushAction(int action, int count, int index, boolean endIt) {
      this.savedFacing = this.state;
      this.savedAction = this.action;
      this.afterAction = this.getSkillAction(action);
      this.skillAction = this.getSkillPhase(action);
      this.skillFrames = count;
      this.nextIndex = (short)index;
      this.setDirection(this.afterAction);
      this.setPhase(this.skillAction);
      this.resetOnEnd = endIt;
      this.skillActive = true;
   }

   public final void nextAction(int index) {
      // An index past the last animation prints a message and leaves the pose as it is. The pose
      // is set before the facing for the same reason as in pushAction.
      if (index <= this.animator.getAnimCount() - 1) {
         this.setPhase(this.getSkillPhase(index));
         this.setDirection(this.getSkillAction(index));
      } else {
         System.out.println("\u0110\u1ed5i \u0111\u1ed9ng t\u00e1c v\u01b0\u1ee3t qua anime \u0111\u1ed9ng t\u00e1c chi\u1ec1u d\u00e0i!");
      }

   }

   public final int getPartnerAngle() {
      // Uses the category-2 rects of both units, so the angle runs centre to centre.
      return this.getPartnerAngle(this.getRects(2), this.partner.getRects(2));
   }

   /**
    * The result is the angle (0-359) from this fighter to its partner, which is
    * what every caller aims, faces and walks by.
    */
   public final int getPartnerAngle(short[] boxA, short[] boxB) {
      int x = this.posX;
      int y = this.posY;
      int partnerX = this.partner.posX;
      int partnerY = this.partner.posY;
      if (boxA != null && boxB != null) {
         // Centres use integer halves, so an odd width rounds down.
         x = boxA[0] + boxA[2] / 2;
         y = boxA[1] + boxA[3] / 2;
         partnerX = boxB[0] + boxB[2] / 2;
         partnerY = boxB[1] + boxB[3] / 2;
      }

      return Utils.angleBetween(x, y, partnerX, partnerY);
   }

   /**
    * Receives the pose codes used throughout this class (0 to 10).
    */
   public abstract void setPhase(byte phase);

   public abstract byte getSkillAction(int index);

   public abstract byte getSkillPhase(int index);

   /**
    * Returning false lets the other component pass through in checkCollision.
    */
   public abstract boolean canHit(Component other);

   /**
    * applyHit passes push offsets, the attacker's facing and 0 for both hit coordinates.
    */
   public abstract void takeHit(int damage, int pushX, int pushY, byte direction, int hitX, int hitY);

   /**
    * Each axis is tried separately with its component shrunk towards zero one pixel at a time,
    * while the other component stays full, taking the first free variant. dy -4 tries -4, -3, -2
    * and -1, never 0. Both passes start from the original box.
    */
   private static void slideMove(Component actor, int dx, int dy) {
      short[] box = actor.getRects(1);
      byte step;
      if (dy < 0) {
         for(step = 0; step > dy; --step) {
            if (!checkCollision(actor, box, dx, dy - step)) {
               moveActor(actor, dx, dy - step, true);
               break;
            }
         }
      } else if (dy > 0) {
         for(step = 0; step < dy; ++step) {
            if (!checkCollision(actor, box, dx, dy - step)) {
               moveActor(actor, dx, dy - step, true);
               break;
            }
         }
      }

      if (dx < 0) {
         for(step = 0; step > dx; --step) {
            if (!checkCollision(actor, box, dx - step, dy)) {
               moveActor(actor, dx - step, dy, true);
               break;
            }
         }
      } else if (dx > 0) {
         for(step = 0; step < dx; ++step) {
            if (!checkCollision(actor, box, dx - step, dy)) {
               moveActor(actor, dx - step, dy, true);
               break;
            }
         }
      }

   }

   public static void moveActor(Component actor, int dx, int dy, boolean checkBlocked) {
      // With checkBlocked false the move is applied without any test.
      if (!checkBlocked || !checkCollision(actor, actor.getRects(1), dx, dy)) {
         actor.posX += (short)dx;
         actor.posY += (short)dy;
         actor.animator.setPosition(actor.posX, actor.posY);
      }
   }

   public static void tryMove(Component actor, int dx, int dy) {
      // A zero move does nothing; a blocked move falls back to sliding.
      if (dx != 0 || dy != 0) {
         if (checkCollision(actor, actor.getRects(1), dx, dy)) {
            slideMove(actor, dx, dy);
         } else {
            moveActor(actor, dx, dy, true);
         }
      }

   }

   public static boolean checkCollision(Component who, short[] box, int dx, int dy) {
      // No units are excluded.
      return checkCollision(who, null, box, dx, dy);
   }

   /**
    * No state to clear.
    */
   public static void reset() {
   }

   /**
    * Called once per drawn frame after the units are painted. Nothing is deferred between frames,
    * so there is nothing to flush.
    */
   public static void flushPending() {
   }

   /**
    * The mover's box is replaced by the strip it would sweep into. For a positive dx the strip
    * starts at the right edge and is dx wide. With x=10, w=20 and dx=4 the strip is x=30,
    * w=4; with dx=-4 it is x=6, w=4. When both dx and dy are set, only the corner block |dx| by
    * |dy| is tested.
    */
   public static boolean checkCollision(Component who, Component[] excluded, short[] box, int dx, int dy) {
      // A null box never collides.
      boolean collides = false;
      if (box != null) {
         // area swept by the move
         short[] swept = new short[]{box[0], box[1], box[2], box[3]};
         if (dx != 0) {
            if (dx > 0) {
               swept[0] += swept[2];
            } else {
               swept[0] += dx;
            }

            swept[2] = (short)Math.abs(dx);
         }

         if (dy != 0) {
            if (dy > 0) {
               swept[1] += swept[3];
            } else {
               swept[1] += dy;
            }

            swept[3] = (short)Math.abs(dy);
         }

         // With no game screen nothing blocks. Tile obstacles and map bounds are tested only when
         // an obstacle layer exists.
         if (GameCanvas.instance.gameScreen != null) {
            if (GameScreen.world != null) {
               for(int i = 0; GameScreen.world.entities != null && i < GameScreen.world.entities.length; ++i) {
                  Component other;
                  // Units are matched by unitId. The mover
                  // itself, excluded ids and anything canHit rejects for a Fighter never block.
                  if ((other = GameScreen.world.entities[i]) != null && other.visible && other.unitId != who.unitId) {
                     boolean blocking = true;
                     boolean isExcluded = false;
                     for(short j = 0; excluded != null && j < excluded.length; ++j) {
                        if (other.unitId == excluded[j].unitId) {
                           isExcluded = true;
                           break;
                        }
                     }

                     if (isExcluded) {
                        blocking = false;
                     }

                     // canHit is asked only when the mover is a Fighter.
                     if (who.kind == 1 && !((Fighter)who).canHit(other)) {
                        blocking = false;
                     }

                     if (blocking && GraphicsUtil.rectsOverlap(swept, other.getRects(1))) {
                        collides = true;
                        break;
                     }
                  }
               }

               // World geometry is tested after the unit scan.
               if (GameScreen.world.collides(swept)) {
                  collides = true;
               }
            }

            if (GameCanvas.instance.gameScreen.sceneScreen.tileMap.obstacles != null) {
               if (GameCanvas.instance.gameScreen.sceneScreen.tileMap.obstacles.collides(swept)) {
                  collides = true;
               }

               // The strip must stay inside 0..mapWidth and 0..mapHeight: with width 240, x 236
               // and w 6 end at 242, so the move collides.
               if (swept[0] < 0 || swept[1] < 0 || swept[0] + swept[2] > GameCanvas.instance.gameScreen.sceneScreen.mapWidth || swept[1] + swept[3] > GameCanvas.instance.gameScreen.sceneScreen.mapHeight) {
                  collides = true;
               }
            }
         }
      }

      return collides;
   }

   /**
    * Loads the same blood animation that init uses and discards the result.
    */
   public static void preloadBlood() {
      GraphicsUtil.loadAnimation(null, "/battle/bulletBlood.av", 1, true);
   }

   static {
      // Team codes for player, enemy and summon; only the first two count as combatants.
      TEAM_PLAYER = 1;
      TEAM_ENEMY = 2;
      TEAM_SUMMON = 3;
   }
}
