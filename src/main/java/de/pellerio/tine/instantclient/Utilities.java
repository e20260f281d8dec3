package de.pellerio.tine.instantclient;

import de.pellerio.tine.types.IMAGE;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * Static helpers of the instant client: Swing thread hand-over, time texts, image headers,
 * property name matching and the "time:" expressions of the input text.
 */
public final class Utilities {

	/**
	 * A "time:" expression runs to the end of the line, a comma, a semicolon or the next "time:";
	 * the whitespace around it is not part of it.
	 */
	private static final Pattern TIME_EXPRESSION = Pattern.compile(
			"time:\\s*((?:(?!time:)[^,;\\r\\n])*?)(?=\\s*(?:time:|[,;\\r\\n]|$))", Pattern.CASE_INSENSITIVE);

	/**
	 * One part of a relative time, e.g. "6h" or "15 min"; a number without unit counts as seconds.
	 */
	private static final Pattern OFFSET_PART = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*([a-z]*)\\s*");

	/**
	 * Input formats that take the time with its fraction of a second; all others get whole seconds.
	 */
	private static final List<String> FRACTION_FORMATS = Arrays.asList("DOUBLE", "FLOAT", "FLTFLT", "DBLDBL",
			"SPECTRUM");

	private Utilities() {
	}

	/**
	 * Runs now when already on the event dispatch thread, else queues it there.
	 */
	public static void executeOnSwing(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	public static String formatTime(Date date) {
		return new SimpleDateFormat("HH:mm:ss.SSS").format(date);
	}

	/**
	 * One "name: value" line per header field, for the text view of an image.
	 */
	public static String frameHeaderToString(IMAGE.FrameHeader header) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(header.timestampSeconds * 1000));
		return "cameraPortName: " + header.cameraPortName
				+ "\nframeNumber: " + header.frameNumber
				+ "\nsourceWidth: " + header.sourceWidth
				+ "\nsourceHeight: " + header.sourceHeight
				+ "\nbytesPerPixel: " + header.bytesPerPixel
				+ "\neffectiveBitsPerPixel: " + header.effectiveBitsPerPixel
				+ "\ntimestamp: " + time + String.format(".%06d", header.timestampMicroseconds)
				+ " (" + header.timestampSeconds + " s, " + header.timestampMicroseconds + " us)";
	}

	/**
	 * True when some entry starts with the text, ignoring case: the text may still become a known
	 * name as the user types on.
	 */
	public static boolean contentExistsPartially(String text, String[] content) {
		if (content == null) {
			return false;
		}
		for (String s : content) {
			if (s != null && s.regionMatches(true, 0, text, 0, text.length())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the property has the same base name (the part before the last dot) as an entry of
	 * the decorated set, so that set already holds its decorations.
	 */
	public static boolean isDecoratedProperty(String property, String[] lastDecorated) {
		if (lastDecorated == null) {
			return false;
		}
		String base = baseName(property);
		for (String s : lastDecorated) {
			if (s != null && baseName(s).equalsIgnoreCase(base)) {
				return true;
			}
		}
		return false;
	}

	private static String baseName(String property) {
		int dot = property.lastIndexOf('.');
		return dot < 0 ? property : property.substring(0, dot);
	}

	/**
	 * Replaces each "time: ..." expression of the text with UTC seconds: whole seconds, or with the
	 * fraction for floating point input formats. An expression that cannot be read is reported
	 * through messages and left in the text as it was.
	 */
	public static String parseTextWithDate(String text, String inputFormat, Consumer<String> messages) {
		boolean fraction = FRACTION_FORMATS.contains(inputFormat);
		long now = System.currentTimeMillis();
		Matcher m = TIME_EXPRESSION.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String replacement = m.group();
			try {
				long millis = parseTime(m.group(1).toLowerCase(Locale.ENGLISH), now);
				replacement = fraction ? BigDecimal.valueOf(millis, 3).stripTrailingZeros().toPlainString()
						: String.valueOf(Math.floorDiv(millis, 1000));
			} catch (IllegalArgumentException | DateTimeException e) {
				messages.accept("Cannot parse \"" + m.group() + "\": " + e.getMessage());
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Epoch milliseconds of "now", of a signed offset from now, or of a local date and time.
	 */
	private static long parseTime(String expression, long now) {
		if (expression.equals("now")) {
			return now;
		}
		if (expression.startsWith("-") || expression.startsWith("+")) {
			return now + parseOffset(expression);
		}
		return parseDateTime(expression, now);
	}

	/**
	 * "-5d 6h 15 min 35 s": the sign applies to all parts.
	 */
	private static long parseOffset(String expression) {
		String parts = expression.substring(1).trim();
		Matcher m = OFFSET_PART.matcher(parts);
		double millis = 0;
		int end = 0;
		while (end < parts.length() && m.find() && m.start() == end) {
			millis += Double.parseDouble(m.group(1)) * unitMillis(m.group(2));
			end = m.end();
		}
		if (end == 0 || end < parts.length()) {
			throw new IllegalArgumentException("expected a signed time like -5d 6h 15 min 35 s");
		}
		return Math.round(expression.charAt(0) == '-' ? -millis : millis);
	}

	private static long unitMillis(String unit) {
		switch (unit) {
		case "d":
		case "day":
		case "days":
			return 86400000L;
		case "h":
		case "hour":
		case "hours":
			return 3600000L;
		case "m":
		case "min":
		case "mins":
		case "minute":
		case "minutes":
			return 60000L;
		case "":
		case "s":
		case "sec":
		case "secs":
		case "second":
		case "seconds":
			return 1000L;
		case "ms":
			return 1L;
		default:
			throw new IllegalArgumentException("unknown unit \"" + unit + "\"");
		}
	}

	/**
	 * Date and time parts in any order: "7:45:22.123", "15 Jul", "15.7.2010", "15072011", a
	 * four-digit year. What is not given comes from today, or midnight for the time.
	 */
	private static long parseDateTime(String expression, long now) {
		ZoneId zone = ZoneId.systemDefault();
		LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
		int day = today.getDayOfMonth();
		int month = today.getMonthValue();
		int year = today.getYear();
		LocalTime time = LocalTime.MIDNIGHT;
		for (String token : expression.split("\\s+")) {
			if (token.indexOf(':') >= 0) {
				time = parseTimeOfDay(token);
			} else if (token.indexOf('.') >= 0) {
				String[] p = token.split("\\.");
				day = Integer.parseInt(p[0]);
				month = Integer.parseInt(p[1]);
				if (p.length > 2) {
					year = parseYear(p[2]);
				}
			} else if (token.matches("\\d{8}")) {
				day = Integer.parseInt(token.substring(0, 2));
				month = Integer.parseInt(token.substring(2, 4));
				year = Integer.parseInt(token.substring(4));
			} else if (token.matches("\\d{1,2}")) {
				day = Integer.parseInt(token);
			} else if (token.matches("\\d{4}")) {
				year = Integer.parseInt(token);
			} else if (token.matches("[a-z]{3,}")) {
				month = parseMonth(token);
			} else {
				throw new IllegalArgumentException("cannot read \"" + token + "\"");
			}
		}
		return LocalDateTime.of(LocalDate.of(year, month, day), time).atZone(zone).toInstant().toEpochMilli();
	}

	/**
	 * "7:45", "7:45:22" or "7:45:22.123".
	 */
	private static LocalTime parseTimeOfDay(String token) {
		String[] p = token.split(":");
		if (p.length < 2 || p.length > 3) {
			throw new IllegalArgumentException("cannot read the time \"" + token + "\"");
		}
		double seconds = p.length > 2 ? Double.parseDouble(p[2]) : 0;
		int wholeSeconds = (int) seconds;
		return LocalTime.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), wholeSeconds,
				(int) Math.round((seconds - wholeSeconds) * 1000) * 1000000);
	}

	/**
	 * Two digits mean a year of this century, e.g. 10 is 2010.
	 */
	private static int parseYear(String text) {
		int year = Integer.parseInt(text);
		return text.length() == 2 ? 2000 + year : year;
	}

	/**
	 * English month names, at least the first three letters.
	 */
	private static int parseMonth(String token) {
		for (Month month : Month.values()) {
			if (month.name().toLowerCase(Locale.ENGLISH).startsWith(token)) {
				return month.getValue();
			}
		}
		throw new IllegalArgumentException("unknown month \"" + token + "\"");
	}
}
