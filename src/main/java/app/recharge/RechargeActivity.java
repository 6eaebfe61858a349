/*
 * Reads the server url, the account user and password, and the card number and serial from the
 * launching Intent's extras, and hands all five to a new RechargeManager once the activity is
 * created; an absent extra arrives as null.
 */
package app.recharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import timber.log.Timber;

// The start: recharges with the card that the Intent's extras give; the progress and result dialogs are what it shows.
public final class RechargeActivity extends Activity {
	static { // Timber logs nowhere until a tree is planted: this one writes to logcat
		Timber.plant(new Timber.DebugTree());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		new RechargeManager(this).startRecharge(intent.getStringExtra("url"), intent.getStringExtra("user"),
				intent.getStringExtra("password"), intent.getStringExtra("cardNo"), intent.getStringExtra("cardSerial"));
	}
}
