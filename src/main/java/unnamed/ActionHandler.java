/*
 * Callback contract through which a screen passes a form item and an integer action code to a
 * handler.
 */
package unnamed;

public interface ActionHandler {

   void handle(ElementScreen screen, FormItem item, int action);
}
