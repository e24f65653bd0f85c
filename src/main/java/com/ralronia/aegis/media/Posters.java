/*
 * A poster image's URL and its height.
 */
package com.ralronia.aegis.media;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class Posters {
    public final String url;
    public final int height;
}
