import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation group from an AnimationSet and moves the player using velocity and
 * acceleration in hundredths of a pixel.
 */
public final class AnimPlayer {
	public AnimationSet animation;
	public boolean visible;
	public boolean running;
	public boolean playing;
	public byte mode;
	/** The grid cell that GameScreen keeps the unit on: row * columns + column. */
	public byte cell;
	private byte frameOverride;
	public int x;
	public int y;
	public int velocityX;
	public int velocityY;
	public int accelX;
	public int accelY;
	private int subX;
	private int subY;
	public int frameIndex;
	public int animIndex;
	private int repeatCount;
	private int repeatLimit;
	private int frameRate;
	public long lastFrameTime;
	/** Energy that one starting-energy step (record 38) gives at the start of a level. */
	public static final int budgetStep = 500;

	/**
	 * A frame override of -1 means none, which matches the default set by the other
	 * constructor.
	 */
	public AnimPlayer(AnimationSet animation, int x, int y, int frameOverride) {
		this(animation, x, y);
		this.frameOverride = (byte) frameOverride;
	}

	public AnimPlayer(AnimationSet animation, int x, int y) {
		this.visible = true;
		this.running = true;
		this.frameRate = 16;
		this.frameOverride = -1;
		this.lastFrameTime = 0L;
		this.playing = false;
		this.x = x;
		this.y = y;
		this.subX = 100 * this.x;
		this.subY = 100 * this.y;
		this.animation = animation;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		this.subX = 100 * this.x;
		this.subY = 100 * this.y;
	}

	/**
	 * Ignores out-of-range indices and stops playback.
	 */
	public final void setFrame(int anim, int frame) {
		if (anim >= 0 && anim < this.animation.groups.size() && frame >= 0 && frame < ((Vector) this.animation.groups.elementAt(anim)).size()) {
			this.animIndex = anim;
			this.frameIndex = frame;
			this.playing = false;
		}
	}

	// A positive repeat count plays the animation that many extra times; a negative one loops forever
	public final boolean play(int anim, int repeats) {
		if (repeats > 0) {
			this.repeatCount = 0;
			this.repeatLimit = repeats;
		} else {
			this.repeatCount = repeats;
			this.repeatLimit = 0;
		}
		// Restarts from frame 0 only when switching animations or resuming after a stop, so
		// calling play again on the running animation does not reset it.
		if (this.animIndex != anim || !this.playing) {
			this.frameIndex = 0;
			this.setFrame(anim, this.frameIndex);
		}
		this.playing = true;
		return true;
	}

	public final void updateAll() {
		if (this.running) {
			// Positions are tracked in hundredths of a pixel
			this.subX = this.subX % 100 + this.x * 100;
			this.subY = this.subY % 100 + this.y * 100;
			this.velocityX += this.accelX;
			this.velocityY += this.accelY;
			this.subX += this.velocityX;
			this.subY += this.velocityY;
			this.x = this.subX / 100;
			this.y = this.subY / 100;
		}
		if (this.playing) {
			Vector frames;
			if (this.animIndex >= this.animation.groups.size()) {
				this.animIndex = 0;
			}
			frames = (Vector) this.animation.groups.elementAt(this.animIndex);
			// The frame delay is the animation's frameTime scaled by frameRate/16. With the default
			// rate of 16 it equals frameTime milliseconds.
			if (System.currentTimeMillis() - this.lastFrameTime > this.animation.frameTime * this.frameRate / 16) {
				++this.frameIndex;
				this.lastFrameTime = System.currentTimeMillis();
			}
			if (this.frameIndex >= frames.size()) {
				this.frameIndex = 0;
				if (this.repeatCount < 0) {
					return;
				}
				if (this.repeatCount < this.repeatLimit) {
					++this.repeatCount;
					return;
				}
				this.playing = false;
				return;
			}
		}
	}
	public final void draw(Graphics g, int mirror) {
		if (this.running && this.visible) {
			this.animation.drawFrame(g, this.x, this.y, this.frameOverride, this.animIndex, this.frameIndex, mirror);
		}
	}
}
