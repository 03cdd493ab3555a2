package unnamed;

/**
 * The UI metrics and styles singleton.
 */
public class PageFactory {
    private static PageFactory instance;

    public static PageFactory getInstance() {
        return instance;
    }

    public static void setInstance(final PageFactory factory) {
        instance = factory;
    }

    public PageFactory(final int width, final int height, final int colorSets) {
    }
}
