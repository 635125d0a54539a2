/*
 * Wraps a numeric result code in an object whose identity does not matter: equality, hashing and
 * text all come from the wrapped integer. The public constants are built at class initialization,
 * partly in their declarations and partly in the static block, together with the other listed
 * codes. Code in the package can build any code, and it equals a constant with the same number.
 */
package unnamed;

public final class ResultCode {
   public static final ResultCode NONE = new ResultCode(0);
   public static final ResultCode CODE_100 = new ResultCode(100);
   public static final ResultCode CODE_101 = new ResultCode(101);
   public static final ResultCode CODE_102 = new ResultCode(102);
   /**
    * These finals have no initializer, so the static block must assign each of them exactly once.
    */
   public static final ResultCode CODE_104;
   public static final ResultCode CODE_105;
   public static final ResultCode CODE_106;
   public static final ResultCode CODE_107;
   public static final ResultCode CODE_300;
   public static final ResultCode CODE_301;
   public static final ResultCode CODE_304;
   public static final ResultCode CODE_308;
   public static final ResultCode CODE_315;
   public static final ResultCode CODE_316;
   public static final ResultCode CODE_400;
   public static final ResultCode CODE_510;
   public static final ResultCode CODE_3005;
   public static final ResultCode CODE_3100;
   /**
    * The field is not final and is package-visible. Changing it on an instance already used as a
    * hash key would change its hash and lose the entry.
    */
   int code;

   static {
      new ResultCode(103);
      CODE_104 = new ResultCode(104);
      CODE_105 = new ResultCode(105);
      CODE_106 = new ResultCode(106);
      CODE_107 = new ResultCode(107);
      new ResultCode(108);
      new ResultCode(200);
      new ResultCode(201);
      new ResultCode(202);
      new ResultCode(203);
      new ResultCode(204);
      new ResultCode(205);
      new ResultCode(206);
      CODE_300 = new ResultCode(300);
      CODE_301 = new ResultCode(301);
      new ResultCode(302);
      new ResultCode(303);
      CODE_304 = new ResultCode(304);
      new ResultCode(305);
      new ResultCode(306);
      new ResultCode(307);
      CODE_308 = new ResultCode(308);
      new ResultCode(309);
      new ResultCode(310);
      new ResultCode(311);
      new ResultCode(312);
      new ResultCode(313);
      new ResultCode(314);
      CODE_315 = new ResultCode(315);
      CODE_316 = new ResultCode(316);
      new ResultCode(317);
      new ResultCode(318);
      new ResultCode(319);
      new ResultCode(320);
      new ResultCode(321);
      CODE_400 = new ResultCode(400);
      new ResultCode(500);
      new ResultCode(501);
      new ResultCode(502);
      new ResultCode(503);
      new ResultCode(504);
      new ResultCode(505);
      new ResultCode(506);
      new ResultCode(507);
      new ResultCode(508);
      new ResultCode(509);
      CODE_510 = new ResultCode(510);
      new ResultCode(511);
      new ResultCode(512);
      new ResultCode(1000);
      new ResultCode(1001);
      new ResultCode(1002);
      new ResultCode(1003);
      new ResultCode(1004);
      new ResultCode(1005);
      new ResultCode(1008);
      new ResultCode(1011);
      new ResultCode(1014);
      new ResultCode(1015);
      new ResultCode(1016);
      new ResultCode(1020);
      new ResultCode(1023);
      new ResultCode(1024);
      new ResultCode(1036);
      new ResultCode(1037);
      new ResultCode(1038);
      new ResultCode(1039);
      new ResultCode(1040);
      new ResultCode(1050);
      new ResultCode(2000);
      new ResultCode(2010);
      new ResultCode(2011);
      new ResultCode(2012);
      new ResultCode(2013);
      new ResultCode(2014);
      new ResultCode(2015);
      new ResultCode(2099);
      new ResultCode(2100);
      new ResultCode(2101);
      new ResultCode(2102);
      new ResultCode(2103);
      new ResultCode(2105);
      new ResultCode(2106);
      new ResultCode(2107);
      new ResultCode(2108);
      new ResultCode(2109);
      new ResultCode(2110);
      new ResultCode(2111);
      new ResultCode(2112);
      new ResultCode(2113);
      new ResultCode(2114);
      new ResultCode(2115);
      new ResultCode(2199);
      new ResultCode(2200);
      new ResultCode(2221);
      new ResultCode(2240);
      new ResultCode(2241);
      new ResultCode(2242);
      new ResultCode(2243);
      new ResultCode(2261);
      new ResultCode(2320);
      new ResultCode(2321);
      new ResultCode(2322);
      new ResultCode(2323);
      new ResultCode(2361);
      new ResultCode(2362);
      new ResultCode(2363);
      new ResultCode(2364);
      new ResultCode(2431);
      new ResultCode(2432);
      new ResultCode(2433);
      new ResultCode(2601);
      new ResultCode(2781);
      new ResultCode(2782);
      new ResultCode(2801);
      new ResultCode(2802);
      new ResultCode(2803);
      new ResultCode(3000);
      new ResultCode(3001);
      new ResultCode(3002);
      new ResultCode(3003);
      new ResultCode(3004);
      CODE_3005 = new ResultCode(3005);
      new ResultCode(3006);
      CODE_3100 = new ResultCode(3100);
      new ResultCode(4001);
      new ResultCode(4002);
      new ResultCode(5001);
      new ResultCode(5002);
      new ResultCode(5003);
   }

   /**
    * No range check: any int is accepted, including negative values and numbers not listed above.
    */
   ResultCode(int lcode) {
      this.code = lcode;
   }

   /**
    * Decimal text of the code; for example, CODE_3005 prints "3005".
    */
   public final String toString() {
      return Integer.toString(this.code);
   }

   /**
    * Returns the code itself, so equal objects hash alike, as equals requires.
    */
   public final int hashCode() {
      return this.code;
   }

   /**
    * A null or non-ResultCode argument fails the instanceof test and gives false. Otherwise only
    * the codes are compared, so new ResultCode(300).equals(CODE_300) is true.
    */
   public final boolean equals(Object obj) {
      return !(obj instanceof ResultCode)?false:(((ResultCode)obj).code == this.code?true:false);
   }
}
