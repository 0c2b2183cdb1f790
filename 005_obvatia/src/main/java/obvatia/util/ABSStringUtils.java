package obvatia.util;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * String utilities of the application. All methods accept null where a text is expected.
 */
public final class ABSStringUtils {

	/**
	 * The local part is dot-separated runs with no leading, trailing or double dot. The domain
	 * needs at least one dot, and no label may start or end with a hyphen.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w!#$%&'*+/=?^`{|}~-]+(\\.[\\w!#$%&'*+/=?^`{|}~-]+)*@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)+$");
	private static final Pattern ORA_ERROR = Pattern.compile("ORA-\\d{5}");
	private static final String TIMESTAMP_PATTERN = "yyyyMMddHHmmss";

	private ABSStringUtils() {
	}

	public static boolean isEmpty(String text) {
		// A text of only whitespace counts as empty.
		return text == null || text.trim().isEmpty();
	}

	// ---------------------------------------------------------------- padding and cutting

	/**
	 * Pads the text on the left with spaces up to the length.
	 */
	public static String LeftPad(String text, int length) {
		return LeftPad(text, length, ' ');
	}

	/**
	 * Pads the text on the left with the character up to the length; a longer text is returned
	 * whole.
	 */
	public static String LeftPad(String text, int length, char pad) {
		String value = text == null ? "" : text;
		StringBuilder result = new StringBuilder();
		for (int i = value.length(); i < length; i++) {
			result.append(pad);
		}
		return result.append(value).toString();
	}

	/**
	 * Pads the text on the left up to the length; of a longer text the last characters are kept.
	 */
	public static String LeftPadAndTrim(String text, int length, char pad) {
		String value = LeftPad(text, length, pad);
		// Keeps the last characters: "12345" with length 3 gives "345".
		return value.substring(value.length() - length);
	}

	/**
	 * Pads the text on the right with the character up to the length; a longer text is returned
	 * whole.
	 */
	public static String rightPad(String text, int length, char pad) {
		StringBuilder result = new StringBuilder(text == null ? "" : text);
		while (result.length() < length) {
			result.append(pad);
		}
		return result.toString();
	}

	/**
	 * Same as {@link #rightPad(String, int, char)}.
	 */
	public static String RightPad(String text, int length, char pad) {
		return rightPad(text, length, pad);
	}

	/**
	 * Pads the text on the right up to the length; a longer text is cut to the length.
	 */
	public static String rightPadAndTrim(String text, int length, char pad) {
		// Example: "ab" with length 4 gives "ab" plus two pads; "abcdef" gives "abcd".
		return rightPad(text, length, pad).substring(0, length);
	}

	public static String rightTrim(String text) {
		// Only trailing whitespace is removed; leading whitespace stays.
		return text == null ? null : text.replaceAll("\\s+$", "");
	}

	/**
	 * The first characters of the text, at most the length.
	 */
	public static String substr(String text, int length) {
		return text == null || text.length() <= length ? text : text.substring(0, length);
	}

	/**
	 * The first characters of the text, at most the length.
	 */
	public static String truncate(String text, int length) {
		return substr(text, length);
	}

	/**
	 * The last two characters of the text padded with '0' ("7" gives "07", "2024" gives "24").
	 */
	public static String fill2chars(String text) {
		// A null text gives "00".
		return LeftPadAndTrim(text, 2, '0');
	}

	/**
	 * The number written with the length, padded with '0' on the left.
	 *
	 * @param cut true to keep only the last digits of a longer number
	 */
	public static String getFixLengthLong(long number, int length, boolean cut) {
		// Example: 42 with length 5 gives "00042"; 123456 with length 4 and cut gives "3456".
		return cut ? LeftPadAndTrim(String.valueOf(number), length, '0') : LeftPad(String.valueOf(number), length, '0');
	}

	// ---------------------------------------------------------------- building

	public static void concatenateStringsToStringBuilder(StringBuilder builder, String... texts) {
		for (String text : texts) {
			// A null text is appended as "null".
			builder.append(text);
		}
	}

	/**
	 * The values joined with commas for an SQL IN list; texts are quoted.
	 */
	public static String getStringForInClause(Collection<?> values) {
		// Apostrophes in texts are doubled for SQL. Other values are written as they are,
		// unquoted, so null becomes null.
		return values.stream().map(value -> value instanceof CharSequence ? "'" + value.toString().replace("'", "''") + "'"
				: String.valueOf(value)).collect(Collectors.joining(","));
	}

