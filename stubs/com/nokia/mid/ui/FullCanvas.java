package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a Canvas that takes
 * the whole screen, without a soft-key or title area.
 */
public abstract class FullCanvas extends Canvas
{
  /**
   * The Nokia FullCanvas also defines key-code constants, which this stub leaves out.
   */
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
