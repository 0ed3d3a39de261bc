/*
 * Turns a command list into one storable string and back again.
 */
package com.zenretec.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** Packs a list of commands into one string of dot-separated, URL-safe Base64 parts. */
public final class CommandSnapshotCodec {
    private CommandSnapshotCodec() {
    }

    public static String encode(List<String> commands) {
        if (commands == null || commands.isEmpty()) {
            return "";
        }

        // The URL-safe alphabet has no '.', so the separator can never clash with encoded text.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return commands.stream()
                .map(command -> encoder.encodeToString(command.getBytes(StandardCharsets.UTF_8)))
                .reduce((left, right) -> left + "." + right)
                .orElse("");
    }

    public static List<String> decode(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return List.of();
        }

        Base64.Decoder decoder = Base64.getUrlDecoder();
        try {
            // Blank parts are dropped, so an empty command does not survive a round trip, and one
            // malformed part turns the whole result into an empty list.
            return Arrays.stream(encoded.split("\\.", -1))
                    .filter(part -> !part.isBlank())
                    .map(part -> new String(decoder.decode(part), StandardCharsets.UTF_8))
                    .toList();
        } catch (IllegalArgumentException invalidEncoding) {
            return List.of();
        }
    }
}
