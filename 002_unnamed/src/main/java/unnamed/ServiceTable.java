package unnamed;

import java.util.Hashtable;

/**
 * Holds the menu commands the screens share. Each is created once at class load from a label
 * string, a command type and a last argument, and the named aliases at the end hold the same
 * objects. Static initializers run top to bottom, so baseSpec is filled in its own block and the
 * aliases follow every spec they copy.
 */
final public class ServiceTable
{

    /**
     * Ranks 1 to 4 for keepAliveSpec, streamSpec, alphaSpec and betaSpec, filled in the last
     * static block.
     */
    private static final Hashtable priorityByPort;
    /**
     * RecentListScreen passes this with dnsSpec to the text entry it creates.
     */
    public static final MenuCommand primaryPort = MenuCommand
			.create(AppConfig.getString(25), MenuCommand.CANCEL, 10);
		/**
		 * A blank final, assigned in the static block that runs between betaSpec and gammaSpec.
		 */
		public static final MenuCommand baseSpec;
    public static final MenuCommand secondaryPort = MenuCommand
			.create(AppConfig.getString(39), MenuCommand.CANCEL, 10);
    /**
     * Uses the same AppConfig.getString(443) and MenuCommand.OK as epsilonSpec. Only the last argument
     * differs.
     */
    public static final MenuCommand secureSpec = MenuCommand
			.create(AppConfig.getString(443), MenuCommand.OK, 5);

    public static final MenuCommand plainSpec = MenuCommand
			.create(AppConfig.getString(562), MenuCommand.ITEM, 5);
    public static final MenuCommand fallbackSpec = MenuCommand
			.create(AppConfig.getString(590), MenuCommand.OK, 5);
    /**
     * The type is fixed at class load: BACK on a touch screen, OK otherwise.
     */
    public static final MenuCommand carrierSpec = MenuCommand.create(
			AppConfig.getString(304),
			AppConfig.isTouchScreen() ? MenuCommand.BACK : MenuCommand.OK, 10);
    /**
     * hostSpec and proxySpec are both BACK commands with last argument 15, so only their labels
     * differ.
     */
    public static final MenuCommand hostSpec = MenuCommand.create(AppConfig
			.getString(13), MenuCommand.BACK, 15);
    public static final MenuCommand proxySpec = MenuCommand
			.create(AppConfig.getString(335), MenuCommand.BACK, 15);
    /**
     * Used both as OK and as CONFIRM.
     */
    public static final MenuCommand dnsSpec = MenuCommand
			.create(AppConfig.getString(346), MenuCommand.OK, 5);
    public static final MenuCommand pushSpec = MenuCommand
			.create(AppConfig.getString(1), MenuCommand.OK, 5);
    /**
     * The only EXIT command in the table.
     */
    public static final MenuCommand syncSpec = MenuCommand
			.create(AppConfig.getString(53), MenuCommand.EXIT, 7);
    public static final MenuCommand mailSpec = MenuCommand
			.create(AppConfig.getString(259), MenuCommand.OK, 5);
    public static final MenuCommand cacheSpec = MenuCommand
			.create(AppConfig.getString(83), MenuCommand.ITEM, 7);
    public static final MenuCommand keepAliveSpec = MenuCommand
			.create(AppConfig.getString(247), MenuCommand.ITEM, 5);
    public static final MenuCommand retrySpec = MenuCommand
			.create(AppConfig.getString(269), MenuCommand.ITEM, 5);
    public static final MenuCommand streamSpec = MenuCommand
			.create(AppConfig.getString(511), MenuCommand.ITEM, 7);

    public static final MenuCommand alphaSpec = MenuCommand.create(AppConfig.getString(438), MenuCommand.ITEM, 1);
    public static final MenuCommand betaSpec = MenuCommand.create(AppConfig.getString(437), MenuCommand.ITEM, 1);
		static {
			baseSpec = MenuCommand.create(AppConfig.getString(129), MenuCommand.ITEM, 1);
		}
    public static final MenuCommand gammaSpec = MenuCommand.create(AppConfig.getString(209), MenuCommand.ITEM, 1);
    public static final MenuCommand deltaSpec = MenuCommand.create(AppConfig.getString(127), MenuCommand.OK, 5);
    public static final MenuCommand epsilonSpec = MenuCommand.create(AppConfig.getString(443), MenuCommand.OK, 1);
		
		static {
			priorityByPort = new Hashtable();
			priorityByPort.put(keepAliveSpec, new Integer(1));
			priorityByPort.put(streamSpec, new Integer(2));
			priorityByPort.put(alphaSpec, new Integer(3));
			priorityByPort.put(betaSpec, new Integer(4));
		}

    /*
     * The names the screens and the engine use for the specs above. The labels are hidden, so each
     * name is matched to a spec by its command type and by where the callers put it (confirm and
     * cancel of a text entry, left or right soft key, the options command that ToolBar expands).
     */
    public static final MenuCommand OK = dnsSpec;
    /**
     * An alias holds the same reference, so == matches a command under either of its names.
     */
    public static final MenuCommand CONFIRM = dnsSpec;
    public static final MenuCommand DONE = secureSpec;
    public static final MenuCommand SAVE = mailSpec;
    public static final MenuCommand SELECT = pushSpec;
    public static final MenuCommand NAVIGATE = fallbackSpec;
    public static final MenuCommand STOP_NAVIGATION = epsilonSpec;
    public static final MenuCommand CANCEL = primaryPort;
    public static final MenuCommand CLOSE = secondaryPort;
    /**
     * BACK and BACK_TO_LIST share hostSpec, and backSpec and BACK_THEME share proxySpec, so a
     * handler cannot tell the names in each pair apart.
     */
    public static final MenuCommand BACK = hostSpec;
    public static final MenuCommand BACK_TO_LIST = hostSpec;
    public static final MenuCommand backSpec = proxySpec;
    public static final MenuCommand BACK_THEME = proxySpec;
    public static final MenuCommand EXIT = syncSpec;
    public static final MenuCommand OPTIONS = carrierSpec;
    public static final MenuCommand MENU = cacheSpec;
    public static final MenuCommand ZOOM_IN = keepAliveSpec;
    public static final MenuCommand ZOOM_OUT = retrySpec;
    public static final MenuCommand HASH = streamSpec;
    public static final MenuCommand THEME = gammaSpec;
    public static final MenuCommand DEFAULT_THEME = baseSpec;
    public static final MenuCommand standard = alphaSpec;
    public static final MenuCommand alternate = betaSpec;
    
}
