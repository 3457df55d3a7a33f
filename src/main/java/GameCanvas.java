import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Single canvas that drives the game loop on its own thread and turns key and pointer events into
 * bit flags in pressedKeys and heldKeys.
 */
public final class GameCanvas
  extends FullCanvas
  implements Runnable
{
  private static GameCanvas instance = null;//自身引用
  private volatile boolean running = true;//运行标志
  public volatile boolean paused = false;
  public MainMIDlet midlet;//手机程序入口
  private static Scene scene = null;//当前的场景（相当于各个游戏界面）
  
  /**
   * Returns null and logs when no canvas has been constructed yet, so callers must check the
   * result.
   */
  public static final GameCanvas getInstance()
  {
    if (instance == null)
    {
      DebugLog.log("MainCanvas对象未创建，引用实例失败！");
      return null;
    }
    return instance;
  }
  
  /**
   * Copies the canvas size into both ScreenSize and GameConfig; the pointer regions below read
   * ScreenSize, so call this again if the size changes.
   */
  public final void updateScreenSize()
  {
    ScreenSize.height = (short)getHeight();
    ScreenSize.width = (short)getWidth();
    GameConfig.screenHeight = (short)getHeight();
    GameConfig.screenWidth = (short)getWidth();
  }
  
  public GameCanvas(MainMIDlet paramMIDlet)
  {
    // The instance is published before the thread starts, so getInstance works from inside run.
    instance = this;
    updateScreenSize();
    midlet = paramMIDlet;
    GameUtil.canvas = this;
    // Starting the thread in the constructor means run may begin before the caller has finished
    // with this object.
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
   * Tests and clears the given bits in one step, so each press is seen only once; heldKeys is not
   * touched.
   */
  public static final boolean consumePressed(int paramInt)
  {
    boolean bool = (pressedKeys & paramInt) > 0;
    // XOR with all ones is a bitwise NOT, e.g. flag 0x10 gives mask 0xFFFFFFEF.
    pressedKeys &= (paramInt ^ 0xFFFFFFFF);
    return bool;
  }
  
  public static final void resetKeys()
  {
    pressedKeys = 0;
    heldKeys = 0;
  }
  
  public final void run()
  {
    boolean bool = false;
    Scene.setScene(new GameScreen());
    while (this.running) {
      try
      {
        // While paused the loop spins without sleeping and without repainting until showNotify
        // clears the flag.
        if (this.paused) {
          continue;
        }
        bool = false;
        long l1 = System.currentTimeMillis();
        scene = Scene.currentScene();
        if (scene != null) {
          scene.update();
        }
        long l2 = System.currentTimeMillis();
        long l3;
        // Sleeps for the rest of the frame budget; with a budget of 50 and an update of 30 ms it
        // sleeps 20 ms.
        if ((l3 = GameConfig.frameMillis - (l2 - l1)) > 0L)
        {
          Thread.sleep(l3);
        }
        else if (GameConfig.skipLateFrames)
        {
          bool = true;
        }
        if (!bool)
        {
          repaint();
          serviceRepaints();
        }
      }
      catch (Exception localException)
      {
        // Any exception from update or sleep is printed and the loop carries on with the next
        // frame.
        localException.printStackTrace();
      }
    }
    // Exit is reached only after stop has cleared running.
    this.midlet.exit();
  }
  
  public final void paint(Graphics paramGraphics)
  {
    paramGraphics.setColor(16777215);
    paramGraphics.fillRect(0, 0, getWidth(), getHeight());
    if (scene != null) {
      scene.render(paramGraphics);
    }
    // With showDebugLog, the scene is covered with up to 21 of the newest log lines, drawn from the
    // bottom upward 16 pixels apart.
    if (GameConfig.showDebugLog)
    {
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(0, 0, getWidth(), getHeight());
      paramGraphics.setColor(0);
      for (int i = 0; i < DebugLog.logBuffer.size(); i++)
      {
        if (i > 20) {
          break;
        }
        paramGraphics.drawString((String)DebugLog.logBuffer.elementAt(DebugLog.logBuffer.size() - i - 1), 2, getHeight() - (20 + i * 16), 0);
      }
    }
  }
  
  public final void hideNotify()
  {
    this.paused = true;
    GameScreen localGameScreen;
    if (((localGameScreen = (GameScreen)scene) != null) && (localGameScreen.dialogState != null)) {
      localGameScreen.dialogState.stop();
    }
  }
  
  public final void showNotify()
  {
    this.paused = false;
    GameScreen localGameScreen;
    if ((localGameScreen = (GameScreen)scene) != null)
    {
      if ((localGameScreen.dialogState != null) && (localGameScreen.isMenuMode)) {
        localGameScreen.playMusic(localGameScreen.bgmName, 255, -1);
      }
      // Phases 10 and 11 are moved to phase 21 on return to the foreground.
      if ((localGameScreen.phase == 10) || (localGameScreen.phase == 11)) {
        localGameScreen.phase = 21;
      }
    }
  }
  
  /**
   * Each key sets the same bit in pressedKeys, which is a one-shot flag, and in heldKeys, which
   * stays set until release.
   */
  public final void keyPressed(int keyCode)
  {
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
    else if (keyCode == 49)
    {
      pressedKeys |= 0x10;
      heldKeys |= 0x10;
    }
    else if (keyCode == 50)
    {
      pressedKeys |= 0x20;
      heldKeys |= 0x20;
    }
    else if (keyCode == 51)
    {
      pressedKeys |= 0x40;
      heldKeys |= 0x40;
    }
    else if (keyCode == 52)
    {
      pressedKeys |= 0x80;
      heldKeys |= 0x80;
    }
    else if (keyCode == 53)
    {
      pressedKeys |= 0x100;
      heldKeys |= 0x100;
    }
    else if (keyCode == 54)
    {
      pressedKeys |= 0x200;
      heldKeys |= 0x200;
    }
    else if (keyCode == 55)
    {
      pressedKeys |= 0x400;
      heldKeys |= 0x400;
    }
    else if (keyCode == 56)
    {
      pressedKeys |= 0x800;
      heldKeys |= 0x800;
    }
    else if (keyCode == 57)
    {
      pressedKeys |= 0x1000;
      heldKeys |= 0x1000;
    }
    else if (keyCode == 48)
    {
      pressedKeys |= 0x2000;
      heldKeys |= 0x2000;
    }
    else if (keyCode == 42)
    {
      pressedKeys |= 0x4000;
      heldKeys |= 0x4000;
    }
    else if (keyCode == 35)
    {
      pressedKeys |= 0x8000;
      heldKeys |= 0x8000;
    }
    // Digit keys map to game actions only when mapDigitKeys is set; other keys always do.
    if ((GameConfig.mapDigitKeys) || ((keyCode < 49) || (keyCode > 57)))
    {
      int i;
      if ((i = getGameAction(keyCode)) == 8)
      {
        pressedKeys |= 0x10000;
        heldKeys |= 0x10000;
      }
      else if (i == 1)
      {
        pressedKeys |= 0x1;
        heldKeys |= 0x1;
      }
      else if (i == 6)
      {
        pressedKeys |= 0x2;
        heldKeys |= 0x2;
      }
      else if (i == 2)
      {
        pressedKeys |= 0x4;
        heldKeys |= 0x4;
      }
      else if (i == 5)
      {
        pressedKeys |= 0x8;
        heldKeys |= 0x8;
      }
    }
  }
  
  /**
   * Each mask clears just the bit that keyPressed set for the same key, e.g. 0xFFFFFFEF clears
   * 0x10.
   */
  public final void keyReleased(int keyCode)
  {
    if (keyCode == -6) {
      heldKeys &= 0xFFFDFFFF;
    } else if (keyCode == -7) {
      heldKeys &= 0xFFFBFFFF;
    } else if (keyCode == 49) {
      heldKeys &= 0xFFFFFFEF;
    } else if (keyCode == 50) {
      heldKeys &= 0xFFFFFFDF;
    } else if (keyCode == 51) {
      heldKeys &= 0xFFFFFFBF;
    } else if (keyCode == 52) {
      heldKeys &= 0xFFFFFF7F;
    } else if (keyCode == 53) {
      heldKeys &= 0xFFFFFEFF;
    } else if (keyCode == 54) {
      heldKeys &= 0xFFFFFDFF;
    } else if (keyCode == 55) {
      heldKeys &= 0xFFFFFBFF;
    } else if (keyCode == 56) {
      heldKeys &= 0xFFFFF7FF;
    } else if (keyCode == 57) {
      heldKeys &= 0xFFFFEFFF;
    } else if (keyCode == 48) {
      heldKeys &= 0xFFFFDFFF;
    } else if (keyCode == 42) {
      heldKeys &= 0xFFFFBFFF;
    } else if (keyCode == 35) {
      heldKeys &= 0xFFFF7FFF;
    }
    if ((GameConfig.mapDigitKeys) || ((keyCode < 49) || (keyCode > 57)))
    {
      int i;
      if ((i = getGameAction(keyCode)) == 8) {
        heldKeys &= 0xFFFEFFFF;
      } else if (i == 1) {
        heldKeys &= 0xFFFFFFFE;
      } else if (i == 6) {
        heldKeys &= 0xFFFFFFFD;
      } else if (i == 2) {
        heldKeys &= 0xFFFFFFFB;
      } else if (i == 5) {
        heldKeys &= 0xFFFFFFF7;
      }
    }
  }
  
  /**
 * 屏幕底部20像素分为左、中、右三段，点击时映射为对应的按键标志
 */
public final void pointerPressed(int paramInt1, int paramInt2)
  {
	// On a 240 wide screen the left third is x 0 to 80 and the right is x 160 and up; x of exactly
	// 80 or 160 matches the earlier branch.
	if ((paramInt1 <= ScreenSize.width / 3) && (paramInt2 >= ScreenSize.height - 20))
    {
      pressedKeys |= 0x20000;
    }
    else if ((paramInt1 >= ScreenSize.width * 2 / 3) && (paramInt2 >= ScreenSize.height - 20))
    {
      pressedKeys |= 0x40000;
    }
    else if ((paramInt1 >= ScreenSize.width / 3) && (paramInt1 <= ScreenSize.width * 2 / 3) && (paramInt2 >= ScreenSize.height - 20))
    {
      pressedKeys |= 0x10000;
    }
	
    // Bit 1 marks a press and bit 8 marks a drag; release clears both.
    pointerState |= 1;
  }
  
  public final void pointerReleased(int paramInt1, int paramInt2)
  {
	//松开时清零触屏状态
    pointerState = 0;
  }
  
  public final void pointerDragged(int paramInt1, int paramInt2)
  {
    pointerState |= 8;
  }
  
  public static byte pointerState;
  public static int pressedKeys;
  public static int heldKeys;
}
