import java.io.*;
import java.util.zip.*;

/**
 * Writes the game's binary data under the folder it is given: java tools/DataGen.java src/main/resources
 * Formats are the readers' (DataTableLoader, SkillLoader, AttackTable, ToolTable, MapLoader, Resource).
 * Art is one flat colour per image. Where the /data ids come from (GameScreen.java unless named):
 * - images: the literal ids of drawResource/getSprite/getResource calls; the id arrays bannerIds,
 *   iconIds, costIcons (31x32 frame tiles), helpIds (also each heroine's icon), bonusIds, codes (digit
 *   strips), fontSpriteIds, spriteIds, cursorSpriteIds, bannerSpriteIds (87x17 rows), menuLabels,
 *   gate/door ids, frameIds, labelImgs, hudIds, unusedFrameIds; startSpriteId, logoId, select/cancelSpriteId;
 * - animations: getAnimation literals, hudSpriteIds, hudAltSpriteIds, itemIds and the twelve effects of
 *   loadSkillEffect(Unit); each has 6 groups of 9 frames (effect 2335 plays group 5, the intro waits for frame 8);
 * - layers 42 and 43 (intro) and 100, the battle map of every level;
 * - ids of our own: tilesets 37, 163, 168 (the ids the code frees with the maps), frame sprites 101
 *   (heroines), 104 (enemies), 105 (the rest), skill icon 102, tool icon 103, animations 110-121
 *   (heroines 0-11) and 130-134 (enemies 20, 21, 22, boss 30, scout 96).
 * Ids only freed (reloadImage/removeResource: 34, 46, 65, 1320, 2652, 2751, 3048, 3058, 3091, 3094) are never
 * loaded and get no file. Levels 0, 5..17, 63 follow each other (a record's mapId names the next; levelId is its own id)
 * in chapters (offsetX 1-5) of three stages: stage 1 has loadMode 0, so its win writes the checkpoint that the
 * later stages' defeat menu restarts from and the chapter goes on in place; stages 2 and 3 have loadMode 1.
 * 4 and 82 are the bonus run.
 */
public class DataGen {
	static File dir;
	static ByteArrayOutputStream buf;
	static DataOutputStream o;

	static void begin() {
		buf = new ByteArrayOutputStream();
		o = new DataOutputStream(buf);
	}

