/*
 * Defines a flat catalogue of String codes with no methods and no mutable state, so there is no
 * order of calls to respect and nothing to initialise. Codes are grouped under headings by a
 * letter prefix followed by a zero-padded number, and in nearly every group the string value
 * spells out the constant's own name, which lets a code seen in output be traced back here by a
 * plain text search. Every field is a constant expression, so javac copies its text into each
 * class compiled against it. Two unnumbered generic values, ERROR and CODE_OK, close the list.
 */
package obvatia.bl.webservice.errors;

/**
 * Java makes every field of an interface implicitly public, static and final, so the modifiers
 * written on each line add nothing the language would not already apply. Any class can read a code
 * as WebServiceErrorCodes.ABS001, and a class that implements this interface can write ABS001
 * alone. Because the interface declares no methods, implementing it creates no obligation to write
 * any code; it only brings the names into scope.
 */
public interface WebServiceErrorCodes {
	/**
	 * <<<<<<<<<<<<<< ABS - Abstract Web Service Errors
	 */
	public static final String ABS001 = "ABS001";
	/**
	 * In the ABS block, as in most blocks below, the value is the constant's name written as a
	 * string. With a three-letter prefix and three digits, the code is exactly six characters
	 * long.
	 */
	public static final String ABS002 = "ABS002";
	/**
	 * Changing a value such as "ABS003" has no effect on classes that were already compiled,
	 * because javac inlines constant Strings into every class that refers to them. Each class that
	 * uses a changed code must be recompiled before it reports the new text. Otherwise, old and
	 * new strings can both appear at run time for the same constant name.
	 */
	public static final String ABS003 = "ABS003";
	public static final String ABS004 = "ABS004";
	public static final String ABS005 = "ABS005";
	public static final String ABS006 = "ABS006";
	public static final String ABS007 = "ABS007";
	public static final String ABS008 = "ABS008";
	public static final String ABS009 = "ABS009";
	public static final String ABS010 = "ABS010";
	public static final String ABS011 = "ABS011";
	public static final String ABS012 = "ABS012";
	public static final String ABS013 = "ABS013";
	public static final String ABS014 = "ABS014";
	public static final String ABS015 = "ABS015";
	/**
	 * ABS999 stands apart from the run 001 to 015, which gives the ABS block sixteen constants. As
	 * a string, ABS999 sorts after every other ABS code. For example, ABS016 compared with ABS999
	 * differs first at the fourth character, and '0' comes before '9'.
	 */
	public static final String ABS999 = "ABS999";
	/**
	 * <<<<<<<<<<<<<<< BUN - Bundle Errors
	 */
	public static final String BUN001 = "BUN001";
	/**
	 * The BUN block holds five codes, 001 to 005, each equal to its name and six characters long.
	 */
	public static final String BUN002 = "BUN002";
	public static final String BUN003 = "BUN003";
	public static final String BUN004 = "BUN004";
	public static final String BUN005 = "BUN005";
	/**
	 * <<<<<<<<<<<<<<< CPC - Company Enum Controller
	 */
	public static final String CPC001 = "CPC001";
	/**
	 * There are only two CPC codes. Because each is a compile-time constant, it can serve as a
	 * case label in a switch on a String. The compiler rejects a switch that lists the same string
	 * twice, so two constants that accidentally share a value surface as a compile error at the
	 * first switch that names both.
	 */
	public static final String CPC002 = "CPC002";

	/**
	 * <<<<<<<<<<<<<<<<<<<< CPL - Company Errors
	 */
	public static final String CPL001 = "CPL001";
	/**
	 * CPL runs from 001 to 070 without a break, giving seventy constants whose values match their
	 * names. The digits are part of the string, so "CPL010" and "CPL10" are different codes. Only
	 * the zero-padded, three-digit form matches a constant here.
	 */
	public static final String CPL002 = "CPL002";
	public static final String CPL003 = "CPL003";
	public static final String CPL004 = "CPL004";
	public static final String CPL005 = "CPL005";
	public static final String CPL006 = "CPL006";
	public static final String CPL007 = "CPL007";
	public static final String CPL008 = "CPL008";
	public static final String CPL009 = "CPL009";
	public static final String CPL010 = "CPL010";
	public static final String CPL011 = "CPL011";
	public static final String CPL012 = "CPL012";
	public static final String CPL013 = "CPL013";
	public static final String CPL014 = "CPL014";
	public static final String CPL015 = "CPL015";
	public static final String CPL016 = "CPL016";
	public static final String CPL017 = "CPL017";
	public static final String CPL018 = "CPL018";
	public static final String CPL019 = "CPL019";
	public static final String CPL020 = "CPL020";
	public static final String CPL021 = "CPL021";
	public static final String CPL022 = "CPL022";
	public static final String CPL023 = "CPL023";
	public static final String CPL024 = "CPL024";
	public static final String CPL025 = "CPL025";
	public static final String CPL026 = "CPL026";
	public static final String CPL027 = "CPL027";
	public static final String CPL028 = "CPL028";
	public static final String CPL029 = "CPL029";
	public static final String CPL030 = "CPL030";
	public static final String CPL031 = "CPL031";
	public static final String CPL032 = "CPL032";
	public static final String CPL033 = "CPL033";
	public static final String CPL034 = "CPL034";
	public static final String CPL035 = "CPL035";
	public static final String CPL036 = "CPL036";
	public static final String CPL037 = "CPL037";
	public static final String CPL038 = "CPL038";
	public static final String CPL039 = "CPL039";
	public static final String CPL040 = "CPL040";
	public static final String CPL041 = "CPL041";
	public static final String CPL042 = "CPL042";
	public static final String CPL043 = "CPL043";
	public static final String CPL044 = "CPL044";
	public static final String CPL045 = "CPL045";
	public static final String CPL046 = "CPL046";
	public static final String CPL047 = "CPL047";
	public static final String CPL048 = "CPL048";
	public static final String CPL049 = "CPL049";
	public static final String CPL050 = "CPL050";
	public static final String CPL051 = "CPL051";
	public static final String CPL052 = "CPL052";
	public static final String CPL053 = "CPL053";
	public static final String CPL054 = "CPL054";
	public static final String CPL055 = "CPL055";
	public static final String CPL056 = "CPL056";
	public static final String CPL057 = "CPL057";
	public static final String CPL058 = "CPL058";
	public static final String CPL059 = "CPL059";
	public static final String CPL060 = "CPL060";
	public static final String CPL061 = "CPL061";
	public static final String CPL062 = "CPL062";
	public static final String CPL063 = "CPL063";
	public static final String CPL064 = "CPL064";
	public static final String CPL065 = "CPL065";
	public static final String CPL066 = "CPL066";
	public static final String CPL067 = "CPL067";
	public static final String CPL068 = "CPL068";
	public static final String CPL069 = "CPL069";
	public static final String CPL070 = "CPL070";
	
	/**
	 * <<<<<<<<<<<<<<<< COS - Cost Enum Errors
	 */
	public static final String COS001 = "COS001";
	/**
	 * COS has two codes, COS001 and COS002, each six characters long and equal to its name.
	 */
	public static final String COS002 = "COS002";

	/**
	 * <<<<<<<<<<<<<<<< CUS - Customer Class Errors
	 */
	public static final String CUS001 = "CUS001";
	/**
	 * This first CUS block declares CUS001 to CUS010 and then CUS082 to CUS092. CUS011 through
	 * CUS020, CUS031 through CUS081 and CUS093 through CUS118 are declared further down under a
	 * second CUS heading. Any check of which CUS numbers are already taken has to look in both
	 * places.
	 */
	public static final String CUS002 = "CUS002";
	public static final String CUS003 = "CUS003";
	public static final String CUS004 = "CUS004";
	public static final String CUS005 = "CUS005";
	public static final String CUS006 = "CUS006";
	public static final String CUS007 = "CUS007";
	public static final String CUS008 = "CUS008";
	public static final String CUS009 = "CUS009";
	public static final String CUS010 = "CUS0010";
	/**
	 * CUS082 follows directly in the source, but the strings are far apart when sorted. Compared
	 * with "CUS009", the fourth characters are both '0' and the fifth are '0' and '8', so CUS082
	 * sorts after CUS009 and after everything up to CUS081 declared in the later block.
	 */
	public static final String CUS082 = "CUS082";
	public static final String CUS083 = "CUS083";
	public static final String CUS084 = "CUS084";
	public static final String CUS085 = "CUS085";
	public static final String CUS086 = "CUS086";
	public static final String CUS087 = "CUS087";
	public static final String CUS088 = "CUS088";
	public static final String CUS089 = "CUS089";
	public static final String CUS090 = "CUS090";
	public static final String CUS091 = "CUS091";
	public static final String CUS092 = "CUS092";

