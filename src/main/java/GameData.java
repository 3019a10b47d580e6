/**
 * Static game tables (weapons, armour, items, enemies, shots, sounds, recipes, challenges,
 * formations) and flags, filled once by loadData from the /data text files.
 */
public final class GameData
{

    public static short enemyIds[];
    public static String enemyNames[];
    /**
     * Each enemy gets the comma list from column 2, the column the loadData comment calls
     * variants.
     */
    public static byte enemyVariants[][];
    public static String weaponNames[];
    public static int enemyHp[];
    /**
     * Filled from enemy column 4, the column the loadData comment calls step, not from the attack
     * type column.
     */
    public static byte attackTypes[];
    public static short sightRanges[];
    /**
     * Filled from enemy column 6, which the loadData comment calls reach.
     */
    public static short minRanges[];
    public static short cooldowns[];
    /**
     * Filled from enemy column 8, the attack type column.
     */
    public static short enemyAttackTypes[];
    public static short enemyDamages[];
    public static short armors[];
    public static byte enemyWeights[];
    /**
     * Per enemy, the drop cell split into rows on "|" and cells on ",". For example "1,10,0|2,3,5"
     * gives {{1,10,0},{2,3,5}}. The entry is null when the cell is exactly "0".
     */
    public static short enemyDrops[][][];
    public static short enemyDropPercents[][];
    /**
     * Special column 1 is stored as a byte, although shotKeys from shot.txt are shorts.
     */
    public static byte specialShotKeys[];
    public static byte byteTableD[];
    public static short specialIds[];
    public static short specialRanges[];
    public static byte behaviors[];
    /**
     * Boss column 0, an enemy id. The boss arrays share their own row index and are not aligned
     * with the enemy arrays, so a boss is found by searching this array.
     */
    public static short enemyTypeIds[];
    public static byte angerPercents[];
    public static byte angerWindows[];
    public static String captureImages[];
    /**
     * Capture frames per boss, or null for a "0" cell.
     */
    public static short captureTimesTable[][];
    public static short captureDrops[][][];
    public static short firstKillDrops[][][];
    /**
     * Holds only weapons whose ammo cell is not "0". Entry j pairs with gunAmmoIds[j], not with
     * weapon row j. It stays null when no weapon row lists ammo.
     */
    public static short gunIds[];
    public static String weaponDescriptions[];
    public static byte weaponIcons[][];
    /**
     * Weapon column 2; the loadData comment gives 1 as melee.
     */
    public static byte weaponKinds[];
    /**
     * Filled from weapon column 8, which the loadData comment calls the stance code.
     */
    public static byte weaponElements[];
    public static short idTable[];
    /**
     * Filled from weapon column 9, the costume level.
     */
    public static byte weaponLevels[];
    public static byte weaponSpreads[][];
    /**
     * Filled from weapon column 3, which the loadData comment calls magazine.
     */
    public static short weaponWeights[];
    public static short gunAmmoIds[][];
    public static short weaponPowers[];
    /**
     * Weapon column 11, the HUD frame.
     */
    public static byte weaponIconFrames[];
    public static int weaponPrices[];
    public static byte byteTableL[];
    public static String armorNames[];
    public static int armorPrices[];
    public static byte byteTableM[];
    /**
     * Armour ids from column 0, at the same index as the other armour arrays.
     */
    public static short bigIdTable[];
    public static String armorDescriptions[];
    public static byte armorIcons[][];
    public static short armorDefense[];
    /**
     * Weapon column 10, kept as the raw cell text.
     */
    public static String weaponSounds[];
    public static int itemPrices[];
    public static short shotKeys[];
    public static byte shotSpeeds[];
    public static short shotDamages[];
    public static short shotSplashSizes[];
    public static String shotImpactAnimations[];
    public static byte shotBehaviours[];
    public static byte shotSoundIds[];
    public static String shotTrailAnimations[];
    public static String shotTrailPictures[];
    public static String itemNames[];
    public static byte itemKinds[];
    public static short itemIds[];
    public static String itemDescriptions[];
    public static byte itemIcons[][];
    public static byte byteTableR[];
    public static byte byteTableS[];
    /**
     * Per item, the parsed "code,value" cell, or null for "0".
     */
    public static short consumableEffects[][];
    public static byte ammoCapacity[];
    public static short ammoIds[];
    public static String ammoIcons[];
    public static short soundIds[];
    public static String soundNames[];
    public static byte soundTypes[];
    public static short recipeIds[];
    public static String recipeDescriptions[];
    public static byte recipeKinds[][];
    /**
     * Per recipe, cost rows "type,a,b" split on "|" and ",", or null for "0".
     */
    public static short recipeCosts[][][];
    public static String musicFiles[];
    public static short musicIds[];
    public static String iconFiles[];
    public static String altIconFiles[];
    public static byte iconSetIds[];
    public static byte iconSizes[];
    public static String stringTableR[];
    public static byte partSetIds[];
    public static String partNames[][];
    public static String partReplacements[][];
    public static short emotionIds[];
    public static String emotionFiles[];
    /**
     * Enemy column 14, indexed like enemyIds.
     */
    public static short scoreTable[];
    public static byte formationIdTable[];
    public static byte modeTable[];
    /**
     * Per formation, the zone list, or null for a "0" cell.
     */
    public static short formationZones[][];
    public static short monsterIdTable[][];
    public static byte monsterCountTable[][];
    public static byte roundCountTable[];
    public static short formationSpawnAreas[][];
    public static byte formationWaveDelays[][];
    public static byte challengeIds[];
    public static String challengeNames[];
    public static short challengeConditions[][];
    public static short shortGridH[][];
    /**
     * Holds the text that loadTeams reads the "team" and "finishedEvent" keys from. loadTeams sets
     * it back to null, so it must be assigned again before each call.
     */
    public static String dataRecord;
    public static short newGameStart[];
    public static short challengeStart[];
    /**
     * Read from game.txt by loadData.
     */
    public static byte markupShopId = 0;
    public static boolean slowMode = false;
    /**
     * Set only as the last step of loadData, so later calls return early.
     */
    public static boolean loadedFlag = false;
    public static boolean musicEnabled = false;
    public static boolean sfxEnabled = false;
    public static short weaponRanges[];
    public static int weaponDurations[];
    public static short challengeStages[];
    public static short formationScenes[];
    public static boolean bonusEnabled;
    public static boolean reviveEnabled;
    public static boolean hasMessage;
    /**
     * The raw uiPos.txt text. It is null until loadUiPositions runs, and uiPosition searches it.
     */
    private static String uiPosData;
    

