/*
 * Declares an interface with no methods.
 */
package engine;

public interface Renderer {
}
