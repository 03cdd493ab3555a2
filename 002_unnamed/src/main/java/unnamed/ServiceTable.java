package unnamed;

import java.util.Hashtable;

final public class ServiceTable
{

    /**
     * Only the four specs put below have a priority. Any other key finds no entry.
     */
    private static final Hashtable priorityByPort;
    public static final Command2 primaryPort = Command2
			.a(AppConfig.a(25), Command2.e, 10);
		/**
		 * Assigned in the static block below. Initializers run in text order, so an initializer
		 * placed before that block would see null here.
		 */
		public static final Command2 baseSpec;
    public static final Command2 secondaryPort = Command2
			.a(AppConfig.a(39), Command2.e, 10);
    /**
     * Uses the same AppConfig.a(443) and Command2.f as epsilonSpec. Only the last argument
     * differs.
     */
    public static final Command2 secureSpec = Command2
			.a(AppConfig.a(443), Command2.f, 5);

    public static final Command2 plainSpec = Command2
			.a(AppConfig.a(562), Command2.i, 5);
    public static final Command2 fallbackSpec = Command2
			.a(AppConfig.a(590), Command2.f, 5);
    /**
     * AppConfig.b() is read once at class load. A later change to that setting does not alter this
     * field.
     */
    public static final Command2 carrierSpec = Command2.a(
			AppConfig.a(304),
			AppConfig.b() ? Command2.d : Command2.f, 10);
    public static final Command2 hostSpec = Command2.a(AppConfig
			.a(13), Command2.d, 15);
    public static final Command2 proxySpec = Command2
			.a(AppConfig.a(335), Command2.d, 15);
    public static final Command2 dnsSpec = Command2
			.a(AppConfig.a(346), Command2.f, 5);
    public static final Command2 pushSpec = Command2
			.a(AppConfig.a(1), Command2.f, 5);
    public static final Command2 syncSpec = Command2
			.a(AppConfig.a(53), Command2.h, 7);
    public static final Command2 mailSpec = Command2
			.a(AppConfig.a(259), Command2.f, 5);
    public static final Command2 cacheSpec = Command2
			.a(AppConfig.a(83), Command2.i, 7);
    public static final Command2 keepAliveSpec = Command2
			.a(AppConfig.a(247), Command2.i, 5);
    public static final Command2 retrySpec = Command2
			.a(AppConfig.a(269), Command2.i, 5);
    public static final Command2 streamSpec = Command2
			.a(AppConfig.a(511), Command2.i, 7);

    public static final Command2 alphaSpec = Command2.a(AppConfig.a(438), Command2.i, 1);
    public static final Command2 betaSpec = Command2.a(AppConfig.a(437), Command2.i, 1);
		static {
			baseSpec = Command2.a(AppConfig.a(129), Command2.i, 1);
		}
    public static final Command2 gammaSpec = Command2.a(AppConfig.a(209), Command2.i, 1);
    public static final Command2 deltaSpec = Command2.a(AppConfig.a(127), Command2.f, 5);
    public static final Command2 epsilonSpec = Command2.a(AppConfig.a(443), Command2.f, 1);
		
		static {
			priorityByPort = new Hashtable();
			priorityByPort.put(keepAliveSpec, new Integer(1));
			priorityByPort.put(streamSpec, new Integer(2));
			priorityByPort.put(alphaSpec, new Integer(3));
			priorityByPort.put(betaSpec, new Integer(4));
		}
    
}
