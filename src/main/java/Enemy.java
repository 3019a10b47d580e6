/*
 * Drives every enemy on the map: builds each one from the per-type GameData tables, runs its AI
 * each tick, applies damage and death drops, and hosts a capture minigame. The static enemies list
 * is created by initEnemies and changed through addEnemy and removeEnemy so it stays in step with
 * GameScreen.world. updateAll ticks each entry: behavior 0 enemies go through updateAi's sight,
 * chase and attack cycle, while behaviors 1 to 7 run scripted sequences gated by the acting flag
 * and may fall back to updateAi. takeHit lowers hp, chooses a stagger and can start a boss
 * sequence, and die hands out drops and starts corpse removal. Capture state is shared through the
 * static capturedEnemy: tryStartCapture picks a weakened enemy, drawCapture advances and paints
 * the minigame each frame, and handleCaptureInput or confirmCapture feed presses into
 * handleCaptureTap or failCapture.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy extends Fighter {

    // === Utility/State/Combat ===
    public int maxHp;
    /**
     * Current health; takeHit subtracts from it, a capturable boss is put back to 20% of maxHp
     * instead of dying, and a failed capture resets it to 25%.
     */
    public int hp;
    /**
     * Angle toward the partner or guard area, reused for movement, facing and projectile
     * direction.
     */
    private int aimAngle;
    /**
     * Angle from the centre of the attack box to the target's centre, handed to Shot.spawn by
     * fireShot.
     */
    private int targetAngle;
    /**
     * Distance to the partner, refreshed by updateAi and the behavior 1 dash; the boss triggers in
     * updateAll read whatever value was stored last.
     */
    private int targetDistance;
    /**
     * Damage added up inside the current anger window; once it reaches angerPercent of maxHp a
     * boss staggers.
     */
    private int angerDamage;
    /**
     * Health at the last boss trigger; behaviors 3 and 5 fire again after a further 10% of maxHp
     * is lost below it.
     */
    private int lastHp;

    /**
     * Start of the current behavior 4 wait, compared against delaySeconds plus serial or against
     * waitSeconds.
     */
    private long stateStartTime;
    /**
     * Time of the last finished attack or walk; it gates both the attack cooldown and the wander
     * interval in updateAi.
     */
    private long lastAttackTime;
    /**
     * Death time; a dead enemy is removed once its animation has ended and 2000 ms have passed
     * since this stamp.
     */
    private long lastUpdateTime;
    /**
     * Time of the last behavior 6 or 7 shot; a new shot needs more than 5000 ms since then.
     */
    private long lastSpecialTime;
    /**
     * Start of the recharge for the next special use; 0 means no recharge is running.
     */
    private long specialTimer;
    /**
     * Start of the running quick-time press; the shrinking circle is computed from the time since
     * this stamp.
     */
    private long captureStartTime;
    /**
     * Start of the current anger window; 0 means no window is open.
     */
    private long angerWindowStart;

    short enemyType;
    private short sightRange;
    private short minRange;
    private short chaseRange;
    private short cooldown;
    private short targetType;
    private short attackPower;
    private short armor;
    private short captureDuration;

    private byte scaleLevel;
    private byte behavior;
    private byte angerPercent;
    private byte angerWindowSec;
    private byte serial;
    private byte delaySeconds;
    private byte waitSeconds;
    private byte subState;
    private byte phaseCounter;
    private byte shotsFired;
    private byte hitCounter;
    private byte stepX;
    private byte stepY;
    private byte idleFrame;
    private byte attackFrame;
    private byte summonStep;
    private byte spawnedCount;
    private byte maxStep;
    private byte attackAnimA;
    private byte attackAnimB;
    private byte attackAnimC;
    private byte attackAnimD;
    private byte defaultDirection;
    private byte specialCooldownSec;
    private byte specialMaxUses;
    private byte specialMode;
    private byte specialUses;
    private byte specialAnimA;
    private byte specialAnimB;
    private byte chargeAnim;
    private byte chargeCount;

    private boolean captured;
    private boolean acting;
    private boolean needsRefresh;
    private boolean hasExtraFrames;
    private boolean charging;
    private boolean flashing;
    private boolean captureRunning;
    private boolean captureActive;
    private boolean hasWeb;
    private boolean chasing;

    // === Capture Mechanic ===
    private byte captureStage;
    private byte captureZone;
    private byte captureZoneWidth;
    private byte captureCursor;
    private int captureKey;
    private int flashColor;
    private byte flashFrames;
    private byte flashTotal;

    private short[] captureTimes;
    private short[][] extraRects;
    private short[][] overlayRects;
    private short[] targetRects;
    private int webEnemyId;
    private long spawnTime;
    private int timerSeconds;


    private Animator sprite;
    private Animator healthBar;
    private Animator qteButtonA;
    private Animator qteButtonB;
    private Animator qteButtonC;
    private Animator qteButtonD;
    private Animator activeButton;
    private Image captureImage;

    private static Enemy capturedEnemy;
    private static byte serialCounter = 2;
    private final static short[] specialTypeIds = {19, 20};
    public static Vector enemies;

    public static void initEnemies() {
        enemies = new Vector();
    }


    public final void setMinRange(int range) {
        this.minRange = (short) range;
    }

    public final boolean isNormal() {
        return !Utils.contains(specialTypeIds, this.enemyType);
    }

    public Enemy(int type, int x, int y, int direction, int guardArea) {
        // === Init core attributes ===
        short typeIndex = GameData.indexOfShort(GameData.enemyIds, type);
        this.unitId = SaveManager.allocateId();
        this.enemyType = (short) type;

        // Subtype (index of an appearance variation)
        byte variantIndex = (byte) GraphicsUtil.randomInRange(0, GameData.enemyVariants[typeIndex].length - 1);

        // === Combat stats ===
        this.maxHp = GameData.enemyHp[typeIndex];
        this.hp = this.maxHp;
        this.sightRange = GameData.sightRanges[typeIndex];
        this.minRange = GameData.minRanges[typeIndex];
        // Pursuit after a hit ends only beyond twice the sight range, e.g. sight 120 gives 240.
        this.chaseRange = (short) (this.sightRange << 1);
        this.cooldown = GameData.cooldowns[typeIndex];
        this.targetType = GameData.enemyAttackTypes[typeIndex];
        this.attackPower = GameData.enemyDamages[typeIndex];
        this.armor = GameData.armors[typeIndex];
        // Capped at 10 so the knockback factor (10 - scaleLevel) / 10 in takeHit never goes
        // negative. A value of 10 means no knockback.
        this.scaleLevel = (GameData.enemyWeights[typeIndex] > 10 ? 10 : GameData.enemyWeights[typeIndex]);

        // === Animation loading ===
        Animator anim = new Animator();
        // A variant id above zero selects a part set whose parts are swapped into the type's base
        // animation; otherwise the base animation loads unchanged.
        if (GameData.enemyVariants[typeIndex][variantIndex] > 0) {
            short spriteIndex = GameData.indexOfByte(GameData.partSetIds, GameData.enemyVariants[typeIndex][variantIndex]);
            anim.loadFiltered(
                new StringBuffer().append("/enemy/").append(GameData.enemyNames[typeIndex]).toString(),
                "pics",
                GameData.partNames[spriteIndex],
                GameData.partReplacements[spriteIndex],
                guardArea
            );
        } else {
            anim = GraphicsUtil.loadAnimation(null,
                new StringBuffer().append("/enemy/").append(GameData.enemyNames[typeIndex]).toString(),
                guardArea, true);
        }
        // Sets team, animation, attack type, position and facing through Fighter, which is where
        // stepSize, state and animator get their values.
        this.init(Fighter.TEAM_ENEMY, anim, GameData.attackTypes[typeIndex], x, y, 0, direction);
        // Save reference to the player (used for navigation, tracking target...)
        this.partner = SaveManager.profile;

        // === Initialize behavior type based on special behavior ===
        for (byte i = 0; i < GameData.behaviors.length; i++) {
            // Only the first table row matching this type applies (the loop breaks); a type with
            // no row keeps behavior 0 and is a regular enemy.
            if (this.enemyType == GameData.enemyTypeIds[i]) {
                this.behavior = GameData.behaviors[i];
                this.angerPercent = GameData.angerPercents[i];
                this.angerWindowSec = GameData.angerWindows[i];

                // Specific handling for each behavior type
                if (this.behavior == 1) {
                    // Behavior 1 keeps its normal step size in defaultDirection so the dash can
                    // zero stepSize during wind-up and restore it afterwards.
                    this.attackFrame = (byte) 7;
                    this.defaultDirection = this.stepSize;
                    this.needsRefresh = true;
                } else if (this.behavior == 2) {
                    this.needsRefresh = true;
                } else if (this.behavior == 3) {
                    this.chargeAnim = 7;
                    this.chargeCount = 8;
                    this.charging = true;
                    this.needsRefresh = true;
                } else if (this.behavior == 4) {
                    // Each behavior 4 enemy takes the next serial, starting at 2, which staggers
                    // the first ambushes: the first waits 1 + 2 = 3 s, the next 4 s.
                    this.serial = serialCounter++;
                    this.idleFrame = 28;
                    this.delaySeconds = 1;
                    this.waitSeconds = 3;
                    // A behavior 4 enemy starts hidden and already acting, so its first move is
                    // the timed ambush in updateAll.
                    this.visible = false;
                    this.stateStartTime = System.currentTimeMillis();
                    this.acting = true;
                } else if (this.behavior == 5) {
                    this.attackAnimA = 28;
                    this.attackAnimB = 29;
                    this.attackAnimC = 30;
                    this.attackAnimD = 31;
                    // The normal step size is kept so the summon walk can run at four times speed
                    // and then return to it.
                    this.maxStep = this.stepSize;
                    this.needsRefresh = true;
                } else if (this.behavior == 6 || this.behavior == 7) {
                    if (this.behavior == 6) {
                        // Stamping now makes behavior 6 wait 5 s before its first shot; behavior 7
                        // leaves this at 0, so it shoots as soon as it is idle.
                        this.lastSpecialTime = System.currentTimeMillis();
                        this.specialAnimA = 7;
                        this.specialAnimB = 8;
                    } else {
                        this.specialAnimB = 7;
                    }
                    this.needsRefresh = true;
                    this.specialCooldownSec = 10;
                    this.specialMaxUses = 2;
                }
                // Baseline for the "lost 10% of maxHp since last trigger" checks in takeHit.
                this.lastHp = this.maxHp;

                // === Initialize capture mechanic if applicable ===
                if (!SaveManager.isSurvivalMode() && GameData.captureImages != null && GameData.captureImages[i] != null) {
                    // The health bar, the four prompt buttons and the capture sprite are loaded
                    // together here, so any enemy with a sprite also has all of them; isTargetable
                    // relies on this before drawHealthBars or tryStartCapture touch them.
                    this.healthBar = GraphicsUtil.loadAnimation(null, "/battle/pro_button_3.av", 0, true);
                    this.qteButtonA = GraphicsUtil.loadAnimation(null, "/battle/pro_qte_1.av", 0, true);
                    this.qteButtonB = GraphicsUtil.loadAnimation(null, "/battle/pro_qte_3.av", 0, true);
                    this.qteButtonC = GraphicsUtil.loadAnimation(null, "/battle/pro_qte_7.av", 0, true);
                    this.qteButtonD = GraphicsUtil.loadAnimation(null, "/battle/pro_qte_9.av", 0, true);
                    this.sprite = GraphicsUtil.loadAnimation(null, new StringBuffer().append("/pub/")
                            .append(GameData.captureImages[i]).toString(), 0, true);
                    // The capture sprite is centred on screen for the minigame; a successful
                    // capture moves it onto the enemy's world position.
                    this.sprite.setPosition(
                        GameCanvas.instance.screenWidth / 2,
                        GameCanvas.instance.screenHeight / 2
                    );
                    this.captureTimes = GameData.captureTimesTable[i];
                    this.extraRects = GameData.captureDrops[i];
                    this.overlayRects = GameData.firstKillDrops[i];
                    // Time in ms allowed for one quick-time press, split 30/40/30 by drawCapture;
                    // the zone values are the outer and width radii of the target ring in pixels.
                    this.captureDuration = 3000;
                    this.captureZone = 40;
                    this.captureZoneWidth = 17;
                }

                // === First encounter of this behavior: remember it and grant the extra drops ===
                if (!Utils.contains(SaveManager.bossFlags, this.behavior)) {
                    // First encounter with this behavior: the id is stored in the save and die
                    // grants the first-kill drops in overlayRects.
                    hasExtraFrames = true;
                    SaveManager.bossFlags = Utils.append(SaveManager.bossFlags, this.behavior);
                }
                break;
            }
        }
    }

    /**
     * Draws the unit, plus its hp number in debug builds; after a capture succeeds the dead enemy
     * also paints the capture sprite where it fell.
     */
    public final void paint(Graphics g) {
        this.paintUnit(g);
        if (GameConfig.debug) {
            g.setColor(0xFFFFFF);
            g.drawString(new StringBuffer().append("Huyết lượng: ").append(this.hp).toString(), this.posX, this.getBottomY(), Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (this.action == 10 && this.sprite != null) {
            if (this.captured) {
                this.sprite.paint(g);
            }
        }
    }

    /**
     * Animations are laid out four per action, one per facing, so the index is group * 4 + state;
     * e.g. group 5 facing 2 gives 22. The frame is reset only on a change, so repeating setPhase
     * with the same action does not restart the animation.
     */
    private void setAnimation(int idx) {
        if (this.animator != null) {
            int newIndex = (idx << 2) + this.state;
            if (this.animator.getAnimIndex() != newIndex) {
                this.animator.setAnimIndex(newIndex);
                this.animator.setFrameIndex(0);
            }
        }
    }

    /**
     * A dead enemy accepts only action 10, so no late call can pull a corpse out of its death
     * animation.
     */
    public final void setPhase(byte action) {
        if (this.hp <= 0 && action != 10) {
            return;
        }
        this.action = action;
        if (this.action == 0) {
            setAnimation(0);
        } else if (this.action == 1) {
            setAnimation(1);
        } else if (this.action == 11) {
            setAnimation(2);
        } else if (this.action == 3) {
            setAnimation(5);
        } else if (this.action == 4) {
            setAnimation(6);
        } else if (this.action == 5) {
            setAnimation(3);
        } else if (this.action == 10) {
            setAnimation(4);
        } else if (this.action == 12) {
            // Action 12 plays the raw animation index that getSkillPhase stored in hitRange
            // instead of a group.
            animator.setAnimIndex(this.hitRange);
            this.animator.setFrameIndex(0);
        }
        // Records the action in Fighter so the lastAction bookkeeping matches the animation chosen
        // here.
        this.setLastAction(this.action);
    }

    /**
     * Inverse of the mapping in setPhase: skillIndex / 4 gives the animation group and thus the
     * action, e.g. index 22 is group 5, action 3. Groups 7 and above keep the raw index in
     * hitRange and return 12.
     */
    public final byte getSkillPhase(int skillIndex) {
        byte skillType = (byte) (skillIndex / 4);
        byte actionCode = 0;
        if (skillType == 1) {
            actionCode = 1;
        } else if (skillType == 2) {
            actionCode = 11;
        } else if (skillType == 0) {
            actionCode = 0;
        } else if (skillType == 3) {
            actionCode = 5;
        } else if (skillType == 4) {
            actionCode = 10;
        } else if (skillType == 5) {
            actionCode = 3;
        } else if (skillType == 6) {
            actionCode = 4;
        } else {
            this.hitRange = (short) skillIndex;
            actionCode = 12;
        }
        return actionCode;
    }

    /**
     * The facing is skillIndex % 4 for grouped animations, e.g. 22 gives 2; for a raw action 12
     * animation the current facing is kept.
     */
    public final byte getSkillAction(int skillIndex) {
        return (byte) (this.getSkillPhase(skillIndex) == 12 ? this.state : skillIndex % 4);
    }

    /**
     * Decides and advances a regular enemy's action once its phase is due. While attacking (4), in
     * action 11 or in a raw animation (12) no new decision is made; only the follow-up at the end
     * of the method runs.
     */
    private void updateAi() {
        if (this.isPhaseDue()) {
            if (this.action != 4 && this.action != 11 && this.action != 12) {
                boolean engage = false;
                // Only a living fighter partner is considered; otherwise engage stays false and
                // the enemy guards or wanders.
                if (this.partner.kind == 1 && ((Fighter) this.partner).action != 10) {
                    this.targetDistance = Utils.distance(this.posX, this.posY, this.partner.posX, this.partner.posY);
                    // Inside minRange the enemy engages regardless of facing; beyond it the
                    // partner must be within sight and inside the 90-degree cone of the current
                    // facing.
                    if (this.targetDistance > this.minRange) {
                        boolean facingTarget = false;
                        if (this.targetDistance <= this.sightRange) {
                            Component target = this.partner;
                            int angle = Utils.angleBetween(this.posX, this.posY, target.posX, target.posY);
                            // Each facing covers a quarter circle, e.g. facing 0 sees angles from
                            // 45 up to but not including 135.
                            if (this.state == 0) {
                                facingTarget = angle >= 45 && angle < 135;
                            } else if (this.state == 1) {
                                facingTarget = angle >= 225 && angle < 315;
                            } else if (this.state == 2) {
                                facingTarget = angle >= 135 && angle < 225;
                            } else if (this.state == 3) {
                                facingTarget = angle < 45 || angle >= 315;
                            }
                        }
                        if (facingTarget) {
                            engage = true;
                        } else if (this.chasing && this.targetDistance < this.chaseRange) {
                            // Continue chasing if still within chase range
                            engage = true;
                        } else {
                            // Dropping the flag means a partner that slips out of sight is not
                            // followed again until a hit sets chasing.
                            this.chasing = false;
                        }
                    } else {
                        engage = true;
                    }
                }
                if (engage) {
                    // acquireTarget is true when the attack box reaches the partner (or a ranged
                    // target is in range); otherwise the enemy walks toward the partner.
                    if (this.acquireTarget()) {
                        if (isTargetAlive()) {
                            boolean readyToAttack = false;
                            if (this.targetType == 0) {
                                // Melee attackers start a new swing only on the last frame of the
                                // current animation, so the previous one finishes first.
                                if (this.animator.getFrameIndex() >= this.animator.getCurrentFrameCount() - 1) {
                                    readyToAttack = true;
                                }
                            } else if (this.targetType == -1 || this.targetType == -2) {
                                readyToAttack = true;
                            } else if (System.currentTimeMillis() - this.lastAttackTime >= this.cooldown) {
                                readyToAttack = true;
                            }
                            if (readyToAttack) {
                                // The readiness checks differ by target type: -1 and -2 attack at
                                // once, and ranged types wait cooldown ms, e.g. 1000 ms between
                                // shots.
                                this.setPhase((byte) 4);
                            }
                        }
                    } else {
                        // Called with two nulls, getPartnerAngle gives the heading for startAction
                        // to walk the enemy toward the partner.
                        this.aimAngle = getPartnerAngle(null, null);
                        this.startAction(this.aimAngle);
                    }
                } else if (this.targetRects != null) {
                    // A guard area set through setGuardArea makes an unengaged enemy walk toward
                    // the area's centre instead of wandering.
                    this.aimAngle = Utils.angleBetween(
                        this.posX,
                        this.posY,
                        this.targetRects[0] + this.targetRects[2] / 2,
                        this.targetRects[1] + this.targetRects[3] / 2
                    );
                    this.startAction(this.aimAngle);
                } else if (this.action == 0) {
                    // An idle enemy wanders after four times its cooldown, e.g. cooldown 1000
                    // means every 4000 ms; with no cooldown it waits for the idle animation to
                    // end.
                    boolean readyToWander = false;
                    if (this.cooldown <= 0) {
                        if (this.animator.getFrameIndex() >= this.animator.getCurrentFrameCount() - 1) {
                            readyToWander = true;
                        }
                    } else if (System.currentTimeMillis() - this.lastAttackTime >= this.cooldown << 2) {
                        readyToWander = true;
                    }
                    if (readyToWander) {
                        // A random facing 0 to 3 combined with action 1 makes the walk head that
                        // way.
                        this.setDirection(GraphicsUtil.randomInRange(0, 3));
                        this.setPhase((byte) 1);
                    }
                } else if (this.action == 1) {
                    // The walk lasts one playthrough of its animation; the stamp at the end
                    // restarts the wander interval.
                    if (this.animator.getFrameIndex() >= this.animator.getCurrentFrameCount() - 1) {
                        this.setPhase((byte) 0);
                        this.lastAttackTime = System.currentTimeMillis();
                    } else {
                        this.performAction(this.state);
                    }
                } else {
                    // Any other action found here, such as a finished stagger, falls back to idle.
                    this.setPhase((byte) 0);
                }
            }

            // Runs on every due tick of an attack, including the tick it starts, so the hit box or
            // projectile is checked each frame of the animation.
            if (this.action == 4) {
                if (this.action == 4) {
                    if (this.targetType == 0) {
                        // The second argument, a tenth of the attack power, is passed with the
                        // hit; e.g. power 50 gives 5.
                        this.hitWithAttackBox(this.attackPower, this.attackPower / 10);
                    } else if (this.targetType == -1 || this.targetType == -2) {
                        this.hitWithAttackBox(this.attackPower, this.attackPower / 10);
                        if (this.animator.getFrameIndex() >= this.animator.getCurrentFrameCount() - 1) {
                            // Target types -1 and -2 die once their attack animation ends, so such
                            // an enemy attacks only once.
                            this.die();
                        }
                    } else {
                        // Ranged types find their projectile key and range through the same
                        // specialIds index used by acquireTarget.
                        short skillIndex = GameData.indexOfShort(GameData.specialIds, this.targetType);
                        fireShot(GameData.specialShotKeys[skillIndex], GameData.specialRanges[skillIndex]);
                    }
                }
                if (this.animator.getFrameIndex() >= this.animator.getCurrentFrameCount() - 1) {
                    // Stamping on the last frame measures the cooldown from the end of the attack,
                    // not its start.
                    this.lastAttackTime = System.currentTimeMillis();
                }
            } else if (this.action == 11 && this.animator.getFrameIndex() >= this.animator.getCurrentFrameCount() - 1) {
                // Action 11 plays once and then hands back to idle.
                this.setPhase((byte) 0);
            }
        }
    }

    /**
     * Tests whether the current attack can reach the partner. Melee types and -1 need the attack
     * box to touch the partner's type 2 box and -2 its type 1 box; other types need the partner
     * within the ranged distance and also set facing and targetAngle. False when the animation has
     * no attack boxes.
     */
    private boolean acquireTarget() {
        boolean determined = false;
        short[] attack_effect;

        if ((attack_effect = getAttackRects(24 + this.state)) != null) {
            if (targetType == 0) {
                if (!GraphicsUtil.rectsOverlap(attack_effect, partner.getRects(2))) {
                    return determined;
                }
            } else if (targetType == -1) {
                if (!GraphicsUtil.rectsOverlap(attack_effect, partner.getRects(2))) {
                    return determined;
                }
            } else if (targetType == -2) {
                if (!GraphicsUtil.rectsOverlap(attack_effect, partner.getRects(1))) {
                    return determined;
                }
            } else {
                // The target type doubles as an id in specialIds for ranged attackers.
                short index = GameData.indexOfShort(GameData.specialIds, targetType);
                // For ranged types the specialRanges entry serves as the maximum firing
                // distance. The same value is passed as the shot range in fireShot.
                if (targetDistance > GameData.specialRanges[index]) {
                    return determined;
                }
                // Turning to face the partner first lets the attack box below come from the
                // animation of the new facing.
                aimAngle = getPartnerAngle();
                setDirection(GraphicsUtil.codeForAngle(aimAngle, true));
                short[] skill_effect;
                if ((skill_effect = getAttackRects(24 + state)) != null) {
                    short[] partnerRects = partner.getRects(2);
                    int aimX = partner.posX;
                    // Without a type 2 box the aim point is half a frame height above the
                    // partner's position.
                    int aimY = partner.posY - partner.animator.getFrameRects()[3] / 2;
                    if (partnerRects != null) {
                        aimX = partnerRects[0] + partnerRects[2] / 2;
                        aimY = partnerRects[1] + partnerRects[3] / 2;
                    }
                    // The angle runs from the attack box centre, where fireShot launches, to the
                    // aim point, so the projectile heads at the partner's body rather than its
                    // feet.
                    targetAngle = Utils.angleBetween(skill_effect[0] + skill_effect[2] / 2, skill_effect[1] + skill_effect[3] / 2, aimX, aimY);
                }
            }
            // Reached only when boxes exist and the overlap or range test passed.
            determined = true;
        }

        return determined;
    }

    /**
     * Concatenates the type 3 boxes of every frame into one flat array, four shorts per box.
     * Callers pass 24 + state, so the frame count and the boxes come from the same animation; the
     * result is null when no frame has a box.
     */
    private short[] getAttackRects(final int attack_index) {
        short[] rects = null;
        for (int i = 0; i < this.animator.getFrameCount(attack_index); i++) {
            short[] temp;
            if ((temp = this.getFrameBox(24 + this.state, i, 3)) != null) {
                for (int j = 0; j < temp.length; j++) {
                    rects = Utils.append(rects, temp[j]);
                }
            }
        }

        return rects;
    }

    /**
     * Launches a projectile from the centre of the current type 3 box toward targetAngle with this
     * enemy's attack power; nothing is fired on frames without that box. Every second shot sets
     * acting.
     */
    private void fireShot(int shotType, int range) {
        short[] rects = getRects(3);
        if (rects != null) {
            Shot.spawn(this, shotType, attackPower, 10, range, rects[0] + rects[2] / 2, rects[1] + rects[3] / 2, this.targetAngle, null);
            this.hitCounter++;
            if (this.hitCounter == 2) {
                this.acting = true;
                this.hitCounter = 0;
            }
        }

    }

    /**
     * Applies one hit to this enemy; dead, hidden or zero-damage hits are ignored. After the
     * damage it picks whether to stagger, marks the enemy as chasing and may start a boss
     * sequence.
     */
    public final void takeHit(int damage, int pushX, int pushY, byte direction, int hitX, int hitY) {
        if (this.action != 10 && this.visible && damage > 0) {
            // Converting the direction code to an angle and back normalises it to one of the four
            // facing codes used by playBlood.
            direction = GraphicsUtil.codeForAngle(GraphicsUtil.angleForCode(direction), true);
            // Armor is subtracted first with a minimum of 1 and a cap at the remaining hp, e.g. 30
            // against armor 12 with 10 hp left gives 10, and 5 against armor 12 gives 1.
            if ((damage = (short) (damage - this.armor)) <= 0) {
                damage = 1;
            } else if (damage > this.hp) {
                damage = (short) this.hp;
            }

            if (CheatForm.killEnabled) {
                damage = (short) this.hp;
            }
            // Because damage is capped at hp, hp ends exactly at 0 on a lethal hit.
            this.hp -= damage;
            if (this.enemyType != 20) {
                this.playBlood(direction, hitX, hitY);
            }
            if (this.hp <= 0) {
                // A boss with a capture sprite cannot be killed by damage: it returns at 20% of
                // maxHp, e.g. 100 of 500, which keeps it at the capture threshold.
                if (this.behavior != 0 && this.sprite != null) {
                    this.hp = this.maxHp * 20 / 100;
                    return;
                }
                die();
                return;
            }

            byte attackProbability = 0;
            if (this.behavior != 0) {
                // Anger counts only while no scripted sequence runs. Damage adds up inside a
                // window of angerWindowSec seconds that restarts when it runs out, e.g. maxHp 1000
                // and angerPercent 10 stagger after 100 damage within one window.
                if (!this.acting) {
                    if (this.angerWindowStart == 0) {
                        this.angerWindowStart = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - this.angerWindowStart >= this.angerWindowSec * 1000) {
                        this.angerWindowStart = System.currentTimeMillis();
                        this.angerDamage = 0;
                    }
                    this.angerDamage += damage;
                    if (this.angerDamage * 100 / this.maxHp >= this.angerPercent) {
                        attackProbability = 1;
                        this.angerWindowStart = 0;
                        this.angerDamage = 0;
                    }
                }
            } else if (SaveManager.profile.isHardMode()) {
                // In hard mode a regular enemy staggers only when the random roll is below 50; in
                // normal mode each hit staggers it.
                if ((byte) GraphicsUtil.randomInRange(0, 100) < 50) {
                    attackProbability = 1;
                }
            } else {
                attackProbability = 1;
            }
            if (attackProbability != 0) {
                this.setPhase((byte) 5);
                if (this.stepSize != 0) {
                    // Knockback shrinks with weight, e.g. a push of 20 at scaleLevel 4 becomes 20
                    // * 6 / 10 = 12; enemies with stepSize 0 do not move.
                    this.tryMove(this, pushX * (10 - this.scaleLevel) / 10, pushY * (10 - this.scaleLevel) / 10);
                }
            }

            // Being hit makes the enemy keep pursuing within chaseRange even when the attacker is
            // outside its facing cone.
            this.chasing = true;
            if (!this.acting && this.behavior != 1 && this.behavior != 2) {
                if (this.behavior == 3) {
                    // Every further 10% of maxHp lost since lastHp starts the behavior 3 web
                    // sequence (subState 2), e.g. 1000 hp dropping from 1000 to 899; the early
                    // return skips the check below.
                    if ((this.lastHp - this.hp) * 100 / this.maxHp >= 10) {
                        this.subState = 2;
                        this.lastHp = this.hp;
                        this.charging = true;
                        this.acting = true;
                        return;
                    }
                } else if (this.behavior != 4 && this.behavior == 5 && (this.lastHp - this.hp) * 100 / this.maxHp >= 10) {
                    // Behavior 5 restarts its summon sequence on the same 10% rule.
                    this.lastHp = this.hp;
                    this.acting = true;
                }
            }
        }
    }

    /**
     * Kills this enemy. It resets boss state, rolls the drop table, gives capture and first-kill
     * drops outside survival mode, starts the death animation and reports the kill.
     */
    private void die() {
        // Zero hp first, so setPhase below accepts only the death action and isTargetable and
        // takeHit treat the enemy as dead.
        this.hp = 0;
        if (this.behavior != 0) {
            if (this.behavior == 1) {
                // Restores the dash enemy's normal speed in case it died mid-dash with stepSize at
                // 0.
                this.stepSize = this.defaultDirection;
                this.stepX = this.stepY = 0;
            } else if (this.behavior != 2 && this.behavior != 3 && this.behavior != 4 && this.behavior == 5) {
                this.summonStep = 0;
            }
            this.acting = false;
            // needsRefresh set here keeps updateAi running for this boss if its sequence was cut
            // off.
            this.needsRefresh = true;
        }
        short type_index = GameData.indexOfShort(GameData.enemyIds, this.enemyType);

        // Each drop entry is rolled on its own against its percent, so one kill can yield several
        // drops or none.
        for (int i = 0; GameData.enemyDrops[type_index] != null && i < GameData.enemyDrops[type_index].length; i++) {
            if (GraphicsUtil.randomInRange(0, 100) < GameData.enemyDropPercents[type_index][i]) {
                // The entry is copied so the hard-mode halving below does not change the shared
                // table for later kills.
                short[] rects = GraphicsUtil.cloneShorts(GameData.enemyDrops[type_index][i]);
                if (behavior == 0 && SaveManager.profile.isHardMode()) {
                    // In hard mode a regular enemy gives half the amount of kind 1 drops, e.g. 3
                    // becomes 1, and a 1 that halves to 0 is skipped; kind 2 drops are skipped
                    // entirely.
                    if (rects[0] == 1) {
                        rects[1] = (short) (rects[1] / 2);
                        if (rects[1] <= 0) continue;
                    } else if (rects[0] == 2) continue;
                }
                PickupEffect.spawn(rects, this.posX, this.posY, true);
            }
        }

        if (!SaveManager.isSurvivalMode()) {
            // Capture drops come only from an enemy whose capture minigame succeeded; drawCapture
            // sets captured before calling die.
            if (this.captured) {
                for (int i = 0; this.extraRects != null && i < this.extraRects.length; i++) {
                    PickupEffect.spawn(this.extraRects[i], this.posX, this.posY, true);
                }
            }
            if (hasExtraFrames) {
                for (int i = 0; this.overlayRects != null && i < this.overlayRects.length; i++) {
                    PickupEffect.spawn(this.overlayRects[i], this.posX, this.posY, true);
                }
            }
        }
        // Death action 10 is what updateAll, anyActive and the capture checks use to recognise a
        // corpse.
        this.setPhase((byte) 10);
        GameScreen.world.onEnemyDied(this);
        // Starts the 2000 ms clock after which updateAll removes the corpse.
        this.lastUpdateTime = System.currentTimeMillis();
        Task.onKill(this.enemyType);
        if (SaveManager.isSurvivalMode()) {
            ScoreManager.recordKill(this.enemyType);
        }
    }

    /**
     * True for any target except an enemy fighter of type 20, so hits pass through those units.
     */
    public final boolean canHit(Component other) {
        Fighter player;
        return other.kind != 1 || !((player = (Fighter) other).team == Fighter.TEAM_ENEMY && ((Enemy) player).enemyType == 20);
    }

    /**
     * True as soon as one listed enemy is not in the death action; false for an empty list.
     */
    public static boolean anyActive() {
        boolean v_true = false;
        for (int i = 0; i < enemies.size(); i++) {
            if (((Enemy) enemies.elementAt(i)).action != 10) {
                v_true = true;
                break;
            }
        }
        return v_true;
    }

    /**
     * Draws bars only over enemies that can be captured right now, which also guarantees healthBar
     * was loaded.
     */
    public static void drawHealthBars(Graphics g, int the_offset_x, int the_offset_y) {
        Enemy enemy;
        for (int i = 0; i < enemies.size(); i++) {
            if ((enemy = (Enemy) enemies.elementAt(i)).visible && enemy.action != 10 && enemy.isTargetable()) {
                // The offset is removed around each bar so it is drawn at the enemy's map
                // position, then restored for the next caller.
                g.translate(-the_offset_x, -the_offset_y);
                enemy.healthBar.setPosition(enemy.posX, enemy.getBottomY());
                enemy.healthBar.paint(g);
                enemy.healthBar.nextFrame(true);
                g.translate(the_offset_x, the_offset_y);
            }
        }

    }


    /**
     * Runs the capture minigame once per frame for capturedEnemy and does nothing when no capture
     * is in progress. The capture sprite plays until it reaches a checkpoint frame in
     * captureTimes, then a shrinking ring prompt waits for the right press in time; each success
     * lets the sprite advance, and reaching its last frame completes the capture. Teardown waits
     * until the closing flash has faded.
     */
    public static void drawCapture(Graphics g) {
        Enemy enemy;
        short capture_duration;
        short capture_twice;
        short capture_once;
        short capture_perfect;
        short capture_zone_once_area;
        short capture_zone_twice_area;
        short capture_zone_perfect_area;
        short capture_key;
        if ((enemy = capturedEnemy) == null) {
            return;
        }
        if (enemy.captureActive) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            enemy.sprite.paint(g);
            // captureDuration is split 30/40/30, e.g. 3000 ms gives 900, 1200 and 900 ms.
            capture_duration = (short) (enemy.captureDuration * 3 / 10);
            capture_twice = (short) ((enemy.captureDuration << 2) / 10);
            capture_once = (short) (enemy.captureDuration * 3 / 10);
            // Milliseconds per pixel of shrink in each part. With zone 40 and width 17 that is 900
            // / 40 = 22, 1200 / 17 = 70 and 900 / 23 = 39.
            capture_zone_once_area = (short) (capture_duration / enemy.captureZone);
            capture_zone_twice_area = (short) (capture_twice / enemy.captureZoneWidth);
            capture_zone_perfect_area = (short) (capture_once / (enemy.captureZone - enemy.captureZoneWidth));
            if (enemy.captureRunning) {
                // The ring starts at radius 80 (twice the zone) and shrinks to 80 - 900 / 22 = 40
                // in the first part, to 40 - 1200 / 70 = 23 in the second and to 23 - 900 / 39 = 0
                // in the third. The second part therefore sweeps the target band from 40 down to
                // 23.
                if (System.currentTimeMillis() - enemy.captureStartTime <= (long) capture_duration) {
                    enemy.captureCursor = (byte) (int) ((enemy.captureZone << 1) - (System.currentTimeMillis() - enemy.captureStartTime) / (long) capture_zone_once_area);
                } else if (System.currentTimeMillis() - enemy.captureStartTime <= (long) (capture_duration + capture_twice)) {
                    enemy.captureCursor = (byte) ((int) ((enemy.captureZone << 1) - (long) capture_duration / (long) capture_zone_once_area)
                            - (System.currentTimeMillis() - (enemy.captureStartTime + (long) capture_duration)) / (long) capture_zone_twice_area);
                } else if (System.currentTimeMillis() - enemy.captureStartTime <= (long) (capture_duration + capture_twice + capture_once)) {
                    enemy.captureCursor = (byte) ((int) ((enemy.captureZone << 1) - (long) capture_duration / (long) capture_zone_once_area - (long) capture_twice / (long) capture_zone_twice_area)
                            - (System.currentTimeMillis() - (enemy.captureStartTime + (long) (capture_duration + capture_twice))) / (long) capture_zone_perfect_area);
                }
                // Clamping keeps the ring from a negative radius when integer rounding overshoots
                // at the end.
                if (enemy.captureCursor < 0) {
                    enemy.captureCursor = 0;
                }
                // The prompt centre is the button's x and 5 px above its y.
                capture_perfect = enemy.activeButton.posX;
                capture_key = (short) (enemy.activeButton.posY - 5);
                g.setColor(16777215);
                // The four guide lines stop at the outer radius on each side, leaving the target
                // circle clear.
                g.drawLine(0, capture_key, capture_perfect - enemy.captureZone, (int) capture_key);
                g.drawLine(capture_perfect + enemy.captureZone, capture_key, GameCanvas.instance.screenWidth, (int) capture_key);
                g.drawLine(capture_perfect, 0, (int) capture_perfect, capture_key - enemy.captureZone);
                g.drawLine(capture_perfect, capture_key + enemy.captureZone, (int) capture_perfect, GameCanvas.instance.screenHeight);
                // The ring between radius zone - width and zone, 23 to 40 with the default values,
                // marks where a press succeeds.
                GraphicsUtil.drawDot(g, enemy.captureImage, (int) capture_perfect, capture_key, enemy.captureZone - enemy.captureZoneWidth, enemy.captureZone);
                enemy.activeButton.paint(g);
                // The button animates only while the ring is inside the target band, signalling
                // the moment to press.
                if (enemy.captureCursor <= enemy.captureZone && enemy.captureCursor >= enemy.captureZone - enemy.captureZoneWidth) {
                    enemy.activeButton.nextFrame(true);
                }
                g.setColor(16777215);
                GraphicsUtil.drawCircleOutline(g, capture_perfect, capture_key, enemy.captureCursor);
            }
            if (!enemy.flashing) {
                // A prompt runs while the sprite sits on the checkpoint frame of the current
                // stage; after a success captureStage moves on, so the same frame no longer
                // matches and the sprite plays on.
                if (enemy.captureStage <= enemy.captureTimes.length - 1 && enemy.sprite.getFrameIndex() == enemy.captureTimes[enemy.captureStage]) {
                    if (!enemy.captureRunning) {
                        // One of the four buttons is picked at random, and captureKey holds the
                        // input value handleCaptureTap expects for it.
                        if ((capture_key = (byte) GraphicsUtil.randomInRange(0, 3)) == 0) {
                            enemy.captureKey = 49;
                            enemy.activeButton = enemy.qteButtonA;
                        } else if (capture_key == 1) {
                            enemy.captureKey = 51;
                            enemy.activeButton = enemy.qteButtonB;
                        } else if (capture_key == 2) {
                            enemy.captureKey = 55;
                            enemy.activeButton = enemy.qteButtonC;
                        } else if (capture_key == 3) {
                            enemy.captureKey = 57;
                            enemy.activeButton = enemy.qteButtonD;
                        }
                        enemy.activeButton.setFrameIndex(0);
                        enemy.captureStartTime = System.currentTimeMillis();
                        // Each prompt restarts at radius 80 and runs at 30 frames per second so
                        // the shrink looks smooth.
                        enemy.captureCursor = (byte) (enemy.captureZone << 1);
                        GameCanvas.instance.setFrameRate(30);
                        enemy.captureRunning = true;
                    } else if (System.currentTimeMillis() - enemy.captureStartTime >= (long) enemy.captureDuration) {
                        // No press within captureDuration counts as a failure.
                        enemy.failCapture();
                    }
                } else {
                    // Between checkpoints the sprite plays forward; past the last checkpoint it
                    // plays to its end, which completes the capture.
                    enemy.sprite.nextFrame(false);
                    if (enemy.sprite.getFrameIndex() >= enemy.sprite.getCurrentFrameCount() - 1) {
                        // captured is set before die so die hands out the capture drops; the enemy
                        // is hidden because paint shows the capture sprite in its place.
                        enemy.captured = true;
                        capturedEnemy.die();
                        capturedEnemy.visible = false;
                        // The sprite moves to world coordinates with animation 1, which paint then
                        // draws while the enemy is dead.
                        enemy.sprite.setPosition(enemy.posX, enemy.posY);
                        SaveManager.profile.setPhase((byte) 0);
                        // Clearing captureActive makes the next frames take the teardown branch
                        // once the flash is over.
                        enemy.captureActive = false;
                        enemy.sprite.setAnimIndex(1);
                        enemy.startFlash(3064856);
                    }
                }
            }
        } else if (!enemy.flashing) {
            // Teardown resets the capture state and restores the normal frame rate and screen
            // sub-state; it waits for the flash so the flash is drawn over the scene.
            enemy.captureStage = 0;
            enemy.captureKey = 0;
            enemy.captureImage = null;
            capturedEnemy = null;
            GameCanvas.instance.setFrameRate(35);
            GameCanvas.instance.gameScreen.subState = 0;
        }
        if (enemy.flashing) {
            // The flash opens with one solid fill and then fades, e.g. with alpha fill enabled
            // (total 5) it draws a solid frame, then 5, 4, 3, 2 and 1 blended layers before it
            // stops.
            if (enemy.flashFrames < enemy.flashTotal) {
                for (byte i = 0; i <= enemy.flashFrames; i++) {
                    GraphicsUtil.fillBlendRect(g, 0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight, enemy.flashColor, 20);
                }
            } else {
                g.setColor(enemy.flashColor);
                g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            }
            // flashFrames counts down once per frame; the flash ends when it drops below zero.
            enemy.flashFrames = (byte) (enemy.flashFrames - 1);
            if (enemy.flashFrames < 0) {
                enemy.flashing = false;
                enemy.flashColor = 0;
                enemy.flashFrames = 0;
            }
        }
        // The bottom hint line has one text for touch screens and another for key input.
        if (GameConfig.touchScreen) {
            GraphicsUtil.drawTextColored(g, "Thỉnh tại lục sắc trong phạm vi điểm kích run run đồ tiêu", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight - Utils.lineHeight, 16777215, 12590879, 33);
        } else {
            GraphicsUtil.drawTextColored(g, "Thỉnh tại lục sắc trong phạm vi theo như chỉ định khóa", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight - Utils.lineHeight, 16777215, 12590879, 33);
        }
    }

    /**
     * Forwards a key press to the enemy in capture; ignored when no capture is in progress.
     */
    public static void handleCaptureInput(int i) {
        if (capturedEnemy != null) {
            capturedEnemy.handleCaptureTap(i);
        }
    }

    /**
     * Presses the expected button on the player's behalf, so this path judges only timing; it does
     * nothing unless a prompt is running.
     */
    public static void confirmCapture() {
        Enemy enemy;
        if (capturedEnemy != null && (enemy = capturedEnemy).captureRunning) {
            enemy.handleCaptureTap(enemy.captureKey);
        }
    }

    /**
     * Starts a capture on the first listed enemy that is alive, at or below the capture threshold
     * and overlapping the given rectangle. Returns false when none qualifies and leaves
     * capturedEnemy unchanged.
     */
    public static boolean tryStartCapture(short[] capture_area_rect) {
        Enemy enemy;
        boolean v_true = false;
        for (int i = 0; i < enemies.size(); i++) {
            // isTargetable also ensures the buttons and sprite used below were loaded in the
            // constructor.
            if ((enemy = (Enemy) enemies.elementAt(i)).action != 10 && enemy.isTargetable() && GraphicsUtil.rectsOverlap(enemy.getAreaBox(), capture_area_rect)) {
                // The four buttons sit in a 2 by 2 grid 30 px from the screen centre; only the one
                // chosen by drawCapture is painted.
                enemy.qteButtonA.setPosition(GameCanvas.instance.screenWidth / 2 - 30, GameCanvas.instance.screenHeight / 2 - 30);
                enemy.qteButtonB.setPosition(GameCanvas.instance.screenWidth / 2 + 30, GameCanvas.instance.screenHeight / 2 - 30);
                enemy.qteButtonC.setPosition(GameCanvas.instance.screenWidth / 2 - 30, GameCanvas.instance.screenHeight / 2 + 30);
                enemy.qteButtonD.setPosition(GameCanvas.instance.screenWidth / 2 + 30, GameCanvas.instance.screenHeight / 2 + 30);
                capturedEnemy = enemy;
                // The ring image is built for inner radius zone - width and outer radius zone,
                // e.g. 23 and 40.
                enemy.captureImage = GraphicsUtil.loadPlaceholderImage(enemy.captureImage, enemy.captureZone - enemy.captureZoneWidth, enemy.captureZone);
                // Sub-state 5 hands the frame to the capture screen; drawCapture sets it back to 0
                // at teardown.
                GameCanvas.instance.gameScreen.subState = 5;
                GameCanvas.instance.setFrameRate(10);
                enemy.startFlash(16777215);
                // drawCapture paints the minigame only while captureActive is set.
                enemy.captureActive = true;
                v_true = true;
                break;
            }
        }

        return v_true;
    }

    /**
     * Judges one press during a running prompt; presses between prompts are ignored.
     */
    private void handleCaptureTap(int i) {
        if (captureRunning) {
            // A press counts only if it is the expected button and the ring radius is inside the
            // band, e.g. between 23 and 40.
            if (i == captureKey) {
                // success
                if (this.captureCursor <= captureZone
                    && this.captureCursor >= captureZone - captureZoneWidth) {
                    // Moving to the next stage lets drawCapture play the sprite on to the next
                    // checkpoint.
                    captureStage++;
                    captureRunning = false;
                    captureStartTime = 0L;
                    // Back to 10 frames per second until the next prompt raises it to 30.
                    GameCanvas.instance.setFrameRate(10);
                    activeButton = null;
                } // fail
                else {
                    // The right button outside the band fails the same way as a wrong button.
                    failCapture();
                }
            } else {
                failCapture();
            }
        }
    }

    /**
     * Ends the capture attempt: the enemy returns to 25% of maxHp, e.g. 100 of 400, which is above
     * the 20% threshold, so it must be hurt again before another capture can start.
     */
    private void failCapture() {
        capturedEnemy.hp = capturedEnemy.maxHp * 25 / 100;
        // Rewinding the sprite means a later attempt starts again from the first stage's frames.
        this.sprite.setFrameIndex(0);
        this.captureStartTime = 0L;
        this.activeButton = null;
        // With captureActive and captureRunning cleared, drawCapture tears down after this flash.
        this.captureActive = false;
        this.captureRunning = false;
        this.startFlash(12851226);
    }

    /**
     * Starts a screen flash in the given colour, lasting flashTotal + 1 frames as counted down in
     * drawCapture.
     */
    private void startFlash(int the_color) {
        this.flashColor = the_color;
        // With alpha fill the flash fades over several blended frames; otherwise one solid frame
        // and one blended frame are drawn.
        if (GameConfig.alphaFill) {
            this.flashTotal = 5;
        } else {
            this.flashTotal = 1;
        }
        this.flashFrames = this.flashTotal;
        this.flashing = true;
    }

    /**
     * A capture sprite and no capture already in progress are required, so regular enemies are
     * never capturable; e.g. with maxHp 500 the threshold is 100 hp, and the kill cheat lifts it.
     */
    private boolean isTargetable() {
        boolean v_true = false;
        // Capturable once health has dropped to 20% or below
        if (this.sprite != null && !captureActive) {
            if (hp <= this.maxHp * 20 / 100 || CheatForm.killEnabled) {
                v_true = true;
            }
        }
        return v_true;
    }

    /**
     * True while the partner is a visible, living fighter; the hero also needs health left.
     */
    private boolean isTargetAlive() {
        // Non-fighters and fighters in the death action never count as alive here.
        if (this.partner == null || !this.partner.visible || this.partner.kind != 1 || ((Fighter) this.partner).action == 10) {
            return false;
        }
        return !(this.partner instanceof Hero) || ((Hero) this.partner).stats[1] > 0;
    }

    /**
     * A non-null area makes updateAi walk an unengaged enemy toward its centre.
     */
    public final void setGuardArea(short[] the_area_rect) {
        this.targetRects = the_area_rect;
    }

    /**
     * Per-tick driver. Enemies added during the loop are appended and updated in the same pass.
     * Removing one steps the index back, so the enemy shifted into its slot is not skipped.
     */
    public static void updateAll() {
        // The list size is read again on every pass, so both additions and removals during the
        // loop are handled.
        Enemy enemy;
        for (int i = 0; i < enemies.size(); i++) {
            enemy = (Enemy) enemies.elementAt(i);
            // The base update runs for each enemy every tick, before any AI and even with the AI
            // switched off.
            enemy.update();
            if (!CheatForm.closeAiEnabled) {
                // Living enemies run AI; dead ones are only checked for removal.
                if (enemy.action != 10) {
                    // Outside play-ready and idle game states living enemies are held in idle.
                    if (GameScreen.isReadyToPlay() && GameScreen.isIdle()) {
                        if (enemy.behavior == 0) {
                            // Regular enemies use updateAi, followed by the extra rules for types
                            // 19 and 20.
                            enemy.updateAi();

                            // Type 19 plays animation 28 after a delay, then is replaced by type 65
                            if (enemy.enemyType == 19 && enemy.action != 10) {
                                // Start timer and initialize duration
                                if (enemy.spawnTime == 0) {
                                    // Type 19 waits 5 s from its first tick; a later spawnTime of
                                    // 0 would restart the timer.
                                    enemy.timerSeconds = 5;
                                    enemy.spawnTime = System.currentTimeMillis();
                                } else if (enemy.animator.getAnimIndex() != 28) {
                                    if (System.currentTimeMillis() - enemy.spawnTime >= enemy.timerSeconds * 1000) {
                                        // Animation 28 is played once before the replacement.
                                        enemy.nextAction(28);
                                    }
                                } else if (enemy.animator.getFrameIndex() >= enemy.animator.getCurrentFrameCount() - 1) {
                                    // The replacement keeps position and facing; removing the old
                                    // one shifts the list, so the index steps back.
                                    addEnemy(new Enemy(65, enemy.posX, enemy.posY, enemy.state, 0));
                                    removeEnemy(enemy);
                                    i--;
                                }
                            }

                            // A type 20 unit stays while it overlaps the player's type 1 box; once
                            // they separate it takes damage equal to hp plus armor, which after
                            // armor is exactly its hp.
                            if (enemy.enemyType == 20 && enemy.action != 11 && enemy.action != 10) {
                                if (!GraphicsUtil.rectsOverlap(enemy.getRects(1), SaveManager.profile.getRects(1))) {
                                    enemy.takeHit(enemy.hp + enemy.armor, 0, 0, enemy.state, 0, 0);
                                }
                            }
                        } else {
                            // Boss behaviors advance only when their phase is due; while acting
                            // they run their scripted sequence.
                            if (enemy.isPhaseDue()) {
                                if (enemy.acting) {
                                    // Behavior 1 dash. Beyond 100 px it walks toward the partner;
                                    // within range it faces the partner, starts the dash animation
                                    // and fixes a per-step offset of one eighth of the distance.
                                    if (enemy.behavior == 1) {
                                        enemy.targetDistance = Utils.distance(enemy.posX, enemy.posY, enemy.partner.posX, enemy.partner.posY);
                                        if (enemy.targetDistance > 100 && !enemy.skillActive) {
                                            enemy.aimAngle = enemy.getPartnerAngle();
                                            enemy.startAction(enemy.aimAngle);
                                            // Each continue ends this enemy's work for the tick,
                                            // so only one stage of the dash runs.
                                            continue;
                                        }

                                        if (!enemy.skillActive) {
                                            enemy.aimAngle = enemy.getPartnerAngle();
                                            enemy.setDirection(GraphicsUtil.codeForAngle(enemy.aimAngle, true));
                                            // The dash animation is group attackFrame for the
                                            // current facing; 20 + state is passed as its
                                            // follow-up.
                                            enemy.pushAction((enemy.attackFrame << 2) + enemy.state, 1, 20 + enemy.state, false);
                                            // Eight steps of one eighth cover the measured
                                            // distance, e.g. 80 px gives steps of 10, if each of
                                            // frames 11 to 18 gets one tick.
                                            long[] angles = GraphicsUtil.polarOffset(enemy.aimAngle, enemy.targetDistance / 8);
                                            enemy.stepX = (byte) FixedMath.fixedToInt(angles[0]);
                                            enemy.stepY = (byte) FixedMath.fixedToInt(angles[1]);
                                            continue;
                                        }

                                        // Frames up to 10 are the wind-up, with stepSize 0 so
                                        // nothing else moves the enemy.
                                        if (enemy.animator.getFrameIndex() <= 10) {
                                            enemy.stepSize = 0;
                                            continue;
                                        }

                                        if (enemy.animator.getFrameIndex() <= 18) {
                                            moveActor(enemy, enemy.stepX, enemy.stepY, true);
                                            continue;
                                        }

                                        // After the movement frames each tick applies the dash hit
                                        // with a push of 30.
                                        enemy.hitWithAttackBox(enemy.attackPower, 30);
                                        // At the end the normal step size is restored and the dash
                                        // offset cleared.
                                        if (enemy.animator.getFrameIndex() >= enemy.animator.getCurrentFrameCount() - 1) {
                                            enemy.stepSize = enemy.defaultDirection;
                                            enemy.stepX = 0;
                                            enemy.stepY = 0;
                                            enemy.acting = false;
                                        }
                                    } else if (enemy.behavior == 2) {
                                    } else if (enemy.behavior == 3) {
                                        // Behavior 3 sub-state 1 plays the charge animation on the
                                        // first tick, then spawns one type 15 enemy per tick
                                        // within 16 px of itself until four exist, and goes idle.
                                        if (enemy.subState == 1) {
                                            if (enemy.phaseCounter == 0) {
                                                enemy.nextAction((enemy.chargeCount << 2) + enemy.state);
                                                enemy.phaseCounter++;
                                            } else if (enemy.phaseCounter == 1) {
                                                if (enemy.shotsFired < 4) {
                                                    addEnemy(new Enemy(15,
                                                                       enemy.posX + GraphicsUtil.randomInRange(-16, 16),
                                                                       enemy.posY + GraphicsUtil.randomInRange(-16, 16),
                                                                       GraphicsUtil.randomInRange(0, 3),
                                                                       0));
                                                    enemy.shotsFired++;
                                                } else {
                                                    enemy.setPhase((byte) 0);
                                                    enemy.phaseCounter = 0;
                                                    enemy.shotsFired = 0;
                                                    enemy.acting = false;
                                                }
                                            }
                                        } else if (enemy.subState == 2) {
                                            // Sub-state 2, started by takeHit, plays the charge
                                            // animation and then hides the boss.
                                            if (enemy.phaseCounter == 0) {
                                                if (!enemy.skillActive) {
                                                    enemy.pushAction((enemy.chargeAnim << 2) + enemy.state, 1, 0, false);
                                                } else if (enemy.animator.getFrameIndex() >= enemy.animator.getCurrentFrameCount() - 1) {
                                                    enemy.visible = false;
                                                    enemy.phaseCounter++;
                                                }
                                            } else if (enemy.phaseCounter == 1) {
                                                // The first tick spawns a type 20 unit on the
                                                // partner in action 11 and moves the hidden boss
                                                // there; its id is kept so it can be found again.
                                                if (!enemy.hasWeb) {
                                                    Enemy web = new Enemy(20, enemy.partner.posX, enemy.partner.posY, 0, 0);
                                                    enemy.setPosition(enemy.partner.posX, enemy.partner.posY);
                                                    web.setPhase((byte) 11);
                                                    enemy.webEnemyId = web.unitId;
                                                    addEnemy(web);
                                                    enemy.hasWeb = true;
                                                } else {
                                                    // The sequence continues when the unit has
                                                    // disappeared or has left action 11; in that case it
                                                    // is killed if it no longer overlaps the partner.
                                                    Enemy webEnemy = (Enemy) GameScreen.findUnitById(enemy.webEnemyId);
                                                    boolean done = false;
                                                    if (webEnemy == null) {
                                                        System.out.println("Mạng nhện biến mất");
                                                        done = true;
                                                    } else if (webEnemy.action != 11) {
                                                        if (!GraphicsUtil.rectsOverlap(webEnemy.getRects(1), webEnemy.partner.getRects(1))) {
                                                            webEnemy.takeHit(webEnemy.hp + webEnemy.armor, 0, 0, webEnemy.state, 0, 0);
                                                        }
                                                        done = true;
                                                    }

                                                    if (done) {
                                                        enemy.webEnemyId = 0;
                                                        enemy.hasWeb = false;
                                                        enemy.phaseCounter++;
                                                    }
                                                }
                                            } else if (enemy.phaseCounter == 2) {
                                                // The boss reappears and plays animation 8 + state,
                                                // the action 11 group, before ending the sequence.
                                                if (!enemy.skillActive) {
                                                    enemy.visible = true;
                                                    enemy.pushAction(8 + enemy.state, 1, 0, false);
                                                } else if (enemy.animator.getFrameIndex() >= enemy.animator.getCurrentFrameCount() - 1) {
                                                    enemy.phaseCounter = 0;
                                                    enemy.acting = false;
                                                }
                                            }
                                        }
                                    } else if (enemy.behavior == 4) {
                                        // Behavior 4 ambush: after delaySeconds plus serial
                                        // seconds, e.g. 1 + 2 = 3 s for the first such enemy, it
                                        // appears on the partner and attacks in action 11.
                                        if (System.currentTimeMillis() - enemy.stateStartTime >= (enemy.delaySeconds + enemy.serial) * 1000) {
                                            if (enemy.action != 11) {
                                                enemy.setPosition(enemy.partner.posX, enemy.partner.posY);
                                                enemy.visible = true;
                                                enemy.setPhase((byte) 11);
                                            } else {
                                                // The hit box is applied on every tick of the attack
                                                // animation.
                                                enemy.hitWithAttackBox(enemy.attackPower, 30);
                                                if (enemy.animator.getFrameIndex() >= enemy.animator.getCurrentFrameCount() - 1) {
                                                    // After the attack it stays visible and keeps
                                                    // updateAi running until the idle timer below hides
                                                    // it again.
                                                    enemy.acting = false;
                                                    enemy.needsRefresh = true;
                                                    enemy.setPhase((byte) 0);
                                                    enemy.stateStartTime = System.currentTimeMillis();
                                                    // Clearing serial means later cycles wait only
                                                    // delaySeconds.
                                                    enemy.serial = 0;
                                                }
                                            }
                                        }
                                    } else if (enemy.behavior == 5) {
                                        // Behavior 5 summon, steps 0 and 1: the boss moves at four
                                        // times its normal speed toward the point half the map
                                        // width across and 60 down, while step 0 plays attackAnimA
                                        // with attackAnimB as follow-up.
                                        if (enemy.summonStep == 0 || enemy.summonStep == 1) {
                                            // The equality test applies the speed-up only once,
                                            // not on every tick.
                                            if (enemy.stepSize == enemy.maxStep) {
                                                enemy.stepSize = (byte) (enemy.maxStep << 2);
                                            }

                                            if (enemy.summonStep == 0) {
                                                if (!enemy.skillActive) {
                                                    enemy.pushAction(enemy.attackAnimA, 1, enemy.attackAnimB, false);
                                                } else if (enemy.animator.getFrameIndex() >= enemy.animator.getCurrentFrameCount() - 1) {
                                                    enemy.summonStep++;
                                                }
                                            }

                                            // At the point, step 1 plays attackAnimC and moves on
                                            // to step 2.
                                            if (enemy.posX == GameCanvas.instance.gameScreen.sceneScreen.mapWidth / 2 && enemy.posY == 60) {
                                                if (enemy.summonStep == 1) {
                                                    enemy.pushAction(enemy.attackAnimC, 1, enemy.attackAnimB, false);
                                                    enemy.summonStep++;
                                                }
                                            } else {
                                                long[] angles = GraphicsUtil.polarOffset(Utils.angleBetween(enemy.posX,
                                                        enemy.posY,
                                                        GameCanvas.instance.gameScreen.sceneScreen.mapWidth / 2,
                                                        60), enemy.stepSize);
                                                moveActor(enemy, FixedMath.fixedToInt(angles[0]), FixedMath.fixedToInt(angles[1]), true);
                                                // Each axis snaps to the target when closer than one
                                                // step, so the exact equality test above can succeed
                                                // instead of overshooting back and forth.
                                                if (Math.abs(GameCanvas.instance.gameScreen.sceneScreen.mapWidth / 2 - enemy.posX) < enemy.stepSize) {
                                                    enemy.setPosition(GameCanvas.instance.gameScreen.sceneScreen.mapWidth / 2, enemy.posY);
                                                }
                                                if (Math.abs(enemy.posY - 60) < enemy.stepSize) {
                                                    enemy.setPosition(enemy.posX, 60);
                                                }
                                            }
                                        } else if (enemy.summonStep == 2) {
                                            // Step 2 restores normal speed and waits for the
                                            // current animation to finish.
                                            if (enemy.stepSize > enemy.maxStep) {
                                                enemy.stepSize = enemy.maxStep;
                                            }
                                            if (enemy.animator.getFrameIndex() >= enemy.animator.getCurrentFrameCount() - 1) {
                                                enemy.summonStep++;
                                            }
                                        } else if (enemy.summonStep == 3) {
                                            // Step 3 spawns one type 19 enemy per tick in action
                                            // 11, at a random point in a fixed area starting at 4,
                                            // 179, until seven exist; then it plays attackAnimD.
                                            if (enemy.spawnedCount < 7) {
                                                Enemy small_pig_enemy = new Enemy(19, 4 + GraphicsUtil.randomInRange(0, 515), 179 + GraphicsUtil.randomInRange(0, 256), GraphicsUtil.randomInRange(0, 3), 0);
                                                small_pig_enemy.setPhase((byte) 11);
                                                addEnemy(small_pig_enemy);
                                                enemy.spawnedCount++;
                                            } else {
                                                enemy.spawnedCount = 0;
                                                enemy.pushAction(enemy.attackAnimD, 1, 0 + enemy.state, false);
                                                enemy.summonStep++;
                                            }
                                        } else if (enemy.summonStep == 4 && enemy.animator.getFrameIndex() >= enemy.animator.getCurrentFrameCount() - 1) {
                                            enemy.summonStep = 0;
                                            enemy.acting = false;
                                        }
                                    } else if (enemy.behavior == 6 || enemy.behavior == 7) {
                                        // Behavior 6 or 7 shot mode: it faces the partner, starts
                                        // animation group specialAnimA and fixes targetAngle, then
                                        // fires on every tick of that animation.
                                        if (enemy.specialMode == 1) {
                                            if (!enemy.skillActive) {
                                                enemy.aimAngle = enemy.getPartnerAngle();
                                                enemy.setDirection(GraphicsUtil.codeForAngle(enemy.aimAngle, true));
                                                enemy.pushAction((enemy.specialAnimA << 2) + enemy.state, 1, 0 + enemy.state, false);
                                                enemy.targetAngle = enemy.aimAngle;
                                            } else {
                                                // fireShot uses the current type 3 box, so
                                                // projectiles come out only on frames that have one.
                                                enemy.fireShot(15, 500);
                                                if (enemy.animator.getFrameIndex() >= enemy.animator.getCurrentFrameCount() - 1) {
                                                    enemy.lastSpecialTime = System.currentTimeMillis();
                                                    enemy.acting = false;
                                                }
                                            }
                                        } else if (enemy.specialMode == 2) {
                                            // Teleport mode: after animation group specialAnimB
                                            // ends, the boss moves to the position returned by
                                            // getPartnerPosition.
                                            if (!enemy.skillActive) {
                                                enemy.aimAngle = enemy.getPartnerAngle();
                                                enemy.setDirection(GraphicsUtil.codeForAngle(enemy.aimAngle, true));
                                                enemy.pushAction((enemy.specialAnimB << 2) + enemy.state, 1, 0 + enemy.state, false);
                                            } else if (enemy.animator.getFrameIndex() >= enemy.animator.getCurrentFrameCount() - 1) {
                                                int[] pos = enemy.getPartnerPosition();
                                                enemy.setPosition(pos[0], pos[1]);
                                                enemy.acting = false;
                                            }
                                        }
                                    }
                                } else {
                                    // Not acting: each behavior checks what starts its next
                                    // sequence, then updateAi runs if needsRefresh is set.
                                    if (enemy.behavior == 1 || enemy.behavior == 2) {
                                    } else if (enemy.behavior == 3) {
                                        // The summon in sub-state 1 starts when the partner is at
                                        // least 200 px away; clearing charging limits it to once
                                        // until the web sequence sets the flag again.
                                        if (enemy.charging && enemy.targetDistance >= 200 && !enemy.acting) {
                                            enemy.subState = 1;
                                            enemy.charging = false;
                                            enemy.acting = true;
                                        }
                                    } else if (enemy.behavior == 4) {
                                        // Behavior 4 waits waitSeconds after its attack; if the
                                        // partner is then out of reach it plays the idle
                                        // animation, with updateAi switched off, and hides again
                                        // at its end to start a new ambush.
                                        if (System.currentTimeMillis() - enemy.stateStartTime >= enemy.waitSeconds * 1000) {
                                            if (!enemy.skillActive) {
                                                if (!enemy.acquireTarget()) {
                                                    enemy.needsRefresh = false;
                                                    enemy.pushAction(enemy.idleFrame, 1, 20 + enemy.state, false);
                                                }
                                            } else if (enemy.animator.getFrameIndex() >= enemy.animator.getCurrentFrameCount() - 1) {
                                                enemy.visible = false;
                                                enemy.acting = true;
                                                enemy.stateStartTime = System.currentTimeMillis();
                                            }
                                        }
                                    } else if (enemy.behavior == 5) {
                                    } else if (enemy.behavior == 6 || enemy.behavior == 7) {
                                        // Special power cooldown
                                        if (enemy.specialUses < enemy.specialMaxUses) {
                                            // One special use is gained for each full
                                            // specialCooldownSec seconds, up to specialMaxUses,
                                            // e.g. 10 s each and at most 2 stored.
                                            if (enemy.specialTimer == 0) {
                                                enemy.specialTimer = System.currentTimeMillis();
                                            } else if (System.currentTimeMillis() - enemy.specialTimer > enemy.specialCooldownSec * 1000) {
                                                enemy.specialUses++;
                                                enemy.specialTimer = 0;
                                            }
                                        }

                                        // Shooting takes priority after 5 s without a shot;
                                        // otherwise a partner beyond 100 px uses up a stored
                                        // teleport.
                                        if (!enemy.acting) {
                                            // Shoot
                                            if (System.currentTimeMillis() - enemy.lastSpecialTime > 5000) {
                                                enemy.specialMode = 1;
                                                enemy.acting = true;
                                            } // Teleport
                                            else if (enemy.targetDistance > 100 && enemy.specialUses > 0) {
                                                enemy.specialMode = 2;
                                                enemy.acting = true;
                                                enemy.specialUses--;
                                            }
                                        }
                                    }
                                    // needsRefresh lets a boss act like a regular enemy between
                                    // its scripted sequences.
                                    if (enemy.needsRefresh) {
                                        enemy.updateAi();
                                    }
                                }
                            }
                        }
                    } else {
                        enemy.setPhase((byte) 0);
                    }
                } else if (enemy.animator != null) {
                    // A corpse stays until its death animation has ended and 2 s have passed since
                    // die; then it is removed and the index steps back so the next enemy is not
                    // skipped.
                    if (enemy.animator.getFrameIndex() >= enemy.animator.getCurrentFrameCount() - 1
                        && System.currentTimeMillis() - enemy.lastUpdateTime >= 2000L) {
                        removeEnemy(enemy);
                        i--;
                    }
                }
            }
        }

    }


    /**
     * Registers the enemy with both the world and the AI list, so it is drawn and updated.
     */
    public static void addEnemy(Enemy e) {
        GameScreen.world.add(e);
        enemies.addElement(e);
    }

    /**
     * A unit that the world still finds is removed from it; otherwise it is passed to releaseUnit.
     * Either way it leaves the AI list.
     */
    private static void removeEnemy(Enemy e) {
        if (GameScreen.findUnitById(e.unitId) != null) {
            GameScreen.world.remove(e);
        } else {
            GameScreen.world.releaseUnit(e);
        }
        enemies.removeElement(e);
    }

    /**
     * Spawns the enemies listed for a scene in the area table. The rows lie between the scene's
     * start and end markers and use tab-separated columns.
     */
    public static void loadAreaEnemies(int scene_id) {
        short[] spawn_rect;
        short[][] spawn_pool;
        // The section runs from a line like scene3: to scene3End, and a missing section leaves the
        // table null so nothing spawns.
        String[][] area_enemies_table = Utils.parseTable(Utils.readText("/bin/enemyarea.txt"), new StringBuffer().append("scene").append(scene_id).append(":").toString(), new StringBuffer().append("scene").append(scene_id).append("End").toString(), null, "\t");
        for (int i = 0; area_enemies_table != null && i < area_enemies_table.length; i++) {
            // Column 2 lists type,count pairs separated by bars, e.g. 3,2|5,1 means two of type 3
            // and one of type 5.
            spawn_pool = Utils.splitShortMatrix(area_enemies_table[i][2], "|", ",");
            // Column 4 is the spawn rectangle as x,y,width,height.
            spawn_rect = Utils.splitShorts(area_enemies_table[i][4], ",");
            // Columns 6 and 7 hold the required phases and events, with 0 meaning no requirement.
            byte[] required_phase = (area_enemies_table[i][6].equals("0") ? null : Utils.splitBytes(area_enemies_table[i][6], ","));
            short[] required_event = (area_enemies_table[i][7].equals("0") ? null : Utils.splitShorts(area_enemies_table[i][7], ","));
            for (int j = 0; j < spawn_pool.length; j++) {
                // The requirements are checked again for every pool entry; a row that fails spawns
                // none of its enemies.
                if (EventRunner.checkPhase(required_phase) && EventRunner.checkRequirements(required_event)) {
                    for (int k = 0; spawn_pool[j][1] > 0 && k < spawn_pool[j][1]; k++) {
                        // Each enemy gets a random point inside the rectangle, e.g. 100,200,50,40
                        // gives x from 100 to 150 and y from 200 to 240, and a random facing.
                        short center_x = (short) GraphicsUtil.randomInRange(spawn_rect[0], spawn_rect[0] + spawn_rect[2]);
                        short center_y = (short) GraphicsUtil.randomInRange(spawn_rect[1], spawn_rect[1] + spawn_rect[3]);
                        addEnemy(new Enemy(spawn_pool[j][0], center_x, center_y, GraphicsUtil.randomInRange(0, 3), 0));
                    }
                }
            }
        }
    }
}
