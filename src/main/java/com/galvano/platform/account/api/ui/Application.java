package com.galvano.platform.account.api.ui;

import android.graphics.Bitmap;

/** State shared with the hosted account screens. */
public class Application {
	/** Drawn behind JoypleMainActivity, then recycled and cleared when it closes. */
	public static Bitmap backgroundImage;
	/** True while the hosted login UI (request 15002) is open. */
	public static boolean mainFlag;
}
