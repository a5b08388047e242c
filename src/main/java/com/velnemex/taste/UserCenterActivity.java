/*
 * Shows the user-center screen: entries that open other screens, the city stored in preferences,
 * the cache size, a cache clear, and an in-app update that downloads a package and hands it to the
 * installer. Slow work runs on plain threads or in the DownloadTask AsyncTask, which report back
 * to the shared handler by message code: 92 for cache size, 56 for cache cleared, 40 for version
 * info and 41 for a finished download. The update runs in this order: checkUpdate, handler 40,
 * showUpdateInfoDialog, showUpdateProgressDialog, DownloadTask, handler 41, installUpdate. Its
 * steps share the url, file, dirFile and updateDialog fields.
 */
package com.velnemex.taste;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnemex.taste.common.Constants;
import com.velnemex.taste.http.HttpUtil;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.listener.IWXAPIEventUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.ClassUtil;
import com.velnemex.taste.util.FileUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.http.HttpEntity;

public class UserCenterActivity extends SuperActivity implements View.OnClickListener {

	private Button btn_l, btn_city;
	private TextView tv_title, tv_cache;
	/**
	 * Directory the update package is saved into. fileName appends the package name to it without
	 * adding a separator.
	 */
	private String dirName = Constants.UPDATEPATH;
	private File file, dirFile;
	private String cityName, introduce, url, fileName;
	private ProgressDialog updateDialog;

	private RelativeLayout rl_shop, rl_wechat, rl_share, rl_contact, rl_clear, rl_update, rl_service, rl_about;
	private DownloadTask downloadTask;

	/**
	 * Runs on the main thread, so the background threads and DownloadTask post here for any change
	 * to a view or dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 40:// 更新信息获取完毕
				@SuppressWarnings("unchecked")
				Map<String, Object> appMap = (Map<String, Object>) msg.obj;
				if (appMap != null) {
					introduce = (String) appMap.get("introduce");
					url = (String) appMap.get("urlMain");
					// A missing url, or one of seven characters or fewer, is treated as no update
					// available.
					if (url != null && url.length() > 7) {
						// The saved name is the text after the last slash. For example, a url
						// ending in "/app.apk" gives dirName + "app.apk".
						fileName = dirName + url.substring(url.lastIndexOf("/") + 1);
						dirFile = new File(dirName);
						file = new File(fileName);
						showUpdateInfoDialog();
					} else {
						ToastUtil.s(UserCenterActivity.this, getString(R.string.no_update));
					}
				} else {
					ToastUtil.s(UserCenterActivity.this, getString(R.string.no_update));
				}
				break;
			case 41:// 下载完毕
				if (updateDialog != null) {
					updateDialog.dismiss();
					updateDialog = null;
				}
				// Message 41 comes from onPostExecute after a complete download, or straight from
				// doInBackground when the file already has the reported length.
				installUpdate();
				break;
			case 92:// 读取出缓存值
				// The value is in megabytes as computed by getCacheSize, and "%.2f" rounds it to
				// two decimals.
				double cacheSize = (Double) msg.obj;
				tv_cache.setText(String.format("%.2f", cacheSize) + "M");
				break;
			case 56:// 清空缓存
				// dialog was shown by clearCacheDir before the clearing thread started.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				tv_cache.setText("0.00M");
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(UserCenterActivity.this);
		// 友盟
		MobclickAgent.onEvent(UserCenterActivity.this, "PersonalCenterPage");
		MobclickAgent.onError(UserCenterActivity.this);
		setContentView(R.layout.user_center);
		btn_l = (Button) findViewById(R.id.btn_nav_l);
		btn_city = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);

		rl_shop = (RelativeLayout) findViewById(R.id.rl_user_center_shop);
		rl_share = (RelativeLayout) findViewById(R.id.rl_user_center_share);
		rl_wechat = (RelativeLayout) findViewById(R.id.rl_user_center_wechat);
		rl_contact = (RelativeLayout) findViewById(R.id.rl_user_center_contact);
		rl_clear = (RelativeLayout) findViewById(R.id.rl_user_center_clear);
		rl_update = (RelativeLayout) findViewById(R.id.rl_user_center_update);
		rl_service = (RelativeLayout) findViewById(R.id.rl_user_center_agreement);
		rl_about = (RelativeLayout) findViewById(R.id.rl_user_center_about);

		tv_cache = (TextView) findViewById(R.id.tv_user_center_cache);
		btn_l.setVisibility(View.INVISIBLE);
		btn_city.setTextColor(getResources().getColor(R.color.orange_custom));
		tv_title.setText(getString(R.string.tab_title_usercenter));
		btn_city.setOnClickListener(this);
		rl_shop.setOnClickListener(this);
		rl_share.setOnClickListener(this);
		rl_wechat.setOnClickListener(this);
		rl_contact.setOnClickListener(this);
		rl_clear.setOnClickListener(this);
		rl_update.setOnClickListener(this);
		rl_service.setOnClickListener(this);
		rl_about.setOnClickListener(this);

		// The value is null when no city has been stored yet.
		cityName = PreferencesUtil.getInstance(UserCenterActivity.this).getPref().getString("cityName", null);
		btn_city.setText(cityName);
	}

	/**
	 * 获取缓存大小
	 */
	private void getCacheSize() {
		new Thread() {
			@Override
			public void run() {
				// Converts bytes to megabytes. For example, 3145728 / 1024² = 3.0, which is shown
				// as "3.00M".
				double cacheSize = FileUtil.getInstance().readCacheSize() / Math.pow(1024, 2);
				handler.obtainMessage(92, cacheSize).sendToTarget();
			}
		}.start();
	}

