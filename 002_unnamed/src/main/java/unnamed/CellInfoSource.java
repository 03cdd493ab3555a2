package unnamed;

/**
 * A single source of a CellInfo, read through getCellInfo.
 */
public interface CellInfoSource {
    CellInfo getCellInfo();
}
