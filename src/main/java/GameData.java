/*
 * Holds the program's shared state in static fields: the screen state number, screen size, account
 * strings, server, room and table lists, the message queue and the pending response code. It also
 * picks a random help or welcome text. pickRandomText reads the entry count from a packed string
 * and has parseTextData split the string into the shared parsedTexts array. It then returns one
 * entry and drops the array.
 */
import java.util.Random;
import java.util.Vector;

public class GameData {

    // volatile: the form's commands change it from another thread while GameCanvas.run loops
    // without a pause in states 14 and 17, and that loop must see the change.
    static volatile byte screenState = -1;
    static int pollCounter = 0;
    static int callCounter = 0;
    static int screenWidth = 128;
    static int screenHeight = 128;
    static int turnSeconds = 10;
    static byte itemHeight = 16;
    static byte listMode = 1;
    static String networkCode = "2000";
    static String platformName = "NS60";
    static byte lastResult = -1;
    static byte scoreStep = 5;
    static int sendPage = 1;
    static int lastPageSeen = 0;
    static boolean checkDetection = false;
    static String midpVersion = "MIDP-1.0";
    static String userName = "";
    static String password = "";
    static String gender = "";
    static String avatar = "";
    static String currentPage;
    static byte flagByte = 0;
    /**
     * Built once when the class initialises, from CommandQueue.serverUrl, so later changes to
     * serverUrl do not reach it.
     */
    static String adUrl = (new StringBuffer()).append(CommandQueue.serverUrl).append("/ADServer/Get.ad").toString();
    static int helpVersion = 0;
    static int cacheVersion = 0;
    static int welcomeVersion = 0;
    /**
     * Packed text read by pickRandomText type 0: a two-digit entry count, then for each entry a
     * two-digit length and that many characters.
     */
    static String helpData = "0139\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u8bf7\u8bbf\u95eeXYZ\u7684\u5b98\u65b9\u7f51\u7ad9HTTP://www.xyz.example";
    static String helpTextCache = "";
    /**
     * Same packed format as helpData; read by pickRandomText type 1.
     */
    static String welcomeData = "0114\u6b22\u8fce\u60a8\u8fdb\u5165XYZ\u7684\u6e38\u620f\u4e16\u754c!";
    
    public static Vector messageQueue = new Vector();
    public static byte currentCommand = -1;
    static byte serverCount = 0;
    static String serverListUrl = null;
    static byte serverIds[] = new byte[0];
    static String pendingText = "";
    static String serverNames[] = new String[0];
    static String serverUrls[] = new String[0];
    static String serverStates[] = new String[0];
    static String leftNames[] = new String[0];
    static String rightNames[] = new String[0];
    static int serverIndex = 0;
    static byte roomCount = 0;
    static byte roomIds[] = new byte[0];
    static byte roomTypes[] = new byte[0];
    static byte roomPlayers[] = new byte[0];
    static int roomIndex = -1;
    static byte tableCount = 0;
    static int tableIds[] = new
            int[0];
    static String headerList[] = new String[6];
    static String footerList[] = new String[6];
    static byte leftGenders[] = new byte[0];
    static byte leftAvatars[] = new byte[0];
    static byte leftReady[] = new byte[0];
    static byte rightGenders[] = new byte[0];
    static byte rightAvatars[] = new byte[0];
    static byte rightReady[] = new byte[0];
    static Vector receivedBlocks = new Vector();
    static Vector outgoingItems = new Vector();
    static int selectedTable = -1;
    static int selectedSeat = 1;
    static String responseCode = null;
    static boolean inHall = false;
    static boolean seated = false;
    static boolean readyConfirmed = false;    
    public static String errorMessage = "";
    /**
     * Scratch array for parseTextData. pickRandomText allocates it only when it is null and nulls
     * it after each pick, so the next call sizes it from that string's own count.
     */
    static String parsedTexts[];
    
	/**
	 * Returns one entry chosen at random from helpData (type 0) or welcomeData (type 1). A parse
	 * failure is not checked here, so the entry may be an empty string.
	 */
	public static String pickRandomText(byte textType){
		int totalItems = 0;
		final Random random = new Random(System.currentTimeMillis());
		switch(textType)
		{
		case 0:
			totalItems = Integer.parseInt(helpData.substring(0, 2));
			if(parsedTexts == null)
				parsedTexts = new String[totalItems];
			parseTextData(helpData);
			break;
		case 1:
			totalItems = Integer.parseInt(welcomeData.substring(0, 2));
			if(parsedTexts == null)
				parsedTexts = new String[totalItems];
			parseTextData(welcomeData);
			break;
		default:
			break;
		}
		// Gives an index from 0 to totalItems-1; for example, nextInt -7 with 3 entries gives 7 %
		// 3 = 1.
		int index = Math.abs(random.nextInt()) % totalItems;
		String text = parsedTexts[index];
		parsedTexts = null;
		return text;
	}	
	
	/**
	 * Splits s into parsedTexts, which must already exist. It returns true when parsing ends
	 * without an exception.
	 */
	public static boolean parseTextData(String s) {
		boolean flag = true;
		// parse all texts to array; after the two-digit count, each entry is a two-digit length followed by its text
		int offset = 2;
		try
		{
			// Pre-filled so that entries the loop never reaches, when the data ends early, come
			// back as "" rather than null.
			for(int i = 0; i < parsedTexts.length; i++)
				parsedTexts[i] = "";

			for(int i = 0; i < parsedTexts.length; i++)
			{
				int length = Integer.parseInt(s.substring(offset, offset + 2));
				offset += 2;
				// A length that reaches or passes the end takes the rest of the string. For
				// example, "0205abc" gives "abc" for entry 0, then the check below stops with
				// entry 1 left as "".
				if(offset + length >= s.length())
					parsedTexts[i] = s.substring(offset);
				else
					parsedTexts[i] = s.substring(offset, offset + length);
				offset += length;
				// Stops as soon as the data is used up and returns true without touching later
				// entries.
				if(offset >= s.length())
					return flag;
			}
		}
		catch(Exception exception)
		{
			// Any failure, such as a non-digit length field or a null parsedTexts, is reported
			// through errorMessage and a false result. Entries already parsed stay in the array.
			errorMessage = "GameData.parseADTxt error";
			flag = false;
		}
		return flag;
	}

}
