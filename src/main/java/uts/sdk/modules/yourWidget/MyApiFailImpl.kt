/*
 * Builds an error whose message is looked up by code, and is empty when MyAPIErrors has no entry.
 */
package uts.sdk.modules.yourWidget

import io.dcloud.uniapp.UniError

open class MyApiFailImpl : UniError, MyApiFail {
	constructor(errCode: Number) : super() {
		this.errSubject = UniErrorSubject
		this.errCode = errCode
		this.errMsg = MyAPIErrors[errCode] ?: ""
	}
}
