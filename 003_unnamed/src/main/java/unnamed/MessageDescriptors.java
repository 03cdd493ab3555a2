/*
 * Builds a fixed set of AttributedText trees when the class is initialized and exposes each tree
 * root through a public static final field. The class has no methods, so callers only read these
 * fields. Field initializers and static blocks run in textual order: every DESCRIPTOR_ field is
 * first assigned a fresh AttributedText, and only then does the last static block fill them with
 * chained put(int, int, Object) calls. Because every field is assigned before that block starts, a
 * put call may pass any field, including one whose own put calls appear further down.
 */
package unnamed;

/**
 * No constructor is declared, so Java supplies a public no-argument one; an instance gives access
 * to nothing beyond the static fields.
 */
public final class MessageDescriptors {
	/**
	 * Each field is final, which fixes the reference but not the object: the put calls in the last
	 * static block change these objects after they are assigned. The number in a field name
	 * follows neither declaration order (1161 is declared after 1226) nor the order in which the
	 * block fills the fields.
	 */
	public static final AttributedText DESCRIPTOR_1201 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1202 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1203 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1204 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1205 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1206 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1207 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1208 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1209 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1210 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1211 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1212 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1213 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1214 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1215 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1216 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1217 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1218 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1219 = new AttributedText();

	static {
		// instance created but never stored
		new AttributedText();
	}

	public static final AttributedText DESCRIPTOR_1220 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1221 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1222 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1223 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1224 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1225 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1226 = new AttributedText();
	/**
	 * From here the odd-numbered fields 1161 through 1189 are declared, and the even-numbered ones
	 * from 1160 come near the end; within this class the split only affects where each name is
	 * declared.
	 */
	public static final AttributedText DESCRIPTOR_1161 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1163 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1165 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1167 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1169 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1171 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1173 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1175 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1177 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1179 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1181 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1183 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1185 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1187 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1189 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1190 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1191 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1192 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1193 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1194 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1195 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1196 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1197 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1198 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1199 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1200 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1133 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1134 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1135 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1136 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1137 = new AttributedText();

	static {
		// instance created but never stored
		new AttributedText();
	}

	public static final AttributedText DESCRIPTOR_1138 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1139 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1140 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1141 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1142 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1143 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1144 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1145 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1146 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1147 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1148 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1149 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1150 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1151 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1152 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1153 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1154 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1155 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1156 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1157 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1158 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1107 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1108 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1109 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1110 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1111 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1112 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1113 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1114 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1115 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1116 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1117 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1118 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1119 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1120 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1121 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1122 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1123 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1124 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1125 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1126 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1127 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1128 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1129 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1130 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1131 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1132 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1159 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1160 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1162 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1164 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1166 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1168 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1170 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1172 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1174 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1176 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1178 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1180 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1182 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1184 = new AttributedText();
	public static final AttributedText DESCRIPTOR_1186 = new AttributedText();
	/**
	 * This is the last field declared before the static block that fills them. A new descriptor
	 * that the block calls put on must also be declared above that block, because Java rejects
	 * using a static field by simple name in a static initializer that appears before the field's
	 * declaration.
	 */
	public static final AttributedText DESCRIPTOR_1188 = new AttributedText();

