import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Scene {
	public int gameState;
	public int prevState;
	public MapLoader mapLoader;
	public MapRenderer mapRenderer;
	public short dx;
	public Font font;
	public static short defaultStep = 10;
	public static final short[] gridSpriteIds = { 76, 77, 78, 1309, 1310, 1311, 1312, 1313, 1314, 1315 };
	public static final short[] labelSpriteIds = { 3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089 };
	public static final short[] typeIconIds = { 2815, 2816, 2817, 2818, 2819, 2820, 2821, 2822, 2823, 2824, 2825,
			2826 };
	public static final short[] arrowSpriteIds = { 1354, 1355, 1356, 1357 };
	public static final short[] idTable;
	public Enumeration slotKeys;
	public Enumeration otherKeys;
	public Hashtable hash2;
	public Character selectedCharacter;
	public Hashtable hash1;
	public Vector activeKeys = new Vector<>();
	public Character targetCharacter;
	public AnimPlayer targetPlayer;
	public Vector activeEffects = new Vector<>();
	public RecordInfo pendingRecord;
	public Vector deathAnims = new Vector<>();
	public AnimPlayer deathAnim;
	public Vector hitAnims = new Vector<>();
	public AnimPlayer hitAnim;
	public int targetIndex = -1;
	public boolean locked = false;
	public static boolean globalFlag;
	public static int globalCounter;
	public byte phase;
	public SoundPlayer soundPlayer;
	public boolean isMenuMode = true;
	public String bgmName = "";
	public int gold;
	public AnimPlayer overlayAnim;
	public AnimPlayer avatarSprite;
	public int bonusValue;
	public int totalDamage;
	public String statusText = "null";
	public Vector floatingTexts = new Vector<>();
	public boolean soundOn = true;
	public int mapHeight;
	public String[] labels;
	public int menuIndex2;
	public short[] menuIds;
	public short cursorPos;
	public static final short[] elementOrder;
	public int gridOffsetX = 20;
	public AnimPlayer[] actorViews;
	public int actorCount2;
	public AnimPlayer actorView;
	public short[] actorSprites;
	public static final short[] baseItems;
	public int selectedItem;
	public byte[] itemCounts;
	public short logoId = 2661;
	public int modeIndex;
	public short[] modeOptions;
	public static short[] bannerSpriteIds;
	public static short[] iconSpriteIds;
	public static short[] frameSpriteIds;
	public int battleTick;

	private void paintSummonScreen(Graphics g) {
		paintScene(g);
		if (mapHeight == 3) {
			g.setColor(255, 255, 255);
			drawPanel(g, 3, 4, (ScreenSize.width - 120) / 2, ScreenSize.height / 8, 1, 0);
			actorView.draw(g, 0);
			Resource.drawResource(g,
					typeIconIds[((Character) hash2.get(new Byte(avatarSprite.speed))).typeId],
					ScreenSize.width / 2 - 13, ScreenSize.height / 4 + 35, 0);
			drawPanel(g, 4, 9, (ScreenSize.width - 270) / 2, ScreenSize.height / 2 + 10, 1, 0);
			int index = 0;
			selectedCharacter = (Character) hash2.get(new Byte(avatarSprite.speed));
			// The last menu slot is the recall entry and is drawn after this loop, so only
			// menuIds.length - 1 effect slots are iterated.
			for (int slot = 0; slot < menuIds.length - 1; slot++) {
				// The selected slot is drawn 7 pixels higher than the others; bar and marker
				// offsets shift by the same amount.
				if (menuIndex2 == slot) {
					// the selected slot is drawn raised
					Resource.drawResource(g, selectedCharacter.effects[slot].posY,
							Resource.getSprite(gridSpriteIds[0]).getWidth() / 2 + gridOffsetX
									+ slot * Resource.getSprite(85).getWidth() + 4 - 5 + 22,
							2 * ScreenSize.height / 3 - 25, 0);
					if (selectedCharacter.effects[slot].duration > 0L && selectedCharacter.effects[slot].timer > 0L) {
						// Remaining bar height scales with time left: duration 10000 ms, 2500 ms
						// elapsed, sprite height 40 gives 40 * 7500 / 10000 = 30.
						int barHeight = (int) (Resource.getSprite(85).getHeight()
								* (selectedCharacter.effects[slot].duration
										- (System.currentTimeMillis() - selectedCharacter.effects[slot].timer))
								/ selectedCharacter.effects[slot].duration);
						drawBar(g, Resource.getSprite(85).getWidth(), barHeight,
								Resource.getSprite(gridSpriteIds[0]).getWidth() / 2 + gridOffsetX
										+ slot * Resource.getSprite(85).getWidth() + 4 - 5 + 22,
								Resource.getSprite(85).getHeight() - barHeight + 2 * ScreenSize.height / 3 - 25, 1);
					}
					if (((Character) hash2.get(new Byte(avatarSprite.speed))).usedFlags[slot]) {
						// actorCount2 indexes actorViews in order of used slots and is reset to 0
						// after the loop, so actorViews needs one view per used slot.
						actorViews[actorCount2].x = Resource.getSprite(gridSpriteIds[0]).getWidth() / 2 + gridOffsetX
								+ slot * Resource.getSprite(85).getWidth() + Resource.getSprite(85).getWidth() / 2 + 4
								- 5 + 22;
						actorViews[actorCount2].y = 2 * ScreenSize.height / 3 - 28 + Resource.getSprite(85).getHeight();
						actorViews[actorCount2].draw(g, 0);
						actorCount2++;
					}
				} else {
					Resource.drawResource(g, selectedCharacter.effects[slot].posY,
							Resource.getSprite(gridSpriteIds[0]).getWidth() / 2 + gridOffsetX
									+ slot * Resource.getSprite(85).getWidth() + 4 - 5 + 22,
							2 * ScreenSize.height / 3 - 18, 0);
					if (selectedCharacter.effects[slot].duration > 0L && selectedCharacter.effects[slot].timer > 0L) {
						int barHeight = (int) (Resource.getSprite(85).getHeight()
								* (selectedCharacter.effects[slot].duration
										- (System.currentTimeMillis() - selectedCharacter.effects[slot].timer))
								/ selectedCharacter.effects[slot].duration);
						drawBar(g, Resource.getSprite(85).getWidth(), barHeight,
								Resource.getSprite(gridSpriteIds[0]).getWidth() / 2 + gridOffsetX
										+ slot * Resource.getSprite(85).getWidth() + 4 - 5 + 22,
								Resource.getSprite(85).getHeight() - barHeight + 2 * ScreenSize.height / 3 - 18, 1);
					}
					if (((Character) hash2.get(new Byte(avatarSprite.speed))).usedFlags[slot]) {
						actorViews[actorCount2].x = Resource.getSprite(gridSpriteIds[0]).getWidth() / 2 + gridOffsetX
								+ slot * Resource.getSprite(85).getWidth() + Resource.getSprite(85).getWidth() / 2 + 4
								- 5 + 22;
						actorViews[actorCount2].y = 2 * ScreenSize.height / 3 - 23 + Resource.getSprite(85).getHeight();
						actorViews[actorCount2].draw(g, 0);
						actorCount2++;
					}
				}
			}

			actorCount2 = 0;
			// menuIndex2 equal to the last index selects the recall entry, drawn raised like a
			// selected slot.
			if (menuIndex2 == menuIds.length - 1) {
				Resource.drawResource(g, 2724,
						Resource.getSprite(gridSpriteIds[0]).getWidth() / 2 + gridOffsetX
								+ (menuIds.length - 1) * Resource.getSprite(85).getWidth() + 4 - 5 + 22,
						2 * ScreenSize.height / 3 - 25, 0);
			} else {
				Resource.drawResource(g, 2724,
						Resource.getSprite(gridSpriteIds[0]).getWidth() / 2 + gridOffsetX
								+ (menuIds.length - 1) * Resource.getSprite(85).getWidth() + 4 - 5 + 22,
						2 * ScreenSize.height / 3 - 18, 0);
			}

			if (menuIndex2 >= 0 && menuIndex2 < menuIds.length - 1) {
				g.setColor(16776026);
				drawText(g, ((Unit) mapLoader.unitDefs.entries.get(new Short(menuIds[menuIndex2]))).text, 66,
						2 * ScreenSize.height / 3 - 18 + Resource.getSprite(85).getHeight(), ScreenSize.width - 40,
						2 * font.getHeight() + 4, 0, 0);
				Resource.drawResource(g, 3042, ScreenSize.width / 2 + 16,
						2 * ScreenSize.height / 3 - 18 + Resource.getSprite(85).getHeight() + 3, 0);
				drawText(g, ((Unit) mapLoader.unitDefs.entries.get(new Short(menuIds[menuIndex2]))).kind + "",
						ScreenSize.width / 2 + Resource.getSprite(3042).getWidth() + 10 + 16,
						2 * ScreenSize.height / 3 - 18 + Resource.getSprite(85).getHeight(), ScreenSize.width - 40,
						2 * font.getHeight() + 4, 0, 0);
				g.setColor(16777215);
				drawText(g, ((Unit) mapLoader.unitDefs.entries.get(new Short(menuIds[menuIndex2]))).caption, 31,
						2 * ScreenSize.height / 3 - 18 + Resource.getSprite(85).getHeight() + font.getHeight(),
						ScreenSize.width - 65, 2 * font.getHeight() + 4, 0, 0);
			} else {
				g.setColor(16776026);
				drawText(g, "\u53ec\u56de", 66, 2 * ScreenSize.height / 3 - 18 + Resource.getSprite(85).getHeight(),
						ScreenSize.width - 40, 3 * font.getHeight(), 0, 0);
				Resource.drawResource(g, 3042, ScreenSize.width / 2 + 16,
						2 * ScreenSize.height / 3 - 18 + Resource.getSprite(85).getHeight() + 3, 0);
				drawText(g, "0", ScreenSize.width / 2 + Resource.getSprite(3042).getWidth() + 10 + 16,
						2 * ScreenSize.height / 3 - 18 + Resource.getSprite(85).getHeight(), ScreenSize.width - 40,
						3 * font.getHeight(), 0, 0);
				g.setColor(16777215);
				drawText(g, "\u53ec\u56de\u91d1\u9497", 31,
						2 * ScreenSize.height / 3 - 18 + Resource.getSprite(85).getHeight() + font.getHeight(),
						ScreenSize.width - 65, 2 * font.getHeight(), 0, 0);
			}
			Resource.drawResource(g, arrowSpriteIds[0], ScreenSize.width / 6 + 6, 30, 0);
			Resource.drawResource(g, arrowSpriteIds[1], ScreenSize.width / 6 + 6, 100, 0);
			Resource.drawResource(g, arrowSpriteIds[2], Resource.getSprite(gridSpriteIds[0]).getWidth()
					- Resource.getSprite(arrowSpriteIds[2]).getWidth() + 16,
					ScreenSize.height - 2 * Resource.getSprite(gridSpriteIds[0]).getHeight() - 15, 0);
			Resource.drawResource(g, arrowSpriteIds[3],
					ScreenSize.width - Resource.getSprite(gridSpriteIds[0]).getWidth() - 16,
					ScreenSize.height - 2 * Resource.getSprite(gridSpriteIds[0]).getHeight() - 15, 0);
		}

		if (mapHeight == 2) {
			drawPanel(g, 5, 6, (ScreenSize.width - 150) / 2 - 15, 15, 1, 0);
			// The element grid is 12 cells in 4 columns and 3 rows; cell 5 is column 1, row 1.
			for (int cell = 0; cell < 12; cell++) {
				int col = cell % 4;
				int row = cell / 4;
				if (cursorPos == cell) {
					Resource.drawResource(g, 1319,
							(ScreenSize.width - 150) / 2 + 8 + col * (Resource.getSprite(85).getWidth() + 4) - 2,
							ScreenSize.height / 7 + row * (Resource.getSprite(85).getHeight() + 4) - 2, 0);
				}

				// Locked elements show one of two placeholder sprites depending on whether the
				// element id is at least 9.
				if (isAllowed(elementOrder[cell])) {
					Resource.drawResource(g, ((Character) mapLoader.characterDefs.entries.get(new Short(Short
							.parseShort(elementOrder[cell] + "")))).rank,
							(ScreenSize.width - 150) / 2 + 8 + col * (Resource.getSprite(85).getWidth() + 4),
							ScreenSize.height / 7 + row * (Resource.getSprite(85).getHeight() + 4), 0);
				} else if (elementOrder[cell] >= 9) {
					Resource.drawResource(g, 2855,
							(ScreenSize.width - 150) / 2 + 8 + col * (Resource.getSprite(85).getWidth() + 4),
							ScreenSize.height / 7 + row * (Resource.getSprite(85).getHeight() + 4), 0);
				} else {
					Resource.drawResource(g, 2854,
							(ScreenSize.width - 150) / 2 + 8 + col * (Resource.getSprite(85).getWidth() + 4),
							ScreenSize.height / 7 + row * (Resource.getSprite(85).getHeight() + 4), 0);
				}
			}

			drawPanel(g, 3, 9, (ScreenSize.width - 270) / 2, 4 * ScreenSize.height / 5 - 25, 1, 0);
			g.setColor(255, 255, 255);
			// Details are drawn only for an allowed element under the cursor; otherwise the panel
			// stays empty.
			if (isAllowed(new Integer(elementOrder[cursorPos]).intValue())) {
				selectedCharacter = (Character) mapLoader.characterDefs.entries.get(
						new Short(Short.parseShort(elementOrder[cursorPos] + "")));
				selectedCharacter.getPlayers()[0].x = 75;
				selectedCharacter.getPlayers()[0].y = ScreenSize.height - 20;
				selectedCharacter.getPlayers()[0].draw(g, 0);
				// The name uses a larger font and the shared font is restored afterwards so later
				// text is unaffected.
				g.setFont(Font.getFont(64, 0, 0));
				g.setColor(12648254);
				g.drawString(selectedCharacter.name,
						ScreenSize.width / 2 - Font.getFont(64, 0, 0).stringWidth(selectedCharacter.name) + 10,
						175, 0);
				g.setFont(font);
				Resource.drawResource(g, 3042, 205, 177, 0);
				g.drawString(selectedCharacter.skillId + "",
						200 + Resource.getSprite(3042).getWidth() + 17,
						177, 0);
				Resource.drawResource(g, 3040, 130, 200, 0);
				Resource.drawResource(g, 3043, 200, 200, 0);
				Resource.drawResource(g, 3044, 130 + 2, 225, 0);
				Resource.drawResource(g, 3041, 200, 225, 0);
				g.setColor(16744192);
				g.drawString(Character.valueTable[selectedCharacter.maxCooldown] + "\u683c",
						130 + Resource.getSprite(3040).getWidth() + 10, 205,
						0);
				g.drawString(selectedCharacter.hp + "", 130
						+ Resource.getSprite(3044).getWidth() + 15, 225, 0);
				g.drawString(selectedCharacter.exp + "", 200
						+ Resource.getSprite(3043).getWidth() + 13, 205, 0);
				g.drawString(selectedCharacter.star + "", 200
						+ Resource.getSprite(3041).getWidth() + 18, 225, 0);
			}
		}

		if (mapHeight == 4) {
			drawPanel(g, 2, 4, (ScreenSize.width - 120) / 2, ScreenSize.height / 2, 2, 0);
			Resource.drawResource(g, 3054, (ScreenSize.width - Resource.getSprite(3054).getWidth()) / 2,
					ScreenSize.height / 2 + 10, 0);
			Resource.drawResource(g, 55, (ScreenSize.width - Resource.getSprite(55).getWidth()) / 2,
					ScreenSize.height / 2 + 30, 0);
		}

		if (mapHeight == 5) {
			drawPanel(g, 2, 6, (ScreenSize.width - 180) / 2, ScreenSize.height / 2, 2, 0);
			Resource.drawResource(g, 3073, (ScreenSize.width - Resource.getSprite(3073).getWidth()) / 2,
					ScreenSize.height / 2 + 10, 0);
			Resource.drawResource(g, 55, (ScreenSize.width - Resource.getSprite(55).getWidth()) / 2,
					ScreenSize.height / 2 + 30, 0);
		}

	}

	private void releaseSummonResources() {
		ResourceCache.reloadImage(3073);
		ResourceCache.reloadImage(3054);
		ResourceCache.reloadImage(34);
		labels = null;
		selectedCharacter = null;
	}

	private void initItemMenu() {
		selectedItem = 0;
		// Counts for item ids 37, 38 and 39 are cached here, indexed 0 to 2 by selectedItem.
		itemCounts = new byte[3];

		for (int i = 0; i < 3; ++i) {
			itemCounts[i] = (byte) getItemCount(37 + i);
		}

		// base items first, then any unlocked characters
		if (this.getUnlockedCharacters() != null) {
			// The list is baseItems followed by unlocked characters, e.g. 4 base items and 2
			// unlocked gives 6 entries with characters at indices 4 and 5.
			actorSprites = new short[this.getUnlockedCharacters().length + baseItems.length];

			for (int ix = 0; ix < actorSprites.length; ++ix) {
				if (ix < baseItems.length) {
					actorSprites[ix] = baseItems[ix];
				} else {
					actorSprites[ix] = this.getUnlockedCharacters()[ix - baseItems.length];
				}
			}
		} else {
			// With nothing unlocked the static array itself is shared, so it must not be written
			// through actorSprites.
			actorSprites = baseItems;
		}
	}

	private void updateOverlay() {
		overlayAnim.updateAll();
	}

	private void handleItemMenuInput() {
		if (!GameCanvas.wasPressed(65536) && !GameCanvas.wasPressed(131072)) {
			if (GameCanvas.wasPressed(262144)) {
				gameState = 10;
				releaseItemMenu();
			}
		} else {
			// Indices at or past baseItems.length are unlocked characters; buying one costs 1500
			// gold and marks its slot used.
			if (selectedItem >= baseItems.length && this.getUnlockedCharacters() != null) {
				if (gold >= 1500) {
					this.markSlotUsed(actorSprites[selectedItem]);
					gold -= 1500;
					gameState = 10;
				} else {
					// Not enough gold switches to mode 4 and state 11 instead of spending.
					setMode2(4);
					gameState = 11;
				}
			} else if (selectedItem < baseItems.length - 2) {
				if (gold >= 300) {
					gold -= 300;
					pendingRecord = (RecordInfo) mapLoader.recordDefs.entries
							.get(new Short(actorSprites[selectedItem]));
					// Effect entry layout: {groupId, flagsB in milliseconds (flagsB * 1000),
					// flagsA, 0, offsetX, start time, offsetY}.
					activeEffects.addElement(new long[] { pendingRecord.groupId, pendingRecord.flagsB * 1000,
							pendingRecord.flagsA, 0L, pendingRecord.offsetX, System.currentTimeMillis(),
							pendingRecord.offsetY });
					pendingRecord = null;
					gameState = 10;
				} else {
					setMode2(4);
					gameState = 11;
				}
			} else if (selectedItem == 1) {
				// Both outcomes set gameState to 10, so the result of applyItem() only matters for
				// its side effects.
				if (applyItem() >= 1) {
					gameState = 10;
				} else {
					gameState = 10;
				}
			} else if (selectedItem == 2) {
				if (gold >= 600) {
					gold -= 600;

					// strikes every character in hash1; each one is knocked out
					for (slotKeys = hash1.keys(); slotKeys.hasMoreElements();) {
						Integer key = (Integer) slotKeys.nextElement();
						targetCharacter = (Character) hash1.get(key);
						targetPlayer = targetCharacter.getPlayers()[0];

						// Each floating text is {actor speed, damage shown, 15}, recorded before
						// hp is overwritten so the full hp is shown as damage.
						floatingTexts.addElement(new int[] { targetCharacter.getPlayers()[0].speed,
								targetCharacter.hp, 15 });
						totalDamage += targetCharacter.hp;
						// hp is forced to -1 rather than reduced, so the hp <= 0 branch below is
						// always taken for every character in hash1.
						targetCharacter.hp = -1;
						hitAnim = new AnimPlayer(Resource.getAnimation(1492), 0, 0);
						hitAnim.x = targetPlayer.x;
						hitAnim.y = targetPlayer.y;
						hitAnim.play(0, 0);
						hitAnims.addElement(hitAnim);
						if (targetCharacter.hp <= 0) {
							deathAnim = new AnimPlayer(Resource.getAnimation(617), 0, 0);
							deathAnim.x = targetPlayer.x;
							deathAnim.y = targetPlayer.y;
							deathAnim.play(0, 0);
							deathAnims.addElement(deathAnim);
							// Only characters with a non-negative slotIndex have an owned
							// counterpart; for them comboCount rises by one and is clamped to the
							// maxCombo of their type definition.
							if (targetCharacter.slotIndex >= 0) {
								((Character) mapLoader.ownedCharacters
										.get(new Integer(targetCharacter.slotIndex))).comboCount++;
								if (((Character) mapLoader.ownedCharacters
										.get(new Integer(targetCharacter.slotIndex))).comboCount > ((Character) mapLoader.characterDefs.entries
												.get(new Short(targetCharacter.typeId))).maxCombo) {
									((Character) mapLoader.ownedCharacters
											.get(new Integer(targetCharacter.slotIndex))).comboCount = ((Character) mapLoader.characterDefs.entries
													.get(new Short(targetCharacter.typeId))).maxCombo;
								}
							}

							// The reward adds the character's posX to gold, so posX serves as a
							// bounty value here.
							gold += targetCharacter.posX;
							hash1.remove(key);
							activeKeys.removeElement(key);
							targetCharacter = null;
						}
					}

					gameState = 10;
				} else {
					setMode2(4);
					gameState = 11;
				}
			}

			releaseItemMenu();
		}

		// These two reads discard any pending press of keys 2 and 1 so they do not linger after
		// resetKeys-less frames.
		GameCanvas.wasPressed(2);
		GameCanvas.wasPressed(1);
		// Left wraps from the first entry to the last; right below wraps from the last back to 0.
		if (GameCanvas.wasPressed(4)) {
			if (selectedItem > 0) {
				--selectedItem;
			} else {
				selectedItem = actorSprites.length - 1;
			}
		}

		if (GameCanvas.wasPressed(8)) {
			if (selectedItem < actorSprites.length - 1) {
				++selectedItem;
			} else {
				selectedItem = 0;
			}
		}

		// Key state is cleared once per frame after all checks, so each press is handled at most
		// once.
		GameCanvas.resetKeys();
	}

	private void paintItemMenu(Graphics g) {
		paintScene(g);
		g.setColor(255, 255, 255);
		Resource.drawResource(g, 1316, 0, ScreenSize.height * 4 / 7 - 10 - Resource.getSprite(1316).getHeight(), 0);
		drawPanel(g, 5, 11, -5, ScreenSize.height * 4 / 7 - 10, 1, 0);

		for (int i = 0; i < actorSprites.length; ++i) {
			// Entries are laid out six per row; e.g. index 7 sits at column 1, row 1.
			int col = i % 6;
			int row = i / 6;
			if (selectedItem == i) {
				Resource.drawResource(g, 1319, 18 + col * (Resource.getSprite(85).getWidth() + 5) - 3,
						ScreenSize.height * 4 / 7 - 10 + 10 + row * (Resource.getSprite(85).getHeight() + 25) - 3, 0);
			}

			// Indices past the base items are character ids, looked up in characterDefs; earlier
			// ones are record ids in recordDefs.
			if (i >= baseItems.length) {
				Resource.drawResource(g,
						((Character) mapLoader.characterDefs.entries.get(new Short(actorSprites[i]))).rank,
						18 + col * (Resource.getSprite(85).getWidth() + 5),
						ScreenSize.height * 4 / 7 - 10 + 10 + row * (Resource.getSprite(85).getHeight() + 25), 0);
			} else {
				Resource.drawResource(g,
						((RecordInfo) mapLoader.recordDefs.entries.get(new Short(actorSprites[i]))).width,
						18 + col * (Resource.getSprite(85).getWidth() + 5),
						ScreenSize.height * 4 / 7 - 10 + 10 + row * (Resource.getSprite(85).getHeight() + 25), 0);
				if (i == 1) {
					Resource.drawResource(g, 3076,
							18 + col * (Resource.getSprite(85).getWidth() + 5) + Resource.getSprite(85).getWidth()
									- Resource.getSprite(3077).getWidth(),
							ScreenSize.height * 4 / 7 - 10 + 10 + row * (Resource.getSprite(85).getHeight() + 25)
									+ Resource.getSprite(85).getHeight() - 10,
							0);
				}
			}
		}

		if (selectedItem >= baseItems.length) {
			g.setColor(16776026);
			drawText(g, ((Character) mapLoader.characterDefs.entries.get(new Short(actorSprites[selectedItem]))).name,
					ScreenSize.width / 2 - font.stringWidth(((Character) mapLoader.characterDefs.entries
							.get(new Short(actorSprites[selectedItem]))).name),
					178,
					font.stringWidth(((Character) mapLoader.characterDefs.entries
							.get(new Short(actorSprites[selectedItem]))).name),
					2 * font.getHeight() + 4, 0, 0);
			Resource.drawResource(g, 3042, ScreenSize.width / 2 + Resource.getSprite(3042).getWidth(), 178, 0);
			g.drawString(" 1500 ", ScreenSize.width / 2 + 2 * Resource.getSprite(3042).getWidth(), 178, 0);
			g.setColor(16777215);
			drawText(g,
					((Character) mapLoader.characterDefs.entries.get(new Short(actorSprites[selectedItem]))).description,
					10, 193, ScreenSize.width - 20, 2 * font.getHeight() + 4, 0, 0);
		} else {
			g.setColor(16776026);
			drawText(g, ((RecordInfo) mapLoader.recordDefs.entries.get(new Short(actorSprites[selectedItem]))).nameKey,
					ScreenSize.width / 2 - font.stringWidth(((RecordInfo) mapLoader.recordDefs.entries
							.get(new Short(actorSprites[selectedItem]))).nameKey),
					178,
					font.stringWidth(((RecordInfo) mapLoader.recordDefs.entries
							.get(new Short(actorSprites[selectedItem]))).nameKey),
					2 * font.getHeight() + 4, 0, 0);
			drawText(g, ((RecordInfo) mapLoader.recordDefs.entries.get(new Short(actorSprites[selectedItem]))).nameKey,
					ScreenSize.width / 2 - font.stringWidth(((RecordInfo) mapLoader.recordDefs.entries
							.get(new Short(actorSprites[selectedItem]))).nameKey),
					178,
					font.stringWidth(((RecordInfo) mapLoader.recordDefs.entries
							.get(new Short(actorSprites[selectedItem]))).nameKey),
					2 * font.getHeight() + 4, 0, 0);
			Resource.drawResource(g, 3042, ScreenSize.width / 2 + Resource.getSprite(3042).getWidth(), 178, 0);
			g.setColor(16777215);
			drawText(g, ((RecordInfo) mapLoader.recordDefs.entries.get(new Short(actorSprites[selectedItem]))).label,
					10, 193, ScreenSize.width - 20, 2 * font.getHeight() + 4, 0, 0);
		}

		// itemCounts has only 3 entries; the short-circuit reads it only when selectedItem is 0 or
		// 2.
		if ((selectedItem != 0 && selectedItem != 2)
				|| itemCounts[selectedItem] <= 0) {
			Resource.drawResource(g, 52, 5, ScreenSize.height - Resource.getSprite(52).getHeight(), 0);
		} else {
			Resource.drawResource(g, 3101, 5, ScreenSize.height - Resource.getSprite(3101).getHeight(), 0);
		}

		Resource.drawResource(g, 51, ScreenSize.width - Resource.getSprite(51).getWidth() - 5,
				ScreenSize.height - Resource.getSprite(51).getHeight(), 0);
	}

	private void releaseItemMenu() {
		ResourceCache.reloadImage(46);
	}

	private void setMode3(int mode) {
		battleTick = mode;
		modeIndex = 0;
		if (mode == 0) {
			modeOptions = iconSpriteIds;
			prevState = 1;
			// The second title option is preselected when the counter is positive and not 65.
			if (readCounter() > 0 && readCounter() != 65) {
				modeIndex = 1;
			}
		} else {
			modeOptions = frameSpriteIds;
		}

	}

	private void handleTitleInput() {
		if (!GameCanvas.wasPressed(4) && !GameCanvas.wasPressed(1)) {
			if (GameCanvas.wasPressed(8) || GameCanvas.wasPressed(2)) {
				// Down or right moves forward and wraps from the last option to 0; up or left
				// below wraps from 0 to the last.
				if (modeIndex < modeOptions.length - 1) {
					++modeIndex;
				} else if (modeIndex == modeOptions.length - 1) {
					modeIndex = 0;
				}
			}
		} else if (modeIndex > 0) {
			--modeIndex;
		} else if (modeIndex == 0) {
			modeIndex = modeOptions.length - 1;
		}

		if (!GameCanvas.wasPressed(65536) && !GameCanvas.wasPressed(131072)) {
			// The back key leaves the menu only in mode 1; state 10 is then also stored as
			// prevState.
			if (GameCanvas.wasPressed(262144)
					&& battleTick == 1) {
				gameState = 10;
				prevState = gameState;
				bgmName = "game";
				if (isMenuMode) {
					// Music starts only when isMenuMode is set, though bgmName is always updated.
					playBgm(bgmName, 255, -1);
				}
			}
		} else {
			this.handleAction(modeOptions[modeIndex]);
		}

		GameCanvas.resetKeys();
	}

	private void paintTitle(Graphics g) {
		g.setColor(255, 255, 255);
		if (battleTick == 0) {
			Resource.drawResource(g, logoId, (ScreenSize.width - Resource.getSprite(logoId).getWidth()) / 2,
					(ScreenSize.height - Resource.getSprite(logoId).getHeight()) / 2, 0);
			Resource.drawResource(g, 2994, (ScreenSize.width - Resource.getSprite(2994).getWidth()) / 2,
					ScreenSize.height - 2 * (Resource.getSprite(bannerSpriteIds[0]).getHeight() / 8) - 5, 0);
			drawIcon(g, bannerSpriteIds[0], iconSpriteIds[modeIndex],
					(ScreenSize.width - Resource.getSprite(bannerSpriteIds[0]).getWidth()) / 2,
					ScreenSize.height - 2 * (Resource.getSprite(bannerSpriteIds[0]).getHeight() / 8));
			Resource.drawResource(g, arrowSpriteIds[2], (ScreenSize.width - Resource.getSprite(2994).getWidth()) / 2
					- Resource.getSprite(arrowSpriteIds[2]).getWidth() * 2,
					ScreenSize.height - 2 * (Resource.getSprite(bannerSpriteIds[0]).getHeight() / 8) + 5, 0);
			Resource.drawResource(g, arrowSpriteIds[3], (ScreenSize.width + Resource.getSprite(2994).getWidth()) / 2
					+ Resource.getSprite(arrowSpriteIds[2]).getWidth(),
					ScreenSize.height - 2 * (Resource.getSprite(bannerSpriteIds[1]).getHeight() / 8) + 5, 0);
		} else if (battleTick == 1) {
			paintScene(g);
			drawPanel(g, 6, 5, ScreenSize.width / 4, ScreenSize.height / 6, 1, 0);
			for (int i = 0; i < frameSpriteIds.length; i++) {
				// The highlighted option uses the second banner sprite and the others the first.
				if (i == modeIndex) {
					drawIcon(g, bannerSpriteIds[1], frameSpriteIds[modeIndex], ScreenSize.width / 4 + 30,
							ScreenSize.height / 6 + 20 + i * 30);
				} else {
					drawIcon(g, bannerSpriteIds[0], frameSpriteIds[i], ScreenSize.width / 4 + 30,
							ScreenSize.height / 6 + 20 + i * 30);
				}
			}

			Resource.drawResource(g, 54,
					5, ScreenSize.height - Resource.getSprite(54).getHeight() + 2, 0);
			Resource.drawResource(g, 51,
					ScreenSize.width - Resource.getSprite(51).getWidth() - 5,
					ScreenSize.height - Resource.getSprite(51).getHeight() + 2, 0);
		}

	}

	private void releaseTitle() {
		ResourceCache.reloadImage(2994);
		// The logo is removed outright while the other title images are only reloaded.
		ResourceCache.removeResource(logoId);
		ResourceCache.reloadImage(bannerSpriteIds[0]);
		ResourceCache.reloadImage(bannerSpriteIds[1]);
	}

}
