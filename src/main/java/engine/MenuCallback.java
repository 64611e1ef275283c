/*
 * A one-method callback through which OptionMenu reports a chosen item index.
 */
package engine;

/**
 * told which menu item was chosen. -1 means the menu was closed.
 */
public interface MenuCallback {
   void onMenuAction(int option, String input);
}