	@Override
	public void onResume() {
		// Runs on every resume, so the size is refreshed after returning from other screens.
		getCacheSize();
		super.onResume();
		MobclickAgent.onResume(UserCenterActivity.this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(UserCenterActivity.this); // 统计时长
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 4 is the request code used when the city button opens CityActivity. Only an OK result
		// re-reads the stored city.
		if (requestCode == 4 && resultCode == RESULT_OK) {
			cityName = PreferencesUtil.getInstance(UserCenterActivity.this).getPref().getString("cityName", null);
			btn_city.setText(cityName);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_nav_r:// 进入选择城市的界面
			Intent cityIntent = new Intent(UserCenterActivity.this, CityActivity.class);
			cityIntent.putExtra("isFromMain", true);
			startActivityForResult(cityIntent, 4);
			parentToRight();
			break;
		case R.id.rl_user_center_shop:
			startActivity(new Intent(UserCenterActivity.this, ShopHistoryListActivity.class));
			parentToRight();
			break;
		case R.id.rl_user_center_share:// 分享列表
			startActivity(new Intent(UserCenterActivity.this, ShareListActivity.class));
			parentToRight();
			break;
		case R.id.rl_user_center_wechat:// 微信分享
			// The share runs only if the package checked here is installed; otherwise a toast is
			// shown.
			if (ClassUtil.getInstance().forPackage(UserCenterActivity.this, "com.tencent.mm")) {
				weixinShare();
			} else {
				ToastUtil.s(UserCenterActivity.this, getString(R.string.wechat_unInstall));
			}
			break;
		case R.id.rl_user_center_contact:// 进入用户手机中的联系人
			startActivity(new Intent(UserCenterActivity.this, ContactManagerActivity.class));
			parentToRight();
			break;
		case R.id.rl_user_center_clear:
			clearCacheDir();
			break;
		case R.id.rl_user_center_update:
			checkUpdate();
			break;
		case R.id.rl_user_center_agreement://用户协议
			startActivity(new Intent(UserCenterActivity.this, UserAgreementActivity.class));
			parentToRight();
			break;
		case R.id.rl_user_center_about://关于我们
			startActivity(new Intent(UserCenterActivity.this, AboutUsActivity.class));
			parentToRight();
			break;
		default:
			break;
		}
	}

	/**
	 * 分享下载页面到微信
	 */
	private void weixinShare() {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_wechat_share);
		String title = getString(R.string.wechat_share_title);
		String description = getString(R.string.wechat_share_content);
		String pageUrl = "http://www.app-download.example/down/?from=app_share&platform=android";
		IWXAPIEventUtil.getInstance(UserCenterActivity.this, getIntent()).shareWeb(title, description, pageUrl, bmp,
				false);
	}

	private void clearCacheDir() {
		// Nothing happens, not even a message, when external storage is not mounted.
		if (FileUtil.isMounted()) {
			dialog.setMessage("正在清空...");
			dialog.show();
			new Thread() {
				@Override
				public void run() {
					FileUtil.getInstance().clearCache();
					handler.sendEmptyMessage(56);
				}
			}.start();
		}
	}

	/**
	 * 检查版本更新
	 */
	private void checkUpdate() {
		// Without a connection the check is skipped silently.
		if (SystemUtil.getInstance(UserCenterActivity.this).checkConnection()) {
			new Thread() {
				@Override
				public void run() {
					// The network call is kept off the main thread. A null map still reaches the
					// handler, which shows it as no update.
					Map<String, Object> appMap = ServerUtil.getInstance(UserCenterActivity.this).getAppVersion();
					handler.obtainMessage(40, appMap).sendToTarget();
				}
			}.start();
		}
	}

