/*
 * Runs execute on a new thread started from the constructor and sends any throwable to onError.
 */
package ru.cymebex.avr.packageinstaller;

public abstract class AsyncTask {

	public AsyncTask() {
		// The thread starts before the subclass constructor body runs, so execute can see subclass
		// fields that are not yet assigned.
		new Thread(()->{
			try {
				execute();
			} catch (Throwable e) {
				onError(e);
			}
		}).start();
	}

	protected abstract void execute() throws Throwable;
	protected abstract void onError(Throwable throwable);
}
