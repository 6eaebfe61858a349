/*
 * Drives RechargeActivity end to end under Robolectric against either the RechargeServer stub or a
 * scripted JDK HttpServer that replays fixed replies and records each request body. Each test
 * launches the activity with an Intent and pumps the main looper until a result AlertDialog
 * appears. It then checks the dialog's title and message, and the scripted tests also read the
 * recorded requests to check retries and resent nonces.
 */
package app.recharge;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.RechargeServer;

@RunWith(RobolectricTestRunner.class)
public class RechargeActivityTest {
	private RechargeServer server;
	private HttpServer scripted;
	/**
	 * Filled by the HTTP server's handler thread while the test thread reads it, hence a
	 * copy-on-write list.
	 */
	private final List<String> scriptedRequests = new CopyOnWriteArrayList<>();

	@After
	public void stopServers() {
		if (server != null) server.stop();
		if (scripted != null) scripted.stop(0);
	}

	@Test
	public void cardRechargeShowsSuccessAndOkBroadcastsRegistration() throws Exception {
		server = new RechargeServer(0, "alice", "secret", "1111:22");
		List<Intent> received = new CopyOnWriteArrayList<>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter("com.revesoft.itelmobiledialer.dialerguiintent"));

		// Card 1111 with serial 22 matches the card the stub was given as 1111:22.
		AlertDialog dialog = recharge(server.port(), "1111", "22");
		assertResult(dialog, "Success", "Recharge Successful");

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// LocalBroadcastManager delivers through a main-looper handler, so the looper must be
		// idled before the receiver has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		assertTrue(received.get(0).hasExtra("start_registration"));
	}

	@Test
	public void refusedCardShowsInvalidInformation() throws Exception {
		server = new RechargeServer(0, "alice", "secret", "1111:22");
		// 9999 is not among the stub's cards, so its serial lookup gives null, the stub answers
		// status=119, and the client shows invalid information.
		assertResult(recharge(server.port(), "9999", ""), "Error", "Recharge Failed, Invalid Information");
	}

	@Test
	public void cardRequestThatBreaksOffIsRetried() throws Exception {
		// The first reply hands out nonce n1, the null breaks the card request off, and the third
		// request, the retry, gets the success reply; three recorded requests mean exactly one
		// retry.
		int port = scriptedServer("status=110,nonce=n1", null, "status=118<br/>message=Card recharged");
		assertResult(recharge(port, "1111", "22"), "Success", "Recharge Successful");
		assertEquals(3, scriptedRequests.size());
	}

	@Test
	public void nonceReplyWhoseBodyBreaksOffShowsFailure() throws Exception {
		// The single empty reply sends headers and then breaks the body off, giving the bare
		// failure message without the invalid-information suffix.
		assertResult(recharge(scriptedServer(""), "1111", "22"), "Error", "Recharge Failed");
	}

	@Test
	public void freshNonceInReplyResendsCardRequestWithIt() throws Exception {
		// Request 0 gets nonce n1, request 1 is told to use n2 instead, and request 2 must carry
		// n2 and a password hash made with it; the final 119 ends the run as invalid information.
		int port = scriptedServer("status=110,nonce=n1", "status=110<br/>nonce=n2", "status=119<br/>message=Unknown card");
		assertResult(recharge(port, "1111", "22"), "Error", "Recharge Failed, Invalid Information");
		String resent = scriptedRequests.get(2);
		assertTrue(resent, resent.contains("nonce=n2"));
		assertTrue(resent, resent.contains("password=" + RechargeManager.md5Hash("n2", "alice", "secret")));
	}

	// Answers each request with the next reply; a null reply breaks the connection off unanswered,
	// an empty one breaks it off after the headers.
	private int scriptedServer(String... replies) throws IOException {
		Iterator<String> next = Arrays.asList(replies).iterator();
		scripted = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		scripted.createContext("/", exchange -> {
			scriptedRequests.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			String reply = next.next();
			if (reply == null) {
				throw new IOException("broken off");
			}
			if (reply.isEmpty()) {
				// A length of 0 announces a chunked body, so the client gets headers and then a
				// body that never ends properly.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().flush();
				throw new IOException("body broken off");
			}
			byte[] body = reply.getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		scripted.start();
		return scripted.getAddress().getPort();
	}

	private static AlertDialog recharge(int port, String cardNo, String cardSerial) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RechargeActivity.class)
				.putExtra("url", "http://127.0.0.1:" + port + "/")
				.putExtra("user", "alice")
				.putExtra("password", "secret")
				.putExtra("cardNo", cardNo)
				.putExtra("cardSerial", cardSerial);
		Robolectric.buildActivity(RechargeActivity.class, intent).setup();
		// The reply comes from a real local server, so the loop alternates idling the main looper
		// with 50 ms sleeps, at most 200 rounds, the 10 s in the failure message.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog extends AlertDialog, so the progress dialog shown while waiting has
			// to be skipped explicitly.
			if (dialog != null && !(dialog instanceof ProgressDialog)) {
				return dialog;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no result dialog within 10 s");
	}

	private static void assertResult(AlertDialog dialog, String title, String message) {
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
	}
}
