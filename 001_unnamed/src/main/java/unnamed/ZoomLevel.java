/*
 * Holds a fixed table of 22 zoom levels numbered 1 to 22, where level n has scale 256 doubled n-1
 * times, so level 1 is 256 and level 22 is 536870912. Instances come only from ofLevel and the
 * step methods.
 */
package unnamed;

public final class ZoomLevel
{
    public static ZoomLevel ofLevel(int i)
    {
        if(i >= 1 && i <= levels.length)
            return levels[i - 1];
        else
            return null;
    }

    public final int level;
    public final int scale;

    private static final ZoomLevel levels[] = new ZoomLevel[22];

    public final String toString()
    {
        return super.toString();
    }

    public final ZoomLevel previousLevel()
    {
        // Below level 7 steps are two levels wide: previous from 7 gives 5, next from 5 gives 7
        // and from 6 gives 8; stepping past either end yields null.
        return level > 7 ? ofLevel(level - 1) : ofLevel(level - 2);
    }

    public final ZoomLevel nextLevel()
    {
        return level < 7 ? ofLevel(level + 2) : ofLevel(level + 1);
    }

    public final int scaleValue(int i, int j)
    {
        // Shifts i by the level difference, e.g. with j 8, level 10 gives i >> 2 and level 6 gives
        // i << 2.
        if(level >= j)
            return i >> level - j;
        else
            return i << j - level;
    }

    public final boolean isCoarserThan(ZoomLevel zoomLevel)
    {
        return level > zoomLevel.level;
    }

    public final int ratioTo(ZoomLevel zoomLevel)
    {
        // Integer division, so from level 8 toward level 5 the result is 0.
        return zoomLevel.scale / scale;
    }

    public final int metersToPixels(int meters)
    {
        // Uses long arithmetic and a floor of 1, so 1000000 at level 1 gives 6.
        return Math.max((int)((long)meters * (long)scale / 40076000L), 1);
    }

    private ZoomLevel(int i, int j)
    {
        level = i;
        scale = j;
    }

    static
    {
        int i = 256;
        for(int j = 1; j <= levels.length; j++)
        {
            levels[j - 1] = new ZoomLevel(j, i);
            i *= 2;
        }

    }
}
