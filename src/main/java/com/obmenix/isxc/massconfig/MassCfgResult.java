package com.obmenix.isxc.massconfig;

import java.util.Date;
import java.util.Objects;

/**
 * The result of one device in a mass configuration run. It starts as PENDING with no completed
 * time and no differences; the service updates it as the device goes through the run, possibly
 * from another thread than the one reading it.
 */
public class MassCfgResult {
	/**
	 * Where a device is in a run. The normal course is PENDING, CFG_PUT, CFG_LOADING, CFG_GET and
	 * then CFG_SUCCESS, or CFG_DIFFS_EXIST when some settings were not taken. PUT_* failures happen
	 * while sending the configuration, GET_* failures while reading it back.
	 */
	public enum Status {
		PENDING,
		CANCELLED,
		CFG_PUT,
		CFG_LOADING,
		CFG_GET,
		CFG_SUCCESS,
		CFG_DIFFS_EXIST,
		PUT_TRANSFER_FAILURE_CONNECT,
		PUT_TRANSFER_FAILURE_LOGIN,
		PUT_TRANSFER_FAILURE_TRANSFER,
		PUT_TRANSFER_FAILURE_TIMEOUT,
		PUT_TRANSFER_FAILURE_UNKNOWN,
		GET_TRANSFER_FAILURE_CONNECT,
		GET_TRANSFER_FAILURE_LOGIN,
		GET_TRANSFER_FAILURE_TRANSFER,
		GET_TRANSFER_FAILURE_TIMEOUT,
		GET_TRANSFER_FAILURE_UNKNOWN
	}

	/**
	 * Each field is volatile on its own, so a reader may see a new status before the matching
	 * completed time or diff count.
	 */
	private volatile Status status = Status.PENDING;
	private volatile Date completedTime;
	private volatile int diffCount;

	/** Never null. */
	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		// Rejecting null keeps the promise that getStatus never returns null.
		this.status = Objects.requireNonNull(status);
	}

	/** When the device finished, or null while it has not. */
	public Date getCompletedTime() {
		return completedTime;
	}

	public void setCompletedTime(Date completedTime) {
		this.completedTime = completedTime;
	}

	/** How many settings differ from what was sent. */
	public int getDiffCount() {
		return diffCount;
	}

	public void setDiffCount(int diffCount) {
		this.diffCount = diffCount;
	}
}
