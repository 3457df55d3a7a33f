/*
 * Reaches GameScreen's private methods by reflection on one game instance started before all
 * tests, so each test sees the store as any earlier test left it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menus, saves and high scores rest on: GameScreen's record-store methods and its
 * high-score insertion, on the store of the running game (a first run, left at its sound prompt).
 */
public class RecordsTest {
	static GameScreen g;

	@BeforeClass
	public static void start() throws Exception {
		g = Host.game();
		Host.await(() -> g.phase == 2);
	}

	/**
	 * Takes the first declared method with that name and argument count; arguments are boxed and
	 * unboxed by invoke, and a thrown exception arrives wrapped in InvocationTargetException.
	 */
	static Object call(String name, Object... args) throws Exception {
		for (Method m : GameScreen.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(g, args);
			}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void recordsHoldTheFlagsSavesAndCounter() throws Exception {
		assertEquals("a first run creates records 1-47", 47, RecordStore.openRecordStore("twelveGirls", false).getNumRecords());
		assertEquals("player", call("readString", 16));
		assertEquals(2, call("readInt", 37));
		assertEquals(2, call("readInt", 39));

		assertEquals(true, call("isFlagSixClear"));
		call("markFlagSix");
		assertEquals(false, call("isFlagSixClear"));
		assertEquals(false, call("isFlagFortyDone"));
		call("markFlagForty");
		assertEquals(true, call("isFlagFortyDone"));

		call("saveSlot", 7);
		// A write of -1 leaves the stored 7 in place; record 45 behaves the same below.
		call("saveSlot", -1);
		assertEquals(7, call("readSlotOne"));
		call("setSlotFortyFive", 9);
		call("setSlotFortyFive", -1);
		assertEquals(9, call("readSlotFortyFive"));
		call("writeRecordFortySeven", (byte) 3, (byte) 1);
		assertArrayEquals(new byte[] {3, 1}, (byte[]) call("readRecordFortySeven"));

		// The counter accepts nine increments and refuses the tenth, leaving 9.
		for (int i = 0; i < 9; i++) assertEquals(true, call("incrementCounter"));
		assertEquals(false, call("incrementCounter"));
		assertEquals(9, call("readCounter"));

		// The reset clears record 45 and turns 47 into an int, but slot one and flag forty
		// survive.
		call("resetRecords");
		assertEquals(0, call("readSlotFortyFive"));
		assertArrayEquals("record 47 becomes the int 0", new byte[4], (byte[]) call("readRecordFortySeven"));
		assertEquals("slot one is kept", 7, call("readSlotOne"));
		assertEquals(true, call("isFlagFortyDone"));
	}

	@Test
	public void addScoreInsertsInOrderAndTheTableIsStored() throws Exception {
		int[] scores = {90000, 80000, 70000, 60000, 50000, 40000, 30000, 20000, 15000, 10000};
		assertArrayEquals(scores, g.playerScores);
		g.score = 55000;
		g.playerName = "Ann";
		call("addScore");
		g.score = 60000;
		g.playerName = "Eve";
		call("addScore");
		g.score = 100000;
		g.playerName = "";
		call("addScore");
		g.score = 20000;
		g.playerName = "Low";
		call("addScore");
		// Traced: 55000 enters above 50000 and drops 10000; Eve's 60000 goes below the existing
		// 60000 and drops 15000; 100000 tops the table and drops 20000; Low's 20000 is under the
		// last entry, 30000, so it is not added.
		int[] now = {100000, 90000, 80000, 70000, 60000, 60000, 55000, 50000, 40000, 30000};
		String[] names = {"", "player", "player", "player", "player", "Eve", "Ann", "player", "player", "player"};
		assertArrayEquals(now, g.playerScores);
		assertArrayEquals("an equal score goes below the one already there", names, g.playerNames);

		g.playerScores = new int[10];
		g.playerNames = new String[10];
		// Emptying both arrays before loading proves the table was written to the store.
		call("loadPlayerData");
		assertArrayEquals(now, g.playerScores);
		assertArrayEquals(names, g.playerNames);
	}
}