	/**
	 * <<<<<<<<<<<<<<<<< EMP - Employee Controller
	 */
	public static final String EMP001 = "EMP001";
	/**
	 * EMP holds ten codes, EMP001 to EMP010, with values equal to their names.
	 */
	public static final String EMP002 = "EMP002";
	public static final String EMP003 = "EMP003";
	public static final String EMP004 = "EMP004";
	public static final String EMP005 = "EMP005";
	public static final String EMP006 = "EMP006";
	public static final String EMP007 = "EMP007";
	public static final String EMP008 = "EMP008";
	public static final String EMP009 = "EMP009";
	public static final String EMP010 = "EMP010";

	/**
	 * <<<<<<<<<<<<<<<<< INV - Invoice Controller
	 */
	public static final String INV001 = "INV001";
	/**
	 * INV holds five codes, INV001 to INV005.
	 */
	public static final String INV002 = "INV002";
	public static final String INV003 = "INV003";
	public static final String INV004 = "INV004";
	public static final String INV005 = "INV005";

	/**
	 * <<<<<<<<<<<<<<<<< DVL - Dependant Variable Controller
	 */
	public static final String DVL001 = "DVL001";
	/**
	 * DVL holds eleven codes, DVL001 to DVL011, all six characters long.
	 */
	public static final String DVL002 = "DVL002";
	public static final String DVL003 = "DVL003";
	public static final String DVL004 = "DVL004";
	public static final String DVL005 = "DVL005";
	public static final String DVL006 = "DVL006";
	public static final String DVL007 = "DVL007";
	public static final String DVL008 = "DVL008";
	public static final String DVL009 = "DVL009";
	public static final String DVL010 = "DVL010";
	public static final String DVL011 = "DVL011";

	/**
	 * <<<<<<<<<<<<<<<<< PRC - Price Object Controller
	 */
	public static final String PRC001 = "PRC001";
	/**
	 * PRC has three codes. PRC shares its first two letters with PRD and PRR further down, so a
	 * prefix test has to compare all three letters. A call such as code.startsWith("PR") would
	 * accept PRC001, PRD001 and PRR001 alike.
	 */
	public static final String PRC002 = "PRC002";
	public static final String PRC003 = "PRC003";

	/**
	 * <<<<<<<<<<<<<<<<< PLC - Price List Controller
	 */
	public static final String PLC001 = "PLC001";
	/**
	 * PLC is one of the largest blocks. Its numbers climb to PLC120 and then jump to PLC997,
	 * giving 120 constants in all, each six characters long and equal to its name.
	 */
	public static final String PLC002 = "PLC002";
	public static final String PLC003 = "PLC003";
	public static final String PLC004 = "PLC004";
	public static final String PLC005 = "PLC005";
	public static final String PLC006 = "PLC006";
	public static final String PLC007 = "PLC007";
	public static final String PLC008 = "PLC008";
	public static final String PLC009 = "PLC009";
	public static final String PLC010 = "PLC010";
	public static final String PLC011 = "PLC011";
	public static final String PLC012 = "PLC012";
	public static final String PLC013 = "PLC013";
	public static final String PLC014 = "PLC014";
	public static final String PLC015 = "PLC015";
	public static final String PLC016 = "PLC016";
	public static final String PLC017 = "PLC017";
	public static final String PLC018 = "PLC018";
	public static final String PLC019 = "PLC019";
	public static final String PLC020 = "PLC020";
	public static final String PLC021 = "PLC021";
	public static final String PLC022 = "PLC022";
	public static final String PLC023 = "PLC023";
	public static final String PLC024 = "PLC024";
	public static final String PLC025 = "PLC025";
	public static final String PLC026 = "PLC026";
	public static final String PLC027 = "PLC027";
	public static final String PLC028 = "PLC028";
	public static final String PLC029 = "PLC029";
	public static final String PLC030 = "PLC030";
	public static final String PLC031 = "PLC031";
	public static final String PLC032 = "PLC032";
	public static final String PLC033 = "PLC033";
	public static final String PLC034 = "PLC034";
	public static final String PLC035 = "PLC035";
	public static final String PLC036 = "PLC036";
	public static final String PLC037 = "PLC037";
	public static final String PLC038 = "PLC038";
	public static final String PLC039 = "PLC039";
	public static final String PLC040 = "PLC040";
	public static final String PLC041 = "PLC041";
	public static final String PLC042 = "PLC042";
	public static final String PLC043 = "PLC043";
	public static final String PLC045 = "PLC045";
	public static final String PLC046 = "PLC046";
	public static final String PLC047 = "PLC047";
	public static final String PLC048 = "PLC048";
	public static final String PLC049 = "PLC049";
	public static final String PLC050 = "PLC050";
	public static final String PLC051 = "PLC051";
	public static final String PLC052 = "PLC052";
	public static final String PLC053 = "PLC053";
	public static final String PLC054 = "PLC054";
	public static final String PLC055 = "PLC055";
	public static final String PLC056 = "PLC056";
	public static final String PLC057 = "PLC057";
	public static final String PLC058 = "PLC058";
	public static final String PLC059 = "PLC059";
	public static final String PLC060 = "PLC060";
	public static final String PLC061 = "PLC061";
	public static final String PLC062 = "PLC062";
	public static final String PLC063 = "PLC063";
	public static final String PLC064 = "PLC064";
	public static final String PLC065 = "PLC065";
	public static final String PLC066 = "PLC066";
	public static final String PLC067 = "PLC067";
	public static final String PLC068 = "PLC068";
	public static final String PLC069 = "PLC069";
	public static final String PLC070 = "PLC070";
	public static final String PLC071 = "PLC071";
	public static final String PLC072 = "PLC072";
	public static final String PLC073 = "PLC073";
	public static final String PLC074 = "PLC074";
	public static final String PLC075 = "PLC075";
	public static final String PLC076 = "PLC076";
	public static final String PLC077 = "PLC077";
	public static final String PLC078 = "PLC078";
	public static final String PLC079 = "PLC079";
	public static final String PLC080 = "PLC080";
	public static final String PLC081 = "PLC081";
	public static final String PLC082 = "PLC082";
	public static final String PLC083 = "PLC083";
	public static final String PLC084 = "PLC084";
	public static final String PLC085 = "PLC085";
	public static final String PLC086 = "PLC086";
	public static final String PLC087 = "PLC087";
	public static final String PLC088 = "PLC088";
	public static final String PLC089 = "PLC089";
	public static final String PLC090 = "PLC090";
	public static final String PLC091 = "PLC091";
	public static final String PLC092 = "PLC092";
	public static final String PLC093 = "PLC093";
	public static final String PLC094 = "PLC094";
	public static final String PLC095 = "PLC095";
	public static final String PLC096 = "PLC096";
	public static final String PLC097 = "PLC097";
	public static final String PLC098 = "PLC098";
	public static final String PLC099 = "PLC099";
	public static final String PLC100 = "PLC100";
	public static final String PLC101 = "PLC101";
	public static final String PLC102 = "PLC102";
	public static final String PLC103 = "PLC103";
	public static final String PLC104 = "PLC104";
	public static final String PLC105 = "PLC105";
	public static final String PLC106 = "PLC106";
	public static final String PLC107 = "PLC107";
	public static final String PLC108 = "PLC108";
	public static final String PLC109 = "PLC109";
	public static final String PLC110 = "PLC110";
	public static final String PLC111 = "PLC111";
	public static final String PLC112 = "PLC112";
	public static final String PLC113 = "PLC113";
	public static final String PLC114 = "PLC114";
	public static final String PLC115 = "PLC115";
	public static final String PLC116 = "PLC116";
	public static final String PLC117 = "PLC117";
	public static final String PLC118 = "PLC118";
	public static final String PLC119 = "PLC119";
	public static final String PLC120 = "PLC120";
	/**
	 * PLC997 sits outside the sequential numbers. As a string it still sorts after PLC120, because
	 * the two first differ at the fourth character, and '9' is greater than '1'.
	 */
	public static final String PLC997 = "PLC997";
	
