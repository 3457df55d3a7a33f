import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;

/**
 * The jobs of issue 8 played through the running MIDlet: keys in through GameCanvas, phase and game
 * state out. The tests share one MIDlet and its memory record store and run in name order (job 1
 * sees the first run); each one leaves the game at its main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static GameScreen g;

	/** Presses a key between two ticks of the game's loop (a press inside a tick's handler may be lost). */
	static void press(int key, BooleanSupplier then) throws InterruptedException {
		betweenTicks();
		Host.key(key);
		Host.await(then);
	}

	static void betweenTicks() throws InterruptedException {
		// A snapshot of every thread's stack; it passes once no frame is inside GameScreen.update,
		// though the next tick may start right after.
		Host.await(() -> Thread.getAllStackTraces().values().stream()
				.noneMatch(t -> Arrays.stream(t).anyMatch(e -> e.getClassName().equals("GameScreen") && e.getMethodName().equals("update"))));
	}

	static void tap(int x, BooleanSupplier then) throws InterruptedException {
		betweenTicks();
		// Five pixels above the bottom edge, inside the strip that acts on taps; the press and the
		// release go in together.
		GameCanvas.getInstance().pointerPressed(x, ScreenSize.height - 5);
		GameCanvas.getInstance().pointerReleased(x, ScreenSize.height - 5);
		Host.await(then);
	}

	/** Brings the game to its main menu (sound off when it starts), restarting it if a test left it elsewhere. */
	static void menu() throws Exception {
		g = Host.game();
		// Only the main menu proper, phase 2 and phase 14 can be walked back from here; anything
		// else restarts the game.
		if (!(g.phase == 1 && g.optionMenuKind == 0 || g.phase == 2 || g.phase == 14)) g = Host.restart();
		Host.await(() -> g.phase == 1 || g.phase == 2 || g.phase == 14);
		if (g.phase == 2) press(-7, () -> g.phase != 2);
		if (g.phase == 14) press(-7, () -> g.phase == 1);
		assertEquals(0, g.optionMenuKind);
	}

	/** Moves the main-menu cursor down to the entry that runs handleAction(action). */
	static void to(int action) throws InterruptedException {
		// Fails with an assertion after one press per entry, so a missing action cannot loop
		// forever.
		for (int n = 0; g.modeOptions[g.modeIndex] != action; n++) {
			assertTrue("no menu entry runs action " + action, n < g.modeOptions.length);
			int i = g.modeIndex;
			// The index is taken before the press, so the wait ends on any move, wrapping
			// included.
			press(-2, () -> g.modeIndex != i);
		}
	}

	/** The game's own record store (still open in the game, so it is never closed here). */
	static RecordStore store() throws Exception {
		return RecordStore.openRecordStore("twelveGirls", false);
	}

	static int record(int id) {
		try {
			// Reads the first four bytes as a big-endian int; any failure, a short record
			// included, becomes an AssertionError.
			return new DataInputStream(new ByteArrayInputStream(store().getRecord(id))).readInt();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void write(int id, int... bytes) throws Exception {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
		store().setRecord(id, b, 0, b.length);
	}

	/** A save as the game leaves it after the level before the last one: the last level (63) next. */
	static void saveBeforeLastLevel() throws Exception {
		// Records 1 and 45 hold the int 63 and record 47 holds two bytes; record 40 at 0 means the
		// game is not completed (jobs 6 and 8).
		write(1, 0, 0, 0, 63);
		write(45, 0, 0, 0, 63);
		write(47, 6, 1);
		write(40, 0, 0, 0, 0);
	}

	/** From the main menu: continue, the first row (or the row given), through loading and the level's opening pages. */
	static void continueToBattle(int... row) throws Exception {
		to(1);
		press(-5, () -> g.phase == 24);
		// A single press down, so only the row right below the first can be chosen.
		if (row.length > 0) press(-2, () -> g.cursor == row[0]);
		press(-5, () -> g.phase == 5);
		// The opening pages (phase 19) do not always come; either way phase 10 follows.
		Host.await(() -> g.phase == 19 || g.phase == 13);
		if (g.phase == 19) press(-5, () -> g.phase != 19);
		Host.await(() -> g.phase == 10);
	}

	/** Marks the battle as cleared, as updateBattle does when the last enemy falls. */
	static void win() throws InterruptedException {
		g.startTime = 0;
		g.allCleared = true;
		Host.await(() -> g.phase == 8);
	}

	/** From a battle: pause menu, "to menu", confirm. */
	static void leaveBattle() throws InterruptedException {
		press(-7, () -> g.phase == 1 && g.optionMenuKind == 1);
		to(9);
		press(-5, () -> g.phase == -1);
		press(-6, () -> g.phase == 1 && g.optionMenuKind == 0);
	}

	/** The AdScreen's selected entry. */
	static int adIndex() {
		try {
			Field index = AdScreen.class.getDeclaredField("index");
			index.setAccessible(true);
			return index.getInt(g.adScreen);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Types a name (if any) into the name form and answers it with the command of the given type. */
	static void answerNameForm(String name, int type) throws Exception {
		DisplayAccess d = MIDletBridge.getMIDletAccess(GameCanvas.getInstance().midlet).getDisplayAccess();
		Host.await(() -> d.getCurrent() instanceof Form);
		Form form = (Form) d.getCurrent();
		TextField field = (TextField) form.get(0);
		assertEquals(3, field.getMaxSize());
		if (name != null) field.setString(name);
		for (Object c : d.getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) c).getCommand();
			if (command.getCommandType() == type) d.commandAction(command, form);
		}
		// The answered form hands the display back to the unpaused canvas with the score reset to
		// 0.
		Host.await(() -> d.getCurrent() == GameCanvas.getInstance() && !GameCanvas.getInstance().paused && g.score == 0);
	}

	@Test
	public void job1SoundPromptIntroOnceThenMenu() throws Exception {
		g = Host.game();
		Host.await(() -> g.phase == 2);
		assertEquals("menu", g.bgmName);
		assertEquals(Player.STARTED, g.soundPlayer.player.getState());
		press(-6, () -> g.phase == 14 && g.bgmName.equals("carton"));
		assertTrue(g.isMenuMode);
		press(-5, () -> g.phase == 1);
		// Record 6 becomes 1 once the intro has played; after the restart below, the intro does
		// not come again.
		Host.await(() -> record(6) == 1);
		g = Host.restart();
		Host.await(() -> g.phase == 2);
		// Declining sound this time goes straight to the main menu; state 0 is Player.CLOSED.
		press(-7, () -> g.phase != 2 && g.soundPlayer.player.getState() == 0);
		assertEquals(1, g.phase);
		assertFalse(g.isMenuMode);
	}

	@Test
	public void job2MainMenuEntriesOpenAndComeBack() throws Exception {
		menu();
		press(-1, () -> g.modeIndex == g.modeOptions.length - 1);
		press(-2, () -> g.modeIndex == 0);
		to(3);
		press(-5, () -> g.phase == 3);
		press(-2, () -> g.textScroll == -4);
		press(-1, () -> g.textScroll == 0);
		press(-7, () -> g.phase == 1);
		to(6);
		press(-5, () -> g.phase == 18 && g.text == g.footerText);
		press(-7, () -> g.phase == 1);
		to(8);
		press(-5, () -> g.phase == 4);
		press(-7, () -> g.phase == 1);
		to(4);
		press(-5, () -> g.phase == 2);
		press(-7, () -> g.phase == 1);
		to(1);
		// Continue does nothing without a save, so this waits only for the key to be released.
		press(-5, () -> GameCanvas.pressedKeys == 0);
		assertEquals("no save: continue stays", 1, g.phase);
		write(1, 0, 0, 0, 5);
		press(-5, () -> g.phase == 24);
		press(-7, () -> g.phase == 1);
		to(10);
		press(-5, () -> g.phase == 20 && g.mode == 0);
		press(-7, () -> g.phase == 1);
		// Backing out of that screen keeps the saved level; job 5 shows that confirming clears it.
		assertEquals(5, record(1));

		to(7);
		press(-5, () -> g.phase == -1);
		press(-7, () -> g.phase == 1);
		press(-5, () -> g.phase == -1);
		// Confirming the exit destroys the MIDlet, so a fresh game is started for the rest.
		press(-6, () -> Host.destroyed());
		g = Host.restart();
		menu();

		List<String> said = new CopyOnWriteArrayList<>();
		Message.addListener((level, title, text, e) -> said.add(title + " " + text));
		to(5);
		press(-5, () -> g.phase == 6 && g.adScreen != null);
		press(-1, () -> adIndex() == 2);
		press(-2, () -> adIndex() == 0);
		press(-2, () -> adIndex() == 1);
		press(-7, () -> g.phase == 1 && g.adScreen == null);
		press(-5, () -> g.phase == 6 && g.adScreen != null);
		press(-1, () -> adIndex() == 2);
		// The last entry reports its address through a Message and then ends the MIDlet.
		press(-5, () -> said.stream().anyMatch(s -> s.endsWith("http://games.example/wappostsMgr!game.action?g=804")));
		Host.await(() -> Host.destroyed());
		g = Host.restart();
		menu();
	}

	@Test
	public void job3TapsOnTheBottomStripActAsSoftKeysAndFire() throws Exception {
		menu();
		int w = ScreenSize.width;
		to(3);
		tap(w / 2, () -> g.phase == 3);
		// The right end of the strip acts as the back key, the left end (below) as select, and the
		// middle as fire.
		tap(w - 5, () -> g.phase == 1);
		to(8);
		tap(5, () -> g.phase == 4);
		tap(w - 5, () -> g.phase == 1);
	}

	@Test
	public void job4NameFormStoresTheScoreThatKeepsAfterRestart() throws Exception {
		menu();
		saveBeforeLastLevel();
		continueToBattle();
		g.score = 100000;
		win();
		press(-5, () -> g.endingKind == 1);
		press(-5, () -> GameCanvas.getInstance().paused);
		int score = g.score;
		answerNameForm("Bob", Command.BACK);
		assertEquals(7, g.phase);
		assertEquals("Bob", g.playerNames[0]);
		assertEquals(score, g.playerScores[0]);
		press(-7, () -> g.phase == 1);
		to(8);
		press(-5, () -> g.phase == 4);
		press(-7, () -> g.phase == 1);
		g = Host.restart();
		menu();
		assertEquals("Bob", g.playerNames[0]);
		assertEquals(score, g.playerScores[0]);
		assertEquals(90000, g.playerScores[1]);
	}

	@Test
	public void job5ProgressIsSavedAndContinuedAfterRestart() throws Exception {
		menu();
		write(1, 0, 0, 0, 5);
		to(10);
		press(-5, () -> g.phase == 20);
		// Confirming the new game sets the saved level in record 1 to 0.
		press(-6, () -> g.phase == 5 && record(1) == 0);
		Host.await(() -> g.phase == 7);
		press(-7, () -> g.phase != 7);
		Host.await(() -> g.phase == 19 || g.phase == 13);
		if (g.phase == 19) press(-5, () -> g.phase != 19);
		Host.await(() -> g.phase == 10);
		assertEquals(0, g.levelMap.levelId);
		// a save with progress but no checkpoint since the new game: continue's second row loads the
		// checkpoint that the new game reset (record 43 holds an int, no heroines)
		leaveBattle();
		write(1, 0, 0, 0, 5);
		continueToBattle(1);
		assertEquals(0, g.levelMap.levelId);
		win();
		press(-5, () -> g.endingKind == 1);
		press(-5, () -> g.phase == 19 && record(45) == 5); // the checkpoint: the chapter goes on in place
		g = Host.restart();
		menu();
		continueToBattle();
		assertEquals(5, g.levelMap.levelId);
		leaveBattle();
	}

	@Test
	public void job6BonusRunOpensOnlyAfterTheGameIsCompleted() throws Exception {
		menu();
		write(40, 0, 0, 0, 0);
		to(2);
		press(-5, () -> g.phase == 20 && g.mode == 1);
		// Without record 40 set, the bonus entry opens phase 20 and starts no level.
		assertFalse(GameScreen.bonusActive);
		assertNull(g.levelMap);
		press(-7, () -> g.phase == 1);
		write(40, 0, 0, 0, 1);
		to(2);
		press(-5, () -> g.phase == 5);
		assertTrue(GameScreen.bonusActive);
		Host.await(() -> g.phase == 19 || g.phase == 13 || g.phase == 10);
		assertEquals(4, g.levelMap.levelId);
		if (g.phase == 19) press(-5, () -> g.phase != 19);
		Host.await(() -> g.phase == 10);
		leaveBattle();
		assertFalse(GameScreen.bonusActive);
	}

	@Test
	public void job7HiddenBattlePausesAndMusicStopsAndRestarts() throws Exception {
		menu();
		to(4);
		press(-5, () -> g.phase == 2);
		press(-6, () -> g.phase == 1);
		write(1, 0, 0, 0, 5);
		continueToBattle();
		Display display = Display.getDisplay(GameCanvas.getInstance().midlet);
		// Showing another Displayable hides the canvas, which pauses the game and closes its
		// player.
		display.setCurrent(new Form(""));
		Host.await(() -> GameCanvas.getInstance().paused && g.soundPlayer.player.getState() == 0);
		display.setCurrent(GameCanvas.getInstance());
		// Showing the canvas again resumes into phase 21, with the battle music started anew.
		Host.await(() -> g.phase == 21);
		assertEquals("game", g.bgmName);
		assertEquals(Player.STARTED, g.soundPlayer.player.getState());
		press(-2, () -> g.phase == 10);
		leaveBattle();
	}

	@Test
	public void job8WinningTheLastLevelShowsTheEpilogueAndRecordsTheEnd() throws Exception {
		menu();
		saveBeforeLastLevel();
		continueToBattle();
		assertEquals(63, g.levelMap.levelId);
		g.score = 100000;
		win();
		press(-5, () -> g.endingKind == 1);
		press(-5, () -> GameCanvas.getInstance().paused);
		assertEquals(7, g.phase);
		assertEquals(1, g.hudSlot);
		assertEquals(1, record(40));
		int score = g.score;
		answerNameForm(null, Command.CANCEL);
		assertEquals(score, g.playerScores[0]);
		assertEquals(7, g.phase);
		Host.await(() -> g.phase == 1);
		assertEquals(0, g.optionMenuKind);
	}
}
