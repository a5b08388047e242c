/*
 * Extracts every entry of a zip file under a destination directory. Directory entries are created
 * with mkdirs; file entries are mapped to a path by getDstFile, their parent directories are
 * created, and their bytes are copied in 1024-byte chunks. Before anything is created,
 * checkInsideDir compares canonical paths, and an entry that resolves outside the destination
 * aborts the whole extraction. Any exception is logged and turns into false, and files already
 * written stay on disk.
 */
package com.velnemex.taste.util;

import com.velnemex.taste.debug.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
	private final String tag = getClass().getSimpleName();
	private static ZipUtil util;

	public static ZipUtil getInstance() {
		return util == null ? new ZipUtil() : util;
	}

	/**
	 * 解压zip文件
	 * 
	 * @param zipFileInfo
	 *            zip文件
	 * @param dstDirName
	 *            目标目录
	 * @return 解压成功是否
	 */
	public boolean upZipFile(File zipFileInfo, String dstDirName) {
		try {
			ZipFile zipfile = new ZipFile(zipFileInfo);
			Enumeration<?> list = zipfile.entries();
			ZipEntry entry = null;
			FileOutputStream fos = null;
			OutputStream os = null;
			InputStream is = null;
			int len = 0;
			byte[] buffer = new byte[1024];
			while (list.hasMoreElements()) {
				entry = (ZipEntry) list.nextElement();
				if (entry.isDirectory()) {
					// dstDirName is joined by plain concatenation, so it needs a trailing
					// separator for directory entries to land inside it.
					// ZipFile gives entry names already decoded, so they are used as they are.
					String dirStr = dstDirName + entry.getName();
					LogUtil.d(tag, "parent dir = " + dirStr);
					File dir = new File(dirStr);
					// Throws before mkdirs when the entry would resolve outside dstDirName, which
					// ends the loop through the catch.
					checkInsideDir(new File(dstDirName), dir);
					dir.mkdirs();
				} else {
					File dstFile = getDstFile(dstDirName, entry.getName());
					checkInsideDir(new File(dstDirName), dstFile);
					File parent = dstFile.getParentFile();
					// Needed when a zip lists files without separate entries for their parent
					// directories.
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}
					fos = new FileOutputStream(dstFile);
					os = new BufferedOutputStream(fos);
					is = new BufferedInputStream(zipfile.getInputStream(entry));
					// Copies at most 1024 bytes per read; a 2500-byte entry takes reads of 1024,
					// 1024 and 452, then -1 ends the loop.
					while ((len = is.read(buffer, 0, 1024)) != -1) {
						os.write(buffer, 0, len);
					}
					is.close();
					os.close();
					fos.close();
				}
			}
			zipfile.close();
			// Reached only after every entry has been extracted.
			return true;
		} catch (Exception e) {
			LogUtil.e(tag, e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	private File getDstFile(String dstDirName, String dstFileName)
			throws UnsupportedEncodingException {
		String str = null;
		File file = new File(dstDirName);
		File dstFile = null;
		// Each path segment is joined with File, so "a/b.txt" becomes dstDirName/a/b.txt.
		String[] fileArr = dstFileName.split("/");
		// A name with no slash gives a single segment, so the loop is skipped and the file lands
		// directly in dstDirName.
		for (int i = 0; i < fileArr.length - 1; i++) {
			str = fileArr[i];
			dstFile = new File(file, str);
			file = dstFile;
		}

		str = fileArr[fileArr.length - 1];
		dstFile = new File(file, str);
		LogUtil.d(tag, "dst fileName  = " + dstFile);
		return dstFile;
	}

	private void checkInsideDir(File dir, File target) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator keeps a sibling from matching: dir /data/out gives prefix
		// /data/out/, which /data/out2/x does not start with.
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		// The directory itself is accepted, so an entry that resolves to the root passes.
		if (!targetPath.equals(dirPath) && !targetPath.startsWith(prefix)) {
			throw new IOException("zip entry is outside of the target dir: " + target);
		}
	}

}
