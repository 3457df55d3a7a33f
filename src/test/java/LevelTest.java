import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of issue 9 played through the running MIDlet as a new user would: keys in through
 * GameCanvas, phase and game state out. The tests are one session and run in name order: job 1
 * leaves the tutorial battle on the first map that job 2 plays, and job 3 clears it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
	static GameScreen g;

	static int cols() {
		return g.levelMap.renderer.map.marker.cells[0].length;
	}

	/** Record id of the game's own store, as its setRecord wrote it. */
	static int record(int id) throws Exception {
		// The game's own store, which job 1 writes into too; each record holds one 4-byte
		// big-endian int.
		byte[] b = RecordStore.openRecordStore("twelveGirls", false).getRecord(id);
		return new DataInputStream(new ByteArrayInputStream(b)).readInt();
	}

	/** The heroines on the field: their type by cell. */
	static java.util.Map<Object, Short> girls() {
		java.util.Map<Object, Short> m = new java.util.HashMap<>();
		for (Object k : g.activeSlots.keySet()) m.put(k, ((Character) g.activeSlots.get(k)).typeId);
		return m;
	}

	/** Moves the battle cursor with the arrow key until it stands on the cell. */
	static void cursorTo(int key, int cell) throws InterruptedException {
		Host.pressUntil(key, () -> g.avatarSprite.cell == cell);
	}

	/** Summons the heroine at summon-grid position pos on the cursor's cell. */
	static Character summon(int pos) throws InterruptedException {
		// -5 opens the summon menu (phase 11).
		Host.pressUntil(-5, () -> g.phase == 11);
		assertEquals(2, g.menuMode);
		while (g.cursorPos != pos) {
			int p = g.cursorPos;
			// One press at a time, waiting for the cursor to move, since a press can be lost.
			Host.pressUntil(-4, () -> g.cursorPos != p);
		}
		Host.pressUntil(-5, () -> g.phase == 10);
		return (Character) g.activeSlots.get(new Byte(g.avatarSprite.cell));
	}

	/** The next enemy that the game's spawn timer sends comes out past the heroines (column 3) and walks through. */
	static void lose() throws InterruptedException {
		Host.await(() -> g.phase == 10);
		g.elapsedTime -= 4000;
		Host.await(() -> !g.enemies.isEmpty());
		AnimPlayer foe = ((Character) g.enemies.elements().nextElement()).getPlayers()[0];
		// Keeps the row and sets column 2, one column short of the heroines: row 5 becomes 5 *
		// cols + 2.
		foe.cell = (byte) (foe.cell / cols() * cols() + 2);
		// the walk steps every stepInterval ms; 0 lets it step every tick
		((Character) g.enemies.elements().nextElement()).stepInterval = 0;
		Host.await(() -> g.phase == 9);
	}

	@Test
	public void job1_newGameConfirmLoadingPrologueAndTheFirstBattle() throws Exception {
		// the game loop's frame period in ms, shortened so that what the game counts in frames (the
		// loading bar, the map pan, shots in flight, walk steps) passes sooner
		GameConfig.frameMillis = 15;
		g = Host.game();
		Host.await(() -> g.phase == 2);
		Host.pressUntil(-7, () -> g.phase != 2);
		Host.pressUntil(-7, () -> g.phase == 1 && g.modeOptions != null);
		// a returning player: a saved level makes "new game" ask first
		RecordStore.openRecordStore("twelveGirls", false).setRecord(1, new byte[] {0, 0, 0, 5}, 0, 4);
		assertEquals(10, g.modeOptions[g.modeIndex]);
		Host.pressUntil(-6, () -> g.phase != 1);
		assertEquals(20, g.phase);
		assertEquals(0, g.mode);
		Host.pressUntil(-6, () -> g.phase != 20);
		assertEquals(5, g.phase);
		Host.await(() -> g.phase != 5);
		// Confirming a new game writes level 0 back to record 1.
		assertEquals(0, record(1));
		assertEquals(100, g.menuIndex);
		// the first map starts with the prologue, scrolling up
		assertEquals(7, g.phase);
		Host.await(() -> g.hudGrid != null);
		assertEquals(0, g.hudSlot);
		assertEquals(0, g.levelMap.levelId);
		int y = g.storyScrollY;
		Host.await(() -> g.storyScrollY < y);
		Host.pressUntil(-7, () -> g.phase != 7);
		// the heroines who join on this map, then the map preview pans right and back
		assertEquals(19, g.phase);
		Host.await(() -> g.endingViews != null && g.endingViews.length == g.levelMap.activeIds.length);
		Host.pressUntil(-5, () -> g.phase != 19);
		assertEquals(13, g.phase);
		Host.await(() -> g.viewX > 0);
		Host.await(() -> g.phase == 10);
		assertEquals(0, g.viewX);
		// The battle cursor starts at row 3, column 3.
		assertEquals(3 * cols() + 3, g.avatarSprite.cell);
		assertTrue(g.flags[0]);
		// the flash ends and a scout comes; the tutorial's first hint points at row 5, column 3
		Host.await(() -> g.flags[1]);
		Host.await(() -> !g.enemies.isEmpty());
		Host.await(() -> g.focusIndex == 0 && g.lastView != null);
		assertFalse(g.flagPair[0]);
		assertEquals(5 * cols() + 3, g.lastView.cell);
		assertEquals(10, g.phase);
	}

	@Test
	public void job2_cursorSummonAttackSkillShopAndPauseMenu() throws Exception {
		int c = cols(), cell = 5 * c + 3;
		cursorTo(-1, 2 * c + 3);
		Host.await(() -> g.avatarSprite.mode == 1); // red: no heroine may stand in row 2
		cursorTo(-2, 3 * c + 3);
		Host.await(() -> g.avatarSprite.mode == 0);
		cursorTo(-2, cell);
		Host.await(() -> g.focusIndex == 1);
		// the summon costs her price, and the scout held for the tutorial walks into her reach
		Character scout = (Character) g.enemies.elements().nextElement();
		int from = scout.getPlayers()[0].cell, energy = g.budget;
		Character girl = summon(0);
		assertEquals(1, girl.typeId);
		assertEquals(energy - girl.cost, g.budget);
		assertEquals(2, g.levelMap.cellLinks[cell]);
		Host.await(() -> !g.enemies.contains(scout));
		assertTrue(scout.hp <= 0);
		assertTrue(scout.getPlayers()[0].cell < from);
		assertTrue(g.combo >= 30);
		assertEquals(energy - girl.cost + scout.reward, g.budget);
		// '*' hides and shows the HP bars
		Host.pressUntil(42, () -> !g.soundOn);
		Host.pressUntil(42, () -> g.soundOn);
		// her skill (summon menu mode 3) costs energy, plays its effect in phase 17 and strikes the
		// next scout, which has come down row 4
		Host.await(() -> !g.enemies.isEmpty());
		Character next = (Character) g.enemies.elements().nextElement();
		energy = g.budget;
		Host.pressUntil(-5, () -> g.phase == 11);
		assertEquals(3, g.menuMode);
		int cost = ((Unit) g.levelMap.skillTable.skills.get(new Short(girl.skillIds[0]))).cost;
		Host.pressUntil(-5, () -> g.phase != 11);
		assertEquals(17, g.phase);
		Host.await(() -> g.phase == 10);
		assertTrue(next.hp <= 0);
		assertEquals(energy - cost + next.reward, g.budget);
		// the shop: too little gold for the first item shows the notice
		energy = g.budget;
		// Below 300, the price of item 0.
		assertTrue(energy < 300);
		Host.pressUntil(-6, () -> g.phase == 12);
		Host.pressUntil(-5, () -> g.phase != 12);
		assertEquals(11, g.phase);
		assertEquals(4, g.menuMode);
		Host.pressUntil(-5, () -> g.phase == 10);
		assertEquals(energy, g.budget);
		// the right soft key opens the pause menu, and closes it again
		Host.pressUntil(-7, () -> g.phase == 1);
		Host.await(() -> g.optionMenuKind == 1);
		Host.pressUntil(-7, () -> g.phase == 10);
	}

	@Test
	public void job3_checkpointWinNextLevelInPlaceAndDefeatMenu() throws Exception {
		int c = cols();
		// two more heroines with the long reach guard rows 4 and 3
		cursorTo(-1, 4 * c + 3);
		assertEquals(2, summon(1).typeId);
		cursorTo(-1, 3 * c + 3);
		assertEquals(2, summon(1).typeId);
		// the other scouts and the waves come (the scouts' 4 s spawn timer is run forward) and die
		Host.await(() -> {
			// Only when the field is empty and the game has moved the timer back above 0, so each
			// scout's spawn is pushed forward once.
			if (g.scoutsLeft > 0 && g.enemies.isEmpty() && g.elapsedTime > 0) g.elapsedTime -= 4000;
			return g.spawningEnabled;
		});
		Host.await(() -> g.allCleared || g.phase == 8);
		Host.await(() -> g.phase == 8);
		// the first map is stage 1 of its chapter (loadMode 0): its win is the chapter's checkpoint
		assertEquals(1, g.storyKind);
		Host.pressUntil(-5, () -> g.endingKind == 1);
		Host.await(() -> g.currentAlly != null && g.currentAlly.typeId == g.levelMap.activeIds[0]); // the newest heroine
		// the next level goes on in place with the heroines and energy, and both are saved with it
		java.util.Map<Object, Short> girls = girls();
		int energy = g.budget;
		Host.pressUntil(-5, () -> g.phase != 8);
		assertEquals(19, g.phase);
		assertEquals(5, g.levelMap.levelId);
		assertEquals(girls, girls());
		// Record 45 holds the level and record 44 the energy, both written as the next level
		// starts.
		assertEquals(5, record(45));
		assertEquals(energy, record(44));
		Host.pressUntil(-5, () -> g.phase != 19);
		// defeat: the second row restarts the level from the checkpoint
		lose();
		// -2 moves the defeat menu's cursor down to the second row.
		Host.pressUntil(-2, () -> g.cursor == 1);
		Host.pressUntil(-5, () -> g.phase != 9);
		assertEquals(5, g.phase);
		Host.await(() -> g.phase != 5);
		assertEquals(19, g.phase);
		assertEquals(5, g.levelMap.levelId);
		assertEquals(energy, g.budget);
		assertEquals(girls, girls());
		Host.pressUntil(-5, () -> g.phase != 19);
		// defeat again: the first row restarts the chapter from its first map (record 1, 0 after a new game)
		lose();
		Host.pressUntil(-5, () -> g.phase != 9);
		Host.await(() -> g.phase == 7);
		assertEquals(0, g.levelMap.levelId);
		assertTrue(g.activeSlots.isEmpty());
		Host.pressUntil(-7, () -> g.phase != 7);
		Host.pressUntil(-5, () -> g.phase != 19);
		// defeat on it (its scouts walk once a heroine stands): back to the main menu
		Host.await(() -> g.phase == 10);
		summon(0);
		lose();
		// On a chapter's first map, the defeat menu's right soft key goes back to the main menu.
		Host.pressUntil(-7, () -> g.phase != 9);
		assertEquals(1, g.phase);
		Host.await(() -> g.levelMap == null);
		assertEquals(0, g.optionMenuKind);
	}
}
