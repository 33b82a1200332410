/*
 * Runs once at application start: initializes Fresco, then caches the device name in the static
 * deviceName, logging a TpTimer timing after each step. deviceName holds "Android Device" until
 * onCreate replaces it.
 */
package rils.apps.touchportal;

import androidx.multidex.MultiDexApplication;

import com.facebook.drawee.backends.pipeline.Fresco;

import rils.apps.touchportal.testing.TpTimer;

public class TouchPortalApplication extends MultiDexApplication {
	public static String deviceName = "Android Device";
	
	public TouchPortalApplication() {
		super();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		TpTimer.INSTANCE.showTimings("Start Application");
		Fresco.initialize(this);
		TpTimer.INSTANCE.showTimings("Fresco initialized");
		
		deviceName = ToolUtil.getDeviceName(this);
		TpTimer.INSTANCE.showTimings("Devicename retrieved");
	}
}
