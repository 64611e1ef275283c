/*
 * An empty class that implements Renderer and adds no members.
 */
package engine;

public class DefaultRenderer implements Renderer {
}
