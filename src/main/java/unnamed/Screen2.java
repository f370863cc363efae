/*
 * Runs the game's full-screen canvas: a background thread started by startThread calls run, which
 * ticks a stack of Screen layers about every 80 ms, forces a repaint, and counts frames. Paint
 * draws the layers or a popup, and on top of them a white flash, a transition progress bar, a
 * loading box and a countdown clock. Almost all state is static and shared with BeginMidlet and
 * the layers. The canvas show and hide callbacks pause and resume the loop through
 * BeginMidlet.loopHalted. A delayed music request flows from requestMusic through run to
 * MidiPlayer.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen2 extends Canvas
  implements Runnable
{
  public static String menuMusic = null;
  public static String currentMusic = null;

  public static String savedMusic = null;

  /**
   * Number of frames to wait after stopping music before playing currentMusic. It goes back to 2
   * after each play, and startGame sets it to 0.
   */
  private static byte delayFrames = 2;

  private static long lastFrameTime = 0L;

  private static long sleepTime = 0L;

  public static final Font font = Font.getFont(0, 0, 8);

  public static final int fontHeight = font.getHeight();

  private static Thread gameThread;

  public static boolean flashing = false;

  public static short flashTimer = 0;

  public static short flashDuration = 0;

  public static short shakeDuration = 0;

  public static int screenWidth = 176;

  public static int screenHeight = 220;

  public static boolean shaking = false;

  public static short shakeCounter = 0;

  public static short shakeOffsetX = 2;

  public static short shakeOffsetY = 2;

  private static Screen2 instance;

  /**
   * Ordered layer stack shared by paint and run. Index 0 is the top layer, so it is drawn and
   * ticked last.
   */
  public static Vector layers;

  /**
   * Counts frames of run only while not paused. The countdown in paint measures it against
   * startTime.
   */
  public static long frameCount;

  public static long tickCount;

  public static boolean paused = false;


  public boolean timerVisible;


  public long startTime;

  public int countdownSeconds;

  public int remainingSeconds;

  public String nextSceneName = "";

  public Image timeNumberImage;

  public static boolean platformRequestPending = false;

  public static boolean loading = false;

  private static boolean hasPendingMessage = false;

  private int musicTimer = 0;

  private static boolean stopRequested = false;

  public static boolean started = false;

  public static int loadProgress;


  public static int pauseCount = 0;

  private static boolean returnToMenuOnHide = true;

  public Screen2() {
    setFullScreenMode(true);
    layers = new Vector();
    instance = this;
  }

  public static Screen2 getInstance() {
    return instance;
  }

  public final void startThread() {
    gameThread = new Thread(this);
    gameThread.start();
  }

  protected final void paint(Graphics graphics) {
    graphics.setFont(FontHolder.defaultFont);
    graphics.setFont(font);
    Screen popup;
    // While the alternate popup exists, it replaces the whole frame on a black background, and the
    // flash, layers, loading box and timer are all skipped.
    if((popup = BeginMidlet.getInstance().altPopupBox) != null) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      popup.draw(graphics);
      return;
    }

    // The flash fills the screen white for flashDuration paints instead of drawing layers.
    // flashTimer counts paint calls, not game frames, and both counters reset when the flash ends.
    if(flashing) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      ++flashTimer;
      if(flashTimer >= flashDuration) {
        flashTimer = 0;
        flashDuration = 0;
        flashing = false;
      }
    } else {
      if(Screen.state == 3) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(2001532);
        graphics.fillRect(5, 28, screenWidth - 10, 10);
        graphics.setColor(729365);
        graphics.fillRect(10, 29, screenWidth - 20, 8);
        // The transition step is capped at 10. For example, a width of 176 gives a 154 px track,
        // and step 4 fills 4*154/10 = 61 px.
        int progress = Math.min(BeginMidlet.transitionStep, 10);
        Screen.drawProgressBar(graphics, 11, 30, screenWidth - 22, 6, progress * (screenWidth - 22) / 10);
      }

      // layers are drawn back to front, the top layer sits at index 0
      for(int index = layers.size() - 1; index >= 0; --index) {
        Screen layer;
        if((layer = (Screen)layers.elementAt(index)).active) {
          layer.draw(graphics);
        }
      }
    }

    if(loading) {
      if(ShopScreen.dialogBackground == null) {
        ShopScreen.dialogBackground = ResourceLoader.loadImage(ShopScreen.dialogBackground, "/ui/cueFrame.png");
      }

      // The box is the text width plus 20, centred horizontally, with its top at 8/10 of the
      // height minus 5. A height of 220 gives 171.
      ShopScreen.drawFramedBox(graphics, ShopScreen.dialogBackground, (screenWidth - FontHolder.defaultFont.stringWidth("加载中...") - 20 >> 1), ((screenHeight << 3) / 10 - 5), FontHolder.defaultFont.stringWidth("加载中...") + 20, FontHolder.defaultFont.getHeight() + 10, true, ShopScreen.borderColor);
      graphics.setColor(16247817);
      // Anchor 17 is HCENTER|TOP, so the text is centred on screenWidth/2 at y 176 when the height
      // is 220.
      graphics.drawString("加载中...", screenWidth >> 1, (screenHeight << 3) / 10, 17);
    }

    if(timerVisible) {
      // two frames count as one second
      int elapsed = (int)(frameCount - startTime);
      // For example, countdownSeconds 90 with 30 frames elapsed gives 90 - 15 = 75, which is drawn
      // as minutes 1 and seconds 15.
      remainingSeconds = countdownSeconds - elapsed / 2;
      if(remainingSeconds < 0) {
        remainingSeconds = 0;
      }

      int minutes = remainingSeconds / 60;
      int seconds = remainingSeconds % 60;
      if(timeNumberImage == null) {
        try {
          timeNumberImage = Image.createImage("/ui/timeNum.png");
        } catch(IOException e) {
          e.printStackTrace();
        }
      }

      // the image holds 11 glyphs; the 11th separates minutes and seconds
      graphics.setColor(16711680);
      // The glyph width is the image width / 11, and the readout is centred as five glyphs wide. A
      // 110 px image on a 176 px screen gives (176 - 50 - 3) >> 1 = 61.
      int x = screenWidth - timeNumberImage.getWidth() / 11 * 5 - 3;
      x >>= 1;
      // The width returned by drawNumber, plus a 2 px gap, moves x past the minutes. The separator
      // glyph is then cut from source x = glyphWidth*10.
      x += GameUtil.drawNumber(graphics, timeNumberImage, minutes, x, font.getHeight() + 2, timeNumberImage.getWidth() / 11) + 2;
      GameUtil.drawClippedImage(graphics, timeNumberImage, x, font.getHeight() + 2, timeNumberImage.getWidth() / 11 * 10, 0, timeNumberImage.getWidth() / 11, timeNumberImage.getHeight());
      GameUtil.drawNumber(graphics, timeNumberImage, seconds, x + 1 + timeNumberImage.getWidth() / 11, font.getHeight() + 2, timeNumberImage.getWidth() / 11);
    }

    // Once the countdown reaches zero in state 1201, the script named by nextSceneName is built
    // and its main function runs from inside paint.
    if(timerVisible && remainingSeconds == 0 && BeginMidlet.getInstance().currentState == 1201) {
      ApiCall script = ResourceLoader.loadScript((new StringBuffer()).append("").append(nextSceneName).toString(), BeginMidlet.getInstance());
      EnemyNpc.roaming = false;
      script.callFunctionByName("main");
    }

  }

  /**
   * Null is ignored, so resumeGame can pass a null saved value without cancelling a request that
   * is already pending.
   */
  public static void requestMusic(String path) {
    if(path != null) {
      currentMusic = path;
      hasPendingMessage = true;
    }

  }

  public static void stopMusic() {
    savedMusic = currentMusic;
    stopRequested = true;
  }

  /**
   * The outer loop lasts until BeginMidlet.exitRequested is set. The inner loop steps frames only while
   * loopHalted is false, which pauseGame flips to true until resumeGame clears it. On exit, any
   * pending platform request is tried first, then exitGame runs.
   */
  public final void run() {
    while(!BeginMidlet.exitRequested) {
      while(!BeginMidlet.loopHalted) {
        long frameStart = System.currentTimeMillis();
        Screen popup;
        // While a popup exists, only the popup gets onHide and tick, so the layers stay frozen.
        if((popup = BeginMidlet.getInstance().altPopupBox) != null) {
          popup.onHide();
          popup.tick();
        } else {
          BeginMidlet.updateScripts();
          if(Screen.state == 3) {
            BeginMidlet.loadGameStep(loadProgress);
          }

          for(int index = layers.size() - 1; index >= 0; --index) {
            Screen layer = (Screen)layers.elementAt(index);
            // Only the top layer gets onHide before its tick, and only when redraw is set in state
            // 1. Exceptions from layer hooks are printed so that one layer cannot end the loop.
            if(index == 0 && layer.redraw && Screen.state == 1) {
              try {
                layer.onHide();
              } catch(Exception e) {
                e.printStackTrace();
              }
            }

            if(layer.visible) {
              try {
                layer.tick();
              } catch(Exception e) {
                e.printStackTrace();
              }
            }
          }
        }

        repaint();
        // serviceRepaints waits for paint to finish, so each frame draws the state left by this
        // frame's ticks.
        serviceRepaints();
        if(!paused) {
          ++frameCount;
        }

        // keep a frame at about 80 ms
        if((lastFrameTime = System.currentTimeMillis() - frameStart) < 80L) {
          try {
            if((sleepTime = 80L - lastFrameTime - 2L) < 0L) {
              sleepTime = 0L;
            }

            Thread.sleep(sleepTime);
          } catch(InterruptedException e) {
            e.printStackTrace();
          }
        }

        // Music requests are handled only after startGame. With delayFrames 2, playback stops when
        // the counter is 0 and the new value plays on the third frame.
        if(started) {
          if(hasPendingMessage) {
            if(musicTimer == 0) {
              MidiPlayer.stop();
            }

            if((musicTimer++) >= delayFrames) {
              MidiPlayer.play(currentMusic, -1);
              hasPendingMessage = false;
              musicTimer = 0;
              delayFrames = 2;
            }
          }

          if(stopRequested) {
            MidiPlayer.stop();
            stopRequested = false;
          }
        }
      }
    }

    if(platformRequestPending) {
      try {
        BeginMidlet.getInstance().platformRequest(MenuScreen.pendingText);
      } catch(Exception e) {
        BeginMidlet.instance.exitGame();
        e.printStackTrace();
      }
    }

    BeginMidlet.instance.exitGame();
  }

  /**
   * BitFlags.keyCodes maps a bit index to a key code. Any press clears bit 0 and any release sets it
   * again, and index 0 itself is never matched. A press matches the raw code only, while a release
   * also matches the game action.
   */
  public final void keyPressed(int keyCode) {
    BitFlags.flags &= ~1;

    for(int index = BitFlags.keyCodes.length - 1; index > 0; --index) {
      if(BitFlags.keyCodes[index] == keyCode) {
        BitFlags.flags |= 1 << index;
        return;
      }
    }

  }

  protected final void keyReleased(int keyCode) {
    BitFlags.flags |= 1;

    for(int index = BitFlags.keyCodes.length - 1; index > 0; --index) {
      if(BitFlags.keyCodes[index] == keyCode || BitFlags.keyCodes[index] == this.getGameAction(keyCode)) {
        BitFlags.flags &= ~(1 << index);
        return;
      }
    }

  }

  public static void removeLayer(Screen layer) {
    layers.removeElement(layer);
  }

  public static void clearLayers() {
    layers = null;
    layers = new Vector();
  }

  public static Screen getTopLayer() {
    Screen layer = null;
    if(layers.size() > 0) {
      layer = (Screen)layers.elementAt(0);
    }

    return layer;
  }

  public static void bringLayerToFront(Screen layer) {
    // Removing the layer first keeps each layer in the stack once, and inserting at 0 makes it the
    // top.
    if(layers.contains(layer)) {
      layers.removeElement(layer);
    }

    layers.insertElementAt(layer, 0);
  }

  protected final void hideNotify() {
    pauseGame();
  }

  protected final void showNotify() {
    resumeGame();
  }

  /**
   * Keeps the pending music value for resume, halts frame stepping in run and clears all key bits.
   * canvasMode 2 makes the next resume check whether to show the pause popup.
   */
  public static void pauseGame() {
    savedMusic = currentMusic;
    BeginMidlet.loopHalted = true;
    MidiPlayer.stop();
    BitFlags.flags = 0;
    if(returnToMenuOnHide) {
      BeginMidlet.canvasMode = 2;
    }

  }

  public final void resumeGame() {
    // The continue popup appears once per pauseCount, and only on return in canvasMode 2 with no
    // configData, outside states 1101 and 1901, while gameCanvas is current. Otherwise the saved
    // music value is requested again.
    if(BeginMidlet.canvasMode == 2 && MenuScreen.instance == null && BeginMidlet.getInstance().currentState != 1101 && BeginMidlet.getInstance().currentState != 1901 && Display.getDisplay(BeginMidlet.getInstance()).getCurrent() == BeginMidlet.gameCanvas) {
      if(pauseCount < 1) {
        ++pauseCount;
        hasPendingMessage = false;
        paused = true;
        Screen.pausedState = Screen.state;
        BeginMidlet.getInstance().showPopup("按确定键继续游戏", false, 1);
        this.repaint();
        this.serviceRepaints();
        BeginMidlet.canvasMode = 1;
      }
    } else {
      requestMusic(savedMusic);
    }

    BeginMidlet.loopHalted = false;
    BitFlags.flags = 0;
  }

  public static void yieldThread() {
    Thread.yield();
  }

  /**
   * The offset sign alternates on each call. With offsets 2 and 2, even counts translate (2, -2)
   * and odd counts (-2, 2). A shakeDuration of 0 never ends the shake by itself.
   */
  public static void applyShake(Graphics graphics) {
    if(shaking) {
      int offsetX = shakeCounter % 2 == 0 ? shakeOffsetX : -shakeOffsetX;
      int offsetY = shakeCounter % 2 == 0 ? shakeOffsetY : -shakeOffsetY;
      graphics.translate(offsetX, -offsetY);
      ++shakeCounter;
      if(shakeDuration > 0 && shakeCounter >= shakeDuration) {
        shakeCounter = 0;
        shaking = false;
      }
    }

  }

  public static void resetShake(Graphics graphics) {
    if(shaking) {
      // Translates back to the origin, which undoes the shake and any other translation still on
      // the Graphics.
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

  }

  public static void startGame() {
    started = true;
    // A delay of 0 lets the next request play on the first frame that sees it, and any request
    // made before the start is dropped.
    delayFrames = 0;
    hasPendingMessage = false;
  }
}
