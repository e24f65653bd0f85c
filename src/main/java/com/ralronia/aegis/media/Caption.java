/*
 * One caption of a video. VdoPlayer makes each caption a text track and selects those marked
 * isDefault.
 */
package com.ralronia.aegis.media;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class Caption {
    public final String url;
    public final String lang;
    public final String label;
    public final boolean isDefault;
    public final String captionName;
}