	/**
	 * Adds consecutive codes to the list, starting at the start code: the last character is
	 * counted up (digits 0-9, letters A-Z) with carry to the characters before it, e.g. "A9",
	 * "B0" or "AZ", "BA".
	 *
	 * @param count   the number of codes wanted
	 * @param skipIOU leave out codes with the letters I, O or U (they read like digits)
	 * @param first   the position (1-based) of the start code; codes are added up to the count
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void constructListOfConsecutiveString(String startCode, long count, boolean skipIOU, List list, int first) {
		// Upper casing lets lower case codes count within A-Z.
		String code = startCode.toUpperCase(Locale.ROOT);
		long position = first;
		// position counts only the codes added, so skipped codes do not use up the count. Example:
		// first 1, count 3 and start "A8" give A8, A9, B0.
		while (position <= count) {
			// With skipIOU, codes keep advancing until one without I, O or U comes up.
			if (!(skipIOU && containsIOU(code))) {
				list.add(code);
				position++;
			}
			code = nextCode(code);
		}
	}

	private static boolean containsIOU(String code) {
		return code.indexOf('I') >= 0 || code.indexOf('O') >= 0 || code.indexOf('U') >= 0;
	}

	private static String nextCode(String code) {
		char[] chars = code.toCharArray();
		for (int i = chars.length - 1; i >= 0; i--) {
			char c = chars[i];
			if (c == '9') {
				chars[i] = '0';
			} else if (c == 'Z') {
				chars[i] = 'A';
			} else {
				// A character that is neither a digit nor a letter moves to the next character
				// code.
				chars[i] = (char) (c + 1);
				return new String(chars);
			}
		}
		// every position wrapped: one more position in front
		return (Character.isDigit(code.charAt(0)) ? "1" : "A") + new String(chars);
	}

	// ---------------------------------------------------------------- tests and comparisons

	public static boolean containsJustDigits(String text) {
		// Character.isDigit also accepts digits of other scripts.
		return text != null && !text.isEmpty() && text.chars().allMatch(Character::isDigit);
	}

	public static boolean isValidEmail(String email) {
		// Surrounding whitespace is ignored.
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/**
	 * Compares two texts; null comes first. Texts of digits only are compared as numbers.
	 */
	public static int compareStrings(String text1, String text2) {
		if (text1 == null || text2 == null) {
			// Two nulls are equal.
			return text1 == text2 ? 0 : (text1 == null ? -1 : 1);
		}
		if (containsJustDigits(text1) && containsJustDigits(text2)) {
			// Compared by value, so "9" comes before "10" and "007" equals "7".
			return new BigDecimal(text1).compareTo(new BigDecimal(text2));
		}
		return text1.compareTo(text2);
	}

	// ---------------------------------------------------------------- conversions

	/**
	 * The upper case of a search value, with the special casings of the language (German
	 * sharp s becomes SS).
	 */
	public static String getUpperValueSpecialCasing(String text) {
		// The root locale keeps the result apart from the default locale; sharp s still becomes
		// SS.
		return text == null ? null : text.toUpperCase(Locale.ROOT);
	}

	/**
	 * The locale of a language code such as "en" or "nl_BE".
	 */
	public static Locale getLocale(String languageCode) {
		if (languageCode == null || languageCode.isEmpty()) {
			return Locale.getDefault();
		}
		// "nl_BE" and "nl-BE" both work. A third part is ignored.
		String[] parts = languageCode.split("[_-]");
		return parts.length > 1 ? new Locale(parts[0].toLowerCase(Locale.ROOT), parts[1].toUpperCase(Locale.ROOT))
				: new Locale(parts[0].toLowerCase(Locale.ROOT));
	}

	/**
	 * The name of the charset of the EXPORTCHARSET setting: 0 ISO-8859-1, 1 UTF-8, 2
	 * windows-1252, 3 US-ASCII; any other value ISO-8859-1.
	 */
	public static String getCharsetForSystemSetting(int setting) {
		switch (setting) {
		case 1:
			return "UTF-8";
		case 2:
			return "windows-1252";
		case 3:
			return "US-ASCII";
		default:
			return "ISO-8859-1";
		}
	}

