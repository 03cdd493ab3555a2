/*
 * Serves several unrelated uses, and each constructor fills only the fields its use needs. A
 * date-entry form on an MIDP Display returns the chosen date and an OK or cancel Tag to a
 * TagListener. A request message is built here and written out with a length prefix; readFrom then
 * parses the reply and hands this object to the WaypointEditorPanel, which reads the results
 * through the getters. A byte block and a title are carried to the LoginPage on its worker, and
 * the remaining members hold two waypoints for a zoom or forward server replies to a
 * LocationHistoryPanel.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Calling a member whose fields the chosen constructor left null fails with a
 * NullPointerException; for example, show on an object from the (Waypoint, Waypoint) constructor
 * has no display.
 */
public final class DateInputScreen implements LayoutHost, Storable, Updatable, Runnable, CommandListener {
   private Listener listener;
   private LocationHistoryPanel panel;
   private LoginPage loginPage;
   private DateInputScreen parent;
   private Tag okTag;
   private Tag cancelTag;
   private WaypointEditorPanel editor;
   private Command okCommand;
   private Command cancelCommand;
   private Display display;
   public boolean active;
   private TagListener callback;
   private DateField dateField;
   private Form form;
   private Displayable previous;
   private Date date;
   /**
    * Field 2 of the parsed response, cached by readFrom; decodeData, getStringValue and getValue1
    * read it.
    */
   public ProtoMessage data;
   public Waypoint from;
   public GameImage image;
   public Waypoint to;
   public ProtoMessage response;
   public byte[] bytes;
   public ProtoMessage request;
   public char keyChar;
   /**
    * Field 3 of the parsed response; getStatusCode reads its field 4.
    */
   public ProtoMessage info;
   public int inputMode;
   public String title;
   /**
    * Set to the current time on each show, so commandAction can ignore presses in the first
    * second; the IconCache constructor stores its time argument here instead.
    */
   public long openedAt;

   public boolean isEnabled() {
      return true;
   }

   public boolean isVisible() {
      return true;
   }

   public boolean isActive() {
      return this.active;
   }

   public static char getKeyChar(DateInputScreen screen) {
      return screen.keyChar;
   }

   public Date getDate() {
      return this.date;
   }

   public final ProtoMessage getScrollBar() {
      return this.request;
   }

   public final Waypoint getBounds() {
      return this.from;
   }

   public final Waypoint getOffset() {
      return this.to;
   }

   /** The zoom that shows both ends of the request. */
   public final ZoomLevel createEntry(AppState appState) {
      return appState.computeZoom(this.getLines(), 0);
   }

   /** The two ends of the request, where known. */
   public final Coordinate[] getLines() {
      // The array always has two slots, and a slot is null when its waypoint is unset.
      return new Coordinate[] {this.from == null ? null : this.from.coordinates,
            this.to == null ? null : this.to.coordinates};
   }

   /** Each end is a single point. */
   public final int getLineWidth(int lineIndex) {
      Coordinate[] ends = this.getLines();
      // Index 0 or 1 with a known end gives 1, and anything else gives 0; with from set and to
      // null, getLineWidth(1) is 0, and getLineWidth(5) is 0 as well.
      return lineIndex >= 0 && lineIndex < ends.length && ends[lineIndex] != null ? 1 : 0;
   }

   public final void setBounds(Waypoint bounds) {
      this.from = bounds;
   }

   public final void setOffset(Waypoint offset) {
      this.to = offset;
   }

   public DateInputScreen() {
   }

   public DateInputScreen(Display display, TagListener callback, String title, Tag okTag, Tag cancelTag) {
      this.date = new Date();
      this.display = display;
      this.callback = callback;
      this.title = title;
      this.okTag = okTag;
      this.cancelTag = cancelTag;
      // MIDP DateField mode 3 is DATE_TIME, so the field shows date and time unless setInputMode
      // changes it.
      this.inputMode = 3;
      // Command type 4 is OK and type 3 is CANCEL in MIDP; the Tag levels become the command
      // priorities.
      this.okCommand = new Command(okTag.label, 4, okTag.level);
      this.cancelCommand = new Command(cancelTag.label, 3, cancelTag.level);
   }

