/*
 * Tests finer rules of play with the same Game driver, mostly forcing canvas fields to reach a
 * case quickly and then counting frames. always replaces the canvas's random source with one whose
 * nextInt is fixed, so the tests can pick the boss's grab, dodge or guard.
 */
package IxnoTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * the rules under the jobs: combo window, gauges, drops and pickups, enemy attacks, the boss's
 * moves, the parry cooldown and a new game from the menu.
 */
public class RulesTest {

   /**
    * a random source that always answers the same, so the boss's rolls are known.
    */
   private static Random always(final int value) {
      // Only nextInt() is overridden, so the other Random methods still return random values.
      return new Random() {
         public int nextInt() {
            return value;
         }
      };
   }

   @Test
   public void aSwingAfterTheFireWindowDoesNotChainTheCombo() throws Exception {
      Game game = new Game().play();
      Actor enemy = game.face(game.lockAndSpawn(), 25, 8);
      game.tap(Game.SELECT);
      // 12 frames after the first swing, which took 50 to 40, the chain window has closed. The
      // next swing stays at combo 1 and deals 10, 40 to 30.
      game.frames(12);
      assertEquals(40, enemy.hp);
      game.face(enemy, 25, 8);
      game.tap(Game.SELECT);
      game.frames(3);
      assertEquals(1, game.player().comboLevel);
      assertEquals(30, enemy.hp);
   }

   @Test
   public void gaugesAreCappedAndGateTheSpecials() throws Exception {
      Game game = new Game().play();
      game.set("energy", 199);
      game.tap(51);
      assertFalse(game.flag("soulAttack"));
      game.set("energy", 300);
      game.set("rage", 300);
      // Within one frame energy is capped at 220 and rage at 120. The 199 above was one short of
      // the soul attack.
      game.frames(1);
      assertEquals(220, game.num("energy"));
      assertEquals(120, game.num("rage"));
      // Key 49 is refused during a sword swing, and the full rage is kept.
      game.tap(Game.SELECT);
      game.frames(1);
      game.tap(49);
      assertFalse(game.flag("ultimateActive"));
      assertEquals(120, game.num("rage"));
   }

   @Test
   public void scriptedItemsDropAndHealUpToFullWithPoints() throws Exception {
      Game game = new Game().play();
      Actor first = game.face(game.lockAndSpawn(), 25, 8);
      first.hp = 10;
      game.tap(Game.SELECT);
      game.frames(5);
      // After the first kill the script spawns the second enemy into slot 1, type 8 with drop type
      // 33.
      for (int i = 0; i < 40 && game.num("subStep") == 1; ++i) {
         game.frames(1);
      }
      Actor second = game.enemy(1);
      assertEquals(8, second.type);
      assertEquals(33, second.dropType);
      game.face(second, 25, 8).hp = 10;
      game.tap(Game.SELECT);
      game.frames(3);
      for (int i = 0; i < 30 && second.active; ++i) {
         game.frames(1);
      }
      Actor item = null;
      for (Actor effect : (Actor[]) game.get("effects")) {
         if (effect.active && effect.type == 33) {
            item = effect;
         }
      }
      // From 80 hp, picking up item 33 heals to 100 and adds 200 points.
      game.player().hp = 80;
      int score = game.num("score");
      game.press(Game.RIGHT);
      for (int i = 0; i < 60 && item.active; ++i) {
         game.frames(1);
      }
      assertEquals(100, game.player().hp);
      assertEquals(score + 200, game.num("score"));

      game = new Game().play();
      // Stage 3's first enemy is a sword enemy, type 13, that also carries drop 33.
      game.set("stageIndex", 3);
      Actor sword = game.lockAndSpawn();
      assertEquals(13, sword.type);
      assertEquals(33, sword.dropType);
   }

   @Test
   public void gunnerBulletFliesTenPixelsAFrameAndASurvivedHitCostsNoLife() throws Exception {
      Game game = new Game().play();
      game.set("stageIndex", 6);
      // The stage 6 spawn is cleared and the script moved to step 2 with two kills, so the next
      // spawn is the gunner in slot 0.
      game.lockAndSpawn().reset();
      game.set("killCount", 2);
      game.set("subStep", 2);
      Actor shot = ((Actor[]) game.get("enemyShots"))[0];
      for (int i = 0; i < 100 && !shot.active; ++i) {
         game.frames(1);
      }
      assertEquals(4, game.enemy(0).type);
      assertEquals(101, shot.type);
      int x = shot.x;
      game.frames(1);
      // The bullet, type 101, moves 10 px a frame. Its hit takes 10 hp and knocks down, but with
      // hp left the player is up after 25 frames and still has 5 lives.
      assertEquals(x + 10, shot.x);
      for (int i = 0; i < 30 && game.player().hp == 100; ++i) {
         game.frames(1);
      }
      assertEquals(90, game.player().hp);
      assertTrue(game.player().dying);
      game.frames(25);
      assertTrue(game.player().active);
      assertEquals(5, game.num("lives"));
   }

