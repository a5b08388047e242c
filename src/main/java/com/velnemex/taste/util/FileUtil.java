/*
 * Manages the app's cache and image files under a base directory, mainPath, that is chosen once
 * per instance: the external cache path when storage is mounted, otherwise an internal cache path.
 * The image helpers take the last URL segment, or a given file name, and join it onto mainPath
 * plus a caller directory by plain string concatenation. They then save, check, read or delete
 * that file, so the same imgUrl, imgDir and fileName must be passed to each call to reach the same
 * file. Separate helpers fetch bitmaps over HTTP, walk mainPath recursively to size it or empty
 * it, and copy files through FileChannel transfers.
 */
package com.velnemex.taste.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.velnemex.taste.common.Constants;
import com.velnemex.taste.debug.LogUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * @dw_description 文件处理工具类
 * 
 */
public class FileUtil {
	/**
	 * Simple class name, used as the LogUtil tag in copyDBToNewFile.
	 */
	private final String tag;
	private static FileUtil util;

	/**
	 * @dw_description 获取实例
	 * @return
	 */
	public static FileUtil getInstance() {
		// Returns util when it is non-null and otherwise builds a new FileUtil, whose mainPath
		// reflects the storage state at that moment.
		return util == null ? new FileUtil() : util;
	}

	/**
	 * Resolved once in the constructor, so an existing instance does not see a later change in
	 * mount state.
	 */
	private String mainPath;

	/**
	 * @dw_description 构造方法
	 */
	public FileUtil() {
		tag = getClass().getSimpleName();
		mainPath = getMainPath();
	}

	private String getMainPath() { // 根据存储状态选择对应的目录
		// The literal fallback ends with a slash so that an image directory can be appended to it
		// directly.
		return isMounted() ? Constants.CACHEPATH : "data/data/com.velnemex.taste/cache/";
	}

