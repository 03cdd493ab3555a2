package unnamed;

/**
 * Receives the location-sharing state changes the server asks for.
 */
public interface Interactable {

  /** Turns hiding off (sharing resumes); animate tells whether to notify the server. */
  void setPrivacyOff(boolean animate);

  /** Hides the user's location. */
  void setPrivacyHidden(boolean animate);

  /** Sets (or with null clears) a manually chosen location with its error radius. */
  void setManualLocation(Coordinate location, Long errorRadius, boolean animate);
}
