/**
 * Static game tables (weapons, armour, items, enemies, shots, sounds, recipes, challenges,
 * formations) and flags, filled once by loadData from the /data text files.
 */
public final class GameData
{

    public static short shortTable[];
    public static String enemyNames[];
    public static byte byteMatrix[][];
    public static String nameTable[];
    public static int intTable[];
    public static byte attackTypes[];
    public static short sightRanges[];
    public static short minRanges[];
    public static short cooldowns[];
    public static short targetTypes[];
    public static short moveSpeeds[];
    public static short armors[];
    public static byte scaleLevels[];
    public static short attackRectTable[][][];
    public static short attackChances[][];
    public static byte specialFrames[];
    public static byte byteTableD[];
    public static short specialIds[];
    public static short specialDurations[];
    public static byte behaviors[];
    public static short enemyTypeIds[];
    public static byte angerPercents[];
    public static byte angerWindows[];
    public static String starImages[];
    public static short captureTimesTable[][];
    public static short extraRectsTable[][][];
    public static short overlayRectsTable[][][];
    public static short spriteIds[];
    public static String descTable[];
    public static byte iconTable[][];
    public static byte typeTable[];
    public static byte weaponElements[];
    public static short idTable[];
    public static byte weaponLevels[];
    public static byte weaponSpreads[][];
    public static short weaponWeights[];
    public static short upgradePathTable[][];
    public static short weaponPowers[];
    public static byte weaponIconFrames[];
    public static int weaponPrices[];
    public static byte byteTableL[];
    public static String nameTableBig[];
    public static int armorPrices[];
    public static byte byteTableM[];
    public static short bigIdTable[];
    public static String descTableBig[];
    public static byte iconTableBig[][];
    public static short armorDefense[];
    public static String weaponSounds[];
    public static int itemPrices[];
    public static short slotKeys[];
    public static byte scaleTable[];
    public static short damageTable[];
    public static short radiusTable[];
    public static String labelTable[];
    public static byte kindTable[];
    public static byte byteTableP[];
    public static String animNames[];
    public static String animTags[];
    public static String itemNames[];
    public static byte itemKinds[];
    public static short itemIds[];
    public static String itemDescriptions[];
    public static byte itemIcons[][];
    public static byte byteTableR[];
    public static byte byteTableS[];
    public static short consumableEffects[][];
    public static byte ammoCapacity[];
    public static short ammoIds[];
    public static String ammoIcons[];
    public static short soundIds[];
    public static String soundNames[];
    public static byte soundTypes[];
    public static short upgradeCountTable[];
    public static String recipeDescriptions[];
    public static byte recipeKinds[][];
    public static short recipeCosts[][][];
    public static String musicFiles[];
    public static short musicIds[];
    public static String iconFiles[];
    public static String altIconFiles[];
    public static byte iconSetIds[];
    public static byte iconSizes[];
    public static String stringTableR[];
    public static byte spawnPool[];
    public static String spriteNames[][];
    public static String spriteFilters[][];
    public static short emotionIds[];
    public static String emotionFiles[];
    public static short scoreTable[];
    public static byte formationIdTable[];
    public static byte modeTable[];
    public static short hitZoneTable[][];
    public static short monsterIdTable[][];
    public static byte monsterCountTable[][];
    public static byte roundCountTable[];
    public static short spawnPointTable[][];
    public static byte roundTimeTable[][];
    public static byte challengeIds[];
    public static String challengeNames[];
    public static short challengeConditions[][];
    public static short shortGridH[][];
    public static String dataRecord;
    public static short newGameStart[];
    public static short challengeStart[];
    public static byte markupShopId = 0;
    public static boolean slowMode = false;
    public static boolean loadedFlag = false;
    public static boolean musicEnabled = false;
    public static boolean sfxEnabled = false;
    public static short weaponRanges[];
    public static int weaponDurations[];
    public static short challengeStages[];
    public static short requiredStates[];
    public static boolean bonusEnabled;
    public static boolean reviveEnabled;
    public static boolean hasMessage;
    private static String uiPosData;
    

