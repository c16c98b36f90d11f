package com.ixtenor.techserv.tsutil.delimited;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

import com.ixtenor.techserv.tsutil.BaseConfigurationMgr;
import com.ixtenor.techserv.tsutil.FileSectionIdentifier;
import com.ixtenor.techserv.tsutil.LoadableObject;
import com.ixtenor.techserv.tsutil.RuleTestCase;
import com.ixtenor.techserv.tsutil.Util;

public class DelimitedFilesTest extends RuleTestCase {

	public static class Item extends LoadableObject {
		Integer id;
		String name;
		BigDecimal amount;

		protected String[] fieldNames() {
			return new String[] { "Id", "Name", "Amount" };
		}

		protected void loadObject(String[] f) throws Exception {
			id = Integer.valueOf(f[0]);
			name = f[1];
			amount = new BigDecimal(f[2]);
		}

		public String toString() {
			return id + ":" + name + ":" + amount;
		}
	}

	/** A rule's reader: checks each item, keeps the good ones, reports errors with their data line. */
	static class ItemReader extends DelimitedFileReader<Item> {
		List<String> processed = new ArrayList<String>(), errors = new ArrayList<String>();

		ItemReader() {
			super(Item.class);
			setHeaderLinesToSkip(1);
		}

		protected boolean validateRecord(Item item) {
			if (!Util.isEmpty(item.name))
				return true;
			logError(item, "Name is empty");
			return false;
		}

		protected boolean processRecord(Item item) {
			return processed.add(item.toString());
		}

		protected void logError(Item item, Object error) {
			errors.add(getCurrDataLineNum() + ": " + (error instanceof Throwable ? Util.getMessage((Throwable) error) : error));
		}
	}

	File file(String name, String text) throws Exception {
		File f = new File(temp.getRoot(), name);
		FileUtils.writeStringToFile(f, text, "UTF-8");
		return f;
	}

	@Before
	public void start() throws Exception {
		startRule();
		new BaseConfigurationMgr() {
		};
	}

	@Test
	public void readerProcessesRecordsAndReportsBadOnesByLine() throws Exception {
		File f = file("items.csv", "# items\nId,Name,Amount\n1,Alpha,10\n\n2,,20\nx,Gamma,30\n3,\"Smith, J\",40\n");
		for (boolean twoPass : new boolean[] { false, true }) {
			ItemReader r = new ItemReader();
			r.setValidateEntireFileFirst(twoPass);
			assertFalse(r.processFile(f));
			// Two passes: a file with a bad record is not processed at all.
			assertEquals(twoPass ? Arrays.asList() : Arrays.asList("1:Alpha:10", "3:Smith, J:40"), r.processed);
			assertEquals(2, r.errors.size());
			assertEquals("2: Name is empty", r.errors.get(0));
			assertTrue(r.errors.get(1), r.errors.get(1).startsWith("3: ") && r.errors.get(1).contains("x, Gamma, 30"));
		}
		// Stop on the first error: validation ends at the first bad record.
		ItemReader r = new ItemReader();
		r.setValidateEntireFileFirst(true);
		r.setStopOnFirstError(true);
		assertFalse(r.processFile(f));
		assertEquals(Arrays.asList("2: Name is empty"), r.errors);
		// A clean file passes.
		r = new ItemReader();
		r.setValidateEntireFileFirst(true);
		assertTrue(r.processFile(file("ok.csv", "Id,Name,Amount\n7,Seven,7.5\n")));
		assertEquals(Arrays.asList("7:Seven:7.5"), r.processed);
	}

	/** An item that keeps its loading errors instead of throwing them. */
	public static class CheckedItem extends Item {
		public LoadableObject handleObjectCreationException(List<String> fields, Throwable e) {
			addError(Util.getMessage(e));
			return this;
		}
	}

	static class CheckedItemReader extends ItemReader {
		List<String> failed = new ArrayList<String>();
		Class<? extends Item> itemClass = CheckedItem.class;

		protected Item createObject(List<String> fields, Class<Item> dc) throws Exception {
			return LoadableObject.createObject(fields, itemClass);
		}

		protected void recordProcessed(Item item, boolean ok) {
			if (!ok)
				failed.add(String.valueOf(item));
		}
	}

	@Test(timeout = 20000)
	public void readerKeepsBadRecordsApartAndRunsAgain() throws Exception {
		// A record that fails to read is reported on its own, not as the good record before it.
		CheckedItemReader r = new CheckedItemReader();
		r.itemClass = Item.class;
		assertFalse(r.processFile(file("bad.csv", "Id,Name,Amount\n1,Alpha,10\nx,Gamma,30\n")));
		assertEquals(Arrays.asList("1:Alpha:10"), r.processed);
		assertEquals(Arrays.asList("null"), r.failed);
		// An item with errors is skipped, also as the last record.
		r = new CheckedItemReader();
		r.processFile(file("last.csv", "Id,Name,Amount\n1,Alpha,10\n4,Delta,abc\n"));
		assertEquals(Arrays.asList("1:Alpha:10"), r.processed);
		// Stop on the first error: an item with errors stops the file.
		r = new CheckedItemReader();
		r.setStopOnFirstError(true);
		assertFalse(r.processFile(file("first.csv", "Id,Name,Amount\n4,Delta,abc\n1,Alpha,10\n")));
		assertEquals(Arrays.asList(), r.processed);
		// Two passes, the same reader on a second file: only that file's records are processed.
		r = new CheckedItemReader();
		r.itemClass = Item.class;
		r.setValidateEntireFileFirst(true);
		assertTrue(r.processFile(file("a.csv", "Id,Name,Amount\n1,Alpha,10\n")));
		assertTrue(r.processFile(file("b.csv", "Id,Name,Amount\n2,Beta,20\n")));
		assertEquals(Arrays.asList("1:Alpha:10", "2:Beta:20"), r.processed);
		// A second file where no record can be read is not used.
		assertFalse(r.processFile(file("c.csv", "Id,Name,Amount\nx,Gamma,30\n")));
		assertTrue(r.abortFileProcessing());
	}

