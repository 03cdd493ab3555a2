/*
 * A widget group that, before each render, reads the whole image area into the supplied pixel
 * array at offset 0, with the image width as row stride, then renders normally.
 */
package unnamed;

final public class PixelBufferView extends WidgetGroup
{
	final private int[] pixels ;
	
	final private GameImage image ;
	
	final public void render( final Shape shape )
	{
		image.readPixels
        (
			pixels, 0, image.getWidth( ), 0, 0, image.getWidth( ), image.getHeight( )
		) ;
		super.render( shape ) ;
	}

    public PixelBufferView( final GameImage image, final int[] pixels )
    {
    	super( false ) ;
        this.image = image ;
        this.pixels = pixels ;
    }
}
