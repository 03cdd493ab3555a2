/*
 * Anything that can report a byte of flags and a coordinate.
 */
package unnamed;

public interface Locatable {
	
	byte getFlags();
	
	Coordinate getLocation();

}
