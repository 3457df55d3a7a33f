package cg;

/**
 * Stand-in for the callback interface of the ad and billing SDK that MainMIDlet registers with.
 */
public interface CL
{
  void onGS();

  void onEx();
}
