/*
 * Sign-in reply: ret is required, while the message, time and item may be absent.
 */
package uts.sdk.modules.yourWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SignItemResponse (
    @JsonNotNull
    open var ret: Number,
    open var msg: String? = null,
    open var time: Number? = null,
    open var item: ListItem? = null,
) : UTSObject() {
}
