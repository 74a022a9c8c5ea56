package com.avos.mixbit.serverconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import com.avos.mixbit.MixBitApiServiceCallback;
import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandler;
import com.avos.mixbit.api.domain.VideoUser;
import com.loopj.android.http.Contexter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MixbitApiTest {

	private HttpServer server;
	private MixbitApi api;
	private volatile String loginBody;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/v1/msee/account/login", ex -> {
			loginBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/");
			reply(ex, "{\"pkg\":{\"username\":\"a@b.c\"},\"status\":\"success\"}");
		});
		server.createContext("/api/v1/msee/account/validate_email/", ex -> {
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			reply(ex, ex.getRequestURI().getPath().endsWith("/gone") ? "{\"error\":\"gone\",\"pkg\":null,\"status\":\"not_found\"}"
					: "session=s1".equals(cookie) ? "{\"pkg\":{\"username\":\"u1\"},\"status\":\"success\"}"
					: "{\"pkg\":null,\"status\":\"expired_session\"}");
		});
		server.start();
		Contexter contexter = () -> app;
		api = new MixbitApi("http://127.0.0.1:" + server.getAddress().getPort(), "test", false, contexter);
		api.setSilentReauthCallback(new MixBitApiServiceCallback(api, contexter));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void reply(HttpExchange ex, String body) throws IOException {
		ex.getResponseHeaders().add("Content-Encoding", "gzip");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = new GZIPOutputStream(ex.getResponseBody());
		out.write(body.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	private Object validate(String token) throws InterruptedException {
		final Object[] result = new Object[1];
		api.validateEmailTokenAsync(token, "dev1", new AsyncApiResponseHandler<VideoUser>() {
			public void onSuccess(VideoUser user) { result[0] = user; }
			public void onFail(ApiResponse resp, String error) { result[0] = resp; }
		});
		for (int i = 0; i < 500 && result[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return result[0];
	}

	@Test
	public void expiredSessionLogsInWithStoredAccountAndRepeats() throws Exception {
		AccountManager.get(app).addAccountExplicitly(new Account("a@b.c", "com.avos.mixbit"), "hash1", null);
		assertEquals("u1", ((VideoUser) validate("t1")).getUsername());
		assertTrue(loginBody, loginBody.contains("email=a%40b.c") && loginBody.contains("password=hash1"));
		assertTrue(api.isAuthenticated());
	}

	@Test
	public void nonSuccessStatusReachesOnFail() throws Exception {
		ApiResponse resp = (ApiResponse) validate("gone");
		assertEquals(ApiResponse.ResultCode.not_found, resp.getStatus());
		assertEquals("gone", resp.getError());
	}
}
