/*
 * Screen for writing a comment on a shop and posting it as a Weibo status, with an optional camera
 * or gallery photo, a location label, star ratings that become text phrases and @-mentions of
 * Weibo friends. onCreate binds the views, reads the shop id and name from the intent, pre-fills
 * the text and starts Weibo OAuth. WeiboUtil, the location listener and the worker threads report
 * back as numbered messages to the shared handler. On publish, util.update posts the status, and
 * message 6 with the weibo id starts both a server upload (reply 34 toasts and leaves) and a local
 * database save (reply 42 only logs). imgPath is shared state: it is set when a photo is chosen or
 * taken and read when publishing.
 */
package com.velnemex.taste;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.velnemex.taste.adapter.FriendAdapter;
import com.velnemex.taste.common.ShareAction;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.debug.LogUtil;
import com.velnemex.taste.entity.Share;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.listener.BDLocationUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.BaiduMapUtil;
import com.velnemex.taste.util.DateUtil;
import com.velnemex.taste.util.LayoutUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.util.TextUtil;
import com.velnemex.taste.util.WeiboUtil;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.entity.User;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.File;
import java.util.List;

/**
 * 品论界面
 */
public class ShareActivity extends SuperActivity implements View.OnClickListener, 
RatingBar.OnRatingBarChangeListener, TextWatcher, AdapterView.OnItemClickListener {
	
	private final String tag = this.getClass().getSimpleName();
	
	// ActionBar上的按钮和文字
	private Button btn_back, btn_publish;
	private TextView tv_title;
	
	private LinearLayout ll_loc, ll_delwords;// 地址按钮LinearLayout,清除文字的Linearlayout
	private ImageView iv_loc;// 地址按钮ImageView
	private ProgressBar pb_loc;// 地址按钮进度条
	private TextView tv_loc, tv_words;// 按钮旁边的文字，有地址和字数两处
	
	private RadioButton btn_img, btn_rate, btn_friends;
	private LinearLayout ll_img, ll_rate;// 图片RadioButton和评价RadioButton所对应的层
	private Button btn_camera, btn_album;// 图片层上的按钮
	private ImageView iv_thumb;// 图片层上的图片预览ImageView
	private RatingBar rb_cate, rb_service, rb_environment;// 评价层上的几个rb
	private ListView lv_friends;// 好友列表
	
	private EditText et_content;
	
	/**
	 * content is overwritten by the publish click, showDelDialog, removeRate and removeFriends, so
	 * it holds whatever text was last read; saveWeiboToLocal stores that value.
	 */
	private String content, imgPath;// 分享的文字和图片路径
	
	// 用于调节显示图片预览的ImageView的宽高
	private int thumbWidth, thumbHeight;
	/**
	 * Kept so a cancelled camera shot can put the default picture back.
	 */
	private Bitmap thumbBm;
	
	private WeiboUtil util;
	
	/**
	 * Arrives through message 55 and is needed in onActivityResult for request code 32973; while
	 * it is null the SSO result is dropped.
	 */
	private SsoHandler mSsoHandler;
	
	private LocationClient mClient;
	
	/**
	 * Filled by message 51; onItemClick indexes it by list position, and while it is null no
	 * adapter is set, so no item can be clicked.
	 */
	private List<User> list;
	
	// 对应的商户ID和商户名称
	private long shopId;
	private String shopName;
	
	// 本地保存分享信息有关的属性
	private Share share;
	private long uid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);
		MobclickAgent.onEvent(this, "WriteCommentPage");
		MobclickAgent.onError(this);
		
		setContentView(R.layout.share);
		
		btn_back = (Button)findViewById(R.id.btn_nav_l); 
		btn_publish = (Button)findViewById(R.id.btn_nav_r); 
		tv_title = (TextView)findViewById(R.id.tv_nav_title);
		
		ll_loc = (LinearLayout)findViewById(R.id.ll_share_loc);
		ll_delwords = (LinearLayout)findViewById(R.id.ll_share_delwords);
		iv_loc = (ImageView)findViewById(R.id.iv_share_loc);
		pb_loc = (ProgressBar)findViewById(R.id.pb_share_loc);
		tv_loc = (TextView)findViewById(R.id.tv_share_loc);
		tv_words = (TextView)findViewById(R.id.tv_share_words);
		
		btn_img = (RadioButton)findViewById(R.id.rbtn_share_img);
		btn_rate = (RadioButton)findViewById(R.id.rbtn_share_rate);
		btn_friends = (RadioButton)findViewById(R.id.rbtn_share_friends);
		ll_img = (LinearLayout)findViewById(R.id.ll_share_img);
		ll_rate = (LinearLayout)findViewById(R.id.ll_share_rate);
		btn_camera = (Button)findViewById(R.id.btn_share_camera);
		btn_album = (Button)findViewById(R.id.btn_share_album);
		iv_thumb = (ImageView)findViewById(R.id.iv_share_thumb);
		rb_cate = (RatingBar)findViewById(R.id.rb_share_cate);
		rb_service = (RatingBar)findViewById(R.id.rb_share_service);
		rb_environment = (RatingBar)findViewById(R.id.rb_share_environment);
		lv_friends = (ListView)findViewById(R.id.lv_share_friends);
		
		et_content = (EditText)findViewById(R.id.et_share_content);
		
		// 设置ActionBar
		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_publish.setText(this.getString(R.string.public_weibo));// 发表分享
		tv_title.setVisibility(View.GONE);
		
		// 设置监听器
		btn_back.setOnClickListener(this);
		btn_publish.setOnClickListener(this);
		ll_loc.setOnClickListener(this);
		ll_delwords.setOnClickListener(this);
		btn_img.setOnClickListener(this);
		btn_rate.setOnClickListener(this);
		btn_friends.setOnClickListener(this);
		btn_camera.setOnClickListener(this);
		btn_album.setOnClickListener(this);
		rb_cate.setOnRatingBarChangeListener(this);
		rb_service.setOnRatingBarChangeListener(this);
		rb_environment.setOnRatingBarChangeListener(this);
		lv_friends.setOnItemClickListener(this);
		et_content.addTextChangedListener(this);
		
		// Without the extras shopId stays 0 and shopName stays null.
		if(getIntent().hasExtra("shopId")) {
			shopId = getIntent().getLongExtra("shopId", 0);
		}
		
		if(getIntent().hasExtra("shopName")) {
			shopName = getIntent().getStringExtra("shopName");
		}
		
		// A null shopName is joined as the text "null" by Java string concatenation.
		et_content.append("我在#" + shopName + "#，来自“城市味道APP”的分享 ");
		
		// 显示默认预览图片，调节其宽高
		thumbBm = BitmapFactory.decodeResource(getResources(), R.drawable.defaultpic);
		thumbWidth = thumbBm.getWidth();
		thumbHeight = thumbBm.getHeight();
		iv_thumb.setLayoutParams(LayoutUtil.getImageViewParams(iv_thumb, thumbWidth, thumbHeight));
		
		// 初始化位置信息有关的变量
		initLocationData();
		
		// 登录微博
		util = util == null ? new WeiboUtil(this, handler) : util;
		// Sign-in results, including the SsoHandler (55) and friend data, come back through
		// handler.
		util.weiboOAuth(ShareAction.WEIBO_ACTION_FRIENDS, 0, null, null);
	}
	
	/**
	 * 初始化位置信息相关变量
	 */
	private void initLocationData() {
		mClient = new LocationClient(this);
		// The listener gets the same handler; message 1 is what ends the spinner below.
		mClient.registerLocationListener(new BDLocationUtil(this, handler));
		mClient.setLocOption(BaiduMapUtil.getInstance().getOption());
	}
	
	/**
	 * 请求位置信息
	 */
	private void startRequestLocation() {
		// With no connection only a toast is shown; otherwise the client is started if needed and
		// asked for a fix, and the icon is swapped for the spinner until message 1 arrives.
		if(SystemUtil.getInstance(this).checkConnection()) {
			if(mClient != null && !mClient.isStarted()) {
				mClient.start();
			}
			if(mClient != null && mClient.isStarted()) {
				mClient.requestLocation();
			}
			
			iv_loc.setVisibility(View.INVISIBLE);
			pb_loc.setVisibility(View.VISIBLE);
			tv_loc.setText("获取位置中...");
		}
		else {
			ToastUtil.s(ShareActivity.this, ShareActivity.this.getString(R.string.net_error));
		}
	}
	
	/**
	 * 停止请求
	 */
	private void stopRequestLocation() {
		// The client is stopped only if it is running, but the icon and spinner are reset every
		// time, so this also runs from onPause and onDestroy.
		if(mClient != null && mClient.isStarted()) {
			mClient.stop();
		}
		iv_loc.setVisibility(View.VISIBLE);
		pb_loc.setVisibility(View.GONE);
	}
	
	/**
	 * 向应用服务器请求，上传分享信息
	 * @param weiboId
	 */
	private void uploadShare(final long weiboId) {
		// With no connection nothing is sent and no message 34 follows, so the screen stays open.
		if(SystemUtil.getInstance(this).checkConnection()) {
			MobclickAgent.onEvent(this, "SVRAddComment");
			new Thread(){
				public void run() {
					// Runs off the main thread; the boolean comes back as message 34, where the
					// toast and the exit happen on the main thread.
					boolean result = ServerUtil.getInstance(ShareActivity.this).UserShareComment(weiboId, shopId);
					handler.obtainMessage(34, result).sendToTarget();
				};
			}.start();
		}
	}
	
	/**
	 * 向本地保存分享信息
	 */
	private void saveWeiboToLocal(long weiboId) {
		// 本地保存分享信息
		uid = PreferencesUtil.getInstance(this).getPref().getLong("uid", 0);
		// uid falls back to 0 when no "uid" preference is stored.
		share = new Share();
		share.setWeiboId(weiboId);
		share.setShopName(shopName);
		share.setUpTime(DateUtil.getInstance().currentToLocaleString());
		share.setContent(content);
		share.setWeiboImgPath(imgPath);
		share.setUid(uid);
		new Thread() {
			public void run() {
				// The database write also runs on a worker thread and only reports back as message
				// 42 for logging.
				boolean result = DBUtil.getInstance(ShareActivity.this).saveShare(share);
				handler.obtainMessage(42, result).sendToTarget();
			};
		}.start();
	}
	
	/**
	 * Created in a field initializer on the main thread, so every message, including those sent
	 * from worker threads, is handled on the main thread and may touch views.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {	
			// The address is not carried in the message; it is read from the "addr" preference,
			// and a missing key shows null text.
			case 1:
				// 显示位置信息
				String addr = PreferencesUtil.getInstance(ShareActivity.this).getPref().getString("addr", null);
				tv_loc.setText(addr);
				stopRequestLocation();
				break;
			case 55:
				mSsoHandler = (SsoHandler)msg.obj ;
				break;
			// msg.obj is the new status id as a Long; the upload and the local save are started
			// independently, and neither waits for the other.
			case 6:
				uploadShare((Long)msg.obj);// 上传分享信息
				saveWeiboToLocal((Long)msg.obj);// 本地保存分享信息
				break;
			case 9:
				// 获取好友信息
				util = util == null ? new WeiboUtil(ShareActivity.this, handler) : util;
				util.friends();
				break;
			case 51:
				list = (List<User>)msg.obj;
				if(list != null) {
					FriendAdapter adapter = new FriendAdapter(ShareActivity.this, list);
					lv_friends.setAdapter(adapter);
				}
				break;
			// The screen closes after this toast whether the upload succeeded or not.
			case 34:
				if((Boolean)msg.obj) {
					ToastUtil.s(ShareActivity.this, "分享成功");
				}
				else {
					ToastUtil.s(ShareActivity.this, "分享出错");
				}
				backToLeft(ShareActivity.this);
				break;
			case 42:
				if((Boolean)msg.obj) {
					LogUtil.d(tag, "saveWeiboToLocal-->success");
				}
				else {
					LogUtil.d(tag, "saveWeiboToLocal-->fail");
				}
				break;
			case 49:
				backToLeft(ShareActivity.this);
				break;
			}
		}
	};
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 5 and 6 match the startActivityForResult calls in onClick; 32973 is forwarded to
		// the Weibo SSO handler.
		switch(requestCode) {
		case 5:// 相册
			if(resultCode == RESULT_OK) {
				if(data != null && data.getData() != null) {
					// 解析图片的路径
					String[] proj = {Media.DATA};
					Cursor cursor = getContentResolver().query(data.getData(), proj, null, null, null);
					// The picked image's file path is read from the MediaStore DATA column of the
					// first row. With no cursor, no such column or no row, imgPath keeps its value.
					if(cursor != null) {
						int columnIndex = cursor.getColumnIndex(Media.DATA);
						// A negative index means the DATA column is absent, and moveToFirst is
						// false on an empty result.
						if(columnIndex >= 0 && cursor.moveToFirst()) {
							imgPath = cursor.getString(columnIndex);
						}
						cursor.close();
					}
					LogUtil.i(tag, "imgPath-->" + imgPath);
					// 加载相册图片
					if(imgPath != null && new java.io.File(imgPath).exists()) {
						Bitmap bm = BitmapFactory.decodeFile(imgPath);
						iv_thumb.setImageBitmap(ThumbnailUtils.extractThumbnail(bm, thumbWidth, thumbHeight));
					}
				}
				else {
					ToastUtil.s(ShareActivity.this, "data为空");
				}
			}
			else {
				ToastUtil.s(ShareActivity.this, "未选择");
			}
			break;
		case 6:// 拍照
        	// imgPath was already set by getOutputUri before the camera started, so on success
        	// only the file is checked.
        	if(resultCode == RESULT_OK) {
        		LogUtil.i(tag, "imgPath-->" + imgPath);
        		// 加载拍摄的图片
				if(imgPath != null && new java.io.File(imgPath).exists()) {
					Bitmap bm = BitmapFactory.decodeFile(imgPath);
					iv_thumb.setImageBitmap(ThumbnailUtils.extractThumbnail(bm, thumbWidth, thumbHeight));
				}
        	}
        	else {
        		// Clearing the path means a cancelled shot is not attached when publishing.
        		imgPath = null;
        		iv_thumb.setImageBitmap(thumbBm);
        		ToastUtil.s(ShareActivity.this, "未拍照");
        	}
        	break;
        case 32973:// 微博SSO授权回调
        	if(mSsoHandler != null) {
        		mSsoHandler.authorizeCallBack(requestCode, resultCode, data); 
        	}
        	break;
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		// Stopping here keeps the location client from running while the screen is not visible.
		stopRequestLocation();
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onDestroy() {
		stopRequestLocation();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_nav_l:
			backToLeft(ShareActivity.this);
			break;
		case R.id.btn_nav_r:
			// 发微博
			content = et_content.getText().toString().trim();
			util = util == null ? new WeiboUtil(this, handler) : util;
			// The result comes back as message 6, which triggers the upload and the local save.
			util.update(ShareAction.WEIBO_ACTION_UPLOAD, content, imgPath);
			break;
		case R.id.ll_share_delwords:
			showDelDialog();
			break;
		case R.id.ll_share_loc:
			startRequestLocation();
			break;
		// The three radio buttons act as tabs: each branch checks one button and shows only its
		// own panel.
		case R.id.rbtn_share_img:// 照片
			btn_img.setChecked(true);
			btn_rate.setChecked(false);
			btn_friends.setChecked(false);
			ll_img.setVisibility(View.VISIBLE);
			ll_rate.setVisibility(View.GONE);
			lv_friends.setVisibility(View.GONE);
			break;
		case R.id.rbtn_share_rate:// 评价
			btn_img.setChecked(false);
			btn_rate.setChecked(true);
			btn_friends.setChecked(false);
			ll_img.setVisibility(View.GONE);
			ll_rate.setVisibility(View.VISIBLE);
			lv_friends.setVisibility(View.GONE);
			break;
		case R.id.rbtn_share_friends:// 好友
			btn_img.setChecked(false);
			btn_rate.setChecked(false);
			btn_friends.setChecked(true);
			ll_img.setVisibility(View.GONE);
			ll_rate.setVisibility(View.GONE);
			lv_friends.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_share_camera:// 拍照
			MobclickAgent.onEvent(this, "WriteCommentAddPhotoBtn");
			// getOutputUri sets imgPath as a side effect before the camera opens; if external
			// storage is not mounted it passes a null Uri and leaves imgPath as it was.
			startActivityForResult(
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
					.putExtra(MediaStore.EXTRA_OUTPUT, getOutputUri()),
				6);
			break;
		case R.id.btn_share_album:// 相册
			MobclickAgent.onEvent(this, "WriteCommentAddPhotoBtn");
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
					.setType("image/*"),
					5);
			break;
		}
	}
	
	/**
	 * 获取输出的Uri，包含文件名
	 * @return
	 */
	private Uri getOutputUri() {
		
		Uri mOutUri = null;
		
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// The photo is written as IMG_ plus the DateUtil timestamp and ".jpg" inside this
			// folder, which is created when missing.
			File mFile = new File(Environment.getExternalStorageDirectory(), "/.MetroCate/camera/");
			if(!mFile.exists()) {
				mFile.mkdirs();
			}
			imgPath = mFile.getPath() + File.separator + "IMG_" + DateUtil.getInstance().getTimeStamp() + ".jpg";
			mOutUri = Uri.fromFile(new File(imgPath));
		}
		
		return mOutUri;
	}
	
	/**
	 * 显示清除文字的dialog
	 */
	private void showDelDialog() {
		content = et_content.getText().toString().trim();
		// The dialog appears only when there is text; confirming clears the field, and that change
		// updates the counter through afterTextChanged.
		if(!content.equals("")) {
			new AlertDialog.Builder(this).setTitle("注意").setMessage("清除文字？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					et_content.setText("");
				}
			}).setNegativeButton("取消", null).show();
		}
	}
	
	// 评价RatingBar的触发监听事件
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		
		// Each bar first removes its earlier phrase and then appends one for 1, 2 or 3 stars; any
		// other value only removes. For example, moving the taste bar from 2 to 3 removes " 口味一般"
		// and appends " 口味很好". Both the removal and the append fire afterTextChanged.
		switch(ratingBar.getId()) {
		case R.id.rb_share_cate://口味
			removeRate(" 口味");
			if(rating == 1) {
				et_content.append(" 口味很差");
			}
			else if(rating == 2) {
				et_content.append(" 口味一般");
			}
			else if(rating == 3) {
				et_content.append(" 口味很好");
			}
			break;
		case R.id.rb_share_service:// 服务
			removeRate(" 服务");
			if(rating == 1) {
				et_content.append(" 服务很差");
			}
			else if(rating == 2) {
				et_content.append(" 服务一般");
			}
			else if(rating == 3) {
				et_content.append(" 服务很好");
			}
			break;
		case R.id.rb_share_environment://环境
			removeRate(" 环境");
			if(rating == 1) {
				et_content.append(" 环境很差");
			}
			else if(rating == 2) {
				et_content.append(" 环境一般");
			}
			else if(rating == 3) {
				et_content.append(" 环境很好");
			}
			break;
		}
	}
	
	/**
	 * 每次添加新的评价前，先移除已经添加的评价
	 * @param word
	 */
	private void removeRate(String word) {
		content = et_content.getText().toString().trim();
		if(content != null && !content.equals("")) {
			// Each phrase is the leading space plus four characters, so a cut of five removes one
			// phrase.
			int index = content.indexOf(word);
			// 首先用indexOf()函数，返回word在content中的位置（-1为不在），如果在，再用它截取掉这五个字符（包含前面的空格）
			if(index >= 0) {
				// The text was trimmed first, so a phrase at the very start has lost its leading
				// space. The five-character cut then takes the next character as well. A word at
				// the end without its phrase is cut up to the end.
				String removeStr = content.substring(index, Math.min(index + 5, content.length()));
				// String.replace removes every copy of the cut text, and the recursive call below
				// repeats until the word is gone.
				content = content.replace(removeStr, "");
				et_content.setText(content);
				removeRate(word);
			}
		}
	}
	
	/**
	 * 在EditText中找到添加的好友的昵称，移除它
	 * @param word
	 */
	private void removeFriends(String word) {
		content = et_content.getText().toString().trim();
		if(content != null && !content.equals("")) {
			int index = content.indexOf(word);
			if(index >= 0) {
				// The substring equals word itself, so the text removed is " @" plus the name; the
				// trailing space after the old mention was already lost when the text was trimmed.
				String removeStr = content.substring(index, index + word.length());
				removeStr = " @" + removeStr;
				content = content.replace(removeStr, "");
				et_content.setText(content);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
		// The TextUtil count is halved and rounded up, e.g. 7 becomes 4, and compared with the 140
		// limit.
		int words = TextUtil.getInstance().getCharacterNum(s.toString());
		if(words % 2 == 0) {
			words = words / 2;
		}
		else {
			words = words / 2 + 1;
		}
		
		// Over the limit only a toast is shown and the counter keeps its last value; otherwise it
		// shows what is left, e.g. 40 left for 100.
		if(words > 140) {
			ToastUtil.s(ShareActivity.this, "不能超过140个字符");
		}
		else {
			tv_words.setText(String.valueOf(140 - words));
		}
	}

	// ListView的监听实现
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// position indexes the same list that built the adapter in message 51.
		User user = list.get(position);
		String screen_name = user.getScreen_name();
		
		// 1、移除输入框中的已经插入的字符串，2、插入被选中的当前的好友昵称
		removeFriends(screen_name);
		
		et_content.append("@" + screen_name + " ");
	}
}
