/*
 * A place layer over the shared TreeNode model that projects each listed place to a screen point
 * through appState and draws its marker. The model's flags act as a mode: when they are 1,
 * drawRouteMarker draws the first item with the model count as its tile index and key code 7
 * enters details mode; when they are 2, key code 8 or '#' enters map mode; clearSelection sets
 * them back to 0. Each mode switch is followed by updateState.
 */
package unnamed;

/**
 * Contract for scrollable views: attach a widget, handle keys, paint.
 */
public final class FavoritesPanel extends PlaceInfoItem {
	
	private static final String FAVORITE_MARKER=LocationReporter.getLocaleString(84);
	
	public void onModelChanged(final Sizable model){
		// A null argument resets this panel's own model spacing to -1; any other model is ignored.
		if(model==null) this.model.setSpacing(-1);
	}
	public void saveSelection(){ }
	public void drawButtons(final GraphicsCanvas g){ }
	
	public void drawRouteMarker(final GraphicsCanvas g){
		Place first=(Place)model.getFirstItem();
		if(first!=null&&model.getFlags()==1){
			appState.project(first.getLocation(),point);
			drawItem(g,first,point.x,point.y,model.getCount());
			// The callout is drawn only for places whose placeType is not 0.
			if(first.placeType!=0) drawCallout(g,first);
		}
	}
	
	public void drawAllItems(final GraphicsCanvas g){
		for(int i=0; i<model.getWidth(); ++i){
			// The loop position is mapped to an item index, and that index, not the position, is
			// passed on as the marker's tile index.
			final int itemIndex=model.getItemWidth(i);
			Place item=(Place)model.getItem(itemIndex);
			if(item!=null){
				appState.project(item.getLocation(),point);
				drawItem(g,item,point.x,point.y,itemIndex);
			}
		}
	}
	
	public boolean handleAction(final KeyPress key){
		if((key.keyCode==8||key.getChar()=='#')&&model.getFlags()==2){
			enterMapMode();
			updateState();
			return true;
		}else if(model.getFlags()==0||key.keyCode!=7||model.getFlags()!=1) return false;
		enterDetailsMode();
		updateState();
		return true;
	}
	
	public FramedPanel createRouteLayer(){
		// The icon digit is '1' plus the model count, so a count of 0 gives '1' and a count of 2
		// gives '3'; it replaces every '?' in the chosen format.
		char icon=(char)(49+model.getCount());
		String format;
		if(LocationReporter.hasSoftKeys()) format=LocationReporter.getLocaleString(540);
		else format=LocationReporter.getLocaleString(108);
		return buildMenu(format.replace('?',icon));
	}
	
	public void onHide(){
		final int item=findItemAt(appState.getSelectedIndex());
		// The selection is kept only when the item at the selected index is the one at the model's
		// count; any other result clears it to -1.
		if(item!=model.getCount()) setSelection(-1);
		else setSelection(item);
	}
	
	public boolean trySelect(){
		final int item=findItemAt(appState.getSelectedIndex());
		if(item>=0){
			setSelection(item);
			return true;
		}
		return false;
	}
	
	public int getOffsetY(final Locatable item){
		// The marker is offset upward by the item's height: a height of 10 gives -8.
		return 2-getHeightOf(item);
	}
	
	public int getOffsetX(final Locatable item){
		return 1;
	}
	/** 서브 타이틀 없음 */
	public String getSubtitle(){ return null; }
	
	public boolean isRouteReversed(){
		return true;
	}
	
	public void clearSelection(){
		model.setFlags((byte)0);
	}
	
	public void drawItem(final GraphicsCanvas g,final Locatable item,final int x,final int y,final int tileIndex){
		uiHelper.drawMarkerKind(g,item.getFlags(),x,y,tileIndex);
	}
	
	public String getFavoriteMarker(){
		return FavoritesPanel.FAVORITE_MARKER;
	}
	
	public FavoritesPanel(final Controller controller,final AppState appState,final LocationReporter locationProvider){
		super(controller,appState,locationProvider,null);
		model=TreeNode.getInstance();
	}
}
