/*
 * Shows a page of three promoted entries, each with an image and a title. The page is laid out as
 * a header plus three equal rows. In interactive mode the key handler moves a wrapping selection,
 * and the selected row gets a border that changes colour and inset every 150 ms. Confirming opens
 * the selected entry's URL through the platform and then ends the MIDlet. In non-interactive mode
 * any pressed key ends the MIDlet. Key state is read from GameCanvas statics rather than from the
 * keyCode argument.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AdScreen {
	private Font font;
	private MIDlet midlet;
	private int index;
	private String[] titles;
	private String[] urls;
	private Image[] images;
	private boolean interactive;
	/**
	 * drawAnimatedBorder cycles through these colours, and its current index also sets how far the
	 * border is inset.
	 */
	private final int[] frameColors = new int[] { 4815867, 7247613, 9810942 };
	private long lastFrameTime;
	private int frameIndex;

	public AdScreen(MIDlet midlet, Font font, boolean interactive) {
		this.midlet = midlet;
		this.font = font;
		this.interactive = interactive;

		this.loadResources();
	}

	private void loadResources() {
		this.titles = new String[] { "\u5eb7\u7199\u4f20", "\u70ed\u8840\u4e09\u56fd", "\u8d85\u7ea7\u5976\u7238" };
		this.images = new Image[this.titles.length];

		for (int i = 0; i < this.images.length; ++i) {
			try {
				// Loads /ad1.png to /ad3.png; a failed load is printed and leaves that slot null.
				this.images[i] = Image.createImage("/ad" + (i + 1) + ".png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Kept index-aligned with titles and images, so index picks the same entry in all three
		// arrays.
		this.urls = new String[] { "http://games.example/wappostsMgr!game.action?g=001",
				"http://games.example/wappostsMgr!game.action?g=802", "http://games.example/wappostsMgr!game.action?g=804" };
	}

	public final boolean handleKey(int keyCode) {
		if (this.interactive) {
			if (GameCanvas.wasPressed(1) || GameCanvas.wasPressed(4)) {
				// Wraps around, so moving back from entry 0 selects entry 2.
				this.index = this.index - 1 < 0 ? this.titles.length - 1 : this.index - 1;
			} else if (GameCanvas.wasPressed(2) || GameCanvas.wasPressed(8)) {
				this.index = this.index + 1 > this.titles.length - 1 ? 0 : this.index + 1;
			} else if (GameCanvas.wasPressed(131072) || GameCanvas.wasPressed(65536)) {
				try {
					this.midlet.platformRequest(this.urls[this.index]);
					// The MIDlet is ended only after platformRequest returns; if it throws
					// ConnectionNotFoundException, this line is skipped and the screen stays up.
					this.midlet.notifyDestroyed();
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else if (GameCanvas.pressedKeys != 0) {
			this.midlet.notifyDestroyed();
			// The only path that returns false, which tells the caller the page is finished.
			return false;
		}

		return true;
	}

	/**
	 * Draws the text four times, shifted one pixel up, right, left and down, in the outline
	 * colour, then once on top in the main colour.
	 */
	public final void drawOutlinedText(Graphics g, String text, int color, int outlineColor, int x, int y, int anchor) {
		g.setColor(outlineColor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public final void paintPage(Graphics g, int width, int height) {
		g.setFont(this.font);
		g.setColor(7140413);
		g.fillRect(0, 0, width, height);
		// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the header is centred on the top edge.
		this.drawOutlinedText(g, "\u6e38\u620f\u63a8\u8350", 16040509, 0, width / 2, 0, 17);
		g.setColor(1422282);
		g.drawLine(0, this.font.getHeight() + 1, width, this.font.getHeight() + 1);
		g.setColor(7728639);
		g.drawLine(0, this.font.getHeight() + 2, width, this.font.getHeight() + 2);
		int itemY = this.font.getHeight() + 3;
		// The rows share the height left below the header and its two divider lines; for example,
		// height 208 and font height 14 give (208 - 14 - 3) / 3 = 63 pixels per row.
		int itemHeight = (height - this.font.getHeight() - 3) / 3;

		for (int i = 0; i < this.titles.length; ++i) {
			this.drawItem(g, i, 0, itemY, width, itemHeight);
			if (this.interactive && this.index == i) {
				this.drawAnimatedBorder(g, 0, itemY, width, itemHeight);
			}

			itemY += itemHeight;
		}

		if (this.interactive) {
			// Anchors 36 (BOTTOM | LEFT) and 40 (BOTTOM | RIGHT) put the two labels in the bottom
			// corners.
			this.drawOutlinedText(g, "\u8be6\u60c5", 16040509, 0, 0, height, 36);
			this.drawOutlinedText(g, "\u8fd4\u56de", 16040509, 0, width, height, 40);
		}

	}

	public final void drawItem(Graphics g, int index, int x, int y, int width, int height) {
		int background;
		if (index % 2 == 0) {
			background = 15658734;
		} else {
			// Even rows get the grey background and odd rows get white (0xFFFFFF).
			background = 255 << 16 | 255 << 8 | 255 << 0;
		}

		g.setColor(background);
		g.fillRect(x, y, width, height);
		g.setColor(0);
		int imageY;
		// Centres the image and title block in the row, clamped to the row top when the block is
		// taller; for example, row height 63, image height 40 and font height 14 give y + (63 -
		// 54) / 2 = y + 4.
		if ((imageY = y + (height - (this.images[index].getHeight() + this.font.getHeight())) / 2) < y) {
			imageY = y;
		}

		g.drawImage(this.images[index], x + width / 2, imageY, 17);
		// The title is only drawn when both the image and a line of text fit
		if (height >= this.images[index].getHeight() + this.font.getHeight()) {
			imageY += this.images[index].getHeight();
			g.drawString(this.titles[index], x + width / 2, imageY, 17);
		}

	}

	private void drawAnimatedBorder(Graphics g, int x, int y, int width, int height) {
		long elapsed;
		// Steps the frame only after more than 150 ms since the last step, so the animation speed
		// does not depend on how often paintPage runs.
		if ((elapsed = System.currentTimeMillis() - this.lastFrameTime) > 150L) {
			this.frameIndex = this.frameIndex + 1 > this.frameColors.length - 1 ? 0 : this.frameIndex + 1;
			this.lastFrameTime = System.currentTimeMillis();
		}

		g.setColor(this.frameColors[this.frameIndex]);
		// The inset grows with frameIndex (0 to 2 pixels). The second rectangle sits one pixel
		// inside the first, so the border is two pixels thick.
		g.drawRect(x + this.frameIndex, y + this.frameIndex, width - this.frameIndex * 2 - 1,
				height - this.frameIndex * 2 - 1);
		g.drawRect(x + this.frameIndex + 1, y + this.frameIndex + 1, width - this.frameIndex * 2 - 3,
				height - this.frameIndex * 2 - 3);
	}
}
