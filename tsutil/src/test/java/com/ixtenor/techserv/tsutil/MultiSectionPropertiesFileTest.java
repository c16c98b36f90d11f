/*
 * Reads a properties file split into bracketed sections, each named by FileSectionIdentifier or a
 * subclass of it. It checks lookup by section, case and spacing in headers, the default section
 * for keys that come before any header, merging of a repeated section and the refusal of one when
 * merging is off, and non-ASCII values read as UTF-8.
 */
package com.ixtenor.techserv.tsutil;

import static org.junit.Assert.*;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.ixtenor.techserv.tsutil.error.RuleError;

public class MultiSectionPropertiesFileTest extends RuleTestCase {

	/**
	 * A subclass with no members of its own, used to show that the sections are built as the class
	 * passed to the file.
	 */
	public static class DbSection extends FileSectionIdentifier {
		public DbSection() {
		}

		public DbSection(String name, String qualifier) {
			super(name, qualifier);
		}
	}

	@Test
	public void propertiesAreReadBySectionHeader() throws Exception {
		startRule();
		new BaseConfigurationMgr() {};
		File f = new File(configFolder, "db.properties");
		// [Db: Main] and [db:main] resolve to the same section, as do [Other] and other, so url
		// and user merge into one section.
		FileUtils.writeStringToFile(f, "top=1\n[Db: Main]  \nurl=jdbc:a\n\n[Other]\nx = y\n[db:main]\nuser=sa\n", "UTF-8");
		MultiSectionPropertiesFile<FileSectionIdentifier> file =
				new MultiSectionPropertiesFile<FileSectionIdentifier>(f, FileSectionIdentifier.class);
		FileSectionIdentifier main = new FileSectionIdentifier("Db", "Main");
		// Keys that come before any header belong to the section named __Default__.
		assertEquals("1", file.getProperty(new FileSectionIdentifier("__Default__"), "top"));
		assertEquals("jdbc:a", file.getProperty(main, "url"));
		assertEquals("sa", file.getProperty(main, "user"));
		assertEquals("y", file.getProperty(new FileSectionIdentifier("other"), "x"));
		assertNull(file.getProperty(new FileSectionIdentifier("None"), "x"));
		// Three sections: the default one, Db: Main and Other. The repeated header adds none.
		assertEquals(3, file.getSectionIdentifiers().size());

		// with merging off, a repeated section is refused
		file = new MultiSectionPropertiesFile<FileSectionIdentifier>(f, FileSectionIdentifier.class);
		file.setMergeDuplicateSections(false);
		file.setUseSerialization(false);
		try {
			file.loadFile();
			fail("a repeated section was merged");
		} catch (RuleError e) {
			// The message names the section in lower case without the space after the colon.
			assertTrue(e.getMessage(), e.getMessage().contains("Multiple sections found for: \"db:main\""));
		}
	}

	@Test
	public void sectionsAreOfTheGivenIdentifierClass() throws Exception {
		startRule();
		new BaseConfigurationMgr() {};
		File f = new File(configFolder, "db.properties");
		FileUtils.writeStringToFile(f, "[Db: Main]\nurl=jdbc:a\nowner=Zo\u00eb\n", "UTF-8");
		MultiSectionPropertiesFile<DbSection> file = new MultiSectionPropertiesFile<DbSection>(f, DbSection.class);
		assertEquals("jdbc:a", file.getProperty(new DbSection("Db", "Main"), "url"));
		assertEquals("Zo\u00eb", file.getProperty(new DbSection("Db", "Main"), "owner"));
	}
}