	/**
	 * 发现版本更新信息
	 */
	private void showUpdateInfoDialog() {
		new AlertDialog.Builder(UserCenterActivity.this).setTitle("检测到新版本").setMessage(introduce).setCancelable(false)
				.setPositiveButton("现在升级", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (FileUtil.isMounted()) {
							try {
								// Any old file of the same name is replaced by an empty one before
								// the download starts. An IOException here is only logged, and no
								// progress dialog appears.
								if (!dirFile.exists()) {
									dirFile.mkdirs();
								}
								if (file.exists()) {
									file.delete();
								}
								file.createNewFile();
								showUpdateProgressDialog();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							ToastUtil.s(UserCenterActivity.this, "存储卡已拔出，暂无法下载");
						}
					}
				}).setNegativeButton("以后再说", null).show();
	}

	@SuppressLint("NewApi")
	private void showUpdateProgressDialog() {
		updateDialog = new ProgressDialog(UserCenterActivity.this);
		updateDialog.setTitle(getString(R.string.downloading));
		updateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		updateDialog.setCancelable(false);
		// setProgressNumberFormat needs API level 11. The empty format hides the byte counter
		// under the bar.
		if (Build.VERSION.SDK_INT >= 11) {
			updateDialog.setProgressNumberFormat("");
		}
		updateDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancels the running task and deletes the partial file. doInBackground also
				// deletes it once it sees the cancel.
				if (downloadTask != null) {
					downloadTask.cancel(true);
					downloadTask = null;
				}
				if (file != null && file.exists()) {
					file.delete();
				}
			}
		});
		updateDialog.show();
		downloadTask = new DownloadTask();
		downloadTask.execute(url);
	}

	private void installUpdate() {
		if (file != null && file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Downloads the url into file and drives updateDialog's bar with the running byte count.
	 * downed records that the count reached the reported size, and onPostExecute uses it to decide
	 * whether to install.
	 */
	class DownloadTask extends AsyncTask<String, Integer, String> {

		private boolean downed;
		private long size;

		// 可变长的输入参数，与AsyncTask.exucute()对应
		@Override
		public String doInBackground(String... params) {
			try {
				HttpEntity entity = HttpUtil.getInstance().doHttpGetDown(params[0]);
				// The content length in bytes. It serves as the bar maximum and as the total that
				// marks the download complete.
				size = entity.getContentLength();
				if (file.length() != size) {
					updateDialog.setMax((int) size);
					InputStream input = entity.getContent();
					OutputStream output = new FileOutputStream(file);
					byte b[] = new byte[1024];
					int len = 0, count = 0;
					// Reads 1024 bytes at a time until end of stream. Each write publishes the
					// total so far, for example 1024 and then 2048.
					while (!isCancelled()) {// 取消后不再读取
						len = input.read(b);
						if (len == -1) {
							break;
						}
						if (FileUtil.isMounted()) {
							output.write(b, 0, len);
							publishProgress((count = count + len));
						} else {
							// When storage is not mounted, -1 is published and onProgressUpdate
							// cancels the task, which ends this loop.
							publishProgress(-1);
						}
					}
					output.close();
					input.close();
					// 取消后删除已写入的文件
					if (isCancelled()) {
						file.delete();
					}
				} else {
					handler.sendEmptyMessage(41);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// 下载出错，交给onPostExecute处理
				return e.toString();
			}
			return null;
		}

		// 下载进度，与publishProgress()对应
		@Override
		public void onProgressUpdate(Integer... progresses) {
			if (progresses[0] != -1) {
				updateDialog.setProgress(progresses[0]);
				// Runs at most once. When the total equals size, downed is set and size drops by
				// one so the condition fails. For example, size 2048 and a total of 2048 set
				// downed and leave size at 2047.
				while (progresses[0] == size) {
					downed = true;
					size--;
				}
			} else {
				// Cancels from the main thread. The background loop stops at its next isCancelled
				// check and deletes the partial file.
				cancel(true);
				ToastUtil.s(UserCenterActivity.this, "存储卡写入异常");
			}
			super.onProgressUpdate(progresses);
		}

		// 返回值，与doInBackground()对应
		@Override
		public void onPostExecute(String result) {
			// Success is judged by downed, not by result. A null result without downed shows
			// nothing.
			if (downed) {
				handler.sendEmptyMessage(41);
			} else if (result != null) {// 下载出错：关闭进度框，删除不完整的文件并提示
				if (updateDialog != null) {
					updateDialog.dismiss();
					updateDialog = null;
				}
				file.delete();
				ToastUtil.s(UserCenterActivity.this, "下载失败");
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}
}
