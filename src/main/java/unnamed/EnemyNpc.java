/*
 * Enemy actor driven by a per-frame state machine in advanceFrame. In state 0 it picks one grid
 * step, chasing MapApiHandler.cursor when that is near and unblocked, otherwise wandering near its
 * home cell. In state 1 it slides its pixel position toward that step. In state 2 it stays hidden
 * for a countdown after touching the cursor, then reappears at home. A touch fires "touch" through
 * the listener, and callApi answers named requests.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EnemyNpc extends Actor2 implements ApiHandler {

	public static boolean roaming;
	private int id;
	private ApiCall listener;
	/**
	 * 0 = choose the next step, 1 = moving toward targetX/targetY, 2 = hidden after a touch while
	 * waitTimer counts down.
	 */
	private int aiState;
	/**
	 * Home cell: random steps stay within one cell of it, and state 2 ends by putting the enemy
	 * back here.
	 */
	private int gridX, gridY;

	static {
		roaming = true;
	}
	/**
	 * Pixels per frame times 1000; 3000 moves 3 pixels a frame and the chase speed 6000 moves 6.
	 */
	private int speedX = 3000, speedY = 3000;
	private int targetX, targetY;
	/**
	 * Cell committed with setGridPosition only once the pixel target is reached.
	 */
	private int nextX, nextY;
	private int waitTimer;

	private void setNextPos(int x, int y) {
		nextX = x;
		nextY = y;
	}

	private void setTargetPos(int x, int y) {
			targetX = x;
			targetY = y;
	}

	public final void setSpeed(int x, int y) {
			speedX = x;
			speedY = y;
	}

	public final void setGridPos(int x, int y) {
		gridX = x;
		gridY = y;
	}
	
	public final void setId(int id){
		this.id=id;
	}
	public final int getId(){
		return id;
	}
	
    public final void advanceFrame() {
        super.advanceFrame();
        
        switch (aiState){
            case 0:
                {
                	if(MapApiHandler.controlMode==0||MapApiHandler.cursor==null)return;
                    // Chase when the cursor is within two cells on both axes and its blocked flag
                    // is 0. The break below then skips wandering even if the step is impassable,
                    // so the enemy just retries next frame.
                    if (Math.abs(cellX - MapApiHandler.cursor.getTileX()) <= 2 && Math.abs(cellY - MapApiHandler.cursor.getTileY()) <= 2 && ((Bonuses) MapApiHandler.cursor).blocked == 0){
                    	
                        int i=cellX;
                        int j=cellY;
                        // Steps one cell toward the cursor on each axis, so moves can be diagonal,
                        // and the y direction code overrides the x one; enemy (3,3) with cursor
                        // (5,4) gives step (4,4) with dir 4.
                        int dir = super.state;
                        if(cellX < MapApiHandler.cursor.getTileX()){
                        	i=i+1;
                        	dir=7;
                        }
                        else if(cellX > MapApiHandler.cursor.getTileX()){
                        	i=i-1;
                        	dir=5;
                        }
                        if(cellY < MapApiHandler.cursor.getTileY()){
                        	j=j+1;
                        	dir=4;
                        }
                        else if(cellY > MapApiHandler.cursor.getTileY()){
                        	j=j-1;
                        	dir=6;
                        }
                        if(MapApiHandler.isPassable(i,j)){
                        	setFrame(dir);
            				setSpeed(6000,6000);
            				setNextPos(i,j);
                        	// Cell (2,3) gives target pixel (60,96).
                        	setTargetPos(
                        			i*24+12,//foot.x
                        			(j+1)*24//foot.y
                        			);
                        	aiState=1;
                        }
                    	break;
                    }

                    
                    // 远距离时，随机移动
                    int dir=GameUtil.randomRangeAbs(4,7);
                    int ix=0;
                    int iy=0;
                    switch(dir){
                    case 4:
                    	ix=cellX;
                        iy=cellY+1;
                    	break;
                    case 5:
                    	ix=cellX-1;
                    	iy=cellY;
                		break;
                    case 6:
                    	ix=cellX;
                        iy=cellY-1;
                    	break;
                    case 7:
                    	ix=cellX+1;
                    	iy=cellY;
                		break;
                    default:
                    	Log.log("enemy judgelogic dir wrong:"+dir);
                    }
                    int i=ix;
                    int j=iy;
                    // 检查目标是否可通行且不越界
                    boolean canMove=MapApiHandler.isPassable(i,j) && i <= gridX + 1 && i >= gridX - 1 && j <= gridY + 1 && j >= gridY - 1;
                    if(canMove){
                    	setFrame(dir);
        				setSpeed(3000,3000);
        				setNextPos(ix,iy);
                    	setTargetPos(
                    			ix*24+12,//foot.x
                    			(iy+1)*24//foot.y
                    			);
                        aiState=1;
                    }
                    break;
                }

            case 1:
            	if(MapApiHandler.controlMode==0||MapApiHandler.cursor==null)return;
                // Each axis is clamped so it never overshoots: pixelX 58, target 60, speed 3000
                // gives min(61,60)=60.
                if (pixelX < targetX){
                    pixelX = Math.min(pixelX + (speedX / 1000),targetX);
                }else if (pixelX > targetX){
                    pixelX = Math.max(pixelX - (speedX / 1000), targetX);
                }
                
                if (pixelY < targetY){
                    pixelY = Math.min(targetY, pixelY + (speedY / 1000));
                }else if (pixelY > targetY){
                    pixelY = Math.max(targetY, pixelY - (speedY / 1000));
                }

                if (pixelX == targetX && pixelY == targetY){
                	int i=nextX;
                	int j=nextY;
                	super.setGridPosition(i,j);
                	aiState=0;
                }

                // Checked after any arrival, so a touch within 12 pixels of an unblocked cursor
                // overrides the return to state 0, hides the enemy for 200 frames and fires
                // "touch".
                if (Math.abs(pixelX - MapApiHandler.cursor.getPixelX()) <= 12
                        && Math.abs(pixelY - MapApiHandler.cursor.getPixelY()) <= 12
                        && ((Bonuses) MapApiHandler.cursor).blocked == 0) {
                	MapApiHandler.saveControlState();
                	waitTimer=200;
                    aiState=2;
                    notifyEvent("touch");
                }
                break;
                    
            case 2:
            	waitTimer--;
			// Grid and pixel positions are both reset, using the same foot-point formula as the
			// targets.
			if(waitTimer<1){
                                aiState=0;
                                setGridPosition(gridX,gridY);
				setPixelPosition(gridX*24+12,(gridY+1)*24);
			}
			break;
            default:
            	break;
        }
    }


	public final void setListener(ApiCall listener) {
		this.listener = listener;
	}
	/**
	 * Does nothing when no listener is set.
	 */
	public final void notifyEvent(String evt){
		if(listener != null){
			listener.callFunctionByName(evt);
		}
	}
    public final void paint(Graphics graphics, int offsetX, int offsetY) {
    	if(aiState==2)return;
    	super.paint(graphics, offsetX, offsetY);
    }

	/**
	 * Other method names only print the log line. For "initKSpriteX" the first string read is the
	 * file name and goes second to loadSprite, so the read order matters.
	 */
	@Override
	public final void callApi(ApiCall call, String method) {
		System.out.println("EnemyNpc callApi:"+method);
		if (method.equals("getId")) {
			call.returnInt(id);
		} else if (method.equals("addToMap")) {
			System.out.println("addto enemy");
			MapApiHandler.addEnemy(this);
		} else if (method.equals("initKSpriteX")) {
			String fileName = call.readString();
			this.sprite = ResourceLoader.loadSprite(call.readString(), fileName);
		}
	}


}
