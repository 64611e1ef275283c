/*
 * Wraps an implicit List of items and the text pages opened from it, switching the Display between
 * them and the saved game screen. commandAction listens to both the list and every page. The
 * list's select command goes to the callback as the selected index, and a page's back command
 * returns to the list. hide restores the back screen before telling the callback -1, so the
 * callback already sees the game screen current.
 */
package engine;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * option menu over a game screen: a list of items, and text pages (help, contact) that lead back
 * to it. The callback hears the chosen item's index, and -1 once the menu is closed.
 */
public class OptionMenu implements CommandListener {
   private Display display;
   private MenuCallback callback;
   private Displayable back;
   private List items;
   private Command backCommand;
   /**
    * the page that show() brings back: the items, or the last text page until its back command.
    */
   private Displayable current;

   public OptionMenu(Display display, MenuCallback callback, Displayable back, String[] items) {
      this.display = display;
      this.callback = callback;
      this.back = back;
      // An IMPLICIT list fires List.SELECT_COMMAND as soon as an item is picked, and commandAction
      // waits for exactly that command.
      this.items = new List("菜单", Choice.IMPLICIT, items, null);
      this.items.setCommandListener(this);
      this.backCommand = new Command("返回", Command.BACK, 1);
      this.current = this.items;
   }

   public void show() {
      this.display.setCurrent(this.current);
   }

   public void hide() {
      this.display.setCurrent(this.back);
      this.callback.onMenuAction(-1, null);
   }

   /**
    * each '_' in the text starts a new line.
    */
   public void showText(String title, String text) {
      Form page = new Form(title);
      page.append(text.replace('_', '\n'));
      page.addCommand(this.backCommand);
      page.setCommandListener(this);
      this.current = page;
      this.show();
   }

   public void commandAction(Command command, Displayable displayable) {
      if (command == List.SELECT_COMMAND) {
         // The menu stays shown and current is unchanged. Any switch to a page or back to the game
         // is left to the callback.
         this.callback.onMenuAction(this.items.getSelectedIndex(), null);
      } else if (command == this.backCommand) {
         this.current = this.items;
         this.show();
      }
   }
}
