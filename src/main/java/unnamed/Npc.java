package unnamed;

public final class Npc extends Actor2 {

    public Bonuses sprite;
    public final void update() {
        super.displaySprite.animate();
    }

}
