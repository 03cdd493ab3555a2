/*
 * Callback that receives a loaded resource's name together with its bytes.
 */
package unnamed;

public interface ResourceListener {
   void onResourceLoaded(String name, byte[] data);
}
