/*
 * Drives the account flows through real activities under Robolectric, against a BackendServer
 * started once for the class. The flows are device registration at app start, the register form
 * and email-link validation, login with server errors, silent re-login after the session cookies
 * are cleared, sign-out, and the API response handlers. Each test instance builds a unique email
 * from nanoTime, so repeated registrations on the shared server don't collide. Tests wait for
 * asynchronous work with the inherited idleUntil and read results from alerts, toasts, the
 * AccountManager and Statics.
 */
package com.avos.mixbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.avos.mixbit.api.datalayer.ApiHttpResponseHandler;
import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandler;
import com.avos.mixbit.api.domain.VideoProjectList;
import com.avos.mixbit.api.domain.VideoUser;
import com.avos.mixbit.serverconnection.UploadService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import standin.BackendServer;

/** The account jobs through their screens against the stand-in backend. */
public class AccountJobsTest extends AppTest {

	/**
	 * Static, so one server serves every test; its root folder also serves plain files, as the
	 * list.json check shows.
	 */
	private static final BackendServer SERVER = BackendServer.start();
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * A fresh address for each test, since JUnit makes a new instance for every test method.
	 */
	private final String email = "u" + System.nanoTime() + "@example.com";

	@Before
	public void setUp() {
		// Clears the start-up results MainActivity sets, so each wait below sees only this start.
		Statics.DEVICE_STATUS = null;
		Statics.INITIALIZATION_COMPLETE = null;
	}

