// Stand-in for the billing service; this host has no store. It answers unpaid: nothing is owned
// and every purchase ends as cancelled. Only a test's own call to setOwnedProducts marks a
// product as owned.
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PurchaseManager {
    /** The code the billing service reports when the user cancels a purchase. */
    public static final int USER_CANCELED = 1;
    private static final List<String> owned = new ArrayList<>();
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Listener {
        void onReady();

        void onPurchased(String productId, PurchaseDetails details);

        void onHistoryRestored();

        void onError(int errorCode, Throwable error);
    }

    /** For tests only: the products the store reports as owned. */
    public static void setOwnedProducts(String... productIds) {
        owned.clear();
        owned.addAll(Arrays.asList(productIds));
    }

    public static boolean isAvailable(Context context) {
        return true;
    }

    public PurchaseManager(Context context, String licenseKey, String merchantId, Listener listener) {
        this.listener = listener;
        handler.post(listener::onReady);
    }

    public List<String> getOwnedProducts() {
        return new ArrayList<>(owned);
    }

    public boolean purchase(Activity activity, String productId) {
        handler.post(() -> listener.onError(USER_CANCELED, null));
        return true;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
    }
}
