import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Central screen of the game: one integer state selects which update/paint pair runs each frame,
 * and previousState records where overlays such as the confirm dialog and sound prompt return to.
 */
public final class GameScreen extends BaseScreen {
   public int state;
   public int previousState;
   public Stage stage;
   public World world;
   public short cursorX;
   public short cursorY;
   public MainCanvas canvas;
   public Font font;
   public static short tileColumns = 10;
   public static short tileRows = 10;
   public Sprite[] soundPromptSprites;
   public static final short[] confirmImageIds = {2987, 2988, 2990};
   public static final short[] menuImageIds = {76, 77, 78, 1309, 1310, 1311, 1312, 1313, 1314, 1315};
   public static final short[] iconImageIds = {3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089};
   public static final short[] characterImageIds = {2815, 2816, 2817, 2818, 2819, 2820, 2821, 2822, 2823, 2824, 2825, 2826};
   public static final short[] frameImageIds = {1354, 1355, 1356, 1357};
   public static final short[] extraImageIds;
   public Enumeration keysEnumeration;
   public Enumeration valuesEnumeration;
   public Enumeration spriteEnumeration;
   public Enumeration effectEnumeration;
   public Hashtable allyTable;
   public int allyCount;
   public SpriteGroup allyGroup;
   public Sprite currentAlly;
   public Hashtable enemyTable;
   public Vector enemyList = new Vector<>();
   public int enemyCount;
   public SpriteGroup enemyGroup;
   public Sprite currentEnemy;
   public Hashtable effectTable;
   public int effectCount;
   public Popup popup;
   public Sprite selectedSprite;
   public Panel panel;
   public Vector bulletList = new Vector<>();
   public Hud hud;
   public Vector effectList = new Vector<>();
   public Sprite effectSprite;
   public Vector dropList = new Vector<>();
   public Sprite dropSprite;
   public Hashtable spriteCache = new Hashtable<>();
   public Sprite cursorSprite;
   public GameRandom random;
   public GameRandom secondaryRandom;
   public int pendingIndex = -1;
   public boolean restartPending = false;
   public static boolean initialized;
   public static int globalCounter;
   public byte confirmAction;
   public MusicPlayer musicPlayer;
   public boolean soundEnabled = true;
   public String musicName = "";
   public static short[] soundImageIds;
   public byte menuPage;
   public String aboutText = "\u793a\u4f8b\u5de5\u4f5c\u5ba4 \n\u5ba2\u670d\u7535\u8bdd\uff1a000-0000000 \n\u5ba2\u670d\u90ae\u7bb1\uff1aservice@studio.example \n";
   public TextBox textBox;
   public short hintImageId = 2831;
   public String[] tutorialHints = {"\u5c06\u5149\u6807\u79fb\u52a8\u5230\u95ea\u70c1\u533a\u57df",
         "\u6309\u4e0b\u786e\u8ba4\u952e\u53ef\u53ec\u5524\u91d1\u9497"};
   public int tutorialStep = -1;
   public boolean[] tutorialFlags = {true, true};
   public Image bufferImage;
   public int frameCount;
   public Payment payment;
   public int paymentIndex;
   public String paymentCode;
   public String paymentSuccessText = "\u611f\u8c22\u4f7f\u7528\u793a\u4f8b\u5de5\u4f5c\u5ba4\u670d\u52a1\u4e1a\u52a1\uff0c\u60a8\u7684\u64cd\u4f5c\u5df2\u6210\u529f\u30021\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u8baf\u8d39\uff0c\u5ba2\u670d4000000000\u3002";
   public String[] paymentItemNames = {"\u5267\u60c5\u6536\u8d39", "\u5929\u4f7f\u773c\u6cea",
         "\u53cc\u500d\u521d\u59cb\u80fd\u91cf", "\u6e1d\u706d\u4e4b\u6307", "\u79e6\u53ef\u537f",
         "\u6797\u9edb\u7389", "\u859b\u5b9d\u9497"};
   public int paymentStep;
   public int paymentResult;
   public boolean paymentPending = false;
   public static short[] shopImageIds;
   public boolean shopOpen;
   public boolean shopConfirm;
   public int shopSelection;
   public static final short[] shopFrameImageIds;
   public int shopScroll;
   public Sprite shopCursor;
   public Sprite shopItemSprite;
   public int shopItemCount;
   public int[] levelValues = {7, 51, 64, 76, 88, 95, 98, 99, 102, 112, 105, 102, 103, 145, 219, 0, 14};
   public int levelTimer;
   public int levelWave;
   public int levelEnemyCount;
   public int elapsedTicks = 0;
   public String statusText = "null";
   public int statusCounter = 0;
   public Vector pendingSprites = new Vector<>();
   public Vector removedSprites = new Vector<>();
   public Sprite bossSprite;
   public boolean firstFrame = true;
   public int comboCount = 0;
   public boolean gameOver = false;
   public long lastTickTime = 0L;
   public long pauseStartTime;
   public boolean timerRunning = false;
   public boolean[] skillFlags = {false, false};
   public byte speedLevel = 1;
   public short selectedImageId;
   public Sprite[] slotSprites;
   public boolean[] slotUsed;
   public boolean slotsLocked = false;
   public boolean slotsVisible;
   public int[][] slotPositions = {{80, 60}, {80, 120}, {80, 180}, {160, 60}, {160, 120}, {160, 180}, {240, 60}, {240, 120},
         {240, 180}};
   public int[] shakeOffsets = {2, -2, 0};
   public int shakeIndex;
   public short[] resultImageIds = {2349, 2852, 2853};
   public int[][] pathPoints;
   public int pathIndex;
   public int pathLength;
   public int pathStep;
   public int effectType;
   public String[] dialogueLines;
   public int dialogueIndex;
   public short[] dialogueImageIds;
   public short dialogueSpeakerImage;
   public static final short[] characterOrder;
   public int energyStep = 20;
   public short[] unlockedCharacters;
   public short[] characterLevels;
   public Sprite[] characterSprites;
   public int characterCount;
   public boolean charactersLoaded = false;
   public Sprite summonSprite;
   public short[] summonImageIds;
   public static final short[] specialLevels;
   public int energy;
   public byte[] characterStars;
   public short energyBarImageId = 2661;
   public int energyDisplay;
   public short[] skillImageIds;
   public static short[] energyImageIds;
   public static short[] skillOrder;
   public static short[] bossLevels;
   public int menuIndex;
   public String helpText = "1.\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e2,4,6,8 \u63a7\u5236\u5149\u6807\u79fb\u52a8\n2.\u4e2d\u5fc3\u952e\u6216\u6570\u5b57\u952e 5 \u4e3a\u786e\u8ba4\u952e\n3.\u5de6\u8f6f\u952e\u53ef\u6253\u5f00\u5546\u57ce\uff0c\u53f3\u8f6f\u952e\u83dc\u5355 / \u8fd4\u56de\n4.\u91d1\u9497\u53ec\u5524\u9700\u8981\u6d88\u8017\u80fd\u91cf\u503c\uff0c\u80fd\u91cf\u503c\u4e0d\u591f\u5c06\u65e0\u6cd5\u53ec\u5524\n5.\u5149\u6807\u53d8\u6210\u7ea2\u65f6\uff0c\u4ee3\u8868\u6b64\u5904\u4e0d\u53ef\u64cd\u4f5c\n6.\u91d1\u9497\u6280\u80fd\u4f1a\u6d88\u8017\u80fd\u91cf\n7.\u80fd\u91cf\u53ea\u53ef\u901a\u8fc7\u654c\u4eba\u6b7b\u4ea1\u83b7\u5f97\n8.'*'\u952e\u7528\u6765\u5207\u6362\u8840\u6761\u663e\u793a\n";
   public static short cursorImageId;
   public static short blockedCursorImageId;
   public String levelTitle;
   public static final short[] buttonImageIds;
   public int scrollX;
   public int scrollY;
   public short backgroundImageId;
   public Sprite backgroundSprite;
   public Sprite[] leftSprites;
   public Sprite[] rightSprites;
   public byte mode;
   public short modeImageId;
   public short[] shopItemImageIds = {488, 2634, 44, 2607, 2608, 2632, 2633, 571, 2636, 2635, 1772, 2609};
   public final String[] loadingTips = {"\u5408\u7406\u53ec\u5524\u91d1\u9497\u662f\u5236\u80dc\u7684\u5173\u952e",
         "\u591a\u4f7f\u7528\u91d1\u9497\u7684\u6280\u80fd\u53ef\u4ee5\u9006\u8f6c\u4e7e\u5764",
         "\u540e\u671f\u91d1\u9497\u5a01\u529b\u5927", "BOSS\u4e5f\u4f1a\u4f7f\u7528\u5f3a\u5927\u7684\u6280\u80fd",
         "\u5546\u5e97\u4e2d\u7684\u9053\u5177\u80fd\u591f\u8ba9\u4f60\u8f7b\u677e\u5bf9\u4ed8\u654c\u4eba",
         "\u80fd\u91cf\u7684\u5408\u7406\u4f7f\u7528\u4f1a\u8ba9\u6e38\u620f\u66f4\u52a0\u7b80\u5355",
         "\u67d0\u4e9b\u7279\u6b8a\u91d1\u9497\u7684\u666e\u901a\u653b\u51fb\u4f1a\u9644\u5e26\u7279\u6b8a\u6548\u679c",
         "\u5f88\u591a\u91d1\u9497\u90fd\u6709\u81ea\u5df1\u72ec\u7279\u7684\u661f\u5ea7\u6280\u80fd"};
   public byte tipIndex;
   public short[] loadingImageIds = {2834, 2835, 2836, 2837};
   public byte loadingStep;
   public static short[] starImageIds;
   public static short[] starShadowImageIds;
   public byte starCount;
   public byte starAnimation;
   public int menuScroll = 0;
   public byte selectedOption = -1;
   public static short[] rankImageIds;
   public static short[] rankShadowImageIds;
   public Sprite[] optionSprites;
   public int optionCount;
   public short[] menuItemImageIds = {2673, 1426, 876, 1027, 1428};
   public short[] pauseItemImageIds = {488, 2632, 2609, 1772};
   public Sprite[] menuSprites;
   public Sprite[] pauseSprites;
   public Sprite[] resultSprites;
   public Sprite titleSprite;
   public int titleX;
   public int titleY;
   public int titleTimer = 0;
   public int cartoonPage;
   public Sprite cartoonSprite;
   public int[][] cartoonFrames;
   public int[] cartoonImageIds = {2759, 2760, 2761, 2762, 2763};
   public String prologueText = "     \u5929\u5143\u7eaa32\u5e74.\u51a5\u754c\u4e4b\u4e3b\u66f9\u64cd\u4f7f\u7528\u51a5\u529b\u5c06\u5149\u660e\u754c\u4e0e\u51a5\u754c\u7684\u7ed3\u754c\u7834\u788e,\u800c\u540e\u5e26\u9886\u65e0\u6570\u51a5\u754c\u5c06\u58eb\u5bf9\u5149\u660e\u754c\u53d1\u52a8\u4e86\u6218\u4e89.\u4e00\u65f6\u95f4\u5149\u660e\u754c\u751f\u7075\u6d82\u70ad,\u6218\u706b\u7eb7\u98de\u2026\n    \u5929\u5143\u7eaa33\u5e74\uff0c\u51a5\u754c\u5927\u519b\u5c06\u5149\u660e\u4e3b\u57ce--\u7075\u5149\u57ce\u56e2\u56e2\u5305\u56f4.\u5c31\u5728\u5149\u660e\u754c\u4f17\u4eba\u7edd\u671b\u4e4b\u65f6,\u5149\u660e\u754c\u957f\u8001\u4ee5\u727a\u7272\u81ea\u5df1\u751f\u547d\u4e3a\u4ee3\u4ef7,\u6253\u5f00\u4e86\u901a\u5f80\u5f02\u754c\u7684\u96a7\u9053.\u53ec\u5524\u51fa\u5341\u4e8c\u540d\u7f8e\u82e5\u5929\u4ed9\u5973\u5b50--\u5341\u4e8c\u91d1\u9497.\u5e0c\u671b\u80fd\u591f\u501f\u52a9\u5979\u4eec\u7684\u80fd\u529b\u5c06\u51a5\u754c\u5927\u519b\u51fb\u9000\u2026\u2026\u5149\u660e\u754c\u4e0e\u51a5\u754c\u4e4b\u95f4\u7684\u6218\u6597\u518d\u6b21\u7206\u53d1\u3002\n";
   public String epilogueText = "  \u9ece\u541f\u56e0\u4e3a\u4f7f\u7528\u4e86\u65f6\u7a7a\u53ec\u5524\u7684\u80fd\u529b\uff0c\u81ea\u8eab\u7684\u7075\u9b42\u6c38\u8fdc\u7684\u7559\u5728\u4e86\u94a5\u5319\u4e4b\u4e2d\u2026\u2026\n\u6ca1\u6709\u4eba\u77e5\u9053\u8fd9\u573a\u6218\u6597\u7684\u8d77\u56e0\u662f\u4ec0\u4e48\uff0c\u4e5f\u6ca1\u6709\u4eba\u77e5\u9053\u8fd9\u573a\u6218\u6597\u4e3a\u4f55\u7a81\u7136\u7ed3\u675f\u4e86\u3002\u4e00\u5207\u5c31\u50cf\u6ca1\u6709\u53d1\u751f\u4f3c\u7684\u3002\u552f\u4e00\u80fd\u8bc1\u660e\u7684\u53ea\u6709\u90a3\u4e9b\u574d\u584c\u7684\u5efa\u7b51\u2026\u2026\n\u5929\u7eaa35\u5e74\uff0c\u5149\u660e\u754c\u4e0e\u51a5\u754c\u4e4b\u6218\u7ed3\u675f\u540e\u76842\u5e74\uff0c\u5149\u660e\u754c\u7684\u751f\u6d3b\u53c8\u5f52\u4e8e\u5e73\u9759\u3002\u53ea\u662f\u5728\u8fd9\u573a\u6218\u5f79\u4e2d\u901d\u53bb\u7684\u4eba\uff0c\u6c38\u8fdc\u90fd\u770b\u4e0d\u5230\u5982\u6b64\u5b89\u8be6\u7684\u60c5\u666f\u4e86\u3002";
   public int textScroll;
   public long textStartTime;
   public boolean textFinished;
   public int textLineCount;
   public Sprite[] endingSprites;
   public Sprite endingSprite;
   public String[] textLines;
   public int textLineIndex;
   public int highScoreIndex;
   public short[] endingImageIds;
   public long gameStartTime;
   public int score;
   public int bestScore;
   public static byte chargeState;
   public static long chargeTime;
   public static long chargeInterval;
   public static short[] chargeImageIds;
   public static boolean charged;
   public static int chargeCount;
   public String[] rankNames;
   public int[] rankScores;
   public byte[] rankLevels;
   private RecordStore recordStore;
   public RecordData records;
   public String chargeStoreName;
   public static boolean smsEnabled;
   public static byte smsType;
   public static byte smsStatus;
   public static byte smsRetry;
   public static int smsCount;
   public static String smsNumber;
   public static String smsContent;
   public static String smsPort;
   public static String smsChannel;
   public static String smsResult;

