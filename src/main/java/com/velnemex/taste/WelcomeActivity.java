/*
 * Runs the launch screen. A worker thread copies a database file when it has not been copied yet
 * or the guide code is below the version code; the app then gets a user id from the server if none
 * is stored, and asks the server for version info. If a download URL comes back, the user is
 * offered an update, and DownloadTask saves the APK under a progress dialog; the APK is installed
 * only if its package name and signatures match this app. Worker threads report through the
 * handler with codes 39, 40, 41 and 72. Every other path ends in toSelectCity, which opens the
 * next screen and finishes this one.
 */
package com.velnemex.taste;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.velnemex.taste.common.Constants;
import com.velnemex.taste.debug.PrintUtil;
import com.velnemex.taste.http.HttpUtil;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.FileUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

import org.apache.http.HttpEntity;

public class WelcomeActivity extends SuperActivity {

	/**
	 * url, introduce and the two File fields are set by message 40 and then used by the dialogs,
	 * the download and the install.
	 */
	private String		url;
	private String		introduce;
	private File		dirFile, file;
	private DownloadTask	downloadTask;
	private ProgressDialog	updateDialog;
	private String			dirName	= Constants.UPDATEPATH;
	private String			fileName;

	private String		userId;
	private int			guideCode;
	private int			versionCode;
	private long		requestId;

	private Handler		handler		= new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			// user id fetched
			case 39:
				// userId was written by the fetchUserId thread before it posted 39; a null id
				// skips the update check.
				if (userId != null) {
					PrintUtil.getInstance(WelcomeActivity.this).o("NEW_ID-->" + userId);
					PreferencesUtil.getInstance(WelcomeActivity.this).putString("userId", userId);

					// The request id read at start-up is written back only when it is positive.
					if (requestId > 0) {
						PreferencesUtil.getInstance(WelcomeActivity.this).putLong("requestId", requestId);
					}
					checkUpdate();
				}
				else {
					toSelectCity();
				}
				break;

			// app version info fetched
			case 40:
				// After the back key has finished this screen, no update dialog is shown.
				if (isFinishing()) {
					break;
				}
				@SuppressWarnings("unchecked")
				Map<String, Object> appMap = (Map<String, Object>) msg.obj;
				if (appMap != null) {
					introduce = (String) appMap.get("introduce");
					url = (String) appMap.get("urlMain");
					// A URL of 7 characters or fewer counts as no update; otherwise the file name
					// is dirName plus the URL's last path segment, so a URL ending in /app.apk
					// gives dirName + "app.apk".
					if (url != null && url.length() > 7) {
						fileName = dirName + url.substring(url.lastIndexOf("/") + 1);
						dirFile = new File(dirName);
						file = new File(fileName);
						showUpdateInfoDialog();
					}
					else {
						toSelectCity();
					}
				}
				else {
					toSelectCity();
				}
				break;

			// download finished, install update
			case 41:
				if (updateDialog != null) {
					updateDialog.dismiss();
					updateDialog = null;
				}
				installUpdate();
				break;

			// database copy finished
			case 72:
				// Storing the copy result lets a later launch skip copyDB once it has succeeded.
				PreferencesUtil.getInstance(WelcomeActivity.this).putBoolean("copy_db", (Boolean) msg.obj);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onEvent(this, "AppLaunch");
		MobclickAgent.onError(this);

		// requestWindowFeature must come before setContentView, which Android requires.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);

		userId = PreferencesUtil.getInstance(this).getPref().getString("userId", null);
		requestId = PreferencesUtil.getInstance(this).getPref().getLong("requestId", 0);
		guideCode = PreferencesUtil.getInstance(this).getPref().getInt("guideCode", 0);
		versionCode = SystemUtil.getInstance(this).getPackageInfo().versionCode;