	static void end(String name) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		try (FileOutputStream w = new FileOutputStream(f)) {
			buf.writeTo(w);
		}
	}

	static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("ISO-8859-1"));
		// The CRC covers the type and the data but not the length, as PNG requires.
		crc.update(data);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	/** A whole PNG file of one colour: 8-bit indexed, one palette entry. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream(), z = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeLong(0x89504E470D0A1A0AL);
		// Width and height as 4-byte big-endian ints, bit depth 8, colour type 3 (palette).
		chunk(d, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0});
		chunk(d, "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
		try (DeflaterOutputStream zo = new DeflaterOutputStream(z, new Deflater(9))) {
			// Each row is one filter byte and w pixel bytes, all 0, so every pixel is palette
			// entry 0: a 24x24 image gives 25 x 24 = 600 bytes.
			zo.write(new byte[(w + 1) * h]);
		}
		chunk(d, "IDAT", z.toByteArray());
		chunk(d, "IEND", new byte[0]);
		return b.toByteArray();
	}

	/** Record type 1: the PNG without its signature and end chunk, no regions. */
	static void imgs(int w, int h, int... ids) throws IOException {
		for (int id : ids) {
			// Sprites 101, 104 and 105 get fixed colours; every other id gets a colour derived
			// from the id, with each channel between 0x30 and 0xCF after the mask.
			byte[] p = png(w, h, id == 105 ? 0xE0C040 : id == 104 ? 0xC03030 : id == 101 ? 0x30C060 : 0x303030 + (id * 0x9E3779B1 >>> 8 & 0x9F9F9F));
			begin();
			o.writeShort(id);
			o.writeByte(1);
			o.writeShort(w);
			o.writeShort(h);
			o.writeShort(0);
			// Drops the 8-byte signature and the 12-byte IEND chunk, so the length is p.length -
			// 20.
			o.writeInt(p.length - 20);
			o.write(p, 8, p.length - 20);
			end("data/" + id + ".dat");
		}
	}

	/** Record type 3: 6 groups of 9 frames, 100 ms each; every frame shows the 24x24 sprite centred. */
	static void anims(int sprite, int... ids) throws IOException {
		for (int id : ids) {
			begin();
			o.writeShort(id);
			o.writeByte(3);
			o.writeShort(100);
			o.writeByte(6);
			for (int g = 0; g < 6; g++) {
				o.writeByte(9);
				// Width 24 and height 24 as two shorts, then the offsets 12 and 12 that centre the
				// sprite.
				o.writeInt(24 << 16 | 24);
				o.writeInt(12 << 16 | 12);
				for (int f = 0; f < 9; f++) {
					o.writeShort(0);
					o.writeByte(1);
					o.writeShort(sprite); // transform 0
					o.writeShort(63 << 9); // no frame slot, x 0
					o.writeShort(0xFE00); // region -1 (whole image), y 0
				}
			}
			end("data/" + id + ".dat");
		}
	}

	/** Record type 4: 12 columns of 32x32 cells; a tile layer and the colour grid (1 = blocked). */
	static void layer(int id, int rows, int tileset, boolean battle) throws IOException {
		begin();
		o.writeShort(id);
		o.writeByte(4);
		o.writeShort(12 * 32);
		o.writeShort(rows * 32);
		o.writeByte(2);
		o.writeByte(1);
		o.writeShort(tileset);
		o.writeByte(0);
		// The tile grid as rows then columns, followed by the tile size.
		o.writeInt(rows << 16 | 12);
		o.writeInt(32 << 16 | 32);
		o.writeByte(0);
		o.write(new byte[rows * 12]);
		// The colour grid gives the cell size first and the grid size after, the other way round
		// from the tile layer.
		o.writeByte(3);
		o.writeInt(32 << 16 | 32);
		o.writeInt(rows << 16 | 12);
		for (int r = 0; r < rows; r++) {
			// Each row is the byte count of its runs, then a single run of 12 cells with one
			// value.
			o.writeByte(2);
			o.writeByte(12);
			// A battle map blocks rows 0-1 and 7-9, which leaves open rows 2-6, the widest set of
			// portal rows that level() writes.
			o.writeByte(battle && (r < 2 || r > 6) ? 1 : 0);
		}
		end("data/" + id + ".dat");
	}

	static final String GIRL = "\u91d1\u9497", FOE = "\u654c\u5175";

	/** One /humen record. exp is the damage added to attacks; range, walk and def index Character's tables. */
	static void chr(int type, String name, int res, int icon, int exp, int star, int hp, int attack, int def,
			int range, int bounty, int walk, int budget, int stage, int cost, int[] skills, int... moves) throws IOException {
		o.writeShort(type);
		o.writeUTF(name);
		o.writeShort(res);
		o.writeShort(icon);
		o.writeShort(1);
		o.writeShort(exp);
		o.writeByte(star);
		o.writeShort(hp);
		o.writeShort(cost); // skillId: shown as the price
		o.writeByte(attack);
		o.writeShort(def);
		o.writeShort(0);
		o.writeByte(skills.length);
		for (int s : skills) o.writeShort(s);
		o.writeShort(0);
		o.writeShort(range);
		o.writeByte(moves.length);
		for (int m : moves) o.writeShort(m);
		o.writeShort(bounty);
		o.writeShort(walk);
		o.writeShort(budget);
		o.writeShort(stage);
		o.writeByte(0); // subStage: group of the shot animation
		o.writeUTF("");
		o.writeByte(cost);
		o.writeByte(1);
		o.writeShort(icon); // rank: the icon of the summon grid and shop
		o.writeByte(1);
		o.writeUTF(name);
		o.writeByte(0);
	}

	/** One /skill record: cost from the budget, value the base damage, castType 1 an area effect. */
	static void skill(int id, int cost, int value, int cooldown, int res, int area, int flag) throws IOException {
		o.writeShort(id);
		o.writeUTF("\u6280\u80fd" + id);
		o.writeShort(cost);
		o.writeByte(value);
		o.writeUTF("");
		o.writeByte(cooldown);
		o.writeShort(res);
		o.writeByte(area);
		o.writeShort(0);
		o.writeShort(102); // iconId
		o.writeUTF(id == 0 ? "\u53ec\u56de" : "\u6280\u80fd" + id);
		o.writeByte(flag);
		o.writeShort(-1);
		o.writeByte(0);
	}

	/** One level record. ch is offsetX (chapter); pairs are enemy type and count. */
	static void level(int id, int ch, int offY, int next, int load, int stage, int girls, int... pairs) throws IOException {
		int n = pairs.length / 2;
		o.writeShort(id);
		o.writeByte(ch);
		o.writeByte(offY);
		o.writeShort(next);
		o.writeByte(1);
		o.writeByte(load);
		o.writeByte(0);
		o.writeShort(0);
		o.writeShort(100);
		o.writeByte(stage);
		o.writeByte(girls);
		// For 3 girls the list is 2, 0, 1.
		o.writeShort(girls - 1); // the newest heroine first
		for (int k = 0; k < girls - 1; k++) o.writeShort(k);
		o.writeByte(3);
		o.writeShort(n); // section 0: waves
		for (int k = 0; k < n; k++) {
			o.writeShort(pairs[2 * k]);
			o.writeByte(pairs[2 * k + 1]);
		}
		// The section id goes in the high byte and the count in the low byte.
		o.writeShort(1 << 8 | n); // section 1: first after 1 s, then every 3-5 s, 2 at once
		for (int k = 0; k < n; k++) {
			o.writeShort(pairs[2 * k]);
			o.writeInt(1 << 16 | 3 << 8 | 5);
			o.writeByte(2);
		}
		// section 5: portals, link 0 = a heroine may stand here: the rows that GameScreen sends enemies
		// down for this offsetX (0: rows 4-5, 1: rows 3-5, else rows 2-6)
		int top = ch == 0 ? 4 : ch == 1 ? 3 : 2, rows = ch == 0 ? 2 : ch == 1 ? 3 : 5;
		// rows * 10 must fit in the low byte; the most it reaches here is 5 * 10 = 50.
		o.writeShort(5 << 8 | rows * 10);
		for (int r = top; r < top + rows; r++)
			for (int c = 0; c < 10; c++) {
				// The column goes in the high byte and the grid row less one in the low byte.
				o.writeShort(c << 8 | (r - 1));
				o.writeInt(0);
			}
		o.writeShort(0);
	}

	public static void main(String[] a) throws Exception {
		dir = new File(a[0]);
		imgs(40, 20, 12, 51, 52, 53, 54, 55, 2991, 3026, 3095, 3096, 3101); // soft-key labels
		imgs(31, 32, 76, 77, 78, 1309, 1310, 1311, 1312, 1313, 1314, 1315, 3080, 3081, 3082, 3083, 3084, 3085, 3086, 3087, 3088, 3089);
		imgs(30, 30, 85, 102, 103, 2724, 2854, 2855, 2815, 2816, 2817, 2818, 2819, 2820, 2821, 2822, 2823, 2824, 2825, 2826);
		imgs(34, 34, 1319);
		imgs(100, 10, 10);
		imgs(160, 15, 11);
		imgs(88, 10, 6);
		imgs(88, 12, 1859);
		imgs(70, 10, 3049);
		imgs(16, 16, 48, 66, 67, 1354, 1355, 1356, 1357, 2827, 2838, 3042);
		imgs(40, 16, 68, 70, 71, 2834, 2835, 2836, 2837, 3040, 3041, 3043, 3044);
		imgs(120, 30, 64, 1317, 1318, 2776, 2831, 2906, 3037, 3050, 3051, 3052, 3053, 3070);
		imgs(120, 20, 2987, 2988, 2990, 3097);
		imgs(160, 20, 3092, 3093);
		imgs(80, 20, 1316, 3104, 3107, 3108, 3112, 3114, 3116);
		imgs(100, 20, 3054, 3073);
		imgs(160, 60, 2989, 3102);
		imgs(160, 80, 80, 1321);
		imgs(120, 40, 2839, 2994);
		imgs(160, 100, 2661);
		imgs(87, 187, 2047, 2662);
		imgs(240, 320, 3099);
		imgs(32, 32, 37, 163, 168, 1322, 1662);
		imgs(4, 4, 2349, 2759, 2760, 2761, 2762, 2763, 2852, 2853);
		imgs(24, 24, 101, 104, 105);
		imgs(30, 16, 72);
		imgs(60, 20, 47);
		imgs(110, 12, 3105);
		imgs(100, 5, 5);
		imgs(24, 2, 2908);
		imgs(10, 10, 2813);
		imgs(25, 25, 22);
		imgs(16, 10, 3076, 3077);
		anims(101, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121);
		anims(104, 130, 131, 132, 133, 134);
		int[] effects = {2335, 2357, 2385, 2393, 2323, 2415, 1858, 1988, 2037, 2305, 2372, 2431};
		anims(105, effects);
		anims(105, 44, 61, 84, 95, 488, 571, 617, 876, 1027, 1330, 1426, 1428, 1429, 1492, 1493, 1672, 1747, 1772, 1882,
				2607, 2608, 2609, 2632, 2633, 2634, 2635, 2636, 2651, 2673, 2764, 2774, 3063, 3064);
		layer(100, 10, 37, true);
		layer(42, 12, 168, false);
		layer(43, 12, 163, false);

		begin(); // heroines 0-11 (9-11 are bought in battle), enemies 20-22, boss 30, pre-wave scout 96
		ByteArrayOutputStream idx = new ByteArrayOutputStream();
		DataOutputStream x = new DataOutputStream(idx);
		// 17 records: 12 heroines and 5 foes; each index entry is the id and the record's offset
		// in humen.
		x.writeShort(17);
		int[] ranges = {0, 1, 2, 4, 5, 6};
		for (int i = 0; i < 12; i++) {
			x.writeShort(i);
			x.writeInt(o.size());
			// For i = 4: animation 114, icon 2819, exp 9, hp 140, attack 2, def 0, range 5, cost
			// 96, skills 5 and 0.
			chr(i, GIRL + (i + 1), 110 + i, 2815 + i, 5 + i, 1, 100 + 10 * i, 1 + i % 3, i % 4, ranges[i % 6], 0, 0, 0, 0,
					80 + 4 * i, new int[] {i + 1, 0}, i % 8);
		}
		int[][] foes = {{20, 60, 8, 0, 1, 15, 0}, {21, 40, 5, 0, 2, 10, 2}, {22, 120, 12, 3, 1, 25, 1}, {30, 400, 20, 2, 1, 100, 1},
				{96, 30, 5, 0, 0, 10, 0}}; // type, hp, damage, armour, delay, bounty, walk
		for (int k = 0; k < 5; k++) {
			int[] f = foes[k];
			x.writeShort(f[0]);
			x.writeInt(o.size());
			// A foe's def argument is its delay column; only the boss gets range 5, a budget,
			// stage 1 and skill 24.
			chr(f[0], f[0] == 30 ? "BOSS" : FOE, 130 + k, -1, f[2], f[3], f[1], 1, f[4], f[0] == 30 ? 5 : 3, f[5], f[6],
					f[0] == 30 ? 100 : 0, f[0] == 30 ? 1 : 2, 0, f[0] == 30 ? new int[] {24} : new int[0]);
		}
		end("humen");
		buf = idx;
		end("humen.idx");

		begin(); // 0 recall (the last skill of every heroine), 1-12 the heroines' effects, 24 the boss's, 27 the shot
		o.writeShort(15);
		skill(0, 0, 0, 0, 2636, 0, 0);
		for (int i = 0; i < 12; i++) skill(i + 1, 150, 20, 10, effects[i], 1, 0);
		skill(24, 20, 0, 5, 2635, 0, 3);
		skill(27, 0, 10, 0, 2634, 0, 0);
		end("skill");

		begin(); // attack effects 0-7: chance %, amount, seconds
		o.writeShort(8);
		for (int i = 0; i < 8; i++) {
			o.writeShort(i);
			o.writeInt(1 << 24 | 1 << 8 | 20); // one part of type 0 with one entry
			o.writeShort(i == 0 || i == 5 || i == 6 ? 180 : 2);
			o.writeByte(3);
		}
		end("attack");

		begin(); // the shop's base items 2 (heals allies by 50 %), 7 and 8
		o.writeShort(3);
		for (int id : new int[] {2, 7, 8}) {
			o.writeShort(id);
			o.writeUTF("\u9053\u5177" + id);
			o.writeShort(0);
			o.writeShort(103); // iconId
			o.writeUTF("\u9053\u5177" + id);
			o.writeInt(id == 2 ? 50 : 0); // effectType 0, durationSeconds 0, amount
			o.writeInt(0); // offsetX, selector, skipped, no sections
		}
		end("tool");

		begin();
		idx = new ByteArrayOutputStream();
		x = new DataOutputStream(idx);
		x.writeShort(17);
		for (int i = 0; i < 17; i++) {
			// Indexes 0-16 map to level ids 0, 5-17, 63, then the bonus levels 4 and 82.
			int id = i == 0 ? 0 : i == 14 ? 63 : i == 15 ? 4 : i == 16 ? 82 : i + 4;
			x.writeShort(id);
			x.writeInt(o.size());
			// Both bonus levels go on to 82, which therefore repeats.
			if (i > 14) level(id, 6, 1, 82, 0, 1, 9, 20, 3, 21, 3, 22, 3);
			else if (i == 14) level(id, 5, 0, id, 1, 3, 9, 21, 3, 22, 3, 30, 1);
			else level(id, i / 3 + 1, i == 0 ? 1 : 0, i == 13 ? 63 : i + 5, i % 3 == 0 ? 0 : 1, i % 3 + 1, Math.min(i + 3, 9),
					i < 3 ? new int[] {20, 2 + i} : new int[] {20 + i % 3, 2 + i / 5, 20 + (i + 1) % 3, 2 + i / 5});
		}
		end("mapInfo.sc");
		buf = idx;
		end("mapInfo.sc.idx");

		// Format 0, one track, 96 ticks a quarter note; the note lasts 0x83 0x00 = 384 ticks,
		// which is 4 quarters, or 2 s at the default 120 beats a minute.
		byte[] mid = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 13, 0, (byte) 0x90, 60, 32,
				(byte) 0x83, 0, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0}; // one 2 s note
		for (String s : new String[] {"menu", "game", "carton"}) {
			begin();
			o.write(mid);
			end(s + ".mid");
		}
		for (int i = 1; i <= 3; i++) {
			begin();
			o.write(png(60, 40, 0x4070A0 * i & 0xFFFFFF));
			end("ad" + i + ".png");
		}
	}
}
