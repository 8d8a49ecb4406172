/*
 * Stand-in for the Baidu location SDK (LocSDK 3.x): only the members the app calls.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
