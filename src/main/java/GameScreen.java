import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Central screen of the game: one integer state selects which update/render pair runs each frame,
 * and nextPhase records where overlays such as the confirm dialog and sound prompt return to.
 */
public final class GameScreen extends Scene {
   public int phase;
   public int nextPhase;
   public MapLoader dialog2;
   public MapRenderer background;
   public short viewX;
   public short viewY;
   public GameCanvas input;
   public Font font;
   public static short frameDelay = 10;
   public static short defaultState = 10;
   public AnimPlayer[] sprites;
   public static final short[] bannerIds = {2987, 2988, 2990};
   public static final short[] iconIds = {76, 77, 78, 1309, 1310, 1311, 1312, 1313, 1314, 1315};
   public static final short[] costIcons = {3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089};
   public static final short[] helpIds = {2815, 2816, 2817, 2818, 2819, 2820, 2821, 2822, 2823, 2824, 2825, 2826};
   public static final short[] bonusIds = {1354, 1355, 1356, 1357};
   public static final short[] codes;
   public Enumeration keyEnum;
   public Enumeration bodyKeys;
   public Enumeration entryEnum;
   public Enumeration elementEnum;
   public Hashtable activeSlots;
   public int count;
   public Character currentUnit2;
   public AnimPlayer currentSprite2;
   public Hashtable pendingUnits;
   public Vector unitOrder = new Vector<>();
   public int pendingCount;
   public Character currentUnit;
   public AnimPlayer currentSprite;
   public Hashtable buildings;
   public int buildingCount;
   public Unit battleState;
   public AnimPlayer buildingSprite;
   public ResourceHeader effectView;
   public Vector activeEffects = new Vector<>();
   public RecordInfo currentSkill;
   public Vector deathMarks = new Vector<>();
   public AnimPlayer deathSprite;
   public Vector damageTexts = new Vector<>();
   public AnimPlayer bossSlot;
   public Hashtable attachments = new Hashtable<>();
   public AnimPlayer attachSprite;
   public SafeRandom random;
   public SafeRandom randomB;
   public int lastIndex = -1;
   public boolean confirmPending = false;
   public static boolean bonusActive;
   public static int bonusLevel;
   public byte flagByte;
   public SoundPlayer dialogState;
   public boolean isMenuMode = true;
   public String bgmName = "";
   public static short[] fontSpriteIds;
   public byte mode;
   public String footerText = "\u793a\u4f8b\u5de5\u4f5c\u5ba4 \n\u5ba2\u670d\u7535\u8bdd\uff1a000-0000000 \n\u5ba2\u670d\u90ae\u7bb1\uff1aservice@studio.example \n";
   public AdScreen dialog;
   public short startSpriteId = 2831;
   public String[] hints = {"\u5c06\u5149\u6807\u79fb\u52a8\u5230\u95ea\u70c1\u533a\u57df",
         "\u6309\u4e0b\u786e\u8ba4\u952e\u53ef\u53ec\u5524\u91d1\u9497"};
   public int focusIndex = -1;
   public boolean[] flagPair = {true, true};
   public Image backgroundImage;
   public int flashTicks;
   public SmsSender smsSender;
   public int smsState;
   public String errorText;
   public String thanksText = "\u611f\u8c22\u4f7f\u7528\u793a\u4f8b\u5de5\u4f5c\u5ba4\u670d\u52a1\u4e1a\u52a1\uff0c\u60a8\u7684\u64cd\u4f5c\u5df2\u6210\u529f\u30021\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u8baf\u8d39\uff0c\u5ba2\u670d4000000000\u3002";
   public String[] skillNames = {"\u5267\u60c5\u6536\u8d39", "\u5929\u4f7f\u773c\u6cea",
         "\u53cc\u500d\u521d\u59cb\u80fd\u91cf", "\u6e1d\u706d\u4e4b\u6307", "\u79e6\u53ef\u537f",
         "\u6797\u9edb\u7389", "\u859b\u5b9d\u9497"};
   public int itemIndex;
   public int coinValue;
   public boolean paused = false;
   public static short[] spriteIds;
   public boolean scrollingBack;
   public boolean scrollingForward;
   public int turnCounter;
   public static final short[] cursorSpriteIds;
   public int budget;
   public AnimPlayer ballSprite;
   public AnimPlayer avatarSprite;
   public int level;
   public int[] levelTable = {7, 51, 64, 76, 88, 95, 98, 99, 102, 112, 105, 102, 103, 145, 219, 0, 14};
   public int hpLeft;
   public int combo;
   public int expGain;
   public int comboCount = 0;
   public String lastSceneName = "null";
   public int rank = 0;
   public Vector damageLog = new Vector<>();
   public Vector historyQueue = new Vector<>();
   public AnimPlayer lastView;
   public boolean soundOn = true;
   public int keyRepeat = 0;
   public boolean busy = false;
   public long startTime = 0L;
   public long elapsedTime;
   public boolean allCleared = false;
   public boolean[] flags = {false, false};
   public byte difficulty = 1;
   public short levelId;
   public AnimPlayer[] actors;
   public boolean[] activeFlags;
   public boolean flash = false;
   public boolean finished;
   public int[][] screenSizes = {{80, 60}, {80, 120}, {80, 180}, {160, 60}, {160, 120}, {160, 180}, {240, 60}, {240, 120},
         {240, 180}};
   public int[] offsets = {2, -2, 0};
   public int shakeIndex;
   public short[] frameIds = {2349, 2852, 2853};
   public int[][] gridMap;
   public int mapRow;
   public int mapCol;
   public int actorCount;
   public int menuMode;
   public String[] fields;
   public int skillIndex;
   public short[] equip;
   public short cursorPos;
   public static final short[] summonIds;
   public int gapX = 20;
   public short[] tempEntries;
   public short[] entries;
   public AnimPlayer[] decors;
   public int countSlots;
   public boolean loaded = false;
   public AnimPlayer previewSprite;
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
   public String helpText = "1.\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e2,4,6,8 \u63a7\u5236\u5149\u6807\u79fb\u52a8\n2.\u4e2d\u5fc3\u952e\u6216\u6570\u5b57\u952e 5 \u4e3a\u786e\u8ba4\u952e\n3.\u5de6\u8f6f\u952e\u53ef\u6253\u5f00\u5546\u57ce\uff0c\u53f3\u8f6f\u952e\u83dc\u5355 / \u8fd4\u56de\n4.\u91d1\u9497\u53ec\u5524\u9700\u8981\u6d88\u8017\u80fd\u91cf\u503c\uff0c\u80fd\u91cf\u503c\u4e0d\u591f\u5c06\u65e0\u6cd5\u53ec\u5524\n5.\u5149\u6807\u53d8\u6210\u7ea2\u65f6\uff0c\u4ee3\u8868\u6b64\u5904\u4e0d\u53ef\u64cd\u4f5c\n6.\u91d1\u9497\u6280\u80fd\u4f1a\u6d88\u8017\u80fd\u91cf\n7.\u80fd\u91cf\u53ea\u53ef\u901a\u8fc7\u654c\u4eba\u6b7b\u4ea1\u83b7\u5f97\n8.'*'\u952e\u7528\u6765\u5207\u6362\u8840\u6761\u663e\u793a\n";
   public static short selectSpriteId;
   public static short cancelSpriteId;
   public String text;
   public static final short[] menuLabels;
   public int menuItemCount;
   public int menuIndex;
   public int textIndex;
   public short animStep;
   public AnimPlayer dialogBox;
   public AnimPlayer[] buttons;
   public AnimPlayer[] confirmButtons;
   public byte menuKind;
   public short rewardSpriteId;
   public short[] itemIds = {488, 2634, 44, 2607, 2608, 2632, 2633, 571, 2636, 2635, 1772, 2609};
   public final String[] storyLines = {"\u5408\u7406\u53ec\u5524\u91d1\u9497\u662f\u5236\u80dc\u7684\u5173\u952e",
         "\u591a\u4f7f\u7528\u91d1\u9497\u7684\u6280\u80fd\u53ef\u4ee5\u9006\u8f6c\u4e7e\u5764",
         "\u540e\u671f\u91d1\u9497\u5a01\u529b\u5927", "BOSS\u4e5f\u4f1a\u4f7f\u7528\u5f3a\u5927\u7684\u6280\u80fd",
         "\u5546\u5e97\u4e2d\u7684\u9053\u5177\u80fd\u591f\u8ba9\u4f60\u8f7b\u677e\u5bf9\u4ed8\u654c\u4eba",
         "\u80fd\u91cf\u7684\u5408\u7406\u4f7f\u7528\u4f1a\u8ba9\u6e38\u620f\u66f4\u52a0\u7b80\u5355",
         "\u67d0\u4e9b\u7279\u6b8a\u91d1\u9497\u7684\u666e\u901a\u653b\u51fb\u4f1a\u9644\u5e26\u7279\u6b8a\u6548\u679c",
         "\u5f88\u591a\u91d1\u9497\u90fd\u6709\u81ea\u5df1\u72ec\u7279\u7684\u661f\u5ea7\u6280\u80fd"};
   public byte storyKind;
   public short[] labelImgs = {2834, 2835, 2836, 2837};
   public byte endingKind;
   public static short[] gateSpriteIds;
   public static short[] gateAltSpriteIds;
   public byte cursorFlag;
   public byte flagB;
   public int gateCount = 0;
   public byte cursor = -1;
   public static short[] doorSpriteIds;
   public static short[] doorAltSpriteIds;
   public AnimPlayer[] doorViews;
   public int activeSpriteIndex;
   public short[] hudSpriteIds = {2673, 1426, 876, 1027, 1428};
   public short[] hudAltSpriteIds = {488, 2632, 2609, 1772};
   public AnimPlayer[] hudViews;
   public AnimPlayer[] finalSprites;
   public AnimPlayer[] hudAltViews;
   public AnimPlayer centerSprite;
   public int hudX;
   public int hudY;
   public int hudFrame = 0;
   public int hudSlot;
   public AnimPlayer hudTarget;
   public int[][] hudGrid;
   public int[] hudIds = {2759, 2760, 2761, 2762, 2763};
   public String prologueText = "     \u5929\u5143\u7eaa32\u5e74.\u51a5\u754c\u4e4b\u4e3b\u66f9\u64cd\u4f7f\u7528\u51a5\u529b\u5c06\u5149\u660e\u754c\u4e0e\u51a5\u754c\u7684\u7ed3\u754c\u7834\u788e,\u800c\u540e\u5e26\u9886\u65e0\u6570\u51a5\u754c\u5c06\u58eb\u5bf9\u5149\u660e\u754c\u53d1\u52a8\u4e86\u6218\u4e89.\u4e00\u65f6\u95f4\u5149\u660e\u754c\u751f\u7075\u6d82\u70ad,\u6218\u706b\u7eb7\u98de\u2026\n    \u5929\u5143\u7eaa33\u5e74\uff0c\u51a5\u754c\u5927\u519b\u5c06\u5149\u660e\u4e3b\u57ce--\u7075\u5149\u57ce\u56e2\u56e2\u5305\u56f4.\u5c31\u5728\u5149\u660e\u754c\u4f17\u4eba\u7edd\u671b\u4e4b\u65f6,\u5149\u660e\u754c\u957f\u8001\u4ee5\u727a\u7272\u81ea\u5df1\u751f\u547d\u4e3a\u4ee3\u4ef7,\u6253\u5f00\u4e86\u901a\u5f80\u5f02\u754c\u7684\u96a7\u9053.\u53ec\u5524\u51fa\u5341\u4e8c\u540d\u7f8e\u82e5\u5929\u4ed9\u5973\u5b50--\u5341\u4e8c\u91d1\u9497.\u5e0c\u671b\u80fd\u591f\u501f\u52a9\u5979\u4eec\u7684\u80fd\u529b\u5c06\u51a5\u754c\u5927\u519b\u51fb\u9000\u2026\u2026\u5149\u660e\u754c\u4e0e\u51a5\u754c\u4e4b\u95f4\u7684\u6218\u6597\u518d\u6b21\u7206\u53d1\u3002\n";
   public String epilogueText = "  \u9ece\u541f\u56e0\u4e3a\u4f7f\u7528\u4e86\u65f6\u7a7a\u53ec\u5524\u7684\u80fd\u529b\uff0c\u81ea\u8eab\u7684\u7075\u9b42\u6c38\u8fdc\u7684\u7559\u5728\u4e86\u94a5\u5319\u4e4b\u4e2d\u2026\u2026\n\u6ca1\u6709\u4eba\u77e5\u9053\u8fd9\u573a\u6218\u6597\u7684\u8d77\u56e0\u662f\u4ec0\u4e48\uff0c\u4e5f\u6ca1\u6709\u4eba\u77e5\u9053\u8fd9\u573a\u6218\u6597\u4e3a\u4f55\u7a81\u7136\u7ed3\u675f\u4e86\u3002\u4e00\u5207\u5c31\u50cf\u6ca1\u6709\u53d1\u751f\u4f3c\u7684\u3002\u552f\u4e00\u80fd\u8bc1\u660e\u7684\u53ea\u6709\u90a3\u4e9b\u574d\u584c\u7684\u5efa\u7b51\u2026\u2026\n\u5929\u7eaa35\u5e74\uff0c\u5149\u660e\u754c\u4e0e\u51a5\u754c\u4e4b\u6218\u7ed3\u675f\u540e\u76842\u5e74\uff0c\u5149\u660e\u754c\u7684\u751f\u6d3b\u53c8\u5f52\u4e8e\u5e73\u9759\u3002\u53ea\u662f\u5728\u8fd9\u573a\u6218\u5f79\u4e2d\u901d\u53bb\u7684\u4eba\uff0c\u6c38\u8fdc\u90fd\u770b\u4e0d\u5230\u5982\u6b64\u5b89\u8be6\u7684\u60c5\u666f\u4e86\u3002";
   public int endingStep;
   public long endingTime;
   public boolean endingDone;
   public int endingCount;
   public AnimPlayer[] endingViews;
   public AnimPlayer endingFocus;
   public String[] endingNames;
   public int endingY;
   public int endingX;
   public short[] endingSpriteIds;
   public long endingStamp;
   public int endingRow;
   public int endingCol;
   public static byte recordKind;
   public static long playTime;
   public static long lastSaveTime;
   public static short[] saveSpriteIds;
   public static boolean saveLoaded;
   public static int saveVersion;
   public String[] labels2;
   public int[] playerScores;
   public byte[] playerLevels;
   private RecordStore recordStore;
   public RecordStorage settings;
   public String channelCode;
   public static boolean hasFreeSms;
   public static byte sendCount;
   public static byte freeCount;
   public static byte sentCount;
   public static int langIndex;
   public static String freeCode;
   public static String freePort;
   public static String paidCode;
   public static String paidPort;
   public static String nameE;

