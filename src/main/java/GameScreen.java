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
   public MapLoader levelMap;
   public MapRenderer background;
   public short viewX;
   public short viewY;
   public GameCanvas input;
   public Font font;
   public static short tileColumns = 10;
   public static short tileRows = 10;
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
   public Character currentAlly;
   public AnimPlayer allySprite;
   public Hashtable enemies;
   public Vector unitOrder = new Vector<>();
   public int enemyCount;
   public Character currentEnemy;
   public AnimPlayer enemySprite;
   public Hashtable projectiles;
   public int projectileCount;
   public Unit currentEffect;
   public AnimPlayer effectSprite;
   public ResourceHeader currentAttack;
   public Vector activeEffects = new Vector<>();
   public RecordInfo currentItem;
   public Vector deathMarks = new Vector<>();
   public AnimPlayer deathSprite;
   public Vector hitSprites = new Vector<>();
   public AnimPlayer hitSprite;
   public Hashtable attachments = new Hashtable<>();
   public AnimPlayer attachSprite;
   public SafeRandom random;
   public SafeRandom randomB;
   public int lastIndex = -1;
   public boolean confirmPending = false;
   public static boolean bonusActive;
   public static int bonusLevel;
   public byte confirmAction;
   public SoundPlayer soundPlayer;
   public boolean isMenuMode = true;
   public String bgmName = "";
   public static short[] fontSpriteIds;
   public byte mode;
   public String footerText = "\u793a\u4f8b\u5de5\u4f5c\u5ba4 \n\u5ba2\u670d\u7535\u8bdd\uff1a000-0000000 \n\u5ba2\u670d\u90ae\u7bb1\uff1aservice@studio.example \n";
   public AdScreen adScreen;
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
   public int panSpeed;
   public static final short[] cursorSpriteIds;
   public int budget;
   public AnimPlayer ballSprite;
   public AnimPlayer avatarSprite;
   public int hpLeft;
   public int[] levelTable = {7, 51, 64, 76, 88, 95, 98, 99, 102, 112, 105, 102, 103, 145, 219, 0, 14};
   public int levelIndex;
   public int combo;
   public int expGain;
   public int score = 0;
   public String playerName = "null";
   public int levelScore = 0;
   public Vector damageLog = new Vector<>();
   public Vector historyQueue = new Vector<>();
   public AnimPlayer lastView;
   public boolean soundOn = true;
   public int scoutsLeft = 0;
   public boolean spawningEnabled = false;
   public long startTime = 0L;
   public long elapsedTime;
   public boolean allCleared = false;
   public boolean[] flags = {false, false};
   public byte difficulty = 1;
   public short effectId;
   public AnimPlayer[] actors;
   public boolean[] activeFlags;
   public boolean flash = false;
   public boolean finished;
   public int[][] effectPositions = {{80, 60}, {80, 120}, {80, 180}, {160, 60}, {160, 120}, {160, 180}, {240, 60}, {240, 120},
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
   public int optionMenuKind;
   public String helpText = "1.\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e2,4,6,8 \u63a7\u5236\u5149\u6807\u79fb\u52a8\n2.\u4e2d\u5fc3\u952e\u6216\u6570\u5b57\u952e 5 \u4e3a\u786e\u8ba4\u952e\n3.\u5de6\u8f6f\u952e\u53ef\u6253\u5f00\u5546\u57ce\uff0c\u53f3\u8f6f\u952e\u83dc\u5355 / \u8fd4\u56de\n4.\u91d1\u9497\u53ec\u5524\u9700\u8981\u6d88\u8017\u80fd\u91cf\u503c\uff0c\u80fd\u91cf\u503c\u4e0d\u591f\u5c06\u65e0\u6cd5\u53ec\u5524\n5.\u5149\u6807\u53d8\u6210\u7ea2\u65f6\uff0c\u4ee3\u8868\u6b64\u5904\u4e0d\u53ef\u64cd\u4f5c\n6.\u91d1\u9497\u6280\u80fd\u4f1a\u6d88\u8017\u80fd\u91cf\n7.\u80fd\u91cf\u53ea\u53ef\u901a\u8fc7\u654c\u4eba\u6b7b\u4ea1\u83b7\u5f97\n8.'*'\u952e\u7528\u6765\u5207\u6362\u8840\u6761\u663e\u793a\n";
   public static short selectSpriteId;
   public static short cancelSpriteId;
   public String text;
   public static final short[] menuLabels;
   public int mapSource;
   public int menuIndex;
   public int textIndex;
   public short animStep;
   public AnimPlayer dialogBox;
   public AnimPlayer[] buttons;
   public AnimPlayer[] confirmButtons;
   public byte menuKind;
   public short tipIndex;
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
   public int lastMapId = 0;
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
   public int storyScrollY;
   public long endingTime;
   public boolean endingDone;
   public int textEndY;
   public AnimPlayer[] endingViews;
   public AnimPlayer endingFocus;
   public String[] endingNames;
   public int endingY;
   public int endingX;
   public short[] endingSpriteIds;
   public long endingStamp;
   public int endingRow;
   public int textScroll;
   public static byte transitionKind;
   public static long transitionStart;
   public static long transitionStepMillis;
   public static short[] transitionGrid;
   public static boolean transitionCovers;
   public static int transitionCellDelay;
   public String[] playerNames;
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
      codes = new short[]{10, 11, 6, 1859, 3049};
      bonusActive = false;
      bonusLevel = 0;
      fontSpriteIds = new short[]{3092, 3093};
      spriteIds = new short[]{3050, 3051, 3052, 3053};
      cursorSpriteIds = new short[]{72, 2838};
      summonIds = new short[]{1, 2, 0, 9, 4, 5, 3, 10, 7, 8, 6, 11};
      baseItems = new short[]{2, 7, 8};
      bannerSpriteIds = new short[]{2662, 2047};
      iconSpriteIds = new short[]{10, 1, 2, 8, 4, 3, 6, 5, 7};
      frameSpriteIds = new short[]{1, 3, 4, 8, 9};
      selectSpriteId = 1318;
      cancelSpriteId = 2906;
      menuLabels = new short[]{68, 70, 71};
      gateSpriteIds = new short[]{3107, 3107, 3108};
      gateAltSpriteIds = new short[]{3114, 3114, 3116};
      doorSpriteIds = new short[]{3104, 3104, 3108};
      doorAltSpriteIds = new short[]{3112, 3112, 3116};
      transitionKind = 0;
      transitionStart = 0L;
      transitionStepMillis = 5L;
      transitionCovers = false;
      transitionCellDelay = 0;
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
      this.playerNames = new String[]{"player", "player", "player", "player", "player", "player", "player", "player", "player",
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
         this.handleTextPageInput();
         return;
      case 4:
         this.handleScoreTableInput();
         return;
      case 5:
         this.clearInput();
         this.updateDialog();
         return;
      case 6:
         this.updateAdScreen();
         return;
      case 7:
         this.handleStoryTextInput();
         if (this.phase == 7) this.updateStarfield();
         return;
      case 8:
         this.handleResultInput();
         if (this.phase == 8) this.updateResult();
         return;
      case 9:
         this.handleDefeatMenuInput();
         return;
      case 10:
         this.handleInput();
         this.checkLevelEnd();
         return;
      case 11:
         this.handleSummonInput();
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
         if (this.phase == 14) this.updateIntroSprites();
         return;
      case 15:
         this.handleEndingPage();
         return;
      case 16:
         this.handleCancelKey();
         return;
      case 17:
         this.endSkillEffect();
         this.updateSkillEffect();
         return;
      case 19:
         this.handleEndingInput();
         if (this.phase == 19) this.updateEndingSprites();
         return;
      case 20:
         this.handleNoticeInput();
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
         this.handleContinueMenuInput();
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
         this.drawSoundPrompt(graphics);
         return;
      // States 3 and 18 share one painter, matching update, so any split between them must change
      // both switches together.
      case 3:
      case 18:
         this.drawTextPage(graphics);
         return;
      case 4:
         this.drawScoreTable(graphics);
         return;
      case 5:
         this.drawMessage(graphics);
         return;
      case 6:
         this.drawAdScreen(graphics);
         return;
      case 7:
         this.paintStoryText(graphics);
         return;
      case 8:
         this.drawResult(graphics);
         return;
      case 9:
         this.drawDefeatMenu(graphics);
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
         this.paintSkillEffect(graphics);
         return;
      case 19:
         this.paintEndingScreen(graphics);
         return;
      case 20:
         this.drawNotice(graphics);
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
         this.drawContinueMenu(graphics);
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
      this.confirmAction = (byte) action;
   }

   // Confirm dialog: left soft key accepts, right soft key returns to the previous state.
   private void updateConfirmDialog() {
      // Accept path. Action 1 resets the game and returns to the main menu; any other action
      // quits.
      if (GameCanvas.wasPressed(131072)) {
         if (this.confirmAction == 1) {
            this.phase = 1;
            // resetGame runs before loadMenuAssets, and the menu index and scroll are
            // reset afterwards so the menu opens at its first entry.
            this.resetGame();
            this.loadMenuAssets();
            this.setOptionMenu(0);
            this.lastMapId = 0;
            this.bgmName = "menu";
            if (this.isMenuMode) {
               this.playMusic(this.bgmName, 255, -1);
            }
            // Cleared here before the name form opens, so the accepting key press is not seen by
            // the menu once the game loop restarts.
            GameCanvas.resetKeys();
            // When confirmPending is set, the canvas is paused and the name form is shown.
            // Only in the other case is score zeroed.
            if (this.confirmPending) {
               this.confirmPending = false;
               this.input.paused = true;
               this.input.midlet.showNameForm();
            } else {
               this.score = 0;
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
      // at a 32-pixel step over tileColumns × tileRows. With 10 × 10 this covers 320 × 320 pixels.
      graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
      for (int row = 0; row < tileRows; row++) {
         for (int column = 0; column < tileColumns; column++) {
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
      // bgmName loop even for tracks not started with looping. This assumes soundPlayer is
      // non-null once the prompt is shown.
      if (this.isMenuMode && !this.soundPlayer.isActive()) {
         this.playMusic(this.bgmName, 255, -1);
      }
      // Stops playback every frame while sound is off, covering music started before the choice
      // was made.
      if (!this.isMenuMode) {
         this.soundPlayer.stop();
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
               this.setOptionMenu(0);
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
               this.setOptionMenu(0);
            }
         } else if (this.nextPhase != 10) {
            this.phase = 1;
            this.bgmName = "menu";
         } else {
            this.phase = this.nextPhase;
            this.bgmName = "game";
            // Only the off-key return to a game resumes it as the pause menu's resume option does;
            // the on-key path at state 10 only restarts the music.
            this.handleAction(1);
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
    private void markSlotUsed(int slotId)
    {
        setRecord(slotId - 6, 1);
    }

    private void markFlagSix()
    {
        setRecord(6, 1);
    }

    private boolean isFlagSixClear()
    {
        return readInt(6) <= 0;
    }

    private void loadPlayerData()
    {
        for (int i = 7; i < 17; i++)
        {
            playerNames[i - 7] = readString(i);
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
     * Inserts score into the ten-entry high score table, which is kept in descending order.
     * Starting at index 8, each lower score is pushed down one place and the new score moves up.
     * Example: scores 50,40,30 with score 45 become 50,45,40,30. Entry 9 is overwritten, so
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
            // Stops once the score at i is at least as high as the new score. Equal scores keep their
            // place ahead of the new one.
            if (score <= playerScores[i])
            {
                saveAllRecords();
                return;
            }
            playerScores[i + 1] = playerScores[i];
            playerNames[i + 1] = playerNames[i];
            // The entry that moves down gets level 1 and the new entry gets level 0, so the level
            // array marks which entry was just added.
            playerLevels[i + 1] = 1;
            playerScores[i] = score;
            playerNames[i] = playerName;
            playerLevels[i] = 0;
            i--;
        } while (true);
        // Reached when i falls below 0, meaning score beat every stored score and now sits at
        // index 0.
        saveAllRecords();
    }

    private void saveAllRecords()
    {
        for (int i = 7; i < 17; i++)
        {
            updateString(i, playerNames[i - 7]);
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

    private int readRecord(int recordId)
    {
        return readInt(recordId);
    }

    /**
     * Adds 5 to the int stored at record recordId each time it is called.
     */
    private void bumpRecord(int recordId)
    {
        setRecord(recordId, readInt(recordId) + 5);
    }

    private void markFlagForty()
    {
        if (readInt(40) < 1)
        {
            setRecord(40, 1);
        }
    }

    private boolean isFlagFortyDone()
    {
        return readInt(40) >= 1;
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
            currentAlly = (Character)elementEnum.nextElement();
            // The sprite's cell field holds the unit's slot. loadRecordList writes it back into
            // the same field.
            data[index] = (short)currentAlly.getPlayers()[0].cell;
            data[index + 1] = currentAlly.typeId;
            data[index + 2] = (short)currentAlly.hp;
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
            // When no unit was saved (fewer than three shorts, as after resetRecords wrote an int),
            // the method returns before activeSlots.clear(). In that case the units already in
            // memory are left as they are.
            if (data.length < 3)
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
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        activeSlots.clear();
        // Walks the data three shorts at a time. The order slot, template id, progress must match
        // saveRecordList.
        for (int j = 0; j < data.length; j += 3)
        {
            currentAlly = new Character();
            currentAlly = ((Character)levelMap.entriesById.get(new Short(data[j + 1]))).copyState(currentAlly);
            currentAlly.expireTime = System.currentTimeMillis();
            allySprite = currentAlly.getPlayers()[0];
            allySprite.cell = (byte)data[j];
            allySprite.play(0, -1);
            // Marks the restored unit's slot in the shared slot table. The slot value must
            // therefore be a valid index into levelMap.cellLinks.
            levelMap.cellLinks[allySprite.cell] = 2;
            currentAlly.effects = new Unit[currentAlly.skillIds.length];
            for (int k = 0; k < currentAlly.skillIds.length; k++)
            {
                currentAlly.effects[k] = new Unit();
                currentAlly.effects[k] = ((Unit)levelMap.skillTable.skills.get(new Short(currentAlly.skillIds[k]))).copyTo(currentAlly.effects[k]);
            }

            // Keep the unit order sorted by ascending slot.
            Integer integer = new Integer(allySprite.cell * 100);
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
            currentAlly.hp = data[j + 2];
            // The unit is keyed by its slot as a Byte, parsed from the decimal text of the short.
            // A slot outside -128 to 127 would throw.
            activeSlots.put(new Byte(Byte.parseByte((new StringBuffer()).append(data[j]).append("").toString())), currentAlly);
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

    private void setSlotFortyFour(int value)
    {
        setRecord(44, value);
    }

    private int readSlotFortyFour()
    {
        return readInt(44);
    }

    /**
     * Negative values are ignored and leave record 45 as it was.
     */
    private void setSlotFortyFive(int value)
    {
        if (value >= 0)
        {
            setRecord(45, value);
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
            for (int recordId = 40; recordId < 48; recordId++)
            {
                addEmptyRecord();
                setRecord(recordId, 0);
            }

        } else
        {
            // The store already exists, so this call just reopens it with its existing records.
            createStore("twelveGirls");
        }
    }

    private boolean openStore(String name)
    {
        try
        {
            recordStore = RecordStore.openRecordStore(name, false);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    private void createStore(String name)
    {
        try
        {
            recordStore = RecordStore.openRecordStore(name, true);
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

    private void updateString(int recordId, String value)
    {
        DataOutputStream dataOutputStream = null;
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(value);
            byte byteArray[] = byteArrayOutputStream.toByteArray();
            try
            {
                recordStore.setRecord(recordId, byteArray, 0, byteArray.length);
            }
            catch (Exception exception) { }
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Stores value as a 4-byte big-endian int, the only format readInt understands. Failures are
     * printed and otherwise ignored.
     */
    private void setRecord(int recordId, int value)
    {
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(value);
            dataOutputStream.flush();
            byte byteArray[] = byteArrayOutputStream.toByteArray();
            recordStore.setRecord(recordId, byteArray, 0, byteArray.length);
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
    private int readInt(int recordId)
    {
        try
        {
            byte record[] = recordStore.getRecord(recordId);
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
    private String readString(int recordId)
    {
        String utfString = "";
        try
        {
            byte record[] = recordStore.getRecord(recordId);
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

    private void handleStoryTextInput() {
        // Only key 262144 chooses the next step; other keys are consumed and discarded by
        // resetKeys.
        if (GameCanvas.wasPressed(262144)) {
            // hudSlot 0 leads into the ending sequence. Any other slot returns to phase 1 in mode
            // 3.
            if (this.hudSlot == 0) {
                this.phase = 19;
                // clearHud must run first, because it frees the title resources and nulls
                // hudTarget, which paintStoryText uses.
                this.clearHud();
                this.startEnding();
            } else {
                this.phase = 1;
                this.clearHud();
                this.setOptionMenu(0);
                this.modeIndex = 2;
            }
        }
        GameCanvas.resetKeys();
    }

    private void paintStoryText(Graphics graphics) {
        for (int i = 0; i < tileRows; ++i) {
            for (int j = 0; j < tileColumns; ++j) {
                Resource.drawResource(graphics, 1322, j * 32, i * 32, 0);
            }
        }
        graphics.setColor(0xFFFFFF);
        if (this.hudSlot == 0) {
            this.drawWrappedText(graphics, this.prologueText, 15, ScreenSize.height / 2, ScreenSize.width - 30, ScreenSize.height / 2 - Resource.getSprite(51).getHeight(), this.storyScrollY, 1);
        } else {
            this.drawWrappedText(graphics, this.epilogueText, 15, ScreenSize.height / 2, ScreenSize.width - 30, ScreenSize.height / 2 - Resource.getSprite(51).getHeight(), this.storyScrollY, 1);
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
            this.hudTarget.animation.clearCache();
        }
        // These are the title resources drawn by paintStoryText; they are evicted here so the cache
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
        if (this.levelMap.activeIds.length != 0) {
            this.endingViews = new AnimPlayer[this.levelMap.activeIds.length];
            for (int i = 0; i < this.endingViews.length; ++i) {
                short animationId = ((Character) this.levelMap.characterTable.entries.get(new Short(this.levelMap.activeIds[i]))).resId;
                this.endingViews[i] = new AnimPlayer(Resource.getAnimation(animationId), 0, 0, -1);
                this.endingViews[i].play(2, -1);
                this.endingViews[i].x = ScreenSize.width / 2;
                // Entries are stacked 55 pixels apart, starting 50 pixels below one fifth of the
                // screen height.
                this.endingViews[i].y = ScreenSize.height / 5 + i * 55 + 50 + this.endingRow;
                // Only an entry at stage 1 gets the highlight animation; if several entries
                // qualify, the last one wins.
                if (((Character) this.levelMap.characterTable.entries.get(new Short(this.levelMap.activeIds[i]))).stage != 1) continue;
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
            if (((Character) this.levelMap.characterTable.entries.get(new Short(this.levelMap.activeIds[0]))).description != null) {
                this.drawWrappedText(graphics, ((Character) this.levelMap.characterTable.entries.get(new Short(this.levelMap.activeIds[0]))).description, 70, ScreenSize.height / 5 + 60 + 10 + this.endingRow, ScreenSize.width - 140, 4 * this.font.getHeight() + 10, 0, 1);
            }
        }
    }

    private void clearEnding() {
        // The animation is released before the references are nulled; after this,
        // paintEndingScreen draws nothing more from the ending.
        if (this.endingViews != null && this.endingViews[0] != null) {
            this.endingViews[0].animation.clearCache();
        }
        if (this.endingFocus != null) {
            this.endingFocus.animation.clearCache();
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
                // A non-zero levelMap.offsetX leads into the ending sequence; otherwise the turn is
                // reset and play goes to phase 13.
                if (this.levelMap.offsetX != 0) {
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
                if (this.levelMap.offsetX != 0) {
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
        if (((Character) this.levelMap.characterTable.entries.get(new Short(this.endingSpriteIds[this.endingX]))).iconId >= 0) {
            Resource.drawResource(graphics, ((Character) this.levelMap.characterTable.entries.get(new Short(this.endingSpriteIds[this.endingX]))).iconId, 0, 75, 0);
        }
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < tileColumns; ++j) {
                // The corner tiles of the first and last columns are placed on a 30-pixel spacing,
                // and the others on 31 pixels; transform 2 mirrors the right-hand corner.
                if (i == 0 && (j == 0 || j == tileColumns - 1)) {
                    Resource.drawResource(graphics, iconIds[0], j * 30, 4 * ScreenSize.height / 5 - 18 + i * 31, j == 0 ? 0 : 2);
                    continue;
                }
                if (i == 0) {
                    Resource.drawResource(graphics, iconIds[1], j * 31, 4 * ScreenSize.height / 5 - 18 + i * 31, 0);
                    continue;
                }
                if (j == 0 || j == tileColumns - 1) {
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
        this.drawWrappedText(graphics, ((Character) this.levelMap.characterTable.entries.get(new Short(this.endingSpriteIds[this.endingX]))).name + ":  " + this.endingNames[this.endingX], 20, 4 * ScreenSize.height / 5 - 13, ScreenSize.width - 40, 5 * this.font.getHeight(), 0, 1);
    }

    public final void setEndingStamp() {
        // This is set only once: later calls keep the first deadline, three minutes (180000 ms)
        // after the first call.
        if (this.endingStamp == 0L) {
            this.endingStamp = System.currentTimeMillis();
            this.endingStamp += 180000L;
        }
    }

    public final void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int height, int offset, int offsetMode) {
        int penX = x;
        int penY = y;
        int[] savedClip = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        // The clip height is box height minus 2, so nothing is drawn in the bottom 2 pixels of the
        // box; the caller's clip is saved beforehand and restored at the end.
        graphics.setClip(x, y, width, height - 2);
        graphics.setFont(this.font);
        // Mode 0 treats the start offset as a number of text lines and mode 1 treats it as pixels,
        // so a caller can scroll either by line or by pixel.
        if (offsetMode == 0) {
            penY += offset * this.font.getHeight();
        } else if (offsetMode == 1) {
            penY += offset;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            // An explicit newline adds 2 pixels of extra spacing; an automatic wrap adds only the
            // font height.
            if (chars[i] == '\n') {
                penX = x;
                penY += this.font.getHeight() + 2;
                continue;
            }
            // Text wraps by character rather than by word; a character that would cross the right
            // edge of the box starts a new line.
            if (penX + this.font.charWidth(chars[i]) - x > width) {
                penX = x;
                penY += this.font.getHeight();
            }
            graphics.drawChar(chars[i], penX, penY, 20);
            penX += this.font.charWidth(chars[i]);
        }
        // The y of the last line is stored in textEndY so callers can tell how far the text
        // reached.
        this.textEndY = penY;
        graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    public static final int drawNumber(int value, Graphics graphics, int x, int y, int style, int direction) {
        int offset = 0;
        int glyphWidth = 13;
        int glyphHeight = 17;
        Image image = null;
        // A minus sign is skipped by the digit loops below, so a negative value is drawn without
        // its sign.
        char[] chars = String.valueOf(value).toCharArray();
        if (style == 0) {
            glyphWidth = 10;
            glyphHeight = 10;
            image = Resource.getSprite(codes[0]).getImage();
        } else if (style == 1) {
            glyphWidth = 16;
            glyphHeight = 15;
            image = Resource.getSprite(codes[1]).getImage();
        }
        if (style == 2) {
            glyphWidth = 8;
            glyphHeight = 10;
            image = Resource.getSprite(codes[2]).getImage();
        }
        if (style == 3) {
            glyphWidth = 8;
            glyphHeight = 12;
            image = Resource.getSprite(codes[3]).getImage();
        }
        if (style == 4) {
            glyphWidth = 7;
            glyphHeight = 10;
            image = Resource.getSprite(codes[4]).getImage();
        }
        // Mode 0 draws digits from left to right starting at x; any other mode draws them from the
        // last digit leftwards, so x becomes the right edge of the number.
        if (direction == 0) {
            for (int i = 0; i < chars.length; ++i) {
                int digit = chars[i] - 48;
                if (digit < 0 || digit > 9) continue;
                // Each digit is cut from a strip image: digit d is the cell at d times the glyph
                // width, so a 7 in style 0 starts at pixel 70.
                Resource.drawRegionFrame(graphics, image, digit * glyphWidth, 0, glyphWidth, glyphHeight, 0, x + offset, y, 0);
                offset += glyphWidth;
            }
        } else {
            for (int i = chars.length - 1; i >= 0; --i) {
                int digit = chars[i] - 48;
                if (digit < 0 || digit > 9) continue;
                Resource.drawRegionFrame(graphics, image, digit * glyphWidth, 0, glyphWidth, glyphHeight, 0, x + offset, y, 0);
                offset -= glyphWidth;
            }
        }
        // The width returned is always 13 per character, whatever the actual glyph width of the
        // chosen style.
        return chars.length * 13;
    }

    public static final void drawColorBox(Graphics graphics, int width, int height, int x, int y, int style) {
        // Boxes with zero or negative size draw nothing, because createRGBImage needs positive
        // dimensions.
        if (width > 0 && height > 0) {
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; ++i) {
                if (style == 0) {
                    // 0x50 alpha gives a translucent tint; style 0 is white and style 1 is red,
                    // and any other style leaves the pixels fully transparent.
                    pixels[i] = 0x50FFFFFF;
                    continue;
                }
                if (style != 1) continue;
                pixels[i] = 0x50FF0000;
            }
            graphics.drawImage(Image.createRGBImage(pixels, width, height, true), x, y, 0);
        }
    }

    public static final Image createColorImage(int width, int height, int style) {
        if (width > 0 && height > 0) {
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; ++i) {
                if (style == 0) {
                    pixels[i] = 0x50FFFFFF;
                    continue;
                }
                if (style != 1) continue;
                pixels[i] = 0x50FF0000;
            }
            return Image.createRGBImage(pixels, width, height, true);
        }
        // null is returned for a zero or negative size, so callers must check for it.
        return null;
    }

    public static final void drawGauge(Graphics graphics, int segments, int x, int y) {
        Image image = null;
        if (segments > 0) {
            image = Resource.getSprite(22).getImage();
            for (int i = 0; i < segments; ++i) {
                Resource.drawRegionFrame(graphics, image, 0, 5, Resource.getSprite(22).getHeight(), 20, 0, x + Resource.getSprite(22).getWidth() + i * 15, y, 0);
            }
        }
        Resource.drawResource(graphics, 22, x, y, 0);
        // A negative count places the end cap at half the cap width, so the body is drawn with no
        // segments.
        if (segments < 0) {
            Resource.drawResource(graphics, 22, x + Resource.getSprite(22).getWidth() / 2, y, 2);
        } else {
            // The end cap goes just after the last 15-pixel segment; with 3 segments it sits 45
            // pixels past the first cap.
            Resource.drawResource(graphics, 22, x + Resource.getSprite(22).getWidth() + segments * 15, y, 2);
        }
    }

    /**
     * Draws a frame from 31 by 32 pixel tiles, rows by columns. Style 0 uses costIcons and
     * style 1 uses iconIds; any other style leaves the array null and fails on the first tile.
     */
    public static final void drawBorderFrame(Graphics graphics, int rows, int columns, int x, int y, int variant, int style) {
        short[] tiles = null;
        if (style == 0) {
            tiles = costIcons;
        } else if (style == 1) {
            tiles = iconIds;
        }
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j) {
                if (i == 0 && j == 0) {
                    // Variant 2 replaces the top-left corner with a mirrored right corner plus an
                    // edge piece; variant 1 does the same at the top-right corner.
                    if (variant != 2) {
                        Resource.drawResource(graphics, tiles[0], x, y, 0);
                        continue;
                    }
                    Resource.drawResource(graphics, tiles[2], x + 1, y, 2);
                    Resource.drawResource(graphics, tiles[1], x + 5, y, 2);
                    continue;
                }
                if (i == 0 && j == columns - 1) {
                    if (variant != 1) {
                        Resource.drawResource(graphics, tiles[2], x + j * 31 - 2, y, 0);
                        continue;
                    }
                    Resource.drawResource(graphics, tiles[0], x + j * 31 - 10, y, 2);
                    continue;
                }
                if (i == 0) {
                    Resource.drawResource(graphics, tiles[1], x + j * 31, y, 0);
                    continue;
                }
                if (j == 0 && i != 0 && i != rows - 1) {
                    Resource.drawResource(graphics, tiles[3], x, y + i * 32, 0);
                    continue;
                }
                if (j == columns - 1 && i != 0 && i != rows - 1) {
                    Resource.drawResource(graphics, tiles[7], x + j * 31 - 2, y + i * 32, 0);
                    continue;
                }
                if (i == rows - 1 && j == 0) {
                    Resource.drawResource(graphics, tiles[4], x, y + i * 32, 0);
                    continue;
                }
                if (i == rows - 1 && j == columns - 1) {
                    Resource.drawResource(graphics, tiles[8], x + j * 31 - 2, y + i * 32, 0);
                    // The extra ornament near the bottom-right corner needs at least 4 rows and 4
                    // columns, because it is placed two tiles inward.
                    if (columns < 4 || rows < 4) continue;
                    Resource.drawResource(graphics, tiles[9], x + (j - 2) * 31 - 4, y + (i - 2) * 32 - 1, 0);
                    continue;
                }
                if (i == rows - 1) {
                    Resource.drawResource(graphics, tiles[6], x + j * 31, y + i * 32, 0);
                    continue;
                }
                Resource.drawResource(graphics, tiles[5], x + j * 31, y + i * 32, 0);
            }
        }
    }

    /**
     * Prepares a screen transition. The cell grid is stored as
     * {cell width, cell height, columns, rows}.
     */
    public static final void startTransition(byte kind, boolean covers) {
        transitionKind = kind;
        transitionCovers = covers;
        switch (transitionKind) {
            case 0: {
                if (transitionGrid != null) {
                    transitionGrid = null;
                }
                transitionStepMillis = 30L;
                transitionCellDelay = 4;
                // The column count is the width divided by 35, rounded up so a partial cell at the
                // edge is still covered; for example a width of 240 gives 6 remaining 30, so 7
                // columns.
                short columns = (short)(ScreenSize.width / 35 + (ScreenSize.width % 35 != 0 ? 1 : 0));
                int rows = ScreenSize.height / 35 + (ScreenSize.height % 35 != 0 ? 1 : 0);
                transitionGrid = new short[]{35, 35, columns, (short)rows};
                break;
            }
            case 1: {
                if (transitionGrid != null) {
                    transitionGrid = null;
                }
                transitionStepMillis = 50L;
                short width = ScreenSize.width;
                transitionCellDelay = 2;
                // The stripe count is rounded up the same way; for example a height of 320 gives
                // 16 stripes, and 330 gives 17.
                int rows = ScreenSize.height / 20 + (ScreenSize.height % 20 != 0 ? 1 : 0);
                transitionGrid = new short[]{width, 20, 1, (short)rows};
                break;
            }
            case 2: {
                if (transitionGrid != null) {
                    transitionGrid = null;
                }
                transitionStepMillis = 50L;
                short height = ScreenSize.height;
                transitionCellDelay = 2;
                int columns = ScreenSize.width / 20 + (ScreenSize.width % 20 != 0 ? 1 : 0);
                transitionGrid = new short[]{20, height, (short)columns, 1};
            }
        }
        // The start time is stored here, and drawTransition measures its steps from it.
        transitionStart = System.currentTimeMillis();
    }

    /**
     * Draws the current transition frame; returns false once it has finished.
     */
    public static final boolean drawTransition(Graphics graphics) {
        // Frame step count since the transition began: each step lasts transitionStepMillis ms (30 for the
        // tile wipe, 50 for the stripe wipes), so after 600 ms a tile wipe is at step 20.
        int step = (int)((System.currentTimeMillis() - transitionStart) / transitionStepMillis);
        graphics.setColor(0);
        switch (transitionKind) {
            case 0: {
                if (transitionCovers) {
                    for (int i = 0; i < transitionGrid[3]; ++i) {
                        for (int j = 0; j < transitionGrid[2]; ++j) {
                            // Cells open diagonally: cell (row i, column j) starts growing (i + j)
                            // * transitionCellDelay steps after the top-left one, so with transitionCellDelay 4
                            // cell (1, 2) starts at step 12.
                            int cellStep = step - (i + j) * transitionCellDelay;
                            if (cellStep <= 0) continue;
                            // Once a cell starts, its filled square grows by one pixel per step,
                            // capped at the cell size, and stays centred by the half-difference
                            // offsets below.
                            int width = cellStep > transitionGrid[0] ? transitionGrid[0] : cellStep;
                            int height = cellStep > transitionGrid[1] ? transitionGrid[1] : cellStep;
                            int offsetX = (transitionGrid[0] - width) / 2;
                            int offsetY = (transitionGrid[1] - height) / 2;
                            graphics.fillRect(offsetX + j * transitionGrid[0], offsetY + i * transitionGrid[1], width, height);
                        }
                    }
                } else {
                    for (int i = 0; i < transitionGrid[3]; ++i) {
                        for (int j = 0; j < transitionGrid[2]; ++j) {
                            // In this direction the order is reversed: the bottom-right cell has
                            // distance 0 and the top-left cell has distance rows + columns - 2, so
                            // the wipe runs from the far corner back.
                            int distance = transitionGrid[3] - i + transitionGrid[2] - j - 2;
                            int cellStep = step - distance * transitionCellDelay;
                            // A cell whose turn has not come is still fully covered, so the whole
                            // cell is filled.
                            if (cellStep <= 0) {
                                graphics.fillRect(j * transitionGrid[0], i * transitionGrid[1], transitionGrid[0], transitionGrid[1]);
                                continue;
                            }
                            // The covered area shrinks by one pixel per step from full size to
                            // zero, centred in the cell.
                            int width = transitionGrid[0] - (cellStep > transitionGrid[0] ? transitionGrid[0] : cellStep);
                            int height = transitionGrid[1] - (cellStep > transitionGrid[1] ? transitionGrid[1] : cellStep);
                            int offsetX = (transitionGrid[0] - width) / 2;
                            int offsetY = (transitionGrid[1] - height) / 2;
                            graphics.fillRect(offsetX + j * transitionGrid[0], offsetY + i * transitionGrid[1], width, height);
                        }
                    }
                }
                // The last cell starts at (rows + columns - 2) * transitionCellDelay steps; the transition
                // ends once that cell has had enough further steps to reach its full width and
                // height.
                int lastDistance = transitionGrid[3] + transitionGrid[2] - 2;
                // Returning false tells the caller to stop drawing the transition.
                if (step - lastDistance * transitionCellDelay >= transitionGrid[0] && step - lastDistance * transitionCellDelay >= transitionGrid[1]) {
                    return false;
                }
                break;
            }
            case 1: {
                if (transitionCovers) {
                    for (int i = 0; i < transitionGrid[3]; ++i) {
                        for (int j = 0; j < transitionGrid[2]; ++j) {
                            int cellStep = step - (i + j) * transitionCellDelay;
                            if (cellStep <= 0) continue;
                            int height = cellStep > transitionGrid[1] ? transitionGrid[1] : cellStep;
                            // Stripes span the full width (one column), so the horizontal offset
                            // is always zero and only the height grows.
                            int offsetX = (transitionGrid[0] - transitionGrid[0]) / 2;
                            int offsetY = (transitionGrid[1] - height) / 2;
                            graphics.fillRect(offsetX + j * transitionGrid[0], offsetY + i * transitionGrid[1], transitionGrid[0], height);
                        }
                    }
                } else {
                    for (int i = 0; i < transitionGrid[3]; ++i) {
                        for (int j = 0; j < transitionGrid[2]; ++j) {
                            int distance = transitionGrid[3] - i + transitionGrid[2] - j - 2;
                            int cellStep = step - distance * transitionCellDelay;
                            if (cellStep <= 0) {
                                graphics.fillRect(j * transitionGrid[0], i * transitionGrid[1], transitionGrid[0], transitionGrid[1]);
                                continue;
                            }
                            int height = transitionGrid[1] - (cellStep > transitionGrid[1] ? transitionGrid[1] : cellStep);
                            int offsetX = (transitionGrid[0] - transitionGrid[0]) / 2;
                            int offsetY = (transitionGrid[1] - height) / 2;
                            graphics.fillRect(offsetX + j * transitionGrid[0], offsetY + i * transitionGrid[1], transitionGrid[0], height);
                        }
                    }
                }
                int lastDistance = transitionGrid[3] + transitionGrid[2] - 2;
                // Horizontal stripes only change height, so finishing depends on the cell height
                // alone.
                if (step - lastDistance * transitionCellDelay >= transitionGrid[1]) {
                    return false;
                }
                break;
            }
            case 2: {
                if (transitionCovers) {
                    for (int i = 0; i < transitionGrid[3]; ++i) {
                        for (int j = 0; j < transitionGrid[2]; ++j) {
                            int cellStep = step - (i + j) * transitionCellDelay;
                            if (cellStep <= 0) continue;
                            int width = cellStep > transitionGrid[0] ? transitionGrid[0] : cellStep;
                            int offsetX = (transitionGrid[0] - width) / 2;
                            // Vertical stripes span the full height (one row), so the vertical
                            // offset is always zero and only the width changes.
                            int offsetY = (transitionGrid[1] - transitionGrid[1]) / 2;
                            graphics.fillRect(offsetX + j * transitionGrid[0], offsetY + i * transitionGrid[1], width, transitionGrid[1]);
                        }
                    }
                } else {
                    for (int i = 0; i < transitionGrid[3]; ++i) {
                        for (int j = 0; j < transitionGrid[2]; ++j) {
                            int distance = transitionGrid[3] - i + transitionGrid[2] - j - 2;
                            int cellStep = step - distance * transitionCellDelay;
                            if (cellStep <= 0) {
                                graphics.fillRect(j * transitionGrid[0], i * transitionGrid[1], transitionGrid[0], transitionGrid[1]);
                                continue;
                            }
                            int width = transitionGrid[0] - (cellStep > transitionGrid[0] ? transitionGrid[0] : cellStep);
                            int offsetX = (transitionGrid[0] - width) / 2;
                            int offsetY = (transitionGrid[1] - transitionGrid[1]) / 2;
                            graphics.fillRect(offsetX + j * transitionGrid[0], offsetY + i * transitionGrid[1], width, transitionGrid[1]);
                        }
                    }
                }
                int lastDistance = transitionGrid[3] + transitionGrid[2] - 2;
                // Vertical stripes only change width, so finishing depends on the cell width
                // alone.
                if (step - lastDistance * transitionCellDelay >= transitionGrid[0]) {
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

    /** Places a sprite at the centre of its map cell, relative to the scroll offsets. */
    public final void layoutSprite(AnimPlayer sprite) {
        // Cell index is row-major: column = index % columns, row = index / columns, where columns
        // is the length of the first grid row. E.g. with 10 columns and 32-pixel cells, index 23
        // gives column 3, so x = 3*32 + 16 - viewX = 112 - viewX.
        sprite.x = sprite.cell % levelMap.renderer.map.marker.cells[0].length * levelMap.renderer.map.marker.cellWidth
                + levelMap.renderer.map.marker.cellWidth / 2 - viewX;
        // Same split for the row: index 23 with 10 columns is row 2, so with 24-pixel cells y =
        // 2*24 + 12 - viewY = 60 - viewY. Both results are screen coordinates, so they
        // go stale when the scroll offsets change and must be recomputed.
        sprite.y = sprite.cell / levelMap.renderer.map.marker.cells[0].length * levelMap.renderer.map.marker.cellHeight
                + levelMap.renderer.map.marker.cellHeight / 2 - viewY;
    }

    public final int frameOf(int cell) {
        // Returns the raw link value; callers treat negative as "nothing here", 0, 1 and 2 as
        // distinct cell kinds. The index must be inside cellLinks or this throws.
        return levelMap.cellLinks[cell];
    }

    /** Prepares the tables and sprites for a new level. */
    private void startLevel() {

        // The ball animation is built once and reused across levels; resetGame nulls it, so the
        // next startLevel rebuilds it.
        if (ballSprite == null) {
            ballSprite = new AnimPlayer(Resource.getAnimation(61), 0, 0, 0);
        }
        activeSlots = new Hashtable();
        enemies = new Hashtable();
        projectiles = new Hashtable();
        projectileCount = 0;
        count = 0 ;
        // Restarts the ball animation for the new level; it is drawn every frame by paintScene, so
        // it must be non-null before the first paint.
        ballSprite.play(0, -1);
        initFlags();
        viewX = 0;
        viewY = 0;
        scoutsLeft = 3;
        spawningEnabled = false;
        allCleared = false;
        // Start time of the level; the 2-second intro flash, the wave start and the 33-second
        // bonus countdown are all measured from this value.
        elapsedTime = System.currentTimeMillis();
        updateAvatar();

        flags[0] = false;
        // Only for level 0 maps: reads the stored tutorial state into difficulty and builds the
        // flashing highlight image, sized two pixels smaller than a cell in each direction.
        if (levelMap.levelId == 0) {
            difficulty = (byte) readSlotTwo();
            backgroundImage = createColorImage(levelMap.renderer.map.marker.cellWidth - 2, levelMap.renderer.map.marker.cellHeight - 2, 1);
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
        if (flagPair[1]&& difficulty == 0 && focusIndex == 0&& avatarSprite.cell == (byte) (5 * levelMap.renderer.map.marker.cells[0].length + 3)) {
            phase = 16;
            selectOption(1);
        }


        // Runs once when the intro flash has ended and at least one slot is active: releases every
        // pending unit, then clears the flag so it does not repeat.
        if (flags[1] && activeSlots.size() > 0) {
            flags[1] = false;
            for (keyEnum = enemies.keys(); keyEnum
                    .hasMoreElements();) {
                currentEnemy = (Character) enemies
                        .get((Integer) keyEnum.nextElement());

                currentEnemy.active = true;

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

                if (frameOf(avatarSprite.cell) >= 0) {

                    if (frameOf(avatarSprite.cell) == 0) {
                        // Below 36 active slots mode 2 opens; at 36 or more mode 5 opens instead,
                        // both returning to phase 10.
                        if (activeSlots.size() < 36) {
                            setMenuMode(2);
                            nextPhase = 10;
                            phase = 11;
                        }else{
                            setMenuMode(5);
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
                    } else if (frameOf(avatarSprite.cell) != 1 && frameOf(avatarSprite.cell) == 2) {
                        setMenuMode(3);
                        nextPhase = 10;
                        phase = 11;
                    }
                }
            }else if (GameCanvas.wasPressed(262144)) {
                nextPhase = 10;
                phase = 1;
                setOptionMenu(1);

            }
        else if (GameCanvas.wasPressed(16384)) {
                // Toggles the health bar display; the flag is read only by paintScene.
                soundOn = !soundOn;
            } else if (GameCanvas.pressedKeys != 0) {
                keyCode = GameCanvas.pressedKeys;
            }



        // Raw keys are dropped once levelMap is null, which happens after resetGame.
        if (keyCode != 0 && levelMap != null) {
            moveAvatar(keyCode);
        }
        // Keys are cleared every frame, so a press that is not handled in this frame is lost.
        GameCanvas.resetKeys();

    }
    /** Display the game. */
    private void paintScene(Graphics g) {

        // The map is drawn first; everything after it is layered on top in code order.
        levelMap.renderer.drawMap(g, viewX, viewY);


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
                if (enemies.containsKey(value)) {
                    currentEnemy = (Character) enemies.get(value);
                    enemySprite = currentEnemy.getPlayers()[0];


                    // Visibility test uses half a cell width on each side of the sprite's centre.
                    if (enemySprite.x + levelMap.renderer.map.marker.cellWidth / 2 >= 0
                            && enemySprite.x - levelMap.renderer.map.marker.cellWidth / 2 < ScreenSize.width) {

                        // The second player is drawn before the first so it sits underneath.
                        currentEnemy.getPlayers()[1].draw(g, 0);
                        enemySprite.draw(g, 0);

                        if(currentEnemy.tier ==1){
                            if (attachments.containsKey(new Short(currentEnemy.price)) ) {
                                attachSprite = (AnimPlayer)attachments.get(new Short(currentEnemy.price));
                                attachSprite.draw(g, 0);
                            }
                        }

                        if (currentEnemy.stage == 1) {
                            Character unitInfo = (Character) levelMap.entriesByIndex.get(new Integer(currentEnemy.slotIndex));
                            String name = unitInfo.name;
                            // The name is centred on the sprite and placed 70 pixels above it.
                            g.drawString(name, enemySprite.x - font.stringWidth(name) / 2, enemySprite.y - 70, 0);
                        }

                        if (soundOn) {
                            int typeHp = 0;
                            if((Character) levelMap.characterTable.entries.get(new Short (currentEnemy.typeId) )!= null)
                                typeHp = ((Character) levelMap.characterTable.entries.get(new Short (currentEnemy.typeId) )).hp;

                            // The bar is skipped for dead units, unknown types, or HP above the
                            // type's maximum, which also avoids dividing by zero.
                            if (currentEnemy.hp > 0 && typeHp > 0 && currentEnemy.hp <= typeHp) {

                                // Bar width scales to 24 pixels: 12 HP of 48 gives 24*12/48 = 6
                                // pixels.
                                Resource.drawRegionFrame(g, Resource.getSprite(2908).getImage(), 0, 0,
                                        24 * currentEnemy.hp / typeHp, 2,
                                        0, enemySprite.x - 10, enemySprite.y - 50, 0);
                            }
                        }
                    }

                    // marker at the right edge for units still off screen
                    if (enemySprite.x > ScreenSize.width) {
                        Resource.drawResource(g, 2813, ScreenSize.width - Resource.getSprite(2813).getWidth(),
                                (enemySprite.cell / levelMap.renderer.map.marker.cells[0].length)
                                        * levelMap.renderer.map.marker.cellHeight - viewY, 0);
                    }
                    // While the wave waits for the first heroine (flags[1]), for 2 seconds after the
                    // latest spawn (which resets elapsedTime) each drawn unit is held inactive and
                    // the wave banner is shown centred.
                    if (flags[1] && System.currentTimeMillis() - elapsedTime <= 2000L) {
                        Resource.drawResource(g, spriteIds[3],
                                (ScreenSize.width - Resource.getSprite(spriteIds[3]).getWidth()) / 2,
                                (ScreenSize.height - Resource.getSprite(spriteIds[3]).getHeight()) / 2, 0);
                        currentEnemy.active = false;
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
                            currentAlly = (Character)activeSlots.get(new Byte(resIndex));
                            allySprite = currentAlly.getPlayers()[0];
                            if (allySprite != null && allySprite.x + levelMap.renderer.map.marker.cellWidth / 2 > 0 && allySprite.x - levelMap.renderer.map.marker.cellWidth / 2 < ScreenSize.width) {
                                allySprite.draw(g, 0);
                                if (soundOn) {
                                    int typeHp = 0;
                                    if ((Character) levelMap.entriesById.get(new Short(currentAlly.typeId)) != null) {
                                        typeHp = ((Character) levelMap.entriesById.get(new Short(currentAlly.typeId))).hp;
                                    }

                                    if (currentAlly.hp > 0 && typeHp > 0 && currentAlly.hp <= typeHp) {
                                        // The bar is positioned from the cell, not the sprite: 10
                                        // pixels right of the cell's left edge and 30 pixels above
                                        // its top.
                                        Resource.drawRegionFrame(g, Resource.getSprite(2908).getImage(), 0, 0, 24 * currentAlly.hp / typeHp, 2,
                                                0, allySprite.cell % levelMap.renderer.map.marker.cells[0].length * levelMap.renderer.map.marker.cellWidth + 10 - viewX,
                                                allySprite.cell / levelMap.renderer.map.marker.cells[0].length * levelMap.renderer.map.marker.cellHeight - 30 - viewY, 0);
                                    }
                                }
                            }
                        }
                    }

            }
        }


         if (!hitSprites.isEmpty()) {
            for (int i = hitSprites.size() - 1; i >= 0; i--) {
                hitSprite = (AnimPlayer) hitSprites.elementAt(i);
                if (hitSprite.x + hitSprite.animation.getOffsetX(0) > 0
                        && hitSprite.x - hitSprite.animation.getOffsetX(0) < ScreenSize.width) {
                    hitSprite.draw(g, 0);
                }
            }
        }

        // rising damage numbers: {cell, value, remaining ticks}
        for (int i = damageLog.size() - 1; i >= 0; i--) {
            // Each entry is {cell, value, remaining ticks}; the ticks count down once per paint,
            // so the number moves 2 pixels up each frame.
            int pos[] = (int[]) damageLog.elementAt(i);
            int va = pos[0] % levelMap.renderer.map.marker.cells[0].length;
            int ra = pos[0] / levelMap.renderer.map.marker.cells[0].length;


            if (va * levelMap.renderer.map.marker.cellWidth - viewX > 0
                    && va * levelMap.renderer.map.marker.cellWidth - viewX < ScreenSize.width) {

                Resource.drawRegionFrame(g, Resource.getSprite(codes[3]).getImage(), 80, 0, 8, 12,
                        0, va * levelMap.renderer.map.marker.cellWidth - viewX - 8,
                        (ra - 1) * levelMap.renderer.map.marker.cellHeight + pos[2] * 2 - viewY, 0);
                drawNumber(pos[1],g,va * levelMap.renderer.map.marker.cellWidth - viewX,
                            (ra - 1) * levelMap.renderer.map.marker.cellHeight + pos[2] * 2 - viewY,
                        3,0);

            }


            // The tick is decremented even when the number is off screen, so it still expires.
            pos[2]--;
            if (pos[2] < 0) {
                damageLog.removeElementAt(i);
            }
        }


        entryEnum = projectiles.keys();
        // At most projectileCount projectiles are visited, in hashtable order, which is not insertion
        // order.
        for (int i = 0; i < projectileCount && entryEnum.hasMoreElements(); i++) {
            Integer value = (Integer) entryEnum.nextElement();
            currentEffect = (Unit) projectiles.get(value);
            // Only projectiles whose castType is 0 are drawn.
            if(currentEffect.castType != 0){
                continue;
            }
            effectSprite=currentEffect.getPlayer();
            if (effectSprite.x + effectSprite.animation.getOffsetX(0) > 0
                    && effectSprite.x - effectSprite.animation.getOffsetX(0) < ScreenSize.width) {

                // Buildings with index 1 are drawn with mode 2, except ids 19, 20, 25 and 28.
                if (currentEffect.index == 1 && (currentEffect.id != 19 && currentEffect.id !=20
                        && currentEffect.id != 28 && currentEffect.id != 25))
                    effectSprite.draw(g, 2);
                else
                    effectSprite.draw(g, 0);
            }
        }

        ballSprite.draw(g, 0);

        // HUD
        drawNumber(budget, g, Resource.getSprite(47).getWidth() - Resource.getSprite(48).getWidth() / 2- 3, 3, 2, 1);

        // The HP bar needs both a positive maximum for this level and HP left; the first check
        // also prevents division by zero. E.g. 40 HP of 88 fills 40/88 of the bar image.
        if (levelTable[levelIndex] > 0 && hpLeft > 0) {
            Resource.drawResource(g, 3105, ((ScreenSize.width -
                    Resource.getSprite(3105).getWidth()) / 2)+4, 2, 0);
            Resource.drawRegionFrame(g, Resource.getSprite(5).getImage(), 0, 0,
                    Resource.getSprite(5).getWidth() * hpLeft / levelTable[levelIndex], 5, 0, (ScreenSize.width
                            - Resource.getSprite(5).getWidth()) / 2 +4, 6, 0);
        }
        Resource.drawResource(g, cursorSpriteIds[0],
                ScreenSize.width - 2*Resource.getSprite(cursorSpriteIds[0]).getWidth()-33, 2, 0);
        // When offsetX is 6 a single number is shown: offsetY plus ten per bonus level, shifted
        // further right once it reaches three digits.
        if(levelMap.offsetX ==6) {
            drawNumber((levelMap.offsetY+bonusLevel*10), g,
                    ScreenSize.width - 2*Resource.getSprite(cursorSpriteIds[0]).getWidth() -33
                            + Resource.getSprite(cursorSpriteIds[0]).getWidth()+(levelMap.offsetY+bonusLevel*10 >99 ?22:17), 2, 2, 1);
        } else {
            // Otherwise the value is drawn as offsetX, a separator glyph, then stageType.
            drawNumber(levelMap.offsetX, g,
                    ScreenSize.width - 2*Resource.getSprite(cursorSpriteIds[0]).getWidth() -33
                            + Resource.getSprite(cursorSpriteIds[0]).getWidth()+2, 3, 2, 1);
            Resource.drawRegionFrame(g, Resource.getSprite(6).getImage(), 80, 0, 8, 10,
                    0, ScreenSize.width - 2 * Resource.getSprite(cursorSpriteIds[0]).getWidth() - 33
                            + Resource.getSprite(cursorSpriteIds[0]).getWidth() + 13, 4, 0);
            drawNumber(levelMap.stageType, g,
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
            if(levelMap.cellLinks[avatarSprite.cell] ==2) {
                avatarSprite.mode = 0;
                Resource.drawResource(g, bannerIds[0],
                        (ScreenSize.width - Resource.getSprite(bannerIds[0]).getWidth()) / 2,
                        ScreenSize.height - Resource.getSprite(bannerIds[0]).getHeight(), 0);
            }
            else  if(levelMap.cellLinks[avatarSprite.cell] ==0) {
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
        if (bonusActive  && levelMap.levelId == 4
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
                        g.drawImage(backgroundImage, levelMap.renderer.map.marker.cellWidth - viewX, (2+w) * (levelMap.renderer.map.marker.cellHeight), 0);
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


    /** Empties the effect lists and the projectiles. */
    private void  clearLists() {
        historyQueue.removeAllElements();
        hitSprites.removeAllElements();
        deathMarks.removeAllElements();
        // The unit tables and the damage log are kept; resetGame clears them too.
        projectiles.clear();

    }

    /** Releases the level's data and resources. */
    private void resetGame() {

        activeSlots.clear();
        enemies.clear();
        projectiles.clear();
        unitOrder.removeAllElements();

        historyQueue.removeAllElements();
        hitSprites.removeAllElements();
        deathMarks.removeAllElements();
        damageLog.removeAllElements();

        // After this levelMap, avatarSprite and ballSprite are null, so paintScene and handleInput
        // must not run again until startLevel and a new map are set up.
        ballSprite = null;
        currentAlly=null;
        currentEnemy=null;
        budget = 0;

        levelMap = null;
        currentEffect = null;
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
                lastView.animation.clearCache();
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
    public final void loadSkillEffect(Unit unit) {

        currentEffect = unit;
        // effectId selects which effect layout below is built; ids not listed leave actors from the
        // previous call in place.
        effectId = currentEffect.resRef;
        finished = true;

        if (effectId == 2335) {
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
                    actors[b].x=effectPositions[b-5][0];
                    actors[b].y=effectPositions[b-5][1];
                } else {
                    activeFlags[b] = false;
                }
            }
            actors[0].x = effectPositions[0][0];
            actors[0].y = effectPositions[0][1];
            actors[1].x=effectPositions[2][0];
            actors[1].y=effectPositions[2][1];
            actors[2].x=effectPositions[4][0];
            actors[2].y=effectPositions[4][1];
            actors[3].x=effectPositions[6][0];
            actors[3].y=effectPositions[6][1];
            actors[4].x=effectPositions[8][0];
            actors[4].y=effectPositions[8][1];
            actors[14].x = effectPositions[0][0];
            actors[14].y = effectPositions[0][1];
            actors[15].x = effectPositions[2][0];
            actors[15].y = effectPositions[2][1];
            actors[16].x = effectPositions[4][0];
            actors[16].y = effectPositions[4][1];
            actors[17].x = effectPositions[6][0];
            actors[17].y = effectPositions[6][1];
            actors[18].x = effectPositions[8][0];
            actors[18].y = effectPositions[8][1];
            actors[19].x = effectPositions[4][0];
            actors[19].y = effectPositions[4][1];
        }
        if (effectId == 2357) {
            mapRow = 0;
            actors = new AnimPlayer[5];
            for (byte b = 0; b < 5; b = (byte) (b + 1)) {
                actors[b] = new AnimPlayer(Resource.getAnimation(2357), 0, 0);
                actors[b].play(0,0);
            }
            actors[0].x = effectPositions[0][0]; actors[0].y = effectPositions[0][1]+20;
            actors[1].x=effectPositions[2][0]; actors[1].y=effectPositions[2][1]+20;
            actors[2].x=effectPositions[4][0]; actors[2].y=effectPositions[4][1]+20;
            actors[3].x=effectPositions[6][0]; actors[3].y=effectPositions[6][1]+20;
            actors[4].x=effectPositions[8][0]; actors[4].y=effectPositions[8][1]+20;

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
        if (effectId == 2385 || effectId == 2393) {
            mapCol =1;
            actors = new AnimPlayer[10];
            for (byte b = 0; b < 10; b = (byte) (b + 1)) {
                actors[b] = new AnimPlayer(Resource.getAnimation(effectId),0, 0);
                if (effectId == 2385){
                    // Picks y so the sprite stays fully on screen given its frame-0 vertical
                    // offset.
                    int importance = random.nextBounded((ScreenSize.height - 2 *  actors[b].animation.getOffsetY(0)));
                    actors[b].y=importance +actors[b].animation.getOffsetY(0);
                } else if(effectId == 2393){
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

        if (effectId == 2323 || effectId == 2415 || effectId == 1858 || effectId == 1988) {

            actors = new AnimPlayer[1];
            actors[0] = new AnimPlayer(Resource.getAnimation(effectId),0, 0);
            if(effectId == 1858) {
                // Effects 1858 and 1988 read avatarSprite, so it must be set before loadSkillEffect is
                // called for them.
                actors[0].x = avatarSprite.x;
                actors[0].y = avatarSprite.y;
            }else if (effectId == 1988) {
                actors[0].x = ScreenSize.width / 2;
                actors[0].y = avatarSprite.y;
            } else if(effectId == 2323 || effectId == 2415) {
                actors[0].x = ScreenSize.width / 2;
                actors[0].y = ScreenSize.height / 2;
            }


            if(effectId == 2323 || effectId == 1988) {
                actors[0].play(0, 0);
            } else if (effectId == 2415) {
                actors[0].play(2, 0);
            } else if (effectId == 1858) {
                actors[0].play(0, -1);
            }
        }

        if (effectId == 2037||effectId == 2305
                ||effectId == 2372||effectId == 2431) {
            actors = new AnimPlayer[6];
            for (byte b = 0; b < 6; b = (byte) (b + 1)) {
                actors[b] = new AnimPlayer(Resource.getAnimation(effectId), 0, 0);
                actors[b].play(0,1);
            }
            if(effectId == 2037) {
                actors[0].x = ScreenSize.width / 2;
                actors[1].x = ScreenSize.width / 2;

                actors[0].y = ScreenSize.height / 2 + 90;
                actors[1].y = ScreenSize.height / 2 + 60;
                actorCount = 2;
            } else if (effectId == 2305) {
                actors[0].x = ScreenSize.width / 4;
                actors[1].x = ScreenSize.width *3/4;
                actors[0].y = ScreenSize.height / 2 + 30;
                actors[1].y = ScreenSize.height / 2 + 30;
                actorCount = 2;
            } else if (effectId == 2372) {
                actors[0].x = ScreenSize.width / 3;
                actors[1].x = 2*ScreenSize.width /3;
                actors[2].x = ScreenSize.width / 2;
                actors[0].y = ScreenSize.height *2/3;
                actors[1].y = ScreenSize.height *2/3;
                actors[2].y = ScreenSize.height / 3;
                // actorCount tells how many actors are used; for 2372 it is 6, though only actors
                // 0 to 2 are placed and the rest stay at their start position.
                actorCount = 6;
            } else if (effectId == 2431) {
                actors[0].x = ScreenSize.width/3;
                actors[1].x = 2*ScreenSize.width /3;
                actors[0].y = ScreenSize.height / 2;
                actors[1].y = ScreenSize.height / 2;
                actorCount = 2;
            }
        }

    }

    /**
     * Runs one battle tick for the lane grid. A sprite's cell field is its cell index, so
     * cell / cells[0].length is the row and cell % cells[0].length is the column.
     */
    public final void updateBattle() {

        // Main characters (players)
        elementEnum = activeSlots.elements();
        while (elementEnum.hasMoreElements()) {
            currentAlly = (Character) elementEnum.nextElement();
            allySprite = currentAlly.getPlayers()[0];

            // Mode 2 is the attack animation. A shot is fired only once that animation has
            // finished, and then the ally goes back to mode 0 idle.
            if (allySprite.mode == 2 && !allySprite.playing) {
                currentEffect = new Unit();
                // Item 27 is the template for a basic shot. copyTo fills the new Unit, so the
                // template itself is never changed.
                currentEffect = ((Unit) levelMap.skillTable.skills.get(new Short((short) 27))).copyTo(currentEffect);
                currentEffect.segmentTypes = new byte[1];
                currentEffect.segmentBytes = new byte[1];
                currentEffect.segmentTypes[0] = 1;
                currentEffect.segmentBytes[0] = 100;
                effectSprite = currentEffect.getPlayer();
                effectSprite.cell = allySprite.cell;
                // state remembers the cell the shot started from. The range check later measures
                // the distance travelled from it.
                currentEffect.state = allySprite.cell;
                // subIndex is how many extra enemies the shot may pass through after the first
                // hit.
                currentEffect.subIndex = currentAlly.cost;

                // Judgment of special attack through probability method
                if (currentAlly.attackIds.length > 0) {
                    // Picks one of the ally's special moves at random. That move's chance is in
                    // percent, so a roll of 0..99 that is <= chance attaches it as the
                    // shot's target effect.
                    short attackId = currentAlly.attackIds[random.nextBounded(currentAlly.attackIds.length)];
                    int chance = ((ResourceHeader) levelMap.attackTable.attacks.get(new Short(attackId))).chance;

                    if (random.nextBounded(100) <= chance) {
                        currentEffect.target = attackId;
                    }
                }

                // Damage from attack plus a random bonus
                currentEffect.value = currentEffect.value * currentAlly.attack + currentAlly.exp
                        + currentAlly.exp * random.nextBounded(20) / 100;
                // A shot may travel rangeTable[rangeIndex] - 1 cells before it expires, one less
                // than the ally's trigger range.
                currentEffect.level = Character.rangeTable[currentAlly.rangeIndex] - 1;
                effectSprite.play(currentAlly.subStage, -1);
                // projectileCount only grows, so each new projectile gets a fresh key, and the loops
                // below use it as an upper bound on how many entries to visit.
                projectiles.put(new Integer(projectileCount), currentEffect);
                projectileCount++;
                allySprite.mode = 0;
                allySprite.play(0, -1);
            }
            keyEnum = enemies.keys();
            for (int i = 0; i < enemyCount; i++) {
                if (!keyEnum.hasMoreElements()) {
                    break;
                }
                Integer key = (Integer) keyEnum.nextElement();
                currentEnemy = (Character) enemies.get(key);
                enemySprite = currentEnemy.getPlayers()[0];

                // An ally triggers an attack only when an enemy is in its own cell or up to
                // rangeTable[rangeIndex] cells to the right, and delayTable[delayIndex] milliseconds
                // have passed since its last attack.
                if ((allySprite.cell + Character.rangeTable[currentAlly.rangeIndex])
                        >= enemySprite.cell
                        && allySprite.cell <= enemySprite.cell
                        && (System.currentTimeMillis() - currentAlly.expireTime)
                        > Character.delayTable[currentAlly.delayIndex]) {
                    currentAlly.expireTime = System.currentTimeMillis();
                    currentAlly.getPlayers()[0].mode = 2;
                    currentAlly.getPlayers()[0].play(
                            currentAlly.getPlayers()[0].mode, 0);
                }
            }

            // A skill fires only when it is owned (usedFlags) and re-armed (readyFlags).
            // readyFlags is set back to true when its projectile hits or expires.
            for (int i = 0; i < currentAlly.usedFlags.length; i++) {
                if (!currentAlly.usedFlags[i]) {
                    continue;
                }
                if (!currentAlly.readyFlags[i]) {
                    continue;
                }

                currentEffect = new Unit();
                currentEffect = currentAlly.effects[i].copyTo(currentEffect);

                // The skill is skipped if its cost exceeds the current budget or its
                // cooldown (duration ms since timer) has not yet passed.
                if (budget < currentEffect.cost
                        || ((System.currentTimeMillis() - currentEffect.timer)
                        < currentEffect.duration)) {
                    continue;
                }

                // The timestamp goes on the stored effect rather than on the copy, so the cooldown
                // persists across ticks.
                currentAlly.effects[i].timer = System.currentTimeMillis();
                effectSprite = currentEffect.getPlayer();
                effectSprite.cell = allySprite.cell;
                currentEffect.state = allySprite.cell;
                currentEffect.value = currentEffect.value * currentAlly.attack + currentAlly.exp;
                currentEffect.level = 10;
                // done together with rank = i lets the hit and expiry code find this slot and
                // re-arm readyFlags[i].
                currentEffect.done = true;
                currentAlly.readyFlags[i] = false;
                currentEffect.rank = (short) i;
                effectSprite.play(0, -1);
                projectiles.put(new Integer(projectileCount), currentEffect);
                projectileCount++;
                // The cost is paid only after the skill is actually fired.
                budget -= currentEffect.cost;
            }

            if (allySprite != null) {
                layoutSprite(allySprite);
                allySprite.updateAll();
            }
        }

        if (ballSprite != null) {
            ballSprite.updateAll();
        }

        if (avatarSprite != null) {
            avatarSprite.play(avatarSprite.mode, -1);
            layoutSprite(avatarSprite);
            avatarSprite.updateAll();
        }

        /* Enemy spawning */
        if (!flags[0] && scoutsLeft > 0
                && (System.currentTimeMillis() - elapsedTime) >= 4000
                && enemies.isEmpty() && !bonusActive) {
            elapsedTime = System.currentTimeMillis();
            scoutsLeft--;

            ((Character) levelMap.characterTable.entries.get(new Short((short) 96))).comboCount = 1;
            ((Character) levelMap.characterTable.entries.get(new Short((short) 96))).remaining = 1;

            currentEnemy = new Character();
            currentEnemy = ((Character) levelMap.characterTable.entries.get(new Short((short) 96))).copyState(currentEnemy);
            enemySprite = currentEnemy.getPlayers()[0];

            currentEnemy.walkOffset = 20;
            // Spawn cell is the second-to-last column of row 3 + scoutsLeft. Example: with 9
            // columns and scoutsLeft 0, (4+0)*9 - 2 = 34, in row 3 (cells 27..35). The byte cast
            // wraps any index above 127.
            enemySprite.cell = (byte) ((4 + scoutsLeft) * levelMap.renderer.map.marker.cells[0].length - 2);
            enemySprite.mode = 1;
            enemySprite.play(1, -1);
            // Stage-1 units have a second player that animates alongside the first. For the
            // others, image 2652 is reloaded instead.
            if (currentEnemy.stage == 1) {
                currentEnemy.getPlayers()[1].play(1, -1);
            } else {
                ResourceCache.reloadImage(2652);
            }

            // Unit keys are cell * 100 plus a counter, bumped until unused. This keeps keys from
            // one cell together, and up to 100 units fit in a cell before they collide with the
            // next cell's range.
            Integer key = new Integer(enemySprite.cell * 100);
            while (enemies.containsKey(key)) {
                key = new Integer(key.intValue() + 1);
            }

            // price stores the key, truncated to short. It is used later to find the unit's status
            // icon and to record which units a projectile has already hit.
            currentEnemy.price = key.shortValue();
            // Insertion keeps unitOrder sorted ascending: the new key goes before the first larger
            // one, or at the end.
            if (!unitOrder.isEmpty()) {
                for (int j = 0; j < unitOrder.size(); j++) {
                    if (((Integer) unitOrder.elementAt(j)).intValue() > key.intValue()) {
                        unitOrder.insertElementAt(key, j);
                        break;
                    } else if (j + 1 == unitOrder.size()) {
                        unitOrder.addElement(key);
                        break;
                    }
                }
            } else {
                unitOrder.addElement(key);
            }
            enemies.put(key, currentEnemy);
            enemyCount++;
            // hpLeft is decremented once per spawn, in this path and in the regular spawn path
            // below.
            hpLeft--;
        } else if ((!bonusActive && levelMap.entryCount > 0 && spawningEnabled
                && (System.currentTimeMillis() - elapsedTime) >= 3000)
                || (bonusActive
                && (System.currentTimeMillis() - elapsedTime) >= 33000
                && levelMap.levelId == 4)
                || (bonusActive && levelMap.levelId != 4
                && (System.currentTimeMillis() - elapsedTime) >= 3000)) {

            for (int i = 0; i < levelMap.entryCount; i++) {
                // An entry spawns only while it has units remaining and a non-zero comboCount. Its
                // timer starts on the first tick it qualifies.
                if ((((Character) levelMap.entriesByIndex.get(new Integer(i))).remaining > 0)
                        && (((Character) levelMap.entriesByIndex.get(new Integer(i))).comboCount > 0)) {
                    if (((Character) levelMap.entriesByIndex.get(new Integer(i))).startTime <= 0) {
                        ((Character) levelMap.entriesByIndex.get(new Integer(i))).startTime = System.currentTimeMillis();
                    }
                    // The entry's next spawn is due once lastTime + elapsed ms have passed since
                    // startTime.
                    if ((System.currentTimeMillis() - ((Character) levelMap.entriesByIndex.get(new Integer(i))).startTime) >= (((Character) levelMap.entriesByIndex.get(new Integer(i))).lastTime + ((Character) levelMap.entriesByIndex.get(new Integer(i))).elapsed)) {
                        ((Character) levelMap.entriesByIndex.get(new Integer(i))).lastTime = 0;
                        ((Character) levelMap.entriesByIndex.get(new Integer(i))).elapsed = ((Character) levelMap.entriesByIndex.get(new Integer(i))).endTime + ((((Character) levelMap.entriesByIndex.get(new Integer(i))).pauseTime - ((Character) levelMap.entriesByIndex.get(new Integer(i))).endTime) * random.nextBounded(100) / 100);
                        ((Character) levelMap.entriesByIndex.get(new Integer(i))).startTime = System.currentTimeMillis();
                        currentEnemy = new Character();

                        hpLeft--;

                        currentEnemy = ((Character) levelMap.entriesByIndex.get(new Integer(i))).copyState(currentEnemy);
                        enemySprite = currentEnemy.getPlayers()[0];

                        currentEnemy.walkOffset = 20;
                        currentEnemy.lastStepTime = System.currentTimeMillis();

                        // Pick a lane different from the previous one
                        int next;
                        if (levelMap.offsetX == 0) {
                            do {
                                next = randomB.nextBounded(2);
                            } while (next == lastIndex);
                            lastIndex = next;

                            // With offsetX 0 there are two lanes starting at row 5, with 1 three
                            // lanes from row 4, and otherwise five lanes from row 3. Each spawn
                            // lands in the second-to-last column.
                            enemySprite.cell = (byte) ((5 + lastIndex) * levelMap.renderer.map.marker.cells[0].length - 2);
                        } else if (levelMap.offsetX == 1) {
                            do {
                                next = randomB.nextBounded(3);
                            } while (next == lastIndex);
                            lastIndex = next;

                            enemySprite.cell = (byte) ((4 + lastIndex) * levelMap.renderer.map.marker.cells[0].length - 2);
                        } else if (levelMap.offsetX == 2) {
                            do {
                                next = randomB.nextBounded(5);
                            } while (next == lastIndex);
                            lastIndex = next;

                            enemySprite.cell = (byte) ((3 + lastIndex) * levelMap.renderer.map.marker.cells[0].length - 2);
                        } else {
                            do {
                                next = randomB.nextBounded(5);
                            } while (next == lastIndex);
                            lastIndex = next;

                            enemySprite.cell = (byte) ((3 + lastIndex) * levelMap.renderer.map.marker.cells[0].length - 2);
                        }

                        enemySprite.mode = 1;
                        enemySprite.play(1, -1);
                        if (currentEnemy.stage == 1) {
                            currentEnemy.getPlayers()[1].play(1, -1);
                        } else {
                            ResourceCache.reloadImage(2652);
                        }


                        Integer key = new Integer(enemySprite.cell * 100);
                        while (enemies.containsKey(key)) {
                            key = new Integer(key.intValue() + 1);
                        }
                        currentEnemy.price = key.shortValue();
                        if (!unitOrder.isEmpty()) {
                            for (int j = 0; j < unitOrder.size(); j++) {
                                if (((Integer) unitOrder.elementAt(j)).intValue() > key.intValue()) {
                                    unitOrder.insertElementAt(key, j);
                                    break;
                                } else {
                                    if (j + 1 == unitOrder.size()) {
                                        unitOrder.addElement(key);
                                        break;
                                    }
                                }
                            }
                        } else {
                            unitOrder.addElement(key);
                        }

                        enemies.put(key, currentEnemy);
                        enemyCount++;

                        // Stage-1 enemies get their own copies of their skill effects, so cooldown
                        // timers are kept per unit.
                        if (currentEnemy.stage == 1) {
                            currentEnemy.effects = new Unit[currentEnemy.skillIds.length];
                            for (int j = 0; j < currentEnemy.skillIds.length; j++) {
                                currentEnemy.effects[j] = new Unit();
                                currentEnemy.effects[j] = ((Unit) levelMap.skillTable.skills.get(new Short(currentEnemy.skillIds[j]))).copyTo(currentEnemy.effects[j]);
                            }
                        }

                        // An entry with fewer than 3 units remaining has comboCount set to 2,
                        // except when offsetX is 1.
                        if (((Character) levelMap.entriesByIndex.get(new Integer(i))).remaining < 3
                                && levelMap.offsetX != 1) {
                            ((Character) levelMap.entriesByIndex.get(new Integer(i))).comboCount = 2;
                        }


                    }
                }
            }
        }

        entryEnum = projectiles.keys();
        for (int i = 0; i < projectileCount; i++) {
            if (!entryEnum.hasMoreElements()) {
                break;
            }
            Integer projectileKey = (Integer) entryEnum.nextElement();
            currentEffect = (Unit) projectiles.get(projectileKey);
            effectSprite = currentEffect.getPlayer();
            hitCheck:
            if (currentEffect.castType == 1
                    && !enemies.isEmpty() && currentEffect.index != 1) {
                keyEnum = enemies.keys();
                while (keyEnum.hasMoreElements()) {
                    Integer enemyKey = (Integer) keyEnum.nextElement();
                    currentEnemy = (Character) enemies.get(enemyKey);
                    enemySprite = currentEnemy.getPlayers()[0];
                    // Ids 8 and 9 only hit enemies in the projectile's own row. All other area ids
                    // hit every enemy on the field.
                    if (currentEffect.id != 8 && currentEffect.id != 9
                            || effectSprite.cell
                            / levelMap.renderer.map.marker.cells[0].length
                            == enemySprite.cell
                            / levelMap.renderer.map.marker.cells[0].length) {
                        // Each point of star removes 2 damage. Zero or negative damage is skipped
                        // here, but the death check still runs.
                        int real = currentEffect.value - currentEnemy.star * 2;
                        if (real > 0) {
                            currentEnemy.hp = currentEnemy.hp - real;
                            combo += real;

                            damageLog.addElement(new int[]{currentEnemy.getPlayers()[0].cell, real, 15});
                            hitSprite = new AnimPlayer(Resource.getAnimation(1492), 0, 0);
                            hitSprite.x = enemySprite.x - 15;
                            hitSprite.y = enemySprite.y;
                            hitSprite.cell = enemySprite.cell;
                            // A unit that has slid past its starting offset of 20 has its hit
                            // marker placed one cell back.
                            if (currentEnemy.walkOffset > 20) {
                                hitSprite.cell--;
                            }
                            hitSprite.play(0, 0);
                            hitSprites.addElement(hitSprite);
                        }
                        if (currentEnemy.hp <= 0) {
                            deathSprite = new AnimPlayer(Resource.getAnimation(617), 0, 0);
                            deathSprite.x = enemySprite.x;
                            deathSprite.y = enemySprite.y;
                            deathSprite.play(0, 0);
                            deathMarks.addElement(deathSprite);

                            // A kill raises the spawning entry's comboCount, capped at the type's
                            // maxCombo.
                            if (currentEnemy.slotIndex >= 0) {
                                ((Character) levelMap.entriesByIndex.get(new Integer(currentEnemy.slotIndex))).comboCount++;
                                if (((Character) levelMap.entriesByIndex.get(new Integer(currentEnemy.slotIndex))).comboCount > ((Character) levelMap.characterTable.entries.get(new Short(currentEnemy.typeId))).maxCombo) {
                                    ((Character) levelMap.entriesByIndex.get(new Integer(currentEnemy.slotIndex))).comboCount = ((Character) levelMap.characterTable.entries.get(new Short(currentEnemy.typeId))).maxCombo;
                                }
                            }
                            if (attachments.containsKey(new Short(currentEnemy.price))) {
                                attachments.remove(new Short(currentEnemy.price));
                            }
                            // A killed enemy's reward is added to the budget.
                            budget += currentEnemy.reward;
                            enemies.remove(enemyKey);
                            // The key must come out of both enemies and unitOrder, so the two
                            // stay in step.
                            unitOrder.removeElement(enemyKey);
                            if (currentEnemy.stage == 1) {
                                enemySprite.animation.clearCache();
                            }
                            currentEnemy = null;
                        }
                    }
                }

                effectSprite.animation.clearCache();
                projectiles.remove(projectileKey);
                currentEffect = null;
            } else if (currentEffect.castType == 0 && currentEffect.index != 1) {
                keyEnum = enemies.keys();
                while (true) {
                    if (!keyEnum.hasMoreElements()) {
                        break hitCheck;
                    }
                    Integer enemyKey = (Integer) keyEnum.nextElement();
                    currentEnemy = (Character) enemies.get(enemyKey);
                    enemySprite = currentEnemy.getPlayers()[0];

                    // A direct shot hits an enemy in its own cell or up to two cells ahead, and
                    // never the same unit twice: items collects the price keys of units already
                    // struck.
                    if ((effectSprite.cell + 1 == enemySprite.cell || effectSprite.cell + 2 == enemySprite.cell || effectSprite.cell == enemySprite.cell)
                            && !currentEffect.items.contains(new Short(currentEnemy.price))) {
                        int damage = currentEffect.value - currentEnemy.star * 2;

                        // Here damage is floored at 0, so a hit is always logged, even a zero one.
                        if (damage < 0) {
                            damage = 0;
                        }
                        currentEnemy.hp = currentEnemy.hp - damage;

                        combo += damage;

                        damageLog.addElement(new int[]{currentEnemy.getPlayers()[0].cell, damage, 15});

                        // Target effects below 8 are applied only to a survivor. 2/4 queue a
                        // type-1 effect, 5/0/6 a type-2 effect, 1 a type-0 effect with an icon
                        // (once per unit, guarded by tier), 7 a hit of four times the value, and 3
                        // does nothing.
                        if (currentEffect.target >= 0) {
                            if (currentEffect.target < 8 && currentEnemy.hp > 0) {
                                ResourceHeader data = (ResourceHeader) levelMap.attackTable.attacks.get(new Short(currentEffect.target));
                                currentAttack = data;

                                switch (currentEffect.target) {
                                    case 2:
                                    case 4:
                                        // Effect arrays hold [type, duration ms, amount, applied
                                        // flag, 10, start ms, selector]. A selector of 4 or more
                                        // is the key of the affected enemy.
                                        activeEffects.addElement(new long[]{1, data.duration, data.amount, 0, 10, System.currentTimeMillis(), currentEnemy.price});
                                        break;
                                    case 5:
                                    case 0:
                                    case 6:
                                        activeEffects.addElement(new long[]{2, data.duration, data.amount, 0, 10, System.currentTimeMillis(), currentEnemy.price});
                                        break;
                                    case 1:
                                        if (currentEnemy.tier != 1) {
                                            currentEnemy.tier = 1;
                                            activeEffects.addElement(new long[]{0, data.duration, 10, 0, 10, System.currentTimeMillis(), currentEnemy.price});
                                            attachSprite = new AnimPlayer(Resource.getAnimation(3063), 0, 0, -1);
                                            attachSprite.x = enemySprite.x;
                                            attachSprite.y = enemySprite.y - 30;
                                            attachSprite.play(0, -1);
                                            attachments.put(new Short(currentEnemy.price), attachSprite);
                                        }
                                        break;
                                    case 7:
                                        currentEnemy.hp = currentEnemy.hp - (damage = 4 * currentEffect.value - currentEnemy.star * 2);
                                        damageLog.addElement(new int[]{currentEnemy.getPlayers()[0].cell, damage, 15});
                                        combo += damage;
                                        hitSprite = new AnimPlayer(Resource.getAnimation(1493), 0, 0);
                                        hitSprite.x = enemySprite.x - 15;
                                        hitSprite.y = enemySprite.y;
                                        hitSprite.cell = enemySprite.cell;
                                        if (currentEnemy.walkOffset > 20) {
                                            hitSprite.cell--;
                                        }
                                        hitSprite.play(0, 0);
                                        hitSprites.addElement(hitSprite);
                                        break;
                                    case 3:
                                        break;
                                }

                            }
                        }

                        hitSprite = new AnimPlayer(Resource.getAnimation(1492), 0, 0);
                        hitSprite.x = enemySprite.x - 15;
                        hitSprite.y = enemySprite.y;
                        hitSprite.play(0, 0);
                        hitSprite.cell = enemySprite.cell;
                        if (currentEnemy.walkOffset > 20) {
                            hitSprite.cell--;
                        }
                        hitSprites.addElement(hitSprite);

                        if (currentEnemy.hp <= 0) { // Death check
                            deathSprite = new AnimPlayer(Resource.getAnimation(617), 0, 0);
                            deathSprite.x = enemySprite.x;
                            deathSprite.y = enemySprite.y;
                            deathSprite.play(0, 0);
                            deathMarks.addElement(deathSprite);
                            if (attachments.containsKey(new Short(currentEnemy.price))) {
                                attachments.remove(new Short(currentEnemy.price));
                            }

                            if (currentEnemy.slotIndex >= 0) {
                                ((Character) levelMap.entriesByIndex.get(new Integer(currentEnemy.slotIndex))).comboCount++;

                                if (((Character) levelMap.entriesByIndex.get(new Integer(currentEnemy.slotIndex))).comboCount > ((Character) levelMap.characterTable.entries.get(new Short(currentEnemy.typeId))).maxCombo) {
                                    ((Character) levelMap.entriesByIndex.get(new Integer(currentEnemy.slotIndex))).comboCount = ((Character) levelMap.characterTable.entries.get(new Short(currentEnemy.typeId))).maxCombo;
                                }
                            }

                            budget += currentEnemy.reward;
                            enemies.remove(enemyKey);

                            unitOrder.removeElement(enemyKey);
                            if (currentEnemy.stage == 1) {
                                enemySprite.animation.clearCache();
                            }
                            currentEnemy = null;
                        }
                        // A skill shot re-arms its owner's slot on its first hit, looking the
                        // owner up by the cell it was fired from.
                        if (currentEffect.rank >= 0) {
                            if (currentEffect.done) {
                                currentAlly = (Character) activeSlots.get(new Byte(currentEffect.state));
                                if (currentAlly != null) {
                                    currentAlly.readyFlags[currentEffect.rank] = true;
                                }
                            }
                        }

                        // Pierce through to the next target
                        currentEffect.subIndex--;
                        if (currentEffect.subIndex < 0) {
                            break;
                        } else {
                            if (currentEnemy != null) {
                                currentEffect.items.addElement(new Short(currentEnemy.price));
                            }
                            // Each pierce keeps 35% of the damage, and 35% again if that falls
                            // below 35% of the template's base value. Example with base 100: 100
                            // -> 35, then 35 -> 12, and since 12 < 35 it drops further to 4.
                            currentEffect.value = (currentEffect.value * 35) / 100;
                            if (currentEffect.value < ((Unit) levelMap.skillTable.skills.get(new Short(currentEffect.id))).value * 35 / 100) {
                                currentEffect.value = (currentEffect.value * 35) / 100;
                            }
                        }
                    }
                }
                // The animation is not updated for basic shots (id 27) when they are removed.
                if (currentEffect.id != 27) {
                    effectSprite.animation.clearCache();
                }
                projectiles.remove(projectileKey);

                currentEffect = null;

            } else if (currentEffect.index == 1) {
                switch (currentEffect.flag) {
                    case 1:
                    case 0:
                        // Flags 0/1 move left and strike the ally in the cell just behind them
                        // (cellLinks 2 marks an occupied ally cell). Flag 1 is removed on impact,
                        // while flag 0 continues.
                        if (currentEffect.count == 0 && levelMap.cellLinks[effectSprite.cell - 1] == 2) {
                            currentAlly = (Character) activeSlots.get(new Byte(Byte.parseByte(effectSprite.cell - 1 + "")));
                            int damage = currentEffect.value - currentAlly.star * 2;
                            if (damage > 0) {
                                currentAlly.hp = currentAlly.hp - damage;
                                damageLog.addElement(new int[]{currentAlly.getPlayers()[0].cell, damage, 15});
                                hitSprite = new AnimPlayer(Resource.getAnimation(1492), 0, 0);
                                hitSprite.x = currentAlly.getPlayers()[0].x;
                                hitSprite.y = currentAlly.getPlayers()[0].y;
                                hitSprite.play(0, 0);
                                hitSprite.cell = currentAlly.getPlayers()[0].cell;
                                hitSprites.addElement(hitSprite);
                            }

                            if (currentAlly.hp <= 0) {
                                deathSprite = new AnimPlayer(Resource.getAnimation(1672), 0, 0);
                                deathSprite.x = currentAlly.getPlayers()[0].x;
                                deathSprite.y = currentAlly.getPlayers()[0].y;
                                deathSprite.play(0, 0);
                                deathMarks.addElement(deathSprite);
                                activeSlots.remove(new Byte(Byte.parseByte(effectSprite.cell - 1 + "")));
                                // Allies are stored in unitOrder under cell * 100, the same scheme
                                // used for enemy keys.
                                unitOrder.removeElement(new Integer(currentAlly.getPlayers()[0].cell * 100));
                                levelMap.cellLinks[effectSprite.cell - 1] = 0;
                                currentAlly = null;
                                expGain++;
                            }
                            if (currentEffect.flag == 1) {
                                effectSprite.animation.clearCache();
                                projectiles.remove(projectileKey);
                                currentEffect = null;
                            }
                        }
                        break;
                    // Flag 2 strikes every occupied ally cell at once and is removed in the same
                    // tick.
                    case 2:
                        for (int j = 0; j < levelMap.cellLinks.length; j++) {
                            if (levelMap.cellLinks[j] == 2) {

                                currentAlly = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                allySprite = currentAlly.players[0];

                                int damage = currentEffect.value - currentAlly.star * 2;
                                if (damage > 0) {
                                    currentAlly.hp = currentAlly.hp - damage;
                                    damageLog.addElement(new int[]{currentAlly.getPlayers()[0].cell, damage, 15});
                                    hitSprite = new AnimPlayer(Resource.getAnimation(1492), 0, 0);
                                    hitSprite.x = currentAlly.getPlayers()[0].x;
                                    hitSprite.y = currentAlly.getPlayers()[0].y;
                                    hitSprite.cell = currentAlly.getPlayers()[0].cell;
                                    hitSprite.play(0, 0);
                                    hitSprites.addElement(hitSprite);
                                }
                                if (currentAlly.hp <= 0) {
                                    deathSprite = new AnimPlayer(Resource.getAnimation(1672), 0, 0);
                                    deathSprite.x = currentAlly.getPlayers()[0].x;
                                    deathSprite.y = currentAlly.getPlayers()[0].y;
                                    deathSprite.play(0, 0);
                                    deathMarks.addElement(deathSprite);

                                    levelMap.cellLinks[allySprite.cell] = 0;
                                    activeSlots.remove(new Byte(allySprite.cell));
                                    unitOrder.removeElement(new Integer(currentAlly.getPlayers()[0].cell * 100));
                                    currentAlly = null;
                                    expGain++;
                                }
                            }
                        }
                        effectSprite.animation.clearCache();
                        projectiles.remove(projectileKey);
                        currentEffect = null;
                        break;
                    // Flag 3 only plays an animation and is removed when it ends.
                    case 3:
                        if (!effectSprite.playing) {
                            effectSprite.animation.clearCache();
                            projectiles.remove(projectileKey);
                            currentEffect = null;
                        }
                        break;
                    // Flag 4 waits for its animation, then strikes every ally in the projectile's
                    // row.
                    case 4:
                        if (!effectSprite.playing) {
                            for (int j = 0; j < levelMap.cellLinks.length; j++) {
                                if (j / levelMap.renderer.map.marker.cells[0].length
                                        == effectSprite.cell / levelMap.renderer.map.marker.cells[0].length
                                        && levelMap.cellLinks[j] == 2) {

                                    currentAlly = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                    allySprite = currentAlly.players[0];
                                    int damage = currentEffect.value - currentAlly.star * 2;

                                    if (damage > 0) {
                                        currentAlly.hp = currentAlly.hp - damage;
                                        damageLog.addElement(new int[]{currentAlly.getPlayers()[0].cell, damage, 15});
                                        hitSprite = new AnimPlayer(Resource.getAnimation(1492), 0, 0);
                                        hitSprite.x = currentAlly.getPlayers()[0].x;
                                        hitSprite.y = currentAlly.getPlayers()[0].y;
                                        hitSprite.cell = currentAlly.getPlayers()[0].cell;
                                        hitSprite.play(0, 0);
                                        hitSprites.addElement(hitSprite);
                                    }

                                    if (currentAlly.hp <= 0) {
                                        deathSprite = new AnimPlayer(Resource.getAnimation(1672), 0, 0);
                                        deathSprite.x = currentAlly.getPlayers()[0].x;
                                        deathSprite.y = currentAlly.getPlayers()[0].y;
                                        deathSprite.play(0, 0);
                                        deathMarks.addElement(deathSprite);

                                        levelMap.cellLinks[allySprite.cell] = 0;
                                        activeSlots.remove(new Byte(allySprite.cell));
                                        unitOrder.removeElement(new Integer(currentAlly.getPlayers()[0].cell * 100));
                                        currentAlly = null;
                                        expGain++;

                                    }
                                }
                            }
                            effectSprite.animation.clearCache();
                            projectiles.remove(projectileKey);
                            currentEffect = null;
                        }
                        break;
                }
                // A removed projectile ends the whole loop for this tick. The remaining entries
                // are handled on later ticks.
                if (currentEffect == null) {
                    break;
                }
            }
            if (currentEffect != null
                    && currentEffect.castType == 0
                    && currentEffect.index != 1) {
                // Shots move 6 pixels per tick. After a full cellWidth they step one cell right.
                // In the last column they are held at a 40-pixel offset instead.
                currentEffect.count += 6;

                if (currentEffect.count >= levelMap.renderer.map.marker.cellWidth) {
                    if (effectSprite.cell
                            % levelMap.renderer.map.marker.cells[0].length
                            == levelMap.renderer.map.marker.cells[0].length
                            - 1) {
                        currentEffect.count = 40;
                    } else {
                        effectSprite.cell++;
                        currentEffect.count = 0;
                    }
                }
                layoutSprite(effectSprite);
                effectSprite.x += currentEffect.count;
                effectSprite.updateAll();
                // A shot is removed when the next cell is a blocking tile (cellTiles 1) or it has
                // travelled level cells from its start cell.
                if (levelMap.cellTiles[effectSprite.cell + 1] == 1
                        || effectSprite.cell - currentEffect.state
                        >= currentEffect.level) {
                    if (currentEffect.rank >= 0) {
                        if (currentEffect.done) {
                            currentAlly = (Character) activeSlots.get(new Byte(currentEffect.state));
                            if (currentAlly != null) {
                                currentAlly.readyFlags[currentEffect.rank] = true;
                            }
                        }
                    }
                    if (currentEffect.id != 27) {
                        effectSprite.animation.clearCache();
                    }
                    projectiles.remove(projectileKey);
                    currentEffect = null;
                    break;
                }
            } else if (currentEffect != null
                    && currentEffect.castType == 1
                    && currentEffect.index != 1) {
                effectSprite.updateAll();
            } else if (currentEffect != null && currentEffect.index == 1) {
                // Enemy shots of flags 0/1 mirror the ally movement leftward: they are held at
                // column 0, drawn half a cell higher, and removed on a blocking tile or after
                // level cells.
                if (currentEffect.flag == 0 || currentEffect.flag == 1) {
                    currentEffect.count += 6;
                    if (currentEffect.count >= levelMap.renderer.map.marker.cellWidth) {
                        if (effectSprite.cell
                                % levelMap.renderer.map.marker.cells[0].length == 0) {
                            currentEffect.count = 40;
                        } else {
                            effectSprite.cell--;
                            currentEffect.count = 0;
                        }
                    }
                    layoutSprite(effectSprite);
                    effectSprite.x -= currentEffect.count;
                    effectSprite.y -= levelMap.renderer.map.marker.cellHeight / 2;
                    effectSprite.updateAll();
                    if (levelMap.cellTiles[effectSprite.cell - 1] == 1
                            || currentEffect.state - effectSprite.cell >= currentEffect.level) {
                        effectSprite.animation.clearCache();
                        projectiles.remove(projectileKey);
                        currentEffect = null;
                        break;
                    }
                } else {
                    if (currentEffect.flag == 3) {
                        layoutSprite(effectSprite);
                        effectSprite.updateAll();
                    } else {
                        effectSprite.updateAll();
                    }
                }
            }
        }

        if (!allCleared) {
            // The clear check stops at the first entry that still has units. The battle counts as
            // cleared only when the last entry is exhausted and no enemies remain.
            for (int i = 0; i < levelMap.entryCount; i++) {
                if (((Character) levelMap.entriesByIndex.get(new Integer(i))).remaining <= 0) {
                    if (((Character) levelMap.entriesByIndex.get(new Integer(i))).remaining <= 0
                            && i == levelMap.entryCount - 1
                            && enemies.isEmpty()) {
                        startTime = System.currentTimeMillis();
                        allCleared = true;
                    }
                } else {
                    break;
                }
            }
        }


        // The result screen comes 3 s after clearing. loadMode and stageType select which sub-state
        // to show.
        if (allCleared && (System.currentTimeMillis() - startTime) >= 3000) {
            if (levelMap.loadMode == 0 && levelMap.stageType == 1) {
                phase = 8;
                setSubState(1);
                clearLists();
            } else if (levelMap.loadMode == 0 && levelMap.stageType == 0) {
                phase = 8;
                setSubState(0);
                clearLists();
            } else if (levelMap.loadMode == 1) {
                phase = 8;
                setSubState(2);
                clearLists();
            }

            GameCanvas.resetKeys();

        }

        // Once the bonus countdown is spent and the field is empty, regular spawning is enabled
        // with an immediate first spawn, because elapsedTime is reset to 0.
        if (enemies.isEmpty() && !spawningEnabled && scoutsLeft == 0) {
            spawningEnabled = true;
            elapsedTime = 0;
        }

        keyEnum = enemies.keys();
        for (int i = 0; i < enemyCount; i++) {
            if (!keyEnum.hasMoreElements()) {
                break;
            }
            Integer key = (Integer) keyEnum.nextElement();
            currentEnemy = (Character) enemies.get(key);
            enemySprite = currentEnemy.getPlayers()[0];
            layoutSprite(enemySprite);
            currentEnemy.getPlayers()[1].y = enemySprite.y;
            // walkOffset is the pixel offset leftward within the current cell, and the second player is
            // kept on top of the first.
            enemySprite.x -= currentEnemy.walkOffset;
            currentEnemy.getPlayers()[1].x = enemySprite.x;
            currentEnemy.getPlayers()[1].updateAll();

            if (currentEnemy.active) {
                enemySprite.updateAll();
            }
            // Tiers 2 and 3 are disabled states set by effects. Those units skip acting entirely.
            if (currentEnemy.tier != 2 && currentEnemy.tier != 3) {
                if (currentEnemy.tier == 1) {
                    if (attachments.containsKey(new Short(currentEnemy.price))) {
                        attachSprite = (AnimPlayer) attachments.get(new Short(currentEnemy.price));
                        attachSprite.x = enemySprite.x;
                        attachSprite.updateAll();
                    }
                }
                // Stage-1 enemies try a random skill on about 19% of ticks (a roll of 81..99). The
                // last skill is never picked when there are several.
                if (currentEnemy.stage == 1
                        && random.nextBounded(100) > 80) {
                    int loci = 0;
                    if (currentEnemy.skillIds.length - 1 > 0) {
                        loci = random.nextBounded(currentEnemy.skillIds.length - 1);
                    }
                    currentEffect = new Unit();
                    currentEffect = currentEnemy.effects[loci].copyTo(currentEffect);
                    // The enemy's own budget pays for its skills. A skill needs enough of it and
                    // an elapsed cooldown.
                    if (currentEnemy.budget >= currentEffect.cost
                            && (System.currentTimeMillis() - currentEffect.timer)
                            >= currentEffect.duration) {
                        switch (currentEffect.id) {
                            case 21:
                                // Skill 21 heals 20% of max hp, capped at max, and only at or
                                // below 70% hp. Example: max 100 and hp 60 gives 80. Above 70%,
                                // the rest of this unit's tick is skipped.
                                if (currentEnemy.hp <= ((Character) levelMap.entriesByIndex.get(new Integer(currentEnemy.slotIndex))).hp * 70 / 100) {
                                    currentEnemy.hp += ((Character) levelMap.entriesByIndex.get(new Integer(currentEnemy.slotIndex))).hp * 20 / 100;
                                    if (currentEnemy.hp > ((Character) levelMap.entriesByIndex.get(new Integer(currentEnemy.slotIndex))).hp) {
                                        currentEnemy.hp = ((Character) levelMap.entriesByIndex.get(new Integer(currentEnemy.slotIndex))).hp;
                                    }
                                } else {
                                    continue;
                                }
                                break;
                            case 23:
                                currentEnemy.exp += 15;
                                break;
                            case 24:
                                currentEnemy.star += 2;
                                break;
                            default:
                        }
                        currentEnemy.effects[loci].timer = System.currentTimeMillis();
                        effectSprite = currentEffect.getPlayer();
                        effectSprite.cell = enemySprite.cell;
                        currentEffect.state = enemySprite.cell;

                        if (currentEffect.value > 0) {
                            currentEffect.value = currentEffect.value * currentEnemy.attack + currentEnemy.exp;
                        }
                        currentEffect.level = 11;
                        if (currentEffect.flag == 0 || currentEffect.flag == 1) {
                            effectSprite.play(0, -1);
                        } else {
                            if (currentEffect.flag == 2) {
                                effectSprite.x = ScreenSize.width / 2;
                                effectSprite.y = ScreenSize.height * 3 / 4;
                                effectSprite.play(0, 0);
                            } else if (currentEffect.flag == 3) {
                                effectSprite.play(0, 1);
                            } else if (currentEffect.flag == 4) {
                                effectSprite.x = enemySprite.x;
                                effectSprite.y = enemySprite.y;
                                effectSprite.play(0, 0);
                            }
                        }
                        // Enemy projectiles take the next fresh key in the same table as ally
                        // projectiles, and index = stage marks them as enemy-owned.
                        projectiles.put(new Integer(projectileCount), currentEffect);
                        projectileCount++;
                        currentEffect.index = currentEnemy.stage;
                        currentEnemy.budget -= currentEffect.cost;
                    }
                }


                // In attack mode an enemy first strikes one disabled (tier 2) enemy within its
                // range behind it, using exp as damage.
                if (enemySprite.mode == 2 && System.currentTimeMillis() - currentEnemy.totalTime > Character.delayTable[currentEnemy.delayIndex]) {
                    int damage = currentEnemy.exp;
                    bodyKeys = enemies.keys();
                    Integer enemyKey = new Integer(0);
                    while (bodyKeys.hasMoreElements()) {
                        enemyKey = (Integer) bodyKeys.nextElement();
                        if (((Character) enemies.get(enemyKey)).tier != 2 ||
                                ((Character) enemies.get(enemyKey)).getPlayers()[0].cell > enemySprite.cell ||
                                ((Character) enemies.get(enemyKey)).getPlayers()[0].cell < (enemySprite.cell - Character.rangeTable[currentEnemy.rangeIndex])) {
                            continue;
                        }

                        ((Character) enemies.get(enemyKey)).hp -= damage;
                        combo += damage;

                        damageLog.addElement(new int[]{((Character) enemies.get(enemyKey)).getPlayers()[0].cell, damage, 15});
                        hitSprite = new AnimPlayer(Resource.getAnimation(1492), 0, 0);
                        hitSprite.x = ((Character) enemies.get(enemyKey)).getPlayers()[0].x;
                        hitSprite.y = ((Character) enemies.get(enemyKey)).getPlayers()[0].y;
                        hitSprite.cell = ((Character) enemies.get(enemyKey)).getPlayers()[0].cell;
                        if (((Character) enemies.get(enemyKey)).walkOffset > 20) {
                            hitSprite.cell--;
                        }
                        hitSprite.play(0, 0);
                        hitSprites.addElement(hitSprite);
                        currentEnemy.totalTime = System.currentTimeMillis();
                        break;
                    }

                    // temp2 keeps its last key even when nothing matched, so the death check looks
                    // at that unit's hp.
                    if (enemyKey.intValue() > 0 && ((Character) enemies.get(enemyKey)).hp <= 0) {
                        deathSprite = new AnimPlayer(Resource.getAnimation(1672), 0, 0);
                        deathSprite.x = ((Character) enemies.get(enemyKey)).getPlayers()[0].x;
                        deathSprite.y = ((Character) enemies.get(enemyKey)).getPlayers()[0].y;
                        deathSprite.play(0, 0);
                        deathMarks.addElement(deathSprite);

                        if (((Character) enemies.get(enemyKey)).slotIndex >= 0) {
                            ((Character) levelMap.entriesByIndex.get(new Integer(((Character) enemies.get(enemyKey)).slotIndex))).comboCount++;

                            if (((Character) levelMap.entriesByIndex.get(new Integer(((Character) enemies.get(enemyKey)).slotIndex))).comboCount > ((Character) levelMap.characterTable.entries.get(new Short(((Character) enemies.get(enemyKey)).typeId))).maxCombo) {
                                ((Character) levelMap.entriesByIndex.get(new Integer(((Character) enemies.get(enemyKey)).slotIndex))).comboCount = ((Character) levelMap.characterTable.entries.get(new Short(((Character) enemies.get(enemyKey)).typeId))).maxCombo;
                            }
                        }

                        if (attachments.containsKey(new Short(((Character) enemies.get(enemyKey)).price))) {
                            attachments.remove(new Short(((Character) enemies.get(enemyKey)).price));
                        }

                        budget += ((Character) enemies.get(enemyKey)).reward;
                        unitOrder.removeElement(enemyKey);
                        enemies.remove(enemyKey);
                        break;
                    }
                }

                if (enemySprite.mode == 2 && System.currentTimeMillis() - currentEnemy.totalTime > Character.delayTable[currentEnemy.delayIndex]) {
                    // Otherwise the enemy hits the nearest ally within range to its left. If none
                    // is found, it goes back to walking (mode 1).
                    for (int t = 0; t <= Character.rangeTable[currentEnemy.rangeIndex]; t++) {
                        if (levelMap.cellLinks[enemySprite.cell - t] == 2) {

                            currentAlly = (Character) activeSlots.get(new Byte(Byte.parseByte(enemySprite.cell - t + "")));

                            int damage = currentEnemy.exp - currentAlly.star * 2;
                            if (damage < 0) {
                                damage = 0;
                            }
                            damageLog.addElement(new int[]{currentAlly.getPlayers()[0].cell, damage, 15});
                            currentAlly.hp -= damage;
                            hitSprite = new AnimPlayer(Resource.getAnimation(1492), 0, 0);
                            hitSprite.x = currentAlly.getPlayers()[0].x;
                            hitSprite.y = currentAlly.getPlayers()[0].y;
                            hitSprite.cell = currentAlly.getPlayers()[0].cell;
                            hitSprite.play(0, 0);
                            hitSprites.addElement(hitSprite);
                            if (currentAlly.hp <= 0) {
                                deathSprite = new AnimPlayer(Resource.getAnimation(1672), 0, 0);
                                deathSprite.x = currentAlly.getPlayers()[0].x;
                                deathSprite.y = currentAlly.getPlayers()[0].y;
                                deathSprite.play(0, 0);
                                deathMarks.addElement(deathSprite);

                                activeSlots.remove(new Byte(Byte.parseByte(enemySprite.cell - t + "")));
                                unitOrder.removeElement(new Integer(currentAlly.getPlayers()[0].cell * 100));
                                levelMap.cellLinks[enemySprite.cell - t] = 0;
                                currentAlly = null;
                                expGain++;
                            }
                            currentEnemy.totalTime = System.currentTimeMillis();
                            break;
                        } else if (t == Character.rangeTable[currentEnemy.rangeIndex]) {
                            enemySprite.mode = 1;
                            enemySprite.play(enemySprite.mode, -1);
                        }
                    }
                }

                if (currentEnemy != null && enemySprite.mode == 1) {
                    if ((System.currentTimeMillis()
                            - currentEnemy.lastStepTime) >= currentEnemy.stepInterval) {
                        if (currentEnemy.active) {
                            currentEnemy.lastStepTime = System.currentTimeMillis();
                            currentEnemy.walkOffset += Character.stepTable[currentEnemy.stepIndex];
                        }
                    }
                    if (currentEnemy.walkOffset >= levelMap.renderer.map.marker.cellWidth) {
                        // Reaching column 1 with a full slide means the enemy got through, so the
                        // battle is lost and the update stops.
                        if (enemySprite.cell
                                % levelMap.renderer.map.marker.cells[0].length == 1) {
                            currentEnemy.walkOffset = 40;

                            phase = 9;
                            bankScore();

                            break; // Battle defeat
                        } else {
                            enemySprite.cell--;
                            currentEnemy.walkOffset = 0;
                        }
                    }
                    // The enemy switches to attack mode when an ally, or a disabled enemy, lies
                    // within its range.
                    for (int t = 0; t <= Character.rangeTable[currentEnemy.rangeIndex]; t++) {
                        if (levelMap.cellLinks[enemySprite.cell - t] == 2) {
                            enemySprite.mode = 2;
                            enemySprite.play(enemySprite.mode, -1);
                            break;
                        }
                    }

                    bodyKeys = enemies.keys();
                    while (bodyKeys.hasMoreElements()) {
                        Integer enemyKey = (Integer) bodyKeys.nextElement();
                        if (((Character) enemies.get(enemyKey)).tier != 2) {
                            continue;
                        }

                        for (int t = 0; t <= Character.rangeTable[currentEnemy.rangeIndex]; t++) {
                            if (enemySprite.cell - t == ((Character) enemies.get(enemyKey)).getPlayers()[0].cell) {
                                enemySprite.mode = 2;
                                enemySprite.play(enemySprite.mode, -1);
                                break;
                            }
                        }
                        if (enemySprite.mode == 2) {
                            break;
                        }
                    }
                }
            }
        }


        if (!activeEffects.isEmpty()) {
            // Iterating backwards lets finished effects be removed without skipping the next one.
            for (int i = activeEffects.size() - 1; i >= 0; i--) {
                long[] properties = (long[]) activeEffects.elementAt(i);

                switch ((int) properties[0]) {
                    case 5:
                        if (properties[3] == 0) {
                            if (!enemies.isEmpty()) {
                                keyEnum = enemies.keys();
                                while (keyEnum.hasMoreElements()) {
                                    Integer enemyKey = (Integer) keyEnum.nextElement();
                                    currentEnemy = (Character) enemies.get(enemyKey);

                                    // Effect 5 freezes each non-stage-1 enemy with probability (99
                                    // - properties[4])%, and unfreezes all of them when its
                                    // duration ends.
                                    if ((random.nextBounded(100) > properties[4]) && currentEnemy.stage != 1) {
                                        currentEnemy.active = false;
                                        currentEnemy.tier = 2;
                                    }
                                }
                            }
                            properties[3] = 1;
                        }


                        if ((System.currentTimeMillis()
                                - properties[5]) >= properties[1]) {
                            if (!enemies.isEmpty()) {
                                keyEnum = enemies.keys();
                                while (keyEnum.hasMoreElements()) {
                                    Integer enemyKey = (Integer) keyEnum.nextElement();
                                    currentEnemy = (Character) enemies.get(enemyKey);
                                    currentEnemy.active = true;
                                    currentEnemy.tier = -1;
                                }
                            }
                            activeEffects.removeElement(properties);
                        }
                        break;
                    case 0:
                        if (properties[3] == 0) {
                            // Type-0 selectors: 0 heals allies by a percent of max hp, 1 heals by
                            // combo * (amount - 100)%, 2 adds a combo percent to the budget, and 3
                            // heals every second until the duration is used up.
                            if (properties[6] == 0) {
                                for (int j = 0; j < levelMap.cellLinks.length; j++) {
                                    if (levelMap.cellLinks[j] == 2) {
                                        currentAlly = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                        currentAlly.hp
                                                += ((Character) levelMap.entriesById.get(new Short(currentAlly.typeId))).hp
                                                * properties[2]
                                                / 100;
                                        if (currentAlly.hp > ((Character) levelMap.entriesById.get(new Short(currentAlly.typeId))).hp) {
                                            currentAlly.hp = ((Character) levelMap.entriesById.get(new Short(currentAlly.typeId))).hp;

                                        }
                                    }
                                }
                                properties[3] = 1;
                            } else if (properties[6] == 1) {
                                for (int j = 0; j < levelMap.cellLinks.length; j++) {
                                    if (levelMap.cellLinks[j] == 2) {
                                        currentAlly = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                        // Example: combo 200 and amount 150 gives +100 hp, capped
                                        // at the ally's max.
                                        currentAlly.hp += combo * (properties[2] - 100) / 100;
                                        if (currentAlly.hp > ((Character) levelMap.entriesById.get(new Short(currentAlly.typeId))).hp) {
                                            currentAlly.hp = ((Character) levelMap.entriesById.get(new Short(currentAlly.typeId))).hp;
                                        }
                                    }
                                }
                                properties[3] = 1;
                            } else if (properties[6] == 2) {
                                budget += combo * properties[2] / 100;
                                properties[3] = 1;
                            } else if (properties[6] == 3) {
                                // Ticking effects consume 1000 ms of duration each second and
                                // finish when it reaches zero.
                                if (System.currentTimeMillis() - properties[5] >= 1000) {
                                    properties[5] = System.currentTimeMillis();
                                    properties[1] -= 1000;
                                    for (int j = 0; j < levelMap.cellLinks.length; j++) {
                                        if (levelMap.cellLinks[j] == 2) {
                                            currentAlly = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                            currentAlly.hp += ((Character) levelMap.entriesById.get(new Short(currentAlly.typeId))).hp * properties[2] / 100;
                                            if (currentAlly.hp > ((Character) levelMap.entriesById.get(new Short(currentAlly.typeId))).hp) {
                                                currentAlly.hp = ((Character) levelMap.entriesById.get(new Short(currentAlly.typeId))).hp;
                                            }
                                        }
                                    }
                                    if (properties[1] <= 0) {
                                        properties[3] = 1;
                                    }
                                }
                            } else if (properties[6] == 3) {
                                if (System.currentTimeMillis() - properties[5] >= 1000) {
                                    properties[5] = System.currentTimeMillis();
                                    properties[1] -= 1000;
                                    if (!enemies.isEmpty()) {
                                        keyEnum = enemies.keys();
                                        while (keyEnum.hasMoreElements()) {
                                            Integer enemyKey = (Integer) keyEnum.nextElement();
                                            currentEnemy = (Character) enemies.get(enemyKey);
                                            if (currentEnemy.tier == 1) {
                                                continue;
                                            }
                                            currentEnemy.tier = 1;
                                            currentEnemy.hp -= properties[2];
                                            damageLog.addElement(new int[]{currentEnemy.getPlayers()[0].cell, (int) properties[2], 15});
                                            combo += properties[2];
                                        }
                                    }
                                    if (properties[1] <= 0) {
                                        properties[3] = 1;
                                        currentEnemy = null;
                                    }
                                }
                            } else if (properties[6] >= 4) {
                                if (System.currentTimeMillis() - properties[5] >= 1000) {
                                    properties[5] = System.currentTimeMillis();
                                    properties[1] -= 1000;
                                    // Selectors of 4 or more name an enemy key. The effect damages
                                    // it each second while it carries the tier-1 mark, and ends
                                    // early if the unit is gone.
                                    currentEnemy = (Character) enemies.get(new Integer(Integer.parseInt(properties[6] + "")));
                                    if (currentEnemy != null && currentEnemy.tier == 1) {
                                        currentEnemy.hp -= properties[2];
                                        damageLog.addElement(new int[]{currentEnemy.getPlayers()[0].cell, (int) properties[2], 15});
                                        combo += properties[2];
                                    }
                                    if (currentEnemy == null || properties[1] <= 0) {
                                        properties[3] = 1;
                                        if (currentEnemy != null) {
                                            attachments.remove(new Short(currentEnemy.price));
                                        }
                                        currentEnemy = null;
                                    }
                                }
                            }
                        }
                        if (properties[3] == 1) {
                            activeEffects.removeElement(properties);
                        }
                        break;
                    case 2:
                        if (properties[3] == 0) {
                            if (properties[6] == 0) {
                                for (int j = 0; j < levelMap.cellLinks.length; j++) {
                                    if (levelMap.cellLinks[j] == 2) {
                                        currentAlly = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                        // Type 2 with selector 0 sets every ally's delayIndex to 3
                                        // until the duration ends, then restores it from
                                        // entriesById.
                                        currentAlly.delayIndex = 3;
                                    }
                                }
                                properties[3] = 1;
                            }
                            if (properties[6] == 1) {
                                if (!enemies.isEmpty()) {
                                    keyEnum = enemies.keys();
                                    while (keyEnum.hasMoreElements()) {
                                        Integer enemyKey = (Integer) keyEnum.nextElement();
                                        currentEnemy = (Character) enemies.get(enemyKey);
                                        enemySprite = currentEnemy.getPlayers()[0];

                                        // properties[4] limits the slowdown to one row, and 0
                                        // means all rows.
                                        if (properties[4] != 0
                                                && enemySprite.cell
                                                / levelMap.renderer.map.marker.cells[0].length
                                                != properties[4]) {
                                            continue;
                                        }
                                        currentEnemy.stepInterval = 180L;
                                    }
                                }
                                properties[3] = 1;
                            }
                            if (properties[6] == 2) {
                                if (!enemies.isEmpty()) {
                                    keyEnum = enemies.keys();
                                    while (keyEnum.hasMoreElements()) {
                                        Integer enemyKey = (Integer) keyEnum.nextElement();
                                        currentEnemy = (Character) enemies.get(enemyKey);
                                        enemySprite = currentEnemy.getPlayers()[0];
                                        if (random.nextBounded(100) > properties[4]) {
                                            currentEnemy.stepInterval = properties[2];
                                        }
                                    }
                                }
                                properties[3] = 1;
                            }
                            if (properties[6] > 2) {
                                currentEnemy = (Character) enemies.get(new Integer(Integer.parseInt(properties[6] + "")));
                                if (currentEnemy != null) {
                                    currentEnemy.stepInterval = properties[2];
                                }
                                properties[3] = 1;
                            }
                        }
                        if (properties[3] == 1) {
                            if (properties[6] == 0) {
                                if ((System.currentTimeMillis()
                                        - properties[5]) >= properties[1]) {
                                    // Restore original delayIndex
                                    for (int j = 0; j < levelMap.cellLinks.length; j++) {
                                        if (levelMap.cellLinks[j] == 2) {
                                            currentAlly = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                            currentAlly.delayIndex = ((Character) levelMap.entriesById.get(new Short(currentAlly.typeId))).delayIndex;
                                        }
                                    }
                                    activeEffects.removeElement(properties);
                                }
                            } else if (properties[6] == 1 || properties[6] == 2) {
                                if (!enemies.isEmpty()) {
                                    if ((System.currentTimeMillis()
                                            - properties[5]) >= properties[1]) {
                                        keyEnum = enemies.keys();
                                        while (keyEnum.hasMoreElements()) {
                                            Integer enemyKey = (Integer) keyEnum.nextElement();
                                            currentEnemy = (Character) enemies.get(enemyKey);
                                            currentEnemy.stepInterval = 90L;
                                        }
                                        activeEffects.removeElement(properties);
                                    }
                                }
                            } else if (properties[6] > 2) {
                                if ((System.currentTimeMillis()
                                        - properties[5]) >= properties[1]) {
                                    currentEnemy = (Character) enemies.get(new Integer(Integer.parseInt(properties[6] + "")));
                                    if (currentEnemy != null) {
                                        currentEnemy.stepInterval = 90L;
                                    }
                                    activeEffects.removeElement(properties);
                                }
                            }
                        }
                        break;
                    case 1:
                        if (properties[6] == 0) {
                            if (properties[3] == 0) {
                                for (int j = 0; j < levelMap.cellLinks.length; j++) {
                                    if (levelMap.cellLinks[j] == 2) {
                                        currentAlly = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                        // Star is scaled by a percent. Example: star 10 and amount
                                        // 50 gives 5. It is restored from the template when the
                                        // effect ends.
                                        currentAlly.star
                                                = (byte) (currentAlly.star
                                                * properties[2]
                                                / 100);
                                    }
                                }
                                properties[3] = 1;
                            }

                            if ((System.currentTimeMillis()
                                    - properties[5]) >= properties[1]) {
                                for (int j = 0; j < levelMap.cellLinks.length; j++) {
                                    if (levelMap.cellLinks[j] == 2) {
                                        currentAlly = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                        currentAlly.star
                                                = ((Character) levelMap.entriesById.get(new Short(currentAlly.typeId))).star;
                                    }
                                }
                                activeEffects.removeElement(properties);
                            }
                        } else if (properties[6] == 1) {
                            if (properties[3] == 0) {
                                if (!enemies.isEmpty()) {
                                    keyEnum = enemies.keys();
                                    int t = 0;
                                    while (t < enemyCount
                                            && keyEnum.hasMoreElements()) {
                                        Integer enemyKey = (Integer) keyEnum.nextElement();
                                        currentEnemy = (Character) enemies.get(enemyKey);
                                        currentEnemy.star
                                                = (byte) (currentEnemy.star
                                                * properties[2]
                                                / 100);
                                        t++;
                                    }
                                }
                                properties[3] = 1;
                            }
                            if ((System.currentTimeMillis()
                                    - properties[5]) >= properties[1]) {
                                if (!enemies.isEmpty()) {
                                    keyEnum = enemies.keys();
                                    int t = 0;
                                    while (t < enemyCount
                                            && keyEnum.hasMoreElements()) {
                                        Integer enemyKey = (Integer) keyEnum.nextElement();
                                        currentEnemy = (Character) enemies.get(enemyKey);
                                        currentEnemy.star
                                                = ((Character) levelMap.characterTable.entries.get(new Short(currentEnemy.typeId))).star;
                                        t++;
                                    }
                                }
                                activeEffects.removeElement(properties);
                            }
                        } else if (properties[6] >= 2) {
                            if (properties[3] == 0) {
                                // A keyed enemy loses amount star and gets it back at expiry only
                                // if it is not above its type's base star.
                                currentEnemy = (Character) enemies.get(new Integer(Integer.parseInt(properties[6] + "")));
                                if (currentEnemy != null) {
                                    currentEnemy.star
                                            -= properties[2];
                                }
                                properties[3] = 1;
                            }
                            if (properties[3] == 1) {
                                if ((System.currentTimeMillis()
                                        - properties[5]) >= properties[1]) {
                                    currentEnemy = (Character) enemies.get(new Integer(Integer.parseInt(properties[6] + "")));
                                    if (currentEnemy != null
                                            && currentEnemy.star
                                            <= ((Character) levelMap.characterTable.entries.get(new Short(currentEnemy.typeId))).star) {
                                        currentEnemy.star
                                                += properties[2];
                                    }

                                    activeEffects.removeElement(properties);
                                }
                            }
                        }
                        break;
                    case 3:
                        if (properties[3] == 0) {
                            if (!enemies.isEmpty()) {
                                keyEnum = enemies.keys();
                                int t = 0;
                                while (t < enemyCount && keyEnum.hasMoreElements()) {
                                    Integer enemyKey = (Integer) keyEnum.nextElement();
                                    currentEnemy = (Character) enemies.get(enemyKey);
                                    // Type 3 stuns every enemy (tier 3) for the duration and then
                                    // releases them with tier -1.
                                    currentEnemy.active = false;
                                    currentEnemy.tier = 3;
                                    t++;
                                }
                            }
                            properties[3] = 1;
                        }
                        if ((System.currentTimeMillis()
                                - properties[5]) >= properties[1]) {
                            if (!enemies.isEmpty()) {
                                keyEnum = enemies.keys();
                                int t = 0;
                                while (t < enemyCount && keyEnum.hasMoreElements()) {
                                    Integer enemyKey = (Integer) keyEnum.nextElement();
                                    currentEnemy = (Character) enemies.get(enemyKey);
                                    currentEnemy.active = true;
                                    currentEnemy.tier = -1;
                                    t++;
                                }
                            }
                            activeEffects.removeElement(properties);
                        }
                        break;
                    case 4:
                        if (properties[6] == 0) {
                            if (properties[3] == 0) {
                                for (int j = 0; j < levelMap.cellLinks.length; j++) {
                                    if (levelMap.cellLinks[j] == 2) {

                                        currentAlly = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                        // Type 4 scales every ally's exp by a percent and restores
                                        // it from entriesById at expiry.
                                        currentAlly.exp
                                                = (int) (currentAlly.exp
                                                * properties[2])
                                                / 100;
                                    }
                                }
                                properties[3] = 1;
                            }

                            if ((System.currentTimeMillis()
                                    - properties[5]) >= properties[1]) {
                                for (int j = 0; j < levelMap.cellLinks.length; j++) {
                                    if (levelMap.cellLinks[j] == 2) {

                                        currentAlly = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                        currentAlly.exp
                                                = ((Character) levelMap.entriesById.get(new Short(currentAlly.typeId))).exp;
                                    }
                                }
                                activeEffects.removeElement(properties);
                            }
                        }
                        break;
                }
            }
        }

        /* Image effect */
        if (!deathMarks.isEmpty()) {
            // Backwards iteration allows finished death animations to be dropped in place.
            for (int i = deathMarks.size() - 1; i >= 0; i--) {
                deathSprite = (AnimPlayer) deathMarks.elementAt(i);
                deathSprite.updateAll();
                if (!deathSprite.playing) {
                    deathMarks.removeElement(deathSprite);
                }
            }
        }

        if (!hitSprites.isEmpty()) {
            for (int i = hitSprites.size() - 1; i >= 0; i--) {
                hitSprite = (AnimPlayer) hitSprites.elementAt(i);
                layoutSprite(hitSprite);
                hitSprite.updateAll();
                if (!hitSprite.playing) {
                    hitSprites.removeElement(hitSprite);
                }
            }
        }
    }

    private void drawSoundPrompt(Graphics g) {
        Resource.drawResource(g, 3099, (ScreenSize.width - Resource.getSprite(3099).getWidth()) / 2, ScreenSize.height - Resource.getSprite(3099).getHeight(), 0);
        Resource.drawResource(g, 80, (ScreenSize.width - Resource.getSprite(80).getWidth()) / 2 + 6, (ScreenSize.height - Resource.getSprite(80).getHeight()) / 2 + 3, 0);
        this.sprites[0].draw(g, 0);
        this.sprites[1].draw(g, 0);
    }

    private void createSoftKeys() {
        this.sprites = new AnimPlayer[2];
        this.sprites[0] = new AnimPlayer(Resource.getAnimation(84), Resource.getSprite(55).getWidth(), ScreenSize.height - Resource.getSprite(55).getHeight(), 0);
        this.sprites[1] = new AnimPlayer(Resource.getAnimation(84), ScreenSize.width - Resource.getSprite(55).getWidth(), ScreenSize.height - Resource.getSprite(55).getHeight(), 0);
        this.sprites[0].play(0, -1);
        this.sprites[1].play(1, -1);
    }

    /**
     * The soft-key animations are updated before their references are dropped. The backdrop and
     * banner images are reloaded afterwards so the cache refills them.
     */
    private void releaseSoftKeys() {
        this.sprites[0].animation.clearCache();
        this.sprites[1].animation.clearCache();
        this.sprites = null;
        ResourceCache.reloadImage(3099);
        ResourceCache.reloadImage(80);
        ResourceCache.reloadImage(bannerSpriteIds[0]);
        ResourceCache.reloadImage(bannerSpriteIds[1]);
    }

    public final void playMusic(String soundName, int intensity, int loopIndex) {
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer();
        }
        bgmName = soundName;
        soundPlayer.stop();
        soundPlayer.loadLooped(0, soundName, loopIndex);
        soundPlayer.play();
    }

    private void setModeCode(int bit) {
        mode = (byte)bit;
    }

    /**
     * On the notice screen, the confirm key starts a new game only in mode 0. Records are reset
     * before the music starts and images are swapped. The back key opens menu 0 instead. Keys are
     * cleared after every call so a press is handled once.
     */
    private void handleNoticeInput() {
        if (GameCanvas.wasPressed(131072)) {
            if (mode == 0) {
                phase = 5;
                initDialog((byte)1);
                mapSource = 1;
                bgmName = "game";
                saveSlot(0);
                resetRecords();
                if (isMenuMode) {
                    playMusic(bgmName, 255, -1);
                }
                releaseTitle();
                reloadImages();
            }
        } else if (GameCanvas.wasPressed(262144)) {
            phase = 1;
            setOptionMenu(0);
            reloadImages();
        }
        GameCanvas.resetKeys();
    }

    private void drawNotice(Graphics g) {
        for (int y = 0; y < tileRows; ++y) {
            for (int x = 0; x < tileColumns; ++x) {
                Resource.drawResource(g, 1322, x * 32, y * 32, 0);
            }
        }
        if (mode == 0) {
            Resource.drawResource(g, fontSpriteIds[0], (ScreenSize.width - Resource.getSprite(fontSpriteIds[0]).getWidth()) / 2, ScreenSize.height / 2 - Resource.getSprite(fontSpriteIds[0]).getHeight(), 0);
            Resource.drawResource(g, fontSpriteIds[1], (ScreenSize.width - Resource.getSprite(fontSpriteIds[1]).getWidth()) / 2, ScreenSize.height / 2, 0);
            Resource.drawResource(g, 3095, 0, ScreenSize.height - Resource.getSprite(3095).getHeight(), 0);
            Resource.drawResource(g, 3096, ScreenSize.width - Resource.getSprite(3096).getWidth(), ScreenSize.height - Resource.getSprite(3096).getHeight(), 0);
        } else {
            Resource.drawResource(g, 3102, (ScreenSize.width - Resource.getSprite(3102).getWidth()) / 2, (ScreenSize.height - Resource.getSprite(3102).getHeight()) / 2, 0);
            Resource.drawResource(g, 51, ScreenSize.width - Resource.getSprite(51).getWidth(), ScreenSize.height - Resource.getSprite(51).getHeight(), 0);
        }
    }

    private void reloadImages() {
        ResourceCache.reloadImage(3091);
        ResourceCache.reloadImage(3094);
        ResourceCache.reloadImage(1322);
    }

    /**
     * Any of the listed keys leaves the pause screen for phase 10.
     */
    private void handleAnyKey() {
        if (GameCanvas.wasPressed(65536) || GameCanvas.wasPressed(131072) || GameCanvas.wasPressed(262144) || GameCanvas.wasPressed(1) || GameCanvas.wasPressed(2) || GameCanvas.wasPressed(4) || GameCanvas.wasPressed(8)) {
            phase = 10;
        }
        GameCanvas.resetKeys();
    }

    private void drawPauseScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
        g.setColor(0xFFFFFF);
        g.drawString("\u6682\u505c\u4e2d...", (ScreenSize.width - this.font.stringWidth("\u6682\u505c\u4e2d...")) / 2, ScreenSize.height / 2 - this.font.getHeight(), 0);
        g.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", (ScreenSize.width - this.font.stringWidth("\u6309\u4efb\u610f\u952e\u8fd4\u56de")) / 2, ScreenSize.height / 2, 0);
    }

    public final void clearConfirmPending() {
        if (confirmPending) {
            confirmPending = false;
        }
    }

    public final void handleBackKey() {
        if (GameCanvas.wasPressed(262144)) {
            input.pause();
        }
        GameCanvas.resetKeys();
    }

    public final void drawNameInput(Graphics g) {
        g.setColor(0);
        g.drawString("\u8f93\u5165\u540d\u5b57", ScreenSize.width / 2, ScreenSize.height / 2, 0);
    }

    /**
     * Phase 6 builds the ad dialog. The boolean passed in is true only when that screen returns to
     * phase 1. Any other phase only resets the text scroll.
     */
    private void openAdScreen() {
        if (this.phase == 6) {
            if (nextPhase == 1) {
                adScreen = new AdScreen(this.input.midlet, this.font, true);
            } else {
                adScreen = new AdScreen(this.input.midlet, this.font, false);
            }
        } else {
            textScroll = 0;
        }
    }

    private void updateAdScreen() {
        if (adScreen != null) {
            adScreen.handleKey(GameCanvas.pressedKeys);
        }
        if (GameCanvas.wasPressed(262144)) {
            phase = nextPhase;
            closeAdScreen();
        }
        if (!GameCanvas.wasPressed(2)) {
            GameCanvas.wasPressed(1);
        }
        GameCanvas.resetKeys();
    }

    private void drawAdScreen(Graphics g) {
        if (this.phase == 18) {
            Resource.drawResource(g, 3099, 0, 0, 0);
            Resource.drawResource(g, startSpriteId, (ScreenSize.width - Resource.getSprite(startSpriteId).getWidth()) / 2, 5, 0);
            this.drawBorderFrame(g, 10, 8, 0, Resource.getSprite(iconIds[5]).getHeight(), 1, 0);
            g.setColor(255, 255, 255);
            this.drawWrappedText(g, footerText, 10, 50, ScreenSize.width - 10, ScreenSize.height - Resource.getSprite(51).getHeight() - 50, textScroll, 0);
            Resource.drawResource(g, 51, ScreenSize.width - Resource.getSprite(51).getWidth(), ScreenSize.height - Resource.getSprite(51).getHeight(), 0);
        } else {
            adScreen.paintPage(g, ScreenSize.width, ScreenSize.height);
        }
    }

    private void closeAdScreen() {
        ResourceCache.reloadImage(3099);
        adScreen = null;
    }

    public final void selectOption(int index) {
        endingRow = font.getHeight();
        focusIndex = index;
        flashTicks = 0;
        // The option's flag is cleared so this hint is shown only once. focusIndex has to be 0 or
        // 1 to index flagPair and hints.
        flagPair[focusIndex] = false;
        if (focusIndex == 0) {
            lastView = new AnimPlayer(Resource.getAnimation(3064), 0, 0, -1);
            // The hint animation is placed on the cell at row 5, column 3, counting row-major
            // across the map's column count.
            lastView.cell = (byte)(5 * levelMap.renderer.map.marker.cells[0].length + 3);
            lastView.play(0, -1);
        }
        phase = 10;
        endingRow = font.getHeight();
    }

    public final void handleCancelKey() {
        if (GameCanvas.wasPressed(65536)) {
            phase = 10;
            endingRow = font.getHeight();
        }
        GameCanvas.resetKeys();
    }

    public final void drawHint(Graphics g) {
        paintScene(g);
        drawBorderFrame(g, 2, 7, 15, ScreenSize.height * 6 / 7 - 10, 2, 0);
        g.setColor(0xFFFFFF);
        this.drawWrappedText(g, hints[focusIndex], 25, ScreenSize.height * 6 / 7 + 10, ScreenSize.width - 50, 3 * this.font.getHeight(), 0, 1);
    }

    /** Ends the tutorial selection: no hint has the focus and the pointer animation is freed. */
    private void clearSelection() {
        focusIndex = -1;
        if (lastView != null) {
            lastView.animation.clearCache();
            lastView = null;
        }
    }

    /** Clears the wave-released flag that the previous level's intro flash may have left set. */
    private void initFlags() {
        flags[1] = false;
    }

    /** Puts the placed units and the avatar at their screen positions for the current scroll. */
    private void refreshView() {
        for (keyEnum = activeSlots.keys(); keyEnum.hasMoreElements();) {
            layoutSprite(((Character) activeSlots.get(keyEnum.nextElement())).getPlayers()[0]);
        }
        layoutSprite(avatarSprite);
    }

    private void clearBackgroundImage() {
        this.backgroundImage = null;
    }

    /**
     * Polls the sender once the send has finished. Result 0 counts as a success. Results 1 and 2
     * drop the sender and go back to the prompt. Any other result, or a send still running, leaves
     * the state unchanged, so the next poll tries again.
     */
    private void processSmsResult() {
        switch (smsState) {
            case 1: {
                if (smsSender == null || smsSender.sending) break;
                if (smsSender.result == 0) {
                    // the first message on the free channel completes the purchase at once
                    if (hasFreeSms && freeCount == 0) {
                        freeCount = 1;
                        saveSmsRecord(channelCode, itemIndex);
                        errorText = buildPurchaseText(this.skillNames[itemIndex], (short)itemIndex, coinValue);
                    } else {
                        // On the paid channel a purchase needs sendCount successful messages. When
                        // the last one arrives, paused is set and the per-item record is removed.
                        // Until then the record is kept so partial progress survives.
                        ++sentCount;
                        if (sentCount >= sendCount) {
                            paused = true;
                            deleteSmsRecord(channelCode, itemIndex);
                        } else {
                            saveSmsRecord(channelCode, itemIndex);
                            errorText = buildPurchaseText(this.skillNames[itemIndex], (short)itemIndex, coinValue);
                        }
                    }
                    smsState = 2;
                    break;
                }
                if (smsSender.result != 1 && smsSender.result != 2) break;
                smsState = 0;
                smsSender = null;
            }
        }
    }

    /**
     * Confirm keys start a send from state 0, or leave the result screen from state 2. The grant
     * runs only when paused shows every message needed has been sent. Otherwise state 2 goes back
     * to the prompt to send again.
     */
    private void handleSmsKeys() {
        if (GameCanvas.wasPressed(131072) || GameCanvas.wasPressed(65536)) {
            switch (smsState) {
                case 0: {
                    if (hasFreeSms && freeCount == 0) {
                        smsSender = new SmsSender(freePort, freeCode, 1);
                    } else {
                        smsSender = new SmsSender(paidPort, paidCode, 1);
                    }
                    smsSender.start2();
                    smsState = 1;
                    break;
                }
                case 2: {
                    if (!paused) {
                        smsState = 0;
                        break;
                    }
                    phase = nextPhase;
                    // Each item index maps to its own reward. Indices above 3 mark slot index+5.
                    // Indices 1 and 3 bump record 36+index. Index 2 adds budgetStep only if the
                    // counter could be raised. Index 0 starts the game the same way the
                    // main-screen confirm does.
                    if (itemIndex > 3) {
                        markSlotUsed(itemIndex + 5);
                    } else if (itemIndex == 1 || itemIndex == 3) {
                        bumpRecord(36 + itemIndex);
                    } else if (itemIndex == 2) {
                        if (incrementCounter()) {
                            budget += AnimPlayer.budgetStep;
                        }
                    } else if (itemIndex == 0) {
                        markFlagFortyOne();
                        phase = 5;
                        initDialog((byte)1);
                        mapSource = 1;
                        bgmName = "game";
                        if (isMenuMode) {
                            playMusic(bgmName, 255, -1);
                        }
                        releaseTitle();
                    }
                    ResourceCache.reloadImage(1322);
                }
            }
            textScroll = 0;
            textEndY = ScreenSize.height;
        } else if (GameCanvas.wasPressed(262144)) {
            switch (smsState) {
                case 0: {
                    phase = nextPhase;
                }
            }
            ResourceCache.reloadImage(1322);
        } else if (GameCanvas.wasPressed(2)) {
            // textScroll is the text scroll offset. It is 0 at the top and goes more negative, 3
            // pixels per key press, as the text scrolls down. Scrolling up stops at 0.
            if (textEndY > ScreenSize.height * 3 / 4) {
                textScroll -= 3;
            }
        } else if (GameCanvas.wasPressed(1) && textScroll < 0) {
            textScroll += 3;
        }
        GameCanvas.resetKeys();
    }

    private void drawSmsScreen(Graphics g) {
        for (int y = 0; y < tileRows; ++y) {
            for (int x = 0; x < tileColumns; ++x) {
                Resource.drawResource(g, 1322, x * Resource.getSprite(1322).getWidth(), y * Resource.getSprite(1322).getHeight(), 0);
            }
        }
        g.setColor(0xFFFFFF);
        switch (smsState) {
            case 0: {
                this.drawWrappedText(g, errorText, 20, 20, ScreenSize.width - 40, ScreenSize.height - 20 - Resource.getSprite(54).getHeight(), textScroll, 0);
                Resource.drawResource(g, 54, 0, ScreenSize.height - Resource.getSprite(54).getHeight(), 0);
                Resource.drawResource(g, 51, ScreenSize.width - Resource.getSprite(51).getWidth(), ScreenSize.height - Resource.getSprite(51).getHeight(), 0);
                break;
            }
            case 1: {
                g.drawString("\u53d1\u9001\u4e2d\u3002\u3002\u3002\u3002", (ScreenSize.width - this.font.stringWidth("\u53d1\u9001\u4e2d\u3002\u3002\u3002\u3002")) / 2, ScreenSize.height / 2, 0);
                break;
            }
            case 2: {
                this.drawWrappedText(g, thanksText, 20, 20, ScreenSize.width - 40, ScreenSize.height - 20 - Resource.getSprite(54).getHeight(), textScroll, 0);
                Resource.drawResource(g, 54, 0, ScreenSize.height - Resource.getSprite(54).getHeight(), 0);
            }
        }
    }

    /**
     * Starts the preview pan at 12 pixels a frame, or 8 on stage index 0, which is slower. It also
     * puts the avatar's cell index on row 3, column 3, the same cell updateAvatar uses.
     */
    private void startScroll() {
        scrollingBack = false;
        scrollingForward = true;
        avatarSprite.cell = (byte)(3 * levelMap.renderer.map.marker.cells[0].length + 3);
        panSpeed = 12;
        if (levelMap.levelId == 0) {
            panSpeed = 8;
        }
    }

    /**
     * Pans the map right by panSpeed pixels a frame until the right screen edge reaches the
     * world width, then pans left at 12 pixels a frame. Reaching viewX <= 0 on the way back
     * injects key bit 0x10000 into pressedKeys, so resetScroll ends the pan exactly as if that key
     * had been pressed.
     */
    private void updateScrolling() {
        // pan to the right edge of the map, then back to the start
        if (scrollingForward) {
            // viewX is a short, so this sum wraps if the world is wider than 32767 pixels; the
            // edge test below stops the pan first on any smaller map.
            viewX = (short)(viewX + panSpeed);
            if (viewX + ScreenSize.width >= levelMap.renderer.getMapWidth()) {
                scrollingForward = false;
                scrollingBack = true;
                panSpeed = 12;
            }
        }
        if (scrollingBack) {
            // viewX may go below zero by up to panSpeed - 1 on the last step; resetScroll puts
            // it back to 0.
            viewX = (short)(viewX - panSpeed);
            if (viewX <= 0) {
                GameCanvas.pressedKeys |= 0x10000;
            }
        }
        refreshView();
    }

    private void resetScroll() {
        if (GameCanvas.wasPressed(262144) || GameCanvas.wasPressed(65536)) {
            scrollingForward = false;
            scrollingBack = false;
            viewX = 0;
            phase = 10;
            elapsedTime = System.currentTimeMillis();
        }
        GameCanvas.resetKeys();
    }

    private void drawScrollScreen(Graphics g) {
        paintScene(g);
        // On stage index 0 the overlay sprite appears only once the pan has passed a quarter of
        // the world width. For example, on a 1024-pixel world it shows from viewX 257 on.
        if (levelMap.levelId == 0 && viewX > levelMap.renderer.getMapWidth() / 4) {
            Resource.drawResource(g, spriteIds[0], (ScreenSize.width - Resource.getSprite(spriteIds[0]).getWidth()) / 2, (ScreenSize.height - Resource.getSprite(spriteIds[0]).getHeight()) / 2, 0);
        }
    }

    /**
     * avatarSprite.cell holds the avatar's cell index in row-major order: row *
     * columns + column. The cell at row 3, column 3 is chosen. For example, with 20 columns and
     * 16x16 cells the index is 63, giving x = 3*16+8 = 56 and y = 3*16+8 = 56, the cell centre.
     */
    public final void updateAvatar() {
        if (avatarSprite == null) {
            avatarSprite = new AnimPlayer(Resource.getAnimation(95), 0, 0, -1);
        }
        avatarSprite.cell = (byte)(3 * levelMap.renderer.map.marker.cells[0].length + 3);
        avatarSprite.x = avatarSprite.cell % levelMap.renderer.map.marker.cells[0].length * levelMap.renderer.map.marker.cellWidth + levelMap.renderer.map.marker.cellWidth / 2;
        avatarSprite.y = avatarSprite.cell / levelMap.renderer.map.marker.cells[0].length * levelMap.renderer.map.marker.cellHeight + levelMap.renderer.map.marker.cellHeight / 2;
        // The budget grows with the stored counter: budgetStep * (counter + 1). When mapSource
        // is 4 the value is replaced by the saved slot, and mapSource is set to -1 so this
        // load happens only once.
        budget = AnimPlayer.budgetStep * (readCounter() + 1);
        if (mapSource == 4) {
            loadRecordList();
            budget = readSlotFortyFour();
            mapSource = -1;
        }
    }

    /**
     * dirs is a bitmask: 1 is up, 2 is down, 4 is left, 8 is right. Each step moves by one cell.
     * The view scrolls when the avatar is past the middle of the screen and the map has room left;
     * otherwise the avatar sprite moves on screen. The cell index changes by one row (the
     * column count) or by one column to match. The clamp branches pull the view to the map edge
     * and shift the sprite by the same amount, so the avatar's world position stays put.
     */
    public final void moveAvatar(int dirs) {
        int stepX = levelMap.renderer.map.marker.cellWidth;
        int stepY = levelMap.renderer.map.marker.cellHeight;
        if ((dirs & 2) > 0) {
            if (avatarSprite.y + stepY <= ScreenSize.height) {
                if (viewY + ScreenSize.height < levelMap.renderer.getMapHeight() - stepY && avatarSprite.y >= ScreenSize.height / 2) {
                    viewY += stepY;
                    avatarSprite.cell += levelMap.renderer.map.marker.cells[0].length;
                } else {
                    avatarSprite.y += stepY;
                    avatarSprite.cell += levelMap.renderer.map.marker.cells[0].length;
                }
            } else {
                // The sprite would go below the screen, so the view snaps to the bottom of the
                // world. The sprite is moved by the same pixel amount, which keeps its world y the
                // same. The cell index is not changed here.
                avatarSprite.y -= (short)(levelMap.renderer.getMapHeight() - ScreenSize.height - viewY);
                viewY = (short)(levelMap.renderer.getMapHeight() - ScreenSize.height);
            }
        }
        if ((dirs & 1) > 0) {
            // Moving up is allowed only while the world y after the step stays more than two cells
            // below the top edge.
            if (avatarSprite.y + viewY - stepY > 2 * stepY) {
                if (viewY >= stepY && avatarSprite.y <= ScreenSize.height / 2) {
                    viewY -= stepY;
                    avatarSprite.cell -= levelMap.renderer.map.marker.cells[0].length;
                } else {
                    avatarSprite.y -= stepY;
                    avatarSprite.cell -= levelMap.renderer.map.marker.cells[0].length;
                }
            } else {
                avatarSprite.y += viewY;
                viewY = 0;
            }
        }
        if ((dirs & 4) > 0) {
            if (avatarSprite.x + viewX - stepX >= stepX) {
                if (viewX >= stepX && avatarSprite.x < ScreenSize.width / 2) {
                    viewX -= stepX;
                    --avatarSprite.cell;
                } else {
                    avatarSprite.x -= stepX;
                    --avatarSprite.cell;
                }
            } else if (viewX <= stepX) {
                avatarSprite.x += viewX;
                viewX = 0;
            }
        }
        if ((dirs & 8) > 0) {
            if (avatarSprite.x + viewX + stepX <= levelMap.renderer.map.width) {
                if (viewX + ScreenSize.width + stepX <= levelMap.renderer.getMapWidth() && avatarSprite.x > ScreenSize.width / 2) {
                    viewX += stepX;
                    ++avatarSprite.cell;
                } else {
                    avatarSprite.x += stepX;
                    ++avatarSprite.cell;
                }
            } else if (viewX + ScreenSize.width >= levelMap.renderer.getMapWidth() - stepX) {
                // The view snaps to the right edge of the world. The sprite is moved back by the
                // distance the view moved, so its world x does not change.
                avatarSprite.x -= levelMap.renderer.getMapWidth() - (viewX + ScreenSize.width);
                viewX = (short)(levelMap.renderer.getMapWidth() - ScreenSize.width);
            }
        }
    }

    /**
     * Advances the animation of the currently playing effect.
     */
    public final void updateSkillEffect() {
        if (finished) {
            if (effectId == 2335) {
                for (int x = 0; x < 20; x++) {
                    actors[x].updateAll();
                }
                if (activeFlags[0]) {
                    // Cycles the x shake through offsets {2, -2, 0}, so viewY drifts +2, 0, 0
                    // over each three-tick cycle, leaving a net +2. shakeIndex must stay within
                    // 0..2.
                    viewY += offsets[shakeIndex];
                    shakeIndex++;
                    if (shakeIndex > 2) {
                        shakeIndex = 0;
                    }
                }
                if (actors[7].playing) {
                    flash = actors[7].frameIndex % 3 == 0;
                    // At frame 3 of part 7, parts 0 to 4 are hidden and parts 14 to 19 start in
                    // mode 2 or 3 at random. activeFlags must therefore hold at least 20 entries.
                    if (actors[7].frameIndex == 3) {
                        for (int x = 0; x < 5; x++) {
                            activeFlags[x] = false;
                        }
                        for (int x = 14; x < 20; x++) {
                            // nextBounded(2) is taken to give 0 or 1, so the mode is 2 or 3.
                            actors[x].mode = (byte) (2 + random.nextBounded(2));
                            actors[x].play(actors[x].mode, 0);
                            activeFlags[x] = true;
                        }
                    }
                }
                if (!actors[7].playing) {
                    for (int x = 5; x < 14; x++) {
                        activeFlags[x] = false;
                    }
                }
                if (!actors[19].playing && actors[19].mode > 0) {
                    if (actors[19].animIndex != 5) {
                        for (int x = 14; x < 20; x++) {
                            actors[x].mode = 5;
                            actors[x].play(5, 0);
                        }
                    } else {
                        flash = true;
                        for (int x = 14; x < 19; x++) {
                            activeFlags[x] = false;
                        }
                        // Finishes the effect once part 19 stops after its animation index reaches
                        // 5. Before that, a stopped part 19 restarts parts 14 to 19 in mode 5.
                        GameCanvas.pressedKeys |= 65536;
                    }
                }
            }
            if (effectId == 2357) {
                for (int x = 0; x < 5; x++) {
                    actors[x].updateAll();
                }
                // Assumes gridMap has at least 90 rows. Each particle falls one pixel per tick
                // and wraps to the top once it reaches the screen height.
                for (int i = 0; i < 90; i++) {
                    gridMap[i][1]++;
                    if (gridMap[i][1] >= ScreenSize.height) {
                        gridMap[i][1] = 0;
                    }
                }
                flash = actors[2].frameIndex % 3 == 0;
                if (!actors[4].playing) {
                    mapRow++;
                    // Waits more than 15 extra ticks after part 4 stops before signalling the end.
                    // The particles stay visible during that time.
                    if (mapRow > 15) {
                        GameCanvas.pressedKeys |= 65536;
                    }
                }
            }
            if (effectId == 2385 || effectId == 2393) {
                for (int j = 0; j < mapCol; j++) {
                    actors[j].updateAll();
                }
                // The flash is set when mapCol is 3 or 7. Once mapCol stays at 10, it
                // stays false.
                flash = mapCol % 4 == 3;
                // Reveals one more part per tick until 10 are showing; actors needs at least 10
                // entries. The clamp below never triggers, because mapCol is under 10 before
                // the increment.
                if (mapCol < 10) {
                    mapCol++;
                    if (mapCol > 10) {
                        mapCol = 10;
                    }
                    actors[mapCol - 1].play(0, 0);
                }
                if (mapCol == 10 && !actors[mapCol - 1].playing) {
                    GameCanvas.pressedKeys |= 65536;
                }
            }
            if (effectId == 2323 || effectId == 2415 || effectId == 1858 || effectId == 1988) {
                actors[0].updateAll();
                if (!actors[0].playing) {
                    GameCanvas.pressedKeys |= 65536;
                }
                if (effectId == 1858) {
                    actors[0].x += 7;
                    // Part 0 moves right 7 pixels per tick and ends the effect once it passes
                    // viewX plus the screen width, even while still playing.
                    if (actors[0].x > (viewX + ScreenSize.width)) {
                        GameCanvas.pressedKeys |= 65536;
                    }
                }
            }
            if (effectId == 2037 || effectId == 2305 || effectId == 2372 || effectId == 2431) {
                for (int i = 0; i < actorCount; i++) {
                    actors[i].updateAll();
                }
                if (!actors[0].playing) {
                    GameCanvas.pressedKeys |= 65536;
                }
                if (effectId == 2037) {
                    actors[0].y -= 4;
                    actors[1].y += 4;
                } else if (effectId == 2305) {
                    // nothing to move
                } else if (effectId == 2372) {
                    // At frame 3 of part 0, parts 3 to 5 snap to fixed screen positions. With a
                    // 240x320 screen that gives x = 110, 190, 150 and y = 263, 263, 156.
                    if (actors[0].frameIndex == 3) {
                        actors[3].x = ScreenSize.width / 3 + 30;
                        actors[4].x = ScreenSize.width * 2 / 3 + 30;
                        actors[5].x = ScreenSize.width / 2 + 30;
                        actors[3].y = ScreenSize.height * 2 / 3 + 50;
                        actors[4].y = ScreenSize.height * 2 / 3 + 50;
                        actors[5].y = ScreenSize.height / 3 + 50;
                    }
                }
            }
        }
    }

    /**
     * When the effect ends, queues its lasting result and releases it.
     */
    public final void endSkillEffect() {
        // Runs only on the tick the end signal is seen. Phase 14 opens a dialog instead of queuing
        // a lasting effect.
        if (GameCanvas.wasPressed(65536)) {
            if (nextPhase != 14) {
                if (effectId == 2385) {
                    // Each record is a long array of seven entries. Entry 5 holds the start time
                    // (0 for effectId 2037). The meaning of the other entries depends on the code that
                    // reads activeEffects.
                    activeEffects.addElement(new long[]{3, 15000, 0, 0, 0, System.currentTimeMillis(), 1});
                } else if (effectId == 1988) {
                    // Integer division of the slot index by the width of map row 0. This throws if
                    // row 0 has zero length.
                    activeEffects.addElement(new long[]{2, 10000, 20,
                        0, avatarSprite.cell / levelMap.renderer.map.marker.cells[0].length, System.currentTimeMillis(), 1});
                } else if (effectId == 2305) {
                    activeEffects.addElement(new long[]{4, 15000, 200, 0, 0, System.currentTimeMillis(), 0});
                } else if (effectId == 2431) {
                    activeEffects.addElement(new long[]{1, 15000, 200, 0, 0, System.currentTimeMillis(), 0});
                } else if (effectId == 2037) {
                    activeEffects.addElement(new long[]{0, 0, 30, 0, 0, 0, 0});
                } else if (effectId == 2372) {
                    activeEffects.addElement(new long[]{1, 15000, 50, 0, 0, System.currentTimeMillis(), 1});
                } else if (effectId == 2415) {
                    activeEffects.addElement(new long[]{4, 15000, 50, 0, 0, System.currentTimeMillis(), 1});
                } else if (effectId == 2393) {
                    activeEffects.addElement(new long[]{4, 5000, 20, 0, 0, System.currentTimeMillis(), 3});
                } else if (effectId == 2323) {
                    activeEffects.addElement(new long[]{5, 35000, 0, 0, 50, System.currentTimeMillis(), 0});
                } else if (effectId == 2357) {
                    activeEffects.addElement(new long[]{2, 5000, 1000, 0, 120, System.currentTimeMillis(), 2});
                }
            }
            if (nextPhase == 14) {
                startTransition((byte) 0, true);
            }
            // The phase must be switched before releaseSkillEffect, because releaseSkillEffect sets effectId to -1
            // and the branches above depend on effectId.
            phase = nextPhase;
            releaseSkillEffect();
        }
        // Clears all keys every tick, so a key seen here is not handled again elsewhere this
        // frame.
        GameCanvas.resetKeys();
    }

    /**
     * @param g
     */
    public final void paintSkillEffect(Graphics g) {
        if (nextPhase == 10) {
            paintScene(g);
        } else if (nextPhase == 14) {
            drawIntroScreen(g);
        }
        if (finished) {
            if (effectId == 2335) {
                if (flash) {
                    g.setColor(0xffb90f);
                    g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                    // Clears the flash after a single filled frame; updateSkillEffect may set it again.
                    flash = false;
                }
                for (int i = 0; i < 5; i++) {
                    if (activeFlags[i]) {
                        actors[i].draw(g, 0);
                    }
                }
                for (int i = 5; i < 20; i++) {
                    if (activeFlags[i]) {
                        actors[i].draw(g, 0);
                    }
                }
            }
            if (effectId == 2357) {
                if (actors[0].playing) {
                    if (flash) {
                        g.setColor(0x00ffff);
                        g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                    }
                    for (int i = 0; i < 5; i++) {
                        actors[i].draw(g, 0);
                    }
                }
                // Particles appear from frame 2 of part 4 and keep showing after part 0 stops. The
                // three groups of 30 use the three frame ids in frameIds.
                if (actors[4].frameIndex >= 2 || !actors[0].playing) {
                    for (int i = 0; i < 90; i++) {
                        if (i < 30) {
                            Resource.drawResource(g, frameIds[0], gridMap[i][0], gridMap[i][1], 0);
                        } else if (i >= 30 && i < 60) {
                            Resource.drawResource(g, frameIds[1], gridMap[i][0], gridMap[i][1], 0);
                        } else if (i >= 60 && i < 90) {
                            Resource.drawResource(g, frameIds[2], gridMap[i][0], gridMap[i][1], 0);
                        }
                    }
                }
            }
            if (effectId == 2385 || effectId == 2393) {
                if (effectId == 2393 && flash) {
                    g.setColor(0xffb90f);
                    g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                    flash = false;
                }
                for (int j = 0; j < mapCol; j++) {
                    if (actors[j].playing) {
                        actors[j].draw(g, 0);
                    }
                }
            }
            if (effectId == 2323 || effectId == 2415 || effectId == 1858 || effectId == 1988) {
                if (actors[0].playing) {
                    actors[0].draw(g, 0);
                }
            }
            if (effectId == 2037 || effectId == 2305 || effectId == 2372 || effectId == 2431) {
                for (int i = 0; i < actorCount; i++) {
                    // Part 0 of effectId 2037 is drawn with argument 1; all other parts use 0.
                    if (effectId == 2037 && i == 0) {
                        actors[i].draw(g, 1);
                    } else {
                        actors[i].draw(g, 0);
                    }
                }
            }
        }
    }

    /**
     * Frees the resources of the finished effect.
     */
    private void releaseSkillEffect() {
        // Touches part 0's animation before the references are dropped. effectId is set to -1 so no
        // effect branch matches until another effect is loaded.
        if (actors != null) {
            actors[0].animation.clearCache();
        }
        ResourceCache.removeResource(effectId);
        currentEffect = null;
        actors = null;
        effectId = -1;
    }

    /**
     * Tells whether the given id is among the selectable entries.
     */
    public final boolean isAllowed(int index) {
        // Linear scan; tempEntries must be set (setMenuMode mode 2) before this is called.
        for (int i = 0; i < tempEntries.length; i++) {
            if (tempEntries[i] == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param mode menu mode to open
     */
    private void setMenuMode(int mode) {
        menuMode = mode;
        loaded = false;

        // mode 2: summon list
        if (menuMode == 2) {
            cursorPos = 0;
            if (getActiveSlots() != null) {
                entries = getActiveSlots();
                // Concatenates levelMap.activeIds followed by the active slot entries. For
                // example, 4 plus 2 entries gives a 6-element list.
                tempEntries = new short[levelMap.activeIds.length + entries.length];
                for (int i = 0; i < tempEntries.length; i++) {
                    if (i < levelMap.activeIds.length) {
                        tempEntries[i] = levelMap.activeIds[i];
                    } else {
                        tempEntries[i] = entries[i - levelMap.activeIds.length];
                    }
                }
            } else {
                // Shares levelMap's array rather than copying it.
                tempEntries = levelMap.activeIds;
            }
            fields = new String[1];
            fields[0] = "\u53ec\u5524";
            equip = new short[1];
            return;
        }
        // mode 3: skills of the summoned unit in the selected slot
        if (menuMode == 3) {
            // Slots are keyed by a Byte of avatarSprite.cell. A missing slot leaves currentAlly null and
            // the next line throws.
            currentAlly = (Character) activeSlots.get(new Byte(avatarSprite.cell));
            countSlots = 0;
            for (int i = 0; i < currentAlly.usedFlags.length; i++) {
                if (currentAlly.usedFlags[i]) {
                    countSlots++;
                }
            }
            // One decor per used flag. countSlots is reset to 0 afterwards, so it does not keep
            // that count.
            decors = new AnimPlayer[countSlots];

            if (countSlots > 0) {
                for (int i = 0; i < countSlots; i++) {
                    decors[i] = new AnimPlayer(Resource.getAnimation(2774), 0, 0);
                    decors[i].play(0, -1);
                }
            }
            countSlots = 0;
            equip = currentAlly.skillIds;
            skillIndex = 0;
            gapX = 20;
            previewSprite = new AnimPlayer(Resource.getAnimation(currentAlly.resId), 0, 0);
            previewSprite.x = ScreenSize.width / 2;
            previewSprite.y = ScreenSize.height / 3 + 5;
            previewSprite.setFrame(0, 0);
            return;
        }
    }

    private void syncBattleState() {
        if (menuMode == 3 && phase == 11) {
            previewSprite.updateAll();
            if (decors.length > 0) {
                for (int i = 0; i < decors.length; i++) {
                    decors[i].updateAll();
                }
            }
        }
        // Bit 262144 closes the menu when the selected cell no longer holds a unit (cellLinks
        // value 0).
        if (menuMode == 3 && levelMap.cellLinks[avatarSprite.cell] == 0 && phase == 11) {
            GameCanvas.pressedKeys |= 262144;
        }
        checkLevelEnd();
    }

    private void handleSummonInput() {

        // Keys 65536 and 131072 both confirm; 262144 on its own backs out to phase 10.
        if (!GameCanvas.wasPressed(65536) && !GameCanvas.wasPressed(131072)) {
            if (GameCanvas.wasPressed(262144)) {
                phase = 10;
                releaseSummonResources();
            }
        } else {
            // mode 2: summon the selected unit
            if (menuMode == 2) {
                currentAlly = new Character();
                // summonIds is indexed by cursorPos, which stays within 0..11, so it needs at least
                // 12 entries.
                currentAlly = ((Character) levelMap.entriesById.get(new Short(summonIds[cursorPos]))).copyState(currentAlly);

                // A summon needs both enough budget and an allowed type. It marks the cell as 2
                // (occupied) and gives each skill its own Unit copy.
                if (budget >= currentAlly.cost && isAllowed(currentAlly.typeId)) {
                    currentAlly.expireTime = System.currentTimeMillis();
                    allySprite = currentAlly.getPlayers()[0];
                    allySprite.cell = avatarSprite.cell;
                    allySprite.play(0, -1);
                    levelMap.cellLinks[avatarSprite.cell] = 2;
                    currentAlly.effects = new Unit[currentAlly.skillIds.length];
                    for (int i = 0; i < currentAlly.skillIds.length; i++) {
                        currentAlly.effects[i] = new Unit();
                        currentAlly.effects[i] = ((Unit) levelMap.skillTable.skills.get(new Short(currentAlly.skillIds[i]))).copyTo(currentAlly.effects[i]);
                    }
                    // keep unitOrder sorted by slot key
                    Integer slotKey = new Integer(allySprite.cell * 100);
                    if (!unitOrder.isEmpty()) {
                        for (int i = 0; i < unitOrder.size(); i++) {
                            if (((Integer) unitOrder.elementAt(i)).intValue() > slotKey.intValue()) {
                                unitOrder.insertElementAt(slotKey, i);
                                break;
                            }
                            if (i + 1 == unitOrder.size()) {
                                unitOrder.addElement(slotKey);
                                break;
                            }
                        }
                    } else {
                        unitOrder.addElement(slotKey);
                    }

                    activeSlots.put(new Byte(avatarSprite.cell), currentAlly);
                    count++;
                    budget -= currentAlly.cost;
                    phase = 10;
                } else if (!isAllowed(currentAlly.typeId) && currentAlly.typeId > 8) { // locked entry can be bought
                    if (budget >= 1500) {
                        markSlotUsed(currentAlly.typeId);
                        budget -= 1500;
                        phase = 10;
                    } else {
                        loaded = true;
                        menuMode = 4;
                    }
                } else if (budget < currentAlly.cost && !loaded) {
                    loaded = true;
                    menuMode = 4;
                } else {
                    currentAlly = null;
                    phase = 10;
                }
            }

            // mode 3: use a skill or dismiss the unit
            else if (menuMode == 3) {
                // The last skill position is the dismiss entry; any other index tries to use a
                // skill.
                if (skillIndex >= 0 && skillIndex != equip.length - 1) {
                    currentAlly = (Character) activeSlots.get(new Byte(avatarSprite.cell));
                    if (!currentAlly.usedFlags[skillIndex]) {
                        currentEffect = new Unit();
                        currentEffect = currentAlly.effects[skillIndex].copyTo(currentEffect);
                        // A skill needs enough budget and must be off cooldown: time since its
                        // timer is at least its duration. The timer is stored on the slot's copy,
                        // not on currentEffect.
                        if (budget >= currentEffect.cost && System.currentTimeMillis() - currentEffect.timer >= currentEffect.duration) {
                            currentAlly.effects[skillIndex].timer = System.currentTimeMillis();
                            effectSprite = currentEffect.getPlayer();
                            if (currentEffect.castType == 1) { // active unit
                                effectSprite.cell = avatarSprite.cell;
                                currentEffect.state = avatarSprite.cell;
                                phase = 17;
                                // castType 1 plays a one-shot effect through phase 17 and then
                                // returns to phase 10. castType 0 applies at once and clears the
                                // slot's flags.
                                loadSkillEffect(currentEffect);
                                nextPhase = 10;
                            } else if (currentEffect.castType == 0) { // non active
                                effectSprite.cell = avatarSprite.cell;
                                currentEffect.state = avatarSprite.cell;
                                phase = 10;
                                currentAlly.usedFlags[skillIndex] = false;
                                currentAlly.readyFlags[skillIndex] = false;
                                currentEffect.done = true;
                                currentEffect.rank = (short) skillIndex;
                            }
                            // Scales by the unit's attack and adds its exp, for example value 3,
                            // attack 5, exp 2 gives 17.
                            currentEffect.value = currentEffect.value * currentAlly.attack + currentAlly.exp;
                            currentEffect.level = 10;
                            if (currentEffect.castType == 1) {
                                effectSprite.play(0, 0);
                            } else if (currentEffect.castType == 0) {
                                effectSprite.play(0, -1);
                            }
                            projectiles.put(new Integer(projectileCount), currentEffect);
                            projectileCount++;
                            budget -= currentEffect.cost;
                        } else if (budget < currentEffect.cost && !loaded) {
                            loaded = true;
                            menuMode = 4;
                        }
                    } else if (currentAlly.usedFlags[skillIndex]) {
                        currentAlly.usedFlags[skillIndex] = false;
                        currentAlly.readyFlags[skillIndex] = false;
                        phase = 10;
                    }
                } else if (skillIndex == equip.length - 1) {
                    // Dismissing frees the cell (0) and drops the slot, but leaves its key in
                    // unitOrder.
                    levelMap.cellLinks[avatarSprite.cell] = 0;
                    activeSlots.remove(new Byte(avatarSprite.cell));
                    phase = 10;
                }
            }

            // mode 4, 5: message screens
            else if (menuMode == 4 || menuMode == 5) {
                phase = 10;
                loaded = false;
            }

            releaseSummonResources();
        }
        // up
        if (GameCanvas.wasPressed(2)) {
            if (menuMode == 2) {
                // The cursor is a 12-cell grid of 3 rows by 4. Moving up from 9 wraps to 1; moving
                // down from 1 wraps to 9.
                if (cursorPos + 4 <= 11) {
                    cursorPos += 4;
                } else {
                    cursorPos = (short) (cursorPos + 4 - 12);
                }
            }
            if (menuMode == 3) {
                // Finds the next occupied cell above the current one. Byte.parseByte throws if i
                // goes above 127.
                for (int i = avatarSprite.cell + 1; i < levelMap.cellLinks.length; i++) {
                    if (levelMap.cellLinks[i] == 2) {
                        currentAlly = (Character) activeSlots.get(new Byte(Byte.parseByte(i + "")));
                        avatarSprite.cell = currentAlly.getPlayers()[0].cell;

                        skillIndex = 0;
                        equip = currentAlly.skillIds;
                        gapX = 20;
                        previewSprite = new AnimPlayer(Resource.getAnimation(currentAlly.resId), ScreenSize.width / 3 + Resource.getSprite(bonusIds[3]).getWidth() + 17, ScreenSize.height / 3 + 12);
                        previewSprite.x = ScreenSize.width / 2;
                        previewSprite.y = ScreenSize.height / 3 + 5;
                        previewSprite.play(0, 0);
                        break;
                    }
                }
            }
        }
        // down
        if (GameCanvas.wasPressed(1)) {
            if (menuMode == 2) {
                if (cursorPos - 4 >= 0) {
                    cursorPos -= 4;
                } else {
                    cursorPos = (short) (12 - (4 - cursorPos));
                }
            }
            if (menuMode == 3) {
                // Searches downward but stops above index 21, so cells 21 and below are never
                // selected.
                for (int i = avatarSprite.cell - 1; i > 21; i--) {
                    if (levelMap.cellLinks[i] == 2) {
                        currentAlly = (Character) activeSlots.get(new Byte(Byte.parseByte(i + "")));
                        avatarSprite.cell = currentAlly.getPlayers()[0].cell;

                        skillIndex = 0;
                        equip = currentAlly.skillIds;
                        gapX = 20;
                        previewSprite = new AnimPlayer(Resource.getAnimation(currentAlly.resId), ScreenSize.width / 3 + Resource.getSprite(bonusIds[3]).getWidth() + 17, ScreenSize.height / 3 + 12);
                        previewSprite.x = ScreenSize.width / 2;
                        previewSprite.y = ScreenSize.height / 3 + 5;
                        previewSprite.play(0, 0);
                        break;
                    }
                }
            }
        }
        // left
        if (GameCanvas.wasPressed(4)) {
            if (menuMode == 2) {
                // Left and right wrap within each row of four: 0 goes to 3, and 3 goes to 0.
                if (cursorPos == 0) {
                    cursorPos = 3;
                } else if (cursorPos == 4) {
                    cursorPos = 7;
                } else if (cursorPos == 8) {
                    cursorPos = 11;
                } else {
                    cursorPos--;
                }
            }
            if (menuMode == 3) {
                if (skillIndex > 0) {
                    // gapX scrolls the skill strip by the width of sprite 85 once the index passes
                    // 3. Wrapping resets it by several widths at once.
                    if (gapX < 20 && skillIndex > 3) {
                        gapX += Resource.getSprite(85).getWidth();
                    }
                    skillIndex--;
                } else {
                    skillIndex = equip.length - 1;
                    if (equip.length - 1 >= 4) {
                        gapX -= (equip.length - 3) * Resource.getSprite(85).getWidth();
                    }
                }
            }
        }
        // right
        if (GameCanvas.wasPressed(8)) {
            if (menuMode == 2) {
                if (cursorPos == 11) {
                    cursorPos = 8;
                } else if (cursorPos == 7) {
                    cursorPos = 4;
                } else if (cursorPos == 3) {
                    cursorPos = 0;
                } else {
                    cursorPos++;
                }
            }
            if (menuMode == 3) {
                if (skillIndex < equip.length - 1) {
                    if (skillIndex >= 3) {
                        gapX -= Resource.getSprite(85).getWidth();
                    }
                    skillIndex++;
                } else {
                    skillIndex = 0;
                    if (equip.length - 1 >= 4) {
                        gapX += (equip.length - 4) * Resource.getSprite(85).getWidth();
                    }
                }
            }
        }

        // Clears keys so one press moves the cursor only once.
        GameCanvas.resetKeys();
    }

	private void paintSummonScreen(Graphics g) {
		paintScene(g);
		if (menuMode == 3) {
			g.setColor(255, 255, 255);
			drawBorderFrame(g, 3, 4, (ScreenSize.width - 120) / 2, ScreenSize.height / 8, 1, 0);
			previewSprite.draw(g, 0);
			Resource.drawResource(g,
					helpIds[((Character) activeSlots.get(new Byte(avatarSprite.cell))).typeId],
					ScreenSize.width / 2 - 13, ScreenSize.height / 4 + 35, 0);
			drawBorderFrame(g, 4, 9, (ScreenSize.width - 270) / 2, ScreenSize.height / 2 + 10, 1, 0);
			int index = 0;
			currentAlly = (Character) activeSlots.get(new Byte(avatarSprite.cell));
			// The last menu slot is the recall entry and is drawn after this loop, so only
			// equip.length - 1 effect slots are iterated.
			for (int slot = 0; slot < equip.length - 1; slot++) {
				// The selected slot is drawn 7 pixels higher than the others; bar and marker
				// offsets shift by the same amount.
				if (skillIndex == slot) {
					// the selected slot is drawn raised
					Resource.drawResource(g, currentAlly.effects[slot].iconId,
							Resource.getSprite(iconIds[0]).getWidth() / 2 + gapX
									+ slot * Resource.getSprite(85).getWidth() + 4 - 5 + 22,
							2 * ScreenSize.height / 3 - 25, 0);
					if (currentAlly.effects[slot].duration > 0L && currentAlly.effects[slot].timer > 0L) {
						// Remaining bar height scales with time left: duration 10000 ms, 2500 ms
						// elapsed, sprite height 40 gives 40 * 7500 / 10000 = 30.
						int barHeight = (int) (Resource.getSprite(85).getHeight()
								* (currentAlly.effects[slot].duration
										- (System.currentTimeMillis() - currentAlly.effects[slot].timer))
								/ currentAlly.effects[slot].duration);
						drawColorBox(g, Resource.getSprite(85).getWidth(), barHeight,
								Resource.getSprite(iconIds[0]).getWidth() / 2 + gapX
										+ slot * Resource.getSprite(85).getWidth() + 4 - 5 + 22,
								Resource.getSprite(85).getHeight() - barHeight + 2 * ScreenSize.height / 3 - 25, 1);
					}
					if (((Character) activeSlots.get(new Byte(avatarSprite.cell))).usedFlags[slot]) {
						// countSlots indexes decors in order of used slots and is reset to 0
						// after the loop, so decors needs one view per used slot.
						decors[countSlots].x = Resource.getSprite(iconIds[0]).getWidth() / 2 + gapX
								+ slot * Resource.getSprite(85).getWidth() + Resource.getSprite(85).getWidth() / 2 + 4
								- 5 + 22;
						decors[countSlots].y = 2 * ScreenSize.height / 3 - 28 + Resource.getSprite(85).getHeight();
						decors[countSlots].draw(g, 0);
						countSlots++;
					}
				} else {
					Resource.drawResource(g, currentAlly.effects[slot].iconId,
							Resource.getSprite(iconIds[0]).getWidth() / 2 + gapX
									+ slot * Resource.getSprite(85).getWidth() + 4 - 5 + 22,
							2 * ScreenSize.height / 3 - 18, 0);
					if (currentAlly.effects[slot].duration > 0L && currentAlly.effects[slot].timer > 0L) {
						int barHeight = (int) (Resource.getSprite(85).getHeight()
								* (currentAlly.effects[slot].duration
										- (System.currentTimeMillis() - currentAlly.effects[slot].timer))
								/ currentAlly.effects[slot].duration);
						drawColorBox(g, Resource.getSprite(85).getWidth(), barHeight,
								Resource.getSprite(iconIds[0]).getWidth() / 2 + gapX
										+ slot * Resource.getSprite(85).getWidth() + 4 - 5 + 22,
								Resource.getSprite(85).getHeight() - barHeight + 2 * ScreenSize.height / 3 - 18, 1);
					}
					if (((Character) activeSlots.get(new Byte(avatarSprite.cell))).usedFlags[slot]) {
						decors[countSlots].x = Resource.getSprite(iconIds[0]).getWidth() / 2 + gapX
								+ slot * Resource.getSprite(85).getWidth() + Resource.getSprite(85).getWidth() / 2 + 4
								- 5 + 22;
						decors[countSlots].y = 2 * ScreenSize.height / 3 - 23 + Resource.getSprite(85).getHeight();
						decors[countSlots].draw(g, 0);
						countSlots++;
					}
				}
			}

			countSlots = 0;
			// skillIndex equal to the last index selects the recall entry, drawn raised like a
			// selected slot.
			if (skillIndex == equip.length - 1) {
				Resource.drawResource(g, 2724,
						Resource.getSprite(iconIds[0]).getWidth() / 2 + gapX
								+ (equip.length - 1) * Resource.getSprite(85).getWidth() + 4 - 5 + 22,
						2 * ScreenSize.height / 3 - 25, 0);
			} else {
				Resource.drawResource(g, 2724,
						Resource.getSprite(iconIds[0]).getWidth() / 2 + gapX
								+ (equip.length - 1) * Resource.getSprite(85).getWidth() + 4 - 5 + 22,
						2 * ScreenSize.height / 3 - 18, 0);
			}

			if (skillIndex >= 0 && skillIndex < equip.length - 1) {
				g.setColor(16776026);
				drawWrappedText(g, ((Unit) levelMap.skillTable.skills.get(new Short(equip[skillIndex]))).text, 66,
						2 * ScreenSize.height / 3 - 18 + Resource.getSprite(85).getHeight(), ScreenSize.width - 40,
						2 * font.getHeight() + 4, 0, 0);
				Resource.drawResource(g, 3042, ScreenSize.width / 2 + 16,
						2 * ScreenSize.height / 3 - 18 + Resource.getSprite(85).getHeight() + 3, 0);
				drawWrappedText(g, ((Unit) levelMap.skillTable.skills.get(new Short(equip[skillIndex]))).cost + "",
						ScreenSize.width / 2 + Resource.getSprite(3042).getWidth() + 10 + 16,
						2 * ScreenSize.height / 3 - 18 + Resource.getSprite(85).getHeight(), ScreenSize.width - 40,
						2 * font.getHeight() + 4, 0, 0);
				g.setColor(16777215);
				drawWrappedText(g, ((Unit) levelMap.skillTable.skills.get(new Short(equip[skillIndex]))).caption, 31,
						2 * ScreenSize.height / 3 - 18 + Resource.getSprite(85).getHeight() + font.getHeight(),
						ScreenSize.width - 65, 2 * font.getHeight() + 4, 0, 0);
			} else {
				g.setColor(16776026);
				drawWrappedText(g, "\u53ec\u56de", 66, 2 * ScreenSize.height / 3 - 18 + Resource.getSprite(85).getHeight(),
						ScreenSize.width - 40, 3 * font.getHeight(), 0, 0);
				Resource.drawResource(g, 3042, ScreenSize.width / 2 + 16,
						2 * ScreenSize.height / 3 - 18 + Resource.getSprite(85).getHeight() + 3, 0);
				drawWrappedText(g, "0", ScreenSize.width / 2 + Resource.getSprite(3042).getWidth() + 10 + 16,
						2 * ScreenSize.height / 3 - 18 + Resource.getSprite(85).getHeight(), ScreenSize.width - 40,
						3 * font.getHeight(), 0, 0);
				g.setColor(16777215);
				drawWrappedText(g, "\u53ec\u56de\u91d1\u9497", 31,
						2 * ScreenSize.height / 3 - 18 + Resource.getSprite(85).getHeight() + font.getHeight(),
						ScreenSize.width - 65, 2 * font.getHeight(), 0, 0);
			}
			Resource.drawResource(g, bonusIds[0], ScreenSize.width / 6 + 6, 30, 0);
			Resource.drawResource(g, bonusIds[1], ScreenSize.width / 6 + 6, 100, 0);
			Resource.drawResource(g, bonusIds[2], Resource.getSprite(iconIds[0]).getWidth()
					- Resource.getSprite(bonusIds[2]).getWidth() + 16,
					ScreenSize.height - 2 * Resource.getSprite(iconIds[0]).getHeight() - 15, 0);
			Resource.drawResource(g, bonusIds[3],
					ScreenSize.width - Resource.getSprite(iconIds[0]).getWidth() - 16,
					ScreenSize.height - 2 * Resource.getSprite(iconIds[0]).getHeight() - 15, 0);
		}

		if (menuMode == 2) {
			drawBorderFrame(g, 5, 6, (ScreenSize.width - 150) / 2 - 15, 15, 1, 0);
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
				if (isAllowed(summonIds[cell])) {
					Resource.drawResource(g, ((Character) levelMap.characterTable.entries.get(new Short(summonIds[cell]))).rank,
							(ScreenSize.width - 150) / 2 + 8 + col * (Resource.getSprite(85).getWidth() + 4),
							ScreenSize.height / 7 + row * (Resource.getSprite(85).getHeight() + 4), 0);
				} else if (summonIds[cell] >= 9) {
					Resource.drawResource(g, 2855,
							(ScreenSize.width - 150) / 2 + 8 + col * (Resource.getSprite(85).getWidth() + 4),
							ScreenSize.height / 7 + row * (Resource.getSprite(85).getHeight() + 4), 0);
				} else {
					Resource.drawResource(g, 2854,
							(ScreenSize.width - 150) / 2 + 8 + col * (Resource.getSprite(85).getWidth() + 4),
							ScreenSize.height / 7 + row * (Resource.getSprite(85).getHeight() + 4), 0);
				}
			}

			drawBorderFrame(g, 3, 9, (ScreenSize.width - 270) / 2, 4 * ScreenSize.height / 5 - 25, 1, 0);
			g.setColor(255, 255, 255);
			// Details are drawn only for an allowed element under the cursor; otherwise the panel
			// stays empty.
			if (isAllowed(summonIds[cursorPos])) {
				currentAlly = (Character) levelMap.characterTable.entries.get(
						new Short(summonIds[cursorPos]));
				currentAlly.getPlayers()[0].x = 75;
				currentAlly.getPlayers()[0].y = ScreenSize.height - 20;
				currentAlly.getPlayers()[0].draw(g, 0);
				// The name uses a larger font and the shared font is restored afterwards so later
				// text is unaffected.
				g.setFont(Font.getFont(64, 0, 0));
				g.setColor(12648254);
				g.drawString(currentAlly.name,
						ScreenSize.width / 2 - Font.getFont(64, 0, 0).stringWidth(currentAlly.name) + 10,
						175, 0);
				g.setFont(font);
				Resource.drawResource(g, 3042, 205, 177, 0);
				g.drawString(currentAlly.skillId + "",
						200 + Resource.getSprite(3042).getWidth() + 17,
						177, 0);
				Resource.drawResource(g, 3040, 130, 200, 0);
				Resource.drawResource(g, 3043, 200, 200, 0);
				Resource.drawResource(g, 3044, 130 + 2, 225, 0);
				Resource.drawResource(g, 3041, 200, 225, 0);
				g.setColor(16744192);
				g.drawString(Character.rangeTable[currentAlly.rangeIndex] + "\u683c",
						130 + Resource.getSprite(3040).getWidth() + 10, 205,
						0);
				g.drawString(currentAlly.hp + "", 130
						+ Resource.getSprite(3044).getWidth() + 15, 225, 0);
				g.drawString(currentAlly.exp + "", 200
						+ Resource.getSprite(3043).getWidth() + 13, 205, 0);
				g.drawString(currentAlly.star + "", 200
						+ Resource.getSprite(3041).getWidth() + 18, 225, 0);
			}
		}

		if (menuMode == 4) {
			drawBorderFrame(g, 2, 4, (ScreenSize.width - 120) / 2, ScreenSize.height / 2, 2, 0);
			Resource.drawResource(g, 3054, (ScreenSize.width - Resource.getSprite(3054).getWidth()) / 2,
					ScreenSize.height / 2 + 10, 0);
			Resource.drawResource(g, 55, (ScreenSize.width - Resource.getSprite(55).getWidth()) / 2,
					ScreenSize.height / 2 + 30, 0);
		}

		if (menuMode == 5) {
			drawBorderFrame(g, 2, 6, (ScreenSize.width - 180) / 2, ScreenSize.height / 2, 2, 0);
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
		fields = null;
		currentAlly = null;
	}

	private void initItemMenu() {
		selectedItem = 0;
		// Counts for item ids 37, 38 and 39 are cached here, indexed 0 to 2 by selectedItem.
		itemCounts = new byte[3];

		for (int i = 0; i < 3; ++i) {
			itemCounts[i] = (byte) readRecord(37 + i);
		}

		// base items first, then any unlocked characters
		if (this.getInactiveSlots() != null) {
			// The list is baseItems followed by unlocked characters, e.g. 4 base items and 2
			// unlocked gives 6 entries with characters at indices 4 and 5.
			actorSprites = new short[this.getInactiveSlots().length + baseItems.length];

			for (int ix = 0; ix < actorSprites.length; ++ix) {
				if (ix < baseItems.length) {
					actorSprites[ix] = baseItems[ix];
				} else {
					actorSprites[ix] = this.getInactiveSlots()[ix - baseItems.length];
				}
			}
		} else {
			// With nothing unlocked the static array itself is shared, so it must not be written
			// through actorSprites.
			actorSprites = baseItems;
		}
	}

	private void updateOverlay() {
		ballSprite.updateAll();
	}

	private void handleItemMenuInput() {
		if (!GameCanvas.wasPressed(65536) && !GameCanvas.wasPressed(131072)) {
			if (GameCanvas.wasPressed(262144)) {
				phase = 10;
				releaseItemMenu();
			}
		} else {
			// Indices at or past baseItems.length are unlocked characters; buying one costs 1500
			// gold and marks its slot used.
			if (selectedItem >= baseItems.length && this.getInactiveSlots() != null) {
				if (budget >= 1500) {
					this.markSlotUsed(actorSprites[selectedItem]);
					budget -= 1500;
					phase = 10;
				} else {
					// Not enough gold switches to mode 4 and state 11 instead of spending.
					setMenuMode(4);
					phase = 11;
				}
			} else if (selectedItem < baseItems.length - 2) {
				if (budget >= 300) {
					budget -= 300;
					currentItem = (RecordInfo) levelMap.toolTable.records
							.get(new Short(actorSprites[selectedItem]));
					// Effect entry layout: {effectType, durationSeconds in milliseconds (durationSeconds * 1000),
					// amount, 0, offsetX, start time, selector}.
					activeEffects.addElement(new long[] { currentItem.effectType, currentItem.durationSeconds * 1000,
							currentItem.amount, 0L, currentItem.offsetX, System.currentTimeMillis(),
							currentItem.selector });
					currentItem = null;
					phase = 10;
				} else {
					setMenuMode(4);
					phase = 11;
				}
			} else if (selectedItem == 1) {
				// Both outcomes set phase to 10, so the result of applyItem() only matters for
				// its side effects.
				if (applyItem() >= 1) {
					phase = 10;
				} else {
					phase = 10;
				}
			} else if (selectedItem == 2) {
				if (budget >= 600) {
					budget -= 600;

					// strikes every character in enemies; each one is knocked out
					for (keyEnum = enemies.keys(); keyEnum.hasMoreElements();) {
						Integer key = (Integer) keyEnum.nextElement();
						currentEnemy = (Character) enemies.get(key);
						enemySprite = currentEnemy.getPlayers()[0];

						// Each floating text is {actor cell, damage shown, 15}, recorded before
						// hp is overwritten so the full hp is shown as damage.
						damageLog.addElement(new int[] { currentEnemy.getPlayers()[0].cell,
								currentEnemy.hp, 15 });
						combo += currentEnemy.hp;
						// hp is forced to -1 rather than reduced, so the hp <= 0 branch below is
						// always taken for every character in enemies.
						currentEnemy.hp = -1;
						hitSprite = new AnimPlayer(Resource.getAnimation(1492), 0, 0);
						hitSprite.x = enemySprite.x;
						hitSprite.y = enemySprite.y;
						hitSprite.play(0, 0);
						hitSprites.addElement(hitSprite);
						if (currentEnemy.hp <= 0) {
							deathSprite = new AnimPlayer(Resource.getAnimation(617), 0, 0);
							deathSprite.x = enemySprite.x;
							deathSprite.y = enemySprite.y;
							deathSprite.play(0, 0);
							deathMarks.addElement(deathSprite);
							// Only characters with a non-negative slotIndex have an owned
							// counterpart; for them comboCount rises by one and is clamped to the
							// maxCombo of their type definition.
							if (currentEnemy.slotIndex >= 0) {
								((Character) levelMap.entriesByIndex
										.get(new Integer(currentEnemy.slotIndex))).comboCount++;
								if (((Character) levelMap.entriesByIndex
										.get(new Integer(currentEnemy.slotIndex))).comboCount > ((Character) levelMap.characterTable.entries
												.get(new Short(currentEnemy.typeId))).maxCombo) {
									((Character) levelMap.entriesByIndex
											.get(new Integer(currentEnemy.slotIndex))).comboCount = ((Character) levelMap.characterTable.entries
													.get(new Short(currentEnemy.typeId))).maxCombo;
								}
							}

							// The reward adds the character's reward to budget, as a
							// bounty value here.
							budget += currentEnemy.reward;
							enemies.remove(key);
							unitOrder.removeElement(key);
							currentEnemy = null;
						}
					}

					phase = 10;
				} else {
					setMenuMode(4);
					phase = 11;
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
		drawBorderFrame(g, 5, 11, -5, ScreenSize.height * 4 / 7 - 10, 1, 0);

		for (int i = 0; i < actorSprites.length; ++i) {
			// Entries are laid out six per row; e.g. index 7 sits at column 1, row 1.
			int col = i % 6;
			int row = i / 6;
			if (selectedItem == i) {
				Resource.drawResource(g, 1319, 18 + col * (Resource.getSprite(85).getWidth() + 5) - 3,
						ScreenSize.height * 4 / 7 - 10 + 10 + row * (Resource.getSprite(85).getHeight() + 25) - 3, 0);
			}

			// Indices past the base items are character ids, looked up in levelMap.characterTable.entries; earlier
			// ones are record ids in levelMap.toolTable.records.
			if (i >= baseItems.length) {
				Resource.drawResource(g,
						((Character) levelMap.characterTable.entries.get(new Short(actorSprites[i]))).rank,
						18 + col * (Resource.getSprite(85).getWidth() + 5),
						ScreenSize.height * 4 / 7 - 10 + 10 + row * (Resource.getSprite(85).getHeight() + 25), 0);
			} else {
				Resource.drawResource(g,
						((RecordInfo) levelMap.toolTable.records.get(new Short(actorSprites[i]))).iconId,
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
			drawWrappedText(g, ((Character) levelMap.characterTable.entries.get(new Short(actorSprites[selectedItem]))).name,
					ScreenSize.width / 2 - font.stringWidth(((Character) levelMap.characterTable.entries
							.get(new Short(actorSprites[selectedItem]))).name),
					178,
					font.stringWidth(((Character) levelMap.characterTable.entries
							.get(new Short(actorSprites[selectedItem]))).name),
					2 * font.getHeight() + 4, 0, 0);
			Resource.drawResource(g, 3042, ScreenSize.width / 2 + Resource.getSprite(3042).getWidth(), 178, 0);
			g.drawString(" 1500 ", ScreenSize.width / 2 + 2 * Resource.getSprite(3042).getWidth(), 178, 0);
			g.setColor(16777215);
			drawWrappedText(g,
					((Character) levelMap.characterTable.entries.get(new Short(actorSprites[selectedItem]))).description,
					10, 193, ScreenSize.width - 20, 2 * font.getHeight() + 4, 0, 0);
		} else {
			g.setColor(16776026);
			drawWrappedText(g, ((RecordInfo) levelMap.toolTable.records.get(new Short(actorSprites[selectedItem]))).name,
					ScreenSize.width / 2 - font.stringWidth(((RecordInfo) levelMap.toolTable.records
							.get(new Short(actorSprites[selectedItem]))).name),
					178,
					font.stringWidth(((RecordInfo) levelMap.toolTable.records
							.get(new Short(actorSprites[selectedItem]))).name),
					2 * font.getHeight() + 4, 0, 0);
			drawWrappedText(g, ((RecordInfo) levelMap.toolTable.records.get(new Short(actorSprites[selectedItem]))).name,
					ScreenSize.width / 2 - font.stringWidth(((RecordInfo) levelMap.toolTable.records
							.get(new Short(actorSprites[selectedItem]))).name),
					178,
					font.stringWidth(((RecordInfo) levelMap.toolTable.records
							.get(new Short(actorSprites[selectedItem]))).name),
					2 * font.getHeight() + 4, 0, 0);
			Resource.drawResource(g, 3042, ScreenSize.width / 2 + Resource.getSprite(3042).getWidth(), 178, 0);
			g.setColor(16777215);
			drawWrappedText(g, ((RecordInfo) levelMap.toolTable.records.get(new Short(actorSprites[selectedItem]))).label,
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

	/**
	 * Item 1 is the starting-energy step (record 38), which updateAvatar already applies at the
	 * start of each level, so using it here only reports how many steps are held.
	 */
	private int applyItem() {
		return readCounter();
	}

	private void releaseItemMenu() {
		ResourceCache.reloadImage(46);
	}

	private void setOptionMenu(int mode) {
		optionMenuKind = mode;
		modeIndex = 0;
		if (mode == 0) {
			modeOptions = iconSpriteIds;
			nextPhase = 1;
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
			// nextPhase.
			if (GameCanvas.wasPressed(262144)
					&& optionMenuKind == 1) {
				phase = 10;
				nextPhase = phase;
				bgmName = "game";
				if (isMenuMode) {
					// Music starts only when isMenuMode is set, though bgmName is always updated.
					playMusic(bgmName, 255, -1);
				}
			}
		} else {
			this.handleAction(modeOptions[modeIndex]);
		}

		GameCanvas.resetKeys();
	}

	private void paintMainMenu(Graphics g) {
		g.setColor(255, 255, 255);
		if (optionMenuKind == 0) {
			Resource.drawResource(g, logoId, (ScreenSize.width - Resource.getSprite(logoId).getWidth()) / 2,
					(ScreenSize.height - Resource.getSprite(logoId).getHeight()) / 2, 0);
			Resource.drawResource(g, 2994, (ScreenSize.width - Resource.getSprite(2994).getWidth()) / 2,
					ScreenSize.height - 2 * (Resource.getSprite(bannerSpriteIds[0]).getHeight() / 8) - 5, 0);
			drawIcon(g, bannerSpriteIds[0], iconSpriteIds[modeIndex],
					(ScreenSize.width - Resource.getSprite(bannerSpriteIds[0]).getWidth()) / 2,
					ScreenSize.height - 2 * (Resource.getSprite(bannerSpriteIds[0]).getHeight() / 8));
			Resource.drawResource(g, bonusIds[2], (ScreenSize.width - Resource.getSprite(2994).getWidth()) / 2
					- Resource.getSprite(bonusIds[2]).getWidth() * 2,
					ScreenSize.height - 2 * (Resource.getSprite(bannerSpriteIds[0]).getHeight() / 8) + 5, 0);
			Resource.drawResource(g, bonusIds[3], (ScreenSize.width + Resource.getSprite(2994).getWidth()) / 2
					+ Resource.getSprite(bonusIds[2]).getWidth(),
					ScreenSize.height - 2 * (Resource.getSprite(bannerSpriteIds[1]).getHeight() / 8) + 5, 0);
		} else if (optionMenuKind == 1) {
			paintScene(g);
			drawBorderFrame(g, 6, 5, ScreenSize.width / 4, ScreenSize.height / 6, 1, 0);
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

    public final void handleAction(int option)
    {
        switch(option)
        {
        default:
            break;

        case 2:
            // Choosing this option needs the flag checked by isFlagFortyDone. Without it the error
            // screen is shown and no level starts.
            if(!isFlagFortyDone())
            {
                phase = 20;
                setModeCode(1);
            } else
            {
                bonusActive = true;
                phase = 5;
                initDialog((byte)1);
                mapSource = 0;
                bgmName = "game";
                if(isMenuMode)
                {
                    playMusic(bgmName, 255, -1);
                }
                releaseTitle();
            }
            break;

        case 10:
            // A fresh start is refused while either saved slot holds progress, so existing
            // progress is never overwritten from here.
            if(readSlotOne() > 0 || readSlotFortyFive() > 0)
            {
                phase = 20;
                setModeCode(0);
            } else
            {
                phase = 5;
                initDialog((byte)1);
                mapSource = 1;
                bgmName = "game";
                if(isMenuMode)
                {
                    playMusic(bgmName, 255, -1);
                }
                releaseTitle();
            }
            break;

        case 1:
            // optionMenuKind decides whether this action resumes play directly or, when nothing is
            // running, opens the continue menu. The continue menu opens only if a save exists.
            if(optionMenuKind == 1)
            {
                phase = 10;
                nextPhase = phase;
                bgmName = "game";
                releaseTitle();
                if(isMenuMode)
                {
                    playMusic(bgmName, 255, -1);
                }
            } else
            if(optionMenuKind == 0 && (readSlotOne() > 0 || readSlotFortyFive() > 0))
            {
                phase = 24;
                readConfig();
            }
            break;

        case 3:
            phase = 3;
            updateText();
            if(optionMenuKind == 1)
            {
                releaseTitle();
            }
            break;

        case 4:
            phase = 2;
            createSoftKeys();
            if(optionMenuKind == 1)
            {
                releaseTitle();
            }
            break;

        case 5:
            nextPhase = 1;
            phase = 6;
            openAdScreen();
            break;

        case 6:
            nextPhase = 1;
            phase = 18;
            updateText();
            break;

        case 7:
            nextPhase = 1;
            phase = -1;
            setConfirmAction(0);
            break;

        case 8:
            phase = 4;
            if(optionMenuKind == 1)
            {
                releaseTitle();
            }
            break;

        case 9:
            nextPhase = 10;
            phase = -1;
            setConfirmAction(1);
            releaseTitle();
            break;
        }
    }

    public final void drawIcon(Graphics g, int spriteId, int row, int x, int y)
    {
        // icons are stacked in rows of 17 pixels on one strip
        Resource.drawRegionFrame(g, Resource.getSprite(spriteId).getImage(), 0, row * 17, 87, 17, 0, x, y, 0);
    }

    /**
     * Resetting textScroll makes every page open scrolled to the top.
     */
    public final void updateText()
    {
        textScroll = 0;
        if(phase == 3)
        {
            text = helpText;
        } else
        if(phase == 18)
        {
            text = footerText;
        }
    }

    /**
     * textScroll is the text box scroll offset. Down moves the help text to -4 and up returns it to
     * 0, and both work only on the help page.
     */
    private void handleTextPageInput()
    {
        if(GameCanvas.wasPressed(2))
        {
            if(phase == 3 && textScroll == 0)
            {
                textScroll = -4;
            }
        } else
        if(GameCanvas.wasPressed(1) && phase == 3 && textScroll == -4)
        {
            textScroll = 0;
        }
        // Going back returns to nextPhase. The title images are reloaded first, because
        // releaseTitle may have dropped them.
        if(GameCanvas.wasPressed(0x40000))
        {
            phase = nextPhase;
            preloadTitle();
            if(phase == 10)
            {
                bgmName = "game";
                releaseTitle();
                if(isMenuMode)
                {
                    playMusic(bgmName, 255, -1);
                }
            }
        }
        // Keys are cleared every tick so that a single press is never handled twice.
        GameCanvas.resetKeys();
    }

    private void drawTextPage(Graphics g)
    {
        Resource.drawResource(g, 3099, (ScreenSize.width - Resource.getSprite(3099).getWidth()) / 2, (ScreenSize.height - Resource.getSprite(3099).getHeight()) / 2, 0);
        drawBorderFrame(g, 10, 11, -5, Resource.getSprite(iconIds[5]).getHeight(), 1, 0);
        if(phase == 3)
        {
            Resource.drawResource(g, selectSpriteId, (ScreenSize.width - Resource.getSprite(selectSpriteId).getWidth()) / 2, 10, 0);
            if(textScroll == 0)
            {
                Resource.drawResource(g, 1355, (ScreenSize.width - Resource.getSprite(1355).getWidth()) / 2, ScreenSize.height - Resource.getSprite(1355).getHeight(), 0);
            } else
            {
                Resource.drawResource(g, 1354, (ScreenSize.width - Resource.getSprite(1354).getWidth()) / 2, ScreenSize.height - Resource.getSprite(1354).getHeight(), 0);
            }
        } else
        if(phase == 18)
        {
            Resource.drawResource(g, cancelSpriteId, (ScreenSize.width - Resource.getSprite(cancelSpriteId).getWidth()) / 2, 10, 0);
        }
        g.setColor(255, 255, 255);
        drawWrappedText(g, text, 10, 50, ScreenSize.width - 20, ScreenSize.height - Resource.getSprite(51).getHeight() - 50, textScroll, 0);
        Resource.drawResource(g, 51, ScreenSize.width - Resource.getSprite(51).getWidth(), ScreenSize.height - Resource.getSprite(51).getHeight(), 0);
    }

    private void preloadTitle()
    {
        ResourceCache.reloadImage(46);
        ResourceCache.reloadImage(3099);
        ResourceCache.reloadImage(bannerSpriteIds[0]);
        ResourceCache.reloadImage(bannerSpriteIds[1]);
    }

    /**
     * Both confirm keys leave this screen. Music restarts only in menu mode.
     */
    private void handleScoreTableInput()
    {
        if(GameCanvas.wasPressed(0x20000) || GameCanvas.wasPressed(0x40000))
        {
            phase = nextPhase;
            preloadMenu();
            if(phase == 10)
            {
                bgmName = "game";
                releaseTitle();
            }
            if(isMenuMode)
            {
                playMusic(bgmName, 255, -1);
            }
        }
        GameCanvas.resetKeys();
    }

    private void drawScoreTable(Graphics g)
    {
        Resource.drawResource(g, 3099, 0, 0, 0);
        Resource.drawResource(g, 64, (ScreenSize.width - Resource.getSprite(64).getWidth()) / 2, 15, 0);
        drawBorderFrame(g, 9, 11, -5, 15 + Resource.getSprite(iconIds[5]).getHeight(), 1, 0);
        int i = Resource.getSprite(menuLabels[0]).getWidth();
        // Labels are spaced by the width of the first label plus 75 pixels, starting at x=32.
        for(int j = 0; j < menuLabels.length; j++)
        {
            Resource.drawResource(g, menuLabels[j], 32 + j * (i + 75), Resource.getSprite(iconIds[5]).getHeight() * 2, 0);
        }

        for(int k = 1; k < 7; k++)
        {
            drawNumber(k, g, ScreenSize.width / 8, (7 + Resource.getSprite(iconIds[5]).getHeight() * 2) + k * 22, 0, 0);
        }

        Resource.drawResource(g, 51, ScreenSize.width - Resource.getSprite(51).getWidth(), ScreenSize.height - Resource.getSprite(51).getHeight(), 0);
        g.setColor(0);
        // The stat rows are 22 pixels apart. Each shows one of the first six playerScores, right
        // of centre.
        for(int l = 0; l < 6; l++)
        {
            g.drawString(playerNames[l], (ScreenSize.width * 3) / 7 - 10, (25 + Resource.getSprite(iconIds[5]).getHeight() * 2) + l * 22, 0);
            drawNumber(playerScores[l], g, (ScreenSize.width * 7) / 8, (27 + Resource.getSprite(iconIds[5]).getHeight() * 2) + l * 22, 0, 1);
        }

    }

    private void preloadMenu()
    {
        ResourceCache.reloadImage(codes[0]);
        ResourceCache.reloadImage(65);
        ResourceCache.reloadImage(3099);
        ResourceCache.reloadImage(64);
    }

    public final void loadLevelMap()
    {
        // An existing levelMap is reused as it is. A new MapLoader is built only when none is held,
        // using mapSource as the source (0, 1, saved slot one, lastMapId, or slot forty-five).
        if(levelMap == null)
        {
            switch(mapSource)
            {
            default:
                break;

            case 0:
                levelMap = new MapLoader(4);
                mapSource = -1;
                break;

            case 1:
                levelMap = new MapLoader(0);
                mapSource = -1;
                break;

            case 2:
                levelMap = new MapLoader(readSlotOne());
                mapSource = -1;
                break;

            case 3:
                levelMap = new MapLoader(lastMapId);
                if(lastMapId == 4)
                {
                    bonusActive = true;
                }
                mapSource = -1;
                break;

            case 4:
                levelMap = new MapLoader(readSlotFortyFive());
                break;
            }
        }
        // Every item that the map references is fetched up front, so that drawing later does not
        // have to load it.
        for(int k = 0; k < levelMap.extraIds.length; k++)
        {
            Resource.getResource(itemIds[levelMap.extraIds[k]]);
        }

        // levelIndex indexes levelTable. offsetX 0 maps to the last entry (16), offsetX 6 maps to
        // entry 15, and any other value uses three stages per offsetX. For example, offsetX 2 with
        // stageType 3 gives (2-1)*3+3-1 = 5, so hpLeft = 95.
        if(levelMap.offsetX == 0)
        {
            levelIndex = levelTable.length - 1;
        } else
        if(levelMap.offsetX == 6)
        {
            levelIndex = 15;
        } else
        {
            levelIndex = (levelMap.offsetX - 1) * 3 + levelMap.stageType - 1;
        }
        hpLeft = levelTable[levelIndex];
        // combo and expGain are cleared for each new level, because setSubState builds levelScore
        // from them.
        combo = expGain = 0;
    }

    private void initDialog(byte kind)
    {
        tipIndex = (short)random.nextBounded(storyLines.length - 1);
        menuKind = kind;
        dialogBox = new AnimPlayer(Resource.getAnimation(1330), 0, 0);
        // dialogBox is centred on the screen: it sits slightly left of the horizontal middle and
        // is centred vertically using the height of sprite 1321.
        dialogBox.x = ScreenSize.width / 2 - 6;
        dialogBox.y = (ScreenSize.height - Resource.getSprite(1321).getHeight()) / 2;
        dialogBox.play(0, -1);
        menuIndex = 0;
        animStep = -1;
        confirmButtons = null;
        // The two buttons start by playing animation 3 with no looping. updateDialog waits for
        // buttons[0] to finish before it creates confirmButtons.
        buttons = new AnimPlayer[2];
        buttons[0] = new AnimPlayer(Resource.getAnimation(44), 0, 0);
        buttons[0].x = ScreenSize.width / 8;
        buttons[0].y = (2 * ScreenSize.height) / 3 + 24;
        buttons[1] = new AnimPlayer(Resource.getAnimation(44), 0, 0);
        buttons[1].x = (6 * ScreenSize.width) / 7;
        buttons[1].y = (2 * ScreenSize.height) / 3 + 24;
        buttons[0].play(3, 0);
        buttons[1].play(3, 0);
    }

    private void updateDialog()
    {
        if(dialogBox != null)
        {
            dialogBox.updateAll();
        }
        
        if(buttons != null)
        {
            buttons[0].updateAll();
            buttons[1].updateAll();
            // confirmButtons is built only once per dialog. Setting animStep to 0 here makes the
            // next branch load the level on this same tick.
            if(!buttons[0].playing && confirmButtons == null)
            {
                confirmButtons = new AnimPlayer[2];
                confirmButtons[0] = new AnimPlayer(Resource.getAnimation(2651), 0, 0);
                confirmButtons[0].y = (2 * ScreenSize.height) / 3 + 20;
                confirmButtons[1] = new AnimPlayer(Resource.getAnimation(2651), 0, 0);
                confirmButtons[1].y = (2 * ScreenSize.height) / 3 + 20;
                confirmButtons[0].play(3, -1);
                confirmButtons[1].play(3, -1);
                animStep = 0;
            }
        }
        if(confirmButtons != null)
        {
            // menuIndex is read as a percentage from 0 to 100. On a 240-pixel-wide screen the left
            // sprite moves from x=8 to x=68. The right sprite moves from x=154 to x=114, so the
            // two close in on each other as loading advances.
            confirmButtons[0].x = ((ScreenSize.width / 4) * menuIndex) / 100 + 8;
            confirmButtons[1].x = ((3 * ScreenSize.width) / 5 + 10) - ((ScreenSize.width / 6) * menuIndex) / 100;
            confirmButtons[0].updateAll();
            confirmButtons[1].updateAll();
        }
        // animStep steps through three states: -1 while the intro plays, 0 to load the level once,
        // and 1 to run the progress bar up to 100.
        if(animStep == 0)
        {
            try
            {
                loadLevelMap();
                animStep = 1;
                // The progress bar starts somewhere between 30 and 39. It then grows by 0 to 9
                // each tick, so how long it takes to fill varies from run to run.
                menuIndex = (int)(System.currentTimeMillis() % 10L) + 30;
            }
            catch(Exception exception)
            {
                // If loading fails, the bar still advances so the screen does not stall. levelMap
                // may then be left null, which later steps dereference.
                animStep = 1;
                exception.printStackTrace();
                System.out.print("GameMapInfo err!");
            }
        } else
        if(animStep == 1)
        {
            if(menuIndex == 100)
            {
                if(animStep == 1)
                {
                    if(menuKind == 1)
                    {
                        startLevel();
                    }
                    if(levelMap.offsetX == 1 && levelMap.offsetY == 1)
                    {
                        phase = 7;
                        startStarfield(0);
                    } else
                    {
                        phase = 19;
                        startEnding();
                    }
                } else
                {
                    phase = 1;
                }
                // freeDialog dereferences buttons, confirmButtons and dialogBox. It may run only
                // after confirmButtons has been created, and it must come after the phase has been
                // chosen.
                freeDialog();
            }
            // If this adds 0 on every tick, the bar stalls. The clamp at 100 makes sure the
            // finishing branch sees an exact 100.
            menuIndex += (int)(System.currentTimeMillis() % 10L);
            if(menuIndex >= 100)
            {
                menuIndex = 100;
            }
        }
    }

    private void clearInput()
    {
        GameCanvas.resetKeys();
    }

    private void drawMessage(Graphics g)
    {
        Resource.drawResource(g, 3099, 0, 0, 0);
        dialogBox.draw(g, 0);
        int i = font.stringWidth("\u63D0\u793A");
        g.setColor(255, 255, 255);
        g.drawString("\u63D0\u793A", (ScreenSize.width - i) / 2, 5, 0);
        drawWrappedText(g, storyLines[tipIndex], 30, 20, ScreenSize.width - 60, ScreenSize.height / 4, 3, 1);
        // The band drawn in three layers starts at three quarters of the screen height and is 20
        // pixels tall. The 16-pixel and 5-pixel strips are painted over it.
        g.setColor(3278168);
        g.fillRect(0, (3 * ScreenSize.height) / 4, ScreenSize.width, 20);
        g.setColor(11212507);
        g.fillRect(0, 2 + (3 * ScreenSize.height) / 4, ScreenSize.width, 16);
        g.setColor(14646779);
        g.fillRect(0, 13 + (3 * ScreenSize.height) / 4, ScreenSize.width, 5);
        if(buttons != null)
        {
            buttons[0].draw(g, 0);
            buttons[1].draw(g, 2);
        }
        if(confirmButtons != null)
        {
            confirmButtons[0].draw(g, 0);
            confirmButtons[1].draw(g, 2);
        }
    }

    /**
     * Only the current animation frames are updated before the references are dropped, so the
     * players can be garbage collected.
     */
    private void freeDialog()
    {
        ResourceCache.reloadImage(3099);
        buttons[0].animation.clearCache();
        confirmButtons[0].animation.clearCache();
        dialogBox.animation.clearCache();
        buttons = null;
        confirmButtons = null;
        dialogBox = null;
    }

    private void updateResult()
    {
        // An endingKind of 1 means the result screen's second page. When no unit is listed to
        // show, a confirm press is injected so that handleResultInput moves past the page on its own.
        if(endingKind == 1 && storyKind != 0)
        {
            if(levelMap.activeIds.length == 0)
            {
                GameCanvas.pressedKeys |= 0x10000;
            } else
            if(levelMap.activeIds[0] >= 0)
            {
                currentAlly = (Character)levelMap.entriesById.get(new Short(levelMap.activeIds[0]));
            }
        }
        if(storyKind == 0 && !activeSlots.isEmpty())
        {
            for(elementEnum = activeSlots.keys(); elementEnum.hasMoreElements();)
            {
                currentAlly = (Character)activeSlots.get(elementEnum.nextElement());
                if(currentAlly != null)
                {
                    currentAlly.getPlayers()[0].updateAll();
                }
            }

        }
    }

    /**
     * The first press only moves endingKind from 0 to 1, which shows the summary page. The press
     * after that runs the branch matching storyKind and endingKind.
     */
    private void handleResultInput()
    {
        if(GameCanvas.wasPressed(0x10000) || GameCanvas.wasPressed(0x20000))
        {
            if(storyKind == 0)
            {
                if(readSlotTwo() == 0)
                {
                    markSlotTwo();
                }
                phase = 10;
                elapsedTime = System.currentTimeMillis();
                preloadResult();
                levelMap.reload();
            } else
            if(storyKind == 1 && bonusActive)
            {
                if(levelMap.levelId == 82)
                {
                    bonusLevel++;
                }
                ResourceCache.reloadAll();
                System.gc();
                phase = 10;
                levelMap.reload();
                levelIndex = 15;
                elapsedTime = System.currentTimeMillis();
            } else
            if(storyKind == 2 && endingKind == 1)
            {
                budget = 0;
                activeSlots.clear();
                if(readSlotTwo() == 0)
                {
                    markSlotTwo();
                }
                phase = 5;
                initDialog((byte)1);
                preloadAll();
                // Slot one only ever grows. A map that is replayed or lower does not roll saved
                // progress back, and a level id of 63 never writes it.
                if(levelMap.mapId > 0 && levelMap.levelId != 63)
                {
                    if(levelMap.mapId > readSlotOne())
                    {
                        saveSlot(levelMap.mapId);
                        setSlotFortyFive(levelMap.mapId);
                        writeRecordFortySeven((byte)(levelMap.offsetX + 1), (byte)1);
                    }
                }
                if(levelMap.mapId > 0 && levelMap.levelId != 63)
                {
                    lastMapId = levelMap.mapId;
                }
            }
            // When the level id is not 63 the map data is reloaded. Otherwise the run ends, the
            // game is reset, and the high score flow starts if score beats playerScores[8].
            if(endingKind > 0)
            {
                if(levelMap.levelId != 63)
                {
                    levelMap.reload();
                    if(storyKind == 1)
                    {
                        saveRecordList();
                        setSlotFortyFour(budget);
                        setSlotFortyFive(levelMap.levelId);
                        writeRecordFortySeven((byte)levelMap.offsetX, (byte)levelMap.stageType);
                        preloadResult();
                        phase = 19;
                        startEnding();
                        if(levelMap.offsetX == 0)
                        {
                            levelIndex = levelTable.length - 1;
                        } else
                        {
                            levelIndex = (levelMap.offsetX - 1) * 3 + levelMap.stageType - 1;
                        }
                        hpLeft = levelTable[levelIndex];
                    }
                } else
                {
                    resetGame();
                    nextPhase = 7;
                    phase = 7;
                    startStarfield(1);
                    markFlagForty();
                    GameCanvas.resetKeys();
                    if(score > playerScores[8])
                    {
                        // Input is paused before handing over to the midlet so that the game loop
                        // ignores keys while the high score entry is open.
                        input.paused = true;
                        confirmPending = false;
                        input.midlet.showNameForm();
                    }
                }
            } else
            {
                endingKind++;
            }
        }
        GameCanvas.resetKeys();
    }

    private void setSubState(int kind)
    {
        currentAlly = null;
        allCleared = false;
        endingKind = 0;
        storyKind = (byte)kind;
        // Example: combo 250, budget 3 and expGain 2 give 25 + 30 + 300 = 355. An expGain of 5 or
        // more adds no bonus. levelScore accumulates into score across levels.
        if(storyKind == 2 || (storyKind == 1 && bonusActive))
        {
            // score: combo tenths, ten per budget point and a bonus for fewer than five hits taken
            levelScore = combo / 10 + budget * 10 + (expGain >= 5 ? 0 : (5 - expGain) * 100);
            score += levelScore;
        }
    }

    private void drawResult(Graphics g)
    {
        if(storyKind != 0 && (storyKind != 1 || endingKind != 0 || bonusActive))
        {
            int i = 0;
            paintScene(g);
            Resource.drawResource(g, 54, 0, ScreenSize.height - Resource.getSprite(54).getHeight(), 0);
            switch(endingKind)
            {
            case 0:
                Resource.drawResource(g, 1317, (ScreenSize.width - Resource.getSprite(1317).getWidth()) / 2, (Resource.getSprite(1317).getHeight()) / 2, 0);
                i = 0;
                drawBorderFrame(g, 3, 10, 5, Resource.getSprite(iconIds[5]).getHeight(), 1, 0);
                i = 0;
                Resource.drawResource(g, labelImgs[1], (15 + Resource.getSprite(iconIds[5]).getWidth()), (3 * Resource.getSprite(iconIds[5]).getHeight()) / 2, 0);
                drawNumber(combo, g, (15 + Resource.getSprite(iconIds[5]).getWidth() + Resource.getSprite(labelImgs[1]).getWidth()), (3 * Resource.getSprite(iconIds[5]).getHeight()) / 2, 1, 0);
                Resource.drawResource(g, labelImgs[2], (15 + Resource.getSprite(iconIds[5]).getWidth()), (4 * Resource.getSprite(iconIds[5]).getHeight()) / 2, 0);
                drawNumber(budget, g, (15 + Resource.getSprite(iconIds[5]).getWidth() + Resource.getSprite(labelImgs[1]).getWidth()), (4 * Resource.getSprite(iconIds[5]).getHeight()) / 2, 1, 0);
                Resource.drawResource(g, labelImgs[3], (15 + Resource.getSprite(iconIds[5]).getWidth()), (5 * Resource.getSprite(iconIds[5]).getHeight()) / 2, 0);
                drawNumber(expGain, g, (15 + Resource.getSprite(iconIds[5]).getWidth() + Resource.getSprite(labelImgs[1]).getWidth()), (5 * Resource.getSprite(iconIds[5]).getHeight()) / 2, 1, 0);
                if(levelMap.levelId == 63)
                {
                    drawBorderFrame(g, 4, 7, (ScreenSize.width - 210) / 2, ScreenSize.height / 2, 1, 0);
                    Resource.drawResource(g, 3097, (ScreenSize.width - Resource.getSprite(3097).getWidth()) / 2, ScreenSize.height / 2 + 85, 0);
                } else
                {
                    drawBorderFrame(g, 3, 4, (ScreenSize.width - 120) / 2, ScreenSize.height / 2, 1, 0);
                }
                Resource.drawResource(g, labelImgs[0], (ScreenSize.width - Resource.getSprite(labelImgs[0]).getWidth()) / 2, ScreenSize.height / 2 + 15, 0);
                // The levelScore digits are centred on the assumption that each glyph is 16 pixels wide.
                drawNumber(levelScore, g, (ScreenSize.width - String.valueOf(levelScore).length() * 16) / 2, ScreenSize.height / 2 + 45, 1, 0);
                break;

            case 1:
                // This returns early while updateResult has injected its synthetic confirm press,
                // so the page is not drawn on the tick it is being skipped.
                if((GameCanvas.pressedKeys & 0x10000) > 0)
                {
                    return;
                }
                if(levelMap.activeIds.length == 0)
                {
                    return;
                }
                if(levelMap.activeIds[0] > 0)
                {
                    currentAlly = (Character)levelMap.entriesById.get(new Short(levelMap.activeIds[0]));
                }
                Resource.drawResource(g, 2776, (ScreenSize.width - Resource.getSprite(2776).getWidth()) / 2, 5, 0);
                drawBorderFrame(g, 3, 3, (ScreenSize.width - 84) / 2, ScreenSize.height / 5, 1, 0);
                if(currentAlly != null)
                {
                    allySprite = currentAlly.getPlayers()[0];
                    drawGauge(g, 0, 0, (ScreenSize.height * 3) / 5 - Resource.getSprite(22).getHeight());
                    Resource.drawResource(g, helpIds[currentAlly.typeId], 3, ((3 + (ScreenSize.height * 3) / 5) - Resource.getSprite(22).getHeight()), 0);
                    drawBorderFrame(g, 4, 11, -5, (ScreenSize.height * 3) / 5, 1, 0);
                    allySprite.x = ScreenSize.width / 2;
                    allySprite.y = (ScreenSize.height / 5 + Resource.getSprite(bonusIds[3]).getWidth()) + 50;
                    allySprite.updateAll();
                    allySprite.draw(g, 0);
                    g.setColor(0xffffff);
                    drawWrappedText(g, currentAlly.description, 10, (ScreenSize.height * 3) / 5 + 15, ScreenSize.width - 20, 4 * font.getHeight() + 4, 0, 0);
                }
                break;
            }
        } else
        {
            g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
            paintScene(g);
            Resource.drawResource(g, 2839, (ScreenSize.width - Resource.getSprite(2839).getWidth()) / 2, (ScreenSize.height - Resource.getSprite(2839).getHeight()) / 2, 0);
            Resource.drawResource(g, 54, 0, ScreenSize.height - Resource.getSprite(54).getHeight(), 0);
        }
    }

    private void preloadResult()
    {
        ResourceCache.reloadImage(2839);
    }

    /**
     * The three resources are removed before the whole cache is reloaded and cleared. System.gc
     * then gets back the freed memory before the next level loads.
     */
    private void preloadAll()
    {
        ResourceCache.removeResource(37);
        ResourceCache.removeResource(163);
        ResourceCache.removeResource(168);
        ResourceCache.reloadAll();
        ResourceCache.clearCache();
        System.gc();
    }

    /**
     * The record must hold at least two bytes. Byte 0 disables menu row 0, and byte 1 disables
     * menu row 1.
     */
    private void readConfig()
    {
        cursor = 0;
        byte record[] = readRecordFortySeven();
        cursorFlag = record[0];
        flagB = record[1];
        if(cursorFlag == 1)
        {
            cursor = 1;
        }
    }

    /**
     * cursor ranges over 0 to 2. Moving up or down skips row 0 when cursorFlag is 1 and skips row
     * 1 when flagB is 1, and it wraps at both ends.
     */
    private void handleContinueMenuInput()
    {
        if(GameCanvas.wasPressed(0x10000) || GameCanvas.wasPressed(0x20000))
        {
            switch(cursor)
            {
            case 0:
                if(cursorFlag != 1)
                {
                    phase = 5;
                    initDialog((byte)1);
                    mapSource = 2;
                    releaseTitle();
                    bgmName = "game";
                    if(isMenuMode)
                    {
                        playMusic(bgmName, 255, -1);
                    }
                }
                break;

            case 1:
                phase = 5;
                initDialog((byte)1);
                // When flagB is 1, row 1 loads from slot one just as row 0 does. Otherwise it
                // loads from slot forty-five.
                if(flagB == 1)
                {
                    mapSource = 2;
                } else
                {
                    mapSource = 4;
                }
                releaseTitle();
                bgmName = "game";
                if(isMenuMode)
                {
                    playMusic(bgmName, 255, -1);
                }
                break;

            case 2:
                phase = 1;
                break;
            }
        } else
        if(GameCanvas.wasPressed(0x40000))
        {
            phase = 1;
        } else
        if(GameCanvas.wasPressed(2) || GameCanvas.wasPressed(8))
        {
            if(cursor < 2)
            {
                cursor++;
                if(cursor == 1 && flagB == 1)
                {
                    cursor++;
                }
            } else
            {
                cursor = 0;
                if(cursorFlag == 1)
                {
                    cursor++;
                }
            }
        } else
        if(GameCanvas.wasPressed(1) || GameCanvas.wasPressed(4))
        {
            if(cursor > 0)
            {
                cursor--;
                if(cursor == 1 && flagB == 1)
                {
                    cursor--;
                }
                if(cursorFlag == 1 && cursor == 0)
                {
                    cursor = 2;
                }
            } else
            {
                cursor = 2;
            }
        }
        unloadMenuAssets();
        GameCanvas.resetKeys();
    }

    /**
     * Draws the gate-choice menu over a 32-pixel tiled backdrop. Row 2 is always centred; rows 0
     * and 1 are right-aligned to mid-screen and hidden when cursorFlag or flagB equals 1.
     */
    private void drawContinueMenu(Graphics g) {
        for (int i = 0; i < tileRows; i++) {
            for (int j = 0; j < tileColumns; j++) {
                Resource.drawResource(g, 1322, j * 32, i * 32, 0);
            }
        }
        short[] sIds = null;
        for (int row = 0; row < 3; row++) {
            // The row under the cursor uses the alternate sprite set, which is how the selection
            // is highlighted.
            sIds = this.cursor == row ? gateAltSpriteIds : gateSpriteIds;
            if (row == 2) {
                Resource.drawResource(g, sIds[row], (ScreenSize.width - Resource.getSprite(sIds[row]).getWidth()) / 2, (ScreenSize.height / 2) + (row + 1) * (Resource.getSprite(sIds[row]).getHeight() + 6), 0);
            } else if (row == 0 && this.cursorFlag != 1 || row == 1 && this.flagB != 1) {
                Resource.drawResource(g, sIds[row], (ScreenSize.width / 2) - Resource.getSprite(sIds[row]).getWidth(), (ScreenSize.height / 2) + (row + 1) * (Resource.getSprite(sIds[row]).getHeight() + 4), 0);
            }
        }
        // Each visible row shows a two-digit "n / m" readout: left counter, the 8x10 slice at x=80
        // of sprite 6 as the separator, then the right counter.
        if (this.cursorFlag != 1) {
            drawNumber(this.cursorFlag, g, ScreenSize.width / 2, (ScreenSize.height / 2) + Resource.getSprite(gateSpriteIds[0]).getHeight() + 5, 2, 1);
            Resource.drawRegionFrame(g, Resource.getSprite(6).getImage(), 80, 0, 8, 10, 0, (ScreenSize.width / 2) + 8, (ScreenSize.height / 2) + Resource.getSprite(gateSpriteIds[0]).getHeight() + 4, 0);
            drawNumber(1, g, (ScreenSize.width / 2) + 16, (ScreenSize.height / 2) + Resource.getSprite(gateSpriteIds[0]).getHeight() + 5, 2, 1);
        }
        if (this.flagB != 1) {
            // This row's left counter shows cursorFlag, not flagB. Only the right-hand value comes
            // from flagB.
            drawNumber(this.cursorFlag, g, ScreenSize.width / 2, (ScreenSize.height / 2) + 2 * (Resource.getSprite(gateSpriteIds[0]).getHeight() + 5), 2, 1);
            Resource.drawRegionFrame(g, Resource.getSprite(6).getImage(), 80, 0, 8, 10, 0, (ScreenSize.width / 2) + 8, (ScreenSize.height / 2) + 2 * (Resource.getSprite(gateSpriteIds[0]).getHeight() + 5), 0);
            drawNumber(this.flagB, g, (ScreenSize.width / 2) + 16, (ScreenSize.height / 2) + 2 * (Resource.getSprite(gateSpriteIds[0]).getHeight() + 5), 2, 1);
        }
        // The pointer is placed using the door sprite sizes, not the gate sprites. It lines up
        // with the rows only while both sets share a height.
        Resource.drawResource(g, bonusIds[3], (ScreenSize.width / 2) - Resource.getSprite(doorSpriteIds[0]).getWidth() - Resource.getSprite(bonusIds[3]).getWidth(), (ScreenSize.height / 2) + (this.cursor + 1) * (Resource.getSprite(doorSpriteIds[0]).getHeight() + 4), 0);
        Resource.drawResource(g, 54, 0, ScreenSize.height - Resource.getSprite(54).getHeight(), 0);
    }

    /**
     * Reloads the images this menu uses so later screens start from fresh copies: the backdrop
     * tiles, codes[2] and both gate sprite sets.
     */
    private void unloadMenuAssets() {
        ResourceCache.reloadImage(1320);
        ResourceCache.reloadImage(1322);
        ResourceCache.reloadImage(codes[2]);

        for (int i = 0; i < 3; i++) {
            ResourceCache.reloadImage(gateSpriteIds[i]);
            ResourceCache.reloadImage(gateAltSpriteIds[i]);
        }
    }

    /**
     * Sets levelScore to the whole hundreds of combo and banks it into score. For example, combo
     * 250 adds 2. If score then passes playerScores[8], a notice is queued for the next return to
     * the main menu. playerScores must hold at least nine entries.
     */
    private void bankScore() {
        this.levelScore = this.combo / 100;
        score += levelScore;
        if (score > this.playerScores[8]){
            confirmPending = true;
        }
        // The cursor and the banked amount are cleared, so the next menu opens on row 0.
        cursor = 0;
        levelScore = 0;
    }

    /**
     * Handles one frame of defeat-menu input. Key 262144 returns to the title phase. Keys 131072 and
     * 65536 confirm the cursor row. Keys 2 and 8 move down, and keys 1 and 4 move up. Both moves
     * wrap around the three rows.
     */
    private void handleDefeatMenuInput() {
        if (GameCanvas.wasPressed(262144)) {
            this.phase = 1;
            this.setOptionMenu(0);
            this.resetGame();
            this.loadMenuAssets();
            this.lastMapId = 0;
            this.bgmName = "menu";
            if (this.isMenuMode) {
                this.playMusic(this.bgmName, 255, -1);
            }

            // Keys are cleared before the notice opens, so the key press that left the menu is not
            // also read by the notice.
            GameCanvas.resetKeys();
            // A pending notice pauses the canvas and is shown once, because the flag is cleared.
            // With no notice pending, score starts over from zero.
            if (this.confirmPending) {
                this.input.paused = true;
                this.confirmPending = false;
                this.input.midlet.showNameForm();
            } else {
                this.score = 0;
            }
        } else if (!GameCanvas.wasPressed(131072) && !GameCanvas.wasPressed(65536)) {
            if (!GameCanvas.wasPressed(2) && !GameCanvas.wasPressed(8)) {
                if (GameCanvas.wasPressed(1) || GameCanvas.wasPressed(4)) {
                    if (this.cursor > (byte)0) {
                        cursor--;
                        // Row 1 is skipped when stageType is 1, since drawDefeatMenu hides that row
                        // for this stage type.
                        if (cursor == 1 && levelMap.stageType == 1) {
                            cursor--;
                        }
                    } else {
                        this.cursor = 2;
                    }
                }
            } else if (this.cursor < (byte)2) {
                cursor++;
                // Moving down skips row 1 the same way, landing on row 2.
                if (cursor == 1 && levelMap.stageType == 1) {
                    cursor++;
                }
            } else {
                this.cursor = 0;
            }
        } else {
            // While the bonus is active, or both offsets equal 1, only the first choice is drawn,
            // so confirming always picks row 0.
            if (bonusActive || this.levelMap.offsetX == 1 && this.levelMap.offsetY == 1) {
                this.cursor = (byte)0;
            }
            switch(this.cursor){
                case (byte)0:
                    this.phase = 5;
                    this.initDialog((byte)1);
                    // Row 0 starts play with 2 menu items. Row 1 uses 3 or 4 depending on
                    // stageType.
                    this.mapSource = 2;
                    this.bgmName = "game";

                    this.loadMenuAssets();
                    if (this.isMenuMode) {
                        this.playMusic(this.bgmName, 255, -1);
                    }
                    break;
                case (byte)1:
                    this.phase = 5;
                    this.initDialog((byte)1);

                    if (levelMap.stageType == 1) {
                        this.mapSource = 3;
                    } else {
                        this.mapSource = 4;
                    }

                    this.bgmName = "game";
                    this.loadMenuAssets();
                    if (this.isMenuMode) {
                        this.playMusic(this.bgmName, 255, -1);
                    }
                    break;
                case (byte)2:
                    this.phase = 1;
                    this.setOptionMenu(0);
                    this.loadMenuAssets();
                    this.lastMapId = 0;
                    this.bgmName = "menu";
                    if (this.isMenuMode) {
                        this.playMusic(this.bgmName, 255, -1);
                    }

                    GameCanvas.resetKeys();
                    if (this.confirmPending) {
                        this.input.paused = true;
                        this.confirmPending = false;
                        this.input.midlet.showNameForm();
                    } else {
                        this.score = 0;
                    }
                    break;
                default:
                    break;
            }
            // resetGame runs after every confirm. In the row 2 branch it runs after the notice
            // check, which is a different order from the key 262144 path above.
            this.resetGame();
        }

        // Keys are cleared on every frame, so a press is acted on at most once.
        GameCanvas.resetKeys();
    }

    private void drawDefeatMenu(Graphics g) {
        for (int i = 0; i < tileRows; i++) {
            for (int j = 0; j < tileColumns; j++) {
                Resource.drawResource(g, 1322, j * 32, i * 32, 0);
            }
        }
        g.setColor(16777215);
        Resource.drawResource(g, 3037, (ScreenSize.width - Resource.getSprite(3037).getWidth()) / 2, (ScreenSize.height / 2) - Resource.getSprite(3037).getHeight(), 0);
        short[] sIds = null;
        // Under the same bonus or offset condition as the input handler, the choice rows are
        // replaced by two fixed corner sprites. The cursor pointer and the counters are not drawn.
        if (bonusActive || (this.levelMap.offsetX == 1 && this.levelMap.offsetY == 1)) {
            Resource.drawResource(g, 51, ScreenSize.width - Resource.getSprite(51).getWidth(), ScreenSize.height - Resource.getSprite(51).getHeight(), 0);
            Resource.drawResource(g, 2991, 0, ScreenSize.height - Resource.getSprite(2991).getHeight(), 0);
        } else {
            for (int row = 0; row < 3; row++) {
                sIds = this.cursor == row ? doorAltSpriteIds : doorSpriteIds;
                if (row == 2) {
                    Resource.drawResource(g, sIds[row], (ScreenSize.width - Resource.getSprite(doorSpriteIds[row]).getWidth()) / 2, (ScreenSize.height / 2) + (row + 1) * (Resource.getSprite(doorSpriteIds[row]).getHeight() + 4), 0);
                } else if (row == 0 || row == 1 && this.levelMap.stageType != 1) {
                    Resource.drawResource(g, sIds[row], (ScreenSize.width / 2) - Resource.getSprite(doorSpriteIds[row]).getWidth(), (ScreenSize.height / 2) + (row + 1) * (Resource.getSprite(doorSpriteIds[row]).getHeight() + 4), 0);
                }
            }
            drawNumber(this.levelMap.offsetX, g, ScreenSize.width / 2, (ScreenSize.height / 2) + Resource.getSprite(doorSpriteIds[0]).getHeight() + 4, 2, 1);
            Resource.drawRegionFrame(g, Resource.getSprite(6).getImage(), 80, 0, 8, 10, 0, (ScreenSize.width / 2) + 8, (ScreenSize.height / 2) + Resource.getSprite(doorSpriteIds[0]).getHeight() + 4, 0);
            drawNumber(1, g, (ScreenSize.width / 2) + 16, (ScreenSize.height / 2) + Resource.getSprite(doorSpriteIds[0]).getHeight() + 4, 2, 1);
            if (this.levelMap.stageType != 1) {
                drawNumber(this.levelMap.offsetX, g, ScreenSize.width / 2, (ScreenSize.height / 2) + 2 * (Resource.getSprite(doorSpriteIds[0]).getHeight() + 4), 2, 1);
                Resource.drawRegionFrame(g, Resource.getSprite(6).getImage(), 80, 0, 8, 10, 0, (ScreenSize.width / 2) + 8, (ScreenSize.height / 2) + 2 * (Resource.getSprite(doorSpriteIds[0]).getHeight() + 4), 0);
                drawNumber(this.levelMap.stageType, g, (ScreenSize.width / 2) + 16, (ScreenSize.height / 2) + 2 * (Resource.getSprite(doorSpriteIds[0]).getHeight() + 4), 2, 1);
            }
            Resource.drawResource(g, bonusIds[3], (ScreenSize.width / 2) - Resource.getSprite(doorSpriteIds[0]).getWidth() - Resource.getSprite(bonusIds[3]).getWidth(), (ScreenSize.height / 2) + (this.cursor + 1) * (Resource.getSprite(doorSpriteIds[0]).getHeight() + 4), 0);
            Resource.drawResource(g, 54, 0, ScreenSize.height - Resource.getSprite(54).getHeight(), 0);
        }
    }

    /**
     * Drops resources 37, 163 and 168, refreshes the cache, then requests garbage collection so
     * the next screen has room on memory-limited devices.
     */
    private void loadMenuAssets() {
        ResourceCache.removeResource(37);
        ResourceCache.removeResource(163);
        ResourceCache.removeResource(168);
        ResourceCache.reloadAll();
        ResourceCache.clearCache();
        System.gc();
    }

    /**
     * Builds the first intro stage. Five hud animations are created, along with one door animation
     * per hud sprite. doorViews is sized from hudSpriteIds so both arrays stay index-aligned, and
     * the later index 4 accesses depend on having five entries.
     */
    private void initIntro() {
        this.hudY = 0;
        this.background = new MapRenderer(Resource.getLayer(43));
        this.hudViews = new AnimPlayer[this.hudSpriteIds.length];
        this.doorViews = new AnimPlayer[this.hudSpriteIds.length];

        for (int i = 0; i < this.hudSpriteIds.length; i++) {
            this.hudViews[i] = new AnimPlayer(Resource.getAnimation(this.hudSpriteIds[i]), 0, 0);
            this.hudViews[i].mode = 0;
        }

        // The first door sits at mid-height; the others are stacked one map cell apart.
        for (int i = 0; i < this.hudSpriteIds.length; i++) {
            if (i == 0) {
                this.doorViews[i] = new AnimPlayer(Resource.getAnimation(1672), 0, 0);
                // Door 0 sits two map cells plus 15 pixels in from the right edge. It is centred
                // on half the width of sprite 1662.
                this.doorViews[i].x = ScreenSize.width - 2 * this.background.map.marker.cellWidth - 15 - Resource.getSprite(1662).getWidth() / 2;
                this.doorViews[i].y = ScreenSize.height / 2;
                this.doorViews[i].updateAll();
            } else {
                this.doorViews[i] = new AnimPlayer(Resource.getAnimation(1672), 0, 0);
                this.doorViews[i].x = ScreenSize.width - this.background.map.marker.cellWidth - Resource.getSprite(1662).getWidth() / 2;
                this.doorViews[i].y = (1 + i) * this.background.map.marker.cellHeight;
                this.doorViews[i].updateAll();
            }
        }

        this.activeSpriteIndex = 0;
        // Only door 0 plays at first. The other doors start once hud 0 finishes its mode-2 run in
        // updateIntroSprites.
        this.doorViews[0].play(0, 0);
    }

    /**
     * Drives the intro's state machine. hudY picks the stage (0, 1 or 2). activeSpriteIndex and
     * the sprites' mode values act as sub-states, and hudFrame is the fade counter for the current
     * stage.
     */
    private void updateIntroSprites() {
        int i;
        if (this.hudY == 0) {
            if (this.hudViews != null) {
                for(i = 0; i <= this.activeSpriteIndex; ++i) {
                    this.hudViews[i].updateAll();
                }

                // When hud 0 finishes its mode-2 animation while doors still exist, the remaining
                // doors start together. activeSpriteIndex jumps to the last index so every door
                // gets updated.
                if (!this.hudViews[0].playing && this.hudViews[0].mode == 2 && this.doorViews != null) {
                    this.hudViews[0].mode = 0;
                    this.activeSpriteIndex = this.hudSpriteIds.length - 1;

                    for(i = 1; i < this.hudViews.length; ++i) {
                        this.doorViews[i].play(0, 0);
                    }
                }

                // These two checks fire only after doorViews has been cleared. Each hud sprite
                // reaching frame 3 reveals the next one, up to index 4.
                if (this.doorViews == null && this.hudViews[this.activeSpriteIndex].frameIndex == 3 && this.activeSpriteIndex != 4) {
                    ++this.activeSpriteIndex;
                }

                if (this.doorViews == null && !this.hudViews[4].playing && this.activeSpriteIndex == 4) {
                    // The fade climbs in steps of 8 and clamps to 100, moving to stage 1 on the
                    // frame it would pass 100. Starting from 0 that takes 13 frames, because the
                    // counter goes 96 to 104 to 100.
                    if (this.hudFrame < 100) {
                        this.hudFrame += 8;
                    }

                    if (this.hudFrame > 100) {
                        this.hudFrame = 100;
                        // The counter is reset to 0 right after the clamp, so stage 1 opens with
                        // its fade starting from nothing.
                        this.hudY = 1;
                        this.activeSpriteIndex = 0;
                        this.hudFrame = 0;
                        this.centerSprite = new AnimPlayer(Resource.getAnimation(1882), 0, 0);
                        this.centerSprite.x = ScreenSize.width / 2;
                        this.centerSprite.y = ScreenSize.height / 2;
                        this.centerSprite.play(0, 0);
                    }
                }
            }

            if (this.doorViews != null) {
                for(i = 0; i <= this.activeSpriteIndex; ++i) {
                    this.doorViews[i].updateAll();
                }

                // Once door 0 finishes, hud 0 takes the door's position and plays its mode-2
                // animation. This check repeats every frame while the index is still 0.
                if (!this.doorViews[0].playing && this.activeSpriteIndex == 0) {
                    this.hudViews[0].play(2, 0);
                    this.hudViews[0].x = this.doorViews[0].x;
                    this.hudViews[0].y = this.doorViews[0].y;
                    this.hudViews[0].mode = 2;
                }

                // The last door finishing ends the door phase. Each hud sprite takes over its
                // door's position. Only door 3's animation is released before the array is
                // dropped, and the early return skips the rest of this frame.
                if (this.activeSpriteIndex == this.hudSpriteIds.length - 1 && !this.doorViews[3].playing) {
                    for(i = 0; i < this.hudViews.length; ++i) {
                        this.hudViews[i].x = this.doorViews[i].x;
                        this.hudViews[i].y = this.doorViews[i].y;
                        this.hudViews[i].play(2, 0);
                    }

                    this.activeSpriteIndex = 0;
                    this.doorViews[3].animation.clearCache();
                    this.doorViews = null;
                    return;
                }
            }
        } else if (this.hudY == 1) {
            if (this.centerSprite != null) {
                this.centerSprite.updateAll();
                // Frame 5 of the centre animation spawns four sprites in a cross around the
                // centre, spaced one map cell apart horizontally and at rows 3 and 4 vertically.
                // The check runs on every update while the frame index stays 5.
                if (this.centerSprite.frameIndex == 5) {
                    this.finalSprites = new AnimPlayer[4];
                    int[][] positions = new int[][]{{ScreenSize.width / 2, 3 * this.background.map.marker.cellHeight}, {ScreenSize.width / 2 - this.background.map.marker.cellWidth, ScreenSize.height / 2}, {ScreenSize.width / 2, 4 * this.background.map.marker.cellHeight}, {ScreenSize.width / 2 + this.background.map.marker.cellWidth, ScreenSize.height / 2}};

                    for(i = 0; i < 4; ++i) {
                        this.finalSprites[i] = new AnimPlayer(Resource.getAnimation(this.hudAltSpriteIds[i]), 0, 0);
                        this.finalSprites[i].x = positions[i][0];
                        this.finalSprites[i].y = positions[i][1];
                        this.finalSprites[i].play(0, -1);
                        this.finalSprites[i].mode = 0;
                    }
                }

                // finalSprites is assumed to exist here. It is first set at frame 5, so this
                // relies on the centre animation not stopping before that frame.
                if (!this.centerSprite.playing && this.finalSprites[0].mode == 0) {
                    for(i = 0; i < 4; ++i) {
                        this.finalSprites[i].play(2, 0);
                        this.finalSprites[i].mode = 2;
                    }
                }
            }

            if (this.finalSprites != null) {
                for(i = 0; i < 4; ++i) {
                    this.finalSprites[i].updateAll();
                }

                if (!this.finalSprites[0].playing && this.finalSprites[0].mode == 2) {
                    for(i = 0; i < 4; ++i) {
                        this.finalSprites[i].play(0, 1);
                        // Only sprite 0's mode is set to 1. The others stay at 2, and every later
                        // check reads only sprite 0.
                        this.finalSprites[0].mode = 1;
                    }
                }

                if (!this.finalSprites[0].playing && this.finalSprites[0].mode == 1) {
                    if (this.hudFrame < 100) {
                        this.hudFrame += 8;
                    }

                    // Past a full fade, the scene switches to map layer 42 and stage 2. Resource
                    // 163 is reloaded and then removed so its cache entry is freed. Hud sprites
                    // 1-4 are moved to the right edge to walk in.
                    if (this.hudFrame > 100) {
                        this.hudFrame = 100;
                        this.activeSpriteIndex = 1;
                        this.centerSprite.animation.clearCache();
                        this.centerSprite = new AnimPlayer(Resource.getAnimation(1747), 0, 0);
                        this.background = new MapRenderer(Resource.getLayer(42));
                        ResourceCache.reloadImage(163);
                        ResourceCache.removeResource(163);
                        this.activeSpriteIndex = 0;
                        this.hudY = 2;

                        for(i = 0; i < this.finalSprites.length; ++i) {
                            this.finalSprites[i].x = ScreenSize.width / 3 - 20;
                            this.finalSprites[i].y = (2 + i) * this.background.map.marker.cellHeight;
                            this.hudViews[i + 1].x = ScreenSize.width;
                            this.finalSprites[i].play(0, -1);
                            this.hudViews[i + 1].play(1, -1);
                            this.finalSprites[i].mode = 0;
                        }

                        this.centerSprite.x = this.finalSprites[1].x + 20;
                        // The new centre sprite starts beside finalSprites[1] at hud 2's height
                        // and walks toward hud 2.
                        this.centerSprite.y = this.hudViews[2].y;
                        this.centerSprite.play(0, -1);
                    }
                }
            }
        } else if (this.hudY == 2) {
            if (this.activeSpriteIndex == 0) {
                // The fade counter counts back down from 100 in steps of 8 to reveal the new map.
                // It is clamped at 0 when the sub-state advances.
                if (this.hudFrame > 0) {
                    this.hudFrame -= 8;
                }

                if (this.hudFrame <= 0) {
                    this.hudFrame = 0;
                    this.activeSpriteIndex = 1;
                    this.hudX = 0;
                }
            } else if (this.activeSpriteIndex == 1) {
                if (this.centerSprite != null) {
                    this.centerSprite.updateAll();
                    if (this.hudViews[2] != null) {
                        // When the walker comes within 10 pixels of hud 2, it is replaced by a
                        // one-shot animation at that spot and hud 2 is removed. Later code must
                        // allow hudViews[2] to be null.
                        if (this.centerSprite.x >= this.hudViews[2].x - 10) {
                            this.centerSprite = new AnimPlayer(Resource.getAnimation(617), 0, 0);
                            this.centerSprite.x = this.hudViews[2].x;
                            this.centerSprite.y = this.hudViews[2].y;
                            this.centerSprite.play(0, 0);
                            this.hudViews[2] = null;
                        }
                    }
                }

                for(i = 0; i < this.finalSprites.length; ++i) {
                    this.finalSprites[i].updateAll();
                    if (this.hudViews[i + 1] != null) {
                        this.hudViews[i + 1].updateAll();
                        this.hudViews[i + 1].x -= 2;
                    }

                    // This sits inside the loop, so the walker moves 2 pixels for each of the four
                    // iterations, 8 per frame. The walker closes at 8 while hud 2 moves back 2, so
                    // the gap shrinks by 10 each frame.
                    if (this.centerSprite != null && this.hudViews[2] != null) {
                        this.centerSprite.x += 2;
                    }
                }

                // After hud 1 walks past four-fifths of the screen width, all four sprites switch
                // to their mode-2 animation.
                if (this.hudViews[1].x < 4 * ScreenSize.width / 5 && this.finalSprites[0].mode == 0) {
                    for(i = 0; i < this.finalSprites.length; ++i) {
                        this.finalSprites[i].play(2, 0);
                        this.finalSprites[i].mode = 2;
                    }
                }

                // Frame 8 of sprite 0's mode-2 animation loads the level and sets up three effects
                // on hud slots 1, 3 and 4. Slot 2 is skipped because it may already be null.
                if (this.finalSprites[0].mode == 2 && this.finalSprites[0].frameIndex == 8) {
                    this.phase = 17;
                    this.currentEffect = new Unit();
                    this.currentEffect.resRef = 2357;
                    this.currentEffect.posX = 8;
                    this.loadSkillEffect(this.currentEffect);
                    this.nextPhase = 14;
                    ++this.hudX;
                    // hudX was reset to 0 when the stage began, so one pass is enough.
                    if (this.hudX >= 1) {
                        this.activeSpriteIndex = 2;
                        this.hudAltViews = new AnimPlayer[3];

                        for(i = 0; i < 3; ++i) {
                            this.hudAltViews[i] = new AnimPlayer(Resource.getAnimation(1492), 0, 0);
                            this.hudAltViews[i].play(0, 0);
                            if (i == 0) {
                                this.hudAltViews[i].x = this.hudViews[i + 1].x;
                                this.hudAltViews[i].y = this.hudViews[i + 1].y;
                            } else {
                                this.hudAltViews[i].x = this.hudViews[i + 2].x;
                                this.hudAltViews[i].y = this.hudViews[i + 2].y;
                            }
                        }
                    }
                }
            } else if (this.activeSpriteIndex == 2) {
                for(i = 0; i < 3; ++i) {
                    this.hudAltViews[i].updateAll();
                }

                // At frame 4 the effects are frozen on that frame while the counter climbs by 6 up
                // to 200. From 0 that takes 34 frames, after which the intro ends and the menu
                // music starts.
                if (this.hudAltViews[0].frameIndex == 4) {
                    for(i = 0; i < 3; ++i) {
                        this.hudAltViews[i].setFrame(0, 4);
                    }

                    this.hudFrame += 6;
                    if (this.hudFrame >= 200) {
                        this.hudFrame = 200;
                        this.phase = 1;
                        this.markFlagSix();
                        this.setOptionMenu(0);
                        this.releaseIntroAssets();
                        this.bgmName = "menu";
                        if (this.isMenuMode) {
                            this.playMusic(this.bgmName, 255, -1);
                        }
                    }
                }
            }
        }

    }

    /**
     * Either key 262144 or 65536 ends the intro at once. This does the same cleanup as the natural
     * ending, and keys are cleared on every frame.
     */
    private void skipIntro() {
        if (GameCanvas.wasPressed(262144) || GameCanvas.wasPressed(65536)) {
            this.phase = 1;
            this.releaseIntroAssets();
            this.setOptionMenu(0);
            this.markFlagSix();
            this.bgmName = "menu";
            if (this.isMenuMode) {
                this.playMusic(this.bgmName, 255, -1);
            }
        }

        GameCanvas.resetKeys();
    }

    private void drawIntroScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);

        int i;
        int[][] corners;
        if (this.hudY == 0) {
            // The first stage draws the map scrolled to 40 pixels from its right edge. The screen
            // is blacked out again while hud 0 plays its mode-2 animation before the doors are
            // removed.
            this.background.drawMap(g, this.background.getMapWidth() - ScreenSize.width - 40, 40);
            if (this.hudViews != null) {
                if (this.hudViews[0].playing && this.hudViews[0].mode == 2 && this.doorViews != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                }

                for(i = 0; i < this.hudViews.length; ++i) {
                    this.hudViews[i].draw(g, 0);
                }
            }

            if (this.doorViews != null) {
                for(i = 0; i <= this.activeSpriteIndex; ++i) {
                    this.doorViews[i].draw(g, 0);
                }
            }

            // Six vertical blinds that widen with the fade counter.
            for(i = 0; i < 6; ++i) {
                // Each blind is width*hudFrame/600 pixels wide, so at 100 the six blinds cover the
                // whole width exactly.
                g.fillRect(i * ScreenSize.width / 6, 0, ScreenSize.width * this.hudFrame / 600, ScreenSize.height);
            }
        } else if (this.hudY == 1) {
            g.setColor(0);
            g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
            if (this.finalSprites != null) {
                for(i = 0; i < 4; ++i) {
                    this.finalSprites[i].draw(g, 0);
                }
            }

            if (this.centerSprite != null) {
                this.centerSprite.draw(g, 0);
            }

            // Eight triangles fan out from the screen centre. Their far edges sweep along the
            // border in proportion to hudFrame, and together they cover the screen at 100.
            if (this.hudFrame < 100) {
                corners = new int[][]{{0, 0}, {0, ScreenSize.height / 2}, {0, ScreenSize.height}, {ScreenSize.width / 2, ScreenSize.height}, {ScreenSize.width, ScreenSize.height}, {ScreenSize.width, ScreenSize.height / 2}, {ScreenSize.width, 0}, {ScreenSize.width / 2, 0}};

                for(i = 0; i < 8; ++i) {
                    if (i < 2) {
                        g.fillTriangle(ScreenSize.width / 2, ScreenSize.height / 2, corners[i][0], corners[i][1], 0, corners[i][1] + ScreenSize.height / 2 * this.hudFrame / 100);
                    } else if (i == 2 || i == 3) {
                        g.fillTriangle(ScreenSize.width / 2, ScreenSize.height / 2, corners[i][0], corners[i][1], corners[i][0] + ScreenSize.width / 2 * this.hudFrame / 100, ScreenSize.height);
                    } else if (i == 4 || i == 5) {
                        g.fillTriangle(ScreenSize.width / 2, ScreenSize.height / 2, corners[i][0], corners[i][1], ScreenSize.width, corners[i][1] - ScreenSize.height / 2 * this.hudFrame / 100);
                    } else if (i == 6 || i == 7) {
                        g.fillTriangle(ScreenSize.width / 2, ScreenSize.height / 2, corners[i][0], corners[i][1], corners[i][0] - ScreenSize.width / 2 * this.hudFrame / 100, 0);
                    }
                }
            }
        } else if (this.hudY == 2) {
            if (this.activeSpriteIndex == 0) {
                this.background.drawMap(g, 100, 40);

                for(i = 0; i < 4; ++i) {
                    this.finalSprites[i].draw(g, 0);
                    this.hudViews[i + 1].draw(g, 0);
                }

                g.setColor(0);

                // Stage 2 closes with alternating bars: even rows grow from the left and odd rows
                // from the right, each width*hudFrame/100 wide.
                for(i = 0; i < 8; ++i) {
                    if (i % 2 == 0) {
                        g.fillRect(0, ScreenSize.height * i / 8, ScreenSize.width * this.hudFrame / 100, ScreenSize.height / 8);
                    } else {
                        g.fillRect(ScreenSize.width - ScreenSize.width * this.hudFrame / 100, ScreenSize.height * i / 8, ScreenSize.width * this.hudFrame / 100, ScreenSize.height / 8);
                    }
                }
            } else {
                this.background.drawMap(g, 100, 40);

                for(i = 0; i < 4; ++i) {
                    this.finalSprites[i].draw(g, 0);
                    if (this.hudViews[i + 1] != null) {
                        this.hudViews[i + 1].draw(g, 0);
                    }
                }

                if (this.centerSprite != null) {
                    this.centerSprite.draw(g, 0);
                }

                // The overlay shows only after the level load has moved phase to 14.
                if (this.activeSpriteIndex == 2 && this.phase == 14) {
                    for(i = 0; i < 3; ++i) {
                        this.hudAltViews[i].draw(g, 0);
                    }

                    drawTransition(g);
                }
            }
        }

        Resource.drawResource(g, 3026, ScreenSize.width - Resource.getSprite(3026).getWidth(), ScreenSize.height - Resource.getSprite(3026).getHeight(), 0);
    }

    /**
     * Drops every intro object before clearing the cache. Any reference still held would keep its
     * images in memory through the reload.
     */
    private void releaseIntroAssets() {
        this.background = null;
        this.hudViews = null;
        this.doorViews = null;
        this.finalSprites = null;
        this.hudAltViews = null;
        this.centerSprite = null;
        this.currentEffect = null;
        ResourceCache.clearCache();
        ResourceCache.reloadAll();
        System.gc();
    }

    /**
     * Sets up the starfield for one slot. Stars start at x in [0, 1.5*width) so they can drift
     * left onto the screen. Their y starts between about half the height above the top and 0,
     * because the fresh array holds zeros.
     */
    private void startStarfield(int slot) {
        this.hudSlot = slot;
        this.storyScrollY = ScreenSize.height / 2;
        this.hudTarget = new AnimPlayer(Resource.getAnimation(2764), 0, 0);
        this.hudTarget.x = 40;
        this.hudTarget.y = 0;
        this.hudTarget.play(0, 0);
        this.hudGrid = new int[50][2];

        // Stars start at random columns, above the visible area.
        for(int i = 0; i < this.hudGrid.length; ++i) {
            this.hudGrid[i][0] = this.random.nextBounded(ScreenSize.width * 3 / 2);
            this.hudGrid[i][1] -= this.random.nextBounded(ScreenSize.height / 2);
        }

        this.endingTime = System.currentTimeMillis();
        // The timer starts running here. textEndY starts at full height, and only a step at or
        // below four-fifths of the height stops the countdown.
        this.endingDone = true;
        this.textEndY = ScreenSize.height;
    }

    private void updateStarfield() {
        this.hudTarget.updateAll();

        int i;
        for(i = 0; i < this.hudGrid.length; ++i) {
            // Stars drift 2 down and 1 left each frame. Past mid-height they return to row 0 at a
            // new random column.
            this.hudGrid[i][1] += 2;
            this.hudGrid[i][0]--;
            if (this.hudGrid[i][1] >= ScreenSize.height / 2) {
                this.hudGrid[i][1] = 0;
                this.hudGrid[i][0] = this.random.nextBounded(ScreenSize.width * 3 / 2);
            }
        }

        if (!this.hudTarget.playing) {
            this.hudTarget.play(1, -1);
        }

        // Two seconds after the last timer tick, this sets bit 0x40000 (262144) in pressedKeys, the
        // same bit the menus check, to press that key automatically.
        if (this.textEndY <= ScreenSize.height * 4 / 5) {
            this.endingDone = false;
            if (System.currentTimeMillis() - this.endingTime >= 2000L) {
                GameCanvas.pressedKeys |= 0x40000;
            }
        }

        // While active, storyScrollY drops by 3 at most once every 60 ms, so roughly 50 per second.
        if (System.currentTimeMillis() - this.endingTime >= 60L && this.endingDone) {
            this.endingTime = System.currentTimeMillis();
            this.storyScrollY -= 3;
        }

    }
}
