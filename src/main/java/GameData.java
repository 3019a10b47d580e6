public final class GameData
{

    public static short shortTable[];
    public static String stringTable[];
    public static byte byteMatrix[][];
    public static String nameTable[];
    public static int intTable[];
    public static byte byteTable[];
    public static short shortTableB[];
    public static short shortTableC[];
    public static short shortTableD[];
    public static short shortTableE[];
    public static short shortTableF[];
    public static short shortTableG[];
    public static byte byteTableB[];
    public static short shortCube[][][];
    public static short shortGrid[][];
    public static byte byteTableC[];
    public static byte byteTableD[];
    public static short shortTableH[];
    public static short shortTableI[];
    public static byte byteTableE[];
    public static short shortTableJ[];
    public static byte byteTableF[];
    public static byte byteTableG[];
    public static String stringTableB[];
    public static short shortGridB[][];
    public static short shortCubeB[][][];
    public static short shortCubeC[][][];
    public static short spriteIds[];
    public static String stringTableC[];
    public static byte byteMatrixB[][];
    public static byte byteTableH[];
    public static byte byteTableI[];
    public static short shortTableK[];
    public static byte byteTableJ[];
    public static byte byteMatrixC[][];
    public static short shortTableL[];
    public static short upgradePathTable[][];
    public static short shortTableM[];
    public static byte byteTableK[];
    public static int intTableB[];
    public static byte byteTableL[];
    public static String stringTableD[];
    public static int intTableC[];
    public static byte byteTableM[];
    public static short shortTableN[];
    public static String stringTableE[];
    public static byte byteMatrixD[][];
    public static short shortTableO[];
    public static String stringTableF[];
    public static int intTableD[];
    public static short slotKeys[];
    public static byte byteTableN[];
    public static short shortTableP[];
    public static short shortTableQ[];
    public static String stringTableG[];
    public static byte byteTableO[];
    public static byte byteTableP[];
    public static String stringTableH[];
    public static String stringTableI[];
    public static String stringTableJ[];
    public static byte byteTableQ[];
    public static short shortTableR[];
    public static String stringTableK[];
    public static byte byteMatrixE[][];
    public static byte byteTableR[];
    public static byte byteTableS[];
    public static short shortGridC[][];
    public static byte byteTableT[];
    public static short shortTableS[];
    public static String stringTableL[];
    public static short shortTableT[];
    public static String stringTableM[];
    public static byte byteTableU[];
    public static short upgradeCountTable[];
    public static String stringTableN[];
    public static byte byteMatrixF[][];
    public static short shortCubeD[][][];
    public static String stringTableO[];
    public static byte byteTableV[];
    public static String stringTableP[];
    public static String stringTableQ[];
    public static byte byteTableW[];
    public static byte byteTableX[];
    public static String stringTableR[];
    public static byte byteTableY[];
    public static String stringGrid[][];
    public static String stringGridB[][];
    public static byte byteTableZ[];
    public static String stringTableS[];
    public static short shortTableU[];
    public static byte byteTableAA[];
    public static byte byteTableAB[];
    public static short shortGridD[][];
    public static short shortGridE[][];
    public static byte byteMatrixG[][];
    public static byte byteTableAC[];
    public static short shortGridF[][];
    public static byte byteMatrixH[][];
    public static byte byteTableAD[];
    public static String stringTableT[];
    public static short shortGridG[][];
    public static short shortGridH[][];
    public static String dataRecord;
    public static short shortTableV[];
    public static short shortTableW[];
    public static byte defaultMode = 0;
    public static boolean debugFlag = false;
    public static boolean loadedFlag = false;
    public static boolean flagC = false;
    public static boolean flagD = false;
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
        SaveManager.finishedEvents = Utils.readStrings(dataRecord, "finishedEvent");
        dataRecord = null;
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
