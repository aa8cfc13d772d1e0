/*
 * Keeps its own back stack of activity controllers and a map of running service controllers. After
 * every action it calls settle, which drains the intents the app queued on Robolectric's shadow
 * application and brings up or tears down the matching components. Intents for other apps are kept
 * in handedOn rather than run. screen renders the top activity, the dialog, toasts, notifications
 * and handed-on intents as text lines. tap, type and assertShows work against that text by whole
 * lines. The constructor swaps the AsyncTask executor for the whole test.
 */
package com.dordarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone that the app runs on under Robolectric: it opens the activities and runs the
 * services that the app starts, keeps the back stack and the list of running services, takes
 * the calls handed to it, and reads out the screen. Background tasks run to their end at once.
 */
class Phone {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The front of the deque is the top screen: push, peek and pop all work there.
	 */
	final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Keyed by class name, with one controller per service class. Insertion order is kept, so
	 * listServices reports services in start order.
	 */
	final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/** The intents handed to other apps, such as the phone's calls. */
	final List<Intent> handedOn = new ArrayList<>();
	/**
	 * Counts the toasts that screen has already printed, so each reading shows only new ones.
	 */
	private int toasts = 0;

	Phone() {
		// Background work runs inline on the calling thread, so a task finishes within the tap
		// that started it. Its result is delivered through the main looper, which settle idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Opens the activity that the manifest names MAIN/LAUNCHER. */
	Activity launch() {
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle();
		return top();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	Activity top() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed dialog can still be the latest one ShadowDialog knows, so only a showing
		// dialog counts.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Taps the dialog button, row, button or label that shows the text, or the view of that id name. */
	void tap(String label) {
		// Dialog buttons are tried first, then list rows, then any other view. A label on both a
		// dialog button and the screen behind the dialog therefore taps the button.
		Dialog dialog = dialog();
		if (dialog instanceof AlertDialog) {
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				Button button = ((AlertDialog) dialog).getButton(which);
				if (button != null && label.equals(button.getText().toString())) {
					button.performClick();
					settle();
					return;
				}
			}
		}
		View screen = top().getWindow().getDecorView();
		for (AdapterView<?> list : collect(screen, AdapterView.class, new ArrayList<>())) {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				// The leading newline, plus the newline after each line, makes the label match
				// only a whole line of the row, never part of a longer one.
				StringBuilder text = new StringBuilder("\n");
				read(row, text, new int[] { 0 });
				if (text.indexOf("\n" + label + "\n") >= 0) {
					// The row comes fresh from getView and is not attached to the list. The click
					// listener still gets the row's position and its adapter id.
					list.performItemClick(row, i, list.getAdapter().getItemId(i));
					settle();
					return;
				}
			}
		}
		View view = find(screen, label);
		if (view == null) {
			throw new IllegalArgumentException("Nothing shows " + label);
		}
		view.performClick();
		settle();
	}

