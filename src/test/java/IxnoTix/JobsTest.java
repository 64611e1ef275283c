/*
 * Each test boots the MIDlet through Game and checks one job a player sees, driving keys, counting
 * painted frames and reading canvas fields and screen pixels. Most start from new Game().play()
 * with the canvas thread stopped, so every frame is a paint the test calls. lockAndSpawn then
 * walks to the first lock and returns the first scripted enemy in slot 0. The opening and menu
 * tests keep the canvas's own thread and poll with sleeps, since they check timing, the pause
 * under the menu, and exit.
 */
package IxnoTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * one test for each job of the game, each on a MIDlet freshly started by the host.
 */
public class JobsTest {

   @Test
   public void openingShowsFirstThenBoxThenSplash() throws Exception {
      long start = System.currentTimeMillis();
      Game game = new Game(Game.launch());
      String[] images = new String[]{"/res/first.png", "/res/box.png", "/res/splash.png"};
      // Each state is paired with the image expected while it lasts. The splash is sampled near
      // the top at 88, 10 and the others at 88, 102.
      int[] states = new int[]{-100, -200, -2};
      long[] since = new long[3];
      for (int i = 0; i < 3; ++i) {
         long end = System.currentTimeMillis() + 10000;
         while (game.num("gameState") != states[i] && System.currentTimeMillis() < end) {
            Thread.sleep(2);
         }
         since[i] = System.currentTimeMillis();
         // A frame is painted as soon as each state is seen, so the sampled pixel belongs to that
         // state's image.
         game.frames(1);
         assertEquals(images[i], Game.colourOf(images[i]), game.pixel(88, i == 2 ? 10 : 102));
      }
      // The first image must last at least one second from launch, and the box at least 900 ms.
      assertTrue(since[1] - start >= 1000);
      assertTrue(since[2] - since[1] >= 900);
      // The canvas thread ran through this test, so clearing gameThread lets its loop end.
      game.canvas.gameThread = null;
   }

   @Test
   public void titleStoryRisesAndTheFirstKeyAddsTheMenu() throws Exception {
      Game game = new Game();
      game.frames(1);
      // The first DOWN moves from the splash to state -1 without adding the menu command. Only the
      // second key adds it.
      game.tap(Game.DOWN);
      assertEquals(-1, game.num("gameState"));
      assertNull(Game.command(game.canvas, "菜单"));
      game.tap(Game.DOWN);
      assertNotNull(Game.command(game.canvas, "菜单"));
      int offset = game.num("introOffset");
      int anim = game.num("animFrame");
      // From here each frame lowers introOffset by 2 and steps animFrame through 0 to 3: from 100
      // the offset goes 98, 96, 94, 92.
      for (int i = 1; i <= 4; ++i) {
         game.frames(1);
         assertEquals(offset - 2 * i, game.num("introOffset"));
         assertEquals((anim + i) % 4, game.num("animFrame"));
      }
      // 100 more frames leave introOffset at -160, so the rise stops there instead of running on
      // at 2 a frame.
      game.frames(100);
      assertEquals(-160, game.num("introOffset"));
   }

   @Test
   public void newGameWipesIntoPlayAndThePlayerWalksIn() throws Exception {
      Game game = new Game();
      game.tap(Game.UP);
      game.tap(53);
      // UP and then key 53 start the wipe, state 3.
      assertEquals(3, game.num("gameState"));
      // the host may already have painted the first wipe frame for the new command.
      game.frames(29 - game.num("paintStep"));
      assertEquals(3, game.num("gameState"));
      // The wipe hands over to play, state 1, on its 30th frame counted from paintStep 0.
      game.frames(1);
      assertEquals(1, game.num("gameState"));
      int x = game.player().x;
      // The walk-in moves the player 3 px a frame, so 14 frames give x + 42, and it stops at x 25.
      game.frames(14);
      assertEquals(x + 14 * 3, game.player().x);
      game.frames(3);
      assertEquals(25, game.player().x);
   }

