/*
 * A screen that lists files, fills its list from a FileBrowser and hands the bytes of a chosen
 * file to a Listener. buildContent creates the outline, a heading and the browser, and onShow
 * calls it. tick then moves entries gathered by the browser into the scroll pane. handleKey moves
 * up or down the tree of entries and returns an action code: 3 when the screen stays and handles
 * the key itself, 2 when the back key is not used here, and 1 after bytes were delivered.
 */
package unnamed;

import java.util.Enumeration;

public final class FavoritesScreen extends ContentScreen {

	private Listener listener;
	private OutlinedText outline;
	private FileBrowser fileBrowser;
	private ScrollPane scrollPane;

	public final Tag getStyle(){ return StyleTable.defaultStyle; }

	/**
	 * Setting the source also shows the screen, so the listener is in place before content is
	 * built.
	 */
	public final void setSource(Listener listener){
		this.listener=listener;
		show();
	}

	public final void onShow(){ buildContent(); }
	public final void paint(GraphicsCanvas g){ outline.paintAt(g, 0, 0); }
	/**
	 * Outline and scroll pane are dropped here; onShow must rebuild them before paint, handleKey
	 * or tick use them again.
	 */
	public final void onHide(){ outline=null; scrollPane=null; }

	public FavoritesScreen(StateController host){ super(host); }

	public final void buildContent(){
		outline=uiHelper.createLayout(false,false);
		scrollPane=(ScrollPane)outline.getContent();
		FormScreen.addText(scrollPane,LocationReporter.getLocaleString(241),StyleFactory.boldHeadingStyle());
		fileBrowser=new FileBrowser(FormScreen.getContainerWidth(scrollPane));
	}

	public final int onEvent(InputEvent event){
		int action=3;
		switch(outline.findOptionAt(event)){
		// Option -3 is treated exactly like a key press with code 7.
		case-3:action=handleKey(KeyPress.ofKeyCode(7));break;
		}
		return action;
	}

	public final int handleKey(KeyPress key){
		
		int action=3;
		// For key code 8, the result depends on the browser's state: with several roots a
		// multi-line entry reinitializes the browser, and in root-only mode the browser moves to
		// the current root's parent.
		if(key.keyCode==8){
			action=2;
			if(fileBrowser.isSingleRoot()) action=2;
			else if(fileBrowser.isMultipleRoots()){
				Widget active=scrollPane.asTopLevel();
				if(active instanceof FileEntry){
					FileEntry entry=(FileEntry)active;
					if(entry.isSingleLine()) action=2;
					else{ fileBrowser.init(); action=3; }
				}else{ fileBrowser.init(); action=3; }
			}else if(fileBrowser.isRootOnly()){
				FileEntry sel=fileBrowser.currentRoot;
				if(sel!=null){
					FileEntry next=sel.parent;
					if(next!=null){ fileBrowser.open(next);action=3; }else action=2;
				}else action=2;
			}
		}else{
			Widget active=null;
			if(key.keyCode==7) active=scrollPane.asTopLevel();
			if(active==null||!(active instanceof FileEntry)){
				outline.handleEvent(key);
				action=3;
			}else{
				FileEntry entry=(FileEntry)active;
				// A single-line entry is opened in the browser, except the current root itself,
				// which moves up to its parent.
				if(entry.isSingleLine()){
					FileEntry current=fileBrowser.currentRoot;
					if(current!=null&&current.getPath().equals(entry.getPath())){
						fileBrowser.open(entry.parent);
						action=3;
					}else{
						fileBrowser.open(entry);
						action=3;
					}
				}else{
					// A multi-line entry has its bytes read and passed to the listener.
					Widget selected=scrollPane.asTopLevel();
					listener.onBytes(
						(selected instanceof FileEntry?(FileEntry)selected:null).readBytes()
					);
					action=1;
				}
			}
		}
		return action;
	}

	/** FileBrowser 비동기 탐색 결과를 폴링하여 스크롤 항목에 추가 */
	public final boolean tick(boolean b){
		if(!fileBrowser.inRootMode){
			// The entries vector is locked so that entries added by the browser are not lost
			// between copying them and clearing them.
			synchronized(fileBrowser.entries){
				if(!fileBrowser.entries.isEmpty()){
					Enumeration en=fileBrowser.entries.elements();
					while(en.hasMoreElements())scrollPane.appendChild((Widget)en.nextElement());
					fileBrowser.entries.removeAllElements();
					return true;
				}
			}
			return recordElapsed(outline);
		}else{
			// In root mode every child except the first, which is the heading added by
			// buildContent, is removed before the flag is cleared.
			for(int i=scrollPane.getChildCount()-1; i>0; --i)scrollPane.removeChildAt(i);
			fileBrowser.inRootMode=false;
			return true;
		}
	}

	public final Tag getOverlayStyle(){
		Tag style=null;
		Widget active=scrollPane.asTopLevel();
		if(active!=null&&active instanceof FileEntry)
			style=((FileEntry)active).isSingleLine()?StyleTable.singleLineStyle:StyleTable.multiLineStyle;
		return style;
	}

	/** 레이아웃 재계산(스크롤 위치 유지) */
	public final void relayout(){
		if(active){
			int index=-1;
			// The active child's index is taken before the rebuild and restored only if the new
			// pane still has that many children.
			if(scrollPane!=null)index=scrollPane.indexOfChild(scrollPane.getActiveChild());
			buildContent();
			if(index!=-1&&index<scrollPane.getChildCount())scrollPane.tryScrollToChild(scrollPane.getChild(index));
		}
	}
}
