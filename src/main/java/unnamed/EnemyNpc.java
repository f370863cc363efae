package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EnemyNpc extends Actor2 implements ApiHandler {

	public static boolean roaming;
	private int id;
	private ApiCall listener;
	private int aiState;
	private int gridX, gridY;

	static {
		roaming = true;
	}
	private int speedX = 3000, speedY = 3000;
	private int targetX, targetY;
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
        EnemyNpc enemy = this;
        
        switch (enemy.aiState){
            case 0:
                {
                	if(MapApiHandler.controlMode==0||MapApiHandler.cursor==null)return;
                    if (Math.abs(enemy.cellX - MapApiHandler.cursor.getTileX()) <= 2 && Math.abs(enemy.cellY - MapApiHandler.cursor.getTileY()) <= 2 && ((Bonuses) MapApiHandler.cursor).blocked == 0){
                    	
                        int i=enemy.cellX;
                        int j=enemy.cellY;
                        int dir = super.state;
                        if(enemy.cellX < MapApiHandler.cursor.getTileX()){
                        	i=i+1;
                        	dir=7;
                        }
                        else if(enemy.cellX > MapApiHandler.cursor.getTileX()){
                        	i=i-1;
                        	dir=5;
                        }
                        if(enemy.cellY < MapApiHandler.cursor.getTileY()){
                        	j=j+1;
                        	dir=4;
                        }
                        else if(enemy.cellY > MapApiHandler.cursor.getTileY()){
                        	j=j-1;
                        	dir=6;
                        }
                        if(MapApiHandler.isPassable(i,j)){
                        	enemy.setFrame(dir);
            				enemy.setSpeed(6000,6000);
            				enemy.setNextPos(i,j);
                        	enemy.setTargetPos(
                        			i*24+12,//foot.x
                        			(j+1)*24//foot.y
                        			);
                        	enemy.aiState=1;
                        }
                    	break;
                    }

                    
                    // 远距离时，随机移动
                    int dir=GameUtil.randomRangeAbs(4,7);
                    int ix=0;
                    int iy=0;
                    switch(dir){
                    case 4:
                    	ix=enemy.cellX;
                        iy=enemy.cellY+1;
                    	break;
                    case 5:
                    	ix=enemy.cellX-1;
                    	iy=enemy.cellY;
                		break;
                    case 6:
                    	ix=enemy.cellX;
                        iy=enemy.cellY-1;
                    	break;
                    case 7:
                    	ix=enemy.cellX+1;
                    	iy=enemy.cellY;
                		break;
                    default:
                    	Log.log("enemy judgelogic dir wrong:"+dir);
                    }
                    int i=ix;
                    int j=iy;
                    // 检查目标是否可通行且不越界
                    boolean canMove=MapApiHandler.isPassable(i,j) && i <= enemy.gridX + 1 && i >= enemy.gridX - 1 && j <= enemy.gridY + 1 && j >= enemy.gridY - 1;
                    if(canMove){
                    	enemy.setFrame(dir);
        				enemy.setSpeed(3000,3000);
        				enemy.setNextPos(ix,iy);
                    	enemy.setTargetPos(
                    			ix*24+12,//foot.x
                    			(iy+1)*24//foot.y
                    			);
                        enemy.aiState=1;
                    }
                    break;
                }

            case 1:
            	if(MapApiHandler.controlMode==0||MapApiHandler.cursor==null)return;
                if (enemy.pixelX < enemy.targetX){
                    enemy.pixelX = Math.min(enemy.pixelX + (enemy.speedX / 1000),enemy.targetX);
                }else if (enemy.pixelX > enemy.targetX){
                    enemy.pixelX = Math.max(enemy.pixelX - (enemy.speedX / 1000), enemy.targetX);
                }
                
                if (enemy.pixelY < enemy.targetY){
                    enemy.pixelY = Math.min(enemy.targetY, enemy.pixelY + (enemy.speedY / 1000));
                }else if (enemy.pixelY > enemy.targetY){
                    enemy.pixelY = Math.max(enemy.targetY, enemy.pixelY - (enemy.speedY / 1000));
                }

                if (enemy.pixelX == enemy.targetX && enemy.pixelY == enemy.targetY){
                	int i=enemy.nextX;
                	int j=enemy.nextY;
                	super.setGridPosition(i,j);
                	enemy.aiState=0;
                }

                if (Math.abs(enemy.pixelX - MapApiHandler.cursor.getPixelX()) <= 12
                        && Math.abs(enemy.pixelY - MapApiHandler.cursor.getPixelY()) <= 12
                        && ((Bonuses) MapApiHandler.cursor).blocked == 0) {
                	MapApiHandler.saveControlState();
                	enemy.waitTimer=200;
                    enemy.aiState=2;
                    enemy.notifyEvent("touch");
                }
                break;
                    
            case 2:
            	waitTimer--;
			if(enemy.waitTimer<1){
                                enemy.aiState=0;
                                enemy.setGridPosition(enemy.gridX,enemy.gridY);
				enemy.setPixelPosition(enemy.gridX*24+12,(enemy.gridY+1)*24);
			}
			break;
            default:
            	break;
        }
    }


	public final void setListener(ApiCall listener) {
		this.listener = listener;
	}
	public final void notifyEvent(String evt){
		if(listener != null){
			listener.callFunctionByName(evt);
		}
	}
    public final void paint(Graphics graphics, int offsetX, int offsetY) {
    	if(aiState==2)return;
    	super.paint(graphics, offsetX, offsetY);
    }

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
