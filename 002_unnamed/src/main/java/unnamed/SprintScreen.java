package unnamed;

public final class SprintScreen extends GpsLocator {
   private boolean loaded = false;

   /**
    * Always reports the constant encoding name "sprint".
    */
   public final String getEncoding() {
      return "sprint";
   }

   public SprintScreen(AppConfig config) {
      super(config);
   }

   public final void execute() {
      throw new IllegalStateException("Not implemented");
   }
}
