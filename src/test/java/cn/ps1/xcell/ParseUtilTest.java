/*
 * Tests the format expressions that a template placeholder can append to a value. Each one is run
 * through ParseUtil.parseByExpr, and expected outputs are given for dates, money, sums and bad
 * input.
 */
package cn.ps1.xcell;

import static org.junit.Assert.assertEquals;

import cn.ps1.xcell.utils.ParseUtil;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The format expressions of a template's placeholders. */
public class ParseUtilTest {
	/**
	 * TOSUM adds the named column over these rows, so any value given with TOSUM(amount) yields
	 * 1.5 + 2 = 3.5.
	 */
	ParseUtil parser = new ParseUtil(List.of(Map.of("amount", "1.5"), Map.of("amount", "2")));

	String parse(String val, String expr) {
		return parser.parseByExpr(val, expr);
	}

	@Test
	public void dates() {
		// With no arguments, TODATE reads yyyyMMdd and writes yyyy-MM-dd, and six digits take day
		// 01. One argument is the output pattern; two are the input pattern and then the output
		// pattern.
		assertEquals("2026-12-12", parse("20261212", "TODATE()"));
		assertEquals("2026-12-01", parse("202612", "todate()"));
		assertEquals("2026/12", parse("20261212", "TODATE('yyyy/MM')"));
		assertEquals("12/31/2026", parse("2026-12-31", "TODATE('yyyy-MM-dd','MM/dd/yyyy')"));
	}

	@Test
	public void numbers() {
		// TOMONEY keeps two decimals with thousands separators, and its argument replaces a zero
		// amount.
		assertEquals("1,234.50", parse("1234.5", "TOMONEY('-')"));
		assertEquals("-", parse("0", "TOMONEY('-')"));
		assertEquals("1,234.6", parse("1234.56", "COMMAFMT(1)"));
		assertEquals("none", parse("0.00", "COMMAFMT(0,'none')"));
		// TOYUAN turns cents into yuan (12345 gives 123.45), and TOCENT strips commas and
		// multiplies by 100 (1,200 gives 120000).
		assertEquals("123.45", parse("12345", "TOYUAN('')"));
		assertEquals("壹仟贰佰叁拾肆元伍角陆分", parse("1234.56", "TORMB()"));
		assertEquals("123456", parse("1,234.56", "TOCENT()"));
		assertEquals("120000", parse("1,200", "TOCENT()"));
		assertEquals("1250", parse("12.5", "TOCENT()"));
		assertEquals("3.5", parse("x", "TOSUM(amount)"));
		assertEquals("无", parse("0", "IFZERO('无')"));
		assertEquals("5", parse("5", "IFZERO('无')"));
	}

	@Test
	public void badValuesAreLeftAsTheyWere() {
		// An unparsable value, an impossible month, a column not in the rows, or an unknown
		// function leaves the value unchanged.
		assertEquals("abc", parse("abc", "TOMONEY('-')"));
		assertEquals("2026-13", parse("2026-13", "TODATE()"));
		assertEquals("abc", parse("abc", "TOSUM(qty)"));
		assertEquals("abc", parse("abc", "UNKNOWN()"));
	}
}
