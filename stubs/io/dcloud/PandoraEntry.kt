// Stand-in for the script host app's entry activity, which the widget opens: it shows nothing.
package io.dcloud

import android.app.Activity

open class PandoraEntry : Activity()
