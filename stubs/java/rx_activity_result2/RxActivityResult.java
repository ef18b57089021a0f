/* Stand-in for RxActivityResult (rx_activity_result2), which no registry serves here: only the
 * members this app calls. It starts the intent through the activity's ActivityResultRegistry and
 * emits the result once. */
package rx_activity_result2;

import android.app.Application;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;

public final class RxActivityResult {
    private static final AtomicInteger KEYS = new AtomicInteger();

    private RxActivityResult() {
    }

    /** Nothing to keep: each start goes through the activity's own registry. */
    public static void register(Application app) {
    }

    public static <T extends ComponentActivity> Builder<T> on(T activity) {
        return new Builder<>(activity);
    }

    public static class Builder<T extends ComponentActivity> {
        private final T ui;

        Builder(T ui) {
            this.ui = ui;
        }

        public Observable<Result<T>> startIntent(Intent intent) {
            return Observable.create(emitter -> {
                String key = "rx_activity_result2#" + KEYS.incrementAndGet();
                ActivityResultLauncher<Intent>[] launcher = new ActivityResultLauncher[1];
                launcher[0] = ui.getActivityResultRegistry().register(key,
                        new ActivityResultContracts.StartActivityForResult(), result -> {
                            launcher[0].unregister();
                            emitter.onNext(new Result<>(result.getData()));
                            emitter.onComplete();
                        });
                launcher[0].launch(intent);
            });
        }
    }
}
