package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class MapApiHandler extends Screen implements ApiHandler {
    public static TileMap camera = null;
    public static int cameraSpeed = 12000;
    public static int cameraSpeedY = 12000;
    private static Actor2[] allItems;
    private static Actor2 activeUnit;
    private static Vector npcs = new Vector();
    private static Vector actorList = new Vector();
    private static Vector blastList = new Vector();
    private static Vector links = new Vector();
    public static Vector overlays;
    public static BattleUnit[] roles = null;
    public static Block[] soldierArray = null;
    public static int mode = 0;
    public static int[][] actionPlan;
    public static int controlMode = 0;
    private static int lastTick = 0;
    private static ApiCall dialog;
    private static int counter = 0;
    private static int boxId = 0;
    private static int direction = 2;
    public static Bonuses cursor;
    private int cursorX;
    private int cursorY;
    private int offsetX = 0;
    private int offsetY = 0;
    private static Npc hintSprite;
    private static Image shieldImage;
    private static Sprite shieldSprite;
    private static int carCount = 0;
    private boolean autoMode = true;
    public static boolean shieldOff = true;
    private static boolean canMove = true;
    public static boolean frozen = false;

   
    private void moveRight() {
        int nx = cursor.getTileX() + 1;
        int ny = cursor.getTileY();
        if (isPassable(nx, ny)) {
            cursor.setTile(nx, ny);
            cursor.setDir(7);
            MapApiHandler.controlMode = 2;
            return;
        }
        if (!isFreeOfWalls(nx, ny) || !isFreeOfTriggers(nx, ny)) {
            cursor.setDir(7);
            cursor.stop();
            if (direction == 2) {
                this.stepCursor();
            }
            return;
        }
        if (isPassable(nx, ny + 1) && isPassable(nx - 1, ny + 1)) {
            this.moveDown();
            return;
        }
        if (isPassable(nx, ny - 1) && isPassable(nx - 1, ny - 1)) {
            this.moveUp();
            return;
        }
        cursor.setDir(7);
        cursor.stop();
        if (direction == 2) {
            this.stepCursor();
        }
    }

    private void moveUp() {
        int nx = cursor.getTileX();
        int ny = cursor.getTileY() - 1;
        if (isPassable(nx, ny)) {
            cursor.setTile(nx, ny);
            cursor.setDir(6);
            MapApiHandler.controlMode = 2;
            return;
        }
        if (!isFreeOfWalls(nx, ny) || !isFreeOfTriggers(nx, ny)) {
            cursor.setDir(6);
            cursor.stop();
            if (direction == 2) {
                this.stepCursor();
            }
            return;
        }
        if (isPassable(nx - 1, ny) && isPassable(nx - 1, ny + 1)) {
            this.moveLeft();
            return;
        }
        if (isPassable(nx + 1, ny) && isPassable(nx + 1, ny + 1)) {
            this.moveRight();
            return;
        }
        cursor.setDir(6);
        cursor.stop();
        if (direction == 2) {
            this.stepCursor();
        }
    }

   
    private void moveDown() {
        int nx = cursor.getTileX();
        int ny = cursor.getTileY() + 1;
        if (isPassable(nx, ny)) {
            cursor.setTile(nx, ny);
            cursor.setDir(4);
            MapApiHandler.controlMode = 2;
            return;
        }
        if (!isFreeOfWalls(nx, ny) || !isFreeOfTriggers(nx, ny)) {
            cursor.setDir(4);
            cursor.stop();
            if (direction == 2) {
                this.stepCursor();
            }
            return;
        }
        if (isPassable(nx - 1, ny) && isPassable(nx - 1, ny - 1)) {
            this.moveLeft();
            return;
        }
        if (isPassable(nx + 1, ny) && isPassable(nx + 1, ny - 1)) {
            this.moveRight();
            return;
        }
        cursor.setDir(4);
        cursor.stop();
        if (direction == 2) {
            this.stepCursor();
        }
    }

    
    public static boolean isPassable(int tx, int ty) {
        Boolean flag = true;
        if (tx < 0 || tx >= camera.getColumns() || ty < 0 || ty >= camera.getRows()) {
            return false;
        }
        int ffy = ty;
        int ffx = tx;
        if (cursor.pathMode == 1)
        {
            flag = true;
            return flag.booleanValue();
        }
        loop0 :
        {
            if (tx < 0 || ffx >= camera.getColumns() || ffy < 0 || ffy >= camera.getRows())//超出边界，返回false
            {
                flag = false;
            } else {

                int tileLength = camera.getLayerCount();
                TileCell tcc = null;
                // layer 1 is only checked when it exists
                for (int j = 0; j < tileLength && (j != 1 || camera.getLayer(1) != null); j++) {
                    tcc = camera.getTile(j, ffx, ffy);
                    if (tcc != null) {
                        int heigth = tcc.getHeight();

                        if (tcc.type == 0 || !MapApiHandler.checkEntryRule(heigth, (byte)0) || !MapApiHandler.checkLink(ffx, ffy, (byte)0)) {
                            flag = false;
                            break loop0;
                        }
                        if (ResourceLoader.strict && tcc.getWidth() > 0) {
                            flag = false;
                            break loop0;
                        }

                    }
                }
                flag = true;
            }
        }
        if (!flag.booleanValue()) {
            return false;
        }
        if (!MapApiHandler.isFreeOfTriggers(tx, ty)) {
            return false;
        }
        flag = MapApiHandler.isFreeOfWalls(tx, ty);
        return flag.booleanValue();
    }

  
    private static boolean isFreeOfWalls(int x, int y) {
        int n = MapApiHandler.npcs.size();
        for (int i = n - 1; i >= 0; i--) {
            NormalNpc npc = (NormalNpc) MapApiHandler.npcs.elementAt(i);
            if (npc.hidden) {
                continue;
            }
            if (npc.getTileX() == x && npc.getTileY() == y) {
                return false;
            }
            if (x > Math.max(npc.areaX, npc.areaX + npc.areaWidth)
                    || x < Math.min(npc.areaX, npc.areaX + npc.areaWidth)
                    || y > Math.max(npc.areaY, npc.areaY + npc.areaHeight)
                    || y < Math.min(npc.areaY, npc.areaY + npc.areaHeight)) {
                continue;
            }
            return false;
        }
        return true;
    }


    private static boolean isFreeOfTriggers(int x, int y) {
        int n = MapApiHandler.actorList.size();
        for (int i = n - 1; i >= 0; i--) {
            BoxActor box = (BoxActor) MapApiHandler.actorList.elementAt(i);
            if (box.getX() == x && box.getY() == y) {
                return false;
            }
        }
        return true;
    }


    private static boolean checkEntryRule(int att, byte carmode) {
        int tileAtt = att;
        if (tileAtt == 0) {
            return true;
        }
        if (actionPlan == null) {
            return true;
        }
        for (int i = 0; i < actionPlan.length; i++) {
            switch (actionPlan[i][0]) {
                case 0: // entry points into roles
                    if (roles[actionPlan[i][1]].state == 1 && tileAtt != 3) {
                        return false;
                    }
                    if (tileAtt != 2) {
                        MapApiHandler.showMessage("请断开拖引或下机关人(兽)才能进入", 50);
                        return false;
                    }
                    if (tileAtt == 2 && i == 0) {
                        return true;
                    }
                    break;

                case 1: // entry points into soldierArray
                    if (soldierArray[actionPlan[i][1]].state == 1 && tileAtt != 3) {
                        return false;
                    }
                    if (tileAtt != 1 && carmode == 0) {
                        MapApiHandler.showMessage("请第一主角乘坐坦克才能通行", 50);
                        return false;
                    }
                    if (tileAtt == 1 && carmode == 1) {
                        MapApiHandler.showMessage("此处不可乘降战车", 50);
                        return false;
                    }
            }
        }
        return true;
    }

    private static void showMessage(String msg, int dt) {
        SpeechBubble.speed = 50;
        SpeechBubble.tickCounter = 0;
        SpeechBubble.typing = true;
        SpeechBubble.mode = 0;

        BeginMidlet.getInstance().showTip(msg);
    }


    private static boolean checkLink(int x, int y, byte carmode) {
        boolean flag = true;
        for (int i = 0; i < MapApiHandler.links.size(); i++) {
            byte[] lk = (byte[]) MapApiHandler.links.elementAt(i);
            if (lk[1] == x && lk[2] == y) {
                flag = MapApiHandler.checkEntryRule(lk[3], carmode);
                break;
            }

        }
        return flag;
    }


    private static boolean checkAllowed() {
        if (actionPlan == null) {
            return true;
        }
        int i = 0;
        while (i < actionPlan.length) {
            switch (actionPlan[i][0]) {

                case 1: {
                    int trgX = soldierArray[actionPlan[i][1]].getTileX();
                    int trgY = soldierArray[actionPlan[i][1]].getTileY();
                    int len = camera.getLayerCount();
                    TileCell tc = null;
                    for (int j = 0; j < len; j++) {
                        try {
                            tc = MapApiHandler.camera.getTile(j, trgX, trgY);
                        } catch (Exception e) {
                            return true;
                        }
                        if (tc == null) {
                            continue;
                        }
                        int att = tc.getHeight();
                        if (MapApiHandler.checkEntryRule(att, (byte)1) && MapApiHandler.checkLink(trgX, trgY, (byte)1)) {
                            continue;
                        }
                        return false;
                    }
                    break;
                }
                case 0: {
                    break;
                }
            }
            ++i;
        }
        return true;
    }

    public static void refreshVehicle(int id) {
        int fm = soldierArray[id].facing;

        soldierArray[id].sprite.setFrame(fm);
		if (soldierArray[id].deadSprite==null)
		{
			soldierArray[id].deadSprite = ResourceLoader.loadSprite("/role/actorDead.sprite", "/role/actorDead.png");
		}
        soldierArray[id].sprite = soldierArray[id].deadSprite;
        soldierArray[id].sprite.setFrame(fm);
    }

    private void handleInput() {
        if (cursor == null) {
            return;
        }
        if (Keys.isHeld(32800)) {
            this.moveLeft();
            return;
        }
        if (Keys.isHeld(65664)) {
            this.moveRight();
            return;
        }
        if (Keys.isHeld(8200)) {
            this.moveUp();
            return;
        }
        if (Keys.isHeld(16896)) {
            this.moveDown();
            return;
        }
        if (!Keys.isPressed(2048)) {
            if (Keys.isPressed(1024)) {
                // toggles the shield markers; they are rebuilt when switched on
                if ((GameFlags.shieldItem == 1 || GameFlags.shieldSkill == 1) && !(shieldOff = !shieldOff)) {
                    buildShields();
                    return;
                }
            } else if (!Keys.isPressed(4096)) {
                if (Keys.isPressed(262144)) {
                    controller.request(1701, 0, 0, null);
                    return;
                }
                if (Keys.isPressed(524288)) {
                    controller.request(1901, 0, 0, null);
                    return;
                }
                if (Keys.isPressed(256)) {
                    controller.request(1701, 7, 0, null);
                    ((MapApiHandler) BeginMidlet.currentScreen).running = false;
                    return;
                }
                if (Keys.isPressed(4)) {
                    autoMode = !autoMode;
                    if (autoMode) {
                        exitAllVehicles();
                        return;
                    }
                    if (checkAllowed()) {
                        if (soldierArray != null) {
                            for (int i = 0; i < actionPlan.length; i++) {
                                if (actionPlan[i][0] == 1 && soldierArray[actionPlan[i][1]] != null && soldierArray[actionPlan[i][1]].onFoot
                                        && !soldierArray[actionPlan[i][1]].dead) {
                                    boardVehicle(actionPlan[i][1], i);
                                }
                            }
                        }
                        refreshShields();
                    }
                    return;
                }
                if (isAtTarget(cursor)) {
                    cursor.stop();
                }
            }
        }
    }

    private static void buildShields() {
        try {
            if (shieldImage == null) {
                shieldImage = Image.createImage("/role/shield.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (shieldSprite == null) {
            shieldSprite = ResourceLoader.loadSprite("/role/shield.sprite", shieldImage);
        }
        if (overlays != null) {
            overlays.removeAllElements();
        }
        overlays = new Vector();
        for (int i = 0; i < actionPlan.length; i++) {
            switch (actionPlan[i][0]) {
                case 0:
                    hintSprite = new Npc();
                    hintSprite.target = roles[actionPlan[i][1]];
                    hintSprite.sprite = new Sprite(shieldSprite);
                    hintSprite.setPosition(roles[actionPlan[i][1]].getX(), roles[actionPlan[i][1]].getY());
                    hintSprite.setDir(0);
                    overlays.addElement(hintSprite);
                    shieldSprite.reset();
                    break;
                case 1:
                    hintSprite = new Npc();
                    hintSprite.target = soldierArray[actionPlan[i][1]];
                    hintSprite.sprite = new Sprite(shieldSprite);
                    hintSprite.setPosition(soldierArray[actionPlan[i][1]].getX(), soldierArray[actionPlan[i][1]].getY());
                    hintSprite.setDir(0);
                    overlays.addElement(hintSprite);
                    shieldSprite.reset();
                    break;
                default:
                    break;
            }
        }
    }

    public static void refreshShields() {
        if ((GameFlags.shieldItem == 1 || GameFlags.shieldSkill == 1) && !shieldOff) {
            buildShields();
        }
    }

    private static void exitAllVehicles() {
        if (roles != null) {
            for (int i = 0; i < actionPlan.length; i++) {
                int soldierId;
                if (actionPlan[i][0] == 0 && roles[actionPlan[i][1]] != null && !roles[actionPlan[i][1]].dead
                        && (soldierId = roles[actionPlan[i][1]].soldierIndex) != -1 && soldierArray[soldierId] != null
                        && !soldierArray[soldierId].dead) {
                    exitVehicle(actionPlan[i][1], soldierId, i);
                }
            }
        }
        refreshShields();
    }

    public static void exitVehicleAt(int slot) {
        if (roles != null) {
            if (slot >= actionPlan.length || actionPlan[slot][0] != 0) {
                return;
            }
            int soldierId;
            if (roles[actionPlan[slot][1]] != null && (soldierId = roles[actionPlan[slot][1]].soldierIndex) != -1
                    && soldierArray[soldierId] != null && !soldierArray[soldierId].dead) {
                exitVehicle(actionPlan[slot][1], soldierId, slot);
            }
        }
        refreshShields();
    }

    // drops role entries without a soldier from the action plan
    public static void removeEmptyVehicles() {
        if (MapApiHandler.actionPlan == null) {
            return;
        }
        for (int i = MapApiHandler.actionPlan.length - 1; i >= 0; i--) {
            int kind = MapApiHandler.actionPlan[i][0];
            int id = MapApiHandler.actionPlan[i][1];
            if (kind == 0 && roles[id].soldierIndex == -1) {
                roles[id].linked = false;
                roles[id].active = false;
                roles[id].stop();
                roles[id].setPosition(roles[id].getTargetX(), roles[id].getTargetY());
                roles[id].placeOnTile(roles[id].getTargetTileX(), roles[id].getTargetTileY());
                int[][] oldPlan = MapApiHandler.actionPlan;
                MapApiHandler.actionPlan = null;
                MapApiHandler.actionPlan = new int[oldPlan.length - 1][2];
                if (i == oldPlan.length - 1) {
                    System.arraycopy(oldPlan, 0, MapApiHandler.actionPlan, 0, oldPlan.length - 1);
                } else {
                    System.arraycopy(oldPlan, 0, MapApiHandler.actionPlan, 0, i);
                    System.arraycopy(oldPlan, i + 1, MapApiHandler.actionPlan, i, oldPlan.length - 1 - i);
                }
            }
        }
        refreshShields();
    }

    public static boolean exitVehicle(int roleId, int soldierId, int slot) {
        if (roleId != -1 && soldierId != -1) {
            roles[roleId].soldierIndex = -1;
            soldierArray[soldierId].onFoot = true;
            soldierArray[soldierId].setPosition(roles[roleId].getX(), roles[roleId].getY());
            soldierArray[soldierId].placeOnTile((roles[roleId].getX() - 12) / 24, roles[roleId].getY() / 24 - 1);
            soldierArray[soldierId].vehicleIndex = -1;
            soldierArray[soldierId].setAction(roles[roleId].getAction(), roles[roleId].actionFrame, roles[roleId].actionTime);
            soldierArray[soldierId].setTarget(roles[roleId].getTargetX(), roles[roleId].getTargetY());
            soldierArray[soldierId].setTile(roles[roleId].getTargetTileX(), roles[roleId].getTargetTileY());
            soldierArray[soldierId].stepX = roles[roleId].stepX;
            soldierArray[soldierId].stepY = roles[roleId].stepY;
            soldierArray[soldierId].active = true;
            roles[roleId].active = false;
            roles[roleId].linked = false;
            actionPlan[slot][0] = 1;
            actionPlan[slot][1] = soldierId;
            soldierArray[soldierId].mapName = roles[roleId].mapName;
            roles[roleId].setTarget(roles[roleId].getX(), roles[roleId].getY());
            roles[roleId].setTile(roles[roleId].getTileX(), roles[roleId].getTileY());
            soldierArray[soldierId].setDir(roles[roleId].facing);
            roles[roleId].stop();
            if (soldierId == 0) {
                cursor = selectCursor(1, soldierId);
            }
            return true;
        }
        return false;
    }

    public static void boardVehicleAt(int slot) {
        if (!checkAllowed()) {
            return;
        }
        if (soldierArray != null) {
            if (actionPlan[slot][0] != 1) {
                return;
            }
            if (soldierArray[actionPlan[slot][1]] != null && soldierArray[actionPlan[slot][1]].onFoot
                    && !soldierArray[actionPlan[slot][1]].dead) {
                boardVehicle(actionPlan[slot][1], slot);
            }
        }
        refreshShields();
    }

    public static boolean boardVehicle(int soldierId, int slot) {
        int x = soldierArray[soldierId].getX();
        int y = soldierArray[soldierId].getY();
        int found = -1;
        // looks for a free role standing on the same spot of the current map
        for (int i = 0; roles != null && i < roles.length; i++) {
            if (roles[i] != null) {
                int rx = roles[i].getX();
                int ry = roles[i].getY();
                System.out.println("m_cTank[i].getSoldier() =" + roles[i].soldierIndex);
                if (roles[i].mapName.equals(camera.name) && x == rx && y == ry && roles[i].soldierIndex == -1) {
                    found = i;
                    break;
                }
            }
        }
        if (found != -1 && roles[found] != null && !roles[found].dead) {
            roles[found].soldierIndex = soldierId;
            soldierArray[soldierId].vehicleIndex = found;
            roles[found].setAction(soldierArray[soldierId].getAction(), soldierArray[soldierId].actionFrame, soldierArray[soldierId].actionTime);
            roles[found].setTarget(soldierArray[soldierId].getTargetX(), soldierArray[soldierId].getTargetY());
            roles[found].setTile(soldierArray[soldierId].getTargetTileX(), soldierArray[soldierId].getTargetTileY());
            roles[found].stepX = soldierArray[soldierId].stepX;
            roles[found].stepY = soldierArray[soldierId].stepY;
            roles[found].active = true;
            roles[found].linked = true;
            soldierArray[soldierId].linked = true;
            soldierArray[soldierId].onFoot = false;
            soldierArray[soldierId].active = false;
            roles[found].mapName = camera.name;
            actionPlan[slot][0] = 0;
            actionPlan[slot][1] = found;
            if (soldierId == 0) {
                cursor = selectCursor(0, found);
            }
            return true;
        }
        return false;
    }
    
   
    private void stepCursor() {
       
        if (MapApiHandler.cursor.state == 1) {
            return;
        }
        int nx = 0;
        int ny = 0;
        switch (MapApiHandler.cursor.facing) {
            case 2: 
                nx = MapApiHandler.cursor.getTileX();
                ny = MapApiHandler.cursor.getTileY() - 1;
                break;
            case 1:     
                nx = MapApiHandler.cursor.getTileX() - 1;
                ny = MapApiHandler.cursor.getTileY();
                break;
            case 3:     
                nx = MapApiHandler.cursor.getTileX() + 1;
                ny = MapApiHandler.cursor.getTileY();
                break;
            case 0:     
                nx = MapApiHandler.cursor.getTileX();
                ny = MapApiHandler.cursor.getTileY() + 1;
                break;
            default:
                return;
        }
		if (!isFreeOfTriggers(nx, ny))
		{
			for (int i = MapApiHandler.actorList.size() - 1; i >= 0; i--) 
			{
				BoxActor box = (BoxActor)MapApiHandler.actorList.elementAt(i);
				if (box.getX() == nx && box.getY() == ny)
				{
				   if (!BoxStore.isBoxOpen(box.boxId)) {//宝箱未打开则打开
					if (dialog!=null)BeginMidlet.unlockScript(dialog);
					System.out.println("scripte =" + box.scriptName);
					System.out.println("box id =" + box.boxId);
					if ((dialog = ResourceLoader.loadDialog(box.scriptName, this)) != null) 
					{
						closeDialog();
						boxId = box.boxId;
						dialog.dispatch("touch");
					}
				   }
				   break;
				}
			}
			MapApiHandler.canMove = false;
			return;
		}
		if (!isFreeOfWalls(nx, ny))
		{
			MapApiHandler.touchWall(nx, ny, MapApiHandler.cursor.facing);
			MapApiHandler.canMove = false;
			return;
		}
    }

    private static void touchWall(int x, int y, int direction) {
        int n = MapApiHandler.npcs.size();
        for (int i = n - 1; i >= 0; i--) {
            NormalNpc npc = (NormalNpc) MapApiHandler.npcs.elementAt(i);
            if (npc.getTileX() != x || npc.getTileY() != y) {
                if (x > Math.max(npc.areaX, npc.areaX + npc.areaWidth)
                        || x < Math.min(npc.areaX, npc.areaX + npc.areaWidth)
                        || y > Math.max(npc.areaY, npc.areaY + npc.areaHeight)
                        || y < Math.min(npc.areaY, npc.areaY + npc.areaHeight)) {
                    continue;
                }
            }
            MapApiHandler.closeDialog();
            NormalNpc.playerDirection = direction;
            npc.notifyEvent("touch");
            return;

        }
        return;
    }
	
    private static boolean isAtTarget(Bonuses act2) {
        if (act2.getX() == act2.getTargetX()
                && act2.getY() == act2.getTargetY()) {
            return true;
        }
        return false;
    }
    
}
