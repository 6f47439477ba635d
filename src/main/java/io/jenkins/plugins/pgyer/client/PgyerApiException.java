/*
 * An IOException that carries a numeric PGYER API error code. The constructor composes the message
 * from a localized prefix with the code, the trimmed server message and, on a new line, a hint for
 * codes that hint knows. PgyerClient throws it when a response code is neither success nor a
 * still-processing status.
 */
package io.jenkins.plugins.pgyer.client;

import java.io.IOException;

/**
 * An error code returned by the PGYER API, with the server's message and a
 * hint where one is known.
 */
public class PgyerApiException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Kept apart from the message so that callers can branch on the code without parsing text.
     */
    private final int code;

    public PgyerApiException(int code, String serverMessage) {
        super(format(code, serverMessage));
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private static String format(int code, String serverMessage) {
        StringBuilder sb = new StringBuilder(Messages.Error_ApiError(String.valueOf(code)));
        // A null or blank server message adds nothing: code 1003 with message " " gives the prefix
        // plus the sub-account hint only.
        if (serverMessage != null && !serverMessage.isBlank()) {
            sb.append(": ").append(serverMessage.trim());
        }
        String hint = hint(code);
        if (hint != null) {
            sb.append(System.lineSeparator()).append(hint);
        }
        return sb.toString();
    }

    /**
     * What to try next for a known error code, {@code null} when there is
     * nothing to add.
     */
    static String hint(int code) {
        // Codes 1001 and 1002 share the API key hint. Every other code, including the -1 that
        // PgyerClient uses when no code can be read, gets no hint.
        switch (code) {
            case 1001:
            case 1002:
                return Messages.Hint_ApiKey();
            case 1003:
                return Messages.Hint_SubAccount();
            case 1019:
                return Messages.Hint_Certification();
            case 1020:
                return Messages.Hint_UploadDisabled();
            case 1022:
                return Messages.Hint_Storage();
            default:
                return null;
        }
    }
}
