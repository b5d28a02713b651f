/*
 * Holds two kinds of fixed lookup data: int constants that are zero-based positions, and int
 * arrays that list resource attribute ids, one array per styleable. A caller reads an attribute by
 * taking one of the arrays and indexing it with a slot constant, so each constant only means
 * something against the order of ids inside the array it is used with. Every id array lists its
 * values in ascending order, and an index is valid only from 0 up to that array's length minus
 * one. There are no methods; callers read the static fields directly.
 */
package app.resources.styleable;

/**
 * Declared final, so the class cannot be subclassed. With no constructor declared, Java supplies a
 * public no-argument one, but every member here is static and can be read without an instance.
 */
public final class StyleableIndex
{
    // Index of each attribute within its styleable array
    public static final int slotIndex001 = 1;
    /**
     * Each slotIndex field is a compile-time constant, so javac copies its number into every class
     * that reads it. A changed value here only reaches callers once they are recompiled as well.
     */
    public static final int slotIndex002 = 5;
    /**
     * A position of 14 needs an array of at least 15 ids. styleableAttrs001, with 29, accepts it;
     * styleableAttrs005, with 6, would throw ArrayIndexOutOfBoundsException for it.
     */
    public static final int slotIndex003 = 14;
    /**
     * 23 is the last valid position of a 24-id array such as styleableAttrs034, and the next
     * position up would already fall outside it.
     */
    public static final int slotIndex004 = 23;
    public static final int slotIndex005 = 4;
    /**
     * Three constants in a row hold 0, the first position. They are independent fields, so
     * changing one leaves the other two at 0.
     */
    public static final int slotIndex006 = 0;
    public static final int slotIndex007 = 0;
    public static final int slotIndex008 = 0;
    public static final int slotIndex009 = 2;
    public static final int slotIndex010 = 6;
    public static final int slotIndex011 = 15;
    public static final int slotIndex012 = 24;
    public static final int slotIndex013 = 5;
    public static final int slotIndex014 = 1;
    public static final int slotIndex015 = 1;
    public static final int slotIndex016 = 1;
    public static final int slotIndex017 = 3;
    public static final int slotIndex018 = 7;
    public static final int slotIndex019 = 16;
    public static final int slotIndex020 = 25;
    public static final int slotIndex021 = 6;
    public static final int slotIndex022 = 3;
    public static final int slotIndex023 = 2;
    public static final int slotIndex024 = 2;
    public static final int slotIndex025 = 4;
    public static final int slotIndex026 = 8;
    public static final int slotIndex027 = 17;
    public static final int slotIndex028 = 26;
    public static final int slotIndex029 = 7;
    public static final int slotIndex030 = 0;
    public static final int slotIndex031 = 3;
    public static final int slotIndex032 = 3;
    public static final int slotIndex033 = 9;
    public static final int slotIndex034 = 18;
    public static final int slotIndex035 = 27;
    public static final int slotIndex036 = 0;
    public static final int slotIndex037 = 1;
    public static final int slotIndex038 = 4;
    public static final int slotIndex039 = 4;
    public static final int slotIndex040 = 0;
    /**
     * 10 needs at least 11 ids, so styleableAttrs044, styleableAttrs079, styleableAttrs115 and
     * styleableAttrs135 are the shortest arrays that can take it. styleableAttrs076, with 10, ends
     * at position 9.
     */
    public static final int slotIndex041 = 10;
    public static final int slotIndex042 = 19;
    public static final int slotIndex043 = 28;
    public static final int slotIndex044 = 1;
    public static final int slotIndex045 = 0;
    public static final int slotIndex046 = 2;
    public static final int slotIndex047 = 5;
    public static final int slotIndex048 = 5;
    public static final int slotIndex049 = 1;
    public static final int slotIndex050 = 11;
    public static final int slotIndex051 = 20;
    public static final int slotIndex052 = 29;
    public static final int slotIndex053 = 2;
    public static final int slotIndex054 = 1;
    public static final int slotIndex055 = 6;
    public static final int slotIndex056 = 2;
    public static final int slotIndex057 = 12;
    public static final int slotIndex058 = 21;
    /**
     * 30 needs at least 31 ids. Among the arrays below, that holds only for styleableAttrs019,
     * 029, 038, 039, 041, 066, 101 and 130. styleableAttrs132, with exactly 30, ends at position
     * 29.
     */
    public static final int slotIndex059 = 30;
    public static final int slotIndex060 = 3;
    public static final int slotIndex061 = 2;
    public static final int slotIndex062 = 0;
    public static final int slotIndex063 = 7;
    public static final int slotIndex064 = 3;
    public static final int slotIndex065 = 13;
    public static final int slotIndex066 = 22;
    public static final int slotIndex067 = 31;
    public static final int slotIndex068 = 4;
    public static final int slotIndex069 = 3;
    public static final int slotIndex070 = 1;
    public static final int slotIndex071 = 11;
    public static final int slotIndex072 = 4;
    public static final int slotIndex073 = 14;
    public static final int slotIndex074 = 23;
    public static final int slotIndex075 = 32;
    public static final int slotIndex076 = 5;
    public static final int slotIndex077 = 4;
    public static final int slotIndex078 = 2;
    public static final int slotIndex079 = 12;
    public static final int slotIndex080 = 5;
    public static final int slotIndex081 = 15;
    public static final int slotIndex082 = 24;
    public static final int slotIndex083 = 33;
    public static final int slotIndex084 = 6;
    public static final int slotIndex085 = 5;
    public static final int slotIndex086 = 3;
    public static final int slotIndex087 = 6;
    public static final int slotIndex088 = 16;
    public static final int slotIndex089 = 25;
    public static final int slotIndex090 = 34;
    public static final int slotIndex091 = 7;
    public static final int slotIndex092 = 6;
    public static final int slotIndex093 = 4;
    /**
     * 0 is valid for every non-empty array but for neither empty one, styleableAttrs004 or
     * styleableAttrs014, where every index throws.
     */
    public static final int slotIndex094 = 0;
    public static final int slotIndex095 = 7;
    public static final int slotIndex096 = 17;
    /**
     * 35 fits only arrays of 36 or more ids, such as styleableAttrs038 (124) or styleableAttrs130
     * (67). styleableAttrs101 holds exactly 35 ids, so its last position is 34.
     */
    public static final int slotIndex097 = 35;
    public static final int slotIndex098 = 8;
    public static final int slotIndex099 = 7;
    public static final int slotIndex100 = 5;
    public static final int slotIndex101 = 1;
    public static final int slotIndex102 = 8;
    public static final int slotIndex103 = 18;
    public static final int slotIndex104 = 0;
    public static final int slotIndex105 = 36;
    public static final int slotIndex106 = 9;
    public static final int slotIndex107 = 8;
    public static final int slotIndex108 = 6;
    public static final int slotIndex109 = 2;
    public static final int slotIndex110 = 9;
    public static final int slotIndex111 = 19;
    public static final int slotIndex112 = 1;
    public static final int slotIndex113 = 37;
    public static final int slotIndex114 = 10;
    public static final int slotIndex115 = 9;
    public static final int slotIndex116 = 7;
    public static final int slotIndex117 = 3;
    public static final int slotIndex118 = 10;
    public static final int slotIndex119 = 20;
    public static final int slotIndex120 = 2;
    public static final int slotIndex121 = 38;
    public static final int slotIndex122 = 11;
    public static final int slotIndex123 = 10;
    public static final int slotIndex124 = 8;
    public static final int slotIndex125 = 4;
    public static final int slotIndex126 = 11;
    public static final int slotIndex127 = 21;
    public static final int slotIndex128 = 3;
    public static final int slotIndex129 = 39;
    public static final int slotIndex130 = 11;
    public static final int slotIndex131 = 9;
    public static final int slotIndex132 = 6;
    public static final int slotIndex133 = 12;
    public static final int slotIndex134 = 4;
    /**
     * 40 requires 41 or more ids. Only styleableAttrs019, 029, 038, 039, 041, 066 and 130 are that
     * long; styleableAttrs029, at 42, leaves just one position of room above it.
     */
    public static final int slotIndex135 = 40;
    public static final int slotIndex136 = 1;
    public static final int slotIndex137 = 12;
    public static final int slotIndex138 = 10;
    public static final int slotIndex139 = 7;
    public static final int slotIndex140 = 13;
    public static final int slotIndex141 = 5;
    public static final int slotIndex142 = 41;
    public static final int slotIndex143 = 2;
    public static final int slotIndex144 = 13;
    public static final int slotIndex145 = 11;
    public static final int slotIndex146 = 8;
    public static final int slotIndex147 = 0;
    public static final int slotIndex148 = 6;
    public static final int slotIndex149 = 42;
    public static final int slotIndex150 = 3;
    public static final int slotIndex151 = 14;
    public static final int slotIndex152 = 12;
    public static final int slotIndex153 = 9;
    public static final int slotIndex154 = 1;
    public static final int slotIndex155 = 7;
    public static final int slotIndex156 = 43;
    public static final int slotIndex157 = 4;
    public static final int slotIndex158 = 15;
    public static final int slotIndex159 = 13;
    public static final int slotIndex160 = 10;
    public static final int slotIndex161 = 2;
    public static final int slotIndex162 = 8;
    public static final int slotIndex163 = 44;
    public static final int slotIndex164 = 5;
    public static final int slotIndex165 = 16;
    public static final int slotIndex166 = 0;
    public static final int slotIndex167 = 14;
    public static final int slotIndex168 = 3;
    public static final int slotIndex169 = 9;
    public static final int slotIndex170 = 45;
    public static final int slotIndex171 = 6;
    public static final int slotIndex172 = 17;
    public static final int slotIndex173 = 1;
    public static final int slotIndex174 = 15;
    public static final int slotIndex175 = 4;
    public static final int slotIndex176 = 10;
    public static final int slotIndex177 = 46;
    public static final int slotIndex178 = 7;
    public static final int slotIndex179 = 18;
    public static final int slotIndex180 = 16;
    public static final int slotIndex181 = 5;
    public static final int slotIndex182 = 12;
    public static final int slotIndex183 = 47;
    public static final int slotIndex184 = 8;
    public static final int slotIndex185 = 19;
    /**
     * This constant has the same value, 19, as the one before it. That is allowed because each
     * constant is read on its own, and one position can name different ids in different arrays.
     */
    public static final int slotIndex186 = 19;
    public static final int slotIndex187 = 0;
    public static final int slotIndex188 = 6;
    public static final int slotIndex189 = 14;
    public static final int slotIndex190 = 48;
    public static final int slotIndex191 = 20;
    public static final int slotIndex192 = 0;
    public static final int slotIndex193 = 20;
    public static final int slotIndex194 = 1;
    public static final int slotIndex195 = 7;
    public static final int slotIndex196 = 49;
    public static final int slotIndex197 = 21;
    public static final int slotIndex198 = 21;
    public static final int slotIndex199 = 0;
    public static final int slotIndex200 = 8;
    public static final int slotIndex201 = 0;
    public static final int slotIndex202 = 50;
    public static final int slotIndex203 = 0;
    public static final int slotIndex204 = 22;
    public static final int slotIndex205 = 0;
    public static final int slotIndex206 = 9;
    public static final int slotIndex207 = 51;
    public static final int slotIndex208 = 1;
    public static final int slotIndex209 = 23;
    public static final int slotIndex210 = 0;
    public static final int slotIndex211 = 1;
    public static final int slotIndex212 = 0;
    public static final int slotIndex213 = 52;
    public static final int slotIndex214 = 24;
    public static final int slotIndex215 = 1;
    public static final int slotIndex216 = 1;
    public static final int slotIndex217 = 53;
    public static final int slotIndex218 = 0;
    public static final int slotIndex219 = 25;
    public static final int slotIndex220 = 0;
    public static final int slotIndex221 = 2;
    public static final int slotIndex222 = 2;
    public static final int slotIndex223 = 54;
    public static final int slotIndex224 = 1;
    public static final int slotIndex225 = 26;
    public static final int slotIndex226 = 1;
    public static final int slotIndex227 = 0;
    public static final int slotIndex228 = 3;
    public static final int slotIndex229 = 55;
    public static final int slotIndex230 = 2;
    public static final int slotIndex231 = 27;
    public static final int slotIndex232 = 2;
    public static final int slotIndex233 = 1;
    public static final int slotIndex234 = 1;
    public static final int slotIndex235 = 0;
    public static final int slotIndex236 = 4;
    /**
     * Position 59 exists only in arrays of 60 or more ids: styleableAttrs019, 038, 039, 041, 066
     * and 130. In styleableAttrs041, position 59 holds 2130969325.
     */
    public static final int slotIndex237 = 56;
    public static final int slotIndex238 = 3;
    public static final int slotIndex239 = 28;
    public static final int slotIndex240 = 2;
    public static final int slotIndex241 = 2;
    public static final int slotIndex242 = 5;
    public static final int slotIndex243 = 59;
    public static final int slotIndex244 = 4;
    public static final int slotIndex245 = 29;
    public static final int slotIndex246 = 3;
    public static final int slotIndex247 = 6;
    public static final int slotIndex248 = 60;
    public static final int slotIndex249 = 5;
    public static final int slotIndex250 = 30;
    public static final int slotIndex251 = 4;
    public static final int slotIndex252 = 0;
    public static final int slotIndex253 = 0;
    public static final int slotIndex254 = 7;
    public static final int slotIndex255 = 61;
    public static final int slotIndex256 = 0;
    public static final int slotIndex257 = 6;
    public static final int slotIndex258 = 31;
    public static final int slotIndex259 = 6;
    public static final int slotIndex260 = 1;
    public static final int slotIndex261 = 1;
    public static final int slotIndex262 = 8;
    public static final int slotIndex263 = 62;
    public static final int slotIndex264 = 1;
    public static final int slotIndex265 = 7;
    public static final int slotIndex266 = 32;
    public static final int slotIndex267 = 7;
    public static final int slotIndex268 = 2;
    public static final int slotIndex269 = 2;
    public static final int slotIndex270 = 0;
    public static final int slotIndex271 = 9;
    public static final int slotIndex272 = 63;
    public static final int slotIndex273 = 2;
    public static final int slotIndex274 = 8;
    public static final int slotIndex275 = 33;
    public static final int slotIndex276 = 8;
    public static final int slotIndex277 = 3;
    public static final int slotIndex278 = 1;
    public static final int slotIndex279 = 10;
    public static final int slotIndex280 = 64;
    public static final int slotIndex281 = 3;
    public static final int slotIndex282 = 9;
    public static final int slotIndex283 = 34;
    public static final int slotIndex284 = 9;
    public static final int slotIndex285 = 4;
    public static final int slotIndex286 = 2;
    public static final int slotIndex287 = 11;
    public static final int slotIndex288 = 65;
    /**
     * 66 is the largest value among these constants. Only styleableAttrs019, 038, 039, 041, 066
     * and 130 are long enough for it. styleableAttrs130 has exactly 67 ids, so 66 is its final
     * position and reads 2130969808 there.
     */
    public static final int slotIndex289 = 4;
    public static final int slotIndex290 = 10;
    public static final int slotIndex291 = 35;
    public static final int slotIndex292 = 5;
    public static final int slotIndex293 = 3;
    public static final int slotIndex294 = 12;
    public static final int slotIndex295 = 66;
    public static final int slotIndex296 = 5;
    public static final int slotIndex297 = 11;
    public static final int slotIndex298 = 36;
    public static final int slotIndex299 = 0;
    /**
     * Small values like 6 fit most of the non-trivial arrays. Any array of six or fewer ids, such
     * as styleableAttrs047, styleableAttrs072 or styleableAttrs089, would reject it.
     */
    public static final int slotIndex300 = 6;
    public static final int slotIndex301 = 4;
    public static final int slotIndex302 = 13;
    public static final int slotIndex303 = 6;
    public static final int slotIndex304 = 12;
    public static final int slotIndex305 = 37;
    public static final int slotIndex306 = 1;
    public static final int slotIndex307 = 7;
    public static final int slotIndex308 = 5;
    public static final int slotIndex309 = 14;
    public static final int slotIndex310 = 0;
    public static final int slotIndex311 = 7;
    public static final int slotIndex312 = 13;
    public static final int slotIndex313 = 39;
    public static final int slotIndex314 = 2;
    public static final int slotIndex315 = 8;
    public static final int slotIndex316 = 6;
    public static final int slotIndex317 = 15;
    public static final int slotIndex318 = 1;
    public static final int slotIndex319 = 14;
    public static final int slotIndex320 = 40;
    public static final int slotIndex321 = 3;
    public static final int slotIndex322 = 9;
    public static final int slotIndex323 = 7;
    public static final int slotIndex324 = 16;
    public static final int slotIndex325 = 2;
    public static final int slotIndex326 = 15;
    public static final int slotIndex327 = 41;
    public static final int slotIndex328 = 4;
    public static final int slotIndex329 = 8;
    public static final int slotIndex330 = 17;
    public static final int slotIndex331 = 0;
    public static final int slotIndex332 = 16;
    public static final int slotIndex333 = 5;
    public static final int slotIndex334 = 9;
    public static final int slotIndex335 = 18;
    public static final int slotIndex336 = 1;
    public static final int slotIndex337 = 17;
    public static final int slotIndex338 = 6;
    public static final int slotIndex339 = 0;
    public static final int slotIndex340 = 10;
    public static final int slotIndex341 = 19;
    public static final int slotIndex342 = 0;
    public static final int slotIndex343 = 2;
    public static final int slotIndex344 = 18;
    public static final int slotIndex345 = 0;
    public static final int slotIndex346 = 7;
    public static final int slotIndex347 = 2;
    public static final int slotIndex348 = 11;
    public static final int slotIndex349 = 20;
    public static final int slotIndex350 = 1;
    public static final int slotIndex351 = 19;
    public static final int slotIndex352 = 1;
    public static final int slotIndex353 = 8;
    public static final int slotIndex354 = 3;
    public static final int slotIndex355 = 12;
    public static final int slotIndex356 = 21;
    public static final int slotIndex357 = 2;
    public static final int slotIndex358 = 20;
    public static final int slotIndex359 = 2;
    public static final int slotIndex360 = 9;
    public static final int slotIndex361 = 0;
    public static final int slotIndex362 = 4;
    public static final int slotIndex363 = 13;
    public static final int slotIndex364 = 22;
    /**
     * The last constant, 3, needs four or more ids. styleableAttrs140, with three, would throw for
     * it, while styleableAttrs138's three ids stop at position 2 as well.
     */
    public static final int slotIndex365 = 3;

