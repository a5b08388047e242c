/*
 * Fetches a metro data configuration for the city given in the start intent, then downloads,
 * copies and unpacks the matching archive so that a map image and a SQLite database sit in a
 * per-version, per-city folder. Each slow step runs off the main thread and posts a result code to
 * the handler, whose cases start the next step: config fetched (5), download done (3) or failed
 * (58), copy done (57), unzip done (4). Progress is published in the metroAction preference, and
 * the file paths in metroImgPath and metroDBPath, for other code to read. The path fields are
 * filled by downloadMetroConfig and read by later handler cases, so those cases rely on it having
 * run first.
 */
package com.velnemex.taste.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.velnemex.taste.common.Constants;
import com.velnemex.taste.common.MetroAction;
import com.velnemex.taste.debug.LogUtil;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.http.task.DownloadTask;
import com.velnemex.taste.util.FileUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.util.ZipUtil;

import java.io.File;
import java.util.Map;

public class ConfigService extends Service
{
	private final String tag = getClass().getSimpleName();
	
	/**
	 * Archive paths and target folder for the current run, set in downloadMetroConfig and read by
	 * the handler's copy, delete and unzip steps.
	 */
	private String versionDirPath;
	private String zipFilePath;
	private String zipFileTempPath;
	
	private File zipFile;
	
	/**
	 * City from the start intent, where -1 means none was given. Its value also names the city
	 * subfolder under the version folder.
	 */
	private int cityId = -1;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// The service is only started, never bound, so no binder is returned.
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	@Deprecated
	public void onStart(Intent intent, int startId)
	{
		// Runs on each start request, because the default onStartCommand forwards to this
		// callback. The stored paths are cleared first, so readers see no paths until
		// downloadMetroConfig writes the new ones.
		super.onStart(intent, startId);
		
		//清除原图片数据
		PreferencesUtil.getInstance(this).remove("metroImgPath");
		PreferencesUtil.getInstance(this).remove("metroDBPath");
		
		//读取设置的城市标记
		cityId = (intent != null && intent.hasExtra("cityId")) ? intent.getIntExtra("cityId", 0) : -1;
		
		if (cityId >= 0)
			getMetroConfig();
	}
	
	/** 获取地铁数据的配置文件 */
	private void getMetroConfig()
	{
		// Without a connection, the status goes straight to METRO_ACTION_ERR and nothing else
		// happens.
		if (SystemUtil.getInstance(this).checkConnection())
		{
			PreferencesUtil.getInstance(this).putInt("metroAction", MetroAction.METRO_ACTION_GETING_CONFIG);
			new Thread()
			{
				@Override
				public void run()
				{
					// The network call runs on a plain thread. Its map, which may be null, reaches
					// the handler as code 5 and is checked there.
					Map<String, Object> map = ServerUtil.getInstance(ConfigService.this).getMetroConfigData();
					
					handler.obtainMessage(5, map).sendToTarget();
				}
			}.start();
		}
		else
		{
			PreferencesUtil.getInstance(this).putInt("metroAction", MetroAction.METRO_ACTION_ERR);
		}
	}
	
