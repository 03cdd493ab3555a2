/*
 * A multi-line label row that adds an optional trailing label string on its first line and creates
 * a FeatureIcon as its inline sprite. Its height is kept at least the inline component's height
 * plus padding, and is recomputed only when that height changes, for example after a selection.
 * The first line's usable width shrinks to make room for the label.
 */
package unnamed;

final public class LabeledRow extends MultiLineLabel
{
	final private Listener listener ;

	final private String string ;

	final private LocationHistoryPanel panel ;

	private int lastHeight ;

	final public void updateHeight( final boolean active )
	{
		super.updateHeight( active ) ;
		// Keeps the row tall enough for the inline component plus default padding above and below,
		// however little the text needs.
		setHeight( Math.max( height, getInlineComponent( ).getHeight( ) + defaultPadding( ) * 2 ) ) ;
	}

    private void refreshHeight( )
    {
        final int newHeight = getInlineComponent( ).getHeight( ) ;
        // Skips relayout when the inline height is unchanged; lastHeight starts at 0, so the
        // constructor's call recomputes as soon as the component has any height.
        if ( newHeight != lastHeight )
        {
            lastHeight = newHeight ;
            updateHeight( isActiveChild( ) ) ;
        }
    }

	final public void onSelect( final int mode )
	{
		getInlineComponent( ).onSelect( mode ) ;
		// A selection can change the inline component's size, so the height is rechecked
		// afterwards.
		refreshHeight( ) ;
	}

	public LabeledRow( final LocationHistoryPanel panel, final int x, final int y, final int width, final int i, final int j, final CanvasFont font, final String string, final boolean adjustForecolor, final GlyphFont glyphFont, final int k, final int m, final CanvasFont[] possibleFonts, final GameImage image, final Listener selectionListener, final String label )
	{
		super( x, y, width, i, j, font, string, adjustForecolor, glyphFont, k, m, possibleFonts, image ) ;
		this.panel = panel ;
		this.listener = selectionListener ;
		this.string = label ;
		lastHeight = 0 ;
	    inlineSprite = new FeatureIcon(listener, LocationHistoryPanel.getEntriesByKey(panel) , UiHelper.densityIndex, panel.uiHelper);
		refreshHeight( ) ;
	}

	final public void drawLine( final GraphicsCanvas canvas, final int x, final int y, final int line, final CanvasFont font )
	{
		super.drawLine( canvas, x, y, line, font ) ;
		// The label is drawn in the panel's default font, 4 pixels after the trimmed width of the
		// first line's text.
		if ( !StringUtil.isNullOrEmpty( string ) && line == 0 )
			panel.defaultFont.drawString( canvas, string, x + font.stringWidth( lines[ 0 ].trim( ) ) + 4, y ) ;
	}

	final public int getWidthFor( final int line )
	{
		int result = super.getWidthFor( line ) ;
		// Example: 200 available with a label 40 wide leaves 152; the result is clamped at 0 for
		// narrow rows.
		if ( line == 0 && !StringUtil.isNullOrEmpty( string ) )
			result -= panel.defaultFont.stringWidth( string ) + 8 ;
		return Math.max( 0, result ) ;
	}
}
