/*
 * Keeps one floating button in a system-alert window over the screen and re-checks it every
 * second. Each start removes any earlier overlay, rebuilds the button for the position in
 * whichBtn, adds it through the WindowManager and starts the loop in handler. The loop shows the
 * button only while this app owns the top task and TheConnect has an ad to show, and hides it
 * while MsjSdkActivity is open. Tapping the button opens that activity.
 */
package com.nortazo.sdk;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.haier.TheConnect;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.List;

public class MsjSdkService extends Service {
	private float density;//屏幕密度
	private int screenHeight;//屏幕高度
	/**
	 * Static so a later start of the service can find and remove the overlay added by the previous
	 * start.
	 */
	private static RelativeLayout view;
	private static WindowManager wm;
	private static LayoutParams wmParams;
	public static int whichBtn;//推荐位按钮位置（0：左边居中位置，1：底部右下角位置）
	private Button recoBtn;
	private ActivityManager mActivityManager = null;
	@Override
	public void onCreate() {
		super.onCreate();
		mActivityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Without this removal each repeated startService would stack another button in the
		// window.
		if(view!=null){
			wm.removeView(view);
		}
		System.out.println("重新启动");
		initView();
		initWindow();
		// Keeps a restart from running two overlapping one-second loops.
		if(!handler.hasMessages(0)){
			handler.sendEmptyMessage(0);
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
		if(wm!=null){
			System.out.println("强制结束");
			wm.removeView(view);
			// Cleared so a later onStart does not try to remove a view that is no longer attached.
			view=null;
		}
		handler.removeMessages(0);
		super.onDestroy();
	}
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Rescheduled first, so the loop keeps ticking every 1000 ms whatever the checks below
			// decide.
			handler.sendEmptyMessageDelayed(0, 1000);
			if(isRunning()){
				System.out.println("界面中");
				if(TheConnect.getInstance(getApplicationContext()).isShowAd()){
					showBtn();
				}else{
					hideBtn();
				}
			}else{
				System.out.println("不在界面中");
				hideBtn();
			}
			// Checked last so it overrides the showBtn call above while the offers screen is open.
			if(MsjSdkActivity.isShow){
				System.out.println("获得焦点");
				hideBtn();
			}
		}
	};
	/*初始化视图*/
	private void initView() {
		density=getResources().getDisplayMetrics().density;
		// Height minus 25 dp, e.g. density 2 and 1920 px gives 1920 - 50 = 1870.
		screenHeight=getResources().getDisplayMetrics().heightPixels-(int)(density*25);
		RelativeLayout.LayoutParams viewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		view=new RelativeLayout(this);
		view.setLayoutParams(viewLp);
		ViewGroup.LayoutParams recoBtnLp;
		if(whichBtn==0){
			// The left position uses a tall 30 x 90 dp button, the bottom position a wide 90 x 30
			// dp one.
			recoBtnLp = new ViewGroup.LayoutParams((int) (density * 30), (int) (density * 90));
		}else{
			recoBtnLp = new ViewGroup.LayoutParams((int) (density * 90), (int) (density * 30));
		}
		recoBtn=new Button(this);
		setRecoBtnBmg(false);
		recoBtn.setLayoutParams(recoBtnLp);
		recoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MsjSdkService.this, MsjSdkActivity.class);
				// Needed because the activity is started from a service context, which has no task
				// of its own.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		recoBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setRecoBtnBmg(true);
					break;
				case MotionEvent.ACTION_UP:
					setRecoBtnBmg(false);
					break;
				default:
					break;
				}
				// Returning false lets the click listener still get the tap after the image swap.
				return false;
			}
		});
		view.addView(recoBtn);
	}
	/*初始化WindowManager*/
	private void initWindow(){
		wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wmParams = new LayoutParams();
		wmParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
		wmParams.flags =LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
		if(whichBtn==0){
			wmParams.gravity = Gravity.LEFT | Gravity.TOP;
			wmParams.x = 0;
			// Top offset that centres the 90 dp tall button: with the numbers above, 1870 / 2 - 90
			// = 845 px, whose middle lands at 845 + 90 = 935.
			wmParams.y = (int) (screenHeight / 2 -45 * density);
		}else{
			wmParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		}
		wmParams.width = LayoutParams.WRAP_CONTENT;
		wmParams.height = LayoutParams.WRAP_CONTENT;
		wmParams.format=PixelFormat.RGBA_8888;
		wm.addView(view, wmParams);
	}
	/* 设置推荐位按钮背景图片*/
	private void setRecoBtnBmg(boolean pressed) {
		Bitmap bmp = null;
		switch (whichBtn) {
		case 0:
			if (pressed) {
				bmp = getRecoBtnBmg("reco_left_s.png");
			} else {
				bmp = getRecoBtnBmg("reco_left_n.png");
			}
			break;
		case 1:
			if (pressed) {
				bmp = getRecoBtnBmg("reco_bottom_s.png");
			} else {
				bmp = getRecoBtnBmg("reco_bottom_n.png");
			}
			break;
		default:
			break;
		}
		recoBtn.setBackgroundDrawable(new BitmapDrawable(bmp));
	}
	/* 获取推荐位背景图片 */
	private Bitmap getRecoBtnBmg(String name) { 
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(getAssets().open(name));
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap bmp = BitmapFactory.decodeStream(bis);
		try {
			if(bis!=null){
				bis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}
	/*显示推荐位*/
	public void showBtn(){
		if(view!=null){
			view.setVisibility(View.VISIBLE);
		}
	}
	/*隐藏推荐位*/
	public void hideBtn(){
		if(view!=null){
			view.setVisibility(View.GONE);
		}else{
			System.out.println("不起作用");
		}
	}
	public boolean isRunning() {
	     @SuppressWarnings("deprecation")
		List<RunningTaskInfo> taskInfos = mActivityManager.getRunningTasks(1);
	     if(taskInfos.isEmpty()){
	    	 return false;
	     }
	     String runningPackage=taskInfos.get(0).topActivity.getPackageName();
	     return runningPackage.equals(this.getApplicationContext().getPackageName());
	}
}
