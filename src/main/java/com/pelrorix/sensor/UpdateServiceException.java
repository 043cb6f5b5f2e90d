/*
 * A checked exception with only a message; AbstractUpdater.start() logs it and the updater stays
 * stopped.
 */
package com.pelrorix.sensor;

public class UpdateServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public UpdateServiceException(String message) {
		super(message);
	}
}