	/**
	 * <<<<<<<<<<<<<<<<< PRD - Product Errors
	 */
	public static final String PRD001 = "PRD001";
	/**
	 * PRD is the largest block in this interface. Besides plain six-character codes, it mixes in
	 * seven-character forms of two kinds: a W after the prefix, and a fourth digit after a
	 * three-digit number. Each form is its own distinct string.
	 */
	public static final String PRD002 = "PRD002";
	public static final String PRD003 = "PRD003";
	public static final String PRD004 = "PRD004";
	public static final String PRD005 = "PRD005";
	public static final String PRD006 = "PRD006";
	public static final String PRD007 = "PRD007";
	public static final String PRD008 = "PRD008";
	public static final String PRD009 = "PRD009";
	public static final String PRD010 = "PRD010";
	public static final String PRD011 = "PRD011";
	public static final String PRD012 = "PRD012";
	public static final String PRD013 = "PRD013";
	public static final String PRD014 = "PRD014";
	/**
	 * PRDW001 puts a W between the prefix and the digits, making it seven characters long. A test
	 * such as code.startsWith("PRD") still accepts it. Taking the last three characters as the
	 * number would read 001 and put it alongside PRD001, even though the two strings are not
	 * equal.
	 */
	public static final String PRDW001 = "PRDW001";
	/**
	 * PRD0115 and PRD115 are separate constants with separate strings, and
	 * "PRD0115".equals("PRD115") is false. In sorted order PRD0115 falls between PRD011 and
	 * PRD012. PRD011 is a prefix of it, so PRD011 comes first, and against PRD012 the sixth
	 * characters are '1' and '2'.
	 */
	public static final String PRD0115 = "PRD0115";
	/**
	 * PRD015 follows PRD0115 in the source, yet the two share only their first five characters.
	 * "PRD015" and "PRD0115" differ at the sixth character, '5' against '1', so PRD0115 sorts
	 * first.
	 */
	public static final String PRD015 = "PRD015";
	public static final String PRD016 = "PRD016";
	public static final String PRD017 = "PRD017";
	public static final String PRD018 = "PRD018";
	public static final String PRD019 = "PRD019";
	public static final String PRD020 = "PRD020";
	public static final String PRD021 = "PRD021";
	public static final String PRD022 = "PRD022";
	/**
	 * PRDW002 is the second member of the W form in PRD, seven characters like PRDW001. As a
	 * string it sorts after every PRD code whose fourth character is a digit, because 'W' has a
	 * higher character value than any digit.
	 */
	public static final String PRDW002 = "PRDW002";
	/**
	 * PRD0116 differs from PRD0115 only in its last character, '6' against '5', so it sorts right
	 * after it and still before PRD012. Like PRD0115, it has a three-digit counterpart, PRD116,
	 * declared much further down. The two are different strings.
	 */
	public static final String PRD0116 = "PRD0116";
	public static final String PRD023 = "PRD023";
	public static final String PRD024 = "PRD024";
	public static final String PRD025 = "PRD025";
	/**
	 * PRD0251 extends PRD025 by one digit. In sorted order it falls between PRD025, which is its
	 * prefix, and PRD026, which is larger at the sixth character. That matches where it is
	 * declared.
	 */
	public static final String PRD0251 = "PRD0251";
	public static final String PRD026 = "PRD026";
	public static final String PRD027 = "PRD027";
	/**
	 * PRD0271 sorts between PRD027 and PRD028 for the same reason as PRD0251: PRD027 is its
	 * prefix, and '7' is less than '8' at the sixth character.
	 */
	public static final String PRD0271 = "PRD0271";
	public static final String PRD028 = "PRD028";
	public static final String PRD029 = "PRD029";
	public static final String PRD030 = "PRD030";
	/**
	 * PRD0301 sorts right after PRD030 and before PRD031. It is seven characters long, so code
	 * that reads a fixed six-character code would cut it down to "PRD030" and treat it as that
	 * code.
	 */
	public static final String PRD0301 = "PRD0301";
	/**
	 * PRD274 is declared among the low numbers, but its string sorts after PRD273 at the end of
	 * the block. Declaration order has no effect on the value of an interface constant, so moving
	 * the line changes nothing that a caller sees.
	 */
	public static final String PRD274 = "PRD274";
	public static final String PRD031 = "PRD031";
	public static final String PRD032 = "PRD032";
	public static final String PRD033 = "PRD033";
	public static final String PRD034 = "PRD034";
	public static final String PRD035 = "PRD035";
	public static final String PRD036 = "PRD036";
	public static final String PRD037 = "PRD037";
	public static final String PRD038 = "PRD038";
	public static final String PRD039 = "PRD039";
	public static final String PRD040 = "PRD040";
	public static final String PRD041 = "PRD041";
	public static final String PRD042 = "PRD042";
	public static final String PRD043 = "PRD043";
	public static final String PRD044 = "PRD044";
	public static final String PRD045 = "PRD045";
	public static final String PRD046 = "PRD046";
	public static final String PRD047 = "PRD047";
	public static final String PRD048 = "PRD048";
	public static final String PRD049 = "PRD049";
	public static final String PRD050 = "PRD050";
	public static final String PRD051 = "PRD051";
	public static final String PRD052 = "PRD052";
	public static final String PRD053 = "PRD053";
	public static final String PRD054 = "PRD054";
	public static final String PRD055 = "PRD055";
	public static final String PRD056 = "PRD056";
	public static final String PRD057 = "PRD057";
	public static final String PRD058 = "PRD058";
	public static final String PRD059 = "PRD059";
	public static final String PRD060 = "PRD060";
	public static final String PRD061 = "PRD061";
	public static final String PRD062 = "PRD062";
	public static final String PRD063 = "PRD063";
	public static final String PRD064 = "PRD064";
	public static final String PRD065 = "PRD065";
	public static final String PRD066 = "PRD066";
	public static final String PRD067 = "PRD067";
	public static final String PRD068 = "PRD068";
	public static final String PRD069 = "PRD069";
	/**
	 * PRD0691 sorts after PRD069, its prefix, and before PRD070, which is larger at the fifth
	 * character. It is the last four-digit PRD code in the block.
	 */
	public static final String PRD0691 = "PRD0691";
	public static final String PRD070 = "PRD070";
	public static final String PRD071 = "PRD071";
	public static final String PRD072 = "PRD072";
	public static final String PRD073 = "PRD073";
	public static final String PRD074 = "PRD074";
	public static final String PRD075 = "PRD075";
	public static final String PRD076 = "PRD076";
	public static final String PRD077 = "PRD077";
	public static final String PRD078 = "PRD078";
	public static final String PRD079 = "PRD079";
	public static final String PRD080 = "PRD080";
	public static final String PRD081 = "PRD081";
	public static final String PRD082 = "PRD082";
	public static final String PRD083 = "PRD083";
	public static final String PRD084 = "PRD084";
	public static final String PRD085 = "PRD085";
	public static final String PRD086 = "PRD086";
	public static final String PRD087 = "PRD087";
	public static final String PRD088 = "PRD088";
	public static final String PRD089 = "PRD089";
	public static final String PRD090 = "PRD090";
	public static final String PRD091 = "PRD091";
	public static final String PRD092 = "PRD092";
	public static final String PRD093 = "PRD093";
	public static final String PRD094 = "PRD094";
	public static final String PRD095 = "PRD095";
	public static final String PRD096 = "PRD096";
	public static final String PRD097 = "PRD097";
	public static final String PRD098 = "PRD098";
	public static final String PRD099 = "PRD099";
	public static final String PRD100 = "PRD100";
	public static final String PRD101 = "PRD101";
	public static final String PRD102 = "PRD102";
	public static final String PRD103 = "PRD103";
	public static final String PRD104 = "PRD104";
	public static final String PRD105 = "PRD105";
	public static final String PRD106 = "PRD106";
	public static final String PRD107 = "PRD107";
	public static final String PRD108 = "PRD108";
	public static final String PRD109 = "PRD109";
	public static final String PRD110 = "PRD110";
	public static final String PRD111 = "PRD111";
	public static final String PRD112 = "PRD112";
	public static final String PRD113 = "PRD113";
	public static final String PRD114 = "PRD114";
	public static final String PRD115 = "PRD115";
	public static final String PRD116 = "PRD116";
	public static final String PRD117 = "PRD117";
	public static final String PRD118 = "PRD118";
	public static final String PRD119 = "PRD119";
	public static final String PRD120 = "PRD120";
	public static final String PRD121 = "PRD121";
	public static final String PRD122 = "PRD122";
	public static final String PRD123 = "PRD123";
	public static final String PRD124 = "PRD124";
	public static final String PRD125 = "PRD125";
	public static final String PRD126 = "PRD126";
	public static final String PRD127 = "PRD127";
	public static final String PRD128 = "PRD128";
	public static final String PRD129 = "PRD129";
	public static final String PRD130 = "PRD130";
	public static final String PRD131 = "PRD131";
	public static final String PRD132 = "PRD132";
	public static final String PRD133 = "PRD133";
	public static final String PRD134 = "PRD134";
	public static final String PRD135 = "PRD135";
	public static final String PRD136 = "PRD136";
	public static final String PRD137 = "PRD137";
	public static final String PRD138 = "PRD138";
	public static final String PRD139 = "PRD139";
	public static final String PRD140 = "PRD140";
	public static final String PRD141 = "PRD141";
	public static final String PRD142 = "PRD142";
	public static final String PRD143 = "PRD143";
	public static final String PRD144 = "PRD144";
	/**
	 * After PRD144, the PRD numbering resumes at PRD200. As strings, the two runs stay apart in
	 * sorted order: every code from PRD200 up has '2' at the fourth character, while PRD100 to
	 * PRD144 have '1'.
	 */
	public static final String PRD200 = "PRD200";
	public static final String PRD201 = "PRD201";
	public static final String PRD202 = "PRD202";
	public static final String PRD203 = "PRD203";
	public static final String PRD204 = "PRD204";
	public static final String PRD205 = "PRD205";
	public static final String PRD206 = "PRD206";
	public static final String PRD207 = "PRD207";
	public static final String PRD208 = "PRD208";
	public static final String PRD209 = "PRD209";
	public static final String PRD210 = "PRD210";
	public static final String PRD211 = "PRD211";
	public static final String PRD212 = "PRD212";
	public static final String PRD213 = "PRD213";
	public static final String PRD214 = "PRD214";
	public static final String PRD215 = "PRD215";
	public static final String PRD216 = "PRD216";
	public static final String PRD217 = "PRD217";
	public static final String PRD218 = "PRD218";
	public static final String PRD219 = "PRD219";
	public static final String PRD220 = "PRD220";
	public static final String PRD221 = "PRD221";
	public static final String PRD222 = "PRD222";
	public static final String PRD223 = "PRD223";
	public static final String PRD224 = "PRD224";
	public static final String PRD225 = "PRD225";
	public static final String PRD226 = "PRD226";
	public static final String PRD227 = "PRD227";
	public static final String PRD228 = "PRD228";
	public static final String PRD229 = "PRD229";
	public static final String PRD230 = "PRD230";
	public static final String PRD231 = "PRD231";
	public static final String PRD232 = "PRD232";
	public static final String PRD233 = "PRD233";
	public static final String PRD234 = "PRD234";
	public static final String PRD235 = "PRD235";
	public static final String PRD236 = "PRD236";
	public static final String PRD237 = "PRD237";
	public static final String PRD238 = "PRD238";
	public static final String PRD239 = "PRD239";
	public static final String PRD240 = "PRD240";
	public static final String PRD241 = "PRD241";
	public static final String PRD242 = "PRD242";
	public static final String PRD243 = "PRD243";
	public static final String PRD244 = "PRD244";
	public static final String PRD245 = "PRD245";
	public static final String PRD246 = "PRD246";
	public static final String PRD247 = "PRD247";
	public static final String PRD248 = "PRD248";
	public static final String PRD249 = "PRD249";
	public static final String PRD250 = "PRD250";
	public static final String PRD251 = "PRD251";
	public static final String PRD252 = "PRD252";
	public static final String PRD253 = "PRD253";
	public static final String PRD254 = "PRD254";
	public static final String PRD255 = "PRD255";
	public static final String PRD257 = "PRD257";
	public static final String PRD258 = "PRD258";
	public static final String PRD259 = "PRD259";
	public static final String PRD260 = "PRD260";
	public static final String PRD261 = "PRD261";
	public static final String PRD262 = "PRD262";
	public static final String PRD263 = "PRD263";
	public static final String PRD264 = "PRD264";
	public static final String PRD265 = "PRD265";
	public static final String PRD266 = "PRD266";
	public static final String PRD267 = "PRD267";
	public static final String PRD268 = "PRD268";
	public static final String PRD269 = "PRD269";
	public static final String PRD270 = "PRD270";
	public static final String PRD271 = "PRD271";
	public static final String PRD272 = "PRD272";
	public static final String PRD273 = "PRD273";

