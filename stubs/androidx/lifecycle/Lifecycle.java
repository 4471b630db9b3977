/*
 * Stand-in for androidx.lifecycle's Lifecycle: the event that Billing's resume() is marked with.
 */
package androidx.lifecycle;

public abstract class Lifecycle {
	public enum Event {
		ON_RESUME
	}
}
