package cn.bridera.album.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Alipay billing service (its SDK and merchant can't be had here): every payment
 * answers unpaid. Only a test's own call to setPaid may change that.
 */
public class Alipay {

	public static final int RESULT_PAID = 10001;
	public static final int RESULT_UNPAID = 6001;

	/**
	 * Static, so setPaid affects every Alipay instance and all later payments until it is called
	 * again.
	 */
	private static boolean paid;

	public interface ResultListener {
		void result(int resultCode);
	}

	/**
	 * None of the arguments are kept.
	 */
	public Alipay(Context context, String subject, String body, int price, int n) {
	}

	// 仅供测试
	public static void setPaid(boolean paid) {
		Alipay.paid = paid;
	}

	/**
	 * The result is always posted to the main thread, never delivered inside pay itself. listener
	 * must not be null.
	 */
	public void pay(final ResultListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.result(paid ? RESULT_PAID : RESULT_UNPAID);
			}
		});
	}
}