	/**
	 * @dw_description 判断是否挂载存储设备
	 * @return
	 */
	public static final boolean isMounted() {
		// Only the exact MEDIA_MOUNTED state counts, so a read-only mount reports a different
		// state and selects the internal path.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * @dw_description 创建文件
	 * @param sPath
	 * @return
	 */
	public static boolean createNewFile(String sPath) {
		// Returns true only when the file was absent and then created. An existing file gives
		// false, and so does an IOException such as one from a missing parent directory.
		try {
			File f = new File(sPath);
			if (f != null && !f.exists()) {
				return f.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * @dw_description 根据路径创建所欲文件夹
	 * @param path
	 * @return
	 */
	public boolean mkdirs(String path) {
		// Returns false also when the directory already exists, so false does not mean failure,
		// and callers here ignore the result.
		if (path != null) {
			File file = new File(path);
			if (file != null && !file.exists())
				return file.mkdirs();
		}
		return false;
	}

	/**
	 * @dw_description 将源路径下的指定文件复制到指定目的路径下
	 * @param src
	 * @param desPath
	 * @return
	 */
	public boolean copyFileToDir(String src, String desPath) {
		boolean success = false;
		if (src != null && desPath != null) {
			mkdirs(desPath);
			File source = new File(src);
			if (source != null && source.exists()) {
				try {
					// 获取源文件流通道
					FileInputStream fis = new FileInputStream(source);
					FileChannel in = fis.getChannel();
					// 获取源文件的名称
					String fileName = src.substring(src.lastIndexOf("/") + 1);
					// 创建资源文件的同名文件，用于写入数据
					FileOutputStream fos = new FileOutputStream(new File(desPath, fileName));
					// 获取资源文件的流通道
					FileChannel out = fos.getChannel();
					// Copies in.size() bytes from position 0 into the new file. success is set
					// only after all four closes run without an exception.
					in.transferTo(0, in.size(), out);
					out.close();
					fos.close();
					in.close();
					fis.close();
					success = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	/**
	 * @dw_description 将老版本数据库的数据文件复制到指定路径并指定新的文件名
	 * @param src
	 * @param desPath
	 * @param desFileName
	 * @return
	 */
	public boolean copyDBToNewFile(String src, String desPath, String desFileName) {
		// Starts as true so that an existing destination and a missing source both return true;
		// only null arguments or an exception during the copy return false.
		boolean success = true;
		if (src != null && desPath != null) {
			mkdirs(desPath);
			File source = new File(src);
			if (source != null && source.exists()) {
				// The same file that the copy below writes, with or without a trailing separator.
				File desFile = new File(desPath, desFileName);
				// An existing destination is left untouched and the source is kept, so running
				// this again after a completed move does nothing.
				if (desFile != null && desFile.exists()) {
					LogUtil.i(tag, "新数据库文件已存在");
				} else {
					success = false;
					try {
						FileInputStream fis = new FileInputStream(source);
						FileChannel in = fis.getChannel();
						FileOutputStream fos = new FileOutputStream(new File(desPath, desFileName));
						FileChannel out = fos.getChannel();
						in.transferTo(0, in.size(), out);
						out.close();
						fos.close();
						in.close();
						fis.close();
						LogUtil.i(tag, "数据库文件拷贝成功");
						success = true;

						// The source is deleted only after the copy and the closes have finished,
						// which makes this a move; if the copy throws, the old file stays.
						if (source != null && source.exists()) {
							source.delete();
							LogUtil.i(tag, "旧数据库文件删除成功");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				LogUtil.i(tag, "旧数据库文件不存在");
			}
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * @dw_description 清空缓存文件夹
	 */
	public void clearCache() {
		// Does nothing unless mainPath exists as a directory.
		File file = new File(mainPath);
		if (file != null && file.isDirectory()) {
			clearFile(file);
		}
	}

	/**
	 * @dw_description 清空文件夹
	 * @param file
	 */
	public void clearFile(File file) {
		// Descends into subdirectories but deletes only files, so the directory tree remains and
		// is left empty.
		File childFiles[] = file.listFiles();
		for (int i = 0; i < childFiles.length; i++) {
			if (childFiles[i].isDirectory()) {
				clearFile(childFiles[i]);
			} else {
				childFiles[i].delete();
			}
		}
	}

	/**
	 * @dw_description 计算缓存文件大小
	 * @return
	 */
	public long readCacheSize() {
		long cacheSize = 0;
		// Returns 0 when mainPath is not a directory.
		File file = new File(mainPath);
		if (file != null && file.isDirectory()) {
			cacheSize = getFileSize(file);
		}
		return cacheSize;
	}

	/**
	 * @dw_description 递归计算
	 * @param file
	 * @return
	 */
	public long getFileSize(File file) {
		long fileSize = 0;
		// Sums file lengths recursively: a directory holding files of 10 and 20 bytes and a
		// subdirectory with a 5-byte file gives 35; directories themselves add nothing.
		File childFiles[] = file.listFiles();
		if (childFiles.length > 0) {
			for (int i = 0; i < childFiles.length; i++) {
				if (childFiles[i].isDirectory()) {
					fileSize += getFileSize(childFiles[i]);
				} else {
					fileSize += childFiles[i].length();
				}
			}
		}
		return fileSize;
	}

	/**
	 * @dw_description 在给定的目录存入图片
	 * @param bmp
	 * @param imgUrl
	 * @param imgDir
	 * @param fileName
	 * @return
	 */
	public boolean savaBmpData(Bitmap bmp, String imgUrl, String imgDir, String fileName) {
		String name = null;
		// A non-null fileName takes precedence; otherwise the name is the last URL segment.
		if (imgUrl != null && !imgUrl.equals("")) {
			if (fileName != null) {
				name = fileName;
			} else {
				name = imgUrl.substring(imgUrl.lastIndexOf('/') + 1, imgUrl.length()); // 获取文件名
			}
			if (name != null) {
				Bitmap.CompressFormat format = null;
				String suffix = null;
				try {
					// "b.png" gives suffix "png" and PNG format; "b.jpg", or a name with no dot
					// (lastIndexOf gives -1, so the suffix is the whole name), gives JPEG. The
					// comparison is case-sensitive, so "PNG" also goes to JPEG.
					suffix = name.substring(name.lastIndexOf(".") + 1, name.length());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (suffix != null && suffix.trim().equals("png")) {
					format = Bitmap.CompressFormat.PNG;
				} else {
					format = Bitmap.CompressFormat.JPEG;
				}
				// imgDir is joined directly, so it needs a trailing separator for the file to land
				// inside it. The directory is created if it is missing.
				File f = new File(mainPath + imgDir); // 目录
				if (f != null) {
					if (!f.exists())
						f.mkdirs();
					File file = new File(mainPath + imgDir + name);
					if (file != null) {
						return writeToFile(bmp, file, format);
					}
				}
			}
		}
		return false;
	}

	/**
	 * @dw_description 写入文件
	 * @param bmp
	 * @param f
	 * @param format
	 * @return
	 */
	private boolean writeToFile(Bitmap bmp, File f, Bitmap.CompressFormat format) {
		boolean written = false;
		// Any old file is removed first so the write starts from empty. A null bmp leaves an empty
		// file and returns false.
		if (f.exists()) {
			f.delete();
		}
		try {
			f.createNewFile();
			OutputStream fout = new FileOutputStream(f); // 输出流的基类
			BufferedOutputStream bos = new BufferedOutputStream(fout);
			if (bmp != null) {
				// Quality 100 gives the least JPEG compression; PNG ignores this value.
				bmp.compress(format, 100, bos);
				written = true;
			}
			bos.flush();
			bos.close();
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return written;
	}

	/**
	 * @dw_description 将图片保存到指定目录，并返回路径
	 * @param bmp
	 * @param dir
	 * @return
	 */
	public String bitmapToLocal(Bitmap bmp, String dir) {
		String uriStr = null;
		if (bmp != null && dir != null) {
			File dirFile = new File(dir);
			if (dirFile != null && !dirFile.exists()) {
				dirFile.mkdirs();
			}
			// The name comes from the current time in milliseconds, so dir "/x/" at time 123 gives
			// "/x/123.jpg"; dir needs a trailing separator. The path is returned whenever bmp and
			// dir are non-null, even if the write threw.
			uriStr = dir + System.currentTimeMillis() + ".jpg";
			File f = new File(uriStr);
			if (f.exists()) {
				f.delete();
			}
			try {
				FileOutputStream out = new FileOutputStream(f);
				if (bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
					out.flush();
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return uriStr;
	}

	/**
	 * @dw_description 判断文件是否存在
	 * @param imgUrl
	 * @param imgDir
	 * @param fileName
	 * @return
	 */
	public boolean isExistsLocalImg(String imgUrl, String imgDir, String fileName) {
		boolean exists = false;
		if (imgUrl != null && !imgUrl.equals("")) {
			String name = null;
			// Unlike savaBmpData and getLocalBmpByUrl, a blank fileName here also falls back to
			// the URL segment.
			if (fileName != null && !fileName.trim().equals("")) {
				name = fileName;
			} else {
				name = imgUrl.substring(imgUrl.lastIndexOf("/") + 1, imgUrl.length());
			}
			File f = new File(mainPath + imgDir); // 目录
			if (f != null) {
				// Checking for the file also creates its directory as a side effect.
				if (!f.exists())
					f.mkdirs();
				File file = new File(mainPath + imgDir + name);
				if (file != null) {
					exists = file.exists();
				}
			}
		}
		return exists;
	}

	/**
	 * @dw_description 获取本地图片
	 * @param imgUrl
	 *            图片的URL
	 * @param imgDir
	 *            本地保存的目录
	 * @param fileName
	 *            可以为空，为空时，根据图片的url截取文件名
	 * @return
	 */
	public Bitmap getLocalBmpByUrl(String imgUrl, String imgDir, String fileName) {
		Bitmap bmp = null;
		if (imgUrl != null && !imgUrl.equals("")) {
			String name = null;
			if (fileName != null) {
				name = fileName;
			} else {
				name = imgUrl.substring(imgUrl.lastIndexOf("/") + 1, imgUrl.length()); // 获取文件名
			}
			// Null when the file is missing or decoding fails.
			bmp = getBmpByName(imgDir, name);
		}
		return bmp;
	}

	/**
	 * @dw_description 获取本地图片路径
	 * @param imgUrl
	 * @param imgDir
	 * @return
	 */
	public String getLocalPathByUrl(String imgUrl, String imgDir) {
		String imgPath = null;
		if (imgUrl != null && !imgUrl.trim().equals("")) {
			// Only builds the path and does not check that the file exists. A URL ending in '/'
			// gives an empty segment, and the result is then null.
			String fileName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1, imgUrl.length()); // 获取文件名
			if (fileName != null && !fileName.trim().equals("")) {
				imgPath = mainPath + imgDir + fileName;
			}
		}
		return imgPath;
	}

	/**
	 * @dw_description 获取本地文件
	 * @param dir
	 * @param fileName
	 * @return
	 */
	private Bitmap getBmpByName(String dir, String fileName) {
		Bitmap bmp = null;
		File f = new File(mainPath + dir); // 目录
		if (f != null) {
			// The directory is created even when the lookup then finds no file.
			if (!f.exists())
				f.mkdirs();
			File file = new File(mainPath + dir + fileName); // 文件
			if (file != null) {
				try {
					// A missing file is a miss: nothing is created, so the image is still fetched.
					if (!file.exists()) {
						return bmp;
					}
					InputStream is = new FileInputStream(file);
					// Decodes with options from BitMapUtil.getOptions(). An exception leaves bmp
					// null.
					bmp = BitmapFactory.decodeStream(is, null, BitMapUtil.getOptions());
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return bmp;
	}

	/**
	 * @dw_description 根据图片的URL，下载图片
	 * @param imgUrl
	 * @return
	 */
	public Bitmap getNetBmpByUrl(String imgUrl) {
		Bitmap bmp = null;
		// This is a process-wide system property, so it affects every later HttpURLConnection, not
		// just this request.
		System.setProperty("http.keepAlive", "false"); // 关闭HTTP长连接
		try {
			URL url = new URL(imgUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			InputStream is = conn.getInputStream();
			bmp = BitmapFactory.decodeStream(is, null, BitMapUtil.getOptions());
			is.close();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bmp;
	}

	public Bitmap getBmpByHttpClient(String imgUrl) {
		Bitmap bitmap = null;
		if (imgUrl != null && !imgUrl.trim().equals("")) {
			try {
				HttpGet httprequest = new HttpGet(imgUrl);
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpresponse = httpclient.execute(httprequest);
				HttpEntity httpentity = httpresponse.getEntity();
				// BufferedHttpEntity reads the whole response body into memory before decoding,
				// and the decode uses no BitMapUtil options, unlike getNetBmpByUrl.
				BufferedHttpEntity buffer = new BufferedHttpEntity(httpentity);
				InputStream is = buffer.getContent();
				bitmap = BitmapFactory.decodeStream(is);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * @dw_description 将流内容转化为字符串
	 * @param is
	 * @return
	 */
	public String convertStreamToString(InputStream is) {
		Writer writer = new StringWriter();
		try {
			char[] buffer = new char[2048];
			// Reads UTF-8 text in chunks of 2048 chars. On an IOException it returns the text read
			// so far. The stream is not closed here, so the caller keeps ownership of it.
			Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return writer.toString();
	}

	/**
	 * @dw_description 根据文件夹的名称和图片的地址删除文件
	 * @param dir
	 * @param url
	 */
	private boolean deleteImgByUrl(String dir, String url) {
		if (url != null && !url.equals("")) {
			// Returns false when the URL is empty, when the file is missing or when the delete
			// fails.
			String name = url.substring(url.lastIndexOf('/') + 1, url.length()); // 获取文件名
			File file = new File(mainPath + dir + name);
			if (file != null && file.exists()) {
				return file.delete();
			}
		}
		return false;
	}

	/**
	 * @dw_description 下载头像
	 * @param url
	 * @param dir
	 * @param fileName
	 * @return
	 */
	private boolean downloadHead(String url, String dir, String fileName) {
		boolean downloaded = false;
		try {
			File f = new File(dir);
			if (!f.exists()) {
				f.mkdirs();
			}
			File file = new File(mainPath + dir + fileName);
			// deleteOnExit registers the file for removal when the VM exits normally;
			// createNewFile then creates it if absent.
			file.deleteOnExit();
			file.createNewFile();
			HttpGet httprequest = new HttpGet(url);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpresponse;
			httpresponse = httpclient.execute(httprequest);
			HttpEntity entity = httpresponse.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				OutputStream out = new FileOutputStream(file);
				// A one-byte buffer, so each read call copies a single byte.
				byte[] buffer = new byte[1];
				while (is.read(buffer) != -1) {
					out.write(buffer);
				}
				out.close();
				is.close();
			}
			// downloaded is also set when the entity is null, leaving an empty file.
			downloaded = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return downloaded;
	}
}
