/*
 * Stand-in for the AndroidEventBus library (org.simple.eventbus), which no registry here serves.
 * Marks a method of one parameter that receives the events posted with its tag.
 */
package org.simple.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscriber {
	String tag() default "default_tag";

	ThreadMode mode() default ThreadMode.MAIN;
}
