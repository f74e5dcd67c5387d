/*
 * Turns an integer id into the value of a matching state_array constant under R.array, so a caller
 * can choose which state list belongs to a given county_id. One method does all the work. Ids 0
 * through 251 each map to the state_array constant with the same number, and every other int,
 * negative ones included, maps to state_array_null. The class keeps no state and its constructor
 * does nothing, so any instance gives the same answer for the same id, and calls need no
 * particular order. Adding an id means adding both a case here and a constant of the matching
 * name, because the switch names each constant directly and would not compile without it.
 */
package com.talrivan;

/**
 * The class declares no fields, so creating one instance per call or sharing a single instance
 * between callers makes no difference to any result.
 */
public class StateArray {
	/**
	 * The constructor body is empty, so creating an instance has no side effect and nothing has to
	 * be initialised before getStateArrayResId is called.
	 */
	public StateArray(){
		
	}
	
	/**
	 * Returns the constant named state_array_ followed by the decimal value of county_id when
	 * county_id lies in 0..251 inclusive, and state_array_null otherwise. For example, 37 yields
	 * R.array.state_array_37, 251 yields R.array.state_array_251, and 252 or -1 yield
	 * R.array.state_array_null. No input makes it throw, because there is no range check before
	 * the switch and the default branch catches every out-of-range id. The result is the value
	 * held by the chosen constant, not county_id itself, so the returned number and the id passed
	 * in need not be equal.
	 */
	public int getStateArrayResId(int county_id){
		// Declared without an initial value. Java's definite-assignment rule accepts the return
		// below only because every case and the default assign it. A new case that breaks without
		// assigning it therefore fails to compile instead of returning an unset value.
		int stateArrayResId;
		// Each of the 252 labels from 0 to 251 is a distinct int constant, and the label equal to
		// county_id decides the branch. Their order in the source does not change which one
		// matches, and a duplicate label would be rejected at compile time.
		switch (county_id) {
		// Id 0 is the lowest valid id and the mapping starts at zero. A caller holding a one-based
		// position must subtract one first, or it will get the array for the next id.
		case 0:
			stateArrayResId = R.array.state_array_0;
			// Each break ends its case right after the single assignment. Without it, control
			// falls through into the next case. Removing the break after case 5 would make id 5
			// return state_array_6, because the assignment in case 6 would overwrite the earlier
			// one before the break after case 6 is reached.
			break;	
		case 1:
			stateArrayResId = R.array.state_array_1;
			break;					
		case 2:
			stateArrayResId = R.array.state_array_2;
			break;			
		case 3:
			stateArrayResId = R.array.state_array_3;
			break;			
		case 4:
			stateArrayResId = R.array.state_array_4;
			break;			
		case 5:
			stateArrayResId = R.array.state_array_5;
			break;			
		case 6:
			stateArrayResId = R.array.state_array_6;
			break;			
		case 7:
			stateArrayResId = R.array.state_array_7;
			break;			
		case 8:
			stateArrayResId = R.array.state_array_8;
			break;			
		case 9:
			stateArrayResId = R.array.state_array_9;
			break;			
		case 10:
			stateArrayResId = R.array.state_array_10;
			break;			
		case 11:
			stateArrayResId = R.array.state_array_11;
			break;			
		case 12:
			stateArrayResId = R.array.state_array_12;
			break;			
		case 13:
			stateArrayResId = R.array.state_array_13;
			break;			
		case 14:
			stateArrayResId = R.array.state_array_14;
			break;			
		case 15:
			stateArrayResId = R.array.state_array_15;
			break;			
		case 16:
			stateArrayResId = R.array.state_array_16;
			break;			
		case 17:
			stateArrayResId = R.array.state_array_17;
			break;			
		case 18:
			stateArrayResId = R.array.state_array_18;
			break;			
		case 19:
			stateArrayResId = R.array.state_array_19;
			break;			
		case 20:
			stateArrayResId = R.array.state_array_20;
			break;			
		case 21:
			stateArrayResId = R.array.state_array_21;
			break;			
		case 22:
			stateArrayResId = R.array.state_array_22;
			break;			
		case 23:
			stateArrayResId = R.array.state_array_23;
			break;			
		case 24:
			stateArrayResId = R.array.state_array_24;
			break;			
		case 25:
			stateArrayResId = R.array.state_array_25;
			break;			
		case 26:
			stateArrayResId = R.array.state_array_26;
			break;			
		case 27:
			stateArrayResId = R.array.state_array_27;
			break;			
		case 28:
			stateArrayResId = R.array.state_array_28;
			break;			
		case 29:
			stateArrayResId = R.array.state_array_29;
			break;			
		case 30:
			stateArrayResId = R.array.state_array_30;
			break;			
		case 31:
			stateArrayResId = R.array.state_array_31;
			break;			
		case 32:
			stateArrayResId = R.array.state_array_32;
			break;			
		case 33:
			stateArrayResId = R.array.state_array_33;
			break;			
		case 34:
			stateArrayResId = R.array.state_array_34;
			break;			
		case 35:
			stateArrayResId = R.array.state_array_35;
			break;			
		case 36:
			stateArrayResId = R.array.state_array_36;
			break;			
		case 37:
			stateArrayResId = R.array.state_array_37;
			break;			
		case 38:
			stateArrayResId = R.array.state_array_38;
			break;			
		case 39:
			stateArrayResId = R.array.state_array_39;
			break;			
		case 40:
			stateArrayResId = R.array.state_array_40;
			break;			
		case 41:
			stateArrayResId = R.array.state_array_41;
			break;			
		case 42:
			stateArrayResId = R.array.state_array_42;
			break;			
		case 43:
			stateArrayResId = R.array.state_array_43;
			break;			
		case 44:
			stateArrayResId = R.array.state_array_44;
			break;			
		case 45:
			stateArrayResId = R.array.state_array_45;
			break;			
		case 46:
			stateArrayResId = R.array.state_array_46;
			break;			
		case 47:
			stateArrayResId = R.array.state_array_47;
			break;			
		case 48:
			stateArrayResId = R.array.state_array_48;
			break;			
		case 49:
			stateArrayResId = R.array.state_array_49;
			break;			
		// The pattern does not change from here to the end: the number in each case label and the
		// suffix of the constant it assigns are the same. Case 50 assigns state_array_50.
		case 50:
			stateArrayResId = R.array.state_array_50;
			break;			
		case 51:
			stateArrayResId = R.array.state_array_51;
			break;			
		case 52:
			stateArrayResId = R.array.state_array_52;
			break;			
		case 53:
			stateArrayResId = R.array.state_array_53;
			break;			
		case 54:
			stateArrayResId = R.array.state_array_54;
			break;			
		case 55:
			stateArrayResId = R.array.state_array_55;
			break;			
		case 56:
			stateArrayResId = R.array.state_array_56;
			break;			
		case 57:
			stateArrayResId = R.array.state_array_57;
			break;			
		case 58:
			stateArrayResId = R.array.state_array_58;
			break;			
		case 59:
			stateArrayResId = R.array.state_array_59;
			break;			
		case 60:
			stateArrayResId = R.array.state_array_60;
			break;			
		case 61:
			stateArrayResId = R.array.state_array_61;
			break;			
		case 62:
			stateArrayResId = R.array.state_array_62;
			break;			
		case 63:
			stateArrayResId = R.array.state_array_63;
			break;			
		case 64:
			stateArrayResId = R.array.state_array_64;
			break;			
		case 65:
			stateArrayResId = R.array.state_array_65;
			break;			
		case 66:
			stateArrayResId = R.array.state_array_66;
			break;			
		case 67:
			stateArrayResId = R.array.state_array_67;
			break;			
		case 68:
			stateArrayResId = R.array.state_array_68;
			break;			
		case 69:
			stateArrayResId = R.array.state_array_69;
			break;			
		case 70:
			stateArrayResId = R.array.state_array_70;
			break;			
		case 71:
			stateArrayResId = R.array.state_array_71;
			break;			
		case 72:
			stateArrayResId = R.array.state_array_72;
			break;			
		case 73:
			stateArrayResId = R.array.state_array_73;
			break;			
		case 74:
			stateArrayResId = R.array.state_array_74;
			break;			
		case 75:
			stateArrayResId = R.array.state_array_75;
			break;			
		case 76:
			stateArrayResId = R.array.state_array_76;
			break;			
		case 77:
			stateArrayResId = R.array.state_array_77;
			break;			
		case 78:
			stateArrayResId = R.array.state_array_78;
			break;			
		case 79:
			stateArrayResId = R.array.state_array_79;
			break;			
		case 80:
			stateArrayResId = R.array.state_array_80;
			break;			
		case 81:
			stateArrayResId = R.array.state_array_81;
			break;			
		case 82:
			stateArrayResId = R.array.state_array_82;
			break;			
		case 83:
			stateArrayResId = R.array.state_array_83;
			break;			
		case 84:
			stateArrayResId = R.array.state_array_84;
			break;			
		case 85:
			stateArrayResId = R.array.state_array_85;
			break;			
		case 86:
			stateArrayResId = R.array.state_array_86;
			break;			
		case 87:
			stateArrayResId = R.array.state_array_87;
			break;			
		case 88:
			stateArrayResId = R.array.state_array_88;
			break;			
		case 89:
			stateArrayResId = R.array.state_array_89;
			break;			
		case 90:
			stateArrayResId = R.array.state_array_90;
			break;			
		case 91:
			stateArrayResId = R.array.state_array_91;
			break;			
		case 92:
			stateArrayResId = R.array.state_array_92;
			break;			
		case 93:
			stateArrayResId = R.array.state_array_93;
			break;			
		case 94:
			stateArrayResId = R.array.state_array_94;
			break;			
		case 95:
			stateArrayResId = R.array.state_array_95;
			break;			
		case 96:
			stateArrayResId = R.array.state_array_96;
			break;			
		case 97:
			stateArrayResId = R.array.state_array_97;
			break;			
		case 98:
			stateArrayResId = R.array.state_array_98;
			break;			
		case 99:
			stateArrayResId = R.array.state_array_99;
			break;			
		// Three-digit ids follow the same rule as shorter ones. The constant suffix is the plain
		// decimal id without padding, so 100 maps to state_array_100, not state_array_0100.
		case 100:
			stateArrayResId = R.array.state_array_100;
			break;			
		case 101:
			stateArrayResId = R.array.state_array_101;
			break;			
		case 102:
			stateArrayResId = R.array.state_array_102;
			break;			
		case 103:
			stateArrayResId = R.array.state_array_103;
			break;			
		case 104:
			stateArrayResId = R.array.state_array_104;
			break;			
		case 105:
			stateArrayResId = R.array.state_array_105;
			break;			
		case 106:
			stateArrayResId = R.array.state_array_106;
			break;			
		case 107:
			stateArrayResId = R.array.state_array_107;
			break;			
		case 108:
			stateArrayResId = R.array.state_array_108;
			break;			
		case 109:
			stateArrayResId = R.array.state_array_109;
			break;			
		case 110:
			stateArrayResId = R.array.state_array_110;
			break;			
		case 111:
			stateArrayResId = R.array.state_array_111;
			break;			
		case 112:
			stateArrayResId = R.array.state_array_112;
			break;			
		case 113:
			stateArrayResId = R.array.state_array_113;
			break;			
		case 114:
			stateArrayResId = R.array.state_array_114;
			break;			
		case 115:
			stateArrayResId = R.array.state_array_115;
			break;			
		case 116:
			stateArrayResId = R.array.state_array_116;
			break;			
		case 117:
			stateArrayResId = R.array.state_array_117;
			break;			
		case 118:
			stateArrayResId = R.array.state_array_118;
			break;			
		case 119:
			stateArrayResId = R.array.state_array_119;
			break;			
		case 120:
			stateArrayResId = R.array.state_array_120;
			break;			
		case 121:
			stateArrayResId = R.array.state_array_121;
			break;			
		case 122:
			stateArrayResId = R.array.state_array_122;
			break;			
		case 123:
			stateArrayResId = R.array.state_array_123;
			break;			
		case 124:
			stateArrayResId = R.array.state_array_124;
			break;			
		case 125:
			stateArrayResId = R.array.state_array_125;
			break;			
		case 126:
			stateArrayResId = R.array.state_array_126;
			break;			
		case 127:
			stateArrayResId = R.array.state_array_127;
			break;			
		case 128:
			stateArrayResId = R.array.state_array_128;
			break;			
		case 129:
			stateArrayResId = R.array.state_array_129;
			break;			
		case 130:
			stateArrayResId = R.array.state_array_130;
			break;			
		case 131:
			stateArrayResId = R.array.state_array_131;
			break;			
		case 132:
			stateArrayResId = R.array.state_array_132;
			break;			
		case 133:
			stateArrayResId = R.array.state_array_133;
			break;			
		case 134:
			stateArrayResId = R.array.state_array_134;
			break;			
		case 135:
			stateArrayResId = R.array.state_array_135;
			break;			
		case 136:
			stateArrayResId = R.array.state_array_136;
			break;			
		case 137:
			stateArrayResId = R.array.state_array_137;
			break;			
		case 138:
			stateArrayResId = R.array.state_array_138;
			break;			
		case 139:
			stateArrayResId = R.array.state_array_139;
			break;			
		case 140:
			stateArrayResId = R.array.state_array_140;
			break;			
		case 141:
			stateArrayResId = R.array.state_array_141;
			break;			
		case 142:
			stateArrayResId = R.array.state_array_142;
			break;			
		case 143:
			stateArrayResId = R.array.state_array_143;
			break;			
		case 144:
			stateArrayResId = R.array.state_array_144;
			break;			
		case 145:
			stateArrayResId = R.array.state_array_145;
			break;			
		case 146:
			stateArrayResId = R.array.state_array_146;
			break;			
		case 147:
			stateArrayResId = R.array.state_array_147;
			break;			
		case 148:
			stateArrayResId = R.array.state_array_148;
			break;			
		case 149:
			stateArrayResId = R.array.state_array_149;
			break;			
		// A gap in this sequence sends the missing id to default rather than to a neighbour.
		// Deleting one case, for example 150, would make 150 return state_array_null while 149 and
		// 151 keep their own arrays.
		case 150:
			stateArrayResId = R.array.state_array_150;
			break;			
		case 151:
			stateArrayResId = R.array.state_array_151;
			break;			
		case 152:
			stateArrayResId = R.array.state_array_152;
			break;			
		case 153:
			stateArrayResId = R.array.state_array_153;
			break;			
		case 154:
			stateArrayResId = R.array.state_array_154;
			break;			
		case 155:
			stateArrayResId = R.array.state_array_155;
			break;			
		case 156:
			stateArrayResId = R.array.state_array_156;
			break;			
		case 157:
			stateArrayResId = R.array.state_array_157;
			break;			
		case 158:
			stateArrayResId = R.array.state_array_158;
			break;			
		case 159:
			stateArrayResId = R.array.state_array_159;
			break;			
		case 160:
			stateArrayResId = R.array.state_array_160;
			break;			
		case 161:
			stateArrayResId = R.array.state_array_161;
			break;			
		case 162:
			stateArrayResId = R.array.state_array_162;
			break;			
		case 163:
			stateArrayResId = R.array.state_array_163;
			break;			
		case 164:
			stateArrayResId = R.array.state_array_164;
			break;			
		case 165:
			stateArrayResId = R.array.state_array_165;
			break;			
		case 166:
			stateArrayResId = R.array.state_array_166;
			break;			
		case 167:
			stateArrayResId = R.array.state_array_167;
			break;			
		case 168:
			stateArrayResId = R.array.state_array_168;
			break;			
		case 169:
			stateArrayResId = R.array.state_array_169;
			break;			
		case 170:
			stateArrayResId = R.array.state_array_170;
			break;			
		case 171:
			stateArrayResId = R.array.state_array_171;
			break;			
		case 172:
			stateArrayResId = R.array.state_array_172;
			break;			
		case 173:
			stateArrayResId = R.array.state_array_173;
			break;			
		case 174:
			stateArrayResId = R.array.state_array_174;
			break;			
		case 175:
			stateArrayResId = R.array.state_array_175;
			break;			
		case 176:
			stateArrayResId = R.array.state_array_176;
			break;			
		case 177:
			stateArrayResId = R.array.state_array_177;
			break;			
		case 178:
			stateArrayResId = R.array.state_array_178;
			break;			
		case 179:
			stateArrayResId = R.array.state_array_179;
			break;			
		case 180:
			stateArrayResId = R.array.state_array_180;
			break;			
		case 181:
			stateArrayResId = R.array.state_array_181;
			break;			
		case 182:
			stateArrayResId = R.array.state_array_182;
			break;			
		case 183:
			stateArrayResId = R.array.state_array_183;
			break;			
		case 184:
			stateArrayResId = R.array.state_array_184;
			break;			
		case 185:
			stateArrayResId = R.array.state_array_185;
			break;			
		case 186:
			stateArrayResId = R.array.state_array_186;
			break;			
		case 187:
			stateArrayResId = R.array.state_array_187;
			break;			
		case 188:
			stateArrayResId = R.array.state_array_188;
			break;			
		case 189:
			stateArrayResId = R.array.state_array_189;
			break;			
		case 190:
			stateArrayResId = R.array.state_array_190;
			break;			
		case 191:
			stateArrayResId = R.array.state_array_191;
			break;			
		case 192:
			stateArrayResId = R.array.state_array_192;
			break;			
		case 193:
			stateArrayResId = R.array.state_array_193;
			break;			
		case 194:
			stateArrayResId = R.array.state_array_194;
			break;			
		case 195:
			stateArrayResId = R.array.state_array_195;
			break;			
		case 196:
			stateArrayResId = R.array.state_array_196;
			break;			
		case 197:
			stateArrayResId = R.array.state_array_197;
			break;			
		case 198:
			stateArrayResId = R.array.state_array_198;
			break;			
		case 199:
			stateArrayResId = R.array.state_array_199;
			break;			
		// Pointing an id at a different array only needs this assignment changed. The label must
		// stay equal to the id that callers pass, since the label alone decides which branch runs.
		case 200:
			stateArrayResId = R.array.state_array_200;
			break;			
		case 201:
			stateArrayResId = R.array.state_array_201;
			break;			
		case 202:
			stateArrayResId = R.array.state_array_202;
			break;			
		case 203:
			stateArrayResId = R.array.state_array_203;
			break;			
		case 204:
			stateArrayResId = R.array.state_array_204;
			break;			
		case 205:
			stateArrayResId = R.array.state_array_205;
			break;			
		case 206:
			stateArrayResId = R.array.state_array_206;
			break;			
		case 207:
			stateArrayResId = R.array.state_array_207;
			break;			
		case 208:
			stateArrayResId = R.array.state_array_208;
			break;			
		case 209:
			stateArrayResId = R.array.state_array_209;
			break;			
		case 210:
			stateArrayResId = R.array.state_array_210;
			break;			
		case 211:
			stateArrayResId = R.array.state_array_211;
			break;			
		case 212:
			stateArrayResId = R.array.state_array_212;
			break;			
		case 213:
			stateArrayResId = R.array.state_array_213;
			break;			
		case 214:
			stateArrayResId = R.array.state_array_214;
			break;			
		case 215:
			stateArrayResId = R.array.state_array_215;
			break;			
		case 216:
			stateArrayResId = R.array.state_array_216;
			break;			
		case 217:
			stateArrayResId = R.array.state_array_217;
			break;			
		case 218:
			stateArrayResId = R.array.state_array_218;
			break;			
		case 219:
			stateArrayResId = R.array.state_array_219;
			break;			
		case 220:
			stateArrayResId = R.array.state_array_220;
			break;			
		case 221:
			stateArrayResId = R.array.state_array_221;
			break;			
		case 222:
			stateArrayResId = R.array.state_array_222;
			break;			
		case 223:
			stateArrayResId = R.array.state_array_223;
			break;			
		case 224:
			stateArrayResId = R.array.state_array_224;
			break;			
		case 225:
			stateArrayResId = R.array.state_array_225;
			break;			
		case 226:
			stateArrayResId = R.array.state_array_226;
			break;			
		case 227:
			stateArrayResId = R.array.state_array_227;
			break;			
		case 228:
			stateArrayResId = R.array.state_array_228;
			break;			
		case 229:
			stateArrayResId = R.array.state_array_229;
			break;			
		case 230:
			stateArrayResId = R.array.state_array_230;
			break;			
		case 231:
			stateArrayResId = R.array.state_array_231;
			break;			
		case 232:
			stateArrayResId = R.array.state_array_232;
			break;			
		case 233:
			stateArrayResId = R.array.state_array_233;
			break;			
		case 234:
			stateArrayResId = R.array.state_array_234;
			break;			
		case 235:
			stateArrayResId = R.array.state_array_235;
			break;			
		case 236:
			stateArrayResId = R.array.state_array_236;
			break;			
		case 237:
			stateArrayResId = R.array.state_array_237;
			break;			
		case 238:
			stateArrayResId = R.array.state_array_238;
			break;			
		case 239:
			stateArrayResId = R.array.state_array_239;
			break;			
		case 240:
			stateArrayResId = R.array.state_array_240;
			break;			
		case 241:
			stateArrayResId = R.array.state_array_241;
			break;			
		case 242:
			stateArrayResId = R.array.state_array_242;
			break;			
		case 243:
			stateArrayResId = R.array.state_array_243;
			break;			
		case 244:
			stateArrayResId = R.array.state_array_244;
			break;			
		case 245:
			stateArrayResId = R.array.state_array_245;
			break;			
		case 246:
			stateArrayResId = R.array.state_array_246;
			break;			
		case 247:
			stateArrayResId = R.array.state_array_247;
			break;			
		case 248:
			stateArrayResId = R.array.state_array_248;
			break;			
		case 249:
			stateArrayResId = R.array.state_array_249;
			break;			
		case 250:
			stateArrayResId = R.array.state_array_250;
			break;			
		// 251 is the highest id with its own array. Any id above it, such as 252, matches no label
		// and reaches default. Extending the range means adding labels from 252 upward, each with
		// a constant of the matching name.
		case 251:
			stateArrayResId = R.array.state_array_251;
			break;			
		// The default branch covers every int not listed above, from Integer.MIN_VALUE to -1 and
		// from 252 to Integer.MAX_VALUE. This is why the method returns for any input instead of
		// leaving the variable unassigned.
		default:
			// Every unknown id receives this one fallback value, so a caller that gets
			// state_array_null cannot tell from the result which out-of-range id it passed.
			stateArrayResId = R.array.state_array_null;
		}
		// This is the single exit point: every branch, default included, arrives here with the
		// variable assigned. Nothing in the method reads or writes instance state, so the same
		// county_id always produces the same return value.
		return stateArrayResId;		
	}
}
