package com.obmenix.isxc.massconfig;

/**
 * The counts of a mass configuration run at one moment. Completed devices are those that
 * finished, successfully or not; cancelled devices are not counted as completed.
 */
public class MassCfgProgress {
	private final int totalCount;
	private final int completedCount;
	private final int cancelledCount;
	private final int successfulCount;

	public MassCfgProgress(int totalCount, int completedCount, int cancelledCount, int successfulCount) {
		this.totalCount = totalCount;
		this.completedCount = completedCount;
		this.cancelledCount = cancelledCount;
		this.successfulCount = successfulCount;
	}

	/** The number of devices in the run. */
	public int getTotalCount() {
		return totalCount;
	}

	public int getCompletedCount() {
		return completedCount;
	}

	public int getCancelledCount() {
		return cancelledCount;
	}

	/** The devices that completed successfully; a part of the completed ones. */
	public int getSuccessfulCount() {
		return successfulCount;
	}

	/** True once every device has completed or been cancelled. */
	public boolean isComplete() {
		// With >= rather than ==, counts that overshoot the total still read as complete, and a
		// run of 0 devices is complete at once. E.g. 10 total, 7 completed and 3 cancelled is
		// complete.
		return completedCount + cancelledCount >= totalCount;
	}
}
