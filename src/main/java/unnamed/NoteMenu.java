/*
 * Runs an SMS purchase menu layer that a script loaded from "/smsmenu.s" drives through named
 * callApi actions. The script uses them to build the button list, store billing codes for each
 * entry, lay out page text, keep counters and start sends. onHide turns pending key flags into
 * selection, scrolling and navigation; update counts down cue boxes; render draws the state held
 * in screenState (0 list, 1 page, 2 cue, 3 list page, 5 download page). Data for each entry sit in
 * static tables keyed by currentIndex and are saved to the "jb2_sendInfo" and "jb2_note" record
 * stores. A send runs on its own thread and resumes the script call parked in pendingScreen.
 * bindMidlet must run before any action that notifies the listener, and initResources before
 * drawing.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NoteMenu extends Screen implements ApiHandler, Runnable {

    /**
     * Port handed to startSend; it is only stored here.
     */
    private String smsPort;
    private String sendNumber;
    private Thread sendThread;
    /**
     * Message total for the page on show, taken from setNoteString, setDLString or column 0 of the
     * chosen noteList row; showPage subtracts noteNum from it.
     */
    private static byte noteAllNum;
    /**
     * True when the page came from setNoteAString; leaving state 5 uses it to choose between
     * redrawing the list row or noteText.
     */
    private boolean noteListMode = false;
    private byte noteListSize;
    /**
     * Rows of [count, label, text], filled from the last row to the first as setNoteAString reads
     * them.
     */
    private String[][] noteList;
    private static int noteId;
    /**
     * Set to 1 by setBuyTKResult; the back key on entries 11 or 14 in handleSmsKeys clears it to
     * 0.
     */
    private static byte buyTkResult;
    /**
     * 0 while a send is started and 2 once run has finished, as read by getThreadState.
     */
    private int threadState = 0;
    /**
     * Purchase flags persisted by GameSaveManager.saveBuyRecord: slot 0 moneyMultiple, 1 noteNum,
     * 2 shield, 3 discount, 4 sendedAllNum, 6 buyMoneyTime, 7 haveKey. Slots 5 and 8 are not
     * written in this class.
     */
    public static byte[] configBytes = {
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0
    };
    public static byte moneyMultiple = (byte)0;
    public static byte noteNum = (byte)0;
    public static byte shield = (byte)0;
    public static byte discount = (byte)0;
    public static byte sendedAllNum = (byte)0;
    public static byte spareByteF = (byte)0;
    public static byte buyMoneyTime = (byte)0;
    public static byte haveKey = (byte)0;
    public static byte spareByteI = (byte)0;

    /**
     * True only when setCPInfo built both free-message parts, or when getCPInfo restores a "1"
     * flag; it adds the extra page text in showPage and sends getIsBlur true.
     */
    private boolean blur = false;
    /**
     * Width of a fixed label plus 20 px, which leaves the 10 px margins that render uses on each
     * side of the rows.
     */
    private short menuWidth;
    private short registerNum;
    /**
     * Set by render in state 0; onHide ignores list keys until it reaches the list height, so
     * input waits for the first draw.
     */
    private short menuHeight;
    private short screenState;
    /**
     * Copy of screenState recorded by showPage; leaving state 5 restores it before showPage sets
     * the state again.
     */
    private short savedState;
    /**
     * Always this instance, set by bindMidlet and brought to the front when a page or the list is
     * shown.
     */
    private NoteMenu activeMenu;
    private String noteText;
    private String dlText;
    private String cueText;
    private boolean cueSend = false;
    /**
     * Number of update ticks a timed cue stays up; cueTicks counts towards it.
     */
    private int cueTotal;
    private int cueTicks;
    /**
     * Number of text lines that fit, as returned by RichTextLayout.layout; scrolling stops once
     * scrollOffset plus this reaches totalLines.
     */
    private int visibleCount;
    private int scrollOffset;
    private int totalLines;
    /**
     * Next free row in menuItems; addNoteButton advances it.
     */
    private int menuCount;
    private int noteListIndex;
    /**
     * 0 for a timed cue that resumes the script, 1 for a send cue that update leaves alone.
     */
    private short cueMode;
    private RichTextLayout textPanel;
    private BeginMidlet listener;
    /**
     * Either a row of menuItems or one of the fixed codes 10 to 14, which currentIndex, getSelect
     * and the back handling treat specially.
     */
    private byte selectedIndex;
    /**
     * Script call paused by toNoteBuyTK, initSms or initPlay; it is resumed when entry 11 or 14 is
     * left.
     */
    private ApiCall returnScreen;
    /**
     * Script call paused by a send or a timed cue; run and update resume it.
     */
    private ApiCall pendingScreen;
    /**
     * Static, so every instance shares one script; reloadMenu unlocks it and replaces it.
     */
    public static ApiCall scriptScreen;
    /**
     * Rows of [script id as text, label]; resetMenu sets it to null, which makes loadMain rerun
     * the script's init.
     */
    private String[][] menuItems;
    private Image background;
    private InfoRecord cpInfo;
    /**
     * Unit price from setCPInfo as a byte; unitCount is the charge divided by that price.
     */
    private byte standard;
    private byte unitCount;
    /**
     * sendSMS sends to cpAddress through cpService; sendFreeSMS sends to cpSecondary through
     * cpPrimary.
     */
    private String cpAddress;
    private String cpService;
    private String cpPrimary;
    private String cpSecondary;
    private String cpExtra;
    /**
     * 30 rows by 10 columns; columns 0 to 7 hold primary, secondary, service, address, extra,
     * standard, the blur flag and unitCount, and columns 8 and 9 stay null.
     */
    private static String cpInfoTable[][] = new String[30][10];
    /**
     * Read at (index << 1) + key with key 0 in this class, so entry 14 uses byte 28.
     */
    private static byte[] sendNumTable = new byte[30];
    private static byte[] registerTable = new byte[30];

    /**
     * Keeps the midlet that receives handleEvent calls and makes this instance the layer to bring
     * forward.
     */
    public final void bindMidlet(BeginMidlet midlet) {
        listener = midlet;
        activeMenu = this;
    }

    /**
     * Loads the menu background and the images shared with ShopScreen. arrowImages is created only
     * when it is still null, then each slot is reloaded from "/ui/arrow" + i + ".png", e.g.
     * "/ui/arrow2.png" for slot 2.
     */
    public final void initResources() {
        menuCount = 0;
        menuHeight = 0;
        selectedIndex = 0;
        textPanel = new RichTextLayout();
        menuWidth = (short)(Screen2.font.stringWidth("\u8D2D\u4E70\u81F3\u5B97\u8D35\u5BBE\u5361") + 20);
        background = ResourceLoader.loadImage(background, "/ui/rms.png");
        ShopScreen.cornerImage = ResourceLoader.loadImage(ShopScreen.cornerImage, "/ui/selorback.png");
        ShopScreen.imgSay = ResourceLoader.loadImage(ShopScreen.imgSay, "/ui/say.png");
        if(ShopScreen.arrowImages == null)
            ShopScreen.arrowImages = new Image[4];
        for(int i = 0; i < ShopScreen.arrowImages.length; i++)
            ShopScreen.arrowImages[i] = ResourceLoader.loadImage(ShopScreen.arrowImages[i], (new StringBuffer()).append("/ui/arrow").append(i).append(".png").toString());

    }

    /**
     * Loads a fresh script, then runs its init function.
     */
    public final void enterScreen() {
        reloadMenu();
        if(scriptScreen != null)
            scriptScreen.callFunctionByName("init");
    }

    public NoteMenu() {
        threadState = 0;
        sendThread = null;
    }

    /**
     * threadState is reset to 0 before the thread starts, so getThreadState reads 0 until run sets
     * it to 2.
     */
    public final void startSend(String number, String port) {
        sendNumber = number;
        smsPort = port;
        threadState = 0;
        sendThread = new Thread(this);
        sendThread.start();
    }

    public final int getThreadState() {
        return threadState;
    }

    /**
     * Reports 2 as the return value of the paused script call and lets it run again.
     */
    public final void run() {
        threadState = 2;
        // a send started by the main API's sendSms has no NoteMenu script waiting for it
        if(pendingScreen == null) return;
        pendingScreen.returnInt(threadState);
        pendingScreen.setRunning(true);
    }

    /**
     * Dispatches on the action name; each handled action reads its arguments from api in a fixed
     * order, and an unknown name does nothing.
     */
    public final void callApi(ApiCall api, String action) {
        System.out.println((new StringBuffer()).append("note callApi:").append(action).toString());
        if(action.equals("initButton")) {
            // The count read here limits how many addNoteButton calls fit; menuCount is not reset
            // here.
            menuItems = new String[api.readInt()][2];
            return;
        }
        if(action.equals("addNoteButton")) {
            // Reads the label before the id; the id is kept as text and parsed back by getSelect
            // and currentIndex.
            String label = api.readString();
            int itemId = api.readInt();
            String itemLabel = label;
            menuItems[menuCount][0] = String.valueOf(itemId);
            menuItems[menuCount][1] = itemLabel;
            menuCount++;
            return;
        }
        if(action.equals("toNoteDraw")) {
            // Sets the inherited state to 1 and returns to the button list.
            state = 1;
            screenState = 0;
            Screen2.bringLayerToFront(activeMenu);
            return;
        }
        if(action.equals("getSelect")) {
            // Fixed codes 10 to 14 are returned as they are; any other selection returns the
            // script id of its row, and nothing is returned when menuItems is null.
            if(selectedIndex == 10 || selectedIndex == 12 || selectedIndex == 11 || selectedIndex == 13 || selectedIndex == 14) {
                api.returnInt(selectedIndex);
                return;
            }
            if(menuItems != null) {
                api.returnInt(Integer.parseInt(menuItems[selectedIndex][0]));
                return;
            }
        } else {
            if(action.equals("setNoteString")) {
                // Arguments come in the order total, id, text; the page is shown in state 1 at 45
                // px less than screen height.
                noteAllNum = (byte)api.readInt();
                noteId = api.readInt();
                noteText = api.readString();
                noteListMode = false;
                showPage(noteText, (byte)1, Screen2.screenHeight - 45);
                Screen2.bringLayerToFront(activeMenu);
                return;
            }
            if(action.equals("setNoteAString")) {
                noteListIndex = 0;
                noteId = api.readInt();
                // After the id and row count come that many (int, string, string) triples stored
                // from the last row backwards, then the trailing text; with 3 rows the triples
                // land in rows 2, 1 and 0.
                noteListSize = (byte)api.readInt();
                noteList = new String[noteListSize][3];
                for(int i = noteListSize - 1; i >= 0; i--) {
                    noteList[i][0] = String.valueOf(api.readInt());
                    noteList[i][1] = api.readString();
                    noteList[i][2] = api.readString();
                }

                noteText = api.readString();
                // The page opens on row 0 with that row's count as the total.
                noteAllNum = (byte)Integer.parseInt(noteList[noteListIndex][0]);
                noteListMode = true;
                showPage(noteList[noteListIndex][2], (byte)3, 140);
                Screen2.bringLayerToFront(activeMenu);
                return;
            }
            if(action.equals("getNoteAllNum")) {
                api.returnInt(noteAllNum);
                return;
            }
            if(action.equals("getNoteNum")) {
                api.returnInt(noteNum);
                return;
            }
            if(action.equals("setNoteNum")) {
                noteNum = (byte)api.readInt();
                // Mirrored into configBytes slot 1 so saveBuyRecord stores it.
                configBytes[1] = noteNum;
                GameSaveManager.saveBuyRecord();
                return;
            }
            if(action.equals("getStandard")) {
                api.returnInt(standard);
                return;
            }
            if(action.equals("getRegister")) {
                // Reads the register byte of the current entry's slot.
                api.returnInt(getRegisterValue(currentIndex(), 0));
                return;
            }
            if(action.equals("setRegister")) {
                byte registerValue = (byte)api.readInt();
                int index = currentIndex();
                // Writes the current entry's register byte, then saves both byte tables.
                registerTable[(index << 1) + 0] = (byte) registerValue;
                saveNoteData();
                return;
            }
            if(action.equals("getSendNum")) {
                api.returnInt(getSendCount(currentIndex(), 0));
                return;
            }
            if(action.equals("setSendNum")) {
                int sendCount = api.readInt();
                int index = currentIndex();
                sendNumTable[(index << 1) + 0] = (byte) sendCount;
                saveNoteData();
                return;
            }
            // The string and int arguments are read and dropped; the script is paused until run
            // reports the result.
            if(action.equals("sendFreeSMS")) {
                api.readString();
                String smsText = null;
                api.readInt();
                int smsCount = 0;
                api.setRunning(false);
                pendingScreen = api;
                startSend(cpSecondary, cpPrimary);
                return;
            }
            if(action.equals("getIsBlur")) {
                api.returnBoolean(blur);
                return;
            }
            if(action.equals("getDlDes")) {
                api.returnString(cpExtra);
                return;
            }
            // Reloads the script fresh and runs its DL function.
            if(action.equals("loadLF")) {
                reloadMenu();
                scriptScreen.callFunctionByName("DL");
                return;
            }
            if(action.equals("setDLString")) {
                noteAllNum = (byte)api.readInt();
                noteId = api.readInt();
                dlText = api.readString();
                // Same argument order as setNoteString, shown in state 5 with 30 px less than
                // screen height.
                showPage(dlText, (byte)5, Screen2.screenHeight - 30);
                Screen2.bringLayerToFront(activeMenu);
                return;
            }
            if(action.equals("setRegisterNum")) {
                registerNum = (short)api.readInt();
                return;
            }
            if(action.equals("getRegisterNum")) {
                api.returnInt(registerNum);
                return;
            }
            // Arguments come as amount, game id, cp id. Action and model ids stay null, so their
            // checks pass and the defaults "00" and "000" go to PaymentCodes.
            if(action.equals("setCPInfo")) {
                String amountText = api.readString();
                String gameId = api.readString();
                String cpId = api.readString();
                String amountCopy = amountText;
                String modelIdInput = null;
                String actionIdInput = null;
                String gameIdCopy = gameId;
                String cpIdCopy = cpId;
                String actionId = actionIdInput;
                String modelId = modelIdInput;
                String amount = amountCopy;
                String cpIdChecked = cpIdCopy;
                String gameIdChecked = gameIdCopy;
                // Both ids must be 3 characters long and pass PaymentCodes.isNumeric; otherwise
                // the exception at the end of this branch is thrown.
                if(cpId != null && gameIdChecked != null && cpIdChecked.length() == 3 && gameIdChecked.length() == 3 && PaymentCodes.isNumeric(cpIdChecked) && PaymentCodes.isNumeric(gameIdChecked)) {
                    if(actionId != null && (actionId.length() != 2 || !PaymentCodes.isNumeric(actionId)))
                        throw new IllegalArgumentException("\u65E0\u6548\u52A8\u4F5CID\uFF01");
                    if(modelId != null && (modelId.length() != 3 || !PaymentCodes.isNumeric(modelId)))
                        throw new IllegalArgumentException("\u65E0\u6548\u673A\u578BID\uFF01");
                    // The amount must be at most 2 characters and even: "10" passes, "5" is
                    // rejected by the parity check below.
                    if(amount == null || amount.length() > 2 || !PaymentCodes.isNumeric(amount))
                        throw new IllegalArgumentException("\u65E0\u6548\u8BA1\u8D39\u91D1\u989D\uFF01");
                    int chargeAmount;
                    if((chargeAmount = Integer.parseInt(amount)) % 2 != 0)
                        throw new IllegalArgumentException("\u65E0\u6548\u8BA1\u8D39\u91D1\u989D\uFF01");
                    InfoRecord cpinfo = new InfoRecord();
                    String defaultModelId = "000";
                    String defaultActionId = "00";
                    int totalAmount = chargeAmount;
                    // codes holds title, description, unit price, icon path and a "true"/"false"
                    // flag that enables the free-code pair.
                    String codes[] = PaymentCodes.buildChargeMessage(cpId, gameId, defaultActionId, defaultModelId);
                    int unitPrice = Integer.parseInt(codes[2]);
                    cpinfo.title = codes[0];
                    cpinfo.description = codes[1];
                    cpinfo.level = unitPrice;
                    cpinfo.iconPath = codes[3];
                    // Integer division: amount 10 with unit price 4 gives cost 2, and the
                    // remainder is dropped.
                    cpinfo.cost = totalAmount / unitPrice;
                    if(codes[4].equals("true")) {
                        String freeCodes[] = PaymentCodes.buildFreeCodeMessage(cpId, gameId, defaultActionId, defaultModelId, amountText);
                        cpinfo.soundPath = freeCodes[0];
                        cpinfo.effectPath = freeCodes[1];
                    }
                    cpInfo = cpinfo;
                    // the free message is only offered when both parts were built
                    if(cpInfo.soundPath != null && cpInfo.effectPath != null) {
                        blur = true;
                        cpPrimary = cpInfo.soundPath;
                        cpSecondary = cpInfo.effectPath;
                    } else {
                        blur = false;
                    }
                    cpService = cpInfo.title;
                    cpAddress = cpInfo.description;
                    cpExtra = cpInfo.iconPath;
                    // Both values are narrowed to byte, so anything above 127 wraps.
                    standard = (byte) cpInfo.level;
                    unitCount = (byte) cpInfo.cost;
                    NoteMenu noteMenu = this;
                    // The row for the current entry is filled, then the whole 30-row table is
                    // written to the record store.
                    int index = currentIndex();
                    cpInfoTable[index][0] = noteMenu.cpPrimary;
                    cpInfoTable[index][1] = noteMenu.cpSecondary;
                    cpInfoTable[index][2] = noteMenu.cpService;
                    cpInfoTable[index][3] = noteMenu.cpAddress;
                    cpInfoTable[index][4] = noteMenu.cpExtra;
                    cpInfoTable[index][5] = (new StringBuffer()).append("").append(noteMenu.standard).toString();
                    if(!noteMenu.blur)
                        cpInfoTable[index][6] = "0";
                    else
                        cpInfoTable[index][6] = "1";
                    cpInfoTable[index][7] = (new StringBuffer()).append("").append(noteMenu.unitCount).toString();
                    saveCpInfo();
                    return;
                }
                throw new IllegalArgumentException("\u65E0\u6548\u5382\u5546\u3001\u6E38\u620FID\uFF01");
            }
            // Restores the current entry's row. A row that was never set holds null in column 5,
            // and Byte.parseByte then throws NumberFormatException.
            if(action.equals("getCPInfo")) {
                NoteMenu noteMenu = this;
                int index = currentIndex();
                noteMenu.cpPrimary = cpInfoTable[index][0];
                noteMenu.cpSecondary = cpInfoTable[index][1];
                noteMenu.cpService = cpInfoTable[index][2];
                noteMenu.cpAddress = cpInfoTable[index][3];
                noteMenu.cpExtra = cpInfoTable[index][4];
                noteMenu.standard = Byte.parseByte(cpInfoTable[index][5]);
                if(Byte.parseByte(cpInfoTable[index][6]) == 0)
                    noteMenu.blur = false;
                else
                    noteMenu.blur = true;
                noteMenu.unitCount = Byte.parseByte(cpInfoTable[index][7]);
                return;
            }
            // Each setter below mirrors its value into its configBytes slot and saves at once.
            if(action.equals("setMoneyMultiple")) {
                moneyMultiple = (byte)api.readInt();
                configBytes[0] = moneyMultiple;
                GameSaveManager.saveBuyRecord();
                return;
            }
            if(action.equals("setShield")) {
                // Ignores any argument and always stores 1.
                shield = 1;
                configBytes[2] = shield;
                GameSaveManager.saveBuyRecord();
                return;
            }
            if(action.equals("setDiscount")) {
                discount = (byte)api.readInt();
                configBytes[3] = discount;
                GameSaveManager.saveBuyRecord();
                return;
            }
            if(action.equals("setSendedAllNum")) {
                sendedAllNum = (byte)api.readInt();
                configBytes[4] = sendedAllNum;
                GameSaveManager.saveBuyRecord();
                return;
            }
            if(action.equals("setBuyMoneyTime")) {
                buyMoneyTime = (byte)api.readInt();
                configBytes[6] = buyMoneyTime;
                GameSaveManager.saveBuyRecord();
                return;
            }
            if(action.equals("setHaveKey")) {
                haveKey = 1;
                configBytes[7] = haveKey;
                GameSaveManager.saveBuyRecord();
                return;
            }
            if(action.equals("getHaveKey")) {
                api.returnInt(haveKey);
                return;
            }
            if(action.equals("getBuyMoneyTime")) {
                api.returnInt(buyMoneyTime);
                return;
            }
            if(action.equals("getSendedAllNum")) {
                api.returnInt(sendedAllNum);
                return;
            }
            if(action.equals("getDiscount")) {
                api.returnInt(discount);
                return;
            }
            if(action.equals("getShield")) {
                api.returnInt(shield);
                return;
            }
            if(action.equals("getMoneyMultiple")) {
                api.returnInt(moneyMultiple);
                return;
            }
            // Reads a tick count and text, shows a timed cue (state 2, mode 0) and pauses the
            // script until update has counted the ticks.
            if(action.equals("toNoteCue")) {
                cueTotal = api.readInt();
                cueText = api.readString();
                screenState = 2;
                cueMode = 0;
                pendingScreen = api;
                cueSend = false;
                api.setRunning(false);
                return;
            }
            // Two strings are read and dropped; the send goes to cpAddress through cpService, and
            // the script waits for run.
            if(action.equals("sendSMS")) {
                api.readString();
                api.readString();
                api.setRunning(false);
                pendingScreen = api;
                boolean hasBlur = blur;
                startSend(cpAddress, cpService);
                return;
            }
            if(action.equals("loadMain")) {
                // With no list, which is the case before init or after resetMenu, the script's
                // init rebuilds it; otherwise the list state is shown again.
                if(menuItems == null) {
                    if(scriptScreen == null)
                        scriptScreen = ResourceLoader.loadScript("/smsmenu.s", this);
                    scriptScreen.callFunctionByName("init");
                    return;
                }
                screenState = 0;
                return;
            }
            if(action.equals("toSendCue")) {
                // Shows a send cue in mode 1; update does not resume anything for it, so it stays
                // until another action changes the state.
                cueText = api.readString();
                cueSend = true;
                screenState = 2;
                cueMode = 1;
                return;
            }
            if(action.equals("loadDesc")) {
                reloadMenu();
                scriptScreen.callFunctionByName("main");
                return;
            }
            if(action.equals("reliveAll")) {
                // Clears the list, then notifies the listener with 1601, 1901, 1.
                resetMenu();
                listener.handleEvent(1601, 1901, 1, null);
                return;
            }
            if(action.equals("toReturn")) {
                // Entries 11 and 14 also resume the call parked by toNoteBuyTK, initSms or
                // initPlay; other selections only clear the menu.
                if(selectedIndex == 12)
                    listener.handleEvent(1701, 1901, 0, null);
                else
                if(selectedIndex == 11 || selectedIndex == 14) {
                    listener.handleEvent(1201, 0, 0, null);
                    returnScreen.setRunning(true);
                } else
                if(selectedIndex == 13)
                    listener.handleEvent(1601, 1901, 2, null);
                resetMenu();
                return;
            }
            if(action.equals("toNoteBuyTK")) {
                // Switches to the page state without calling showPage, so the text panel keeps its
                // last layout.
                screenState = 1;
                selectedIndex = 11;
                returnScreen = api;
                api.setRunning(false);
                Screen2.bringLayerToFront(activeMenu);
                return;
            }
            if(action.equals("initSms")) {
                // Both init actions park the call in returnScreen, which is resumed later by
                // toReturn or by the back key on entry 11 or 14.
                returnScreen = api;
                api.setRunning(false);
                listener.handleEvent(1901, 11, 0, null);
                return;
            }
            if(action.equals("initPlay")) {
                returnScreen = api;
                api.setRunning(false);
                listener.handleEvent(1901, 14, 0, null);
                return;
            }
            if(action.equals("setBuyTKResult")) {
                buyTkResult = 1;
                return;
            }
            if(action.equals("getBuyTKResult")) {
                api.returnInt(buyTkResult);
                return;
            }
            // True once the money reaches 9999999 or more.
            if(action.equals("isOutMoneyMax"))
                if(Bonuses.money >= 9999999)
                    api.returnBoolean(true);
                else
                    api.returnBoolean(false);
        }
    }

    /**
     * Refreshes noteNum from the current slot and lays out text with the remaining count; e.g.
     * total 5 and 2 sent gives 3, and 7 sent is clamped to 0.
     */
    private void showPage(String text, byte pageState, int height) {
        int pageLines = 0;
        String prefix = null;
        String suffix = null;
        noteNum = getSendCount(currentIndex(), 0);
        byte registerValue;
        // before registering, the first free message is explained to the player
        if((registerValue = getRegisterValue(currentIndex(), 0)) == 0 && blur) {
            prefix = "\u4E00\u6761\u514D\u8D39\u77ED\u4FE1\u548C";
            suffix = "/n\u7B2C\u4E00\u6761\u514D\u8D39\u77ED\u4FE1\u662F\u7528\u6765\u63A5\u6536\u514D\u8D39\u6E38\u620F\u4FE1\u606F./n ";
        } else {
            prefix = " ";
            suffix = "/n";
        }
        switch(pageState) {
        case 1:
            int remaining;
            if((remaining = noteAllNum - noteNum) < 0)
                remaining = 0;
            // States 1 and 5 wrap at 40 px less than screen width, state 3 at 30 px less; another
            // pageState keeps the old visibleCount.
            visibleCount = textPanel.layout(text, Screen2.screenWidth - 40, height, remaining, noteNum, prefix, suffix);
            break;
        case 3:
            int listRemaining;
            if((listRemaining = Integer.parseInt(noteList[noteListIndex][0]) - noteNum) < 0)
                listRemaining = 0;
            visibleCount = textPanel.layout(text, Screen2.screenWidth - 30, height, listRemaining, noteNum, prefix, suffix);
            break;
        case 5:
            int dlRemaining;
            if((dlRemaining = noteAllNum - noteNum) < 0)
                dlRemaining = 0;
            visibleCount = textPanel.layout(text, Screen2.screenWidth - 40, height, dlRemaining, noteNum, prefix, suffix);
            break;
        }
        // The line count comes from RichTextLayout's static state, so it reflects the layout just
        // made.
        totalLines = RichTextLayout.getLineCount();
        scrollOffset = 0;
        screenState = pageState;
        savedState = screenState;
    }

    /**
     * Acts on pending key flags for the current screenState: the list moves its selection, pages
     * scroll, and back or confirm flags navigate or call the script.
     */
    public final void onHide() {
        switch(screenState) {
        case 0: {
            short menuLimit;
            // Keys are ignored until render has set menuHeight to at least the list height;
            // resetMenu sets it to 0, so the first draw unlocks input.
            if(menuHeight < (menuLimit = (short)((Screen2.font.getHeight() + 7) * menuItems.length)))
                return;
            // Flag 8200 moves the selection back one row, wrapping from row 0 to the last; flag
            // 16896 moves it forward, wrapping to row 0.
            if(BitFlags.testAndClearFlag(8200)) {
                if(selectedIndex > 0) {
                    selectedIndex--;
                    return;
                }
                selectedIndex = (byte)(menuItems.length - 1);
                return;
            }
            if(BitFlags.testAndClearFlag(16896)) {
                if(selectedIndex < menuItems.length - 1) {
                    selectedIndex++;
                    return;
                }
                selectedIndex = 0;
                return;
            }
            // The listener event depends on the midlet's previousState: 1701 goes back with 1701,
            // 1901, and any other value with 1201.
            if(BitFlags.testAndClearFlag(0x80000)) {
                resetMenu();
                if(BeginMidlet.getInstance().previousState == 1701) {
                    listener.handleEvent(1701, 1901, 0, null);
                    return;
                } else {
                    listener.handleEvent(1201, 0, 0, null);
                    return;
                }
            }
            if(BitFlags.testAndClearFlag(393280)) {
                if(scriptScreen == null)
                    scriptScreen = ResourceLoader.loadScript("/smsmenu.s", this);
                scriptScreen.callFunctionByName("main");
                return;
            }
            // Flags not handled above are cleared so they do not carry into the next call.
            BitFlags.flags = 0;
            break;
        }

        case 1: {
            handleSmsKeys();
            BitFlags.flags = 0;
            break;
        }

        // The cue state ignores keys and leaves the flags set.
        case 2:
            break;

        case 3: {
            // Here 16896 steps back through the list and 8200 forward, the opposite of the button
            // list; each step reloads that row's count and text.
            if(BitFlags.testAndClearFlag(16896)) {
                if(noteListIndex > 0)
                    noteListIndex--;
                else
                    noteListIndex = noteList.length - 1;
                scrollOffset = 0;
                noteAllNum = (byte)Integer.parseInt(noteList[noteListIndex][0]);
                showPage(noteList[noteListIndex][2], (byte)3, 140);
                return;
            }
            if(BitFlags.testAndClearFlag(8200)) {
                if(noteListIndex < noteList.length - 1)
                   noteListIndex++;
                else
                    noteListIndex = 0;
                scrollOffset = 0;
                noteAllNum = (byte)Integer.parseInt(noteList[noteListIndex][0]);
                showPage(noteList[noteListIndex][2], (byte)3, 140);
                return;
            }
            handleSmsKeys();
            BitFlags.flags = 0;
            break;
        }

        case 5: {
            // Unlike states 1 and 3, this state does not clear unhandled flags at the end.
            if(BitFlags.testAndClearFlag(0x40000)) {
                if(NoteMenu.scriptScreen == null)
                    NoteMenu.scriptScreen = ResourceLoader.loadScript("/smsmenu.s", this);
                NoteMenu.scriptScreen.callFunctionByName("sms");
                return;
            }
            if(BitFlags.testAndClearFlag(0x80000)) {
                // Back clears registerNum and redraws the page that led here, chosen by
                // noteListMode.
                screenState = savedState;
                registerNum = 0;
                if(noteListMode) {
                    showPage(noteList[noteListIndex][2], (byte)3, 140);
                    return;
                } else {
                    showPage(noteText, (byte)1, Screen2.screenHeight - 45);
                    return;
                }
            }
            if(BitFlags.testAndClearFlag(8200)) {
                if(scrollOffset > 0)
                    scrollOffset--;
                return;
            }
            // Scrolls down only while lines remain below: 12 lines with 8 visible allow offsets 0
            // to 4.
            if(BitFlags.testAndClearFlag(16896) && scrollOffset + visibleCount < totalLines)
                scrollOffset++;
            break;
        }
        }
    }

    /**
     * Shared by states 1 and 3: 0x40000 runs the script's sms function, 0x80000 leaves by fixed
     * code, and the other two flags scroll by one line.
     */
    private void handleSmsKeys() {
        if(BitFlags.testAndClearFlag(0x40000)) {
            if(scriptScreen == null)
                scriptScreen = ResourceLoader.loadScript("/smsmenu.s", this);
            scriptScreen.callFunctionByName("sms");
            return;
        }
        if(BitFlags.testAndClearFlag(0x80000)) {
            // Fixed codes leave through their own listener events; a script entry returns to the
            // button list.
            if(selectedIndex == 10) {
                resetMenu();
                listener.handleEvent(1601, 1901, 0, null);
                return;
            }
            if(selectedIndex == 13) {
                resetMenu();
                listener.handleEvent(1601, 1901, 3, null);
                return;
            }
            if(selectedIndex == 11 || selectedIndex == 14) {
                resetMenu();
                listener.handleEvent(1201, 0, 0, null);
                // Leaving entries 11 or 14 this way resets the buy result to 0, whereas toReturn
                // keeps it.
                buyTkResult = 0;
                returnScreen.setRunning(true);
                return;
            }
            if(selectedIndex == 12) {
                resetMenu();
                listener.handleEvent(1701, 1901, 0, null);
                return;
            } else {
                screenState = 0;
                return;
            }
        }
        // At most one scroll step is taken per call, and 8200 is checked first.
        if(BitFlags.testAndClearFlag(8200)) {
            if(scrollOffset > 0)
                scrollOffset--;
        } else if(BitFlags.testAndClearFlag(16896) && scrollOffset + visibleCount < totalLines)
            scrollOffset++;
    }

    /**
     * Clears the list and releases the background; only initResources loads it again.
     */
    private void resetMenu() {
        menuCount = 0;
        menuHeight = 0;
        selectedIndex = 0;
        menuWidth = (short)(Screen2.font.stringWidth("\u8D2D\u4E70\u81F3\u5B97\u8D35\u5BBE\u5361") + 20);
        menuItems = null;
        background = null;
    }

    /**
     * Only state 2 in mode 0 does work, counting ticks for the timed cue.
     */
    public final void update() {
        switch(screenState) {
        case 0:
        case 1:
        case 3:
        default:
            break;

        case 2:
            switch(cueMode) {
            case 0:
                // the cue stays until the tick count is reached, then the script continues
                if(!cueSend) {
                    // With cueTotal 30, calls 1 to 30 count up and call 31 resumes the script and
                    // clears both counters.
                    if(cueTicks < cueTotal) {
                        cueTicks++;
                        return;
                    }
                    pendingScreen.setRunning(true);
                }
                cueTicks = 0;
                cueTotal = 0;
                break;
            }
            break;
        }
    }

    public final void onShow() {
    }

    public final void drawLoading(Graphics g) {
    }

    /**
     * Draws the current state; the list rows, the page texts and the cue box are each laid out
     * from font metrics.
     */
    public final void render(Graphics g) {
        switch(screenState) {
        case 0:
            g.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
            // Rows are font height + 7 apart plus 20 px of padding; a 16 px font with 4 rows gives
            // 23 * 4 + 20 = 112.
            menuHeight = (short)((Screen2.font.getHeight() + 7) * menuItems.length + 20);
            short left = (short)((Screen2.screenWidth - menuWidth) / 2);
            short top = (short)((Screen2.screenHeight - menuHeight) / 2);
            ShopScreen.drawFramedBox(g, background, left, top, menuWidth, menuHeight, true, 0x372c2d);
            g.setClip(left, top, menuWidth, menuHeight);
            int rowY = top + 10;
            if(menuItems != null) {
                for(int index = 0; index < menuItems.length; index++) {
                    if(index == selectedIndex) {
                        // Row frames are 6 px taller than the font and spaced 7 apart, leaving a 1
                        // px gap; text is centred horizontally (anchor 0x11 is HCENTER | TOP).
                        drawSelectedFrame(g, left + 10, rowY, menuWidth - 20, Screen2.font.getHeight() + 6, 11, 11);
                        g.setColor(0xffffff);
                        g.drawString(menuItems[index][1], Screen2.screenWidth >> 1, rowY + 3, 0x11);
                    } else {
                        drawNormalFrame(g, left + 10, rowY, menuWidth - 20, Screen2.font.getHeight() + 6, 11, 11);
                        g.setColor(0x64d0b8);
                        g.drawString(menuItems[index][1], Screen2.screenWidth >> 1, rowY + 3, 0x11);
                    }
                    rowY += Screen2.font.getHeight() + 7;
                }

                return;
            }
            break;

        case 1:
        case 5:
            ShopScreen.drawFramedBox(g, background, 0, 0, Screen2.screenWidth, Screen2.screenHeight, true, 0x372c2d);
            g.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
            if(screenState == 5) {
                // Each label is drawn first in black 1 px lower and to the right as a shadow;
                // anchors 36 and 40 pin it to the bottom-left and bottom-right corners.
                g.setColor(0);
                g.drawString("\u7EE7\u7EED", 4, Screen2.screenHeight - 2, 36);
                g.setColor(0xca0000);
                g.drawString("\u7EE7\u7EED", 3, Screen2.screenHeight - 3, 36);
                g.setColor(0);
                g.drawString("\u8FD4\u56DE", Screen2.screenWidth - 2, Screen2.screenHeight - 2, 40);
                g.setColor(0xffffff);
                g.drawString("\u8FD4\u56DE", Screen2.screenWidth - 3, Screen2.screenHeight - 3, 40);
            } else {
                g.setColor(0);
                g.drawString("\u70B9\u64AD", 4, Screen2.screenHeight - 2, 36);
                g.setColor(0xca0000);
                g.drawString("\u70B9\u64AD", 3, Screen2.screenHeight - 3, 36);
                g.setColor(0);
                g.drawString("\u8FD4\u56DE", Screen2.screenWidth - 2, Screen2.screenHeight - 2, 40);
                g.setColor(0xffffff);
                g.drawString("\u8FD4\u56DE", Screen2.screenWidth - 3, Screen2.screenHeight - 3, 40);
            }
            textPanel.setColor(0x64d0b8);
            textPanel.draw(g, 13, 20, scrollOffset);
            // Arrow 0 shows at the top while scrolled down, and arrow 1 at the bottom while lines
            // remain below.
            if(scrollOffset > 0)
                g.drawImage(ShopScreen.arrowImages[0], Screen2.screenWidth >> 1, 0, 0x11);
            if(scrollOffset + visibleCount < totalLines)
                g.drawImage(ShopScreen.arrowImages[1], Screen2.screenWidth >> 1, Screen2.screenHeight, 0x21);
            break;

        case 2:
            int boxWidth = 0;
            // Text wider than the screen less 40 px is clamped to that width; otherwise the box is
            // the text plus one fixed glyph, or three glyphs when the text ends in "...".
            if(Screen2.font.stringWidth(cueText) > Screen2.screenWidth - 40)
                boxWidth = Screen2.screenWidth - 40;
            else
            if(cueText.endsWith("..."))
                boxWidth = Screen2.font.stringWidth((new StringBuffer()).append(cueText).append("\u6211\u6211\u6211").toString());
            else
                boxWidth = Screen2.font.stringWidth((new StringBuffer()).append(cueText).append("\u6211").toString());
            if(textPanel == null)
                textPanel = new RichTextLayout();
            textPanel.setColor(0x64d0b8);
            // Wraps one glyph narrower than the box, and the box height is (fontHeight + 5) per
            // line.
            textPanel.layout(cueText, boxWidth - Screen2.font.stringWidth("\u6211"), Screen2.screenHeight, 0, 0, "", "");
            int lineCount = RichTextLayout.lines.length;
            int boxHeight = (Screen2.fontHeight + 5) * lineCount;
            ShopScreen.drawFramedBox(g, ShopScreen.imgSay, (Screen2.screenWidth - boxWidth) / 2, (Screen2.screenHeight - boxHeight) / 2, boxWidth, boxHeight, true, ShopScreen.borderColor);
            // + binds tighter than >>, so the whole sum is halved: screen 240, box 100, glyph 12
            // gives (240 - 100 + 12) >> 1 = 76, the box left edge 70 plus half a glyph.
            textPanel.draw(g, Screen2.screenWidth - boxWidth + Screen2.font.stringWidth("\u6211") >> 1, (Screen2.screenHeight - boxHeight + 10) / 2, 0);
            break;

        case 3:
            ShopScreen.drawFramedBox(g, background, 0, 0, Screen2.screenWidth, Screen2.screenHeight, true, 0x372c2d);
            g.setColor(0x38e819);
            // List rows start at y 15, are font height + 6 apart, and the text starts 10 px below
            // the last row.
            int listY = 15;
            for(int index = 0; index < noteList.length; index++) {
                if(index == noteListIndex) {
                    drawSelectedFrame(g, 15, listY - 2, Screen2.screenWidth - 30, Screen2.font.getHeight() + 4, 11, 11);
                    g.setColor(0xffffff);
                    g.drawString(noteList[noteListIndex][1], Screen2.screenWidth / 2, listY, 0x11);
                } else {
                    drawNormalFrame(g, 15, listY - 2, Screen2.screenWidth - 30, Screen2.font.getHeight() + 4, 11, 11);
                    g.setColor(0x64d0b8);
                    g.drawString(noteList[index][1], Screen2.screenWidth / 2, listY, 0x11);
                }
                listY += Screen2.font.getHeight() + 6;
            }

            listY += 10;
            textPanel.setColor(0x64d0b8);
            textPanel.draw(g, 20, listY, scrollOffset);
            g.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
            g.setColor(0);
            g.drawString("\u70B9\u64AD", 4, Screen2.screenHeight - 2, 36);
            g.setColor(0xca0000);
            g.drawString("\u70B9\u64AD", 3, Screen2.screenHeight - 3, 36);
            g.setColor(0);
            g.drawString("\u8FD4\u56DE", Screen2.screenWidth - 2, Screen2.screenHeight - 2, 40);
            g.setColor(0xffffff);
            g.drawString("\u8FD4\u56DE", Screen2.screenWidth - 3, Screen2.screenHeight - 3, 40);
            break;
        }
    }

    /**
     * Records the selection as a row index or fixed code, reloads the script and runs its main
     * function.
     */
    public final void selectItem(short i, byte index) {
        selectedIndex = index;
        reloadMenu();
        scriptScreen.callFunctionByName("main");
    }

    /**
     * The old script is unlocked through BeginMidlet before the new load, so each call gives a
     * fresh instance.
     */
    private void reloadMenu() {
        if(scriptScreen != null) {
            BeginMidlet.unlockScript(scriptScreen);
            scriptScreen = null;
        }
        scriptScreen = ResourceLoader.loadScript("/smsmenu.s", this);
    }

    /**
     * Five filled rounded rectangles, each inset 1 px more than the last, give a graded border;
     * the arcs are always 11.
     */
    private static void drawSelectedFrame(Graphics g, int i, int j, int k, int l, int arcWidth, int arcHeight) {
        g.setColor(0xf6e700);
        g.fillRoundRect(i, j, k, l, 11, 11);
        g.setColor(0xf7b500);
        g.fillRoundRect(i + 1, j + 1, k - 2, l - 2, 11, 11);
        g.setColor(0xe88f03);
        g.fillRoundRect(i + 2, j + 2, k - 4, l - 4, 11, 11);
        g.setColor(0xd27108);
        g.fillRoundRect(i + 3, j + 3, k - 6, l - 6, 11, 11);
        g.setColor(0xb73648);
        g.fillRoundRect(i + 4, j + 4, k - 8, l - 8, 11, 11);
    }

    /**
     * A 1 px light outline around a dark fill.
     */
    private static void drawNormalFrame(Graphics g, int i, int j, int k, int l, int arcWidth, int arcHeight) {
        g.setColor(0x9ee4aa);
        g.fillRoundRect(i, j, k, l, 11, 11);
        g.setColor(0x382f44);
        g.fillRoundRect(i + 1, j + 1, k - 2, l - 2, 11, 11);
    }

    /**
     * Recreates the store and writes all 300 cells in row order, a 0 byte for null or a 1 byte
     * followed by the UTF string; any exception is ignored and the in-memory table stays as it is.
     */
    private static void saveCpInfo() {
        RecordDataStream dataStream = new RecordDataStream();
        RecordDataStream.delete("jb2_sendInfo");
        dataStream.open("jb2_sendInfo", 6);
        try {
            int rows = cpInfoTable.length;
            for(int i = 0; i < rows; i++) {
                for(int j = 0; j < cpInfoTable[i].length; j++)
                    // a marker tells whether a string follows
                    if(cpInfoTable[i][j] == null) {
                        int marker = 0;
                        dataStream.writeByte(marker);
                    } else {
                        int marker = 1;
                        dataStream.writeByte(marker);
                        dataStream.writeUTF(cpInfoTable[i][j]);
                    }

            }

            dataStream.close();
        }
        catch(Exception exception) { }
    }

    /**
     * Reads the cells back in the same order; if open fails the table is unchanged, and a 0 marker
     * keeps the cell's current value.
     */
    public static void loadCpInfo() {
        RecordDataStream dataStream;
        boolean flag = (dataStream = new RecordDataStream()).open("jb2_sendInfo", 1);
        if(flag)
            try {
                if(cpInfoTable == null)
                    cpInfoTable = new String[30][10];
                int rows = cpInfoTable.length;
                for(int i = 0; i < rows; i++) {
                    for(int j = 0; j < cpInfoTable[i].length; j++)
                        if(dataStream.readByte() != 0)
                            cpInfoTable[i][j] = dataStream.readUTF();

                }

                dataStream.close();
            }
            catch(Exception ex) { }
    }

    /**
     * Two bytes per entry with key as the offset; index 13 and key 0 read byte 26.
     */
    private static byte getSendCount(int index, int key) {
        return sendNumTable[(index << 1) + key];
    }

    private static byte getRegisterValue(int index, int key) {
        return registerTable[(index << 1) + key];
    }

    /**
     * Recreates "jb2_note" as 30 send bytes followed by 30 register bytes; loadNoteData reads them
     * back in that order.
     */
    private static void saveNoteData() {
        RecordDataStream dataStream = new RecordDataStream();
        RecordDataStream.delete("jb2_note");
        dataStream.open("jb2_note", 6);
        try {
            int sendLength = sendNumTable.length;
            for(int i = 0; i < sendLength; i++) {
                byte value = sendNumTable[i];
                dataStream.writeByte(value);
            }

            int registerLength = registerTable.length;
            for(int i = 0; i < registerLength; i++) {
                byte value = registerTable[i];
                dataStream.writeByte(value);
            }

            dataStream.close();
        }
        catch(Exception ex) { }
    }

    /**
     * The tables stay unchanged when the store cannot be opened; a read failure is ignored and
     * leaves the rest of the tables as they were.
     */
    public static void loadNoteData() {
        RecordDataStream dataStream;
        boolean flag = (dataStream = new RecordDataStream()).open("jb2_note", 1);
        if(flag)
            try {
                int sendLength = sendNumTable.length;
                for(int i = 0; i < sendLength; i++)
                    sendNumTable[i] = dataStream.readByte();

                int registerLength = registerTable.length;
                for(int i = 0; i < registerLength; i++)
                    registerTable[i] = dataStream.readByte();

                dataStream.close();
            }
            catch(Exception ex) { }
    }

    // fixed entries use their own index, menu entries use their script id; 1 and 12 share a slot
    private int currentIndex() {
        // selectedIndex 12 maps to 1; row 2 whose id is "7" gives 7; a row selection with no
        // menuItems gives 0.
        int j = 0;
        if(selectedIndex == 10 || selectedIndex == 12 || selectedIndex == 11 || selectedIndex == 13 || selectedIndex == 14) {
            j = selectedIndex;
        } else
        if(menuItems != null)
            j = Integer.parseInt(menuItems[selectedIndex][0]);
        switch(j) {
        case 1:
        case 12:
            j = 1;
            break;
        }
        return j;
    }
}