   static {
      short[] unusedFrameIds = {66, 67, 1356};
      extraImageIds = new short[]{10, 11, 6, 1859, 3049};
      initialized = false;
      globalCounter = 0;
      soundImageIds = new short[]{3092, 3093};
      shopImageIds = new short[]{3050, 3051, 3052, 3053};
      shopFrameImageIds = new short[]{72, 2838};
      characterOrder = new short[]{1, 2, 0, 9, 4, 5, 3, 10, 7, 8, 6, 11};
      specialLevels = new short[]{2, 7, 8};
      short[] unusedPairIds = {3077, 3076};
      energyImageIds = new short[]{2662, 2047};
      skillOrder = new short[]{10, 1, 2, 8, 4, 3, 6, 7};
      bossLevels = new short[]{1, 3, 4, 8, 9};
      cursorImageId = 1318;
      blockedCursorImageId = 2906;
      buttonImageIds = new short[]{68, 70, 71};
      starImageIds = new short[]{3107, 3107, 3108};
      starShadowImageIds = new short[]{3114, 3114, 3116};
      rankImageIds = new short[]{3104, 3104, 3108};
      rankShadowImageIds = new short[]{3112, 3112, 3116};
      chargeState = 0;
      chargeTime = 0L;
      chargeInterval = 5L;
      charged = false;
      chargeCount = 0;
      smsEnabled = false;
      smsType = 0;
      smsStatus = 0;
      smsRetry = 0;
      smsCount = 0;
      smsNumber = null;
      smsContent = null;
      smsPort = null;
      smsChannel = null;
      smsResult = null;
   }