   static {
      short[] unusedFrameIds = {66, 67, 1356};
      codes = new short[]{10, 11, 6, 1859, 3049};
      bonusActive = false;
      bonusLevel = 0;
      fontSpriteIds = new short[]{3092, 3093};
      spriteIds = new short[]{3050, 3051, 3052, 3053};
      cursorSpriteIds = new short[]{72, 2838};
      summonIds = new short[]{1, 2, 0, 9, 4, 5, 3, 10, 7, 8, 6, 11};
      baseItems = new short[]{2, 7, 8};
      short[] unusedPairIds = {3077, 3076};
      bannerSpriteIds = new short[]{2662, 2047};
      iconSpriteIds = new short[]{10, 1, 2, 8, 4, 3, 6, 7};
      frameSpriteIds = new short[]{1, 3, 4, 8, 9};
      selectSpriteId = 1318;
      cancelSpriteId = 2906;
      menuLabels = new short[]{68, 70, 71};
      gateSpriteIds = new short[]{3107, 3107, 3108};
      gateAltSpriteIds = new short[]{3114, 3114, 3116};
      doorSpriteIds = new short[]{3104, 3104, 3108};
      doorAltSpriteIds = new short[]{3112, 3112, 3116};
      recordKind = 0;
      playTime = 0L;
      lastSaveTime = 5L;
      saveLoaded = false;
      saveVersion = 0;
      hasFreeSms = false;
      sendCount = 0;
      freeCount = 0;
      sentCount = 0;
      langIndex = 0;
      freeCode = null;
      freePort = null;
      paidCode = null;
      paidPort = null;
      nameE = null;
   }

   public GameScreen() {
      new Vector<>();
      new Vector<>();
      this.endingX = 0;
      this.labels2 = new String[]{"player", "player", "player", "player", "player", "player", "player", "player", "player",
            "player"};
      this.playerScores = new int[]{90000, 80000, 70000, 60000, 50000, 40000, 30000, 20000, 15000, 10000};
      this.playerLevels = new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
      this.settings = new RecordStorage();
      this.channelCode = "goldCharge";
      this.init();
   }

   public final void onEnter() {}

   public final void init() {
      // Must run before any image is loaded, since loadCommonImages and every later Resource
      // call go through this cache.
      ResourceCache.startLoader(null, 10, 1000000);
      this.input = GameCanvas.getInstance();
      // Font.getFont(64, 0, 8) is FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL in MIDP constants;
      // render applies it to every state.
      this.font = Font.getFont(64, 0, 8);
      this.random = new SafeRandom();
      this.randomB = new SafeRandom();
      // Both generators are seeded from the same clock reading only when the two calls fall in the
      // same millisecond; otherwise their sequences differ.
      this.randomB.setSeed(System.currentTimeMillis());
      this.random.setSeed(System.currentTimeMillis());
      // Records are loaded before loadPlayerData and showSoundPrompt, because isFlagSixClear, called
      // later from the sound prompt, may depend on saved data.
      this.initNewSave();
      this.loadCommonImages();
      this.loadPlayerData();
      // Set to the splash state only briefly: showSoundPrompt immediately moves to state 2 with
      // nextPhase 0, which the sound prompt treats as "coming from startup".
      this.phase = 0;
      this.showSoundPrompt();
   }

   // Runs the per-frame logic of the current state.
   public final void update() {
      switch (this.phase) {
      case -1:
         this.updateConfirmDialog();
         break;
      case 0:
         this.updateSplash();
         return;
      case 1:
         this.handleTitleInput();
         return;
      case 2:
         this.handleSoundPromptInput();
         this.updateSoundPrompt();
         return;
      case 3:
      case 18:
         this.processInput();
         return;
      case 4:
         this.preloadLevel();
         return;
      case 5:
         this.clearInput();
         this.updateDialog();
         return;
      case 6:
         this.updateAdScreen();
         return;
      case 7:
         this.handleStartInput();
         this.updateStarfield();
         return;
      case 8:
         this.handleConfirm();
         this.updateItems();
         return;
      case 9:
         this.handleMenuInput();
         return;
      case 10:
         this.handleInput();
         this.checkLevelEnd();
         return;
      case 11:
         this.handleInput2();
         this.syncBattleState();
         return;
      case 12:
         this.handleItemMenuInput();
         this.updateOverlay();
         return;
      case 13:
         this.resetScroll();
         this.updateScrolling();
         return;
      case 14:
         this.skipIntro();
         this.updateIntroSprites();
         return;
      case 15:
         this.handleEndingPage();
         return;
      case 16:
         this.handleCancelKey();
         return;
      case 17:
         this.recordEvents();
         this.updateLevel();
         return;
      case 19:
         this.handleEndingInput();
         this.updateEndingSprites();
         return;
      case 20:
         this.handleMainInput();
         return;
      case 21:
         this.handleAnyKey();
         return;
      case 22:
         this.handleBackKey();
         this.clearConfirmPending();
         return;
      case 23:
         this.handleSmsKeys();
         this.processSmsResult();
         return;
      case 24:
         this.updateMenuCursor();
         return;
      default:
         break;
      }
   }

   // Draws the current state.
   public final void render(Graphics graphics) {
      // Each frame starts drawing in black with the screen font, so a state's paint method
      // inherits these unless it sets its own.
      graphics.setColor(0);
      graphics.setFont(this.font);
      switch (this.phase) {
      case -1:
         this.paintConfirmDialog(graphics);
         break;
      case 0:
         this.paintSplash(graphics);
         return;
      case 1:
         this.paintMainMenu(graphics);
         return;
      case 2:
         this.drawBackdrop(graphics);
         return;
      // States 3 and 18 share one painter, matching update, so any split between them must change
      // both switches together.
      case 3:
      case 18:
         this.drawTitle(graphics);
         return;
      case 4:
         this.drawMenu2(graphics);
         return;
      case 5:
         this.drawMessage(graphics);
         return;
      case 6:
         this.drawAdScreen(graphics);
         return;
      case 7:
         this.paintTitle(graphics);
         return;
      case 8:
         this.drawResult(graphics);
         return;
      case 9:
         this.drawMainMenu(graphics);
         return;
      case 10:
         this.paintScene(graphics);
         return;
      case 11:
         this.paintSummonScreen(graphics);
         return;
      case 12:
         this.paintItemMenu(graphics);
         return;
      case 13:
         this.drawScrollScreen(graphics);
         return;
      case 14:
         this.drawIntroScreen(graphics);
         return;
      case 15:
         this.paintEndingList(graphics);
         return;
      case 16:
         this.drawHint(graphics);
         return;
      case 17:
         this.paintLevel(graphics);
         return;
      case 19:
         this.paintEndingScreen(graphics);
         return;
      case 20:
         this.drawMainScreen(graphics);
         return;
      case 21:
         this.drawPauseScreen(graphics);
         return;
      case 22:
         this.drawNameInput(graphics);
         return;
      case 23:
         this.drawSmsScreen(graphics);
         return;
      case 24:
         this.drawMenuPanel(graphics);
         return;
      default:
         break;
      }
   }

   private void showSoundPrompt() {
      // Marks the prompt as reached from startup; handleSoundPromptInput then chooses cartoon or
      // main menu instead of returning to a game.
      this.nextPhase = 0;
      this.phase = 2;
      this.createSoftKeys();
      if (this.isMenuMode) {
         // Volume 255 and loop count -1 are passed on every call in this class; keep them
         // consistent when adding new music calls.
         this.playMusic("menu", 255, -1);
      }
   }

   private void updateSplash() {
      // 131072 and 65536 are the key masks tested here; 131072 is also the left soft key in the
      // confirm and sound dialogs.
      if (GameCanvas.wasPressed(131072) || GameCanvas.wasPressed(65536)) {
         this.nextPhase = 0;
         this.phase = 2;
         this.createSoftKeys();
         if (this.isMenuMode) {
            this.playMusic("menu", 255, -1);
         }
      }
      // Keys are cleared every frame whether or not one matched, so a press cannot carry over into
      // the sound prompt.
      GameCanvas.resetKeys();
   }

   /**
    * Painting the splash already performs the same transition as updateSplash, so the splash
    * advances to the sound prompt on its first paint without waiting for a key.
    */
   private void paintSplash(Graphics graphics) {
      int index = 0;
      this.nextPhase = 0;
      this.phase = 2;
      this.createSoftKeys();
      if (this.isMenuMode) {
         this.playMusic("menu", 255, -1);
      }
   }

   /**
    * Stored as a byte; updateConfirmDialog treats 1 as "return to main menu" and every other value
    * as "exit the game".
    */
   private void setConfirmAction(int action) {
      this.flagByte = (byte) action;
   }

   // Confirm dialog: left soft key accepts, right soft key returns to the previous state.
   private void updateConfirmDialog() {
      // Accept path. Action 1 resets the game and returns to the main menu; any other action
      // quits.
      if (GameCanvas.wasPressed(131072)) {
         if (this.flagByte == 1) {
            this.phase = 1;
            // resetGame runs before loadMenuAssets, and the menu index and scroll are
            // reset afterwards so the menu opens at its first entry.
            this.resetGame();
            this.loadMenuAssets();
            this.setMode3(0);
            this.gateCount = 0;
            this.bgmName = "menu";
            if (this.isMenuMode) {
               this.playMusic(this.bgmName, 255, -1);
            }
            // Cleared here before the name form opens, so the accepting key press is not seen by
            // the menu once the game loop restarts.
            GameCanvas.resetKeys();
            // When confirmPending is set, the canvas is paused and the name form is shown.
            // Only in the other case is comboCount zeroed.
            if (this.confirmPending) {
               this.confirmPending = false;
               this.input.paused = true;
               this.input.midlet.showNameForm();
            } else {
               this.comboCount = 0;
            }
         } else {
            this.exitGame();
         }
         // The dialog image 2989 is released on both paths, including just before exitGame's stop.
         this.releaseConfirmDialog();
      } else if (GameCanvas.wasPressed(262144)) {
         // Cancel path. Game music restarts only when returning to state 10; other previous states
         // keep whatever is playing.
         this.phase = this.nextPhase;
         if (this.phase == 10) {
            this.bgmName = "game";
            if (this.isMenuMode) {
               this.playMusic(this.bgmName, 255, -1);
            }
         }
         this.releaseConfirmDialog();
      }
      GameCanvas.resetKeys();
   }

   private void paintConfirmDialog(Graphics graphics) {
      // Clears the screen with the current colour, black as set by render, before tiling image 1322
      // at a 32-pixel step over frameDelay × defaultState. With 10 × 10 this covers 320 × 320 pixels.
      graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
      for (int row = 0; row < defaultState; row++) {
         for (int column = 0; column < frameDelay; column++) {
            Resource.drawResource(graphics, 1322, column * 32, row * 32, 0);
         }
      }
      graphics.setColor(255, 255, 255);
      // Centres the dialog image. For a 240 × 320 screen and a 200 × 100 image it is drawn at (20,
      // 110).
      Resource.drawResource(graphics, 2989, (ScreenSize.width - Resource.getSprite(2989).getWidth()) / 2, (ScreenSize.height - Resource.getSprite(2989).getHeight()) / 2, 0);
      // Soft-key labels sit in the bottom corners: image 54 at the left, image 51 at the right,
      // each aligned to its own width and height.
      Resource.drawResource(graphics, 54, 0, ScreenSize.height - Resource.getSprite(54).getHeight(), 0);
      Resource.drawResource(graphics, 51, ScreenSize.width - Resource.getSprite(51).getWidth(), ScreenSize.height - Resource.getSprite(51).getHeight(), 0);
   }

   private void releaseConfirmDialog() {
      ResourceCache.reloadImage(2989);
   }

   public final void exitGame() {
      // Progress is saved before quit, since nothing in this class runs after input.stop.
      this.closeStore();
      this.input.stop();
   }

   public final void loadCommonImages() {
      Resource.getResource(2827);
      Resource.getResource(37);
   }

   private void updateSoundPrompt() {
      // Null before createSoftKeys creates the sprites; when present, both indices 0 and 1 are
      // animated, so the array needs at least two entries.
      if (this.sprites != null) {
         this.sprites[0].updateAll();
         this.sprites[1].updateAll();
      }
      // Restarts the current track whenever it has stopped while sound is on, which makes
      // bgmName loop even for tracks not started with looping. This assumes dialogState is
      // non-null once the prompt is shown.
      if (this.isMenuMode && !this.dialogState.isActive()) {
         this.playMusic(this.bgmName, 255, -1);
      }
      // Stops playback every frame while sound is off, covering music started before the choice
      // was made.
      if (!this.isMenuMode) {
         this.dialogState.stop();
      }
   }

