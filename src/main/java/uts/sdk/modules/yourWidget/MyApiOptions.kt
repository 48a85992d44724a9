/*
 * Typed options for an API call: paramA is required in JSON and defaults to false, and the
 * success, fail and complete callbacks default to null so callers may omit any of them.
 */
package uts.sdk.modules.yourWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MyApiOptions : UTSObject {
    @JsonNotNull
    open var paramA: Boolean = false;
    open var success: ((res: MyApiResult) -> Unit)? = null;
    open var fail: ((res: MyApiFail) -> Unit)? = null;
    open var complete: ((res: Any) -> Unit)? = null;

    constructor(
        paramA: Boolean = false,
        success: ((res: MyApiResult) -> Unit)? = null,
        fail: ((res: MyApiFail) -> Unit)? = null,
        complete: ((res: Any) -> Unit)? = null,
    ) : super() {
        this.paramA = paramA;
        this.success = success;
        this.fail = fail;
        this.complete = complete;
    };
}