   @Test
   public void arrowsMoveInTheLaneAndWalkingRightScrollsUntilTheSectionLocks() throws Exception {
      Game game = new Game().play();
      Actor player = game.player();
      game.press(Game.UP);
      game.frames(10);
      // Held UP for 10 frames reaches y 64, and held DOWN for 20 frames reaches y 100.
      assertEquals(64, player.y);
      game.release(Game.UP);
      game.press(Game.DOWN);
      game.frames(20);
      assertEquals(100, player.y);
      game.release(Game.DOWN);
      int go = Game.colourOf("/res/go.png");
      boolean shown = false;
      boolean hidden = false;
      // Over 36 frames the go.png sign at 150, 30 must be both drawn and missing at least once, so
      // it blinks.
      for (int i = 0; i < 36; ++i) {
         game.frames(1);
         shown |= game.pixel(150, 30) == go;
         hidden |= game.pixel(150, 30) != go;
      }
      assertTrue(shown && hidden);
      game.press(Game.RIGHT);
      while (player.x < 58) {
         game.frames(1);
      }
      // From x 58 the player stays put and the background scrolls instead. 10 frames add 40 to
      // scrollDistance, 4 a frame, and the hint is gone.
      int scrolled = game.num("scrollDistance");
      game.frames(10);
      assertEquals(58, player.x);
      assertEquals(scrolled + 40, game.num("scrollDistance"));
      assertFalse(game.flag("showHint"));
      while (!game.flag("scrollLocked")) {
         game.frames(1);
      }
      // Scrolling locks at 176. With the section locked and not yet cleared, the player can walk
      // past 58 again.
      assertEquals(176, game.num("scrollDistance"));
      assertFalse(game.flag("waveCleared"));
      game.frames(5);
      assertTrue(player.x > 58);
   }

   @Test
   public void swordHitsAtComboStepTwoAndChainedHitsDoubleAndTriple() throws Exception {
      Game game = new Game().play();
      Actor enemy = game.lockAndSpawn();
      enemy.hp = 80;
      // Combo level n deals 10 times n, so 80 hp goes 80 - 10 = 70, 70 - 20 = 50, 50 - 30 = 20.
      int[] left = new int[]{70, 50, 20};
      for (int level = 1; level <= 3; ++level) {
         game.face(enemy, 25, 8);
         game.tap(Game.SELECT);
         // Two frames after the swing the hp is still unchanged. The hit lands on the third frame,
         // combo step two.
         game.frames(2);
         assertEquals(left[level - 1] + 10 * level, enemy.hp);
         game.frames(1);
         assertEquals(left[level - 1], enemy.hp);
         assertEquals(level, game.player().comboLevel);
         // The next swing starts once this one ends, which keeps it inside the chain window that
         // RulesTest shows closing by 12 frames.
         for (int i = 0; i < 10 && game.flag("attacking"); ++i) {
            game.frames(1);
         }
      }
      // After level 3 the combo returns to 1 and the last hit knocks the enemy down.
      assertTrue(enemy.hurt);
      assertEquals(1, game.player().comboLevel);
   }

   @Test
   public void doubleTapDashesTenPixelsAFrameAndFireDashAttacks() throws Exception {
      Game game = new Game().play();
      Actor player = game.player();
      Actor enemy = game.face(game.lockAndSpawn(), 100, 8);
      // A tap and then a press on RIGHT one frame apart count as a double tap and start the dash.
      game.tap(Game.RIGHT);
      game.frames(1);
      game.press(Game.RIGHT);
      game.frames(1);
      assertTrue(game.flag("dashing"));
      game.release(Game.RIGHT);
      int x = player.x;
      game.frames(1);
      assertEquals(x + 10, player.x);
      for (int i = 0; i < 20 && enemy.x - player.x > 30; ++i) {
         game.frames(1);
      }
      // Firing while dashing within 30 px hits for 15 and knocks down, leaving the boxer's 50 hp
      // at 35.
      game.tap(Game.SELECT);
      game.frames(1);
      assertEquals(50 - 15, enemy.hp);
      assertTrue(enemy.hurt);
   }

   @Test
   public void heldParryConsumesAStrikeShowsTheRayAndAddsRage() throws Exception {
      Game game = new Game().play();
      Actor enemy = game.face(game.lockAndSpawn(), 25, 8);
      // attackDelay -1 makes the enemy strike on the next frame, as the other strike tests also
      // use it.
      enemy.attackDelay = -1;
      // Key 55 held as the strike lands parries. There is no damage, the strike is cancelled, rage
      // gains 10, and the ray image shows 20 px ahead of and 14 px below the player's position.
      game.press(55);
      game.frames(1);
      assertEquals(100, game.player().hp);
      assertFalse(enemy.striking);
      assertEquals(10, game.num("rage"));
      assertEquals(Game.colourOf("/res/defenseray.png"), game.pixel(game.player().x + 20, game.player().y + 14));
   }

