/*
 * Gives Java access to the native editing engine as a single shared object. Loading the class
 * loads two native libraries; get builds the instance on its first call and starts the engine with
 * the files directory, used as both cache and data directory, and a thumbnail size from resources.
 * callback sends its arguments as a local broadcast with the action "callback", the type being one
 * of the CALLBACK_ values. The other methods are native calls into the engine.
 */
package com.pridatix.edit;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.pridatix.phed.R;

public class Edit {

	/**
	 * The application context taken from the caller, used to reach LocalBroadcastManager.
	 */
	Context appContext;
	private static Edit instance;

	public static final int CALLBACK_IMAGE_READY = 1;
	public static final int CALLBACK_RENDER_READY = 2;
	public static final int CALLBACK_SIZE_CHANGED = 3;
	public static final int CALLBACK_SAVE_DONE = 4;

	public static final int VIEW_STYLE_NORMAL = 1;
	public static final int VIEW_STYLE_CROP = 2;
	public static final int VIEW_STYLE_ROT = 3;
	public static final int VIEW_STYLE_SPLIT = 4;

	static {
		System.loadLibrary("exifShared");
		System.loadLibrary("PridatixEngine");
	}

	/**
	 * Later calls return the existing instance and ignore their argument; only the first call
	 * reads the context.
	 */
	public static Edit get(Context context) {
        if (instance == null) {
			instance = new Edit(context.getApplicationContext());
			int thumbSize = Math.round(context.getResources().getDimension(R.dimen.fui_thumb_dim));
			String tmpDir = ImageUtils.getFilesDirPath(context);
			instance.init(context, context.getAssets(), tmpDir, tmpDir, thumbSize);
		}
        return instance;
    }

	private Edit(Context context) {
		appContext = context;
	}

	public void callback(int type, int intArg0, int intArg1, String strArg0, String strArg1) {
		Intent intent = new Intent("callback");
		intent.putExtra("type", type);
		intent.putExtra("intArg0", intArg0);
		intent.putExtra("intArg1", intArg1);
		intent.putExtra("strArg0", strArg0);
		intent.putExtra("strArg1", strArg1);
		// Delivered within this app only, to receivers registered for "callback".
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	public native void init(Context context, Object assetManager, String cacheDir, String dataDir, int thumbSize);
	public native void set(FuiWidget.Args args);
	public native void surface(int width, int height);
	public native void filterThumb(Bitmap bitmap, int scale);
	public native void context(String name);
	public native void setView(int style, float aspect);
	public native void draw();
	public native void resume();
	public native void pause();
	public native void save();
	public native void create();
	public native void destroy();
	public native int  push(String name, FuiWidget.Args args);
	public native boolean pop();
	public native int count();
	public native void setPanAndZoom(float panX, float panY, float zoom);
	public native void requestRenderCallback();
}
