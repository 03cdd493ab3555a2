package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class CaptchaLoader implements ServerRequest, FontFactory, ResponseHandler, Runnable {
  private static final int STATE_EMPTY = 0;
  private static final int STATE_REFRESH = 1;

public static final byte[] MAGIC_BYTES = { (byte) 'T', (byte) 'R', (byte) 'A', (byte) 'F'};

  private int type;
  public CaptchaLoader(int type) {
    timestamp = System.currentTimeMillis();
    this.type = type;
  }
  private FontFactory fontFactory;
  private Hashtable cache;

  public TextPainter createFont(int face, boolean italic, boolean bold,
      int size, boolean strikethrough) {
    int fontType = 0;
    if (face == 3) {
      fontType = 3;
    } else if (face == 2) {
      fontType = 2;
    } else {
      fontType = 1;
    }
    TextPainter impl = fontFactory.createFont(face, italic, bold, size,
        strikethrough);
    String key = new StringBuffer(String.valueOf(AppConfig.getAppName())).append("_").append(face).append("_").append(italic).append("_").append(bold).append("_").append(prefix).toString();
    return new MathUtil(impl, key, fontType, 1, cache, prefix);
  }

  public static TextPainter wrapSpec(TextPainter plain, String fontName, int fontSize,
      int spacing) {
    return new MathUtil(plain, null, fontSize, spacing, null, fontName);
  }

  /** The font for a label of the given style and spacing (see wrapSpec). */
  public static TextPainter fitFont(TextPainter plain, String text, int fontSize, int spacing) {
    return wrapSpec(plain, text, fontSize, spacing);
  }

  public static void setPrefix(String name) {
    prefix = name;
  }

  private static String prefix = "";
  private Vector waiters;
  private byte[] answer;
  private int state;
  private String token;

  public synchronized void addWaiter(CaptchaWaiter callback) {
    if (state != STATE_REFRESH) {
      waiters.addElement(callback);
    } else {
      callback.deliver(answer, token);
    }
  }

  private synchronized void notifyWaiters() {
    for (int idx = 0; idx < waiters.size(); ++idx) {
      ((CaptchaWaiter) waiters.elementAt(idx)).deliver(answer, token);
    }
    state = STATE_REFRESH;
  }

  public synchronized void onEvent(String id, BodyReader body) {
    if ("MasfAuthCaptcha".equals(id)) {
      if (body.hasBody()) {
        answer = body.readBody();
      }
      notifyWaiters();
    }
  }

  public synchronized void onMessage(String id) {
    if ("MasfAuthCaptcha".equals(id)) {
      notifyWaiters();
    }
  }

  public CaptchaLoader(String token) {
    waiters = new Vector();
    this.token = token;
    state = STATE_EMPTY;
    String captchaUrl = AppConfig.getInstance().getAppProperty("CaptchaURL");
    HttpRequest.send(new StringBuffer(captchaUrl != null ? captchaUrl : "www.google.com/accounts/Captcha?ctoken=").append(token).toString(),
        null,
        null,
        "MasfAuthCaptcha",
        this);
  }

  public final int getOrder() {
    return type;
  }

  /** The tiles a tile request (type 26) asks for, in the order they are written. */
  protected final Vector requestedTiles = new Vector();
  /** The status the server gave the last reply. */
  public int status;
  /** Tile data of replies that no subclass took, by tile key. */
  private final Hashtable received = new Hashtable();

  /**
   * Writes the tile keys; type 26 starts with a header: tile count, 1, tile size 128 and 175.
   */
  public void write(DataOutput out) throws IOException {
    if (type == 26) {
      out.writeShort(requestedTiles.size());
      out.writeShort(1);
      out.writeShort(128);
      out.writeLong(175L);
    }
    for (int i = 0; i < requestedTiles.size(); i++) {
      TileKey key = (TileKey) requestedTiles.elementAt(i);
      out.writeByte(key.layer);
      out.writeInt(key.tileX);
      out.writeInt(key.tileY);
      out.writeByte(key.zoom.level);
    }
  }

  /**
   * Reads a status, and for type 26 an OK byte (0), a tile count and per tile its key, a length
   * and the data, each handed to onEntry until it returns true.
   */
  public void read(DataInput in) throws IOException {
    onStatus(in.readUnsignedShort());
    int count = 0;
    if (type == 26) {
      int result = in.readUnsignedByte();
      if (result != 0) {
        throw new IOException("Server returned: " + result);
      }
      count = in.readUnsignedShort();
    }
    for (int i = 0; i < count; i++) {
      TileKey key = TileKey.readFrom(in);
      byte[] data = new byte[in.readUnsignedShort()];
      in.readFully(data);
      if (onEntry(i, key, data)) {
        break;
      }
    }
  }

  protected void onStatus(int status) {
    this.status = status;
  }

  /** Keeps the data by its key; returns true to stop reading. */
  protected boolean onEntry(int index, TileKey key, byte[] data) throws IOException {
    received.put(key, data);
    return false;
  }

  public byte[] getReceived(TileKey key) {
    return (byte[]) received.get(key);
  }

  public long getExpiry() {
    return isEmpty() ? System.currentTimeMillis() : expiry;
  }

  public boolean isEmpty() {
    return slots != null && slots.length == 0;
  }

  public boolean hasSlots() {
    return slots != null;
  }

  /**
   * Reads the traffic of the tile (source) from its data: the magic "TRAF", a short count of
   * roads, then per road two names, a flag and its segments (see BoxKey.readAll). Empty data
   * means no traffic on the tile. The time it came is kept as the expiry.
   */
  public void readTraffic(byte[] data) throws IOException {
    BoxKey[][] paths = new BoxKey[0][];
    if (data.length > 0) {
      java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
      byte[] magic = new byte[MAGIC_BYTES.length];
      in.readFully(magic);
      for (int i = 0; i < magic.length; i++) {
        if (magic[i] != MAGIC_BYTES[i]) {
          throw new IOException("Bad traffic header @ " + i + " = " + magic[i]);
        }
      }
      paths = new BoxKey[in.readUnsignedShort()][];
      for (int i = 0; i < paths.length; i++) {
        in.readUTF();
        in.readUTF();
        in.readBoolean();
        try {
          paths[i] = BoxKey.readAll(source, in);
        } catch (IllegalArgumentException e) {
          // A heading out of range: the record is bad, as a wrong header is.
          throw new IOException(e.getMessage());
        }
      }
    }
    expiry = System.currentTimeMillis();
    slots = paths;
  }

  public void run() {
  }

  public boolean isReady() {
    return false;
  }

  public long timestamp;

  public BoxKey[][] slots;

  public TileKey source;
  private long expiry;

  public boolean preloaded;

  public CaptchaLoader(TileKey ts) {
    preloaded = true;
    source = ts;
  }

  public CaptchaLoader(FontFactory fontFactory) {
    cache = new Hashtable();
    this.fontFactory = fontFactory;
  }
}
