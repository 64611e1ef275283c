/*
 * Exercises OptionMenu against the display held by IxnoTixMIDlet. Showing the menu replaces the
 * game form with a List, and choosing an item reports its index to the callback. showText puts up
 * a Form page whose underscores become line breaks, and hide restores the game form while
 * reporting -1.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import IxnoTix.Game;
import IxnoTix.IxnoTixMIDlet;

public class OptionMenuTest {
   /**
    * Every index the callback receives, in order, so the test can check both the selection and the
    * -1 from hide.
    */
   private final ArrayList<Integer> chosen = new ArrayList<Integer>();

   /**
    * Calls Game.settle first, so each read follows whatever the previous step asked of the
    * display.
    */
   private static Displayable current() throws Exception {
      Game.settle();
      return IxnoTixMIDlet.display.getCurrent();
   }

   @Test
   public void itemsCallBackTextPagesLeadBackAndHideGivesTheScreenBack() throws Exception {
      Game.launch();
      Display display = IxnoTixMIDlet.display;
      Form game = new Form("game");
      display.setCurrent(game);
      OptionMenu menu = new OptionMenu(display, new MenuCallback() {
         public void onMenuAction(int option, String input) {
            OptionMenuTest.this.chosen.add(option);
         }
      }, game, new String[]{"a", "b", "c"});
      menu.show();
      List items = (List) current();
      assertEquals(3, items.size());
      // Selecting index 2 ("c") and firing SELECT_COMMAND must call back with 2.
      items.setSelectedIndex(2, true);
      Game.fire(items, List.SELECT_COMMAND);
      assertEquals(2, (int) this.chosen.get(0));

      menu.showText("help", "one_two_three");
      Form page = (Form) current();
      assertEquals("help", page.getTitle());
      assertEquals("one\ntwo\nthree", ((StringItem) page.get(0)).getText());
      display.setCurrent(game);
      // Even after the game form is made current again, show() returns to the open text page
      // rather than the list.
      menu.show();
      assertTrue(current() == page);
      Command back = Game.command(page, "返回");
      Game.fire(page, back);
      assertTrue(current() == items);

      menu.hide();
      assertTrue(current() == game);
      // hide makes a second callback with -1, and no further callbacks may have happened.
      assertEquals(-1, (int) this.chosen.get(1));
      assertFalse(this.chosen.size() > 2);
   }
}