   @Test
   public void soulAttackRainsSoulsThenHitsEveryEnemyAndEmptiesTheGauge() throws Exception {
      Game game = new Game().play();
      Actor enemy = game.lockAndSpawn();
      enemy.hp = 80;
      // 200 energy is enough for key 51's soul attack.
      game.set("energy", 200);
      game.tap(51);
      assertTrue(game.flag("soulAttack"));
      game.frames(2);
      Actor soul = ((Actor[]) game.get("fallingSouls"))[0];
      int y = soul.y;
      game.frames(1);
      // The souls fall 20 px a frame.
      assertEquals(y + 20, soul.y);
      // Through the 50th frame the enemy is untouched. The 51st takes 50 hp from every enemy at
      // once, 80 to 30, knocks it down and empties the gauge.
      game.frames(47);
      assertEquals(80, enemy.hp);
      game.frames(1);
      assertEquals(30, enemy.hp);
      assertTrue(enemy.hurt);
      assertEquals(0, game.num("energy"));
      assertFalse(game.flag("soulAttack"));
   }

   @Test
   public void fatalRayLeavesOnTheFourthSwingFrameAndHitsForEighty() throws Exception {
      Game game = new Game().play();
      Actor enemy = game.face(game.lockAndSpawn(), 60, 8);
      enemy.hp = 100;
      // 120 rage is enough for key 49's fatal ray, which spends all of it at once.
      game.set("rage", 120);
      game.tap(49);
      assertTrue(game.flag("ultimateActive"));
      assertEquals(0, game.num("rage"));
      Actor ray = (Actor) game.get("fatalRay");
      // The ray is inactive for three frames, appears on the fourth at the player's x + 15, and
      // then moves 15 px a frame.
      game.frames(3);
      assertFalse(ray.active);
      game.frames(1);
      assertEquals(game.player().x + 15, ray.x);
      game.frames(1);
      assertEquals(game.player().x + 30, ray.x);
      for (int i = 0; i < 20 && ray.active; ++i) {
         game.frames(1);
      }
      assertFalse(game.flag("ultimateActive"));
      // It hits once for 80, so 100 becomes 20, and the ultimate ends when the ray goes.
      assertEquals(20, enemy.hp);
      assertTrue(enemy.hurt);
   }

   @Test
   public void stageScriptSpawnsABoxerThatWalksUpAndStrikes() throws Exception {
      Game game = new Game().play();
      Actor enemy = game.lockAndSpawn();
      assertTrue(enemy.active);
      assertEquals(0, enemy.type);
      assertEquals(50, enemy.hp);
      assertEquals(10, enemy.attack);
      assertEquals(200, enemy.scoreValue);
      assertEquals(10, enemy.dropType);
      assertEquals(166, enemy.x);
      // a boxer stands off a player who faces it from more than 30 px, so the player walks up.
      game.press(Game.RIGHT);
      for (int i = 0; i < 100 && enemy.x - game.player().x >= 30; ++i) {
         game.frames(1);
      }
      game.release(Game.RIGHT);
      // Once the player is within 30 px, the boxer strikes for its attack of 10, leaving 100 - 10
      // = 90.
      for (int i = 0; i < 100 && game.player().hp == 100; ++i) {
         game.frames(1);
      }
      assertEquals(90, game.player().hp);
      assertTrue(enemy.x - game.player().x < 30);
   }

   @Test
   public void killScoresAndDropsASoulThatFillsTheGaugeAndTheHudShowsIt() throws Exception {
      Game game = new Game().play();
      Actor enemy = game.face(game.lockAndSpawn(), 25, 8);
      enemy.hp = 10;
      game.tap(Game.SELECT);
      game.frames(3);
      // The kill on the third frame scores the boxer's 200 and counts one kill.
      assertEquals(200, game.num("score"));
      assertEquals(1, game.num("killCount"));
      for (int i = 0; i < 30 && enemy.active; ++i) {
         game.frames(1);
      }
      // The freed slot's drop appears in effects slot 0 with the boxer's drop type 10. Walking
      // into it adds 10 energy.
      Actor soul = ((Actor[]) game.get("effects"))[0];
      assertTrue(soul.active);
      assertEquals(10, soul.type);
      game.press(Game.RIGHT);
      for (int i = 0; i < 60 && soul.active; ++i) {
         game.frames(1);
      }
      game.release(Game.RIGHT);
      assertEquals(10, game.num("energy"));
      // With hp 45 the yellow bar ends at x 48 on row 15. With energy 130 the blue fill ends at x
      // 140 on row 165, and the next pixel is unfilled in both.
      game.player().hp = 45;
      game.set("energy", 130);
      game.frames(1);
      int yellow = 0xffff00;
      assertEquals(yellow, game.pixel(48, 15));
      assertFalse(yellow == game.pixel(49, 15));
      assertEquals(0x0000ff, game.pixel(140, 165));
      assertFalse(0x0000ff == game.pixel(141, 165));
   }