	/**
	 * <<<<<<<<<<<<<<<<< PNT - Payment Controller
	 */
	public static final String PNT001 = "PNT001";
	/**
	 * PNT holds twenty-one codes, PNT001 to PNT021, each six characters long and equal to its
	 * name.
	 */
	public static final String PNT002 = "PNT002";
	public static final String PNT003 = "PNT003";
	public static final String PNT004 = "PNT004";
	public static final String PNT005 = "PNT005";
	public static final String PNT006 = "PNT006";
	public static final String PNT007 = "PNT007";
	public static final String PNT008 = "PNT008";
	public static final String PNT009 = "PNT009";
	public static final String PNT010 = "PNT010";
	public static final String PNT011 = "PNT011";
	public static final String PNT012 = "PNT012";
	public static final String PNT013 = "PNT013";
	public static final String PNT014 = "PNT014";
	public static final String PNT015 = "PNT015";
	public static final String PNT016 = "PNT016";
	public static final String PNT017 = "PNT017";
	public static final String PNT018 = "PNT018";
	public static final String PNT019 = "PNT019";
	public static final String PNT020 = "PNT020";
	public static final String PNT021 = "PNT021";
	
	/**
	 * <<<<<<<<<<<<<<<<< SAL - Sale Class Errors
	 */
	public static final String SAL001 = "SAL001";
	/**
	 * SAL holds twenty-four codes, SAL001 to SAL024. SAL and the other six-character codes can be
	 * compared with String.equals without trimming or padding, because no value in these blocks
	 * carries spaces.
	 */
	public static final String SAL002 = "SAL002";
	public static final String SAL003 = "SAL003";
	public static final String SAL004 = "SAL004";
	public static final String SAL005 = "SAL005";
	public static final String SAL006 = "SAL006";
	public static final String SAL007 = "SAL007";
	public static final String SAL008 = "SAL008";
	public static final String SAL009 = "SAL009";
	public static final String SAL010 = "SAL010";
	public static final String SAL011 = "SAL011";
	public static final String SAL012 = "SAL012";
	public static final String SAL013 = "SAL013";
	public static final String SAL014 = "SAL014";
	public static final String SAL015 = "SAL015";
	public static final String SAL016 = "SAL016";
	public static final String SAL017 = "SAL017";
	public static final String SAL018 = "SAL018";
	public static final String SAL019 = "SAL019";
	public static final String SAL020 = "SAL020";
	public static final String SAL021 = "SAL021";
	public static final String SAL022 = "SAL022";
	public static final String SAL023 = "SAL023";
	public static final String SAL024 = "SAL024";
	
	/**
	 * <<<<<<<<<<<<<<<<< RSC - Resource Errors
	 */
	public static final String RSC001 = "RSC001";
	/**
	 * RSC has twenty-seven numbered codes, RSC001 to RSC027, plus two W-form codes at the end of
	 * the block.
	 */
	public static final String RSC002 = "RSC002";
	public static final String RSC003 = "RSC003";
	public static final String RSC004 = "RSC004";
	public static final String RSC005 = "RSC005";
	public static final String RSC006 = "RSC006";
	public static final String RSC007 = "RSC007";
	public static final String RSC008 = "RSC008";
	public static final String RSC009 = "RSC009";
	public static final String RSC010 = "RSC010";
	public static final String RSC011 = "RSC011";
	public static final String RSC012 = "RSC012";
	public static final String RSC013 = "RSC013";
	public static final String RSC014 = "RSC014";
	public static final String RSC015 = "RSC015";
	public static final String RSC016 = "RSC016";
	public static final String RSC017 = "RSC017";
	public static final String RSC018 = "RSC018";
	public static final String RSC019 = "RSC019";
	public static final String RSC020 = "RSC020";
	public static final String RSC021 = "RSC021";
	public static final String RSC022 = "RSC022";
	public static final String RSC023 = "RSC023";
	public static final String RSC024 = "RSC024";
	public static final String RSC025 = "RSC025";
	public static final String RSC026 = "RSC026";
	public static final String RSC027 = "RSC027";
	/**
	 * RSCW001 and RSCW002 use the same W form as PRDW001 and are seven characters long. "RSCW001"
	 * sorts after "RSC027", because 'W' follows every digit in character order.
	 */
	public static final String RSCW001 = "RSCW001";
	public static final String RSCW002 = "RSCW002";
	
