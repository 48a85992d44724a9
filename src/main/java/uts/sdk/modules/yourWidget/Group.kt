/*
 * Group nested in GetUserItemListResponse: numeric id, title and a UTSArray of ListItem entries.
 */
package uts.sdk.modules.yourWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class Group (
@JsonNotNull
open var id: Number,
@JsonNotNull
open var title: String,
@JsonNotNull
open var items: UTSArray<ListItem>,
): UTSObject() {
}