	@Test
	public void simpleAndMultiSectionFilesLoadWhole() throws Exception {
		File f = file("items.txt", "# pipe delimited\nId|Name|Amount\n1|Alpha|10\n2|\"A|B\"|2.5\n");
		SimpleDelimitedFile<Item> sdf = new SimpleDelimitedFile<Item>(f, Item.class);
		sdf.setHeaderLinesToSkip(1);
		assertEquals("[1:Alpha:10, 2:A|B:2.5]", sdf.loadAllObjects().toString());
		// A second read skips the header again.
		assertEquals(Arrays.asList(Arrays.asList("1", "Alpha", "10"), Arrays.asList("2", "A|B", "2.5")), sdf.readAllRecords());
		// Tab-delimited: empty fields keep their place.
		sdf = new SimpleDelimitedFile<Item>(file("items.tsv", "a\t\tc\n\tb\tc\n"), Item.class);
		sdf.setFieldDelimiterCharacter('\t');
		assertEquals(Arrays.asList(Arrays.asList("a", "", "c"), Arrays.asList("", "b", "c")), sdf.readAllRecords());

		MultiSectionDelimitedFile<FileSectionIdentifier> msf = new MultiSectionDelimitedFile<FileSectionIdentifier>(
				file("sections.txt", "1|Loose|1\n[[[Orders]]]\n# an order\n5|Five|5\n[[[Refunds]]]\n6|Six|-6\n[[[orders]]]\n8|Eight|8\n"),
				FileSectionIdentifier.class) {
			protected DelimitedFile<Item> createDelimitedFileForSection(FileSectionIdentifier id) {
				DelimitedFile<Item> df = new DelimitedFile<Item>(Item.class);
				df.setFieldDelimiterCharacter(getFieldDelimiter());
				return df;
			}
		};
		msf.setUseSerialization(false);
		msf.loadFile();
		Collection<?> orders = msf.getSectionContents(new FileSectionIdentifier("Orders"));
		assertEquals("[5:Five:5, 8:Eight:8]", orders.toString());
		assertEquals("[6:Six:-6]", msf.getSectionContents(new FileSectionIdentifier("Refunds")).toString());
		assertEquals("[1:Loose:1]", msf.getSectionContents(new FileSectionIdentifier("__Default__")).toString());
		java.util.Set<String> names = new java.util.TreeSet<String>();
		for (FileSectionIdentifier id : msf.getSectionsMap().keySet())
			names.add(id.getSectionName());
		assertEquals("[Orders, Refunds, __Default__]", names.toString());
	}

	static class ItemRecord extends DelimitedRecord<Item> {
		protected String[] fieldNames() {
			return new String[] { "Id", "Name", "Amount" };
		}

		ItemRecord set(Integer id, String name, String amount) throws Exception {
			setIntegerField("Id", id);
			setStringField("Name", name);
			setDecimalField("Amount", amount == null ? null : new BigDecimal(amount));
			return this;
		}
	}

	@Test
	public void writerWritesHeaderCommentsAndRecordsUnderEachQuoting() throws Exception {
		String[] expected = {
				"\"Id\",\"Name\",\"Amount\"\n\"1\",\"Say \"\"hi\"\"\",\"2.50\"\n\"2\",\"\",\"\"\n# end\n",
				"Id,Name,Amount\n1,\"Say \"\"hi\"\"\",2.50\n2,,\n# end\n",
				"# items\nId;Name;Amount\n1;Say \"hi\";2.50\n2;;\n# end\n" };
		DelimitedRecord.QuoteBehavior[] modes = DelimitedRecord.QuoteBehavior.values(); // ALL, AUTO, NONE
		for (int i = 0; i < modes.length; i++) {
			File f = new File(temp.getRoot(), "out" + i + ".csv");
			DelimitedFileWriter<ItemRecord> w = new DelimitedFileWriter<ItemRecord>(f);
			w.setNewLineType(com.ixtenor.techserv.tsutil.text.NewLine.Type.Unix);
			w.setQuoteBehavior(modes[i]);
			if (i == 2) { // a file that opens with a comment gets its header by hand, in the writer's settings
				w.setFieldDelimiter(';');
				w.writeComment("items");
				w.writeFileHeader(new ItemRecord());
			}
			w.writeRecord(new ItemRecord().set(1, "Say \"hi\"", "2.50"));
			w.writeRecord(new ItemRecord().set(2, null, null));
			w.writeComment("end");
			w.close();
			assertEquals(modes[i].name(), expected[i], FileUtils.readFileToString(f, "UTF-8"));
		}
		// With no comment marker a comment line is its text alone.
		File f = new File(temp.getRoot(), "plain.csv");
		DelimitedFileWriter<ItemRecord> w = new DelimitedFileWriter<ItemRecord>(f);
		w.setNewLineType(com.ixtenor.techserv.tsutil.text.NewLine.Type.Unix);
		w.setCommentStr("");
		w.writeComment("note");
		w.close();
		assertEquals("note\n", FileUtils.readFileToString(f, "UTF-8"));
		// A null value given straight to the record is an empty field, not an error.
		ItemRecord rec = new ItemRecord();
		assertEquals("\"a\",\"\",\"c\"", rec.formatRecord(new String[] { "a", null, "c" }));
		rec.setQuoteBehavior(DelimitedRecord.QuoteBehavior.AUTO);
		assertEquals("a,,c", rec.formatRecord(new String[] { "a", null, "c" }));
	}
}
