/*
 * Runs a 240x320 MIDP platform game: one game thread started by startGameThread loops through
 * updateState, a blocking repaint, then the one queued key press and key release, and sleeps to
 * pace the frame. Everything hangs on a byte state code. Other code writes requestedState,
 * updateState applies it and may hand loading to a helper thread through enterLevelScene, paint
 * draws by currentState, and dispatchKeyAction routes keys by it. In play, paintGame first
 * advances the static SpriteLogic layers and the Hero, then draws background, sprites, HUD and
 * overlays. Per-level best scores and a respawn point are kept in RecordStore as 4-byte
 * little-endian ints.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import midp20.MapLoader;
import midp20.SpriteTypeList;
import midp20.TileMap;

public class GameCanvas extends Canvas implements Runnable {
  // 当前显示的随机提示索引
  private byte randomHintIndex = 0;
  // 提示气泡计时器（帧）
  private short hintTimer = 0;

  // 记录游戏循环的起始时间（毫秒），用来控制节奏
  private long frameStartMillis;
  // 记录一帧处理花费的毫秒数，用来决定是否需要休眠
  private long frameElapsedMillis;
  // 目标每帧时长（约 55ms，对应 18 FPS）
  private long frameBudgetMillis = 55L;
  /**
   * Set once by startGameThread and never cleared, so the null check there keeps the canvas to a
   * single loop thread.
   */
  private Thread gameThread;

  /**
   * Written by hideNotify, showNotify and startGameThread and polled by the game loop and the
   * loader thread, hence volatile. While false the loop skips all work, and startLevel waits
   * before requesting its state.
   */
  public static volatile boolean isVisible;

  public static boolean inGame = false; // true: 游戏模式, false: 主菜单模式

  /**
   * True from enterLevelScene until its loader thread finishes. While set, hideNotify and
   * showNotify leave state and sound alone, and the loader calls startLevel only if it is still
   * set.
   */
  private boolean isTransitioning = false; // 是否正在进行画面转换

  /**
   * Width of one wide glyph in the small font; drawHint makes the hint box eight of these wide.
   */
  public static int charWidth;
  /**
   * Line height of the small font; drawHint multiplies it by the wrapped line count.
   */
  public static int lineHeight;
  // 加载画面是否已清屏
  public static int loadingScreenCleared;
  // 待处理的按下键值
  public static int pendingKeyPressCode;
  /**
   * Released key waiting for the game loop, stored as an absolute value. Like the press slot above
   * it, it holds one key, so a later event overwrites one that was not read yet.
   */
  public static int pendingKeyReleaseCode;
  // 记录最近一次按下的键值
  public static int lastKeyCode;
  // 当前仍然按住的键值，用于连续移动等持续行为
  public static int heldKeyCode;

  private Image digitImage;// 数字图片
  /**
   * Four pause images: index 0 is the panel and also the in-game help background, 1 is drawn
   * behind every row, 2 at the selected row, and 3 is the glyph sheet of pauseMenuButton.
   */
  private Image[] pauseImages;
  private BitmapFont pauseMenuButton; // 游戏暂停菜单字体
  /**
   * Strip of three equal frames side by side; drawCursorPulse clips to one third of its width.
   */
  private Image cursorImage;
  private Image heroHeadImage; // 游戏界面中显示英雄头部的 Image
  /**
   * Also a three-frame strip; drawHud picks one frame per heart from the hero's health.
   */
  private Image heartImage; // 渲染生命值图片

  /**
   * Drawn over the hero's head while Hero.curseIndex >= 0, alternating between two offsets so it
   * blinks.
   */
  private Image heroMarkerImage; // 骷髅图片

  /**
   * Used only in drawHint, to pick which hint message to show.
   */
  private Random random = new Random();
  /**
   * Incremented on each drawn frame while cursed and reset to 0 when the byte wraps negative; its
   * parity picks the marker frame.
   */
  private byte markerBlinkTimer = 0;
  // 精灵层管理
  public static SpriteLogic mapLayerA;
  /**
   * Object list of the level as read by TileMap.loadSprites. initLevelLayers counts and spawns
   * every other layer from it, so it must be filled first; slot 0 of mapLayerA gives the hero's
   * spawn point.
   */
  public static SpriteLogic mapLayerB;
  /**
   * Filled together with mapLayerB and mapLayerA; updateGame animates it each frame and
   * drawSprites draws it first.
   */
  public static SpriteLogic mapLayerC;
  /**
   * Holds every map object not routed to another layer, including all objects whose type id is not
   * 1; initLevelLayers allocates it to the exact count.
   */
  public static SpriteLogic enemyLayer;
  /**
   * Objects of type 1 with keys 1 to 6, spawned snapped to the 16-pixel tile grid.
   */
  public static SpriteLogic effectLayer;
  /**
   * Objects with key 21; every slot is forced to sequence 35 after spawning.
   */
  public static SpriteLogic itemLayer;
  /**
   * Objects with key 52 or 53; drawSprites adds range rings around them in certain actions.
   */
  public static SpriteLogic coinLayer;
  /**
   * Objects with key 34; selectedTargetIndex indexes this layer when it is non-negative.
   */
  public static SpriteLogic trapLayer; // 陷阱
  /**
   * Fixed pool of ten slots rebuilt each level; empty slots are skipped through isFree.
   */
  public static SpriteLogic projectileLayer;
  /**
   * Also ten slots, but unlike the other layers it is animated and updated inside drawSprites, not
   * in updateGame.
   */
  public static SpriteLogic overlayLayer; // 上层层
  /**
   * Slot 0 is the player character; slots 3 to 9 are reset to sequence 42 each level and 3 to 7
   * are copied into Hero.slotPositions each frame. Created on entry into play and kept across
   * levels until the menu is loaded.
   */
  public static Hero player;
  /**
   * Recreated each level as a 240x320 view with 16-pixel tiles; the rest of this class talks to
   * TileMap through static calls.
   */
  public static TileMap levelCanvasMap; // 当前地图实例
  public static int scoreAccumulator;
  /**
   * Cleared each level; drawCoinBonus adds 100 or 500 per enemy bubble, and the clear screen adds
   * it to the time score.
   */
  public static int bonusScore; // 加成分数
  /**
   * enemyLayer slot whose score bubble is rising; -1 means none. Set elsewhere and cleared by
   * drawCoinBonus once credited.
   */
  public static int selectedEnemyIndex = -1;
  /**
   * While true, paint and both key handlers bypass the state machine and drive TutorialScreen;
   * quitPage picks which of its two pages is shown.
   */
  public static boolean quitPagesOpen = false;
  public static int quitPage = 0;
  /**
   * Created by startLevel when entering the menu and released by releaseLevelObjects on the next
   * load, so it is null during play.
   */
  MenuScreen currentMenu; // 主菜单界面
  /**
   * Decides in hideNotify and showNotify whether menu audio is stopped or resumed; while true,
   * audio is disabled on both hide and show.
   */
  public static boolean onTitleScreen = true;
  // 物品数量
  private int itemCountEnemy, itemCountTrap, itemCountMap, itemCountSpecial, itemCountCoin;
  /**
   * Reused by packName, which clears it before each use.
   */
  private static StringBuffer sharedBuffer = new StringBuffer(); // 公共缓冲区
  private byte bubbleFrame = 0; // 泡泡动画帧
  private Image bubbleSmallImage; // 100分图片
  private Image bubbleLargeImage; // 500分图片
  /**
   * Holds the text of the last caught sleep interruption or star image load failure.
   */
  public static String lastErrorText = "null";
  /**
   * 0 when idle. A key on the finished clear screen sets it to 10, then drawLevelClear adds 10 per
   * frame and uses it as the sweep angle until it reaches 360.
   */
  private int clearAnimTimer = 0; // 过关动画计时器
  /**
   * Value shown by the rolling counter; stepped by 500 per frame and reset to 0 whenever a stage
   * ends.
   */
  private int clearAnimOffset = 0; // 分数滚动值
  /**
   * Best score per level at index level - 1 for levels 1 to 23, mirrored in the mySaveFen store
   * where record n holds level n.
   */
  private static int[] levelBestScores = new int[23];
  private Image levelBackgroundImage; // 过关界面背景
  /**
   * Clear screen stage: 0 rolls the time score, 1 the bonus, 2 the total, and 3 shows all values
   * and waits for a key.
   */
  private byte clearAnimState;
  private Image levelMarker; // 关卡分数数字图
  private Image dialogBoxImage; // 提示对话框图片
  /**
   * Grows from 0 to 20, one step per frame, while the help picture zooms open.
   */
  private int helpZoomStep = 0; // 关卡帮助放大步数
  private boolean helpOverlayOpen = false; // 关卡帮助是否打开
  private Image helpImage; // 关卡帮助图片
  /**
   * previousState keeps the state from before the last applied change; startLevel checks it to
   * pick its short path.
   */
  private byte currentState, previousState;
  /**
   * Any thread may write this; the game loop applies it at the start of its next frame.
   */
  public static byte requestedState;

  /**
   * While true, play keys are dropped by isInputAllowed; initLevelLayers clears it.
   */
  public static boolean isCutscene = false;
  /**
   * While open, the pause menu draws only the prompt and handleMenuKey reacts only to 6 and 7.
   */
  private boolean exitConfirmOpen = false; // 是否显示返回主菜单确认
  /**
   * Cycles 0 to 4; drawCursorPulse maps it to cursor frames 0, 0, 1, 1, 2.
   */
  private byte cursorFrame = 0;

  // 关卡计时器（帧）
  private int levelTimer = 0;

  private Image coinImage, labelImage;
  /**
   * One entry per effectLayer object, each set to 150 by initLevelLayers.
   */
  public static short[] pathPointsX;
  // 地图背景图片
  private Image backgroundImage;
  // 背景滚动偏移
  private int backgroundOffset = 0;
  /**
   * Radius of the expanding ring in drawSprites: grows by 3 per frame and wraps to 0 at 150, so
   * each ring lasts 50 frames.
   */
  private int starTimer;
  /**
   * trapLayer index whose help picture is offered; -1 means none. Closing stores a value of the
   * form -x - 10, which stays negative so drawHelpOverlay resets.
   */
  public static int selectedTargetIndex = -1;
  /**
   * Pause menu row 0 to 4, clamped by handleMenuKey and kept between pauses.
   */
  private byte menuSelection = 0;
  /**
   * Set by the respawn key; updateGame moves the hero to the saved point once the hero's frame
   * reaches 36, then clears it.
   */
  public static boolean pendingMoveFlag;
  /**
   * True only while startLevel loads the hero and shared assets; drawLoading shows the wait
   * message only then.
   */
  boolean loadingScreenVisible = false;
  // 显示星空动画时的计数器
  public static int frameCounter;
  /**
   * Loaded on first use by drawStarfield; holds two 21-pixel frames side by side.
   */
  public Image starfieldImage;

  /**
   * 32x32 translucent tile built from one repeated pixel value; painting it over the screen dims
   * the stars drawn earlier.
   */
  public Image starfieldTile;
  /**
   * Shared handle: each record method opens its own store into it and closes it before returning.
   */
  private static RecordStore recordStore;

  public GameCanvas() {
    setFullScreenMode(true);
    // 计算默认字体宽度和高度
    charWidth = GameConfig.smallFont.charWidth('字');
    lineHeight = GameConfig.smallFont.getHeight();
    // currentState -1 with requestedState 0 makes the first updateState tick take no transition
    // branch and just enter state 0. paint in state 0 then requests 1, and the next tick from 0 to
    // 1 starts loading the main menu.
    currentState = -1;
    previousState = currentState;
    requestedState = 0;
  }

  // 当画布离开前台时调用
  protected void hideNotify() {
    super.hideNotify();

    // The isVisible check makes repeated notifications harmless; clearing it idles the game loop
    // until showNotify.
    if (isVisible) {
      isVisible = false;

      if (!isTransitioning) {
        if (inGame) {
          // 游戏中离屏时停止声音并切到暂停菜单
          SoundManager.stopMidi();
          SoundManager.stopSfx();
          // Writing both fields enters the pause menu without going through updateState, so no
          // transition code runs and music stays stopped until resuming from the pause menu starts
          // it again.
          currentState = 2; // 暂停菜单状态
          requestedState = 2;

        } else {
          if (currentState == 1) { // 主菜单状态
            // On the title screen audio is only disabled; elsewhere in the menu playback is
            // stopped first.
            if (onTitleScreen) {
              SoundManager.audioEnabled = false;
            } else {
              // 停止播放并关闭声音
              SoundManager.stopMidi();
              SoundManager.stopSfx();
              SoundManager.audioEnabled = false;
            }
          } else {
            SoundManager.audioEnabled = false;
          }
        }
      }
    }
  }

  // 当画布返回前台时调用
  protected void showNotify() {
    super.showNotify();
    if (!isVisible) {

      // 恢复可见状态
      isVisible = true;
      // During play nothing is resumed here; the canvas stays in the pause state that hideNotify
      // set.
      if (!isTransitioning && !inGame) {
        if (currentState == 1) { // 主菜单状态
          if (onTitleScreen) {
            SoundManager.audioEnabled = false;
          } else {
            // 恢复声音并重新播放菜单音乐
            SoundManager.audioEnabled = true;
            // Track 0 is the one startLevel plays for the main menu.
            SoundManager.playMidi(0, -1);
          }
        } else {
          SoundManager.audioEnabled = true;
        }
      }
    }
  }

  // 渲染帧回调
  private void requestMainMenu(Graphics g) {
    // Only requests state 1; on the next tick updateState turns the change from 0 to 1 into the
    // menu load.
    requestedState = 1;
  }

  synchronized void startGameThread() {
    // Synchronized together with the null check, so two calls cannot start two loops.
    if (gameThread == null) {
      // 标记游戏可见
      isVisible = true;
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  // 游戏主循环线程
  public void run() {
    // Never returns; while the canvas is hidden each pass does nothing.
    while (true) {
      if (isVisible) {
        try {
          // 记录循环开始时间
          frameStartMillis = System.currentTimeMillis();
          // The state change is applied before drawing so paint sees the new state.
          // serviceRepaints blocks until paint has run, so the game update inside paint is done
          // before queued keys are handled.
          updateState();
          repaint();
          serviceRepaints();
          // At most one press and one release are handled per frame, after the frame is drawn.
          if (pendingKeyPressCode != 0) {
            dispatchKeyAction(pendingKeyPressCode);
            pendingKeyPressCode = 0;
          }
          if (pendingKeyReleaseCode != 0) {
            handleKeyRelease(pendingKeyReleaseCode);
            pendingKeyReleaseCode = 0;
          }
          // 记录循环结束时间
          frameElapsedMillis = System.currentTimeMillis() - frameStartMillis;
          // Only play is paced to the budget: a frame that took 20 ms sleeps 35 ms, and one over
          // 55 ms does not sleep. Every other state sleeps a flat 20 ms.
          if (currentState == 9) { // 在游戏状态下才进行帧率控制
            if (frameElapsedMillis < frameBudgetMillis) {
              // 帧率控制，确保每帧不超过目标时间
              sleepMillis((int) (frameBudgetMillis - frameElapsedMillis));
            }
          } else {
            sleepMillis(20);
          }
        } catch (Exception e) {
          // A failing frame is printed and the loop goes on with the next one.
          e.printStackTrace();
        }
      }
    }
  }

  public void enterLevelScene() {
    // Resetting to 0 makes drawLoading black out the screen on its first frame.
    if (loadingScreenCleared != 0) {
      loadingScreenCleared = 0;
    }
    isTransitioning = true;
    // updateState copies requestedState into currentState right after this returns, so the canvas
    // shows loading state 11 instead of the state asked for. startLevel later requests the real
    // target, and since state 11 has no branch in updateState, that request is applied as it is.
    requestedState = 11;

    // 在后台线程中加载场景，期间显示加载画面
    new Thread() {
      // Waits 300 ms so loading frames get drawn, and loads only while isTransitioning is still
      // set.
      public void run() {
        sleepMillis(300);
        if (isTransitioning) {
          startLevel();
        }
        // 延迟确保状态转换
        sleepMillis(300);
        // isTransitioning stays set 300 ms past the load, keeping hide and show notifications away
        // from sound while the new state begins.
        isTransitioning = false;
      }
    }.start();
  }

  /**
   * Shared pause helper; an interruption ends the sleep early and is recorded in lastErrorText.
   */
  public static void sleepMillis(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException ex) {
      lastErrorText = ex.toString();
    }
  }

  /**
   * Menu images are freed on every load, but the hero and its character data only when heading to
   * the menu, so moving between levels keeps the hero and the UI images startLevel loaded.
   */
  private void releaseLevelObjects() {
    if (currentMenu != null) {
      currentMenu.releaseImages();
      currentMenu = null;
    }
    if (!inGame && player != null) {
      SpriteTypeList.destroyCharacterData(false); // 释放故事动画资源
      player.dispose();
      player = null;
    }
  }

  // 开始关卡

  private void startLevel() {

    // Taken only when previousState is 2 and currentState is 13: the map and assets are reused,
    // just the layers are rebuilt from mapLayerB, and play resumes.
    if (previousState == 2 && currentState == 13) { // 从暂停菜单重置关卡
      // 初始化关卡
      initLevelLayers();
      int t = 0; // 开始音乐
      // Music by level: 1 to 8 play track 1, 9 to 14 track 2, 15 to 19 track 3, 20 to 22 track 4,
      // and any other level track 0; level 15 thus gets 3. The same mapping recurs below and twice
      // in handleMenuKey.
      if (GameConfig.selectedLevel < 9) {
        t = 1;
      } else if (GameConfig.selectedLevel < 15) {
        t = 2;
      } else if (GameConfig.selectedLevel < 20) {
        t = 3;
      } else if (GameConfig.selectedLevel < 23) {
        t = 4;
      }
      SoundManager.playMidi(t, -1);
      requestedState = 9; // 进入游戏状态
      return;
    }
    // 清理旧实例
    releaseLevelObjects();

    // Menu path: the menu screen is built, then the thread waits until the canvas is visible
    // before requesting state 1 and starting track 0.
    if (!inGame) {
      // 新建主菜单
      currentMenu = new MenuScreen(this);
      while (!isVisible) {
        sleepMillis(100);
      }
      // 进入主菜单状态
      requestedState = 1;
      SoundManager.playMidi(0, -1);
      System.out.println("MAINMENU");
    } else {
      // The hero is null on the first entry into play since the menu, so the one-time assets load
      // here while loadingScreenVisible shows the wait message.
      if (player == null) {
        loadingScreenVisible = true;

        // Type list 1 is set up and the hero sheet loaded into slot 0 before Hero is constructed;
        // destroyCharacterData(true) follows once the hero exists and is reset.
        SpriteTypeList.initTypeList(1); // 初始化故事动画
        // 加载主角故事动画资源
        loadSpriteSheet("zhujiao", 0);
        // 分配英雄实例
        player = new Hero(true);
        player.reset();
        SpriteTypeList.destroyCharacterData(true);
        // 加载游戏界面图片
        try {
          // All these images share one try block, so a failure stops the list at that point and
          // the later images stay null.
          cursorImage = Image.createImage("/ui/dian1.png");
          heartImage = Image.createImage("/ui/xin.png");
          heroHeadImage = Image.createImage("/ui/tou.png");
          heroMarkerImage = Image.createImage("/ui/kulou.png");

          // 加载暂停菜单图片
          pauseImages = new Image[4];
          // Loads puase01.png to puase04.png into slots 0 to 3.
          for (int i = 0; i < pauseImages.length; i++) {
            pauseImages[i] = Image.createImage("/pause/puase0" + (i + 1) + ".png");
          }
          pauseMenuButton = new BitmapFont(pauseImages[3],
              "返回游戏重置关卡声音开关帮助菜单",
              18, 18);

          levelMarker = Image.createImage("/tongGuan/06.png");
          levelBackgroundImage = Image.createImage("/tongGuan/00.png");
          digitImage = Image.createImage("/ui/n1.png");
          labelImage = Image.createImage("/ui/biao.png");
          coinImage = Image.createImage("/ui/maohao.png");
        } catch (Exception ex) {
          // 打印异常信息，便于开发阶段调试
          System.out.println(ex);
        }
        // Sound effects and the item and effect sheets load after the UI images, still behind the
        // loading message.
        loadSoundEffects();
        loadingScreenVisible = false;
      }
      try {
        // A runtime failure while loading is printed and play is still requested below.
        loadLevelData();
      } catch (RuntimeException ex) {
        ex.printStackTrace();
      }
      // Waits for visibility so state 9 and its music begin only on a shown canvas.
      while (!isVisible) {
        sleepMillis(100);
      }
      // 进入游戏状态
      requestedState = 9;
      int t = 0;
      if (GameConfig.selectedLevel < 9) {
        t = 1;
      } else if (GameConfig.selectedLevel < 15) {
        t = 2;
      } else if (GameConfig.selectedLevel < 20) {
        t = 3;
      } else if (GameConfig.selectedLevel < 23) {
        t = 4;
      }
      SoundManager.playMidi(t, -1);
    }
  }

  private void loadSoundEffects() {
    // 加载效果音
    int i;
    // Effect ids 0 to 6 are loaded; then type list 3 is set up and sheets daoju and texiao fill
    // character slots 1 and 2.
    for (i = 0; i < 7; i++) {
      SoundManager.loadWav(i);
    }
    SpriteTypeList.initTypeList(3);
    loadSpriteSheet("daoju", 1);
    loadSpriteSheet("texiao", 2);
  }

  // 加载关卡
  private void loadLevelData() {
    // Each map layer is disposed before it is replaced, so the objects of only one level are held
    // at a time.
    try {
      if (mapLayerC != null) {
        mapLayerC.dispose();
        mapLayerC = null;
      }
      mapLayerC = new SpriteLogic(true);
      if (mapLayerA != null) {
        mapLayerA.dispose();
        mapLayerA = null;
      }
      mapLayerA = new SpriteLogic(true);
      if (mapLayerB != null) {
        mapLayerB.dispose();
        mapLayerB = null;
      }
      mapLayerB = new SpriteLogic(true);
      // A fresh 240x320 map view with 16-pixel tiles for each level.
      levelCanvasMap = new TileMap(240, 320, 16); // 地图块大小16
      // 载入关卡资源包
      MapLoader.loadResource("map/level" + GameConfig.selectedLevel / 10 + GameConfig.selectedLevel % 10 + ".MID");
      // The level number is written with two digits: level 7 gives map/level07.MID and
      // level07.map, level 15 gives map/level15.MID and level15.map.
      TileMap.loadMap("level" + GameConfig.selectedLevel / 10 + GameConfig.selectedLevel % 10 + ".map");
      // 加载地图角色初始位置
      TileMap.loadSprites("level0.obl", mapLayerB, mapLayerC, mapLayerA);
      // The object list level0.obl is read from the pack just opened and fills mapLayerB,
      // mapLayerC and mapLayerA before the pack is freed.
      MapLoader.freeResources();
      // 替换背景图与地图贴图
      if (GameConfig.selectedLevel < 9) {
        // Background and tileset come from the first pack of each level group: 1 to 8 use
        // level01.MID, 9 to 14 level09.MID, 15 to 19 level15.MID, and 20 on level20.MID. Level 12
        // thus takes /map/2.png and level2.png.
        backgroundImage = Image.createImage("/map/1.png");
        MapLoader.loadResource("map/level01.MID");
        TileMap.loadTileset("level0.png");
        MapLoader.freeResources();
      } else if (GameConfig.selectedLevel < 15) {
        backgroundImage = Image.createImage("/map/2.png");
        MapLoader.loadResource("map/level09.MID");
        TileMap.loadTileset("level2.png");
        MapLoader.freeResources();
      } else if (GameConfig.selectedLevel < 20) {
        backgroundImage = Image.createImage("/map/3.png");
        MapLoader.loadResource("map/level15.MID");
        TileMap.loadTileset("level3.png");
        MapLoader.freeResources();
      } else {
        backgroundImage = Image.createImage("/map/4.png");
        MapLoader.loadResource("map/level20.MID");
        TileMap.loadTileset("level4.png");
        MapLoader.freeResources();
      }
      // 重置角色逻辑状态
      player.setupLevel();
      // setupLevel runs on the hero first; initLevelLayers then relies on mapLayerA and mapLayerB
      // filled above.
      initLevelLayers();
    } catch (Exception e) {
      // 捕获加载过程中的异常并打印
      System.out.println(e.toString());
    }
  }

  // 初始化关卡层
  private void initLevelLayers() {

    // Clears per-level counters so time, bonus and selections start from zero on both a fresh load
    // and a rebuild.
    isCutscene = false;
    scoreAccumulator = 0;
    bonusScore = 0;
    backgroundOffset = 0;
    // 关卡计时
    levelTimer = 0;
    // 计算物品数量
    itemCountMap = 0;
    itemCountEnemy = 0;
    itemCountSpecial = 0;
    itemCountCoin = 0;
    selectedTargetIndex = -1;
    selectedEnemyIndex = -1;

    itemCountTrap = 0;
    // First pass counts objects per target layer so each SpriteLogic can be allocated to its exact
    // size. Type 1 objects go by key: 1 to 6 effects, 21 items, 34 traps, 52 or 53 coins, the rest
    // enemies; every other type is an enemy. The spawn pass below routes objects the same way and
    // must stay in step with this one.
    for (int i = 0; i < mapLayerB.getCapacity(); i++) {
      if (mapLayerB.getTypeId(i) == 1) {
        if (mapLayerB.getKey(i) >= 1 && mapLayerB.getKey(i) <= 6) {
          itemCountMap++;
        } else if (mapLayerB.getKey(i) == 21) {
          itemCountSpecial++;
        } else if (mapLayerB.getKey(i) == 34) {
          itemCountTrap++;
        } else if (mapLayerB.getKey(i) == 52 ||
            mapLayerB.getKey(i) == 53) {
          itemCountCoin++;
        } else {
          itemCountEnemy++;
        }
      } else {
        itemCountEnemy++;
      }
    }
    // 重置英雄的插槽和数据
    if (player != null) {
      // Hero slots 3 to 9 are restarted at sequence 42.
      for (int i = 3; i < 10; i++) {
        player.setSequence(i, 42, 0);
      }
      // 重置携带物品状态
      Hero.carriedItems = 0; // 存储当前携带的物品数量
    }
    if (effectLayer != null) {
      // 从暂停菜单重置关卡时，清除效果层留下的地图属性
      if (currentState == 2) {
        for (int i = 0; i < effectLayer.getCapacity(); i++) {
          TileMap.setAttribute(effectLayer.getPosX(i), effectLayer.getPosY(i) - 2, (byte) 0);
        }
      }
      effectLayer.dispose();
      effectLayer = null;
    }
    effectLayer = new SpriteLogic(true);
    effectLayer.allocate(itemCountMap);
    // One path entry per effect object, each starting at 150.
    pathPointsX = new short[itemCountMap];
    for (int i = 0; i < pathPointsX.length; i++) {
      pathPointsX[i] = 150;
    }
    if (trapLayer != null) {
      trapLayer.dispose();
      trapLayer = null;
    }
    trapLayer = new SpriteLogic(true);
    trapLayer.allocate(itemCountTrap);
    // 创建物品图层
    if (itemLayer != null) {
      itemLayer.dispose();
      itemLayer = null;
    }
    itemLayer = new SpriteLogic(true);
    itemLayer.allocate(itemCountSpecial);
    if (coinLayer != null) {
      coinLayer.dispose();
      coinLayer = null;
    }
    coinLayer = new SpriteLogic(true);
    coinLayer.allocate(itemCountCoin);

    // 新建怪物图层
    if (enemyLayer != null) {
      enemyLayer.dispose();
      enemyLayer = null;
    }
    enemyLayer = new SpriteLogic(true);
    enemyLayer.allocate(itemCountEnemy);
    // 生成地图对象实例
    for (int i = 0; i < mapLayerB.getCapacity(); i++) {
      // An object with nonzero priority is flipped; the flag is then copied into the sprite
      // spawned from it.
      if (mapLayerB.getPriority(i) != 0) {
        mapLayerB.setFlipped(i, true);
      } else {
        mapLayerB.setFlipped(i, false);
      }
      if (mapLayerB.getTypeId(i) == 1) {
        // Effects are snapped to the tile grid: x goes to the middle of its tile and y to the
        // bottom of the tile holding y - 8. For (37, 45): 37/16*16+8 = 40 and (45-8)/16*16+16 =
        // 48.
        if (mapLayerB.getKey(i) >= 1 && mapLayerB.getKey(i) <= 6) {
          // 对齐到地图块
          effectLayer.spawnSprite(mapLayerB.getPosX(i) / 16 * 16 + 8, (mapLayerB.getPosY(i) - 8) / 16 * 16 + 16,
              mapLayerB.getTypeId(i), mapLayerB.getKey(i),
              (byte) 0, mapLayerB.isFlipped(i), (byte) 0, (byte) 0,
              mapLayerB.getLayer(i), mapLayerB.getPriority(i));
        } else if (mapLayerB.getKey(i) == 21) {
          itemLayer.spawnSprite(mapLayerB.getPosX(i), mapLayerB.getPosY(i),
              mapLayerB.getTypeId(i), mapLayerB.getKey(i),
              (byte) 0, mapLayerB.isFlipped(i), (byte) 0, (byte) 0,
              mapLayerB.getLayer(i), mapLayerB.getPriority(i));
        } else if (mapLayerB.getKey(i) == 34) {
          trapLayer.spawnSprite(
              mapLayerB.getPosX(i), mapLayerB.getPosY(i),
              mapLayerB.getTypeId(i),
              mapLayerB.getKey(i),
              (byte) 0, mapLayerB.isFlipped(i), (byte) 0,
              (byte) 0, mapLayerB.getLayer(i),
              mapLayerB.getPriority(i));
        }
        else if (mapLayerB.getKey(i) == 52 ||
            mapLayerB.getKey(i) == 53) {
          coinLayer.spawnSprite(mapLayerB.getPosX(i), mapLayerB.getPosY(i),
              mapLayerB.getTypeId(i), mapLayerB.getKey(i),
              (byte) 0, mapLayerB.isFlipped(i), (byte) 0, (byte) 0,
              mapLayerB.getLayer(i), mapLayerB.getPriority(i));
        } else {
          enemyLayer.spawnSprite(mapLayerB.getPosX(i), mapLayerB.getPosY(i),
              mapLayerB.getTypeId(i), mapLayerB.getKey(i), (byte) 0,
              mapLayerB.isFlipped(i), (byte) 0, (byte) 0,
              mapLayerB.getLayer(i), mapLayerB.getPriority(i));
        }
      } else {
        // 其他类型直接添加到怪物层
        enemyLayer.spawnSprite(
            mapLayerB.getPosX(i), mapLayerB.getPosY(i),
            mapLayerB.getTypeId(i),
            mapLayerB.getKey(i),
            (byte) 0,
            mapLayerB.isFlipped(i),
            (byte) 0, (byte) 0,
            mapLayerB.getLayer(i),
            mapLayerB.getPriority(i));
      }
    }
    for (int i = 0; i < itemLayer.getCapacity(); i++) {
      // Every item slot is forced to sequence 35 after spawning.
      itemLayer.setSequence(i, 35, 0);
    }
    // 初始化子弹对象池
    if (projectileLayer != null) {
      projectileLayer.dispose();
      projectileLayer = null;
    }
    projectileLayer = new SpriteLogic(true);
    // Projectiles and overlays get fixed pools of ten whatever the map holds.
    projectileLayer.allocate(10);
    if (overlayLayer != null) {
      overlayLayer.dispose();
      overlayLayer = null;
    }
    overlayLayer = new SpriteLogic(true);
    overlayLayer.allocate(10);
    // 调整地图偏移，使英雄居中
    int startX = mapLayerA.getPosX(0) - 120;
    int startY = mapLayerA.getPosY(0) - 160;
    // The camera starts with the spawn point at screen centre (120, 160), clamped at 0 on the top
    // and left: a spawn at (100, 400) gives offset (0, 240).
    if (startX < 0) {
      startX = 0;
    }
    if (startY < 0) {
      startY = 0;
    }
    TileMap.setOffset(startX, startY);
    // 把英雄放到出生点
    player.setPosition(0, mapLayerA.getPosX(0), mapLayerA.getPosY(0));
    // The hero is placed on mapLayerA slot 0 and its main slot restarted at sequence 0.
    player.setSequence(0, 0, 0);
  }

  private static String packName(String sheetName) {
    // Appends the pack suffix, so zhujiao gives zhujiao.MID; the shared buffer is cleared first.
    sharedBuffer.setLength(0);
    return sharedBuffer.append(sheetName).append(".MID").toString();
  }

  // 加载角色动画资源
  public static void loadSpriteSheet(String sheetName, int index) {
    // Opens the sheet's pack, reads hero.exp extents only for slot 0, loads the character data
    // into the given slot, then frees the pack; every read sits between opening and freeing.
    MapLoader.loadResource(packName(sheetName));
    if (index == 0) {
      MapLoader.loadSpriteExtents("hero.exp");
    }
    SpriteTypeList.loadCharacterData(sheetName, index);
    MapLoader.freeResources();
  }

  // 绘制击败敌人后飘出的加分
  private void drawCoinBonus(Graphics g) {
    // Bubble images load on the first call; a failed load leaves them null.
    if (bubbleSmallImage == null) {
      try {
        bubbleSmallImage = Image.createImage("/ui/100.png");
        bubbleLargeImage = Image.createImage("/ui/500.png");
      } catch (Exception e) {

      }
    }
    if (selectedEnemyIndex >= 0) {
      // The bubble rises 3 pixels per frame from 20 pixels above the enemy, so at frame 12 it sits
      // 56 pixels above.
      bubbleFrame++;
      // 计算敌人在屏幕上的位置
      int defeatX = enemyLayer.getPosX(selectedEnemyIndex) - TileMap.getOffsetX();
      int defeatY = enemyLayer.getPosY(selectedEnemyIndex) - TileMap.getOffsetY();
      g.setClip(0, 0, 240, 320);
      if (enemyLayer.getKey(selectedEnemyIndex) == 13) {
        g.drawImage(bubbleSmallImage, defeatX, defeatY - 20 - bubbleFrame * 3, Graphics.HCENTER | Graphics.BOTTOM);
      } else if (enemyLayer.getKey(selectedEnemyIndex) == 14) {
        g.drawImage(bubbleLargeImage, defeatX, defeatY - 20 - bubbleFrame * 3, Graphics.HCENTER | Graphics.BOTTOM);
      }

      // After 13 frames the bonus is credited once: key 13 adds 100, key 14 adds 500, and the
      // selection is cleared so it is not counted again. For any other key only the frame count
      // restarts.
      if (bubbleFrame > 12) {
        // 动画结束，计入加分并重置所选敌人索引
        bubbleFrame = 0;
        if (enemyLayer.getKey(selectedEnemyIndex) == 13) {
          bonusScore += 100;
          selectedEnemyIndex = -1;
        } else if (enemyLayer.getKey(selectedEnemyIndex) == 14) {
          bonusScore += 500;
          selectedEnemyIndex = -1;
        }
      }
    }
  }

  public void paint(Graphics g) {
    g.setFont(GameConfig.smallFont);

    // Quit pages take priority over every state and skip the normal drawing.
    if (quitPagesOpen) {
      if (quitPage == 0) {
        TutorialScreen.draw(g);
      } else {
        TutorialScreen.drawPage(g);
      }
      return;
    }
    try {
      switch (currentState) {
        case 0:
          requestMainMenu(g);
          break;

        case 1:
          currentMenu.draw(g);
          break;

        case 2:
          drawPauseMenu(g);
          break;

        case 3:
          // 帮助信息

          if (HelpScreen.helpText == null) {
            // Help text is read and decoded once, on first display.
            HelpScreen.helpText = readTextResource("/help/help.txt");
          }
          // In play the help page is drawn on the first pause image; outside play on the menu's
          // back image.
          if (inGame) {
            HelpScreen.draw(g, pauseImages[0]);
          } else {
            HelpScreen.draw(g, currentMenu.backImage);
          }
          break;

        case 4:

          HelpScreen.drawPage(g, currentMenu.backImage);
          break;

        case 9:
          // 游戏状态
          if (isVisible) {
            paintGame(g);
          }
          break;

        case 11:
          drawLoading(g);
          // Sound is stopped on every loading frame, so nothing plays while a scene loads.
          SoundManager.stopMidi();
          SoundManager.stopSfx();
          break;

        case 12:
          drawLevelClear(g); // 过关结算
          break;
        default:
          break;
      }
      g.setClip(0, 0, 240, 320);
      g.setColor(0xFFFFFF);
      g.fillRect(240, 0, 0, 320); // 右侧
      g.fillRect(0, 320, 240, 0); // 底部
    } catch (Exception ex) {

    }
  }

  // 画过关动画
  private void drawLevelClear(Graphics g) {
    try {
      if (levelBackgroundImage == null) {
        // The background loads on demand if startLevel did not load it.
        levelBackgroundImage = Image.createImage("/tongGuan/00.png");
      }
      g.setClip(0, 0, 240, 320);
      g.drawImage(levelBackgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      int baseScore;

      // Time score is (limit - seconds) * 50, with limits 150, 300, 450 and 600 by level group and
      // 0 past level 22; seconds are levelTimer / 15. Level 3 cleared at frame 1500 gives (150 -
      // 100) * 50 = 2500.
      if (GameConfig.selectedLevel < 9) {
        baseScore = (150 - levelTimer / 15) * 50;
      } else if (GameConfig.selectedLevel < 15) {
        baseScore = (300 - levelTimer / 15) * 50;
      } else if (GameConfig.selectedLevel < 20) {
        baseScore = (450 - levelTimer / 15) * 50;
      } else if (GameConfig.selectedLevel < 23) {
        baseScore = (600 - levelTimer / 15) * 50;
      } else {
        baseScore = 0;
      }
      // Running over the limit gives 0, never a negative score.
      if (baseScore < 0) {
        baseScore = 0;
      }
      // Rows sit 51 pixels apart with the first at y = 102; values are right-aligned with their
      // last digit at x = 180.
      int startY = 51;
      int row = 51;
      // Each stage steps the shown value by 500 per frame; when the next step would pass the
      // target, the counter resets to 0 and the next stage starts. For a target of 2500 the
      // counter shows 500 up to 2500 over five frames, then moves on.
      if (clearAnimState == 0) {
        if (clearAnimOffset + 500 > baseScore) {
          clearAnimOffset = 0;
          clearAnimState = 1;
        } else {
          clearAnimOffset += 500;
        }
        drawDigits(g, levelMarker, clearAnimOffset, 180, startY + 1 * row);
      } else if (clearAnimState == 1) {
        if (clearAnimOffset + 500 > bonusScore) {
          clearAnimOffset = 0;
          clearAnimState = 2;
        } else {
          clearAnimOffset += 500;
        }
        drawDigits(g, levelMarker, baseScore, 180, startY + 1 * row);
        drawDigits(g, levelMarker, clearAnimOffset, 180, startY + 2 * row);
      } else if (clearAnimState == 2) {
        if (clearAnimOffset + 500 > baseScore + bonusScore) {
          clearAnimOffset = 0;
          clearAnimState = 3;
        } else {
          clearAnimOffset += 500;
        }
        drawDigits(g, levelMarker, baseScore, 180, startY + 1 * row);
        drawDigits(g, levelMarker, bonusScore, 180, startY + 2 * row);
        drawDigits(g, levelMarker, clearAnimOffset, 180, startY + 3 * row);
      } else if (clearAnimState == 3) {
        drawDigits(g, levelMarker, baseScore, 180, startY + 1 * row);
        drawDigits(g, levelMarker, bonusScore, 180, startY + 2 * row);
        drawDigits(g, levelMarker, baseScore + bonusScore, 180, startY + 3 * row);
      }
      // The stored best for this level stays on the fifth row throughout.
      drawDigits(g, levelMarker, levelBestScores[GameConfig.selectedLevel - 1], 180, startY + 4 * row);
      // Once a key starts the sweep, a filled arc grows by 10 degrees per frame over the whole
      // screen and reaches 360 after 35 frames.
      if (clearAnimTimer > 0) {
        clearAnimTimer += 10;
        // 播放过关动画
        g.fillArc(-240, -320, 720, 960, 0, clearAnimTimer);
        if (clearAnimTimer >= 360) {
          clearAnimState = 0;
          clearAnimOffset = 0;
          clearAnimTimer = 0;
          // 更新最高分
          if (baseScore + bonusScore > levelBestScores[GameConfig.selectedLevel - 1]) {
            levelBestScores[GameConfig.selectedLevel - 1] = baseScore + bonusScore;
            // 保存最高分
            saveLevelBest(GameConfig.selectedLevel);
          }

          // Level 23 returns to the menu; any other level advances and reloads through state 11.
          if (GameConfig.selectedLevel == 23) {
            // 最后一关，返回主菜单
            requestedState = 1;
          }

          else {
            // 进入下一关
            GameConfig.selectedLevel++;
            requestedState = 11;
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void drawHelpOverlay(Graphics g) {
    // A negative target index closes the overlay and drops its image and zoom, so the next
    // selection loads a fresh picture.
    if (selectedTargetIndex >= 0) {
      if (helpOverlayOpen) {
        try {
          if (helpImage == null) {
            helpImage = Image.createImage("/help/" + selectedTargetIndex + ".png");
          }
          // While zooming, the clip grows by 16x12 pixels per step around (120, 130); at step 20
          // it is 320x240 from (-40, 10), and after that the whole screen is clipped.
          if (helpZoomStep < 20) {
            helpZoomStep++;
            g.setClip(120 - 8 * helpZoomStep, 160 - 6 * helpZoomStep - 30, 16 * helpZoomStep, 12 * helpZoomStep);
            g.drawImage(helpImage, 120, 160 - 30, Graphics.HCENTER | Graphics.VCENTER);
          } else {
            g.setClip(0, 0, 240, 320);
            g.drawImage(helpImage, 120, 160 - 30, Graphics.HCENTER | Graphics.VCENTER);
          }
        } catch (Exception ex) {
          // 加载失败时仅记录错误，避免影响主流程
          System.out.println(ex);
        }
      }
    } else {
      helpImage = null;
      helpZoomStep = 0;
      helpOverlayOpen = false;
    }
  }

  private void updateState() {
    // Nothing happens when the request matches the current state.
    if (requestedState == currentState) {
      return;
    }
    previousState = currentState;
    // Only the pairs listed below have side effects; any other request just becomes the current
    // state at the end.
    switch (currentState) {
      case 0: // 初始状态
        switch (requestedState) {
          case 1: // 切换到菜单状态
            inGame = false;
            enterLevelScene();
            break;
          case 9: // 切换到游戏状态
            inGame = true;
            enterLevelScene();
            break;
        }
        break;
      case 1: // 菜单状态
        switch (requestedState) {
          case 9: // 切换到游戏状态
            inGame = true;
            enterLevelScene();
            break;
        }
        break;
      case 2: // 暂停菜单
        switch (requestedState) {
          case 1: // 切换到菜单状态
            // Leaving for the menu resets the camera to the origin before loading.
            TileMap.setOffset(0, 0);
            inGame = false;
            enterLevelScene();
            break;
          case 13: // 重置关卡
            enterLevelScene();
            break;
        }
        break;
      case 9: // 游戏状态
        switch (requestedState) {
          case 1: // 切换到菜单状态
            TileMap.setOffset(0, 0);
            inGame = false;
            enterLevelScene();
            break;
          case 11: // 加载关卡
            enterLevelScene();
            break;
          case 12: // 过关动画
            SoundManager.stopMidi();
            SoundManager.stopSfx();
            // 读取当前关卡最高分记录
            levelBestScores[GameConfig.selectedLevel - 1] = readRecordScore(GameConfig.selectedLevel);
            break;
          case 2: // 切换到暂停菜单
            SoundManager.stopMidi();
            SoundManager.stopSfx();
            break;
        }
        break;

      case 12: // 过关动画
        switch (requestedState) {
          case 1: // 切换到菜单状态
            TileMap.setOffset(0, 0);
            inGame = false;
            enterLevelScene();
            break;
          case 11: // 加载下一关
            enterLevelScene();
            break;
        }
        break;
    }
    currentState = requestedState;
  }

  // 绘制游戏暂停菜单
  private void drawPauseMenu(Graphics g) {
    // Rows are 45 pixels apart and centred on y = 160, so rows 0 to 4 lie at 70, 115, 160, 205 and
    // 250.
    int t = 45;
    g.setClip(0, 0, 240, 320);
    g.drawImage(pauseImages[0], 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
    if (exitConfirmOpen) {
      // 显示退出确认提示
      g.drawString("返回主菜单？", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
      g.drawString("是", 45, 275, Graphics.BOTTOM | Graphics.LEFT);
      g.drawString("否", 195, 275, Graphics.BOTTOM | Graphics.RIGHT);
      return;
    }
    for (int i = 0; i < 5; i++) {
      g.drawImage(pauseImages[1], 240 / 2, 320 / 2 + (i - 2) * t,
          Graphics.HCENTER | Graphics.VCENTER);
    }
    // The highlight goes on the selected row, then each label is drawn 9 pixels above its row
    // centre.
    g.drawImage(pauseImages[2], 240 / 2, 320 / 2 + (menuSelection - 2) * t, Graphics.HCENTER | Graphics.VCENTER);
    // 按顺序显示项目
    pauseMenuButton.drawString(g, "返回游戏", 84, 320 / 2 + -2 * t - 9);
    pauseMenuButton.drawString(g, "重置关卡", 84, 320 / 2 + -1 * t - 9);
    // The sound row shows the current value of SoundManager.audioEnabled.
    if (SoundManager.audioEnabled) {
      // 声音开启
      pauseMenuButton.drawString(g, "声音 开", 84, 320 / 2 + 0 * t - 9);
    } else {
      // 声音关闭
      pauseMenuButton.drawString(g, "声音 关", 84, 320 / 2 + 0 * t - 9);
    } // 声音选项
    pauseMenuButton.drawString(g, "帮  助", 84, 320 / 2 + 1 * t - 9);
    pauseMenuButton.drawString(g, "返回菜单", 84, 320 / 2 + 2 * t - 9);
  }

  private void drawCursorPulse(Graphics g) {
    // cursorFrame runs 0 to 4, and cursorFrame / 2 picks frames 0, 0, 1, 1, 2 of the three-frame
    // cursor strip.
    cursorFrame++;
    if (cursorFrame >= 5) {
      cursorFrame = 0;
    }
    // 初始化交点坐标
    int[] intersection = { -1000, -1000 };
    // 获取地图偏移（相机偏移）
    int offsetX = TileMap.getOffsetX();
    // The segment runs from a point 60 pixels above the last SpriteLogic target, in screen space,
    // to the screen centre; where it crosses the screen border is where the pointer goes.
    int offsetY = TileMap.getOffsetY();
    // 计算目标到屏幕中心的连线与屏幕边缘的交点
    intersection = intersectSegments(
        SpriteLogic.lastX - offsetX, SpriteLogic.lastY - offsetY - 60,
        240 / 2, 320 / 2);
    // 如果交点无效，则直接使用目标位置
    if (intersection[0] == -1000) {
      // No crossing means the target point is on screen, so the pointer sits on it.
      intersection[0] = SpriteLogic.lastX - offsetX;
      intersection[1] = SpriteLogic.lastY - offsetY - 60;
    }
    // 计算光标图像裁剪区（图像横向包含3帧）
    int cursorWidth = cursorImage.getWidth() / 3;
    int cursorHeight = cursorImage.getHeight();
    // The cursor is centred on the chosen point.
    int clipX = intersection[0] - cursorWidth / 2;
    int clipY = intersection[1] - cursorHeight / 2;
    // 设置剪裁区域为光标绘制区域
    g.setClip(clipX, clipY, cursorWidth, cursorHeight);
    // 绘制光标图像
    g.drawImage(cursorImage, clipX, clipY, Graphics.TOP | Graphics.LEFT);
    // 绘制高亮效果
    g.setClip(clipX, clipY, cursorWidth, cursorHeight);
    // Frame 0 is drawn first and the current frame over it, with the image shifted left by frame *
    // cursorWidth inside the same clip.
    g.drawImage(cursorImage, clipX - cursorFrame / 2 * cursorWidth, clipY, Graphics.TOP | Graphics.LEFT);
  }

  // 返回线段与屏幕四条边的交点坐标，若不存在交点则返回 {-1000,-1000}
  private int[] intersectSegments(int x1, int y1, int x2, int y2) {
    // Edges are tested top, left, right, bottom and the first hit wins; -1000 marks no hit.
    int[] resultPoint = { -1000, -1000 };
    // 检查与上边界 (y=0, x:0~240) 的交点
    resultPoint = clipToScreen(x1, y1, x2, y2, 0, 0, 240, 0);
    if (resultPoint[0] != -1000) {
      return resultPoint;
    }
    // 检查与左边界 (x=0, y:0~320) 的交点
    resultPoint = clipToScreen(x1, y1, x2, y2, 0, 0, 0, 320);
    if (resultPoint[0] != -1000) {
      return resultPoint;
    }
    // 检查与右边界 (x=240, y:320~0) 的交点
    resultPoint = clipToScreen(x1, y1, x2, y2, 240, 320, 240, 0);
    if (resultPoint[0] != -1000) {
      return resultPoint;
    }
    // 检查与下边界 (y=320, x:240~0) 的交点
    resultPoint = clipToScreen(x1, y1, x2, y2, 240, 320, 0, 320);
    if (resultPoint[0] != -1000) {
      return resultPoint;
    }
    return resultPoint;
  }

  // 计算两条线段的交点
  private int[] clipToScreen(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
    // Returns the crossing of segment 1-2 with segment 3-4, or {-1000, -1000}. Disjoint bounding
    // boxes return early. Every call from intersectSegments passes an axis-aligned screen edge, so
    // it is settled by one of the axis branches.
    int[] intersection = { -1000, -1000 };
    // 快速排除不相交的线段
    if (Math.max(x1, x2) < Math.min(x3, x4) || Math.min(x1, x2) > Math.max(x3, x4) ||
        Math.max(y1, y2) < Math.min(y3, y4) || Math.min(y1, y2) > Math.max(y3, y4)) {
      return intersection;
    }
    // For a vertical first segment, the second line's y at that x is interpolated:
    // (120,-100)-(120,160) against the top edge (0,0)-(240,0) gives y = 0, inside -100..160, so
    // the hit is (120, 0).
    if (x1 == x2) { // 垂直线段
      // Two vertical segments report the second segment's start if it lies within the first's y
      // range, else its end.
      if (x3 == x4) { // 两条都是垂直线段
        if (y3 >= Math.min(y1, y2) && y3 <= Math.max(y1, y2)) {
          intersection[0] = x3;
          intersection[1] = y3;
        } else {
          intersection[0] = x4;
          intersection[1] = y4;
        }
        return intersection;
      }
      // 计算垂直线与第二条线段的交点
      int x = x1;
      int y = (x - x3) * (y4 - y3) / (x4 - x3) + y3;
      if (y >= Math.min(y1, y2) && y <= Math.max(y1, y2)) {
        intersection[0] = x;
        intersection[1] = y;
      }
    } else if (y1 == y2) { // 水平线段
      // Two horizontal segments likewise report the second segment's start if it lies within the
      // first's x range, else its end.
      if (y3 == y4) { // 两条都是水平线段
        if (x3 >= Math.min(x1, x2) && x3 <= Math.max(x1, x2)) {
          intersection[0] = x3;
          intersection[1] = y3;
        } else {
          intersection[0] = x4;
          intersection[1] = y4;
        }
        return intersection;
      }
      // 计算水平线与第二条线段的交点
      int y = y1;
      int x = (y - y3) * (x4 - x3) / (y4 - y3) + x3;
      if (x >= Math.min(x1, x2) && x <= Math.max(x1, x2)) {
        intersection[0] = x;
        intersection[1] = y;
      }
    } else if (y3 == y4) { // 第二条线是水平的
      // Second segment horizontal: x is found on the first segment's line at that y and kept only
      // if it lies on the edge.
      int y = y3;
      int x = (y - y1) * (x2 - x1) / (y2 - y1) + x1;
      if (x >= Math.min(x3, x4) && x <= Math.max(x3, x4)) {
        intersection[0] = x;
        intersection[1] = y;
      }
    } else if (x3 == x4) { // 第二条线是垂直的
      // Second segment vertical: y is found on the first segment's line at that x and kept only if
      // it lies on the edge.
      int x = x3;
      int y = (x - x1) * (y2 - y1) / (x2 - x1) + y1;
      if (y >= Math.min(y3, y4) && y <= Math.max(y3, y4)) {
        intersection[0] = x;
        intersection[1] = y;
      }
    } else { // 一般情况
      // Both segments slanted. A zero numerator is treated as parallel lines, which report an
      // endpoint of the second segment lying on the first line, if any.
      int numerator = (x2 - x1) * (y4 - y3) - (x4 - x3) * (y2 - y3);
      if (numerator == 0) {
        if ((x3 - x1) * (y2 - y1) == (y3 - y1) * (x2 - x1)) { // 第三点在第一条线上
          intersection[0] = x3;
          intersection[1] = y3;
        } else if ((x4 - x1) * (y2 - y1) == (y4 - y1) * (x2 - x1)) { // 第四点在第一条线上
          intersection[0] = x4;
          intersection[1] = y4;
        }
        return intersection;
      }
      int y = ((x3 - x1) * (y4 - y3) * (y2 - y1) - y3 * (y2 - y1) + y1 * (y4 - y3)) / numerator;
      int x = (x1 * (y2 - y1) + (x2 - x1) * (y - y1)) / (y2 - y1);
      if (x >= Math.min(x1, x2) && x <= Math.max(x1, x2) &&
          x >= Math.min(x3, x4) && x <= Math.max(x3, x4)) {
        intersection[0] = x;
        intersection[1] = y;
      }
    }
    return intersection;
  }

  private void drawHud(Graphics g) {
    // 绘制游戏顶部HUD，包括时间、头像、心形图标等
    drawCursorPulse(g);

    // levelTimer advances once per drawn play frame. Digits show minutes and seconds of levelTimer
    // / 15: frame 1234 is 82 s, drawn as 0 and 1 at x 173 and 185, then 2 and 2 at 208 and 220.
    levelTimer++;
    drawDigits(g, digitImage, levelTimer / 15 % 60 % 10, 220, 10);
    drawDigits(g, digitImage, levelTimer / 15 % 60 / 10, 208, 10);
    drawDigits(g, digitImage, levelTimer / 15 / 60 % 10, 185, 10);
    drawDigits(g, digitImage, levelTimer / 15 / 60 / 10 % 10, 173, 10);
    g.setClip(0, 0, 240, 320);
    g.drawImage(coinImage, 200, 12, Graphics.TOP | Graphics.LEFT);
    g.drawImage(labelImage, 145, 4, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, 240, 320);
    g.drawImage(heroHeadImage, 5, 5, Graphics.TOP | Graphics.LEFT);
    // Each heart is clipped to one frame of the strip and covers two health points: frame 0 at two
    // or more, frame 1 at one, frame 2 at zero or less. Health 3 gives frames 0, 1 and 2 for the
    // three hearts.
    g.setClip(35, 5, heartImage.getWidth() / 3, heartImage.getHeight());
    if (player.health >= 2) {
      g.drawImage(heartImage, 35, 5, Graphics.TOP | Graphics.LEFT);
    } else if (player.health >= 1) {
      g.drawImage(heartImage, 35 - heartImage.getWidth() / 3, 5, Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawImage(heartImage, 35 - heartImage.getWidth() / 3 * 2, 5, Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(55, 5, heartImage.getWidth() / 3, heartImage.getHeight());
    if (player.health - 2 >= 2) {
      g.drawImage(heartImage, 55, 5, Graphics.TOP | Graphics.LEFT);
    } else if (player.health - 2 >= 1) {
      g.drawImage(heartImage, 55 - heartImage.getWidth() / 3, 5, Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawImage(heartImage, 55 - heartImage.getWidth() / 3 * 2, 5, Graphics.TOP | Graphics.LEFT);
    }
    // 绘制第三颗心
    g.setClip(75, 5, heartImage.getWidth() / 3, heartImage.getHeight());
    if (player.health - 4 >= 2) {
      g.drawImage(heartImage, 75, 5, Graphics.TOP | Graphics.LEFT);
    } else if (player.health - 4 >= 1) {
      g.drawImage(heartImage, 75 - heartImage.getWidth() / 3, 5, Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawImage(heartImage, 75 - heartImage.getWidth() / 3 * 2, 5, Graphics.TOP | Graphics.LEFT);
    }

  }

  // 用横排 0-9 的数字图绘制整数，x 为个位的位置，向左依次绘制高位
  public void drawDigits(Graphics g, Image image, int num, int x, int y) {
    // The image holds digits 0 to 9 side by side; each digit is clipped to one cell and the image
    // shifted left by digit * cell width. Digits go from x leftward: 305 puts 5 at x, 0 at x -
    // cell and 3 at x - 2 * cell.
    int count = 0;
    // Zero draws a single 0 at x; negative numbers draw nothing.
    if (num == 0) {
      g.setClip(x - image.getWidth() / 10 * count, y, image.getWidth() / 10, image.getHeight());
      g.drawImage(image, x - image.getWidth() / 10 * count, y, Graphics.TOP | Graphics.LEFT);
    } else {
      while (num > 0) {
        g.setClip(x - image.getWidth() / 10 * count, y, image.getWidth() / 10, image.getHeight());
        g.drawImage(image, x - image.getWidth() / 10 * count - image.getWidth() / 10 * (num % 10), y,
            Graphics.TOP | Graphics.LEFT);
        num /= 10;
        count++;
      }
    }
    // The clip is reset to the full screen for the caller.
    g.setClip(0, 0, 240, 320);
  }

  // 更新游戏状态和数据
  private void updateGame() {
    // 根据当前状态决定跳跃初速度
    if (SpriteLogic.platformIndex >= 0) {
      // Jump speed is -12 while SpriteLogic.platformIndex is set, -10 while carrying items off a
      // special block, and -13 otherwise.
      Hero.jumpSpeed = -12;
    } else if (Hero.carriedItems > 0 && !Hero.onSpecialBlock) {
      Hero.jumpSpeed = -10; // 携带物品时跳得较低
    } else {
      Hero.jumpSpeed = -13;
    }

    // 更新角色位置和状态
    for (int i = 0; i < player.getCapacity(); i++) {
      // Hero slots use handleAction where the other layers use update; free slots are skipped in
      // every layer.
      if (!player.isFree(i)) { // 只更新有效的角色
        player.animate(i);
        player.handleAction(i);
        player.updateOnScreen(i); // 更新角色边界
      }
    }
    // The shared SpriteLogic.timer counts 0 to 200 and wraps.
    SpriteLogic.timer++;
    if (SpriteLogic.timer > 200) {
      SpriteLogic.timer = 0;
    }

    for (int i = 0; i < itemLayer.getCapacity(); i++) {
      if (!itemLayer.isFree(i)) {
        itemLayer.animate(i);
        itemLayer.update(i);
        itemLayer.updateOnScreen(i);
      }
    }
    for (int i = 0; i < mapLayerC.getCapacity(); i++) {
      if (mapLayerC.isFree(i)) {
        continue;
      }
      // 计算下一帧
      mapLayerC.animate(i);
      mapLayerC.update(i);
      mapLayerC.updateOnScreen(i);
    }
    for (int i = 0; i < trapLayer.getCapacity(); i++) {
      if (trapLayer.isFree(i)) {
        continue;
      }
      // 计算下一帧
      trapLayer.animate(i);
      // 更新陷阱状态
      trapLayer.update(i);
      // 更新陷阱边界
      trapLayer.updateOnScreen(i);
    }

    for (int i = 0; i < coinLayer.getCapacity(); i++) {
      if (coinLayer.isFree(i)) {
        continue;
      }
      // 计算下一帧
      coinLayer.animate(i);
      coinLayer.update(i);
      coinLayer.updateOnScreen(i);
    }
    // 更新怪物位置和状态
    for (int i = 0; i < enemyLayer.getCapacity(); i++) {
      if (enemyLayer.isFree(i)) {
        continue;
      }
      // 计算下一帧
      enemyLayer.animate(i);
      // 更新怪物状态
      enemyLayer.update(i);
      // 更新怪物边界
      enemyLayer.updateOnScreen(i);
    }
    // 更新效果位置和状态
    for (int i = 0; i < effectLayer.getCapacity(); i++) {
      if (effectLayer.isFree(i)) {
        continue;
      }
      // 计算下一帧
      effectLayer.animate(i);
      // 更新效果状态
      effectLayer.update(i);
      // 更新效果边界
      effectLayer.updateOnScreen(i);
    }

    for (int i = 0; i < projectileLayer.getCapacity(); i++) {
      if (projectileLayer.isFree(i)) {
        continue;
      }
      // 计算下一帧
      projectileLayer.animate(i);
      projectileLayer.update(i);
      projectileLayer.updateOnScreen(i);
    }
    // 跟踪相机位置
    scrollCamera();
    // 平滑滚动地图
    TileMap.scroll();
    // 记录上一帧的状态和位置
    Hero.lastAction = Hero.actionState;
    // Hero position and slots 3 to 7 are copied into Hero statics after the camera has moved, so
    // readers of these fields see this frame's final positions.
    Hero.position[0] = player.getPosX(0);
    Hero.position[1] = player.getPosY(0);
    for (int i = 0; i < 5; i++) {
      // 更新英雄的插槽位置
      Hero.slotPositions[i][0] = player.getPosX(i + 3);
      Hero.slotPositions[i][1] = player.getPosY(i + 3);
    }
    // 回到存档位置
    if (pendingMoveFlag && player.getFrame(0) == 36) {
      // Respawn waits until the hero's frame is 36. loadGame returns offsetX, offsetY, posX, posY
      // and level; with fewer than five saved records all are 0, which puts camera and hero at the
      // origin. Health is refilled only if it had run out.
      int[] saveData = loadGame();
      TileMap.setOffset(saveData[0], saveData[1]);
      player.setPosition(0, saveData[2], saveData[3]);
      pendingMoveFlag = false;
      if (player.health <= 0) {
        player.health = player.maxHealth;
      }
    }
  }

  // 九宫格方式绘制可伸缩的框
  public static void drawTiledImage(Graphics g, Image img, int x, int y, int w, int h) {

    // Nine-slice box: the image is split into a 3x3 grid of cells of width/3 by height/3, and each
    // piece is drawn by clipping the target area and offsetting the whole image. A box no wider
    // than the image draws it once unscaled.
    if (w <= img.getWidth()) {
      g.setClip(x, y, img.getWidth(), img.getHeight());
      g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    } else {
      // Corners first: top-left, bottom-right, bottom-left, top-right, each shifting the image so
      // the matching corner cell lands in the clip.
      g.setClip(x, y, img.getWidth() / 3, img.getHeight() / 3);
      g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
      g.setClip(x + w - img.getWidth() / 3, y + h - img.getHeight() / 3, img.getWidth() / 3, img.getHeight() / 3);
      g.drawImage(img, x + w - img.getWidth(), y + h - img.getHeight(), Graphics.TOP | Graphics.LEFT);
      g.setClip(x, y + h - img.getHeight() / 3, img.getWidth() / 3, img.getHeight() / 3);
      g.drawImage(img, x, y + h - img.getHeight(), Graphics.TOP | Graphics.LEFT);
      g.setClip(x + w - img.getWidth() / 3, y, img.getWidth() / 3, img.getHeight() / 3);
      g.drawImage(img, x + w - img.getWidth(), y, Graphics.TOP | Graphics.LEFT);
      // Top and bottom edges repeat the middle cell from x + cell onward, with the last tile cut
      // to w % cell. With cell 10 and w 45, tiles cover 10-20, 20-30 and 30-35, and the right
      // corner fills 35-45.
      for (int i = 0; i < w / (img.getWidth() / 3) - 1; i++) {
        if (i == w / (img.getWidth() / 3) - 2) {
          g.setClip(x + img.getWidth() / 3 * (i + 1), y, w % (img.getWidth() / 3), img.getHeight() / 3);
          g.drawImage(img, x + img.getWidth() / 3 * i, y, Graphics.TOP | Graphics.LEFT);
          g.setClip(x + img.getWidth() / 3 * (i + 1), y + h - img.getHeight() / 3, w % (img.getWidth() / 3),
              img.getHeight() / 3);
          g.drawImage(img, x + img.getWidth() / 3 * i, y + h - img.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else {
          g.setClip(x + img.getWidth() / 3 * (i + 1), y, img.getWidth() / 3, img.getHeight() / 3);
          g.drawImage(img, x + img.getWidth() / 3 * i, y, Graphics.TOP | Graphics.LEFT);
          g.setClip(x + img.getWidth() / 3 * (i + 1), y + h - img.getHeight() / 3, img.getWidth() / 3,
              img.getHeight() / 3);
          g.drawImage(img, x + img.getWidth() / 3 * i, y + h - img.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
      }
      // Left and right edges follow the same scheme vertically, trimming the last tile to h %
      // cell.
      for (int i = 0; i < h / (img.getHeight() / 3) - 1; i++) {
        if (i == h / (img.getHeight() / 3) - 2) {
          g.setClip(x, y + img.getHeight() / 3 * (i + 1), img.getWidth() / 3, h % (img.getHeight() / 3));
          g.drawImage(img, x, y + img.getHeight() / 3 * i, Graphics.TOP | Graphics.LEFT);
          g.setClip(x + w - img.getWidth() / 3, y + img.getHeight() / 3 * (i + 1), img.getWidth() / 3,
              h % (img.getHeight() / 3));
          g.drawImage(img, x + w - img.getWidth(), y + img.getHeight() / 3 * i, Graphics.TOP | Graphics.LEFT);
        } else {
          g.setClip(x, y + img.getHeight() / 3 * (i + 1), img.getWidth() / 3, img.getHeight() / 3);
          g.drawImage(img, x, y + img.getHeight() / 3 * i, Graphics.TOP | Graphics.LEFT);
          g.setClip(x + w - img.getWidth() / 3, y + img.getHeight() / 3 * (i + 1), img.getWidth() / 3,
              img.getHeight() / 3);
          g.drawImage(img, x + w - img.getWidth(), y + img.getHeight() / 3 * i, Graphics.TOP | Graphics.LEFT);
        }
      }
      // The interior repeats the centre cell in both directions, trimming the last column and row
      // the same way.
      for (int i = 0; i < w / (img.getWidth() / 3) - 1; i++) {
        // 填充中间区域
        for (int j = 0; j < h / (img.getHeight() / 3) - 1; j++) {
          if (i == w / (img.getWidth() / 3) - 2) {
            if (j == h / (img.getHeight() / 3) - 2) {
              // 右下角
              g.setClip(x + img.getWidth() / 3 * (i + 1), y + img.getHeight() / 3 * (j + 1), w % (img.getWidth() / 3),
                  h % (img.getHeight() / 3));
              g.drawImage(img, x + img.getWidth() / 3 * i, y + img.getHeight() / 3 * j, Graphics.TOP | Graphics.LEFT);
            } else {
              // 最右一列
              g.setClip(x + img.getWidth() / 3 * (i + 1), y + img.getHeight() / 3 * (j + 1), w % (img.getWidth() / 3),
                  img.getHeight() / 3);
              g.drawImage(img, x + img.getWidth() / 3 * i, y + img.getHeight() / 3 * j, Graphics.TOP | Graphics.LEFT);
            }
          } else {
            if (j == h / (img.getHeight() / 3) - 2) {
              // 最下一行
              g.setClip(x + img.getWidth() / 3 * (i + 1), y + img.getHeight() / 3 * (j + 1), img.getWidth() / 3,
                  h % (img.getHeight() / 3));
              g.drawImage(img, x + img.getWidth() / 3 * i, y + img.getHeight() / 3 * j, Graphics.TOP | Graphics.LEFT);
            } else
            // 中间部分
            {
              g.setClip(x + img.getWidth() / 3 * (i + 1), y + img.getHeight() / 3 * (j + 1), img.getWidth() / 3,
                  img.getHeight() / 3);
              g.drawImage(img, x + img.getWidth() / 3 * i, y + img.getHeight() / 3 * j, Graphics.TOP | Graphics.LEFT);
            }
          }
        }
      }
    }
  }

  private void drawBackground(Graphics g) {
    // 1. 绘制视差滚动背景
    // 计算视差滚动偏移量
    backgroundOffset = -TileMap.getOffsetX() / 5 % backgroundImage.getWidth();
    // The background moves at one fifth of the map offset, wrapped by the image width: offset 1000
    // with a 240-wide image gives -200, so the copies sit at -200 and 40. Two copies fill the
    // screen as long as the image is at least 240 wide.
    g.setClip(0, 0, 240, 320);
    // 绘制两张背景图像以支持无缝滚动
    g.drawImage(backgroundImage, backgroundOffset, 0, Graphics.TOP | Graphics.LEFT);
    g.drawImage(backgroundImage, backgroundOffset + backgroundImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);

    // 2. 绘制地图图层
    for (int i = 1; i < 6; i++) {
      // Map layers 1 to 5 are drawn in order over the background.
      TileMap.render(g, i);
    }
  }

  // 渲染场景，包括地图、精灵和UI元素
  private void drawFrame(Graphics g) {
    // 1. 绘制背景和地图瓦片
    drawBackground(g);
    // 2. 绘制精灵
    drawSprites(g);
    // 3. 绘制UI元素
    drawHud(g);
    // Help and hint are drawn after the HUD so they sit on top.
    drawHelpOverlay(g);
    drawHint(g);
  }

  private void drawHint(Graphics g) {
    // Hints run only while Hero.actionState is 0; any other state resets the timer, so the box
    // appears after 80 uninterrupted frames in that state.
    if (Hero.actionState == 0) {
      try {
        if (dialogBoxImage == null) {
          dialogBoxImage = Image.createImage("/ui/kuang.jpg");
        }
      } catch (Exception ex) {
      }
      if (!helpOverlayOpen) {
        // The timer is frozen while the help overlay is open.
        hintTimer++;
      }
      if (hintTimer > 200) {
        hintTimer = 0;
      }
      // A new message, 0 to 9, is picked at tick 2 of each 201-tick cycle.
      if (hintTimer == 2) {
        // 随机从消息数组中选择一条消息
        randomHintIndex = (byte) Math.abs(random.nextInt() % 10);
      }
      int x = player.getPosX(0) - TileMap.getOffsetX();
      int y = player.getPosY(0) - TileMap.getOffsetY() - 40;
      // 消息框的大小
      int w = charWidth * 8;
      // The box is eight glyphs wide and holds one line per eight characters plus one: a
      // 20-character message gives 3 lines.
      int h = (Hero.messages[randomHintIndex].length() / 8 + 1) * lineHeight;
      // Shifted left to keep a 5-pixel margin at the right edge.
      if (x + w + 5 > 240) {
        // 如果消息框超出屏幕宽度，则向左偏移
        x = 240 - w - 5;
      }
      // From tick 80 to 85 the box grows from 1/6 to its full size, anchored at its lower-left
      // corner; the text appears from tick 86.
      if (hintTimer >= 80 && hintTimer < 86) {
        // 消息框展开动画
        int curW = (hintTimer - 79) * w / 6;
        int curH = (hintTimer - 79) * h / 6;

        GameCanvas.drawTiledImage(g, dialogBoxImage, x - 5, y - 5 - curH, curW + 10, curH + 10);
      } else if (hintTimer >= 86) {
        GameCanvas.drawTiledImage(g, dialogBoxImage, x - 5, y - 5 - h, w + 10, h + 10);
        HelpScreen.drawTextBox(g, Hero.messages[randomHintIndex], x, y - h, w + 1, h + 1);
      }
    } else {
      hintTimer = 0;
    }
  }

  private void drawSprites(Graphics g) {
    // Draw order sets the layering: map objects, items, traps, enemies, score bubble, effects,
    // coins with rings, hero, curse marker, projectiles, overlays.
    for (int i = 0; i < mapLayerC.getCapacity(); i++) {
      // 检查精灵是否有效
      if (!mapLayerC.isFree(i)) {
        mapLayerC.draw(g, i);
      }
    }

    // 绘制物品层
    for (int i = 0; i < itemLayer.getCapacity(); i++) {
      // 检查精灵是否有效
      if (!itemLayer.isFree(i)) {
        itemLayer.draw(g, i);
      }
    }
    for (int i = 0; i < trapLayer.getCapacity(); i++) {
      if (!trapLayer.isFree(i)) {
        trapLayer.draw(g, i);
      }
    }
    // 绘制怪物层
    for (int i = 0; i < enemyLayer.getCapacity(); i++) {
      // 检查精灵是否有效
      if (!enemyLayer.isFree(i)) {
        enemyLayer.draw(g, i);
      }
    }
    // 绘制击败敌人的加分
    drawCoinBonus(g);
    for (int i = 0; i < effectLayer.getCapacity(); i++) {
      // 检查精灵是否有效
      if (!effectLayer.isFree(i)) {
        effectLayer.draw(g, i);
      }
    }
    // 更新圆环动画计时器
    starTimer += 3;
    if (starTimer >= 150) {
      starTimer = 0;
    }
    for (int i = 0; i < coinLayer.getCapacity(); i++) {
      // 如果精灵有效，则绘制精灵
      if (!coinLayer.isFree(i)) {
        coinLayer.draw(g, i);
        // 特定动作下绘制范围圆环
        if (coinLayer.getKey(i) == 52) {
          // A coin with key 52 in action 72, or key 53 in action 73, shows a fixed 150-pixel
          // circle centred 10 pixels above it and a white ring of radius starTimer. Since
          // starTimer rises by 3, starTimer % 6 flips the circle colour every frame.
          if (coinLayer.getAction(i) == 72) {
            g.setClip(0, 0, 240, 320);
            if (starTimer % 6 < 3) {
              g.setColor(0xFF0000);
            } else {
              g.setColor(0xFFFF00);
            }
            g.drawArc(coinLayer.getPosX(i) - 150 - TileMap.getOffsetX(),
                coinLayer.getPosY(i) - 160 - TileMap.getOffsetY(), 2 * 150, 2 * 150, 0, 360);
            g.setColor(0xFFFFFF);
            g.drawArc(coinLayer.getPosX(i) - starTimer - TileMap.getOffsetX(),
                coinLayer.getPosY(i) - 10 - starTimer - TileMap.getOffsetY(), 2 * starTimer, 2 * starTimer, 0, 360);
          }
        } else if (coinLayer.getKey(i) == 53) {
          if (coinLayer.getAction(i) == 73) {
            g.setClip(0, 0, 240, 320);
            if (starTimer % 6 < 3) {
              g.setColor(0xFF0000);
            } else {
              g.setColor(0x777777);
            }
            g.drawArc(coinLayer.getPosX(i) - 150 - TileMap.getOffsetX(),
                coinLayer.getPosY(i) - 160 - TileMap.getOffsetY(), 2 * 150, 2 * 150, 0, 360);
            g.setColor(0xFFFFFF);
            g.drawArc(coinLayer.getPosX(i) - starTimer - TileMap.getOffsetX(),
                coinLayer.getPosY(i) - 10 - starTimer - TileMap.getOffsetY(), 2 * starTimer, 2 * starTimer, 0, 360);
          }
        }
      }
    }
    // 绘制英雄精灵
    for (int i = 0; i < Hero.carryLimit + 3; i++) {
      // 检查精灵是否有效
      if (player.isFree(i)) {
        continue;
      }
      // 根据眨眼计时器决定是否绘制英雄
      if (Hero.attackTimer % 2 == 0) {
        // 绘制英雄精灵
        player.draw(g, i);
      }
    }
    // The marker clip is 10x15 above the hero's body; drawing the image at -5 or -16 shows one of
    // two frames, swapped each frame.
    if (Hero.curseIndex >= 0) {
      // 英雄头顶闪烁的骷髅
      markerBlinkTimer++;
      if (markerBlinkTimer < 0) {
        markerBlinkTimer = 0;
      }
      g.setClip(player.getPosX(0) - 5 - TileMap.getOffsetX(),
          player.getPosY(0) + player.getBodyY(0) - 30 - TileMap.getOffsetY(), 10, 15);
      if (markerBlinkTimer % 2 == 0) {
        g.drawImage(heroMarkerImage, player.getPosX(0) - 5 - TileMap.getOffsetX(),
            player.getPosY(0) + player.getBodyY(0) - 30 - TileMap.getOffsetY(), Graphics.TOP | Graphics.LEFT);
      } else {
        g.drawImage(heroMarkerImage, player.getPosX(0) - 16 - TileMap.getOffsetX(),
            player.getPosY(0) + player.getBodyY(0) - 30 - TileMap.getOffsetY(), Graphics.TOP | Graphics.LEFT);
      }
    }

    for (int i = 0; i < projectileLayer.getCapacity(); i++) {
      // 检查精灵是否有效
      if (projectileLayer.isFree(i)) {
        continue;
      }
      // 绘制子弹精灵
      projectileLayer.draw(g, i);
    }
    for (int i = 0; i < overlayLayer.getCapacity(); i++) {
      // 检查精灵是否有效
      if (overlayLayer.isFree(i)) {
        continue;
      }
      // Overlay slots are forced to sequence 47 and advanced here while drawing, so they move only
      // when play is painted.
      overlayLayer.setSequence(i, 47, 0);
      overlayLayer.animate(i);
      overlayLayer.update(i);
      overlayLayer.updateOnScreen(i);
      overlayLayer.draw(g, i);
    }
  }

  // 工具方法：将UTF-8格式的字节数组转换为字符串
  public static String decodeUtf8(byte[] src, int offset, int len) {
    // The output never needs more than one char per input byte, so len * 2 is ample. Lead bytes
    // are tested from the longest pattern down, since a 11110xxx byte also matches the three- and
    // two-byte masks. E5 AD 97 gives (5 << 12) + (0x2D << 6) + 0x17 = 0x5B57, the 字 measured in
    // the constructor.
    char[] result = new char[len * 2];
    int count = 0;
    // UTF-8编码检查
    for (int i = offset; i < offset + len;) {
      try {
        char ch = 0;
        if ((src[i] & 0x80) == 0x00) { // 0xxxxxxx
          ch = (char) (src[i] & 0x7F);
          i += 1;
        } else if ((src[i] & 0xF0) == 0xF0) { // 11110xxx
          ch = (char) (ch + ((char) ((src[i] & 0x07) << 18)));
          ch = (char) (ch + ((char) ((src[i + 1] & 0x3F) << 12)));
          ch = (char) (ch + ((char) ((src[i + 2] & 0x3F) << 6)));
          ch = (char) (ch + ((char) (src[i + 3] & 0x3F)));
          i += 4;
        } else if ((src[i] & 0xE0) == 0xE0) { // 1110xxxx
          ch = (char) (ch + ((char) ((src[i] & 0x0F) << 12)));
          ch = (char) (ch + ((char) ((src[i + 1] & 0x3F) << 6)));
          ch = (char) (ch + ((char) ((src[i + 2] & 0x3F))));
          i += 3;
        } else if ((src[i] & 0xC0) == 0xC0) { // 110xxxxx
          ch = (char) (ch + ((char) ((src[i] & 0x1F) << 6)));
          ch = (char) (ch + ((char) ((src[i + 1] & 0x3F))));
          i += 2;
        } else {
          // 跳过无效字节
          i++;
          continue;
        }
        result[count++] = ch;
      } catch (Exception e) {
        System.out.println("UTF8CodeToStrError=" + e.toString());
      }
    }
    return new String(result, 0, count);
  }

  // 读取文本资源
  public String readTextResource(String filename) {
    // Reads the resource in 512-byte chunks into memory, then decodes it as UTF-8. A missing
    // resource gives an empty string, as does an exception before decoding.
    String resultString = "";
    InputStream inputStream = null;
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(byteArrayOutputStream);
    // 缓存流
    byte[] buffer = new byte[512];
    int bytesRead = 0;
    try {
      inputStream = getClass().getResourceAsStream(filename);
      byte[] data;
      if (inputStream != null) {
        // 读取数据到字节数组
        while ((bytesRead = inputStream.read(buffer)) > 0) {
          dataOut.write(buffer, 0, bytesRead);
        }
        // 将字节数组转换为字符串（UTF-8编码）
        data = byteArrayOutputStream.toByteArray();
        resultString = decodeUtf8(data, 0, data.length);
        // 关闭输入流
        inputStream.close();
      }
      // 关闭流
      dataOut.close();
      byteArrayOutputStream.close();
      inputStream = null;
      byteArrayOutputStream = null;
      dataOut = null;
    } catch (Exception e) {
      // 打印异常信息
      System.out.println("getHelpByUTFError:" + e.toString());
    }
    return resultString;
  }

  // 游戏绘制回调
  protected void paintGame(Graphics g) {
    // Game logic runs inside paint: each painted play frame first advances the world, unless the
    // help overlay is open, then draws it; errors are printed and the frame's drawing stops there.
    try {
      if (!helpOverlayOpen) {
        updateGame();
      }
      drawFrame(g);
    } catch (Exception ex) {
      System.out.println("Gr:" + ex.toString());
    }
  }

  // 跟踪相机：让英雄保持在屏幕中部
  private void scrollCamera() {
    int heroScreenY;
    int heroScreenX;
    heroScreenX = player.getPosX(0) - TileMap.getOffsetX();
    heroScreenY = player.getPosY(0) - TileMap.getOffsetY();
    // The horizontal delta keeps the hero at x = 120. Vertically there is a dead zone from 130 to
    // 150: a hero at y 100 gives -30, at 170 gives +20, inside it 0. TileMap.scroll applies the
    // delta afterwards in updateGame.
    TileMap.setDeltaX(heroScreenX - 240 / 2);
    if (heroScreenY < 320 / 2 - 30) {
      TileMap.setDeltaY(heroScreenY - 320 / 2 + 30);
    } else if (heroScreenY > 320 / 2 - 10) {
      TileMap.setDeltaY(heroScreenY - 320 / 2 + 10);
    } else {
      TileMap.setDeltaY(0);
    }
  }

  protected void keyPressed(int keyCode) {
    if (quitPagesOpen) {
      // -6、-7 为左右软键；键码为 6、7 的机型在松开时处理
      if (quitPage == 0) {
        switch (-keyCode) {
          case 6:
            quitPagesOpen = false;
            break;
          case 7:
            quitPage = 1;
            break;
        }
      } else {
        switch (-keyCode) {
          case 6:
            Midlet.instance.openWebsite();
            Midlet.instance.exitGame();
            break;
          case 7:
            Midlet.instance.exitGame();
            break;
        }
      }
      return;
    }
    // Other keys are queued for the game loop as absolute values, so a soft key code of -6 reaches
    // dispatchKeyAction as 6.
    pendingKeyPressCode = Math.abs(keyCode);
  }

  private boolean isInputAllowed() {
    // Play input is dropped during cutscenes, while Hero.stunIndex is set, and while the hero's
    // action is 13 or 14.
    return !isCutscene && Hero.stunIndex < 0 &&
        player.getAction(0) != 13 && player.getAction(0) != 14;
  }

  private void dispatchKeyAction(int key) {
    switch (currentState) {
      case 1: // 菜单状态
        currentMenu.handleKey(key);
        break;

      case 2: // 暂停状态
        handleMenuKey(key);
        break;

      case 3: // 帮助状态
      case 4:
        HelpScreen.handleKey(key);
        break;
      case 9: // 游戏状态
        // Blocked input returns before heldKeyCode and lastKeyCode are updated.
        if (!isInputAllowed()) {
          return;
        }
        handlePlayKey(key);
        break;

      case 12: // 过关结算
        // A key on the clear screen starts the closing sweep only once the count-up is in stage 3
        // and no sweep is running.
        if (clearAnimState == 3 && clearAnimTimer == 0) {
          clearAnimTimer = 10; // 启动过关动画
        }
        break;
    }
    heldKeyCode = key;
    lastKeyCode = key;
  }

  protected void handleMenuKey(int key) {
    // While the exit prompt is up, 6 confirms and returns to the menu, 7 cancels, and any other
    // key is ignored.
    if (exitConfirmOpen) {
      if (key == 6) {
        requestedState = 1;
        exitConfirmOpen = false;
      } else if (key == 7) {
        exitConfirmOpen = false;
      }
      return;
    }
    if (key == GameConfig.keyFire || key == GameConfig.keyFireAlt) {
      if (menuSelection == 0) {
        // 暂停菜单：返回游戏
        requestedState = 9; // 进入游戏状态
        int t = 0;
        if (GameConfig.selectedLevel < 9) {
          t = 1;
        } else if (GameConfig.selectedLevel < 15) {
          t = 2;
        } else if (GameConfig.selectedLevel < 20) {
          t = 3;
        } else if (GameConfig.selectedLevel < 23) {
          t = 4;
        }
        SoundManager.playMidi(t, -1);
      } else if (menuSelection == 1) {
        // 重置关卡
        requestedState = 13;
      } else if (menuSelection == 2) {
        // Toggling only flips the flag; music is not restarted here.
        if (SoundManager.audioEnabled) {
          // 关闭声音
          SoundManager.audioEnabled = false;
        } else {
          // 开启声音
          SoundManager.audioEnabled = true;
        }
      } else if (menuSelection == 3) {
        requestedState = 3; // 进入帮助界面
      } else if (menuSelection == 4) {
        exitConfirmOpen = true;
      }
    } else if (key == GameConfig.keyUp || key == GameConfig.keyUpAlt) {
      // Up and Down move the selection and clamp at rows 0 and 4.
      menuSelection--;
      if (menuSelection < 0) {
        menuSelection = 0;
      }
    } else if (key == GameConfig.keyDown || key == GameConfig.keyDownAlt) {
      menuSelection++;
      if (menuSelection > 4) {
        menuSelection = 4;
      }
    } else if (key == 6) {
      // 退出暂停菜单，返回游戏
      requestedState = 9; // 进入游戏状态
      int t = 0;
      if (GameConfig.selectedLevel < 9) {
        t = 1;
      } else if (GameConfig.selectedLevel < 15) {
        t = 2;
      } else if (GameConfig.selectedLevel < 20) {
        t = 3;
      } else if (GameConfig.selectedLevel < 23) {
        t = 4;
      }
      SoundManager.playMidi(t, -1);
    }
  }

  // 头顶骷髅时（curseIndex >= 0）方向键左右、上下互换
  protected void handlePlayKey(int key) {
    // Any key closes an open help overlay; otherwise keys act only while the hero's action is
    // below 12.
    if (!helpOverlayOpen) {
      if (player.getAction(0) < 12) {
        if (key == GameConfig.keyUp || key == GameConfig.keyUpAlt) {
          // With no curse, Up jumps from standing; under a curse Up does what Down normally does
          // and Down jumps instead. Left and Right swap in the same way.
          if (Hero.curseIndex < 0) {
            // 只有站在地板上才能跳跃
            if (Hero.actionState == 0 && Hero.velY == 0) {
              Hero.velY = Hero.jumpSpeed; // 上升
              Hero.actionState = 2;
            }
          } else if (Hero.actionState == 0 && Hero.velY == 0) {
            SoundManager.playSfx(2, 1);
            Hero.actionState = 3;
          }
        } else if (key == GameConfig.keyLeft || key == GameConfig.keyLeftAlt) {
          if (Hero.curseIndex < 0) {
            if (Hero.actionState == 0 && Hero.velY == 0) {
              // Starting a walk from standing adds a hop: -5 when edgeAhead is 0, -8 otherwise.
              if (Hero.edgeAhead == 0) {
                Hero.velY = -5;
              } else {
                Hero.velY = -8;
              }
              Hero.actionState = 1;
            }
            Hero.velX = -4;
            player.setFlipped(0, true);
          } else {
            if (Hero.actionState == 0 && Hero.velY == 0) {
              if (Hero.edgeAhead == 0) {
                Hero.velY = -5;
              } else {
                Hero.velY = -8;
              }
              Hero.actionState = 1;
            }
            Hero.velX = 4;
            player.setFlipped(0, false);
          }
        } else if (key == GameConfig.keyFire || key == GameConfig.keyFireAlt) {
          // Fire toggles the help picture when a target is offered, otherwise throws if something
          // is carried.
          if (selectedTargetIndex >= 0) {
            helpOverlayOpen = !helpOverlayOpen; // 切换关卡帮助显示状态
          } else if (Hero.carriedItems > 0) {
            // 只有携带物品时才能投掷
            SoundManager.playSfx(2, 1);
            Hero.actionState = 4;
          }
        } else if (key == GameConfig.keyRight || key == GameConfig.keyRightAlt) {
          if (Hero.curseIndex < 0) {
            if (Hero.actionState == 0 && Hero.velY == 0) {
              if (Hero.edgeAhead == 0) {
                Hero.velY = -5;
              } else {
                Hero.velY = -8;
              }
              Hero.actionState = 1;
            }
            Hero.velX = 4;
            player.setFlipped(0, false);
          } else {
            if (Hero.actionState == 0 && Hero.velY == 0) {
              if (Hero.edgeAhead == 0) {
                Hero.velY = -5;
              } else {
                Hero.velY = -8;
              }
              Hero.actionState = 1;
            }
            Hero.velX = -4;
            player.setFlipped(0, true);
          }
        } else if (key == GameConfig.keyDown || key == GameConfig.keyDownAlt) {
          if (Hero.curseIndex < 0) {
            if (Hero.actionState == 0 && Hero.velY == 0) {
              SoundManager.playSfx(2, 1);
              Hero.actionState = 3;
            }
          } else if (Hero.actionState == 0 && Hero.velY == 0) {
            Hero.velY = Hero.jumpSpeed;
            Hero.actionState = 2;
          }
        } else if (key == GameConfig.keyRespawn) {
          // 请求回到存档位置
          pendingMoveFlag = true;
          // Respawn marks the move and starts sequence 13 unless the hero has no health or is
          // already in action 13; updateGame finishes the move at frame 36.
          if (player.health > 0 && player.getAction(0) != 13) {
            player.setSequence(0, 13, 0);
          }
        } else if (key == 6) {
          // 进入暂停菜单
          requestedState = 2;
          if (selectedTargetIndex >= 0) {
            // Pausing with a target offered stores -layer - 10, which is negative so the overlay
            // closes; a layer of 3 becomes -13.
            selectedTargetIndex = -trapLayer.getLayer(selectedTargetIndex) - 10;
          }
        }
      }
    } else {
      helpOverlayOpen = !helpOverlayOpen; // 关闭关卡帮助
      // Closing stores -index - 10, so 2 becomes -12, keeping it negative so drawHelpOverlay
      // resets.
      selectedTargetIndex = -selectedTargetIndex - 10;
    }
  }

  protected void keyReleased(int keyCode) {
    // Releases on the quit pages compare the raw codes 6 and 7.
    if (quitPagesOpen) {
      if (quitPage == 0) {
        switch (keyCode) {
          case 6:
            quitPagesOpen = false;
            break;
          case 7:
            quitPage = 1;
            break;
        }
      } else {
        switch (keyCode) {
          case 6:
            Midlet.instance.openWebsite();
            Midlet.instance.exitGame();
            break;
          case 7:
            Midlet.instance.exitGame();
            break;
        }
      }
      return;
    }
    pendingKeyReleaseCode = Math.abs(keyCode);
  }

  protected void handleKeyRelease(int key) {
    switch (currentState) {
      case 9:
        releaseAction(key);
        break;
      default:
        break;
    }
    // Held and last key are cleared only if they still refer to this key, so releasing an older
    // key does not cancel a newer one.
    if (lastKeyCode == key) {
      lastKeyCode = 0;
    }
    if (heldKeyCode == key) {
      heldKeyCode = 0;
    }
  }

  protected void releaseAction(int key) {
    if (key == GameConfig.keyUp || key == GameConfig.keyUpAlt) {
      if (player.getAction(0) == 0) {
      }
    } else if (key == GameConfig.keyLeft || key == GameConfig.keyLeftAlt) {
      // Releasing Left or Right stops horizontal motion and cuts off the rising part of a walking
      // hop.
      if (Hero.actionState == 1 && Hero.velY < 0) { // 空中上升时
        Hero.velY = 0; // 停止上升
      }
      Hero.velX = 0;
    } else if (key == GameConfig.keyFire || key == GameConfig.keyFireAlt) {
      if (player.getAction(0) == 0) {
      }
    } else if (key == GameConfig.keyRight || key == GameConfig.keyRightAlt) {
      if (Hero.actionState == 1 && Hero.velY < 0) { // 空中上升时
        Hero.velY = 0; // 停止上升
      }
      Hero.velX = 0;
    } else if (key == GameConfig.keyDown || key == GameConfig.keyDownAlt) {
      if (player.getAction(0) == 0) {
      }
    } else if (key == GameConfig.keySpecial || key == 6 || key == 7) {
    }
  }

  private void drawLoading(Graphics g) {
    // The screen is cleared to black once per load; the star animation then paints over it frame
    // after frame.
    if (loadingScreenCleared == 0) {
      // 首次进入加载画面时清屏
      loadingScreenCleared++;
      g.setClip(0, 0, 240, 320);
      g.setColor(0x000000);
      g.fillRect(0, 0, 240, 320);
    }
    drawStarfield(g);
    if (loadingScreenVisible) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0xFF0000);
      g.drawString("为了更流畅的游戏", 20, 100, Graphics.TOP | Graphics.LEFT);
      g.drawString("一次载入大量资源", 20, 140, Graphics.TOP | Graphics.LEFT);
      g.drawString("请稍后。。。", 20, 180, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void drawStarfield(Graphics g) {
    try {
      // 帧计数器增加
      frameCounter = frameCounter + 1;
      // The first call loads the star strip, builds the fade tile from one repeated pixel value
      // and blackens the screen.
      if (starfieldImage == null) {
        try {
          // 尝试加载星星图片
          starfieldImage = Image.createImage("/ui/25.png");
        } catch (Exception e) {
          // 处理加载异常
          lastErrorText = "noImage" + e.toString();
          System.out.println("noImage" + e.toString());
        }
        int n = 32 * 32;
        int bg = 687865856;
        // 半透明遮罩的像素数据
        int[] p = new int[n];
        for (int i = 0; i < n; i++) {
          p[i] = bg;
        }
        // 创建一个32x32的半透明图片
        starfieldTile = Image.createRGBImage(p, 32, 32, true);
        // 设置当前绘制区域为整个屏幕
        g.setClip(0, 0, 240, 320);
        // 设置绘制颜色为黑色
        g.setColor(0x000000);
        // 填充整个屏幕为黑色
        g.fillRect(0, 0, 240, 320);
      }
      // 每 4 帧更新一次画面
      if (frameCounter % 4 == 0) {
        // Every fourth frame the fade tile is laid over the screen in an 8 by 10 grid and one star
        // is drawn, so earlier stars dim step by step.
        int f = frameCounter / 4;
        // 用半透明图块覆盖全屏，形成拖尾
        for (int y = 0; y < 320; y += 32) {
          for (int x = 0; x < 240; x += 32) {
            g.drawImage(starfieldTile, x, y, Graphics.TOP | Graphics.LEFT);
          }
        }
        // 计算星星位置
        int cursorX = f * 22 % 240;
        // The star moves 22 pixels right and up per step, wrapping at the screen size: step 3
        // lands at (66, 254). Even steps draw frame 0 shifted 21 up and left, odd steps frame 1 at
        // the point.
        int cursorY = 320 - f * 22 % 320;
        // 奇偶帧交替使用两帧图像
        if (f % 2 == 0) {
          drawScrolledImage(starfieldImage, g, 21, 21, cursorX - 21, cursorY - 21, 0);
        } else {
          drawScrolledImage(starfieldImage, g, 21, 21, cursorX, cursorY, 1);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void drawScrolledImage(Image img, Graphics g, int lx, int ly, int x, int y, int dir) {
    int curClipX = g.getClipX();
    int curClipY = g.getClipY();
    int curClipW = g.getClipWidth();
    int curClipH = g.getClipHeight();
    // Shows frame dir of a strip of lx-wide frames: the clip is set to the target cell and the
    // image shifted left by dir * lx, then the caller's clip is restored.
    g.setClip(x, y, lx, ly);
    g.drawImage(img, x - dir * lx, y, Graphics.TOP | Graphics.LEFT);
    g.setClip(curClipX, curClipY, curClipW, curClipH);
    // 恢复到原来的剪裁区域
  }

  public static void saveGame() {
    int offsetX = TileMap.getOffsetX();
    int offsetY = TileMap.getOffsetY();
    int posX = player.getPosX(0);
    int posY = player.getPosY(0);
    // The stored level is the higher of the current level and MenuScreen.unlockedLevels.
    int unlockedLevel = GameConfig.selectedLevel;
    if (unlockedLevel < MenuScreen.unlockedLevels) {
      unlockedLevel = MenuScreen.unlockedLevels;
    }
    byte[] offsetXBytes = intToBytes(offsetX);
    byte[] offsetYBytes = intToBytes(offsetY);
    byte[] posXBytes = intToBytes(posX);
    byte[] posYBytes = intToBytes(posY);
    byte[] unlockedLevelBytes = intToBytes(unlockedLevel);
    byte[][] itemArray = new byte[][] { offsetXBytes, offsetYBytes, posXBytes, posYBytes, unlockedLevelBytes };
    try {
      // 保存游戏数据
      recordStore = RecordStore.openRecordStore("mySave", true);
      // Records 1 to 5 hold offsetX, offsetY, posX, posY and level; missing ones are appended and
      // existing ones overwritten. This relies on record ids in this store running 1, 2, 3 in
      // order.
      for (int i = 1; i < 6; i++) {
        if (recordStore.getNumRecords() < i) {
          recordStore.addRecord(itemArray[i - 1], 0, itemArray[i - 1].length);
        } else {
          recordStore.setRecord(i, itemArray[i - 1], 0, itemArray[i - 1].length);
        }
      }
      recordStore.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static int[] loadGame() {
    byte[] offsetXBytes = { 0 };
    byte[] offsetYBytes = { 0 };
    byte[] posXBytes = { 0 };
    byte[] posYBytes = { 0 };
    byte[] unlockedLevelBytes = { 0 };
    byte[][] itemArray = new byte[][] { offsetXBytes, offsetYBytes, posXBytes, posYBytes, unlockedLevelBytes };
    try {
      // 读取游戏数据
      recordStore = RecordStore.openRecordStore("mySave", true);
      System.out.println(recordStore.getNumRecords());
      // Fewer than five records yields five zeros; otherwise records 1 to 5 are read back in save
      // order.
      if (recordStore.getNumRecords() < 5) {
        recordStore.closeRecordStore();
        return new int[] { 0, 0, 0, 0, 0 }; // 如果记录数量不足，返回默认值
      }
      for (int i = 1; i < 6; i++) {
        if (recordStore.getNumRecords() >= i) {
          itemArray[i - 1] = recordStore.getRecord(i);
        }
      }
      recordStore.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
    int offsetX = bytesToInt(itemArray[0]);
    int offsetY = bytesToInt(itemArray[1]);
    int posX = bytesToInt(itemArray[2]);
    int posY = bytesToInt(itemArray[3]);
    int unlockedLevel = bytesToInt(itemArray[4]);
    int[] items = new int[] { offsetX, offsetY, posX, posY, unlockedLevel };
    return items;
  }

  public static void saveLevelBest(int level) {
    // 首次使用时为 23 个关卡建好记录
    if (!hasRecords("mySaveFen")) {
      // On first use 23 zero records are added so record n belongs to level n; hasRecords has
      // already created the store if it was missing.
      byte[] b1 = intToBytes(0);
      try {
        recordStore = RecordStore.openRecordStore("mySaveFen", true);
        for (int i = 1; i < 24; i++) {
          recordStore.addRecord(b1, 0, b1.length);
        }
        recordStore.closeRecordStore();
      } catch (Exception e) {

      }
    }
    // 保存关卡最高分
    byte[] levelBestBytes = intToBytes(levelBestScores[level - 1]);
    // Writes the in-memory best of that level into record number level.
    writeRecord("mySaveFen", levelBestBytes, level);
  }

  public static int readRecordScore(int level) {
    // 首次使用时为 23 个关卡建好记录
    if (!hasRecords("mySaveFen")) {
      // Same first-use setup as saveLevelBest, so reading a level before any save finds 0.
      byte[] b1 = intToBytes(0);
      try {
        recordStore = RecordStore.openRecordStore("mySaveFen", true);
        for (int i = 1; i < 24; i++) {
          recordStore.addRecord(b1, 0, b1.length);
        }
        recordStore.closeRecordStore();
      } catch (Exception e) {

      }
    }
    // 读取关卡最高分
    byte[] levelBestBytes = readRecord("mySaveFen", level);
    System.out.println(levelBestBytes);
    return bytesToInt(levelBestBytes);
  }

  public static byte[] intToBytes(int value) {
    // Little-endian: 2500 (0x09C4) becomes C4 09 00 00.
    byte[] rst = new byte[4];
    rst[0] = (byte) (value & 0xFF);
    rst[1] = (byte) ((value & 0xFF00) >> 8);
    rst[2] = (byte) ((value & 0xFF0000) >> 16);
    rst[3] = (byte) ((value & 0xFF000000) >> 24);
    return rst;
  }

  public static int bytesToInt(byte[] b) {
    // Each byte is masked after shifting to drop sign extension; b needs at least four bytes. C4
    // 09 00 00 gives 2500 again.
    return b[0] & 0xFF | (b[1] << 8) & 0xFF00 | (b[2] << 16) & 0xFF0000 | (b[3] << 24) & 0xFF000000;
  }

  public static void writeRecord(String recordName, byte[] data, int index) {
    try {
      recordStore = RecordStore.openRecordStore(recordName, true);
      // Record ids start at 1; when index is past the current count the data is appended, which
      // lands on index only if index is the next free id.
      if (recordStore.getNumRecords() < index) {
        // 如果记录数不足，添加新记录
        recordStore.addRecord(data, 0, data.length);
      } else {
        // 如果记录数足够，更新已有记录
        recordStore.setRecord(index, data, 0, data.length);
      }
      recordStore.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static byte[] readRecord(String recordName, int index) {
    // 读取指定索引的记录
    byte[] data = null;
    try {
      recordStore = RecordStore.openRecordStore(recordName, true);
      // 获取记录
      if (recordStore.getNumRecords() >= index) {
        // Stays null when the store has fewer than index records.
        data = recordStore.getRecord(index);
      }
      recordStore.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return data;
  }

  public static boolean hasRecords(String recordName) {
    // 检查是否有记录
    boolean hasRecords = false;
    try {
      // Opening with create set to true means the store exists afterwards, so a first call creates
      // an empty store and reports false.
      recordStore = RecordStore.openRecordStore(recordName, true);
      // 获取记录数量
      int numRecords = recordStore.getNumRecords();
      if (numRecords > 0) {
        hasRecords = true;
      }
      recordStore.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return hasRecords;
  }
}
