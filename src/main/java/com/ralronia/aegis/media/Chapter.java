/*
 * The title and start offset, in whole seconds, of one chapter.
 */
package com.ralronia.aegis.media;

import lombok.AllArgsConstructor;

/**
 * A chapter that starts startTime seconds into the video.
 */
@AllArgsConstructor
public final class Chapter {
    public final String title;
    public final int startTime;
}
