// Stand-in for the logger that RechargeManager calls under this obfuscated name:
// it writes to android.util.Log, formatting the message only when arguments are given.
package t5;

import android.util.Log;

public final class a_2 {
	private static final String TAG = "Recharge";

	private a_2() {}

	private static String text(String message, Object... args) {
		return args.length == 0 ? message : String.format(message, args);
	}

	public static void b(String message, Object... args) {
		Log.d(TAG, text(message, args));
	}

	public static void e(String message, Object... args) {
		Log.e(TAG, text(message, args));
	}

	public static void f(String message, Object... args) {
		Log.i(TAG, text(message, args));
	}

	public static void g(String message, Object... args) {
		Log.v(TAG, text(message, args));
	}
}
