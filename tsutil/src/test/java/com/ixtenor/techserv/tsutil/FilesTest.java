/*
 * Exercises the file helpers: the attribute check on paths reached through .. or a symbolic link,
 * and the two archivers with their collision rules. It also covers a directory processor that
 * archives what it handles, an export writer that publishes from a work folder on close, and
 * ZipUtil's create, list and extract paths, including its command line. Each test writes small
 * files under the temporary folder through the file helper, and all but the first begin with
 * startRule so the code runs inside a rule context.
 */
package com.ixtenor.techserv.tsutil;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.ixtenor.techserv.tsutil.error.RuleError;

public class FilesTest extends RuleTestCase {

	/**
	 * Writes the text as UTF-8 and returns the file. commons-io creates any missing parent
	 * folders, which the sub folder and the blocked folder below rely on.
	 */
	private File file(File folder, String name, String text) throws Exception {
		File f = new File(folder, name);
		FileUtils.writeStringToFile(f, text, "UTF-8");
		return f;
	}

	@Test
	public void aFileNamedThroughDotDotOrALinkPassesTheCaseCheck() throws Exception {
		File f = file(temp.newFolder("real"), "a.txt", "x");
		// The link points at the folder real, so link/a.txt and real/../real/a.txt both name the
		// same file through a path that differs from its canonical form.
		File link = java.nio.file.Files.createSymbolicLink(new File(temp.getRoot(), "link").toPath(), f.getParentFile().toPath()).toFile();
		for (File p : new File[] { new File(f.getParentFile(), "../real/a.txt"), new File(link, "a.txt") }) {
			// A null message means checkAttributes found no error for either spelling of the path.
			assertNull(Paths.checkAttributes(p, Paths.READABLE_FILE).getErrorMessage());
		}
	}

	@Test
	public void theStandardArchiverAddsATimestampAndHandlesCollisions() throws Exception {
		startRule();
		File in = temp.newFolder("in");
		File archive = temp.newFolder("archive");
		FileArchiverStandard archiver = new FileArchiverStandard();
		archiver.setArchiveDir(archive);
		File archived = archiver.archiveFile(file(in, "data.csv", "1"));
		// The standard archiver puts an 8-digit and a 9-digit group between the base name and the
		// extension, so data.csv becomes data_<8 digits>_<9 digits>.csv in the archive folder.
		assertTrue(archived.getName(), archived.getName().matches("data_\\d{8}_\\d{9}\\.csv"));
		assertEquals(archive, archived.getParentFile());

		FileArchiver plain = new FileArchiver();
		plain.setArchiveDir(archive);
		plain.setFilenamePrefix("old_");
		// This becomes old_x.txt, and the next archive of the same name collides with it.
		plain.archiveFile(file(in, "x.txt", "first"));
		try {
			plain.archiveFile(file(in, "x.txt", "second"));
			// Under the default collision behaviour the second archive must raise RuleError
			// instead of overwriting.
			fail("an existing archive file was overwritten under ERROR");
		} catch (RuleError expected) {
		}
		plain.setCollisionBehavior(FileCollisionBehavior.OVERWRITE);
		// The x.txt written for the refused attempt is still in the in folder, so it can be
		// archived again, this time replacing old_x.txt.
		plain.archiveFile(new File(in, "x.txt"));
		assertEquals("second", FileUtils.readFileToString(new File(archive, "old_x.txt")));
		// A name without an extension simply gets the prefix.
		assertEquals("old_INVOICES", plain.archiveFile(file(in, "INVOICES", "3")).getName());

		File other = temp.newFolder("other");
		// No archive folder is set here, and the assertion shows the file stays in its own folder
		// even after an earlier file from another folder was archived.
		FileArchiver reused = new FileArchiver();
		reused.setFilenamePrefix("old_");
		reused.archiveFile(file(in, "p.txt", "p"));
		assertEquals(other, reused.archiveFile(file(other, "q.txt", "q")).getParentFile());
		File rel = file(other, "rel.txt", "keep");
		// The static form is given a path relative to the working directory. The check then reads
		// the single file in other whose name starts with rel, whatever it was archived as.
		FileArchiver.archiveFile(java.nio.file.Paths.get("").toAbsolutePath().relativize(rel.toPath()).toFile(), true);
		assertEquals("[keep]", FileUtils.readLines(other.listFiles((d, n) -> n.startsWith("rel"))[0]).toString());
	}

	@Test
	public void aDirectoryProcessorProcessesMatchingFilesAndArchivesThem() throws Exception {
		startRule();
		File in = temp.newFolder("incoming");
		new File(in, "Archive").mkdir();
		file(in, "a.csv", "a");
		file(in, "b.csv", "b");
		file(in, "skip.txt", "c");
		final List<String> seen = new ArrayList<String>();
		// The third argument is the name pattern, so skip.txt never reaches processFile. Returning
		// false for names starting with b makes the run report failure.
		BaseDirectoryProcessor processor = new BaseDirectoryProcessor(in, null, ".*\\.csv", null) {
			@Override
			public boolean processFile(File f) {
				seen.add(f.getName());
				return !f.getName().startsWith("b");
			}
		};
		processor.setProcessSubDirectories(true);
		// The run returns false because of b.csv, yet both CSV files, the failed one included, end
		// up in Archive.
		assertFalse(processor.run());
		assertEquals("[a.csv, b.csv]", seen.toString());
		assertEquals(2, new File(in, "Archive").list().length);
		assertTrue(new File(in, "skip.txt").exists());
		// With archiving switched off and no CSV left in the folder, the next run hands nothing
		// over and succeeds.
		processor.setArchiver(null);
		processor.setArchivePath(null);
		assertTrue(processor.run());
		assertEquals("[a.csv, b.csv]", seen.toString());
		file(in, "d.csv", "d");
		file(new File(in, "sub"), "bad.csv", "x");
		// sub/bad.csv is found because subdirectories are processed. Its name starts with b, so
		// the run fails even though d.csv succeeds.
		assertFalse(processor.run());
		file(in, "e.csv", "e");
		// seen gains only e.csv, although d.csv and sub/bad.csv were not archived. Files handed
		// over by an earlier run of this processor are not handed over again.
		assertTrue(processor.run());
		assertEquals("[a.csv, b.csv, d.csv, bad.csv, e.csv]", seen.toString());
	}

