/* A stand-in for the ad SDK that a host app ships beside this SDK: no ad server, only the calls
 * that the SDK makes, each printed. The server's two answers are the fields below. */
package com.haier;

import android.app.Activity;
import android.content.Context;

public class TheConnect {
	public static boolean showAd=true;//广告开关
	public static int updateStatus=1;//更新状态（0：有更新）
	private static TheConnect instance;
	public static TheConnect getInstance(Context context) {
		if(instance==null){
			instance=new TheConnect();
		}
		return instance;
	}
	public void update(Context context, IUpdateListener listener) {
		System.out.println("update: status "+updateStatus);
		listener.onUpdateReturned(updateStatus);
	}
	public void showUpdateDialog(Activity activity) {
		System.out.println("showUpdateDialog: "+activity.getClass().getName());
	}
	public void getPushAd() {
		System.out.println("getPushAd");
	}
	public boolean isShowAd() {
		System.out.println("isShowAd: "+showAd);
		return showAd;
	}
	public void showAppOffers(Context context, boolean flag) {
		System.out.println("showAppOffers: "+context.getClass().getName()+", "+flag);
	}
}
