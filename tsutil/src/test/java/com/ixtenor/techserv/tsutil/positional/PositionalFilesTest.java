/*
 * Exercises fixed-width records: a four-field Row is formatted, written by PositionalFileWriter,
 * read back by PositionalFileReader and loaded by PositionalFile. Other tests build records field
 * by field to cover blank padding, justification, implied decimals, truncation, over-long values
 * and rejected input. Formatting and parsing share one record instance, so a single Row is reused
 * for writing and for parsing a new line.
 */
package com.ixtenor.techserv.tsutil.positional;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.RuleTestCase;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.text.NewLine;
import com.ixtenor.techserv.tsutil.text.Text.Justify;

public class PositionalFilesTest extends RuleTestCase {

	/** Code(6) Qty(4) Amount(8, 2 decimals) Date(8); numbers zero-filled. */
	public static class Row extends PositionalRecord<PositionalField> {
		/**
		 * Columns follow the order of definition: Code 0–5, Qty 6–9, Amount 10–17 and Date 18–25,
		 * 26 characters in all.
		 */
		public Row() throws Exception {
			addFieldDefinition(new PositionalTextField("Code", 6));
			addFieldDefinition(new PositionalIntegerField("Qty", 4));
			PositionalDecimalField amount = new PositionalDecimalField("Amount", 8);
			amount.setNumDecimals(2);
			addFieldDefinition(amount);
			addFieldDefinition(new PositionalDateTimeField("Date", 8, "yyyyMMdd"));
			// Unix line ends give the "\n" separators the file comparison below expects.
			setNewLineType(NewLine.Type.Unix);
		}
	}

	@Test
	public void recordsAreWrittenAndReadBack() throws Exception {
		startRule();
		Row row = new Row();
		row.getField("Code").setFieldValue("AB");
		// "qty" finds the Qty field.
		row.getField("qty").setFieldValue(7);
		row.getField("Amount").setFieldValue(new BigDecimal("12.5"));
		row.getField("Date").setFieldValue(Dates.parseDate("2024-03-09", "yyyy-MM-dd"));
		// "AB" is padded to six characters, 7 becomes 0007, 12.5 with two decimals becomes
		// 00012.50 and the date becomes 20240309.
		assertEquals("AB    000700012.5020240309", row.getFormattedValue());
		assertEquals(26, row.getRecordLength());

		File f = new File(temp.getRoot(), "rows.txt");
		PositionalFileWriter<Row> w = new PositionalFileWriter<Row>(f);
		w.writeRecord(row);
		// The line stops after Amount, so the Date columns come out as eight blanks when the row
		// is written again.
		row.parseRecord("XYZ   012300001.5");
		w.writeRecord(row);
		w.close();
		assertEquals("AB    000700012.5020240309\nXYZ   012300001.50        \n", FileUtils.readFileToString(f, "UTF-8"));

		// Appends a comment line, which the reader skips, so the third read returns null.
		FileUtils.writeStringToFile(f, "# rows\n", "UTF-8", true);
		PositionalFileReader<Row> r = new PositionalFileReader<Row>(Row.class);
		r.open(f);
		Row first = r.read();
		assertEquals("AB", first.getField("Code").getStringValue());
		assertEquals(BigInteger.valueOf(7), ((PositionalIntegerField) first.getField("Qty")).getFieldValue());
		// Two decimals give scale 2, so the value read back is 12.50, not 12.5.
		assertEquals(new BigDecimal("12.50"), ((PositionalDecimalField) first.getField("Amount")).getFieldValue());
		assertEquals(Dates.parseDate("2024-03-09", "yyyy-MM-dd"), ((PositionalDateTimeField) first.getField("Date")).getFieldValue());
		assertEquals("XYZ   012300001.50        ", r.read().getFormattedValue());
		assertNull(r.read());
		r.close();
	}

