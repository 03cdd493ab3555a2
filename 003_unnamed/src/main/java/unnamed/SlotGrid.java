/*
 * Grid of coordinate slots with separate input and output coordinate arrays.
 */
package unnamed;

public interface SlotGrid extends Scalable {

    Coordinate[] getInputs();

    Coordinate[] getOutputs();

    int getInputAt(int paramInt);

    Coordinate[][] getGrid();

    int getColumnCount();

    int getRowCount();
}
