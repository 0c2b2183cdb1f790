package plsql;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import org.h2.api.Aggregate;
import org.h2.engine.SessionLocal;
import org.h2.jdbc.JdbcConnection;
import org.h2.mode.ToDateParser;
import org.h2.util.JSR310Utils;
import org.h2.value.Value;

/**
 * Stand-in for the Oracle built-in SQL functions H2 lacks, in the forms 006's SQL uses: TO_DATE of a date, TO_NUMBER,
 * MONTHS_BETWEEN, FROM_TZ, NUMTODSINTERVAL, EMPTY_BLOB, NLSSORT, XMLELEMENT and the string
 * aggregates XMLAGG and STRAGG, as the Oracle SQL reference describes them.
 */
public final class Builtins {

	private Builtins() {
	}

	/**
	 * TO_DATE(char), standing in for H2's own, which turns a date or timestamp into text and fails to parse it: a date or
	 * timestamp gives its day (Oracle turns it into text of its date format, which holds no time, and back); text is
	 * parsed by H2's own TO_DATE parser, as 'DD MON YYYY'. NULL gives NULL.
	 */
	public static LocalDateTime toDate(Connection c, Value v) {
		return toDate((SessionLocal) ((JdbcConnection) c).getSession(), v, null);
	}

	/** TO_DATE(char, format): text parsed by H2's own TO_DATE parser in the format; a date or timestamp as TO_DATE(char). */
	public static LocalDateTime toDate(Connection c, Value v, String format) {
		return format == null ? null : toDate((SessionLocal) ((JdbcConnection) c).getSession(), v, format);
	}

	private static LocalDateTime toDate(SessionLocal session, Value v, String format) {
		switch (v.getValueType()) {
		case Value.NULL: return null;
		case Value.DATE: case Value.TIMESTAMP: case Value.TIMESTAMP_TZ: return JSR310Utils.valueToLocalDate(v, session).atStartOfDay();
		default: return JSR310Utils.valueToLocalDateTime(ToDateParser.toDate(session, v.getString(), format), session);
		}
	}

	/** TO_NUMBER(char): the number the text spells; NULL for NULL or '' (Oracle's empty string). */
	public static BigDecimal toNumber(String s) throws SQLException {
		if (s == null || s.isBlank()) {
			return null;
		}
		try {
			return new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			throw new SQLException("ORA-01722: invalid number: " + s, "22018", 1722);
		}
	}

	/**
	 * MONTHS_BETWEEN(date1, date2): whole months when both dates fall on the same day of the month or
	 * both on the last day of their months, else the fraction on a 31-day month, time included.
	 */
	public static BigDecimal monthsBetween(Timestamp date1, Timestamp date2) {
		if (date1 == null || date2 == null) {
			return null;
		}
		LocalDateTime d1 = date1.toLocalDateTime(), d2 = date2.toLocalDateTime();
		long months = (d1.getYear() - d2.getYear()) * 12L + d1.getMonthValue() - d2.getMonthValue();
		boolean lastDays = d1.getDayOfMonth() == d1.toLocalDate().lengthOfMonth() && d2.getDayOfMonth() == d2.toLocalDate().lengthOfMonth();
		if (d1.getDayOfMonth() == d2.getDayOfMonth() || lastDays) {
			return BigDecimal.valueOf(months);
		}
		double seconds = (d1.getDayOfMonth() - d2.getDayOfMonth()) * 86400d + (d1.toLocalTime().toSecondOfDay() - d2.toLocalTime().toSecondOfDay());
		return BigDecimal.valueOf(months).add(BigDecimal.valueOf(seconds / (31 * 86400d))).setScale(15, RoundingMode.HALF_UP).stripTrailingZeros();
	}

	/** FROM_TZ(timestamp, time zone): the timestamp as a time of the zone (a region name or an offset like '+01:00'). */
	public static OffsetDateTime fromTz(Timestamp ts, String zone) {
		return ts == null || zone == null ? null : ts.toLocalDateTime().atZone(ZoneId.of(zone.trim())).toOffsetDateTime();
	}

	/** NUMTODSINTERVAL(n, unit): n DAY, HOUR, MINUTE or SECOND as an INTERVAL DAY TO SECOND. */
	public static Duration numToDsInterval(BigDecimal n, String unit) throws SQLException {
		if (n == null || unit == null) {
			return null;
		}
		ChronoUnit u;
		switch (unit.trim().toUpperCase(Locale.ROOT)) {
		case "DAY": u = ChronoUnit.DAYS; break;
		case "HOUR": u = ChronoUnit.HOURS; break;
		case "MINUTE": u = ChronoUnit.MINUTES; break;
		case "SECOND": u = ChronoUnit.SECONDS; break;
		default: throw new SQLException("ORA-01760: illegal argument for function: " + unit, "22023", 1760);
		}
		BigDecimal nanos = n.multiply(BigDecimal.valueOf(u.getDuration().toNanos()));
		return Duration.ofNanos(nanos.setScale(0, RoundingMode.HALF_UP).longValueExact());
	}

	/** EMPTY_BLOB(): a BLOB of length 0. */
	public static byte[] emptyBlob() {
		return new byte[0];
	}

	/** NLSSORT(char, 'NLS_SORT=BINARY'): the sort key of the text, for BINARY its own bytes. */
	public static byte[] nlsSort(String s, String nlsParam) {
		// nlsParam is ignored, so every text gets its UTF-8 bytes (BINARY order), whereas Oracle
		// NLSSORT gives linguistic sort keys for other NLS_SORT values.
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	/** XMLELEMENT(name, value...): the element of the name holding the values one after the other. */
	public static String xmlElement(String name, String... values) {
		StringBuilder text = new StringBuilder("<").append(name).append('>');
		for (String v : values) {
			// Values go in unescaped here, whereas Oracle XMLELEMENT escapes characters such as <
			// and & in text values.
			text.append(v == null ? "" : v);
		}
		return text.append("</").append(name).append('>').toString();
	}

	/** The string aggregates XMLAGG (the fragments one after the other) and STRAGG (the values joined by commas). */
	public static class Concat implements Aggregate {
		private final String separator;
		private StringBuilder text;

		public Concat() {
			this("");
		}

		Concat(String separator) {
			this.separator = separator;
		}

		@Override
		public int getInternalType(int[] inputTypes) {
			return Value.VARCHAR;
		}

		@Override
		public void add(Object value) {
			if (value != null) {
				text = text == null ? new StringBuilder() : text.append(separator);
				text.append(value);
			}
		}

		@Override
		public Object getResult() {
			return text == null ? null : text.toString();
		}
	}

	/** STRAGG(value): the values of the group joined by commas. */
	public static class Stragg extends Concat {
		public Stragg() {
			super(",");
		}
	}
}