	/** Fills the fields (id, text, ...), clicks the button and returns the message of the alert it leads to. */
	private static String submit(Activity a, int button, Object... fields) throws InterruptedException {
		// The fields come in pairs of view id then text; only the listed views change, and the
		// others keep their text.
		for (int i = 0; i < fields.length; i += 2) {
			((TextView) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		return alertAfter(a, button);
	}

	/**
	 * Builds a new register screen for each call, so earlier attempts leave no text behind.
	 */
	private String register(String password, String again) throws InterruptedException {
		return submit(Robolectric.buildActivity(ActivityRegister.class).setup().get(), R.id.register_register_btn,
				R.id.register_username_edittext, email, R.id.register_password_edittext, password,
				R.id.register_password_type_again_edittext, again);
	}

	@Test
	public void startRegistersDeviceThenStartsUploads() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until the start sequence sets its completion flag.
		idleUntil(() -> Statics.INITIALIZATION_COMPLETE != null);
		// The device status and proxy flag are set by the device registration at start.
		assertEquals("U", Statics.DEVICE_STATUS);
		assertTrue(Statics.PROXY_UPLOADS);
		assertEquals(UploadService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

		// without a device id the server refuses the device; the start completes all the same
		setUp();
		// Removing the device id makes the server refuse the device registration.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(() -> Statics.INITIALIZATION_COMPLETE != null);
		assertNull(Statics.DEVICE_STATUS);
		assertEquals(UploadService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void registerChecksFormThenLinkValidates() throws Exception {
		// Each call builds a new screen. The fourth call succeeds and adds an account, so the
		// fifth, with the same email, is refused.
		assertEquals("Please input a password.", register("", ""));
		assertEquals("Please choose a valid password of 8 characters or more.", register("short", "short"));
		assertEquals("The two passwords do not match.", register("password1", "password2"));
		assertEquals("Please open the email to complete your account registration.", register("password1", "password1"));
		// The successful registration leaves an account of the app's type named by the email.
		Account account = AccountManager.get(app).getAccountsByType("com.avos.mixbit")[0];
		assertEquals(email, account.name);
		assertEquals("This email address is registered already.", register("password2", "password2"));

		// The server builds the validation link for this address; opening it as a VIEW intent into
		// MainActivity reports the validation in a toast.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(SERVER.validationLink(email))).putExtra("from", "mail");
		Robolectric.buildActivity(MainActivity.class, link).setup();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Your email address is validated.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginShowsServerErrorThenSignsInAndOut() throws Exception {
		// Registering adds an account; it is removed so the login screen starts signed out.
		register("password1", "password1");
		AccountManager accounts = AccountManager.get(app);
		accounts.removeAccountExplicitly(accounts.getAccountsByType("com.avos.mixbit")[0]);
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		// The same screen is reused, and each submit changes only the listed fields, so the email
		// typed in the second call stays for the third.
		assertEquals("Please type in your email address.", submit(login, R.id.login_login_btn, R.id.login_username_edittext, ""));
		assertEquals("Wrong email address or password.", submit(login, R.id.login_login_btn,
				R.id.login_username_edittext, email, R.id.login_password_edittext, "password2"));
		assertEquals("Welcome back to MixBit.", submit(login, R.id.login_login_btn, R.id.login_password_edittext, "password1"));
		// A successful login starts UploadService, as app start does.
		assertEquals(UploadService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());

		// the account keeps the server's password hash, which the silent login below sends
		assertNotEquals("password1", accounts.getPassword(accounts.getAccountsByType("com.avos.mixbit")[0]));

		// an expired session: the request logs in again silently with that hash and goes through
		app.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE).edit().clear().commit();
		// The array slot lets the anonymous handler hand its result out. Either callback fills it,
		// so the wait also ends on failure.
		final Object[] mine = new Object[1];
		login.getMixbitApi().getVideosByAccountAsync(null, 10L, login.getAndroidId(), new AsyncApiResponseHandler<VideoProjectList>() {
			public void onSuccess(VideoProjectList list) { mine[0] = list; }
			public void onFail(ApiResponse resp, String error) { mine[0] = resp; }
		});
		idleUntil(() -> mine[0] != null);
		// A refused request would leave the ApiResponse in the slot and fail this check.
		assertTrue(mine[0] instanceof VideoProjectList);

		ActivityLogout logout = Robolectric.buildActivity(ActivityLogout.class).setup().get();
		assertEquals(email, ((TextView) logout.findViewById(R.id.logout_email)).getText().toString());
		// Clicking sign-out first asks for confirmation in an alert.
		assertEquals("Are you sure you want to sign out?", submit(logout, R.id.logout_logout_btn));
		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for a new dialog, which carries the sign-out result.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
		assertEquals("You have successfully logged out of your MixBit account.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Sign-out removes the account and empties the cookie store.
		assertEquals(0, accounts.getAccountsByType("com.avos.mixbit").length);
		assertTrue(app.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	/** A reply through ApiHttpResponseHandler: the success, or the error's text, or the failure's body. */
	private static String reply(String url, RequestParams params) throws InterruptedException {
		final String[] got = new String[1];
		// Posts straight through AsyncHttpClient, so only the handler's parsing of the reply is
		// under test.
		new AsyncHttpClient().post(url, params, new ApiHttpResponseHandler<VideoUser>(VideoUser.class) {
			public void onSuccess(VideoUser u) { got[0] = "signed in " + u; }
			public void onFail(ApiResponse resp, String error) { got[0] = error; }
			public void onFailure(Throwable e, String body) { got[0] = body; }
		});
		idleUntil(() -> got[0] != null);
		return got[0];
	}

	@Test
	public void apiHandlersReportFailuresAndKnowTheirType() throws Exception {
		// A login that sends only an email gets the server's error text through onFail.
		assertEquals("Wrong email address or password.", reply("https://api.clipservice.example/api/v1/msee/account/login",
				new RequestParams(Collections.singletonMap("email", email))));
		// A file written into the server's root is served back. "[1]" is neither a user nor an
		// error object, so the raw body comes through the failure path.
		Files.write(SERVER.root.resolve("list.json"), "[1]".getBytes());
		assertEquals("[1]", reply("https://downloads.example/list.json", null));

		// the handler's type is looked up once per handler class, whatever type it names
		Map<?, ?> cache = ReflectionHelpers.getStaticField(AsyncApiResponseHandler.class, "classCache");
		int before = cache.size();
		for (int i = 0; i < 2; i++) {
			// Each pass makes an instance of the same anonymous class; List<VideoUser> resolves to
			// the raw List, and the second pass hits the cache.
			assertEquals(List.class, new PublishJobsTest.Reply<List<VideoUser>>() {}.getClazz());
		}
		// One new entry for two instances shows the cache is kept per class.
		assertEquals(before + 1, cache.size());
	}
}