	/**
	 * The color as "#RRGGBB".
	 */
	public static String getHexaCodeColor(Color color) {
		// The alpha of the color is dropped.
		return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * The value with the number of decimals (rounded half up) and the decimal separator.
	 */
	public static String getDouble(double value, char decimalSeparator, int decimals) {
		// toPlainString never writes an exponent such as 1E+3.
		String text = BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
		// Example: 1234.5 with ',' and 2 decimals gives "1234,50", with no grouping.
		return text.replace('.', decimalSeparator);
	}

	/**
	 * Escapes the characters that are special in XML.
	 */
	public static String formatXMLString(String text) {
		if (text == null) {
			return null;
		}
		// '&' is escaped first, so the ampersands of the later entities are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * The first ORA-nnnnn error code in the text, or the text when it holds none.
	 */
	public static String extractORAErrorCode(String text) {
		if (text == null) {
			return null;
		}
		Matcher matcher = ORA_ERROR.matcher(text);
		// Example: "ORA-00942: table or view does not exist" gives "ORA-00942".
		return matcher.find() ? matcher.group() : text;
	}

	public static String replaceLineBreaksTabs(String text, String replacement) {
		// A run of breaks and tabs becomes one replacement: "a\r\n\tb" with " " gives "a b".
		return text == null ? null : text.replaceAll("[\\r\\n\\t]+", replacement);
	}

	/** The text of the CLOB, null for null; a failure while reading it is reported as an SQLException. */
	public static String getClobToString(Clob clob) throws SQLException {
		if (clob == null) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		// A failure when the reader closes is also wrapped in the SQLException.
		try (Reader reader = clob.getCharacterStream()) {
			char[] buffer = new char[4096];
			int read;
			while ((read = reader.read(buffer)) != -1) {
				text.append(buffer, 0, read);
			}
		} catch (IOException e) {
			throw new SQLException("Reading the text of a CLOB", e);
		}
		return text.toString();
	}

	// ---------------------------------------------------------------- dates

	/**
	 * The date in the short date format of the locale.
	 */
	public static String getABSDateFormatted(Locale locale, Date date) {
		if (date == null) {
			return "";
		}
		return DateFormat.getDateInstance(DateFormat.SHORT, locale == null ? Locale.getDefault() : locale).format(date);
	}

	/**
	 * The date in the pattern.
	 */
	public static String getABSDateFormatted(Locale locale, String pattern, Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale).format(date);
	}

	/**
	 * The current time as yyyy-MM-dd HH:mm:ss.
	 */
	public static String getCurrentDateTimeToString() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * The moment as yyyyMMddHHmmss.
	 */
	public static String getTimestampToString(Date timestamp) {
		// The text is in the default time zone.
		return timestamp == null ? "" : new SimpleDateFormat(TIMESTAMP_PATTERN).format(timestamp);
	}

	/**
	 * Reads a yyyyMMddHHmmss text.
	 *
	 * @throws java.time.format.DateTimeParseException when the text has another form
	 */
	public static Timestamp getTimestampFromString(String text) {
		// A null text throws a NullPointerException. The text is read in the default time zone.
		return Timestamp.valueOf(LocalDateTime.parse(text.trim(), DateTimeFormatter.ofPattern(TIMESTAMP_PATTERN)));
	}

	// ---------------------------------------------------------------- stack traces

	public static String getPrintStackTrace(Throwable ex) {
		if (ex == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		ex.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * The calling stack, one frame a line, from the frame at the first index (0 is the caller of
	 * this method) up to and including the last index; -1 as last index means to the end.
	 */
	public static String getPrintStackTrace(int first, int last) {
		StackTraceElement[] frames = Thread.currentThread().getStackTrace();
		// frames[0] is getStackTrace, frames[1] this method
		int from = Math.max(0, first) + 2;
		// A last index past the stack stops at the deepest frame. A first index past the stack
		// gives an empty text.
		int to = last < 0 ? frames.length - 1 : Math.min(frames.length - 1, last + 2);
		StringBuilder text = new StringBuilder();
		for (int i = from; i <= to; i++) {
			text.append(frames[i]).append(System.lineSeparator());
		}
		return text.toString();
	}
}
