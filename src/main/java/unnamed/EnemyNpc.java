package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EnemyNpc extends Actor2 implements ApiHandler {

	public static boolean debugMode;
	private int id;
	private ApiCall listener;
	private int state;
	public final void setTilePos(int x,int y){super.setTilePos(x,y);}
	private int gridX, gridY;

	static {
		debugMode = true;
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

	private void setSpeed(int x, int y) {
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
	
    public final void update() {
        super.update();
        EnemyNpc enemy = this;
        
        switch (enemy.state){
            case 0:
                {
                	if(MapApiHandler.controlMode==0||MapApiHandler.cursor==null)return;
                    if (Math.abs(enemy.tileX - MapApiHandler.cursor.tileX) <= 2 && Math.abs(enemy.tileY - ((Bonuses) MapApiHandler.cursor).tileY) <= 2 && ((Bonuses) MapApiHandler.cursor).blocked == 0){
                    	
                        int i=enemy.tileX;
                        int j=enemy.tileY;
                        EnemyNpc alias = enemy;
                        int dir = enemy.facing;
                        if(enemy.tileX < MapApiHandler.cursor.tileX){
                        	i=i+1;
                        	dir=7;
                        }
                        else if(enemy.tileX > MapApiHandler.cursor.tileX){
                        	i=i-1;
                        	dir=5;
                        }
                        if(enemy.tileY < ((Bonuses) MapApiHandler.cursor).tileY){
                        	j=j+1;
                        	dir=4;
                        }
                        else if(enemy.tileY > ((Bonuses) MapApiHandler.cursor).tileY){
                        	j=j-1;
                        	dir=6;
                        }
                        if(MapApiHandler.isPassable(i,j)){
                        	enemy.setDirection(dir);
            				enemy.setSpeed(6000,6000);
            				enemy.setNextPos(i,j);
                        	enemy.setTargetPos(
                        			i*24+12,//foot.x
                        			(j+1)*24//foot.y
                        			);
                        	enemy.state=1;
                        }
                    	break;
                    }

                    
                    // 远距离时，随机移动
                    int dir=GameUtil.randomRangeAbs(4,7);
                    int ix=0;
                    int iy=0;
                    switch(dir){
                    case 4:
                    	ix=enemy.tileX;
                        iy=enemy.tileY+1;
                    	break;
                    case 5:
                    	ix=enemy.tileX-1;
                    	iy=enemy.tileY;
                		break;
                    case 6:
                    	ix=enemy.tileX;
                        iy=enemy.tileY-1;
                    	break;
                    case 7:
                    	ix=enemy.tileX+1;
                    	iy=enemy.tileY;
                		break;
                    default:
                    	Log.log("enemy judgelogic dir wrong:"+dir);
                    }
                    int i=ix;
                    int j=iy;
                    EnemyNpc alias=enemy;
                    // 检查目标是否可通行且不越界
                    boolean cando=MapApiHandler.isPassable(i,j) && i <= enemy.gridX + 1 && i >= enemy.gridX - 1 && j <= enemy.gridY + 1 && j >= enemy.gridY - 1;
                    if(cando){
                    	enemy.setDirection(dir);
        				enemy.setSpeed(3000,3000);
        				enemy.setNextPos(ix,iy);
                    	enemy.setTargetPos(
                    			ix*24+12,//foot.x
                    			(iy+1)*24//foot.y
                    			);
                        enemy.state=1;
                    }
                    break;
                }

            case 1:
            	if(MapApiHandler.controlMode==0||MapApiHandler.cursor==null)return;
                if (enemy.posX < enemy.targetX){
                    enemy.posX = Math.min(enemy.posX + (enemy.speedX / 1000),enemy.targetX);
                }else if (enemy.posX > enemy.targetX){
                    enemy.posX = Math.max(enemy.posX - (enemy.speedX / 1000), enemy.targetX);
                }
                
                if (enemy.posY < enemy.targetY){
                    enemy.posY = Math.min(enemy.targetY, enemy.posY + (enemy.speedY / 1000));
                }else if (enemy.posY > enemy.targetY){
                    enemy.posY = Math.max(enemy.targetY, enemy.posY - (enemy.speedY / 1000));
                }

                if (enemy.posX == enemy.targetX && enemy.posY == enemy.targetY){
                	int i=enemy.nextX;
                	int j=enemy.nextY;
                	EnemyNpc alias=enemy;
                	super.setTilePos(i,j);
                	enemy.state=0;
                }

                if (Math.abs(enemy.posX - MapApiHandler.cursor.getFootX()) <= 12
                        && Math.abs(enemy.posY - MapApiHandler.cursor.getFootY()) <= 12
                        && ((Bonuses) MapApiHandler.cursor).blocked == 0) {
                	MapApiHandler.clearMoves();
                	EnemyNpc me=enemy;
                	enemy.waitTimer=200;
                    me.state=2;
                    enemy.notifyEvent("touch");
                }
                break;
                    
            case 2:
            	waitTimer--;
			if(enemy.waitTimer<1){
                                enemy.state=0;
                                enemy.setTilePos(enemy.gridX,enemy.gridY);
				enemy.setPixelPos(enemy.gridX*24+12,(enemy.gridY+1)*24);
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
			listener.send(evt);
		}
	}
    public final void draw(Graphics graphics, int offsetX, int offsetY) {
    	if(state==2)return;
    	super.draw(graphics, offsetX, offsetY);
    }

	@Override
	public final void callApi(ApiCall call, String method) {
		System.out.println("EnemyNpc callApi:"+method);
		if (method.equals("getId")) {
			call.setResult(id);
		} else if (method.equals("addToMap")) {
			System.out.println("addto enemy");
			MapApiHandler.addToMap(this);
		} else if (method.equals("initKSpriteX")) {
			String fileName = call.readArg();
			Sprite sprite = ResourceLoader.loadSprite(call.readArg(), fileName);
			EnemyNpc enemy = this;
			enemy.displaySprite = sprite;
		}
	}


}
