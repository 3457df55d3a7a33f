import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data in src/main/resources (tools/DataGen.java), read through the game's own loaders. */
public class GameDataTest {
	/** Images the code draws besides GameScreen's static id arrays: literals and instance arrays. */
	static final int[] IMAGES = {5, 12, 22, 37, 47, 48, 51, 52, 53, 54, 55, 64, 66, 67, 80, 85, 1316, 1317, 1319, 1321, 1322,
			1662, 2349, 2661, 2724, 2759, 2760, 2761, 2762, 2763, 2776, 2813, 2827, 2831, 2834, 2835, 2836, 2837, 2839, 2852,
			2853, 2854, 2855, 2908, 2989, 2991, 2994, 3026, 3037, 3040, 3041, 3042, 3043, 3044, 3054, 3070, 3073, 3076, 3077,
			3095, 3096, 3097, 3099, 3101, 3102, 3105};
	/** Animations: getAnimation literals, hudSpriteIds, hudAltSpriteIds, itemIds and loadSkillEffect's effects. */
	static final int[] ANIMS = {44, 61, 84, 95, 488, 571, 617, 876, 1027, 1330, 1426, 1428, 1429, 1492, 1493, 1672, 1747,
			1772, 1882, 2607, 2608, 2609, 2632, 2633, 2634, 2635, 2636, 2651, 2673, 2764, 2774, 3063, 3064};
	/**
	 * loadSkillEffect's effects; tables() requires every area skill's animation to be one of
	 * these.
	 */
	static final List<Integer> EFFECTS = Arrays.asList(2335, 2357, 2385, 2393, 2323, 2415, 1858, 1988, 2037, 2305, 2372, 2431);

	@BeforeClass
	public static void host() throws Exception {
		// Only the emulated device: the loaders need it, but no MIDlet is started.
		Host.init();
	}

	/** Resolves an id through Resource, failing at once (not after the cache's 60 s wait) when the file is missing. */
	static <T> T res(int id, Class<T> c) {
		assertNotNull("no /data/" + id + ".dat", GameDataTest.class.getResource("/data/" + id + ".dat"));
		Resource r = Resource.getResource(id);
		assertTrue(id + " is a " + c.getSimpleName(), c.isInstance(r));
		return c.cast(r);
	}

	static PngImage image(int id) {
		PngImage p = res(id, PngImage.class);
		Image i = p.getImage();
		// The size a PngImage declares must match the decoded image, since drawing code takes the
		// declared one.
		assertEquals(id + " width", p.getWidth(), i.getWidth());
		assertEquals(id + " height", p.getHeight(), i.getHeight());
		return p;
	}

	@Test
	public void images() {
		for (int id : IMAGES) image(id);
		for (short[] a : new short[][] {GameScreen.bannerIds, GameScreen.iconIds, GameScreen.costIcons, GameScreen.helpIds,
				GameScreen.bonusIds, GameScreen.fontSpriteIds, GameScreen.spriteIds, GameScreen.cursorSpriteIds,
				GameScreen.menuLabels, GameScreen.gateSpriteIds, GameScreen.gateAltSpriteIds, GameScreen.doorSpriteIds,
				GameScreen.doorAltSpriteIds, {GameScreen.selectSpriteId, GameScreen.cancelSpriteId}})
			for (short id : a) image(id);
		// regions the code cuts out: digit strips (10 glyphs, and the separator at x 80), menu rows, bars
		int[] glyphs = {100, 160, 88, 88, 70};
		for (int k = 0; k < 5; k++) assertTrue(image(GameScreen.codes[k]).getWidth() >= glyphs[k]);
		// 11 rows of 17 px: at least 187 px tall.
		for (short id : GameScreen.bannerSpriteIds) assertTrue(image(id).getHeight() >= 11 * 17 && image(id).getWidth() >= 87);
		assertTrue(image(2908).getWidth() >= 24 && image(22).getHeight() >= 25);
	}

	@Test
	public void animations() {
		List<Integer> ids = new ArrayList<>(EFFECTS);
		for (int id : ANIMS) ids.add(id);
		for (int id : ids) {
			AnimationSet a = res(id, AnimationSet.class);
			// 2335 plays group 5; the intro waits for frame 8 of a group
			assertTrue(id + " groups", a.groups.size() >= 6);
			for (int g = 0; g < 6; g++) {
				// At least 9 frames, so frame 8, which the intro waits for, exists in every group.
				assertTrue(id + " frames", a.getGroupSize(g) >= 9);
				for (Object f : (Vector) a.groups.elementAt(g))
					for (Resource s : ((AnimationFrame) f).sprites) assertTrue(s instanceof PngImage);
			}
		}
		// 12 columns of 32 px: 384 px wide.
		for (int id : new int[] {42, 43}) assertEquals(12 * 32, new MapRenderer(res(id, Layer.class)).getMapWidth());
	}

