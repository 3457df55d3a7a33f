/**
 * Holds one unit type's stats and runtime timing state, with static tables that turn the
 * stepIndex, rangeIndex and delayIndex fields into pixels, cells and milliseconds. stage selects
 * the role. With stage 0, copyState fills a caller-given object from this template and gives it
 * fresh skill flags. With any other stage it acts as a spawner: it builds a new Character and uses
 * up one of remaining and comboCount. getPlayers lazily builds the animation players from resId.
 */
public final class Character {
	/** Pixels an enemy walks per step, by stepIndex. */
	public static short[] stepTable;
	/** Attack range in cells, by rangeIndex. */
	public static int[] rangeTable;
	/** Milliseconds between attacks, by delayIndex. */
	public static long[] delayTable;
	public short typeId;
	public String name;
	public short resId;
	public short iconId;
	public short level;
	public int exp;
	public byte star;
	public int hp;
	public short skillId;
	public int attack;
	public short delayIndex;
	public short speed;
	public byte skillCount;
	public short cooldown;
	public short rangeIndex;
	public short reward;
	public short stepIndex;
	public byte attackCount;
	public short[] attackIds;
	public short budget;
	public short stage;
	public short subStage;
	public String title;
	public short rank;
	public String description;
	public int cost;
	public short[] skillIds;
	public boolean[] usedFlags;
	public boolean[] readyFlags;
	public short remaining;
	public long startTime;
	public long lastTime;
	public long endTime;
	public long pauseTime;
	public short comboCount;
	public int slotIndex;
	public short maxCombo;
	public short walkOffset;
	public long lastStepTime;
	public long stepInterval;
	public long elapsed;
	public boolean active;
	public long totalTime;
	public short price;
	public short tier;
	public long expireTime;
	public Unit[] effects;
	public AnimPlayer[] players;

	public Character() {
		// A startTime and slotIndex of -1 act as unset markers until the game assigns them.
		this.startTime = -1L;
		this.slotIndex = -1;
		this.effects = null;
		this.elapsed = 0L;
		this.totalTime = 0L;
		this.lastStepTime = 0L;
		this.stepInterval = 90L;
		this.active = true;
	}

	public final AnimPlayer[] getPlayers() {
		if (this.players == null) {
			this.players = new AnimPlayer[2];
			// Stage-0 units get one player whose frame override is typeId % 4; for example, typeId
			// 6 gives override 2. Other stages get a second player for resource 1429 and no
			// override.
			if (this.stage == 0) {
				this.players[0] = new AnimPlayer(Resource.getAnimation(this.resId), 0, 0, this.typeId % 4);
			} else {
				this.players[0] = new AnimPlayer(Resource.getAnimation(this.resId), 0, 0, -1);
				this.players[1] = new AnimPlayer(Resource.getAnimation(1429), 0, 0, -1);
			}
		}
		return this.players;
	}

	/**
	 * Returns other for stage 0, a new Character for other stages, or null when the spawner has
	 * run out.
	 */
	public final Character copyState(Character other) {
		if (this.stage == 0) {
			other.typeId = this.typeId;
			other.name = this.name;
			other.resId = this.resId;
			other.iconId = this.iconId;
			other.level = this.level;
			other.exp = this.exp;
			other.star = this.star;
			other.hp = this.hp;
			other.skillId = this.skillId;
			other.attack = this.attack;
			other.delayIndex = this.delayIndex;
			other.speed = this.speed;
			other.skillCount = this.skillCount;
			// Array fields are copied by reference, so skillIds and attackIds stay shared with
			// this template.
			other.skillIds = this.skillIds;
			other.cooldown = this.cooldown;
			other.rangeIndex = this.rangeIndex;
			other.attackCount = this.attackCount;
			other.attackIds = this.attackIds;
			other.reward = this.reward;
			other.stepIndex = this.stepIndex;
			other.budget = this.budget;
			other.stage = this.stage;
			other.subStage = this.subStage;
			other.title = this.title;
			other.rank = this.rank;
			other.description = this.description;
			other.cost = this.cost;
			// The copy gets its own used and ready flag arrays, one per skill id, all false, so
			// each copy tracks its skills separately.
			other.usedFlags = new boolean[this.skillIds.length];
			other.readyFlags = new boolean[this.skillIds.length];
			int i = 0;
			while (i < this.skillIds.length) {
				other.usedFlags[i] = false;
				other.readyFlags[i] = false;
				++i;
			}
			return other;
		}
		// Spawning needs both counters above zero; if either is zero or less, no copy is made.
		if (this.remaining <= 0 || this.comboCount <= 0) {
			return null;
		}
		other = new Character();
		// Both counters drop before they are copied, so the new unit carries the values left after
		// its own spawn; for example, remaining 3 gives a copy holding 2.
		--this.remaining;
		--this.comboCount;
		other.typeId = this.typeId;
		other.name = this.name;
		other.resId = this.resId;
		other.iconId = this.iconId;
		other.level = this.level;
		other.exp = this.exp;
		other.star = this.star;
		other.hp = this.hp;
		other.skillId = this.skillId;
		other.attack = this.attack;
		other.delayIndex = this.delayIndex;
		other.speed = this.speed;
		other.skillCount = this.skillCount;
		other.skillIds = this.skillIds;
		other.cooldown = this.cooldown;
		other.rangeIndex = this.rangeIndex;
		other.attackCount = this.attackCount;
		other.attackIds = this.attackIds;
		other.reward = this.reward;
		other.stepIndex = this.stepIndex;
		other.budget = this.budget;
		other.stage = this.stage;
		other.subStage = this.subStage;
		other.title = this.title;
		other.rank = this.rank;
		other.description = this.description;
		other.cost = this.cost;
		other.remaining = this.remaining;
		other.lastTime = this.lastTime;
		other.endTime = this.endTime;
		other.pauseTime = this.pauseTime;
		other.comboCount = this.comboCount;
		other.slotIndex = this.slotIndex;
		other.active = this.active;
		other.lastStepTime = this.lastStepTime;
		other.stepInterval = this.stepInterval;
		other.maxCombo = this.maxCombo;
		return other;
	}
	static {
		short[] baseTable = new short[9];
		baseTable[0] = 60;
		baseTable[1] = 30;
		baseTable[2] = 30;
		baseTable[3] = 30;
		baseTable[4] = 30;
		baseTable[5] = 30;
		baseTable[6] = 30;
		baseTable[7] = 30;
		baseTable[8] = 30;
		stepTable = new short[4];
		// For example, stepIndex 2 moves an enemy 5 pixels per step.
		stepTable[0] = 2;
		stepTable[1] = 1;
		stepTable[2] = 5;
		stepTable[3] = 4;
		rangeTable = new int[7];
		// For example, rangeIndex 2 gives an attack range of 10 cells.
		rangeTable[0] = 6;
		rangeTable[1] = 4;
		rangeTable[2] = 10;
		rangeTable[3] = 1;
		rangeTable[4] = 3;
		rangeTable[5] = 2;
		rangeTable[6] = 5;
		delayTable = new long[4];
		// Larger indexes attack faster: index 0 waits 2000 ms between attacks and index 3 waits
		// 500 ms.
		delayTable[0] = 2000L;
		delayTable[1] = 1000L;
		delayTable[2] = 750L;
		delayTable[3] = 500L;
	}
}
