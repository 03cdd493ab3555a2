package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Used in four roles: the start/end spec of a directions request (a ComponentHost that the
 * directions wizard fills and the route classes are built from); a date and time entry form
 * shown over the app that reports its commands to an ActionHandler; a cached remote icon (its
 * data, key and the character it is drawn under); a display style of a place; and the wait of
 * the sign-in screen for its CAPTCHA; and the report of a street-level image (request type 49)
 * that the report form (OptionsScreen) sends.
 */
public final class DateInputForm implements ComponentHost, CommandListener, CaptchaWaiter, ServerRequest {

    // ---------------------------------------------------------------- route spec

    public Waypoint start;
    public Waypoint end;
    /** The request settings record; may be null. */
    public DataRecord store;
    /** Told when the spec has been used; may be null. */
    public Object callback;

    public DateInputForm() {
    }

    public DateInputForm(Waypoint start, Waypoint end) {
        this.start = start;
        this.end = end;
    }

    public DateInputForm(Waypoint start, Waypoint end, Object callback) {
        this(start, end);
        this.callback = callback;
    }

    public DateInputForm(Waypoint start, Waypoint end, DataRecord settings) {
        this(start, end);
        this.store = settings;
    }

    public DataRecord getHeader() {
        return store;
    }

    /** The coordinates of the ends that have them, start first. */
    public Item[] getItems() {
        int count = 0;
        Item[] both = new Item[2];
        if (start != null && start.coordinates != null) {
            both[count++] = start.coordinates;
        }
        if (end != null && end.coordinates != null) {
            both[count++] = end.coordinates;
        }
        Item[] items = new Item[count];
        System.arraycopy(both, 0, items, 0, count);
        return items;
    }

    public Waypoint getStartLimit() {
        return start;
    }

    public Waypoint getEndLimit() {
        return end;
    }

    public void setStartLimit(Waypoint waypoint) {
        start = waypoint;
    }

    public void setEndLimit(Waypoint waypoint) {
        end = waypoint;
    }

    /** The index of the item for the step value, kept within the known ends. */
    public int measureSize(int value) {
        int last = getItems().length - 1;
        return value < 0 ? 0 : Math.min(value, Math.max(last, 0));
    }

    /** The zoom level that shows both ends; the current one while fewer than two are known. */
    public ZoomLevel resolveView(TileMapController controller) {
        Item[] items = getItems();
        return items.length >= 2 ? controller.zoomToBounds(items, null) : controller.currentScale();
    }

    // ---------------------------------------------------------------- date and time entry

    private Display display;
    private ActionHandler listener;
    private String title;
    private MenuCommand confirmAction;
    private MenuCommand cancelAction;
    private Command confirmCommand;
    private Command cancelCommand;
    private Form form;
    private DateField field;
    private Displayable previous;
    private Date date;
    private int inputMode = DateField.DATE_TIME;

    /**
     * A form with one date field titled title; its two commands are reported to listener as
     * confirm and cancel.
     */
    public DateInputForm(Display display, ActionHandler listener, String title, MenuCommand confirm, MenuCommand cancel) {
        this.display = display;
        this.listener = listener;
        this.title = title;
        this.confirmAction = confirm;
        this.cancelAction = cancel;
        confirmCommand = new Command(confirm.label, Command.OK, confirm.priority);
        cancelCommand = new Command(cancel.label, Command.CANCEL, cancel.priority);
    }

    public void setDate(Date date) {
        this.date = date;
        if (field != null) {
            field.setDate(date);
        }
    }

    /** The date last confirmed or set. */
    public Date getDate() {
        return date;
    }

    /** DateField.DATE (1), TIME (2) or DATE_TIME (3); takes effect on the next show. */
    public void setInputMode(int mode) {
        if (mode != inputMode) {
            inputMode = mode;
            form = null;
        }
    }

    public void show() {
        Displayable current = display.getCurrent();
        if (form == null || current != form) {
            previous = current;
        }
        if (form == null) {
            form = new Form(title);
            field = new DateField(title, inputMode);
            form.append(field);
            form.addCommand(confirmCommand);
            form.addCommand(cancelCommand);
            form.setCommandListener(this);
        }
        field.setDate(date != null ? date : new Date());
        display.setCurrent(form);
    }

    /** Confirm keeps the entered date; either command returns to the screen shown before. */
    public void commandAction(Command command, Displayable displayable) {
        if (command == confirmCommand && field.getDate() != null) {
            date = field.getDate();
        }
        display.setCurrent(previous);
        listener.handleAction(command == cancelCommand ? cancelAction : confirmAction, this);
    }

    // ---------------------------------------------------------------- remote icon

    public byte[] data;
    /** The key of the icon; it is also what the cache saves as the icon's time. */
    public long startTime;
    public char code;
    private ImageWrapper image;
    /** The data the image was decoded from; new data makes decodeBytes decode again. */
    private byte[] decoded;

    /** An icon of the cache; image may be null, it is then decoded from data when first drawn. */
    public DateInputForm(RemoteIconCache cache, byte[] data, long key, char code, ImageWrapper image) {
        this.data = data;
        this.startTime = key;
        this.code = code;
        this.image = image;
        this.decoded = image != null ? data : null;
    }

    /** The icon image, decoded from its data on first use; null when the data is no image. */
    public static ImageWrapper decodeBytes(DateInputForm icon) {
        if (icon.data != null && icon.decoded != icon.data) {
            icon.decoded = icon.data;
            try {
                icon.image = new ImageWrapper(Image.createImage(icon.data, 0, icon.data.length));
            } catch (IllegalArgumentException e) {
                EventLog.recordError("ICON", e);
                icon.image = null;
            }
        }
        return icon.image;
    }

    public static char getCode(DateInputForm icon) {
        return icon.code;
    }

