/*
 * Widget that draws one GameImage at its position and sizes itself to that image, reporting 0 x 0
 * when there is none.
 */
package unnamed;

public class SpriteComponent extends Widget
{
	public GameImage sprite;

    public int getHeight()
    {
        if(sprite != null)
            return sprite.getHeight();
        else
            return 0;
    }

    public int getWidth()
    {
        if(sprite != null)
            return sprite.getWidth();
        else
            return 0;
    }

    public boolean hasSprite()
    {
        return sprite != null;
    }

    /**
     * Returns whether the sprite changed; bounds are left until onScroll resizes them.
     */
    public final boolean setSprite(GameImage image)
    {
        if(image == sprite)
        {
            return false;
        } else
        {
            sprite = image;
            return true;
        }
    }

    public void draw(GraphicsCanvas canvas, int i, int j)
    {
        if(sprite != null)
            canvas.drawImage(sprite, i, j);
    }

    public SpriteComponent(int i, int j, GameImage image)
    {
        super(i, j, 0, 0);
        sprite = image;
        int k = xPos;
        int l = yPos;
        // Bounds take the image's size at the position given to the superclass.
        if(sprite != null)
            setBounds(k, l, sprite.getWidth(), sprite.getHeight());
        else
            setBounds(k, l, 0, 0);
    }

    /**
     * Leaves bounds as Widget's default.
     */
    public SpriteComponent(GameImage image)
    {
        sprite = image;
    }

    public final void onScroll(int i, int j)
    {
        // Resizes to the current sprite, picking up one set by setSprite.
        setSize(getWidth(), getHeight());
    }
}
