/*
 * Starts the game once. The first startApp publishes the Display, builds the single BattleCanvas,
 * shows it and starts its thread. destroyApp lets that thread leave its loop by clearing
 * gameThread and menuOpen.
 */
package IxnoTix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * the MIDlet that the phone starts. It shows the one BattleCanvas, whose thread runs the game.
 */
public class IxnoTixMIDlet extends MIDlet {
   /**
    * read by BattleCanvas's constructor for its option menu, so it is set before the canvas is
    * built.
    */
   public static Display display;
   private BattleCanvas canvas;

   /**
    * called again after pauseApp. The canvas and its thread are made only on the first call,
    * since a thread can be started only once.
    */
   protected void startApp() {
      if (this.canvas == null) {
         display = Display.getDisplay(this);
         this.canvas = new BattleCanvas(this);
         display.setCurrent(this.canvas);
         this.canvas.startThread();
      }
   }

   /**
    * Nothing is stopped on pause, and startApp's null check keeps a resume from building a second
    * canvas.
    */
   protected void pauseApp() {
   }

   /**
    * the game loop ends once its gameThread is no longer the running thread. The exit item is
    * chosen with the menu open, and the loop waits while menuOpen is set.
    */
   protected void destroyApp(boolean unconditional) {
      if (this.canvas != null) {
         this.canvas.gameThread = null;
         this.canvas.menuOpen = false;
      }
   }
}
