/*
 * Runs a side-scrolling fight on one Canvas: a thread from startThread calls repaint in a loop,
 * and paint advances and draws the game according to gameState. Key callbacks only set flags such
 * as lastKey, attacking, parrying and the special-attack switches. The next paintPlaying call
 * reads them to move actors, resolve hits, run the per-stage spawn script and draw the HUD. Actors
 * are fixed pools that are reset, not reallocated, and sprite sheets are loaded and dropped per
 * stage. Most fields are frame state written by one block and read by a later one, so block order
 * inside paintPlaying matters.
 */
package IxnoTix;

import engine.DefaultRenderer;
import engine.MenuCallback;
import engine.OptionMenu;
import engine.Renderer;
import engine.SpriteSheet;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Passes itself twice to OptionMenu in the constructor and receives the results through
 * onMenuAction. As a CommandListener it acts only on the menu command, and as a Runnable it is the
 * body of gameThread.
 */
public class BattleCanvas extends Canvas implements MenuCallback, Runnable, CommandListener {
   IxnoTixMIDlet midlet;
   /**
    * The loop in run continues only while the thread running it is the one stored here, so storing
    * another thread or null ends the old loop at its next check. startThread creates a thread only
    * when this is null.
    */
   public Thread gameThread;
   private OptionMenu menu;
   /**
    * Static, so a single form is shared by all instances, and each constructor call replaces it
    * with a new one bound to that canvas.
    */
   public static HighScoreForm highScoreForm;
   Command menuCommand;
   Command backCommand;
   /**
    * screenWidth comes from the canvas while screenHeight is fixed at 182 by the constructor.
    * centerX and centerY are their halves, 88 and 91 on a 176-pixel-wide screen, and centerX - 30
    * is the line where walking right turns into scrolling.
    */
   protected int screenWidth;
   protected int screenHeight;
   protected int centerX;
   protected int centerY;
   /**
    * Code of the key being held, in keypad style: 2 up, 4 left, 6 right, 8 down, 10 fire, 12
    * parry, 0 none. updatePlayerPose moves or poses the player by it every frame, keyReleased
    * clears it, and the dash detector compares it with lastAction.
    */
   private int lastKey = 0;
   /**
    * The player's hp is capped at 100 by the pickups. Its frame indexes the player sheet: 0-7
    * walking, 8-11 dashing, 12-13 parry, 14-25 the three swing levels, 26-27 dash attack, 28-29
    * soul attack, 30-37 being hit or grabbed, 38-39 getting up.
    */
   private Actor player;
   /**
    * Fixed pools where a slot is free while its active flag is off. enemies has six slots but
    * every per-frame loop stops at enemyCount (5), and enemyShots has five with shotCount (2) in
    * use.
    */
   private Actor[] enemies;
   private Actor[] enemyShots;
   /**
    * Scratch references reused by one loop after another in paintPlaying and paintEnemies; the hit
    * loops keep the enemy under test in currentShot. Neither keeps a meaning from one block to the
    * next.
    */
   private Actor currentActor;
   private Actor currentShot;
   /**
    * Drop slots left by defeated enemies. Type 10, 20, 30 or 80 is a soul worth that much energy,
    * and types 33, 34 and 35 are healing items. spawnEffect fills the first free one of
    * effectCount slots.
    */
   private Actor[] effects;
   /**
    * The four images of the soul attack. Type 0-2 draws soul1Image and type 3 draws soul2Image.
    */
   private Actor[] fallingSouls;
   /**
    * Projectile of the rage special. It is launched from the player on swing frame 4, moves 15 px
    * per frame and is dropped once it leaves the screen, which also ends ultimateActive.
    */
   private Actor fatalRay;
   /**
    * startNewGame always passes 1. The value picks the background branch in paintPlaying and
    * decides whether setStage fills in the pool sizes and base values.
    */
   private int stage;
   /**
    * Set by setStage(1): two live enemy shots, five enemy slots and twenty effect slots. Base hp,
    * attack and score are 10, 10 and 100, and the spawn code scales the base attack and score per
    * enemy kind.
    */
   private int shotCount;
   private int enemyCount;
   private int enemyBaseHp;
   private int enemyBaseAttack;
   private int enemyBaseScore;
   private int effectCount;
   /**
    * Shared source for the boss's per-frame grab roll, its guard roll and dodge direction, and the
    * falling souls' start positions and images.
    */
   private Random random;
   /**
    * Shift of the ground and sky tiles, which are drawn at 0, centerX and screenWidth minus this
    * value. It wraps to 0 on reaching centerX, so after a wrap each tile sits where its right-hand
    * neighbour started.
    */
   private int scrollX;
   /**
    * Shift of the grass foreground and the midground sprites. It wraps at screenWidth, and the
    * second copy of each is drawn one screen width further right to take over.
    */
   private int mapScroll;
   /**
    * Vertical shift of the story and credits text, lowered 2 px per frame by paintTitleStory and
    * paintCreditsScreen and set back to 0 when the battle wipe ends.
    */
   private int introOffset;
   /**
    * Runs modulo 2 during battle, where most animation steps only on frames where it is 1, and
    * modulo 4 on the title and credits, where values 2 and 3 shift the flames.
    */
   private int animFrame = 1;
   private int stepTimer = 1;
   private int blinkFrame = 0;
   private int flashFrame = 0;
   private int soulFrame = 0;
   /**
    * Raised by kills (each enemy's score value) and by healing items. The HUD draws its lowest six
    * decimal digits.
    */
   private int score;
   /**
    * Starts at 5. A knockdown that is not survived takes one, the game ends when it reaches 0, and
    * beating the sub-boss adds one.
    */
   private int lives = 5;
   /**
    * Scratch values for the score digits: displayScore is divided by 10 per digit and digitOffset
    * moves 7 px left per digit, then goes back to 0.
    */
   private int displayScore;
   private int digitOffset = 0;
   /**
    * Counted up at the end of each battle frame while waveCleared is false and zeroed otherwise.
    * Stage scripts read it for their first spawn.
    */
   private int idleTicks = 0;
   /**
    * -100 and -200 each advance in run after one second, -2 advances on any key, -1 on key 5, and
    * 3 when its wipe finishes. 1 becomes 0 when the boss's knockdown ends with no hp left, and 1
    * becomes 2 when the last life is lost.
    */
   private int gameState = -100;
   /**
    * while set, bullets and melee cannot hurt the player and the sprite blinks. immuneTimer clears
    * it at 20.
    */
   private boolean immune = false;
   private int immuneTimer = 0;
   /**
    * The two facing flags are always written as opposites by the key handler and resetAfterHit.
    * Attacks, hit boxes, pickups and knockdown direction read facingRight, and scrolling reads
    * facingLeft.
    */
   private boolean facingLeft = false;
   private boolean facingRight = true;
   /**
    * Set by any direction key and cleared by any key release. It drives scrolling, the walk cycle
    * and the idle pose.
    */
   private boolean moveHeld = false;
   /**
    * Set by fire. It is cleared when the swing's comboStep runs out, or when chargeTimer reaches 7
    * after a dash attack.
    */
   private boolean attacking = false;
   /**
    * Pose index inside the current swing, advanced once per frame by updatePlayerPose. Normal
    * swings only deal damage on step 2, and the fatal ray is launched on step 4.
    */
   private int comboStep = 0;
   private int groundY;
   private int enemyLaneY;
   private int enemyLaneY2;
   private int playerLaneY;
   /**
    * Frames of the current knockdown. Each call to playerHitAnimation advances it, and at 20 the
    * knockdown is resolved either as a lost life or, with survivedHit, as getting back up.
    */
   private int hitTimer = 0;
   /**
    * True between waves and false while a wave is being fought. The kill target sets it, and the
    * screen lock clears it. While true it zeroes idleTicks and lets flashTimer run the go hint.
    */
   private boolean waveCleared = true;
   /**
    * Dash state. lastAction is the key last released (10 after fire, -1 when the double-tap window
    * lapses), dashTimer times that window, and chargeTimer counts a dash attack's frames from 1 up
    * to 7.
    */
   private boolean dashing = false;
   private int dashTimer = 0;
   private int lastAction = 0;
   private int chargeTimer = 0;
   /**
    * Id of the enemy hit last, so a second swing at the same enemy can raise comboLevel. It is set
    * to -1 when an enemy's hurtTimer reads 20.
    */
   private int lastEnemy = -1;
   /**
    * Enemy portrait and health bar shown on the right of the HUD. Each spawn and each hit updates
    * them, a kill resets them to -1 and 0, and the bar is hidden while the hp value is 0.
    */
   private int hudEnemyHp = 0;
   private int hudEnemyType = -1;
   /**
    * Pixels still to scroll before the next wave locks the screen. It starts at one screen width
    * and is raised back to that width when a wave is cleared.
    */
   private int remainingScroll;
   /**
    * While set, scrolling is off and the player may walk or dash past centerX - 30 up to the right
    * edge.
    */
   private boolean scrollLocked = false;
   /**
    * Position in the current stage's spawn script, raised by one on every spawn and zeroed when
    * the stage advances. Each script step waits for its own subStep value.
    */
   private int subStep = 0;
   /**
    * Kills in the current stage, from sword, ray or soul attack. It is zeroed when it reaches
    * stageKillTargets[stageIndex].
    */
   private int killCount = 0;
   /**
    * Set on every frame of a swing after its first frame and cleared when the swing ends. Fire is
    * refused while attacking and comboReady are both set, and a hit can raise comboLevel only
    * while it is clear.
    */
   private boolean comboReady = false;
   private int facingFlag = 0;
   /**
    * Kills needed for stage indexes 0 to 13. Each script in paintPlaying spawns exactly this many
    * enemies for its index, and indexes 5 and 12 need one kill, for the single sub-boss and the
    * single boss.
    */
   private int[] stageKillTargets = {6, 10, 12, 12, 6, 1, 6, 10, 10, 14, 10, 6, 1, 1};
   /**
    * Picks the spawn script and kill target. It reaches 13 when the boss falls, and the ending
    * wipe moves it to 14 for the credits.
    */
   private int stageIndex = 0;
   /**
    * Delay counter for timed spawns. It is raised once per free enemy slot checked, not once per
    * frame, so with four free slots a threshold of 60 is met in 15 frames.
    */
   private int phaseTimer = 0;
   /**
    * parrying is on while key 7 is held, for at most 20 frames. parryTimer counts those frames and
    * then ten more, during which a new parry is refused.
    */
   private boolean parrying = false;
   private int parryTimer = 0;
   /**
    * Drives the blinking go hint between waves. flashTimer counts while waveCleared is set and the
    * walk-in is done, showHint is on for counts 9-17, and the count restarts after 35.
    */
   private int flashTimer = 0;
   private boolean showHint = false;
   /**
    * Soul gauge filled by picking up soul drops, capped at 220 each frame. At 200 or more key 3
    * starts the soul attack, which empties it.
    */
   private int energy = 0;
   /**
    * Rage gauge raised by damage taken and by each parry, capped at 120. At 120 key 1 fires the
    * fatal ray, which empties it.
    */
   private int rage = 0;
   /**
    * Soul attack in progress. soulAttackTick counts its frames, and after 50 the damage lands and
    * the attack ends.
    */
   private boolean soulAttack = false;
   private int soulAttackTick = 0;
   /**
    * Fatal-ray special in progress. It runs the swing poses, launches fatalRay on step 4 and ends
    * when the ray leaves the screen.
    */
   private boolean ultimateActive = false;
   private int soulAttackStep = 0;
   private int spareCounterA = 0;
   /**
    * Frames of the walk-in at the start of play. The player moves 3 px per frame until it reaches
    * 15, and handleGameKey ignores keys until then.
    */
   private int introTicks = 0;
   /**
    * comboWindowTimer restarts at 1 on every accepted fire press. comboWindow stays open while it
    * counts to 10, and a hit can only raise comboLevel while it is open.
    */
   private int comboWindowTimer = 0;
   private boolean comboWindow = true;
   /**
    * set when a hit leaves hp above zero. The knockdown then ends without costing a life, and
    * immuneTimer holds meanwhile.
    */
   private boolean survivedHit;
   /**
    * Boss grab state. chargeStep counts the grab's frames, chargeKind 0 grabs a player on the
    * boss's left and 1 one on its right, and the saved y values restore both when a stun breaks
    * the grab.
    */
   private boolean bossCharging;
   private int chargeStep;
   private int savedPlayerY;
   private int savedBossY;
   private int chargeKind;
   /**
    * Frames of the current row wipe. At 30 the wipe is complete and its branch moves on.
    */
   private int paintStep;
   private int spareCounterB;
   /**
    * One entry per 10-pixel band of the screen. Each wiped band draws its top 10 minus this value
    * pixels, so 10 hides the band and any value of 0 or less shows all of it.
    */
   private int[] rowOffsets = new int[21];
   /**
    * While set, paintTitleStory stops lowering introOffset; resetGame and the end of the battle
    * wipe clear it.
    */
   private boolean timerPaused;
   /**
    * Set once the credits have scrolled to their last position.
    */
   private boolean creditsDone;
   private boolean stageDone;
   /**
    * Total pixels scrolled since the game started. The midground sprites appear once it reaches
    * half a screen width.
    */
   private int scrollDistance;
   /**
    * Holds the source image of one sprite sheet while that sheet is built. It is nulled before
    * each load so only one such image is referenced at a time.
    */
   private Image tempImage;
   /**
    * Images drawn whole. loadSprites loads the battle ones, the intro and flame images serve the
    * title and ending, and the stage 5 and 12 blocks drop and reload several of them.
    */
   private Image bulletImage;
   private Image goImage;
   private Image flameImage;
   private Image viewImage;
   private Image groundImage;
   private Image grassImage;
   private Image stateImage;
   private Image splashImage;
   private Image introImage;
   private Image soul1Image;
   private Image soul2Image;
   private Image endImage;
   /**
    * Sprite sheets, each built from one image. loadSprites makes the player, boxing, sword and
    * effect sheets. gunSprite is first made in the stage 6 block, sbossSprite in stage 5, and the
    * boss sheets in stage 12.
    */
   private SpriteSheet playerSprite;
   private SpriteSheet boxingSprite;
   private SpriteSheet gunSprite;
   private SpriteSheet swordSprite;
   private SpriteSheet sbossSprite;
   private SpriteSheet itemSprite;
   private SpriteSheet soulSprite;
   private SpriteSheet numberSprite;
   private SpriteSheet headSprite;
   private SpriteSheet midViewSprite;
   private SpriteSheet defenseraySprite;
   private SpriteSheet dustSprite;
   private SpriteSheet symbolSprite;
   private SpriteSheet lightSprite;
   private SpriteSheet flashSprite;
   private SpriteSheet fatalraySprite;
   private SpriteSheet bloodSprite;
   private SpriteSheet bossDefenseSprite;
   private SpriteSheet bossShadowSprite;
   private SpriteSheet bossSwordSprite;
   private SpriteSheet bossSprite;
   boolean running = true;
   /**
    * Written by the UI thread in commandAction and onMenuAction and read by the game thread's wait
    * loop in run; volatile makes each change visible to that loop.
    */
   volatile boolean menuOpen = false;
   String titleText;
   String helpText;
   String aboutText;
   String statusText;
   boolean splashShown = false;
   Renderer renderer = new DefaultRenderer();
   /**
    * Created again on every paint in states -100 and -200 and dropped by run after the second
    * opening image.
    */
   Image openingImage;

