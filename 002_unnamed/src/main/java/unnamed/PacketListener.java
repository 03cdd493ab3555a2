/*
 * Callback that receives a page, two integers, a string and a byte payload.
 */
package unnamed;

public interface PacketListener {
	
    public void onPacket(HtmlPage currentPage, int i, String s, int i1, byte data[]);
}
