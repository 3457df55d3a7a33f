package cg;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad and billing SDK, which can't be had: it shows no ad, grants nothing and only
 * hands on to the game's start callback once the MIDlet has registered.
 */
public final class Cs
{
  public static void cg(MIDlet midlet, final CL listener, int channel, String name, boolean flag)
  {
    new Thread()
    {
      public void run()
      {
        listener.onGS();
      }
    }.start();
  }
}
