/* A stand-in for the ad SDK's update callback, which a host app ships beside this SDK. */
package com.haier;

public interface IUpdateListener {
	void onUpdateReturned(int updateStatusCode);
}
