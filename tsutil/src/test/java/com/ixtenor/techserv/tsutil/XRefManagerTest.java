/*
 * Exercises XRefManager cross-reference tables: loading from a file under the data root or from a
 * reader, lookups by key and by value that ignore case, load errors that name the bad line, tables
 * registered before loading, and BidiMap's duplicate settings. It also checks SimpleLookupTable on
 * a two-field file and Convert's bundled state and province table.
 */
package com.ixtenor.techserv.tsutil;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.ixtenor.techserv.tsutil.error.RuleError;

public class XRefManagerTest extends RuleTestCase {

	@Test
	public void tablesAreReadAndLookedUpBothWays() throws Exception {
		startRule();
		// The file is written into configFolder but loaded as config/codes.dat, so this test
		// depends on startRule having set up a data root that contains configFolder.
		File f = new File(configFolder, "codes.dat");
		// Covers a comment line, a header with spaces inside the brackets, fields with spaces
		// around the bar, a blank line and a second table; the lookups below show that names and
		// fields are trimmed.
		FileUtils.writeStringToFile(f, "# codes\n[[[ Offices ]]]\nNYC | New York\nLON|London\n\n[[[Units]]]\nL|Litigation\n", "UTF-8");
		XRefManager xref = new XRefManager();
		xref.loadFile(new File("config/codes.dat")); // relative to the data root
		assertEquals("New York", xref.getValue("Offices", "nyc"));
		// Reverse lookup: "LONDON" matches the value London without regard to case, and the key
		// comes back as stored, "LON".
		assertEquals("LON", xref.getKey("offices", "LONDON"));
		assertEquals("Litigation", xref.getValue("Units", "L"));
		// A key the table lacks gives null, not an error.
		assertNull(xref.getValue("Offices", "PAR"));
		// In this style each line starts with the table name, so Regions|W|West puts key W and
		// value West into table Regions.
		xref.load(new StringReader("Regions|W|West\n"), "regions.dat"); // the other style, in a file of its own
		assertEquals("West", xref.getValue("Regions", "w"));

		FileUtils.writeStringToFile(f, "NYC|New York\n", "UTF-8");
		// A file of plain key|value lines with no header serves as one table, again matched
		// without regard to case.
		assertEquals("New York", new SimpleLookupTable(f).getValue("nyc"));

		// The library's own table, bundled with it.
		assertEquals("OH", Convert.stateNameToAbbrev("Ohio"));
		// The bundled table works in both directions and includes Canadian provinces.
		assertEquals("British Columbia", Convert.stateProvinceAbbrevToName("BC"));
	}

	@Test
	public void badTablesAreReportedWithTheirLine() throws Exception {
		String[][] cases = { { "[[[T]]]\na|1\na|2\n", "line 3", "duplicate key" }, { "[[[T]]]\na|1\n[[[t]]]\n", "line 3", "Duplicate table" },
				{ "a|b|c\nd|e\n", "line 2", "Mixed styles" }, { "[[[T]]]\n|1\n", "line 2", "Key field is empty" },
				{ "# T\n\n[[[T]]]\na|1\n\n# 2\na|2\n", "line 7", "duplicate key" } };
		for (String[] c : cases) {
			try {
				new XRefManager().load(new StringReader(c[0]), "test.dat");
				// fail throws an AssertionError, which is not a RuleError, so a load that succeeds
				// fails the test instead of being swallowed by the catch.
				fail("loaded: " + c[0]);
			} catch (RuleError e) {
				assertTrue(e.getMessage(), e.getMessage().contains(c[1]) && e.getMessage().contains(c[2]));
			}
		}
	}

	@Test
	public void aTableSetUpBeforeLoadingIsFilledByTheFileAndRefusesBadEntries() throws Exception {
		XRefManager xref = new XRefManager();
		// Registering Offices before the load lets it keep repeated keys; the file fills this
		// table instead of making a new one.
		xref.registerDuplicateKeyTable("Offices");
		// A table that has not been loaded yet returns null here rather than throwing.
		assertNull(xref.getKey("Units", "Litigation"));
		// Without the registration, the repeated NYC would fail with "duplicate key" as in the
		// first case above.
		xref.load(new StringReader("[[[Offices]]]\nNYC|New York\nNYC|Manhattan\n[[[Units]]]\nL|Litigation\n"), "codes.dat");
		// Looking up the second value returns NYC, so both NYC entries were kept.
		assertEquals("NYC", xref.getKey("Offices", "Manhattan"));
		assertEquals("L", xref.getKey("Units", "litigation"));
		// a refused entry leaves the table as it was
		String[][] refused = { { "L", "Labour" }, { "T", "Litigation" } };
		for (String[] r : refused) {
			try {
				xref.addValue("Units", r[0], r[1]);
				fail("added: " + r[0] + "|" + r[1]);
			} catch (RuleError expected) {
			}
		}
		// After the two refusals, both directions still give the original entry and T was never
		// added.
		assertEquals("Litigation", xref.getValue("Units", "L"));
		assertEquals("L", xref.getKey("Units", "Litigation"));
		assertNull(xref.getValue("Units", "T"));
	}

	@Test
	public void aTableMayRepeatEitherKeysOrValues() throws Exception {
		// With these flags, key A can be put twice with different values, and the reverse lookup
		// of the second value still finds A.
		BidiMap codes = new BidiMap("Codes", true, false);
		codes.put("A", "1");
		codes.put("A", "2");
		assertEquals("A", codes.getKeyForValue("2"));
		BidiMap names = new BidiMap();
		names.setAllowDuplicateValues(true);
		names.setAllowDuplicateKeys(false);
	}
}
