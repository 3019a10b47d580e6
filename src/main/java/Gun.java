/*
 * A gun held by an owner Actor. trigger fires when the owner's action is 3, moving the owner to
 * phase 4 and spending one charge; otherwise, unless the action is already 4, it moves the owner
 * to phase 3. The shots leave in update once the owner's phase is due, from an edge point of hit
 * rect 3 chosen by facing, followed by a screen shake chosen by the hero's weapon type. Charges
 * form a magazine drawn from the ammo stock: startReload returns them to stock, and after
 * reloadTime update takes back up to magazineSize. upgrade applies one of five one-time boosts,
 * and save and load write ammo, charges and upgrade flags in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 精灵
public final class Gun extends Actor
{

    /**
     * Upgrade slot indexes into upgraded, set in the static block: spread 0, range 1, all ammo 2,
     * magazine 3, power 4.
     */
    private static byte KIND_RANGE;
    private static byte KIND_ALL_AMMO;
    public static byte KIND_MAGAZINE;
    private static byte KIND_SPREAD;
    private static byte KIND_POWER;
    /**
     * One flag per recipe id; only indexes 0 to 4 change stats in upgrade, any further slots are
     * just recorded.
     */
    public boolean upgraded[];
    /**
     * Half-width of the random offset added to aimed shots, picked from spreadSteps by shotsFired.
     */
    private byte maxSpread;
    /**
     * Rounds in the magazine; they are not counted in the ammo stock until startReload or setAmmo
     * puts them back.
     */
    private short charges;
    private long reloadStart;
    private boolean reloading;
    public short maxRange;
    /**
     * Shots since the gun last lost focus; updateSpread reads it to choose maxSpread.
     */
    private short shotsFired;
    public short allAmmo[];
    public short ammoId;
    /**
     * Starts with only the first ammo type; the all-ammo upgrade widens it to allAmmo.
     */
    public short usableAmmo[];

    public Gun(int code)
    {
        super(code);
        // The gun's row in the data tables, found by its item id.
        int idx = GameData.indexOfShort(GameData.gunIds, itemId);
        updateSpread();
        // maxRange is 120% of range at construction, e.g. range 200 gives 240; later range
        // upgrades leave it unchanged.
        maxRange = (short)((range * 120) / 100);
        allAmmo = GameData.gunAmmoIds[idx];
        // The magazine starts full without drawing on the stock: setAmmo below sees ammoId 0 and
        // returns nothing, and startReload does nothing while charges equals magazineSize.
        charges = magazineSize;
        usableAmmo = (new short[] {
            allAmmo[0]
        });
        setAmmo(allAmmo[0]);
        upgraded = new boolean[GameData.recipeIds.length];
    }

    // 扣动扳机（Actor.trigger）：瞄准时开火，未瞄准时举枪
    public final void trigger()
    {
        if(owner.action == 3){       
            // No shot while reloading; the trigger press is simply dropped.
            if(reloading)
                return;
            // Unlimited ammo fires without touching charges.
            if (hasUnlimitedAmmo()){
                owner.setPhase((byte)4);
                return;
            }
            if (charges > 0) {
                owner.setPhase((byte)4);
                charges--;
            }
            // The shot that empties the magazine starts the reload at once, as does a press on an
            // already empty one.
            if (charges <= 0){
                startReload();
            }
            
        } else if (owner.action != 4){
            owner.setPhase((byte)3);
        }
        
    }

    // 更新状态
    // 维护精灵攻击/特效逻辑
    public final void update()
    {
        // Shots leave only on the frame the owner's phase is due during action 4, not on the
        // trigger press itself.
        if (owner != null && owner.action == 4 && owner.isPhaseDue()){
            short objRect[] = owner.getRects(3);
            if (objRect != null) {
                // 按朝向确定发射起点
                short startX = 0, startY = 0;
                // Start point per facing state on rect 3: 0 bottom centre, 1 top centre, 2 left
                // middle, 3 right middle, 4 bottom-left, 5 top-right, 6 top-left, 7 bottom-right;
                // any other state keeps 0, 0.
                if(owner.state == 0) {
                    startX = (short)(objRect[0] + objRect[2] / 2);
                    startY = (short)(objRect[1] + objRect[3]);
                }else if(owner.state == 1) {
                    startX = (short)(objRect[0] + objRect[2] / 2);
                    startY = (short)objRect[1];
                }else if(owner.state == 2) {
                    startX = (short)objRect[0];
                    startY = (short)(objRect[1] + objRect[3] / 2);
                }else if(owner.state == 3) {
                    startX = (short)(objRect[0] + objRect[2]);
                    startY = (short)(objRect[1] + objRect[3] / 2);
                }else if(owner.state == 4) {
                    startX = (short)(objRect[0]);
                    startY = (short)(objRect[1] + objRect[3]);
                }else if(owner.state == 5) {
                    startX = (short)(objRect[0] + objRect[2]);
                    startY =  (short)objRect[1] ;
                }else if(owner.state == 6) {
                    startX = (short)(objRect[0]);
                    startY =  (short)objRect[1] ;
                }else if(owner.state == 7) {
                    startX = (short)(objRect[0] + objRect[2] );
                    startY = (short)(objRect[1] + objRect[3]);
                }
                                    
                // The shot sound clip is found by the ammo's slot in shotKeys.
                int slotIdx = GameData.indexOfShort(GameData.shotKeys, ammoId);
                Board bullClip = GameCanvas.getClip((short)GameData.shotSoundIds[slotIdx]);
                int direction = GraphicsUtil.angleForCode(owner.state);
            
                // Type 3 fires seven shots fanned in 5-unit steps, at offsets -15, -10, -5, 0, 5,
                // 10 and 15 from the facing angle, with no random spread.
                if(weaponType == 3){ // 扇形七发
                    for(int i = 0; i < 7; i++)
                        Shot.spawn(owner, ammoId, hitPower, knockback, range, startX, startY,
                                direction + (i - 3) * 5, bullClip);
                }
                else if(weaponType == 5){
                    // Type 5 fires one shot straight along the facing, with no spread and no aim
                    // at a target.
                    Shot.spawn(owner, ammoId, hitPower, knockback, range, startX, startY, direction,
                            bullClip);
                }
                else{ // 有随机散布
                    // Other types aim at the owner's target centre when there is one, then add a
                    // random offset within plus or minus maxSpread.
                    short body[] = owner.getTargetCenter();
                    if (body != null)
                        direction = Utils.angleBetween(startX, startY, body[0], body[1]);
                    int spread = GraphicsUtil.randomInRange(-maxSpread, maxSpread);
                    Shot.spawn(owner, ammoId, hitPower, knockback, range, startX, startY,  direction + spread, bullClip);
                }
            
                // Pairs each state with its neighbour, 0 with 1, 2 with 3 and so on; e.g. state 4
                // gives 5 and state 5 gives 4.
                byte shakeDir = owner.state % 2 == 0 ? (byte)(owner.state + 1) : (byte)(owner.state - 1);

                // The pattern follows the hero's weapon type from SaveManager.profile whoever the
                // owner is; types outside 2 to 6 get no shake.
                if(Hero.getWeaponType(SaveManager.profile) == 2){
                    SceneScreen.startShake(SceneScreen.SHAKE_Y, shakeDir, new byte []{ 1, -1 });
                }
                else if(Hero.getWeaponType(SaveManager.profile) == 6 || Hero.getWeaponType(SaveManager.profile) == 4){
                    SceneScreen.startShake(SceneScreen.SHAKE_Y, shakeDir, new byte []{ 2, -2, 1, -1 });
                }else if(Hero.getWeaponType(SaveManager.profile) == 3){
                    SceneScreen.startShake(SceneScreen.SHAKE_Y, shakeDir, new byte []{ 3, -3, 2, -2, 1, -1 });
                }else if(Hero.getWeaponType(SaveManager.profile) == 5){
                    SceneScreen.startShake(SceneScreen.SHAKE_Y, shakeDir, new byte []{ 2, -2, 2, -2, 1, -1 });
                }
            
                // Counts toward the spread steps, but maxSpread is only recomputed in setFocused
                // and the constructor, not here.
                shotsFired++;
            }
        
            // Blood is drawn at the centre of rect 4, for the same facing.
            objRect = owner.getRects(4);
            if(objRect != null) {
                // 追加流血特效
                owner.playBlood(owner.state,
                        objRect[0] + objRect[2] / 2, objRect[1] + objRect[3] / 2);

            }
        } 

        // After reloadTime ms the magazine takes min(stock, magazineSize) out of stock; e.g. stock
        // 7 and size 10 load 7 and leave 0.
        if (reloading && System.currentTimeMillis() - reloadStart >= reloadTime) {
            short stat = ItemEffects.countOf(ammoId);
            charges = stat < magazineSize ? stat : magazineSize;
            ItemEffects.takeItem(ammoId, charges);
            reloading = false;
        }
    }

    // 为精灵配置槽位(关联装备类型）
    public final void setAmmo(int newAmmoId)
    {
        // Old charges go back to stock before the switch, so no rounds are lost.
        if (ammoId != 0) {
            ItemEffects.addItem(ammoId, charges);
            charges = 0;
        }
        ammoId = (short)newAmmoId;
        // A reload for the new ammo starts only if the magazine is short and some of it is in
        // stock.
        startReload();
    }

    // 校准充能
    public final void startReload()
    {
        // The charges first go back to stock, so update later refills from the whole amount.
        if (charges < magazineSize && ItemEffects.countOf(ammoId) > 0) {
            ItemEffects.addItem(ammoId, charges);
            charges = 0;
            if (ItemEffects.countOf(ammoId) > 0) {
                reloading = true;
                reloadStart = System.currentTimeMillis();
            } else {
                System.out.println("");
            }
        }
    }

    // 设置聚焦
    public final void setFocused(boolean flag)
    {
        // Losing focus resets the shot count, so the next use starts from the first spread step.
        if (!flag)
            shotsFired = 0; // 复位计数
        updateSpread(); // 更新射速
    }

    // 更新射速
    private void updateSpread()
    {
        if (spreadSteps == null)
            return;
        // An odd-length spreadSteps is pairs of (shot-count limit, spread) plus a final spread;
        // e.g. {5, 2, 10, 4, 8} gives 2 up to 5 shots, 4 up to 10 and 8 beyond. Any other length
        // uses the last value.
        if (spreadSteps.length > 1 && spreadSteps.length % 2 == 1) {
            boolean found = false;
            for (byte i = 0; i <= spreadSteps.length - 3; i += 2)
                if (shotsFired <= spreadSteps[i]) {
                    maxSpread = spreadSteps[i + 1];
                    found = true;
                    break;
                }
            // 未匹配，取最后一个值
            if (!found)
                maxSpread = spreadSteps[spreadSteps.length - 1];
        } else {
            maxSpread = spreadSteps[spreadSteps.length - 1]; // 取最后一个值
        }
    }

    public final short getCharges()
    {
        return charges;
    }

    public final short getAmmoId()
    {
        return ammoId;
    }

    public final boolean isReloading()
    {
        return reloading;
    }

    // 升级功能
    public final void upgrade(int idx)
    {
        if (isUpgraded(idx)) {
            System.out.println("");
            return;
        }
        upgraded[idx] = true;
        String message = null;
        // Halves every spread value and the final entry but not the shot-count limits, rounding
        // down; e.g. spreads 2, 4, 8 become 1, 2, 4.
        if (idx == KIND_SPREAD) { // 奇数位与末位数值减半
            message = new StringBuffer("").append(spreadSteps[spreadSteps.length - 1]).append("").append(spreadSteps[spreadSteps.length - 1] / 2).toString();
            for (byte i = 0; spreadSteps != null && i < spreadSteps.length; i++)
                if(i % 2 == 1 || i == spreadSteps.length - 1)
                    spreadSteps[i] /= 2;
            maxSpread /= 2;
        } else if (idx == KIND_RANGE) { // range 增加一半
            message = new StringBuffer("").append(range).append("").append(range + range / 2).toString();
            // range grows by half, rounding down: 200 becomes 300 and 25 becomes 37.
            range += range / 2;
        } else if (idx == KIND_ALL_AMMO) { // 使用完整升级路径
            message = new StringBuffer("").append(usableAmmo.length).append("").append(allAmmo.length).toString();
            usableAmmo = allAmmo;
        } else if (idx == KIND_MAGAZINE) { // magazineSize 增加一半
            message = new StringBuffer("").append(magazineSize).append("").append(magazineSize + magazineSize / 2).toString();
            // magazineSize grows by half, rounding down: 10 becomes 15.
            magazineSize += magazineSize / 2;
        } else if (idx == KIND_POWER) { // hitPower 增加五分之一
            message = new StringBuffer("").append(hitPower).append("").append(hitPower + hitPower / 5).toString();
            // hitPower grows by a fifth, rounding down, e.g. 50 becomes 60; recalcPower then runs.
            hitPower += hitPower / 5;
            recalcPower();
        }
        if (Equipment.findByUid(uid) != null)
            System.out.println(message);
    }

    // 是否升级到位
    public final boolean isUpgraded(int idx)
    {
        // Indexes past the flags array report false instead of throwing.
        if (idx < upgraded.length)
            return upgraded[idx];
        System.out.println(new StringBuffer("").append(idx).toString());
        return false;
    }

    // 保存信息
    public final void save(DataOutputStream dos)
        throws IOException
    {
        // The field order, ammo, charges, then one flag per upgrade slot, must match load.
        SaveManager.writeShortField(dos, ammoId, "");
        SaveManager.writeShortField(dos, charges, "");
        for (byte i = 0; i < upgraded.length; i++)
            SaveManager.writeBooleanField(dos, upgraded[i], "");
    }

    public final void load(DataInputStream dis)
        throws IOException
    {
        // The loaded ammoId and charges replace the current ones directly, without returning the
        // old charges to stock.
        ammoId = SaveManager.readShortField(dis, "");
        charges = SaveManager.readShortField(dis, "");
        // Each saved flag is replayed through upgrade, so the boosts are rebuilt from the current
        // values; a slot already upgraded is skipped.
        for (byte i = 0; i < upgraded.length; i++)
            if (SaveManager.readBooleanField(dis, ""))
                upgrade(i);
    }

    // 无尽模式或无限制开关开启时为真
    public static boolean hasUnlimitedAmmo()
    {
        return SaveManager.isEndlessMode() || CheatForm.noLimitEnabled;
    }

    static 
    {
        KIND_RANGE = 1;
        KIND_ALL_AMMO = 2;
        KIND_MAGAZINE = 3;
        KIND_SPREAD = 0;
        KIND_POWER = 4;
    }
}