   @Test
   public void swordEnemyStrikesForFifteen() throws Exception {
      Game game = new Game().play();
      game.set("stageIndex", 2);
      Actor sword = game.face(game.lockAndSpawn(), 25, 8);
      assertEquals(10, sword.type);
      sword.attackDelay = -1;
      game.frames(1);
      // The sword enemy's strike takes 15, so 100 becomes 85.
      assertEquals(85, game.player().hp);
   }

   @Test
   public void bossGrabTakesSixtyAndASwordHitMakesItGuard() throws Exception {
      Game game = new Game().play();
      game.set("stageIndex", 12);
      // With nextInt fixed at 3 the boss charges a grab, which takes 60 hp: 100 - 60 = 40.
      game.set("random", always(3));
      // a grab starts only while the slash is not ready, as on the boss's first frame.
      Actor boss = game.face(game.lockAndSpawn(), 60, -10);
      game.frames(1);
      assertTrue(game.flag("bossCharging"));
      for (int i = 0; i < 40 && game.flag("bossCharging"); ++i) {
         game.frames(1);
      }
      assertEquals(40, game.player().hp);
      game.set("random", always(7));
      // With nextInt at 7 and dodgeDir 0, the boss answers the sword by guarding, and its hp stays
      // at 400.
      game.face(boss, 25, -10).dodgeDir = 0;
      game.tap(Game.SELECT);
      game.frames(3);
      assertEquals(400, boss.hp);
      assertTrue(boss.defending);
   }

   @Test
   public void bossDodgesAPlayerThatComesClose() throws Exception {
      Game game = new Game().play();
      game.set("stageIndex", 12);
      Actor boss = game.face(game.lockAndSpawn(), 20, -10);
      // With nextInt at 1 and the player 20 px away, the boss dodges 20 px in one frame, leaving a
      // shadow. It ends at or past x 176 - 50 = 126, with dodgeDir back at -1.
      game.set("random", always(1));
      int x = boss.x;
      game.frames(1);
      assertEquals(x + 20, boss.x);
      assertTrue(boss.shadow);
      for (int i = 0; i < 10 && boss.dodgeDir != -1; ++i) {
         game.frames(1);
      }
      assertTrue(boss.x >= 176 - 50);
   }

   @Test
   public void parryIsRefusedForTenFramesAfterAFullHold() throws Exception {
      Game game = new Game().play();
      game.press(55);
      // Holding key 55 for 21 frames ends the parry. A new press is refused until 10 frames have
      // passed.
      game.frames(21);
      assertFalse(game.flag("parrying"));
      game.release(55);
      game.press(55);
      assertFalse(game.flag("parrying"));
      game.release(55);
      game.frames(10);
      game.press(55);
      assertTrue(game.flag("parrying"));
   }

   @Test
   public void newGameFromTheMenuSpawnsNothingBeforeTheFirstLock() throws Exception {
      Game game = new Game().play();
      game.lockAndSpawn();
      game.frames(30);
      // onMenuAction(1) is the menu's restart item. The new game must spawn nothing before its
      // first lock, so subStep stays 0 and slot 0 stays empty.
      game.canvas.onMenuAction(1, null);
      Game.settle();
      game.tap(53);
      game.frames(60);
      assertEquals(0, game.num("subStep"));
      assertFalse(game.enemy(0).active);
   }

   @Test
   public void newGameFromTheMenuDuringABossGrabGivesBackControl() throws Exception {
      Game game = new Game().play();
      game.set("stageIndex", 12);
      game.set("random", always(3));
      game.face(game.lockAndSpawn(), 60, -10);
      game.frames(12);
      assertTrue(game.flag("bossCharging"));
      // what a survived slash leaves halfway through its knockdown.
      game.set("survivedHit", true);
      game.set("immune", true);
      game.set("hitTimer", 10);
      // The restart must clear the grab, immune and hitTimer state. The player walks right at once
      // and is no longer immune 20 frames later.
      game.canvas.onMenuAction(1, null);
      Game.settle();
      game.play();
      int x = game.player().x;
      game.press(Game.RIGHT);
      game.frames(3);
      game.release(Game.RIGHT);
      assertTrue(game.player().x > x);
      game.frames(20);
      assertFalse(game.flag("immune"));
   }
}
