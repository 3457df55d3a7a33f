import java.util.Vector;

/**
 * A skill record from the /skill table, also used for a shot or effect in play, with an animation
 * player that is created lazily.
 */
public final class Unit {
	public short id;
	public short cost;
	public String text;
	public int value;
	public String label;
	public byte flag;
	public byte[] segmentTypes;
	public byte state;
	public byte[] segmentBytes;
	public long timer;
	public long duration;
	public boolean done;
	public short resRef;
	/** 0: a shot that travels along the lane; 1: an area effect played in place (phase 17). */
	public byte castType;
	public short posX;
	public short iconId;
	public int index;
	public String caption;
	public short rank;
	public short count;
	public int level;
	public short[] segmentShorts;
	public Vector items;
	public AnimPlayer player;
	public int subIndex;
	public short target;
	public long[] segmentLongs;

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
		other.cost = this.cost;
		other.value = this.value;
		other.label = this.label;
		other.flag = this.flag;
		other.duration = this.duration;
		other.segmentTypes = this.segmentTypes;
		other.segmentBytes = this.segmentBytes;
		other.segmentShorts = this.segmentShorts;
		other.resRef = this.resRef;
		other.castType = this.castType;
		other.posX = this.posX;
		other.iconId = this.iconId;
		other.caption = this.caption;
		other.timer = this.timer;
		other.done = this.done;
		other.index = this.index;
		other.target = this.target;
		other.segmentLongs = this.segmentLongs;
		return other;
	}
}