   @Test
   public void meetingTheKillTargetAdvancesTheStageAndTheSubBossSheetSwapsIn() throws Exception {
      Game game = new Game().play();
      Actor enemy = game.face(game.lockAndSpawn(), 25, 8);
      // the five other kills of the section, with no spawn left to come.
      game.set("killCount", 5);
      game.set("subStep", 6);
      enemy.hp = 10;
      game.tap(Game.SELECT);
      game.frames(3);
      // The kill that meets the target moves to stage 1, resets killCount and unlocks the scroll
      // with 176 px to go.
      assertEquals(1, game.num("stageIndex"));
      assertEquals(0, game.num("killCount"));
      assertFalse(game.flag("scrollLocked"));
      assertEquals(176, game.num("remainingScroll"));
      game.frames(30);
      // Stage 5 spawns the sub-boss, type 6 with 500 hp, and its sheet is loaded while
      // boxingSprite becomes null.
      game.set("stageIndex", 5);
      Actor boss = game.lockAndSpawn();
      assertEquals(6, boss.type);
      assertEquals(500, boss.hp);
      assertNotNull(game.get("sbossSprite"));
      assertNull(game.get("boxingSprite"));
   }

   @Test
   public void subBossLungesAndGivesALifeAndTheBossSlashes() throws Exception {
      Game game = new Game().play();
      game.set("stageIndex", 5);
      Actor boss = game.face(game.lockAndSpawn(), 40, 0);
      for (int i = 0; i < 5 && boss.attackStep == 0; ++i) {
         game.frames(1);
      }
      // The sub-boss lunges from 40 px to 25 px in front, and its hit takes 30 hp.
      assertEquals(game.player().x + 25, boss.x);
      assertEquals(70, game.player().hp);
      for (int i = 0; i < 10 && boss.attackStep != 0; ++i) {
         game.frames(1);
      }
      game.face(boss, 25, 0).hp = 10;
      game.tap(Game.SELECT);
      game.frames(3);
      // Killing it at stage 5 moves to stage 6, and once its slot is freed a sixth life is added.
      assertEquals(6, game.num("stageIndex"));
      for (int i = 0; i < 30 && boss.active; ++i) {
         game.frames(1);
      }
      assertEquals(6, game.num("lives"));
      game.set("stageIndex", 12);
      Actor last = game.face(game.lockAndSpawn(), 40, -10);
      // Stage 12 spawns the boss, type 7 with 400 hp. Its slash takes 60 hp, which the player
      // survives with survivedHit set while knocked down.
      assertEquals(7, last.type);
      assertEquals(400, last.hp);
      for (int i = 0; i < 10 && !game.player().dying; ++i) {
         game.frames(1);
      }
      assertEquals(40, game.player().hp);
      assertTrue(game.flag("survivedHit"));
   }

   @Test
   public void bossDeathWipesToTheStoryAndTheCreditsRiseToEnd() throws Exception {
      Game game = new Game().play();
      game.set("stageIndex", 12);
      Actor boss = game.lockAndSpawn();
      // 50 hp dies to the 51-frame soul attack, moving to stage 13. Play then hands over to state
      // 0, and 30 frames later stage 14 starts the story.
      boss.hp = 50;
      game.set("energy", 200);
      game.tap(51);
      game.frames(52);
      assertEquals(13, game.num("stageIndex"));
      for (int i = 0; i < 30 && game.num("gameState") == 1; ++i) {
         game.frames(1);
      }
      assertEquals(0, game.num("gameState"));
      game.frames(30);
      assertEquals(14, game.num("stageIndex"));
      game.frames(1);
      assertEquals(-2, game.num("introOffset"));
      game.frames(175);
      // The text rises 2 px a frame and stops at -340, reached after 169 of the 175 frames.
      assertEquals(-340, game.num("introOffset"));
      // With introOffset at -340, the sampled row is 182 + 200 - 340 + 5 = 47.
      assertEquals(Game.colourOf("/res/end.png"), game.pixel(88, 182 + 200 - 340 + 5));
   }

