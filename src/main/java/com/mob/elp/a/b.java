/*
 * Receives pushed message bundles, tracks which activity is resumed and fans messages out to
 * registered listeners. messageReceived reads msgType and workId, then hands type 1 to a c task
 * and type 2 to an a task on the shared cached pool g. The lifecycle callbacks keep
 * resumedActivity pointing at the activity on screen; onResumed also queues a b$b task and
 * delivers one entry from d_2. The static helpers either pass a message and the resumed activity
 * to com.mob.elp.b.a or park the message in b_3, and compute image sizes before loading.
 */
package com.mob.elp.a;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mob.elp.MobELP;
import com.mob.elp.PushMessage;
import com.mob.mcl.MCLSDK;
import com.mob.tools.utils.ActivityTracker;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class b implements MCLSDK.ELPMessageListener, ActivityTracker.Tracker {
	/**
	 * Set in onResumed and cleared in onPaused only when the pausing activity is this one, so a
	 * late pause of an older activity cannot clear a newer one.
	 */
	private Activity resumedActivity;
	private volatile static b instance;
	public static final ExecutorService g = Executors.newCachedThreadPool();
	
	/**
	 * Messages keyed by workId, filled by a(String, PushMessage) and by the static a when a
	 * message cannot be handed over.
	 */
	HashMap<String, PushMessage> b_3 = new HashMap<String, PushMessage>();
	/**
	 * Listeners keyed by workId; a(String, listener) adds, replaces or removes them.
	 */
	HashMap<String, MobELP.PushMessageListener> c = new HashMap<String, MobELP.PushMessageListener>();
	/**
	 * Messages keyed by workId that onResumed delivers to the listeners.
	 */
	HashMap<String, PushMessage> d_2 = new HashMap<String, PushMessage>();

	public String e;

	/**
	 * Double-checked locking, which works because instance is volatile.
	 */
	public static b b() {
		if (instance == null) {
			synchronized (b.class) {
				if (instance == null) {
					instance = new b();
				}
			}
		}
		return instance;
	}

	public void a(String currWorkId, MobELP.PushMessageListener listener) {
		// An empty or null id is ignored; a null listener unregisters that id.
		if (!TextUtils.isEmpty(currWorkId)) {
			if (listener == null) {
				c.remove(currWorkId);
			} else {
				c.put(currWorkId, listener);
			}
		}
	}

	public void a(String currWorkId, PushMessage pushMessage) {
		b_3.put(currWorkId, pushMessage);
	}

	@Override
	public boolean messageReceived(final Bundle msg) {
		if (msg != null) {
			try {
				final int msgType = msg.getInt("msgType");
				final String workId = msg.getString("workId");
				// Other msgType values are ignored, and false is returned in every case.
				if (msgType == 1) {
					g.execute(new c(this, msg, workId));
				} else if (msgType == 2) {
					g.execute(new a(this, msg, workId));
				}
			} catch (Throwable t) {
				com.mob.elp.d.d.a().a(t);
			}
			return false;
		} else {
			return false;
		}
	}

	@Override
	public void onCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onStarted(Activity activity) {
	}

	@Override
	public void onPaused(Activity activity) {
		if (resumedActivity == activity) {
			resumedActivity = null;
		}
	}

	@Override
	public void onStopped(Activity activity) {
	}

	@Override
	public void onSaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onDestroyed(Activity activity) {
	}

	@Override
	public void onResumed(Activity activity) {
		resumedActivity = activity;
		g.execute(new b$b(this));
		try {
			if (d_2 == null || d_2.size() <= 0) {
				return;
			}
			Iterator<String> iterator = d_2.keySet().iterator();
			// Takes a single entry and removes it before dispatch, so it is delivered once; any
			// other entries wait for later resumes.
			if (iterator.hasNext()) {
				String workId = iterator.next();
				PushMessage message = d_2.get(workId);
				d_2.remove(workId);
				a(message);
			}
		} catch (Throwable t) {
			com.mob.elp.d.d.a().a(t);
		}
	}

	final void a(PushMessage message) {
		// Each non-null listener gets its own callback posted through UIHandler with what 0, and
		// all of them receive the same PushMessage.
		Iterator<String> iterator = c.keySet().iterator();
		while (iterator.hasNext()) {
			final MobELP.PushMessageListener listener = c.get(iterator.next());
			if (listener != null) {
				UIHandler.sendEmptyMessage(0, new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						listener.messageReceived(message);
						return false;
					}
				});
			}
		}
	}

	public void a() {
		g.execute(new b$b(this));
	}

	private b() {
	}

	static void a(b manager, PushMessage message, String workId) {
		try {
			Dialog dialog = com.mob.elp.b.a.b().a();
			// With no resumed activity, or with a dialog already showing, the message is stored in
			// b_3 instead of being handed over.
			if (manager.resumedActivity == null || (dialog != null && dialog.isShowing())) {
				manager.b_3.put(workId, message);
				return;
			}
			com.mob.elp.b.a.b().a(manager.resumedActivity, message, workId);
		} catch (Throwable t) {
			com.mob.elp.d.d.a().a(t);
		}
	}

	static void a(b manager, Context context, PushMessage message, String workId) {
		try {
			com.mob.elp.d.e loader = new com.mob.elp.d.e();
			ArrayList<String> list = new ArrayList<String>();
			int screenWidth = ResHelper.getScreenWidth(context);
			// Sizes are in px; an unknown showType keeps 1x1 with an empty image list. E.g. at
			// 1080 px screen width and 3 px per dp, type 1 gives (1080-162)/4 = 229 by 180, type 2
			// 954x270, type 3 180x180, type 4 1044x300.
			int width = 1;
			int height = 1;
			if (message.unfold.showType == 1) {
				list.addAll(message.unfold.images);
				width = (screenWidth - ResHelper.dipToPx(context, 54)) / 4;
				height = ResHelper.dipToPx(context, 60);
			} else if (message.unfold.showType == 2) {
				list.add(message.unfold.image);
				height = ResHelper.dipToPx(context, 90);
				width = screenWidth - ResHelper.dipToPx(context, 42);
			} else if (message.unfold.showType == 3) {
				list.add(message.unfold.image);
				height = ResHelper.dipToPx(context, 60);
				width = height;
			} else if (message.unfold.showType == 4) {
				list.add(message.unfold.image);
				height = ResHelper.dipToPx(context, 100);
				width = screenWidth - ResHelper.dipToPx(context, 12);
			}
			loader.a(list, width, height, new d(manager, message, workId));
		} catch (Throwable t) {
			com.mob.elp.d.d.a().a(t);
			// On any failure, including a null unfold, the error is reported and the stored
			// message is deleted by workId.
			MCLSDK.deleteMsg(workId);
		}
	}

}
