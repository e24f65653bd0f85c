/*
 * An immutable code-and-message pair whose generated toString shows both fields. VdoPlayer uses
 * code 0 whenever a step threw.
 */
package com.ralronia.aegis.media;

import lombok.AllArgsConstructor;
import lombok.ToString;

/**
 * Why a load or playback failed: the HTTP status of the refusing answer, or 0 where there was
 * none, and a message.
 */
@AllArgsConstructor
@ToString
public final class ErrorDescription {
    public final int errorCode;
    public final String errorMsg;
}
