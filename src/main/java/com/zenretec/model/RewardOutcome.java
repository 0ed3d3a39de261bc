/*
 * Outcome of paying a reward: whether the internal balance was applied, how many external commands
 * ran, whether compensation was tried and worked, and why it failed.
 */
package com.zenretec.model;

public record RewardOutcome(
        boolean success,
        boolean internalApplied,
        int externalCommandsExecuted,
        boolean compensationAttempted,
        boolean compensationSucceeded,
        String failureReason
) {
    /**
     * Compensation is recorded as not attempted but succeeded, and the reason is empty.
     */
    public static RewardOutcome success(boolean internalApplied, int externalCommandsExecuted) {
        return new RewardOutcome(true, internalApplied, externalCommandsExecuted, false, true, "");
    }

    /**
     * internalApplied is always false here, and a null reason becomes an empty string so readers
     * never see null.
     */
    public static RewardOutcome failure(int externalCommandsExecuted, boolean compensationAttempted, boolean compensationSucceeded, String reason) {
        return new RewardOutcome(false, false, externalCommandsExecuted, compensationAttempted, compensationSucceeded, reason == null ? "" : reason);
    }
}
