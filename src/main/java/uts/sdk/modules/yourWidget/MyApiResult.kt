/*
 * Success payload with three fields that must be present in JSON; fieldB defaults to false.
 */
package uts.sdk.modules.yourWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MyApiResult (
    @JsonNotNull
    open var fieldA: Number,
    @JsonNotNull
    open var fieldB: Boolean = false,
    @JsonNotNull
    open var fieldC: String,
) : UTSObject() {
}