    // ---------------------------------------------------------------- place style

    /** The name of the style, by which pages of the place refer to its image. */
    public String name;
    /** 0 when the image of the style can be used. */
    public int status;
    /** The image data of the style; null when the record has none. */
    public byte[] payload;

    /**
     * A style of a place record (field 100 of the place): field 1 name, field 2 status, field 3
     * image data (optional).
     */
    public static DateInputForm fromStore(DataRecord record) {
        DateInputForm style = new DateInputForm();
        style.name = record.getString(1);
        style.status = record.getInt(2);
        style.payload = record.hasKey(3) ? record.getBytes(3) : null;
        return style;
    }

    // ---------------------------------------------------------------- sign-in CAPTCHA

    private LoginScreen login;

    /** Waits for the CAPTCHA of the sign-in screen, which shows a message until then. */
    public DateInputForm(LoginScreen screen) {
        this.login = screen;
    }

    /**
     * The CAPTCHA arrived (image null when none is needed or none came): the sign-in form is
     * shown with it and keeps its token.
     */
    public void deliver(byte[] image, String token) {
        ImageWrapper picture = null;
        if (image != null) {
            try {
                picture = new ImageWrapper(Image.createImage(image, 0, image.length));
            } catch (IllegalArgumentException e) {
                EventLog.recordError("CAPTCHA", e);
            }
        }
        LoginScreen.setLogoImage(this.login, picture);
        LoginScreen.setToken(this.login, token);
        LoginScreen.setMode(this.login, 1);
        LoginScreen.showLoginForm(this.login);
    }

    // ---------------------------------------------------------------- image report (type 49)

    /** The report form the reply goes to. */
    private OptionsScreen reportForm;
    /**
     * What is sent: field 1 the reporter (1 its kind, 2 the CAPTCHA token 3 and answer 4),
     * field 2 the report (3 image title, 4 point, 5 reason, 6 reason text, 7 phone, 8 name,
     * 9 heading).
     */
    private DataRecord report;
    /** The reply: 1 done, 2 the step (1 step number, 2 the CAPTCHA: 3 image, 4 token), 3 the problem (4). */
    private DataRecord reportReply;

    /** The first request of the form: it asks which step the report starts at, and a CAPTCHA. */
    public static DateInputForm create(OptionsScreen form) {
        DateInputForm request = new DateInputForm();
        request.reportForm = form;
        request.report = new DataRecord(null);
        reporterRecord(request.report, false, null, null);
        return request;
    }

    /** The report itself, with what the form fields hold and the CAPTCHA token and answer. */
    public static DateInputForm createSubmission(OptionsScreen form, String title, Item point, int heading,
            int reason, String reasonText, String phone, String name, String captchaToken, String captchaAnswer) {
        DateInputForm request = new DateInputForm();
        request.reportForm = form;
        request.report = new DataRecord(null);
        reporterRecord(request.report, true, captchaToken, captchaAnswer);
        DataRecord details = new DataRecord(null);
        details.setString(3, title);
        if (point != null) {
            details.setRecord(4, EmptyTile.encodeItem(point));
        }
        details.setInt(5, reason);
        details.setString(6, reasonText);
        details.setString(7, phone);
        details.setString(8, name);
        details.setInt(9, TileMapController.isqrt(heading));
        request.report.setRecord(2, details);
        return request;
    }

    /** Field 1 of a report: the reporter kind (field 1, 16 = 2) and, with a CAPTCHA, its token and answer. */
    private static void reporterRecord(DataRecord report, boolean withCaptcha, String token, String answer) {
        DataRecord reporter = new DataRecord(null);
        DataRecord kind = new DataRecord(null);
        kind.setInt(16, 2);
        reporter.setRecord(1, kind);
        if (withCaptcha) {
            DataRecord captcha = new DataRecord(null);
            captcha.setString(3, token);
            captcha.setString(4, answer);
            reporter.setRecord(2, captcha);
        }
        report.setRecord(1, reporter);
    }

    public int getOrder() {
        return 49;
    }

    /** A report goes out as soon as it is made. */
    public boolean isReady() {
        return this.report != null;
    }

    /** The report record, after its length. */
    public void write(DataOutput out) throws IOException {
        byte[] bytes = this.report.toByteArray();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** Keeps the reply and hands it to the form. */
    public void read(DataInput in) throws IOException {
        this.reportReply = Checker.readBag(null, in);
        this.reportForm.onResponse(this);
    }

    /** The report was taken. */
    public boolean isReportDone() {
        return this.reportReply.getFlag(1);
    }

    /** The step the form is at: 0 nothing to do, 1 show the form, 2 a field is wrong, 3 the CAPTCHA answer is wrong. */
    public int getReportStep() {
        return (int) Checker.getLongValueOrZero(this.reportReply.getRecord(2), 1);
    }

    /** Which field is wrong at step 2: 0 the report was refused, 1 nothing more to say, 2 the phone. */
    public int getReportProblem() {
        return (int) Checker.getLongValueOrZero(this.reportReply.getRecord(3), 4);
    }

    /** The CAPTCHA image of the reply, or null. */
    public ImageWrapper getCaptchaImage() {
        DataRecord captcha = Checker.getChild(this.reportReply.getRecord(2), 2);
        byte[] bytes = captcha != null && captcha.hasKey(3) ? captcha.getBytes(3) : null;
        return bytes == null ? null : AppConfig.getServices().getCodec().decode(bytes, 0, bytes.length);
    }

    /** The token of the CAPTCHA of the reply, sent back with its answer. */
    public String getCaptchaToken() {
        DataRecord captcha = Checker.getChild(this.reportReply.getRecord(2), 2);
        return captcha != null ? captcha.getString(4) : null;
    }
}
