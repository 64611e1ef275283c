/*
 * Holds one reusable battlefield slot as plain package fields, with helpers that clear and re-arm
 * it. reset clears every flag and timer but keeps position, hp, attack, type, id, drop and score.
 * spawnAt builds on reset, and spawnEnemy and launch build on spawnAt, so every spawn starts from
 * the same idle state. die only turns active off and dying on, leaving the rest for whoever reads
 * the slot next.
 */
package IxnoTix;

/**
 * one slot of the battlefield: the player, an enemy, a bullet, a drop, a falling soul or the fatal
 * ray. BattleCanvas reads and writes the fields directly; type says what an active slot is.
 */
public class Actor {
   int x;
   int y;
   int frame;
   int hp;
   int attack;
   int type;
   int id;
   int scoreValue;
   int dropType;
   int comboLevel;
   int hurtTimer;
   int stunTimer;
   int invulnTimer;
   int attackStep;
   int attackDelay;
   int cooldown;
   int dodgeDir;
   int guardTicks;
   int ticks;
   boolean active;
   boolean dying;
   boolean hurt;
   boolean stunned;
   boolean striking;
   boolean attackReady;
   boolean facingRight;
   boolean shadow;
   boolean defending;
   boolean guarding;

   /**
    * frees the slot and leaves it idle. hp, attack and type stay for the caller to set.
    */
   public void reset() {
      this.active = false;
      this.dying = false;
      this.hurt = false;
      this.stunned = false;
      this.striking = false;
      this.attackReady = false;
      this.shadow = false;
      this.defending = false;
      this.guarding = false;
      this.frame = 0;
      // a knockdown counts down from 20 and a stagger from 5, as the canvas re-arms them.
      this.hurtTimer = 20;
      this.stunTimer = 5;
      this.invulnTimer = 0;
      this.attackStep = 0;
      // the wait before a first strike, the same as after each strike.
      this.attackDelay = 10;
      this.cooldown = 0;
      // -1 is a boss ready to dodge; 0 makes it pick a direction.
      this.dodgeDir = -1;
      this.guardTicks = 0;
      this.ticks = 0;
   }

   /**
    * the player, active at x, y.
    */
   public void setup(int x, int y, int hp, int attack, int comboLevel) {
      this.x = x;
      this.y = y;
      this.hp = hp;
      this.attack = attack;
      this.comboLevel = comboLevel;
      this.active = true;
   }

   /**
    * a fresh enemy in this slot. id is the spawn step that combo chains compare.
    */
   public void spawnEnemy(int x, int y, int hp, int attack, int scoreValue, boolean facingRight, int id) {
      this.spawnAt(x, y);
      this.hp = hp;
      this.attack = attack;
      this.scoreValue = scoreValue;
      this.facingRight = facingRight;
      this.id = id;
   }

   /**
    * a bullet, drop or falling soul at x, y. Its attack is kept.
    */
   public void spawnAt(int x, int y) {
      // reset runs first so a slot reused after die starts with no leftover hurt, stun or timer
      // state. ActorTest brings a dead, knocked-down enemy back with hurtTimer 20 and stunTimer 5.
      this.reset();
      this.x = x;
      this.y = y;
      this.active = true;
   }

   /**
    * the fatal ray, moving the way it faces.
    */
   public void launch(int x, int y, boolean facingRight) {
      this.spawnAt(x, y);
      // reset leaves facingRight alone, so without this line a reused slot would keep the
      // direction of its previous use.
      this.facingRight = facingRight;
   }

   public void die() {
      // Unlike reset, this leaves hurt, stunned, the timers and the position as they were. Only a
      // later reset or spawn clears them.
      this.active = false;
      this.dying = true;
   }
}