	/**
	 * <<<<<<<<<<<<<<<<< WRR - Warranty Report Class Errors
	 */
	public static final String WRR000 = "WRR000";
	/**
	 * WRR begins at WRR000 rather than 001 and then runs without a break to WRR083, giving
	 * eighty-four numbered codes. WRR000 is therefore a real code in its own right, not a
	 * placeholder, and it compares equal only to the string "WRR000".
	 */
	public static final String WRR001 = "WRR001";
	public static final String WRR002 = "WRR002";
	public static final String WRR003 = "WRR003";
	public static final String WRR004 = "WRR004";
	public static final String WRR005 = "WRR005";
	public static final String WRR006 = "WRR006";
	public static final String WRR007 = "WRR007";
	public static final String WRR008 = "WRR008";
	public static final String WRR009 = "WRR009";
	public static final String WRR010 = "WRR010";
	public static final String WRR011 = "WRR011";
	public static final String WRR012 = "WRR012";
	public static final String WRR013 = "WRR013";
	public static final String WRR014 = "WRR014";
	public static final String WRR015 = "WRR015";
	public static final String WRR016 = "WRR016";
	public static final String WRR017 = "WRR017";
	public static final String WRR018 = "WRR018";
	public static final String WRR019 = "WRR019";
	public static final String WRR020 = "WRR020";
	public static final String WRR021 = "WRR021";
	public static final String WRR022 = "WRR022";
	public static final String WRR023 = "WRR023";
	public static final String WRR024 = "WRR024";
	public static final String WRR025 = "WRR025";
	public static final String WRR026 = "WRR026";
	public static final String WRR027 = "WRR027";
	public static final String WRR028 = "WRR028";
	public static final String WRR029 = "WRR029";
	
	/**
	 * The blank lines divide WRR into runs of 30, 40, 10 and 4 codes: 000 to 029, 030 to 069, 070
	 * to 079 and 080 to 083. The spacing is layout only and has no effect on any value.
	 */
	public static final String WRR030 = "WRR030";
	public static final String WRR031 = "WRR031";
	public static final String WRR032 = "WRR032";
	public static final String WRR033 = "WRR033";
	public static final String WRR034 = "WRR034";
	public static final String WRR035 = "WRR035";
	public static final String WRR036 = "WRR036";
	public static final String WRR037 = "WRR037";
	public static final String WRR038 = "WRR038";
	public static final String WRR039 = "WRR039";
	public static final String WRR040 = "WRR040";
	public static final String WRR041 = "WRR041";
	public static final String WRR042 = "WRR042";
	public static final String WRR043 = "WRR043";
	public static final String WRR044 = "WRR044";
	public static final String WRR045 = "WRR045";
	public static final String WRR046 = "WRR046";
	public static final String WRR047 = "WRR047";
	public static final String WRR048 = "WRR048";
	public static final String WRR049 = "WRR049";
	public static final String WRR050 = "WRR050";
	public static final String WRR051 = "WRR051";
	public static final String WRR052 = "WRR052";
	public static final String WRR053 = "WRR053";
	public static final String WRR054 = "WRR054";
	public static final String WRR055 = "WRR055";
	public static final String WRR056 = "WRR056";
	public static final String WRR057 = "WRR057";
	public static final String WRR058 = "WRR058";
	public static final String WRR059 = "WRR059";
	public static final String WRR060 = "WRR060";
	public static final String WRR061 = "WRR061";
	public static final String WRR062 = "WRR062";
	public static final String WRR063 = "WRR063";
	public static final String WRR064 = "WRR064";
	public static final String WRR065 = "WRR065";
	public static final String WRR066 = "WRR066";
	public static final String WRR067 = "WRR067";
	public static final String WRR068 = "WRR068";
	public static final String WRR069 = "WRR069";
	
	/**
	 * WRR070 to WRR079 form a run of ten, declared the same way as the other WRR codes.
	 */
	public static final String WRR070 = "WRR070";
	public static final String WRR071 = "WRR071";
	public static final String WRR072 = "WRR072";
	public static final String WRR073 = "WRR073";
	public static final String WRR074 = "WRR074";
	public static final String WRR075 = "WRR075";
	public static final String WRR076 = "WRR076";
	public static final String WRR077 = "WRR077";
	public static final String WRR078 = "WRR078";
	public static final String WRR079 = "WRR079";
	
	/**
	 * WRR080 to WRR083 close the numbered WRR series. WRR083 has the highest number among the
	 * six-character WRR codes.
	 */
	public static final String WRR080 = "WRR080";
	public static final String WRR081 = "WRR081";
	public static final String WRR082 = "WRR082";
	public static final String WRR083 = "WRR083";
	
	/**
	 * The four WRRW codes are numbered 001, 050, 051 and 052. Sharing digits with WRR001 or WRR050
	 * does not make them equal to those codes: "WRRW050" and "WRR050" differ at the fourth
	 * character, 'W' against '0'.
	 */
	public static final String WRRW001 = "WRRW001";
	public static final String WRRW050 = "WRRW050";
	public static final String WRRW051 = "WRRW051";
	public static final String WRRW052 = "WRRW052";
	
	/**
	 * PDA - PDA Errors
	 */
	public static final String PDA001 = "PDA001";
	/**
	 * PDA holds seven codes, PDA001 to PDA007.
	 */
	public static final String PDA002 = "PDA002";
	public static final String PDA003 = "PDA003";
	public static final String PDA004 = "PDA004";
	public static final String PDA005 = "PDA005";
	public static final String PDA006 = "PDA006";
	public static final String PDA007 = "PDA007";
	
	/**
	 * PUR - PUR Errors
	 */
	public static final String PUR001 = "PUR001";
	/**
	 * PUR holds three codes, PUR001 to PUR003.
	 */
	public static final String PUR002 = "PUR002";
	public static final String PUR003 = "PUR003";
	
	/**
	 * CUS - Customer Errors
	 */
	public static final String CUS011 = "CUS011";
	/**
	 * This second CUS block continues the series from the first. The two blocks can sit apart
	 * because a Java interface compiles its fields as one set no matter where they are declared.
	 * Reusing a field name in either block would be a compile error.
	 */
	public static final String CUS012 = "CUS012";
	public static final String CUS013 = "CUS013";
	public static final String CUS014 = "CUS014";
	public static final String CUS015 = "CUS015";
	public static final String CUS016 = "CUS016";
	public static final String CUS017 = "CUS017";
	public static final String CUS018 = "CUS018";
	public static final String CUS019 = "CUS019";
	public static final String CUS020 = "CUS020";
	
	/**
	 * CUS031 to CUS040 form a run of ten, separated by a blank line.
	 */
	public static final String CUS031 = "CUS031";
	public static final String CUS032 = "CUS032";
	public static final String CUS033 = "CUS033";
	public static final String CUS034 = "CUS034";
	public static final String CUS035 = "CUS035";
	public static final String CUS036 = "CUS036";
	public static final String CUS037 = "CUS037";
	public static final String CUS038 = "CUS038";
	public static final String CUS039 = "CUS039";
	public static final String CUS040 = "CUS040";
	
	/**
	 * CUS041 to CUS050, ten codes.
	 */
	public static final String CUS041 = "CUS041";
	public static final String CUS042 = "CUS042";
	public static final String CUS043 = "CUS043";
	public static final String CUS044 = "CUS044";
	public static final String CUS045 = "CUS045";
	public static final String CUS046 = "CUS046";
	public static final String CUS047 = "CUS047";
	public static final String CUS048 = "CUS048";
	public static final String CUS049 = "CUS049";
	public static final String CUS050 = "CUS050";
	
	/**
	 * CUS051 to CUS060, ten codes.
	 */
	public static final String CUS051 = "CUS051";
	public static final String CUS052 = "CUS052";
	public static final String CUS053 = "CUS053";
	public static final String CUS054 = "CUS054";
	public static final String CUS055 = "CUS055";
	public static final String CUS056 = "CUS056";
	public static final String CUS057 = "CUS057";
	public static final String CUS058 = "CUS058";
	public static final String CUS059 = "CUS059";
	public static final String CUS060 = "CUS060";
	
	/**
	 * CUS061 to CUS070, ten codes.
	 */
	public static final String CUS061 = "CUS061";
	public static final String CUS062 = "CUS062";
	public static final String CUS063 = "CUS063";
	public static final String CUS064 = "CUS064";
	public static final String CUS065 = "CUS065";
	public static final String CUS066 = "CUS066";
	public static final String CUS067 = "CUS067";
	public static final String CUS068 = "CUS068";
	public static final String CUS069 = "CUS069";
	public static final String CUS070 = "CUS070";
	