   public GameScreen() {
      new Vector<>();
      new Vector<>();
      this.highScoreIndex = 0;
      this.rankNames = new String[]{"player", "player", "player", "player", "player", "player", "player", "player", "player",
            "player"};
      this.rankScores = new int[]{90000, 80000, 70000, 60000, 50000, 40000, 30000, 20000, 15000, 10000};
      this.rankLevels = new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
      this.records = new RecordData();
      this.chargeStoreName = "goldCharge";
      this.init();
   }

   public final void init() {
      // Must run before any image is loaded, since loadCommonImages and every later ImageStore
      // call go through this cache.
      ResourceCache.init(null, 10, 1000000);
      this.canvas = MainCanvas.getInstance();
      // Font.getFont(64, 0, 8) is FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL in MIDP constants;
      // paint applies it to every state.
      this.font = Font.getFont(64, 0, 8);
      this.random = new GameRandom();
      this.secondaryRandom = new GameRandom();
      // Both generators are seeded from the same clock reading only when the two calls fall in the
      // same millisecond; otherwise their sequences differ.
      this.secondaryRandom.setSeed(System.currentTimeMillis());
      this.random.setSeed(System.currentTimeMillis());
      // Records are loaded before initProgress and showSoundPrompt, because isFirstRun, called
      // later from the sound prompt, may depend on saved data.
      this.loadRecords();
      this.loadCommonImages();
      this.initProgress();
      // Set to the splash state only briefly: showSoundPrompt immediately moves to state 2 with
      // previousState 0, which the sound prompt treats as "coming from startup".
      this.state = 0;
      this.showSoundPrompt();
   }

