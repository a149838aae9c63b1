/*
 * Stand-in for the push notification service (a server that cannot be had here): each
 * notification it is handed is written to the log under the tag "PushService".
 */
package cloudfunctions;

import android.util.Log;

public final class PushService {
    private PushService() {
    }

    public static void send(String token, String title, String body) {
        Log.i("PushService", "to " + token + ": " + title + ": " + body);
    }
}
