/*
 * Carries the message and the underlying parse failure of metadata that could not be read.
 */
package com.ralronia.aegis.core.metadata;

/**
 * Metadata that is neither JSON nor base64 of a MetadataTable.
 */
public class InvalidMetaException extends Exception {

    public InvalidMetaException(String message, Throwable cause) {
        super(message, cause);
    }
}