    // Attribute resource ids of each styleable
    public static final int[] styleableAttrs001={
        2130968695, 2130968703, 2130968704, 2130968936, 2130968937, 2130968938, 2130968939, 2130968940,
        2130968941, 2130969027, 2130969055, 2130969056, 2130969098, 2130969219, 2130969226, 2130969234,
        2130969235, 2130969240, 2130969260, 2130969284, 2130969419, 2130969558, 2130969613, 2130969641,
        2130969642, 2130969801, 2130969805, 2130969957, 2130969971
    };
    /**
     * For comparison, styleableAttrs001 above has 29 ids at positions 0 to 28, where position 23
     * holds 2130969641. This array has a single id, so 0 is its only valid index.
     */
    public static final int[] styleableAttrs002={
        16842931
    };
    /**
     * The single id 16843071 also opens styleableAttrs027 at position 0 and sits at position 11 in
     * styleableAttrs038. The same id therefore needs a different index depending on which array it
     * is read from.
     */
    public static final int[] styleableAttrs003={
        16843071
    };
    /**
     * An empty array has length 0, so any index, including 0, throws
     * ArrayIndexOutOfBoundsException, while a loop over it simply runs zero times.
     */
    public static final int[] styleableAttrs004=new int[0];
    /**
     * Six ids, positions 0 to 5, and the first two match the first two of styleableAttrs001.
     * 2130969219 sits at position 3 here but at 13 in styleableAttrs001, so a position taken from
     * one array cannot be reused for the other.
     */
    public static final int[] styleableAttrs005={
        2130968695, 2130968703, 2130968872, 2130969219, 2130969805, 2130969971
    };
    public static final int[] styleableAttrs006={
        2130969126, 2130969266
    };
    /**
     * Eight ids from two magnitude bands. Ascending order puts the smaller 16842994 at position 0,
     * ahead of the seven larger ids at 1 to 7.
     */
    public static final int[] styleableAttrs007={
        16842994, 2130968777, 2130968780, 2130969408, 2130969409, 2130969554, 2130969729, 2130969747
    };
    /**
     * Six ids identical in content and order to styleableAttrs121. They are still two separate
     * array objects, so each is indexed on its own.
     */
    public static final int[] styleableAttrs008={
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };
    /**
     * Its second id, 16843161, is the first id of styleableAttrs010 and the only id of
     * styleableAttrs122, so that id is read at position 1 here but at 0 in those two.
     */
    public static final int[] styleableAttrs009={
        16842960, 16843161
    };
    public static final int[] styleableAttrs010={
        16843161, 16843849, 16843850, 16843851
    };
    /**
     * 2130969098 is at position 3 here. The same id is at 12 in styleableAttrs001, 1 in
     * styleableAttrs022, 9 in styleableAttrs074 and 6 in styleableAttrs118, so a slot constant
     * matches one array's layout, not the id itself.
     */
    public static final int[] styleableAttrs011={
        16842964, 16843919, 16844096, 2130969098, 2130969127, 2130969398, 2130969399, 2130969791
    };
    public static final int[] styleableAttrs012={
        2130969782, 2130969783, 2130969787, 2130969788
    };
    public static final int[] styleableAttrs013={
        2130969393, 2130969394, 2130969395
    };
    /**
     * Empty like styleableAttrs004: length 0, no valid index, and iteration yields nothing.
     */
    public static final int[] styleableAttrs014=new int[0];
    public static final int[] styleableAttrs015={
        16843033, 2130969773, 2130969955, 2130969956
    };
    public static final int[] styleableAttrs016={
        16843074, 2130969950, 2130969951, 2130969952
    };
    public static final int[] styleableAttrs017={
        16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
    };
    /**
     * 22 ids at positions 0 to 21. Only the first, 16842804, comes from the lower band; the rest
     * ascend from 2130968688.
     */
    public static final int[] styleableAttrs018={
        16842804, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130969071, 2130969072,
        2130969073, 2130969074, 2130969076, 2130969077, 2130969078, 2130969079, 2130969102, 2130969158,
        2130969196, 2130969205, 2130969313, 2130969401, 2130969867, 2130969922
    };
    /**
     * The longest array, with 127 ids at positions 0 to 126. Its values jump from 16842926 at
     * position 1 to 2130968581 at position 2, and the ascending order continues across that jump.
     * Inserting any id before an existing one would shift every later position by one.
     */
    public static final int[] styleableAttrs019={
        16842839, 16842926, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586,
        2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968592, 2130968593, 2130968595,
        2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603,
        2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611,
        2130968612, 2130968613, 2130968617, 2130968660, 2130968661, 2130968662, 2130968663, 2130968687,
        2130968736, 2130968769, 2130968770, 2130968771, 2130968772, 2130968773, 2130968782, 2130968783,
        2130968814, 2130968825, 2130968885, 2130968886, 2130968887, 2130968889, 2130968890, 2130968891,
        2130968892, 2130968910, 2130968912, 2130968923, 2130968951, 2130969046, 2130969051, 2130969052,
        2130969061, 2130969066, 2130969086, 2130969087, 2130969091, 2130969092, 2130969094, 2130969234,
        2130969254, 2130969404, 2130969405, 2130969406, 2130969407, 2130969410, 2130969411, 2130969412,
        2130969413, 2130969414, 2130969415, 2130969416, 2130969417, 2130969418, 2130969586, 2130969587,
        2130969588, 2130969612, 2130969614, 2130969649, 2130969651, 2130969652, 2130969653, 2130969686,
        2130969691, 2130969695, 2130969696, 2130969765, 2130969766, 2130969821, 2130969890, 2130969892,
        2130969893, 2130969894, 2130969896, 2130969897, 2130969898, 2130969899, 2130969910, 2130969911,
        2130969975, 2130969976, 2130969978, 2130969979, 2130970018, 2130970033, 2130970034, 2130970035,
        2130970036, 2130970037, 2130970038, 2130970039, 2130970040, 2130970041, 2130970042
    };
    /**
     * Twelve ids, positions 0 to 11, all in the upper band, ending with 2130970016 and 2130970017.
     */
    public static final int[] styleableAttrs020={
        2130968696, 2130968708, 2130968709, 2130968711, 2130968712, 2130968713, 2130969236, 2130969237,
        2130969482, 2130969565, 2130970016, 2130970017
    };
    /**
     * Nine ids, positions 0 to 8. The lone lower-band id 16843065 takes position 0.
     */
    public static final int[] styleableAttrs021={
        16843065, 2130969224, 2130969261, 2130969498, 2130969718, 2130969720, 2130969988, 2130969991,
        2130969996
    };
    /**
     * Sixteen ids, positions 0 to 15. 2130969098 is second here, at position 1.
     */
    public static final int[] styleableAttrs022={
        2130968705, 2130969098, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149,
        2130969150, 2130969227, 2130969491, 2130969557, 2130969579, 2130969581, 2130969582, 2130969663
    };
    public static final int[] styleableAttrs023={
        16843072, 2130969278
    };
    /**
     * 22 ids, positions 0 to 21. The last two, 2130969700 and 2130969708, are the same pair that
     * makes up styleableAttrs083 and that appears in many other arrays here.
     */
    public static final int[] styleableAttrs024={
        16843039, 16843040, 16843840, 2130968705, 2130968722, 2130968723, 2130968724, 2130968725,
        2130968726, 2130968728, 2130968729, 2130968730, 2130969213, 2130969424, 2130969425, 2130969426,
        2130969579, 2130969581, 2130969582, 2130969585, 2130969700, 2130969708
    };
    public static final int[] styleableAttrs025={
        2130968670
    };
    public static final int[] styleableAttrs026={
        2130969648, 2130969716
    };
    /**
     * Thirteen ids, positions 0 to 12. The first two, 16843071 and 16843072, are the lower-band
     * ids, and 16843071 alone forms styleableAttrs003.
     */
    public static final int[] styleableAttrs027={
        16843071, 16843072, 2130968788, 2130968789, 2130968790, 2130968792, 2130968793, 2130968794,
        2130968942, 2130968943, 2130968945, 2130968946, 2130968948
    };
    public static final int[] styleableAttrs028={
        16843016, 2130968811, 2130968812, 2130968813
    };
    /**
     * 42 ids at positions 0 to 41. The seven lower-band ids fill positions 0 to 6, and 2130968817
     * starts the upper band at 7.
     */
    public static final int[] styleableAttrs029={
        16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968817, 2130968818,
        2130968822, 2130968823, 2130968826, 2130968827, 2130968828, 2130968830, 2130968831, 2130968832,
        2130968833, 2130968834, 2130968835, 2130968836, 2130968841, 2130968842, 2130968843, 2130968845,
        2130968865, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870, 2130968871, 2130969114,
        2130969225, 2130969241, 2130969246, 2130969668, 2130969700, 2130969708, 2130969725, 2130969912,
        2130969927
    };
    public static final int[] styleableAttrs030={
        2130968816, 2130968837, 2130968838, 2130968839, 2130969697, 2130969748, 2130969750
    };
    public static final int[] styleableAttrs031={
        2130969262, 2130969264, 2130969265
    };
    public static final int[] styleableAttrs032={
        2130968861, 2130968864
    };
    public static final int[] styleableAttrs033={
        2130968862, 2130969465, 2130969698
    };
    /**
     * 24 ids at positions 0 to 23, so 23 is the highest index it accepts.
     */
    public static final int[] styleableAttrs034={
        2130968876, 2130968877, 2130968878, 2130968949, 2130969129, 2130969130, 2130969131, 2130969132,
        2130969133, 2130969134, 2130969135, 2130969136, 2130969143, 2130969207, 2130969486, 2130969676,
        2130969678, 2130969792, 2130969957, 2130969959, 2130969960, 2130969967, 2130969970, 2130969974
    };
    public static final int[] styleableAttrs035={
        2130969323, 2130969324
    };
    public static final int[] styleableAttrs036={
        16843173, 16843551, 16844359, 2130968672, 2130969309
    };
    public static final int[] styleableAttrs037={
        16843015, 2130968774, 2130968784, 2130968785
    };
    /**
     * 124 ids, positions 0 to 123. It shares a long ascending run with styleableAttrs039, 041 and
     * 066, but each starts the run at a different point: 2130969325 is at position 55 here, 57 in
     * 039, 59 in 041 and 16 in 066.
     */
    public static final int[] styleableAttrs038={
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
        16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
        16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968675, 2130968676,
        2130968717, 2130968718, 2130968719, 2130968809, 2130968931, 2130968932, 2130969070, 2130969176,
        2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184,
        2130969185, 2130969186, 2130969187, 2130969188, 2130969190, 2130969191, 2130969192, 2130969193,
        2130969194, 2130969215, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330,
        2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338,
        2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346,
        2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354,
        2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362,
        2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370,
        2130969372, 2130969373, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382,
        2130969383, 2130969386, 2130969397, 2130969548, 2130969549, 2130969594, 2130969602, 2130969610,
        2130969643, 2130969644, 2130969645, 2130969999, 2130970001, 2130970003, 2130970023
    };
    /**
     * 115 ids at positions 0 to 114. Its last entry is 2130969397, which also closes the long run
     * shared with styleableAttrs038.
     */
    public static final int[] styleableAttrs039={
        16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
        16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
        16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968717, 2130968718, 2130968719,
        2130968809, 2130968849, 2130968850, 2130968851, 2130968852, 2130968853, 2130968928, 2130968931,
        2130968932, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182,
        2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969190, 2130969191,
        2130969192, 2130969193, 2130969194, 2130969215, 2130969316, 2130969325, 2130969326, 2130969327,
        2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335,
        2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343,
        2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351,
        2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359,
        2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367,
        2130969368, 2130969369, 2130969370, 2130969372, 2130969373, 2130969377, 2130969378, 2130969379,
        2130969380, 2130969381, 2130969382, 2130969383, 2130969386, 2130969391, 2130969397
    };
    /**
     * Two ids, so only positions 0 and 1 are valid.
     */
    public static final int[] styleableAttrs040={
        2130968934, 2130969606
    };
    /**
     * 122 ids, positions 0 to 121. Compared with styleableAttrs038, the extra ids 16843189 and
     * 16843190 appear early, pushing later shared ids two or more positions further along.
     */
    public static final int[] styleableAttrs041={
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
        16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
        16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
        2130968675, 2130968676, 2130968717, 2130968718, 2130968719, 2130968809, 2130968927, 2130968931,
        2130968932, 2130969045, 2130969070, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180,
        2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188,
        2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969215, 2130969325, 2130969326,
        2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334,
        2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342,
        2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351,
        2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359,
        2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969367, 2130969368,
        2130969369, 2130969370, 2130969372, 2130969373, 2130969377, 2130969378, 2130969379, 2130969380,
        2130969381, 2130969382, 2130969383, 2130969386, 2130969397, 2130969548, 2130969549, 2130969594,
        2130969602, 2130969610, 2130969645, 2130970001, 2130970003
    };
    public static final int[] styleableAttrs042={
        2130969308, 2130969790
    };
    /**
     * Seven ids, positions 0 to 6. 16842931 at position 0 is the same single id as in
     * styleableAttrs002.
     */
    public static final int[] styleableAttrs043={
        16842931, 2130969320, 2130969321, 2130969322, 2130969371, 2130969384, 2130969385
    };
    /**
     * Eleven ids, positions 0 to 10, all from the upper band.
     */
    public static final int[] styleableAttrs044={
        2130968685, 2130969021, 2130969022, 2130969023, 2130969024, 2130969025, 2130969026, 2130969030,
        2130969031, 2130969032, 2130969495
    };
    public static final int[] styleableAttrs045={
        2130968683, 2130968684, 2130968714, 2130968884, 2130969075, 2130969212, 2130969764, 2130969935
    };
    public static final int[] styleableAttrs046={
        2130969098
    };
    public static final int[] styleableAttrs047={
        2130968875, 2130969098, 2130969137, 2130969225, 2130969725, 2130969739
    };
    public static final int[] styleableAttrs048={
        2130968720, 2130968721
    };
    /**
     * Seventeen ids, positions 0 to 16, with 2130969098 at position 4.
     */
    public static final int[] styleableAttrs049={
        16842766, 2130968705, 2130968706, 2130968735, 2130969098, 2130969114, 2130969151, 2130969152,
        2130969225, 2130969238, 2130969484, 2130969640, 2130969668, 2130969700, 2130969708, 2130969725,
        2130970011
    };
    public static final int[] styleableAttrs050={
        2130968720
    };
    public static final int[] styleableAttrs051={
        2130969295, 2130969402
    };
    public static final int[] styleableAttrs052={
        2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203
    };
    /**
     * Ten ids, positions 0 to 9. The five lower-band ids fill 0 to 4, and 2130969195 starts the
     * upper band at 5.
     */
    public static final int[] styleableAttrs053={
        16844082, 16844083, 16844095, 16844143, 16844144, 2130969195, 2130969204, 2130969205, 2130969206,
        2130970008
    };
    public static final int[] styleableAttrs054={
        16843017, 16843264, 2130969208
    };
    /**
     * Three ids. styleableAttrs056 below holds the same ids without 16842960, so 16842961 is at
     * position 2 here but at 1 there.
     */
    public static final int[] styleableAttrs055={
        16842755, 16842960, 16842961
    };
    public static final int[] styleableAttrs056={
        16842755, 16842961
    };
    /**
     * Twelve ids, positions 0 to 11, all from the lower band.
     */
    public static final int[] styleableAttrs057={
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
        16844049, 16844050, 16844051
    };
    public static final int[] styleableAttrs058={
        16843173, 16844052
    };
    /**
     * Fourteen ids, positions 0 to 13. The largest, 2130970025, is last.
     */
    public static final int[] styleableAttrs059={
        2130968674, 2130968732, 2130968756, 2130968950, 2130969011, 2130969255, 2130969256, 2130969257,
        2130969258, 2130969577, 2130969671, 2130969672, 2130969673, 2130970025
    };
    public static final int[] styleableAttrs060={
        2130969424, 2130969425, 2130969426, 2130969579, 2130969581, 2130969582, 2130969585
    };
    /**
     * Nineteen ids, positions 0 to 18. The lower band runs from 16843551 to 16843840 at positions
     * 0 to 11.
     */
    public static final int[] styleableAttrs061={
        16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
        16843560, 16843770, 16843840, 2130969020, 2130969210, 2130969548, 2130969550, 2130969999, 2130970001,
        2130970003
    };
    /**
     * 21 ids, positions 0 to 20. It matches styleableAttrs064 up to position 15; from 16 on it
     * holds 2130970027 to 2130970031 where that array holds 2130970026 to 2130970030.
     */
    public static final int[] styleableAttrs062={
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
        16843840, 2130969020, 2130969210, 2130969548, 2130969550, 2130970001, 2130970003, 2130970027,
        2130970028, 2130970029, 2130970030, 2130970031
    };
    /**
     * Twelve ids, positions 0 to 11, with 2130970001 last.
     */
    public static final int[] styleableAttrs063={
        2130969020, 2130969070, 2130969210, 2130969306, 2130969550, 2130969594, 2130969596, 2130969597,
        2130969598, 2130969599, 2130969751, 2130970001
    };
    /**
     * 21 ids, positions 0 to 20. Position 16 holds 2130970026, which styleableAttrs062 lacks;
     * there the same position holds 2130970027, found here at 17.
     */
    public static final int[] styleableAttrs064={
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
        16843840, 2130969020, 2130969210, 2130969548, 2130969550, 2130970001, 2130970003, 2130970026,
        2130970027, 2130970028, 2130970029, 2130970030
    };
    /**
     * Thirteen ids, positions 0 to 12, ending with 2130970020 to 2130970022.
     */
    public static final int[] styleableAttrs065={
        2130969210, 2130969550, 2130969551, 2130969552, 2130969567, 2130969569, 2130969570, 2130970005,
        2130970006, 2130970007, 2130970020, 2130970021, 2130970022
    };
    /**
     * 76 ids, positions 0 to 75. Only nine lower-band ids precede the shared run, so 2130969325
     * lands at position 16 here.
     */
    public static final int[] styleableAttrs066={
        16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
        2130968717, 2130968718, 2130968719, 2130968809, 2130968931, 2130968932, 2130969215, 2130969325,
        2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333,
        2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341,
        2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349,
        2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357,
        2130969358, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366,
        2130969367, 2130969368, 2130969369, 2130969370, 2130969372, 2130969373, 2130969377, 2130969378,
        2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969386, 2130969397, 2130969483,
        2130969488, 2130969497, 2130969501
    };
    /**
     * Nine ids, positions 0 to 8, with five lower-band ids before 2130969056.
     */
    public static final int[] styleableAttrs067={
        16842927, 16842948, 16843046, 16843047, 16843048, 2130969056, 2130969064, 2130969489, 2130969724
    };
    public static final int[] styleableAttrs068={
        16842931, 16842996, 16842997, 16843137
    };
    public static final int[] styleableAttrs069={
        2130969259, 2130969263
    };
    public static final int[] styleableAttrs070={
        16843436, 16843437
    };
    public static final int[] styleableAttrs071={
        2130968697, 2130968698, 2130968699, 2130968700
    };
    public static final int[] styleableAttrs072={
        2130969437, 2130969438, 2130969439, 2130969440, 2130969441, 2130969442
    };
    public static final int[] styleableAttrs073={
        16843296, 16843916, 2130969743, 2130969744, 2130969745, 2130969746
    };
    /**
     * 22 ids, positions 0 to 21, with 2130969098 at position 9 after six lower-band ids and three
     * smaller upper-band ones.
     */
    public static final int[] styleableAttrs074={
        16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968705, 2130968706, 2130968959,
        2130969098, 2130969240, 2130969242, 2130969243, 2130969244, 2130969247, 2130969248, 2130969668,
        2130969700, 2130969708, 2130969793, 2130969794, 2130969973
    };
    public static final int[] styleableAttrs075={
        2130968815, 2130969697, 2130969750
    };
    /**
     * Ten ids, positions 0 to 9. 16843277 is first, and the three largest, 2130970043 to
     * 2130970045, are last.
     */
    public static final int[] styleableAttrs076={
        16843277, 2130969033, 2130969034, 2130969035, 2130969036, 2130969564, 2130969650, 2130970043,
        2130970044, 2130970045
    };
    public static final int[] styleableAttrs077={
        16843191, 16843192, 16843193, 16843194, 2130969276, 2130969288, 2130969289, 2130969296,
        2130969297, 2130969301
    };
    /**
     * Thirteen ids, positions 0 to 12. The single lower-band id 16843237 is at 0.
     */
    public static final int[] styleableAttrs078={
        16843237, 2130968791, 2130968817, 2130968819, 2130968820, 2130968821, 2130968822, 2130969668,
        2130969700, 2130969708, 2130969784, 2130969793, 2130969794
    };
    /**
     * Eleven ids, positions 0 to 10, ending with 2130970012, the only id of styleableAttrs125.
     */
    public static final int[] styleableAttrs079={
        16843015, 2130968774, 2130968776, 2130968778, 2130968779, 2130968784, 2130968808, 2130968824,
        2130969117, 2130969123, 2130970012
    };
    public static final int[] styleableAttrs080={
        2130969785, 2130969786
    };
    public static final int[] styleableAttrs081={
        2130969057, 2130969062, 2130969063, 2130969065, 2130969314
    };
    public static final int[] styleableAttrs082={
        2130968784, 2130970012
    };
    /**
     * Only two ids: the pair 2130969700 and 2130969708, which also close styleableAttrs024 and
     * appear side by side in several other arrays.
     */
    public static final int[] styleableAttrs083={
        2130969700, 2130969708
    };
    public static final int[] styleableAttrs084={
        2130969938, 2130969939, 2130969940, 2130969992, 2130969993, 2130969994
    };
    public static final int[] styleableAttrs085={
        16843958, 16844159, 2130969401
    };
    public static final int[] styleableAttrs086={
        16842804, 16844159, 2130969401
    };
    public static final int[] styleableAttrs087={
        2130968863, 2130969307
    };
    public static final int[] styleableAttrs088={
        2130969420, 2130969422, 2130969557, 2130969802, 2130969958
    };
    public static final int[] styleableAttrs089={
        16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };
    /**
     * 23 ids, positions 0 to 22. Thirteen lower-band ids occupy positions 0 to 12.
     */
    public static final int[] styleableAttrs090={
        16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
        16843235, 16843236, 16843237, 16843375, 2130968594, 2130968614, 2130968616, 2130968673, 2130968935,
        2130969247, 2130969248, 2130969566, 2130969719, 2130969981
    };
    /**
     * Nine ids, positions 0 to 8. Its six middle ids, 16843052 to 16843057, are consecutive
     * numbers.
     */
    public static final int[] styleableAttrs091={
        16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969639, 2130969795
    };
    public static final int[] styleableAttrs092={
        2130969502, 2130969503, 2130969504, 2130969505, 2130969506, 2130969507
    };
    public static final int[] styleableAttrs093={
        2130968675, 2130968676, 2130969070, 2130969547, 2130969549, 2130969594, 2130969643, 2130969644,
        2130969645, 2130970001
    };
    public static final int[] styleableAttrs094={
        2130969568, 2130969571
    };
    public static final int[] styleableAttrs095={
        2130968681, 2130969019, 2130969316, 2130969508, 2130969548, 2130969726
    };
    public static final int[] styleableAttrs096={
        2130969037, 2130969317
    };
    public static final int[] styleableAttrs097={
        2130969864, 2130969865, 2130969866
    };
    public static final int[] styleableAttrs098={
        16843093, 16843097, 16843173, 2130969423, 2130969700
    };
    /**
     * Fourteen ids, positions 0 to 13, with 2130969098 at position 1.
     */
    public static final int[] styleableAttrs099={
        2130968705, 2130969098, 2130969274, 2130969275, 2130969280, 2130969281, 2130969285, 2130969286,
        2130969287, 2130969299, 2130969300, 2130969301, 2130969312, 2130969490
    };
    public static final int[] styleableAttrs100={
        2130969218, 2130969283, 2130969492, 2130969579, 2130969585
    };
    /**
     * 35 ids, positions 0 to 34, with 2130969098 at position 8. Any index of 35 or more, such as
     * the value 35 held by some constants above, falls outside it.
     */
    public static final int[] styleableAttrs101={
        16842931, 16842964, 16842973, 16843039, 2130968738, 2130969062, 2130969063, 2130969081,
        2130969098, 2130969218, 2130969275, 2130969277, 2130969279, 2130969280, 2130969281, 2130969282,
        2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294,
        2130969298, 2130969301, 2130969302, 2130969490, 2130969700, 2130969708, 2130969796, 2130969797,
        2130969798, 2130969799, 2130969982
    };
    public static final int[] styleableAttrs102={
        2130968859, 2130969863
    };
    /**
     * Nineteen ids, positions 0 to 18, all from the upper band.
     */
    public static final int[] styleableAttrs103={
        2130968686, 2130969067, 2130969068, 2130969069, 2130969400, 2130969479, 2130969487, 2130969553,
        2130969562, 2130969573, 2130969670, 2130969768, 2130969769, 2130969770, 2130969771, 2130969772,
        2130969983, 2130969984, 2130969985
    };
    public static final int[] styleableAttrs104={
        16843126, 16843465, 2130969576
    };
    public static final int[] styleableAttrs105={
        2130969781
    };
    public static final int[] styleableAttrs106={
        16842972, 16843551, 2130969359, 2130969548, 2130970023
    };
    public static final int[] styleableAttrs107={
        2130969465
    };
    public static final int[] styleableAttrs108={
        2130969499, 2130970015
    };
    public static final int[] styleableAttrs109={
        2130969578, 2130969584
    };
    /**
     * Twelve ids, positions 0 to 11. Three lower-band ids come before 2130969153.
     */
    public static final int[] styleableAttrs110={
        16842948, 16842987, 16842993, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157,
        2130969318, 2130969666, 2130969758, 2130969774
    };
    public static final int[] styleableAttrs111={
        2130969268
    };
    public static final int[] styleableAttrs112={
        2130968727
    };
    /**
     * Seventeen ids, positions 0 to 16, ending with 2130970024.
     */
    public static final int[] styleableAttrs113={
        16842970, 16843039, 16843296, 16843364, 2130968865, 2130968926, 2130969038, 2130969214,
        2130969249, 2130969315, 2130969646, 2130969647, 2130969684, 2130969685, 2130969800, 2130969809,
        2130970024
    };
    public static final int[] styleableAttrs114={
        2130968954, 2130968955, 2130968956, 2130968957, 2130968958, 2130968961, 2130968962, 2130968963,
        2130968964, 2130968965
    };
    public static final int[] styleableAttrs115={
        2130968942, 2130968943, 2130968944, 2130968945, 2130968946, 2130968947, 2130968948, 2130969700,
        2130969708, 2130969793, 2130969794
    };
    /**
     * 22 ids, positions 0 to 21. Five lower-band ids fill positions 0 to 4.
     */
    public static final int[] styleableAttrs116={
        16842766, 16842788, 16843078, 16843486, 16843487, 2130969216, 2130969217, 2130969310, 2130969311,
        2130969936, 2130969937, 2130969941, 2130969942, 2130969943, 2130969947, 2130969948, 2130969949,
        2130969953, 2130969988, 2130969989, 2130969990, 2130969995
    };
    public static final int[] styleableAttrs117={
        2130969755, 2130969756, 2130969757
    };
    /**
     * Ten ids, positions 0 to 9, with 2130969098 at position 6.
     */
    public static final int[] styleableAttrs118={
        16843039, 2130968615, 2130968677, 2130968701, 2130968705, 2130968706, 2130969098, 2130969480,
        2130969700, 2130969708
    };
    public static final int[] styleableAttrs119={
        16842930, 16843126, 16843131, 16843362, 2130969613
    };
    public static final int[] styleableAttrs120={
        16842960, 2130968933
    };
    /**
     * Same six ids, in the same order, as styleableAttrs008, so the same position yields the same
     * id in both.
     */
    public static final int[] styleableAttrs121={
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };
    /**
     * One id, 16843161, so only index 0 is valid. That id is at position 1 of styleableAttrs009.
     */
    public static final int[] styleableAttrs122={
        16843161
    };
    public static final int[] styleableAttrs123={
        2130969039
    };
    /**
     * Fourteen ids, positions 0 to 13. Three lower-band ids precede 2130969728.
     */
    public static final int[] styleableAttrs124={
        16843044, 16843045, 16843074, 2130969728, 2130969767, 2130969817, 2130969818, 2130969822,
        2130969944, 2130969945, 2130969946, 2130969987, 2130969997, 2130969998
    };
    public static final int[] styleableAttrs125={
        2130970012
    };
    public static final int[] styleableAttrs126={
        16842754, 16842994, 16843087
    };
    /**
     * 26 ids, positions 0 to 25, all in one ascending upper-band run from 2130969825 to
     * 2130969852.
     */
    public static final int[] styleableAttrs127={
        2130969825, 2130969826, 2130969827, 2130969828, 2130969829, 2130969830, 2130969831, 2130969832,
        2130969833, 2130969834, 2130969835, 2130969836, 2130969837, 2130969838, 2130969839, 2130969840,
        2130969841, 2130969842, 2130969843, 2130969844, 2130969845, 2130969846, 2130969848, 2130969850,
        2130969851, 2130969852
    };
    /**
     * Sixteen ids, positions 0 to 15. Its last four match the last four of styleableAttrs018.
     */
    public static final int[] styleableAttrs128={
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
        16843108, 16843692, 16844165, 2130969196, 2130969205, 2130969867, 2130969922
    };
    public static final int[] styleableAttrs129={
        2130969917
    };
    /**
     * 67 ids, positions 0 to 66. The last, 2130969808, is at position 66, the largest value any
     * slot constant above holds.
     */
    public static final int[] styleableAttrs130={
        16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968745, 2130968746,
        2130968747, 2130968748, 2130968749, 2130968750, 2130968751, 2130968752, 2130968753, 2130968754,
        2130968755, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971, 2130969106,
        2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969118, 2130969119, 2130969120,
        2130969121, 2130969122, 2130969124, 2130969125, 2130969128, 2130969220, 2130969221, 2130969222,
        2130969223, 2130969230, 2130969231, 2130969232, 2130969233, 2130969589, 2130969590, 2130969591,
        2130969592, 2130969593, 2130969603, 2130969604, 2130969605, 2130969636, 2130969637, 2130969638,
        2130969700, 2130969708, 2130969776, 2130969777, 2130969778, 2130969779, 2130969780, 2130969806,
        2130969807, 2130969808
    };
    public static final int[] styleableAttrs131={
        16842804, 2130969112, 2130969113
    };
    /**
     * 30 ids, positions 0 to 29. It shares the run 2130968936 to 2130968941 with styleableAttrs001
     * but at positions 5 to 10 instead of 3 to 8.
     */
    public static final int[] styleableAttrs132={
        16842927, 16843072, 2130968775, 2130968873, 2130968874, 2130968936, 2130968937, 2130968938,
        2130968939, 2130968940, 2130968941, 2130969419, 2130969421, 2130969481, 2130969490, 2130969555,
        2130969556, 2130969613, 2130969801, 2130969803, 2130969804, 2130969957, 2130969961, 2130969962,
        2130969963, 2130969964, 2130969965, 2130969966, 2130969968, 2130969969
    };
    public static final int[] styleableAttrs133={
        16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968705
    };
    /**
     * Twelve ids, positions 0 to 11. Eleven lower-band ids come before 2130969999.
     */
    public static final int[] styleableAttrs134={
        16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
        16843770, 16843840, 2130969999
    };
    /**
     * Eleven ids, positions 0 to 10, ending with 2130970000 and 2130970002.
     */
    public static final int[] styleableAttrs135={
        16842960, 2130968693, 2130968929, 2130968930, 2130969089, 2130969317, 2130969545, 2130969594,
        2130969775, 2130970000, 2130970002
    };
    public static final int[] styleableAttrs136={
        2130968933, 2130969659, 2130969660, 2130969661, 2130969662
    };
    public static final int[] styleableAttrs137={
        16842752, 16842970, 2130969580, 2130969583, 2130969934
    };
    public static final int[] styleableAttrs138={
        16842964, 2130968705, 2130968706
    };
    public static final int[] styleableAttrs139={
        16842948
    };
    /**
     * Three lower-band ids, positions 0 to 2, so any index of 3 or above throws for this array.
     */
    public static final int[] styleableAttrs140={
        16842960, 16842994, 16842995
    };
}
