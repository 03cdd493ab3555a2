/*
 * Holds static AttributedText schemas, built entirely in the static initializer. Every object is
 * constructed before any put chain runs, so a schema can be nested inside another regardless of
 * declaration order. Each put chain adds entries made of a code, a number and an optional default
 * or nested schema; the put calls chain, so one expression describes a whole message. Nested
 * groups are either another static schema or an inline AttributedText named by a string, such as
 * REQUEST_ELEMENT.
 */
package unnamed;

public final class MessageSchemas
{
	public static final AttributedText schema1080;
	
	public static final AttributedText schema1081;
	
	public static final AttributedText schema1082;
	
	public static final AttributedText schema1083;

	
	public static final AttributedText schema1084;
	
	public static final AttributedText schema1085;
	
	public static final AttributedText schema1086;
	
	public static final AttributedText schema1087;
	
	public static final AttributedText schema1088;
	
	public static final AttributedText schema1089;
	
	public static final AttributedText schema1090;
	
	public static final AttributedText schema1091;
	
	public static final AttributedText schema1092;
	
	public static final AttributedText schema1093;
	
	public static final AttributedText schema1094;
	
	public static final AttributedText schema1095;
	
	public static final AttributedText schema1096;
	
	public static final AttributedText schema1097;
	
	public static final AttributedText schema1098;
	
	public static final AttributedText schema1099;
	
	public static final AttributedText schema1100;
	
	public static final AttributedText schema1101;
	
	public static final AttributedText schema1102;
	
	public static final AttributedText schema1103;
	
	public static final AttributedText schema1104;
	
	public static final AttributedText schema1105;
	
	public static final AttributedText schema1106;
	
	static {
		schema1081 = new AttributedText();
		schema1082 = new AttributedText();
		schema1083 = new AttributedText();
		schema1084 = new AttributedText();
		schema1085 = new AttributedText();
		schema1086 = new AttributedText();
		schema1087 = new AttributedText();
		schema1088 = new AttributedText();
		schema1089 = new AttributedText();
		schema1090 = new AttributedText();
		schema1091 = new AttributedText();
		new AttributedText();
		schema1092 = new AttributedText();
		schema1093 = new AttributedText();
		schema1094 = new AttributedText();
		schema1095 = new AttributedText();
		new AttributedText();
		schema1096 = new AttributedText();
		schema1097 = new AttributedText();
		schema1098 = new AttributedText();
		schema1099 = new AttributedText();
		schema1100 = new AttributedText();
		schema1101 = new AttributedText();
		schema1102 = new AttributedText();
		schema1103 = new AttributedText();
		schema1104 = new AttributedText();
		schema1105 = new AttributedText();
		schema1106 = new AttributedText();
		schema1080 = new AttributedText();
		
		// Defaults are stored as Long objects, as here with -1, -9999 and 0. Entries without a
		// default pass null.
		schema1081.put(277, 1, null).put(277, 2, null).put(533, 3, new Long(-1)).put(533, 4, new Long(-1)).put(533, 5, new Long(-9999)).put(533, 6, new Long(0))
		.put(533, 7, new Long(-1)).put(533, 8, null);
		// Entries 1, 3 and 4 reuse schema1081 as their nested schema. This works because
		// schema1081 was created above, and its own chain runs on the line before.
		schema1082.put(283, 1, schema1081).put(275, 2, null).put(1051, 3, schema1081).put(1051, 4, schema1081).put(533, 5, new Long(0));
		schema1083.put(283, 1, null).put(283, 2, null);
		schema1084.put(281, 1, null).put(277, 2, null);
		schema1085.put(1049, 1, null).put(1051, 2, schema1084);
		schema1086.put(281, 1, null).put(277, 2, null).put(283, 3, null).put(539, 4, null).put(539, 5, null);
		schema1087.put(533, 1, null).put(533, 2, null).put(533, 3, null).put(533, 4, null);
		schema1088.put(539, 1, null).put(537, 2, null).put(533, 3, null).put(533, 4, null).put(1051, 5, null).put(531, 6, null).put(536, 7, null).put(533, 8, null)
		.put(537, 9, null).put(533, 10, null).put(533, 11, null).put(533, 12, null).put(533, 13, null).put(539, 14, null).put(537, 15, null);
		schema1089.put(539, 1, null).put(539, 2, null).put(539, 3, null);
		schema1090.put(533, 1, null).put(537, 2, null).put(537, 3, null).put(533, 4, null).put(533, 5, null);
		schema1091.put(537, 1, null).put(537, 2, null).put(533, 3, null);
		schema1092.put(281, 1, null).put(537, 2, null).put(537, 3, null).put(537, 4, null).put(537, 5, null).put(539, 6, null).put(539, 7, null).put(537, 8, null);
		schema1093.put(537, 1, null).put(537, 2, null).put(533, 3, null).put(533, 4, null).put(537, 5, null).put(533, 6, null);
		schema1094.put(537, 1, null).put(537, 2, null);
		// Numbering continues across nesting levels: REQUEST_ELEMENT holds 2, 3, 6, 16 and 99,
		// while its inner key element holds 4, 5, 7 and 8.
		schema1095.put(1050, 1, new AttributedText("REQUEST_ELEMENT").put(277, 2, null).put(1050, 3, new AttributedText("REQUEST_ELEMENT_KEY_ELEMENT").put(277, 4, null).put(537, 5, null)
				.put(539, 7, null).put(539, 8, null)).put(539, 6, null).put(531, 16, null).put(539, 99, null));
		schema1096.put(277, 1, null).put(1050, 2, new AttributedText("REPLY_ELEMENT").put(277, 3, null));
		schema1097.put(281, 1, null).put(277, 2, null).put(536, 3, null).put(539, 4, null).put(539, 5, null);
		// Here REQUEST_ELEMENT holds 2, 8 and 99, entry 8 nesting schema1097, while the key
		// element holds 3 through 6.
		schema1098.put(1050, 1, new AttributedText("REQUEST_ELEMENT").put(1050, 2, new AttributedText("REQUEST_ELEMENT_KEY_ELEMENT").put(277, 3, null).put(537, 4, null)
				.put(539, 5, null).put(539, 6, null)).put(539, 8, schema1097).put(539, 99, null));
		schema1099.put(277, 1, null).put(1050, 2, new AttributedText("REPLY_ELEMENT").put(277, 3, null).put(539, 4, null).put(1051, 5, null));
		schema1100.put(539, 1, null).put(539, 2, null).put(539, 3, null).put(539, 4, null).put(539, 99, null);
		schema1101.put(283, 1, null).put(1051, 2, null).put(539, 3, null).put(1051, 4, null);
		// The one default that is not a Long or a schema is ProtoMessage.trueValue.
		schema1102.put(535, 1, new Long(1)).put(536, 2, ProtoMessage.trueValue).put(539, 3, null);
		schema1103.put(277, 1, null).put(539, 2, null).put(1051, 3, null);
		schema1104.put(277, 1, null).put(1051, 2, schema1103).put(537, 3, null);
		schema1105.put(279, 1, null).put(279, 2, null);
		schema1106.put(281, 1, null).put(537, 2, null).put(533, 3, null).put(533, 4, null).put(533, 5, null);
		// schema1080 is constructed last, yet its chain refers to schema1106, which already exists
		// and is filled on the previous line.
		schema1080.put(275, 1, null).put(1051, 2, schema1106).put(533, 3, new Long(0));
	}
}
