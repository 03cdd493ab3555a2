package unnamed;

/**
 * A single source of a RankEntry, read through getCanvas.
 */
public interface DataSource {
    RankEntry getCanvas();
}