    public static short indexOfByte(byte arr[], int val)
    {
        for (short i = 0; arr != null && i < arr.length; i++)
            if (arr[i] == val)
                return i;

        return -1;
    }

    public static short indexOfShort(short arr[], int val)
    {
        for (short i = 0; arr != null && i < arr.length; i++)
            if (arr[i] == val)
                return i;

        return -1;
    }

    // 读取队伍信息
    public static void loadTeams()
    {
        short vals[] = Utils.readShorts(dataRecord, "team");
        if (vals != null) {
            SaveManager.teamRoles = new Fighter[vals.length];
            for (byte i = 0; i < vals.length; i++)
                SaveManager.teamRoles[i] = new BattleRole(vals[i], 0, 0, 0);

        }
        SaveManager.finishedEvents = Utils.readInts(dataRecord, "finishedEvent");
        dataRecord = null;
    }

    /**
     * Fills every table from the /data files, once (later calls return at once). Rows are TAB
     * cells; a cell "0" means none where a column allows it (null entry).
     * weapon.txt weapon: id, name, weaponType (1 melee), magazine, power, range, spread steps, interval
     * ms, stance code, costume level, sound, HUD frame, icon "set,frame", price, ammo ids (0 for
     * melee), description; armor: id, name, defence, icon, price, description.
     * item.txt item: id, name, kind, icon, price, effect "code,value" (0), description; ammo: id,
     * HUD image, capacity; icon: set id, file, alternate file (0), frame size; recipe: id, weapon
     * kinds, costs "type,a,b|..." (0), description.
     * enemy.txt enemy: id, animation, variants, hp, step, sight, reach, cooldown, attack type,
     * damage, armour, weight, drops "type,a,b|..." (0), drop percents (0), score; boss: enemy id,
     * behaviour, anger %, anger seconds, capture image (0), capture frames (0), capture drops (0),
     * first-kill drops (0); special: attack type, shot key, range; part: set id, part names,
     * replacement names; formation: id, mode, zone (0), enemy ids, rounds, counts, spawn areas,
     * wave delays s, scene.
     * shot.txt shot: key, speed, damage, splash, impact animation, behaviour, sound id, trail
     * animation (0), trail pictures (0). sound.txt sound: id, file, type; music: id, file;
     * emotion: id, animation. game.txt: flags, start points and challenge: id, name, required
     * events (0), stage.
     */
    public static void loadData()
    {
        if (loadedFlag)
            return;
        String text = Utils.readText("/data/weapon.txt");
        String r[][] = rows(text, "weapon");
        idTable = new short[r.length];
        nameTable = new String[r.length];
        typeTable = new byte[r.length];
        weaponWeights = new short[r.length];
        weaponPowers = new short[r.length];
        weaponRanges = new short[r.length];
        weaponSpreads = new byte[r.length][];
        weaponDurations = new int[r.length];
        weaponElements = new byte[r.length];
        weaponLevels = new byte[r.length];
        weaponSounds = new String[r.length];
        weaponIconFrames = new byte[r.length];
        iconTable = new byte[r.length][];
        weaponPrices = new int[r.length];
        descTable = new String[r.length];
        spriteIds = null;
        upgradePathTable = null;
        for (int i = 0; i < r.length; i++) {
            idTable[i] = Utils.parseShort(r[i][0]);
            nameTable[i] = r[i][1];
            typeTable[i] = Utils.parseByte(r[i][2]);
            weaponWeights[i] = Utils.parseShort(r[i][3]);
            weaponPowers[i] = Utils.parseShort(r[i][4]);
            weaponRanges[i] = Utils.parseShort(r[i][5]);
            weaponSpreads[i] = Utils.splitBytes(r[i][6], ",");
            weaponDurations[i] = Utils.parseInt(r[i][7]);
            weaponElements[i] = Utils.parseByte(r[i][8]);
            weaponLevels[i] = Utils.parseByte(r[i][9]);
            weaponSounds[i] = r[i][10];
            weaponIconFrames[i] = Utils.parseByte(r[i][11]);
            iconTable[i] = Utils.splitBytes(r[i][12], ",");
            weaponPrices[i] = Utils.parseInt(r[i][13]);
            // Guns list their ammo ids, the first being the default; they form the gun table.
            if (!r[i][14].equals("0")) {
                spriteIds = Utils.append(spriteIds, idTable[i]);
                upgradePathTable = Utils.append(upgradePathTable, Utils.splitShorts(r[i][14], ","));
            }
            descTable[i] = r[i][15];
        }
        r = rows(text, "armor");
        bigIdTable = new short[r.length];
        nameTableBig = new String[r.length];
        armorDefense = new short[r.length];
        iconTableBig = new byte[r.length][];
        armorPrices = new int[r.length];
        descTableBig = new String[r.length];
        for (int i = 0; i < r.length; i++) {
            bigIdTable[i] = Utils.parseShort(r[i][0]);
            nameTableBig[i] = r[i][1];
            armorDefense[i] = Utils.parseShort(r[i][2]);
            iconTableBig[i] = Utils.splitBytes(r[i][3], ",");
            armorPrices[i] = Utils.parseInt(r[i][4]);
            descTableBig[i] = r[i][5];
        }

        text = Utils.readText("/data/item.txt");
        r = rows(text, "item");
        itemIds = new short[r.length];
        itemNames = new String[r.length];
        itemKinds = new byte[r.length];
        itemIcons = new byte[r.length][];
        itemPrices = new int[r.length];
        consumableEffects = new short[r.length][];
        itemDescriptions = new String[r.length];
        for (int i = 0; i < r.length; i++) {
            itemIds[i] = Utils.parseShort(r[i][0]);
            itemNames[i] = r[i][1];
            itemKinds[i] = Utils.parseByte(r[i][2]);
            itemIcons[i] = Utils.splitBytes(r[i][3], ",");
            itemPrices[i] = Utils.parseInt(r[i][4]);
            consumableEffects[i] = shortsOrNull(r[i][5]);
            itemDescriptions[i] = r[i][6];
        }
        r = rows(text, "ammo");
        ammoIds = new short[r.length];
        ammoIcons = new String[r.length];
        ammoCapacity = new byte[r.length];
        for (int i = 0; i < r.length; i++) {
            ammoIds[i] = Utils.parseShort(r[i][0]);
            ammoIcons[i] = r[i][1];
            ammoCapacity[i] = Utils.parseByte(r[i][2]);
        }
        r = rows(text, "icon");
        iconSetIds = new byte[r.length];
        iconFiles = new String[r.length];
        altIconFiles = new String[r.length];
        iconSizes = new byte[r.length];
        for (int i = 0; i < r.length; i++) {
            iconSetIds[i] = Utils.parseByte(r[i][0]);
            iconFiles[i] = r[i][1];
            altIconFiles[i] = r[i][2];
            iconSizes[i] = Utils.parseByte(r[i][3]);
        }
        r = rows(text, "recipe");
        upgradeCountTable = new short[r.length];
        recipeKinds = new byte[r.length][];
        recipeCosts = new short[r.length][][];
        recipeDescriptions = new String[r.length];
        for (int i = 0; i < r.length; i++) {
            upgradeCountTable[i] = Utils.parseShort(r[i][0]);
            recipeKinds[i] = Utils.splitBytes(r[i][1], ",");
            recipeCosts[i] = rowsOrNull(r[i][2]);
            recipeDescriptions[i] = r[i][3];
        }

        text = Utils.readText("/data/enemy.txt");
        r = rows(text, "enemy");
        shortTable = new short[r.length];
        enemyNames = new String[r.length];
        byteMatrix = new byte[r.length][];
        intTable = new int[r.length];
        attackTypes = new byte[r.length];
        sightRanges = new short[r.length];
        minRanges = new short[r.length];
        cooldowns = new short[r.length];
        targetTypes = new short[r.length];
        moveSpeeds = new short[r.length];
        armors = new short[r.length];
        scaleLevels = new byte[r.length];
        attackRectTable = new short[r.length][][];
        attackChances = new short[r.length][];
        scoreTable = new short[r.length];
        for (int i = 0; i < r.length; i++) {
            shortTable[i] = Utils.parseShort(r[i][0]);
            enemyNames[i] = r[i][1];
            byteMatrix[i] = Utils.splitBytes(r[i][2], ",");
            intTable[i] = Utils.parseInt(r[i][3]);
            attackTypes[i] = Utils.parseByte(r[i][4]);
            sightRanges[i] = Utils.parseShort(r[i][5]);
            minRanges[i] = Utils.parseShort(r[i][6]);
            cooldowns[i] = Utils.parseShort(r[i][7]);
            targetTypes[i] = Utils.parseShort(r[i][8]);
            moveSpeeds[i] = Utils.parseShort(r[i][9]);
            armors[i] = Utils.parseShort(r[i][10]);
            scaleLevels[i] = Utils.parseByte(r[i][11]);
            attackRectTable[i] = rowsOrNull(r[i][12]);
            attackChances[i] = shortsOrNull(r[i][13]);
            scoreTable[i] = Utils.parseShort(r[i][14]);
        }
        r = rows(text, "boss");
        enemyTypeIds = new short[r.length];
        behaviors = new byte[r.length];
        angerPercents = new byte[r.length];
        angerWindows = new byte[r.length];
        starImages = new String[r.length];
        captureTimesTable = new short[r.length][];
        extraRectsTable = new short[r.length][][];
        overlayRectsTable = new short[r.length][][];
        for (int i = 0; i < r.length; i++) {
            enemyTypeIds[i] = Utils.parseShort(r[i][0]);
            behaviors[i] = Utils.parseByte(r[i][1]);
            angerPercents[i] = Utils.parseByte(r[i][2]);
            angerWindows[i] = Utils.parseByte(r[i][3]);
            starImages[i] = r[i][4].equals("0") ? null : r[i][4];
            captureTimesTable[i] = shortsOrNull(r[i][5]);
            extraRectsTable[i] = rowsOrNull(r[i][6]);
            overlayRectsTable[i] = rowsOrNull(r[i][7]);
        }
        r = rows(text, "special");
        specialIds = new short[r.length];
        specialFrames = new byte[r.length];
        specialDurations = new short[r.length];
        for (int i = 0; i < r.length; i++) {
            specialIds[i] = Utils.parseShort(r[i][0]);
            specialFrames[i] = Utils.parseByte(r[i][1]);
            specialDurations[i] = Utils.parseShort(r[i][2]);
        }
        r = rows(text, "part");
        spawnPool = new byte[r.length];
        spriteNames = new String[r.length][];
        spriteFilters = new String[r.length][];
        for (int i = 0; i < r.length; i++) {
            spawnPool[i] = Utils.parseByte(r[i][0]);
            spriteNames[i] = Utils.split(r[i][1], ",");
            spriteFilters[i] = Utils.split(r[i][2], ",");
        }
        r = rows(text, "formation");
        formationIdTable = new byte[r.length];
        modeTable = new byte[r.length];
        hitZoneTable = new short[r.length][];
        monsterIdTable = new short[r.length][];
        roundCountTable = new byte[r.length];
        monsterCountTable = new byte[r.length][];
        spawnPointTable = new short[r.length][];
        roundTimeTable = new byte[r.length][];
        requiredStates = new short[r.length];
        for (int i = 0; i < r.length; i++) {
            formationIdTable[i] = Utils.parseByte(r[i][0]);
            modeTable[i] = Utils.parseByte(r[i][1]);
            hitZoneTable[i] = shortsOrNull(r[i][2]);
            monsterIdTable[i] = Utils.splitShorts(r[i][3], ",");
            roundCountTable[i] = Utils.parseByte(r[i][4]);
            monsterCountTable[i] = Utils.splitBytes(r[i][5], ",");
            spawnPointTable[i] = shortsOrNull(r[i][6]);
            roundTimeTable[i] = Utils.splitBytes(r[i][7], ",");
            requiredStates[i] = Utils.parseShort(r[i][8]);
        }

        r = rows(Utils.readText("/data/shot.txt"), "shot");
        slotKeys = new short[r.length];
        scaleTable = new byte[r.length];
        damageTable = new short[r.length];
        radiusTable = new short[r.length];
        labelTable = new String[r.length];
        kindTable = new byte[r.length];
        byteTableP = new byte[r.length];
        animNames = new String[r.length];
        animTags = new String[r.length];
        for (int i = 0; i < r.length; i++) {
            slotKeys[i] = Utils.parseShort(r[i][0]);
            scaleTable[i] = Utils.parseByte(r[i][1]);
            damageTable[i] = Utils.parseShort(r[i][2]);
            radiusTable[i] = Utils.parseShort(r[i][3]);
            labelTable[i] = r[i][4];
            kindTable[i] = Utils.parseByte(r[i][5]);
            byteTableP[i] = Utils.parseByte(r[i][6]);
            animNames[i] = r[i][7].equals("0") ? null : r[i][7];
            animTags[i] = r[i][8];
        }

        text = Utils.readText("/data/sound.txt");
        r = rows(text, "sound");
        soundIds = new short[r.length];
        soundNames = new String[r.length];
        soundTypes = new byte[r.length];
        for (int i = 0; i < r.length; i++) {
            soundIds[i] = Utils.parseShort(r[i][0]);
            soundNames[i] = r[i][1];
            soundTypes[i] = Utils.parseByte(r[i][2]);
        }
        r = rows(text, "music");
        musicIds = new short[r.length];
        musicFiles = new String[r.length];
        for (int i = 0; i < r.length; i++) {
            musicIds[i] = Utils.parseShort(r[i][0]);
            musicFiles[i] = r[i][1];
        }
        r = rows(text, "emotion");
        emotionIds = new short[r.length];
        emotionFiles = new String[r.length];
        for (int i = 0; i < r.length; i++) {
            emotionIds[i] = Utils.parseShort(r[i][0]);
            emotionFiles[i] = r[i][1];
        }

        text = Utils.readText("/data/game.txt");
        musicEnabled = Utils.readBoolean(text, "musicEnabled");
        sfxEnabled = Utils.readBoolean(text, "sfxEnabled");
        bonusEnabled = Utils.readBoolean(text, "bonusEnabled");
        reviveEnabled = Utils.readBoolean(text, "reviveEnabled");
        slowMode = Utils.readBoolean(text, "slowMode");
        hasMessage = Utils.readBoolean(text, "hasMessage");
        markupShopId = Utils.readByte(text, "markupShopId");
        newGameStart = Utils.readShorts(text, "newGameStart");
        challengeStart = Utils.readShorts(text, "challengeStart");
        r = rows(text, "challenge");
        challengeIds = new byte[r.length];
        challengeNames = new String[r.length];
        challengeConditions = new short[r.length][];
        challengeStages = new short[r.length];
        for (int i = 0; i < r.length; i++) {
            challengeIds[i] = Utils.parseByte(r[i][0]);
            challengeNames[i] = r[i][1];
            challengeConditions[i] = shortsOrNull(r[i][2]);
            challengeStages[i] = Utils.parseShort(r[i][3]);
        }
        // One progress entry per challenge, saved with each game.
        SaveManager.challengeStates = new byte[challengeIds.length];
        loadedFlag = true;
    }

    // The TAB rows of a `name:` ... `nameEnd` section; none gives an empty table.
    private static String[][] rows(String text, String name)
    {
        String r[][] = Utils.parseTable(text, name + ":", name + "End", null, "\t");
        return r != null ? r : new String[0][];
    }

    private static short[] shortsOrNull(String cell)
    {
        return cell.equals("0") ? null : Utils.splitShorts(cell, ",");
    }

    private static short[][] rowsOrNull(String cell)
    {
        return cell.equals("0") ? null : Utils.splitShortMatrix(cell, "|", ",");
    }

    public static void loadUiPositions()
    {
        uiPosData = Utils.readText("/data/uiPos.txt");
    }

    // 获取界面位置
    public static String uiPosition(String key)
    {
        return Utils.extractSection(uiPosData, new StringBuffer().append(key).append(":").toString(), new StringBuffer().append(key).append("End").toString());
    }
}
