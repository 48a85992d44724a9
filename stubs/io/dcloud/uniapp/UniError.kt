// Stand-in for the script runtime's io.dcloud.uniapp error types.
package io.dcloud.uniapp

interface IUniError {
    var errSubject: String
    var errCode: Number
    var errMsg: String
}

open class UniError : Exception(), IUniError {
    override var errSubject = ""
    override var errCode: Number = 0
    override var errMsg = ""
}
