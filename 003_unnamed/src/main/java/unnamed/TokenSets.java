/*
 * Builds a fixed token tree once at class load: ROOT holds two entries, the second being a nested
 * TOKENS set.
 */
package unnamed;

public final class TokenSets
{

    public static final AttributedText ROOT = new AttributedText();

    static
    {
        ROOT.put(537, 1, null)
                .put(1050, 2, 
                    new AttributedText("TOKENS").put(281, 3, null)
                                                .put(281, 4, null)
                );
    }
}
