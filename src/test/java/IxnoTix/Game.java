/*
 * Boots the real MIDlet under MicroEmulator's headless host and then plays it by hand. The
 * no-argument constructor stops the canvas thread and forces the splash state. After that, frames
 * advances the game one paint at a time into an off-screen image that pixel samples. Keys and soft
 * commands run through onHost on the host's event thread. get, num, flag and set read and write
 * canvas fields by name through reflection.
 */
package IxnoTix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * the MIDlet started by MicroEmulator's headless host, with the canvas's own thread stopped so
 * that a test draws each frame itself and counts it.
 */
public class Game {
   /**
    * The key codes the tests pass to keyPressed and keyReleased. Other keys are passed as raw
    * numbers.
    */
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int SELECT = -5;
   BattleCanvas canvas;
   Image screen;

   /**
    * starts the MIDlet as the host does and waits for its canvas; its thread keeps running.
    */
   public static BattleCanvas launch() throws Exception {
      // Cleared first so the wait below sees this launch's Display and not one left by an earlier
      // test in the same JVM.
      IxnoTixMIDlet.display = null;
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "IxnoTix.IxnoTixMIDlet"});
      // Polls for up to 20 seconds, in case the canvas is shown only after Headless.main returns.
      long end = System.currentTimeMillis() + 20000;
      while (IxnoTixMIDlet.display == null || !(IxnoTixMIDlet.display.getCurrent() instanceof BattleCanvas)) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the MIDlet did not show its canvas");
         }
         Thread.sleep(5);
      }
      return (BattleCanvas) IxnoTixMIDlet.display.getCurrent();
   }

   /**
    * a started game on its splash screen, the state run() leaves after the opening images.
    */
   Game() throws Exception {
      this(launch());
      Thread thread = this.canvas.gameThread;
      // gameThread is cleared before the interrupt so the loop, woken from any sleep or wait,
      // finds it is no longer the game thread and ends. join then ensures no other thread ticks
      // the game while the test paints frames.
      this.canvas.gameThread = null;
      thread.interrupt();
      thread.join();
      // Lets the host finish any paint it already queued, since a paint advances the game and must
      // not land after the state is forced.
      settle();
      // -2 is the state the opening test sees with splash.png shown, so every game built this way
      // starts on the splash whatever point the stopped thread had reached.
      this.set("gameState", -2);
   }

   /**
    * a started game whose own thread keeps running.
    */
   Game(BattleCanvas canvas) {
      this.canvas = canvas;
      // Frames paint into this mutable 176 by 204 image, which pixel can read back.
      this.screen = Image.createImage(176, 204);
   }

   /**
    * runs the action on the host's event thread, after whatever it was already asked to paint,
    * and waits for it: keys and commands then never meet a paint half way.
    */
   static void onHost(final Action action) throws InterruptedException {
      final CountDownLatch done = new CountDownLatch(1);
      final Exception[] failure = new Exception[1];
      IxnoTixMIDlet.display.callSerially(new Runnable() {
         public void run() {
            try {
               action.run();
            } catch (Exception e) {
               failure[0] = e;
            }
            done.countDown();
         }
      });
      // The latch is counted down even when the action throws, and that exception is rethrown here
      // as an AssertionError. After 10 seconds the wait goes on without a result.
      done.await(10, TimeUnit.SECONDS);
      if (failure[0] != null) {
         throw new AssertionError(failure[0]);
      }
   }

   interface Action {
      void run() throws Exception;
   }

   /**
    * waits until the host has painted whatever repaint it was asked for.
    */
   public static void settle() throws InterruptedException {
      // An empty action still runs only after earlier callSerially work and pending paints, so its
      // completion marks the point where the host has caught up.
      onHost(new Action() {
         public void run() {
         }
      });
   }

   void frames(int count) {
      for (int i = 0; i < count; ++i) {
         // Each paint call advances the game by one frame, which is how the tests count frames.
         this.canvas.paint(this.screen.getGraphics());
      }
   }

   void press(final int key) throws InterruptedException {
      onHost(new Action() {
         public void run() {
            Game.this.canvas.keyPressed(key);
         }
      });
      // Only press settles, so a repaint asked for by the key is done before the test paints its
      // own frames. release does not wait.
      settle();
   }

   void release(final int key) throws InterruptedException {
      onHost(new Action() {
         public void run() {
            Game.this.canvas.keyReleased(key);
         }
      });
   }

   void tap(int key) throws InterruptedException {
      this.press(key);
      this.release(key);
   }

   /**
    * from the splash through the title and the wipe until the player has walked in.
    */
   Game play() throws InterruptedException {
      this.tap(UP);
      this.tap(SELECT);
      this.frames(45);
      return this;
   }

   /**
    * walks right until the section locks, then waits for the stage script's first spawn, which
    * lands in slot 0.
    */
   Actor lockAndSpawn() throws Exception {
      this.press(RIGHT);
      // Both waits are bounded, at 200 and 100 frames, so a game that never locks or spawns
      // returns slot 0 anyway instead of looping forever.
      for (int i = 0; i < 200 && !this.flag("scrollLocked"); ++i) {
         this.frames(1);
      }
      this.release(RIGHT);
      for (int i = 0; i < 100 && this.num("subStep") == 0; ++i) {
         this.frames(1);
      }
      return this.enemy(0);
   }

   /**
    * puts an enemy dx in front of the player, below it by dy, facing back at it.
    */
   Actor face(Actor enemy, int dx, int dy) {
      enemy.x = this.player().x + dx;
      enemy.y = this.player().y + dy;
      // dx positive puts the enemy on the right, where facingRight false turns it back toward the
      // player.
      enemy.facingRight = dx < 0;
      return enemy;
   }

   Actor player() {
      return (Actor) this.get("player");
   }

   Actor enemy(int slot) {
      return ((Actor[]) this.get("enemies"))[slot];
   }

   int pixel(int x, int y) {
      int[] rgb = new int[1];
      this.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      // The alpha byte is masked off so pixels compare as plain RGB with colourOf's result, which
      // is masked the same way.
      return rgb[0] & 0xffffff;
   }

   static int colourOf(String resource) throws Exception {
      int[] rgb = new int[1];
      // A resource's colour is taken from its top-left pixel.
      Image.createImage(resource).getRGB(rgb, 0, 1, 0, 0, 1, 1);
      return rgb[0] & 0xffffff;
   }

   Object get(String name) {
      try {
         return field(name).get(this.canvas);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   int num(String name) {
      // Unboxes, so a field that is not an int throws ClassCastException.
      return (Integer) this.get(name);
   }

   boolean flag(String name) {
      return (Boolean) this.get(name);
   }

   void set(String name, Object value) {
      try {
         field(name).set(this.canvas, value);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   private static Field field(String name) {
      try {
         // Only fields declared on BattleCanvas itself are found. setAccessible opens them
         // whatever their access.
         Field field = BattleCanvas.class.getDeclaredField(name);
         field.setAccessible(true);
         return field;
      } catch (NoSuchFieldException e) {
         throw new AssertionError(e);
      }
   }

   /**
    * the command with this label that the displayable holds, or null.
    */
   public static Command command(Displayable displayable, String label) throws Exception {
      // getCommands and getCommandListener are called reflectively on the host's Displayable, so
      // these helpers depend on that class having both.
      Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      for (Object command : (Vector<?>) commands.invoke(displayable)) {
         if (((Command) command).getLabel().equals(label)) {
            return (Command) command;
         }
      }
      return null;
   }

   /**
    * fires a command through the displayable's listener, as the host does for a soft key.
    */
   public static void fire(final Displayable displayable, final Command command) throws Exception {
      final Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
      listener.setAccessible(true);
      onHost(new Action() {
         public void run() throws Exception {
            ((CommandListener) listener.invoke(displayable)).commandAction(command, displayable);
         }
      });
   }
}
