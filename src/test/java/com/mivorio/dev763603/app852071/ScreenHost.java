/*
 * Gives a screen under test a host like a device's. It creates one AudioService and hands its
 * binder to every bindService for that class, so the screen and the test share one service. launch
 * starts only activities that the package lists as MAIN/LAUNCHER and takes them through their full
 * start-up. It then calls run, which starts, one at a time, the services that were only recorded
 * as started, and idles the main looper around each. ManagedDialogs is a shadow that a test class
 * opts into.
 */
package com.mivorio.dev763603.app852071;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part for a screen, which Robolectric leaves to the test: it binds the screen to a
 * running AudioService and runs the services the screen starts, as Android would.
 */
final class ScreenHost {
	/**
	 * Managed dialogs as Android shows them: each showDialog prepares the dialog again
	 * (onPrepareDialog), where Robolectric prepares it only when it creates it. A test class that
	 * shows a dialog twice names this shadow in its @Config.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// getDialogById finds only a dialog created by an earlier show. On the first show this
			// gives null, and super both creates and prepares the dialog, so it is not prepared
			// twice.
			Dialog dialog = getDialogById(id);
			if (dialog != null) {
				// onPrepareDialog is protected, so it is called by reflection. It runs before
				// super shows the dialog, so the dialog appears with the new state.
				ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
						ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
			}
			return super.showDialog(id, args);
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioService> audio;
	private int startId;

	ScreenHost() {
		// The service is only created here. It gets onStartCommand later, when run finds the
		// screen's startService intents.
		audio = Robolectric.buildService(AudioService.class).create();
		// onBind is called once, and that one binder answers every bind to AudioService, so all
		// binds reach this service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(new Intent(app, AudioService.class)));
	}

	/** Starts the screen from its launcher entry (the manifest's MAIN/LAUNCHER), then runs what it started. */
	<T extends Activity> ActivityController<T> launch(Class<T> screen) {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
			// Activities are matched by full class name. A screen without a launcher entry matches
			// nothing and ends at the exception below.
			if (entry.activityInfo.name.equals(screen.getName())) {
				Intent intent = Intent.makeMainActivity(new ComponentName(app, screen)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
				// startService calls made during setup are only recorded; run makes them happen
				// before the controller is returned.
				run();
				return controller;
			}
		}
		throw new IllegalArgumentException(screen.getName() + " is no launcher entry of the manifest");
	}

	/** Runs the services started so far, one after the other, until none is left. */
	@SuppressWarnings("unchecked")
	void run() {
		// Idling first lets posted work that starts services record them before the queue is read.
		shadowOf(getMainLooper()).idle();
		// getNextStartedService removes what it returns. Services started by the ones run here
		// join the same queue, so the loop ends only when none is left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				// startId counts over the host's whole life, so the first start gets 1 and the
				// second gets 2. Each onStartCommand therefore sees a new id.
				audio.withIntent(intent).startCommand(0, ++startId);
			} else {
				try {
					// Any other service is a new instance on every start, with start id 1.
					TestSupport.start((Class<Service>) Class.forName(name), intent);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			// Idling after each service lets its broadcasts and posted work arrive before the next
			// service starts.
			shadowOf(getMainLooper()).idle();
		}
	}
}
