/*
 * Handler that passes each message to an IOnHandlerMessage reached only through a WeakReference,
 * so queued messages do not keep that receiver reachable; once it is collected, later messages are
 * dropped.
 */
package com.obsavel.watchair.android.mobile.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakRefHandler extends Handler {

	/**
	 * Removes every pending message with this what before posting, so repeated calls keep only the
	 * latest one queued; returns false only for a null handler.
	 */
	public static final boolean sendHandler(WeakRefHandler handler, int what,
			int iArg1, int iArg2, Object obj, long timeDelay) {
		boolean ret = false;
		if (handler != null) {
			handler.removeMessages(what);
			final Message message = Message.obtain(handler, what, iArg1, iArg2,
					obj);
			handler.sendMessageDelayed(message, timeDelay);
			ret = true;
		}
		return ret;

	}

	/**
	 * Stop the Handler Messages
	 * @param handler Handler instance.
	 * @param what what
	 */
	public static final boolean stopHandler(WeakRefHandler handler, int what) {
		boolean ret = false;
		if (handler != null) {
			handler.removeMessages(what);
			ret = true;
		}
		return ret;
	}

	
	private final WeakReference<IOnHandlerMessage> mHandlerActivity;

	public WeakRefHandler(IOnHandlerMessage hMessage) {
		mHandlerActivity = new WeakReference<IOnHandlerMessage>(hMessage);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		IOnHandlerMessage activity = mHandlerActivity.get();
		if (activity != null) {
			activity.handleMessage(msg);
		}
	}
}
