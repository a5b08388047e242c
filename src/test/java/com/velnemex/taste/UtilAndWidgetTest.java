/*
 * Exercises the file helpers on files the test writes itself: a picture URL that was never cached,
 * a database copy whose target folder already holds the new file, and a zip whose entry path uses
 * Chinese names.
 */
package com.velnemex.taste;

import com.velnemex.taste.util.FileUtil;
import com.velnemex.taste.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The file helpers as the app uses them: the picture cache, the database move and the metro zip. */
public class UtilAndWidgetTest extends AppTestBase {

	@Test
	public void aPictureNotYetCachedStaysUncached() throws Exception {
		String url = "http://service.example/files/food/thumbnail/notyet.jpg";
		FileUtil files = FileUtil.getInstance();
		assertNull(files.getLocalBmpByUrl(url, "thumb/", null));
		assertFalse(files.isExistsLocalImg(url, "thumb/", null));
	}

	@Test
	public void anExistingNewDatabaseIsKeptWhenTheFolderHasNoTrailingSeparator() throws Exception {
		File old = new File(app.getCacheDir(), "velnemex-old.db"), dir = new File(app.getCacheDir(), "dbs");
		Files.write(old.toPath(), new byte[] { 1 });
		dir.mkdirs();
		File kept = new File(dir, "velnemex.db");
		Files.write(kept.toPath(), new byte[] { 2, 2 });
		// dir.getPath() has no trailing separator; the call must still find the existing
		// velnemex.db, return true and keep its two bytes instead of copying the one-byte old file
		// over it.
		assertTrue(FileUtil.getInstance().copyDBToNewFile(old.getPath(), dir.getPath(), "velnemex.db"));
		assertArrayEquals(new byte[] { 2, 2 }, Files.readAllBytes(kept.toPath()));
	}

	@Test
	public void anArchiveWithChineseNamesUnpacksUnderThoseNames() throws Exception {
		File zip = new File(app.getCacheDir(), "metro.zip"), dir = new File(app.getCacheDir(), "unzipped");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("北京/地铁图.jpg"));
			out.write(new byte[] { 7 });
		}
		// Here the target folder ends in a slash; a length of 1 on the nested file shows that both
		// the Chinese folder and file names were kept and that the byte was written.
		assertTrue(ZipUtil.getInstance().upZipFile(zip, dir.getPath() + "/"));
		assertEquals(1, new File(dir, "北京/地铁图.jpg").length());
	}
}
