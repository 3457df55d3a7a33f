import java.util.Vector;

/**
 * Generic game entity with an animation player that is created lazily.
 */
public final class Unit {
	public short id;
	public short kind;
	public String text;
	public int value;
	public String label;
	public byte flag;
	public byte[] dataA;
	public byte state;
	public byte[] dataB;
	public long timer;
	public long duration;
	public boolean done;
	public short resRef;
	public byte byteValue;
	public short posX;
	public short posY;
	public int index;
	public String caption;
	public short rank;
	public short count;
	public int level;
	public short[] shortsA;
	public Vector items;
	public AnimPlayer player;
	public int subIndex;
	public short target;
	public long[] longsA;

	public Unit() {
		this.count = 0;
		this.done = false;
		this.player = null;
		this.subIndex = 0;
		this.index = 0;
		this.items = new Vector();
		this.target = -1;
	}

	public final AnimPlayer getPlayer() {
		if (this.player == null) {
			this.player = new AnimPlayer(Resource.getAnimation(this.resRef), 0, 0, -1);
		}
		return this.player;
	}

	/**
	 * Fills other and returns it. Arrays are shared by reference. The items list, the player,
	 * level, rank, count, state and subIndex are not copied.
	 */
	public final Unit copyTo(Unit other) {
		other.id = this.id;
		other.text = this.text;
		other.kind = this.kind;
		other.value = this.value;
		other.label = this.label;
		other.flag = this.flag;
		other.duration = this.duration;
		other.dataA = this.dataA;
		other.dataB = this.dataB;
		other.shortsA = this.shortsA;
		other.resRef = this.resRef;
		other.byteValue = this.byteValue;
		other.posX = this.posX;
		other.posY = this.posY;
		other.caption = this.caption;
		other.timer = this.timer;
		other.done = this.done;
		other.index = this.index;
		other.target = this.target;
		other.longsA = this.longsA;
		return other;
	}
}
