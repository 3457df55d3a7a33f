/*
 * Keeps a static registry of scenes that only grows, with sceneIndex marking the current one.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene
{
  public static final void setScene(Scene scene)
  {
    if (scenes == null)
    {
      scenes = new Scene[1];
      sceneIndex = 0;
      // onEnter runs once, when a scene is first added; choosing a scene already in the array only
      // moves sceneIndex.
      scene.onEnter();
      scenes[sceneIndex] = scene;
    }
    else
    {
      for (int i = 0; i < scenes.length; i++) {
        if (scenes[i] == scene)
        {
          sceneIndex = i;
          return;
        }
      }
      // The array grows by one per new scene, and scenes are never removed.
      Scene[] grown = new Scene[scenes.length + 1];
      System.arraycopy(scenes, 0, grown, 0, scenes.length);
      scenes = grown;
      sceneIndex = scenes.length - 1;
      scene.onEnter();
      scenes[sceneIndex] = scene;
    }
  }
  
  public abstract void onEnter();
  
  public abstract void update();
  
  public abstract void render(Graphics g);
  
  public static final Scene currentScene()
  {
    if (scenes == null) {
      return null;
    }
    if (sceneIndex < 0) {
      return null;
    }
    if (sceneIndex >= scenes.length) {
      return null;
    }
    return scenes[sceneIndex];
  }
  
  public static Scene[] scenes = null;
  public static int sceneIndex = -1;
}
