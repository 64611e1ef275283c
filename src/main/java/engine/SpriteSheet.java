/*
 * Cuts frames out of a rectangle of a shared image. create works out how many whole cells fit
 * across, and draw maps a frame number to its cell's corner and copies just that region.
 */
package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * a region of an image cut into equal cells, numbered left to right and row by row.
 */
public class SpriteSheet {
   private Image image;
   private int x;
   private int y;
   private int columns;
   private int frameWidth;
   private int frameHeight;

   public static SpriteSheet create(Image image, int x, int y, int width, int height, int frameWidth, int frameHeight) {
      SpriteSheet sheet = new SpriteSheet();
      sheet.image = image;
      sheet.x = x;
      sheet.y = y;
      // Integer division drops a partial last column, and a frameWidth of zero throws
      // ArithmeticException.
      sheet.columns = width / frameWidth;
      sheet.frameWidth = frameWidth;
      sheet.frameHeight = frameHeight;
      return sheet;
   }

   /**
    * draws only the cell of this frame, so its neighbours never show whatever the clip.
    */
   public void draw(Graphics g, int frame, int x, int y, int anchor) {
      // With 4 columns of 20 by 30 cells, frame 6 is column 6 % 4 = 2 and row 6 / 4 = 1, so its
      // cell starts at x + 40, y + 30.
      int cellX = this.x + frame % this.columns * this.frameWidth;
      int cellY = this.y + frame / this.columns * this.frameHeight;
      g.drawRegion(this.image, cellX, cellY, this.frameWidth, this.frameHeight, Sprite.TRANS_NONE, x, y, anchor);
   }
}
