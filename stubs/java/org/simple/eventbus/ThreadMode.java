/*
 * Stand-in for the AndroidEventBus library (org.simple.eventbus), which no registry here serves.
 * Where a subscriber runs: on the main looper, on the posting thread, or on another thread.
 */
package org.simple.eventbus;

public enum ThreadMode {
	MAIN, POST, ASYNC
}