   @Test
   public void losingAllHpCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
      Game game = new Game().play();
      Actor player = game.player();
      Actor enemy = game.face(game.lockAndSpawn(), 25, 8);
      player.hp = 10;
      enemy.attackDelay = -1;
      game.frames(1);
      // A hit on 10 hp knocks the player down. Within 30 frames the player returns with one life
      // spent, full hp, at x 58 and immune.
      assertTrue(player.dying);
      for (int i = 0; i < 30 && !player.active; ++i) {
         game.frames(1);
      }
      assertEquals(4, game.num("lives"));
      assertEquals(100, player.hp);
      assertEquals(58, player.x);
      assertTrue(game.flag("immune"));
      game.face(enemy, 25, 8).attackDelay = -1;
      game.frames(1);
      // While immune, the next strike takes nothing.
      assertEquals(100, player.hp);
      game.frames(20);
      game.set("lives", 1);
      player.hp = 10;
      game.face(enemy, 25, 8).attackDelay = -1;
      enemy.striking = false;
      for (int i = 0; i < 40 && game.num("gameState") == 1; ++i) {
         game.frames(1);
      }
      // On the last life the same death ends the game in state 2, and 30 frames later end.png
      // shows at 88, 91.
      assertEquals(2, game.num("gameState"));
      game.frames(30);
      assertEquals(Game.colourOf("/res/end.png"), game.pixel(88, 91));
   }

   @Test
   public void menuHoldsTheLoopResumesShowsPagesRestartsAndExits() throws Exception {
      BattleCanvas canvas = Game.launch();
      Game game = new Game(canvas);
      // This test keeps the canvas thread running, so it waits by sleeping instead of painting
      // frames.
      for (int i = 0; i < 100 && game.num("gameState") != -2; ++i) {
         Thread.sleep(50);
      }
      // Two key taps from the splash add the menu command, as in the title test.
      game.tap(Game.UP);
      game.tap(Game.UP);
      Game.fire(canvas, Game.command(canvas, "菜单"));
      Game.settle();
      List menu = (List) IxnoTixMIDlet.display.getCurrent();
      assertEquals(5, menu.size());
      assertEquals("返回游戏", menu.getString(0));
      assertEquals("退出游戏", menu.getString(4));
      int offset = game.num("introOffset");
      Thread.sleep(300);
      // While the menu is shown the loop is held, so introOffset does not move for 300 ms.
      // Choosing item 0 returns to the canvas, and it moves again.
      assertEquals(offset, game.num("introOffset"));
      choose(menu, 0);
      Game.settle();
      assertEquals(canvas, IxnoTixMIDlet.display.getCurrent());
      for (int i = 0; i < 500 && game.num("introOffset") == offset; ++i) {
         Thread.sleep(20);
      }
      assertTrue(game.num("introOffset") < offset);
      // Key 53 starts a new game, and state 1 is play.
      game.tap(53);
      for (int i = 0; i < 500 && game.num("gameState") != 1; ++i) {
         Thread.sleep(20);
      }
      game.set("score", 500);
      game.set("lives", 3);
      Game.fire(canvas, Game.command(canvas, "菜单"));
      Game.settle();
      String[] pages = new String[]{"游戏帮助", "客服信息"};
      for (int i = 0; i < 2; ++i) {
         // Items 2 and 3 open text pages whose underscores became line breaks. Each page's back
         // command returns to the same list.
         choose(menu, 2 + i);
         Game.settle();
         Form page = (Form) IxnoTixMIDlet.display.getCurrent();
         assertEquals(pages[i], page.getTitle());
         String text = ((StringItem) page.get(0)).getText();
         assertTrue(text.indexOf('\n') > 0 && text.indexOf('_') < 0);
         Game.fire(page, Game.command(page, "返回"));
         Game.settle();
         assertEquals(menu, IxnoTixMIDlet.display.getCurrent());
      }
      // Item 1 restarts at state -1 with score 0, 5 lives and stage 0, undoing the 500 and 3 set
      // above.
      choose(menu, 1);
      Game.settle();
      assertEquals(-1, game.num("gameState"));
      assertEquals(0, game.num("score"));
      assertEquals(5, game.num("lives"));
      assertEquals(0, game.num("stageIndex"));
      Thread thread = canvas.gameThread;
      Game.fire(canvas, Game.command(canvas, "菜单"));
      Game.settle();
      // Item 4 exits. The game thread ends within 5 s, and the canvas is no longer current.
      choose(menu, 4);
      thread.join(5000);
      assertFalse(thread.isAlive());
      assertFalse(IxnoTixMIDlet.display.getCurrent() == canvas);
   }

   private static void choose(List menu, int item) throws Exception {
      // setSelectedIndex does not fire the command, so SELECT_COMMAND is sent by hand, as the host
      // does for an implicit list.
      menu.setSelectedIndex(item, true);
      Game.fire(menu, List.SELECT_COMMAND);
   }
}
