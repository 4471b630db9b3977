/*
 * Stand-in for androidx.lifecycle's OnLifecycleEvent annotation, under the short name of this
 * build: a() is the event that the marked method handles.
 */
package androidx.lifecycle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface p {
	Lifecycle.Event a();
}