	@Test
	public void blankPaddedAndImpliedDecimalFieldsReadBack() throws Exception {
		startRule();
		PositionalRecord<PositionalField> rec = new PositionalRecord<PositionalField>();
		// Blank fill with right justification turns 7 into "   7".
		rec.addFieldDefinition(new PositionalIntegerField("Qty", 4, ' ', Justify.Right));
		// Never given a value, this field formats as three blanks in the expected line.
		rec.addFieldDefinition(new PositionalIntegerField("Empty", 3));
		PositionalDecimalField amount = new PositionalDecimalField("Amount", 7, ' ', Justify.Right);
		amount.setNumDecimals(2);
		rec.addFieldDefinition(amount);
		PositionalDecimalField implied = new PositionalDecimalField("Implied", 8, '0', Justify.Right);
		// Implied decimals write no point: 12.5 is shifted to 1250 and zero-filled to 00001250.
		implied.setImpliedDecimals(2);
		rec.addFieldDefinition(implied);
		rec.addFieldDefinition(new PositionalNumericField("Count", 4, ' ', Justify.Right));
		rec.getField("Qty").setFieldValue(7);
		amount.setFieldValue(new BigDecimal("15.25"));
		implied.setFieldValue(new BigDecimal("12.5"));
		rec.getField("Count").setFieldValue(3);
		String line = "   7     15.2500001250   3";
		assertEquals(line, rec.getFormattedValue());
		rec.parseRecord(line);
		assertEquals(new BigDecimal("15.25"), amount.getFieldValue());
		assertEquals(new BigDecimal("12.50"), implied.getFieldValue());
		assertEquals(line, rec.getFormattedValue());
		// An integer beyond the long range reads back whole.
		PositionalIntegerField big = new PositionalIntegerField("Big", 22);
		big.setFieldValue("1234567890123456789012");
		assertEquals(new BigInteger("1234567890123456789012"), big.getFieldValue());
	}

	@Test
	public void eachFileSkipsItsHeaderAndLongAmountsKeepTheColumns() throws Exception {
		startRule();
		PositionalFile<Row> pf = new PositionalFile<Row>();
		// The loop loads twice through the same PositionalFile, and both loads skip the header and
		// return one row.
		pf.setHeaderLinesToSkip(1);
		for (int i = 0; i < 2; i++)
			assertEquals(1, pf.loadObjects(new StringReader("CODE  QTY AMOUNT  DATE\nAB    000700012.5020240309\n"), "#", Row.class).size());
		// With truncation on, an amount too long for its field is cut to the width.
		Row row = new Row();
		row.getField("Amount").setFieldValue(new BigDecimal("1234567.5"));
		// "1234567.50" has ten characters and is cut to eight, "1234567.", while the unset fields
		// stay blank.
		assertEquals("          1234567.        ", row.getFormattedValue());
	}

	@Test
	public void badValuesAreRejected() throws Exception {
		Row row = new Row();
		try {
			// "x007" falls in the Qty columns.
			row.parseRecord("AB    x007");
			fail("a letter in a numeric field was accepted");
		} catch (RuleError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("x007"));
		}
		PositionalTextField code = (PositionalTextField) row.getField("Code");
		code.setTruncateToFit(false);
		code.setFieldValue("INV-1     "); // read from a wider field: fits once trimmed
		// The trimmed value is padded back to the width of six.
		assertEquals("INV-1 ", code.getFormattedValue());
		try {
			code.setFieldValue("TOOLONG");
			fail("an over-long value was accepted");
		} catch (RuleError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("maximum field width (6)"));
		}
		// A number followed by other text is not read as its leading digits.
		PositionalRecord<PositionalField> rec = new PositionalRecord<PositionalField>();
		rec.addFieldDefinition(new PositionalNumericField("Count", 4));
		rec.addFieldDefinition(new PositionalIntegerField("Qty", 4));
		rec.addFieldDefinition(new PositionalDecimalField("Amount", 6));
		// Each line fails in a numeric field, and the message holds the bad text, so its last four
		// characters are checked.
		for (String bad : new String[] { "1,50", "000112ab", "0001000101.5x" }) {
			try {
				rec.parseRecord(bad);
				fail("accepted " + bad);
			} catch (RuleError e) {
				assertTrue(e.getMessage(), e.getMessage().contains(bad.substring(bad.length() - 4)));
			}
		}
		try {
			// "CODE" clashes with the existing Code despite the different case.
			row.addFieldDefinition(new PositionalTextField("CODE", 2));
			fail("a duplicate field name was accepted");
		} catch (RuleError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("CODE"));
		}
	}
}
