package com.obmenix.isxc.fileTransferClient;

/**
 * States of a file transfer with a device.
 */
public enum FileTransferStatus {
	TRANSFER_STARTED,
	TRANSFER_IN_PROGRESS,
	SUCCESS_TRANSFER,
	TRANSFER_FAILURE_TIMEOUT,
	TRANSFER_FAILURE_CONNECT,
	TRANSFER_FAILURE_LOGIN,
	TRANSFER_FAILURE_TRANSFER,
	TRANSFER_FAILURE_UNKNOWN;

	public boolean isFailure() {
		// The test goes by the name prefix, so a new failure constant must start with
		// TRANSFER_FAILURE.
		return name().startsWith("TRANSFER_FAILURE");
	}
}
