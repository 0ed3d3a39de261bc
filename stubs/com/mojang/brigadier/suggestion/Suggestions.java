package com.mojang.brigadier.suggestion;

import java.util.List;

/** Stand-in for brigadier's Suggestions: the completion texts offered. */
public record Suggestions(List<String> getList) {
}
