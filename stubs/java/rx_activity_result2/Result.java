/* Stand-in for RxActivityResult (rx_activity_result2), which no registry serves here: only the
 * members this app calls. */
package rx_activity_result2;

import android.content.Intent;

/** What came back from a started activity. */
public class Result<T> {
    private final T targetUI;
    private final int resultCode;
    private final Intent data;

    Result(T targetUI, int resultCode, Intent data) {
        this.targetUI = targetUI;
        this.resultCode = resultCode;
        this.data = data;
    }

    public T targetUI() {
        return targetUI;
    }

    public int resultCode() {
        return resultCode;
    }

    public Intent data() {
        return data;
    }
}
