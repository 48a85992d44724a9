/*
 * Holds the same option fields as MyApiOptions on a JSON object, with callbacks as untyped
 * UTSCallback values.
 */
package uts.sdk.modules.yourWidget

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MyApiOptionsJSONObject : UTSJSONObject() {
    open var paramA: Boolean = false
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