   // Runs the per-frame logic of the current state.
   public final void update() {
      switch (this.state) {
      case -1:
         this.updateConfirmDialog();
         break;
      case 0:
         this.updateSplash();
         return;
      case 1:
         this.updateMainMenu();
         return;
      case 2:
         this.handleSoundPromptInput();
         this.updateSoundPrompt();
         return;
      case 3:
      case 18:
         this.updateState3();
         return;
      case 4:
         this.updateState4();
         return;
      case 5:
         this.handleState5Input();
         this.updateState5();
         return;
      case 6:
         this.updateState6();
         return;
      case 7:
         this.handleState7Input();
         this.updateState7();
         return;
      case 8:
         this.handleState8Input();
         this.updateState8();
         return;
      case 9:
         this.updateState9();
         return;
      case 10:
         this.handleGameInput();
         this.updateGame();
         return;
      case 11:
         this.handleState11Input();
         this.updateState11();
         return;
      case 12:
         this.handleState12Input();
         this.updateState12();
         return;
      case 13:
         this.handleState13Input();
         this.updateState13();
         return;
      case 14:
         this.handleCartoonInput();
         this.updateCartoon();
         return;
      case 15:
         this.updateState15();
         return;
      case 16:
         this.updateState16();
         return;
      case 17:
         this.handleState17Input();
         this.updateState17();
         return;
      case 19:
         this.handleState19Input();
         this.updateState19();
         return;
      case 20:
         this.updateState20();
         return;
      case 21:
         this.updateState21();
         return;
      case 22:
         this.handleState22Input();
         this.updateState22();
         return;
      case 23:
         this.handleState23Input();
         this.updateState23();
         return;
      case 24:
         this.updateState24();
         return;
      default:
         break;
      }
   }