	/**
	 * CUS071 to CUS080, ten codes.
	 */
	public static final String CUS071 = "CUS071";
	public static final String CUS072 = "CUS072";
	public static final String CUS073 = "CUS073";
	public static final String CUS074 = "CUS074";
	public static final String CUS075 = "CUS075";
	public static final String CUS076 = "CUS076";
	public static final String CUS077 = "CUS077";
	public static final String CUS078 = "CUS078";
	public static final String CUS079 = "CUS079";
	public static final String CUS080 = "CUS080";
	
	public static final String CUS081 = "CUS081";
	/**
	 * CUS093 follows CUS081 here because CUS082 to CUS092 are already declared in the first CUS
	 * block. Declaring any of them again in this block would not compile, since an interface
	 * cannot hold two fields with the same name.
	 */
	public static final String CUS093 = "CUS093";
	public static final String CUS094 = "CUS094";
	public static final String CUS095 = "CUS095";
	public static final String CUS096 = "CUS096";
	public static final String CUS097 = "CUS097";
	public static final String CUS098 = "CUS098";
	public static final String CUS099 = "CUS099";
	public static final String CUS100 = "CUS100";
	public static final String CUS101 = "CUS101";
	public static final String CUS102 = "CUS102";
	public static final String CUS103 = "CUS103";
	public static final String CUS104 = "CUS104";
	public static final String CUS105 = "CUS105";
	public static final String CUS106 = "CUS106";
	public static final String CUS107 = "CUS107";
	public static final String CUS108 = "CUS108";
	public static final String CUS109 = "CUS109";
	public static final String CUS110 = "CUS110";
	public static final String CUS111 = "CUS111";
	public static final String CUS112 = "CUS112";
	public static final String CUS113 = "CUS113";
	public static final String CUS114 = "CUS114";
	public static final String CUS115 = "CUS115";
	public static final String CUS116 = "CUS116";
	public static final String CUS117 = "CUS117";
	public static final String CUS118 = "CUS118";
	
	/**
	 * <<<<<<<<<<<<<<<< GPL - GPL Errors
	 */
	public static final String GPL001 = "GPL001";
	/**
	 * GPL holds forty-three codes in all. Its numbers climb to GPL044 and then jump to GPL100,
	 * which sorts last because '1' at the fourth character exceeds every '0' before it.
	 */
	public static final String GPL002 = "GPL002";
	public static final String GPL003 = "GPL003";
	public static final String GPL004 = "GPL004";
	public static final String GPL005 = "GPL005";
	public static final String GPL006 = "GPL006";
	public static final String GPL007 = "GPL007";
	public static final String GPL008 = "GPL008";
	public static final String GPL009 = "GPL009";
	public static final String GPL010 = "GPL010";
	public static final String GPL011 = "GPL011";
	public static final String GPL012 = "GPL012";
	public static final String GPL013 = "GPL013";
	public static final String GPL014 = "GPL014";
	public static final String GPL016 = "GPL016";
	public static final String GPL017 = "GPL017";
	public static final String GPL018 = "GPL018";
	public static final String GPL019 = "GPL019";
	public static final String GPL020 = "GPL020";
	public static final String GPL021 = "GPL021";
	public static final String GPL022 = "GPL022";
	public static final String GPL024 = "GPL024";
	public static final String GPL025 = "GPL025";
	public static final String GPL026 = "GPL026";
	public static final String GPL027 = "GPL027";
	public static final String GPL028 = "GPL028";
	public static final String GPL029 = "GPL029";
	public static final String GPL030 = "GPL030";
	public static final String GPL031 = "GPL031";
	public static final String GPL032 = "GPL032";
	public static final String GPL033 = "GPL033";
	public static final String GPL034 = "GPL034";
	public static final String GPL035 = "GPL035";
	public static final String GPL036 = "GPL036";
	public static final String GPL037 = "GPL037";
	public static final String GPL038 = "GPL038";
	public static final String GPL039 = "GPL039";
	public static final String GPL040 = "GPL040";
	public static final String GPL041 = "GPL041";
	public static final String GPL042 = "GPL042";
	public static final String GPL043 = "GPL043";
	public static final String GPL044 = "GPL044";
	public static final String GPL100 = "GPL100";
	
	/**
	 * <<<<<<<<<<<<<<<< WAR - Warranty Errors
	 */
	public static final String WAR001 = "WAR001";
	
	
	
	/**
	 * <<<<<<<<<<<<<<<<<<<< SC - Sale Log Errors
	 */
	public static final String SC001 = "SC001";
	/**
	 * SC has a two-letter prefix, so its codes are five characters long. Code that assumes a
	 * three-letter prefix would split SC001 into "SC0" and "01". The prefix length in this
	 * catalogue ranges from two letters (SC, GE, PN) to four (DEPT, PIAS).
	 */
	public static final String SC002 = "SC002";
	public static final String SC003 = "SC003";
	public static final String SC004 = "SC004";
	
	/**
	 * <<<<<<<<<<<<<<<<<<<<< DEPT - Dept Errors
	 */
	public static final String DEPT001 = "DEPT001";
	
	/**
	 * <<<<<<<<<<<<<<<<<<<<< PAS - Payment Account Errors
	 */
	public static final String PAS001 = "PAS001";
	/**
	 * PAS holds two codes, PAS001 and PAS002.
	 */
	public static final String PAS002 = "PAS002";
	
	/**
	 * <<<<<<<<<<<<<<<<<<<< ACP - Account Errors
	 */
	public static final String ACP010 = "ACP010";
	/**
	 * ACP starts at ACP010 rather than 001 and ends with ACP999, giving eleven codes. As with
	 * ABS999, the 999 member sorts after every other ACP string.
	 */
	public static final String ACP011 = "ACP011";
	public static final String ACP012 = "ACP012";
	public static final String ACP013 = "ACP013";
	public static final String ACP014 = "ACP014";
	public static final String ACP015 = "ACP015";
	public static final String ACP016 = "ACP016";
	public static final String ACP017 = "ACP017";
	public static final String ACP018 = "ACP018";
	public static final String ACP019 = "ACP019";
	public static final String ACP999 = "ACP999";

	/**
	 * <<<<<<<<<<<<<<<<<<<< SYS - System Errors
	 */
	public static final String SYS001 = "SYS001";
	/**
	 * SYS has twenty-six numbered codes, SYS001 to SYS026, then SYS999, then four W-form codes,
	 * for thirty-one constants in all.
	 */
	public static final String SYS002 = "SYS002";
	public static final String SYS003 = "SYS003";
	public static final String SYS004 = "SYS004";
	public static final String SYS005 = "SYS005";
	public static final String SYS006 = "SYS006";
	public static final String SYS007 = "SYS007";
	public static final String SYS008 = "SYS008";
	public static final String SYS009 = "SYS009";
	public static final String SYS010 = "SYS010";
	public static final String SYS011 = "SYS011";
	public static final String SYS012 = "SYS012";
	public static final String SYS013 = "SYS013";
	public static final String SYS014 = "SYS014";
	public static final String SYS015 = "SYS015";
	public static final String SYS016 = "SYS016";
	public static final String SYS017 = "SYS017";
	public static final String SYS018 = "SYS018";
	public static final String SYS019 = "SYS019";
	public static final String SYS020 = "SYS020";
	public static final String SYS021 = "SYS021";
	public static final String SYS022 = "SYS022";
	public static final String SYS023 = "SYS023";
	public static final String SYS024 = "SYS024";
	public static final String SYS025 = "SYS025";
	public static final String SYS026 = "SYS026";
	/**
	 * SYS999 sorts after SYS026 and before SYSW001. The fourth characters are '0', then '9', then
	 * 'W', and every digit comes before 'W' in character order.
	 */
	public static final String SYS999 = "SYS999";
	/**
	 * SYSW001 to SYSW004 are seven characters long. Because they share the SYS prefix, a
	 * startsWith("SYS") test accepts them along with the numbered SYS codes.
	 */
	public static final String SYSW001 = "SYSW001";
	public static final String SYSW002 = "SYSW002";
	public static final String SYSW003 = "SYSW003";
	public static final String SYSW004 = "SYSW004";
	
