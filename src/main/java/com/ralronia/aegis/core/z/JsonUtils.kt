/*
 * Supplies the default locale as a BCP 47 language tag.
 */
package com.ralronia.aegis.core.z

import java.util.Locale

object JsonUtils {
    /** The device's language tag, such as "en-US". */
    @JvmStatic
    fun defaultLanguage(): String = Locale.getDefault().toLanguageTag()
}