		// Copies when no copy has succeeded yet, or when the stored guide code is below the
		// installed version code.
		if (!PreferencesUtil.getInstance(WelcomeActivity.this).getPref().getBoolean("copy_db", false) || guideCode < versionCode) {
			copyDB();
		}
		if (userId == null) {
			fetchUserId();
		}
		else {
			PrintUtil.getInstance(this).o("OLD_ID-->" + userId);
			checkUpdate();
		}
	}

	private void copyDB() {
		new Thread() {
			public void run() {

				String srcFilePath = getFilesDir().getAbsolutePath();
				int s = srcFilePath.lastIndexOf(File.separator) + 1;
				// Keep the app data directory and name the file velnemex.db next to it. For example,
				// ".../pkg/files" becomes ".../pkg/velnemex.db".
				srcFilePath = srcFilePath.replace(srcFilePath.substring(s), "") + "velnemex.db";
				
				// The destination is the directory path for a database named db, with a separator
				// added.
				String destDirPath = getDatabasePath("db") + File.separator;
				boolean result = FileUtil.getInstance().copyDBToNewFile(srcFilePath, destDirPath, "velnemex.db");
				handler.obtainMessage(72, result).sendToTarget();
			};
		}.start();
	}

	private void toSelectCity() {
		// A screen already finished (by the back key, or by an earlier call) opens nothing more.
		if (isFinishing()) {
			return;
		}

		// Keeps the splash on screen for 1.5 s and blocks the calling thread, which is the main
		// thread when called from the handler, a dialog or onCreate.
		try {
			Thread.sleep(1500);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}

		guideCode = PreferencesUtil.getInstance(this).getPref().getInt("guideCode", 0);
		versionCode = SystemUtil.getInstance(this).getPackageInfo().versionCode;
		// Route: the guide when its code is below the version code, else the city picker when no
		// city is stored, else the main tabs.
		if (guideCode < versionCode) {
			startActivity(new Intent(this, GuideActivity.class));
		}
		else {
			String cityName = PreferencesUtil.getInstance(this).getPref().getString("cityName", null);
			if (cityName == null) {
				startActivity(new Intent(this, CityActivity.class));
			}
			else {
				startActivity(new Intent(this, TabHostActivity.class));
			}
		}
		finish(this);
		goToRight();
	}

	private void installUpdate() {
		// Nothing happens if the file is missing; an APK that fails the signature check is
		// deleted, and start-up goes on.
		if (file != null && file.exists()) {
			if (!isSignedAsThisApp(file)) {
				file.delete();
				toSelectCity();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
			startActivityForResult(intent, 0);
		}
	}

	private boolean isSignedAsThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// True only if the archive parses, has signatures and has this app's package name, and its
		// signature array equals this app's element by element.
		if (archive == null || archive.signatures == null || archive.signatures.length == 0 || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@SuppressLint("NewApi")
	private void showUpdateProgressDialog() {
		updateDialog = new ProgressDialog(this);
		updateDialog.setTitle(getString(R.string.downloading));
		updateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		updateDialog.setCancelable(false);
		// setProgressNumberFormat exists from API 11; the empty format hides the byte count.
		if (Build.VERSION.SDK_INT >= 11) {
			updateDialog.setProgressNumberFormat("");
		}
		// Cancel stops the task, deletes the partial file and goes on with start-up.
		updateDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (downloadTask != null) {
					downloadTask.cancel(true);
					downloadTask = null;
				}
				if (file != null && file.exists()) {
					file.delete();
				}
				toSelectCity();
			}
		});
		updateDialog.show();

		downloadTask = new DownloadTask();
		downloadTask.execute(url);
	}

	private void showUpdateInfoDialog() {
		new AlertDialog.Builder(this).setTitle("检测到新版本").setMessage(introduce).setCancelable(false).setPositiveButton("现在升级", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Needs mounted storage. Any old file is replaced by an empty one, so its length
				// is 0 and DownloadTask downloads unless the server reports a length of 0.
				if (FileUtil.isMounted()) {
					try {
						if (!dirFile.exists()) {
							dirFile.mkdirs();
						}
						if (file.exists()) {
							file.delete();
						}
						file.createNewFile();
						showUpdateProgressDialog();
					}
					catch (IOException e) {
						toSelectCity();
						e.printStackTrace();
					}
				}
				else {
					toSelectCity();
					ToastUtil.s(WelcomeActivity.this, "存储卡已拔出，暂无法下载");
				}
			}
		}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				toSelectCity();
			}
		}).show();
	}

	private void checkUpdate() {
		// With no connection, start-up goes straight to the next screen.
		if (SystemUtil.getInstance(this).checkConnection()) {
			new Thread() {
				public void run() {
					Map<String, Object> appMap = ServerUtil.getInstance(WelcomeActivity.this).getAppVersion();
					handler.obtainMessage(40, appMap).sendToTarget();
				};
			}.start();
		}
		else {
			toSelectCity();
		}
	}

	private void fetchUserId() {
		if (SystemUtil.getInstance(this).checkConnection()) {
			new Thread() {
				public void run() {
					// userId is written on the worker thread before message 39 is sent, so the
					// handler sees the new value.
					userId = ServerUtil.getInstance(WelcomeActivity.this).getUserId();
					handler.sendEmptyMessage(39);
				};
			}.start();
		}
		else {
			toSelectCity();
		}
	}

	class DownloadTask extends AsyncTask<String, Integer, String> {

		/**
		 * size holds the reported content length; downed marks that progress reached it.
		 */
		private long	size;
		private boolean	downed;

		@Override
		public String doInBackground(String... params) {
			try {
				HttpEntity entity = HttpUtil.getInstance().doHttpGetDown(params[0]);
				size = entity.getContentLength();
				// A file whose length already matches is not downloaded again but goes straight to
				// install.
				if (file.length() != size) {
					updateDialog.setMax((int) size);
					InputStream is = entity.getContent();
					OutputStream os = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int ch = 0;
					int count = 0;
					// A cancelled task stops reading, and deletes what it has written.
					while (!isCancelled() && (ch = is.read(buffer)) != -1) {
						if (FileUtil.isMounted()) {
							os.write(buffer, 0, ch);
							count += ch;
							publishProgress(count);
						}
						else {
							// -1 tells onProgressUpdate that storage went away, and that method
							// cancels the task.
							publishProgress(-1);
						}
					}
					os.close();
					is.close();
					if (isCancelled()) {
						file.delete();
					}
				}
				else {
					handler.sendEmptyMessage(41);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				// The error goes to onPostExecute, which ends the download and goes on.
				return e.toString();
			}
			return null;
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			if (values[0] != -1) {
				updateDialog.setProgress(values[0]);
				// The loop runs at most once: it sets downed and lowers size by one, so the
				// condition fails.
				while (values[0] == size) {
					downed = true;
					size--;
				}
			}
			else {
				cancel(true);
				ToastUtil.s(WelcomeActivity.this, "存储卡写入异常");
			}
			super.onProgressUpdate(values);
		}

		@Override
		public void onPostExecute(String result) {
			// AsyncTask calls onPostExecute only when the task was not cancelled; a finished
			// download installs via message 41.
			if (downed) {
				handler.sendEmptyMessage(41);
			}
			// A failed download closes the progress dialog, deletes the partial file and goes on
			// with start-up.
			else if (result != null) {
				if (updateDialog != null) {
					updateDialog.dismiss();
					updateDialog = null;
				}
				file.delete();
				ToastUtil.s(WelcomeActivity.this, "下载失败");
				toSelectCity();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Finishes without starting another screen; the handler and toSelectCity check isFinishing
	 * afterwards.
	 */
	@Override
	public void onBackPressed() {
		finish(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		toSelectCity();
	}
}
