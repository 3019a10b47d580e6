/*
 * Places scripted roles in a battle scene and drives them. loadRoles reads a stage's role file,
 * takes the first condition group whose phase and event requirements hold, and builds each role
 * through the constructor, which loads its animation from the scene's role tables. register adds a
 * role both to the game world and to a static list. updateAll then advances every auto-playing
 * role and lets it strike enemies, while selectTarget and drawTarget pick an enemy-flagged role as
 * the scene's target and draw a marker under it. initList must run before roles are registered or
 * updated, and loadButton before a target is drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleRole extends Fighter {

    /**
     * Whether updateAll advances this role; loadRoles sets it from the role's autoPlay key, where
     * only 1 means true.
     */
    public boolean autoPlay;
    /**
     * Taken from the scene's role flag, where 1 means enemy; only such roles can become the
     * selected target.
     */
    private boolean enemy;
    /**
     * Registered roles in registration order; null until initList runs.
     */
    private static Vector instances;
    /**
     * Target marker animation, loaded by loadButton.
     */
    private static Animator buttonAnim;
    /** Damage and push of an ally's strike. */
    private static final int STRIKE_POWER = 60;
    private static final int STRIKE_PUSH = 10;

    public BattleRole(int id, int px, int py, int skill) {
        // The id must be in SceneScreen.roleIds, because the index is used unchecked on the
        // parallel role tables; loadRoles checks this before constructing.
        short roleIndex = GameData.indexOfShort(SceneScreen.roleIds, id);
        // unitId holds the role id; the debug overlay prints it.
        this.unitId = SceneScreen.roleIds[roleIndex];
        this.enemy = SceneScreen.roleFlags[roleIndex] == 1;

        Animator anim = new Animator();
        // A positive kind selects a part set whose names and replacements filter the loaded
        // pictures; otherwise the file loads as it is.
        if (SceneScreen.roleKinds[roleIndex] > 0) {
            short cmptIdx = GameData.indexOfByte(GameData.partSetIds, SceneScreen.roleKinds[roleIndex]);
            anim.loadFiltered(new StringBuffer().append("/role/").append(SceneScreen.roleFiles[roleIndex]).toString(),
                    "pics", GameData.partNames[cmptIdx], GameData.partReplacements[cmptIdx], 0);
        } else {
            anim = GraphicsUtil.loadAnimation(null,
                    new StringBuffer().append("/role/").append(SceneScreen.roleFiles[roleIndex]).toString(), 0, true);
        }

        // The skill picks both the starting phase and the facing; getSkillPhase may also store
        // hitRange as a side effect, which setPhase later plays.
        this.init(TEAM_SUMMON, anim, 5, px, py, this.getSkillPhase(skill), this.getSkillAction(skill));
        this.autoPlay = true;
    }

    public final void paint(Graphics g) {
        this.paintUnit(g);
        if(GameConfig.debug) {
            g.setColor(0xFFFFFF);
            g.drawString(new StringBuffer().append("Đánh số: ").append(this.unitId).toString(), this.posX, this.posY - this.width/2, Graphics.BOTTOM|Graphics.HCENTER);
        }
    }

    /**
     * Shows animation dir*4 + facing and restarts at frame 0 only when the index changes, so
     * repeated calls with the same pose keep the clip running.
     */
    private void updateFrame(int dir) {
        if (this.animator != null) {
            // Each direction owns four consecutive animations, e.g. dir 1 with facing 2 gives
            // index 6.
            int animIndex = (dir << 2) + this.state;
            if (this.animator.getAnimIndex() != animIndex) {
                this.animator.setAnimIndex(animIndex);
                this.animator.setFrameIndex(0);
            }
        }
    }

    @Override
    public final void setPhase(byte pose) {
        this.action = pose;
        // Phases 0 and 1 select the first and second group of four facing clips, and 12 plays the
        // clip stored in hitRange directly; any other value is only recorded.
        if (this.action == 0) {
            this.updateFrame(0);
        } else if (this.action == 1) {
            this.updateFrame(1);
        } else if (this.action == 12) {
            this.animator.setAnimIndex(hitRange);
            this.animator.setFrameIndex(0);
        }
        this.setLastAction(this.action);
    }

    @Override
    public final byte getSkillPhase(int skill) {
        // Integer division groups skills by four: 0-3 give phase 0, 4-7 give phase 1 and anything
        // else gives phase 12. E.g. skill 6 gives phase 1 and facing 2, so updateFrame shows
        // animation 6, the skill's own number.
        byte pose = (byte)(skill / 4);
        byte p;
        if (pose == 1) {
            p = 1;
        } else if (pose == 0) {
            p = 0;
        } else {
            // any other pose keeps the raw skill value as the animation to play
            hitRange = (byte)skill;
            p = 12;
        }
        return p;
    }

    @Override
    public final byte getSkillAction(int dir) {
        // A clip of phase 12 keeps the facing as it is; otherwise dir wraps into 0-3, e.g. 6 gives
        // 2.
        int action = this.state;
        if (this.getSkillPhase(dir) != 12) {
            action = dir % 4;
        }
        return (byte)action;
    }

    /**
     * Roles accept every component as hittable.
     */
    public final boolean canHit(Component comp) {
        return true;
    }

    /**
     * Incoming hits have no effect on a role.
     */
    public final void takeHit(int damage, int pushX, int pushY, byte direction, int hitX, int hitY) {
    }

    public final boolean isEnemy() {
        return this.enemy;
    }

    /**
     * Needs initList first. Only roles with autoPlay set are advanced.
     */
    public static void updateAll() {
        for (int i = 0; i < instances.size(); i++) {
            BattleRole br = (BattleRole)instances.elementAt(i);
            if (br.autoPlay) {
                // Movement and animation advance before the strike checks the current frame.
                br.update();
                br.strike();
            }
        }
    }

    /**
     * An ally fights on the hero's side: while a clip with an attack box (rect 3) plays, every
     * living enemy the box reaches is hit on the due ticks, pushed away from the ally.
     */
    private void strike() {
        short[] area = this.getRects(3);
        // area and isPhaseDue are retested on each pass, so a clip without an attack box or a tick
        // that is not due ends the loop at once.
        for (int i = 0; area != null && this.isPhaseDue() && i < Enemy.enemies.size(); i++) {
            Enemy e = (Enemy) Enemy.enemies.elementAt(i);
            // Invisible enemies and those in action 10 are skipped; the enemy's rect 2 is the box
            // tested.
            if (e.visible && e.action != 10 && GraphicsUtil.rectsOverlap(e.getRects(2), area)) {
                // A fixed-point vector of length STRIKE_PUSH along the angle from this role to the
                // enemy, turned into whole pixels, pushes the enemy away; the role's facing is
                // passed as the hit direction.
                long[] push = GraphicsUtil.polarOffset(Utils.angleBetween(this.posX, this.posY, e.posX, e.posY), STRIKE_PUSH);
                e.takeHit(STRIKE_POWER, FixedMath.fixedToInt(push[0]), FixedMath.fixedToInt(push[1]), this.state, 0, 0);
            }
        }
    }

    /**
     * Stores the first enemy role, in registration order, whose area box overlaps the rect as the
     * scene's target; when none overlaps, the target is set to null, clearing any earlier one.
     */
    public static void selectTarget(short[] area) {
        BattleRole sel = null;
        for (int i = 0; i < instances.size(); i++) {
            BattleRole br = (BattleRole)instances.elementAt(i);
            if (br.enemy && GraphicsUtil.rectsOverlap(br.getAreaBox(), area)) {
                sel = br;
                break;
            }
        }
        GameCanvas.instance.gameScreen.sceneScreen.bossTarget = sel;
    }

    public static void loadButton() {
        buttonAnim = GraphicsUtil.loadAnimation(null, "/battle/pro_button_3.av", 1, true);
    }

    public static void drawTarget(Graphics g, int sh, int sv) {
        // Nothing is drawn while the game screen is in state 1.
        if (GameCanvas.instance.gameScreen.state == 1) {
            return;
        }
        BattleRole selected = GameCanvas.instance.gameScreen.sceneScreen.bossTarget;
        if (selected != null && selected.enemy) {
            // Shifts the origin by the scroll so world positions land on screen; the second
            // translate undoes it and leaves the caller's origin as it was.
            g.translate(-sh, -sv);
            buttonAnim.setPosition(selected.posX, selected.getBottomY());
            buttonAnim.paint(g);
            // The marker advances one frame on every second canvas frame.
            if (GameCanvas.instance.frameCounter % 2 == 0) {
                buttonAnim.nextFrame(true);
            }
            g.translate(sh, sv);
        }
    }

    /**
     * Keeps the world and the role list in step; unregister undoes both.
     */
    public static void register(BattleRole br) {
        GameScreen.world.add(br);
        instances.addElement(br);
    }

    public static void unregister(BattleRole br) {
        GameScreen.world.remove(br);
        instances.removeElement(br);
    }

    public static void initList() {
        instances = new Vector();
    }

    public static void loadRoles(short stageNum) {
        // E.g. stage 3 reads /bin/s3r.txt; when no text is read, the stage gets no roles.
        String path = new StringBuffer().append("/bin/s").append(stageNum).append("r.txt").toString();
        String config = Utils.readText(path);
        if (config == null) {
            return;
        }
        short[] roleIds = Utils.readShorts(config, "roles");
        for (byte ri = 0; roleIds != null && ri < roleIds.length; ri++) {
            // Each listed id owns a section from role<id>: to role<id>End, and ids without one are
            // skipped.
            String roleConfig = Utils.extractSection(config,
                    new StringBuffer().append("role").append(roleIds[ri]).append(":").toString(),
                    new StringBuffer().append("role").append(roleIds[ri]).append("End").toString());
            if (roleConfig != null) {
                short roleId = roleIds[ri];
                boolean meetsCondition = false;
                short[] position = null;
                byte autoPlay = 0;
                byte groupCount = Utils.readByte(roleConfig, "amount");
                // Groups are numbered from 1 and tried in order; the first whose requirements hold
                // supplies the position, and the rest are ignored.
                for (byte gi = 0; gi < groupCount; gi++) {
                    String groupConfig = Utils.extractSection(roleConfig,
                            new StringBuffer().append("group").append(gi + 1).append(":").toString(),
                            new StringBuffer().append("group").append(gi + 1).append("End").toString());
                    if (groupConfig == null) {
                        continue;
                    }
                    short[] reqPhases = Utils.readShorts(groupConfig, "phase");
                    short[] reqEvents = Utils.readShorts(groupConfig, "preEvent");
                    // A list holding just 0 means no requirement, as does a missing list.
                    if (reqPhases != null && reqPhases.length == 1 && reqPhases[0] == 0) {
                        reqPhases = null;
                    }
                    boolean match = true;
                    if (reqPhases != null && !Utils.contains(reqPhases, SaveManager.phase)) {
                        match = false;
                    }
                    if (reqEvents != null && reqEvents.length == 1 && reqEvents[0] == 0) {
                        reqEvents = null;
                    }
                    if (match && reqEvents != null && !EventRunner.checkRequirements(reqEvents)) {
                        match = false;
                    }
                    if (match) {
                        meetsCondition = true;
                        position = Utils.readShorts(groupConfig, "pos");
                        // autoPlay comes from the role's section, not from the group.
                        autoPlay = Utils.readByte(roleConfig, "autoPlay");
                        break;
                    }
                }
                // Roles listed as deleted in the save are not created again.
                if (meetsCondition && !Utils.contains(SaveManager.deletedRoleIds, roleId)
                        && GameData.indexOfShort(SceneScreen.roleIds, roleId) >= 0) {
                    // pos holds x, y and the skill, in that order.
                    BattleRole br = new BattleRole(roleId, position[0], position[1], position[2]);
                    br.autoPlay = autoPlay == 1;
                    register(br);
                }
            }
        }
    }
}
