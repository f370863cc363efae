/*
 * Holds a movement target, speeds, control point, mode values and its own Sprite built from a
 * template.
 */
package unnamed;

final class Frame {
   short targetX;
   short targetY;
   short speedX;
   short speedY;
   short ctrlX;
   short ctrlY;
   int mode;
   int moveType;
   Sprite sprite;
   
   
   Frame(Sprite template) {
      this.sprite = new Sprite(template);
   }
   
   public final void setTarget(short x, short y) {
      this.targetX = x;
      this.targetY = y;
   }
}
