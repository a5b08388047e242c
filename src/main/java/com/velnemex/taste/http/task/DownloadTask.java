/*
 * Downloads a URL to a local file on a background thread and reports through a Handler.
 * doInBackground takes the URL as params[0] and the target path as params[1], fetches the entity
 * via HttpUtil, and copies it in 1024-byte chunks, publishing the running byte count after each
 * chunk. onProgressUpdate sets state once that count equals the size, and onPostExecute then sends
 * message 3. Any exception sends message 58 instead.
 */
package com.velnemex.taste.http.task;

import android.os.AsyncTask;
import android.os.Handler;

import com.velnemex.taste.http.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;

public class DownloadTask extends AsyncTask<String, Integer, String> {
	private Handler handler;
	private File    file;
	private long    size;
	private boolean state;

	public DownloadTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		InputStream is = null;
		OutputStream os = null;
		try {
			// 返回Http的消息实体
			HttpUtil httpUtil = HttpUtil.getInstance();
			HttpEntity entity = httpUtil.doHttpGetDown(params[0]);

			// 当前文件不为空的时候，则使用当前文件
			file = file == null ? new File(params[1]) : file;

			if (entity != null && file != null) {
				// 取得文件的大小
				size = entity.getContentLength();

				// An existing file of matching length is left alone: 5000 bytes on disk and a
				// content length of 5000 means no download, state stays false and no message is
				// sent. A missing file has length 0.
				if (file.length() != size) {
					if (!file.exists()) {
						// 创建本地文件
						file.createNewFile();
					}

					// 向文件中写入流数据
					is = entity.getContent();
					// Opening the stream truncates any existing content, so a partial file is
					// rewritten from the start.
					os = new FileOutputStream(file);

					// 每次读取1024字节的数据
					byte[] buffer = new byte[1024];
					int length = 0, count = 0;

					while ((length = is.read(buffer)) != -1) {
						os.write(buffer, 0, length);
						// 已读取的字节数，同步下载进度
						count += length;
						publishProgress(count);
					}

					os.close();
					is.close();

					return null;
				}
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(58);
			e.printStackTrace();
		} finally {
			// The streams are closed here on every path, a failed read or write included.
			try {
				if (os != null) os.close();
				if (is != null) is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	// 更新缓冲状态
	@Override
	protected void onProgressUpdate(Integer... values) {
		// Runs at most once: with size 5000 and a count of 5000, state becomes true and size drops
		// to 4999, so the condition fails.
		while(values[0] == size) {
			state = true; size--;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (state) {
			handler.sendEmptyMessage(3);
		}
	}
}
