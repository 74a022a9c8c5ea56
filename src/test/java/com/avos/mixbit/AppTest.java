package com.avos.mixbit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.avos.mixbit.project.ProjectManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Base of the app's tests: each test runs as a new process of the app on a device with an id. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void device() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
	}

	/** ProjectManager's singleton holds this test's database: drop it, as a new process would. */
	@After
	public void newProcess() {
		ReflectionHelpers.setStaticField(ProjectManager.class, "mInstance", null);
	}

	/** Runs the main looper until done holds (replies come from other threads), 5 s at most. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
