/*
 * Function object that ignores its argument and always returns null.
 */
package com.valvolia.mediadownloader

object HomeUiFormatOptionContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