	/**
	 * <<<<<<<<<<<<<<<<<<<< CTC - Contract Errors
	 */
	public static final String CTC001 = "CTC001";
	/**
	 * CTC runs without a break from 001 to 058, fifty-eight constants whose values equal their
	 * names.
	 */
	public static final String CTC002 = "CTC002";
	public static final String CTC003 = "CTC003";
	public static final String CTC004 = "CTC004";
	public static final String CTC005 = "CTC005";
	public static final String CTC006 = "CTC006";
	public static final String CTC007 = "CTC007";
	public static final String CTC008 = "CTC008";
	public static final String CTC009 = "CTC009";
	public static final String CTC010 = "CTC010";
	public static final String CTC011 = "CTC011";
	public static final String CTC012 = "CTC012";
	public static final String CTC013 = "CTC013";
	public static final String CTC014 = "CTC014";
	public static final String CTC015 = "CTC015";
	public static final String CTC016 = "CTC016";
	public static final String CTC017 = "CTC017";
	public static final String CTC018 = "CTC018";
	public static final String CTC019 = "CTC019";
	public static final String CTC020 = "CTC020";
	public static final String CTC021 = "CTC021";
	public static final String CTC022 = "CTC022";
	public static final String CTC023 = "CTC023";
	public static final String CTC024 = "CTC024";
	public static final String CTC025 = "CTC025";
	public static final String CTC026 = "CTC026";
	public static final String CTC027 = "CTC027";
	public static final String CTC028 = "CTC028";
	public static final String CTC029 = "CTC029";
	public static final String CTC030 = "CTC030";
	public static final String CTC031 = "CTC031";
	public static final String CTC032 = "CTC032";
	public static final String CTC033 = "CTC033";
	public static final String CTC034 = "CTC034";
	public static final String CTC035 = "CTC035";
	public static final String CTC036 = "CTC036";
	public static final String CTC037 = "CTC037";
	public static final String CTC038 = "CTC038";
	public static final String CTC039 = "CTC039";
	public static final String CTC040 = "CTC040";
	public static final String CTC041 = "CTC041";
	public static final String CTC042 = "CTC042";
	public static final String CTC043 = "CTC043";
	public static final String CTC044 = "CTC044";
	public static final String CTC045 = "CTC045";
	public static final String CTC046 = "CTC046";
	public static final String CTC047 = "CTC047";
	public static final String CTC048 = "CTC048";
	public static final String CTC049 = "CTC049";
	public static final String CTC050 = "CTC050";
	public static final String CTC051 = "CTC051";
	public static final String CTC052 = "CTC052";
	public static final String CTC053 = "CTC053";
	public static final String CTC054 = "CTC054";
	public static final String CTC055 = "CTC055";
	public static final String CTC056 = "CTC056";
	public static final String CTC057 = "CTC057";
	public static final String CTC058 = "CTC058";

	/**
	 * <<<<<<<<<<<<<<<<<<<< SRV - Service Errors
	 */
	public static final String SRV001 = "SRV001";
	/**
	 * SRV holds twelve codes, SRV001 to SRV012.
	 */
	public static final String SRV002 = "SRV002";
	public static final String SRV003 = "SRV003";
	public static final String SRV004 = "SRV004";
	public static final String SRV005 = "SRV005";
	public static final String SRV006 = "SRV006";
	public static final String SRV007 = "SRV007";
	public static final String SRV008 = "SRV008";
	public static final String SRV009 = "SRV009";
	public static final String SRV010 = "SRV010";
	public static final String SRV011 = "SRV011";
	public static final String SRV012 = "SRV012";
	
	/**
	 * <<<<<<<<<<<<<<<<<<<< PIAS - Plug In Alarm System Errors
	 */
	public static final String PIAS001 = "PIAS001";
	/**
	 * PIAS uses a four-letter prefix, so each of its eighty codes, PIAS001 to PIAS080, is seven
	 * characters long. A test of the form startsWith("PIA") would accept them all, which is why
	 * prefix checks should use the full four letters.
	 */
	public static final String PIAS002 = "PIAS002";
	public static final String PIAS003 = "PIAS003";
	public static final String PIAS004 = "PIAS004";
	public static final String PIAS005 = "PIAS005";
	public static final String PIAS006 = "PIAS006";
	public static final String PIAS007 = "PIAS007";
	public static final String PIAS008 = "PIAS008";
	public static final String PIAS009 = "PIAS009";
	public static final String PIAS010 = "PIAS010";
	public static final String PIAS011 = "PIAS011";
	public static final String PIAS012 = "PIAS012";
	public static final String PIAS013 = "PIAS013";
	public static final String PIAS014 = "PIAS014";
	public static final String PIAS015 = "PIAS015";
	public static final String PIAS016 = "PIAS016";
	public static final String PIAS017 = "PIAS017";
	public static final String PIAS018 = "PIAS018";
	public static final String PIAS019 = "PIAS019";
	public static final String PIAS020 = "PIAS020";
	public static final String PIAS021 = "PIAS021";
	public static final String PIAS022 = "PIAS022";
	public static final String PIAS023 = "PIAS023";
	public static final String PIAS024 = "PIAS024";
	public static final String PIAS025 = "PIAS025";
	public static final String PIAS026 = "PIAS026";
	public static final String PIAS027 = "PIAS027";
	public static final String PIAS028 = "PIAS028";
	public static final String PIAS029 = "PIAS029";
	public static final String PIAS030 = "PIAS030";
	public static final String PIAS031 = "PIAS031";
	public static final String PIAS032 = "PIAS032";
	public static final String PIAS033 = "PIAS033";
	public static final String PIAS034 = "PIAS034";
	public static final String PIAS035 = "PIAS035";
	public static final String PIAS036 = "PIAS036";
	public static final String PIAS037 = "PIAS037";
	public static final String PIAS038 = "PIAS038";
	public static final String PIAS039 = "PIAS039";
	public static final String PIAS040 = "PIAS040";
	public static final String PIAS041 = "PIAS041";
	public static final String PIAS042 = "PIAS042";
	public static final String PIAS043 = "PIAS043";
	public static final String PIAS044 = "PIAS044";
	public static final String PIAS045 = "PIAS045";
	public static final String PIAS046 = "PIAS046";
	public static final String PIAS047 = "PIAS047";
	public static final String PIAS048 = "PIAS048";
	public static final String PIAS049 = "PIAS049";
	public static final String PIAS050 = "PIAS050";
	public static final String PIAS051 = "PIAS051";
	public static final String PIAS052 = "PIAS052";
	public static final String PIAS053 = "PIAS053";
	public static final String PIAS054 = "PIAS054";
	public static final String PIAS055 = "PIAS055";
	public static final String PIAS056 = "PIAS056";
	public static final String PIAS057 = "PIAS057";
	public static final String PIAS058 = "PIAS058";
	public static final String PIAS059 = "PIAS059";
	public static final String PIAS060 = "PIAS060";
	public static final String PIAS061 = "PIAS061";
	public static final String PIAS062 = "PIAS062";
	public static final String PIAS063 = "PIAS063";
	public static final String PIAS064 = "PIAS064";
	public static final String PIAS065 = "PIAS065";
	public static final String PIAS066 = "PIAS066";
	public static final String PIAS067 = "PIAS067";
	public static final String PIAS068 = "PIAS068";
	public static final String PIAS069 = "PIAS069";
	public static final String PIAS070 = "PIAS070";
	public static final String PIAS071 = "PIAS071";
	public static final String PIAS072 = "PIAS072";
	public static final String PIAS073 = "PIAS073";
	public static final String PIAS074 = "PIAS074";
	public static final String PIAS075 = "PIAS075";
	public static final String PIAS076 = "PIAS076";
	public static final String PIAS077 = "PIAS077";
	public static final String PIAS078 = "PIAS078";
	public static final String PIAS079 = "PIAS079";
	public static final String PIAS080 = "PIAS080";
	/**
	 * <<<<<<<<<<<<<<<<<<<< FLG - Log in Errors
	 */
	public static final String FLG001 = "FLG001";

	
	/**
	 * <<<<<<<<<<<<<<<<<<<< FLX - Flexible Parm Errors
	 */
	public static final String FLX001 = "FLX001";
	/**
	 * FLX holds thirty-six codes, FLX001 to FLX036. The blank lines split them into runs of 9, 10,
	 * 10 and 7, which is layout only.
	 */
	public static final String FLX002 = "FLX002";
	public static final String FLX003 = "FLX003";
	public static final String FLX004 = "FLX004";
	public static final String FLX005 = "FLX005";
	public static final String FLX006 = "FLX006";
	public static final String FLX007 = "FLX007";
	public static final String FLX008 = "FLX008";
	public static final String FLX009 = "FLX009";
	