   // Draws the current state.
   public final void paint(Graphics graphics) {
      // Each frame starts drawing in black with the screen font, so a state's paint method
      // inherits these unless it sets its own.
      graphics.setColor(0);
      graphics.setFont(this.font);
      switch (this.state) {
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
         this.paintSoundPrompt(graphics);
         return;
      // States 3 and 18 share one painter, matching update, so any split between them must change
      // both switches together.
      case 3:
      case 18:
         this.paintState3(graphics);
         return;
      case 4:
         this.paintState4(graphics);
         return;
      case 5:
         this.paintState5(graphics);
         return;
      case 6:
         this.paintState6(graphics);
         return;
      case 7:
         this.paintState7(graphics);
         return;
      case 8:
         this.paintState8(graphics);
         return;
      case 9:
         this.paintState9(graphics);
         return;
      case 10:
         this.paintGame(graphics);
         return;
      case 11:
         this.paintState11(graphics);
         return;
      case 12:
         this.paintState12(graphics);
         return;
      case 13:
         this.paintState13(graphics);
         return;
      case 14:
         this.paintCartoon(graphics);
         return;
      case 15:
         this.paintState15(graphics);
         return;
      case 16:
         this.paintState16(graphics);
         return;
      case 17:
         this.paintState17(graphics);
         return;
      case 19:
         this.paintState19(graphics);
         return;
      case 20:
         this.paintState20(graphics);
         return;
      case 21:
         this.paintState21(graphics);
         return;
      case 22:
         this.paintState22(graphics);
         return;
      case 23:
         this.paintState23(graphics);
         return;
      case 24:
         this.paintState24(graphics);
         return;
      default:
         break;
      }
   }

