import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the battle rests on, driven through GameScreen's own methods on the first map as the
 * running game loads it. The game loop is held in its own pause (GameCanvas.paused), so each
 * updateBattle call here is one battle frame; the game's clocks are run forward where the code
 * measures time with them.
 */
public class BattleRulesTest {
	/**
	 * Shared by every test here; the whole class plays on one game held in its loop's pause, so
	 * each test first calls fresh() to reset the battle it needs.
	 */
	static GameScreen g;
	/**
	 * Column count of the map's cell grid, read from row 0; a cell number is row * c + column, so
	 * row 5, column 3 is 5 * c + 3.
	 */
	static int c;

	@BeforeClass
	public static void firstMap() throws Exception {
		g = Host.game();
		Host.await(() -> g.phase == 2);
		// Each step uses pressUntil, since a single key press can be lost at the end of a game
		// tick.
		Host.pressUntil(-7, () -> g.phase != 2);
		Host.pressUntil(-7, () -> g.phase == 1 && g.modeOptions != null);
		Host.pressUntil(-6, () -> g.phase == 7); // new game: the first map is loaded
		Host.pressUntil(-7, () -> g.phase == 19 && g.endingViews != null);
		// the loop is held: the pause screen (21) touches no battle state, then the loop's own pause
		g.phase = 21;
		Host.holdLoop();
		// Every cell number the tests build depends on this width, so it is read once, after the
		// first map is loaded.
		c = g.levelMap.renderer.map.marker.cells[0].length;
	}

	static void call(String name, Object... args) throws Exception {
		// Only a no-argument method or a method with one int parameter can be called through here;
		// any argument is looked up as int.
		Method m = args.length == 0 ? GameScreen.class.getDeclaredMethod(name)
				: GameScreen.class.getDeclaredMethod(name, int.class);
		// Lets the test invoke GameScreen methods that are not public.
		m.setAccessible(true);
		m.invoke(g, args);
	}

	/** Loads a map (the first by default) afresh as the defeat menu does; the intro flash is over. */
	static void fresh(int... map) throws Exception {
		g.phase = 21;
		call("resetGame");
		// No argument means map 0, the first map.
		g.lastMapId = map.length > 0 ? map[0] : 0;
		g.mapSource = 3;
		g.loadLevelMap();
		call("startLevel");
		g.flags[0] = false;
	}

	static void press(int bits, String handler) throws Exception {
		// The bits stay in pressedKeys after the handler returns, until the next press overwrites
		// them.
		GameCanvas.pressedKeys = bits;
		call(handler);
	}

	/** Confirms heroine `type` in the summon menu with the cursor on the cell. */
	static Character summon(int type, int cell) throws Exception {
		// A cell number must fit in a byte; GameDataTest checks that every spawn row's cells stay
		// below 128.
		g.avatarSprite.cell = (byte) cell;
		call("setMenuMode", 2);
		while (GameScreen.summonIds[g.cursorPos] != type) g.cursorPos++;
		press(0x10000, "handleSummonInput");
		// Null when the summon placed nothing, as when energy is short.
		return (Character) g.activeSlots.get(new Byte((byte) cell));
	}

	static Character scout() {
		// Runs the scout spawn timer forward 4 s. The result is whichever enemy the table yields
		// first, so callers keep the field to one enemy.
		g.elapsedTime -= 4000;
		g.updateBattle();
		return (Character) g.enemies.elements().nextElement();
	}

	static Character entry() {
		// The level's first wave entry.
		return (Character) g.levelMap.entriesByIndex.get(new Integer(0));
	}

	@Test
	public void damageAndDeath() throws Exception {
		fresh();
		// She stands in row 5, the row the first scout comes down.
		Character girl = summon(2, 5 * c + 3), foe = scout();
		// she sees the scout in her reach and attacks once her attack delay has passed; the shot leaves
		// when the attack animation ends
		girl.expireTime = 0;
		g.updateBattle();
		assertEquals(2, girl.getPlayers()[0].mode);
		// Ends the attack animation, so the next frame lets the shot leave.
		girl.getPlayers()[0].playing = false;
		g.updateBattle();
		Unit shot = (Unit) g.projectiles.elements().nextElement();
		int value = shot.value, hp = foe.hp, energy = g.budget;
		// The loop stops at 100 frames so that a missed hit fails the assertions instead of
		// hanging the test.
		for (int i = 0; i < 100 && g.enemies.contains(foe); i++) g.updateBattle();
		// the hit takes the shot's value less twice the armour; at 0 hp the enemy goes and pays its bounty
		assertEquals(value - 2 * foe.star, hp - foe.hp);
		assertEquals(hp - foe.hp, g.combo);
		assertTrue(foe.hp <= 0);
		assertFalse(g.unitOrder.contains(new Integer(foe.price)));
		assertEquals(energy + foe.reward, g.budget);
		assertEquals(1, g.deathMarks.size());
		// an enemy next to a heroine stops and strikes her with its exp less twice her star
		Character guard = summon(0, 4 * c + 9);
		foe = scout();
		g.updateBattle();
		assertEquals(2, foe.getPlayers()[0].mode);
		// entriesById key 0 holds heroine type 0's table values, so the left side is her full hp
		// less one strike.
		assertEquals(guard.hp, ((Character) g.levelMap.entriesById.get(new Short((short) 0))).hp - (foe.exp - 2 * guard.star));
		// at 0 hp she dies: her cell is free again and the level counts a loss
		guard.hp = 1;
		foe.totalTime = 0;
		g.updateBattle();
		assertNull(g.activeSlots.get(new Byte((byte) (4 * c + 9))));
		assertEquals(0, g.levelMap.cellLinks[4 * c + 9]);
		assertEquals(1, g.expGain);
	}

