package unnamed;

import java.util.Hashtable;

final public class ServiceTable
{

    /**
     * Only the four specs put below have a priority. Any other key finds no entry.
     */
    private static final Hashtable priorityByPort;
    public static final Command2 primaryPort = Command2
			.create(AppConfig.getString(25), Command2.CANCEL, 10);
		/**
		 * Assigned in the static block below. Initializers run in text order, so an initializer
		 * placed before that block would see null here.
		 */
		public static final Command2 baseSpec;
    public static final Command2 secondaryPort = Command2
			.create(AppConfig.getString(39), Command2.CANCEL, 10);
    /**
     * Uses the same AppConfig.getString(443) and Command2.OK as epsilonSpec. Only the last argument
     * differs.
     */
    public static final Command2 secureSpec = Command2
			.create(AppConfig.getString(443), Command2.OK, 5);

    public static final Command2 plainSpec = Command2
			.create(AppConfig.getString(562), Command2.ITEM, 5);
    public static final Command2 fallbackSpec = Command2
			.create(AppConfig.getString(590), Command2.OK, 5);
    /**
     * AppConfig.b() is read once at class load. A later change to that setting does not alter this
     * field.
     */
    public static final Command2 carrierSpec = Command2.create(
			AppConfig.getString(304),
			AppConfig.isTouchScreen() ? Command2.BACK : Command2.OK, 10);
    public static final Command2 hostSpec = Command2.create(AppConfig
			.getString(13), Command2.BACK, 15);
    public static final Command2 proxySpec = Command2
			.create(AppConfig.getString(335), Command2.BACK, 15);
    public static final Command2 dnsSpec = Command2
			.create(AppConfig.getString(346), Command2.OK, 5);
    public static final Command2 pushSpec = Command2
			.create(AppConfig.getString(1), Command2.OK, 5);
    public static final Command2 syncSpec = Command2
			.create(AppConfig.getString(53), Command2.EXIT, 7);
    public static final Command2 mailSpec = Command2
			.create(AppConfig.getString(259), Command2.OK, 5);
    public static final Command2 cacheSpec = Command2
			.create(AppConfig.getString(83), Command2.ITEM, 7);
    public static final Command2 keepAliveSpec = Command2
			.create(AppConfig.getString(247), Command2.ITEM, 5);
    public static final Command2 retrySpec = Command2
			.create(AppConfig.getString(269), Command2.ITEM, 5);
    public static final Command2 streamSpec = Command2
			.create(AppConfig.getString(511), Command2.ITEM, 7);

    public static final Command2 alphaSpec = Command2.create(AppConfig.getString(438), Command2.ITEM, 1);
    public static final Command2 betaSpec = Command2.create(AppConfig.getString(437), Command2.ITEM, 1);
		static {
			baseSpec = Command2.create(AppConfig.getString(129), Command2.ITEM, 1);
		}
    public static final Command2 gammaSpec = Command2.create(AppConfig.getString(209), Command2.ITEM, 1);
    public static final Command2 deltaSpec = Command2.create(AppConfig.getString(127), Command2.OK, 5);
    public static final Command2 epsilonSpec = Command2.create(AppConfig.getString(443), Command2.OK, 1);
		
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
    public static final Command2 OK = dnsSpec;
    public static final Command2 CONFIRM = dnsSpec;
    public static final Command2 DONE = secureSpec;
    public static final Command2 SAVE = mailSpec;
    public static final Command2 SELECT = pushSpec;
    public static final Command2 NAVIGATE = fallbackSpec;
    public static final Command2 STOP_NAVIGATION = epsilonSpec;
    public static final Command2 CANCEL = primaryPort;
    public static final Command2 CLOSE = secondaryPort;
    public static final Command2 BACK = hostSpec;
    public static final Command2 BACK_TO_LIST = hostSpec;
    public static final Command2 backSpec = proxySpec;
    public static final Command2 BACK_THEME = proxySpec;
    public static final Command2 EXIT = syncSpec;
    public static final Command2 OPTIONS = carrierSpec;
    public static final Command2 MENU = cacheSpec;
    public static final Command2 ZOOM_IN = keepAliveSpec;
    public static final Command2 ZOOM_OUT = retrySpec;
    public static final Command2 HASH = streamSpec;
    public static final Command2 THEME = gammaSpec;
    public static final Command2 DEFAULT_THEME = baseSpec;
    public static final Command2 standard = alphaSpec;
    public static final Command2 alternate = betaSpec;
    
}