   /**
    * Builds a full request: the header carries its details, and sub-message 2 gets fields 3 to 8
    * from the arguments; field 9 gets rawValue only after FixedVector.toFixed converts it.
    */
   private DateInputScreen(WaypointEditorPanel editor, String field3, Coordinate position, int rawValue, int value, String field6, String field7, String field8, String headerField3, String headerField4) {
      this.editor = editor;
      this.active = true;
      this.request = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1174);
      fillNode(this.request, true, headerField3, headerField4);
      ProtoMessage body = this.request.getSubMessage(2);
      this.request.setMessage(2, body);
      body.setString(3, field3);
      body.setMessage(4, position.toBuffer());
      body.setInt(5, value);
      body.setString(6, field6);
      body.setString(7, field7);
      body.setString(8, field8);
      body.setInt(9, FixedVector.toFixed(rawValue));
   }

   /**
    * Builds a request with a header but no details, and leaves active false.
    */
   private DateInputScreen(WaypointEditorPanel editor) {
      this.editor = editor;
      this.request = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1174);
      fillNode(this.request, false, (String)null, (String)null);
      this.active = false;
   }

   /**
    * Made by submitBlock; the parent is the object that holds the LoginPage, which run reaches
    * through parent.loginPage.
    */
   public DateInputScreen(DateInputScreen parent, byte[] bytes, String title) {
      this.parent = parent;
      this.bytes = bytes;
      this.title = title;
   }

   private DateInputScreen(String title, int inputMode, byte[] bytes) {
      this.title = title;
      this.inputMode = inputMode;
      this.bytes = bytes;
   }

   public void show() {
      Displayable current = this.display.getCurrent();
      // The form itself is not saved as previous, so showing it again while it is up still returns
      // to the screen that was there before.
      if(current != this.form) {
         this.previous = current;
      }

      this.openedAt = System.currentTimeMillis();
      // The form and field are built once, on the first show, from the title, inputMode and date
      // held then; later shows reuse them.
      if(this.form == null) {
         this.form = new Form(this.title);
         this.dateField = new DateField("", this.inputMode);
         this.dateField.setDate(this.date);
         this.form.append(this.dateField);
         this.form.addCommand(this.okCommand);
         this.form.addCommand(this.cancelCommand);
         this.form.setCommandListener(this);
      }

      this.display.setCurrent(this.form);
   }

   /**
    * Before the first show, the date is only stored and goes into the field when it is built;
    * after that, the field is updated at once.
    */
   public void setDate(Date date) {
      this.date = date;
      if(this.dateField != null) {
         this.dateField.setDate(this.date);
      }

   }

   public void setInputMode(int inputMode) {
      this.inputMode = inputMode;
      if(this.dateField != null) {
         this.dateField.setInputMode(this.inputMode);
      }

   }

   /**
    * Field 1 of the message becomes a header whose own field 1 holds a client message with field
    * 16 set to 2. Header field 2 is added only when withDetails is true.
    */
   private static void fillNode(ProtoMessage message, boolean withDetails, String headerField3, String headerField4) {
      ProtoMessage header = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1220);
      message.setMessage(1, header);
      ProtoMessage client = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1217);
      client.setInt(16, 2);
      header.setMessage(1, client);
      if(withDetails) {
         ProtoMessage details = header.getSubMessage(2);
         header.setMessage(2, details);
         details.setString(3, headerField3);
         details.setString(4, headerField4);
      }

   }

   /**
    * Runs on the LoginPage worker. A null bytes leaves the logo and message as they were, but the
    * view state is still set to 1 and the login view rebuilt.
    */
   public void run() {
      if(this.bytes != null) {
         LoginPage.setLogoImage(this.parent.loginPage, LocationReporter.getInstance().getDeviceStore().createImage(this.bytes, 0, this.bytes.length));
         LoginPage.setMessage(this.parent.loginPage, this.title);
      }

      LoginPage.setViewState(this.parent.loginPage, 1);
      LoginPage.rebuildLoginView(this.parent.loginPage);
   }

   /**
    * The image is built from bytes on the first call and cached, so bytes must be non-null at
    * least once.
    */
   public static GameImage loadImage(DateInputScreen screen) {
      if(screen.image == null) {
         screen.image = LocationReporter.getInstance().getDeviceStore().createImage(screen.bytes, 0, screen.bytes.length);
      }

      return screen.image;
   }

   public void commandAction(Command command, Displayable displayable) {
      // Commands arriving within a second of showing the form are ignored.
      if(System.currentTimeMillis() > this.openedAt + 1000L) {
         // The date is read from the field before the previous screen returns, so the callback can
         // take it from getDate. Any command other than cancel counts as OK.
         this.date = this.dateField.getDate();
         this.display.setCurrent(this.previous);
         TagListener target = this.callback;
         Tag tag;
         if(command == this.cancelCommand) {
            tag = this.cancelTag;
         } else {
            tag = this.okTag;
         }

         target.onChange(tag, this);
      }

   }

   public void setIndex(int index) {
      // Index 7 selects locale string 205, and every other index selects 154.
      switch(index) {
      case 7:
         this.panel.locationReporter.setSource(LocationReporter.getLocaleString(205), 0);
         break;
      default:
         this.panel.locationReporter.setSource(LocationReporter.getLocaleString(154), 0);
      }

   }

   public void requestNext() {
      this.panel.locationReporter.setSource(LocationReporter.getLocaleString(176), 2);
   }

   public boolean readFrom(DataInput input) {
      // data and info are cached before the editor is told, so its onRequestComplete can already
      // call the getters; the method always reports success.
      this.response = Place.readNode(MessageDescriptors.DESCRIPTOR_1176, input);
      this.data = this.response.getMessage(2);
      this.info = this.response.getMessage(3);
      this.editor.onRequestComplete(this);
      return true;
   }

   public GameImage decodeData() {
      // The raw bytes come from field 3 of sub-message 2 of data and pass through
      // FixedVector.decode before becoming an image.
      byte[] decoded = FixedVector.decode(this.data.getMessage(2).getBytes(3));
      return LocationReporter.getInstance().getDeviceStore().createImage(decoded, 0, decoded.length);
   }

   public String getStringValue() {
      return this.data.getMessage(2).getString(4);
   }

   public int getValue1() {
      // The long is cast to int, which keeps only its low 32 bits.
      return (int)Place.getLongOrZero(this.data, 1);
   }

   public int getStatusCode() {
      return (int)Place.getLongOrZero(this.info, 4);
   }

   public boolean hasValue() {
      return this.response.getBool(1);
   }

   public void setLabel(String label) {
      // The place takes the text, its status is cleared, it is no longer pending, and then the
      // whole panel is refreshed.
      this.listener.place.setText(label);
      this.listener.setStatus((String)null);
      this.listener.place.pending = false;
      this.panel.refreshAll();
   }

   public void writeTo(DataOutput output) {
      try {
         // Writes a 4-byte big-endian size and then the message bytes. The output must also be an
         // OutputStream, as DataOutputStream is; otherwise the cast throws, and that exception
         // passes on unchanged.
         output.writeInt(this.request.getSerializedSize());
         this.request.writeTo((OutputStream)output);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public void submitBlock(byte[] bytes, String title) {
      // The new object gets this as its parent, so its run can reach this.loginPage on the worker
      // thread.
      this.loginPage.worker.runLater(new DateInputScreen(this, bytes, title));
   }

   public static DateInputScreen create(WaypointEditorPanel editor) {
      return new DateInputScreen(editor);
   }

   public static DateInputScreen createWithNode(WaypointEditorPanel editor, String field3, Coordinate position, int rawValue, int value, String field6, String field7, String field8, String headerField3, String headerField4) {
      return new DateInputScreen(editor, field3, position, rawValue, value, field6, field7, field8, headerField3, headerField4);
   }

   public static DateInputScreen fromNode(ProtoMessage node) {
      // Field 1 gives the title and field 2 the input mode, and field 3, when present, gives the
      // bytes; without it bytes is null.
      String title = node.getString(1);
      int inputMode = node.getInt(2);
      return node.hasField(3)?new DateInputScreen(title, inputMode, node.getBytes(3)):new DateInputScreen(title, inputMode, (byte[])null);
   }

   public DateInputScreen(LocationHistoryPanel panel, Listener listener) {
      this.panel = panel;
      this.listener = listener;
   }

   public DateInputScreen(Waypoint from, Waypoint to) {
      this.from = from;
      this.to = to;
   }

   public DateInputScreen(LoginPage loginPage) {
      this.loginPage = loginPage;
   }

   public DateInputScreen(LocationHistoryPanel panel) {
      this.panel = panel;
   }

   public DateInputScreen(IconCache cache, byte[] bytes, long time, char keyChar, Widget widget) {
      // The widget argument is dropped, and the cache is dropped by the constructor this one
      // calls.
      this(cache, bytes, time, keyChar);
   }

   public DateInputScreen(Waypoint from, Waypoint to, ProtoMessage request) {
      this(from, to);
      this.request = request;
   }

   private DateInputScreen(IconCache cache, byte[] bytes, long time, char keyChar) {
      this.keyChar = keyChar;
      this.openedAt = time;
      this.bytes = bytes;
   }

   public int getKind() {
      return 49;
   }

   /**
    * The server took the panel's change (a friend shown, hidden or removed, the photo): the
    * friends list in view is built again from the entries as they now are. Without the panel
    * this object has no content to refresh, and any call throws.
    */
   public void refresh() {
      if (this.panel == null) {
         throw new IllegalStateException();
      }

      if (this.panel.hasModel()) {
         LocationHistoryPanel.rebuildView(this.panel);
      }
   }

   /**
    * The server took the user's status message (tooltip): it becomes the status of the user's own
    * entry, and the status line says so.
    */
   public void setTooltip(String tooltip) {
      LocationHistoryPanel.getSettings(this.panel).setSource(LocationReporter.getLocaleString(228), 2);
      this.panel.getFirstEntry().setStatus(tooltip);
      LocationHistoryPanel.rebuildView(this.panel);
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is unchecked at runtime, so any Throwable, checked or not, is thrown as it
      // is. The RuntimeException return type lets callers write throw rethrow(...), yet nothing is
      // ever returned.
      throw (T)thrown;
   }
}
