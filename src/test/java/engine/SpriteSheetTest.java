/*
 * Builds a 28x32 image with a grey border and six coloured 10x8 cells, and wraps that grid in a
 * SpriteSheet. It then checks that each frame index draws exactly its own cell. Frames run across
 * rows first, so frame i sits at column i%2 and row i/2.
 */
package engine;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import IxnoTix.Game;
import IxnoTix.IxnoTixMIDlet;

public class SpriteSheetTest {
   private static final int[] CELLS = new int[]{0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff};

   @BeforeClass
   public static void startHost() throws Exception {
      Game.launch();
   }

   /**
    * a 2x3 grid of 10x8 cells inside a 4 px border, each cell its own colour.
    */
   private static Image sheet() {
      Image image = Image.createImage(28, 32);
      Graphics g = image.getGraphics();
      g.setColor(0x808080);
      g.fillRect(0, 0, 28, 32);
      for (int i = 0; i < CELLS.length; ++i) {
         g.setColor(CELLS[i]);
         // For example, i=3 gives x = 4+1*10 = 14 and y = 4+1*8 = 12, so that cell fills x 14..23
         // and y 12..19.
         g.fillRect(4 + i % 2 * 10, 4 + i / 2 * 8, 10, 8);
      }
      return image;
   }

   private static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      // Masks off alpha so comparisons use only the 24-bit colour.
      return rgb[0] & 0xffffff;
   }

   @Test
   public void framesRunLeftToRightThenDownAndDrawOnlyTheirCell() {
      // These numbers mirror sheet(): the cells start at (4,4), cover 20x24 and are 10x8 each.
      SpriteSheet sprites = SpriteSheet.create(sheet(), 4, 4, 20, 24, 10, 8);
      for (int frame = 0; frame < CELLS.length; ++frame) {
         Image screen = Image.createImage(40, 30);
         Graphics g = screen.getGraphics();
         g.setColor(0xffffff);
         g.fillRect(0, 0, 40, 30);
         sprites.draw(g, frame, 15, 11, Graphics.TOP | Graphics.LEFT);
         // Drawn top-left at (15,11), a cell covers x 15..24 and y 11..18. Its corners must hold
         // the frame colour, while the pixels just right, just below and diagonally before it stay
         // white, so no neighbouring cell or border is drawn.
         assertEquals(CELLS[frame], pixel(screen, 15, 11));
         assertEquals(CELLS[frame], pixel(screen, 24, 18));
         assertEquals(0xffffff, pixel(screen, 25, 11));
         assertEquals(0xffffff, pixel(screen, 15, 19));
         assertEquals(0xffffff, pixel(screen, 14, 10));
      }
   }
}
