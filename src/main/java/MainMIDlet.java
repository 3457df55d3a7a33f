/*
 * Shows the game canvas and collects the player's name after a game. The canvas is built by the
 * int constructor, by cgconstart or lazily in cgappstart; onGS rebuilds it and makes it current.
 * showNameForm replaces the screen with a text form, and commandAction puts the canvas back,
 * unpauses it and records the score on the current GameScreen. The two form commands resume in the
 * same way, and only the OK command copies the typed name.
 */
import cg.CL;
import cg.Cs;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet implements CommandListener , CL
{
    public GameCanvas gameCanvas;
    private Form nameForm;
    private TextField nameField;

    private static final Command okCommand = new Command("\u786E\u5B9A", Command.BACK, 1);
    private static final Command cancelCommand = new Command("\u53D6\u6D88", Command.CANCEL, 1);

    private Display display;

    /**
     * The argument is ignored; unlike the no-argument constructor, this one does not call Cs.cg.
     */
    public MainMIDlet(int unused) {
        gameCanvas = new GameCanvas(this);
    }
    
    /**
     * Creates the canvas only if none exists yet, so a canvas built earlier keeps its state.
     */
    public final void cgappstart() throws MIDletStateChangeException {
    	display = Display.getDisplay(this);
        if (gameCanvas == null)
        {
            gameCanvas = new GameCanvas(this);
        }
        display.setCurrent(gameCanvas);
    }

    public final void cgpau() {
    }

    public final void exit() {
        this.notifyDestroyed();
    }

    public final void cgdes(boolean unconditional) throws MIDletStateChangeException {
    }

    public MainMIDlet(){
    	super();
    	Cs.cg(this, this, 8, "shadow", true);
    	
    }
    
    // ---- 姓名输入 ----
    public final void showNameForm() {
        nameForm = new Form("\u8BF7\u8F93\u5165\u540D\u5B57");
        // Input is capped at 3 characters; the prefilled text is what OK records if the player
        // types nothing.
        nameField = new TextField("\u540D\u5B57", "\u533F\u540D", 3, TextField.ANY);
        nameForm.append(nameField);
        nameForm.addCommand(okCommand);
        nameForm.addCommand(cancelCommand);
        nameForm.setCommandListener(this);
        // display can still be null here if the form is shown before cgappstart has run.
        if (display == null)
        {
            display = Display.getDisplay(this);
        }
        display.setCurrent(nameForm);
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == nameForm)
        {
            // Every branch casts the current scene to GameScreen; any other scene type throws
            // ClassCastException.
            if (c == okCommand)
            {
                ((GameScreen)Scene.currentScene()).playerName = nameField.getString();
                // Phase 7 is kept as it is; any other phase is reset to 1.
                if (((GameScreen)Scene.currentScene()).phase == 7)
                {
                    ((GameScreen)Scene.currentScene()).phase = 7;
                }
                else
                {
                    ((GameScreen)Scene.currentScene()).phase = 1;
                }
                gameCanvas.paused = false;
                display.setCurrent(gameCanvas);
                ((GameScreen)Scene.currentScene()).addScore();
                ((GameScreen)Scene.currentScene()).score = 0;
                // Dropping the form lets showNameForm build a fresh one; later events from the old
                // form fail the d == nameForm check and are ignored.
                nameForm = null;
                nameField = null;
            }
            else if (c == cancelCommand)
            {
                // Cancel resumes exactly like OK but leaves playerName as it was.
                if (((GameScreen)Scene.currentScene()).phase == 7)
                {
                    ((GameScreen)Scene.currentScene()).phase = 7;
                }
                else
                {
                    ((GameScreen)Scene.currentScene()).phase = 1;
                }
                gameCanvas.paused = false;
                display.setCurrent(gameCanvas);
                ((GameScreen)Scene.currentScene()).addScore();
                ((GameScreen)Scene.currentScene()).score = 0;
                nameForm = null;
                nameField = null;
            }
        }
    }


   public void cgconstart(){
	   gameCanvas = new GameCanvas(this); 
   }
   /**
    * startApp shows nothing; the canvas only becomes current through cgappstart, which onGS calls.
    */
   public void startApp() {}
   public void pauseApp(){}
   public void destroyApp(boolean unconditional)
   {
       this.notifyDestroyed();
   }
   /**
    * Always replaces gameCanvas with a new instance before showing it, so any earlier canvas state
    * is dropped.
    */
   public void onGS()
   {
       this.cgconstart();
       try
       {
           this.cgappstart();
       }
       catch (MIDletStateChangeException e)
       {
           // cgappstart 实际不会抛出此异常
       }
   }
   /**
    * destroyApp already calls notifyDestroyed, so it is signalled twice on this path.
    */
   public void onEx()
   {
       this.destroyApp(false);
       this.notifyDestroyed();
   }
}
