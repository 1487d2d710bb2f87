/*
 * Hooks the SDK into a host context: registers an update check, requests a push ad, stores the
 * button position and starts MsjSdkService.
 */
package com.nortazo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.haier.IUpdateListener;
import com.haier.TheConnect;

public class MsjSdkUtils {
	public static Context mContext;
	@SuppressWarnings("static-access")
	public static void setMsjSdk(Context context,int whichBtn) {
		mContext=context;
		initUpdateInterface(context);
		TheConnect.getInstance(context).getPushAd();//获得广告
		// Set before startService because the service reads whichBtn when it builds the button.
		MsjSdkService.whichBtn=whichBtn;//设置按钮位置（0：左边居中位置，1：底部右下角位置）
		startService(mContext);
	}
	private static void initUpdateInterface(final Context context) {
		TheConnect.getInstance(context).update(context,new IUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatusCode) {
				switch (updateStatusCode) {
				case 0:
					// Status 0 casts the stored context to Activity, so callers must pass an
					// Activity.
					TheConnect.getInstance(context).showUpdateDialog((Activity) context);
					break;
				default:
					break;
				}
			}
		});
	}
	public static void startService(Context context){
		context.startService(new Intent(context,MsjSdkService.class));
	}
}
