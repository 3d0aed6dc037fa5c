/*
 * A content-type function that ignores its item and always returns null.
 */
package com.example.hyperautoresponder

data object PhoneCallTestItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
