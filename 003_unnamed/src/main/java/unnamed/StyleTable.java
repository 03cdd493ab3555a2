/*
 * Creates 22 base tags at class load, each from a localized string with a kind and a number. It
 * then binds every role name to one of those same objects and gives four of them ranks 1 to 4 for
 * reportStyleRank. Role names that share a base tag are the same object, so they compare equal
 * anywhere they are used. TAG_304's kind is fixed at load time by whether the device has soft
 * keys.
 */
package unnamed;

import java.util.Hashtable;

/** Predefined tags; some of them carry a rank that is logged when reported. */
public final class StyleTable {
    /**
     * Keyed by tag object through Hashtable's equals and hashCode; values are Integer ranks.
     */
    private static final Hashtable rankByTag;

    /**
     * The number in each base tag's name is the index of the localized string it is created from.
     */
    public static final Tag TAG_25;
    public static final Tag TAG_39;
    public static final Tag TAG_443;
    public static final Tag TAG_562;
    public static final Tag TAG_590;
    public static final Tag TAG_304;
    public static final Tag TAG_13;
    public static final Tag TAG_335;
    public static final Tag TAG_346;
    public static final Tag TAG_1;
    public static final Tag TAG_53;
    public static final Tag TAG_259;
    public static final Tag TAG_83;
    public static final Tag TAG_247;
    public static final Tag TAG_269;
    public static final Tag TAG_511;
    public static final Tag TAG_438;
    public static final Tag TAG_437;
    public static final Tag TAG_129;
    public static final Tag TAG_209;
    public static final Tag TAG_127;
    public static final Tag TAG_443_SINGLE;

    /*
     * The soft-key tags the screens return from getStyle (primary key) and getOverlayStyle
     * (secondary key), and the OK and cancel tags of their text dialogs, named by role. Each
     * stands for one of the tags above; tags that a screen tells apart are distinct objects.
     */
    public static final Tag TAG_OK;
    public static final Tag ACCEPT_TAG;
    public static final Tag CONFIRM;
    public static final Tag TAG_CONFIRM;
    public static final Tag textInputTag;
    public static final Tag tagChange;
    public static final Tag SAVE;
    public static final Tag BACK;
    public static final Tag TAG_BACK;
    public static final Tag CANCEL_TAG;
    public static final Tag styleTag;
    public static final Tag tagPlain;
    public static final Tag refreshTag;
    public static final Tag STYLE_OVERLAY;
    public static final Tag OVERLAY;
    public static final Tag TAG_OVERLAY;
    public static final Tag overlayTag;
    public static final Tag overlayStyleTag;
    public static final Tag OVERLAY_STYLE;
    public static final Tag ROUTE_OVERLAY_STYLE;
    public static final Tag SECONDARY_NAV;
    public static final Tag alternateStyle;
    public static final Tag STYLE_DEFAULT;
    public static final Tag STYLE_FULL;
    public static final Tag defaultStyle;
    public static final Tag screenStyle;
    public static final Tag infoTag;
    public static final Tag BASE;
    public static final Tag HOME;
    public static final Tag ROUTE_STYLE;
    public static final Tag WHATS_NEW_TAG;
    public static final Tag defaultTag;
    public static final Tag PRIMARY_NAV;
    public static final Tag DEFAULT_NAV;
    public static final Tag EMPTY_STATE;
    public static final Tag OFFLINE_NOTICE;
    public static final Tag FIRST_RUN_PROMPT;
    public static final Tag CONSENT_STYLE_TAG;
    public static final Tag CONSENT_OVERLAY_TAG;
    public static final Tag TAG_MENU;
    public static final Tag TAG_OPTIONS;
    public static final Tag TAG_REOPEN;
    public static final Tag TAG_FOCUS;
    public static final Tag REMOVE;
    public static final Tag normalTag;
    public static final Tag flippedTag;
    public static final Tag nestedTag;
    public static final Tag plainTag;
    public static final Tag readyTag;
    public static final Tag busyTag;
    public static final Tag tagNormal;
    public static final Tag tagAlt;
    public static final Tag TAG_DEFAULT_ROUTE;
    public static final Tag TAG_ALT_ROUTE;
    public static final Tag tagDefault;
    public static final Tag tagFallback;
    public static final Tag tagLocked;
    public static final Tag tagSlotA;
    public static final Tag tagSlotB;
    public static final Tag tagSoft;
    public static final Tag singleLineStyle;
    public static final Tag multiLineStyle;
    public static final Tag TAG_TEXT_CHANGE;
    public static final Tag STYLE_MAIN;
    public static final Tag tagEdit;
    public static final Tag tagBack;
    public static final Tag tagAdd;
    public static final Tag styleKey;
    public static final Tag dismissKey;
    public static final Tag TARGET_PRIMARY;
    public static final Tag TARGET_SECONDARY;
    public static final Tag CENTER_ACTION;
    public static final Tag CENTER_ALT_ACTION;

