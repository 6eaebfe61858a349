package app.recharge;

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

	@After
	public void stopServers() {
		if (server != null) server.stop();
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

		AlertDialog dialog = recharge(server.port(), "1111", "22");
		assertResult(dialog, "Success", "Recharge Successful");

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		assertTrue(received.get(0).hasExtra("start_registration"));
	}

	@Test
	public void refusedCardShowsInvalidInformation() throws Exception {
		server = new RechargeServer(0, "alice", "secret", "1111:22");
		assertResult(recharge(server.port(), "9999", ""), "Error", "Recharge Failed, Invalid Information");
	}

	private static AlertDialog recharge(int port, String cardNo, String cardSerial) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RechargeActivity.class)
				.putExtra("url", "http://127.0.0.1:" + port + "/")
				.putExtra("user", "alice")
				.putExtra("password", "secret")
				.putExtra("cardNo", cardNo)
				.putExtra("cardSerial", cardSerial);
		Robolectric.buildActivity(RechargeActivity.class, intent).setup();
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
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