   /**
    * Builds the menu and the form, fixes the screen geometry and lanes, and loads only the two
    * title images; the battle images wait for setStage. It does not start gameThread.
    */
   public BattleCanvas(IxnoTixMIDlet midlet) {
      this.midlet = midlet;
      highScoreForm = new HighScoreForm(this);
      // The labels are in the order of onMenuAction's cases 0 to 4: resume, restart, help, service
      // information, exit.
      String[] items = new String[]{"返回游戏", "重新游戏", "游戏帮助", "客服信息", "退出游戏"};
      this.menu = new OptionMenu(IxnoTixMIDlet.display, this, this, items);
      this.screenWidth = this.getWidth();
      // The play area height is a constant rather than getHeight(). The status bar, the wipes and
      // the off-screen test for enemies are all placed from it.
      this.screenHeight = 182;
      // The first wave locks the screen after one full screen width of scrolling.
      this.remainingScroll = this.screenWidth;
      System.out.println("width=" + this.screenWidth);
      System.out.println("height=" + this.screenHeight);
      this.centerX = this.screenWidth / 2;
      this.centerY = this.screenHeight / 2;
      // With groundY 105 the lanes are 90 for the sub-boss and boss (minus 8 at spawn), 85 for the
      // upper enemy lane and 70 for the player. Kinds 8-13 spawn on groundY itself.
      this.groundY = 105;
      this.enemyLaneY = this.groundY - 25 + 10;
      this.enemyLaneY2 = this.groundY - 30 + 10;
      this.playerLaneY = this.groundY - 45 + 10;
      this.scrollX = 0;

      try {
         // Only the title images load here, and a failure is printed and leaves them null.
         this.introImage = Image.createImage("/res/introduce.png");
         this.flameImage = Image.createImage("/res/flame.png");
         this.setCommandListener(this);
         // the command is only added once the title screen takes a key.
         this.menuCommand = new Command("菜单", Command.EXIT, 2);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.random = new Random();
   }

   /**
    * Loads every image stage 1 needs and builds its sprite sheets, printing free memory between
    * steps. The gun, sub-boss and boss sheets are not built here; stages 5, 6 and 12 load them
    * when they begin. An exception stops the remaining loads and is only printed, leaving the
    * later fields null.
    */
   private void loadSprites() {
      try {
         this.bulletImage = Image.createImage("/res/bullet.png");
         this.viewImage = Image.createImage("/res/view.png");
         this.groundImage = Image.createImage("/res/ground.png");
         this.grassImage = Image.createImage("/res/grass.png");
         this.stateImage = Image.createImage("/res/state.png");
         this.goImage = Image.createImage("/res/go.png");
         this.soul1Image = Image.createImage("/res/soul-1.png");
         this.soul2Image = Image.createImage("/res/soul-2.png");
         // Between sheets the previous source image is dropped and a collection is requested, so
         // only one decoded sheet image is referenced at a time.
         System.gc();
         System.out.println("0:" + Runtime.getRuntime().freeMemory());
         this.tempImage = null;
         this.tempImage = Image.createImage("/res/e-boxing.png");
         // The numbers given to SpriteSheet.create for a file must stay the same where the stage
         // blocks rebuild that file's sheet, because each rebuild creates the sheet from scratch.
         this.boxingSprite = SpriteSheet.create(this.tempImage, 0, 0, 72, 168, 36, 24);
         System.out.println("1:" + Runtime.getRuntime().freeMemory());
         System.gc();
         this.tempImage = null;
         this.tempImage = Image.createImage("/res/e-sword.png");
         this.swordSprite = SpriteSheet.create(this.tempImage, 0, 0, 78, 234, 39, 26);
         System.out.println("2:" + Runtime.getRuntime().freeMemory());
         System.gc();
         this.tempImage = null;
         this.tempImage = Image.createImage("/res/player.png");
         this.playerSprite = SpriteSheet.create(this.tempImage, 0, 0, 80, 580, 40, 29);
         System.out.println("3:" + Runtime.getRuntime().freeMemory());
         System.gc();
         System.gc();
         this.tempImage = null;
         this.tempImage = Image.createImage("/res/number.png");
         this.numberSprite = SpriteSheet.create(this.tempImage, 0, 0, 66, 7, 6, 7);
         this.tempImage = null;
         this.tempImage = Image.createImage("/res/midview.png");
         this.midViewSprite = SpriteSheet.create(this.tempImage, 0, 0, 180, 22, 45, 22);
         this.tempImage = null;
         this.tempImage = Image.createImage("/res/head.png");
         this.headSprite = SpriteSheet.create(this.tempImage, 0, 0, 90, 15, 15, 15);
         this.tempImage = null;
         this.tempImage = Image.createImage("/res/defenseray.png");
         this.defenseraySprite = SpriteSheet.create(this.tempImage, 0, 0, 80, 29, 40, 29);
         this.tempImage = null;
         this.tempImage = Image.createImage("/res/dust.png");
         this.dustSprite = SpriteSheet.create(this.tempImage, 0, 0, 80, 16, 20, 16);
         this.tempImage = null;
         this.tempImage = Image.createImage("/res/soul.png");
         this.soulSprite = SpriteSheet.create(this.tempImage, 0, 0, 40, 18, 10, 18);
         this.tempImage = null;
         this.tempImage = Image.createImage("/res/item.png");
         this.itemSprite = SpriteSheet.create(this.tempImage, 0, 0, 48, 15, 16, 15);
         this.tempImage = null;
         this.tempImage = Image.createImage("/res/symbol.png");
         this.symbolSprite = SpriteSheet.create(this.tempImage, 0, 0, 8, 4, 4, 4);
         System.out.println("4:" + Runtime.getRuntime().freeMemory());
         this.tempImage = null;
         this.tempImage = Image.createImage("/res/light.png");
         this.lightSprite = SpriteSheet.create(this.tempImage, 0, 0, 110, 14, 55, 14);
         this.tempImage = null;
         this.tempImage = Image.createImage("/res/fatalray.png");
         this.fatalraySprite = SpriteSheet.create(this.tempImage, 0, 0, 92, 11, 46, 11);
         this.tempImage = null;
         this.tempImage = Image.createImage("/res/flash.png");
         this.flashSprite = SpriteSheet.create(this.tempImage, 0, 0, 92, 25, 23, 25);
         System.out.println("all loaded:" + Runtime.getRuntime().freeMemory());
         this.tempImage = null;
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Drops the temporary sheet source and requests a collection. Any failure is ignored.
    */
   private void releaseTempImage() {
      try {
         this.tempImage = null;
         System.gc();
      } catch (Exception e) {
      }

   }

   /**
    * Used by resetGame: drops every sprite sheet and the end image, then reloads just the intro
    * and flame images that the title screen needs.
    */
   private void releaseSprites() {
      this.tempImage = null;
      this.endImage = null;
      this.sbossSprite = null;
      this.bossSprite = null;
      this.bloodSprite = null;
      this.bossDefenseSprite = null;
      this.bossShadowSprite = null;
      this.bossSwordSprite = null;
      this.boxingSprite = null;
      this.gunSprite = null;
      this.swordSprite = null;
      this.playerSprite = null;
      this.numberSprite = null;
      this.midViewSprite = null;
      this.headSprite = null;
      this.symbolSprite = null;
      this.defenseraySprite = null;
      this.dustSprite = null;
      this.soulSprite = null;
      this.itemSprite = null;
      this.lightSprite = null;
      this.fatalraySprite = null;
      this.flashSprite = null;
      System.gc();

      try {
         this.introImage = Image.createImage("/res/introduce.png");
         this.flameImage = Image.createImage("/res/flame.png");
         System.out.println("restart:" + Runtime.getRuntime().freeMemory());
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Returns to the scrolling title (state -1) with every game counter cleared. The new battle is
    * only built by startNewGame when key 5 is pressed there.
    */
   private void resetGame() {
      this.gameState = -1;
      this.lives = 5;
      this.score = 0;
      this.introTicks = 0;
      this.stageIndex = 0;
      this.subStep = 0;
      this.killCount = 0;
      this.phaseTimer = 0;
      this.idleTicks = 0;
      this.waveCleared = true;
      this.scrollLocked = false;
      this.dashing = false;
      this.dashTimer = 0;
      this.lastAction = 0;
      this.lastEnemy = -1;
      this.hudEnemyHp = 0;
      this.hudEnemyType = -1;
      this.energy = 0;
      this.rage = 0;
      this.remainingScroll = this.screenWidth;
      this.flashTimer = 0;
      this.showHint = false;
      this.paintStep = 0;
      this.timerPaused = false;
      this.soulAttack = false;
      this.soulAttackTick = 0;
      this.ultimateActive = false;
      this.soulAttackStep = 0;
      this.introOffset = 0;
      this.stageDone = false;
      this.scrollDistance = 0;
      this.bossCharging = false;
      this.chargeStep = 0;
      this.survivedHit = false;
      this.hitTimer = 0;
      // The first restart from the menu starts gameThread if it does not exist yet.
      if (this.gameThread == null) {
         this.startThread();
      }

      // Sprite release comes last so the title's images are reloaded after the heavy sheets have
      // been let go.
      this.releaseSprites();
   }

   /**
    * respawn after a lost life at the centre line. immuneTimer 3 gives 17 frames of blinking
    * immunity.
    */
   private void resetAfterHit() {
      this.player.reset();
      // centerX - 30 is the scroll line, so the player reappears where walking right begins to
      // scroll the level.
      this.player.setup(this.centerX - 30, this.playerLaneY, 100, 10, 1);
      this.hitTimer = 0;
      this.facingRight = true;
      this.facingLeft = false;
      this.moveHeld = false;
      this.attacking = false;
      this.immune = true;
      this.immuneTimer = 3;
   }

   /**
    * Builds fresh actor pools and starts stage 1. It is called from the title on key 5, while
    * state 3's wipe is beginning.
    */
   private void startNewGame() {
      this.createActors();

      // Offsets of 10 make every wipe row start hidden, so state 3 first shows the story
      // unchanged.
      for (int i = 0; i < this.rowOffsets.length; ++i) {
         this.rowOffsets[i] = 10;
      }

      this.player.reset();
      // The player starts 20 px off the left edge; the walk-in adds 3 px for 15 frames, ending at
      // x 25.
      this.player.setup(-20, this.playerLaneY, 100, 10, 1);
      this.facingRight = true;
      this.facingLeft = false;
      this.moveHeld = false;
      this.attacking = false;
      this.scrollX = 0;
      this.mapScroll = 0;
      // setStage needs the pools from createActors, since it resets every slot.
      this.setStage(1);
   }

   /**
    * Sets the stage's pool sizes and base values and clears the pools, then loads the sprites.
    * Only stage 1 has values here, so any other number would keep those of an earlier call.
    */
   private void setStage(int stage) {
      this.stage = stage;
      if (this.stage == 1) {
         this.shotCount = 2;
         this.enemyCount = 5;
         this.enemyBaseHp = 10;
         this.enemyBaseAttack = 10;
         this.enemyBaseScore = 100;
         this.effectCount = 20;
      }

      // All six enemy slots, the five shot slots, the first five effect slots and the four souls
      // are reset, and the sheets load afterwards.
      for (int i = 0; i < 6; ++i) {
         this.enemies[i].reset();
         this.enemies[i].hp = this.enemyBaseHp;
         // enemy shots take enemyBaseAttack as their attack, so each bullet costs 10 hp.
         this.enemies[i].attack = this.enemyBaseAttack;
      }

      for (int i = 0; i < 5; ++i) {
         this.enemyShots[i].reset();
         this.enemyShots[i].attack = this.enemyBaseAttack;
      }

      for (int i = 0; i < 5; ++i) {
         this.effects[i].reset();
      }

      for (int i = 0; i < 4; ++i) {
         this.fallingSouls[i].reset();
      }

      this.fatalRay.reset();
      this.loadSprites();
   }

   /**
    * Allocates the player, six enemies, five shots, twenty effects, four falling souls and the
    * ray. Later code resets these objects instead of replacing them.
    */
   private void createActors() {
      this.player = new Actor();
      this.enemies = new Actor[6];

      for (int i = 0; i < 6; ++i) {
         this.enemies[i] = new Actor();
      }

      this.enemyShots = new Actor[5];

      for (int i = 0; i < 5; ++i) {
         this.enemyShots[i] = new Actor();
      }

      this.effects = new Actor[20];

      for (int i = 0; i < 20; ++i) {
         this.effects[i] = new Actor();
      }

      this.fallingSouls = new Actor[4];

      for (int i = 0; i < 4; ++i) {
         this.fallingSouls[i] = new Actor();
      }

      this.fatalRay = new Actor();
   }

   /**
    * Called for every repaint from run. The opening images are drawn directly, and every other
    * state clears to white and hands over to one painter, so all game logic runs at the repaint
    * rate.
    */
   public void paint(Graphics graphics) {
      try {
         // The opening image is loaded again on every call. A failed load is swallowed and the
         // frame falls through to the plain white fill below.
         if (this.gameState == -100 || this.gameState == -200) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.openingImage = this.gameState == -100 ? Image.createImage("/res/first.png") : Image.createImage("/res/box.png");
            graphics.setColor(255, 255, 255);
            // The image is centred at 88, 102 inside a 176 by 204 fill.
            graphics.fillRect(0, 0, 176, 204);
            graphics.drawImage(this.openingImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
            return;
         }
      } catch (Exception e) {
      }

      // Fill white under whichever screen follows.
      graphics.setGrayScale(255);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      if (this.gameState == -2) {
         this.paintLogo(graphics);
      }

      if (this.gameState == -1) {
         this.paintTitleStory(graphics);
      }

      if (this.gameState == 2) {
         this.paintFadeOut(graphics);
      }

      if (this.gameState == 0 || this.gameState == 1 || this.gameState == 3 || this.gameState == 4) {
         this.paintPlaying(graphics);
      }

      // During the battle wipe this also fills a strip at y 187 below the 182-pixel play area and
      // turns full-screen mode off on each frame.
      if (this.gameState == 3) {
         graphics.setColor(107, 107, 239);
         graphics.fillRect(0, 187, 176, 17);
         System.out.println("afdadfadsf");
         this.setFullScreenMode(false);
      }

   }

   /**
    * One game step for states 0, 1, 3 and 4. State 0 runs the ending wipe and credits, state 3 the
    * wipe from the story into battle, and any other state one battle frame. That frame goes
    * through background, scrolling, enemy AI and spawns, bullets, player attacks, kill target,
    * enemy attacks, drawing, pickups, soul attack and HUD. The tail after it runs in all these
    * states.
    */
   protected void paintPlaying(Graphics graphics) {
      if (this.gameState == 0) {
         // stageIndex is 13 when the boss falls, because its kill met stage 12's one-kill target.
         // This wipe then lays the story background over the battlefield, and index 14 scrolls the
         // credits.
         if (this.stageIndex == 14) {
            this.paintCreditsScreen(graphics);
         } else if (this.stageIndex == 13) {
            this.paintBackground(graphics);

            // Each band shows only its top 10 - rowOffsets[i] pixels of the intro screen, so a
            // band appears once updateWipe has pushed its offset below 10.
            for (int i = 0; i < 21; ++i) {
               graphics.setClip(0, i * 10, this.screenWidth, 10 - this.rowOffsets[i]);
               this.paintIntroScreen(graphics);
            }

            // After 30 calls every band is open: band i starts opening on call i + 1, and each
            // call opens a started band 3 px more.
            this.updateWipe(graphics);
            ++this.paintStep;
            if (this.paintStep >= 30) {
               this.stageIndex = 14;
               this.paintStep = 0;

               for (int i = 0; i < this.rowOffsets.length; ++i) {
                  this.rowOffsets[i] = 10;
               }
            }
         }
      } else if (this.gameState == 3) {
         // State 3 is entered from the title with key 5. The story is redrawn where the title left
         // it, with its text held still, and the battlefield is uncovered band by band on top.
         graphics.drawImage(this.introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.introImage, 40, 0, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.introImage, 80, 0, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.introImage, 120, 0, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.introImage, 160, 0, Graphics.TOP | Graphics.LEFT);
         graphics.setColor(0);
         graphics.drawString("出击(数字5键开始)", this.centerX, this.screenHeight + 100 + this.introOffset, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString("消灭这些妖怪而", this.centerX, this.screenHeight + 80 + this.introOffset, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString("生物,强暴龙为了", this.centerX, this.screenHeight + 60 + this.introOffset, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString("危害着森林中的各种", this.centerX, this.screenHeight + 40 + this.introOffset, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString("一些妖怪,他们严重", this.centerX, this.screenHeight + 20 + this.introOffset, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString("   森林中突然出现了", this.centerX, this.screenHeight + this.introOffset, Graphics.TOP | Graphics.HCENTER);
         // animFrame does not advance in this branch, so the flames keep whichever of their two
         // positions the title's last frame left.
         if (this.animFrame != 0 && this.animFrame != 1) {
            graphics.drawImage(this.flameImage, -36, this.screenHeight - this.flameImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.flameImage, -36 + this.flameImage.getWidth(), this.screenHeight - this.flameImage.getHeight(), Graphics.TOP | Graphics.LEFT);
         } else {
            graphics.drawImage(this.flameImage, 0, this.screenHeight - this.flameImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.flameImage, this.flameImage.getWidth(), this.screenHeight - this.flameImage.getHeight(), Graphics.TOP | Graphics.LEFT);
         }

         for (int i = 0; i < 21; ++i) {
            graphics.setClip(0, i * 10, this.screenWidth, 10 - this.rowOffsets[i]);
            this.paintBackground(graphics);
         }

         this.updateWipe(graphics);
         ++this.paintStep;
         // After 30 frames play starts (state 1). The story images are released, and
         // paintIntroScreen reloads them for the ending; the wipe bands are re-armed for the next
         // transition.
         if (this.paintStep >= 30) {
            this.gameState = 1;
            this.introImage = null;
            this.flameImage = null;
            this.introOffset = 0;
            this.timerPaused = false;
            System.gc();
            this.releaseTempImage();
            this.paintStep = 0;

            for (int i = 0; i < this.rowOffsets.length; ++i) {
               this.rowOffsets[i] = 10;
            }
         }
      } else {
         // Only stage 1 has a background branch, which draws the ground, sky, midground and HUD
         // portraits.
         switch (this.stage) {
            case 1:
               // Ground and sky tiles are drawn at three positions centerX apart, all shifted left
               // by scrollX.
               graphics.drawImage(this.groundImage, 0 - this.scrollX, this.viewImage.getHeight(), Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(this.groundImage, this.centerX - this.scrollX, this.viewImage.getHeight(), Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(this.groundImage, this.screenWidth - this.scrollX, this.viewImage.getHeight(), Graphics.TOP | Graphics.LEFT);
               // During a soul attack the sky and midground are skipped, and the sky band is
               // filled black while the player is not hurt.
               if (!this.soulAttack) {
                  graphics.drawImage(this.viewImage, 0 - this.scrollX, 0, Graphics.TOP | Graphics.LEFT);
                  graphics.drawImage(this.viewImage, this.centerX - this.scrollX, 0, Graphics.TOP | Graphics.LEFT);
                  graphics.drawImage(this.viewImage, this.screenWidth - this.scrollX, 0, Graphics.TOP | Graphics.LEFT);
                  // The midground sprites appear once the player has scrolled half a screen and
                  // cycle their four frames with flashFrame.
                  if (this.scrollDistance >= this.screenWidth / 2) {
                     this.midViewSprite.draw(graphics, this.flashFrame, 35 - this.mapScroll, this.playerLaneY, Graphics.TOP | Graphics.LEFT);
                     this.midViewSprite.draw(graphics, this.flashFrame, 211 - this.mapScroll, this.playerLaneY, Graphics.TOP | Graphics.LEFT);
                  }
               }

               if (this.soulAttack && !this.player.hurt) {
                  graphics.setColor(0, 0, 0);
                  graphics.setClip(0, 0, this.screenWidth, this.viewImage.getHeight());
                  graphics.fillRect(0, 0, this.screenWidth, this.viewImage.getHeight());
                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               }

               graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               // Player portrait on the left. On the right is the portrait of hudEnemyType's
               // group: boxers 1, gunners 3, swordsmen 2, sub-boss 4, boss 5.
               this.headSprite.draw(graphics, 0, 5, 5, Graphics.TOP | Graphics.LEFT);
               if (this.hudEnemyType == 0 || this.hudEnemyType == 3 || this.hudEnemyType == 8 || this.hudEnemyType == 11) {
                  this.headSprite.draw(graphics, 1, 155, 5, Graphics.TOP | Graphics.LEFT);
               }

               if (this.hudEnemyType == 1 || this.hudEnemyType == 4 || this.hudEnemyType == 9 || this.hudEnemyType == 12) {
                  this.headSprite.draw(graphics, 3, 155, 5, Graphics.TOP | Graphics.LEFT);
               }

               if (this.hudEnemyType == 2 || this.hudEnemyType == 5 || this.hudEnemyType == 10 || this.hudEnemyType == 13) {
                  this.headSprite.draw(graphics, 2, 155, 5, Graphics.TOP | Graphics.LEFT);
               }

               if (this.hudEnemyType == 6) {
                  this.headSprite.draw(graphics, 4, 155, 5, Graphics.TOP | Graphics.LEFT);
               }

               if (this.hudEnemyType == 7) {
                  this.headSprite.draw(graphics, 5, 155, 5, Graphics.TOP | Graphics.LEFT);
               }
               break;
            default:
               break;
         }

         // scroll the level while the player walks or dashes past the screen middle
         if (!this.scrollLocked) {
            // Walking scrolls 4 px a frame, but only when the player is at or right of centerX -
            // 30, holds a direction and is not facing left. While unlocked, the movement code
            // keeps the player's x from passing that line.
            if (this.player.active && this.player.x >= this.centerX - 30 && this.moveHeld && !this.facingLeft) {
               this.scrollX += 4;
               this.mapScroll += 4;
               this.scrollDistance += 4;
               this.remainingScroll -= 4;
               if (this.scrollX >= this.centerX) {
                  this.scrollX = 0;
               }

               if (this.mapScroll >= this.screenWidth) {
                  this.mapScroll = 0;
               }

               // Moving on hides the go hint and restarts its timer.
               if (this.showHint) {
                  this.showHint = false;
                  this.flashTimer = 0;
               }

               // Enemies in knockback and drops on the ground shift left with the ground so they
               // keep their place in the world. Enemies still on their feet are not shifted.
               for (int i = 0; i < this.enemyCount; ++i) {
                  this.currentActor = this.enemies[i];
                  if (this.currentActor.active && this.currentActor.hurt) {
                     this.currentActor.x -= 4;
                  }
               }

               for (int i = 0; i < this.effectCount; ++i) {
                  this.currentActor = this.effects[i];
                  if (this.effects[i].active) {
                     this.currentActor.x -= 4;
                  }
               }
            } else if (this.player.active && this.player.x >= this.centerX - 30 && this.dashing && !this.facingLeft) {
               this.scrollX += 10;
               this.mapScroll += 10;
               this.scrollDistance += 10;
               this.remainingScroll -= 10;
               if (this.scrollX >= this.centerX) {
                  this.scrollX = 0;
               }

               if (this.mapScroll >= this.screenWidth) {
                  this.mapScroll = 0;
               }

               if (this.showHint) {
                  this.showHint = false;
                  this.flashTimer = 0;
               }

               for (int i = 0; i < this.enemyCount; ++i) {
                  this.currentActor = this.enemies[i];
                  if (this.currentActor.active && this.currentActor.hurt) {
                     this.currentActor.x -= 8;
                  }
               }

               for (int i = 0; i < this.effectCount; ++i) {
                  this.currentActor = this.effects[i];
                  if (this.effects[i].active) {
                     this.currentActor.x -= 8;
                  }
               }
            }

            // once a screen width has been scrolled, scrolling stops and the wave starts.
            // waveCleared false lets idleTicks count up for the spawn script. scrollLocked lets the
            // player walk past the centre line, which the movement code otherwise blocks. On a
            // 176-pixel-wide screen this is 44 walking frames at 4 px, or 18 dash frames at 10 px.
            if (this.remainingScroll <= 0) {
               this.waveCleared = false;
               this.scrollLocked = true;
            }
         }

         // enemy AI per enemy type, or spawning of the next enemy from the stage script
         if (!this.soulAttack) {
            // Enemy AI and spawning are frozen during a soul attack, along with melee checks and
            // bullet movement.
            for (int i = 0; i < this.enemyCount; ++i) {
               this.currentActor = this.enemies[i];
               if (this.currentActor.active) {
                  // The nesting routes by type: 0 and 8 and also 3 and 11 are boxers, 1, 4, 9 and
                  // 12 gunners, 2 and 10 and also 5 and 13 swordsmen, 6 the sub-boss and 7 the
                  // boss. The group names follow the sheet paintEnemies draws for each type.
                  if (this.currentActor.type != 0 && this.currentActor.type != 8) {
                     if (this.currentActor.type != 3 && this.currentActor.type != 11) {
                        if (this.currentActor.type != 1 && this.currentActor.type != 4 && this.currentActor.type != 9 && this.currentActor.type != 12) {
                           if (this.currentActor.type != 2 && this.currentActor.type != 10) {
                              if (this.currentActor.type != 5 && this.currentActor.type != 13) {
                                 // The sub-boss alternates a walk-in strike, frames 12/13, with a
                                 // 90-pixel dash attack run on attackStep. Nothing here runs while
                                 // it is in knockback.
                                 if (this.currentActor.type == 6) {
                                    if (!this.currentActor.hurt) {
                                       if (this.currentActor.attackStep == 0) {
                                          // It faces left while more than 10 px right of a
                                          // right-facing player, or more than 30 px right of a
                                          // left-facing one, and faces right otherwise. Facing
                                          // only changes between dashes, so a dash keeps its
                                          // direction.
                                          if (this.facingRight && this.currentActor.x - this.player.x > -10 || !this.facingRight && this.currentActor.x - this.player.x > 30) {
                                             this.currentActor.facingRight = false;
                                          } else {
                                             this.currentActor.facingRight = true;
                                          }
                                       }

                                       // A ready sub-boss dashes when the player is 30-50 px ahead
                                       // on its left, or 50-70 px ahead on its right. Otherwise
                                       // cooldown ticks down, and readiness comes back once it
                                       // reaches 0.
                                       if (this.currentActor.attackReady && !this.currentActor.facingRight && this.currentActor.x - this.player.x > 30 && this.currentActor.x - this.player.x < 50 && this.currentActor.attackStep == 0) {
                                          this.currentActor.attackStep = 1;
                                       } else if (this.currentActor.attackReady && this.currentActor.facingRight && this.player.x - this.currentActor.x > 50 && this.player.x - this.currentActor.x < 70 && this.currentActor.attackStep == 0) {
                                          this.currentActor.attackStep = 1;
                                       } else if (this.currentActor.cooldown > 0) {
                                          --this.currentActor.cooldown;
                                       } else if (this.currentActor.cooldown == 0 && this.currentActor.attackStep == 0) {
                                          this.currentActor.attackReady = true;
                                       }

                                       // Between dashes it closes distance at 5 px, then lines up
                                       // vertically at 2 px until its y is 7-10 px below the
                                       // player's, and only then strikes. A stunned sub-boss skips
                                       // every step but a strike already under way.
                                       if (this.currentActor.attackStep == 0) {
                                          if (!this.currentActor.stunned && !this.currentActor.facingRight && this.currentActor.x - this.player.x >= 50) {
                                             this.currentActor.x -= 5;
                                          } else if (!this.currentActor.stunned && this.currentActor.facingRight && this.player.x - this.currentActor.x >= 30) {
                                             this.currentActor.x += 5;
                                          } else if (!this.currentActor.stunned && this.currentActor.y - this.player.y > 10) {
                                             this.currentActor.y -= 2;
                                          } else if (!this.currentActor.stunned && this.currentActor.y - this.player.y < 7) {
                                             this.currentActor.y += 2;
                                          } else if (this.currentActor.striking) {
                                             if (!this.currentActor.facingRight) {
                                                this.currentActor.frame = 12;
                                             } else {
                                                this.currentActor.frame = 13;
                                             }
                                          } else if (this.currentActor.attackDelay < 0 && !this.currentActor.stunned) {
                                             this.currentActor.striking = true;
                                             this.currentActor.attackDelay = 10;
                                             if (!this.currentActor.facingRight) {
                                                this.currentActor.frame = 12;
                                             } else {
                                                this.currentActor.frame = 13;
                                             }
                                          } else if (!this.currentActor.stunned) {
                                             --this.currentActor.attackDelay;
                                             if (!this.currentActor.facingRight) {
                                                this.currentActor.frame = 0;
                                             } else {
                                                this.currentActor.frame = 1;
                                             }
                                          }
                                       } else if (this.currentActor.attackStep != 0) {
                                          if (!this.currentActor.facingRight && this.currentActor.x > 0) {
                                             this.currentActor.x -= 15;
                                          } else if (this.currentActor.x < this.screenWidth) {
                                             this.currentActor.x += 15;
                                          }

                                          // Dash frames: steps 1-2 use 6/7, steps 3-4 use 8/9 and
                                          // steps 5-6 use 10/11, with the second number of each
                                          // pair for facing right.
                                          if (this.currentActor.attackStep != 1 && this.currentActor.attackStep != 2) {
                                             if (this.currentActor.attackStep != 3 && this.currentActor.attackStep != 4) {
                                                if (this.currentActor.attackStep == 5 || this.currentActor.attackStep == 6) {
                                                   if (!this.currentActor.facingRight) {
                                                      this.currentActor.frame = 10;
                                                   } else {
                                                      this.currentActor.frame = 11;
                                                   }
                                                }
                                             } else if (!this.currentActor.facingRight) {
                                                this.currentActor.frame = 8;
                                             } else {
                                                this.currentActor.frame = 9;
                                             }
                                          } else if (!this.currentActor.facingRight) {
                                             this.currentActor.frame = 6;
                                          } else {
                                             this.currentActor.frame = 7;
                                          }

                                          // The sixth step ends the dash with a 10-frame cooldown,
                                          // so a dash covers 6 x 15 = 90 px.
                                          ++this.currentActor.attackStep;
                                          if (this.currentActor.attackStep > 6) {
                                             this.currentActor.attackStep = 0;
                                             this.currentActor.attackReady = false;
                                             this.currentActor.cooldown = 10;
                                          }
                                       }
                                    }
                                 } else if (this.currentActor.type == 7) {
                                    // One roll from 0 to 7 each frame; only 3 and 5 can start a
                                    // grab, and then only if every other condition holds.
                                    int roll = Math.abs(this.random.nextInt() % 8);
                                    // A stun breaks a grab in progress and puts both back at the
                                    // heights they had when it began.
                                    if (this.currentActor.stunned && this.bossCharging) {
                                       this.bossCharging = false;
                                       this.chargeStep = 0;
                                       this.player.y = this.savedPlayerY;
                                       this.currentActor.y = this.savedBossY;
                                    }

                                    if (!this.currentActor.hurt && !this.currentActor.guarding) {
                                       // While the boss guards after being hit, none of its moves
                                       // run; the guarding branch runs instead.
                                       if (this.currentActor.attackStep == 0) {
                                          if (this.facingRight && this.currentActor.x - this.player.x > -10 || !this.facingRight && this.currentActor.x - this.player.x > 30) {
                                             this.currentActor.facingRight = false;
                                          } else {
                                             this.currentActor.facingRight = true;
                                          }
                                       }

                                       // roll 3 (one in eight frames) starts a grab on a player
                                       // 50..70 px to the left. The player must also be within 15
                                       // px below or 5 px above. The boss must not be winding a
                                       // slash, staggered or already grabbing, and the player must
                                       // be active, not hurt, not immune and not parrying.
                                       if (roll == 3 && !this.parrying && !this.currentActor.facingRight && !this.immune && !this.currentActor.attackReady && !this.player.hurt && !this.currentActor.stunned && this.player.active && !this.bossCharging && this.currentActor.x - this.player.x > 50 && this.currentActor.x - this.player.x < 70 && (this.player.y > this.currentActor.y && this.player.y - this.currentActor.y < 15 || this.currentActor.y > this.player.y && this.currentActor.y - this.player.y < 5)) {
                                          this.bossCharging = true;
                                          this.chargeKind = 0;
                                          this.dashing = false;
                                          this.chargeTimer = 0;
                                          this.dashTimer = 0;
                                          this.lastAction = 0;
                                          this.savedPlayerY = this.player.y;
                                          this.savedBossY = this.currentActor.y;
                                       } else if (roll == 5 && !this.parrying && this.currentActor.facingRight && !this.immune && !this.currentActor.attackReady && !this.player.hurt && !this.currentActor.stunned && this.player.active && !this.bossCharging && this.player.x - this.currentActor.x > 40 && this.player.x - this.currentActor.x < 100 && (this.player.y > this.currentActor.y && this.player.y - this.currentActor.y < 15 || this.currentActor.y > this.player.y && this.currentActor.y - this.player.y < 5)) {
                                          this.bossCharging = true;
                                          this.chargeKind = 1;
                                          this.dashing = false;
                                          this.chargeTimer = 0;
                                          this.dashTimer = 0;
                                          this.lastAction = 0;
                                          this.savedPlayerY = this.player.y;
                                          this.savedBossY = this.currentActor.y;
                                       } else if (this.currentActor.attackReady && !this.currentActor.facingRight && this.currentActor.x - this.player.x > 30 && this.currentActor.x - this.player.x < 50 && this.currentActor.attackStep == 0) {
                                          this.currentActor.attackStep = 1;
                                       } else if (this.currentActor.attackReady && this.currentActor.facingRight && this.player.x - this.currentActor.x > 50 && this.player.x - this.currentActor.x < 70 && this.currentActor.attackStep == 0) {
                                          this.currentActor.attackStep = 1;
                                       } else if (!this.bossCharging && !this.currentActor.facingRight && this.currentActor.x - this.player.x > 0 && this.currentActor.x - this.player.x <= 30 && this.currentActor.dodgeDir == -1) {
                                          this.currentActor.cooldown = 30;
                                          this.currentActor.dodgeDir = 0;
                                       } else if (!this.bossCharging && this.currentActor.facingRight && this.player.x - this.currentActor.x > 0 && this.player.x - this.currentActor.x <= 50 && this.currentActor.dodgeDir == -1) {
                                          this.currentActor.cooldown = 30;
                                          this.currentActor.dodgeDir = 0;
                                       }

                                       // During a dodge the boss jumps 20 px a frame toward a
                                       // random edge, showing its afterimage. On reaching x -10 or
                                       // screenWidth - 50 it stops, zeroes cooldown and goes back
                                       // to dodgeDir -1.
                                       if (!this.bossCharging && this.currentActor.cooldown > 0) {
                                          --this.currentActor.cooldown;
                                          if (this.currentActor.dodgeDir == 0) {
                                             this.currentActor.dodgeDir = Math.abs(this.random.nextInt()) % 2 + 1;
                                          }

                                          if (this.currentActor.dodgeDir == 1) {
                                             if (this.currentActor.x > -10) {
                                                this.currentActor.x -= 20;
                                                this.currentActor.facingRight = false;
                                                this.currentActor.shadow = true;
                                             } else {
                                                this.currentActor.dodgeDir = -1;
                                                this.currentActor.cooldown = 0;
                                                this.currentActor.shadow = false;
                                             }
                                          } else if (this.currentActor.dodgeDir == 2) {
                                             if (this.currentActor.x < this.screenWidth - 50) {
                                                this.currentActor.x += 20;
                                                this.currentActor.facingRight = true;
                                                this.currentActor.shadow = true;
                                             } else {
                                                this.currentActor.dodgeDir = -1;
                                                this.currentActor.cooldown = 0;
                                                this.currentActor.shadow = false;
                                             }
                                          }
                                       } else if (!this.bossCharging && this.currentActor.cooldown == 0 && this.currentActor.attackStep == 0) {
                                          this.currentActor.attackReady = true;
                                       }

                                       // It approaches at 8 px with afterimages, then settles
                                       // vertically in 3-pixel steps. It rises while its y is
                                       // above the player's minus 5 and sinks while below minus
                                       // 10, so with the player at 70 it rests with y between 60
                                       // and 64.
                                       if (this.currentActor.attackStep == 0 && !this.bossCharging) {
                                          if (!this.currentActor.facingRight && this.currentActor.x - this.player.x >= 50) {
                                             this.currentActor.x -= 8;
                                             this.currentActor.shadow = true;
                                          } else if (this.currentActor.facingRight && this.player.x - this.currentActor.x >= 30) {
                                             this.currentActor.x += 8;
                                             this.currentActor.shadow = true;
                                          } else if (this.currentActor.y - this.player.y >= -5) {
                                             this.currentActor.y -= 3;
                                          } else if (this.currentActor.y - this.player.y < -10) {
                                             this.currentActor.y += 3;
                                          }
                                       } else if (this.currentActor.attackStep != 0) {
                                          // The first two slash steps lunge 20 px toward the
                                          // facing side. Steps 3-8 hold the sword frames, and
                                          // paintEnemies adds the sword-ray overlay for them.
                                          if (this.currentActor.attackStep < 3 && !this.currentActor.facingRight && this.currentActor.x > 0) {
                                             this.currentActor.x -= 20;
                                          } else if (this.currentActor.attackStep < 3 && this.currentActor.x < this.screenWidth) {
                                             this.currentActor.x += 20;
                                          }

                                          if (this.currentActor.attackStep != 1 && this.currentActor.attackStep != 2) {
                                             if (this.currentActor.attackStep >= 3 && this.currentActor.attackStep <= 8) {
                                                if (!this.currentActor.facingRight) {
                                                   this.currentActor.frame = 8;
                                                } else {
                                                   this.currentActor.frame = 9;
                                                }
                                             }
                                          } else if (!this.currentActor.facingRight) {
                                             this.currentActor.frame = 0;
                                          } else {
                                             this.currentActor.frame = 1;
                                          }

                                          // A finished slash starts a 30-frame cooldown with
                                          // dodgeDir 0, so the boss dodges straight after each
                                          // slash.
                                          ++this.currentActor.attackStep;
                                          if (this.currentActor.attackStep > 8) {
                                             this.currentActor.attackStep = 0;
                                             this.currentActor.attackReady = false;
                                             this.currentActor.cooldown = 30;
                                             this.currentActor.dodgeDir = 0;
                                             if (!this.currentActor.facingRight) {
                                                this.currentActor.frame = 0;
                                             } else {
                                                this.currentActor.frame = 1;
                                             }
                                          }
                                       }

                                       // boss grab attack: lifts the player, slams him down and takes 60 hp
                                       if (this.bossCharging) {
                                          // Grab on a player to the boss's left, 28 frames in all:
                                          // close in, lift, hold with blood, slam, throw, then
                                          // stand facing right until the 60 damage lands.
                                          if (this.chargeKind == 0) {
                                             this.currentActor.shadow = false;
                                             if (this.chargeStep == 0) {
                                                this.currentActor.frame = 4;
                                             }

                                             if (this.chargeStep == 1 || this.chargeStep == 2) {
                                                this.currentActor.frame = 6;
                                                if (this.chargeStep == 1) {
                                                   // Steps 1 and 2 close the gap to player.x + 15 in
                                                   // two halves. With the boss at 120 and the player at
                                                   // 60, step 1 moves it 22 px to 98 and step 2 moves
                                                   // it 23 px to 75.
                                                   this.currentActor.x -= (this.currentActor.x - this.player.x - 15) / 2;
                                                }

                                                if (this.chargeStep == 2) {
                                                   this.currentActor.x -= this.currentActor.x - this.player.x - 15;
                                                }
                                             }

                                             if (this.chargeStep == 3) {
                                                this.currentActor.frame = 10;
                                             }

                                             // From step 4 the player is held, raised 20 px once.
                                             if (this.chargeStep > 3 && this.chargeStep <= 6) {
                                                this.currentActor.frame = 12;
                                                this.player.frame = 36;
                                                if (this.chargeStep == 4) {
                                                   this.player.y -= 20;
                                                }
                                             }

                                             // Steps 7-12 hold the player with the blood overlay
                                             // clipped to the boss's top corner.
                                             if (this.chargeStep > 6 && this.chargeStep <= 12) {
                                                this.currentActor.frame = 14;
                                                graphics.setClip(this.currentActor.x, this.currentActor.y, 25, 28);
                                                this.bloodSprite.draw(graphics, 0, this.currentActor.x, this.currentActor.y - 18, Graphics.TOP | Graphics.LEFT);
                                                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                             }

                                             // Steps 13-16 throw the player 45 px to the right,
                                             // and his y changes add up to zero with the lift: -20
                                             // +10 +10 -10 +10.
                                             if (this.chargeStep == 13) {
                                                this.currentActor.frame = 16;
                                                this.player.y += 10;
                                                this.player.x += 20;
                                             }

                                             if (this.chargeStep > 13 && this.chargeStep <= 17) {
                                                this.currentActor.frame = 18;
                                                if (this.chargeStep == 14) {
                                                   this.player.y += 10;
                                                }

                                                if (this.chargeStep == 15) {
                                                   this.player.y -= 10;
                                                   this.player.x += 25;
                                                   this.player.frame = 30;
                                                }

                                                if (this.chargeStep == 16) {
                                                   this.player.y += 10;
                                                   this.player.frame = 32;
                                                }

                                                if (this.chargeStep == 17) {
                                                   this.player.frame = 34;
                                                   graphics.setClip(this.player.x, this.player.y, 38, 24);
                                                   this.dustSprite.draw(graphics, 2, this.player.x + 40, this.player.y + 25, Graphics.TOP | Graphics.LEFT);
                                                   graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                                }
                                             }

                                             // After the throw the boss idles facing right until
                                             // step 27.
                                             if (this.chargeStep > 17 && this.chargeStep < 27) {
                                                this.currentActor.frame = 1;
                                                this.currentActor.facingRight = true;
                                             }

                                             // The grab ends with a flat 60 hp. It ignores immune
                                             // and parrying, and leaves the player at his thrown
                                             // position.
                                             if (this.chargeStep >= 27) {
                                                this.chargeStep = 0;
                                                this.bossCharging = false;
                                                this.player.hp -= 60;
                                                if (this.player.active && this.player.hp <= 0) {
                                                   this.player.die();
                                                   this.playerHitAnimation(graphics);
                                                }
                                             } else {
                                                ++this.chargeStep;
                                             }

                                             // These dust and light checks read chargeStep after
                                             // the increment above, so each effect shows on the
                                             // frame before the step it names.
                                             if (this.chargeStep == 1 || this.chargeStep == 3) {
                                                graphics.setClip(this.currentActor.x, this.currentActor.y, 38, 24);
                                                this.dustSprite.draw(graphics, 2, this.currentActor.x + 30, this.currentActor.y + 20, Graphics.TOP | Graphics.LEFT);
                                                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                             }

                                             if (this.chargeStep == 2 || this.chargeStep == 4) {
                                                graphics.setClip(this.currentActor.x, this.currentActor.y, 38, 24);
                                                this.dustSprite.draw(graphics, 3, this.currentActor.x + 30, this.currentActor.y + 20, Graphics.TOP | Graphics.LEFT);
                                                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                             }

                                             if (this.chargeStep == 14 || this.chargeStep == 16) {
                                                graphics.setClip(this.currentActor.x + 20, this.currentActor.y + 35, 55, 14);
                                                this.lightSprite.draw(graphics, 0, this.currentActor.x + 25, this.currentActor.y + 35, Graphics.TOP | Graphics.LEFT);
                                                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                             }
                                          } else {
                                             // Mirror grab on a player to the boss's right. It
                                             // closes to player.x - 10 and throws the player 45 px
                                             // left, with the odd-numbered frames.
                                             this.currentActor.shadow = false;
                                             if (this.chargeStep == 0) {
                                                this.currentActor.frame = 5;
                                             }

                                             if (this.chargeStep == 1 || this.chargeStep == 2) {
                                                this.currentActor.frame = 7;
                                                if (this.chargeStep == 1) {
                                                   // Step 1 moves half the gap. With the boss at 20 and
                                                   // the player at 90 the boss moves 30 px to 50, and
                                                   // step 2 brings it to 80.
                                                   this.currentActor.x += (this.player.x - this.currentActor.x - 10) / 2;
                                                }

                                                if (this.chargeStep == 2) {
                                                   this.currentActor.x += this.player.x - this.currentActor.x - 10;
                                                }
                                             }

                                             if (this.chargeStep == 3) {
                                                this.currentActor.frame = 11;
                                             }

                                             if (this.chargeStep > 3 && this.chargeStep <= 6) {
                                                this.currentActor.frame = 13;
                                                this.player.frame = 37;
                                                if (this.chargeStep == 4) {
                                                   this.player.y -= 20;
                                                }
                                             }

                                             if (this.chargeStep > 6 && this.chargeStep <= 12) {
                                                this.currentActor.frame = 15;
                                                graphics.setClip(this.currentActor.x, this.currentActor.y, 25, 28);
                                                this.bloodSprite.draw(graphics, 1, this.currentActor.x + 10, this.currentActor.y - 18, Graphics.TOP | Graphics.LEFT);
                                                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                             }

                                             if (this.chargeStep == 13) {
                                                this.currentActor.frame = 17;
                                                this.player.y += 10;
                                                this.player.x -= 20;
                                             }

                                             if (this.chargeStep > 13 && this.chargeStep <= 17) {
                                                this.currentActor.frame = 19;
                                                if (this.chargeStep == 14) {
                                                   this.player.y += 10;
                                                }

                                                if (this.chargeStep == 15) {
                                                   this.player.y -= 10;
                                                   this.player.x -= 25;
                                                   this.player.frame = 31;
                                                }

                                                if (this.chargeStep == 16) {
                                                   this.player.y += 10;
                                                   this.player.frame = 33;
                                                }

                                                if (this.chargeStep == 17) {
                                                   this.player.frame = 35;
                                                   graphics.setClip(this.player.x, this.player.y, 38, 24);
                                                   this.dustSprite.draw(graphics, 1, this.player.x - 10, this.player.y + 25, Graphics.TOP | Graphics.LEFT);
                                                   graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                                }
                                             }

                                             if (this.chargeStep > 17 && this.chargeStep < 27) {
                                                this.currentActor.frame = 0;
                                                this.currentActor.facingRight = true;
                                             }

                                             if (this.chargeStep >= 27) {
                                                this.chargeStep = 0;
                                                this.bossCharging = false;
                                                this.player.hp -= 60;
                                                if (this.player.active && this.player.hp <= 0) {
                                                   this.player.die();
                                                   this.playerHitAnimation(graphics);
                                                }
                                             } else {
                                                ++this.chargeStep;
                                             }

                                             if (this.chargeStep == 1 || this.chargeStep == 2 || this.chargeStep == 3 || this.chargeStep == 4) {
                                                graphics.setClip(this.currentActor.x, this.currentActor.y, 38, 24);
                                                this.dustSprite.draw(graphics, 0, this.currentActor.x + 30, this.currentActor.y + 20, Graphics.TOP | Graphics.LEFT);
                                                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                             }

                                             if (this.chargeStep == 14 || this.chargeStep == 16) {
                                                graphics.setClip(this.currentActor.x + 20, this.currentActor.y + 35, 55, 14);
                                                this.lightSprite.draw(graphics, 0, this.currentActor.x - 25, this.currentActor.y + 35, Graphics.TOP | Graphics.LEFT);
                                                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                             }
                                          }
                                       }
                                    } else if (this.currentActor.guarding) {
                                       // A guarding boss has a one-in-ten chance per frame to
                                       // raise its defense. That sets invulnTimer to 20, which
                                       // blocks sword hits until it counts down, while the overlay
                                       // shows only until it drops below 18.
                                       if (Math.abs(this.random.nextInt() % 10) == 7 && !this.currentActor.defending && !this.currentActor.hurt && this.currentActor.active) {
                                          this.currentActor.invulnTimer = 20;
                                          this.currentActor.defending = true;
                                          if (!this.currentActor.facingRight) {
                                             this.currentActor.frame = 2;
                                          } else {
                                             this.currentActor.frame = 3;
                                          }
                                       }

                                       ++this.currentActor.guardTicks;
                                    }

                                    // Guarding ends after 20 frames. A dash attack that hits
                                    // clears it at once.
                                    if (this.currentActor.guardTicks > 20) {
                                       this.currentActor.guarding = false;
                                       this.currentActor.guardTicks = 0;
                                    }
                                 }
                              } else if (!this.currentActor.hurt) {
                                 if (this.facingRight && this.currentActor.x - this.player.x > -10 || !this.facingRight && this.currentActor.x - this.player.x > 15) {
                                    this.currentActor.facingRight = false;
                                 } else {
                                    this.currentActor.facingRight = true;
                                 }

                                 // Vertical alignment aims for the enemy's y being 2-5 px below
                                 // the player's, moving 2 px a frame.
                                 if (!this.currentActor.stunned && this.currentActor.y - this.player.y > 5 && this.currentActor.frame != 10 && this.currentActor.frame != 11) {
                                    this.currentActor.y -= 2;
                                 } else if (!this.currentActor.stunned && this.currentActor.y - this.player.y < 2 && this.currentActor.frame != 10 && this.currentActor.frame != 11) {
                                    this.currentActor.y += 2;
                                 } else if (!this.currentActor.stunned && !this.currentActor.facingRight && this.currentActor.x - this.player.x > 25 && this.currentActor.frame != 10 && this.currentActor.frame != 11) {
                                    this.currentActor.x -= 6;
                                 } else if (!this.currentActor.stunned && this.currentActor.facingRight && this.player.x - this.currentActor.x > 15 && this.currentActor.frame != 10 && this.currentActor.frame != 11) {
                                    this.currentActor.x += 6;
                                 } else if (this.currentActor.striking) {
                                    if (!this.currentActor.facingRight) {
                                       this.currentActor.frame = 8;
                                    } else {
                                       this.currentActor.frame = 9;
                                    }
                                 } else if (this.currentActor.attackDelay < 0 && !this.currentActor.stunned) {
                                    this.currentActor.striking = true;
                                    this.currentActor.attackDelay = 10;
                                    if (!this.currentActor.facingRight) {
                                       this.currentActor.frame = 8;
                                    } else {
                                       this.currentActor.frame = 9;
                                    }
                                 } else if (!this.currentActor.stunned) {
                                    --this.currentActor.attackDelay;
                                    if (!this.currentActor.facingRight) {
                                       this.currentActor.frame = 0;
                                    } else {
                                       this.currentActor.frame = 1;
                                    }
                                 }
                              }
                           } else if (!this.currentActor.hurt) {
                              if (this.facingRight && this.currentActor.x - this.player.x > -10 || !this.facingRight && this.currentActor.x - this.player.x > 15) {
                                 this.currentActor.facingRight = false;
                              } else {
                                 this.currentActor.facingRight = true;
                              }

                              if (!this.currentActor.stunned && !this.currentActor.facingRight && this.currentActor.x - this.player.x > 25 && this.currentActor.frame != 10 && this.currentActor.frame != 11) {
                                 this.currentActor.x -= 6;
                              } else if (!this.currentActor.stunned && this.currentActor.facingRight && this.player.x - this.currentActor.x > 15 && this.currentActor.frame != 10 && this.currentActor.frame != 11) {
                                 this.currentActor.x += 6;
                              } else if (!this.currentActor.stunned && this.currentActor.y - this.player.y > 10 && this.currentActor.frame != 10 && this.currentActor.frame != 11) {
                                 this.currentActor.y -= 2;
                              } else if (!this.currentActor.stunned && this.currentActor.y - this.player.y < 7 && this.currentActor.frame != 10 && this.currentActor.frame != 11) {
                                 this.currentActor.y += 2;
                              } else if (this.currentActor.striking) {
                                 if (!this.currentActor.facingRight) {
                                    this.currentActor.frame = 8;
                                 } else {
                                    this.currentActor.frame = 9;
                                 }
                              } else if (this.currentActor.attackDelay < 0 && !this.currentActor.stunned) {
                                 this.currentActor.striking = true;
                                 this.currentActor.attackDelay = 10;
                                 if (!this.currentActor.facingRight) {
                                    this.currentActor.frame = 8;
                                 } else {
                                    this.currentActor.frame = 9;
                                 }
                              } else if (!this.currentActor.stunned) {
                                 --this.currentActor.attackDelay;
                                 if (!this.currentActor.facingRight) {
                                    this.currentActor.frame = 0;
                                 } else {
                                    this.currentActor.frame = 1;
                                 }
                              }
                           }
                        } else if (!this.currentActor.hurt) {
                           // Gunners face left whenever they are right of a right-facing player,
                           // or more than 20 px right of a left-facing one.
                           if (this.facingRight && this.currentActor.x - this.player.x > 0 || !this.facingRight && this.currentActor.x - this.player.x > 20) {
                              this.currentActor.facingRight = false;
                           } else {
                              this.currentActor.facingRight = true;
                           }

                           // Facing left, a gunner walks 3 px a frame until its x is 120 or less.
                           // Facing right, it walks until its x is 20 or more. Then it lines up to
                           // 5-8 px below the player.
                           if (!this.currentActor.stunned && !this.currentActor.facingRight && this.currentActor.x > 120 && this.currentActor.frame != 10 && this.currentActor.frame != 11) {
                              this.currentActor.x -= 3;
                           } else if (!this.currentActor.stunned && this.currentActor.facingRight && this.currentActor.x < 20 && this.currentActor.frame != 10 && this.currentActor.frame != 11) {
                              this.currentActor.x += 3;
                           } else if (!this.currentActor.stunned && this.currentActor.y - this.player.y > 8 && this.currentActor.frame != 10 && this.currentActor.frame != 11) {
                              this.currentActor.y -= 2;
                           } else if (!this.currentActor.stunned && this.currentActor.y - this.player.y < 5 && this.currentActor.frame != 10 && this.currentActor.frame != 11) {
                              this.currentActor.y += 2;
                           } else if (this.currentActor.striking) {
                              if (!this.currentActor.facingRight) {
                                 this.currentActor.frame = 8;
                              } else {
                                 this.currentActor.frame = 9;
                              }

                              int slot = 0;
                              // fire from the first free shot slot
                              while (slot < this.shotCount) {
                                 this.currentShot = this.enemyShots[slot];
                                 if (this.currentShot.active) {
                                    ++slot;
                                    continue;
                                 }

                                 if (!this.currentActor.facingRight) {
                                    this.currentShot.spawnAt(this.currentActor.x, this.currentActor.y + 10);
                                    this.currentShot.type = 100;
                                 } else {
                                    this.currentShot.spawnAt(this.currentActor.x + 20, this.currentActor.y + 10);
                                    this.currentShot.type = 101;
                                 }
                                 break;
                              }

                              this.currentActor.striking = false;
                           } else if (this.currentActor.attackDelay < 0 && !this.currentActor.stunned) {
                              this.currentActor.striking = true;
                              this.currentActor.attackDelay = 20;
                              if (!this.currentActor.facingRight) {
                                 this.currentActor.frame = 6;
                              } else {
                                 this.currentActor.frame = 7;
                              }
                           } else if (!this.currentActor.stunned) {
                              // The delay only counts while player.active is set, so a gunner does
                              // not shoot while that flag is off.
                              if (this.player.active) {
                                 --this.currentActor.attackDelay;
                              }

                              if (!this.currentActor.facingRight) {
                                 this.currentActor.frame = 0;
                              } else {
                                 this.currentActor.frame = 1;
                              }
                           }
                        }
                     } else if (!this.currentActor.hurt) {
                        if (this.facingRight && this.currentActor.x - this.player.x > 5 || !this.facingRight && this.currentActor.x - this.player.x > 15) {
                           this.currentActor.facingRight = false;
                        } else {
                           this.currentActor.facingRight = true;
                        }

                        if (!this.currentActor.stunned && !this.currentActor.facingRight && this.currentActor.frame != 8 && this.currentActor.frame != 9 && this.currentActor.x - this.player.x > 25) {
                           this.currentActor.x -= 5;
                        } else if (!this.currentActor.stunned && this.currentActor.facingRight && this.currentActor.frame != 8 && this.currentActor.frame != 9 && this.player.x - this.currentActor.x > 15) {
                           this.currentActor.x += 5;
                        } else if (!this.currentActor.stunned && this.currentActor.y - this.player.y > 10 && this.currentActor.frame != 8 && this.currentActor.frame != 9) {
                           this.currentActor.y -= 2;
                        } else if (!this.currentActor.stunned && this.currentActor.y - this.player.y < 7 && this.currentActor.frame != 8 && this.currentActor.frame != 9) {
                           this.currentActor.y += 2;
                        } else if (this.currentActor.striking) {
                           if (!this.currentActor.facingRight) {
                              this.currentActor.frame = 6;
                           } else {
                              this.currentActor.frame = 7;
                           }
                        } else if (this.currentActor.attackDelay <= 0 && !this.currentActor.stunned) {
                           this.currentActor.striking = true;
                           this.currentActor.attackDelay = 10;
                           if (!this.currentActor.facingRight) {
                              this.currentActor.frame = 6;
                           } else {
                              this.currentActor.frame = 7;
                           }
                        } else if (!this.currentActor.stunned) {
                           --this.currentActor.attackDelay;
                           if (!this.currentActor.facingRight) {
                              this.currentActor.frame = 0;
                           } else {
                              this.currentActor.frame = 1;
                           }
                        }
                     }
                  } else if (!this.currentActor.hurt) {
                     // Facing only changes past 20-30 px, so between those distances it keeps its
                     // previous facing.
                     if (!this.facingRight && this.currentActor.x - this.player.x > 30 || this.facingRight && this.currentActor.x - this.player.x > 20) {
                        this.currentActor.facingRight = false;
                     } else if (!this.facingRight && this.player.x + 20 - this.currentActor.x > 20 || this.facingRight && this.player.x - this.currentActor.x > 20) {
                        this.currentActor.facingRight = true;
                     }

                     // They close to 40 px first, then to 30 px behind a left-facing player or 20
                     // px ahead of a right-facing one, then line up vertically.
                     if (!this.currentActor.stunned && !this.currentActor.facingRight && this.currentActor.x - this.player.x > 40) {
                        this.currentActor.x -= 5;
                     } else if (!this.currentActor.stunned && this.currentActor.facingRight && this.player.x - this.currentActor.x > 40) {
                        this.currentActor.x += 5;
                     } else if (!this.currentActor.stunned && !this.facingRight && this.currentActor.x - this.player.x > 30) {
                        this.currentActor.x -= 5;
                     } else if (!this.currentActor.stunned && this.facingRight && this.player.x - this.currentActor.x > 20) {
                        this.currentActor.x += 5;
                     } else if (!this.currentActor.stunned && this.currentActor.y - this.player.y > 10) {
                        this.currentActor.y -= 2;
                     } else if (!this.currentActor.stunned && this.currentActor.y - this.player.y < 7) {
                        this.currentActor.y += 2;
                     } else if (this.currentActor.striking) {
                        if (!this.currentActor.facingRight) {
                           this.currentActor.frame = 6;
                        } else {
                           this.currentActor.frame = 7;
                        }
                     } else if (this.currentActor.attackDelay < 0 && !this.currentActor.stunned && (this.currentActor.facingRight == this.facingRight && this.facingRight && this.currentActor.x - this.player.x < 30 || this.currentActor.facingRight == this.facingRight && !this.facingRight && this.currentActor.x - this.player.x < 30 || this.currentActor.facingRight != this.facingRight && !this.facingRight && this.player.x - this.currentActor.x < 30 || this.currentActor.facingRight != this.facingRight && this.facingRight && this.currentActor.x - this.player.x < 30)) {
                        this.currentActor.striking = true;
                        this.currentActor.attackDelay = 10;
                        if (!this.currentActor.facingRight) {
                           this.currentActor.frame = 6;
                        } else {
                           this.currentActor.frame = 7;
                        }
                     } else if (!this.currentActor.stunned) {
                        --this.currentActor.attackDelay;
                        if (!this.currentActor.facingRight) {
                           this.currentActor.frame = 0;
                        } else {
                           this.currentActor.frame = 1;
                        }
                     }
                  }

                  // ticks counts the enemy's frames alive. An enemy that leaves the screen, beyond
                  // 35 px left, 20 px right or outside the vertical range, is reset without
                  // counting as a kill.
                  ++this.currentActor.ticks;
                  if (this.currentActor.y < 0 || this.currentActor.y > this.screenHeight || this.currentActor.x < -35 || this.currentActor.x > this.screenWidth + 20) {
                     this.currentActor.reset();
                  }
               } else {
                  // stage script: decide which enemy kind (if any) spawns into this free slot
                  int spawnKind = -1;
                  // Stage 0: a right boxer once the lock has held 10 frames, a lower-lane boxer
                  // after the first kill, a left lower-lane boxer 20 counts later, then the same
                  // three from kills 3 and 4, six in all.
                  if (this.stageIndex == 0) {
                     if (this.idleTicks >= 10 && this.subStep == 0) {
                        spawnKind = 0;
                     }

                     if (this.killCount >= 1 && this.subStep == 1) {
                        spawnKind = 8;
                     }

                     if (this.killCount >= 1 && this.killCount < 3) {
                        ++this.phaseTimer;
                     }

                     if (this.killCount >= 1 && this.phaseTimer >= 20 && this.subStep == 2) {
                        spawnKind = 11;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount >= 3 && this.subStep == 3) {
                        spawnKind = 0;
                     }

                     if (this.killCount >= 4 && this.subStep == 4) {
                        spawnKind = 8;
                     }

                     if (this.killCount >= 4) {
                        ++this.phaseTimer;
                     }

                     if (this.killCount >= 4 && this.phaseTimer >= 20 && this.subStep == 5) {
                        spawnKind = 11;
                     }
                  } else if (this.stageIndex == 1) {
                     // Stage 1: a left boxer, a right boxer 60 counts later, a lower swordsman at
                     // 2 kills, then boxers at 3 kills and 20 counts, and boxers, swordsman and
                     // boxers again through 8 kills, ten in all.
                     if (this.idleTicks >= 10 && this.subStep == 0) {
                        spawnKind = 3;
                     }

                     if (this.subStep == 1) {
                        ++this.phaseTimer;
                     }

                     if (this.subStep == 1 && this.phaseTimer >= 60) {
                        spawnKind = 0;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount >= 2 && this.subStep == 2) {
                        spawnKind = 10;
                     }

                     if (this.killCount >= 3 && this.subStep == 3) {
                        spawnKind = 3;
                     }

                     if (this.killCount >= 3 && this.killCount < 4) {
                        ++this.phaseTimer;
                     }

                     if (this.killCount >= 3 && this.phaseTimer >= 20 && this.subStep == 4) {
                        spawnKind = 0;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount == 5 && this.subStep == 5) {
                        spawnKind = 0;
                     }

                     if (this.subStep == 6) {
                        ++this.phaseTimer;
                     }

                     if (this.subStep == 6 && this.phaseTimer >= 60) {
                        spawnKind = 3;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount >= 7 && this.subStep == 7) {
                        spawnKind = 10;
                     }

                     if (this.killCount >= 8 && this.subStep == 8) {
                        spawnKind = 0;
                     }

                     if (this.killCount >= 8) {
                        ++this.phaseTimer;
                     }

                     if (this.killCount >= 8 && this.phaseTimer >= 20 && this.subStep == 9) {
                        spawnKind = 3;
                        this.phaseTimer = 0;
                     }
                  } else if (this.stageIndex == 2) {
                     // Stage 2 spawns twelve swordsmen and boxers. phaseTimer keeps counting from
                     // subStep 3 into 4, so the 120 threshold of step 4 comes 60 counts after step
                     // 3's spawn; steps 9 and 10 work the same way.
                     if (this.idleTicks >= 10 && this.subStep == 0) {
                        spawnKind = 10;
                     }

                     if (this.subStep == 1) {
                        ++this.phaseTimer;
                     }

                     if (this.subStep == 1 && this.phaseTimer >= 60) {
                        spawnKind = 13;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount >= 2 && this.subStep == 2) {
                        spawnKind = 3;
                     }

                     if (this.subStep == 3 || this.subStep == 4) {
                        ++this.phaseTimer;
                     }

                     if (this.subStep == 3 && this.phaseTimer >= 60) {
                        spawnKind = 11;
                     }

                     if (this.subStep == 4 && this.phaseTimer >= 120) {
                        spawnKind = 10;
                     }

                     if (this.killCount >= 5 && this.subStep == 5) {
                        spawnKind = 2;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount == 6 && this.subStep == 6) {
                        spawnKind = 10;
                     }

                     if (this.subStep == 7) {
                        ++this.phaseTimer;
                     }

                     if (this.subStep == 7 && this.phaseTimer >= 60) {
                        spawnKind = 5;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount >= 8 && this.subStep == 8) {
                        spawnKind = 3;
                     }

                     if (this.subStep == 9 || this.subStep == 10) {
                        ++this.phaseTimer;
                     }

                     if (this.subStep == 9 && this.phaseTimer >= 60) {
                        spawnKind = 0;
                     }

                     if (this.subStep == 10 && this.phaseTimer >= 120) {
                        spawnKind = 2;
                     }

                     if (this.killCount >= 1 && this.subStep == 11) {
                        spawnKind = 3;
                        this.phaseTimer = 0;
                     }
                  } else if (this.stageIndex == 3) {
                     // Stage 3: steps 2, 3 and 5 share one running count, spawning at 40, 80 and
                     // 120 with a kill-gated step 4 between them. The pattern repeats for steps
                     // 8-11, twelve spawns in all.
                     if (this.idleTicks >= 10 && this.subStep == 0) {
                        spawnKind = 13;
                     }

                     if (this.killCount >= 1 && this.subStep == 1) {
                        spawnKind = 0;
                     }

                     if (this.subStep == 2 || this.subStep == 3 || this.subStep == 5) {
                        ++this.phaseTimer;
                     }

                     if (this.phaseTimer >= 40 && this.subStep == 2) {
                        spawnKind = 8;
                     }

                     if (this.phaseTimer >= 80 && this.subStep == 3) {
                        spawnKind = 5;
                     }

                     if (this.killCount >= 4 && this.subStep == 4) {
                        spawnKind = 3;
                     }

                     if (this.phaseTimer >= 120 && this.subStep == 5) {
                        spawnKind = 0;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount == 6 && this.subStep == 6) {
                        spawnKind = 13;
                     }

                     if (this.killCount >= 7 && this.subStep == 7) {
                        spawnKind = 0;
                     }

                     if (this.subStep == 8 || this.subStep == 9 || this.subStep == 11) {
                        ++this.phaseTimer;
                     }

                     if (this.phaseTimer >= 40 && this.subStep == 8) {
                        spawnKind = 8;
                     }

                     if (this.phaseTimer >= 80 && this.subStep == 9) {
                        spawnKind = 5;
                     }

                     if (this.killCount >= 10 && this.subStep == 10) {
                        spawnKind = 3;
                     }

                     if (this.phaseTimer >= 120 && this.subStep == 11) {
                        spawnKind = 0;
                        this.phaseTimer = 0;
                     }
                  } else if (this.stageIndex == 4) {
                     // Stage 4 raises phaseTimer once for killCount >= 1 and again for killCount
                     // >= 4. From the fourth kill it counts twice per free slot, making step 5's
                     // wait of 20 shorter.
                     if (this.idleTicks >= 10 && this.subStep == 0) {
                        spawnKind = 3;
                     }

                     if (this.killCount >= 1 && this.subStep == 1) {
                        spawnKind = 3;
                     }

                     if (this.killCount >= 1) {
                        ++this.phaseTimer;
                     }

                     if (this.killCount >= 1 && this.phaseTimer >= 20 && this.subStep == 2) {
                        spawnKind = 3;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount == 3 && this.subStep == 3) {
                        spawnKind = 11;
                     }

                     if (this.killCount >= 4 && this.subStep == 4) {
                        spawnKind = 3;
                     }

                     if (this.killCount >= 4) {
                        ++this.phaseTimer;
                     }

                     if (this.killCount >= 4 && this.phaseTimer >= 20 && this.subStep == 5) {
                        spawnKind = 13;
                        this.phaseTimer = 0;
                     }
                  } else if (this.stageIndex == 5) {
                     // Stage 5 is the sub-boss alone. The first entry frees the regular enemy and
                     // effect sheets, loads the sub-boss sheet, reloads the effect images, and
                     // then spawns kind 6.
                     if (this.idleTicks >= 10 && this.subStep == 0) {
                        // free the regular enemy sprites before loading the sub-boss
                        this.tempImage = null;
                        this.boxingSprite = null;
                        this.gunSprite = null;
                        this.swordSprite = null;
                        this.bulletImage = null;
                        this.soul1Image = null;
                        this.soul2Image = null;
                        this.goImage = null;
                        this.defenseraySprite = null;
                        this.dustSprite = null;
                        this.soulSprite = null;
                        this.itemSprite = null;
                        this.lightSprite = null;
                        this.fatalraySprite = null;
                        this.flashSprite = null;
                        System.gc();
                        System.out.println("before sboss:" + Runtime.getRuntime().freeMemory());

                        try {
                           this.tempImage = null;
                           this.tempImage = Image.createImage("/res/e-sboss.png");
                           this.sbossSprite = SpriteSheet.create(this.tempImage, 0, 0, 108, 320, 54, 32);
                           this.tempImage = null;
                           System.gc();
                           this.bulletImage = Image.createImage("/res/bullet.png");
                           this.goImage = Image.createImage("/res/go.png");
                           this.soul1Image = Image.createImage("/res/soul-1.png");
                           this.soul2Image = Image.createImage("/res/soul-2.png");
                           this.tempImage = null;
                           this.tempImage = Image.createImage("/res/defenseray.png");
                           this.defenseraySprite = SpriteSheet.create(this.tempImage, 0, 0, 80, 29, 40, 29);
                           this.tempImage = null;
                           this.tempImage = Image.createImage("/res/dust.png");
                           this.dustSprite = SpriteSheet.create(this.tempImage, 0, 0, 80, 16, 20, 16);
                           this.tempImage = null;
                           this.tempImage = Image.createImage("/res/soul.png");
                           this.soulSprite = SpriteSheet.create(this.tempImage, 0, 0, 40, 18, 10, 18);
                           this.tempImage = null;
                           this.tempImage = Image.createImage("/res/item.png");
                           this.itemSprite = SpriteSheet.create(this.tempImage, 0, 0, 48, 15, 16, 15);
                           this.tempImage = null;
                           this.tempImage = Image.createImage("/res/light.png");
                           this.lightSprite = SpriteSheet.create(this.tempImage, 0, 0, 110, 14, 55, 14);
                           this.tempImage = null;
                           this.tempImage = Image.createImage("/res/fatalray.png");
                           this.fatalraySprite = SpriteSheet.create(this.tempImage, 0, 0, 92, 11, 46, 11);
                           this.tempImage = null;
                           this.tempImage = Image.createImage("/res/flash.png");
                           this.flashSprite = SpriteSheet.create(this.tempImage, 0, 0, 92, 25, 23, 25);
                           this.tempImage = null;
                           System.gc();
                           System.out.println("sboss all loaded:" + Runtime.getRuntime().freeMemory());
                        } catch (Exception e) {
                        }

                        System.out.println("after sboss:" + Runtime.getRuntime().freeMemory());
                        spawnKind = 6;
                     }
                  } else if (this.stageIndex == 6) {
                     // Stage 6 drops the sub-boss sheet and rebuilds the boxer, gunner and sword
                     // sheets. No gunner kind (1, 4, 9, 12) appears in any earlier script, and
                     // this block first builds gunSprite.
                     if (this.idleTicks >= 10 && this.subStep == 0) {
                        this.sbossSprite = null;
                        System.gc();

                        try {
                           this.tempImage = null;
                           this.tempImage = Image.createImage("/res/e-boxing.png");
                           this.boxingSprite = SpriteSheet.create(this.tempImage, 0, 0, 72, 168, 36, 24);
                           this.tempImage = null;
                           this.tempImage = Image.createImage("/res/e-gun.png");
                           this.gunSprite = SpriteSheet.create(this.tempImage, 0, 0, 58, 208, 29, 26);
                           this.tempImage = null;
                           this.tempImage = Image.createImage("/res/e-sword.png");
                           this.swordSprite = SpriteSheet.create(this.tempImage, 0, 0, 78, 234, 39, 26);
                           this.tempImage = null;
                           System.gc();
                        } catch (Exception e) {
                        }

                        spawnKind = 3;
                     }

                     if (this.subStep == 1) {
                        ++this.phaseTimer;
                     }

                     if (this.subStep == 1 && this.phaseTimer >= 60) {
                        spawnKind = 0;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount >= 2 && this.subStep == 2) {
                        spawnKind = 4;
                     }

                     if (this.killCount == 3 && this.subStep == 3) {
                        spawnKind = 0;
                     }

                     if (this.subStep == 4) {
                        ++this.phaseTimer;
                     }

                     if (this.subStep == 4 && this.phaseTimer >= 60) {
                        spawnKind = 3;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount >= 5 && this.subStep == 5) {
                        spawnKind = 12;
                     }
                  } else if (this.stageIndex == 7) {
                     // Stage 7: a gunner, then left boxers, gunners and swordsmen, mixing
                     // kill-gated steps and count thresholds of 40 and 80, ten spawns in all.
                     if (this.idleTicks >= 10 && this.subStep == 0) {
                        spawnKind = 1;
                     }

                     if (this.killCount >= 1 && this.subStep == 1) {
                        spawnKind = 3;
                     }

                     if (this.subStep == 2 || this.subStep == 3) {
                        ++this.phaseTimer;
                     }

                     if (this.phaseTimer >= 40 && this.subStep == 2) {
                        spawnKind = 12;
                     }

                     if (this.phaseTimer >= 80 && this.subStep == 3) {
                        spawnKind = 10;
                     }

                     if (this.killCount >= 4 && this.subStep == 4) {
                        spawnKind = 4;
                     }

                     if (this.killCount == 5 && this.subStep == 5) {
                        spawnKind = 13;
                     }

                     if (this.killCount >= 6 && this.subStep == 6) {
                        spawnKind = 0;
                     }

                     if (this.subStep == 7 || this.subStep == 8) {
                        ++this.phaseTimer;
                     }

                     if (this.phaseTimer >= 40 && this.subStep == 7) {
                        spawnKind = 3;
                     }

                     if (this.phaseTimer >= 80 && this.subStep == 8) {
                        spawnKind = 9;
                     }

                     if (this.killCount >= 9 && this.subStep == 9) {
                        spawnKind = 4;
                     }
                  } else if (this.stageIndex == 8) {
                     // Stage 8 alternates 60-count timed spawns with kill-gated ones and ends on a
                     // lower-lane gunner. That gunner's kill-count test is always true, so only a
                     // free slot is needed.
                     if (this.idleTicks >= 10 && this.subStep == 0) {
                        spawnKind = 11;
                     }

                     if (this.subStep == 1) {
                        ++this.phaseTimer;
                     }

                     if (this.subStep == 1 && this.phaseTimer >= 60) {
                        spawnKind = 8;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount >= 2 && this.subStep == 2) {
                        spawnKind = 5;
                     }

                     if (this.subStep == 3) {
                        ++this.phaseTimer;
                     }

                     if (this.subStep == 3 && this.phaseTimer >= 60) {
                        spawnKind = 2;
                     }

                     if (this.killCount >= 4 && this.subStep == 4) {
                        spawnKind = 4;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount == 5 && this.subStep == 5) {
                        spawnKind = 11;
                     }

                     if (this.subStep == 6) {
                        ++this.phaseTimer;
                     }

                     if (this.subStep == 6 && this.phaseTimer >= 60) {
                        spawnKind = 8;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount >= 7 && this.subStep == 7) {
                        spawnKind = 2;
                     }

                     if (this.subStep == 8) {
                        ++this.phaseTimer;
                     }

                     if (this.subStep == 8 && this.phaseTimer >= 60) {
                        spawnKind = 5;
                     }

                     if (this.killCount >= 1 && this.subStep == 9) {
                        spawnKind = 12;
                        this.phaseTimer = 0;
                     }
                  } else if (this.stageIndex == 9) {
                     // Stage 9 is the longest script, fourteen spawns. Its count thresholds are 40
                     // and 80 and its steps are gated on kills 1, 4, 5, 7, 8, 11 and 12.
                     if (this.idleTicks >= 10 && this.subStep == 0) {
                        spawnKind = 5;
                     }

                     if (this.killCount >= 1 && this.subStep == 1) {
                        spawnKind = 3;
                     }

                     if (this.subStep == 2 || this.subStep == 3 || this.subStep == 6) {
                        ++this.phaseTimer;
                     }

                     if (this.phaseTimer >= 40 && this.subStep == 2) {
                        spawnKind = 11;
                     }

                     if (this.phaseTimer >= 80 && this.subStep == 3) {
                        spawnKind = 10;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount >= 4 && this.subStep == 4) {
                        spawnKind = 12;
                     }

                     if (this.killCount >= 5 && this.subStep == 5) {
                        spawnKind = 0;
                     }

                     if (this.phaseTimer >= 40 && this.subStep == 6) {
                        spawnKind = 8;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount == 7 && this.subStep == 7) {
                        spawnKind = 13;
                     }

                     if (this.killCount >= 8 && this.subStep == 8) {
                        spawnKind = 3;
                     }

                     if (this.subStep == 9 || this.subStep == 10 || this.subStep == 13) {
                        ++this.phaseTimer;
                     }

                     if (this.phaseTimer >= 40 && this.subStep == 9) {
                        spawnKind = 11;
                     }

                     if (this.phaseTimer >= 80 && this.subStep == 10) {
                        spawnKind = 8;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount >= 11 && this.subStep == 11) {
                        spawnKind = 1;
                     }

                     if (this.killCount >= 12 && this.subStep == 12) {
                        spawnKind = 11;
                     }

                     if (this.phaseTimer >= 40 && this.subStep == 13) {
                        spawnKind = 3;
                        this.phaseTimer = 0;
                     }
                  } else if (this.stageIndex == 10) {
                     // Stage 10: ten spawns gated mostly on kill counts, with two 20-count delays.
                     // It ends with a lower-lane gunner from the right.
                     if (this.idleTicks >= 10 && this.subStep == 0) {
                        spawnKind = 8;
                     }

                     if (this.killCount >= 1 && this.subStep == 1) {
                        spawnKind = 3;
                     }

                     if (this.killCount >= 1) {
                        ++this.phaseTimer;
                     }

                     if (this.killCount >= 1 && this.phaseTimer >= 20 && this.subStep == 2) {
                        spawnKind = 0;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount >= 3 && this.subStep == 3) {
                        spawnKind = 10;
                     }

                     if (this.killCount >= 4 && this.subStep == 4) {
                        spawnKind = 12;
                     }

                     if (this.killCount == 5 && this.subStep == 5) {
                        spawnKind = 3;
                     }

                     if (this.killCount >= 6 && this.subStep == 6) {
                        spawnKind = 0;
                     }

                     if (this.killCount >= 6) {
                        ++this.phaseTimer;
                     }

                     if (this.killCount >= 6 && this.phaseTimer >= 20 && this.subStep == 7) {
                        spawnKind = 11;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount >= 8 && this.subStep == 8) {
                        spawnKind = 13;
                     }

                     if (this.killCount >= 9 && this.subStep == 9) {
                        spawnKind = 9;
                     }
                  } else if (this.stageIndex == 11) {
                     // Stage 11: six spawns, two of them after 60 counts. It is the last regular
                     // stage before the boss.
                     if (this.idleTicks >= 10 && this.subStep == 0) {
                        spawnKind = 0;
                     }

                     if (this.subStep == 1) {
                        ++this.phaseTimer;
                     }

                     if (this.subStep == 1 && this.phaseTimer >= 60) {
                        spawnKind = 3;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount >= 2 && this.subStep == 2) {
                        spawnKind = 1;
                     }

                     if (this.killCount == 3 && this.subStep == 3) {
                        spawnKind = 0;
                     }

                     if (this.subStep == 4) {
                        ++this.phaseTimer;
                     }

                     if (this.subStep == 4 && this.phaseTimer >= 60) {
                        spawnKind = 3;
                        this.phaseTimer = 0;
                     }

                     if (this.killCount >= 5 && this.subStep == 5) {
                        spawnKind = 8;
                     }
                  } else if (this.stageIndex == 12 && this.idleTicks >= 10 && this.subStep == 0) {
                     // free the regular enemy sprites before loading the final boss
                     this.tempImage = null;
                     this.boxingSprite = null;
                     this.gunSprite = null;
                     this.swordSprite = null;
                     this.bulletImage = null;
                     this.soul1Image = null;
                     this.soul2Image = null;
                     this.goImage = null;
                     this.defenseraySprite = null;
                     this.lightSprite = null;
                     this.fatalraySprite = null;
                     this.flashSprite = null;
                     System.gc();
                     System.out.println("before boss:" + Runtime.getRuntime().freeMemory());

                     try {
                        // The boss sheet, blood, defense, afterimage and sword-ray sheets are
                        // built one at a time, with a collection request after each. The go and
                        // soul images and four effect sheets are then reloaded; dust, soul and
                        // item sheets were never dropped for this stage.
                        this.tempImage = Image.createImage("/res/e-boss.png");
                        this.bossSprite = SpriteSheet.create(this.tempImage, 0, 0, 76, 434, 38, 31);
                        this.tempImage = null;
                        System.gc();
                        this.tempImage = Image.createImage("/res/blood.png");
                        this.bloodSprite = SpriteSheet.create(this.tempImage, 0, 0, 50, 28, 25, 28);
                        this.tempImage = null;
                        System.gc();
                        this.tempImage = Image.createImage("/res/bossdefenseray.png");
                        this.bossDefenseSprite = SpriteSheet.create(this.tempImage, 0, 0, 76, 31, 38, 31);
                        this.tempImage = null;
                        System.gc();
                        this.tempImage = Image.createImage("/res/bossshadow.png");
                        this.bossShadowSprite = SpriteSheet.create(this.tempImage, 0, 0, 76, 62, 38, 31);
                        this.tempImage = null;
                        System.gc();
                        this.tempImage = Image.createImage("/res/bossswordray.png");
                        this.bossSwordSprite = SpriteSheet.create(this.tempImage, 0, 0, 96, 29, 48, 29);
                        this.tempImage = null;
                        System.gc();
                        this.goImage = Image.createImage("/res/go.png");
                        this.soul1Image = Image.createImage("/res/soul-1.png");
                        this.soul2Image = Image.createImage("/res/soul-2.png");
                        this.tempImage = null;
                        System.gc();
                        this.tempImage = Image.createImage("/res/defenseray.png");
                        this.defenseraySprite = SpriteSheet.create(this.tempImage, 0, 0, 80, 29, 40, 29);
                        this.tempImage = null;
                        System.gc();
                        this.tempImage = Image.createImage("/res/light.png");
                        this.lightSprite = SpriteSheet.create(this.tempImage, 0, 0, 110, 14, 55, 14);
                        this.tempImage = null;
                        System.gc();
                        this.tempImage = Image.createImage("/res/fatalray.png");
                        this.fatalraySprite = SpriteSheet.create(this.tempImage, 0, 0, 92, 11, 46, 11);
                        this.tempImage = null;
                        System.gc();
                        this.tempImage = Image.createImage("/res/flash.png");
                        this.flashSprite = SpriteSheet.create(this.tempImage, 0, 0, 92, 25, 23, 25);
                        this.tempImage = null;
                        System.gc();
                        System.out.println("boss all loaded:" + Runtime.getRuntime().freeMemory());
                     } catch (Exception e) {
                        e.printStackTrace();
                     }

                     // Kind 7 is the boss, and its stage's target of one kill ends the battle.
                     spawnKind = 7;
                  }

                  // Right-entering kinds 0-2 and left-entering kinds 3-5 use the upper lane, 8-13
                  // repeat them on the lower lane. Boxers start at 50, gunners at 35 and swordsmen
                  // at 80, the maxima the HUD bars use. Gunners take double base attack, swordsmen
                  // 15, and score runs 1x, 2x or 3x base.
                  if (spawnKind == 0) {
                     this.currentActor.spawnEnemy(this.screenWidth - 10, this.enemyLaneY2, 50, this.enemyBaseAttack, 2 * this.enemyBaseScore, false, this.subStep);
                     ++this.subStep;
                     this.hudEnemyType = spawnKind;
                     this.hudEnemyHp = this.currentActor.hp;
                     // These checks read subStep after the increment. The boxer spawned as stage
                     // 1's ninth drops a 70-hp item, and all others drop a 10-point soul.
                     if (this.stageIndex == 1 && this.subStep == 9) {
                        this.currentActor.dropType = 35;
                     } else {
                        this.currentActor.dropType = 10;
                     }
                  } else if (spawnKind == 1) {
                     this.currentActor.spawnEnemy(this.screenWidth - 10, this.enemyLaneY2, 35, this.enemyBaseAttack * 2, this.enemyBaseScore, false, this.subStep);
                     ++this.subStep;
                     this.hudEnemyType = spawnKind;
                     this.hudEnemyHp = this.currentActor.hp;
                     this.currentActor.dropType = 30;
                  } else if (spawnKind == 2) {
                     this.currentActor.spawnEnemy(this.screenWidth - 10, this.enemyLaneY2, 80, 15, 3 * this.enemyBaseScore, false, this.subStep);
                     ++this.subStep;
                     this.hudEnemyType = spawnKind;
                     this.hudEnemyHp = this.currentActor.hp;
                     this.currentActor.dropType = 20;
                  } else if (spawnKind == 3) {
                     // Kinds entering from the left start at x -10 and need frame 1, the
                     // right-facing idle pose.
                     this.currentActor.spawnEnemy(-10, this.enemyLaneY2, 50, this.enemyBaseAttack, 2 * this.enemyBaseScore, true, this.subStep);
                     this.currentActor.frame = 1;
                     ++this.subStep;
                     this.hudEnemyType = spawnKind;
                     this.hudEnemyHp = this.currentActor.hp;
                     if (this.stageIndex == 4 && this.subStep == 5) {
                        this.currentActor.dropType = 35;
                     } else {
                        this.currentActor.dropType = 10;
                     }
                  } else if (spawnKind == 4) {
                     this.currentActor.spawnEnemy(-10, this.enemyLaneY2, 35, this.enemyBaseAttack * 2, this.enemyBaseScore, true, this.subStep);
                     this.currentActor.frame = 1;
                     ++this.subStep;
                     this.hudEnemyType = spawnKind;
                     this.hudEnemyHp = this.currentActor.hp;
                     this.currentActor.dropType = 30;
                  } else if (spawnKind == 5) {
                     this.currentActor.spawnEnemy(-10, this.enemyLaneY2, 80, 15, 3 * this.enemyBaseScore, true, this.subStep);
                     this.currentActor.frame = 1;
                     ++this.subStep;
                     this.hudEnemyType = spawnKind;
                     this.hudEnemyHp = this.currentActor.hp;
                     this.currentActor.dropType = 20;
                  } else if (spawnKind == 6) {
                     // The sub-boss always takes slot 0, which run checks when deciding whether to
                     // slow the frame rate after its defeat. It has 500 hp, three times base
                     // attack, 1200 points and an 80-point soul drop.
                     this.currentActor = this.enemies[0];
                     this.currentActor.spawnEnemy(this.screenWidth - 10, this.enemyLaneY - 8, 500, 3 * this.enemyBaseAttack, 12 * this.enemyBaseScore, false, this.subStep);
                     ++this.subStep;
                     this.hudEnemyType = spawnKind;
                     this.hudEnemyHp = this.currentActor.hp;
                     this.currentActor.dropType = 80;
                  } else if (spawnKind == 7) {
                     // The boss spawns with 400 hp, attack 30 and 3000 points, and no dropType is
                     // set for it.
                     this.currentActor.spawnEnemy(this.screenWidth - 10, this.enemyLaneY - 8, 400, 30, 30 * this.enemyBaseScore, false, this.subStep);
                     ++this.subStep;
                     this.hudEnemyType = spawnKind;
                     this.hudEnemyHp = this.currentActor.hp;
                  }

                  // A separate if-chain handles the lower-lane kinds.
                  if (spawnKind == 8) {
                     this.currentActor.spawnEnemy(this.screenWidth - 10, this.groundY, 50, this.enemyBaseAttack, 2 * this.enemyBaseScore, false, this.subStep);
                     this.currentActor.dropType = 10;
                     // This check reads subStep before the increment, unlike the other special
                     // drops. Stage 0's second spawn gives a 30-hp item.
                     if (this.stageIndex == 0 && this.subStep == 1) {
                        this.currentActor.dropType = 33;
                     }

                     ++this.subStep;
                     this.hudEnemyType = spawnKind;
                     this.hudEnemyHp = this.currentActor.hp;
                  } else if (spawnKind == 9) {
                     this.currentActor.spawnEnemy(this.screenWidth - 10, this.groundY, 35, this.enemyBaseAttack * 2, this.enemyBaseScore, false, this.subStep);
                     ++this.subStep;
                     this.hudEnemyType = spawnKind;
                     this.hudEnemyHp = this.currentActor.hp;
                     this.currentActor.dropType = 30;
                  } else if (spawnKind == 10) {
                     this.currentActor.spawnEnemy(this.screenWidth - 10, this.groundY, 80, 15, 3 * this.enemyBaseScore, false, this.subStep);
                     ++this.subStep;
                     this.hudEnemyType = spawnKind;
                     this.hudEnemyHp = this.currentActor.hp;
                     this.currentActor.dropType = 20;
                  } else if (spawnKind == 11) {
                     this.currentActor.spawnEnemy(-10, this.groundY, 50, this.enemyBaseAttack, 2 * this.enemyBaseScore, true, this.subStep);
                     this.currentActor.frame = 1;
                     ++this.subStep;
                     this.hudEnemyType = spawnKind;
                     this.hudEnemyHp = this.currentActor.hp;
                     this.currentActor.dropType = 10;
                  } else if (spawnKind == 12) {
                     this.currentActor.spawnEnemy(-10, this.groundY, 35, this.enemyBaseAttack * 2, this.enemyBaseScore, true, this.subStep);
                     this.currentActor.frame = 1;
                     ++this.subStep;
                     this.hudEnemyType = spawnKind;
                     this.hudEnemyHp = this.currentActor.hp;
                     if (this.stageIndex == 6 && this.subStep == 6) {
                        this.currentActor.dropType = 35;
                     } else if (this.stageIndex == 8 && this.subStep == 10) {
                        this.currentActor.dropType = 34;
                     } else {
                        this.currentActor.dropType = 30;
                     }
                  } else if (spawnKind == 13) {
                     this.currentActor.spawnEnemy(-10, this.groundY, 80, 15, 3 * this.enemyBaseScore, true, this.subStep);
                     this.currentActor.frame = 1;
                     ++this.subStep;
                     this.hudEnemyType = spawnKind;
                     this.hudEnemyHp = this.currentActor.hp;
                     if (this.stageIndex == 3 && this.subStep == 1) {
                        this.currentActor.dropType = 33;
                     } else if (this.stageIndex == 10 && this.subStep == 9) {
                        this.currentActor.dropType = 33;
                     } else {
                        this.currentActor.dropType = 20;
                     }
                  }

                  // The chosen kind becomes the slot's type. A free slot with no spawn gets type
                  // -1, which no branch handles.
                  this.currentActor.type = spawnKind;
               }
            }

            // Bullets fly 10 px a frame and are reset beyond 30 px off the left edge or 10 px
            // before the right edge.
            for (int i = 0; i < this.shotCount; ++i) {
               this.currentActor = this.enemyShots[i];
               if (this.currentActor.active) {
                  int shotType = this.enemyShots[i].type;
                  if (shotType == 100) {
                     this.currentActor.x -= 10;
                  }

                  if (shotType == 101) {
                     this.currentActor.x += 10;
                  }

                  if (this.currentActor.x < -30 || this.currentActor.x > this.screenWidth - 10) {
                     this.currentActor.reset();
                  }
               }
            }
         }

         // player sword hits
         if (this.attacking) {
            // The sword check runs on every frame of a swing, but normal swings only deal damage
            // on comboStep 2. Knockback frames, HUD data and the stun are applied on every frame
            // of overlap.
            for (int i = 0; i < this.enemyCount; ++i) {
               this.currentShot = this.enemies[i];
               // Only enemies facing the player can be hit. Facing right, the enemy's x must be 25
               // px behind to 30 px ahead of the player's; facing left, 20 px behind to 35 px
               // ahead. Heights must be within 10 px (16 for the boss). A right-facing player at
               // 60 hits a left-facing enemy at 85 on the same line.
               if (this.currentShot.active && !this.currentShot.hurt && this.currentShot.invulnTimer == 0 && this.player.x < this.screenWidth - 30 && this.player.x > -30 && this.currentShot.active && (this.currentShot.x + 25 >= this.player.x && this.currentShot.x - this.player.x <= 30 && this.facingRight && !this.currentShot.facingRight || this.player.x + 35 >= this.currentShot.x && this.player.x + 20 - this.currentShot.x <= 40 && !this.facingRight && this.currentShot.facingRight) && (Math.abs(this.currentShot.y - this.player.y) <= 10 && this.currentShot.type != 7 || Math.abs(this.currentShot.y - this.player.y) <= 16 && this.currentShot.type == 7)) {
                  // A boss that is hit starts guarding and loses its afterimage.
                  if (this.currentShot.type == 7) {
                     this.currentShot.guarding = true;
                     this.currentShot.shadow = false;
                  }

                  // A normal swing (no dash, no dash attack) deals the player's attack times
                  // comboLevel on step 2. Only level 3 knocks the enemy down while hp stays at or
                  // above 0; with an attack of 10 a level-3 swing takes 30 hp.
                  if (this.chargeTimer <= 0 && (!this.dashing || !this.attacking)) {
                     if (this.player.comboLevel == 1 && this.comboStep == 2) {
                        this.currentShot.hp -= this.player.attack;
                     } else if (this.player.comboLevel == 2 && this.comboStep == 2) {
                        this.currentShot.hp -= this.player.attack * 2;
                     } else if (this.player.comboLevel == 3 && this.comboStep == 2) {
                        this.currentShot.hp -= this.player.attack * 3;
                        if (this.currentShot.hp >= 0) {
                           this.currentShot.hurt = true;
                        }
                     }
                  } else {
                     // A dash attack deals attack + 5 on every overlapping frame, knocks down and
                     // breaks the boss's guard.
                     this.currentShot.hp -= this.player.attack + 5;
                     if (this.currentShot.hp >= 0) {
                        this.currentShot.hurt = true;
                        this.currentShot.guarding = false;
                        this.currentShot.guardTicks = 0;
                     }
                  }

                  this.hudEnemyHp = this.currentShot.hp;
                  this.hudEnemyType = this.currentShot.type;
                  // Hit reaction frames: 8/9 for boxers, 10/11 for gunners and swordsmen, 14/15
                  // for the sub-boss, 20/21 for the boss.
                  if (this.currentShot.type != 0 && this.currentShot.type != 3 && this.currentShot.type != 8 && this.currentShot.type != 11) {
                     if (this.currentShot.type != 1 && this.currentShot.type != 2 && this.currentShot.type != 4 && this.currentShot.type != 5 && this.currentShot.type != 9 && this.currentShot.type != 10 && this.currentShot.type != 12 && this.currentShot.type != 13) {
                        if (this.currentShot.type == 6) {
                           if (!this.currentShot.facingRight) {
                              this.currentShot.frame = 14;
                           } else {
                              this.currentShot.frame = 15;
                           }
                        } else if (this.currentShot.type == 7) {
                           if (!this.currentShot.facingRight) {
                              this.currentShot.frame = 20;
                           } else {
                              this.currentShot.frame = 21;
                           }

                           // Hitting the boss breaks any grab, cancels its slash and starts a
                           // 30-frame cooldown.
                           this.bossCharging = false;
                           this.chargeStep = 0;
                           this.currentShot.attackReady = false;
                           this.currentShot.attackStep = 0;
                           this.currentShot.cooldown = 30;
                        }
                     } else if (!this.currentShot.facingRight) {
                        this.currentShot.frame = 10;
                     } else {
                        this.currentShot.frame = 11;
                     }
                  } else if (!this.currentShot.facingRight) {
                     this.currentShot.frame = 8;
                  } else {
                     this.currentShot.frame = 9;
                  }

                  // A kill scores the enemy's value and counts toward the stage target, and the
                  // HUD clears. The enemy still plays its knockdown and leaves its drop when that
                  // ends.
                  if (this.currentShot.hp <= 0) {
                     this.currentShot.hurt = true;
                     this.score += this.currentShot.scoreValue;
                     ++this.killCount;
                     this.hudEnemyType = -1;
                     this.hudEnemyHp = 0;
                  } else if (this.comboWindow && this.lastEnemy == this.currentShot.id && !this.comboReady && this.chargeTimer == 0) {
                     ++this.player.comboLevel;
                     this.comboReady = true;
                     if (this.player.comboLevel > 3) {
                        this.player.comboLevel = 0;
                     }
                  } else if (!this.comboReady || !this.comboWindow) {
                     this.player.comboLevel = 1;
                  }

                  // Recording the id lets the next swing chain, and stunning freezes the enemy's
                  // movement for a few frames.
                  this.lastEnemy = this.currentShot.id;
                  this.currentShot.stunned = true;
               }
            }
         }

         // hits of the fatal ray special attack
         if (this.ultimateActive) {
            // The ray hits each enemy in its path once, because every hit leaves the enemy in
            // knockback and the check skips hurt enemies.
            for (int i = 0; i < this.enemyCount; ++i) {
               this.currentShot = this.enemies[i];
               // The ray's box is 35 px wide in its direction of travel and starts from the ray's
               // x. Height is compared with the player's y, within 12 px (20 for the boss), not
               // with the ray's.
               if (this.currentShot.active && !this.currentShot.hurt && this.currentShot.active && (this.currentShot.x >= this.fatalRay.x && this.currentShot.x - this.fatalRay.x < 35 && this.facingRight || this.fatalRay.x + 20 > this.currentShot.x && this.fatalRay.x + 20 - this.currentShot.x < 35 && !this.facingRight) && (Math.abs(this.currentShot.y - this.player.y) <= 12 && this.currentShot.type != 7 || Math.abs(this.currentShot.y - this.player.y) <= 20 && this.currentShot.type == 7)) {
                  // A flat 80 damage, enough to down any regular enemy in one hit.
                  this.currentShot.hp -= 80;
                  if (this.currentShot.hp >= 0) {
                     this.currentShot.hurt = true;
                  }

                  this.hudEnemyHp = this.currentShot.hp;
                  this.hudEnemyType = this.currentShot.type;
                  if (this.currentShot.type != 0 && this.currentShot.type != 3 && this.currentShot.type != 8 && this.currentShot.type != 11) {
                     if (this.currentShot.type != 1 && this.currentShot.type != 2 && this.currentShot.type != 4 && this.currentShot.type != 5 && this.currentShot.type != 9 && this.currentShot.type != 10 && this.currentShot.type != 12 && this.currentShot.type != 13) {
                        if (this.currentShot.type == 6) {
                           if (!this.currentShot.facingRight) {
                              this.currentShot.frame = 14;
                           } else {
                              this.currentShot.frame = 15;
                           }
                        } else if (this.currentShot.type == 7) {
                           if (!this.currentShot.facingRight) {
                              this.currentShot.frame = 20;
                           } else {
                              this.currentShot.frame = 21;
                           }
                        }
                     } else if (!this.currentShot.facingRight) {
                        this.currentShot.frame = 10;
                     } else {
                        this.currentShot.frame = 11;
                     }
                  } else if (!this.currentShot.facingRight) {
                     this.currentShot.frame = 8;
                  } else {
                     this.currentShot.frame = 9;
                  }

                  if (this.currentShot.hp <= 0) {
                     this.currentShot.hurt = true;
                     this.score += this.currentShot.scoreValue;
                     ++this.killCount;
                     this.hudEnemyType = -1;
                     this.hudEnemyHp = 0;
                  }

                  this.lastEnemy = this.currentShot.id;
                  this.currentShot.stunned = true;
               }
            }
         }

         // enemy bullets hitting the player
         for (int i = 0; i < this.shotCount; ++i) {
            this.currentActor = this.enemyShots[i];
            // a leftward bullet hits within 18 px ahead of a right-facing player, or 55 px for a
            // left-facing one. The bullet y minus 12 must be within 8 px of the player's y. Each
            // bullet deals its attack, which setStage set to enemyBaseAttack (10).
            if (!this.immune && this.currentActor.type == 100 && this.player.active && this.currentActor.active && (this.facingRight && this.currentActor.x - this.player.x < 18 || !this.facingRight && this.currentActor.x - this.player.x < 55) && Math.abs(this.currentActor.y - 12 - this.player.y) < 8) {
               this.player.hp -= this.currentActor.attack;
               this.rage += this.currentActor.attack;
               this.currentActor.die();
               this.player.die();
               // surviving the bullet sets survivedHit and 17 frames of immunity, so the knockdown
               // does not cost a life.
               if (this.player.hp > 0) {
                  this.survivedHit = true;
                  this.immune = true;
                  this.immuneTimer = 3;
               }

               this.playerHitAnimation(graphics);
               if (this.player.active && this.player.hp <= 0) {
                  this.player.die();
               }
            } else if (!this.immune && this.currentActor.type == 101 && this.player.active && this.currentActor.active && (this.facingRight && this.player.x - this.currentActor.x < 10 || !this.facingRight && this.player.x - 10 - this.currentActor.x < -20) && Math.abs(this.currentActor.y - 12 - this.player.y) < 8) {
               this.player.hp -= this.currentActor.attack;
               this.rage += this.currentActor.attack;
               this.currentActor.die();
               this.player.die();
               if (this.player.hp > 0) {
                  this.survivedHit = true;
                  this.immune = true;
                  this.immuneTimer = 3;
               }

               this.playerHitAnimation(graphics);
               if (this.player.active && this.player.hp <= 0) {
                  this.player.die();
               }
            }
         }

         // advancing the stage sets waveCleared, which zeroes idleTicks each frame. Every stage's
         // first spawn needs idleTicks >= 10 with subStep 0, so the next wave waits until the player
         // has scrolled another remainingScroll and the lock below has held for ten frames.
         // stageKillTargets needs one entry per stageIndex reached while playing.
         if (this.killCount >= this.stageKillTargets[this.stageIndex]) {
            this.waveCleared = true;
            ++this.stageIndex;
            this.killCount = 0;
            this.subStep = 0;
            this.phaseTimer = 0;
            this.flashTimer = 0;
         }

         // enemy melee hits on the player, or parried by the player's guard
         if (!this.soulAttack) {
            for (int i = 0; i < this.enemyCount; ++i) {
               this.currentActor = this.enemies[i];
               // Melee is only checked against a living, active player.
               if (this.currentActor.active && this.player.active && this.player.hp > 0) {
                  // Every striking type but the sub-boss reaches 30 px either way, with no height
                  // test; the sub-boss's strike reaches 40. Immunity or a parry blocks these hits.
                  if (this.currentActor.active && this.currentActor.striking && !this.parrying && (this.currentActor.type == 0 || this.currentActor.type == 8) && !this.immune && Math.abs(this.currentActor.x - this.player.x) < 30 || this.currentActor.active && this.currentActor.striking && !this.parrying && this.currentActor.type != 6 && !this.immune && Math.abs(this.currentActor.x - this.player.x) < 30) {
                     // Gunners pass the reach test but never deal melee damage; their strike only
                     // fires a bullet.
                     if (this.currentActor.type != 1 && this.currentActor.type != 4 && this.currentActor.type != 9 && this.currentActor.type != 12) {
                        this.player.hp -= this.currentActor.attack;
                        this.rage += this.currentActor.attack;
                        this.currentActor.striking = false;
                        if (this.facingRight) {
                           this.player.frame = 30;
                        } else {
                           this.player.frame = 31;
                        }

                        if (this.player.active && this.player.hp <= 0) {
                           this.player.die();
                           this.playerHitAnimation(graphics);
                        }
                     }
                  } else if (this.currentActor.active && this.currentActor.striking && !this.parrying && this.currentActor.type == 6 && !this.immune && Math.abs(this.currentActor.x - this.player.x) < 40) {
                     this.player.hp -= this.currentActor.attack;
                     this.rage += this.currentActor.attack;
                     this.currentActor.striking = false;
                     if (this.facingRight) {
                        this.player.frame = 30;
                     } else {
                        this.player.frame = 31;
                     }

                     if (this.player.active && this.player.hp <= 0) {
                        this.player.die();
                        this.playerHitAnimation(graphics);
                     }
                  } else if (this.currentActor.active && this.currentActor.striking && this.parrying && this.currentActor.type != 6 && Math.abs(this.currentActor.x - this.player.x) < 30) {
                     // a parried strike is consumed, grants immunity, and still adds 10 to the
                     // rage gauge.
                     this.immune = true;
                     this.currentActor.striking = false;
                     this.rage += 10;
                  } else if (this.currentActor.active && this.currentActor.striking && this.parrying && this.currentActor.type == 6 && Math.abs(this.currentActor.x - this.player.x) < 40) {
                     this.immune = true;
                     this.currentActor.striking = false;
                     this.rage += 10;
                  }

                  // Dash and slash hits land at most once per attack, because the hit clears
                  // attackReady. The sub-boss's dash needs the heights within 7 px. The boss's
                  // slash needs the player up to 20 px below or 5 px above it.
                  if (this.currentActor.active && this.currentActor.attackReady && !this.parrying && this.currentActor.attackStep > 0 && !this.immune && Math.abs(this.currentActor.x - this.player.x) < 40 && (Math.abs(this.currentActor.y - this.player.y) < 7 && this.currentActor.type == 6 || (this.player.y > this.currentActor.y && this.player.y - this.currentActor.y < 20 || this.currentActor.y > this.player.y && this.currentActor.y - this.player.y < 5) && this.currentActor.type == 7)) {
                     this.player.hp -= this.currentActor.attack;
                     this.currentActor.attackReady = false;
                     this.rage += this.currentActor.attack;
                     // a boss slash also throws the player. die() plus survivedHit plays the
                     // knockdown without costing a life while hp stays above 0.
                     if (this.currentActor.type == 7) {
                        this.currentActor.stunned = false;
                        this.currentActor.stunTimer = 0;
                        this.player.striking = false;
                        this.player.attackDelay = 0;
                        this.comboReady = false;
                        this.player.die();
                        if (this.player.hp > 0) {
                           this.survivedHit = true;
                        }

                        this.playerHitAnimation(graphics);
                     }

                     if (this.facingRight) {
                        this.player.frame = 30;
                     } else {
                        this.player.frame = 31;
                     }

                     if (this.player.active && this.player.hp <= 0) {
                        this.player.die();
                        this.playerHitAnimation(graphics);
                     }
                  } else if (this.currentActor.active && this.currentActor.attackReady && this.parrying && Math.abs(this.currentActor.x - this.player.x) < 40 && this.currentActor.attackStep > 0 && (this.currentActor.type == 6 && Math.abs(this.currentActor.y - this.player.y) < 7 || this.currentActor.type == 7 && (this.player.y > this.currentActor.y && this.player.y - this.currentActor.y < 20 || this.currentActor.y > this.player.y && this.currentActor.y - this.player.y < 5))) {
                     this.immune = true;
                     this.currentActor.attackReady = false;
                     this.rage += 10;
                  }
               }
            }
         }

         // this reopens scrolling only after the kill target has set waveCleared again.
         // remainingScroll goes back to a full screen width for the next section.
         if (this.waveCleared && this.remainingScroll <= 0) {
            this.remainingScroll = this.screenWidth;
            this.scrollLocked = false;
         }

         // Only slot 0 is sorted by depth. If it stands 10 px or more lower than the player, the
         // player is drawn first and it overlaps him; otherwise enemies go under the player.
         // Player movement and poses are applied inside updatePlayerPose here.
         if (this.enemyCount > 0) {
            this.currentActor = this.enemies[0];
            if (this.currentActor.active) {
               if (this.currentActor.y - 10 >= this.player.y) {
                  this.updatePlayerPose(graphics);
                  this.paintEnemies(graphics);
               } else {
                  this.paintEnemies(graphics);
                  this.updatePlayerPose(graphics);
               }
            } else {
               this.paintEnemies(graphics);
               this.updatePlayerPose(graphics);
            }
         }

         for (int i = 0; i < this.effectCount; ++i) {
            this.currentActor = this.effects[i];
            if (this.currentActor.active) {
               // Soul drops cycle four sheet frames, two battle frames each. Items 33-35 each draw
               // a fixed frame of the item sheet.
               if (this.currentActor.type != 10 && this.currentActor.type != 30 && this.currentActor.type != 20 && this.currentActor.type != 80) {
                  if (this.currentActor.type == 33) {
                     graphics.setClip(this.currentActor.x, this.currentActor.y, 16, 15);
                     this.itemSprite.draw(graphics, 0, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  } else if (this.currentActor.type == 34) {
                     graphics.setClip(this.currentActor.x, this.currentActor.y, 16, 15);
                     this.itemSprite.draw(graphics, 1, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  } else if (this.currentActor.type == 35) {
                     graphics.setClip(this.currentActor.x, this.currentActor.y, 16, 15);
                     this.itemSprite.draw(graphics, 2, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  }
               } else {
                  graphics.setClip(this.currentActor.x, this.currentActor.y, 10, 18);
                  if (this.soulFrame != 0 && this.soulFrame != 1) {
                     if (this.soulFrame != 2 && this.soulFrame != 3) {
                        if (this.soulFrame != 4 && this.soulFrame != 5) {
                           if (this.soulFrame == 6 || this.soulFrame == 7) {
                              this.soulSprite.draw(graphics, 3, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                           }
                        } else {
                           this.soulSprite.draw(graphics, 2, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                        }
                     } else {
                        this.soulSprite.draw(graphics, 1, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                     }
                  } else {
                     this.soulSprite.draw(graphics, 0, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                  }

                  // souls bob one pixel up at soulFrame 0 and back down at 4, so an eight-frame
                  // cycle nets zero.
                  if (this.soulFrame == 0) {
                     --this.currentActor.y;
                  } else if (this.soulFrame == 4) {
                     ++this.currentActor.y;
                  }

                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               }
            } else if (this.currentActor.dying) {
               this.currentActor.reset();
            }
         }

         // pick up souls and items
         for (int i = 0; i < this.effectCount; ++i) {
            this.currentActor = this.effects[i];
            // A drop is picked up when its x is within 28 px ahead of a right-facing player, or 20
            // px ahead of a left-facing one. Its y minus 18 must be within 18 of the player's y,
            // so a drop at y 85 is taken by a player between y 50 and 84.
            if (this.currentActor.active && (this.facingRight && this.currentActor.x > this.player.x && this.currentActor.x - this.player.x < 28 || !this.facingRight && this.player.x + 20 > this.currentActor.x && this.currentActor.x - this.player.x > 0) && Math.abs(this.currentActor.y - 18 - this.player.y) < 18) {
               // Soul types double as their energy values, so an 80 soul from the sub-boss adds
               // 80.
               if (this.currentActor.type == 10 || this.currentActor.type == 30 || this.currentActor.type == 20 || this.currentActor.type == 80) {
                  this.energy += this.currentActor.type;
               }

               // Items heal 30, 50 or 70 up to the 100 cap and score 200, 400 or 100.
               if (this.currentActor.type == 33) {
                  this.player.hp += 30;
                  if (this.player.hp > 100) {
                     this.player.hp = 100;
                  }

                  this.score += 200;
               }

               if (this.currentActor.type == 34) {
                  this.player.hp += 50;
                  if (this.player.hp > 100) {
                     this.player.hp = 100;
                  }

                  this.score += 400;
               }

               if (this.currentActor.type == 35) {
                  this.player.hp += 70;
                  if (this.player.hp > 100) {
                     this.player.hp = 100;
                  }

                  this.score += 100;
               }

               this.currentActor.reset();
            }
         }

         // Only types 100 and 101 are drawn, and dying shots are cleared a frame late, as with
         // drops.
         for (int i = 0; i < this.shotCount; ++i) {
            this.currentActor = this.enemyShots[i];
            if (this.currentActor.active) {
               if (this.currentActor.type == 100 || this.currentActor.type == 101) {
                  graphics.drawImage(this.bulletImage, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
               }
            } else if (this.currentActor.dying) {
               this.currentActor.reset();
            }
         }

         // soul attack: falling souls, then damage to every enemy on screen
         if (this.soulAttack && !this.player.hurt) {
            // Counts the attack's frames. A hit on the player stops the attack, because
            // playerHitAnimation clears soulAttack.
            ++this.soulAttackTick;

            // A free soul reappears at a random x from 0 to 99 and a y from -160 to -1 above the
            // screen, with a random image type 0-3.
            for (int i = 0; i < this.fallingSouls.length; ++i) {
               int startX = Math.abs(this.random.nextInt()) % 100;
               int startY = Math.abs(this.random.nextInt()) % 160 - 160;
               this.currentActor = this.fallingSouls[i];
               if (!this.currentActor.active) {
                  this.currentActor.spawnAt(startX, startY);
                  this.currentActor.type = Math.abs(this.random.nextInt()) % 4;
               }
            }

            // From the second frame souls fall 20 px a frame and drift 5 px right once below y
            // -30. The frame that brings one to 100 draws a light flash, and on the next frame it
            // is cleared and then respawned.
            for (int i = 0; i < this.fallingSouls.length; ++i) {
               this.currentActor = this.fallingSouls[i];
               if (this.soulAttackTick > 1) {
                  if (this.currentActor.y < 100) {
                     if (this.currentActor.y > -30) {
                        this.currentActor.x += 5;
                     }

                     this.currentActor.y += 20;
                  } else {
                     this.currentActor.reset();
                  }

                  if (this.currentActor.y >= 100 && this.currentActor.active) {
                     graphics.setClip(this.currentActor.x - 5, this.currentActor.y + 10, 55, 14);
                     this.lightSprite.draw(graphics, 1, this.currentActor.x - 10, this.currentActor.y + 20, Graphics.TOP | Graphics.LEFT);
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  }
               }

               if (this.currentActor.active) {
                  graphics.setClip(this.currentActor.x, this.currentActor.y, 54, 75);
                  if (this.currentActor.type != 0 && this.currentActor.type != 1 && this.currentActor.type != 2) {
                     if (this.currentActor.type == 3) {
                        graphics.drawImage(this.soul2Image, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                     }
                  } else {
                     graphics.drawImage(this.soul1Image, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                  }

                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               }
            }

            // After 50 frames every active enemy loses 50 hp and is knocked down, and kills count
            // as usual. The attack then ends, the gauge empties and the souls are removed.
            if (this.soulAttackTick > 50) {
               for (int i = 0; i < this.enemyCount; ++i) {
                  this.currentActor = this.enemies[i];
                  if (this.currentActor.active) {
                     this.currentActor.hp -= 50;
                     this.currentActor.hurt = true;
                     if (this.currentActor.hp <= 0) {
                        this.currentActor.hurt = true;
                        this.score += this.currentActor.scoreValue;
                        ++this.killCount;
                        this.hudEnemyType = -1;
                        this.hudEnemyHp = 0;
                     }
                  }
               }

               this.soulAttack = false;
               this.soulAttackTick = 0;
               this.energy = 0;

               for (int i = 0; i < 4; ++i) {
                  this.fallingSouls[i].die();
               }
            }

            // The flash sprite plays in front of the player for the attack's whole duration,
            // cycling four frames.
            if (this.facingRight) {
               this.flashSprite.draw(graphics, this.soulAttackTick % 4, this.player.x + 25, this.player.y, Graphics.TOP | Graphics.LEFT);
            } else {
               this.flashSprite.draw(graphics, this.soulAttackTick % 4, this.player.x, this.player.y, Graphics.TOP | Graphics.LEFT);
            }
         }

         // frame counters: animFrame period 2, blinkFrame 3, flashFrame 4, soulFrame 8.
         this.animFrame = (this.animFrame + 1) % 2;
         this.blinkFrame = (this.blinkFrame + 1) % 3;
         this.flashFrame = (this.flashFrame + 1) % 4;
         this.soulFrame = (this.soulFrame + 1) % 8;
         // Both gauges are clamped here once per frame, after all gains.
         if (this.energy > 220) {
            this.energy = 220;
         }

         if (this.rage > 120) {
            this.rage = 120;
         }

         // HUD: grass foreground, status bar, score, health, soul and rage gauges, lives
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         // Grass is drawn over the actors so they stand behind the foreground, and the status bar
         // is drawn over everything below the play area.
         graphics.drawImage(this.grassImage, (this.screenWidth - this.grassImage.getWidth()) / 2 - this.mapScroll, this.viewImage.getHeight() + this.groundImage.getHeight() - this.grassImage.getHeight(), Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.grassImage, (this.screenWidth - this.grassImage.getWidth()) / 2 + this.screenWidth - this.mapScroll, this.viewImage.getHeight() + this.groundImage.getHeight() - this.grassImage.getHeight(), Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.stateImage, 0, this.screenHeight - this.stateImage.getHeight() + 5, Graphics.TOP | Graphics.LEFT);
         this.displayScore = this.score;

         // Six digits are drawn right to left from x 60 in 7-pixel steps. A score of 1230 draws 0,
         // 3, 2, 1, 0, 0 at x 60, 53, 46, 39, 32 and 25.
         for (int i = 0; i < 6; ++i) {
            this.numberSprite.draw(graphics, this.displayScore % 10, 60 - this.digitOffset, 6, Graphics.TOP | Graphics.LEFT);
            this.displayScore /= 10;
            this.digitOffset += 7;
         }

         this.digitOffset = 0;
         graphics.setClip(25, 14, 60, 5);
         graphics.setColor(255, 255, 0);
         // The bar is 6 px per full 10 hp inside a 60-pixel clip, so 75 hp shows 42 px. Any hp
         // from 1 to 9 shows a 3-pixel stub.
         graphics.fillRect(25, 14, 6 * (this.player.hp / 10), 5);
         if (this.player.hp / 10 == 0 && this.player.hp > 0) {
            graphics.fillRect(25, 14, 3, 5);
         }

         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         // Each enemy bar is a fixed fill whose clip starts further right as hp drops, so the
         // visible part shrinks from the left.
         if (this.hudEnemyHp != 0) {
            graphics.setColor(255, 255, 0);
            if (this.hudEnemyType == 0 || this.hudEnemyType == 3 || this.hudEnemyType == 8 || this.hudEnemyType == 11) {
               // Boxers lose 6 px per 10 hp of 50; at 30 hp the clip starts at 132 and 18 of the
               // 30 px remain.
               graphics.setClip(120 + (50 - this.hudEnemyHp) / 10 * 6, 14, 30, 5);
               graphics.fillRect(120, 14, 30, 5);
            }

            if (this.hudEnemyType == 2 || this.hudEnemyType == 5 || this.hudEnemyType == 10 || this.hudEnemyType == 13) {
               // Swordsmen lose 5 px per 10 hp of 80; at 40 hp 20 of the 40 px remain.
               graphics.setClip(110 + (80 - this.hudEnemyHp) / 10 * 5, 14, 40, 5);
               graphics.fillRect(110, 14, 40, 5);
            }

            if (this.hudEnemyType == 1 || this.hudEnemyType == 4 || this.hudEnemyType == 9 || this.hudEnemyType == 12) {
               // Gunners lose 1 px per hp of 35; at 20 hp 20 of the 35 px remain.
               graphics.setClip(115 + (35 - this.hudEnemyHp), 14, 35, 5);
               graphics.fillRect(115, 14, 35, 5);
            }

            if (this.hudEnemyType == 6) {
               // The sub-boss loses 1 px per 10 hp of 500, so 250 hp leaves 25 px. Below 10 hp the
               // clip is pinned at 148 to leave a 5-pixel stub.
               graphics.setClip(103 + (500 - this.hudEnemyHp) / 10, 14, 50, 5);
               if (this.hudEnemyHp / 10 == 0 && this.hudEnemyHp > 0) {
                  graphics.setClip(148, 14, 50, 5);
               }

               graphics.fillRect(103, 14, 50, 5);
            }

            if (this.hudEnemyType == 7) {
               // The boss loses 5 px per 40 hp of 400, so 200 hp leaves 25 px.
               graphics.setClip(103 + (400 - this.hudEnemyHp) / 40 * 5, 14, 50, 5);
               graphics.fillRect(103, 14, 50, 5);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

         // The soul gauge fills 6 px per 20 energy from x 105, so 130 shows 36 px, and the clip
         // stops it at 60 px.
         graphics.setColor(0, 0, 255);
         graphics.setClip(105, 164, 60, 3);
         graphics.fillRect(105, 164, this.energy / 20 * 6, 3);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         // Below 200 a marker rides the fill's end. At 200 or more it blinks at the full mark
         // every other frame.
         if (this.energy < 200) {
            graphics.setClip(105, 159, 60, 3);
            this.symbolSprite.draw(graphics, 1, 105 + this.energy / 20 * 6, 157, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

         if (this.energy >= 200 && this.animFrame == 1) {
            graphics.setClip(165, 159, 60, 3);
            this.symbolSprite.draw(graphics, 1, 165, 157, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

         // The rage gauge grows leftward from x 70, 5 px per 10 rage, so 50 rage shows 25 px and
         // 120 the full 60.
         graphics.setColor(255, 0, 0);
         graphics.setClip(70 - this.rage / 10 * 5, 164, 60, 3);
         graphics.fillRect(10, 164, 60, 3);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         if (this.rage < 120) {
            graphics.setClip(58, 159, 60, 3);
            this.symbolSprite.draw(graphics, 1, 68 - this.rage / 10 * 5, 158, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

         if (this.rage >= 120 && this.animFrame == 1) {
            graphics.setClip(8, 159, 60, 3);
            this.symbolSprite.draw(graphics, 1, 8, 158, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

         // The go hint blinks once every three frames within showHint's window, and not in the
         // boss stage or after it.
         if (this.showHint && this.blinkFrame == 1 && !this.soulAttack && this.stageIndex <= 12) {
            graphics.setClip(140, 20, 22, 26);
            graphics.drawImage(this.goImage, 140, 20, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

         // Frame 10 of the number sheet is drawn before the single digit for lives.
         if (this.lives >= 0) {
            this.numberSprite.draw(graphics, 10, 6, 22, Graphics.TOP | Graphics.LEFT);
            this.numberSprite.draw(graphics, this.lives, 13, 22, Graphics.TOP | Graphics.LEFT);
         }

         if (!this.waveCleared) {
            ++this.idleTicks;
         } else {
            this.idleTicks = 0;
         }

         // flashTimer only starts once the walk-in has finished.
         if (this.waveCleared && this.flashTimer <= 35 && this.introTicks >= 15) {
            ++this.flashTimer;
         }

         // The hint is on for counts 9 to 17 of each 35-count cycle.
         if (this.flashTimer >= 9 && this.flashTimer < 18) {
            this.showHint = true;
         } else if (this.flashTimer >= 35) {
            this.flashTimer = 0;
         } else {
            this.showHint = false;
         }
      }

      // immune keeps bullets and melee off the player and makes the sprite blink. It holds
      // while survivedHit is set, so immunity lasts through a survived knockdown. Starting from
      // 3, it clears after 17 counted frames.
      if (this.immune && !this.survivedHit) {
         ++this.immuneTimer;
      }

      if (this.immuneTimer >= 20) {
         this.immune = false;
         this.immuneTimer = 0;
      }

      // A collection is requested after every frame.
      System.gc();
      // Ends a swing once its poses are used up. Level 1 lasts steps 0-4, level 2 steps 0-3, and
      // level 3 steps 0-6, after which it also falls back to level 1.
      if (this.player.active) {
         if (!this.ultimateActive) {
            if (this.player.comboLevel == 1) {
               if (this.comboStep > 4) {
                  this.attacking = false;
                  this.comboStep = 0;
                  this.comboReady = false;
               } else if (this.comboStep != 0) {
                  this.comboReady = true;
               }
            } else if (this.player.comboLevel == 2) {
               if (this.comboStep > 3) {
                  this.attacking = false;
                  this.comboStep = 0;
                  this.comboReady = false;
               } else if (this.comboStep != 0) {
                  this.comboReady = true;
               }
            } else if (this.player.comboLevel == 3) {
               if (this.comboStep > 6) {
                  this.attacking = false;
                  this.comboStep = 0;
                  this.player.comboLevel = 1;
                  this.comboReady = false;
               } else if (this.comboStep != 0) {
                  this.comboReady = true;
               }
            }
         }

         if (this.ultimateActive) {
            // the fatal ray leaves on the fourth swing frame from the player's position and moves
            // 15 px per frame. The launch makes the player immune, which shows the defense ray.
            if (this.comboStep == 4) {
               if (this.facingRight) {
                  this.fatalRay.launch(this.player.x, this.player.y, true);
               } else {
                  this.fatalRay.launch(this.player.x, this.player.y, false);
               }

               this.immune = true;
            }

            if (this.comboStep != 0) {
               this.comboReady = true;
            }

            // The ray's end also closes the special and clears the swing state.
            if (this.fatalRay.active) {
               if (this.fatalRay.facingRight) {
                  this.fatalRay.x += 15;
               } else {
                  this.fatalRay.x -= 15;
               }

               if (this.fatalRay.x < -35 || this.fatalRay.x > this.screenWidth) {
                  this.fatalRay.die();
                  this.ultimateActive = false;
                  this.comboStep = 0;
                  this.comboReady = false;
               }
            }
         }
      }

      // A knockdown plays while hitTimer is under 20, cancelling any dash. At 20 a lost knockdown
      // takes a life and respawns the player, or shows game over at the last life. A survived one
      // just gives control back.
      if (this.hitTimer < 20 && this.player.dying) {
         this.playerHitAnimation(graphics);
         this.dashing = false;
      } else if (this.hitTimer >= 20 && !this.survivedHit) {
         --this.lives;
         if (this.lives > 0) {
            this.resetAfterHit();
         } else {
            // The wipe starts on this same frame, and paint keeps running it while the state is 2.
            this.paintFadeOut(graphics);
            this.gameState = 2;
         }

         this.hitTimer = 0;
      } else if (this.hitTimer >= 20 && this.survivedHit) {
         this.survivedHit = false;
         this.hitTimer = 0;
         this.player.active = true;
         this.player.dying = false;
      }

      // The frame fire meets a running dash starts chargeTimer. It then counts on its own, even
      // after the dash is cancelled below.
      if (this.dashing && this.attacking || this.chargeTimer > 0) {
         ++this.chargeTimer;
      }

      // After seven frames the dash attack ends, and the next swing starts at level 1.
      if (this.chargeTimer >= 7) {
         this.chargeTimer = 0;
         this.attacking = false;
         this.player.comboLevel = 1;
      }

      // double tap left/right to dash
      if (this.lastAction == 4 || this.lastAction == 6) {
         // Counts frames since a left or right key was released, or since a dash started.
         ++this.dashTimer;
      }

      // Five frames after the release, an unused double tap expires. While dashing, lastAction is
      // kept so the dash can continue.
      if (this.dashTimer >= 5) {
         if (!this.dashing) {
            this.lastAction = -1;
         }

         this.dashTimer = 0;
      }

      // Pressing the same direction again within four frames of releasing it starts a dash.
      if (this.dashTimer < 10 && this.lastKey == this.lastAction && (this.lastAction == 4 || this.lastAction == 6)) {
         this.dashing = true;
         this.chargeTimer = 0;
      }

      // A dash is cancelled by pressing a different non-fire key or by fire, but not by releasing
      // the key, so it continues after release.
      if (this.lastAction == 4 && this.lastKey != 4 && this.lastKey != 0 || this.lastAction == 6 && this.lastKey != 6 && this.lastKey != 0 || this.lastKey == 10 || this.lastAction == 10) {
         this.dashTimer = 0;
         this.dashing = false;
      }

      // Dashing moves 10 px a frame. Past the scroll line the move only happens while locked,
      // because the scroll code does it otherwise; the left stop is x -10 and the right stop
      // screenWidth - 40.
      if (this.dashing) {
         if (this.facingRight && this.player.x < this.screenWidth - 40) {
            if (this.player.x < this.centerX - 30 || this.scrollLocked) {
               this.player.x += 10;
            }
         } else if (!this.facingRight && this.player.x > -10) {
            this.player.x -= 10;
         }
      }

      // Ordering matters: after a parry runs out at 21, the first two checks carry the timer on to
      // 31 and back to 0, giving the ten-frame cooldown before a new parry.
      if (this.parryTimer > 20) {
         ++this.parryTimer;
      }

      if (this.parryTimer > 30) {
         this.parryTimer = 0;
      }

      if (this.parrying) {
         ++this.parryTimer;
      }

      if (this.parryTimer > 20) {
         this.parrying = false;
         this.lastKey = 0;
      }

      if (this.gameState == 2) {
         this.paintFadeOut(graphics);
      }

      // A stunned enemy is frozen until stunTimer counts down to 0. The timer then rearms at 5 for
      // the next stun.
      for (int i = 0; i < this.enemyCount; ++i) {
         this.currentActor = this.enemies[i];
         if (this.currentActor.active) {
            if (this.currentActor.stunned) {
               --this.currentActor.stunTimer;
            }

            if (this.currentActor.stunTimer == 0) {
               this.currentActor.stunned = false;
               this.currentActor.stunTimer = 5;
            }
         }
      }

      // Walk-in, which keeps keys ignored until it has run 15 frames.
      if (this.gameState == 1 && this.introTicks < 15) {
         this.player.x += 3;
         ++this.introTicks;
      }

      // each fire press sets comboWindowTimer to 1 and opens about nine frames of comboWindow. The
      // combo chain needs that window.
      if (this.comboWindowTimer == 1) {
         this.comboWindow = true;
      }

      if (this.comboWindow && this.comboWindowTimer < 10 && this.comboWindowTimer >= 1) {
         ++this.comboWindowTimer;
      }

      if (this.comboWindowTimer >= 10) {
         this.comboWindowTimer = 0;
         this.comboWindow = false;
      }

   }

   /**
    * Puts a drop of the given kind into the first free effect slot. When all effectCount slots are
    * busy the drop is lost.
    */
   private void spawnEffect(int x, int y, int kind) {
      for (int i = 0; i < this.effectCount; ++i) {
         if (!this.effects[i].active) {
            this.effects[i].spawnAt(x, y);
            this.effects[i].type = kind;
            break;
         }
      }

   }

   /**
    * Plays one frame of the player's knockdown and advances hitTimer. It also cancels the soul
    * attack and the fatal ray. The player is thrown away from the facing side, bounces, lands and
    * from frame 11 blinks until the knockdown is resolved.
    */
   private void playerHitAnimation(Graphics graphics) {
      this.soulAttack = false;
      this.soulAttackTick = 0;
      this.ultimateActive = false;
      this.soulAttackStep = 0;
      if (this.facingRight) {
         if (this.hitTimer == 0) {
            this.player.frame = 32;
         }

         if (this.hitTimer == 7) {
            this.player.frame = 34;
         }

         // A survived knockdown switches to the get-up frame at 10.
         if (this.hitTimer == 10 && this.survivedHit) {
            this.player.frame = 38;
         }

         // Facing right, the player rises 4 px for hitTimer 0-3 and slides 10 px left for 0-2. For
         // 3-6 he falls 6 px a frame and slides 6 px, then bounces 8 up at 6 and 3 down at 7,
         // ending 3 px lower; he stops sliding at the edge.
         if (this.hitTimer <= 3) {
            this.player.y -= 4;
         }

         if (this.hitTimer <= 2 && this.player.x - 10 > 0) {
            this.player.x -= 10;
         }

         if (this.hitTimer > 2 && this.hitTimer <= 6) {
            this.player.y += 6;
            if (this.player.x - 10 > 0) {
               this.player.x -= 6;
            }
         }

         if (this.hitTimer == 6) {
            this.player.y -= 8;
         } else if (this.hitTimer == 7) {
            this.player.y += 3;
         }
      } else {
         if (this.hitTimer == 0) {
            this.player.frame = 33;
         }

         if (this.hitTimer == 7) {
            this.player.frame = 35;
         }

         if (this.hitTimer == 10 && this.survivedHit) {
            this.player.frame = 39;
         }

         // Facing left he rises 5 px instead, so the same steps leave him 1 px higher than he
         // started.
         if (this.hitTimer <= 3) {
            this.player.y -= 5;
         }

         if (this.hitTimer <= 2 && this.player.x < this.screenWidth - 60) {
            this.player.x += 10;
         }

         if (this.hitTimer > 2 && this.hitTimer <= 6) {
            this.player.y += 6;
            if (this.player.x < this.screenWidth - 60) {
               this.player.x += 6;
            }
         }

         if (this.hitTimer == 6) {
            this.player.y -= 8;
         } else if (this.hitTimer == 7) {
            this.player.y += 3;
         }
      }

      // Dust puffs appear at frames 5 and 7, behind the player on the side he slides toward.
      graphics.setClip(this.player.x, this.player.y, 60, 40);
      if (this.facingRight) {
         if (this.hitTimer == 5) {
            this.dustSprite.draw(graphics, 1, this.player.x - 25, this.player.y + 20, Graphics.TOP | Graphics.LEFT);
         } else if (this.hitTimer == 7) {
            this.dustSprite.draw(graphics, 0, this.player.x - 25, this.player.y + 20, Graphics.TOP | Graphics.LEFT);
         }
      } else if (!this.facingRight) {
         if (this.hitTimer == 5) {
            this.dustSprite.draw(graphics, 2, this.player.x + 60, this.player.y + 20, Graphics.TOP | Graphics.LEFT);
         } else if (this.hitTimer == 7) {
            this.dustSprite.draw(graphics, 3, this.player.x + 60, this.player.y + 20, Graphics.TOP | Graphics.LEFT);
         }
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setClip(this.player.x, this.player.y, 91, 52);
      // The first 11 frames are always drawn; later ones only when animFrame is 1, which makes the
      // sprite blink.
      if (this.survivedHit && this.hitTimer <= 10 || !this.survivedHit && this.hitTimer <= 10) {
         this.playerSprite.draw(graphics, this.player.frame, this.player.x, this.player.y, Graphics.TOP | Graphics.LEFT);
      } else if ((!this.survivedHit && this.hitTimer > 10 || this.survivedHit && this.hitTimer > 10) && this.animFrame == 1) {
         this.playerSprite.draw(graphics, this.player.frame, this.player.x, this.player.y, Graphics.TOP | Graphics.LEFT);
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      ++this.hitTimer;
   }

   /**
    * Moves the player by lastKey, sets swing and dash-attack poses, draws the player with the
    * dust, ray and defense overlays, and picks the next walk frame. It is called in the draw step
    * after all hit checks, so movement made here counts in the next frame's checks.
    */
   private void updatePlayerPose(Graphics graphics) {
      if (this.player.active) {
         switch (this.lastKey) {
            case 2:
               // Vertical movement is 3 px a frame within playerLaneY - 5 and + 30, about y 65 to
               // 100 with the lanes set in the constructor.
               if (this.player.y > this.playerLaneY - 5) {
                  this.player.y -= 3;
               }
               break;
            case 4:
               if (this.player.active && this.player.x > -20) {
                  this.player.x -= 4;
               }
               break;
            case 6:
               // Walking right is 3 px a frame and stops at the scroll line unless the screen is
               // locked, leaving the advance to scrolling.
               if (this.player.active && this.player.x < this.screenWidth - 30) {
                  if (this.player.x < this.centerX - 30) {
                     this.player.x += 3;
                     break;
                  }

                  if (this.scrollLocked) {
                     this.player.x += 3;
                  }
               }
               break;
            case 8:
               if (this.player.y < this.playerLaneY + 30) {
                  this.player.y += 3;
               }
               break;
            // Parry holds the guard frame for as long as lastKey stays 12.
            case 12:
               if (this.player.active) {
                  if (this.facingRight) {
                     this.player.frame = 12;
                     break;
                  }

                  this.player.frame = 13;
               }
               break;
            // With no movement or parry key the swing poses run. They do not run during a soul
            // attack or a grab, or while a dash or dash attack is under way; the code after this
            // block handles those.
            default:
               if (this.player.active && !this.soulAttack && !this.bossCharging) {
                  if (!this.dashing && this.chargeTimer == 0) {
                     if (this.attacking) {
                        // Level 1: idle, then frames 14, 16, 16 and 18, each pose one frame and
                        // comboStep advancing every frame.
                        if (this.player.comboLevel == 1) {
                           if (this.facingRight) {
                              if (this.comboStep == 4) {
                                 this.player.frame = 18;
                              } else if (this.comboStep != 2 && this.comboStep != 3) {
                                 if (this.comboStep == 1) {
                                    this.player.frame = 14;
                                 } else if (this.comboStep == 0) {
                                    this.player.frame = 0;
                                 }
                              } else {
                                 this.player.frame = 16;
                              }

                              ++this.comboStep;
                           } else if (!this.facingRight) {
                              if (this.comboStep == 4) {
                                 this.player.frame = 19;
                              } else if (this.comboStep != 2 && this.comboStep != 3) {
                                 if (this.comboStep == 1) {
                                    this.player.frame = 15;
                                 } else if (this.comboStep == 0) {
                                    this.player.frame = 1;
                                 }
                              } else {
                                 this.player.frame = 17;
                              }

                              ++this.comboStep;
                           }
                        } else if (this.player.comboLevel == 2) {
                           if (this.facingRight) {
                              if (this.comboStep != 2 && this.comboStep != 3) {
                                 if (this.comboStep == 0 || this.comboStep == 1) {
                                    this.player.frame = 20;
                                 }
                              } else {
                                 this.player.frame = 22;
                              }

                              ++this.comboStep;
                           } else if (!this.facingRight) {
                              if (this.comboStep != 2 && this.comboStep != 3) {
                                 if (this.comboStep == 0 || this.comboStep == 1) {
                                    this.player.frame = 21;
                                 }
                              } else {
                                 this.player.frame = 23;
                              }

                              ++this.comboStep;
                           }
                        } else if (this.player.comboLevel == 3) {
                           if (this.facingRight) {
                              if (this.comboStep == 0 || this.comboStep == 1) {
                                 this.player.frame = 0;
                              }

                              if (this.comboStep > 1 && this.comboStep <= 6) {
                                 this.player.frame = 24;
                              }

                              if (this.comboStep == 0) {
                                 this.player.frame = 0;
                              }

                              ++this.comboStep;
                           } else if (!this.facingRight) {
                              if (this.comboStep == 0 || this.comboStep == 1) {
                                 this.player.frame = 1;
                              }

                              if (this.comboStep > 1 && this.comboStep <= 6) {
                                 this.player.frame = 25;
                              }

                              if (this.comboStep == 0) {
                                 this.player.frame = 1;
                              }

                              ++this.comboStep;
                           }
                        }
                     }

                     // The fatal ray reuses the level-1 poses and holds frame 18 from step 4 on,
                     // until the ray ends.
                     if (this.ultimateActive) {
                        if (this.facingRight) {
                           if (this.comboStep >= 4) {
                              this.player.frame = 18;
                           } else if (this.comboStep != 2 && this.comboStep != 3) {
                              if (this.comboStep == 1) {
                                 this.player.frame = 14;
                              } else if (this.comboStep == 0) {
                                 this.player.frame = 0;
                              }
                           } else {
                              this.player.frame = 16;
                           }

                           ++this.comboStep;
                           break;
                        }

                        if (!this.facingRight) {
                           if (this.comboStep >= 4) {
                              this.player.frame = 19;
                           } else if (this.comboStep != 2 && this.comboStep != 3) {
                              if (this.comboStep == 1) {
                                 this.player.frame = 15;
                              } else if (this.comboStep == 0) {
                                 this.player.frame = 1;
                              }
                           } else {
                              this.player.frame = 17;
                           }

                           ++this.comboStep;
                        }
                     }
                     break;
                  }

                  // A dash-attack pose is only set while still attacking. The lunge shows frame 16
                  // as it starts, the charge frames 26/27 for chargeTimer 1-5 and frame 14 for 6.
                  if (!this.dashing && this.chargeTimer >= 7 || !this.attacking) {
                     break;
                  }

                  if (this.chargeTimer == 0) {
                     if (this.facingRight) {
                        this.player.frame = 16;
                        break;
                     }

                     if (!this.facingRight) {
                        this.player.frame = 17;
                     }
                     break;
                  }

                  if (this.chargeTimer > 0 && this.chargeTimer <= 5) {
                     if (this.facingRight) {
                        this.player.frame = 26;
                        break;
                     }

                     if (!this.facingRight) {
                        this.player.frame = 27;
                     }
                     break;
                  }

                  if (this.chargeTimer == 6) {
                     if (this.facingRight) {
                        this.player.frame = 14;
                        break;
                     }

                     if (!this.facingRight) {
                        this.player.frame = 15;
                     }
                  }
               }
               break;
         }

         // While immune the sprite is drawn only on frames where animFrame is 1, which makes it
         // blink.
         if (!this.immune) {
            graphics.setClip(this.player.x, this.player.y, 91, 52);
            if (this.player.frame != 24 && this.player.frame != 25) {
               this.playerSprite.draw(graphics, this.player.frame, this.player.x, this.player.y, Graphics.TOP | Graphics.LEFT);
            } else if (this.player.frame == 24) {
               this.playerSprite.draw(graphics, this.player.frame, this.player.x + 12, this.player.y, Graphics.TOP | Graphics.LEFT);
            } else if (this.player.frame == 25) {
               this.playerSprite.draw(graphics, this.player.frame, this.player.x - 12, this.player.y, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         } else if (this.animFrame == 1) {
            graphics.setClip(this.player.x, this.player.y, 91, 52);
            this.playerSprite.draw(graphics, this.player.frame, this.player.x, this.player.y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

         // Dust puffs behind the player on the first two frames of a dash attack.
         if ((this.chargeTimer > 0 && this.chargeTimer <= 7 || this.dashing && this.attacking) && this.chargeTimer >= 1 && this.chargeTimer <= 2) {
            graphics.setClip(this.player.x, this.player.y, 60, 40);
            if (this.facingRight) {
               if (this.chargeTimer == 1) {
                  this.dustSprite.draw(graphics, 1, this.player.x - 5, this.player.y + 20, Graphics.TOP | Graphics.LEFT);
               } else if (this.chargeTimer == 2) {
                  this.dustSprite.draw(graphics, 0, this.player.x - 5, this.player.y + 20, Graphics.TOP | Graphics.LEFT);
               }
            } else if (this.chargeTimer == 1) {
               this.dustSprite.draw(graphics, 2, this.player.x + 35, this.player.y + 20, Graphics.TOP | Graphics.LEFT);
            } else if (this.chargeTimer == 2) {
               this.dustSprite.draw(graphics, 3, this.player.x + 35, this.player.y + 20, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

         // The ray is drawn from updatePlayerPose, so it moves with the player's layer.
         if (this.fatalRay.active) {
            graphics.setClip(this.fatalRay.x, this.fatalRay.y, 41, 64);
            if (this.fatalRay.facingRight) {
               this.fatalraySprite.draw(graphics, 0, this.fatalRay.x, this.fatalRay.y + 10, Graphics.TOP | Graphics.LEFT);
            } else {
               this.fatalraySprite.draw(graphics, 1, this.fatalRay.x, this.fatalRay.y + 10, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

         // immunity started without setting immuneTimer (parry, fatal-ray launch) begins at 0 and
         // shows the defense ray for immuneTimer 0..2. Hits preset immuneTimer to 3, so they get
         // the blink without the ray.
         if (this.immune && this.immuneTimer <= 2) {
            graphics.setClip(this.player.x, this.player.y, 60, 40);
            if (this.facingRight) {
               this.defenseraySprite.draw(graphics, 0, this.player.x, this.player.y, Graphics.TOP | Graphics.LEFT);
            } else {
               this.defenseraySprite.draw(graphics, 1, this.player.x - 12, this.player.y, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

         // walk and dash frame cycling
         if (!this.soulAttack && !this.bossCharging) {
            if (!this.dashing) {
               // Standing still after the walk-in shows idle frame 0 or 1, and this also resets
               // the walk cycle.
               if (!this.moveHeld && !this.attacking && this.introTicks == 15) {
                  if (this.facingRight) {
                     this.player.frame = 0;
                  } else {
                     this.player.frame = 1;
                  }
               } else if (!this.facingLeft && this.moveHeld && this.animFrame == 1 || this.introTicks < 15 && this.animFrame == 1) {
                  if (this.player.frame == 4) {
                     this.player.frame = 6;
                  } else if (this.player.frame == 2) {
                     this.player.frame = 4;
                  } else if (this.player.frame == 0) {
                     this.player.frame = 2;
                  } else {
                     this.player.frame = 0;
                  }
               } else if (this.facingLeft && this.moveHeld && this.animFrame == 1) {
                  if (this.player.frame == 5) {
                     this.player.frame = 7;
                  } else if (this.player.frame == 3) {
                     this.player.frame = 5;
                  } else if (this.player.frame == 1) {
                     this.player.frame = 3;
                  } else {
                     this.player.frame = 1;
                  }
               }
            } else if (this.facingRight) {
               if (this.player.frame == 8) {
                  this.player.frame = 10;
               } else {
                  this.player.frame = 8;
               }
            } else if (this.player.frame == 9) {
               this.player.frame = 11;
            } else {
               this.player.frame = 9;
            }
         }
      }

   }

   /**
    * Draws every active enemy with the sheet of its group and advances its frame for the next
    * frame. It also counts down hurtTimer, moves knocked-back enemies and removes the dead,
    * dropping their reward. The AI sets frames only when not moving, so this walk cycle shows
    * while an enemy walks.
    */
   private void paintEnemies(Graphics graphics) {
      for (int i = 0; i < this.enemyCount; ++i) {
         this.currentActor = this.enemies[i];
         if (this.currentActor.active) {
            if (this.currentActor.type != 0 && this.currentActor.type != 3 && this.currentActor.type != 8 && this.currentActor.type != 11) {
               if (this.currentActor.type != 1 && this.currentActor.type != 4 && this.currentActor.type != 9 && this.currentActor.type != 12) {
                  if (this.currentActor.type != 2 && this.currentActor.type != 5 && this.currentActor.type != 10 && this.currentActor.type != 13) {
                     // The sub-boss is drawn before its frame changes, so a pose chosen this frame
                     // shows now and the cycle takes effect next frame.
                     if (this.currentActor.type == 6) {
                        graphics.setClip(this.currentActor.x, this.currentActor.y, 38, 35);
                        this.sbossSprite.draw(graphics, this.currentActor.frame, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        // Its walk cycle runs only between dashes: 0, 2, 4 facing left and 1, 3, 5
                        // facing right, one step every other frame.
                        if (!this.soulAttack && !this.currentActor.hurt) {
                           if (!this.currentActor.facingRight && this.currentActor.attackStep == 0) {
                              if (this.animFrame == 1 && this.currentActor.frame == 0) {
                                 this.currentActor.frame = 2;
                              } else if (this.animFrame == 1 && this.currentActor.frame == 2) {
                                 this.currentActor.frame = 4;
                              } else if (this.animFrame == 1) {
                                 this.currentActor.frame = 0;
                              }
                           } else if (this.currentActor.attackStep == 0) {
                              if (this.animFrame == 1 && this.currentActor.frame == 1) {
                                 this.currentActor.frame = 3;
                              } else if (this.animFrame == 1 && this.currentActor.frame == 3) {
                                 this.currentActor.frame = 5;
                              } else if (this.animFrame == 1) {
                                 this.currentActor.frame = 1;
                              }
                           }
                        } else if (this.currentActor.hurt) {
                           if (!this.currentActor.facingRight) {
                              if (this.currentActor.hurtTimer == 20 || this.currentActor.hurtTimer == 19) {
                                 this.currentActor.frame = 16;
                              }

                              if (this.currentActor.hurtTimer == 13) {
                                 this.currentActor.frame = 18;
                              }

                              if (this.currentActor.hurtTimer == 1 && this.currentActor.hp > 0) {
                                 this.currentActor.frame = 10;
                              }

                              if (this.currentActor.hurtTimer >= 18) {
                                 this.currentActor.y -= 5;
                              }

                              if (this.currentActor.hurtTimer >= 18 && this.currentActor.x + 10 < this.screenWidth - 10) {
                                 this.currentActor.x += 10;
                              }

                              if (this.currentActor.hurtTimer < 18 && this.currentActor.hurtTimer >= 15) {
                                 this.currentActor.y += 5;
                                 if (this.currentActor.x + 10 < this.screenWidth - 10) {
                                    this.currentActor.x += 6;
                                 }
                              }

                              if (this.currentActor.hurtTimer == 14) {
                                 this.currentActor.y -= 7;
                              } else if (this.currentActor.hurtTimer == 13) {
                                 this.currentActor.y += 7;
                              }

                              graphics.setClip(this.currentActor.x, this.currentActor.y, 60, 40);
                              if (!this.currentActor.facingRight && this.currentActor.hurtTimer == 15) {
                                 this.dustSprite.draw(graphics, 2, this.currentActor.x + 50, this.currentActor.y + 12, Graphics.TOP | Graphics.LEFT);
                              } else if (!this.currentActor.facingRight && this.currentActor.hurtTimer == 13) {
                                 this.dustSprite.draw(graphics, 3, this.currentActor.x + 50, this.currentActor.y + 12, Graphics.TOP | Graphics.LEFT);
                              }

                              graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                           } else {
                              if (this.currentActor.hurtTimer == 20 || this.currentActor.hurtTimer == 19) {
                                 this.currentActor.frame = 17;
                              }

                              if (this.currentActor.hurtTimer == 13) {
                                 this.currentActor.frame = 19;
                              }

                              if (this.currentActor.hurtTimer == 1 && this.currentActor.hp > 0) {
                                 this.currentActor.frame = 11;
                              }

                              if (this.currentActor.hurtTimer >= 18) {
                                 this.currentActor.y -= 5;
                              }

                              if (this.currentActor.hurtTimer >= 18 && this.currentActor.x - 10 > -35) {
                                 this.currentActor.x -= 10;
                              }

                              if (this.currentActor.hurtTimer < 18 && this.currentActor.hurtTimer >= 15) {
                                 this.currentActor.y += 5;
                                 if (this.currentActor.x - 10 > -35) {
                                    this.currentActor.x -= 6;
                                 }
                              }

                              if (this.currentActor.hurtTimer == 14) {
                                 this.currentActor.y -= 7;
                              } else if (this.currentActor.hurtTimer == 13) {
                                 this.currentActor.y += 7;
                              }

                              graphics.setClip(this.currentActor.x, this.currentActor.y, 60, 40);
                              if (this.currentActor.facingRight && this.currentActor.hurtTimer == 15) {
                                 this.dustSprite.draw(graphics, 1, this.currentActor.x - 15, this.currentActor.y + 12, Graphics.TOP | Graphics.LEFT);
                              } else if (this.currentActor.facingRight && this.currentActor.hurtTimer == 13) {
                                 this.dustSprite.draw(graphics, 0, this.currentActor.x - 15, this.currentActor.y + 12, Graphics.TOP | Graphics.LEFT);
                              }

                              graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                           }

                           // The first knockback frame frees the combo target. An early-knockback
                           // frame with no swing under way resets the player's combo level.
                           if (this.currentActor.hurt) {
                              if (this.currentActor.hurtTimer == 20) {
                                 this.lastEnemy = -1;
                              }

                              if (this.currentActor.hurtTimer >= 16 && !this.comboReady) {
                                 this.player.comboLevel = 1;
                              }
                           }

                           // When the timer runs out the sub-boss stands up with 10 frames of
                           // sword immunity, or dies if its hp is gone.
                           if (this.currentActor.hurtTimer <= 0) {
                              this.currentActor.hurt = false;
                              this.currentActor.invulnTimer = 10;
                              this.currentActor.hurtTimer = 20;
                              if (this.currentActor.hp <= 0) {
                                 // Beating the sub-boss gives an extra life.
                                 ++this.lives;
                                 this.currentActor.die();
                                 this.currentActor.invulnTimer = 0;
                                 // The drop is placed 18 px into the body but pulled onto the
                                 // screen. An enemy at x -20 drops at 8, and one whose x + 18
                                 // passes the right edge drops at its own x.
                                 if (this.currentActor.x + 18 > 0 && this.currentActor.x + 18 < this.screenWidth) {
                                    this.spawnEffect(this.currentActor.x + 18, this.currentActor.y, this.currentActor.dropType);
                                 } else if (this.currentActor.x + 18 <= 0) {
                                    this.spawnEffect(this.currentActor.x + 28, this.currentActor.y, this.currentActor.dropType);
                                 } else if (this.currentActor.x + 18 >= this.screenWidth) {
                                    this.spawnEffect(this.currentActor.x, this.currentActor.y, this.currentActor.dropType);
                                 }
                              } else if (!this.currentActor.facingRight) {
                                 this.currentActor.frame = 0;
                              } else if (this.currentActor.facingRight) {
                                 this.currentActor.frame = 1;
                              }
                           }

                           --this.currentActor.hurtTimer;
                        }

                        // invulnTimer counts down every frame, and the sword only hits at 0.
                        if (this.currentActor.invulnTimer > 0) {
                           --this.currentActor.invulnTimer;
                        }
                     } else if (this.currentActor.type == 7) {
                        if (!this.soulAttack && !this.currentActor.hurt) {
                           // Two afterimage frames trail 20 and 40 px behind the facing side.
                           if (!this.currentActor.facingRight && this.currentActor.shadow) {
                              graphics.setClip(this.currentActor.x, this.currentActor.y, 38, 35);
                              this.bossShadowSprite.draw(graphics, 0, this.currentActor.x + 20, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                              this.bossShadowSprite.draw(graphics, 2, this.currentActor.x + 40, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                              graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                           } else if (this.currentActor.facingRight && this.currentActor.shadow) {
                              graphics.setClip(this.currentActor.x, this.currentActor.y, 38, 35);
                              this.bossShadowSprite.draw(graphics, 1, this.currentActor.x - 20, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                              this.bossShadowSprite.draw(graphics, 3, this.currentActor.x - 40, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                              graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                           }

                           if (!this.currentActor.facingRight && this.currentActor.attackStep > 2) {
                              graphics.setClip(this.currentActor.x, this.currentActor.y, 69, 44);
                              this.bossSwordSprite.draw(graphics, 0, this.currentActor.x, this.currentActor.y + 4, Graphics.TOP | Graphics.LEFT);
                              graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                           } else if (this.currentActor.facingRight && this.currentActor.attackStep > 2) {
                              graphics.setClip(this.currentActor.x, this.currentActor.y, 69, 44);
                              this.bossSwordSprite.draw(graphics, 1, this.currentActor.x, this.currentActor.y + 4, Graphics.TOP | Graphics.LEFT);
                              graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                           }

                           // The idle frame is restored only when no stun, slash, grab, defense or
                           // knockback holds another pose.
                           if (!this.currentActor.stunned && this.currentActor.attackStep == 0 && !this.bossCharging && !this.currentActor.defending && this.currentActor.active && !this.currentActor.hurt) {
                              if (!this.currentActor.facingRight) {
                                 this.currentActor.frame = 0;
                              } else {
                                 this.currentActor.frame = 1;
                              }
                           }
                        } else if (this.currentActor.hurt) {
                           this.currentActor.defending = false;
                           if (!this.currentActor.facingRight) {
                              if (this.currentActor.hurtTimer == 20 || this.currentActor.hurtTimer == 19) {
                                 this.currentActor.frame = 22;
                              }

                              if (this.currentActor.hurtTimer == 13) {
                                 this.currentActor.frame = 24;
                              }

                              // In its last three knockback frames the boss lies down on frame 26
                              // or 27.
                              if (this.currentActor.hurtTimer <= 3) {
                                 this.currentActor.frame = 26;
                              }

                              if (this.currentActor.hurtTimer >= 18) {
                                 this.currentActor.y -= 5;
                              }

                              if (this.currentActor.hurtTimer >= 18 && this.currentActor.x + 10 < this.screenWidth - 10) {
                                 this.currentActor.x += 10;
                              }

                              if (this.currentActor.hurtTimer < 18 && this.currentActor.hurtTimer >= 15) {
                                 this.currentActor.y += 5;
                                 if (this.currentActor.x + 10 < this.screenWidth - 10) {
                                    this.currentActor.x += 6;
                                 }
                              }

                              if (this.currentActor.hurtTimer == 14) {
                                 this.currentActor.y -= 7;
                              } else if (this.currentActor.hurtTimer == 13) {
                                 this.currentActor.y += 7;
                              }

                              graphics.setClip(this.currentActor.x, this.currentActor.y, 60, 40);
                              if (!this.currentActor.facingRight && this.currentActor.hurtTimer == 15) {
                                 this.dustSprite.draw(graphics, 2, this.currentActor.x + 40, this.currentActor.y + 25, Graphics.TOP | Graphics.LEFT);
                              } else if (!this.currentActor.facingRight && this.currentActor.hurtTimer == 13) {
                                 this.dustSprite.draw(graphics, 3, this.currentActor.x + 40, this.currentActor.y + 25, Graphics.TOP | Graphics.LEFT);
                              }

                              graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                           } else {
                              if (this.currentActor.hurtTimer == 20 || this.currentActor.hurtTimer == 19) {
                                 this.currentActor.frame = 23;
                              }

                              if (this.currentActor.hurtTimer == 13) {
                                 this.currentActor.frame = 25;
                              }

                              if (this.currentActor.hurtTimer <= 3) {
                                 this.currentActor.frame = 27;
                              }

                              if (this.currentActor.hurtTimer >= 18) {
                                 this.currentActor.y -= 5;
                              }

                              if (this.currentActor.hurtTimer >= 18 && this.currentActor.x - 10 > -35) {
                                 this.currentActor.x -= 10;
                              }

                              if (this.currentActor.hurtTimer < 18 && this.currentActor.hurtTimer >= 15) {
                                 this.currentActor.y += 5;
                                 if (this.currentActor.x - 10 > -35) {
                                    this.currentActor.x -= 6;
                                 }
                              }

                              if (this.currentActor.hurtTimer == 14) {
                                 this.currentActor.y -= 7;
                              } else if (this.currentActor.hurtTimer == 13) {
                                 this.currentActor.y += 7;
                              }

                              graphics.setClip(this.currentActor.x, this.currentActor.y, 60, 40);
                              if (this.currentActor.facingRight && this.currentActor.hurtTimer == 15) {
                                 this.dustSprite.draw(graphics, 1, this.currentActor.x - 10, this.currentActor.y + 25, Graphics.TOP | Graphics.LEFT);
                              } else if (this.currentActor.facingRight && this.currentActor.hurtTimer == 13) {
                                 this.dustSprite.draw(graphics, 0, this.currentActor.x - 10, this.currentActor.y + 25, Graphics.TOP | Graphics.LEFT);
                              }

                              graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                           }

                           if (this.currentActor.hurt) {
                              if (this.currentActor.hurtTimer == 20) {
                                 this.lastEnemy = -1;
                              }

                              if (this.currentActor.hurtTimer >= 16 && !this.comboReady) {
                                 this.player.comboLevel = 1;
                              }
                           }

                           // The boss only stands up with hp left. Otherwise it dies and gameState
                           // 0 starts the ending; it leaves no drop.
                           if (this.currentActor.hurtTimer <= 0) {
                              if (this.currentActor.hp > 0) {
                                 this.currentActor.hurt = false;
                                 this.currentActor.invulnTimer = 10;
                                 this.currentActor.hurtTimer = 20;
                              }

                              if (this.currentActor.hp <= 0) {
                                 this.currentActor.defending = false;
                                 this.currentActor.invulnTimer = 0;
                                 this.currentActor.hurtTimer = 0;
                                 this.currentActor.die();
                                 this.gameState = 0;
                              }
                           }

                           --this.currentActor.hurtTimer;
                        }

                        if (this.currentActor.invulnTimer > 0) {
                           --this.currentActor.invulnTimer;
                        }

                        // Together with the guard roll, this shows the defense overlay only for
                        // the first frames of its 20-frame immunity.
                        if (this.currentActor.invulnTimer < 18) {
                           this.currentActor.defending = false;
                        }

                        if (this.currentActor.active) {
                           graphics.setClip(this.currentActor.x, this.currentActor.y, 73, 67);
                           this.bossSprite.draw(graphics, this.currentActor.frame, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                           graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        }

                        if (this.currentActor.defending) {
                           graphics.setClip(this.currentActor.x, this.currentActor.y, 73, 67);
                           if (!this.currentActor.facingRight) {
                              this.bossDefenseSprite.draw(graphics, 0, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                           } else {
                              this.bossDefenseSprite.draw(graphics, 1, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                           }

                           graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        }
                     }
                  } else {
                     // A defeated enemy blinks for its last 11 knockback frames before it is
                     // removed.
                     if (this.currentActor.hp <= 0 && this.currentActor.hurtTimer <= 10) {
                        if (this.currentActor.hurtTimer <= 10 && this.animFrame == 1) {
                           graphics.setClip(this.currentActor.x, this.currentActor.y, 38, 35);
                           this.swordSprite.draw(graphics, this.currentActor.frame, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                           graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        }
                     } else {
                        graphics.setClip(this.currentActor.x, this.currentActor.y, 38, 35);
                        this.swordSprite.draw(graphics, this.currentActor.frame, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                     }

                     // Swordsmen walk through frames 2, 4, 6 or 3, 5, 7.
                     if (!this.soulAttack && !this.currentActor.hurt) {
                        if (!this.currentActor.facingRight) {
                           if (this.animFrame == 1 && this.currentActor.frame == 2) {
                              this.currentActor.frame = 4;
                           } else if (this.animFrame == 1 && this.currentActor.frame == 4) {
                              this.currentActor.frame = 6;
                           } else if (this.animFrame == 1) {
                              this.currentActor.frame = 2;
                           }
                        } else if (this.animFrame == 1 && this.currentActor.frame == 3) {
                           this.currentActor.frame = 5;
                        } else if (this.animFrame == 1 && this.currentActor.frame == 5) {
                           this.currentActor.frame = 7;
                        } else if (this.animFrame == 1) {
                           this.currentActor.frame = 3;
                        }
                     } else if (this.currentActor.hurt) {
                        if (!this.currentActor.facingRight) {
                           if (this.currentActor.hurtTimer == 20 || this.currentActor.hurtTimer == 19) {
                              this.currentActor.frame = 12;
                           }

                           if (this.currentActor.hurtTimer == 13) {
                              this.currentActor.frame = 14;
                           }

                           // Swordsmen, gunners and boxers rise for one more frame than the
                           // bosses, from 20 down to 17, and fall from 17 to 14. The bounce at 14
                           // and 13 cancels out, so the height is unchanged.
                           if (this.currentActor.hurtTimer >= 17) {
                              this.currentActor.y -= 5;
                           }

                           if (this.currentActor.hurtTimer >= 18 && this.currentActor.x + 10 < this.screenWidth - 10) {
                              this.currentActor.x += 10;
                           }

                           if (this.currentActor.hurtTimer < 18 && this.currentActor.hurtTimer >= 14) {
                              this.currentActor.y += 5;
                              if (this.currentActor.x + 10 < this.screenWidth - 10) {
                                 this.currentActor.x += 6;
                              }
                           }

                           if (this.currentActor.hurtTimer == 14) {
                              this.currentActor.y -= 7;
                           } else if (this.currentActor.hurtTimer == 13) {
                              this.currentActor.y += 7;
                           }

                           graphics.setClip(this.currentActor.x, this.currentActor.y, 60, 40);
                           if (!this.currentActor.facingRight && this.currentActor.hurtTimer == 15) {
                              this.dustSprite.draw(graphics, 2, this.currentActor.x + 50, this.currentActor.y + 12, Graphics.TOP | Graphics.LEFT);
                           } else if (!this.currentActor.facingRight && this.currentActor.hurtTimer == 13) {
                              this.dustSprite.draw(graphics, 3, this.currentActor.x + 50, this.currentActor.y + 12, Graphics.TOP | Graphics.LEFT);
                           }

                           graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                           // A surviving swordsman gets up on frame 16 or 17 once the timer is 6
                           // or less.
                           if (this.currentActor.hp > 0 && this.currentActor.hurtTimer <= 6) {
                              this.currentActor.frame = 16;
                           }
                        } else {
                           if (this.currentActor.hurtTimer == 20 || this.currentActor.hurtTimer == 19) {
                              this.currentActor.frame = 13;
                           }

                           if (this.currentActor.hurtTimer == 13) {
                              this.currentActor.frame = 15;
                           }

                           if (this.currentActor.hurtTimer >= 17) {
                              this.currentActor.y -= 5;
                           }

                           if (this.currentActor.hurtTimer >= 18 && this.currentActor.x - 10 > -35) {
                              this.currentActor.x -= 10;
                           }

                           if (this.currentActor.hurtTimer < 18 && this.currentActor.hurtTimer >= 14) {
                              this.currentActor.y += 5;
                              if (this.currentActor.x - 10 > -35) {
                                 this.currentActor.x -= 6;
                              }
                           }

                           if (this.currentActor.hurtTimer == 14) {
                              this.currentActor.y -= 7;
                           } else if (this.currentActor.hurtTimer == 13) {
                              this.currentActor.y += 7;
                           }

                           graphics.setClip(this.currentActor.x, this.currentActor.y, 60, 40);
                           if (this.currentActor.facingRight && this.currentActor.hurtTimer == 15) {
                              this.dustSprite.draw(graphics, 1, this.currentActor.x - 25, this.currentActor.y + 12, Graphics.TOP | Graphics.LEFT);
                           } else if (this.currentActor.facingRight && this.currentActor.hurtTimer == 13) {
                              this.dustSprite.draw(graphics, 0, this.currentActor.x - 25, this.currentActor.y + 12, Graphics.TOP | Graphics.LEFT);
                           }

                           graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                           if (this.currentActor.hp > 0 && this.currentActor.hurtTimer <= 6) {
                              this.currentActor.frame = 17;
                           }
                        }

                        if (this.currentActor.hurt) {
                           if (this.currentActor.hurtTimer == 20) {
                              this.lastEnemy = -1;
                           }

                           if (this.currentActor.hurtTimer >= 16 && !this.comboReady) {
                              this.player.comboLevel = 1;
                           }
                        }

                        // At the end of knockback the enemy stands up in its idle pose, or dies
                        // and leaves its drop.
                        if (this.currentActor.hurtTimer <= 0) {
                           this.currentActor.hurt = false;
                           this.currentActor.hurtTimer = 20;
                           if (this.currentActor.hp <= 0) {
                              this.currentActor.die();
                              if (this.currentActor.x + 18 > 0 && this.currentActor.x + 18 < this.screenWidth) {
                                 this.spawnEffect(this.currentActor.x + 18, this.currentActor.y, this.currentActor.dropType);
                              } else if (this.currentActor.x + 18 <= 0) {
                                 this.spawnEffect(this.currentActor.x + 28, this.currentActor.y, this.currentActor.dropType);
                              } else if (this.currentActor.x + 18 >= this.screenWidth) {
                                 this.spawnEffect(this.currentActor.x, this.currentActor.y, this.currentActor.dropType);
                              }
                           } else if (!this.currentActor.facingRight) {
                              this.currentActor.frame = 0;
                           } else if (this.currentActor.facingRight) {
                              this.currentActor.frame = 1;
                           }
                        }

                        --this.currentActor.hurtTimer;
                     }
                  }
               } else {
                  // Gunners are drawn and animated like swordsmen, but walk through frames 0, 2, 4
                  // and stand up at hurtTimer 4.
                  if (this.currentActor.hp <= 0 && this.currentActor.hurtTimer <= 10) {
                     if (this.currentActor.hurtTimer <= 10 && this.animFrame == 1) {
                        graphics.setClip(this.currentActor.x, this.currentActor.y, 38, 35);
                        this.gunSprite.draw(graphics, this.currentActor.frame, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                     }
                  } else {
                     graphics.setClip(this.currentActor.x, this.currentActor.y, 38, 35);
                     this.gunSprite.draw(graphics, this.currentActor.frame, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  }

                  if (!this.soulAttack && !this.currentActor.hurt) {
                     if (!this.currentActor.facingRight) {
                        if (this.animFrame == 1 && this.currentActor.frame == 0) {
                           this.currentActor.frame = 2;
                        } else if (this.animFrame == 1 && this.currentActor.frame == 2) {
                           this.currentActor.frame = 4;
                        } else if (this.animFrame == 1) {
                           this.currentActor.frame = 0;
                        }
                     } else if (this.animFrame == 1 && this.currentActor.frame == 1) {
                        this.currentActor.frame = 3;
                     } else if (this.animFrame == 1 && this.currentActor.frame == 3) {
                        this.currentActor.frame = 5;
                     } else if (this.animFrame == 1) {
                        this.currentActor.frame = 1;
                     }
                  } else if (this.currentActor.hurt) {
                     if (!this.currentActor.facingRight) {
                        if (this.currentActor.hurtTimer == 20 || this.currentActor.hurtTimer == 19) {
                           this.currentActor.frame = 12;
                        }

                        if (this.currentActor.hurtTimer == 13) {
                           this.currentActor.frame = 14;
                        }

                        // A surviving gunner is back in the idle pose four frames before its
                        // knockback ends.
                        if (this.currentActor.hp > 0 && this.currentActor.hurtTimer == 4) {
                           this.currentActor.frame = 0;
                        }

                        if (this.currentActor.hurtTimer >= 17) {
                           this.currentActor.y -= 5;
                        }

                        if (this.currentActor.hurtTimer >= 18 && this.currentActor.x + 10 < this.screenWidth - 10) {
                           this.currentActor.x += 10;
                        }

                        if (this.currentActor.hurtTimer < 18 && this.currentActor.hurtTimer >= 14) {
                           this.currentActor.y += 5;
                           if (this.currentActor.x + 10 < this.screenWidth - 10) {
                              this.currentActor.x += 6;
                           }
                        }

                        if (this.currentActor.hurtTimer == 14) {
                           this.currentActor.y -= 7;
                        } else if (this.currentActor.hurtTimer == 13) {
                           this.currentActor.y += 7;
                        }

                        graphics.setClip(this.currentActor.x, this.currentActor.y, 60, 40);
                        if (!this.currentActor.facingRight && this.currentActor.hurtTimer == 15) {
                           this.dustSprite.draw(graphics, 2, this.currentActor.x + 50, this.currentActor.y + 12, Graphics.TOP | Graphics.LEFT);
                        } else if (!this.currentActor.facingRight && this.currentActor.hurtTimer == 13) {
                           this.dustSprite.draw(graphics, 3, this.currentActor.x + 50, this.currentActor.y + 12, Graphics.TOP | Graphics.LEFT);
                        }

                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                     } else {
                        if (this.currentActor.hurtTimer == 20 || this.currentActor.hurtTimer == 19) {
                           this.currentActor.frame = 13;
                        }

                        if (this.currentActor.hurtTimer == 13) {
                           this.currentActor.frame = 15;
                        }

                        if (this.currentActor.hp > 0 && this.currentActor.hurtTimer == 4) {
                           this.currentActor.frame = 1;
                        }

                        if (this.currentActor.hurtTimer >= 17) {
                           this.currentActor.y -= 5;
                        }

                        if (this.currentActor.hurtTimer >= 18 && this.currentActor.x - 10 > -35) {
                           this.currentActor.x -= 10;
                        }

                        if (this.currentActor.hurtTimer < 18 && this.currentActor.hurtTimer >= 14) {
                           this.currentActor.y += 5;
                           if (this.currentActor.x - 10 > -35) {
                              this.currentActor.x -= 6;
                           }
                        }

                        if (this.currentActor.hurtTimer == 14) {
                           this.currentActor.y -= 7;
                        } else if (this.currentActor.hurtTimer == 13) {
                           this.currentActor.y += 7;
                        }

                        graphics.setClip(this.currentActor.x, this.currentActor.y, 60, 40);
                        if (this.currentActor.facingRight && this.currentActor.hurtTimer == 15) {
                           this.dustSprite.draw(graphics, 1, this.currentActor.x - 25, this.currentActor.y + 12, Graphics.TOP | Graphics.LEFT);
                        } else if (this.currentActor.facingRight && this.currentActor.hurtTimer == 13) {
                           this.dustSprite.draw(graphics, 0, this.currentActor.x - 25, this.currentActor.y + 12, Graphics.TOP | Graphics.LEFT);
                        }

                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                     }

                     if (this.currentActor.hurt) {
                        if (this.currentActor.hurtTimer == 20) {
                           this.lastEnemy = -1;
                        }

                        if (this.currentActor.hurtTimer >= 16 && !this.comboReady) {
                           this.player.comboLevel = 1;
                        }
                     }

                     if (this.currentActor.hurtTimer <= 0) {
                        this.currentActor.hurt = false;
                        this.currentActor.hurtTimer = 20;
                        if (this.currentActor.hp <= 0) {
                           this.currentActor.die();
                           if (this.currentActor.x + 18 > 0 && this.currentActor.x + 18 < this.screenWidth) {
                              this.spawnEffect(this.currentActor.x + 18, this.currentActor.y, this.currentActor.dropType);
                           } else if (this.currentActor.x + 18 <= 0) {
                              this.spawnEffect(this.currentActor.x + 28, this.currentActor.y, this.currentActor.dropType);
                           } else if (this.currentActor.x + 18 >= this.screenWidth) {
                              this.spawnEffect(this.currentActor.x, this.currentActor.y, this.currentActor.dropType);
                           }
                        } else if (!this.currentActor.facingRight) {
                           this.currentActor.frame = 0;
                        } else if (this.currentActor.facingRight) {
                           this.currentActor.frame = 1;
                        }
                     }

                     --this.currentActor.hurtTimer;
                  }
               }
            } else {
               // Boxers follow the same pattern with their own knockback frames 10-13.
               if (this.currentActor.hp <= 0 && this.currentActor.hurtTimer <= 10) {
                  if (this.currentActor.hurtTimer <= 10 && this.animFrame == 1) {
                     graphics.setClip(this.currentActor.x, this.currentActor.y, 38, 35);
                     this.boxingSprite.draw(graphics, this.currentActor.frame, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  }
               } else {
                  graphics.setClip(this.currentActor.x, this.currentActor.y, 38, 35);
                  this.boxingSprite.draw(graphics, this.currentActor.frame, this.currentActor.x, this.currentActor.y, Graphics.TOP | Graphics.LEFT);
                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               }

               if (!this.soulAttack && !this.currentActor.hurt) {
                  if (!this.currentActor.facingRight) {
                     if (this.animFrame == 1 && this.currentActor.frame == 0) {
                        this.currentActor.frame = 2;
                     } else if (this.animFrame == 1 && this.currentActor.frame == 2) {
                        this.currentActor.frame = 4;
                     } else if (this.animFrame == 1) {
                        this.currentActor.frame = 0;
                     }
                  } else if (this.animFrame == 1 && this.currentActor.frame == 1) {
                     this.currentActor.frame = 3;
                  } else if (this.animFrame == 1 && this.currentActor.frame == 3) {
                     this.currentActor.frame = 5;
                  } else if (this.animFrame == 1) {
                     this.currentActor.frame = 1;
                  }
               } else if (this.currentActor.hurt) {
                  if (!this.currentActor.facingRight) {
                     if (this.currentActor.hurtTimer == 20 || this.currentActor.hurtTimer == 19) {
                        this.currentActor.frame = 10;
                     }

                     if (this.currentActor.hurtTimer == 13) {
                        this.currentActor.frame = 12;
                     }

                     // A surviving boxer is back in the idle pose four frames before its knockback
                     // ends.
                     if (this.currentActor.hp > 0 && this.currentActor.hurtTimer == 4) {
                        this.currentActor.frame = 0;
                     }

                     if (this.currentActor.hurtTimer >= 17) {
                        this.currentActor.y -= 5;
                     }

                     if (this.currentActor.hurtTimer >= 18 && this.currentActor.x + 10 < this.screenWidth - 10) {
                        this.currentActor.x += 10;
                     }

                     if (this.currentActor.hurtTimer < 18 && this.currentActor.hurtTimer >= 14) {
                        this.currentActor.y += 5;
                        if (this.currentActor.x + 10 < this.screenWidth - 10) {
                           this.currentActor.x += 6;
                        }
                     }

                     if (this.currentActor.hurtTimer == 14) {
                        this.currentActor.y -= 7;
                     } else if (this.currentActor.hurtTimer == 13) {
                        this.currentActor.y += 7;
                     }

                     graphics.setClip(this.currentActor.x, this.currentActor.y, 60, 40);
                     if (!this.currentActor.facingRight && this.currentActor.hurtTimer == 15) {
                        this.dustSprite.draw(graphics, 2, this.currentActor.x + 40, this.currentActor.y + 12, Graphics.TOP | Graphics.LEFT);
                     } else if (!this.currentActor.facingRight && this.currentActor.hurtTimer == 13) {
                        this.dustSprite.draw(graphics, 3, this.currentActor.x + 40, this.currentActor.y + 12, Graphics.TOP | Graphics.LEFT);
                     }

                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  } else {
                     if (this.currentActor.hurtTimer == 20 || this.currentActor.hurtTimer == 19) {
                        this.currentActor.frame = 11;
                     }

                     if (this.currentActor.hurtTimer == 13) {
                        this.currentActor.frame = 13;
                     }

                     if (this.currentActor.hp > 0 && this.currentActor.hurtTimer == 4) {
                        this.currentActor.frame = 1;
                     }

                     if (this.currentActor.hurtTimer >= 17) {
                        this.currentActor.y -= 5;
                     }

                     if (this.currentActor.hurtTimer >= 18 && this.currentActor.x - 10 > -35) {
                        this.currentActor.x -= 10;
                     }

                     if (this.currentActor.hurtTimer < 18 && this.currentActor.hurtTimer >= 14) {
                        this.currentActor.y += 5;
                        if (this.currentActor.x - 10 > -35) {
                           this.currentActor.x -= 6;
                        }
                     }

                     if (this.currentActor.hurtTimer == 14) {
                        this.currentActor.y -= 7;
                     } else if (this.currentActor.hurtTimer == 13) {
                        this.currentActor.y += 7;
                     }

                     graphics.setClip(this.currentActor.x, this.currentActor.y, 60, 40);
                     if (this.currentActor.facingRight && this.currentActor.hurtTimer == 15) {
                        this.dustSprite.draw(graphics, 1, this.currentActor.x - 20, this.currentActor.y + 12, Graphics.TOP | Graphics.LEFT);
                     } else if (this.currentActor.facingRight && this.currentActor.hurtTimer == 13) {
                        this.dustSprite.draw(graphics, 0, this.currentActor.x - 20, this.currentActor.y + 12, Graphics.TOP | Graphics.LEFT);
                     }

                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  }

                  if (this.currentActor.hurt) {
                     if (this.currentActor.hurtTimer == 20) {
                        this.lastEnemy = -1;
                     }

                     if (this.currentActor.hurtTimer >= 16 && !this.comboReady) {
                        this.player.comboLevel = 1;
                     }
                  }

                  if (this.currentActor.hurtTimer <= 0) {
                     this.currentActor.hurt = false;
                     this.currentActor.hurtTimer = 20;
                     if (this.currentActor.hp <= 0) {
                        this.currentActor.die();
                        if (this.currentActor.x + 18 > 0 && this.currentActor.x + 18 < this.screenWidth) {
                           this.spawnEffect(this.currentActor.x + 18, this.currentActor.y, this.currentActor.dropType);
                        } else if (this.currentActor.x + 18 <= 0) {
                           this.spawnEffect(this.currentActor.x + 28, this.currentActor.y, this.currentActor.dropType);
                        } else if (this.currentActor.x + 18 >= this.screenWidth) {
                           this.spawnEffect(this.currentActor.x, this.currentActor.y, this.currentActor.dropType);
                        }
                     } else if (!this.currentActor.facingRight) {
                        this.currentActor.frame = 0;
                     } else if (this.currentActor.facingRight) {
                        this.currentActor.frame = 1;
                     }
                  }

                  --this.currentActor.hurtTimer;
               }
            }
         }
      }

   }

   /**
    * Loads the splash image on first use and draws it until a key moves on to the title. A failed
    * load is ignored.
    */
   public void paintLogo(Graphics graphics) {
      if (this.splashImage == null) {
         try {
            System.out.println("before logo:" + Runtime.getRuntime().freeMemory());
            this.splashImage = Image.createImage("/res/splash.png");
         } catch (Exception e) {
         }
      }

      graphics.drawImage(this.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (!this.splashShown) {
         this.splashShown = true;
      }

   }

   /**
    * Game-over wipe: the battlefield is drawn, then bands of black with the end image grow over
    * it. Only the menu leads on from state 2, because keyPressed ignores keys there.
    */
   public void paintFadeOut(Graphics graphics) {
      this.paintBackground(graphics);

      for (int i = 0; i < 21; ++i) {
         graphics.setClip(0, i * 10, this.screenWidth, 10 - this.rowOffsets[i]);
         this.paintBlackScreen(graphics);
      }

      this.updateWipe(graphics);
   }

   /**
    * Draws the battlefield at the current scroll without actors or HUD values. It is the bottom
    * layer of the ending and game-over wipes.
    */
   public void paintBackground(Graphics graphics) {
      graphics.drawImage(this.groundImage, 0 - this.scrollX, this.viewImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.groundImage, this.centerX - this.scrollX, this.viewImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.groundImage, this.screenWidth - this.scrollX, this.viewImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.viewImage, 0 - this.scrollX, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.viewImage, this.centerX - this.scrollX, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.viewImage, this.screenWidth - this.scrollX, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.grassImage, (this.screenWidth - this.grassImage.getWidth()) / 2 - this.mapScroll, this.viewImage.getHeight() + this.groundImage.getHeight() - this.grassImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.grassImage, (this.screenWidth - this.grassImage.getWidth()) / 2 + this.screenWidth - this.mapScroll, this.viewImage.getHeight() + this.groundImage.getHeight() - this.grassImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.stateImage, 0, this.screenHeight - this.stateImage.getHeight() + 5, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Fills black and centres the end image, loading it on first use. A failed load is printed and
    * leaves the field null.
    */
   public void paintBlackScreen(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      if (this.endImage == null) {
         try {
            this.endImage = Image.createImage("/res/end.png");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      graphics.drawImage(this.endImage, (this.screenWidth - this.endImage.getWidth()) / 2, (this.screenHeight - this.endImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws the story background with flames, reloading its images if play released them. It is
    * used as the top layer of the ending wipe.
    */
   public void paintIntroScreen(Graphics graphics) {
      if (this.introImage == null) {
         try {
            this.introImage = Image.createImage("/res/introduce.png");
            this.flameImage = Image.createImage("/res/flame.png");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      graphics.drawImage(this.introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.introImage, 40, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.introImage, 80, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.introImage, 120, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.introImage, 160, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.flameImage, 0, this.screenHeight - this.flameImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.flameImage, this.flameImage.getWidth(), this.screenHeight - this.flameImage.getHeight(), Graphics.TOP | Graphics.LEFT);
   }

   // shrinks the rows of the screen transition, each row starting once the one above is far enough
   public void updateWipe(Graphics graphics) {
      // Each call pushes every started band 3 px further and starts the next band. Bands are
      // checked bottom-up with the values from before this call, so the start moves down one band
      // per call: band 0 gives 3, 6, 9 px after calls 1-3, and band 20 begins on call 21.
      if (this.rowOffsets[19] <= 7) {
         this.rowOffsets[20] -= 3;
      }

      if (this.rowOffsets[18] <= 7) {
         this.rowOffsets[19] -= 3;
      }

      if (this.rowOffsets[17] <= 7) {
         this.rowOffsets[18] -= 3;
      }

      if (this.rowOffsets[16] <= 7) {
         this.rowOffsets[17] -= 3;
      }

      if (this.rowOffsets[15] <= 7) {
         this.rowOffsets[16] -= 3;
      }

      if (this.rowOffsets[14] <= 7) {
         this.rowOffsets[15] -= 3;
      }

      if (this.rowOffsets[13] <= 7) {
         this.rowOffsets[14] -= 3;
      }

      if (this.rowOffsets[12] <= 7) {
         this.rowOffsets[13] -= 3;
      }

      if (this.rowOffsets[11] <= 7) {
         this.rowOffsets[12] -= 3;
      }

      if (this.rowOffsets[10] <= 7) {
         this.rowOffsets[11] -= 3;
      }

      if (this.rowOffsets[9] <= 7) {
         this.rowOffsets[10] -= 3;
      }

      if (this.rowOffsets[8] <= 7) {
         this.rowOffsets[9] -= 3;
      }

      if (this.rowOffsets[7] <= 7) {
         this.rowOffsets[8] -= 3;
      }

      if (this.rowOffsets[6] <= 7) {
         this.rowOffsets[7] -= 3;
      }

      if (this.rowOffsets[5] <= 7) {
         this.rowOffsets[6] -= 3;
      }

      if (this.rowOffsets[4] <= 7) {
         this.rowOffsets[5] -= 3;
      }

      if (this.rowOffsets[3] <= 7) {
         this.rowOffsets[4] -= 3;
      }

      if (this.rowOffsets[2] <= 7) {
         this.rowOffsets[3] -= 3;
      }

      if (this.rowOffsets[1] <= 7) {
         this.rowOffsets[2] -= 3;
      }

      if (this.rowOffsets[0] <= 7) {
         this.rowOffsets[1] -= 3;
      }

      this.rowOffsets[0] -= 3;
   }

   /**
    * Frame loop for gameThread. Each pass requests a repaint, then sleeps according to the state,
    * and the sleep sets the game speed. Exceptions from sleeping are printed and the loop
    * continues.
    */
   public void run() {
      while (Thread.currentThread() == this.gameThread) {
         // While the menu is open the loop holds here, neither painting nor advancing the game.
         while (this.menuOpen) {
         }

         this.repaint();

         try {
            // the two opening images each stay for one second: -100 moves to -200, then to -2, and
            // the opening image is dropped.
            if (this.gameState == -100) {
               // The two opening images each stay for one second.
               Thread.sleep(1000L);
               this.gameState = -200;
            } else if (this.gameState == -200) {
               Thread.sleep(1000L);
               this.gameState = -2;
               this.openingImage = null;
               System.gc();
            }

            // Before the first game is built there are no actors, so the loop only repaints the
            // splash and title.
            if (this.player == null) {
               Thread.sleep(60L);
               continue;
            }

            // The battle wipe runs at 40 ms per frame.
            if (this.gameState == 3) {
               Thread.sleep(40L);
               continue;
            }

            // Slow motion at 200 ms per frame while the last life is failing, or the boss is
            // defeated (stageIndex 13), or slot 0 still holds the beaten sub-boss in stage 6. It
            // stops once the state turns to 0 or 2.
            if ((this.player.hp <= 0 && this.lives <= 1 || this.stageIndex == 13 || this.stageIndex == 6 && this.enemies[0].type == 6 && this.enemies[0].hp <= 0) && this.gameState != 2 && this.gameState != 0) {
               Thread.sleep(200L);
               continue;
            }

            // Normal frames wait 60 ms. Frames showing the swing poses 14, 15, 18 or 19 go with no
            // delay, so those poses pass faster.
            if (this.player.frame != 14 && this.player.frame != 15 && this.player.frame != 18 && this.player.frame != 19) {
               Thread.sleep(60L);
               continue;
            }

            Thread.sleep(0L);
         } catch (Exception e) {
            System.out.println(e);
         }
      }

   }

   /**
    * Creates the thread on first use and starts it. It is called from resetGame when no thread
    * exists.
    */
   public void startThread() {
      if (this.gameThread == null) {
         this.gameThread = new Thread(this);
      }

      this.gameThread.start();
   }

   public void paintTitleStory(Graphics graphics) {
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      graphics.drawImage(this.introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.introImage, 40, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.introImage, 80, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.introImage, 120, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.introImage, 160, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(0);
      graphics.drawString("出击(数字5键开始)", this.centerX, this.screenHeight + 100 + this.introOffset, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("消灭这些妖怪而", this.centerX, this.screenHeight + 80 + this.introOffset, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("生物,强暴龙为了", this.centerX, this.screenHeight + 60 + this.introOffset, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("危害着森林中的各种", this.centerX, this.screenHeight + 40 + this.introOffset, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("一些妖怪,他们严重", this.centerX, this.screenHeight + 20 + this.introOffset, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("   森林中突然出现了", this.centerX, this.screenHeight + this.introOffset, Graphics.TOP | Graphics.HCENTER);
      if (this.animFrame != 0 && this.animFrame != 1) {
         graphics.drawImage(this.flameImage, -36, this.screenHeight - this.flameImage.getHeight(), Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.flameImage, -36 + this.flameImage.getWidth(), this.screenHeight - this.flameImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      } else {
         graphics.drawImage(this.flameImage, 0, this.screenHeight - this.flameImage.getHeight(), Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.flameImage, this.flameImage.getWidth(), this.screenHeight - this.flameImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      }

      this.animFrame = (this.animFrame + 1) % 4;
      if (!this.timerPaused && this.introOffset > -160) {
         this.introOffset -= 2;
      }

   }

   /**
    * Credits: the staff lines and the end image scroll up 2 px a frame over the story background,
    * until introOffset reaches -340 and the end image rests at y 42.
    */
   public void paintCreditsScreen(Graphics graphics) {
      graphics.drawImage(this.introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.introImage, 40, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.introImage, 80, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.introImage, 120, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.introImage, 160, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      graphics.setColor(0);
      graphics.drawString("游戏工作室", this.centerX, this.screenHeight + 130 + this.introOffset, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("星河互娱", this.centerX, this.screenHeight + 110 + this.introOffset, Graphics.TOP | Graphics.HCENTER);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      graphics.drawString("程序：张三 ", this.centerX, this.screenHeight + 60 + this.introOffset, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("美工：李四", this.centerX, this.screenHeight + 40 + this.introOffset, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("策划：王五", this.centerX, this.screenHeight + 20 + this.introOffset, Graphics.TOP | Graphics.HCENTER);
      if (this.endImage == null) {
         try {
            this.endImage = Image.createImage("/res/end.png");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      graphics.drawImage(this.endImage, (this.screenWidth - this.endImage.getWidth()) / 2, this.screenHeight + 200 + this.introOffset, Graphics.TOP | Graphics.LEFT);
      if (this.animFrame != 0 && this.animFrame != 1) {
         graphics.drawImage(this.flameImage, -36, this.screenHeight - this.flameImage.getHeight(), Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.flameImage, -36 + this.flameImage.getWidth(), this.screenHeight - this.flameImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      } else {
         graphics.drawImage(this.flameImage, 0, this.screenHeight - this.flameImage.getHeight(), Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.flameImage, this.flameImage.getWidth(), this.screenHeight - this.flameImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      }

      this.animFrame = (this.animFrame + 1) % 4;
      if (this.introOffset > -340) {
         this.introOffset -= 2;
      } else {
         if (!this.creditsDone) {
            this.creditsDone = true;
         }
      }

   }

   /**
    * Routes keys by state: any key leaves the splash, key 5 (or key code -5) on the title starts a
    * game, and states 0 and 1 send keys to handleGameKey. Every other state ignores keys.
    */
   protected void keyPressed(int keyCode) {
      this.getGameAction(keyCode);
      switch (this.gameState) {
         case -2:
            this.gameState = -1;
            this.splashImage = null;
            System.gc();
            System.out.println("after logo:" + Runtime.getRuntime().freeMemory());
            break;
         case -1:
            // the game starts in state 3, the story-to-battlefield wipe.
            if (keyCode == Canvas.KEY_NUM5 || keyCode == -5) {
               this.gameState = 3;
               this.startNewGame();
            }

            // Any key on the title adds the menu command, and adding it again has no further
            // effect.
            this.addCommand(this.menuCommand);
            break;
         case 0:
         case 1:
            this.handleGameKey(keyCode);
            break;
         default:
            break;
      }

   }

   /**
    * Held keys repeat as presses, so movement and the directional part of dash detection keep
    * working.
    */
   protected void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   /**
    * Any release stops walking and parrying. A parry released before its 20 frames resets
    * parryTimer, so it can be used again at once.
    */
   protected void keyReleased(int keyCode) {
      // The released key becomes the double-tap candidate only if no dash window is already
      // counting.
      if (this.dashTimer == 0) {
         this.lastAction = this.lastKey;
      }

      this.lastKey = 0;
      this.moveHeld = false;
      this.parrying = false;
      if (this.parryTimer <= 20) {
         this.parryTimer = 0;
      }

   }

   /**
    * Turns one key press into player intent, only after the walk-in. Direction keys and fire set
    * lastKey, the facing and the move or attack flags; keys 7, 3 and 1 trigger parry, soul attack
    * and fatal ray. The next paint acts on them.
    */
   protected void handleGameKey(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      if (this.introTicks == 15) {
         switch (gameAction) {
            // Movement is refused during a swing, a soul attack or a boss grab. The refused key
            // leaves lastKey unchanged.
            case Canvas.UP:
               if (this.player.active && !this.attacking && !this.soulAttack && !this.bossCharging) {
                  this.lastKey = 2;
                  this.moveHeld = true;
               }
               break;
            case Canvas.LEFT:
               if (this.player.active && !this.attacking && !this.soulAttack && !this.bossCharging) {
                  this.lastKey = 4;
                  this.facingLeft = true;
                  this.facingRight = false;
                  this.moveHeld = true;
                  this.facingFlag = 1;
               }
               break;
            case Canvas.RIGHT:
               if (this.player.active && !this.attacking && !this.soulAttack && !this.bossCharging) {
                  this.lastKey = 6;
                  this.facingRight = true;
                  this.facingLeft = false;
                  this.moveHeld = true;
                  this.facingFlag = 0;
               }
               break;
            case Canvas.DOWN:
               if (this.player.active && !this.attacking && !this.soulAttack && !this.bossCharging) {
                  this.lastKey = 8;
                  this.moveHeld = true;
               }
               break;
            case Canvas.FIRE:
               // While a swing runs, fire is refused from the end of its first frame, when
               // comboReady is set. An accepted press also reopens the combo window.
               if (this.player.active && (!this.attacking || !this.comboReady) && !this.soulAttack && !this.bossCharging) {
                  this.attacking = true;
                  this.lastAction = 10;
                  this.lastKey = 10;
                  this.comboWindowTimer = 1;
               }
               break;
            default:
               break;
         }

         // parry is refused during the parry cooldown (parryTimer above 20), a boss grab and either
         // special attack.
         if (keyCode == Canvas.KEY_NUM7 && !this.soulAttack && !this.ultimateActive && this.chargeStep <= 0 && this.parryTimer <= 20) {
            this.lastKey = 12;
            if (this.player.active && this.parryTimer <= 20) {
               this.parrying = true;
            }
         }

         // the soul attack needs a soul gauge of at least 200 and cancels any dash.
         if (keyCode == Canvas.KEY_NUM3 && !this.soulAttack && !this.ultimateActive && !this.bossCharging && this.energy >= 200 && this.player.hp > 0) {
            this.soulAttack = true;
            this.dashing = false;
            if (this.facingRight) {
               this.player.frame = 28;
            } else {
               this.player.frame = 29;
            }
         }

         // the fatal ray needs a full rage gauge and a player standing idle, and it empties the
         // gauge.
         if (keyCode == Canvas.KEY_NUM1 && !this.soulAttack && !this.ultimateActive && !this.bossCharging && this.rage >= 120 && this.player.hp > 0 && this.comboStep == 0 && !this.comboReady && !this.attacking && this.chargeTimer == 0 && !this.dashing) {
            this.ultimateActive = true;
            this.dashing = false;
            this.rage = 0;
            this.player.stunned = false;
         }
      }

   }

   /**
    * Receives menu results. -1 closes the menu and lets the game thread repaint again, 0 resumes,
    * 1 restarts through resetGame, 2 and 3 show text pages, and 4 ends the MIDlet. In this class
    * only -1 clears menuOpen.
    */
   public void onMenuAction(int option, String input) {
      switch (option) {
         case -1:
            this.menuOpen = false;
            this.repaint();
            break;
         case 0:
            this.menu.hide();
            this.repaint();
            break;
         case 1:
            this.menu.hide();
            this.resetGame();
            this.repaint();
            break;
         case 2:
            // The help page is one string whose sections are joined by underscores, passed as is
            // to showText.
            String help = "";
            help = help + "森林中突然出现了一些妖怪,他们严重危害着森林中的各种生物，森林守护者强暴龙为了消灭这些妖怪全力出击。";
            help = help + "_方向键:控制主角移动";
            help = help + "_左右方向键ｘ２:主角左右方向跑动";
            help = help + "_左右方向键ｘ２＋中间确定键:主角左右方向跑动中攻击";
            help = help + "_中间确定键:主角攻击，连续按键可进行三连斩";
            help = help + "_数字７键:主角防守，可抵挡敌方攻击";
            help = help + "_左下角红色条为怒槽，被攻击一次或防守一次都会长怒气，怒槽满格可用数字１键释放必杀技";
            help = help + "_右下角蓝色条为魂槽，每杀死一个敌人将得到一个魂，魂槽满格可用数字３键释放魂攻击";
            this.menu.showText("游戏帮助", help);
            break;
         case 3:
            this.menu.showText("客服信息", "发行商:星河互娱_客服电话:_(000)00000000_Email:_service@publisher.example");
            break;
         // Ending the MIDlet destroys the app and then notifies that it has ended.
         case 4:
            this.midlet.destroyApp(false);
            this.midlet.notifyDestroyed();
            break;
         default:
            break;
      }

   }

   /**
    * The command is recognised by its label. menuOpen is set before the menu shows, so the game
    * thread holds still while it is up.
    */
   public void commandAction(Command command, Displayable displayable) {
      if (command.getLabel().equals("菜单")) {
         this.menuOpen = true;
         this.menu.show();
      }

   }

   /**
    * name-entry form. The field takes at most three characters of any kind.
    */
   static class HighScoreForm extends Form implements CommandListener {
      TextField nameField;
      Command saveCommand;
      private final BattleCanvas owner;

      /**
       * Builds the name-entry form with one save command and the three-character field. The form
       * is its own command listener.
       */
      HighScoreForm(BattleCanvas owner) {
         super("恭喜进入前五名");
         this.owner = owner;
         this.saveCommand = new Command("保存", Command.OK, 1);
         this.nameField = new TextField("请输入姓名", "", 3, TextField.ANY);
         this.addCommand(this.saveCommand);
         this.setCommandListener(this);
         this.append(this.nameField);
      }

      /**
       * Any command (only save is added) clears the typed name and puts the help page into the
       * menu with onMenuAction(2). It then marks the menu open and shows it, so the game thread
       * holds still.
       */
      public void commandAction(Command command, Displayable displayable) {
         this.nameField.setString("");
         this.owner.onMenuAction(2, "");
         this.owner.menuOpen = true;
         this.owner.menu.show();
      }
   }
}
