// Stand-in for the script runtime's UTSAndroid: the application context and task dispatchers.
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object UTSAndroid {
    fun getAppContext(): Context? = ActivityThread.currentApplication()

    /** "main" runs tasks on Android's main looper, "io" on Dispatchers.IO. */
    fun getDispatcher(name: String) = UTSTaskDispatcher(name)
}

class UTSTaskDispatcher(private val name: String) {
    fun async(task: (Any?) -> Unit, param: Any?) {
        if (name == "io") CoroutineScope(Dispatchers.IO).launch { task(param) }
        else Handler(Looper.getMainLooper()).post { task(param) }
    }
}
