/*
 * Actor whose per-frame update only steps its sprite's animation.
 */
package unnamed;

public final class Npc extends Actor2 {

    public Bonuses target;
    public final void advanceFrame() {
        sprite.nextFrame();
    }

}
