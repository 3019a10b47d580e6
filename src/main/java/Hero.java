/*
 * The player's fighter: it reads its starting role, stats and equipment from the team text, turns
 * key input into walking, dashing, box pushing and pulling and attacks, picks a target and facing
 * for the held weapon, and takes damage with armor, knockback and brief invulnerability. tick runs
 * every frame and drives handleAttackInput, updateTarget and the timers, while paint draws the
 * target and reload markers. Equipment moves between the three hero slots and the shared
 * SaveManager.teamEquips bag. initResources must run before any painting, since it builds
 * SaveManager.profile and the static effect animators. save and load write and read the same field
 * order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Fighter {
	/**
	 * Skill codes in this table make getSkillPhase hold the matching weapon and enter phase 3;
	 * getDirectionFrame returns values from this table.
	 */
	private static final byte[] dirCodesA = {7, 9, 11, 13, 15, 17};

    /**
     * Skill codes in this table make getSkillPhase hold the matching weapon and enter phase 4.
     */
    private static final byte[] dirCodesB = {8, 10, 12, 14, 16, 18};
    /**
     * Index 0 is max health, 1 current health, 2 max stamina and 3 current stamina; heal and
     * restoreStamina clamp 1 and 3 to 0 and 2.
     */
    public int[] stats;
	/**
	 * Slots 0 and 1 hold weapons and slot 2 holds the ShopItem whose defence getArmorValue reads.
	 */
	public Equipment[] weapons;
	/**
	 * The weapon in hand. It may be the cached melee weapon from lockTarget rather than
	 * weapons[curWeaponSlot].
	 */
	public Actor weapon;
    /**
     * Cached by lockTarget once found and reused on every later attack.
     */
    private Player meleeWeapon;
    /**
     * The part names now on the sprite sheet; changeEquipSet compares a new set against these
     * before swapping.
     */
    private String[] equipNames;
    /**
     * Walking step size; phases 0 and 1 restore stepSize to it and the dash uses one and a half
     * times it.
     */
    private byte baseSpeed;
	/**
	 * Buff length in whole seconds; tick ends the buff once buffSeconds * 1000 ms have passed.
	 */
	private byte buffSeconds;
	private long buffStartTime;
	/**
	 * While true, a dash costs no stamina.
	 */
	private boolean buffActive;
	private byte targetMode;
	private long lastHitTime;
	private boolean touchFlag;
    /**
     * Milliseconds the invulnerability lasts, counted from invulnerableStartTime.
     */
    private int invulnerableDelay;
	private long invulnerableStartTime;
	private boolean invulnerable;
	/**
	 * Zero means no regeneration step is pending; otherwise the time the next one point of stamina
	 * started waiting.
	 */
	private long statRegenStartTime;
	/**
	 * 0 or 1, the weapon slot chosen by selectWeapon; slot 2 is never held.
	 */
	public byte curWeaponSlot;
	/**
	 * Item id shown on the shortcut; tick replaces it when it is zero or none are left.
	 */
	private int shortcutItemNum;
	/**
	 * Set only by load, so it tells that the hero came from a save.
	 */
	public boolean loaded;
	/**
	 * Marker drawn under the current partner; its animation index shows the enemy's health band.
	 */
	private static Animator indicatorEffect;
	/**
	 * Shown under the hero while a gun reloads.
	 */
	private static Animator loadEffect;
	/**
	 * Time of the last accepted direction press; zero until the first one, which stops that first
	 * press from dashing.
	 */
	private long lastMoveTime;
	private int lastDirection;
	private boolean probingDash;
	/**
	 * Shown by drawIndicator under the profile's feet when an interaction is possible.
	 */
	private static Animator buttonEffect;

    static {
        String[] statLabels = {"Huyết lượng max", "Huyết lượng hiện tại: ",
                "Thể lực max", "Thể lực hiện tại: "};
    }

    /**
     * Reads the role section of /data/team.txt. The "Đánh số" value picks both the role id entry
     * and the role folder, so the same index roleIndex is used for both tables. Stamina always
     * starts at 100, and current health and stamina start full.
     */
    public Hero() {
        String roleSection;
        // The same team text is passed to loadEquip below, so it is read only once.
        String teamStr = Utils.readText("/data/team.txt");
        roleSection = Utils.extractSection(teamStr, "role:", "roleEnd");
        // roleIndex selects the entry in both SceneScreen.roleIds and SceneScreen.roleFiles, so
        // those two tables must stay in the same order.
        short roleIndex = GameData.indexOfShort(SceneScreen.roleIds, Utils.readShort(roleSection, "Đánh số"));
        this.unitId = SceneScreen.roleIds[roleIndex];
        baseSpeed = Utils.readByte(roleSection, "Tốc độ");
        // The hero starts at walking speed before any phase is set.
        this.stepSize = baseSpeed;
        this.stats = new int[4];
        this.stats[0] = Utils.readInt(roleSection, "Huyết lượng");
        this.stats[1] = this.stats[0];
        this.stats[2] = 100;
        this.stats[3] = this.stats[2];
        // The team money is stored globally, not on the hero, so it is shared with the rest of the
        // save.
        SaveManager.teamMoney = Utils.readInt(roleSection, "Tiền");

        String resPath = "/role/" + SceneScreen.roleFiles[roleIndex];
        Animator roleAnimator = GraphicsUtil.loadAnimation(null, resPath, 1, true);
        // Registers the hero on the player team with the loaded animator and walking speed before
        // equipment is attached.
        this.init(Fighter.TEAM_PLAYER, roleAnimator, baseSpeed, 0, 0, 0, 0);
        // Taken from the freshly loaded sheet so the first changeEquipSet has a baseline to
        // compare against.
        this.equipNames = this.animator.sheet.getEquipNames();
        // Must follow init, since loadEquip ends with setPhase, which sets sprite frames on the
        // animator.
        this.loadEquip(teamStr);
    }

    /**
     * Fills the three hero slots from the curEquip rows, appends every bagEquip id to the bag,
     * then stores bagItem rows as team items and sets the idle phase.
     */
    private void loadEquip(String teamStr) {
        // Slot 0 is current by default; holdWeapon is not called here, so no weapon is in hand
        // until one is selected or a skill or attack picks one.
        this.curWeaponSlot = 0;
        this.weapons = new Equipment[3];
        // Each row number is the slot. Rows 0 and 1 become weapons: itemKinds 1 gives a Player,
        // anything else a Gun. Row 2 becomes a ShopItem, and any further rows are ignored.
        short[][] arrays = Utils.parseShortTable(teamStr, "curEquip:", "end", "=");
        for (byte j = 0; j < arrays.length; j++) {
            if (arrays[j] != null) {
                short partId = arrays[j][0];
                byte slot = j;
                if (slot != 0 && slot != 1) {
                    if (slot == 2) {
                        this.setWeapon(slot, new ShopItem(partId));
                    }
                } else {
                    // The part id's position in GameData.idTable is also its row in
                    // GameData.weaponKinds.
                    short kindIndex = GameData.indexOfShort(GameData.idTable, partId);
                    if (GameData.weaponKinds[kindIndex] == 1) {
                        this.setWeapon(slot, new Player(partId));
                    } else {
                        this.setWeapon(slot, new Gun(partId));
                    }
                }
			}
        }

        // Bag rows may list several ids; ids up to 100 are looked up as weapons and larger ids
        // become ShopItems. For example 40 becomes a Player or Gun by its kind, and 150 a
        // ShopItem.
        short[][] array = Utils.parseShortTable(teamStr, "bagEquip:", "end", "=");
        for (int i = 0; i < array.length; ++i) {
            for (int j = 0; array[i] != null && j < array[i].length; ++j) {
                if (array[i][j] <= 100) {
                    short k = GameData.indexOfShort(GameData.idTable, array[i][j]);
                    if (GameData.weaponKinds[k] == 1) {
						Equipment.appendTo(new Player(array[i][j]));
					} else {
						Equipment.appendTo(new Gun(array[i][j]));
					}
                } else {
					Equipment.appendTo(new ShopItem(array[i][j]));
				}
            }
        }

		SaveManager.teamItems = Utils.extractItemRows(teamStr, "bagItem:", "end", "=");
        // Idle phase; setPhase ignores it if the health read from the file is zero or less.
        this.setPhase((byte) 0);
    }

    public final void paint(Graphics g) {
        this.paintUnit(g);
        // partner is set only by updateTarget, for an enemy or a treasure box, and cleared on
        // weapon changes and death.
        if (this.partner != null) {
            short offset = 0;
            if (((Component) this.partner).kind == 1) {
				Enemy enemy = (Enemy) this.partner;
                // Health is split in thirds: with maxHp 90, hp 25 is below 30 and shows index 2,
                // hp 50 is below 60 and shows 1, and hp 80 shows 0.
                if (enemy.hp < enemy.maxHp / 3) {
					indicatorEffect.setAnimIndex(2);
                } else if (enemy.hp < enemy.maxHp * 2 / 3) {
					indicatorEffect.setAnimIndex(1);
                } else {
					indicatorEffect.setAnimIndex(0);
                }
                // The marker sits at the enemy's bottom edge; for a box it sits at its hit line
                // instead.
                offset = enemy.getBottomY();
			} else if (((Component) this.partner).kind == 12) {
				offset = ((TreasureBox) this.partner).getHitY();
            }
            indicatorEffect.setPosition(this.partner.posX, offset);
            indicatorEffect.paint(g);
            // The marker advances only on even frames, so it plays at half the frame rate.
            if (GameCanvas.instance.frameCounter % 2 == 0) indicatorEffect.nextFrame(true);
        }
        // Any weapon whose weaponType is not 1 is treated as a Gun here.
        if (this.weapon != null && this.weapon.weaponType != 1 && ((Gun) this.weapon).isReloading()) {
            loadEffect.setPosition(this.posX, this.getBottomY());
            loadEffect.paint(g);
            if (GameCanvas.instance.frameCounter % 2 == 0) loadEffect.nextFrame(true);
        }
        if (GameConfig.debug) {
            g.setColor(16777215);
            g.drawString("Huyết lượng: " + this.stats[1], this.posX, this.getBottomY(), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

	/**
	 * Runs once per frame: shots, the current weapon, movement, then the timed states
	 * (invulnerability, stamina regeneration, buff) and the shortcut item.
	 */
	public final void tick() {
		Shot.updateAll();
        if (this.weapon != null) {
			this.weapon.update();
            // When lockTarget has put the melee weapon in hand, the slot weapon is updated as well
            // so its own timers keep running.
            if (this.weapons[this.curWeaponSlot] != null && this.weapon.uid != this.weapons[this.curWeaponSlot].uid) {
				((Actor) this.weapons[this.curWeaponSlot]).update();
            }
        }
		// Input is handled after the weapons update and before timers, so a key press in this
		// frame acts on the updated weapon state.
		this.handleAttackInput();
        if (this.invulnerable) {
            long elapsed = System.currentTimeMillis() - this.invulnerableStartTime;
            if (elapsed >= this.invulnerableDelay) {
				this.invulnerable = false;
				this.invulnerableDelay = 0;
				this.invulnerableStartTime = 0L;
            }
        }
		// Re-run every frame so the partner is dropped once it leaves range or stops being valid.
		this.updateTarget();
        // Stamina returns one point per step: the first frame below max only records a start time,
        // and the first frame at least 100 ms later adds a point and resets it to zero, so each
        // point takes 100 ms plus one frame.
        if (this.stats[3] < this.stats[2]) {
            if (this.statRegenStartTime == 0L) {
				this.statRegenStartTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - this.statRegenStartTime >= 100L) {
				++this.stats[3];
				this.statRegenStartTime = 0L;
            }
        }

        // A scripted battle is finished only when no formation or enemy is active, the hero is not
        // dead (phase 10) and no shot aimed at the player remains; the script then continues from
        // step 0.
        if (GameScreen.scriptedBattle && !Formation.isActive() && !Enemy.anyActive() && this.action != 10 && !Shot.hasShotForPlayer()) {
			GameScreen.scriptedBattle = false;
			this.setPhase((byte) 0);
            GameCanvas.instance.gameScreen.scriptEngine.advance(0);
            System.out.println("Bạn đã phá đảo hình thức chiến đấu Kịch bản!");
        }

        if (this.buffActive) {
            long elapsed = System.currentTimeMillis() - this.buffStartTime;
            if (elapsed >= this.buffSeconds * 1000) {
				this.buffActive = false;
				this.buffStartTime = 0L;
				this.buffSeconds = (byte) 0;
            }
        }

        // With the shortcut open and its item unset or used up, the first team item with kind 1
        // whose first effect value is 1 or 2 becomes the shortcut. The return only skips the rest
        // of this loop, since this is the last step of tick.
        if (SaveManager.shortCutUiOpen && (this.shortcutItemNum <= 0 || ItemEffects.countOf(this.shortcutItemNum) == 0)) {
            for (byte i = 0; SaveManager.teamItems != null && i < SaveManager.teamItems.length; ++i) {
                short idx = GameData.indexOfShort(GameData.itemIds, SaveManager.teamItems[i][0]);
                if (GameData.itemKinds[idx] == 1 && (GameData.consumableEffects[idx][0] == 1 || GameData.consumableEffects[idx][0] == 2)) {
					this.shortcutItemNum = SaveManager.teamItems[i][0];
                    return;
                }
            }
        }
    }

    /**
     * Codes 2 and 5 move along x and 1 and 6 along y. A second press of the same code within 399
     * ms of the previous one tries a dash; any other press walks. For example, pressing 5 at 1000
     * ms and again at 1300 ms gives 300 < 399, so tryMoveX becomes +stepSize.
     */
    public final void onDirectionInput(int direction) {
        if (this.isReadyToAct()) {
            long currentTimeMillis = System.currentTimeMillis();
            long dashHoldTime = 399L;
            if (this.lastMoveTime > 0L && currentTimeMillis - this.lastMoveTime < dashHoldTime && direction == this.lastDirection) {
                int tryMoveX = 0;
                int tryMoveY = 0;
                if (this.lastDirection == 2) {
                    tryMoveX = -1 * this.stepSize;
                } else if (this.lastDirection == 5) {
                    tryMoveX = this.stepSize;
                } else if (this.lastDirection == 1) {
                    tryMoveY = -1 * this.stepSize;
                } else if (this.lastDirection == 6) {
                    tryMoveY = this.stepSize;
                }

                // probingDash is only true while checkMove probes the dash path, so canHit rejects
                // enemy contacts during that probe.
                this.probingDash = true;
                // The dash needs at least 30 stamina and a clear path one step ahead; otherwise
                // the press does nothing, not even a walk.
                if (this.stats[3] >= 30 && !Fighter.checkCollision(this, this.getRects(1), tryMoveX, tryMoveY)) {
                    this.setPhase((byte) 2);
                    if (this.buffActive) {
                        System.out.println("Vô hạn thể lực...");
                    } else {
                        this.stats[3] -= 30;
                    }
                }
                this.probingDash = false;
            } else {
                this.setPhase((byte) 1);
            }
            // Updated on dash presses too, so a third quick press of the same direction tries
            // another dash.
            this.lastMoveTime = currentTimeMillis;
            this.lastDirection = direction;
        }
    }

    /**
     * Finds a weapon with weaponType 1 from the team equipment first, then from slots 0 and 1, and
     * keeps it for later calls. The search runs again only while none has been found.
     */
    private void lockTarget() {
        if (this.meleeWeapon == null) {
            for (byte i = 0; SaveManager.teamEquips != null && i < SaveManager.teamEquips.length; ++i) {
                if (SaveManager.teamEquips[i].kind == 0 && ((Actor) SaveManager.teamEquips[i]).weaponType == 1) {
                    this.meleeWeapon = (Player) SaveManager.teamEquips[i];
                    break;
                }
            }

            if (this.meleeWeapon == null) {
                if (this.weapons[0] != null && ((Actor) this.weapons[0]).weaponType == 1) {
                    this.meleeWeapon = (Player) this.weapons[0];
                } else if (this.weapons[1] != null && ((Actor) this.weapons[1]).weaponType == 1) {
                    this.meleeWeapon = (Player) this.weapons[1];
                }
            }
        }

        // The melee weapon is used when a live, visible enemy or a closed box with flag 3
        // (animation 0) is closer than 35; otherwise the slot weapon is held.
        if (this.meleeWeapon != null) {
            int enemyNear = 0;

            for (short i = 0; i < Enemy.enemies.size(); ++i) {
                Enemy enemy = (Enemy) Enemy.enemies.elementAt(i);
                if (enemy.isNormal() && enemy.action != 10 && enemy.visible
                        && Utils.distance(enemy.posX, enemy.posY, this.posX, this.posY) < 35) {
                    enemyNear = 1;
                    break;
                }
            }

            if (enemyNear == 0) {
                for (short i = 0; GameScreen.boxes != null && i < GameScreen.boxes.length; ++i) {
                    if (Utils.contains(GameScreen.boxes[i].flags, 3) && ((TreasureBox) GameScreen.boxes[i]).animator.getAnimIndex() == 0) {
                        int distance = Utils.distance(GameScreen.boxes[i].posX, GameScreen.boxes[i].posY, this.posX, this.posY);
                        if (distance < 35) {
                            enemyNear = 1;
                            break;
                        }
                    }
                }
            }

            if (enemyNear != 0) {
                this.holdWeapon(this.meleeWeapon);
            } else {
                this.holdWeapon(this.weapons[this.curWeaponSlot]);
            }
        }

        if (this.weapon != null) {
            // Refreshes the partner for the weapon now in hand before the facing is worked out.
            this.updateTarget();
            int fixedFacing = 0;
            // A weaponType 5 gun whose ammo has shot behaviour 3 leaves the facing unchanged.
            if (this.weapon.weaponType == 5) {
                short shotRow = GameData.indexOfShort(GameData.shotKeys, ((Gun) this.weapon).getAmmoId());
                if (GameData.shotBehaviours[shotRow] == 3) {
                    fixedFacing = 1;
                }
            }

            if (fixedFacing == 0) {
                byte facing;
                if (this.partner != null) {
                    // map the angle towards the partner onto one of eight facings
                    int d;
                    // Each facing covers a 45-degree sector centred on a multiple of 45 degrees,
                    // with 0 wrapping from 340 to 24. For example d = 100 falls in 70..114 and
                    // gives facing 0, and d = 350 gives 3.
                    if ((d = this.getPartnerAngle()) >= 0 && d < 25 || d >= 340 && d <= 359) {
                        facing = 3;
                    } else if (d >= 25 && d < 70) {
                        facing = 7;
                    } else if (d >= 70 && d < 115) {
                        facing = 0;
                    } else if (d >= 115 && d < 160) {
                        facing = 4;
                    } else if (d >= 160 && d < 205) {
                        facing = 2;
                    } else if (d >= 205 && d < 250) {
                        facing = 6;
                    } else if (d >= 250 && d < 295) {
                        facing = 1;
                    } else if (d >= 295 && d < 340) {
                        facing = 5;
                    } else {
                        facing = this.state;
                    }
                } else {
                    facing = this.state;
                }

                this.setDirection(facing);
            }

            // Focus is cleared again in handleAttackInput as soon as key 8 is released.
            this.weapon.setFocused(true);
            this.weapon.trigger();
        }
    }

	/**
	 * Direction keys are checked in the order 2, 5, 1, 6 and then 8, so only the first held key
	 * counts and attacking needs no direction key held. Key codes 2, 5, 1 and 6 become move
	 * directions 2, 3, 1 and 0.
	 */
	public final void handleAttackInput() {
        if (this.isReadyToAct()) {
            int moveDir = -1;
            if (GameCanvas.isKeyDown(2)) {
				moveDir = 2;
            } else if (GameCanvas.isKeyDown(5)) {
				moveDir = 3;
            } else if (GameCanvas.isKeyDown(1)) {
				moveDir = 1;
            } else if (GameCanvas.isKeyDown(6)) {
				moveDir = 0;
			} else if (GameCanvas.isKeyDown(8)) {
				this.lockTarget();
            } else if (this.action == 1) {
				this.setPhase((byte) 0);
            }

            // While a box is attached, moving toward attachSide queues action 9 and moves the hero
            // before the box; any other allowed direction queues action 7 and moves the box first.
            // moveCheck returning true blocks the move.
            if (TreasureBox.isActive()) {
                if (moveDir >= 0 && Utils.contains(TreasureBox.pushDirections, moveDir)) {
                    if (moveDir == TreasureBox.attachSide) {
                        if (!TreasureBox.moveCheck((byte) moveDir, GameScreen.boxes[TreasureBox.attachedIndex], this)) {
							this.setQueuedAction((byte) 9);
							this.performAction((byte) moveDir);
							TreasureBox.moveActive((byte) moveDir);
                        } else {
                            System.out.println("Chưa đủ kéo động điều kiện, phương hướng : " + moveDir);
                        }
                    } else if (!TreasureBox.moveCheck((byte) moveDir, this, GameScreen.boxes[TreasureBox.attachedIndex])) {
						TreasureBox.moveActive((byte) moveDir);
						this.setQueuedAction((byte) 7);
						this.performAction((byte) moveDir);
                    } else {
                        System.out.println("Chưa đủ thôi động điều kiện, phương hướng : " + moveDir);
                    }
                } else if (this.action == 9) {
					this.setPhase((byte) 8);
                } else if (this.action == 7) {
					this.setPhase((byte) 6);
                }
            } else if (moveDir >= 0) {
				this.performAction((byte) moveDir);
            }
        } else if (this.action == 2) {
			this.setQueuedAction((byte) 2);
			this.performAction(this.state);
        }

        if (!GameCanvas.isKeyDown(8) && this.weapon != null) {
			this.weapon.setFocused(false);
        }
    }

    /**
     * oldSet is compared element by element with equipNames, so it must be no longer than
     * equipNames; if any name differs the sheet swaps parts and oldSet becomes the current names.
     */
    private void changeEquipSet(String[] newSet, String[] oldSet) {
        if (oldSet != null) {
            boolean differs = false;

            for (int i = 0; i < oldSet.length; ++i) {
                if (!oldSet[i].equals(this.equipNames[i])) {
                    differs = true;
                    break;
                }
            }

            if (differs) {
				this.animator.sheet.replaceEquipNames(newSet, oldSet);
                this.equipNames = oldSet;
                System.out.println("Chấp hành nhân vật hoán trang");
            }
        } else {
            System.out.println("Kiểm tra đo lường nhân vật hoán trang thất bại, hoán trang tin tức vi không!");
        }
    }

	public final void startBuff(int seconds) {
		this.buffActive = true;
		// The int is narrowed to a byte, so the duration must fit in a byte.
		this.buffSeconds = (byte) seconds;
		this.buffStartTime = System.currentTimeMillis();
    }

	public final boolean hasTwoWeapons() {
        return this.weapons[0] != null && this.weapons[1] != null;
	}

	public final void equipOtherWeapon() {
        if (this.hasTwoWeapons()) {
			// Selects slot 1 when 0 is current and 0 otherwise.
			this.selectWeapon(this.otherWeaponSlot());
        }
    }

	public final void reloadWeapon() {
        if (this.weapon != null && this.weapon.weaponType != 1) {
			((Gun) this.weapon).startReload();
        }
    }

	public final void setWeapon(byte slot, Equipment equip) {
		// Whatever was in the slot goes back to the bag before being replaced.
		Equipment.appendTo(this.weapons[slot]);
        this.weapons[slot] = equip;
        if (equip != null) {
            if (SaveManager.teamEquips != null) {
                int i = -1;

                int j;
                // The new equipment is removed from the bag by uid: later entries shift left and
                // the array shrinks by one. For example with 4 entries and a match at 1, entries 2
                // and 3 move to 1 and 2 and the first 3 are kept.
                for (j = 0; j < SaveManager.teamEquips.length; ++j) {
                    if (equip.uid == SaveManager.teamEquips[j].uid) {
                        i = j;
                        break;
                    }
                }

                if (i >= 0) {
                    for (j = i; j < SaveManager.teamEquips.length - 1; ++j) {
                        SaveManager.teamEquips[j] = SaveManager.teamEquips[j + 1];
                    }

                    Equipment[] newArray = new Equipment[SaveManager.teamEquips.length - 1];
                    System.arraycopy(SaveManager.teamEquips, 0, newArray, 0, SaveManager.teamEquips.length - 1);
                    SaveManager.teamEquips = newArray;
                }
            }
        } else {
            System.out.println("Dời trừ trang bị vi không");
        }
    }

	public final void unequip(byte equipSlot) {
        if (this.weapons[equipSlot] != null) {
			Equipment.appendTo(this.weapons[equipSlot]);
			this.weapons[equipSlot] = null;
            // Removing the held slot clears the weapon and switches to the other slot if it holds
            // something, otherwise returns to idle.
            if (equipSlot == this.curWeaponSlot) {
				this.weapon = null;
                if (this.weapons[this.otherWeaponSlot()] != null) {
					this.selectWeapon(this.otherWeaponSlot());
                } else {
					this.setPhase((byte) 0);
                }
            }
        }
    }

    private byte otherWeaponSlot() {
        // Any slot other than 0 counts as 1 here, so the result is always 0 or 1.
        return this.curWeaponSlot == 0 ? (byte) 1 : (byte) 0;
	}

	public final void selectWeapon(byte slot) {
        // curWeaponSlot changes even when holdWeapon then skips the weapon because it is already
        // in hand.
        if (this.weapons[slot] != null && this.weapons[slot].kind == 0) {
			this.curWeaponSlot = slot;
			this.holdWeapon(this.weapons[slot]);
        }
    }

    /**
     * Only kind 0 equipment with a different uid is accepted, so selecting the current weapon
     * again does nothing. The previous weapon loses its owner and the partner is cleared. A
     * positive level swaps the costume found under costumeIds.
     */
    private void holdWeapon(Equipment equipment) {
        if (equipment != null && equipment.kind == 0 && (this.weapon == null || equipment.uid != this.weapon.uid)) {
			this.partner = null;
            if (this.weapon != null) {
				this.weapon.owner = null;
            }

			// weapon is assigned before setPhase(3) because that phase reads this.weapon.stance.
			this.weapon = (Actor) equipment;
			this.setPhase((byte) 3);
			this.weapon.owner = this;
            byte level = this.weapon.costume;
            if (level > 0) {
                short index;
                if ((index = GameData.indexOfByte(GameData.partSetIds, level)) >= 0) {
                    this.changeEquipSet(GameData.partNames[index], GameData.partReplacements[index]);
                }
            } else {
                // A costume level of zero or less passes the sheet's own names, which restores the
                // default parts if another set was on.
                this.changeEquipSet(this.animator.sheet.getEquipNames(), this.animator.sheet.getEquipNames());
            }
        }
    }

    /**
     * Frames 0 to 6 have four directions each, so diagonal states 4 to 7 are folded onto 0 to 3
     * and this.state stays folded. Frames from 7 on have eight directions starting at 28. For
     * example frame 2 with state 1 gives 9, and frame 7 with state 5 gives 28 + 0 + 5 = 33.
     */
    private void setSpriteFrame(int frameIndex) {
        if (this.animator != null) {
            int animIndex;
            if (frameIndex <= 6) {
                if (this.state > 3) {
					this.state -= 4;
                }
                animIndex = (frameIndex << 2) + this.state;
            } else {
                animIndex = 28 + ((frameIndex - 7 << 3) + this.state);
            }

            // The frame restarts only when the animation really changes, so repeated calls with
            // the same phase do not reset it.
            if (this.animator.getAnimIndex() != animIndex) {
				this.animator.setAnimIndex(animIndex);
				this.animator.setFrameIndex(0);
            }
        }
    }

    public final void setPhase(byte phaseIndex) {
        // Once health is zero or less, every phase except death (10) is ignored.
        if (this.stats[1] > 0 || phaseIndex == 10) {
			this.action = phaseIndex;
            if (this.action == 0) {
				this.stepSize = this.baseSpeed;
				this.setSpriteFrame(0);
            } else if (this.action == 1) {
				this.stepSize = this.baseSpeed;
				this.setSpriteFrame(1);
            } else if (this.action == 2) {
				// For example baseSpeed 4 gives a dash step of 6; integer division drops the half
				// for odd speeds.
				this.stepSize = (byte) (this.baseSpeed * 3 / 2);
				this.setSpriteFrame(2);
            } else if (this.action == 3) {
				// Phases 3 and 4 use the weapon's stance and the frame after it. findWeaponByAct
				// relies on this pairing.
				this.setSpriteFrame(this.weapon.stance);
            } else if (this.action == 4) {
				GameCanvas.playSfx(this.weapon.attackSound);
				this.setSpriteFrame(this.weapon.stance + 1);
            } else if (this.action == 5) {
				this.setSpriteFrame(3);
            } else if (this.action != 7 && this.action != 6) {
                if (this.action != 9 && this.action != 8) {
                    if (this.action == 10) {
						this.setSpriteFrame(6);
                    } else if (this.action == 12) {
						// Phase 12 uses hitRange directly as the animation index, as stored by
						// getSkillPhase.
						this.animator.setAnimIndex(this.hitRange);
						this.animator.setFrameIndex(0);
                    }
                } else {
					this.stepSize = TreasureBox.pushStep;
					this.setSpriteFrame(5);
                }
            } else {
				this.stepSize = TreasureBox.pushStep;
				this.setSpriteFrame(4);
            }
			// Records the phase even when it has no sprite branch, such as phase 11.
			this.setLastAction(this.action);
        }
    }

    /**
     * Inverse of setSpriteFrame. Indices 0–31 divide by 4 and higher ones use (n-28)/8+7, so 9
     * gives phase frame 2 and 36 gives 8. Codes in dirCodesA or dirCodesB also switch the weapon
     * to the weapon with that stance. Unknown codes become phase 12 and store the raw index in
     * hitRange.
     */
    public final byte getSkillPhase(int direction) {
        int index;
        // The phases chosen below match the frames in setPhase: index 3 gives phase 5 (frame 3), 4
        // gives 7 (frame 4), 5 gives 9 (frame 5) and 6 gives 10 (frame 6).
        if (direction / 4 <= 7) {
            index = direction / 4;
        } else {
            index = (direction - 28) / 8 + 7;
        }
        byte selectedDirection = (byte) index;
        int phase;
        if (selectedDirection == 1) {
            phase = 1;
        } else if (selectedDirection == 2) {
            phase = 2;
        } else if (selectedDirection == 0) {
            phase = 0;
        } else if (selectedDirection == 3) {
            phase = 5;
        } else if (selectedDirection == 4) {
            phase = 7;
        } else if (selectedDirection == 5) {
            phase = 9;
        } else if (selectedDirection == 6) {
            phase = 10;
        } else if (Utils.contains(dirCodesA, selectedDirection)) {
            this.holdWeapon(this.findWeaponByAct(selectedDirection));
            phase = 3;
        } else if (Utils.contains(dirCodesB, selectedDirection)) {
            this.holdWeapon(this.findWeaponByAct(selectedDirection));
            phase = 4;
        } else {
            this.hitRange = (short) direction;
            phase = 12;
        }

        return (byte) phase;
    }

    /**
     * Recovers the facing from an animation index, for example 9 gives 1 and 33 gives (33-20)%8 =
     * 5. It calls getSkillPhase, so it can change the weapon as a side effect. Phase 12 keeps the
     * current state.
     */
    public final byte getSkillAction(int index) {
        int result = this.state;
        // Any result other than phase 12 also applies that phase's weapon selection before the
        // facing is read.
        if (this.getSkillPhase(index) != 12) {
            if (index / 4 <= 6) {
                result = index % 4;
            } else {
                result = (index - 20) % 8;
            }
        }

        return (byte) result;
    }

    /**
     * Looks in the equipped slots before the team equipment. It matches a weapon whose stance is
     * the code or one less.
     */
    private Actor findWeaponByAct(byte direction) {
        Actor actor;
        byte i;
        for (i = 0; this.weapons != null && i < this.weapons.length; ++i) {
            if (this.weapons[i] != null && this.weapons[i].kind == 0) {
                actor = (Actor) this.weapons[i];
                // Because a weapon matches its stance or stance + 1, the same weapon serves both
                // the phase 3 and phase 4 codes of a pair.
                if (actor.stance == direction || actor.stance + 1 == direction) {
                    return actor;
                }
            }
        }

        for (i = 0; SaveManager.teamEquips != null && i < SaveManager.teamEquips.length; ++i) {
            if (SaveManager.teamEquips[i].kind == 0) {
                actor = (Actor) SaveManager.teamEquips[i];
                if (actor.stance == direction || actor.stance + 1 == direction) {
                    return actor;
                }
            }
        }

        System.out.println("getWeaponByAct trong ha\u0300nh trang không tìm được phải cần vũ khí");
        return null;
    }

    /**
     * The partner is only tracked during phase 3 with a weapon whose weaponType is not 1. A partner
     * that is still valid and within maxRange is kept. Otherwise the nearest valid party member
     * within maxRange is chosen, or none.
     */
    private void updateTarget() {
        if (this.weapon != null && this.weapon.weaponType != 1) {
            if (GameScreen.world != null) {
                byte partnerAction = this.action;
                // In phase 4 the partner is kept as it is; only phase 3 searches, and any other
                // phase drops the partner.
                if (partnerAction == 3 || partnerAction == 4) {
                    int i1;
					if (partnerAction == 3) {
                        if (this.partner != null) {
                            i1 = Utils.distance(this.posX, this.posY, this.partner.posX, this.partner.posY);
							if (isValidTarget(this.partner) && i1 < ((Gun) this.weapon).maxRange) {
                                return;
                            }

							this.partner = null;
                        }

                        if (this.partner == null) {
                            int closestDistance = 0;
                            int closestIndex = -1;
							Component[] partyMembers = GameScreen.world.entities;

                            // Scans every world entity, not only enemies, so valid treasure boxes
                            // can become the partner too.
                            for (i1 = 0; partyMembers != null && i1 < partyMembers.length; ++i1) {
								if (isValidTarget(partyMembers[i1])) {
                                    int distance = Utils.distance(this.posX, this.posY, partyMembers[i1].posX, partyMembers[i1].posY);
                                    if (distance < ((Gun) this.weapon).maxRange && (closestDistance == 0 || distance < closestDistance)) {
                                        closestIndex = i1;
                                        closestDistance = distance;
                                    }
                                }
                            }

                            if (closestIndex >= 0) {
								this.partner = partyMembers[closestIndex];
                            }

                            return;
                        }
                    }
                } else if (this.partner != null) {
					this.partner = null;
                }
            }
        }
    }

    /**
     * Enemies count only when visible, on the enemy team, in their normal state, not dead and with
     * a hit rectangle; boxes count only with flag 2 and in state 0. Anything else, including null,
     * is rejected.
     */
    private static boolean isValidTarget(Component component) {
        boolean validTarget = false;
        if (component != null) {
            if (component.kind == 1) {
				if (component.visible && ((Fighter) component).team == Fighter.TEAM_ENEMY) {
                    Enemy enemy = (Enemy) component;
                    if (enemy.isNormal() && enemy.action != 10 && enemy.getRects(2) != null) {
						validTarget = true;
                    }
                }
            } else if (component.kind == 12) {
                TreasureBox box = (TreasureBox) component;
                if (Utils.contains(box.flags, 2) && box.isState((byte) 0)) {
					validTarget = true;
                }
            }
        }

        return validTarget;
	}

	public final boolean holdsMeleeWeapon() {
		boolean melee = false;
        if (this.weapon != null) {
			melee = this.weapon.weaponType == 1;
        }

		return melee;
    }

	/**
	 * Returns the middle of the partner's hit rectangle laid out as x, y, width, height, or null
	 * when there is no partner or no such rectangle. For example {10, 20, 30, 40} gives {25, 40}.
	 */
	public final short[] getTargetCenter() {
        short[] center = null;
        if (this.partner != null) {
            short[] rect;
            if ((rect = this.partner.getRects(2)) == null) {
                this.partner.getRects(1);
                System.out.println("Mục tiêu không bị kích va chạm khung! !");
            } else {
                center = new short[2];
                center[0] = (short) (rect[0] + rect[2] / 2);
                center[1] = (short) (rect[1] + rect[3] / 2);
            }
        }

        return center;
    }

    private short getArmorValue() {
        short armorValue = 0;
        // Only slot 2 adds defence, and an empty slot gives 0.
        if (this.weapons[2] != null) {
            armorValue = ((ShopItem) this.weapons[2]).getDefence();
        }

        return armorValue;
    }

    public final void takeHit(int damage, int pushX, int pushY, byte direction, int hitX, int hitY) {
        // Hits are ignored during hit stun (phase 5), while invulnerable, and for damage of zero
        // or less.
        if (this.action != 5 && !this.invulnerable && damage > 0) {
            int damageTaken;
            // Armor is subtracted, with at least 1 damage dealt and no more than the health left.
            // For example damage 10 against armor 4 takes 6, and against armor 12 takes 1.
            if ((damageTaken = damage - this.getArmorValue()) <= 0) {
                damageTaken = 1;
            } else if (damageTaken > this.stats[1]) {
                damageTaken = this.stats[1];
            }

            if (CheatForm.godEnabled) {
                damageTaken = 0;
            }

			this.stats[1] -= damageTaken;
            if (CheatForm.godEnabled && this.stats[1] <= 0) {
				this.stats[1] = this.stats[0];
            }

			// The hit direction goes through the angle and back to a code, which picks the blood
			// animation.
			this.playBlood(GraphicsUtil.codeForAngle(GraphicsUtil.angleForCode(direction), true), hitX, hitY);
            // Reaching zero health clears the partner, enters phase 10 and opens the death menu; a
            // hit while already dead does none of this again.
            if (this.stats[1] <= 0 && this.action != 10) {
				this.partner = null;
				this.setPhase((byte) 10);
				SceneScreen.showDeathMenu();
            } else {
				this.setPhase((byte) 5);
				// Knockback is scaled by the share of damage left after armor. For example pushX
				// 20 with damage 10 and armor 4 moves 20 * 6 / 10 = 12, and armor at or above the
				// damage moves 0.
				Fighter.tryMove(this, pushX * Math.max(0, damage - this.getArmorValue()) / damage, pushY * Math.max(0, damage - this.getArmorValue()) / damage);
				// Gives 500 ms without further hits, cleared by tick.
				this.setInvulnerable(500);
				SceneScreen.addScreenBlood();
            }
        }
    }

	public final void setInvulnerable(int delay) {
		this.invulnerableDelay = delay;
		this.invulnerableStartTime = System.currentTimeMillis();
		this.invulnerable = true;
    }

	public final void respawn() {
		// Refills health and stamina, then sets the idle action and frame directly instead of
		// through setPhase, so setLastAction is not called.
		this.resetStats();
		this.action = 0;
		this.setSpriteFrame(0);
    }

	public final void resetStats() {
        this.stats[1] = this.stats[0];
        this.stats[3] = this.stats[2];
    }

	public final boolean canHit(Component component) {
		boolean canHit = true;
        // Only enemy fighters can be refused; every other component can always be hit.
        if (component.kind == 1 && ((Fighter) component).team == Fighter.TEAM_ENEMY) {
            if (this.action == 2 || this.probingDash) {
				canHit = false;
            }
        }

		return canHit;
    }

	/**
	 * Endless mode is the hard one: enemies are staggered by only half the hits and drop less.
	 */
	public final boolean isHardMode() {
		return SaveManager.isEndlessMode();
	}

	/**
	 * Below the 30 stamina a dash costs; the HUD's stamina bar blinks then.
	 */
	public final boolean isExhausted() {
		return this.stats[3] < 30;
	}

	public final void heal(int amount) {
        // Adds the amount and clamps it to max health; a negative amount is not clamped from
        // below.
        this.stats[1] += amount;
        if (this.stats[1] > this.stats[0]) {
            this.stats[1] = this.stats[0];
        }

	}

	public final void restoreStamina(int amount) {
        // Adds the amount and clamps it to max stamina.
        this.stats[3] += amount;
        if (this.stats[3] > this.stats[2]) {
            this.stats[3] = this.stats[2];
        }

	}

	public final void onIdle() {
	}

	public final void setShortcutItemNum(int itemNum) {
		this.shortcutItemNum = itemNum;
    }

	public final int getShortcutItemNum() {
		return this.shortcutItemNum;
    }

	public final boolean isBuffActive() {
		return this.buffActive;
    }

    public static void drawIndicator(Graphics graphics, int x, int y) {
        // Nothing is drawn while the script is paused.
        if (GameCanvas.instance.gameScreen.scriptEngine.isPaused()) {
            return;
        }

        int displayActive = 0;

        EventRunner scriptPlayer = GameCanvas.instance.gameScreen.scriptEngine;
        // Shown when the script is running in chat mode 1 or any mechanism has triggered.
        if ((scriptPlayer.active && ChatDialog.getMode() == 1) || Mechanism.anyTriggered()) {
            displayActive = 1;
        }

		if (displayActive != 0) {
            // The translation is undone so the effect is placed in world coordinates at the
            // profile's feet, then restored afterwards.
            graphics.translate(-x, -y);
			buttonEffect.setPosition(SaveManager.profile.posX, SaveManager.profile.getBottomY());
			buttonEffect.paint(graphics);
            // Advances every third frame, slower than the other markers.
            if (GameCanvas.instance.frameCounter % 3 == 0) {
				buttonEffect.nextFrame(true);
            }

            graphics.translate(x, y);
        }
    }

    /**
     * Writes position, facing, the four stats, then each slot as an item id followed by that
     * item's own data (id 0 for an empty slot), then the current slot and the shortcut. load reads
     * the same order.
     */
    public static void save(DataOutputStream dos) throws IOException {
        Hero hero = SaveManager.profile;
        SaveManager.writeShortField(dos, hero.posX, "xPosition");
        SaveManager.writeShortField(dos, hero.posY, "yPosition");
        SaveManager.writeByteField(dos, hero.state, "currentDirect");
        int i;
        for (i = 0; i < hero.stats.length; ++i) {
            SaveManager.writeIntField(dos, hero.stats[i], "data");
        }

        for (i = 0; i < hero.weapons.length; ++i) {
            if (hero.weapons[i] != null) {
                SaveManager.writeShortField(dos, hero.weapons[i].itemId, "number");
                hero.weapons[i].save(dos);
            } else {
                SaveManager.writeShortField(dos, (short) 0, "number");
            }
        }

        SaveManager.writeByteField(dos, hero.curWeaponSlot, "curUseWeaponPos");
        SaveManager.writeIntField(dos, hero.shortcutItemNum, "shortcutItemNum");
    }

    public static void load(DataInputStream dataInputStream) throws IOException {
        Hero hero = SaveManager.profile;
        DataInputStream dis = dataInputStream;
        short posX = SaveManager.readShortField(dis, "xPosition");
        short posY = SaveManager.readShortField(dis, "yPosition");
        byte direction = SaveManager.readByteField(dis, "currentDirect");
        SaveManager.profile.setPosition(posX, posY);
        SaveManager.profile.setDirection(direction);
        // Position and facing are applied to the current profile before its stats and slots are
        // rebuilt.
        hero.loaded = true;
        hero.stats = new int[4];

        byte i;
        for (i = 0; i < hero.stats.length; ++i) {
            hero.stats[i] = SaveManager.readIntField(dis, "data");
        }

        hero.weapons = new Equipment[3];

        for (i = 0; i < hero.weapons.length; ++i) {
            short equipId;
            // Id 0 marks an empty slot written by save; setWeapon also takes any bag entry with
            // the same uid out of the bag.
            if ((equipId = SaveManager.readShortField(dis, "number")) > 0) {
                Equipment newEquip = Equipment.createById(equipId);
                newEquip.load(dis);
                hero.setWeapon(i, newEquip);
            }
        }

        hero.curWeaponSlot = SaveManager.readByteField(dis, "curUseWeaponPos");
        // Clearing the weapon first stops holdWeapon from skipping a weapon whose uid equals the
        // stale weapon's.
        hero.weapon = null;
        // If the saved slot is empty, holdWeapon does nothing and no weapon is in hand.
        hero.holdWeapon(hero.weapons[hero.curWeaponSlot]);
        hero.shortcutItemNum = SaveManager.readIntField(dis, "shortcutItemNum");
    }

    public static byte getWeaponType(Hero hero) {
        // The hero must hold a weapon.
        return hero.weapon.weaponType;
    }

    /**
     * Turns facing codes 1 to 6 into codes from dirCodesA; 0 and any other code give 0.
     */
    public static byte getDirectionFrame(byte direction) {
        int state = 0;
        if (direction == 1) {
            state = 7;
        } else if (direction == 2) {
            state = 9;
        } else if (direction == 3) {
            state = 11;
        } else if (direction == 4) {
            state = 15;
        } else if (direction == 5) {
            state = 17;
        } else if (direction == 6) {
            state = 13;
        }

        return (byte) state;
    }

    public static void initResources() {
        // The hero is built before the effect animators are loaded, so it must not be painted
        // until this method returns.
        SaveManager.profile = new Hero();
        indicatorEffect = GraphicsUtil.loadAnimation(null, "/battle/indicator.av", 1, true);
        buttonEffect = GraphicsUtil.loadAnimation(null, "/battle/pro_button_3.av", 1, true);
        loadEffect = GraphicsUtil.loadAnimation(null, "/battle/loadbul.av", 1, true);
    }
}