    /**
     * A null tag or one without a rank logs nothing. Otherwise it appends event type 16 under "s"
     * with fields "a=s" and "i=" plus the rank; readyTag (TAG_247) logs i=1.
     */
    public static void reportStyleRank(Tag tag) {
        if (tag != null) {
            Object rank = rankByTag.get(tag);
            if (rank != null) {
                EventLogger.appendEvent((short) 16, "s",
                        EventLogger.joinFields(new String[]{"a=s", new StringBuffer().append("i=").append(rank).toString()}));
            }
        }
    }

    static {
        TAG_25 = Tag.create(LocationReporter.getLocaleString(25), Tag.KIND_THREE, 10);
        TAG_39 = Tag.create(LocationReporter.getLocaleString(39), Tag.KIND_THREE, 10);
        TAG_443 = Tag.create(LocationReporter.getLocaleString(443), Tag.KIND_FOUR, 5);
        TAG_562 = Tag.create(LocationReporter.getLocaleString(562), Tag.KIND_EIGHT, 5);
        TAG_590 = Tag.create(LocationReporter.getLocaleString(590), Tag.KIND_FOUR, 5);
        // Kind KIND_FOUR without soft keys, else KIND_TWO; every alias of TAG_304 inherits this.
        TAG_304 = Tag.create(LocationReporter.getLocaleString(304), !LocationReporter.hasSoftKeys() ? Tag.KIND_FOUR : Tag.KIND_TWO, 10);
        TAG_13 = Tag.create(LocationReporter.getLocaleString(13), Tag.KIND_TWO, 15);
        TAG_335 = Tag.create(LocationReporter.getLocaleString(335), Tag.KIND_TWO, 15);
        TAG_346 = Tag.create(LocationReporter.getLocaleString(346), Tag.KIND_FOUR, 5);
        TAG_1 = Tag.create(LocationReporter.getLocaleString(1), Tag.KIND_FOUR, 5);
        TAG_53 = Tag.create(LocationReporter.getLocaleString(53), Tag.KIND_SEVEN, 7);
        TAG_259 = Tag.create(LocationReporter.getLocaleString(259), Tag.KIND_FOUR, 5);
        TAG_83 = Tag.create(LocationReporter.getLocaleString(83), Tag.KIND_EIGHT, 7);
        TAG_247 = Tag.create(LocationReporter.getLocaleString(247), Tag.KIND_EIGHT, 5);
        TAG_269 = Tag.create(LocationReporter.getLocaleString(269), Tag.KIND_EIGHT, 5);
        TAG_511 = Tag.create(LocationReporter.getLocaleString(511), Tag.KIND_EIGHT, 7);
        TAG_438 = Tag.create(LocationReporter.getLocaleString(438), Tag.KIND_EIGHT, 1);
        TAG_437 = Tag.create(LocationReporter.getLocaleString(437), Tag.KIND_EIGHT, 1);
        TAG_129 = Tag.create(LocationReporter.getLocaleString(129), Tag.KIND_EIGHT, 1);
        TAG_209 = Tag.create(LocationReporter.getLocaleString(209), Tag.KIND_EIGHT, 1);
        TAG_127 = Tag.create(LocationReporter.getLocaleString(127), Tag.KIND_FOUR, 5);
        // Same string as TAG_443 but a different number and a separate object, so tagSlotA can be
        // told apart from the OK tags.
        TAG_443_SINGLE = Tag.create(LocationReporter.getLocaleString(443), Tag.KIND_FOUR, 1);
        // OK tags of dialogs and screens
        TAG_OK = TAG_443;
        ACCEPT_TAG = TAG_443;
        CONFIRM = TAG_443;
        TAG_CONFIRM = TAG_443;
        textInputTag = TAG_443;
        tagChange = TAG_443;
        TAG_TEXT_CHANGE = TAG_443;
        tagEdit = TAG_443;
        // SAVE is TAG_346, distinct from the TAG_443 OK tags.
        SAVE = TAG_346;
        // cancel tags of dialogs
        BACK = TAG_25;
        TAG_BACK = TAG_25;
        CANCEL_TAG = TAG_25;
        styleTag = TAG_25;
        tagPlain = TAG_25;
        STYLE_MAIN = TAG_25;
        tagBack = TAG_25;
        styleKey = TAG_25;
        // the search form's text box reports its cancel (styleTag) as this: the form takes keys again
        TAG_REOPEN = TAG_25;
        // TAG_39 has the same kind and number as TAG_25 but is a separate object, so these two
        // names do not equal the cancel tags.
        refreshTag = TAG_39;
        dismissKey = TAG_39;
        // secondary soft key: back
        STYLE_OVERLAY = TAG_13;
        OVERLAY = TAG_13;
        TAG_OVERLAY = TAG_13;
        overlayTag = TAG_13;
        overlayStyleTag = TAG_13;
        OVERLAY_STYLE = TAG_13;
        ROUTE_OVERLAY_STYLE = TAG_13;
        SECONDARY_NAV = TAG_13;
        alternateStyle = TAG_13;
        plainTag = TAG_13;
        // primary soft key
        STYLE_DEFAULT = TAG_443;
        defaultStyle = TAG_443;
        screenStyle = TAG_443;
        infoTag = TAG_443;
        BASE = TAG_443;
        ROUTE_STYLE = TAG_443;
        WHATS_NEW_TAG = TAG_443;
        defaultTag = TAG_443;
        PRIMARY_NAV = TAG_443;
        DEFAULT_NAV = TAG_443;
        EMPTY_STATE = TAG_443;
        OFFLINE_NOTICE = TAG_443;
        // STYLE_FULL, HOME, TAG_MENU, TAG_OPTIONS and tagSoft share TAG_304.
        STYLE_FULL = TAG_304;
        HOME = TAG_304;
        TAG_MENU = TAG_304;
        TAG_OPTIONS = TAG_304;
        tagSoft = TAG_304;
        // accept and decline
        FIRST_RUN_PROMPT = TAG_1;
        CONSENT_STYLE_TAG = TAG_1;
        CONSENT_OVERLAY_TAG = TAG_53;
        // pairs a screen tells apart
        normalTag = TAG_562;
        flippedTag = TAG_83;
        nestedTag = TAG_269;
        readyTag = TAG_247;
        busyTag = TAG_511;
        tagNormal = TAG_259;
        tagAlt = TAG_127;
        TAG_DEFAULT_ROUTE = TAG_438;
        TAG_ALT_ROUTE = TAG_437;
        tagDefault = TAG_129;
        tagFallback = TAG_209;
        tagLocked = TAG_590;
        tagSlotA = TAG_443_SINGLE;
        tagSlotB = TAG_562;
        singleLineStyle = TAG_590;
        multiLineStyle = TAG_259;
        TAG_FOCUS = TAG_83;
        REMOVE = TAG_269;
        tagAdd = TAG_562;
        // map target soft keys; the centre key acts on the primary one
        TARGET_PRIMARY = TAG_590;
        TARGET_SECONDARY = TAG_335;
        CENTER_ACTION = TAG_590;
        CENTER_ALT_ACTION = TAG_127;
        // Filled after every tag exists; ranks run readyTag 1, busyTag 2, TAG_DEFAULT_ROUTE 3,
        // TAG_ALT_ROUTE 4.
        rankByTag = new Hashtable();
        rankByTag.put(TAG_247, new Integer(1));
        rankByTag.put(TAG_511, new Integer(2));
        rankByTag.put(TAG_438, new Integer(3));
        rankByTag.put(TAG_437, new Integer(4));
    }
}
