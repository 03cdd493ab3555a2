/*
 * Callbacks for selecting or changing text and for closing.
 */
package unnamed;

public interface TextHandler {
   void onSelect(String text);

   void onChange(String text);

   void onClose();
}
