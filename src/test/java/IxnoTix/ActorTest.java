/*
 * Checks, through Actor's own methods alone, that reusing a slot clears its state. A dead enemy
 * respawns fresh, and a bullet keeps the attack set before its spawns.
 */
package IxnoTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * a slot's life as the canvas runs it: spawned, knocked down, dead, and spawned again.
 */
public class ActorTest {

   @Test
   public void aDeadEnemySlotSpawnsAFreshEnemy() {
      Actor slot = new Actor();
      slot.spawnEnemy(166, 85, 50, 10, 200, false, 0);
      slot.hurt = true;
      slot.stunned = true;
      slot.striking = true;
      slot.guarding = true;
      slot.hurtTimer = 0;
      slot.stunTimer = 0;
      slot.frame = 13;
      slot.die();
      assertFalse(slot.active);
      assertTrue(slot.dying);
      // The second spawn must undo every flag, timer and frame set above and take all the new
      // values, although die alone left them in place.
      slot.spawnEnemy(-10, 105, 80, 15, 300, true, 4);
      assertTrue(slot.active);
      assertFalse(slot.dying || slot.hurt || slot.stunned || slot.striking || slot.guarding);
      assertEquals(20, slot.hurtTimer);
      assertEquals(5, slot.stunTimer);
      assertEquals(0, slot.frame);
      assertEquals(80, slot.hp);
      assertEquals(15, slot.attack);
      assertEquals(300, slot.scoreValue);
      assertEquals(4, slot.id);
      assertTrue(slot.facingRight);
   }

   @Test
   public void aBulletSlotKeepsTheAttackItsStageGaveIt() {
      Actor shot = new Actor();
      shot.reset();
      // attack is set once, after the first reset. Neither die nor the later reset and spawnAt
      // touches it, so it is still 10 at the second spawn.
      shot.attack = 10;
      shot.spawnAt(40, 95);
      shot.die();
      shot.reset();
      shot.spawnAt(60, 95);
      assertTrue(shot.active);
      assertEquals(60, shot.x);
      assertEquals(10, shot.attack);
   }
}