   // Left soft key turns sound on, right soft key turns it off.
   private void handleSoundPromptInput() {
      // Three origins are handled: 0 is startup, 10 is an in-game pause, and anything else returns
      // to the main menu. Both keys follow the same routing, except that the off key plays nothing
      // and resumes the game directly.
      if (GameCanvas.wasPressed(131072)) {
         this.isMenuMode = true;
         if (this.nextPhase == 0) {
            // On the first run, the intro cartoon (state 14) is shown instead of the menu, and
            // nextPhase is set to 14 so that later checks no longer see the startup origin.
            if (this.isFlagSixClear()) {
               this.phase = 14;
               this.nextPhase = this.phase;
               this.initIntro();
               // "carton" is the track name used for the cartoon and must match the music resource
               // as spelled.
               this.bgmName = "carton";
            } else {
               this.phase = 1;
               this.setMode3(0);
               this.bgmName = "menu";
            }
            if (this.isMenuMode) {
               this.playMusic(this.bgmName, 255, -1);
            }
         } else if (this.nextPhase != 10) {
            this.phase = 1;
            this.bgmName = "menu";
            if (this.isMenuMode) {
               this.playMusic(this.bgmName, 255, -1);
            }
         } else if (this.nextPhase == 10) {
            this.phase = this.nextPhase;
            this.bgmName = "game";
            if (this.isMenuMode) {
               this.playMusic(this.bgmName, 255, -1);
            }
         }
         // Called on both keys after the state has changed, so teardown of the prompt sees the new
         // state.
         this.releaseSoftKeys();
      } else if (GameCanvas.wasPressed(262144)) {
         this.isMenuMode = false;
         if (this.nextPhase == 0) {
            if (this.isFlagSixClear()) {
               this.phase = 14;
               this.nextPhase = this.phase;
               this.initIntro();
               this.bgmName = "carton";
            } else {
               this.phase = 1;
               this.setMode3(0);
            }
         } else if (this.nextPhase != 10) {
            this.phase = 1;
            this.bgmName = "menu";
         } else {
            this.phase = this.nextPhase;
            this.bgmName = "game";
            // Only the off-key return to a game calls resumeGame; the on-key path at state 10 only
            // restarts the music.
            this.resumeGame();
         }
         this.releaseSoftKeys();
      }
      // Cleared unconditionally so a soft-key press is consumed by the prompt and is not seen by
      // the next state.
      GameCanvas.resetKeys();
   }

    private int readSlotOne()
    {
        return readInt(1);
    }

    private void markSlotTwo()
    {
        setRecord(2, 1);
    }

    private int readSlotTwo()
    {
        return readInt(2);
    }

    // Ids 9 to 11 of the slots whose flag record (3 to 5) is set, or null if none is.
    private short[] getActiveSlots()
    {
        int slots = 0;
        for (int i = 0; i < 3; i++)
        {
            if (readInt(i + 3) > 0)
            {
                slots++;
            }
        }

        if (slots > 0)
        {
            short array[] = new short[slots];
            int index = 0;
            for (int i = 0; i < 3; i++)
            {
                if (readInt(i + 3) > 0)
                {
                    array[index] = (short)(9 + i);
                    index++;
                }
            }

            return array;
        }
        return null;
    }

    // Ids 9 to 11 of the slots whose flag record (3 to 5) is clear, or null if none is.
    private short[] getInactiveSlots()
    {
        int slots = 0;
        for (int i = 0; i < 3; i++)
        {
            if (readInt(i + 3) == 0)
            {
                slots++;
            }
        }

        if (slots > 0)
        {
            short array[] = new short[slots];
            int index = 0;
            for (int i = 0; i < 3; i++)
            {
                if (readInt(i + 3) == 0)
                {
                    array[index] = (short)(9 + i);
                    index++;
                }
            }

            return array;
        }
        return null;
    }

    /**
     * Maps slot ids 9 to 11 onto their flag records 3 to 5. For example, slot 10 maps to record 4.
     */
    private void markSlotUsed(int i)
    {
        int j = i - 6;
        setRecord(j, 1);
    }

    private void markFlagSix()
    {
        setRecord(6, 1);
    }

    private boolean isFlagSixClear()
    {
        int i = readInt(6);
        return i <= 0;
    }

    private void loadPlayerData()
    {
        for (int i = 7; i < 17; i++)
        {
            labels2[i - 7] = readString(i);
        }

        for (int j = 17; j < 27; j++)
        {
            playerScores[j - 17] = readInt(j);
        }

        for (int k = 27; k < 37; k++)
        {
            playerLevels[k - 27] = (byte)readInt(k);
        }

    }

    /**
     * Inserts comboCount into the ten-entry high score table, which is kept in descending order.
     * Starting at index 8, each lower score is pushed down one place and the new score moves up.
     * Example: scores 50,40,30 with comboCount 45 become 50,45,40,30. Entry 9 is overwritten, so
     * the lowest score drops out.
     */
    public final void addScore()
    {
        int i = 8;
        do
        {
            if (i < 0)
            {
                break;
            }
            // Stops once the score at i is at least as high as comboCount. Equal scores keep their
            // place ahead of the new one.
            if (comboCount <= playerScores[i])
            {
                saveAllRecords();
                return;
            }
            playerScores[i + 1] = playerScores[i];
            labels2[i + 1] = labels2[i];
            // The entry that moves down gets level 1 and the new entry gets level 0, so the level
            // array marks which entry was just added.
            playerLevels[i + 1] = 1;
            playerScores[i] = comboCount;
            labels2[i] = lastSceneName;
            playerLevels[i] = 0;
            i--;
        } while (true);
        // Reached when i falls below 0, meaning comboCount beat every stored score and now sits at
        // index 0.
        saveAllRecords();
    }

    private void saveAllRecords()
    {
        for (int i = 7; i < 17; i++)
        {
            updateString(i, labels2[i - 7]);
        }

        for (int j = 17; j < 27; j++)
        {
            setRecord(j, playerScores[j - 17]);
        }

        for (int k = 27; k < 37; k++)
        {
            setRecord(k, playerLevels[k - 27]);
        }

    }

    private int readCounter()
    {
        return readInt(38);
    }

    /**
     * Record 38 counts up to 9 at most. The method returns false, without writing, once the limit
     * is reached.
     */
    private boolean incrementCounter()
    {
        int i = readInt(38);
        if (i >= 9)
        {
            return false;
        } else
        {
            setRecord(38, i + 1);
            return true;
        }
    }

    private int readRecord(int i)
    {
        return readInt(i);
    }

    /**
     * Adds 5 to the int stored at record i each time it is called.
     */
    private void bumpRecord(int i)
    {
        int j = readInt(i) + 5;
        setRecord(i, j);
    }

    private void markFlagForty()
    {
        int i = readInt(40);
        if (i < 1)
        {
            setRecord(40, 1);
        }
    }

    private boolean isFlagFortyDone()
    {
        int i = readInt(40);
        return i >= 1;
    }

    private void markFlagFortyOne()
    {
        setRecord(41, 1);
    }

    // Each unit is stored as three shorts: slot, template id and progress.
    private void saveRecordList()
    {
        short data[] = new short[3 * activeSlots.size()];
        int index = 0;
        for (elementEnum = activeSlots.elements(); elementEnum.hasMoreElements();)
        {
            currentUnit2 = (Character)elementEnum.nextElement();
            // The sprite's speed field holds the unit's slot. loadRecordList writes it back into
            // the same field.
            data[index] = (short)currentUnit2.getPlayers()[0].speed;
            data[index + 1] = currentUnit2.typeId;
            data[index + 2] = (short)currentUnit2.hp;
            index += 3;
        }

        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < data.length; i++)
            {
                dataOutputStream.writeShort(data[i]);
            }