	@Test
	public void energy() throws Exception {
		fresh();
		assertEquals(AnimPlayer.budgetStep, g.budget); // no starting-energy steps bought
		Character girl = summon(1, 5 * c + 3);
		assertEquals(AnimPlayer.budgetStep - girl.cost, g.budget);
		// too little for a summon: the notice, and nothing placed
		g.budget = girl.cost - 1;
		// With one energy short, the menu shows the notice (mode 4), returns null and leaves the
		// budget untouched.
		assertNull(summon(1, 4 * c + 3));
		assertEquals(4, g.menuMode);
		assertEquals(girl.cost - 1, g.budget);
		// the shop: item 0 costs 300 and heals the heroines by half; item 2 costs 600 and strikes every
		// enemy, which pays its bounty; too little gold shows the notice
		g.budget = 1000;
		girl.hp = 1;
		call("initItemMenu");
		press(0x10000, "handleItemMenuInput");
		// Item 0 at 300: 1000 becomes 700.
		assertEquals(700, g.budget);
		// The heal lands on the next battle frame, not inside the menu handler.
		g.updateBattle();
		// 1 hp plus half of type 1's table hp, by integer division.
		assertEquals(1 + ((Character) g.levelMap.entriesById.get(new Short((short) 1))).hp / 2, girl.hp);
		Character foe = scout();
		call("initItemMenu");
		g.selectedItem = 2;
		press(0x10000, "handleItemMenuInput");
		assertTrue(g.enemies.isEmpty());
		// Item 2 at 600: 700 becomes 100, plus the bounty from the scout it kills.
		assertEquals(100 + foe.reward, g.budget);
		call("initItemMenu");
		press(0x10000, "handleItemMenuInput");
		assertEquals(11, g.phase);
		assertEquals(4, g.menuMode);
		assertEquals(100 + foe.reward, g.budget);
		// a skill costs its own price, or shows the notice
		Unit skill = girl.effects[0];
		// Exactly the skill's cost, so a successful cast leaves 0.
		g.budget = skill.cost;
		g.avatarSprite.cell = (byte) (5 * c + 3);
		call("setMenuMode", 3);
		press(0x10000, "handleSummonInput");
		assertEquals(17, g.phase);
		assertEquals(0, g.budget);
		// Clears the skill's timer so that the second try fails on price alone.
		skill.timer = 0;
		call("setMenuMode", 3);
		press(0x10000, "handleSummonInput");
		assertEquals(4, g.menuMode);
	}

	@Test
	public void waveSpawning() throws Exception {
		fresh();
		int level = g.hpLeft;
		// three scouts first, one at a time and 4 s apart, down rows 5, 4 and 3 at the second-last column
		g.updateBattle();
		assertTrue(g.enemies.isEmpty());
		for (int row = 5; row >= 3; row--) {
			Character foe = scout();
			assertEquals(96, foe.typeId);
			// For row 5 this is 5 * c + c - 2, the second-last column.
			assertEquals(row * c + c - 2, foe.getPlayers()[0].cell);
			// A second 4 s with one scout still on the field sends no other.
			g.elapsedTime -= 4000;
			g.updateBattle();
			assertEquals(1, g.enemies.size());
			g.enemies.clear();
		}
		assertEquals(0, g.scoutsLeft);
		assertEquals(level - 3, g.hpLeft);
		// then the level's waves: the entry's first enemy after its start delay, the next after 3-5 s
		Character wave = entry();
		int left = wave.remaining;
		// The first frame turns spawning on; the next still sends nothing before the entry's start
		// delay.
		g.updateBattle();
		assertTrue(g.spawningEnabled);
		g.updateBattle();
		assertTrue(g.enemies.isEmpty());
		for (int i = 1; i <= left; i++) {
			// Runs the entry's clock past its last spawn by the longer of its gap and 5 s, the top
			// of the 3-5 s range.
			wave.startTime -= wave.lastTime + Math.max(wave.elapsed, 5000);
			g.updateBattle();
			assertEquals(i, g.enemies.size());
			assertEquals(left - i, wave.remaining);
		}
		assertEquals(level - 3 - left, g.hpLeft);
		for (Object o : g.enemies.values()) {
			Character foe = (Character) o;
			assertEquals(wave.typeId, foe.typeId);
			int row = foe.getPlayers()[0].cell / c; // offsetX 1: the three lanes from row 3
			assertTrue(row >= 3 && row <= 5);
			assertEquals(c - 2, foe.getPlayers()[0].cell % c);
		}
		// none is left to come
		wave.startTime -= 10000;
		g.updateBattle();
		assertEquals(left, g.enemies.size());
	}

