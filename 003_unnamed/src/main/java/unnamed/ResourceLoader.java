/*
 * Opens a packaged resource through SegmentInputStream, adding a leading slash when missing, so
 * "a.png" becomes "/a.png".
 */
package unnamed;

import java.io.InputStream;

public final class ResourceLoader 
{
    public static InputStream openResource(String s)
    {
        if(!s.startsWith("/"))
            s = (new StringBuffer()).append("/").append(s).toString();
        return SegmentInputStream.openResource(owner, s);
    }

    private ResourceLoader()
    {
    }

    private static final Class owner = new ResourceLoader().getClass();

}
