/*
 * Drives a map character that scripts control by API name through callApi, while advanceFrame runs
 * one tick of its movement. A script can give it a straight route of letter-and-digit steps, a
 * single destination reached by greedy tile-by-tile steering, or a set of wander points it picks
 * among at random with idle pauses between them. Each mode is a value of state, and every kind of
 * walking slides pixelX/pixelY toward a pixel target by speed/1000 per tick before the tile
 * becomes the grid position. A script that asks to wait is paused with setRunning(false) and
 * resumed with setRunning(true) when the route or destination is finished. Tiles are 24 pixels,
 * and an actor stands at the bottom centre of its tile.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class NormalNpc extends Actor2 implements ApiHandler {

    /**
     * Movement mode read by advanceFrame: 0 idle (counting toward the next wander), 1 following a
     * route, 2 walking to one destination, 3 wandering among the setMove points.
     */
    public int state;
    /**
     * Set by saveState; while true the idle branch returns at once, so the wander timer is frozen
     * until returnNormal clears it.
     */
    private boolean stateSaved;
    private int savedState;
    /**
     * Step phase of followPath: 1 chooses the next tile, 2 slides the pixels toward it.
     */
    private int phase;
    /**
     * Destination tile for moveTo and wandering, compared with cellX/cellY to detect arrival.
     */
    private int targetX;
    private int targetY;
    /**
     * Thousandths of a pixel per tick, since the move code adds speed/1000: the default 6000 moves
     * 6 pixels, so one 24-pixel tile takes 4 ticks, and any value under 1000 truncates to 0.
     */
    public int speedX = 6000;
    public int speedY = 6000;
    /**
     * Pixel point being slid toward; setTileTarget makes it the bottom centre of tileX/tileY.
     */
    int pixelTargetX;
    int pixelTargetY;
    /**
     * Tile being entered; it becomes the grid position only once the pixel target is reached.
     */
    int tileX;
    int tileY;
    /**
     * Extra animation drawn by paintAnimation, which uses it without a null check, so it must be
     * set before painting.
     */
    public Sprite lookSprite;
    /**
     * Offset of lookSprite from the point given to paintAnimation; a negative y draws it higher on
     * screen.
     */
    private int offsetX = 0;
    private int offsetY = -42;
    /**
     * Tile left on the last finished step, recorded in phase 2 and read by pathCost.
     */
    private int lastTileX;
    private int lastTileY;
    /**
     * Frame shown once a route or moveTo finishes; -1 keeps the standing frame chosen by
     * updateFacing.
     */
    public int pendingMoveAction = -1;
    public int actorKind = 0;
    /**
     * Two-character steps cut from the setRoute string, so "U3L0" gives "U3" and "L0".
     */
    private String[] routeSteps;
    private int routeIndex;
    /**
     * 1 means parse routeSteps[routeIndex], 2 means walk that step's pixels.
     */
    private int routeMode;
    /**
     * Wander points for state 3, filled by setMove.
     */
    private short[] pathX;
    private short[] pathY;
    /**
     * Idle ticks between wanders; the idle branch counts pathIndex up to this value before
     * returning to state 3.
     */
    private short pathLength;
    private short pathIndex;
    /**
     * 2 tells state 3 to pick a new random wander point; 1 while walking to it.
     */
    private short moveState;
    /**
     * stepCounter, stepLength and stepTotal all receive the digit of the current route step.
     */
    private int stepCounter = 0;
    private int stepLength = 1;
    private int stepTotal = 0;
    /**
     * Player facing shared by every NPC, read by faceToPlayer and backToPlayer.
     */
    public static int playerDirection;
    public int id;
    /**
     * Rectangle set by the setRect API, each value narrowed to short.
     */
    public short rectX;
    public short rectY;
    public short rectWidth;
    public short rectHeight;
    public boolean autoFace = true;
    public boolean passable;
    /**
     * Script call paused until the current route or moveTo ends, then resumed.
     */
    private ApiCall pendingReply;
    /**
     * Call paused by runNPCMethod and resumed by initKSpriteX or runSuperKsp.
     */
    public ApiCall pendingKsp;

    /**
     * Logs instead of failing when lookSprite is unset.
     */
    public final void setLookAction(int action) {
        if (this.lookSprite != null) {
            this.lookSprite.setAction(action);
        } else {
            Log.log("setLookAction wrong: null");
        }
    }

    /**
     * Advances lookSprite one frame per paint, so its animation rate follows the paint rate.
     */
    public final void paintAnimation(Graphics g, int cx, int cy) {
        this.lookSprite.nextFrame();
        this.lookSprite.drawAt(g, cx + this.offsetX, cy + this.offsetY);
    }

    /**
     * Runs the base tick first, then one step of the current movement mode.
     */
    public final void advanceFrame() {
        super.advanceFrame();
        switch (this.state) {
            default: {
                break;
            }
            case 2: {
                this.followPath();
                break;
            }
            case 3: {
                // A new random point is chosen only after followPath has marked the last one
                // reached with moveState 2.
                if (this.moveState == 2) {
                    if (this.pathX != null && this.pathY != null) {
                        int idx = GameUtil.randomRange(0, this.pathX.length - 1);
                        this.targetX = this.pathX[idx];
                        this.targetY = this.pathY[idx];
                    }
                    this.moveState = 1;
                }
                this.followPath();
                break;
            }
            case 1: {
                // Mode 1 parses the next route step; mode 2 walks it.
                if (this.routeMode == 1) {
                    // Route finished: go idle, resume a waiting script, turn the walking frame
                    // into the matching standing frame, then apply any requested final frame.
                    if (this.routeIndex >= this.routeSteps.length) {
                        this.state = 0;
                        if (this.pendingReply != null) {
                            this.pendingReply.setRunning(true);
                            this.pendingReply = null;
                        }
                        this.updateFacing();
                        if (this.pendingMoveAction != -1) {
                            this.setFrame(this.pendingMoveAction);
                            this.pendingMoveAction = -1;
                        }
                        return;
                    }
                    System.out.println(this.routeIndex);
                    System.out.println(this.routeSteps[this.routeIndex].charAt(1));
                    // Each route step is a direction letter followed by a digit of tiles to walk
                    char dir = this.routeSteps[this.routeIndex].charAt(0);
                    char digit = this.routeSteps[this.routeIndex].charAt(1);
                    // Subtracting 48, the code of '0', turns the digit character into its value,
                    // so "L3" gives 3; a non-digit falls outside 0..9 and is rejected below.
                    this.stepTotal = digit - 48;

                    this.stepCounter = this.stepTotal;
                    this.stepLength = this.stepTotal;
                    // An out-of-range count logs and returns without advancing routeIndex, so the
                    // same step is parsed again on the next tick.
                    if (this.stepTotal < 0 || this.stepTotal > 9) {
                        Log.log(new StringBuffer().append("routeLogic step wrong:").append(this.routeSteps[this.routeIndex]).toString());
                        return;
                    }
                    // Frames 0 to 3 stand facing down, left, up, right; 4 to 7 are the walking
                    // frames in the same order.
                    switch (dir) {
                        case 'U':
                        case 'u': {
                            // A count of 0 only turns to face that way and moves on to the next
                            // step; a larger count starts one straight slide of that many tiles.
                            if (this.stepTotal == 0) {
                                this.setFrame(2);
                                this.routeIndex = this.routeIndex + 1;
                                return;
                            }
                            this.setFrame(6);
                            // Rows grow downward, so walking up subtracts stepLength from the row.
                            this.setTileTarget(this.getTileX(), this.getTileY() - this.stepLength);
                            this.routeMode = 2;
                            break;
                        }
                        case 'd':
                        case 'D': {
                            if (this.stepTotal == 0) {
                                this.setFrame(0);
                                this.routeIndex = this.routeIndex + 1;
                                return;
                            }
                            this.setFrame(4);
                            this.setTileTarget(this.getTileX(), this.getTileY() + this.stepLength);
                            this.routeMode = 2;
                            break;
                        }
                        case 'L':
                        case 'l': {
                            if (this.stepTotal == 0) {
                                this.setFrame(1);
                                this.routeIndex = this.routeIndex + 1;
                                return;
                            }
                            this.setFrame(5);
                            this.setTileTarget(this.getTileX() - this.stepLength, this.getTileY());
                            this.routeMode = 2;
                            break;
                        }
                        case 'R':
                        case 'r': {
                            if (this.stepTotal == 0) {
                                this.setFrame(3);
                                this.routeIndex = this.routeIndex + 1;
                                return;
                            }
                            this.setFrame(7);
                            this.setTileTarget(this.getTileX() + this.stepLength, this.getTileY());
                            this.routeMode = 2;
                            break;
                        }
                        default: {
                            Log.log(new StringBuffer().append("routeLogic dir wrong:").append(this.routeSteps[this.routeIndex]).toString());
                            return;
                        }
                    }
                    // Walking starts on the next tick, in mode 2.
                    return;
                }
                if (this.routeMode != 2) {
                    return;
                }
                // Each axis moves by speed/1000 but is clamped at the target so it lands exactly
                // on it: at speed 6000 a 3-tile step of 72 pixels takes 12 ticks.
                if (this.pixelX < this.pixelTargetX) {
                    this.pixelX = Math.min(this.pixelX + this.speedX / 1000, this.pixelTargetX);
                } else if (this.pixelX > this.pixelTargetX) {
                    this.pixelX = Math.max(this.pixelX - this.speedX / 1000, this.pixelTargetX);
                }
                if (this.pixelY < this.pixelTargetY) {
                    this.pixelY = Math.min(this.pixelTargetY, this.pixelY + this.speedY / 1000);
                } else if (this.pixelY > this.pixelTargetY) {
                    this.pixelY = Math.max(this.pixelTargetY, this.pixelY - this.speedY / 1000);
                }
                this.setPixelPosition(this.pixelX, this.pixelY);
                if (this.pixelX == this.pixelTargetX && this.pixelY == this.pixelTargetY) {
                    // Both counters were set equal when the step was parsed, so arriving moves on
                    // to the next step.
                    if (this.stepCounter == this.stepTotal) {
                        this.routeIndex = this.routeIndex + 1;
                        this.stepCounter = 0;
                    }
                    // The new tile is committed only after the pixels arrive; mode 1 then parses
                    // the next step on the next tick.
                    this.setGridPosition(this.tileX, this.tileY);
                    this.routeMode = 1;
                    return;
                }
                break;
            }
            case 0: {
                // Idle does nothing while frozen by saveState or when setMove has given no wander
                // points.
                if (this.stateSaved) return;
                if (this.pathX == null) return;
                if (this.pathY == null) return;
                // pathIndex counts idle ticks; with pathLength 30, wandering resumes on the 30th
                // tick.
                ++this.pathIndex;
                if (this.pathIndex >= this.pathLength) {
                    this.pathIndex = 0;
                    this.state = 3;
                }
                // Phase 1 makes the resumed walk plan its first tile.
                this.phase = 1;
                break;
            }
        }
    }

    /**
     * Greedy steering toward targetX/targetY, shared by moveTo (state 2) and wandering (state 3);
     * it plans one neighbouring tile at a time with no look-ahead.
     */
    private void followPath() {
        if (this.phase == 1) {
            // Arrival: go idle, resume a waiting script and clear MapApiHandler.busy, switch to
            // the standing frame, and set moveState 2 so state 3 later picks a new point.
            if (this.cellX == this.targetX && this.cellY == this.targetY) {
                this.state = 0;
                if (this.pendingReply != null) {
                    this.pendingReply.setRunning(true);
                    this.pendingReply = null;
                    MapApiHandler.busy = false;
                }
                this.updateFacing();
                this.moveState = 2;
                if (this.pendingMoveAction != -1) {
                    this.setFrame(this.pendingMoveAction);
                    this.pendingMoveAction = -1;
                }
                return;
            }
            int cx = this.cellX;
            int cy = this.cellY;
            int tx = this.targetX;
            int ty = this.targetY;
            int nextX = cx;
            int nextY = cy;
            // Candidates are checked up, down, left, right with a strict <, so on a tie the
            // earlier direction wins; if none qualifies, the current tile and frame are kept for
            // this step.
            int minCost = Integer.MAX_VALUE;
            int nextDir = super.state;
            // Greedy step: pick the passable neighbour towards the target with the lowest cost
            if (MapApiHandler.isPassable(cx, cy - 1) && cy >= ty) {
                int cost = this.pathCost(cx, cy - 1, tx, ty);
                if (Math.abs(cx - tx) < Math.abs(cy - 1 - ty) || super.state == 6) {
                    --cost;
                }
                if (cost < minCost) {
                    minCost = cost;
                    nextDir = 6;
                    nextX = cx;
                    nextY = cy - 1;
                }
            }
            // Down mirrors up: allowed when the target is not above, discounted when rows dominate
            // or the actor is already walking down (frame 4).
            if (MapApiHandler.isPassable(cx, cy + 1) && cy <= ty) {
                int cost = this.pathCost(cx, cy + 1, tx, ty);
                if (Math.abs(cx - tx) < Math.abs(cy + 1 - ty) || super.state == 4) {
                    --cost;
                }
                if (cost < minCost) {
                    minCost = cost;
                    nextDir = 4;
                    nextX = cx;
                    nextY = cy + 1;
                }
            }
            // Left and right are discounted when columns dominate or the actor is already walking
            // that way (frames 5 and 7).
            if (MapApiHandler.isPassable(cx - 1, cy) && cx >= tx) {
                int cost = this.pathCost(cx - 1, cy, tx, ty);
                if (Math.abs(cx - 1 - tx) > Math.abs(cy - ty) || super.state == 5) {
                    --cost;
                }
                if (cost < minCost) {
                    minCost = cost;
                    nextDir = 5;
                    nextX = cx - 1;
                    nextY = cy;
                }
            }
            // Example: at (2,5) heading for (5,5), up and down each cost 40, left is skipped
            // because cx < tx, and right costs 20, less 1 since 2 columns remain against 0 rows,
            // so right wins with 19.
            if (MapApiHandler.isPassable(cx + 1, cy) && cx <= tx) {
                int cost = this.pathCost(cx + 1, cy, tx, ty);
                if (Math.abs(cx + 1 - tx) > Math.abs(cy - ty) || super.state == 7) {
                    --cost;
                }
                if (cost < minCost) {
                    nextDir = 7;
                    nextX = cx + 1;
                    nextY = cy;
                }
            }
            // The tile is recorded now but becomes the grid position only when phase 2 arrives.
            this.setTileTarget(nextX, nextY);
            this.setPixelTarget(nextX * 24 + 12, (nextY + 1) * 24);
            this.setFrame(nextDir);
            this.phase = 2;
            return;
        }
        if (this.phase == 2) {
            // Same clamped slide as route walking; on arrival the tile just left is stored before
            // the grid position moves.
            if (this.pixelX < this.pixelTargetX) {
                this.pixelX = Math.min(this.pixelX + this.speedX / 1000, this.pixelTargetX);
            } else if (this.pixelX > this.pixelTargetX) {
                this.pixelX = Math.max(this.pixelX - this.speedX / 1000, this.pixelTargetX);
            }
            if (this.pixelY < this.pixelTargetY) {
                this.pixelY = Math.min(this.pixelTargetY, this.pixelY + this.speedY / 1000);
            } else if (this.pixelY > this.pixelTargetY) {
                this.pixelY = Math.max(this.pixelTargetY, this.pixelY - this.speedY / 1000);
            }
            if (this.pixelX == this.pixelTargetX && this.pixelY == this.pixelTargetY) {
                this.lastTileX = this.cellX;
                this.lastTileY = this.cellY;
                this.setGridPosition(this.tileX, this.tileY);
                this.phase = 1;
                // Plans the next tile in the same tick, so there is no pause between tiles.
                this.followPath();
            }
        }
    }

    public final void setPixelTarget(int x, int y) {
        this.pixelTargetX = x;
        this.pixelTargetY = y;
    }

    /**
     * The pixel target is the bottom centre of the tile: tile (3,4) gives (3*24+12, 5*24) =
     * (84,120).
     */
    public final void setTileTarget(int tx, int ty) {
        this.tileX = tx;
        this.tileY = ty;
        this.pixelTargetX = tx * 24 + 12;
        this.pixelTargetY = (ty + 1) * 24;
    }

    public final void setId(int id, int kind) {
        this.id = id;
        this.actorKind = kind;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Dispatches a script API by name, reading arguments from call in the order each branch reads
     * them; an unknown name does nothing.
     */
    public final void callApi(ApiCall call, String api) {
        System.out.println(new StringBuffer().append("NormalNpc callApi:").append(api).toString());
        if (api.equals("addToMap")) {
            MapApiHandler.addNpc(this);
            return;
        }
        if (api.equals("initKSpriteX")) {
            // Arguments arrive as ksp then kfa, but loadSprite takes kfa first; a runNPCMethod
            // call waiting on this NPC is resumed once the sprite is loaded.
            String kspFile = call.readString();
            String kfaFile = call.readString();
            this.sprite = ResourceLoader.loadSprite(kfaFile, kspFile);
            if (this.pendingKsp != null) {
                this.pendingKsp.setRunning(true);
                this.pendingKsp = null;
            }
            return;
        }
        if (api.equals("initHeadPic")) {
            String kspFile = call.readString();
            String kfaFile = call.readString();
            // The loaded sprite is not stored here.
            ResourceLoader.loadSprite(kfaFile, kspFile);
            return;
        }
        if (api.equals("setRect")) {
            this.rectX = (short) call.readInt();
            this.rectY = (short) call.readInt();
            this.rectWidth = (short) call.readInt();
            this.rectHeight = (short) call.readInt();
            return;
        }
        // Player direction 0, 1, 2 or 3 gives standing frame 2, 3, 0 or 1, the opposite facing;
        // any other value leaves the frame as it is.
        if (api.equals("faceToPlayer")) {
            this.autoFace = false;
            switch (NormalNpc.playerDirection) {
                case 0: {
                    this.setFrame(2);
                    return;
                }
                case 2: {
                    this.setFrame(0);
                    return;
                }
                case 1: {
                    this.setFrame(3);
                    return;
                }
                case 3: {
                    this.setFrame(1);
                    return;
                }
                default: {
                    return;
                }
            }
        }
        if (api.equals("backToPlayer")) {
            this.autoFace = false;
            // The player's value is used unchanged as the frame, so the NPC turns the same way as
            // the player.
            this.setFrame(NormalNpc.playerDirection);
            return;
        }
        if (api.equals("setAction")) {
            this.autoFace = false;
            this.setFrame(call.readInt());
            return;
        }
        if (api.equals("playAction")) {
            this.updateFromTrigger(call);
            this.setFrame(call.readInt());
            return;
        }
        if (api.equals("getId")) {
            call.returnInt(this.id);
            return;
        }
        if (api.equals("setRoute")) {
            // With wait true the script stays paused until the route ends; an odd-length route is
            // logged and leaves every field unchanged.
            boolean wait = call.readBoolean();
            String route = call.readString();
            int len = route.length();
            if (len % 2 != 0) {
                Log.log(new StringBuffer().append("setRoute wrong:").append(route).toString());
                return;
            }
            int count = len / 2;
            this.routeSteps = new String[count];
            for (int i = 0; i < count; ++i) {
                this.routeSteps[i] = route.substring(i << 1, (i << 1) + 2);
            }
            this.routeIndex = 0;
            this.routeMode = 1;
            this.state = 1;
            if (!wait) {
                this.pendingReply = null;
                return;
            }
            this.pendingReply = call;
            this.pendingReply.setRunning(false);
            return;
        }
        if (api.equals("moveTo")) {
            // Arguments are read as final frame, wait flag, then row before column.
            this.pendingMoveAction = call.readInt();
            boolean wait = call.readBoolean();
            this.targetY = call.readInt();
            this.targetX = call.readInt();
            if (wait) {
                this.pendingReply = call;
                this.pendingReply.setRunning(false);
            } else {
                this.pendingReply = null;
            }
            this.state = 2;
            this.phase = 1;
            return;
        }
        if (api.equals("setMove")) {
            // Reads the idle-tick count, then the point count, then each point as row then column.
            this.pathLength = (short) call.readInt();
            this.pathIndex = 0;
            // moveState 2 makes state 3 pick a random point on its first tick.
            this.moveState = 2;
            int size = call.readInt();
            this.pathX = new short[size];
            this.pathY = new short[size];
            for (int i = 0; i < size; ++i) {
                this.pathY[i] = (short) call.readInt();
                this.pathX[i] = (short)call.readInt();
            }
            this.state = 3;
            this.phase = 1;
            return;
        }
        if (api.equals("setSpeed")) {
            // Vertical speed is read before horizontal speed.
            this.speedY = call.readInt();
            this.speedX = call.readInt();
            return;
        }
        if (api.equals("returnNormal")) {
            this.state = this.savedState;
            this.stateSaved = false;
            return;
        }
        if (api.equals("saveState")) {
            // A second saveState before returnNormal stores 0, so the mode saved earlier is lost.
            this.savedState = this.state;
            this.state = 0;
            this.stateSaved = true;
            return;
        }
        if (api.equals("setPass")) {
            this.passable = call.readBoolean();
            return;
        }
        if (api.equals("runNPCMethod")) {
            // The calling script pauses and is stored as the target's pendingKsp, so the target's
            // initKSpriteX or runSuperKsp resumes it.
            call.setRunning(false);
            String method = call.readString();
            int npcId = call.readInt();
            NormalNpc target = MapApiHandler.findNpc(npcId);
            if (target != null) {
                target.callFunction(method);
                target.pendingKsp = call;
            }
            return;
        }
        if (api.equals("runSuperKsp") && this.pendingKsp != null) {
            this.pendingKsp.setRunning(true);
            this.pendingKsp = null;
        }
    }

    /**
     * Manhattan distance times 10, so a one-point discount breaks ties without outweighing a whole
     * tile of distance.
     */
    private int pathCost(int x, int y, int tx, int ty) {
        int cost = Math.abs(x - tx) * 10 + Math.abs(y - ty) * 10;
        // Never step back onto the tile just left
        if (x == this.lastTileX && y == this.lastTileY) {
            cost = Integer.MAX_VALUE;
        }
        return cost;
    }

    /**
     * Same parsing as the setRoute API; when call is null, pendingReply keeps whatever it held.
     */
    public final void setRoute(boolean wait, String route, ApiCall call) {
        int length = route.length();
        if (length % 2 != 0) {
            Log.log(new StringBuffer().append("setRoute wrong:").append(route).toString());
            return;
        }
        int count = length / 2;
        this.routeSteps = new String[count];
        for (int i = 0; i < count; ++i) {
            this.routeSteps[i] = route.substring(i << 1, (i << 1) + 2);
        }
        this.routeIndex = 0;
        this.routeMode = 1;
        this.state = 1;
        if (call == null) {
            return;
        }
        if (!wait) {
            this.pendingReply = null;
            return;
        }
        this.pendingReply = call;
        this.pendingReply.setRunning(false);
    }

    /**
     * Direct form of the moveTo API; reply must not be null when resultWanted is true, because
     * setRunning is called on it.
     */
    public final void moveTo(int tx, int ty, boolean resultWanted, int moveAction, ApiCall reply) {
        this.pendingMoveAction = moveAction;
        this.targetY = ty;
        this.targetX = tx;
        if (resultWanted) {
            this.pendingReply = reply;
            this.pendingReply.setRunning(false);
        } else {
            this.pendingReply = null;
        }
        this.state = 2;
        this.phase = 1;
    }

    /**
     * Maps walking frames 4, 6, 5 and 7 to standing frames 0, 2, 1 and 3; any other value is left
     * unchanged.
     */
    public final void updateFacing() {
        if (super.state == 4) {
            this.setFrame(0);
        } else if (super.state == 6) {
            this.setFrame(2);
        }
        if (super.state == 5) {
            this.setFrame(1);
        }
        if (super.state == 7) {
            this.setFrame(3);
        }
    }

    /**
     * Writes the base data, then these ints in this order, which readState must mirror; routes,
     * wander points and pending calls are not written.
     */
    public void writeState(RecordDataStream os) throws IOException {
        super.writeTo(os);
        os.writeInt(this.id);
        os.writeInt(this.state);
        os.writeInt(this.phase);
        os.writeInt(this.targetX);
        os.writeInt(this.targetY);
        os.writeInt(this.speedX);
        os.writeInt(this.speedY);
        os.writeInt(this.pixelTargetX);
        os.writeInt(this.pixelTargetY);
        os.writeInt(this.tileX);
        os.writeInt(this.tileY);
        os.writeInt(this.offsetX);
        os.writeInt(this.offsetY);
        os.writeInt(this.lastTileX);
        os.writeInt(this.lastTileY);
        os.writeInt(this.pendingMoveAction);
    }

    public void readState(RecordDataStream is) throws IOException {
        super.readFrom(is);
        this.id = is.readInt();
        this.state = is.readInt();
        this.phase = is.readInt();
        this.targetX = is.readInt();
        this.targetY = is.readInt();
        this.speedX = is.readInt();
        this.speedY = is.readInt();
        this.pixelTargetX = is.readInt();
        this.pixelTargetY = is.readInt();
        this.tileX = is.readInt();
        this.tileY = is.readInt();
        // Snaps the position to the saved step destination, so an actor saved mid-slide resumes
        // standing on the tile it was entering.
        this.pixelX = this.pixelTargetX;
        this.pixelY = this.pixelTargetY;
        this.cellX = this.tileX;
        this.cellY = this.tileY;
        this.offsetX = is.readInt();
        this.offsetY = is.readInt();
        this.lastTileX = is.readInt();
        this.lastTileY = is.readInt();
        this.pendingMoveAction = is.readInt();
    }

    /**
     * Puts the actor at the bottom centre of tile (x,y) and aligns every target with it, so the
     * next tick does not move it.
     */
    public final void placeOnTile(int x, int y) {
        this.cellX = x;
        this.cellY = y;
        this.setPixelPosition(x * 24 + 12, (y + 1) * 24);
        this.pixelTargetX = this.pixelX;
        this.pixelTargetY = this.pixelY;
        this.tileX = this.cellX;
        this.tileY = this.cellY;
    }
}
