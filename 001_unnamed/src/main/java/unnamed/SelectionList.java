/*
 * Draws place markers from a shared model on a map and moves between selection and navigation
 * states on key input. Each marker's screen position comes from converting the place's coordinate
 * through the MapTileManager into scratchPoint, and selection follows the place nearest the map
 * centre. Several inherited hooks are empty or return fixed values.
 */
package unnamed;

public final class SelectionList extends PlaceResultPanel {
    private static final String favoriteAction = LocationReporter.getStringById(84);

    public final void saveRouteState()
    {
    }

    public final void drawControls(GraphicsContext graphics)
    {
    }

    public final void onModelChanged(ItemList itemList)
    {
        if(itemList == null)
            model.setSelectedIndex(-1);
    }

    public final void drawCurrentTarget(GraphicsContext g)
    {
        // The marker and label are drawn only in state 1. scratchPoint is reused for every marker.
        Place waypoint = (Place)model.getSelectedItem();
        if(waypoint != null && model.getState() == 1)
        {
            mapTileManager.fillOffset(waypoint.getCoordinate(), scratchPoint);
            drawMarker(g, waypoint, scratchPoint.xCoord, scratchPoint.yCoord, model.getSelectedIndex());
            if(waypoint.kindCode != 0)
                drawRouteStep(g, waypoint);
        }
    }

    public final void drawAllMarkers(GraphicsContext g)
    {
        // Draws in the model's sorted order but passes the item index j to drawMarker, so labels
        // match item positions rather than drawing order.
        for(int i = 0; i < model.getItemCount(); i++)
        {
            int j = model.getSortedIndex(i);
            Place waypoint = (Place)model.getItemAt(j);
            if(waypoint != null)
            {
                mapTileManager.fillOffset(waypoint.getCoordinate(), scratchPoint);
                drawMarker(g, waypoint, scratchPoint.xCoord, scratchPoint.yCoord, j);
            }
        }
    }

    public final boolean handleInput(KeyPress keyPress)
    {
        // Code 8 or '#' starts navigation only in state 2, and code 7 stops it only in state 1;
        // refreshState follows either change, and true marks the key as used.
        if((keyPress.targetCode == 8 || keyPress.getChar() == '#') && model.getState() == 2)
        {
            startNavigation();
            refreshState();
            return true;
        }
        if(model.getState() != 0 && keyPress.targetCode == 7 && model.getState() == 1)
        {
            stopNavigation();
            refreshState();
            return true;
        } else
        {
            return false;
        }
    }

    public final ChoiceGroup getCurrentView()
    {
        // 49 is '1', so selected index 0 shows as '1' and index 2 as '3'; the digit replaces every
        // '?' in the chosen title.
        char c = (char)(49 + model.getSelectedIndex());
        String title;
        if(LocationReporter.isAllowed())
            title = LocationReporter.getStringById(540);
        else
            title = LocationReporter.getStringById(108);
        title = title.replace('?', c);
        return buildMenu(title);
    }

    public final void onResume()
    {
        // Keeps the selection only when the place nearest the centre is the one already selected;
        // otherwise clears it to -1.
        int i = findNearestIndex(mapTileManager.getCenter());
        if(i != model.getSelectedIndex())
            setSelection(-1);
        else
            setSelection(i);
    }

    public final boolean selectMatching()
    {
        // A negative index means no place qualifies, and the selection is left unchanged.
        int i = findNearestIndex(mapTileManager.getCenter());
        if(i >= 0)
        {
            setSelection(i);
            return true;
        } else
        {
            return false;
        }
    }

    public final int getOffsetY(Column place)
    {
        // Returns 2 minus the item height, so a height of 16 gives -14.
        return 2 - getItemHeight(place);
    }

    public final int getOffsetX(Column place)
    {
        return 1;
    }

    public final boolean hasDirectionsFlag()
    {
        return true;
    }

    public final String getSubtitle()
    {
        return null;
    }

    public final String getFavoriteAction()
    {
        return favoriteAction;
    }

    public final void clearRoute()
    {
        model.setMode((byte)0);
    }

    public final void drawMarker(GraphicsContext g, Column place, int i, int j, int k)
    {
        uiHelper.drawMarkerIconWithType(g, place.getKind(), i, j, k);
    }

    public SelectionList(MapScreen mapScreen, MapTileManager mapTileManager, LocationReporter locationReporter)
    {
        super(mapScreen, mapTileManager, locationReporter, null);
        model = MenuNode.getSharedEmpty();
    }
}