	/** 下载地铁数据配置文件 */
	private void downloadMetroConfig(String metroConfigFileURL, String metroDataVersion)
	{
		// If either value is null, nothing happens, and metroAction keeps the value set while the
		// config was being fetched.
		if (metroConfigFileURL != null && metroDataVersion != null)
		{
			// 地铁数据存放的目录
			String versionDirPath = Constants.METROPATH + metroDataVersion + "/";
			
			// 创建当前版本地铁数据目录
			FileUtil.getInstance().mkdirs(versionDirPath);
			
			// 定义地铁数据的压缩包名称
			String zipFileName = metroConfigFileURL.substring(metroConfigFileURL.lastIndexOf("/") + 1);
			
			// 临时地铁压缩包存放的目录
			String zipFileTempDirPath = Constants.METROPATH + "temp/";
			
			// 创建临时地铁目录
			FileUtil.getInstance().mkdirs(zipFileTempDirPath);
			
			// 临时的地铁数据压缩包路径
			this.zipFileTempPath = zipFileTempDirPath + zipFileName;
			
			// The local path is copied to the field so that the handler's later steps use the same
			// folder.
			this.versionDirPath = versionDirPath;
			
			// 地铁数据压缩包路径
			this.zipFilePath = versionDirPath + zipFileName;
			
			// 地铁城市数据目录 例如：当前城市ID是1 存放在1目录下
			String metroCityDataDirPath = versionDirPath + cityId + "/";
			
			// 创建该城市目录
			FileUtil.getInstance().mkdirs(metroCityDataDirPath);
			
			String metroImgFilePath = metroCityDataDirPath + "metro.jpg";// 地铁图路径
			String metroDBFilePath = metroCityDataDirPath + "metro.sqlite";// 地铁数据库路径
			
			// 把路径写入配置文件
			PreferencesUtil.getInstance(this).putString("metroImgPath", metroImgFilePath);
			PreferencesUtil.getInstance(this).putString("metroDBPath", metroDBFilePath);
			
			// 定义地铁配置压缩包文件
			zipFile = new File(zipFilePath);
			
			// 判断地铁图片和数据库文件是否已存在
			File metroImgFile = new File(metroImgFilePath);
			File metroDBFile = new File(metroDBFilePath);
			
			//图片已存在 数据文件已存在 记录上次操作
			if (metroImgFile != null && metroImgFile.exists() && metroDBFile != null && metroDBFile.exists())
			{
				PreferencesUtil.getInstance(this).putInt("metroAction", MetroAction.METRO_ACTION_OK);
				LogUtil.d(tag, "地铁数据文件已存在");
				return;
			}
			
			// A downloaded archive goes to the temp folder first and is copied into the version
			// folder only after the download ends, so this check looks only at the copy in the
			// version folder.
			if (!zipFile.exists())//如果不存在
			{
				PreferencesUtil.getInstance(this).putInt("metroAction", MetroAction.METRO_ACTION_DOWNLOADING);
				LogUtil.d(tag, "开始下载地铁数据压缩包");
				// 下载地铁配置文件压缩包
				Constants.isDownloadMetroData = true;
				
				// 创建下载任务
				DownloadTask dt = new DownloadTask(handler);
				
				// 执行异步下载
				dt.execute(metroConfigFileURL, zipFileTempPath);
			}
			else
			// 如果已存在，则解压文件
			{
				LogUtil.d(tag, "地铁数据压缩包已存在");
				// An archive already in the version folder is unpacked directly, skipping the
				// download and the copy.
				unZip(zipFile, versionDirPath);
			}
			
		}
	}
	
	/** 拷贝临时压缩文件到目录 */
	private void copy(final String srcFilePath, final String destDirPath)
	{
		PreferencesUtil.getInstance(this).putInt("metroAction", MetroAction.METRO_ACTION_COPYING);
		new Thread()
		{
			@Override
			public void run()
			{
				boolean copied = FileUtil.getInstance().copyFileToDir(srcFilePath, destDirPath);
				// Reports back as 57, with whether the copy worked.
				handler.obtainMessage(57, copied).sendToTarget();
			}
		}.start();
	}
	
	/** 删除临时压缩文件 */
	private void delTempZip(String filePath)
	{
		// A null path or a missing file is ignored.
		if (filePath != null)
		{
			File file = new File(filePath);
			if (file != null && file.exists())
			{
				file.delete();
				LogUtil.d(tag, "临时地铁数据压缩包删除成功-->" + filePath);
			}
		}
	}
	