    /**
     * Returns the first index whose value equals val, scanning from the start, or -1 for no match
     * or a null array. val is an int compared with widened bytes, so a val outside -128..127 never
     * matches. For example, {5,7,5} with val 5 gives 0.
     */
    public static short indexOfByte(byte arr[], int val)
    {
        for (short i = 0; arr != null && i < arr.length; i++)
            if (arr[i] == val)
                return i;

        return -1;
    }

    /**
     * Same scan as indexOfByte over shorts: the first match or -1, and a null array gives -1.
     */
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
        // One BattleRole per value of the "team" key, built with the other three arguments at 0.
        // When the key is absent, the existing SaveManager.teamRoles is left as it was.
        short vals[] = Utils.readShorts(dataRecord, "team");
        if (vals != null) {
            SaveManager.teamRoles = new Fighter[vals.length];
            for (byte i = 0; i < vals.length; i++)
                SaveManager.teamRoles[i] = new BattleRole(vals[i], 0, 0, 0);

        }
        // Read from the same record, so this must run before dataRecord is cleared on the next
        // line.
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
        // The weapon and armor sections both come from this one text. The later files are read
        // into the same variable and r is reused for each section.
        String text = Utils.readText("/data/weapon.txt");
        String r[][] = rows(text, "weapon");
        idTable = new short[r.length];
        weaponNames = new String[r.length];
        weaponKinds = new byte[r.length];
        weaponWeights = new short[r.length];
        weaponPowers = new short[r.length];
        weaponRanges = new short[r.length];
        weaponSpreads = new byte[r.length][];
        weaponDurations = new int[r.length];
        weaponElements = new byte[r.length];
        weaponLevels = new byte[r.length];
        weaponSounds = new String[r.length];
        weaponIconFrames = new byte[r.length];
        weaponIcons = new byte[r.length][];
        weaponPrices = new int[r.length];
        weaponDescriptions = new String[r.length];
        // Reset so the gun table holds only the rows appended in the loop below.
        gunIds = null;
        gunAmmoIds = null;
        // Cells are read by fixed column position. A row with fewer than 16 cells throws
        // ArrayIndexOutOfBoundsException and loadedFlag stays false.
        for (int i = 0; i < r.length; i++) {
            idTable[i] = Utils.parseShort(r[i][0]);
            weaponNames[i] = r[i][1];
            weaponKinds[i] = Utils.parseByte(r[i][2]);
            weaponWeights[i] = Utils.parseShort(r[i][3]);
            weaponPowers[i] = Utils.parseShort(r[i][4]);
            weaponRanges[i] = Utils.parseShort(r[i][5]);
            weaponSpreads[i] = Utils.splitBytes(r[i][6], ",");
            weaponDurations[i] = Utils.parseInt(r[i][7]);
            weaponElements[i] = Utils.parseByte(r[i][8]);
            weaponLevels[i] = Utils.parseByte(r[i][9]);
            weaponSounds[i] = r[i][10];
            weaponIconFrames[i] = Utils.parseByte(r[i][11]);
            weaponIcons[i] = Utils.splitBytes(r[i][12], ",");
            weaponPrices[i] = Utils.parseInt(r[i][13]);
            // Guns list their ammo ids, the first being the default; they form the gun table.
            if (!r[i][14].equals("0")) {
                // Worked example: rows sword "0", pistol "3,4", rifle "5" give gunIds = {pistol
                // id, rifle id} and gunAmmoIds = {{3,4},{5}}. Gun 1 is therefore weapon row 2,
                // because melee rows are skipped.
                gunIds = Utils.append(gunIds, idTable[i]);
                gunAmmoIds = Utils.append(gunAmmoIds, Utils.splitShorts(r[i][14], ","));
            }
            weaponDescriptions[i] = r[i][15];
        }
        r = rows(text, "armor");
        bigIdTable = new short[r.length];
        armorNames = new String[r.length];
        armorDefense = new short[r.length];
        armorIcons = new byte[r.length][];
        armorPrices = new int[r.length];
        armorDescriptions = new String[r.length];
        for (int i = 0; i < r.length; i++) {
            bigIdTable[i] = Utils.parseShort(r[i][0]);
            armorNames[i] = r[i][1];
            armorDefense[i] = Utils.parseShort(r[i][2]);
            armorIcons[i] = Utils.splitBytes(r[i][3], ",");
            armorPrices[i] = Utils.parseInt(r[i][4]);
            armorDescriptions[i] = r[i][5];
        }

