/*
 * Response model with a numeric ret, an optional msg defaulting to null, and an array of Group
 * entries.
 */
package uts.sdk.modules.yourWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class GetUserItemListResponse (
@JsonNotNull
open var ret: Number,
open var msg: String? = null,
@JsonNotNull
open var groups: UTSArray<Group>,
): UTSObject() {
}
