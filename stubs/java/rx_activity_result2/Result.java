/* Stand-in for RxActivityResult (rx_activity_result2), which no registry serves here: only the
 * members this app calls. */
package rx_activity_result2;

import android.content.Intent;

/** What came back from a started activity. */
public class Result<T> {
    private final Intent data;

    Result(Intent data) {
        this.data = data;
    }

    public Intent data() {
        return data;
    }
}
