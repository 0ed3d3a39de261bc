/*
 * Immutable outcome of an economy test, with its mode, processed commands and messages.
 */
package com.zenretec.model;

import java.util.List;

public record EconomyTestResult(boolean success, boolean executed, String mode, List<String> processedCommands, List<String> messages) {}
