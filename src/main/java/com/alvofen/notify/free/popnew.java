package com.alvofen.notify.free;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plain service that incall stops when a call is answered or ends.
 */
public class popnew extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