   private void showSoundPrompt() {
      // Marks the prompt as reached from startup; handleSoundPromptInput then chooses cartoon or
      // main menu instead of returning to a game.
      this.previousState = 0;
      this.state = 2;
      this.enterSoundPrompt();
      if (this.soundEnabled) {
         // Volume 255 and loop count -1 are passed on every call in this class; keep them
         // consistent when adding new music calls.
         this.playMusic("menu", 255, -1);
      }
   }

   private void updateSplash() {
      // 131072 and 65536 are the key masks tested here; 131072 is also the left soft key in the
      // confirm and sound dialogs.
      if (MainCanvas.isKeyPressed(131072) || MainCanvas.isKeyPressed(65536)) {
         this.previousState = 0;
         this.state = 2;
         this.enterSoundPrompt();
         if (this.soundEnabled) {
            this.playMusic("menu", 255, -1);
         }
      }
      // Keys are cleared every frame whether or not one matched, so a press cannot carry over into
      // the sound prompt.
      MainCanvas.clearKeys();
   }

   /**
    * Painting the splash already performs the same transition as updateSplash, so the splash
    * advances to the sound prompt on its first paint without waiting for a key.
    */
   private void paintSplash(Graphics graphics) {
      int index = 0;
      this.previousState = 0;
      this.state = 2;
      this.enterSoundPrompt();
      if (this.soundEnabled) {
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
      if (MainCanvas.isKeyPressed(131072)) {
         if (this.confirmAction == 1) {
            this.state = 1;
            // prepareMenuReturn runs before resetGameState, and the menu index and scroll are
            // reset afterwards so the menu opens at its first entry.
            this.prepareMenuReturn();
            this.resetGameState();
            this.setMenuIndex(0);
            this.menuScroll = 0;
            this.musicName = "menu";
            if (this.soundEnabled) {
               this.playMusic(this.musicName, 255, -1);
            }
            // Cleared here before the worker resumes, so the accepting key press is not seen by
            // the menu once the game loop restarts.
            MainCanvas.clearKeys();
            // When a restart was pending, the canvas loop is reactivated and its worker resumed.
            // Only in the other case is elapsedTicks zeroed.
            if (this.restartPending) {
               this.restartPending = false;
               this.canvas.active = true;
               this.canvas.worker.resume();
            } else {
               this.elapsedTicks = 0;
            }
         } else {
            this.exitGame();
         }
         // The dialog image 2989 is released on both paths, including just before exitGame's quit.
         this.releaseConfirmDialog();
      } else if (MainCanvas.isKeyPressed(262144)) {
         // Cancel path. Game music restarts only when returning to state 10; other previous states
         // keep whatever is playing.
         this.state = this.previousState;
         if (this.state == 10) {
            this.musicName = "game";
            if (this.soundEnabled) {
               this.playMusic(this.musicName, 255, -1);
            }
         }
         this.releaseConfirmDialog();
      }
      MainCanvas.clearKeys();
   }

   private void paintConfirmDialog(Graphics graphics) {
      // Clears the screen with the current colour, black as set by paint, before tiling image 1322
      // at a 32-pixel step over tileColumns × tileRows. With 10 × 10 this covers 320 × 320 pixels.
      graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
      for (int row = 0; row < tileRows; row++) {
         for (int column = 0; column < tileColumns; column++) {
            ImageStore.draw(graphics, 1322, column * 32, row * 32, 0);
         }
      }
      graphics.setColor(255, 255, 255);
      // Centres the dialog image. For a 240 × 320 screen and a 200 × 100 image it is drawn at (20,
      // 110).
      ImageStore.draw(graphics, 2989, (ScreenSize.width - ImageStore.get(2989).getWidth()) / 2, (ScreenSize.height - ImageStore.get(2989).getHeight()) / 2, 0);
      // Soft-key labels sit in the bottom corners: image 54 at the left, image 51 at the right,
      // each aligned to its own width and height.
      ImageStore.draw(graphics, 54, 0, ScreenSize.height - ImageStore.get(54).getHeight(), 0);
      ImageStore.draw(graphics, 51, ScreenSize.width - ImageStore.get(51).getWidth(), ScreenSize.height - ImageStore.get(51).getHeight(), 0);
   }

   private void releaseConfirmDialog() {
      ResourceCache.release(2989);
   }

   public final void exitGame() {
      // Progress is saved before quit, since nothing in this class runs after canvas.quit.
      this.saveBeforeExit();
      this.canvas.quit();
   }

   public final void loadCommonImages() {
      ImageStore.load(2827);
      ImageStore.load(37);
   }

   private void updateSoundPrompt() {
      // Null before enterSoundPrompt creates the sprites; when present, both indices 0 and 1 are
      // animated, so the array needs at least two entries.
      if (this.soundPromptSprites != null) {
         this.soundPromptSprites[0].animate();
         this.soundPromptSprites[1].animate();
      }
      // Restarts the current track whenever it has stopped while sound is on, which makes
      // musicName loop even for tracks not started with looping. This assumes musicPlayer is
      // non-null once the prompt is shown.
      if (this.soundEnabled && !this.musicPlayer.isPlaying()) {
         this.playMusic(this.musicName, 255, -1);
      }
      // Stops playback every frame while sound is off, covering music started before the choice
      // was made.
      if (!this.soundEnabled) {
         this.musicPlayer.stop();
      }
   }

   // Left soft key turns sound on, right soft key turns it off.
   private void handleSoundPromptInput() {
      // Three origins are handled: 0 is startup, 10 is an in-game pause, and anything else returns
      // to the main menu. Both keys follow the same routing, except that the off key plays nothing
      // and resumes the game directly.
      if (MainCanvas.isKeyPressed(131072)) {
         this.soundEnabled = true;
         if (this.previousState == 0) {
            // On the first run, the intro cartoon (state 14) is shown instead of the menu, and
            // previousState is set to 14 so that later checks no longer see the startup origin.
            if (this.isFirstRun()) {
               this.state = 14;
               this.previousState = this.state;
               this.startCartoon();
               // "carton" is the track name used for the cartoon and must match the music resource
               // as spelled.
               this.musicName = "carton";
            } else {
               this.state = 1;
               this.setMenuIndex(0);
               this.musicName = "menu";
            }
            if (this.soundEnabled) {
               this.playMusic(this.musicName, 255, -1);
            }
         } else if (this.previousState != 10) {
            this.state = 1;
            this.musicName = "menu";
            if (this.soundEnabled) {
               this.playMusic(this.musicName, 255, -1);
            }
         } else if (this.previousState == 10) {
            this.state = this.previousState;
            this.musicName = "game";
            if (this.soundEnabled) {
               this.playMusic(this.musicName, 255, -1);
            }
         }
         // Called on both keys after the state has changed, so teardown of the prompt sees the new
         // state.
         this.leaveSoundPrompt();
      } else if (MainCanvas.isKeyPressed(262144)) {
         this.soundEnabled = false;
         if (this.previousState == 0) {
            if (this.isFirstRun()) {
               this.state = 14;
               this.previousState = this.state;
               this.startCartoon();
               this.musicName = "carton";
            } else {
               this.state = 1;
               this.setMenuIndex(0);
            }
         } else if (this.previousState != 10) {
            this.state = 1;
            this.musicName = "menu";
         } else {
            this.state = this.previousState;
            this.musicName = "game";
            // Only the off-key return to a game calls resumeGame; the on-key path at state 10 only
            // restarts the music.
            this.resumeGame();
         }
         this.leaveSoundPrompt();
      }
      // Cleared unconditionally so a soft-key press is consumed by the prompt and is not seen by
      // the next state.
      MainCanvas.clearKeys();
   }
}
