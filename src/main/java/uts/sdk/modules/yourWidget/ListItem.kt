/*
 * One widget row: id and title must be present in JSON, while sign and finish times are optional.
 */
package uts.sdk.modules.yourWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ListItem (
    @JsonNotNull
    open var id: Number,
    @JsonNotNull
    open var title: String,
    open var lastSignTime: Number? = null,
    open var isSignedToday: Boolean? = null,
    open var finishTime: Number? = null,
) : UTSObject()
