import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet starts in the host, GameScreen reaches the sound prompt and leaves it on a soft key. */
public class GameStartTest {
	@Test
	public void soundPromptAnswersRightSoftKey() throws Exception {
		GameScreen game = Host.game();
		Host.await(() -> game.phase == 2);
		Host.key(-7);
		Host.await(() -> game.phase != 2);
		assertFalse(game.isMenuMode);
		// A new record store is a first run, so the intro follows.
		assertEquals(14, game.phase);
	}
}