        // item.txt holds four sections (item, ammo, icon, recipe), all read from this text.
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
            // For example "2,50" gives {2,50}, while "0" gives null.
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
            // The alternate file cell is kept as text even when it is "0", unlike the capture
            // images and shot trail animations, which map "0" to null.
            altIconFiles[i] = r[i][2];
            iconSizes[i] = Utils.parseByte(r[i][3]);
        }
        r = rows(text, "recipe");
        recipeIds = new short[r.length];
        recipeKinds = new byte[r.length][];
        recipeCosts = new short[r.length][][];
        recipeDescriptions = new String[r.length];
        for (int i = 0; i < r.length; i++) {
            recipeIds[i] = Utils.parseShort(r[i][0]);
            recipeKinds[i] = Utils.splitBytes(r[i][1], ",");
            // Each recipe's kinds are a comma byte list. Its costs follow the same "|"-then-","
            // split as the enemy drops.
            recipeCosts[i] = rowsOrNull(r[i][2]);
            recipeDescriptions[i] = r[i][3];
        }

        // enemy.txt holds the enemy, boss, special, part and formation sections.
        text = Utils.readText("/data/enemy.txt");
        r = rows(text, "enemy");
        enemyIds = new short[r.length];
        enemyNames = new String[r.length];
        enemyVariants = new byte[r.length][];
        enemyHp = new int[r.length];
        attackTypes = new byte[r.length];
        sightRanges = new short[r.length];
        minRanges = new short[r.length];
        cooldowns = new short[r.length];
        enemyAttackTypes = new short[r.length];
        enemyDamages = new short[r.length];
        armors = new short[r.length];
        enemyWeights = new byte[r.length];
        enemyDrops = new short[r.length][][];
        enemyDropPercents = new short[r.length][];
        scoreTable = new short[r.length];
        for (int i = 0; i < r.length; i++) {
            enemyIds[i] = Utils.parseShort(r[i][0]);
            enemyNames[i] = r[i][1];
            enemyVariants[i] = Utils.splitBytes(r[i][2], ",");
            enemyHp[i] = Utils.parseInt(r[i][3]);
            attackTypes[i] = Utils.parseByte(r[i][4]);
            sightRanges[i] = Utils.parseShort(r[i][5]);
            minRanges[i] = Utils.parseShort(r[i][6]);
            cooldowns[i] = Utils.parseShort(r[i][7]);
            enemyAttackTypes[i] = Utils.parseShort(r[i][8]);
            enemyDamages[i] = Utils.parseShort(r[i][9]);
            armors[i] = Utils.parseShort(r[i][10]);
            enemyWeights[i] = Utils.parseByte(r[i][11]);
            enemyDrops[i] = rowsOrNull(r[i][12]);
            // Percents per enemy, or null for a "0" cell.
            enemyDropPercents[i] = shortsOrNull(r[i][13]);
            scoreTable[i] = Utils.parseShort(r[i][14]);
        }
        r = rows(text, "boss");
        enemyTypeIds = new short[r.length];
        behaviors = new byte[r.length];
        angerPercents = new byte[r.length];
        angerWindows = new byte[r.length];
        captureImages = new String[r.length];
        captureTimesTable = new short[r.length][];
        captureDrops = new short[r.length][][];
        firstKillDrops = new short[r.length][][];
        for (int i = 0; i < r.length; i++) {
            enemyTypeIds[i] = Utils.parseShort(r[i][0]);
            behaviors[i] = Utils.parseByte(r[i][1]);
            angerPercents[i] = Utils.parseByte(r[i][2]);
            angerWindows[i] = Utils.parseByte(r[i][3]);
            // A "0" capture image becomes null, so a null check tells a boss with a capture image
            // from one without.
            captureImages[i] = r[i][4].equals("0") ? null : r[i][4];
            captureTimesTable[i] = shortsOrNull(r[i][5]);
            captureDrops[i] = rowsOrNull(r[i][6]);
            firstKillDrops[i] = rowsOrNull(r[i][7]);
        }
        r = rows(text, "special");
        specialIds = new short[r.length];
        specialShotKeys = new byte[r.length];
        specialRanges = new short[r.length];
        for (int i = 0; i < r.length; i++) {
            specialIds[i] = Utils.parseShort(r[i][0]);
            specialShotKeys[i] = Utils.parseByte(r[i][1]);
            specialRanges[i] = Utils.parseShort(r[i][2]);
        }
        r = rows(text, "part");
        partSetIds = new byte[r.length];
        partNames = new String[r.length][];
        partReplacements = new String[r.length][];
        for (int i = 0; i < r.length; i++) {
            partSetIds[i] = Utils.parseByte(r[i][0]);
            // Part names and their replacement names are each split on ",".
            partNames[i] = Utils.split(r[i][1], ",");
            partReplacements[i] = Utils.split(r[i][2], ",");
        }
        r = rows(text, "formation");
        formationIdTable = new byte[r.length];
        modeTable = new byte[r.length];
        formationZones = new short[r.length][];
        monsterIdTable = new short[r.length][];
        roundCountTable = new byte[r.length];
        monsterCountTable = new byte[r.length][];
        formationSpawnAreas = new short[r.length][];
        formationWaveDelays = new byte[r.length][];
        formationScenes = new short[r.length];
        for (int i = 0; i < r.length; i++) {
            formationIdTable[i] = Utils.parseByte(r[i][0]);
            modeTable[i] = Utils.parseByte(r[i][1]);
            formationZones[i] = shortsOrNull(r[i][2]);
            // Enemy ids and counts are split directly, so a "0" cell here becomes a one-element
            // list rather than null.
            monsterIdTable[i] = Utils.splitShorts(r[i][3], ",");
            roundCountTable[i] = Utils.parseByte(r[i][4]);
            monsterCountTable[i] = Utils.splitBytes(r[i][5], ",");
            // Spawn areas may be "0", which gives null. The wave delays, in seconds, are always
            // split.
            formationSpawnAreas[i] = shortsOrNull(r[i][6]);
            formationWaveDelays[i] = Utils.splitBytes(r[i][7], ",");
            formationScenes[i] = Utils.parseShort(r[i][8]);
        }

        // shot.txt has a single section, so its text is not kept.
        r = rows(Utils.readText("/data/shot.txt"), "shot");
        shotKeys = new short[r.length];
        shotSpeeds = new byte[r.length];
        shotDamages = new short[r.length];
        shotSplashSizes = new short[r.length];
        shotImpactAnimations = new String[r.length];
        shotBehaviours = new byte[r.length];
        shotSoundIds = new byte[r.length];
        shotTrailAnimations = new String[r.length];
        shotTrailPictures = new String[r.length];
        for (int i = 0; i < r.length; i++) {
            shotKeys[i] = Utils.parseShort(r[i][0]);
            shotSpeeds[i] = Utils.parseByte(r[i][1]);
            shotDamages[i] = Utils.parseShort(r[i][2]);
            shotSplashSizes[i] = Utils.parseShort(r[i][3]);
            shotImpactAnimations[i] = r[i][4];
            shotBehaviours[i] = Utils.parseByte(r[i][5]);
            shotSoundIds[i] = Utils.parseByte(r[i][6]);
            // A "0" trail animation becomes null. The trail pictures cell on the next line stays
            // as text even when it is "0".
            shotTrailAnimations[i] = r[i][7].equals("0") ? null : r[i][7];
            shotTrailPictures[i] = r[i][8];
        }

        // sound.txt holds the sound, music and emotion sections.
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

        // game.txt holds named flag and start-point values read by key, plus the challenge
        // section.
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
            // Required events per challenge, or null for "0".
            challengeConditions[i] = shortsOrNull(r[i][2]);
            challengeStages[i] = Utils.parseShort(r[i][3]);
        }
        // One progress entry per challenge, saved with each game.
        SaveManager.challengeStates = new byte[challengeIds.length];
        // Set last: if any parse above throws, the flag stays false and the next call re-reads
        // every file.
        loadedFlag = true;
    }

    // The TAB rows of a `name:` ... `nameEnd` section; none gives an empty table.
    private static String[][] rows(String text, String name)
    {
        // Sections are delimited by "name:" and "nameEnd", and cells are split on TAB. Turning a
        // null result into a length-0 array lets every loop in loadData run zero times instead of
        // failing.
        String r[][] = Utils.parseTable(text, name + ":", name + "End", null, "\t");
        return r != null ? r : new String[0][];
    }

    private static short[] shortsOrNull(String cell)
    {
        // Only the exact cell "0" maps to null. "0,0" is still parsed, to {0,0}.
        return cell.equals("0") ? null : Utils.splitShorts(cell, ",");
    }

    private static short[][] rowsOrNull(String cell)
    {
        // Rows are split on "|" and the cells within them on ",".
        return cell.equals("0") ? null : Utils.splitShortMatrix(cell, "|", ",");
    }

    public static void loadUiPositions()
    {
        // Must run before uiPosition, which otherwise searches a null text.
        uiPosData = Utils.readText("/data/uiPos.txt");
    }

    // 获取界面位置
    public static String uiPosition(String key)
    {
        // Returns the text between "key:" and "keyEnd". For example, key "menu" gives the text
        // between "menu:" and "menuEnd".
        return Utils.extractSection(uiPosData, new StringBuffer().append(key).append(":").toString(), new StringBuffer().append(key).append("End").toString());
    }
}