	@Test
	public void anExportFileIsPublishedFromTheTempFolderOnClose() throws Exception {
		startRule();
		File out = new File(temp.newFolder("out"), "export.txt");
		ExportFileWriter writer = new ExportFileWriter();
		writer.setTempFolderPath(temp.newFolder("work"));
		writer.open(out);
		writer.writeln("line 1");
		// Until close the text sits in the work folder, so the target does not exist yet.
		assertFalse(out.exists());
		writer.close();
		assertEquals("line 1", FileUtils.readFileToString(out, "UTF-8").trim());
		File blocked = new File(out.getParentFile(), "blocked.txt");
		// blocked.txt is created as a folder holding keep, so publishing on close finds a
		// directory where the output file should go.
		file(blocked, "keep", "k");
		writer.open(blocked);
		writer.writeln("line 2");
		try {
			writer.close();
			fail("a folder in the place of the output file was replaced");
		} catch (RuleError expected) {
		}
		// After the failed close the same writer opens and publishes normally.
		writer.open(out);
		writer.writeln("line 3");
		writer.close();
		assertEquals("line 3", FileUtils.readFileToString(out, "UTF-8").trim());
	}

	@Test
	public void zipFilesAreCreatedListedAndExtractedAlsoFromTheCommandLine() throws Exception {
		startRule();
		File src = temp.newFolder("src");
		File one = file(src, "one.txt", "1");
		File two = file(src, "two.log", "22");
		File zip = new File(temp.getRoot(), "pack.zip");
		ZipUtil util = new ZipUtil();
		// Entry paths are made relative to src, so extraction below yields unzipped/two.log
		// directly.
		util.setZipEntryPathFilter(new ZipUtil.RelativePathFilter(src));
		util.createZipFile(new File[] {one, two}, zip);
		Collection<ZipEntry> entries = ZipUtil.getZipFileEntries(zip, ".*\\.txt");
		assertEquals(1, entries.size());
		Collection<File> out = ZipUtil.extractZipFile(zip, temp.newFolder("unzipped"));
		assertEquals(2, out.size());
		// areIdentical compares file content: the extracted copy of two.log matches it, while
		// one.txt and two.log differ.
		assertTrue(ChecksumUtil.areIdentical(two, new File(temp.getRoot(), "unzipped/two.log")));
		assertFalse(ChecksumUtil.areIdentical(one, two));
		File again = new File(temp.getRoot(), "again.zip");
		util.createZipFile(new File[] {one, two}, again);
		assertEquals(2, ZipUtil.getZipFileEntries(again, null).size());
		File stored = new File(temp.getRoot(), "stored.zip");
		ZipUtil noCompression = new ZipUtil();
		noCompression.setUseCompression(false);
		// Stored without compression, the 10000 characters cannot shrink, so the zip with its
		// headers is larger than the raw text.
		noCompression.createZipFile(file(temp.newFolder("big"), "big.txt", "a".repeat(10000)), stored);
		assertTrue(String.valueOf(stored.length()), stored.length() > 10000);
		File streamed = new File(temp.getRoot(), "streamed.zip");
		try (java.io.FileOutputStream os = new java.io.FileOutputStream(streamed)) {
			new ZipUtil().addFilesToZipFile(new File[] {one}, os);
		}
		try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(streamed)) {
			// Directory entries are skipped, and exactly one file entry is expected.
			assertEquals(1, zf.stream().filter(e -> !e.isDirectory()).count());
		}
		File plain = new File(temp.getRoot(), "plain.zip");
		new ZipUtil().createZipFile(new File[] {one}, plain);
		// Without a path filter the entry keeps its folder parts, so a pattern ending in
		// src/one.txt matches.
		assertEquals(1, ZipUtil.getZipFileEntries(plain, ".*src/one\\.txt").size());
		for (ZipUtil.ZipEntryPathFilter filter : new ZipUtil.ZipEntryPathFilter[] {ZipUtil.FULL_PATH_FILTER, ZipUtil.ABSOLUTE_PATH_FILTER}) {
			File full = new File(temp.getRoot(), filter.getClass().getSimpleName() + ".zip");
			util = new ZipUtil();
			util.setZipEntryPathFilter(filter);
			util.createZipFile(new File[] {one, two}, full);
			// Both built-in filters keep the src folder in the entry names.
			assertEquals(2, ZipUtil.getZipFileEntries(full, ".*src/(one\\.txt|two\\.log)").size());
		}

		File cliZip = new File(temp.getRoot(), "cli.zip");
		// The c command creates from a wildcard path and the x command extracts. The assertion
		// below shows the output in a cli folder beside the zip.
		ZipUtil.main(new String[] {"c", cliZip.getPath(), new File(src, "*.txt").getPath()});
		ZipUtil.main(new String[] {"x", cliZip.getPath()});
		assertEquals("1", FileUtils.readFileToString(new File(temp.getRoot(), "cli/one.txt")));
	}
}
