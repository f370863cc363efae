/*
 * Shows splash content on request from a script. callApi loads a still image, a sprite animation
 * or a music prompt and pauses the script actor with setRunning(false); update resumes the actor
 * when the content finishes. The static phase decides what render draws and what update does.
 * Phase 1 shows a centred image on a coloured background for a frame delay. Phase 2 plays a sprite
 * to its last frame and then switches level. Phase 3 shows a yes/no prompt whose answer onHide
 * reads from key flags. The actor field must be assigned before scripts call in, since every
 * branch uses it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class  LogoScene extends Screen implements ApiHandler{
	
    /**
     * 0 draws only the black clear; 1 image, 2 sprite, 3 prompt. The field is static, so all
     * instances share it.
     */
    private static int phase;
    public static Image image;
    public static Image logo1;
    public static Image logo2;
    public static Image logo3;
    private static int imageX;
    private static int imageY;
    /**
     * Frames left in phase 1; also set directly by initDelay.
     */
    private static int delayFrames;
    public static Sprite sprite;
    private int backColor = 0;
    public ApiCall actor;
	
    public LogoScene(){
        state = 1;
    }
	
    public final void render(Graphics g){
    	
        // The whole screen is cleared to black every frame before the current phase draws over it.
        g.setClip(0, 0,  Screen2.screenWidth,  Screen2.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        if(phase == 1) {//drawPhase 1
            g.setClip(0, 0,  Screen2.screenWidth,  Screen2.screenHeight);
            g.setColor(backColor);
            g.fillRect(0, 0,  Screen2.screenWidth,  Screen2.screenHeight);
            if(image != null) {
                // Anchor 3 is HCENTER|VCENTER, so the image is centred on imageX/imageY, which
                // callApi sets to the screen centre.
                g.drawImage(image, imageX, imageY, 3);
            }
        } else if(phase == 2) {//drawPhase 2
            if(sprite == null)
                return;
            sprite.drawAt(g, imageX, imageY);
        } else if(phase == 3) {//drawPhase 3
            // Draws in white. The prompt's y is (screenHeight - fontHeight) >> 1, because >> binds
            // looser than minus: 320 and 16 give 152. Anchor 17 is HCENTER|TOP, and the two
            // answers sit 3 pixels in from the bottom-left and bottom-right corners.
            g.setColor(16777215);
            g.drawString("是否开启音乐", Screen2.screenWidth >> 1,  Screen2.screenHeight - Screen2.font.getHeight() >> 1, 17);
            g.drawString("是", 3, Screen2.screenHeight - 3, 4 | 32);
            g.drawString("否", Screen2.screenWidth - 3, Screen2.screenHeight - 3, 8 | 32);
        }
    }
    
    public final void update(){
        if(phase == 1) {//logicPhase 1
            // The actor resumes only after the counter goes negative: a delay of 2 counts 1, 0, -1
            // and resumes on the third update.
            if(--delayFrames >= 0)
                return;
            actor.setRunning(true);
            return;
        } else if(phase == 2) {//logicPhase 2
            if(sprite == null)
                return;
            sprite.nextFrame();
            // Done once the current frame is the last one, for example frame 9 of 10.
            if(sprite.getFrame() < sprite.getFrameCount() - 1)
                return;
            actor.setRunning(true);
            midlet.handleEvent(level, 0, 0, null);
            return;
        } else if(phase == 3) {//logicPhase 3
            // Phase 3 only counts down; leaving it depends on the key flags checked in onHide.
            if(delayFrames >= 0)
            	delayFrames--;
        } 
    }
	
    public final void onHide() {
        if(phase == 3){
            // Each flag is tested and cleared so that one press is handled once, and the first
            // flag wins if both are set. Both answers resume the actor.
            if(BitFlags.testAndClearFlag(0x40000))
            {
                Screen2.startGame();
                actor.setRunning(true);
                return;
            }
            if(BitFlags.testAndClearFlag(0x80000))
            {
                // Clears Screen2.started and keeps the menu music in currentMusic.
                Screen2.started = false;
                Screen2.currentMusic = Screen2.menuMusic;
                actor.setRunning(true);
            }
        }
    }
	
    public final void onShow() {
        return;
    }

	/**
         * 处理脚本发来的调用
         * @param api
         * @param action
         */
    public final void callApi(ApiCall api, String action){
        System.out.println((new StringBuffer()).append("call ").append(action).toString());
        if(action.equals("initImage")) {

            int i;
            int j;
            int k;
		   	// Pops the path, a colour choice and a delay, in the script's push order. Choice 0
		   	// gives white and 1 black; 2 and 3 give fixed colours; any other value keeps the
		   	// previous backColor.
		   	String imagePath = api.readString();
		   	i = api.readInt();
		   	k = api.readInt();
        	
            switch(i)
            {
            default:
                break;
            case 0:
                backColor = 16777215;
                break;
            case 1:
                backColor = 0;
                break;
            case 2:
                backColor = 10013440;
                break;
            case 3:
                backColor = 16748544;
                break;
            }
            j = Screen2.screenWidth / 2;
            i = Screen2.screenHeight / 2;
       	 
            phase = 1;
            image = null;
       		 image = ResourceLoader.loadImage(image, imagePath);
       	 
            imageX = j;
            imageY = i;
            delayFrames = k;
            // A failed load drops to phase 0, so only the black clear is drawn.
            if(image == null)
                phase = 0;
       	 
            // The script waits here until update resumes it after the delay.
            actor.setRunning(false);
            return;
        } else if(action.equals("initDelay")){
            delayFrames = api.readInt();
            return;
        } else if(action.equals("initLogo1")){
            String logoPath = api.readString();
            logo1 = ResourceLoader.loadImage(logo1, logoPath);
            return;
        } else if(action.equals("initLogo2")){
            String logoPath = api.readString();
            
            logo2 = ResourceLoader.loadImage(logo2, logoPath);
            return;
        } else if(action.equals("initLogo3")){
            String logoPath = api.readString();
            logo3 = ResourceLoader.loadImage(logo3, logoPath);
            return;
        } else if(action.equals("toDraw")){
            // Brings this layer to the front and resets phase to 0, so only black is drawn until
            // another init call.
            Screen2.bringLayerToFront(this);
            phase = 0;
            return;
        } else if(action.equals("initKSpriteX")){
            String imagePath = api.readString();
            String spritePath = api.readString();
            Image i = null;
            try {
		    	// If the image cannot be created, null is passed on to createSprite.
		    	i = Image.createImage(imagePath);
            } catch (IOException ioexception) {
            }
            Sprite loaded = ResourceLoader.createSprite(spritePath, i);
       		imageX = Screen2.screenWidth / 2;
            imageY = Screen2.screenHeight / 2;
            sprite = loaded;
            phase = 2;
            // A missing sprite gives phase 0, and update then never resumes the actor for this
            // call.
            if(loaded == null)
                phase = 0;
            actor.setRunning(false);

            return;
        } else if(action.equals("initMusic")) {
            // A "no" answer in onHide copies this path into currentMusic.
            Screen2.menuMusic = api.readString();
            phase = 3;
            actor.setRunning(false);
            return;
        } else if(action.equals("toMainMenu")) {
            // Shown only when the game was started from the prompt; then level 1002 is selected
            // and the midlet switches to it.
            if(Screen2.started)
                Screen2.requestMusic(Screen2.menuMusic);
            setLevel(1002);
            midlet.handleEvent(level, 0, 0, null);
            return;
        }   
    }
}