	static {
		// Runs once, as the last step of class initialization, after every field above holds its
		// AttributedText. Each .put in a chain is called on the value returned by the call before
		// it, and the parentheses, not the indentation, decide which chain a call belongs to.
		// Across this block, codes 1051 and 283 are always paired with a field of this class, 539
		// with a field or null, and 538, 1050 and 282 with a new AttributedText built from a
		// string that carries its own nested chain.
		DESCRIPTOR_1201.put(536, 1, null).put(540, 2, null);
		// Both entries share code 540 and differ only in their second arguments, 1 and 2; the
		// REQUEST chain below passes this field under code 1051 with second argument 31, while
		// DESCRIPTOR_1201 goes in under 539 with 29.
		DESCRIPTOR_1202.put(540, 1, null).put(540, 2, null);
		// Only two calls act on DESCRIPTOR_1203 itself: put(1050, 1, REQUEST text) and, after that
		// whole nested expression closes, put(540, 33, null). Inside REQUEST, the .put(540, 4,
		// null) that looks indented under REQUEST_FEATURED_MAPS follows the closing parenthesis of
		// the call with second argument 19, so REQUEST_FEATURED_MAPS holds only 20 and REQUEST
		// gets 4. Across the outer chain and its four nested texts, every second argument from 1
		// to 37 except 24 appears exactly once.
		DESCRIPTOR_1203
				.put(1050, 1,
						new AttributedText("REQUEST")
								.put(533, 2, Long.valueOf(-1))
								.put(540, 3, null)
								.put(1050, 19,
										new AttributedText(
												"REQUEST_FEATURED_MAPS").put(
												284, 20, null)).put(540, 4,
												null).put(1043, 22, null)
								.put(1045, 23, null).put(533, 5, Long.valueOf(-1))
								.put(1050, 12, new AttributedText("REQUEST_EDIT_INFO")
										.put(277, 6, null)
										.put(533, 7, Long.valueOf(-1)).put(540, 8, null)
										.put(540, 21, null)).put(533, 9, null).put(533, 10, null)
								.put(533, 11, null).put(540, 14, null)
								.put(540, 13, null).put(540, 26, null)
								.put(536, 15, null).put(540, 17, null)
								.put(531, 18, null).put(540, 16, null)
								.put(540, 25, null).put(540, 27, null)
								.put(536, 30, null).put(536, 28, null)
								.put(539, 29, DESCRIPTOR_1201)
								.put(1051, 31, DESCRIPTOR_1202).put(540, 32, null)
								.put(538, 34,
										new AttributedText("REQUEST_MLOG")
												.put(277, 35, null)
												.put(540, 36, null)
												.put(531, 37, null)))
				.put(540, 33, null);

		// DESCRIPTOR_1204 is passed directly into 1207, 1208, 1118, 1122, 1123 and 1170, and into
		// the nested texts DATA_PROPERTIES of 1168, REQUEST_BODY of 1174 and PANORAMA_VISITED of
		// 1178; its own put calls run here, before any of those.
		DESCRIPTOR_1204.put(277, 1, null).put(277, 2, null);
		DESCRIPTOR_1205.put(289, 1, null).put(289, 2, null);
		DESCRIPTOR_1206.put(277, 1, null).put(277, 2, null)
				.put(277, 3, null);
		// Second arguments 1 to 14 each appear once across this chain and its two nested texts:
		// POLY_LINE sits at 3 with 4 to 6 inside it, POLYGON at 7 with 8 to 12, and the outer
		// chain resumes at 13. DESCRIPTOR_1204, 1205 and 1206 are filled just above, before being
		// passed here.
		DESCRIPTOR_1207
				.put(277, 1, null)
				.put(539, 2, DESCRIPTOR_1204)
				.put(538, 3,
						new AttributedText("POLY_LINE").put(533, 4, null)
								.put(533, 5, null).put(537, 6, null))
				.put(538, 7,
						new AttributedText("POLYGON").put(533, 8, null)
								.put(533, 9, null).put(537, 10, null)
								.put(533, 11, null).put(1049, 12, null))
				.put(539, 13, DESCRIPTOR_1206).put(539, 14,
						DESCRIPTOR_1205);
		// Passes DESCRIPTOR_1204 under code 283, while 1207 passes the same field under 539, so
		// the code is chosen per call and is not fixed per descriptor.
		DESCRIPTOR_1208.put(283, 1, DESCRIPTOR_1204).put(277, 2, null)
				.put(277, 3, null).put(533, 4, null);
		DESCRIPTOR_1209.put(277, 1, null).put(277, 2, null)
				.put(277, 3, null).put(277, 4, null);
		// DESCRIPTOR_1217 is passed here at second argument 12, but its own put calls only run
		// further down the block; the field already holds its AttributedText, so the reference is
		// not null, yet none of the put calls made on it below have run at this point.
		DESCRIPTOR_1210.put(277, 1, null).put(284, 2, null)
				.put(539, 3, DESCRIPTOR_1208).put(533, 4, Long.valueOf(0L))
				.put(533, 5, Long.valueOf(9L))
				.put(536, 6, ProtoMessage.BOOLEAN_TRUE)
				.put(536, 7, ProtoMessage.BOOLEAN_FALSE)
				.put(536, 8, ProtoMessage.BOOLEAN_FALSE).put(537, 9, null)
				.put(540, 10, null).put(539, 11, null)
				.put(539, 12, DESCRIPTOR_1217)
				.put(536, 13, ProtoMessage.BOOLEAN_FALSE)
				.put(536, 14, ProtoMessage.BOOLEAN_FALSE)
				.put(536, 15, ProtoMessage.BOOLEAN_FALSE)
				.put(533, 16, null)
				.put(536, 17, ProtoMessage.BOOLEAN_FALSE)
				.put(536, 18, ProtoMessage.BOOLEAN_FALSE)
				.put(536, 19, ProtoMessage.BOOLEAN_FALSE)
				.put(536, 20, ProtoMessage.BOOLEAN_TRUE)
				.put(533, 21, Long.valueOf(0L)).put(533, 22, Long.valueOf(128L));
		// Refers ahead as well: DESCRIPTOR_1214 and DESCRIPTOR_1212 receive their entries in the
		// next statements, after being passed here under code 1051 with second arguments 8 and 9.
		DESCRIPTOR_1211.put(277, 1, null).put(540, 2, null)
				.put(540, 3, null).put(540, 4, null)
				.put(536, 5, ProtoMessage.BOOLEAN_FALSE).put(540, 6, null)
				.put(539, 7, DESCRIPTOR_1208).put(1051, 8, DESCRIPTOR_1214)
				.put(1051, 9, DESCRIPTOR_1212).put(1052, 10, null)
				.put(533, 11, Long.valueOf(0L)).put(533, 12, Long.valueOf(0L))
				.put(533, 13, Long.valueOf(-1L)).put(540, 14, null)
				.put(540, 15, null);
		// Passed into 1211 and, at second argument 94, into the KML_INFO text inside 1214.
		DESCRIPTOR_1212.put(1052, 1, null).put(540, 2, null)
				.put(540, 3, null).put(540, 4, null).put(540, 5, null)
				.put(540, 6, null).put(540, 7, null).put(540, 8, null)
				.put(533, 9, null);
		// Holds seven entries, all with code 540 and null; it is passed into 1214 at second
		// argument 101 and into 1130 at 3.
		DESCRIPTOR_1213.put(540, 1, null).put(540, 2, null)
				.put(540, 3, null).put(540, 4, null).put(540, 5, null)
				.put(540, 6, null).put(540, 7, null);
		// Across this outer chain and its six nested texts no second argument repeats. The long
		// run of 540 entries skips 70 to 73 because AD_INFO takes 70 and holds 71 to 73, plus 115
		// and 116; FRIEND_PROFILE_INFO takes 110 and holds 111 to 114, 121, 122, 125 and 127 to
		// 136. Numbers 97 to 99 and 103 to 109 appear nowhere in this tree. DEPRECATED_5 is a
		// nested text with no put calls of its own.
		DESCRIPTOR_1214.put(277, 1, null).put(540, 2, null)
				.put(539, 3, DESCRIPTOR_1207).put(1052, 4, null)
				.put(538, 5, new AttributedText("DEPRECATED_5")).put(540, 6, null)
				.put(540, 7, null).put(540, 8, null).put(540, 9, null)
				.put(540, 10, null).put(540, 11, null)
				.put(1050, 12,
						new AttributedText("ENHANCED_CONTENT").put(284, 13, null)
								.put(1052, 14, null).put(1052, 15, null)
								.put(284, 16, null))
				.put(540, 17, null).put(1050, 18, new AttributedText("REFERENCE")
						.put(284, 19, null).put(284, 20, null).put(284, 21, null))
				.put(536, 22, ProtoMessage.BOOLEAN_TRUE).put(540, 23, null)
				.put(540, 24, null).put(540, 25, null).put(540, 26, null)
				.put(540, 27, null).put(540, 28, null).put(540, 29, null)
				.put(540, 30, null).put(540, 31, null).put(540, 32, null)
				.put(540, 33, null).put(540, 34, null).put(540, 35, null)
				.put(540, 36, null).put(540, 37, null).put(540, 38, null)
				.put(540, 39, null).put(540, 40, null).put(540, 41, null)
				.put(540, 42, null).put(540, 43, null).put(540, 44, null)
				.put(540, 45, null).put(540, 46, null).put(540, 47, null)
				.put(540, 48, null).put(540, 49, null).put(540, 50, null)
				.put(540, 51, null).put(540, 52, null).put(540, 53, null)
				.put(540, 54, null).put(540, 55, null).put(540, 56, null)
				.put(540, 57, null).put(540, 58, null).put(540, 59, null)
				.put(540, 60, null).put(540, 61, null).put(540, 62, null)
				.put(540, 63, null).put(540, 64, null).put(540, 65, null)
				.put(540, 66, null).put(540, 67, null).put(540, 68, null)
				.put(540, 69, null).put(540, 74, null).put(540, 75, null)
				.put(540, 76, null).put(540, 77, null).put(540, 78, null)
				.put(540, 79, null).put(540, 80, null).put(540, 81, null)
				.put(540, 82, null).put(540, 83, null).put(540, 84, null)
				.put(540, 85, null).put(540, 86, null).put(540, 87, null)
				.put(540, 88, null).put(540, 89, null)
				.put(538, 90,
						new AttributedText("KML_INFO").put(1052, 91, null)
								.put(540, 92, null).put(540, 93, null)
								.put(539, 94, DESCRIPTOR_1212).put(540, 95, null)
								.put(536, 96, ProtoMessage.BOOLEAN_TRUE))
				.put(1051, 100, DESCRIPTOR_1215).put(539, 101, DESCRIPTOR_1213)
				.put(540, 102, null)
				.put(538, 110,
						new AttributedText("FRIEND_PROFILE_INFO")
								.put(275, 111, null).put(284, 112, null)
								.put(540, 113, null).put(531, 114, null)
								.put(533, 135, null).put(531, 121, null)
								.put(533, 122, null).put(533, 125, null)
								.put(540, 127, null).put(277, 128, null)
								.put(280, 129, null).put(531, 130, null)
								.put(531, 131, Long.valueOf(2400000L))
								.put(536, 132, ProtoMessage.BOOLEAN_FALSE)
								.put(536, 133, ProtoMessage.BOOLEAN_FALSE)
								.put(536, 134, ProtoMessage.BOOLEAN_FALSE)
								.put(540, 136, null))
				.put(538, 70, new AttributedText("AD_INFO").put(284, 71, null)
						.put(540, 72, null).put(540, 73, null).put(540, 115, null)
						.put(540, 116, null)).put(540, 117, null)
				.put(539, 118, DESCRIPTOR_1216).put(534, 119, null)
				.put(533, 120, null)
				.put(536, 123, ProtoMessage.BOOLEAN_FALSE).put(540, 124, null)
				.put(536, 126, ProtoMessage.BOOLEAN_FALSE)
				.put(536, 137, ProtoMessage.BOOLEAN_FALSE)
				.put(536, 138, ProtoMessage.BOOLEAN_FALSE).put(540, 139, null);
		DESCRIPTOR_1215.put(540, 1, null).put(277, 2, null)
				.put(537, 3, null);
		// Second arguments are 1, 4, 5 and 6, leaving 2 and 3 unused; this field is passed into
		// 1214 at 118 and into 1148 at 6.
		DESCRIPTOR_1216.put(533, 1, null).put(533, 4, null)
				.put(1045, 5, null).put(540, 6, null);
		// DESCRIPTOR_1217 gets its entries only here, after 1210 already passed it; it then goes
		// into 1220, 1161, 1155, 1157 and the TILES text of 1170. Its second arguments jump from 3
		// to 16.
		DESCRIPTOR_1217.put(533, 1, null).put(533, 2, null)
				.put(533, 3, null).put(1045, 16, null)
				.put(536, 17, ProtoMessage.BOOLEAN_FALSE)
				.put(536, 18, ProtoMessage.BOOLEAN_TRUE);
		// DESCRIPTOR_1218 is passed twice into both 1173 (at 8 and 9) and 1175 (at 4 and 5), each
		// time under code 539, so one field can appear under several second arguments of the same
		// chain.
		DESCRIPTOR_1218.put(275, 1, null).put(545, 2, null);
		DESCRIPTOR_1219.put(536, 1, ProtoMessage.BOOLEAN_TRUE).put(280, 2, null)
				.put(280, 3, null);
		// DESCRIPTOR_1220 is then passed into 1174 under code 283 at second argument 1.
		DESCRIPTOR_1220.put(283, 1, DESCRIPTOR_1217).put(538, 2,
				new AttributedText("ANSWER").put(284, 3, null).put(284, 4, null));
		DESCRIPTOR_1221.put(277, 1, null).put(538, 2,
				new AttributedText("QUESTION").put(281, 3, null).put(284, 4, null));
		// Refers ahead to DESCRIPTOR_1223, filled on the next line; 1222 itself goes into 1226,
		// 1108 and 1117, each time under code 1051.
		DESCRIPTOR_1222.put(533, 1, Long.valueOf(1L)).put(284, 2, null)
				.put(540, 3, null).put(1051, 4, DESCRIPTOR_1223);
		DESCRIPTOR_1223.put(284, 1, null).put(284, 2, null);
		DESCRIPTOR_1224.put(284, 1, null).put(1052, 2, null);
		DESCRIPTOR_1225.put(284, 1, null).put(1051, 2, DESCRIPTOR_1224);
		DESCRIPTOR_1226.put(1051, 1, DESCRIPTOR_1222);
		DESCRIPTOR_1161.put(539, 1, DESCRIPTOR_1217)
				.put(533, 2, Long.valueOf(1L)).put(1043, 3, null);
		// The call with second argument 17 comes before the one with 1, and this class does not
		// sort them; the nested ICON_DEFINITION text holds 2 and 3.
		DESCRIPTOR_1163.put(533, 17, Long.valueOf(1L)).put(1050, 1,
				new AttributedText("ICON_DEFINITION").put(290, 2, null)
						.put(537, 3, null));
		DESCRIPTOR_1165.put(540, 1, null).put(539, 2, DESCRIPTOR_1207)
				.put(540, 3, null).put(536, 4, ProtoMessage.BOOLEAN_FALSE);
		DESCRIPTOR_1167.put(284, 1, null).put(540, 2, null)
				.put(540, 3, null);
		// DESCRIPTOR_1179 is passed at second argument 10 but only gets its entries later in the
		// block. Apart from the fields and the four boolean constants, the only non-null third
		// arguments here are the Longs at 4, 5, 7 and the 545 entry at 8.
		DESCRIPTOR_1169
				.put(1045, 1, null)
				.put(1051, 2, DESCRIPTOR_1165)
				.put(539, 3, DESCRIPTOR_1218)
				.put(533, 4, Long.valueOf(0L))
				.put(533, 5, Long.valueOf(3L))
				.put(539, 6, DESCRIPTOR_1161)
				.put(533, 7, Long.valueOf(0L))
				.put(545, 8, Long.valueOf(0L))
				.put(539, 9, DESCRIPTOR_1208)
				.put(1051, 10, DESCRIPTOR_1179)
				.put(536, 11, ProtoMessage.BOOLEAN_FALSE)
				.put(536, 12, ProtoMessage.BOOLEAN_TRUE)
				.put(536, 13, ProtoMessage.BOOLEAN_FALSE)
				.put(536, 14, ProtoMessage.BOOLEAN_FALSE);
		// WAYPOINT_FEEDBACK holds 6, 7 and 15, and the outer chain goes from 14 to 16 without 15;
		// TRIP holds 9 and ALTERNATE_MODE holds 18. DESCRIPTOR_1175, 1179 and 1185 are all filled
		// later in the block.
		DESCRIPTOR_1171.put(277, 1, null)
				.put(1045, 2, null)
				.put(539, 3, DESCRIPTOR_1218)
				.put(533, 4, null)
				.put(1050, 5,
						new AttributedText("WAYPOINT_FEEDBACK")
								.put(277, 6, null).put(1051, 7, DESCRIPTOR_1165)
								.put(540, 15, null))
				.put(1050, 8, new AttributedText("TRIP").put(1051, 9, DESCRIPTOR_1175))
				.put(539, 10, DESCRIPTOR_1163).put(540, 11, null)
				.put(1051, 12, DESCRIPTOR_1167).put(533, 13, Long.valueOf(0L))
				.put(1051, 14, DESCRIPTOR_1179).put(1051, 16, DESCRIPTOR_1185)
				.put(1050, 17, new AttributedText("ALTERNATE_MODE").put(277, 18, null));
		// Second arguments run 1 to 22 and then jump to 100 and 101, the same pair that ends 1175
		// below; code 546 appears only here, at 12. DESCRIPTOR_1187 is filled later.
		DESCRIPTOR_1173.put(533, 1, Long.valueOf(0L)).put(540, 2, null)
				.put(533, 3, null).put(533, 4, null).put(533, 5, null)
				.put(540, 6, null).put(540, 7, null).put(539, 8, DESCRIPTOR_1218)
				.put(539, 9, DESCRIPTOR_1218).put(533, 10, null).put(540, 11, null)
				.put(546, 12, null).put(540, 13, null)
				.put(536, 14, ProtoMessage.BOOLEAN_TRUE).put(533, 15, null)
				.put(540, 16, null).put(1045, 17, null).put(1052, 18, null)
				.put(533, 19, null).put(533, 20, null).put(533, 21, null)
				.put(1051, 22, DESCRIPTOR_1187).put(540, 100, null)
				.put(540, 101, null);
		// DESCRIPTOR_1173 is already filled by the statement above; the OFFSET_POLYLINE text holds
		// 8 and 9 and passes DESCRIPTOR_1207 under code 283.
		DESCRIPTOR_1175.put(533, 1, null).put(533, 2, null).put(533, 3, null)
				.put(539, 4, DESCRIPTOR_1218).put(539, 5, DESCRIPTOR_1218)
				.put(540, 6, null)
				.put(1050, 7,
						new AttributedText("OFFSET_POLYLINE")
								.put(283, 8, DESCRIPTOR_1207).put(537, 9, null))
				.put(1051, 10, DESCRIPTOR_1173).put(533, 11, null)
				.put(540, 100, null).put(540, 101, null);
		// ALLOWABLE_VALUES at 4 holds only 6, and the outer chain resumes at 7, leaving 5 unused;
		// 1177 is passed into 1183, which in turn goes into 1111.
		DESCRIPTOR_1177.put(277, 1, null).put(284, 2, null).put(277, 3, null)
				.put(1050, 4, new AttributedText("ALLOWABLE_VALUES").put(540, 6, null))
				.put(277, 7, null);
		DESCRIPTOR_1179.put(277, 1, null).put(533, 2, null);
		DESCRIPTOR_1183.put(1051, 1, DESCRIPTOR_1177);
		DESCRIPTOR_1185.put(540, 1, null).put(540, 2, null).put(540, 3, null);
		DESCRIPTOR_1187.put(533, 1, null).put(540, 2, null).put(540, 3, null)
				.put(540, 4, null);
		// DESCRIPTOR_1189 holds a single entry; each of the eleven descriptors that pass it (1194,
		// 1195, 1197, 1200, 1134, 1136, 1138, 1140, 1142, 1145, 1162) does so as put(283, 2,
		// DESCRIPTOR_1189) right after put(277, 1, null).
		DESCRIPTOR_1189.put(277, 1, null);
		// Passed under code 283 into 1191 and 1196, and under 539 into 1113 and 1115.
		DESCRIPTOR_1190.put(277, 1, null).put(536, 2, null).put(533, 3, null);
		DESCRIPTOR_1191.put(283, 1, DESCRIPTOR_1190)
				.put(536, 2, ProtoMessage.BOOLEAN_FALSE);
		DESCRIPTOR_1192.put(283, 1, DESCRIPTOR_1207).put(533, 2, null)
				.put(540, 3, null).put(536, 4, ProtoMessage.BOOLEAN_FALSE)
				.put(531, 5, null).put(536, 6, null);
		DESCRIPTOR_1193.put(277, 1, null).put(275, 2, null).put(275, 3, null);
		// The Long 2400000 here also appears in FRIEND_PROFILE_INFO at second argument 131 of
		// 1214, both under code 531; DESCRIPTOR_1191 and 1193 are already filled.
		DESCRIPTOR_1194.put(277, 1, null).put(283, 2, DESCRIPTOR_1189)
				.put(539, 3, DESCRIPTOR_1191).put(531, 4, Long.valueOf(180000L))
				.put(531, 5, Long.valueOf(2400000L)).put(1051, 6, DESCRIPTOR_1193)
				.put(536, 7, null);
		DESCRIPTOR_1195.put(277, 1, null).put(283, 2, DESCRIPTOR_1189)
				.put(539, 3, DESCRIPTOR_1191);
		DESCRIPTOR_1196.put(283, 1, DESCRIPTOR_1190);
		DESCRIPTOR_1197.put(277, 1, null).put(283, 2, DESCRIPTOR_1189);
		DESCRIPTOR_1198.put(537, 1, null).put(540, 2, null).put(533, 3, null)
				.put(533, 4, null);
		DESCRIPTOR_1199.put(540, 1, null).put(540, 2, null).put(533, 3, null)
				.put(539, 4, DESCRIPTOR_1198).put(540, 5, null).put(536, 6, null);
		DESCRIPTOR_1200.put(277, 1, null).put(283, 2, DESCRIPTOR_1189);
		// All eight entries pass null, using only codes 1043 and 1052.
		DESCRIPTOR_1133.put(1043, 1, null).put(1052, 2, null).put(1052, 3, null)
				.put(1043, 4, null).put(1043, 5, null).put(1043, 6, null)
				.put(1043, 7, null).put(1043, 8, null);
		DESCRIPTOR_1134.put(277, 1, null).put(283, 2, DESCRIPTOR_1189);
		DESCRIPTOR_1135.put(277, 1, null).put(536, 2, ProtoMessage.BOOLEAN_TRUE);
		// Second arguments 1 to 13 each appear once across the outer chain and its two nested
		// texts: CONTACT holds 4, 5, 6, 12, 7 and 11 in that call order, and DEPRECATED_8 holds 9,
		// 10 and 13. The Long 0 at 7 is one of only two 277 entries with a non-null value, the
		// other being in 1125.
		DESCRIPTOR_1136.put(277, 1, null).put(283, 2, DESCRIPTOR_1189)
				.put(1050, 3,
						new AttributedText("CONTACT").put(275, 4, null)
								.put(284, 5, null).put(540, 6, null)
								.put(280, 12, null).put(277, 7, Long.valueOf(0L))
								.put(536, 11, ProtoMessage.BOOLEAN_FALSE))
				.put(1050, 8,
						new AttributedText("DEPRECATED_8").put(284, 9, null)
								.put(1043, 10, null).put(533, 13, null));
		DESCRIPTOR_1137.put(533, 1, null).put(531, 2, null);
		// DESCRIPTOR_1137 is passed under 283 into the nested GROUP text here and into GROUP_SPEC
		// of 1139, and under 1051 into CONTACT of 1140.
		DESCRIPTOR_1138.put(277, 1, null).put(283, 2, DESCRIPTOR_1189)
				.put(1050, 3, new AttributedText("GROUP")
						.put(283, 4, DESCRIPTOR_1137).put(540, 5, null));
		DESCRIPTOR_1139.put(1050, 1,
				new AttributedText("GROUP_SPEC").put(283, 2, DESCRIPTOR_1137)
						.put(533, 3, null));
		DESCRIPTOR_1140.put(277, 1, null).put(283, 2, DESCRIPTOR_1189)
				.put(1050, 3,
						new AttributedText("CONTACT").put(531, 4, null)
								.put(540, 5, null).put(540, 6, null).put(277, 7, null)
								.put(280, 8, null)
								.put(1051, 9, DESCRIPTOR_1137));
		DESCRIPTOR_1141.put(1043, 1, null).put(1043, 2, null);
		DESCRIPTOR_1142.put(277, 1, null).put(283, 2, DESCRIPTOR_1189);
		DESCRIPTOR_1143.put(275, 1, null).put(277, 2, null).put(277, 3, null);
		DESCRIPTOR_1144.put(1051, 1, DESCRIPTOR_1143);
		DESCRIPTOR_1145.put(277, 1, null).put(283, 2, DESCRIPTOR_1189).put(
				1050, 3,
				new AttributedText("PROFILE_PHOTO").put(537, 4, null));
		// DESCRIPTOR_1147 is filled on the next line, after being passed here at 18.
		// DISPLAY_FILTER at 6 holds 61, 62, 63 and 65, and the outer chain resumes at 8, so 7 and
		// 64 are unused.
		DESCRIPTOR_1146.put(284, 1, null).put(540, 2, null)
				.put(540, 3, null).put(533, 4, Long.valueOf(1L))
				.put(533, 5, Long.valueOf(2L))
				.put(538, 6,
						new AttributedText("DISPLAY_FILTER")
								.put(533, 61, Long.valueOf(0L)).put(533, 62, Long.valueOf(21L))
								.put(540, 63, "")
								.put(539, 65, DESCRIPTOR_1208)).put(531, 8, null)
				.put(531, 9, null).put(536, 10, null).put(536, 11, null)
				.put(536, 12, null).put(540, 13, null).put(540, 14, null)
				.put(533, 15, null).put(536, 16, ProtoMessage.BOOLEAN_FALSE)
				.put(1049, 17, null).put(1051, 18, DESCRIPTOR_1147);
		DESCRIPTOR_1147.put(284, 1, null).put(284, 2, null);
		DESCRIPTOR_1148.put(284, 1, null).put(284, 2, null).put(540, 3, null)
				.put(540, 4, null).put(536, 5, ProtoMessage.BOOLEAN_TRUE)
				.put(539, 6, DESCRIPTOR_1216).put(533, 7, null);
		DESCRIPTOR_1149.put(284, 1, null).put(284, 2, null)
				.put(539, 3, DESCRIPTOR_1214);
		// CLICKABLE_POLYLINE and CLICKABLE_POLYGON are nested texts with no put calls;
		// CLICKABLE_ICON holds 31 to 36 and passes DESCRIPTOR_1206 at 31.
		DESCRIPTOR_1150
				.put(277, 1, null)
				.put(1051, 2, DESCRIPTOR_1148)
				.put(538, 3,
						new AttributedText("CLICKABLE_ICON")
								.put(539, 31, DESCRIPTOR_1206).put(533, 32, null)
								.put(533, 33, null).put(533, 34, null).put(533, 35, null)
								.put(533, 36, null))
				.put(538, 4, new AttributedText("CLICKABLE_POLYLINE"))
				.put(538, 5, new AttributedText("CLICKABLE_POLYGON"));
		DESCRIPTOR_1151.put(283, 1, DESCRIPTOR_1209).put(537, 2, null)
				.put(1051, 3, DESCRIPTOR_1150);
		// The nested LAYERS_RESPONSE text is the only entry and numbers its own entries from 11;
		// DESCRIPTOR_1150 and 1147 were filled above.
		DESCRIPTOR_1152.put(1050, 1, new AttributedText("LAYERS_RESPONSE")
				.put(284, 11, null).put(1051, 12, DESCRIPTOR_1150)
				.put(1051, 13, DESCRIPTOR_1147));
		DESCRIPTOR_1153.put(539, 1, DESCRIPTOR_1208);
		DESCRIPTOR_1154.put(1051, 1, DESCRIPTOR_1146);
		// LAYERS_REQUEST numbers its entries 21 and 22; DESCRIPTOR_1209 and 1217 were filled
		// earlier.
		DESCRIPTOR_1155
				.put(533, 1, Long.valueOf(128L))
				.put(1050, 2,
						new AttributedText("LAYERS_REQUEST").put(284, 21, null)
								.put(1051, 22, DESCRIPTOR_1147))
				.put(1051, 3, DESCRIPTOR_1209).put(539, 4, DESCRIPTOR_1217);
		DESCRIPTOR_1156.put(283, 1, DESCRIPTOR_1152).put(1051, 2,
				DESCRIPTOR_1151);
		DESCRIPTOR_1157.put(284, 1, null).put(284, 2, null)
				.put(539, 3, DESCRIPTOR_1217);
		DESCRIPTOR_1158.put(539, 1, DESCRIPTOR_1149);
		DESCRIPTOR_1107.put(533, 1, Long.valueOf(0L)).put(540, 2, null)
				.put(539, 3, DESCRIPTOR_1208);
		DESCRIPTOR_1108.put(277, 1, null).put(533, 2, null).put(540, 3, null)
				.put(1051, 4, DESCRIPTOR_1224).put(1051, 5, DESCRIPTOR_1222)
				.put(1051, 6, DESCRIPTOR_1146);
		// DESCRIPTOR_1110 is passed here and filled on the next line, while DESCRIPTOR_1171 was
		// filled earlier.
		DESCRIPTOR_1109
				.put(540, 1, null)
				.put(539, 2, DESCRIPTOR_1171)
				.put(1051, 3, DESCRIPTOR_1110)
				.put(533, 4, Long.valueOf(0L))
				.put(533, 5, null)
				.put(536, 6, ProtoMessage.BOOLEAN_TRUE);
		DESCRIPTOR_1110.put(533, 1, Long.valueOf(0L)).put(540, 2, null);
		DESCRIPTOR_1111.put(539, 1, DESCRIPTOR_1183).put(536, 2,
				ProtoMessage.BOOLEAN_FALSE);
		DESCRIPTOR_1112.put(1050, 1,
				new AttributedText("WAYPOINT").put(539, 2, DESCRIPTOR_1165)
						.put(539, 3, DESCRIPTOR_1110));
		// Second arguments 3 and 4 are unused; the nested text at 5 holds 6 to 9, and
		// DESCRIPTOR_1211 and 1193 were filled earlier.
		DESCRIPTOR_1113.put(539, 1, DESCRIPTOR_1190)
				.put(539, 2, DESCRIPTOR_1211)
				.put(1050, 5,
						new AttributedText("PROFILE_PHOTO_RESPONSE_GAIA_IDS")
								.put(531, 6, null).put(537, 7, null)
								.put(537, 8, null).put(540, 9, null))
				.put(1051, 10, DESCRIPTOR_1193);
		DESCRIPTOR_1114.put(533, 1, null).put(536, 2, null).put(531, 3, null)
				.put(531, 4, null);
		DESCRIPTOR_1115.put(539, 1, DESCRIPTOR_1114).put(539, 2,
				DESCRIPTOR_1190).put(1051, 3, DESCRIPTOR_1193);
		DESCRIPTOR_1116.put(1050, 1,
				new AttributedText("LAYER_STATE").put(277, 2, null)
						.put(281, 3, null));
		DESCRIPTOR_1117.put(1051, 1, DESCRIPTOR_1222);
		DESCRIPTOR_1118.put(283, 1, DESCRIPTOR_1204)
				.put(278, 2, null)
				.put(538, 3,
						new AttributedText("REQUEST_REVIEWS").put(533, 4, null)
								.put(533, 5, null));
		// 1119 wraps 1120, which wraps 1121 under code 1051; the three are filled in consecutive
		// statements, outermost first.
		DESCRIPTOR_1119.put(539, 1, DESCRIPTOR_1120).put(540, 2, null);
		DESCRIPTOR_1120.put(533, 1, null).put(533, 2, null)
				.put(1051, 3, DESCRIPTOR_1121).put(533, 4, null);
		// Second arguments start at 4 and run to 14, with DESCRIPTOR_1218 passed at 10.
		DESCRIPTOR_1121
				.put(533, 4, null)
				.put(533, 5, null)
				.put(540, 6, null)
				.put(540, 7, null)
				.put(540, 8, null)
				.put(540, 9, null)
				.put(539, 10, DESCRIPTOR_1218)
				.put(540, 11, null)
				.put(540, 12, null)
				.put(540, 13, null)
				.put(540, 14, null);
		DESCRIPTOR_1122.put(283, 2, DESCRIPTOR_1204);
		DESCRIPTOR_1123.put(277, 1, null).put(1043, 2, null)
				.put(539, 3, DESCRIPTOR_1204).put(533, 4, null)
				.put(533, 5, null);
		DESCRIPTOR_1124.put(277, 1, null).put(540, 2, null)
				.put(540, 3, null).put(540, 4, null)
				.put(533, 5, Long.valueOf(0L)).put(540, 6, null);
		DESCRIPTOR_1125.put(277, 1, Long.valueOf(0L)).put(536, 2,
				ProtoMessage.BOOLEAN_FALSE);
		DESCRIPTOR_1126.put(1050, 1,
				new AttributedText("NOTICE").put(284, 2, null)
						.put(540, 3, null)
						.put(536, 4, ProtoMessage.BOOLEAN_FALSE))
				.put(539, 5, null);
		DESCRIPTOR_1127.put(534, 2, null).put(284, 4, null);
		// RESPONSE holds 2, 3, 4, 6 and 7, skipping 5; code 278 appears only here and in 1118.
		DESCRIPTOR_1128.put(1050, 1,
				new AttributedText("RESPONSE").put(284, 2, null)
						.put(277, 3, null).put(278, 4, null).put(537, 6, null)
						.put(284, 7, null));
		DESCRIPTOR_1129.put(277, 1, null);
		// DESCRIPTOR_1129 and 1213 were filled earlier; 1130 is passed on into 1132 under code
		// 1051 in the statement after next.
		DESCRIPTOR_1130.put(283, 1, DESCRIPTOR_1129).put(1052, 2,
				null).put(539, 3, DESCRIPTOR_1213);
		DESCRIPTOR_1131.put(283, 1, DESCRIPTOR_1207)
				.put(533, 2, Long.valueOf(1L)).put(539, 3, DESCRIPTOR_1208)
				.put(536, 4, ProtoMessage.BOOLEAN_TRUE);
		DESCRIPTOR_1132.put(277, 1, null).put(1051, 2, DESCRIPTOR_1130);
		// Every field passed here (1211, 1146, 1152, 1151) was filled earlier in the block.
		DESCRIPTOR_1159.put(283, 1, DESCRIPTOR_1211)
				.put(539, 2, DESCRIPTOR_1146)
				.put(539, 3, DESCRIPTOR_1152)
				.put(1051, 4, DESCRIPTOR_1151);
		DESCRIPTOR_1160.put(533, 1, Long.valueOf(0L)).put(534, 2, null)
				.put(540, 3, null).put(533, 4, null).put(540, 5, null)
				.put(533, 6, null);
		DESCRIPTOR_1162.put(277, 1, null).put(283, 2, DESCRIPTOR_1189);
		DESCRIPTOR_1164.put(533, 1, Long.valueOf(0L)).put(533, 2, Long.valueOf(0L))
				.put(540, 3, null).put(1052, 4, null).put(540, 5, null)
				.put(540, 6, null).put(539, 7, DESCRIPTOR_1205).put(539, 8,
						DESCRIPTOR_1208);
		DESCRIPTOR_1166.put(533, 1, Long.valueOf(0L)).put(540, 2, null)
				.put(540, 3, null).put(540, 4, null);
		// Code 282 appears only in these three calls. DATA_PROPERTIES at 1 holds 2 to 17 with 17
		// put third, PROJECTION_PROPERTIES at 33 holds 34 to 41, and ANNOTATION_PROPERTIES at 49
		// holds 50 and 51 plus 53 to 57 through its nested link text at 52. Long.valueOf(2000)
		// receives an int literal widened to long, giving the same Long as 2000L.
		DESCRIPTOR_1168
				.put(
						282,
						1,
						new AttributedText("DATA_PROPERTIES")
								.put(536, 2, ProtoMessage.BOOLEAN_FALSE)
								.put(533, 3, Long.valueOf(0L))
								.put(533, 17, Long.valueOf(2000))
								.put(277, 4, null)
								.put(277, 5, null)
								.put(533, 6, Long.valueOf(512L))
								.put(533, 7, Long.valueOf(512L))
								.put(284, 8, null)
								.put(533, 9, Long.valueOf(4L))
								.put(283, 10, DESCRIPTOR_1204)
								.put(540, 11, "")
								.put(540, 12, "")
								.put(540, 13, "").put(277, 14, null)
								.put(277, 15, null)
								.put(533, 16, Long.valueOf(1L)))
				.put(
						282,
						33,
						new AttributedText("PROJECTION_PROPERTIES")
								.put(533, 34, Long.valueOf(0L))
								.put(533, 35, Long.valueOf(0L))
								.put(533, 36, Long.valueOf(0L))
								.put(533, 37, Long.valueOf(0L))
								.put(533, 38, Long.valueOf(3L))
								.put(533, 39, Long.valueOf(80000000L))
								.put(533, 40, Long.valueOf(-90000000L))
								.put(533, 41, Long.valueOf(90000000L)))
				.put(
						282,
						49,
						new AttributedText("ANNOTATION_PROPERTIES")
								.put(533, 50, Long.valueOf(450000L))
								.put(533, 51, Long.valueOf(500000L))
								.put(1050, 52, new AttributedText("ANNOTATION_PROPERTIES_LINK")
										.put(533, 53, Long.valueOf(0L))
										.put(284, 54, null)
										.put(533, 55, Long.valueOf(-2130839438L))
										.put(540, 56, "").put(540, 57, "")));
		// The entry at 52 is put third, before 17. TILES at 33 holds 34 to 36 and its nested
		// TILES_INDEX at 37, which holds 39 and 40, so 38 is unused.
		DESCRIPTOR_1170
				.put(540, 1, null)
				.put(539, 2, DESCRIPTOR_1204)
				.put(533, 52, Long.valueOf(-1L))
				.put(538, 17,
						new AttributedText("METADATA").put(536, 18, ProtoMessage.BOOLEAN_FALSE))
				.put(538, 33,
						new AttributedText("TILES").put(283, 34, DESCRIPTOR_1217)
								.put(277, 35, null).put(277, 36, null)
								.put(1050, 37, new AttributedText("TILES_INDEX")
										.put(277, 39, null).put(277, 40, null)))
				.put(536, 49, null)
				.put(536, 50, ProtoMessage.BOOLEAN_FALSE)
				.put(536, 51, ProtoMessage.BOOLEAN_FALSE);
		// Passes DESCRIPTOR_1168, filled just above. TILES at 17 holds 19 to 21 and TILES_TILE at
		// 22, which holds 23 to 25, so 18 is unused.
		DESCRIPTOR_1172
				.put(540, 2, null)
				.put(539, 3, DESCRIPTOR_1168)
				.put(
						538,
						17,
						new AttributedText("TILES").put(277, 19, null)
								.put(277, 20, null).put(277, 21, null)
								.put(1050, 22,
										new AttributedText("TILES_TILE")
												.put(277, 23, null).put(277, 24, null)
												.put(281, 25, null)))
				.put(540, 33, null).put(536, 34, ProtoMessage.BOOLEAN_FALSE);
		// DESCRIPTOR_1220 goes in at 1; REQUEST_BODY at 2 holds 3 to 10 and passes DESCRIPTOR_1204
		// at 4.
		DESCRIPTOR_1174
				.put(283, 1, DESCRIPTOR_1220)
				.put(538, 2,
						new AttributedText("REQUEST_BODY").put(284, 3, null)
								.put(283, 4, DESCRIPTOR_1204).put(277, 5, null)
								.put(284, 6, null).put(284, 7, null)
								.put(284, 8, null).put(533, 9, Long.valueOf(0L))
								.put(533, 10, Long.valueOf(0L)));
		DESCRIPTOR_1176
				.put(536, 1, ProtoMessage.BOOLEAN_FALSE)
				.put(539, 2, DESCRIPTOR_1221)
				.put(538, 3,
						new AttributedText("RESPONSE_BODY").put(277, 4, null));
		DESCRIPTOR_1178.put(1050, 1, new AttributedText("PANORAMA_VISITED")
				.put(284, 2, null).put(283, 3, DESCRIPTOR_1204));
		DESCRIPTOR_1182.put(533, 1, Long.valueOf(0L)).put(284, 2, null);
		// DESCRIPTOR_1188 is passed here and filled by the next statement.
		DESCRIPTOR_1184.put(539, 1, DESCRIPTOR_1186).put(1051, 2,
				DESCRIPTOR_1188);
		// The last statement of the block; class initialization of MessageDescriptors finishes
		// once it returns.
		DESCRIPTOR_1188.put(284, 1, null).put(284, 2, null)
				.put(540, 3, null).put(531, 4, null).put(531, 5, null)
				.put(540, 6, null).put(540, 7, null)
				.put(536, 8, ProtoMessage.BOOLEAN_FALSE)
				.put(536, 9, ProtoMessage.BOOLEAN_FALSE);
	}
}