	/** Types into the screen's text field number n, counted from 1. */
	void type(int n, String text) {
		// Counts only shown text fields, in view-tree order. setText fires the app's text watchers
		// before settle runs.
		collect(top().getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(n - 1).setText(text);
		settle();
	}

	/** Back closes the screen, as it did on the phones that the app was written for. */
	void back() {
		top().finish();
		settle();
	}

	void waitSeconds(int seconds) {
		// Moves elapsedRealtime, the clock the call screen times with. settle then runs any looper
		// work that has become due.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
		settle();
	}

	/** Carries out what the app asked for: started and stopped services and activities, finished screens. */
	void settle() {
		// The whole pass repeats until nothing changes, because each step can queue more: a
		// started service can start an activity, and a resumed screen can finish itself.
		boolean changed = true;
		while (changed) {
			// Idling first runs posted work, such as task results, before the queued intents are
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			changed = false;
			Intent intent;
			// Services are handled before activities, so a service's database writes are done
			// before a new screen reads them in onResume.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				startService(intent);
				changed = true;
			}
			while ((intent = shadowOf(app).getNextStoppedService()) != null) {
				stopService(intent.getComponent().getClassName());
				changed = true;
			}
			// Iterates a copy, because stopService removes entries from the map.
			for (String name : new ArrayList<>(services.keySet())) {
				if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
					stopService(name);
					changed = true;
				}
			}
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				open(intent);
				changed = true;
			}
			// Only the top is checked on each pass. A chain of finishing screens unwinds one per
			// pass, and the screen beneath is restarted and resumed.
			if (!stack.isEmpty() && top().isFinishing()) {
				stack.pop().pause().stop().destroy();
				if (!stack.isEmpty()) {
					stack.peek().restart().resume();
				}
				changed = true;
			}
		}
	}

	void open(Intent intent) {
		ComponentName component = intent.getComponent();
		// Intents with no component, such as ACTION_CALL, or aimed at another package are
		// recorded, not run.
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			handedOn.add(intent);
			return;
		}
		// A screen that finished and then started another, as the dial screen does, is destroyed
		// rather than left under the new one.
		if (!stack.isEmpty() && top().isFinishing()) {
			stack.pop().pause().stop().destroy();
		} else if (!stack.isEmpty()) {
			stack.peek().pause().stop();
		}
		// setup takes the new activity through create, start and resume.
		stack.push(Robolectric.buildActivity(load(component.getClassName()).asSubclass(Activity.class), intent).setup());
	}

	private void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> service = services.get(name);
		// A second start of the same class reuses the controller, so onCreate runs once and only
		// the start command repeats.
		if (service == null) {
			service = Robolectric.buildService(load(name).asSubclass(Service.class), intent).create();
			services.put(name, service);
			listServices();
		}
		// Every start passes flags 0 and start id 1.
		service.withIntent(intent).startCommand(0, 1);
	}

	private void stopService(String name) {
		ServiceController<? extends Service> service = services.remove(name);
		if (service != null) {
			// destroy runs onDestroy, where the call service cancels its notification. A name that
			// is not running is ignored.
			service.destroy();
			listServices();
		}
	}

	/** The running services, as ActivityManager.getRunningServices tells them. */
	private void listServices() {
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (String name : services.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, name);
			running.add(info);
		}
		// Handed to the shadow ActivityManager, so getRunningServices reports exactly the services
		// in the map.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}

	private static Class<?> load(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the screen shows: its views, list rows, dialog, new toasts, notifications and calls. */
	String screen() {
		// Reading has side effects: only new toasts are printed, and handedOn is emptied, so each
		// handed-on intent appears in one reading only.
		StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + ": " + top().getTitle() + " ==\n");
		read(top().getWindow().getDecorView(), out, new int[] { 0 });
		Dialog dialog = dialog();
		if (dialog instanceof AlertDialog) {
			out.append("dialog:\n");
			read(dialog.getWindow().getDecorView(), out, new int[] { 0 });
		}
		// Each new toast is printed with the latest toast's text, so two toasts between readings
		// show the second one's text twice.
		for (; toasts < ShadowToast.shownToastCount(); toasts++) {
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			out.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
					.append(" - ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		for (Intent intent : handedOn) {
			out.append("handed to the phone: ").append(intent.getAction()).append(' ').append(intent.getData()).append('\n');
		}
		handedOn.clear();
		return out.toString();
	}

	/** Fails unless the screen shows each of the lines. */
	void assertShows(String... lines) {
		// The prefixed newline lets the first line of the screen match as a whole line too.
		String screen = "\n" + screen();
		for (String line : lines) {
			if (!screen.contains("\n" + line + "\n")) {
				throw new AssertionError("No line \"" + line + "\" on" + screen);
			}
		}
	}

	private void read(View view, StringBuilder out, int[] field) {
		// An invisible view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				read(adapter.getView(i, null, (ViewGroup) view), row, field);
				// A row's lines are trimmed, joined with "|" and prefixed with "  - ". The field
				// counter is shared, so a text field inside a row continues the screen's
				// numbering.
				out.append("  - ").append(row.toString().trim().replace('\n', '|')).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				read(((ViewGroup) view).getChildAt(i), out, field);
			}
		} else if (view instanceof EditText) {
			out.append("[field ").append(++field[0]).append(": ").append(((EditText) view).getText()).append("]\n");
		} else if (view instanceof Button && ((Button) view).getText().length() > 0) {
			out.append('[').append(((Button) view).getText()).append(view.isEnabled() ? "" : " (disabled)").append("]\n");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageButton || view instanceof Button) {
			out.append('[').append(name(view)).append("]\n");
		}
	}

	private static View find(View view, String label) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Text fields are excluded, so a typed value is never mistaken for a label.
		if (label.equals(name(view))
				|| view instanceof TextView && !(view instanceof EditText) && label.equals(((TextView) view).getText().toString())) {
			return view;
		}
		// Lists are not searched here; tap matches their rows before this search runs.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String name(View view) {
		// Ids of zero or below, such as View.NO_ID, have no entry name.
		if (view.getId() <= 0) {
			return null;
		}
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static <T> List<T> collect(View view, Class<T> type, List<T> found) {
		// isShown needs the view and all its ancestors visible. A matching view's children are not
		// searched, so a nested match is not collected twice.
		if (type.isInstance(view) && view.isShown()) {
			found.add(type.cast(view));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		return found;
	}
}
