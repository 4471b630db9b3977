/*
 * Stand-in for androidx.lifecycle's MutableLiveData, under the short name of this build: a(T) sets
 * the value on the main thread, b(T) posts it to the main looper from any thread.
 */
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

public class n<T> extends LiveData<T> {
	public void a(T newValue) {
		value = newValue;
	}

	public void b(T newValue) {
		new Handler(Looper.getMainLooper()).post(() -> a(newValue));
	}
}