	@Test
	public void skillEffectsAndCooldowns() throws Exception {
		// on the last level, heroine 7's skill slows the enemies in the cursor's row for 10 s, then they
		// walk at their pace again
		fresh(63);
		summon(7, 5 * c + 3);
		Character foe = scout();
		foe.hp = 1000; // outlives the skill's hit
		g.budget = 1000;
		g.avatarSprite.cell = (byte) (5 * c + 3);
		call("setMenuMode", 3);
		press(0x10000, "handleSummonInput");
		assertEquals(17, g.phase);
		// Ends the skill's effect animation so the battle resumes.
		press(0x10000, "endSkillEffect");
		g.updateBattle();
		// Slowed, the walk steps every 180 ms, twice the 90 ms that it has once the slow ends.
		assertEquals(180, foe.stepInterval);
		assertEquals(1, g.activeEffects.size());
		((long[]) g.activeEffects.elementAt(0))[5] -= 10000;
		g.updateBattle();
		assertEquals(90, foe.stepInterval);
		assertTrue(g.activeEffects.isEmpty());
		// heroine 10, bought for 1500, halves the enemies' star for 15 s; then a scout, which comes
		// from no wave entry, gets its type's star back too
		fresh(63);
		g.budget = 3000;
		summon(10, 5 * c + 3);
		summon(10, 5 * c + 3);
		foe = scout();
		foe.hp = 1000;
		// A star of 10 makes the halving visible: 10 becomes 5.
		foe.star = 10;
		call("setMenuMode", 3);
		press(0x10000, "handleSummonInput");
		press(0x10000, "endSkillEffect");
		g.updateBattle();
		assertEquals(5, foe.star);
		((long[]) g.activeEffects.elementAt(0))[5] -= 15000;
		g.updateBattle();
		assertEquals(0, foe.star); // the scout type's
		assertTrue(g.activeEffects.isEmpty());
		// the last level's boss casts its skill at most once a cooldown
		fresh(63);
		// With no scouts and entries 0 and 1 empty, entry 2, the boss, is next to spawn.
		g.scoutsLeft = 0;
		for (int i = 0; i < 2; i++) ((Character) g.levelMap.entriesByIndex.get(new Integer(i))).remaining = 0;
		Character boss = (Character) g.levelMap.entriesByIndex.get(new Integer(2));
		g.updateBattle();
		g.updateBattle();
		boss.startTime -= boss.lastTime + 5000;
		g.updateBattle();
		foe = (Character) g.enemies.elements().nextElement();
		int budget = boss.budget, cost = foe.effects[0].cost;
		// Waits up to 500 frames for the first cast, which lowers the boss's budget; 60 more
		// frames follow, and a second cast within them would lower it twice.
		for (int i = 0; i < 500 && foe.budget == budget; i++) g.updateBattle();
		for (int i = 0; i < 60; i++) g.updateBattle();
		assertEquals(budget - cost, foe.budget);
	}

	@Test
	public void levelEnd() throws Exception {
		// cleared: the last entry has no enemy left to send and none is on the field; 3 s later the
		// result screen opens. The first map (loadMode 0, stage 1) is its chapter's checkpoint and
		// scores nothing yet; the next (loadMode 1) scores the level
		for (int map : new int[] {0, 5}) {
			fresh(map);
			g.scoutsLeft = 0;
			entry().remaining = 0;
			// A combo of 250 puts 250 / 10 = 25 into the clear score; the defeat below banks 250 /
			// 100 = 2.
			g.combo = 250;
			int before = g.score;
			g.updateBattle();
			assertTrue(g.allCleared);
			assertNotEquals(8, g.phase);
			g.startTime -= 3000;
			g.updateBattle();
			assertEquals(8, g.phase);
			assertEquals(map == 0 ? 1 : 2, g.storyKind);
			assertEquals(map == 0 ? 0 : 25 + g.budget * 10 + 500, g.score - before);
		}
		// leaving for the menu within those 3 s carries no clear into the next level
		fresh();
		g.scoutsLeft = 0;
		entry().remaining = 0;
		g.updateBattle();
		g.startTime -= 3000;
		// Reloading within the 3 s must reset allCleared, or the new level would open the result
		// screen.
		fresh();
		g.updateBattle();
		assertFalse(g.allCleared);
		assertNotEquals(8, g.phase);
		// lost: an enemy that has slid through column 1 opens the defeat menu and banks combo / 100
		fresh();
		g.combo = 250;
		int score = g.score;
		Character foe = scout();
		// Column 1, with a walk offset of a full cell width, so the next step carries it past that
		// column.
		foe.getPlayers()[0].cell = (byte) (5 * c + 1);
		foe.walkOffset = (short) g.levelMap.renderer.map.marker.cellWidth;
		g.updateBattle();
		assertEquals(9, g.phase);
		assertEquals(score + 2, g.score);
	}
}
