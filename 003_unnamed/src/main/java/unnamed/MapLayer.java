/*
 * Contract for a map layer: tile data lookup, loading, clearing, enabling, priority and refresh.
 */
package unnamed;

import java.io.IOException;

public interface MapLayer {

	TileData getTileData(MapTile tile);

	boolean isActive(int streamId);

	void load() throws IOException;

	void clear();

	void setEnabled(boolean b);

	int getPriority();

	void refresh();
}
