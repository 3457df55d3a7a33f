/*
 * Drives the game: the constructor records the single canvas instance and the screen size, then
 * starts a thread whose loop updates the current Scene, sleeps out the rest of the frame and
 * repaints. Key and pointer callbacks write bit flags into the static pressedKeys and heldKeys,
 * which scene code reads through consumePressed or wasPressed and clears with resetInput.
 * pressedKeys keeps a press until it is consumed, while heldKeys follows each key's up and down
 * state. hideNotify and showNotify pause and resume the loop and the current GameScreen's music.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas
  extends FullCanvas
  implements Runnable
{
  private static GameCanvas instance = null;//自身引用
  private volatile boolean running = true;//运行标志
  public volatile boolean paused = false;
  public MainMIDlet midlet;//手机程序入口
  /**
   * Refreshed from Scene.currentScene at the start of each frame; paint, hideNotify and showNotify
   * use this copy.
   */
  private static Scene scene = null;//当前的场景（相当于各个游戏界面）
  
  public static final GameCanvas getInstance()
  {
    if (instance == null)
    {
      DebugLog.log("MainCanvas对象未创建，引用实例失败！");
      return null;
    }
    return instance;
  }
  
  public final void updateScreenSize()
  {
    ScreenSize.height = (short)getHeight();
    ScreenSize.width = (short)getWidth();
    GameConfig.screenHeight = getHeight();
    GameConfig.screenWidth = getWidth();
  }
  
  public GameCanvas(MainMIDlet mainMIDlet)
  {
    instance = this;
    // Screen size and GameUtil.canvas are set before the loop thread starts, so the first frame
    // already sees them.
    updateScreenSize();
    midlet = mainMIDlet;
    GameUtil.canvas = this;
    new Thread(this).start();
  }
  
  public final void stop()
  {
    this.running = false;
  }
  
  public final void pause()
  {
    this.paused = true;
    this.midlet.showNameForm();
  }
  
  public static final boolean wasPressed(int flag)
  {
    return consumePressed(flag);
  }
  
  public static final void resetInput()
  {
    resetKeys();
    resetPointer();
  }
  
  public static final void resetPointer()
  {
    pointerState = 0;
  }
  
  /**
   * Reads and clears the flag in one call, so a press is seen by one check only: with pressedKeys
   * 0x30 and flag 0x10 it returns true and leaves 0x20. The test is > 0, so it suits single-bit
   * flags below the sign bit.
   */
  public static final boolean consumePressed(int flag)
  {
    boolean wasSet = (pressedKeys & flag) > 0;
    pressedKeys &= (flag ^ 0xFFFFFFFF);
    return wasSet;
  }
  
  /**
   * heldKeys is cleared too, so a key still physically down reads as released until it is pressed
   * again.
   */
  public static final void resetKeys()
  {
    pressedKeys = 0;
    heldKeys = 0;
  }
  
  public final void run()
  {
    boolean skipRepaint = false;
    // The first scene is registered on the loop thread, so its onEnter runs here rather than in
    // the constructor.
    Scene.setScene(new GameScreen());
    while (this.running) {
      try
      {
        // While paused the loop keeps cycling without updating, sleeping or repainting.
        if (this.paused) {
          continue;
        }
        skipRepaint = false;
        long frameStart = System.currentTimeMillis();
        scene = Scene.currentScene();
        if (scene != null) {
          scene.update();
        }
        long frameEnd = System.currentTimeMillis();
        long sleepMillis;
        // Sleeps out the rest of the frame budget: with frameMillis 50 and an update taking 30 ms
        // it sleeps 20 ms. An update that uses the whole budget skips the sleep, and with
        // skipLateFrames set also skips this frame's repaint.
        if ((sleepMillis = GameConfig.frameMillis - (frameEnd - frameStart)) > 0L)
        {
          Thread.sleep(sleepMillis);
        }
        else if (GameConfig.skipLateFrames)
        {
          skipRepaint = true;
        }
        if (!skipRepaint)
        {
          repaint();
          // serviceRepaints waits until paint has run, so a frame is drawn before the next update
          // starts.
          serviceRepaints();
        }
      }
      catch (Exception e)
      {
        // A failing frame is logged and the loop carries on with the next one.
        e.printStackTrace();
      }
    }
    this.midlet.exit();
  }
  
  public final void paint(Graphics g)
  {
    g.setColor(16777215);
    g.fillRect(0, 0, getWidth(), getHeight());
    if (scene != null) {
      scene.render(g);
    }
    // With showDebugLog, the scene is covered with up to 21 of the newest log lines, drawn from the
    // bottom upward 16 pixels apart.
    if (GameConfig.showDebugLog)
    {
      g.setColor(16777215);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(0);
      for (int i = 0; i < DebugLog.logBuffer.size(); i++)
      {
        if (i > 20) {
          break;
        }
        // Entry i counts back from the newest and is drawn at height - (20 + 16i): the newest sits
        // 20 pixels above the bottom, the 21st 340 pixels above.
        g.drawString((String)DebugLog.logBuffer.elementAt(DebugLog.logBuffer.size() - i - 1), 2, getHeight() - (20 + i * 16), 0);
      }
    }
  }
  
  public final void hideNotify()
  {
    this.paused = true;
    GameScreen game;
    // The current scene is treated as a GameScreen; its player is stopped here, and paused halts
    // updates until showNotify.
    if (((game = (GameScreen)scene) != null) && (game.soundPlayer != null)) {
      game.soundPlayer.stop();
    }
  }
  
  public final void showNotify()
  {
    this.paused = false;
    GameScreen game;
    if ((game = (GameScreen)scene) != null)
    {
      // Music restarts only in menu mode, using the stored bgmName; phase 10 or 11 is moved to 21
      // on resume.
      if ((game.soundPlayer != null) && (game.isMenuMode)) {
        game.playMusic(game.bgmName, 255, -1);
      }
      if ((game.phase == 10) || (game.phase == 11)) {
        game.phase = 21;
      }
    }
  }
  
  public final void keyPressed(int keyCode)
  {
    // Each key sets the same bit in both pressedKeys and heldKeys: digits 1 to 9 use 0x10 through
    // 0x1000, 0 uses 0x2000, star 0x4000, pound 0x8000, and key codes -6 and -7 use 0x20000 and
    // 0x40000.
    if (keyCode == -6)
    {
      pressedKeys |= 0x20000;
      heldKeys |= 0x20000;
    }
    else if (keyCode == -7)
    {
      pressedKeys |= 0x40000;
      heldKeys |= 0x40000;
    }
    else if (keyCode == KEY_NUM1)
    {
      pressedKeys |= 0x10;
      heldKeys |= 0x10;
    }
    else if (keyCode == KEY_NUM2)
    {
      pressedKeys |= 0x20;
      heldKeys |= 0x20;
    }
    else if (keyCode == KEY_NUM3)
    {
      pressedKeys |= 0x40;
      heldKeys |= 0x40;
    }
    else if (keyCode == KEY_NUM4)
    {
      pressedKeys |= 0x80;
      heldKeys |= 0x80;
    }
    else if (keyCode == KEY_NUM5)
    {
      pressedKeys |= 0x100;
      heldKeys |= 0x100;
    }
    else if (keyCode == KEY_NUM6)
    {
      pressedKeys |= 0x200;
      heldKeys |= 0x200;
    }
    else if (keyCode == KEY_NUM7)
    {
      pressedKeys |= 0x400;
      heldKeys |= 0x400;
    }
    else if (keyCode == KEY_NUM8)
    {
      pressedKeys |= 0x800;
      heldKeys |= 0x800;
    }
    else if (keyCode == KEY_NUM9)
    {
      pressedKeys |= 0x1000;
      heldKeys |= 0x1000;
    }
    else if (keyCode == KEY_NUM0)
    {
      pressedKeys |= 0x2000;
      heldKeys |= 0x2000;
    }
    else if (keyCode == KEY_STAR)
    {
      pressedKeys |= 0x4000;
      heldKeys |= 0x4000;
    }
    else if (keyCode == KEY_POUND)
    {
      pressedKeys |= 0x8000;
      heldKeys |= 0x8000;
    }
    // Digit keys map to game actions only when mapDigitKeys is set; other keys always do.
    if ((GameConfig.mapDigitKeys) || ((keyCode < KEY_NUM1) || (keyCode > KEY_NUM9)))
    {
      int action;
      // Game actions use UP 0x1, DOWN 0x2, LEFT 0x4, RIGHT 0x8 and FIRE 0x10000. The skipped range
      // runs from KEY_NUM1 (49) to KEY_NUM9 (57), so KEY_NUM0 (48), star and pound always reach
      // getGameAction and can set both a key bit and an action bit.
      if ((action = getGameAction(keyCode)) == FIRE)
      {
        pressedKeys |= 0x10000;
        heldKeys |= 0x10000;
      }
      else if (action == UP)
      {
        pressedKeys |= 0x1;
        heldKeys |= 0x1;
      }
      else if (action == DOWN)
      {
        pressedKeys |= 0x2;
        heldKeys |= 0x2;
      }
      else if (action == LEFT)
      {
        pressedKeys |= 0x4;
        heldKeys |= 0x4;
      }
      else if (action == RIGHT)
      {
        pressedKeys |= 0x8;
        heldKeys |= 0x8;
      }
    }
  }
  
  public final void keyReleased(int keyCode)
  {
    // Release clears only heldKeys; a press not yet consumed stays in pressedKeys.
    if (keyCode == -6) {
      heldKeys &= 0xFFFDFFFF;
    } else if (keyCode == -7) {
      heldKeys &= 0xFFFBFFFF;
    } else if (keyCode == KEY_NUM1) {
      heldKeys &= 0xFFFFFFEF;
    } else if (keyCode == KEY_NUM2) {
      heldKeys &= 0xFFFFFFDF;
    } else if (keyCode == KEY_NUM3) {
      heldKeys &= 0xFFFFFFBF;
    } else if (keyCode == KEY_NUM4) {
      heldKeys &= 0xFFFFFF7F;
    } else if (keyCode == KEY_NUM5) {
      heldKeys &= 0xFFFFFEFF;
    } else if (keyCode == KEY_NUM6) {
      heldKeys &= 0xFFFFFDFF;
    } else if (keyCode == KEY_NUM7) {
      heldKeys &= 0xFFFFFBFF;
    } else if (keyCode == KEY_NUM8) {
      heldKeys &= 0xFFFFF7FF;
    } else if (keyCode == KEY_NUM9) {
      heldKeys &= 0xFFFFEFFF;
    } else if (keyCode == KEY_NUM0) {
      heldKeys &= 0xFFFFDFFF;
    } else if (keyCode == KEY_STAR) {
      heldKeys &= 0xFFFFBFFF;
    } else if (keyCode == KEY_POUND) {
      heldKeys &= 0xFFFF7FFF;
    }
    // Uses the same digit rule as keyPressed, so an action bit set on press is cleared on release.
    if ((GameConfig.mapDigitKeys) || ((keyCode < KEY_NUM1) || (keyCode > KEY_NUM9)))
    {
      int action;
      if ((action = getGameAction(keyCode)) == FIRE) {
        heldKeys &= 0xFFFEFFFF;
      } else if (action == UP) {
        heldKeys &= 0xFFFFFFFE;
      } else if (action == DOWN) {
        heldKeys &= 0xFFFFFFFD;
      } else if (action == LEFT) {
        heldKeys &= 0xFFFFFFFB;
      } else if (action == RIGHT) {
        heldKeys &= 0xFFFFFFF7;
      }
    }
  }
  
  /**
 * 屏幕底部20像素分为左、中、右三段，点击时映射为对应的按键标志
 */
public final void pointerPressed(int x, int y)
  {
	// Branch order fixes the boundaries: with width 240 a tap at x 80 counts as the first third, x
	// 160 as the last, and anything between as the middle. Taps set only pressedKeys, never
	// heldKeys.
	if ((x <= ScreenSize.width / 3) && (y >= ScreenSize.height - 20))
    {
      pressedKeys |= 0x20000;
    }
    else if ((x >= ScreenSize.width * 2 / 3) && (y >= ScreenSize.height - 20))
    {
      pressedKeys |= 0x40000;
    }
    else if ((x >= ScreenSize.width / 3) && (x <= ScreenSize.width * 2 / 3) && (y >= ScreenSize.height - 20))
    {
      pressedKeys |= 0x10000;
    }
	
    // Bit 1 is set by any press, even outside the bottom strip.
    pointerState |= 1;
  }
  
  public final void pointerReleased(int x, int y)
  {
	//松开时清零触屏状态
    pointerState = 0;
  }
  
  public final void pointerDragged(int x, int y)
  {
    // Bit 8 marks a drag; both bits stay until pointerReleased or resetPointer zeroes the state.
    pointerState |= 8;
  }
  
  public static byte pointerState;
  public static int pressedKeys;
  public static int heldKeys;
}