            dataOutputStream.flush();
            byte byteArray[] = byteArrayOutputStream.toByteArray();
            recordStore.setRecord(43, byteArray, 0, byteArray.length);
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Rebuilds activeSlots and unitOrder from record 43. Each unit takes 6 bytes, written by
     * saveRecordList as three big-endian shorts.
     */
    private void loadRecordList()
    {
        byte record[] = {
            0
        };
        // If getRecord fails, record stays as the one-byte default. That gives a data length of 0,
        // so the method returns early.
        short data[] = new short[0];
        try
        {
            record = recordStore.getRecord(43);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        try
        {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            data = new short[record.length / 2];
            // When no unit was saved, the method returns before activeSlots.clear(). In that case
            // the units already in memory are left as they are.
            if (data.length <= 1)
            {
                return;
            }
            for (int i = 0; i < data.length; i++)
            {
                data[i] = dataInputStream.readShort();
            }

            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception exception1)
        {
            exception1.printStackTrace();
        }
        activeSlots.clear();
        // Walks the data three shorts at a time. The order slot, template id, progress must match
        // saveRecordList.
        for (int j = 0; j < data.length; j += 3)
        {
            currentUnit2 = new Character();
            currentUnit2 = ((Character)dialog2.entriesById.get(new Short(Short.parseShort((new StringBuffer()).append(data[j + 1])
                    .append("").toString())))).copyState(currentUnit2);
            currentUnit2.expireTime = System.currentTimeMillis();
            currentSprite2 = currentUnit2.getPlayers()[0];
            currentSprite2.speed = (byte)data[j];
            currentSprite2.play(0, -1);
            // Marks the restored unit's slot in the shared slot table. The slot value must
            // therefore be a valid index into dialog2.cellLinks.
            dialog2.cellLinks[currentSprite2.speed] = 2;
            currentUnit2.effects = new Unit[currentUnit2.skillIds.length];
            for (int k = 0; k < currentUnit2.skillIds.length; k++)
            {
                currentUnit2.effects[k] = new Unit();
                currentUnit2.effects[k] = ((Unit)dialog2.itemList.skills.get(new Short(currentUnit2.skillIds[k]))).copyTo(currentUnit2.effects[k]);
            }

            // Keep the unit order sorted by ascending slot.
            Integer integer = new Integer(currentSprite2.speed * 100);
            if (!unitOrder.isEmpty())
            {
                int l = 0;
                do
                {
                    if (l >= unitOrder.size())
                    {
                        break;
                    }
                    if (((Integer)unitOrder.elementAt(l)).intValue() > integer.intValue())
                    {
                        unitOrder.insertElementAt(integer, l);
                        break;
                    }
                    if (l + 1 == unitOrder.size())
                    {
                        unitOrder.addElement(integer);
                        break;
                    }
                    l++;
                } while (true);
            } else
            {
                unitOrder.addElement(integer);
            }
            // count goes up once per restored unit and is never reset here.
            count++;
            currentUnit2.hp = data[j + 2];
            // The unit is keyed by its slot as a Byte, parsed from the decimal text of the short.
            // A slot outside -128 to 127 would throw.
            activeSlots.put(new Byte(Byte.parseByte((new StringBuffer()).append(data[j]).append("").toString())), currentUnit2);
        }

    }

    /**
     * Zeroes records 42 to 47. This includes record 43, which then reads back as a single int
     * rather than unit data.
     */
    private void resetRecords()
    {
        for (int i = 42; i < 48; i++)
        {
            setRecord(i, 0);
        }

    }

    private void setSlotFortyFour(int i)
    {
        setRecord(44, i);
    }

    private int readSlotFortyFour()
    {
        return readInt(44);
    }

    /**
     * Negative values are ignored and leave record 45 as it was.
     */
    private void setSlotFortyFive(int i)
    {
        if (i >= 0)
        {
            setRecord(45, i);
        }
    }

    private int readSlotFortyFive()
    {
        return readInt(45);
    }

    /**
     * Record 47 holds exactly two raw bytes, not an int, so readInt must not be used on it.
     */
    private void writeRecordFortySeven(byte byte0, byte byte1)
    {
        byte data[] = new byte[2];
        data[0] = byte0;
        data[1] = byte1;
        try
        {
            recordStore.setRecord(47, data, 0, data.length);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private byte[] readRecordFortySeven()
    {
        byte result[] = null;
        try
        {
            result = recordStore.getRecord(47);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return result;
    }

    // Creates and fills records 1 to 47 when the store does not exist yet.
    public final void initNewSave()
    {
        // openStore fails only when the store does not exist yet, because it opens without the
        // create flag.
        if (!openStore("twelveGirls"))
        {
            createStore("twelveGirls");
            addEmptyRecord();
            setRecord(1, 0);
            for (int i = 2; i < 7; i++)
            {
                addEmptyRecord();
                setRecord(i, 0);
            }

            for (int j = 7; j < 17; j++)
            {
                addEmptyRecord();
                updateString(j, "player");
            }

            for (int k = 17; k < 27; k++)
            {
                addEmptyRecord();
                // New score records start from whatever playerScores already holds, so the array
                // must be allocated before this runs.
                setRecord(k, playerScores[k - 17]);
            }

            for (int l = 27; l < 37; l++)
            {
                addEmptyRecord();
                setRecord(l, 2);
            }

            addEmptyRecord();
            setRecord(37, 2);
            addEmptyRecord();
            setRecord(38, 0);
            addEmptyRecord();
            setRecord(39, 2);
            for (int i1 = 40; i1 < 48; i1++)
            {
                addEmptyRecord();
                setRecord(i1, 0);
            }

        } else
        {
            // The store already exists, so this call just reopens it with its existing records.
            createStore("twelveGirls");
        }
    }

    private boolean openStore(String s)
    {
        try
        {
            recordStore = RecordStore.openRecordStore(s, false);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    private void createStore(String s)
    {
        try
        {
            recordStore = RecordStore.openRecordStore(s, true);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void closeStore()
    {
        try
        {
            recordStore.closeRecordStore();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Returns 0 when adding fails. Valid record ids are never 0.
     */
    private int addEmptyRecord()
    {
        byte data[] = {
            0
        };
        int record = 0;
        try
        {
            record = recordStore.addRecord(data, 0, data.length);
        }
        catch (Exception exception) { }
        return record;
    }

    private void updateString(int i, String s)
    {
        DataOutputStream dataOutputStream = null;
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(s);
            byte byteArray[] = byteArrayOutputStream.toByteArray();
            try
            {
                recordStore.setRecord(i, byteArray, 0, byteArray.length);
            }
            catch (Exception exception1) { }
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Stores j as a 4-byte big-endian int, the only format readInt understands. Failures are
     * printed and otherwise ignored.
     */
    private void setRecord(int i, int j)
    {
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(j);
            dataOutputStream.flush();
            byte byteArray[] = byteArrayOutputStream.toByteArray();
            recordStore.setRecord(i, byteArray, 0, byteArray.length);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Returns 0 when the record is missing, short or unreadable. Callers therefore cannot tell a
     * failure from a stored zero.
     */
    private int readInt(int i)
    {
        try
        {
            byte record[] = recordStore.getRecord(i);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            return dataInputStream.readInt();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns an empty string when the record cannot be read as UTF.
     */
    private String readString(int i)
    {
        String utfString = "";
        try
        {
            byte record[] = recordStore.getRecord(i);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            utfString = dataInputStream.readUTF();
            byteArrayInputStream.close();
            dataInputStream.close();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return utfString;
    }

    // Records from index 2 on each hold the SMS billing state of one item.
    public final void saveSmsRecord(String channel, int index)
    {
        if (!settings.open(channel))
        {
            settings.create(channel);
        }
        int i = 2;
        for (; ; i++)
        {
            byte record[] = settings.readRecord(i);
            if (record == null)
            {
                break;
            }
            if (record != null)
            {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                try
                {
                    if (dataInputStream.readShort() == index)
                    {
                        // The layout is index, free flag, then, only when the flag is set, free
                        // count and two strings. After that come sent count, send count, an int
                        // and three strings. loadSmsRecord reads in this same order.
                        boolean flag = dataInputStream.readBoolean();
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                        dataOutputStream.writeShort(index);
                        dataOutputStream.writeBoolean(flag);
                        if (flag)
                        {
                            // Only the two counters are replaced with the current static values.
                            // Every other field is copied through unchanged from the old record.
                            dataInputStream.readByte();
                            dataOutputStream.writeByte(freeCount);
                            dataOutputStream.writeUTF(dataInputStream.readUTF());
                            dataOutputStream.writeUTF(dataInputStream.readUTF());
                        }
                        dataInputStream.readByte();
                        dataOutputStream.writeByte(sentCount);
                        dataOutputStream.writeByte(dataInputStream.readByte());
                        dataOutputStream.writeInt(dataInputStream.readInt());
                        dataOutputStream.writeUTF(dataInputStream.readUTF());
                        dataOutputStream.writeUTF(dataInputStream.readUTF());
                        dataOutputStream.writeUTF(dataInputStream.readUTF());
                        settings.writeRecord(i, byteArrayOutputStream.toByteArray());
                        try
                        {
                            dataInputStream.close();
                            dataOutputStream.close();
                        }
                        catch (IOException ioexception)
                        {
                            ioexception.printStackTrace();
                        }
                        // Returns without closing settings, unlike the append path below.
                        return;
                    }
                }
                catch (IOException ioexception1)
                {
                    ioexception1.printStackTrace();
                }
                try
                {
                    dataInputStream.close();
                }
                catch (IOException ioexception2)
                {
                    ioexception2.printStackTrace();
                }
            }
        }

        ByteArrayOutputStream byteArrayOutputStream1 = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream1 = new DataOutputStream(byteArrayOutputStream1);
        try
        {
            dataOutputStream1.writeShort(index);
            if (hasFreeSms)
            {
                dataOutputStream1.writeBoolean(true);
                dataOutputStream1.writeByte(freeCount);
                dataOutputStream1.writeUTF(freeCode);
                dataOutputStream1.writeUTF(freePort);
            } else
            {
                dataOutputStream1.writeBoolean(false);
            }
            dataOutputStream1.writeByte(sentCount);
            dataOutputStream1.writeByte(sendCount);
            dataOutputStream1.writeInt(langIndex);
            dataOutputStream1.writeUTF(paidCode);
            dataOutputStream1.writeUTF(paidPort);
            dataOutputStream1.writeUTF(nameE);
            settings.writeRecord(i, byteArrayOutputStream1.toByteArray());
            dataOutputStream1.close();
        }
        catch (IOException ioexception3)
        {
            ioexception3.printStackTrace();
        }
        settings.close();
    }

    /**
     * Fills the static SMS fields from the matching record and returns true. When no record
     * matches, the statics are left untouched and false is returned.
     */
    public final boolean loadSmsRecord(String channel, int index)
    {
        boolean found;
label0:
        {
            found = false;
            if (!settings.open(channel))
            {
                settings.create(channel);
            }
            for (int i = 2; ; i++)
            {
                byte record[] = settings.readRecord(i);
                if (record == null)
                {
                    break label0;
                }
                if (record != null)
                {
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    try
                    {
                        if (dataInputStream.readShort() == index)
                        {
                            hasFreeSms = dataInputStream.readBoolean();
                            if (hasFreeSms)
                            {
                                freeCount = dataInputStream.readByte();
                                freeCode = dataInputStream.readUTF();
                                freePort = dataInputStream.readUTF();
                            }
                            sentCount = dataInputStream.readByte();
                            sendCount = dataInputStream.readByte();
                            langIndex = dataInputStream.readInt();
                            paidCode = dataInputStream.readUTF();
                            paidPort = dataInputStream.readUTF();
                            nameE = dataInputStream.readUTF();
                            found = true;
                            try
                            {
                                dataInputStream.close();
                            }
                            catch (IOException ioexception)
                            {
                                ioexception.printStackTrace();
                            }
                            break;
                        }
                    }
                    catch (IOException ioexception1)
                    {
                        ioexception1.printStackTrace();
                    }
                    try
                    {
                        dataInputStream.close();
                    }
                    catch (IOException ioexception2)
                    {
                        ioexception2.printStackTrace();
                    }
                }
            }

        }
        settings.close();
        return found;
    }

    // Removes the item's record and shifts the following records down by one.
    public final void deleteSmsRecord(String channel, int index)
    {
        if (!settings.open(channel))
        {
            settings.create(channel);
        }
        for (int i = 2; ; i++)
        {
            byte record[] = settings.readRecord(i);
            if (record == null)
            {
                break;
            }
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try
            {
                if (dataInputStream.readShort() == index)
                {
                    int j = i + 1;
                    for (; ; j++)
                    {
                        byte record2[] = settings.readRecord(j);
                        if (record2 == null)
                        {
                            break;
                        }
                        settings.writeRecord(j - 1, record2);
                    }

                    settings.clearRecord(j - 1);
                    try
                    {
                        dataInputStream.close();
                    }
                    catch (IOException ioexception)
                    {
                        ioexception.printStackTrace();
                    }
                    break;
                }
            }
            catch (IOException ioexception1)
            {
                ioexception1.printStackTrace();
            }
            try
            {
                dataInputStream.close();
            }
            catch (IOException ioexception2)
            {
                ioexception2.printStackTrace();
            }
        }

        settings.close();
    }

    // Loads or prepares the SMS billing state of the item and builds the purchase prompt.
    public final String buildPurchaseText(String itemName, short itemId, int cost)
    {
        StringBuffer sb = new StringBuffer();
        if (!loadSmsRecord(channelCode, itemId))
        {
            String code = null;
            // Only item ids 0 to 6 get a code. Any other id leaves code null, which the append
            // below writes as the text "null".
            switch (itemId)
            {
            case 0:
                code = "00";
                break;

            case 1:
                code = "01";
                break;

            case 2:
                code = "02";
                break;

            case 3:
                code = "03";
                break;

            case 4:
                code = "04";
                break;

            case 5:
                code = "05";
                break;

            case 6:
                code = "06";
                break;
            }
            hasFreeSms = false;
            freeCode = null;
            freeCount = 0;
            freePort = null;
            sentCount = 0;
            langIndex = 1;
            sendCount = (byte)(cost / langIndex);
            paidCode = "10661098";
            paidPort = (new StringBuffer()).append("X896").append("YOUR_APP_ID").append("108").append(code).toString();
        }
        // The header shows the total message count and the number of the next one. For example, 4
        // to send with 1 already sent gives "4-2".
        sb.append((new StringBuffer()).append("    ").append(sendCount).append("-").append(sentCount + 1).toString());
        sb.append("\n\u8D2D\u4E70");
        sb.append(itemName);
        sb.append("\uFF0C\u60A8\u9700\u8981\u82B1\u8D39");
        sb.append(cost);
        sb.append("\u5143\uFF08\u4E0D\u542B\u901A\u8BAF\u8D39\uFF09\uFF0C\u9700\u53D1\u9001");
        if (hasFreeSms)
        {
            sb.append("1");
            sb.append("\u6761\u514D\u8D39\u77ED\u4FE1\u548C");
        }
        sb.append(sendCount);
        sb.append("\u6761\u6536\u8D39\u77ED\u4FE1\uFF0C\u60A8\u5DF2\u7ECF\u53D1\u9001");
        // The free message counts toward the sent total only when the free flag is set.
        sb.append((hasFreeSms ? freeCount : 0) + sentCount);
        sb.append("\u6761\u77ED\u4FE1\u3002\u793A\u4F8B\u6E38\u620F\u5DE5\u4F5C\u5BA4\uFF0C\u5BA2\u670D\u7535\u8BDD\uFF1A0000-0000000 \n");
        if (hasFreeSms)
        {
            sb.append("\uFF0C\u7B2C\u4E00\u6761\u514D\u8D39\u77ED\u4FE1\u662F\u7528\u6765\u63A5\u6536\u514D\u8D39\u6E38\u620F\u4FE1\u606F\u3002");
        } else
        {
            sb.append("\u3002");
        }
        // Once at least one message has been sent, the first four characters of nameE are dropped
        // and the rest is appended after the prefix text.
        sb.append((sentCount != 0 ? (new StringBuffer()).append("\u6B22\u8FCE\u60A8\u7EE7\u7EED").append(nameE.substring(4)).toString() : nameE) + "\n");
        return sb.toString();
    }

/**
 * Game screen: ending sequence, text and number drawing, framed boxes and
 * screen transitions.
 */
    private void handleStartInput() {
        // Only key 262144 chooses the next step; other keys are consumed and discarded by
        // resetKeys.
        if (GameCanvas.wasPressed(262144)) {
            // hudSlot 0 leads into the ending sequence. Any other slot returns to phase 1 in mode
            // 3.
            if (this.hudSlot == 0) {
                this.phase = 19;
                // clearHud must run first, because it frees the title resources and nulls
                // hudTarget, which paintTitle uses.
                this.clearHud();
                this.startEnding();
            } else {
                this.phase = 1;
                this.clearHud();
                this.setMode3(0);
                this.modeIndex = 2;
            }
        }
        GameCanvas.resetKeys();
    }

    private void paintTitle(Graphics graphics) {
        for (int i = 0; i < defaultState; ++i) {
            for (int j = 0; j < frameDelay; ++j) {
                Resource.drawResource(graphics, 1322, j * 32, i * 32, 0);
            }
        }
        graphics.setColor(0xFFFFFF);
        if (this.hudSlot == 0) {
            this.drawWrappedText(graphics, this.prologueText, 15, ScreenSize.height / 2, ScreenSize.width - 30, ScreenSize.height / 2 - Resource.getSprite(51).getHeight(), this.endingStep, 1);
        } else {
            this.drawWrappedText(graphics, this.epilogueText, 15, ScreenSize.height / 2, ScreenSize.width - 30, ScreenSize.height / 2 - Resource.getSprite(51).getHeight(), this.endingStep, 1);
        }
        graphics.setColor(0);
        Resource.drawResource(graphics, 3026, ScreenSize.width - Resource.getSprite(3026).getWidth(), ScreenSize.height - Resource.getSprite(3026).getHeight(), 0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height / 2 - 10);
        // The caller's clip is saved so that the narrower clip set for the HUD picture can be
        // undone at the end.
        int[] nArray = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        graphics.setClip(40, 5, ScreenSize.width - 80, ScreenSize.height / 2 - 20);
        this.hudTarget.draw(graphics, 0);
        // Index ranges choose the tile: 0-9 use hudIds[4], 10-19 use hudIds[0], 20-28 use
        // hudIds[1] and 30-38 use hudIds[2]. Index 29, index 39 and everything above use
        // hudIds[3].
        for (int i = 0; i < this.hudGrid.length; ++i) {
            if (i < 10) {
                Resource.drawResource(graphics, this.hudIds[4], this.hudGrid[i][0], this.hudGrid[i][1], 0);
                continue;
            }
            if (i >= 10 && i < 20) {
                Resource.drawResource(graphics, this.hudIds[0], this.hudGrid[i][0], this.hudGrid[i][1], 0);
                continue;
            }
            if (i >= 20 && i < 29) {
                Resource.drawResource(graphics, this.hudIds[1], this.hudGrid[i][0], this.hudGrid[i][1], 0);
                continue;
            }
            if (i >= 30 && i < 39) {
                Resource.drawResource(graphics, this.hudIds[2], this.hudGrid[i][0], this.hudGrid[i][1], 0);
                continue;
            }
            Resource.drawResource(graphics, this.hudIds[3], this.hudGrid[i][0], this.hudGrid[i][1], 0);
        }
        graphics.setClip(nArray[0], nArray[1], nArray[2], nArray[3]);
    }

    private void clearHud() {
        if (this.hudTarget != null) {
            this.hudTarget.animation.updateAll();
        }
        // These are the title resources drawn by paintTitle; they are evicted here so the cache
        // does not keep them after the title screen.
        ResourceCache.removeResource(2751);
        ResourceCache.removeResource(2764);
        ResourceCache.removeResource(3026);
        ResourceCache.removeResource(1322);
        this.endingTime = 0L;
        this.hudGrid = null;
        this.hudTarget = null;
    }

    private void startEnding() {
        this.endingRow = 0;
        // With no active entries, the ending screen is skipped and play goes straight to phase 13.
        if (this.dialog2.activeIds.length != 0) {
            this.endingViews = new AnimPlayer[this.dialog2.activeIds.length];
            for (int i = 0; i < this.endingViews.length; ++i) {
                short s = ((Character) this.dialog2.spriteTable.entries.get(new Short(this.dialog2.activeIds[i]))).resId;
                this.endingViews[i] = new AnimPlayer(Resource.getAnimation(s), 0, 0, -1);
                this.endingViews[i].play(2, -1);
                this.endingViews[i].x = ScreenSize.width / 2;
                // Entries are stacked 55 pixels apart, starting 50 pixels below one fifth of the
                // screen height.
                this.endingViews[i].y = ScreenSize.height / 5 + i * 55 + 50 + this.endingRow;
                // Only an entry at stage 1 gets the highlight animation; if several entries
                // qualify, the last one wins.
                if (((Character) this.dialog2.spriteTable.entries.get(new Short(this.dialog2.activeIds[i]))).stage != 1) continue;
                this.endingFocus = new AnimPlayer(Resource.getAnimation(1429), 0, 0);
                this.endingFocus.x = this.endingViews[i].x;
                this.endingFocus.y = this.endingViews[i].y;
                this.endingFocus.play(1, -1);
            }
        } else {
            this.phase = 13;
            this.startScroll();
            this.clearEnding();
            this.elapsedTime = System.currentTimeMillis();
        }
    }

    private void updateEndingSprites() {
        for (int i = 0; i < this.endingViews.length; ++i) {
            this.endingViews[i].updateAll();
        }
        if (this.endingFocus != null) {
            this.endingFocus.updateAll();
        }
    }

    private void handleEndingInput() {
        if (GameCanvas.wasPressed(65536) || GameCanvas.wasPressed(131072)) {
            this.phase = 13;
            this.startScroll();
            this.clearEnding();
            this.elapsedTime = System.currentTimeMillis();
        }
        // These reads seem only to clear pending presses of keys 2 and 1, so they cannot fire
        // later.
        GameCanvas.wasPressed(2);
        GameCanvas.wasPressed(1);
        GameCanvas.resetKeys();
    }

    private void paintEndingScreen(Graphics graphics) {
        this.paintScene(graphics);
        GameScreen.drawBorderFrame(graphics, 7, 7, (ScreenSize.width - 210) / 2, ScreenSize.height / 15, 1, 0);
        Resource.drawResource(graphics, 54, 0, ScreenSize.height - Resource.getSprite(54).getHeight(), 0);
        graphics.setColor(0xFFFFFF);
        if (this.endingFocus != null) {
            this.endingFocus.draw(graphics, 0);
        }
        if (this.endingViews != null) {
            // Only the first entry and its description are drawn, even when several views were
            // created.
            this.endingViews[0].draw(graphics, 0);
            if (((Character) this.dialog2.spriteTable.entries.get(new Short(this.dialog2.activeIds[0]))).description != null) {
                this.drawWrappedText(graphics, ((Character) this.dialog2.spriteTable.entries.get(new Short(this.dialog2.activeIds[0]))).description, 70, ScreenSize.height / 5 + 60 + 10 + this.endingRow, ScreenSize.width - 140, 4 * this.font.getHeight() + 10, 0, 1);
            }
        }
    }

    private void clearEnding() {
        // The animation is released before the references are nulled; after this,
        // paintEndingScreen draws nothing more from the ending.
        if (this.endingViews != null && this.endingViews[0] != null) {
            this.endingViews[0].animation.updateAll();
        }
        if (this.endingFocus != null) {
            this.endingFocus.animation.updateAll();
        }
        this.endingViews = null;
        this.endingFocus = null;
    }

    private void handleEndingPage() {
        if (GameCanvas.wasPressed(65536)) {
            // Key 65536 moves to the next name and acts on leaving only after the last one; key
            // 262144 skips straight to the exit below.
            if (this.endingX < this.endingNames.length - 1) {
                this.endingX++;
            } else if (this.endingY == 0) {
                // A non-zero dialog2.offsetX leads into the ending sequence; otherwise the turn is
                // reset and play goes to phase 13.
                if (this.dialog2.offsetX != 0) {
                    this.phase = 19;
                    this.startEnding();
                } else {
                    this.startScroll();
                    this.phase = 13;
                }
            } else {
                this.phase = 8;
            }
        }
        if (GameCanvas.wasPressed(262144)) {
            if (this.endingY == 0) {
                if (this.dialog2.offsetX != 0) {
                    this.phase = 19;
                    this.startEnding();
                } else {
                    this.startScroll();
                    this.phase = 13;
                }
            } else {
                this.phase = 8;
            }
        }
        GameCanvas.resetKeys();
    }

    private void paintEndingList(Graphics graphics) {
        this.paintScene(graphics);
        if (((Character) this.dialog2.spriteTable.entries.get(new Short(this.endingSpriteIds[this.endingX]))).iconId >= 0) {
            Resource.drawResource(graphics, ((Character) this.dialog2.spriteTable.entries.get(new Short(this.endingSpriteIds[this.endingX]))).iconId, 0, 75, 0);
        }
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < frameDelay; ++j) {
                // The corner tiles of the first and last columns are placed on a 30-pixel spacing,
                // and the others on 31 pixels; transform 2 mirrors the right-hand corner.
                if (i == 0 && (j == 0 || j == frameDelay - 1)) {
                    Resource.drawResource(graphics, iconIds[0], j * 30, 4 * ScreenSize.height / 5 - 18 + i * 31, j == 0 ? 0 : 2);
                    continue;
                }
                if (i == 0) {
                    Resource.drawResource(graphics, iconIds[1], j * 31, 4 * ScreenSize.height / 5 - 18 + i * 31, 0);
                    continue;
                }
                if (j == 0 || j == frameDelay - 1) {
                    if (i != 2) {
                        Resource.drawResource(graphics, iconIds[3], j * 31, 4 * ScreenSize.height / 5 - 18 + i * 31, j == 0 ? 0 : 2);
                        continue;
                    }
                    Resource.drawResource(graphics, iconIds[4], j * 30, 4 * ScreenSize.height / 5 - 18 + i * 31, j == 0 ? 0 : 2);
                    continue;
                }
                if (i == 2) {
                    Resource.drawResource(graphics, iconIds[6], j * 31, 4 * ScreenSize.height / 5 - 18 + i * 31, 0);
                    continue;
                }
                Resource.drawResource(graphics, iconIds[5], j * 31, 4 * ScreenSize.height / 5 - 18 + i * 31, 0);
            }
        }
        graphics.setColor(0xFFFFFF);
        this.drawWrappedText(graphics, ((Character) this.dialog2.spriteTable.entries.get(new Short(this.endingSpriteIds[this.endingX]))).name + ":  " + this.endingNames[this.endingX], 20, 4 * ScreenSize.height / 5 - 13, ScreenSize.width - 40, 5 * this.font.getHeight(), 0, 1);
    }

    public final void setEndingStamp() {
        // This is set only once: later calls keep the first deadline, three minutes (180000 ms)
        // after the first call.
        if (this.endingStamp == 0L) {
            this.endingStamp = System.currentTimeMillis();
            this.endingStamp += 180000L;
        }
    }

    public final void drawWrappedText(Graphics graphics, String string, int n, int n2, int n3, int n4, int n5, int n6) {
        int n7 = n;
        int n8 = n2;
        int[] nArray = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        // The clip height is box height minus 2, so nothing is drawn in the bottom 2 pixels of the
        // box; the caller's clip is saved beforehand and restored at the end.
        graphics.setClip(n, n2, n3, n4 - 2);
        graphics.setFont(this.font);
        // Mode 0 treats the start offset as a number of text lines and mode 1 treats it as pixels,
        // so a caller can scroll either by line or by pixel.
        if (n6 == 0) {
            n8 += n5 * this.font.getHeight();
        } else if (n6 == 1) {
            n8 += n5;
        }
        char[] cArray = string.toCharArray();
        for (int i = 0; i < cArray.length; ++i) {
            // An explicit newline adds 2 pixels of extra spacing; an automatic wrap adds only the
            // font height.
            if (cArray[i] == '\n') {
                n7 = n;
                n8 += this.font.getHeight() + 2;
                continue;
            }
            // Text wraps by character rather than by word; a character that would cross the right
            // edge of the box starts a new line.
            if (n7 + this.font.charWidth(cArray[i]) - n > n3) {
                n7 = n;
                n8 += this.font.getHeight();
            }
            graphics.drawChar(cArray[i], n7, n8, 20);
            n7 += this.font.charWidth(cArray[i]);
        }
        // The y of the last line is stored in endingCount so callers can tell how far the text
        // reached.
        this.endingCount = n8;
        graphics.setClip(nArray[0], nArray[1], nArray[2], nArray[3]);
    }

    public static final int drawNumber(int n, Graphics graphics, int n2, int n3, int n4, int n5) {
        int n6 = 0;
        int n7 = 13;
        int n8 = 17;
        Image image = null;
        // A minus sign is skipped by the digit loops below, so a negative value is drawn without
        // its sign.
        char[] cArray = String.valueOf(n).toCharArray();
        if (n4 == 0) {
            n7 = 10;
            n8 = 10;
            image = Resource.getSprite(codes[0]).getImage();
        } else if (n4 == 1) {
            n7 = 16;
            n8 = 15;
            image = Resource.getSprite(codes[1]).getImage();
        }
        if (n4 == 2) {
            n7 = 8;
            n8 = 10;
            image = Resource.getSprite(codes[2]).getImage();
        }
        if (n4 == 3) {
            n7 = 8;
            n8 = 12;
            image = Resource.getSprite(codes[3]).getImage();
        }
        if (n4 == 4) {
            n7 = 7;
            n8 = 10;
            image = Resource.getSprite(codes[4]).getImage();
        }
        // Mode 0 draws digits from left to right starting at x; any other mode draws them from the
        // last digit leftwards, so x becomes the right edge of the number.
        if (n5 == 0) {
            for (int i = 0; i < cArray.length; ++i) {
                int n9 = cArray[i] - 48;
                if (n9 < 0 || n9 > 9) continue;
                // Each digit is cut from a strip image: digit d is the cell at d times the glyph
                // width, so a 7 in style 0 starts at pixel 70.
                Resource.drawRegionFrame(graphics, image, n9 * n7, 0, n7, n8, 0, n2 + n6, n3, 0);
                n6 += n7;
            }
        } else {
            for (int i = cArray.length - 1; i >= 0; --i) {
                int n10 = cArray[i] - 48;
                if (n10 < 0 || n10 > 9) continue;
                Resource.drawRegionFrame(graphics, image, n10 * n7, 0, n7, n8, 0, n2 + n6, n3, 0);
                n6 -= n7;
            }
        }
        // The width returned is always 13 per character, whatever the actual glyph width of the
        // chosen style.
        return cArray.length * 13;
    }

    public static final void drawColorBox(Graphics graphics, int n, int n2, int n3, int n4, int n5) {
        // Boxes with zero or negative size draw nothing, because createRGBImage needs positive
        // dimensions.
        if (n > 0 && n2 > 0) {
            int[] nArray = new int[n * n2];
            for (int i = 0; i < nArray.length; ++i) {
                if (n5 == 0) {
                    // 0x50 alpha gives a translucent tint; style 0 is white and style 1 is red,
                    // and any other style leaves the pixels fully transparent.
                    nArray[i] = 0x50FFFFFF;
                    continue;
                }
                if (n5 != 1) continue;
                nArray[i] = 0x50FF0000;
            }
            graphics.drawImage(Image.createRGBImage(nArray, n, n2, true), n3, n4, 0);
        }
    }

    public static final Image createColorImage(int n, int n2, int n3) {
        if (n > 0 && n2 > 0) {
            int[] nArray = new int[n * n2];
            for (int i = 0; i < nArray.length; ++i) {
                if (n3 == 0) {
                    nArray[i] = 0x50FFFFFF;
                    continue;
                }
                if (n3 != 1) continue;
                nArray[i] = 0x50FF0000;
            }
            return Image.createRGBImage(nArray, n, n2, true);
        }
        // null is returned for a zero or negative size, so callers must check for it.
        return null;
    }

    public static final void drawGauge(Graphics graphics, int n, int n2, int n3) {
        Image image = null;
        if (n > 0) {
            image = Resource.getSprite(22).getImage();
            for (int i = 0; i < n; ++i) {
                Resource.drawRegionFrame(graphics, image, 0, 5, Resource.getSprite(22).getHeight(), 20, 0, n2 + Resource.getSprite(22).getWidth() + i * 15, n3, 0);
            }
        }
        Resource.drawResource(graphics, 22, n2, n3, 0);
        // A negative count places the end cap at half the cap width, so the body is drawn with no
        // segments.
        if (n < 0) {
            Resource.drawResource(graphics, 22, n2 + Resource.getSprite(22).getWidth() / 2, n3, 2);
        } else {
            // The end cap goes just after the last 15-pixel segment; with 3 segments it sits 45
            // pixels past the first cap.
            Resource.drawResource(graphics, 22, n2 + Resource.getSprite(22).getWidth() + n * 15, n3, 2);
        }
    }

    /**
     * Draws a frame from 31 by 32 pixel tiles, n rows by n2 columns. Style 0 uses costIcons and
     * style 1 uses iconIds; any other style leaves the array null and fails on the first tile.
     */
    public static final void drawBorderFrame(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6) {
        short[] sArray = null;
        if (n6 == 0) {
            sArray = costIcons;
        } else if (n6 == 1) {
            sArray = iconIds;
        }
        for (int i = 0; i < n; ++i) {
            for (int j = 0; j < n2; ++j) {
                if (i == 0 && j == 0) {
                    // Variant 2 replaces the top-left corner with a mirrored right corner plus an
                    // edge piece; variant 1 does the same at the top-right corner.
                    if (n5 != 2) {
                        Resource.drawResource(graphics, sArray[0], n3, n4, 0);
                        continue;
                    }
                    Resource.drawResource(graphics, sArray[2], n3 + 1, n4, 2);
                    Resource.drawResource(graphics, sArray[1], n3 + 5, n4, 2);
                    continue;
                }
                if (i == 0 && j == n2 - 1) {
                    if (n5 != 1) {
                        Resource.drawResource(graphics, sArray[2], n3 + j * 31 - 2, n4, 0);
                        continue;
                    }
                    Resource.drawResource(graphics, sArray[0], n3 + j * 31 - 10, n4, 2);
                    continue;
                }
                if (i == 0) {
                    Resource.drawResource(graphics, sArray[1], n3 + j * 31, n4, 0);
                    continue;
                }
                if (j == 0 && i != 0 && i != n - 1) {
                    Resource.drawResource(graphics, sArray[3], n3, n4 + i * 32, 0);
                    continue;
                }
                if (j == n2 - 1 && i != 0 && i != n - 1) {
                    Resource.drawResource(graphics, sArray[7], n3 + j * 31 - 2, n4 + i * 32, 0);
                    continue;
                }
                if (i == n - 1 && j == 0) {
                    Resource.drawResource(graphics, sArray[4], n3, n4 + i * 32, 0);
                    continue;
                }
                if (i == n - 1 && j == n2 - 1) {
                    Resource.drawResource(graphics, sArray[8], n3 + j * 31 - 2, n4 + i * 32, 0);
                    // The extra ornament near the bottom-right corner needs at least 4 rows and 4
                    // columns, because it is placed two tiles inward.
                    if (n2 < 4 || n < 4) continue;
                    Resource.drawResource(graphics, sArray[9], n3 + (j - 2) * 31 - 4, n4 + (i - 2) * 32 - 1, 0);
                    continue;
                }
                if (i == n - 1) {
                    Resource.drawResource(graphics, sArray[6], n3 + j * 31, n4 + i * 32, 0);
                    continue;
                }
                Resource.drawResource(graphics, sArray[5], n3 + j * 31, n4 + i * 32, 0);
            }
        }
    }

    /**
     * Prepares a screen transition. The cell grid is stored as
     * {cell width, cell height, columns, rows}.
     */
    public static final void startTransition(byte by, boolean bl) {
        recordKind = by;
        saveLoaded = bl;
        switch (recordKind) {
            case 0: {
                if (saveSpriteIds != null) {
                    saveSpriteIds = null;
                }
                lastSaveTime = 30L;
                saveVersion = 4;
                // The column count is the width divided by 35, rounded up so a partial cell at the
                // edge is still covered; for example a width of 240 gives 6 remaining 30, so 7
                // columns.
                short s = (short)(ScreenSize.width / 35 + (ScreenSize.width % 35 != 0 ? 1 : 0));
                int n = ScreenSize.height / 35 + (ScreenSize.height % 35 != 0 ? 1 : 0);
                short[] sArray = new short[]{35, 35, s, (short)n};
                saveSpriteIds = sArray;
                break;
            }
            case 1: {
                if (saveSpriteIds != null) {
                    saveSpriteIds = null;
                }
                lastSaveTime = 50L;
                short s = ScreenSize.width;
                saveVersion = 2;
                // The stripe count is rounded up the same way; for example a height of 320 gives
                // 16 stripes, and 330 gives 17.
                int n = ScreenSize.height / 20 + (ScreenSize.height % 20 != 0 ? 1 : 0);
                short[] sArray = new short[]{s, 20, 1, (short)n};
                saveSpriteIds = sArray;
                break;
            }
            case 2: {
                if (saveSpriteIds != null) {
                    saveSpriteIds = null;
                }
                lastSaveTime = 50L;
                short s = ScreenSize.height;
                saveVersion = 2;
                int n = ScreenSize.width / 20 + (ScreenSize.width % 20 != 0 ? 1 : 0);
                short[] sArray = new short[]{20, s, (short)n, 1};
                saveSpriteIds = sArray;
            }
        }
        // The start time is stored here, and drawTransition measures its steps from it.
        playTime = System.currentTimeMillis();
    }

    /**
     * Draws the current transition frame; returns false once it has finished.
     */
    public static final boolean drawTransition(Graphics graphics) {
        // Frame step count since the transition began: each step lasts lastSaveTime ms (30 for the
        // tile wipe, 50 for the stripe wipes), so after 600 ms a tile wipe is at step 20.
        int n = (int)((System.currentTimeMillis() - playTime) / lastSaveTime);
        graphics.setColor(0);
        switch (recordKind) {
            case 0: {
                if (saveLoaded) {
                    for (int i = 0; i < saveSpriteIds[3]; ++i) {
                        for (int j = 0; j < saveSpriteIds[2]; ++j) {
                            // Cells open diagonally: cell (row i, column j) starts growing (i + j)
                            // * saveVersion steps after the top-left one, so with saveVersion 4
                            // cell (1, 2) starts at step 12.
                            int n2 = n - (i + j) * saveVersion;
                            if (n2 <= 0) continue;
                            // Once a cell starts, its filled square grows by one pixel per step,
                            // capped at the cell size, and stays centred by the half-difference
                            // offsets below.
                            int n3 = n2 > saveSpriteIds[0] ? saveSpriteIds[0] : n2;
                            int n4 = n2 > saveSpriteIds[1] ? saveSpriteIds[1] : n2;
                            int n5 = (saveSpriteIds[0] - n3) / 2;
                            int n6 = (saveSpriteIds[1] - n4) / 2;
                            graphics.fillRect(n5 + j * saveSpriteIds[0], n6 + i * saveSpriteIds[1], n3, n4);
                        }
                    }
                } else {
                    for (int i = 0; i < saveSpriteIds[3]; ++i) {
                        for (int j = 0; j < saveSpriteIds[2]; ++j) {
                            // In this direction the order is reversed: the bottom-right cell has
                            // distance 0 and the top-left cell has distance rows + columns - 2, so
                            // the wipe runs from the far corner back.
                            int n7 = saveSpriteIds[3] - i + saveSpriteIds[2] - j - 2;
                            int n8 = n - n7 * saveVersion;
                            // A cell whose turn has not come is still fully covered, so the whole
                            // cell is filled.
                            if (n8 <= 0) {
                                graphics.fillRect(j * saveSpriteIds[0], i * saveSpriteIds[1], saveSpriteIds[0], saveSpriteIds[1]);
                                continue;
                            }
                            // The covered area shrinks by one pixel per step from full size to
                            // zero, centred in the cell.
                            int n9 = saveSpriteIds[0] - (n8 > saveSpriteIds[0] ? saveSpriteIds[0] : n8);
                            int n10 = saveSpriteIds[1] - (n8 > saveSpriteIds[1] ? saveSpriteIds[1] : n8);
                            int n11 = (saveSpriteIds[0] - n9) / 2;
                            int n12 = (saveSpriteIds[1] - n10) / 2;
                            graphics.fillRect(n11 + j * saveSpriteIds[0], n12 + i * saveSpriteIds[1], n9, n10);
                        }
                    }
                }
                // The last cell starts at (rows + columns - 2) * saveVersion steps; the transition
                // ends once that cell has had enough further steps to reach its full width and
                // height.
                int n13 = saveSpriteIds[3] + saveSpriteIds[2] - 2;
                // Returning false tells the caller to stop drawing the transition.
                if (n - n13 * saveVersion >= saveSpriteIds[0] && n - n13 * saveVersion >= saveSpriteIds[1]) {
                    return false;
                }
                break;
            }
            case 1: {
                if (saveLoaded) {
                    for (int i = 0; i < saveSpriteIds[3]; ++i) {
                        for (int j = 0; j < saveSpriteIds[2]; ++j) {
                            int n14 = n - (i + j) * saveVersion;
                            if (n14 <= 0) continue;
                            int n15 = n14 > saveSpriteIds[1] ? saveSpriteIds[1] : n14;
                            // Stripes span the full width (one column), so the horizontal offset
                            // is always zero and only the height grows.
                            int n16 = (saveSpriteIds[0] - saveSpriteIds[0]) / 2;
                            int n17 = (saveSpriteIds[1] - n15) / 2;
                            graphics.fillRect(n16 + j * saveSpriteIds[0], n17 + i * saveSpriteIds[1], saveSpriteIds[0], n15);
                        }
                    }
                } else {
                    for (int i = 0; i < saveSpriteIds[3]; ++i) {
                        for (int j = 0; j < saveSpriteIds[2]; ++j) {
                            int n18 = saveSpriteIds[3] - i + saveSpriteIds[2] - j - 2;
                            int n19 = n - n18 * saveVersion;
                            if (n19 <= 0) {
                                graphics.fillRect(j * saveSpriteIds[0], i * saveSpriteIds[1], saveSpriteIds[0], saveSpriteIds[1]);
                                continue;
                            }
                            int n20 = saveSpriteIds[1] - (n19 > saveSpriteIds[1] ? saveSpriteIds[1] : n19);
                            int n21 = (saveSpriteIds[0] - saveSpriteIds[0]) / 2;
                            int n22 = (saveSpriteIds[1] - n20) / 2;
                            graphics.fillRect(n21 + j * saveSpriteIds[0], n22 + i * saveSpriteIds[1], saveSpriteIds[0], n20);
                        }
                    }
                }
                int n23 = saveSpriteIds[3] + saveSpriteIds[2] - 2;
                // Horizontal stripes only change height, so finishing depends on the cell height
                // alone.
                if (n - n23 * saveVersion >= saveSpriteIds[1]) {
                    return false;
                }
                break;
            }
            case 2: {
                if (saveLoaded) {
                    for (int i = 0; i < saveSpriteIds[3]; ++i) {
                        for (int j = 0; j < saveSpriteIds[2]; ++j) {
                            int n24 = n - (i + j) * saveVersion;
                            if (n24 <= 0) continue;
                            int n25 = n24 > saveSpriteIds[0] ? saveSpriteIds[0] : n24;
                            int n26 = (saveSpriteIds[0] - n25) / 2;
                            // Vertical stripes span the full height (one row), so the vertical
                            // offset is always zero and only the width changes.
                            int n27 = (saveSpriteIds[1] - saveSpriteIds[1]) / 2;
                            graphics.fillRect(n26 + j * saveSpriteIds[0], n27 + i * saveSpriteIds[1], n25, saveSpriteIds[1]);
                        }
                    }
                } else {
                    for (int i = 0; i < saveSpriteIds[3]; ++i) {
                        for (int j = 0; j < saveSpriteIds[2]; ++j) {
                            int n28 = saveSpriteIds[3] - i + saveSpriteIds[2] - j - 2;
                            int n29 = n - n28 * saveVersion;
                            if (n29 <= 0) {
                                graphics.fillRect(j * saveSpriteIds[0], i * saveSpriteIds[1], saveSpriteIds[0], saveSpriteIds[1]);
                                continue;
                            }
                            int n30 = saveSpriteIds[0] - (n29 > saveSpriteIds[0] ? saveSpriteIds[0] : n29);
                            int n31 = (saveSpriteIds[0] - n30) / 2;
                            int n32 = (saveSpriteIds[1] - saveSpriteIds[1]) / 2;
                            graphics.fillRect(n31 + j * saveSpriteIds[0], n32 + i * saveSpriteIds[1], n30, saveSpriteIds[1]);
                        }
                    }
                }
                int n33 = saveSpriteIds[3] + saveSpriteIds[2] - 2;
                // Vertical stripes only change width, so finishing depends on the cell width
                // alone.
                if (n - n33 * saveVersion >= saveSpriteIds[0]) {
                    return false;
                }
                break;
            }
        }
        return true;
    }

    private void saveSlot(int slot) {
        // A negative slot is ignored, so nothing is written.
        if (slot >= 0) {
            this.setRecord(1, slot);
        }
    }

/**
 * The in-game battle screen: draws the map, the units and the HUD and handles the battle keys.
 */
    /** Places a sprite at the centre of its map cell, relative to the scroll offsets. */
    public final void layoutSprite(AnimPlayer sprite) {
        // Cell index is row-major: column = index % columns, row = index / columns, where columns
        // is the length of the first grid row. E.g. with 10 columns and 32-pixel cells, index 23
        // gives column 3, so x = 3*32 + 16 - viewX = 112 - viewX.
        sprite.x = sprite.speed % dialog2.renderer.map.marker.cells[0].length * dialog2.renderer.map.marker.cellWidth
                + dialog2.renderer.map.marker.cellWidth / 2 - viewX;
        // Same split for the row: index 23 with 10 columns is row 2, so with 24-pixel cells y =
        // 2*24 + 12 - viewY = 60 - viewY. Both results are screen coordinates, so they
        // go stale when the scroll offsets change and must be recomputed.
        sprite.y = sprite.speed / dialog2.renderer.map.marker.cells[0].length * dialog2.renderer.map.marker.cellHeight
                + dialog2.renderer.map.marker.cellHeight / 2 - viewY;
    }

    public final int frameOf(int cell) {
        // Returns the raw link value; callers treat negative as "nothing here", 0, 1 and 2 as
        // distinct cell kinds. The index must be inside cellLinks or this throws.
        return dialog2.cellLinks[cell];
    }

    /** Prepares the tables and sprites for a new level. */
    private void startLevel() {

        // The ball animation is built once and reused across levels; resetGame nulls it, so the
        // next startLevel rebuilds it.
        if (ballSprite == null) {
            ballSprite = new AnimPlayer(Resource.getAnimation(61), 0, 0, 0);
        }
        activeSlots = new Hashtable();
        pendingUnits = new Hashtable();
        buildings = new Hashtable();
        buildingCount = 0;
        count = 0 ;
        // Restarts the ball animation for the new level; it is drawn every frame by paintScene, so
        // it must be non-null before the first paint.
        ballSprite.play(0, -1);
        initFlags();
        viewX = 0;
        viewY = 0;
        keyRepeat = 3;
        busy = false;
        // Start time of the level; the 2-second intro flash, the wave start and the 33-second
        // bonus countdown are all measured from this value.
        elapsedTime = System.currentTimeMillis();
        updateAvatar();

        flags[0] = false;
        // Only for version 0 maps: reads the stored tutorial state into difficulty and builds the
        // flashing highlight image, sized two pixels smaller than a cell in each direction.
        if (dialog2.version == 0) {
            difficulty = (byte) readSlotTwo();
            backgroundImage = createColorImage(dialog2.renderer.map.marker.cellWidth - 2, dialog2.renderer.map.marker.cellHeight - 2, 1);
            // Turns on the intro flash; paintScene clears it after 2 seconds and sets flags[1],
            // which starts the wave.
            flags[0] = true;
        }

    }

    /** Per-frame update: tutorial step and the start of the wave once the flash is over. */
    private void checkLevelEnd() {
        updateBattle();
        // The byte cast wraps the target cell index, so on grids wider than about 25 columns the
        // comparison is against a wrapped value rather than row 5, column 3.
        if (flagPair[1]&& difficulty == 0 && focusIndex == 0&& avatarSprite.speed == (byte) (5 * dialog2.renderer.map.marker.cells[0].length + 3)) {
            phase = 16;
            selectOption(1);
        }


        // Runs once when the intro flash has ended and at least one slot is active: releases every
        // pending unit, then clears the flag so it does not repeat.
        if (flags[1] && activeSlots.size() > 0) {
            flags[1] = false;
            for (keyEnum = pendingUnits.keys(); keyEnum
                    .hasMoreElements();) {
                currentUnit = (Character) pendingUnits
                        .get((Integer) keyEnum.nextElement());

                currentUnit.active = true;

            }
            // With difficulty 0 the first wave also marks the stored tutorial state and rereads
            // it, so difficulty reflects the saved value from here on.
            if (difficulty == 0 ) {
                markSlotTwo();
                difficulty = (byte) readSlotTwo();

            }

            // The intro resources are not needed after the wave starts; they are released here to
            // free memory.
            ResourceCache.reloadImage(3048);
            ResourceCache.removeResource(3048);
            ResourceCache.removeResource(3058);
        }

    }
    /** Handles the soft keys and passes any other pressed key on. */
    private void handleInput() {

        int keyCode = 0;

        // Each branch is exclusive: only the first matching soft key in a frame is handled, and
        // any other pressed key is forwarded as a raw key code.
        if (GameCanvas.wasPressed(131072)) {
            nextPhase = 10;
            phase = 12;
            initItemMenu();
        } else if (GameCanvas.wasPressed(65536)
                            && (readSlotTwo() >= 1 || focusIndex ==1)) {

                if (frameOf(avatarSprite.speed) >= 0) {

                    if (frameOf(avatarSprite.speed) == 0) {
                        // Below 36 active slots mode 2 opens; at 36 or more mode 5 opens instead,
                        // both returning to phase 10.
                        if (activeSlots.size() < 36) {
                            setMode2(2);
                            nextPhase = 10;
                            phase = 11;
                        }else{
                            setMode2(5);
                            nextPhase = 10;
                            phase = 11;
                        }
                        // On the second tutorial hint the first use of this key also advances the
                        // stored tutorial state and clears the selection.
                        if(focusIndex == 1&& difficulty == 0) {
                            markSlotTwo();
                            difficulty = (byte) readSlotTwo();
                            clearSelection();
                        }
                    } else if (frameOf(avatarSprite.speed) != 1 && frameOf(avatarSprite.speed) == 2) {
                        setMode2(3);
                        nextPhase = 10;
                        phase = 11;
                    }
                }
            }else if (GameCanvas.wasPressed(262144)) {
                nextPhase = 10;
                phase = 1;
                setMode3(1);

            }
        else if (GameCanvas.wasPressed(16384)) {
                // Toggles the health bar display; the flag is read only by paintScene.
                soundOn = !soundOn;
            } else if (GameCanvas.pressedKeys != 0) {
                keyCode = GameCanvas.pressedKeys;
            }



        // Raw keys are dropped once dialog2 is null, which happens after resetGame.
        if (keyCode != 0 && dialog2 != null) {
            moveAvatar(keyCode);
        }
        // Keys are cleared every frame, so a press that is not handled in this frame is lost.
        GameCanvas.resetKeys();

    }
    /** Display the game. */
    private void paintScene(Graphics g) {

        // The map is drawn first; everything after it is layered on top in code order.
        dialog2.renderer.drawMap(g, viewX, viewY);


        if (!deathMarks.isEmpty()) {
            // Iterates from the end so the earliest entries are painted last and appear on top.
            for (int i = deathMarks.size() - 1; i >= 0; i--) {
                deathSprite = (AnimPlayer) deathMarks.elementAt(i);
                // Drawn only if the sprite overlaps the horizontal screen span, using the
                // animation's frame-0 horizontal offset as its half-width.
                if (deathSprite.x + deathSprite.animation.getOffsetX(0) > 0
                        && deathSprite.x - deathSprite.animation.getOffsetX(0) < ScreenSize.width) {
                    deathSprite.draw(g, 0);
                }
            }
        }

        if (unitOrder.size() > 0) {

            for (int i = 0; i < unitOrder.size(); i++) {
                Integer value = (Integer) unitOrder.elementAt(i);
                // unitOrder holds keys of two kinds: pending unit keys, and keys whose hundreds
                // digit names an active slot.
                if (pendingUnits.containsKey(value)) {
                    currentUnit = (Character) pendingUnits.get(value);
                    currentSprite = currentUnit.getPlayers()[0];


                    // Visibility test uses half a cell width on each side of the sprite's centre.
                    if (currentSprite.x + dialog2.renderer.map.marker.cellWidth / 2 >= 0
                            && currentSprite.x - dialog2.renderer.map.marker.cellWidth / 2 < ScreenSize.width) {

                        // The second player is drawn before the first so it sits underneath.
                        currentUnit.getPlayers()[1].draw(g, 0);
                        currentSprite.draw(g, 0);

                        if(currentUnit.tier ==1){
                            if (attachments.containsKey(new Short(currentUnit.price)) ) {
                                attachSprite = (AnimPlayer)attachments.get(new Short(currentUnit.price));
                                attachSprite.draw(g, 0);
                            }
                        }

                        if (currentUnit.stage == 1) {
                            Character unitInfo = (Character) dialog2.entriesByIndex.get(new Integer(currentUnit.slotIndex));
                            String name = unitInfo.name;
                            // The name is centred on the sprite and placed 70 pixels above it.
                            g.drawString(name, currentSprite.x - font.stringWidth(name) / 2, currentSprite.y - 70, 0);
                        }

                        if (soundOn) {
                            int typeHp = 0;
                            if((Character) dialog2.spriteTable.entries.get(new Short (currentUnit.typeId) )!= null)
                                typeHp = ((Character) dialog2.spriteTable.entries.get(new Short (currentUnit.typeId) )).hp;

                            // The bar is skipped for dead units, unknown types, or HP above the
                            // type's maximum, which also avoids dividing by zero.
                            if (currentUnit.hp > 0 && typeHp > 0 && currentUnit.hp <= typeHp) {

                                // Bar width scales to 24 pixels: 12 HP of 48 gives 24*12/48 = 6
                                // pixels.
                                Resource.drawRegionFrame(g, Resource.getSprite(2908).getImage(), 0, 0,
                                        24 * currentUnit.hp / typeHp, 2,
                                        0, currentSprite.x - 10, currentSprite.y - 50, 0);
                            }
                        }
                    }

                    // marker at the right edge for units still off screen
                    if (currentSprite.x > ScreenSize.width) {
                        Resource.drawResource(g, 2813, ScreenSize.width - Resource.getSprite(2813).getWidth(),
                                (currentSprite.speed / dialog2.renderer.map.marker.cells[0].length)
                                        * dialog2.renderer.map.marker.cellHeight - viewY, 0);
                    }
                    // During the first 2 seconds after the intro ends each drawn unit is held
                    // inactive and the wave banner is shown centred.
                    if (flags[1] && System.currentTimeMillis() - elapsedTime <= 2000L) {
                        Resource.drawResource(g, spriteIds[3],
                                (ScreenSize.width - Resource.getSprite(spriteIds[3]).getWidth()) / 2,
                                (ScreenSize.height - Resource.getSprite(spriteIds[3]).getHeight()) / 2, 0);
                        currentUnit.active = false;
                    } else if (flags[1]
                            &&       System.currentTimeMillis() - elapsedTime >= 2000L) {
                        // After 2 seconds the tutorial switches to phase 16 on its first step, if
                        // that step has not been taken.
                        if(difficulty == 0 && flagPair[0] ){

                            phase = 16;
                            selectOption(0);
                        }
                    }

                }
                else {
                        // Active slot keys are stored as the key divided by 100, so key 1234 maps
                        // to slot 12; the byte cast wraps results above 127.
                        byte resIndex = (byte)(value.shortValue() / 100);

                        if (activeSlots.containsKey(new Byte(resIndex))) {
                            currentUnit2 = (Character)activeSlots.get(new Byte(resIndex));
                            currentSprite2 = currentUnit2.getPlayers()[0];
                            if (currentSprite2 != null && currentSprite2.x + dialog2.renderer.map.marker.cellWidth / 2 > 0 && currentSprite2.x - dialog2.renderer.map.marker.cellWidth / 2 < ScreenSize.width) {
                                currentSprite2.draw(g, 0);
                                if (soundOn) {
                                    int typeHp = 0;
                                    if ((Character) dialog2.entriesById.get(new Short(currentUnit2.typeId)) != null) {
                                        typeHp = ((Character) dialog2.entriesById.get(new Short(currentUnit2.typeId))).hp;
                                    }

                                    if (currentUnit2.hp > 0 && typeHp > 0 && currentUnit2.hp <= typeHp) {
                                        // The bar is positioned from the cell, not the sprite: 10
                                        // pixels right of the cell's left edge and 30 pixels above
                                        // its top.
                                        Resource.drawRegionFrame(g, Resource.getSprite(2908).getImage(), 0, 0, 24 * currentUnit2.hp / typeHp, 2,
                                                0, currentSprite2.speed % dialog2.renderer.map.marker.cells[0].length * dialog2.renderer.map.marker.cellWidth + 10 - viewX,
                                                currentSprite2.speed / dialog2.renderer.map.marker.cells[0].length * dialog2.renderer.map.marker.cellHeight - 30 - viewY, 0);
                                    }
                                }
                            }
                        }
                    }

            }
        }


         if (!damageTexts.isEmpty()) {
            for (int i = damageTexts.size() - 1; i >= 0; i--) {
                bossSlot = (AnimPlayer) damageTexts.elementAt(i);
                if (bossSlot.x + bossSlot.animation.getOffsetX(0) > 0
                        && bossSlot.x - bossSlot.animation.getOffsetX(0) < ScreenSize.width) {
                    bossSlot.draw(g, 0);
                }
            }
        }

        // rising damage numbers: {cell, value, remaining ticks}
        for (int i = damageLog.size() - 1; i >= 0; i--) {
            // Each entry is {cell, value, remaining ticks}; the ticks count down once per paint,
            // so the number moves 2 pixels up each frame.
            int pos[] = (int[]) damageLog.elementAt(i);
            int va = pos[0] % dialog2.renderer.map.marker.cells[0].length;
            int ra = pos[0] / dialog2.renderer.map.marker.cells[0].length;


            if (va * dialog2.renderer.map.marker.cellWidth - viewX > 0
                    && va * dialog2.renderer.map.marker.cellWidth - viewX < ScreenSize.width) {

                Resource.drawRegionFrame(g, Resource.getSprite(codes[3]).getImage(), 80, 0, 8, 12,
                        0, va * dialog2.renderer.map.marker.cellWidth - viewX - 8,
                        (ra - 1) * dialog2.renderer.map.marker.cellHeight + pos[2] * 2 - viewY, 0);
                drawNumber(pos[1],g,va * dialog2.renderer.map.marker.cellWidth - viewX,
                            (ra - 1) * dialog2.renderer.map.marker.cellHeight + pos[2] * 2 - viewY,
                        3,0);

            }


            // The tick is decremented even when the number is off screen, so it still expires.
            pos[2]--;
            if (pos[2] < 0) {
                damageLog.removeElementAt(i);
            }
        }


        entryEnum = buildings.keys();
        // At most buildingCount buildings are visited, in hashtable order, which is not insertion
        // order.
        for (int i = 0; i < buildingCount && entryEnum.hasMoreElements(); i++) {
            Integer value = (Integer) entryEnum.nextElement();
            battleState = (Unit) buildings.get(value);
            // Only buildings whose byte value is 0 are drawn.
            if(battleState.byteValue != 0){
                continue;
            }
            buildingSprite=battleState.getPlayer();
            if (buildingSprite.x + buildingSprite.animation.getOffsetX(0) > 0
                    && buildingSprite.x - buildingSprite.animation.getOffsetX(0) < ScreenSize.width) {

                // Buildings with index 1 are drawn with mode 2, except ids 19, 20, 25 and 28.
                if (battleState.index == 1 && (battleState.id != 19 && battleState.id !=20
                        && battleState.id != 28 && battleState.id != 25))
                    buildingSprite.draw(g, 2);
                else
                    buildingSprite.draw(g, 0);
            }
        }

        ballSprite.draw(g, 0);

        // HUD
        drawNumber(budget, g, Resource.getSprite(47).getWidth() - Resource.getSprite(48).getWidth() / 2- 3, 3, 2, 1);

        // The HP bar needs both a positive maximum for this level and HP left; the first check
        // also prevents division by zero. E.g. 40 HP of 88 fills 40/88 of the bar image.
        if (levelTable[hpLeft] > 0 && level > 0) {
            Resource.drawResource(g, 3105, ((ScreenSize.width -
                    Resource.getSprite(3105).getWidth()) / 2)+4, 2, 0);
            Resource.drawRegionFrame(g, Resource.getSprite(5).getImage(), 0, 0,
                    Resource.getSprite(5).getWidth() * level / levelTable[hpLeft], 5, 0, (ScreenSize.width
                            - Resource.getSprite(5).getWidth()) / 2 +4, 6, 0);
        }
        Resource.drawResource(g, cursorSpriteIds[0],
                ScreenSize.width - 2*Resource.getSprite(cursorSpriteIds[0]).getWidth()-33, 2, 0);
        // When offsetX is 6 a single number is shown: offsetY plus ten per bonus level, shifted
        // further right once it reaches three digits.
        if(dialog2.offsetX ==6) {
            drawNumber((dialog2.offsetY+bonusLevel*10), g,
                    ScreenSize.width - 2*Resource.getSprite(cursorSpriteIds[0]).getWidth() -33
                            + Resource.getSprite(cursorSpriteIds[0]).getWidth()+(dialog2.offsetY+bonusLevel*10 >99 ?22:17), 2, 2, 1);
        } else {
            // Otherwise the value is drawn as offsetX, a separator glyph, then stageType.
            drawNumber(dialog2.offsetX, g,
                    ScreenSize.width - 2*Resource.getSprite(cursorSpriteIds[0]).getWidth() -33
                            + Resource.getSprite(cursorSpriteIds[0]).getWidth()+2, 3, 2, 1);
            Resource.drawRegionFrame(g, Resource.getSprite(6).getImage(), 80, 0, 8, 10,
                    0, ScreenSize.width - 2 * Resource.getSprite(cursorSpriteIds[0]).getWidth() - 33
                            + Resource.getSprite(cursorSpriteIds[0]).getWidth() + 13, 4, 0);
            drawNumber(dialog2.stageType, g,
                    ScreenSize.width - 2 * Resource.getSprite(cursorSpriteIds[0]).getWidth() - 33
                            + Resource.getSprite(cursorSpriteIds[0]).getWidth() + 24, 3, 2, 1);
        }
        Resource.drawResource(g, cursorSpriteIds[1],ScreenSize.width
                - 2*Resource.getSprite(cursorSpriteIds[0]).getWidth()- 36
                        +Resource.getSprite(cursorSpriteIds[0]).getWidth()+35, 2, 0);


        if(phase == 10) {
            Resource.drawResource(g, 53, 5, ScreenSize.height - Resource.getSprite(53).getHeight() + 2, 0);
            // The banner and avatar pose depend on the cell link under the avatar: 2 and 0 use
            // pose 0 with their own banner, anything else uses pose 1.
            if(dialog2.cellLinks[avatarSprite.speed] ==2) {
                avatarSprite.mode = 0;
                Resource.drawResource(g, bannerIds[0],
                        (ScreenSize.width - Resource.getSprite(bannerIds[0]).getWidth()) / 2,
                        ScreenSize.height - Resource.getSprite(bannerIds[0]).getHeight(), 0);
            }
            else  if(dialog2.cellLinks[avatarSprite.speed] ==0) {
                avatarSprite.mode = 0;
                Resource.drawResource(g, bannerIds[2],
                        (ScreenSize.width - Resource.getSprite(bannerIds[2]).getWidth()) / 2,
                        ScreenSize.height - Resource.getSprite(bannerIds[2]).getHeight(), 0);
            }
            else {
                avatarSprite.mode = 1;
                Resource.drawResource(g, bannerIds[1],
                        (ScreenSize.width - Resource.getSprite(bannerIds[1]).getWidth()) / 2,
                        ScreenSize.height - Resource.getSprite(bannerIds[1]).getHeight(), 0);
            }
            Resource.drawResource(g, 12, ScreenSize.width-Resource.getSprite(12).getWidth()-5,
                    ScreenSize.height - Resource.getSprite(12).getHeight()+2, 0);
        }
        avatarSprite.draw(g, 0);

        // bonus countdown
        if (bonusActive  && dialog2.version == 4
                && System.currentTimeMillis() - elapsedTime <= 33000L && phase == 10) {

            // Counts down from 33; for the first 3 seconds the value is above 30 and a start image
            // is shown in place of the number.
            int bonusTime = 33 - (int)(System.currentTimeMillis() - elapsedTime) / 1000;
            if(bonusTime > 30) {

                Resource.drawResource(g, 3070,
                        (ScreenSize.width - Resource.getSprite(3070).getWidth()) / 2,
                        (ScreenSize.height - Resource.getSprite(3070).getHeight()) / 2, 0);

            }   else {
                drawNumber(bonusTime, g, ScreenSize.width / 2, ScreenSize.height / 2, 1, 1);

            }
        }
        if (flags[0]) {

            // The highlight flashes on one frame of every three, over five rows starting at row 2,
            // for the first 2 seconds of phase 10.
            if (System.currentTimeMillis() - elapsedTime < 2000L && phase == 10) {

                flashTicks++;
                if (flashTicks % 3 == 0) {
                    for (int w =0; w<5; w++)
                        g.drawImage(backgroundImage, dialog2.renderer.map.marker.cellWidth - viewX, (2+w) * (dialog2.renderer.map.marker.cellHeight), 0);
                }

                Resource.drawResource(g, spriteIds[1],
                        ScreenSize.width - Resource.getSprite(spriteIds[1]).getWidth() - viewX,
                        ((ScreenSize.height - Resource.getSprite(spriteIds[1]).getHeight()) / 2), 0);
            }else if (System.currentTimeMillis() - elapsedTime >= 2000L && phase == 10) {
                // Ends the flash and starts the wave: checkLevelEnd and the unit loop both react
                // to flags[1].
                flags[0] = false;
                flags[1] = true;


                // The highlight image is released once the flash is over; startLevel rebuilds it.
                backgroundImage = null;

            }

        }

        // tutorial hint panel
        if (focusIndex >= 0 && difficulty == 0
                && lastView!= null ) {
            lastView.updateAll();
            layoutSprite(lastView);

            lastView.draw(g,0);
            // The hint panel is 210 pixels wide and centred, near the bottom of the screen.
            drawBorderFrame(g, 2, 7, (ScreenSize.width - 210) / 2,
                    ScreenSize.height*6/7-10,
                    2, 0);
            g.setColor(0xffffff);
            drawWrappedText(g, hints[focusIndex], (ScreenSize.width - 210) / 2 + 5,
                    ScreenSize.height*6/7+10,
                    ScreenSize.width -2 * (ScreenSize.width - 210) / 2 + 10, 3*font.getHeight(),
                    0, 1);
        }

    }


    /** Empties the effect lists and the buildings. */
    private void  clearLists() {
        historyQueue.removeAllElements();
        damageTexts.removeAllElements();
        deathMarks.removeAllElements();
        // The unit tables and the damage log are kept; resetGame clears them too.
        buildings.clear();

    }

    /** Releases the level's data and resources. */
    private void resetGame() {

        activeSlots.clear();
        pendingUnits.clear();
        buildings.clear();
        unitOrder.removeAllElements();

        historyQueue.removeAllElements();
        damageTexts.removeAllElements();
        deathMarks.removeAllElements();
        damageLog.removeAllElements();

        // After this dialog2, avatarSprite and ballSprite are null, so paintScene and handleInput
        // must not run again until startLevel and a new map are set up.
        ballSprite = null;
        currentUnit2=null;
        currentUnit=null;
        budget = 0;

        dialog2 = null;
        battleState = null;
        avatarSprite= null;
        expGain = 0;

        if(bonusActive  )
        {
            bonusActive = false;
            bonusLevel = 0;

        }
        // The first time a level ends with the stored tutorial state still 0, it is marked, and
        // the hint state is reset.
        if(readSlotTwo() ==0) {
            markSlotTwo();
            focusIndex = -1;
            flagPair[0] = true;
            flagPair[1] = true;
            if(lastView != null){
                lastView.animation.updateAll();
                lastView =null;
            }
        }
        ResourceCache.removeResource(37);
        ResourceCache.removeResource(163);
        ResourceCache.removeResource(168);
        ResourceCache.reloadAll();
        ResourceCache.clearCache();

        // Requests collection after freeing the level's resources.
        System.gc();
    }

    /** Sets up the effect sprites for the given unit's resource. */
    public final void loadLevel(Unit unit) {

        battleState = unit;
        // levelId selects which effect layout below is built; ids not listed leave actors from the
        // previous call in place.
        levelId = battleState.resRef;
        finished = true;

        if (levelId == 2335) {
            shakeIndex = 0;
            actors = new AnimPlayer[20];

            activeFlags = new boolean[20];
            // Effect 2335 uses 20 actors: 0 to 4 loop at the even grid points, 5 to 13 play once
            // at the nine grid points, 14 to 19 start inactive and reuse even grid points.
            for (byte b = 0; b < 20; b = (byte) (b + 1)) {
                activeFlags[b] = true;

                actors[b] = new AnimPlayer(Resource.getAnimation(2335),0, 0);
                if (b<5) {
                    actors[b].play(0, -1);
                } else if (b>=5&&b<14){
                    actors[b].play(1, 0);
                    actors[b].x=screenSizes[b-5][0];
                    actors[b].y=screenSizes[b-5][1];
                } else {
                    activeFlags[b] = false;
                }
            }
            actors[0].x = screenSizes[0][0];
            actors[0].y = screenSizes[0][1];
            actors[1].x=screenSizes[2][0];
            actors[1].y=screenSizes[2][1];
            actors[2].x=screenSizes[4][0];
            actors[2].y=screenSizes[4][1];
            actors[3].x=screenSizes[6][0];
            actors[3].y=screenSizes[6][1];
            actors[4].x=screenSizes[8][0];
            actors[4].y=screenSizes[8][1];
            actors[14].x = screenSizes[0][0];
            actors[14].y = screenSizes[0][1];
            actors[15].x = screenSizes[2][0];
            actors[15].y = screenSizes[2][1];
            actors[16].x = screenSizes[4][0];
            actors[16].y = screenSizes[4][1];
            actors[17].x = screenSizes[6][0];
            actors[17].y = screenSizes[6][1];
            actors[18].x = screenSizes[8][0];
            actors[18].y = screenSizes[8][1];
            actors[19].x = screenSizes[4][0];
            actors[19].y = screenSizes[4][1];
        }
        if (levelId == 2357) {
            mapRow = 0;
            actors = new AnimPlayer[5];
            for (byte b = 0; b < 5; b = (byte) (b + 1)) {
                actors[b] = new AnimPlayer(Resource.getAnimation(2357), 0, 0);
                actors[b].play(0,0);
            }
            actors[0].x = screenSizes[0][0]; actors[0].y = screenSizes[0][1]+20;
            actors[1].x=screenSizes[2][0]; actors[1].y=screenSizes[2][1]+20;
            actors[2].x=screenSizes[4][0]; actors[2].y=screenSizes[4][1]+20;
            actors[3].x=screenSizes[6][0]; actors[3].y=screenSizes[6][1]+20;
            actors[4].x=screenSizes[8][0]; actors[4].y=screenSizes[8][1]+20;

            // 90 random points: the second third is shifted 20 pixels down and the last third 20
            // pixels right.
            gridMap = new int[90][2];
            for (byte b = 0; b < 90; b = (byte) (b + 1)) {
                gridMap[b][1] =random.nextBounded(ScreenSize.height);
                gridMap[b][0] = random.nextBounded(ScreenSize.width);
                if(b>=30 && b<60){
                    gridMap[b][1] += 20;
                } else if(b>=60 && b<90){
                    gridMap[b][0] += 20;
                }
            }
        }
        if (levelId == 2385 || levelId == 2393) {
            mapCol =1;
            actors = new AnimPlayer[10];
            for (byte b = 0; b < 10; b = (byte) (b + 1)) {
                actors[b] = new AnimPlayer(Resource.getAnimation(levelId),0, 0);
                if (levelId == 2385){
                    // Picks y so the sprite stays fully on screen given its frame-0 vertical
                    // offset.
                    int importance = random.nextBounded((ScreenSize.height - 2 *  actors[b].animation.getOffsetY(0)));
                    actors[b].y=importance +actors[b].animation.getOffsetY(0);
                } else if(levelId == 2393){
                    int importance = random.nextBounded(3*ScreenSize.height/4);
                    actors[b].y=importance +ScreenSize.height/6;
                }
                // x takes one of 8 columns, each a tenth of the screen width, plus the frame-0
                // horizontal offset.
                int rier = random.nextBounded(8);
                actors[b].x = rier *(ScreenSize.width/10) +actors[b].animation.getOffsetX(0);
            }
            // Only actor 1 is started here; the others are left unplayed.
            actors[1].play(0,0);
        }

        if (levelId == 2323 || levelId == 2415 || levelId == 1858 || levelId == 1988) {

            actors = new AnimPlayer[1];
            actors[0] = new AnimPlayer(Resource.getAnimation(levelId),0, 0);
            if(levelId == 1858) {
                // Effects 1858 and 1988 read avatarSprite, so it must be set before loadLevel is
                // called for them.
                actors[0].x = avatarSprite.x;
                actors[0].y = avatarSprite.y;
            }else if (levelId == 1988) {
                actors[0].x = ScreenSize.width / 2;
                actors[0].y = avatarSprite.y;
            } else if(levelId == 2323 || levelId == 2415) {
                actors[0].x = ScreenSize.width / 2;
                actors[0].y = ScreenSize.height / 2;
            }


            if(levelId == 2323 || levelId == 1988) {
                actors[0].play(0, 0);
            } else if (levelId == 2415) {
                actors[0].play(2, 0);
            } else if (levelId == 1858) {
                actors[0].play(0, -1);
            }
        }

        if (levelId == 2037||levelId == 2305
                ||levelId == 2372||levelId == 2431) {
            actors = new AnimPlayer[6];
            for (byte b = 0; b < 6; b = (byte) (b + 1)) {
                actors[b] = new AnimPlayer(Resource.getAnimation(levelId), 0, 0);
                actors[b].play(0,1);
            }
            if(levelId == 2037) {
                actors[0].x = ScreenSize.width / 2;
                actors[1].x = ScreenSize.width / 2;

                actors[0].y = ScreenSize.height / 2 + 90;
                actors[1].y = ScreenSize.height / 2 + 60;
                actorCount = 2;
            } else if (levelId == 2305) {
                actors[0].x = ScreenSize.width / 4;
                actors[1].x = ScreenSize.width *3/4;
                actors[0].y = ScreenSize.height / 2 + 30;
                actors[1].y = ScreenSize.height / 2 + 30;
                actorCount = 2;
            } else if (levelId == 2372) {
                actors[0].x = ScreenSize.width / 3;
                actors[1].x = 2*ScreenSize.width /3;
                actors[2].x = ScreenSize.width / 2;
                actors[0].y = ScreenSize.height *2/3;
                actors[1].y = ScreenSize.height *2/3;
                actors[2].y = ScreenSize.height / 3;
                // actorCount tells how many actors are used; for 2372 it is 6, though only actors
                // 0 to 2 are placed and the rest stay at their start position.
                actorCount = 6;
            } else if (levelId == 2431) {
                actors[0].x = ScreenSize.width/3;
                actors[1].x = 2*ScreenSize.width /3;
                actors[0].y = ScreenSize.height / 2;
                actors[1].y = ScreenSize.height / 2;
                actorCount = 2;
            }
        }

    }
}
