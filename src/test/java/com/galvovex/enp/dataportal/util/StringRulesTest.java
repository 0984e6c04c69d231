/*
 * Pins down the string and number helpers. It covers which date forms parseDate accepts and which
 * it refuses, how %u sequences decode, how an empty int field is written to SQL, and what the
 * number readers return for blank, bad or null text.
 */
package com.galvovex.enp.dataportal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galvovex.enp.dataportal.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.junit.Test;

public class StringRulesTest {

	private static String format(java.util.Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	@Test
	public void parseDateTakesTheFormsTheSourceSystemsWrite() throws Exception {
		assertEquals("2024-01-05 10:20:30", format(StringUtils.parseDate("2024-01-05 10:20:30")));
		assertEquals("2024-01-05 00:00:00", format(StringUtils.parseDate("2024-01-05")));
		// Compact and dotted dates parse to midnight; the fourteen-digit form carries a time as
		// well.
		assertEquals("2012-08-03 00:00:00", format(StringUtils.parseDate("20120803")));
		assertEquals("2012-08-03 00:00:00", format(StringUtils.parseDate("2012.08.03")));
		assertEquals("2009-03-08 12:00:00", format(StringUtils.parseDate("20090308120000")));
	}

	@Test
	public void parseDateRefusesTextThatIsNoWholeDate() {
		// An out-of-range month or day and trailing text must each raise ParseException, so
		// parsing is neither lenient nor prefix-only.
		String[] bad = { "", "2024-13-45", "2024-01-05 garbage", "abc" };
		for (int i = 0; i < bad.length; i++) {
			try {
				StringUtils.parseDate(bad[i]);
				fail("parsed " + bad[i]);
			} catch (ParseException e) {
			}
		}
	}

	@Test
	public void unescapeTakesOneAndTwoByteCharacters() {
		// Each %u takes four hex digits: 0041 is A and 4E2D is 中.
		assertEquals("A中", AppTools.unescapestring("%u0041%u4E2D"));
	}

	@Test
	public void anEmptyIntFieldIsWrittenAsNull() {
		assertEquals("null", Constants.getSQLStr("F_N_COUNT", ""));
		assertEquals("12", Constants.getSQLStr("F_N_COUNT", "12"));
	}

	@Test
	public void numbersFallBackToTheirDefaultOnBadText() {
		// Surrounding spaces are trimmed. Empty or non-numeric text gives 0 or the given default,
		// and a null long gives -1.
		assertEquals(12, StringValueUtils.getInt(" 12 "));
		assertEquals(0, StringValueUtils.getInt(""));
		assertEquals(0, StringValueUtils.getInt("abc"));
		assertEquals(1, StringValueUtils.getInt("", 1));
		assertEquals(-1, StringValueUtils.getLong(null));
		assertEquals(0.5f, StringValueUtils.getFloat("x", 0.5f), 0f);
	}
}
