/*
 * Error type for failed API calls, requiring a mutable numeric errCode.
 */
package uts.sdk.modules.yourWidget

import io.dcloud.uniapp.IUniError

interface MyApiFail : IUniError {
    override var errCode : Number
}
