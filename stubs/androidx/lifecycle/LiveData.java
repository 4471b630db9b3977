/*
 * Stand-in for androidx.lifecycle's LiveData (served only as an AAR): a value holder; a() reads
 * the value.
 */
package androidx.lifecycle;

public abstract class LiveData<T> {
	volatile T value;

	public T a() {
		return value;
	}
}
