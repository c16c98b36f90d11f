/*
 * Round-trips Payment objects through XML files: a PaymentExport writes two of them, and the test
 * checks the file's declaration, root tag and field text. A PaymentImport then reads them back in
 * write order and throws EOFException after the last one. A second exporter, given a field-sorting
 * lambda, writes elements in that lambda's order. A hand-written file checks that a yyyy-MM-dd
 * date parses and that an element with no registered class fails with RuleError.
 */
package com.ixtenor.techserv.tsutil.xstream;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.io.File;
import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.RuleTestCase;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;

public class XStreamFilesTest extends RuleTestCase {

	/**
	 * The alias maps the payment element to this class, so the hand-written XML below relies on
	 * that exact tag.
	 */
	@XStreamAlias("payment")
	public static class Payment {
		String invoice;
		BigDecimal amount;
		Date paid;
		String currency = "USD"; // set by the constructor, not in the file

		Payment() {
		}

		Payment(String invoice, String amount) {
			this.invoice = invoice;
			this.amount = new BigDecimal(amount);
		}
	}

	static class PaymentExport extends XStreamExportFile {
		protected void configure() throws Exception {
			getXStream().registerClass(Payment.class);
		}

		protected String rootElementTag() {
			return "payments";
		}
	}

	static class PaymentImport extends XStreamImportFile {
		PaymentImport(ReflectionProvider provider) {
			super(provider);
		}

		/**
		 * Only Payment is listed, so the refund element in the hand-written file has no class and
		 * must fail.
		 */
		protected Class[] getXStreamClassList() {
			return new Class[] { Payment.class };
		}
	}

	@Test
	public void objectsAreExportedAndImportedBack() throws Exception {
		startRule();
		File f = new File(temp.getRoot(), "payments.xml");
		PaymentExport out = new PaymentExport();
		out.setWriteEmptyElementsForNullObjects(false); // set before the file is open
		out.openExportFile(f);
		Payment paid = new Payment("INV-1", "12.50");
		paid.paid = Dates.parseDate("2026-01-15", "yyyy-MM-dd");
		out.appendExportObject(paid);
		out.appendExportObject(new Payment("INV-2", "3"));
		out.closeExportFile();
		String xml = FileUtils.readFileToString(f, "UTF-8");
		assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<payments>") && xml.contains("<invoice>INV-1</invoice>"));

		// an exporter given a field sorter writes the fields in the sorter's order
		XStreamExportFile reversed = new XStreamExportFile(null, (type, fields) -> {
			// Reversing the keys and copying them into an insertion-ordered LinkedHashMap puts the
			// last declared field first. For example, currency comes after invoice, amount and
			// paid, so it is written before all of them.
			java.util.List<Object> keys = new java.util.ArrayList<Object>(fields.keySet());
			java.util.Collections.reverse(keys);
			java.util.Map<Object, Object> sorted = new java.util.LinkedHashMap<Object, Object>();
			for (Object key : keys)
				sorted.put(key, fields.get(key));
			return sorted;
		}) {
			protected void configure() throws Exception {
				getXStream().registerClass(Payment.class);
			}
		};
		File r = new File(temp.getRoot(), "reversed.xml");
		reversed.openExportFile(r);
		reversed.appendExportObject(paid);
		reversed.closeExportFile();
		String rxml = FileUtils.readFileToString(r, "UTF-8");
		assertTrue(rxml, rxml.indexOf("<currency>") < rxml.indexOf("<invoice>"));

		PaymentImport in = new PaymentImport(null);
		in.openImportFile(f);
		// Objects come back in append order: INV-1 first, then INV-2.
		Payment p1 = (Payment) in.readObject(), p2 = (Payment) in.readObject();
		assertEquals("INV-1", p1.invoice);
		assertEquals(new BigDecimal("12.50"), p1.amount);
		assertEquals(paid.paid, p1.paid);
		assertEquals("INV-2", p2.invoice);
		try {
			// Only two objects were appended, so a third read must hit end of file.
			in.readObject();
			fail("read past the last object");
		} catch (EOFException expected) {
		}
		in.closeImportFile();

		// Files from other systems give dates as yyyy-MM-dd; an element no registered class answers to is reported.
		FileUtils.writeStringToFile(f, "<payments><payment><invoice>INV-3</invoice><amount>1</amount>"
				+ "<paid>2024-03-09</paid></payment><refund><invoice>X</invoice></refund></payments>", "UTF-8");
		in = new PaymentImport(new PureJavaReflectionProvider()); // objects are made through their constructor
		in.openImportFile(f);
		Payment p3 = (Payment) in.readObject();
		assertEquals(Dates.parseDate("2024-03-09", "yyyy-MM-dd"), p3.paid);
		assertEquals("USD", p3.currency);
		try {
			in.readObject();
			fail("an unknown element was read");
		} catch (RuleError e) {
			// The error message must name the unmatched element.
			assertTrue(e.getMessage(), e.getMessage().contains("refund"));
		}
		in.closeImportFile();
	}
}