	@Test
	public void tables() {
		Hashtable skills = new SkillLoader().skills, attacks = new AttackTable().attacks, tools = new ToolTable().records;
		Hashtable chars = new DataTableLoader().entries;
		// Types 0 to 11 and 96, the type every scout has in BattleRulesTest.
		for (int t : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 96}) assertNotNull(t + "", chars.get((short) t));
		for (Object o : chars.values()) {
			Character c = (Character) o;
			res(c.resId, AnimationSet.class);
			// check() requires every wave entry's stage to be nonzero, so these stage-0 types come
			// only through the summon menu and need an icon, a rank, two or more skills and a
			// price.
			if (c.stage == 0) assertTrue(image(c.iconId) != null && image(c.rank) != null && c.skillIds.length > 1 && c.cost > 0);
			for (short s : c.skillIds) assertNotNull(c.typeId + " skill " + s, skills.get(s));
			for (short m : c.attackIds) assertNotNull(c.typeId + " attack " + m, attacks.get(m));
			// Each index must fall inside its table, or the lookup throws.
			assertTrue(c.rangeIndex < Character.rangeTable.length && c.delayIndex < Character.delayTable.length
					&& c.stepIndex < Character.stepTable.length);
		}
		for (Object o : skills.values()) {
			Unit u = (Unit) o;
			res(u.resRef, AnimationSet.class);
			image(u.iconId);
			// an area skill plays its effect in phase 17, which ends only for the effects loadSkillEffect knows
			assertTrue(u.castType == 0 || EFFECTS.contains((int) u.resRef));
		}
		assertNotNull(skills.get((short) 27));
		for (short id : GameScreen.baseItems) image(((RecordInfo) tools.get(id)).iconId);
	}

	/** Loads a level and checks what the battle walks: entries, heroines, lanes and spawn cells. */
	static void check(MapLoader m, int id) {
		assertEquals(id, m.levelId);
		assertTrue(m.entryCount > 0);
		assertTrue(m.activeIds[0] >= 0);
		for (short a : m.activeIds) assertNotNull(m.entriesById.get(a));
		for (int i = 0; i < m.entryCount; i++) assertNotEquals(0, ((Character) m.entriesByIndex.get(i)).stage);
		byte[][] cells = m.renderer.map.marker.cells;
		// GameScreen spawns the scouts in rows 3-5 and the waves in rows 4-5, 3-5 or 2-6 by offsetX:
		// each such row has a cell where a heroine may stand
		int cols = cells[0].length, bottom = m.offsetX < 2 ? 5 : 6;
		for (int r = m.offsetX < 2 ? 3 : 2; r <= bottom; r++) {
			// The spawn cell is r * cols + cols - 2 = (r + 1) * cols - 2; with 12 columns, row 6
			// gives 82, which fits in a byte.
			assertTrue("spawn cell " + r, (r + 1) * cols - 2 < 128 && cells[r][cols - 2] != 1);
			boolean open = false;
			// The row counts as open if any of its cells has a cellLinks value of 0.
			for (int k = 0; k < cols; k++) open |= m.cellLinks[r * cols + k] == 0;
			assertTrue(id + " row " + r, open);
		}
	}

	@Test
	public void levels() {
		MapLoader m = new MapLoader(0);
		assertTrue(m.offsetX == 1 && m.offsetY == 1);
		List<Integer> seen = new ArrayList<>();
		// Follows each level's mapId to the next until 63; the seen list and the rule that mapId
		// grows stop a loop in the data.
		for (int id = 0; id != 63; m.reload()) {
			check(m, id);
			check(new MapLoader(id), id); // as continue and the defeat menu load it
			// a chapter's stage 1 (loadMode 0) writes the checkpoint that the later stages' defeat menu offers
			assertEquals(m.stageType == 1 ? 0 : 1, m.loadMode);
			assertTrue(seen.add(id) && seen.size() < 20 && m.mapId > id);
			id = m.mapId;
		}
		check(m, 63);
		m = new MapLoader(4);
		// Reloading level 82 yields 82 again; all three use offsetX 6, so spawn rows 2-6.
		for (int id : new int[] {4, 82, 82}) {
			check(m, id);
			assertEquals(6, m.offsetX);
			m.reload();
		}
	}

	@Test
	public void musicAndAds() throws Exception {
		for (String s : new String[] {"menu", "game", "carton"})
			assertEquals(0x4D546864, new DataInputStream(GameDataTest.class.getResourceAsStream("/" + s + ".mid")).readInt());
		// All three ad images are 40 px tall.
		for (int i = 1; i <= 3; i++) assertEquals(40, Image.createImage(GameDataTest.class.getResourceAsStream("/ad" + i + ".png")).getHeight());
	}
}
