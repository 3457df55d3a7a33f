import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet starts in the host, GameScreen reaches the sound prompt and leaves it on a soft key. */
public class GameStartTest {
	@Test
	public void soundPromptAnswersRightSoftKey() throws Exception {
		GameScreen game = Host.game();
		Host.await(() -> game.phase == 2);
		// -7 is the right soft key.
		Host.key(-7);
		Host.await(() -> game.phase != 2);
		assertFalse(game.isMenuMode);
		// A new record store is a first run, so the intro follows.
		assertEquals(14, game.phase);
	}

	@Test
	public void withoutDigitMappingArrowsStillAct() throws Exception {
		Host.game();
		GameCanvas canvas = GameCanvas.getInstance();
		// Held so the loop clears no keys before the assertions read them.
		Host.holdLoop();
		GameConfig.mapDigitKeys = false;
		// Clears earlier bits, so only this press's bit is read.
		GameCanvas.resetKeys();
		canvas.keyPressed(canvas.getKeyCode(javax.microedition.lcdui.Canvas.UP));
		assertEquals(0x1, GameCanvas.pressedKeys);
		GameCanvas.resetKeys();
		canvas.keyPressed(50); // the 2 key: only its own bit
		assertEquals(0x20, GameCanvas.pressedKeys);
		// Puts back the shared statics, since the other test classes run on the same game.
		GameConfig.mapDigitKeys = true;
		canvas.paused = false;
	}
}
