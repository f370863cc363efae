package unnamed;

final class Frame {
   short posX;
   short posY;
   short sizeW;
   short sizeH;
   short offsetX;
   short offsetY;
   int timer;
   int delay;
   Sprite state;
   
   
   Frame(BattleScene battleScene, Sprite frame2) {
      this.state = new Sprite(frame2);
   }
   
   public final void setPosition(short x, short y) {
      this.posX = x;
      this.posY = y;
   }
}