	/**
	 * FLX010 begins the second run. "FLX010" sorts after "FLX009" because the fifth characters are
	 * '1' and '0'.
	 */
	public static final String FLX010 = "FLX010";
	public static final String FLX011 = "FLX011";
	public static final String FLX012 = "FLX012";
	public static final String FLX013 = "FLX013";
	public static final String FLX014 = "FLX014";
	public static final String FLX015 = "FLX015";
	public static final String FLX016 = "FLX016";
	public static final String FLX017 = "FLX017";
	public static final String FLX018 = "FLX018";
	public static final String FLX019 = "FLX019";
	
	/**
	 * FLX020 to FLX029, ten codes.
	 */
	public static final String FLX020 = "FLX020";
	public static final String FLX021 = "FLX021";
	public static final String FLX022 = "FLX022";
	public static final String FLX023 = "FLX023";
	public static final String FLX024 = "FLX024";
	public static final String FLX025 = "FLX025";
	public static final String FLX026 = "FLX026";
	public static final String FLX027 = "FLX027";
	public static final String FLX028 = "FLX028";
	public static final String FLX029 = "FLX029";
	
	/**
	 * FLX030 to FLX036 close the FLX block. FLX036 has the highest number.
	 */
	public static final String FLX030 = "FLX030";
	public static final String FLX031 = "FLX031";
	public static final String FLX032 = "FLX032";
	public static final String FLX033 = "FLX033";
	public static final String FLX034 = "FLX034";
	public static final String FLX035 = "FLX035";
	public static final String FLX036 = "FLX036";
	
	/**
	 * FFD - Flash Fax Drive Errors
	 */
	public static final String FFD001 = "FFD001";
	/**
	 * FFD holds ten codes, FFD001 to FFD010.
	 */
	public static final String FFD002 = "FFD002";
	public static final String FFD003 = "FFD003";
	public static final String FFD004 = "FFD004";
	public static final String FFD005 = "FFD005";
	public static final String FFD006 = "FFD006";
	public static final String FFD007 = "FFD007";
	public static final String FFD008 = "FFD008";
	public static final String FFD009 = "FFD009";
	public static final String FFD010 = "FFD010";
	
	/**
	 * PRR - Pos Repair Report Errors
	 */
	public static final String PRR001 = "PRR001";
	/**
	 * PRR holds eleven codes. PRR001 to PRR010 are declared together here, and PRR011 follows
	 * after a blank line.
	 */
	public static final String PRR002 = "PRR002";
	public static final String PRR003 = "PRR003";
	public static final String PRR004 = "PRR004";
	public static final String PRR005 = "PRR005";
	public static final String PRR006 = "PRR006";
	public static final String PRR007 = "PRR007";
	public static final String PRR008 = "PRR008";
	public static final String PRR009 = "PRR009";
	public static final String PRR010 = "PRR010";
	
	/**
	 * PRR011 is declared apart from the others but is an ordinary PRR code with a value equal to
	 * its name. It sorts right after PRR010.
	 */
	public static final String PRR011 = "PRR011";
	
	/**
	 * CSC - Customer Provided Supply Errors
	 */
	public static final String CSC001 = "CSC001";
	/**
	 * CSC holds fifteen codes, CSC001 to CSC015.
	 */
	public static final String CSC002 = "CSC002";
	public static final String CSC003 = "CSC003";
	public static final String CSC004 = "CSC004";
	public static final String CSC005 = "CSC005";
	public static final String CSC006 = "CSC006";
	public static final String CSC007 = "CSC007";
	public static final String CSC008 = "CSC008";
	public static final String CSC009 = "CSC009";
	public static final String CSC010 = "CSC010";
	public static final String CSC011 = "CSC011";
	public static final String CSC012 = "CSC012";
	public static final String CSC013 = "CSC013";
	public static final String CSC014 = "CSC014";
	public static final String CSC015 = "CSC015";
	
	/**
	 * CCP - Cable Color Code Errors
	 */
	public static final String CCP001 = "CCP001";
	/**
	 * CCP holds eight codes, CCP001 to CCP008. Its heading text is the same as the CBC heading
	 * further down, but the two prefixes produce different strings, so no CCP code ever equals a
	 * CBC code.
	 */
	public static final String CCP002 = "CCP002";
	public static final String CCP003 = "CCP003";
	public static final String CCP004 = "CCP004";
	public static final String CCP005 = "CCP005";
	public static final String CCP006 = "CCP006";
	public static final String CCP007 = "CCP007";
	public static final String CCP008 = "CCP008";
	
	/**
	 * FPD001 and FPD002 have no heading of their own. They are an independent prefix, not part of
	 * the CCP block above them, and "FPD001" shares no leading letters with any CCP code.
	 */
	public static final String FPD001 = "FPD001";
	public static final String FPD002 = "FPD002";
	
	/**
	 * DST - DST Errors
	 */
	public static final String DST001 = "DST001";
	/**
	 * DST holds six codes, DST001 to DST006.
	 */
	public static final String DST002 = "DST002";
	public static final String DST003 = "DST003";
	public static final String DST004 = "DST004";
	public static final String DST005 = "DST005";
	public static final String DST006 = "DST006";
	
	/**
	 * CBC - Cable Color Code Errors
	 */
	public static final String CBC001 = "CBC001";
	/**
	 * CBC holds four codes, CBC001 to CBC004. Despite sharing a heading text with CCP, CBC001 and
	 * CCP001 differ at the second character.
	 */
	public static final String CBC002 = "CBC002";
	public static final String CBC003 = "CBC003";
	public static final String CBC004 = "CBC004";
	
	/**
	 * DPT - Dept Type Errors
	 */
	public static final String DPT001 = "DPT001";
	
	/**
	 * GE001 has no heading and a two-letter prefix, so it is five characters long, like SC001.
	 */
	public static final String GE001 = "GE001";
	
	/**
	 * NBD - Not Bill Days  Errors
	 */
	public static final String NBD001 = "NBD001";
	/**
	 * NBD holds five codes, NBD001 to NBD005.
	 */
	public static final String NBD002 = "NBD002";
	public static final String NBD003 = "NBD003";
	public static final String NBD004 = "NBD004";
	public static final String NBD005 = "NBD005";
	
	/**
	 * WOR - Work List  Errors
	 */
	public static final String WOR001 = "WOR001";
	/**
	 * WOR holds twenty-one codes, WOR001 to WOR021. The blank lines break them into runs of 13, 3,
	 * 2, 1 and 2, which changes nothing about their values.
	 */
	public static final String WOR002 = "WOR002";
	public static final String WOR003 = "WOR003";
	public static final String WOR004 = "WOR004";
	public static final String WOR005 = "WOR005";
	public static final String WOR006 = "WOR006";
	public static final String WOR007 = "WOR007";
	public static final String WOR008 = "WOR008";
	public static final String WOR009 = "WOR009";
	public static final String WOR010 = "WOR010";
	public static final String WOR011 = "WOR011";
	public static final String WOR012 = "WOR012";
	public static final String WOR013 = "WOR013";
	
	/**
	 * WOR014 to WOR016, three codes continuing the same sequence.
	 */
	public static final String WOR014 = "WOR014";
	public static final String WOR015 = "WOR015";
	public static final String WOR016 = "WOR016";
	
	/**
	 * WOR017 and WOR018, continuing the sequence.
	 */
	public static final String WOR017 = "WOR017";
	public static final String WOR018 = "WOR018";
	
	/**
	 * WOR019 is a single code set apart by blank lines.
	 */
	public static final String WOR019 = "WOR019";
	
	/**
	 * WOR020 and WOR021 close the WOR block.
	 */
	public static final String WOR020 = "WOR020";
	public static final String WOR021 = "WOR021";
	
	/**
	 * PN001 is a five-character code with a two-letter prefix and no heading. Because "PN001"
	 * differs from "PNT001" at the third character, a startsWith("PN") test would accept both,
	 * while startsWith("PNT") accepts only the PNT block.
	 */
	public static final String PN001 = "PN001";
	
	
	/**
	 * ERROR carries no number and belongs to no prefix group. Its value is the upper-case word
	 * itself, and String.equals is case sensitive, so "error" or "Error" never equals it.
	 */
	public static final String ERROR = "ERROR";
	
	/**
	 * Here the value does not repeat the constant's name: it is the two-character string "OK". A
	 * text search for CODE_OK in output therefore finds nothing, and the string to look for is OK.
	 * Like every other field here, it is a constant expression and can serve as a switch case
	 * label.
	 */
	public static final String CODE_OK =  "OK";
}