	/** 解压地铁数据压缩包 */
	private void unZip(final File file, final String dirPath)
	{
		// For a missing archive nothing is posted, so metroAction stays at its previous value.
		if (file != null && file.exists())
		{
			PreferencesUtil.getInstance(this).putInt("metroAction", MetroAction.METRO_ACTION_UNZIPING);
			new Thread()
			{
				@Override
				public void run()
				{
					// Unpacks into the version folder, while the existence check in
					// downloadMetroConfig looks under that folder's cityId subfolder.
					boolean unzipped = ZipUtil.getInstance().upZipFile(file, dirPath);
					
					handler.obtainMessage(4, unzipped).sendToTarget();
				}
			}.start();
		}
	}
	
	@SuppressWarnings("unchecked")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 5:// 获取地铁数据配置成功
					Map<String, Object> map = (Map<String, Object>) msg.obj;
					// Both keys must be present, or the status becomes
					// METRO_ACTION_GET_CONFIG_ERR.
					if (map != null && map.containsKey("metroConfigFileURL") && map.containsKey("metroDataVersion"))
					{
						String metroConfigFileURL = (String) map.get("metroConfigFileURL");
						String metroDataVersion = (String) map.get("metroDataVersion");
						
						// 把版本号写入配置文件
						PreferencesUtil.getInstance(ConfigService.this).putString("metroVersion", metroDataVersion);
						
						System.out.println(metroConfigFileURL);
						
						//下载措施
						downloadMetroConfig(metroConfigFileURL, metroDataVersion);
					}
					else
					{
						PreferencesUtil.getInstance(ConfigService.this).putInt("metroAction", MetroAction.METRO_ACTION_GET_CONFIG_ERR);
						LogUtil.e(tag, "获取地铁配置出错");
					}
					break;
				case 58:// 地铁数据压缩包下载失败
					PreferencesUtil.getInstance(ConfigService.this).putInt("metroAction", MetroAction.METRO_ACTION_DOWNLOAD_ERR);
					// The shared download flag is cleared on both outcomes, so it is true only
					// while a download is running.
					Constants.isDownloadMetroData = false;
					LogUtil.d(tag, "地铁数据压缩包下载出错-->" + zipFileTempPath);
					
					break;
				case 3: // 地铁数据压缩包下载完成
					// After a download, the temp archive is copied into the version folder on a
					// worker thread, which reports back as 57.
					LogUtil.d(tag, "地铁数据压缩包下载完成-->" + zipFileTempPath);
					
					Constants.isDownloadMetroData = false;
					
					//拷贝
					copy(zipFileTempPath, versionDirPath);
					break;
				case 57:
					boolean copied = (Boolean) msg.obj;
					if (copied)
					{
						// A successful copy deletes the temp archive and then unpacks the copy in
						// the version folder, which reports back as 4. After a failed copy, the
						// temp file stays in place.
						LogUtil.d(tag, "地铁数据压缩包拷贝成功-->" + zipFilePath);
						//删除临时文件
						delTempZip(zipFileTempPath);
						//解压文件
						unZip(zipFile, versionDirPath);
					}
					else
					{
						PreferencesUtil.getInstance(ConfigService.this).putInt("metroAction", MetroAction.METRO_ACTION_COPY_ERR);
						LogUtil.d(tag, "地铁数据压缩包拷贝失败-->" + zipFilePath);
					}
					break;
				case 4:
					// Only a successful unpack sets the status to OK.
					boolean unzipped = (Boolean) msg.obj;
					if (unzipped)
					{
						PreferencesUtil.getInstance(ConfigService.this).putInt("metroAction", MetroAction.METRO_ACTION_OK);
						LogUtil.d(tag, "地铁数据压缩包解压成功-->" + zipFilePath);
					}
					else
					{
						PreferencesUtil.getInstance(ConfigService.this).putInt("metroAction", MetroAction.METRO_ACTION_UNZIP_ERR);
						LogUtil.d(tag, "地铁数据压缩包解压失败-->" + zipFilePath);
					}
					break;
			}
		}
	};
}
