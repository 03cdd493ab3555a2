package unnamed;

import com.google.googlenav.GoogleNav;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public final class NavController implements Persistable, Callback
{
  private static int splashSpacing=10;
  private static void saveLocationMemory(final AuthManager item)
  {
    final MruStore mruActionBar = MruStore.getOrCreate("locationMemory");
    if(item.name != null)mruActionBar.add(Waypoint.ofQuery(item.name));
  }
  public void onButton(final Mode mode, final Object o)
  {
    if(mode.equals(acceptMode))
      try
      {
        googleNav.openLink(pendingQuery);
        Thread.yield();
        mapScreen.exit();
      }
      catch(final Exception error)
      {
        mapScreen.canvas.showError(LocationReporter.getStringById(318),LocationReporter.getStringById(567),true,null,this);
      }
    else if(mode.equals(declineMode))
      mapScreen.refreshDisplay();
    else mapScreen.exit();
  }
  private static void saveLocation(final Place item)
  {
    MruStore.getOrCreate("locationMemory").add(Waypoint.fromPlaceDetails(item));
  }
  private long deadline;
  private String pendingQuery;
  private AuthManager pendingFrom;
  private AuthManager pendingTo;

  public GoogleNav googleNav;
  public MapScreen mapScreen;
  private SplashCanvas canvas;
  private ProgressBarWidget progressBar;
  private int scrollRange;
  public Bounds viewport;
  private FontRenderer versionFont;
  private FontRenderer bodyFont;
  private LocationReporter locationReporter;
  private MapTileManager mapTileManager;
  public SelectionList selectionList;
  public MenuPanel menuPanel;
  public DirectionStepsPanel directionStepsPanel;
  public Bounds target;
  public ChatListPanel chatListPanel;
  public SearchResultsPanel searchResultsPanel;
  public int initStage;
  private Mode acceptMode;
  private Mode declineMode;
  public String startName;
  public int state;
  private int upDirection;
  public byte[] iconBytes;
  public ImageWrapper iconImage;
  public ImageWrapper extraImage;
  public String label;
  public int pixelsPerUnit;
  private ImageWrapper textImage;
  public String notice;
  public Coordinate toCoordinate;
  public Coordinate fromCoordinate;
  public Coordinate coordinate;
  public NavController()
  {
  }
  public void resetDeadline()
  {
    deadline=0;
  }
  public void clearPending()
  {
    pendingTo=pendingFrom=null;
    pendingQuery=null;
    deadline=0;
  }
  public void startQuery(String query,final AuthManager intent,final int i,final int j)
  {
    clearQueryMemory(intent);
    pendingQuery=null;
    MruStringStore.getOrCreateStore("queryMemory").addString(query);
    if(i!=0||j!=0)mapTileManager.focusOn(i,j);
    switch(intent.type)
    {
    case 0:
      query+=" loc: "+intent.name;
      clearQueryMemory(intent);
      break;
    case 1:
      mapScreen.moveToPoint(intent.coordinate);
      break;
    case 2:
      if(locationReporter.hasCurrentSource())
        if(!locationReporter.hasCurrentFix())
        {
          pendingQuery=query;
          deadline=System.currentTimeMillis()+12000;
          mapScreen.showAlert(LocationReporter.getStringById(579),2);
        }
        else mapTileManager.moveToTarget(locationReporter.getCurrentLocation());
      else mapScreen.showAlert(LocationReporter.getStringById(329),2);
      break;
    }
    if(pendingQuery==null)showMessage(query,2);
    return;
  }
  public void startRoute(AuthManager facade,AuthManager marker)
  {
    final boolean original=pendingFrom!=null;
    clearPending();
    if(!original)
    {
      NavController.saveLocationMemory(facade);
      NavController.saveLocationMemory(marker);
    }
    if(!locationReporter.hasCurrentSource()||original&&!locationReporter.hasCurrentFix())
    {
      if(facade.type==2)facade=new AuthManager(4,false);
      if(marker.type==2)marker=new AuthManager(4,false);
    }
    if(!locationReporter.hasCurrentFix()&&(facade.type==2||marker.type==2))
    {
      // wait for a location fix unless both ends need it
      if(facade.type!=2||marker.type!=2)
      {
        pendingFrom=facade;
        pendingTo=marker;
        deadline=System.currentTimeMillis()+12000;
      }
      return;
    }
    if(facade.type==4||marker.type==4)
    {
      mapScreen.replaceRoute(facade,marker);
      return;
    }
    mapScreen.setDirections(new DateFieldScreen(toSearchItem(facade),toSearchItem(marker)),true);
  }
  public boolean setStartFields(final AuthManager facade,final String name,final String address,final String notice,final int i,final int j)
  {
    if(i!=0||j!=0)mapTileManager.focusOn(i,j);
    final Coordinate coord;
    switch(facade.type)
    {
    default: return false;
    case 0:
      startName=name;
      label=address;
      this.notice=notice;
      showMessage(facade.name,1);
      return true;
    case 2:
      if(!locationReporter.hasCurrentSource())return false;
      if(!locationReporter.hasCurrentFix())
      {
        startName=name;
        label=address;
        this.notice=notice;
        deadline=System.currentTimeMillis()+12000;
        return true;
      }
      coord=locationReporter.getCurrentLocation();
      break;
    case 1: coord=facade.coordinate; break;
    case 3: coord=mapTileManager.getCenter(); break;
    }
    searchResultsPanel.addResult(name,address,null,notice,coord,i,j);
    clearFields();
    return true;
  }
  public void resetPanels(final int i,final int j)
  {
    searchResultsPanel.refreshAll();
    chatListPanel.refreshAll();
    directionStepsPanel.refreshAll();
    selectionList.refreshAll();
    menuPanel.refreshAll();
  }
  public void clearFields()
  {
    label=startName=notice=null;
  }
  public final void clearIcons()
  {
    iconImage=extraImage=null;
  }
  private static void clearQueryMemory(final AuthManager item)
  {
    final MruStringStore mruAppStorage=MruStringStore.getOrCreateStore("queryMemory");
    if(item.name!=null)mruAppStorage.addString(item.name);
  }
  public void processRoute(final UIHelper response,final NavController controller)
  {
    if(response.reporter!=null){
    menuPanel.setMenu(response,response.reporter,4);
    return;
    }
    if(response.version!=7)searchResultsPanel.pushHistory(response);
    if(!response.isExtendedType())
    {
      if(response.getItemCount()==1&&controller.startName!=null&&controller.deadline==0)
      {
      final Place start=(Place)response.getItemAt(0);
      controller.searchResultsPanel.addResult(
                                              controller.startName,
                                              TextUtil.isEmpty(controller.label)?start.getJoinedLines():controller.label,
      TextUtil.isEmpty(controller.label)?start.getSubtitle():null,
                                              controller.notice,
                                              start.getCoordinate(),0,0);
      }
      else if(response.getItemCount()<=0&&!response.isTransitType());
      else if(response.version!=7)
      {
        if(!response.isTransitType())
          if(response.hasTitle()&&!response.privacyFlag)requestRoute(response,0);
          else routeTo(response,true);
      }
      else chatListPanel.setList(response,true);
    }else requestRoute(response,0);
    if(response.getItemCount()==1&&response.getItemAt(0).getKind()==10)NavController.saveLocation((Place)response.getItemAt(0));
    controller.clearFields();
    return;
  }
  public void applyMenuSelection(final MapScreen screen)
  {
    switch(menuPanel.mode)
    {
    case 0:
    {
      final UIHelper result=menuPanel.getMenuGroup();
      result.authResult=menuPanel.getMenuGroup().authResult;
      if(result.version!=7)searchResultsPanel.pushHistory(result);
      final int version=result.version;
      String query=null;
      if(result.isExtendedType())
      {
        if(TextUtil.isEmpty(result.detailText))
        {
          query=menuPanel.getEntryName();
          final Place place=(Place)result.getItemAt(menuPanel.getMenuGroup().getSelectedIndex());
          routeTo(new UIHelper(new Place[]{place},result.authResult.withCenter(place.getCoordinate()),result.baseWidth,result.footerHeight),true);
          NavController.saveLocation(place);
        }
        else
        {
          query=menuPanel.getTitleText();
          screen.searchPlaces(query,version,4,-1,result.authResult,"o",null);
        }
      }
      else if(result.hasTitle())
      {
        query=menuPanel.getEntryName();
        searchResultsPanel.clearRoute();
        screen.searchPlaces(query,version,5,-1,result.authResult,"o",null);
      }
      final String resultQuery=result.label;
      final MruStringStore store=MruStringStore.getOrCreateStore("queryMemory");
      store.removeString(resultQuery);
      store.addString(query);
      break;
    }
    case 1:
      screen.setDirections(menuPanel.directions,true);
      return;
    default:
      break;
    }
  }
  public void handleViewState(final ScreenManager nav)
  {
    switch(menuPanel.mode)
    {
    default: return;
    case 0:
      if(!menuPanel.isStacked())
        nav.setReportText("o");
      else routeTo(menuPanel.getMenuGroup(),true);
      return;
    case 1:
      nav.pushStartTask(menuPanel.directions);
      return;
    case 2:
    case 3:
      nav.pushStepRequest(menuPanel.directions);
      return;
    }
  }
  private int percentOfHeight(final int i)
  {
    return i*pixelsPerUnit/100;
  }

  public boolean readState(final DataInput d) throws IOException
  {
    Date date=null;
    int facade=d.readUnsignedByte();
    if(facade==2)date=new Date(d.readLong());
    switch(facade)
    {
    default:
      final String name=d.readUTF();
      final String address=d.readUTF();
      pendingQuery=d.readUTF();
      boolean f=false;
      String string=LocationReporter.getStringById(568);
      if(facade==2)
      {
        string=TextUtil.formatOneArg(LocationReporter.getStringById(569),date.toString());
        f=new Date().getTime()>=date.getTime();
      }
      Mode[] menuItem=null;
      if(pendingQuery.length()>0)
      {
        if(!f)menuItem=new Mode[]{acceptMode,declineMode};
        else menuItem=new Mode[]{acceptMode};
      }
      String base=LocationReporter.getStringById(565);
      if(pendingQuery.length()>0)base=TextUtil.formatOneArg(LocationReporter.getStringById(570),LocationReporter.getStringById(571));
      string=TextUtil.formatMessage(LocationReporter.getStringById(563),new String[]{string,LocationReporter.getInstance().getAppVersion(),name,address,base});
      mapScreen.canvas.showError(LocationReporter.getStringById(572),string,f,menuItem,this);
      return true;
    case 3:
      final String buffer=d.readUTF();
      final String command=d.readUTF();
      Mode[] menuItem2=null;
      if(!d.readBoolean())menuItem2=new Mode[]{declineMode};
      if(command.length()>0)
      {
        mapScreen.canvas.showError(buffer,command,true,menuItem2,this);
        return true;
      }
    case 0:
    }
    return true;
  }
  public void writeState(final DataOutput item) throws IOException
  {
    item.writeUTF(googleNav.getPlatformId());
    item.writeUTF(LocationReporter.getInstance().getAppVersion());
  }
  public static NavController fromString(final String item)
  {
    final String[] elements=TextUtil.split(item,'\u0004');
    final Coordinate coord=Coordinate.parse(elements[0]);
    final String name=elements.length>1?elements[1]:"";
    final String address=elements.length>2?elements[2]:"";
    final String notice=elements.length>3?elements[3]:"";
    final Coordinate start=elements.length>4?Coordinate.parse(elements[4]):null;
    final Coordinate stop=elements.length>5?Coordinate.parse(elements[5]):null;
    return new NavController(coord,name,address,notice,start,stop);
  }
  private void showMessage(final String item,final int state)
  {
    mapScreen.searchPlaces(item,state,2,-1,null,"o",null);
  }
  private void requestRoute(final UIHelper item,final int i)
  {
    menuPanel.layoutMenu(item,true,i);
  }
  private void routeTo(final UIHelper item,final boolean drag)
  {
    searchResultsPanel.showResult(item,drag);
  }
  public void keepInView(final int x,final int y,final int w,final int h)
  {
    boolean flag=false;
    final int bottom=y+h;
    final int end=x+w;
    if(viewport.height<=h&&viewport.y>=y&&viewport.getBottom()<=bottom)
      {}
    else if(y<viewport.y)
      {
        viewport.y=Math.max(y,bottom-viewport.height);
        flag=true;
      }
      else if(bottom>viewport.getBottom())
      {
        flag=true;
        viewport.y=Math.min(y,bottom-viewport.height);
      }
    if(viewport.width<=w&&viewport.x>=x&&viewport.getRight()<=end);
    else if(x<viewport.x)
    {
      flag=true;
      viewport.x=Math.max(x,end-viewport.width);
    }
    else if(end>viewport.getRight())
      {
        flag=true;
        viewport.x=Math.min(x,end-viewport.width);
      }
    if(flag)clampViewport();
  }
  public void keepBoundsInView(final Bounds item)
  {
    keepInView(item.getX(),item.getY(),item.getWidth(),item.getHeight());
  }
  private void clampViewport()
  {
    final int left=target.x;
    final int end=target.getRight();
    final int top=target.y;
    final int bottom=target.getBottom();
    if(viewport.getRight()>end)viewport.x=end-viewport.width;
    if(viewport.x<left)viewport.x=left;
    if(viewport.getBottom()>bottom)viewport.y=bottom-viewport.height;
    if(viewport.y<top)viewport.y=top;
  }
  public boolean setViewportOffset(final int itemWidth,final int itemHeight)
  {
    if(viewport.width==itemWidth&&viewport.height==itemHeight)return false;
    viewport.width=itemWidth;
    viewport.height=itemHeight;
    clampViewport();
    return true;
  }
  public final ImageWrapper getIcon(final int route)
  {
    initStage=route;
    if(iconImage==null&&iconBytes!=null)
    {
      final byte[] decoded=AuthManager.decode(iconBytes);
      iconImage=LocationReporter.getInstance().getConverter().createImage(decoded,0,decoded.length);
    }
    return iconImage;
  }
  public final void resetIcons()
  {
    clearIcons();
    setIconBytes(null);
  }
  public final void setIconBytes(final byte[] item)
  {
    iconBytes=item;
    if(iconBytes==null)
    {
      if(state==2);
      else state=0;
    }
    else
    {
      state=3;
      extraImage=null;
    }
  }
  public final void unmarkPending()
  {
    if(state==1)state=0;
  }
  public final void markActive()
  {
    if(state==0)state=1;
  }
  public final void markPending()
  {
    if(state==3);
    else state=2;
  }
  public boolean hasName()
  {
    return !TextUtil.isEmpty(startName);
  }
  public boolean isNotInfoPanel()
  {
    return activePanel()!=selectionList;
  }
  public boolean isReady()
  {
    // always throws a NullPointerException
    final int length=((Object[])null).length;
    return false;
  }
  public boolean isBusy()
  {
    return false;
  }
  public boolean isCancelled()
  {
    return false;
  }
  public boolean isFinished()
  {
    return false;
  }
  public int getStage()
  {
    return 4;
  }
  public NavigationController activePanel()
  {
    if(menuPanel.hasModel())return menuPanel;
    if(searchResultsPanel.hasModel())return searchResultsPanel;
    if(chatListPanel.hasModel())return chatListPanel;
    if(directionStepsPanel.hasModel())return directionStepsPanel;
    if(selectionList.hasModel())return selectionList;
    return null;
  }
  public void hideOthers(final NavigationController panel)
  {
    if(selectionList!=panel)selectionList.clearRoute();
    if(searchResultsPanel!=panel)searchResultsPanel.clearRoute();
    if(chatListPanel!=panel&&menuPanel!=panel)
    {
      chatListPanel.clearRoute();
      menuPanel.clearRoute();
    }
    if(directionStepsPanel!=panel)directionStepsPanel.clearRoute();
  }
  public boolean isPanelScrollable()
  {
    final NavigationController item=activePanel();
    return item!=null&&item.canZoom();
  }
  public boolean canMove(final int direction)
  {
    if(direction==upDirection)return viewport.y==target.y?true:false;
    if(direction==state)return viewport.getBottom()<target.getBottom()?false:true;
    if(direction==initStage)return viewport.getRight()<target.getRight()?false:true;
    if(direction==scrollRange)return viewport.x==target.x?true:false;
    throw new RuntimeException("Unsupported direction: "+direction);
  }
  public boolean canMoveTo(final Bounds area,final int direction)
  {
    if(direction==upDirection)return area.getBottom()<viewport.y;
    if(direction==state)return area.getY()>viewport.getBottom();
    if(direction==scrollRange)return area.getRight()>=viewport.x?false:true;
    if(direction==initStage)return area.getX()>viewport.getRight();
    throw new RuntimeException("Unsupported direction: "+direction);
  }
  public boolean canViewBounds(final Bounds area)
  {
    return overlaps(area.getX(),area.getY(),area.getWidth(),area.getHeight());
  }
  private static int max3(final int l,final int m,final int r)
  {
    return Math.max(l,Math.max(m,r));
  }
  private static int min3(final int l,final int m,final int r)
  {
    return Math.min(l,Math.min(m,r));
  }
  public void moveVertical(final int fromY)
  {
    moveViewport(fromY,null);
  }
  public void moveViewport(final int direction,final Bounds area)
  {
    if(direction==upDirection)
    {
      final int left=max3(area==null?Integer.MIN_VALUE:area.getY(),viewport.y-viewport.height+percentOfHeight(viewport.height),target.y);
      if(left<viewport.y)viewport.y=left;
      return;
    }
    if(direction==state)
    {
      final int end=min3(area==null?Integer.MAX_VALUE:area.getBottom(),viewport.getBottom()+viewport.height-percentOfHeight(viewport.height),target.getBottom());
      if(end>viewport.getBottom())viewport.y=end-viewport.height;
      return;
    }
    if(direction==scrollRange)
    {
      final int top=max3(area==null?Integer.MIN_VALUE:area.getX(),viewport.x-viewport.width+percentOfHeight(viewport.width),target.x);
      if(top<viewport.x)
      {
        viewport.x=top;
        return;
      }
      return;
    }
    if(direction==initStage)
    {
      final int bottom=min3(area==null?Integer.MAX_VALUE:area.getRight(),viewport.getRight()+viewport.width-percentOfHeight(viewport.width),target.getRight());
      if(bottom>viewport.getRight())viewport.x=bottom-viewport.width;
      return;
    }
    throw new RuntimeException("Unsupported direction: "+direction);
  }
  public boolean canScrollDown()
  {
    return target.height>viewport.height;
  }
  public boolean canScrollRight()
  {
    return target.width>viewport.width;
  }
  public void scrollLeft()
  {
    searchResultsPanel.restoreState();
  }
  public void scrollRight()
  {
    searchResultsPanel.saveState();
  }
  public boolean overlaps(final int x,final int y,final int w,final int h)
  {
    return y+h>=viewport.y&&y<=viewport.getBottom()&&x+w>=viewport.x&&x<=viewport.getRight();
  }
  public boolean allowsDrag()
  {
    final NavigationController item=activePanel();
    if(item!=null)return item.allowsDrag();
    return false;
  }
  public void drawOverlay(final GraphicsContext buffer)
  {
    final NavigationController item=activePanel();
    if(item!=null)item.drawOverlay(buffer);
  }
  public void paintActive(final GraphicsContext buffer)
  {
    final NavigationController item=activePanel();
    if(item!=null)
    {
      item.onDraw(buffer);
      if(item!=selectionList&&selectionList!=null)selectionList.drawAllMarkers(buffer);
      item.drawAllMarkers(buffer);
    }
  }
  public boolean handleKey(final short keyCode)
  {
    return searchResultsPanel.handleCommand(keyCode);
  }
  public void setTargetBounds(final int x,final int y,final int w,final int h)
  {
    target.x=x;
    target.y=y;
    target.width=w;
    target.height=h;
    clampViewport();
  }
  public void setViewportOrigin(final int x,final int y)
  {
    viewport.x=x;
    viewport.y=y;
  }
  public void addStartTo(final Directions item)
  {
    menuPanel.open(item,2);
  }
  public void addStops(final Directions coord)
  {
    menuPanel.open(coord,1);
  }
  public void addStartFrom(final Directions coord)
  {
    menuPanel.open(coord,3);
  }
  public void advanceInit()
  {
    initStage++;
    progressBar.setProgress(100*initStage/10);
    canvas.requestRepaint();
  }
  public NavController(final GoogleNav nav,final MapScreen maps)
  {
    googleNav=nav;
    mapScreen=maps;
    acceptMode=Mode.create(LocationReporter.getStringById(571),Mode.OK,1);
    declineMode=Mode.create(LocationReporter.getStringById(43),Mode.CANCEL,2);
  }
  public NavController(final MapScreen screen,final ActionBar source,final MapTileManager tiles,final LocationReporter reporter,final PlayerSession resources,final LocationReporter chatReporter,final PlayerSession chatResources,final GameCanvas dialogs,final GpsArrow settings)
  {
    searchResultsPanel=new SearchResultsPanel(screen,tiles,reporter,resources);
    menuPanel=new MenuPanel(screen,tiles,reporter,resources);
    chatListPanel=new ChatListPanel(screen,source,tiles,reporter,dialogs,resources,chatReporter,chatResources,settings);
    chatReporter.privacyHandler=chatListPanel;
    directionStepsPanel=new DirectionStepsPanel(screen,tiles,reporter,resources);
    selectionList=new SelectionList(screen,tiles,reporter);
    selectionList.setMarkerStyle(MarkerStyle.getDefault());
  }
  public NavController(final Coordinate coord,final String name,final String address,final String notice,final Coordinate start,final Coordinate stop)
  {
    coordinate=coord;
    startName=name;
    label=address;
    this.notice=notice;
    fromCoordinate=start;
    toCoordinate=stop;
  }
  public NavController(final LocationReporter reporter,final MapTileManager tiles,final SearchResultsPanel results,final MapScreen screen)
  {
    locationReporter=reporter;
    mapTileManager=tiles;
    searchResultsPanel=results;
    mapScreen=screen;
  }
  public NavController(final FontRenderer font,final String text,final int clipWidth,final int color)
  {
    versionFont=font;
    state=color;
    label=text;
    initStage=clipWidth;
    pixelsPerUnit=(text.length()+"       ".length())*1000/8;
    scrollRange=font.getStringWidth(text)+font.getStringWidth("       ");
  }
  // the four direction codes are kept in upDirection, state, scrollRange and initStage
  public NavController(final int up,final int down,final int left,final int right)
  {
    target=new Bounds();
    viewport=new Bounds();
    pixelsPerUnit=25;
    upDirection=up;
    state=down;
    scrollRange=left;
    initStage=right;
  }
  public NavController(final SplashCanvas displayable)
  {
    notice="";
    label="";
    canvas=displayable;
    bodyFont=ColorFactory.createBodyStyle(false);
    versionFont=ColorFactory.createSizedStyle(1,true,-0x555556);
    final LocationReporter item=LocationReporter.getInstance();
    label="v"+item.getAppVersion();
    try
    {
      iconImage=item.getConverter().loadImage("/splash_screen_icon.png");
      textImage=item.getConverter().loadImage("/splash_screen_text.png");
    }
    catch(final IOException ioe)
    {
      throw new RuntimeException("/splash_screen_icon.png or /splash_screen_text.png");
    }
    final int height=bodyFont.getFontHeight()/3;
    progressBar=new ProgressBarWidget(0,0,0,0,bodyFont,bodyFont,textImage.getWidth(),height,"");
    progressBar.style=1;
    progressBar.setFillColors(-0x1000000,-0x1000000);
    final AuthManager reader=AuthManager.getInstance();
    if(reader.isTestBuild())notice="TEST VERSION - DO NOT DISTRIBUTE";
    if(reader.hasBrandingImage())extraImage=reader.getBrandingImage();
  }
  public void showError(final Exception error)
  {
    notice="Error: \n";
    notice+=error.getMessage();
    notice+="\n";
    notice+="Exception: \n";
    notice+=error.getClass().toString();
    notice+="\n";
    notice+="Init Stage: "+initStage;
  }
  public void paintSplash(final GraphicsContext buffer)
  {
    try
    {
      final int maxWidth=canvas.getScreenWidth();
      final int maxHeight=canvas.getScreenHeight();
      buffer.setColor(-0x1);
      buffer.fillRect(0,0,maxWidth,maxHeight);
      buffer.setColor(-0x1000000);
      final String[] lines=TextUtil.split(notice,'\n');
      int y=0;
      final int lineHeight=bodyFont.getFontHeight()+4;
      for(int i=0;i<lines.length;i++)
      {
        buffer.drawText(lines[i],0,y);
        y+=lineHeight;
      }
      y=(maxHeight-(iconImage.getHeight()+textImage.getHeight()+progressBar.height+bodyFont.getFontHeight())-3*splashSpacing)/2;
      buffer.drawImage(iconImage,(maxWidth-iconImage.getWidth())/2,y);
      y+=iconImage.getHeight()+splashSpacing;
      buffer.drawImage(textImage,(maxWidth-textImage.getWidth())/2,y);
      y+=textImage.getHeight()+splashSpacing;
      progressBar.render(buffer,(maxWidth-progressBar.width)/2,y);
      y+=progressBar.height+splashSpacing;
      buffer.setTextRenderer(versionFont);
      buffer.drawText(label,(maxWidth-versionFont.getStringWidth(label))/2,y);
      if(extraImage!=null)buffer.drawImage(extraImage,(maxWidth-extraImage.getWidth())/2,maxHeight-extraImage.getHeight()-splashSpacing);
    }
    finally {}
  }
  public void paintVersion(final GraphicsContext buffer,final int facade,final int item)
  {
    final long l=System.currentTimeMillis();
    if(deadline==0)deadline=l+500;
    int cX;
      if(l<deadline)cX=0;
      else cX=(int)((l-deadline)%pixelsPerUnit);
      cX=scrollRange*cX/pixelsPerUnit;
    buffer.setColor(state);
    final int x=buffer.getClipX();
    final int width=buffer.getClipWidth();
    buffer.setClip(facade,buffer.getClipY(),initStage,buffer.getClipHeight());
    versionFont.drawStringTo(buffer,label,facade-cX,item);
    versionFont.drawStringTo(buffer,label,facade+scrollRange-cX,item);
    buffer.setClip(x,buffer.getClipY(),width,buffer.getClipHeight());
  }
  public void appendTo(final StringBuffer item)
  {
    item.append(coordinate.toString());
    item.append('\u0004');
    item.append(TextUtil.nullToEmpty(startName));
    item.append('\u0004');
    item.append(TextUtil.nullToEmpty(label));
    item.append('\u0004');
    item.append(TextUtil.nullToEmpty(notice));
    item.append('\u0004');
    if(fromCoordinate!=null)item.append(fromCoordinate.toString());
    item.append('\u0004');
    if(toCoordinate!=null)item.append(toCoordinate.toString());
  }
  public boolean checkDeadline()
  {
    if(deadline!=0&&(locationReporter.hasCurrentFix()||System.currentTimeMillis()>deadline))
    {
      if(pendingQuery!=null)
      {
        if(locationReporter.hasCurrentFix())mapTileManager.moveToTarget(locationReporter.getCurrentLocation());
        showMessage(pendingQuery,2);
        return true;
      }
      if(pendingFrom!=null)startRoute(pendingFrom,pendingTo);
      return true;
    }
    return false;
  }
  public Waypoint toSearchItem(final AuthManager facade)
  {
    switch(facade.type)
    {
    default: return null;
    case 1: return Waypoint.ofQueryAndCoordinates(facade.name,facade.coordinate);
    case 2: return Waypoint.ofCoordinatesAlt(locationReporter.getCurrentLocation());
    case 3: return Waypoint.ofCoordinates(mapTileManager.getCenter());
    }
  }

    public int getTypeId() {
        return getStage();
    }

    public boolean isEnabled() {
        return isBusy();
    }

    public boolean isExclusive() {
        return isCancelled();
    }

    public boolean isPersistent() {
        return isFinished();
    }

    public void writeTo(java.io.DataOutput out) throws java.io.IOException {
        writeState(out);
    }

    public boolean readFrom(java.io.DataInput in) throws java.io.IOException {
        return readState(in);
    }

  public void onAction(final Mode mode, final Object source)
  {
    // The commands come from this class's alerts, which stay until the map is shown again.
    mapScreen.canvas.show();
    onButton(mode, source);
  }

  /** The route waiting for a location fix (its origin), or null. */
  public AuthManager getPendingRoute()
  {
    return pendingFrom;
  }

  /** Shows a panel: the others drop their lists. */
  public void setActivePanel(final NavigationController panel)
  {
    hideOthers(panel);
  }

  /** True when the numbered item is in the app property MenuItems (a comma list). */
  public boolean hasMenuItem(final short item)
  {
    final String items=LocationReporter.getInstance().getAppProperty("MenuItems");
    return items!=null&&(","+items+",").indexOf(","+item+",")>=0;
  }

  /** True while a query or route waits for a location fix. */
  public boolean hasPendingUpdate()
  {
    return checkDeadline();
  }

  /** Sets the viewport of the panels to the screen size. */
  public void setSize(final int width,final int height)
  {
    // Only the scrolling-viewport role has a viewport; the panel set reads the size from UIHelper.
    if(viewport==null)return;
    setViewportOrigin(0,0);
    setViewportOffset(width,height);
  }

  /** Gives the panels the screen manager. */
  public void attach(final ScreenManager nav)
  {
    chatListPanel.navController=nav;
  }
}
