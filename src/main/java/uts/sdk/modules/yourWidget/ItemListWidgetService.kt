package uts.sdk.modules.yourWidget

import android.content.Intent
import android.widget.RemoteViewsService

import io.dcloud.uts.UTSError

public open class ItemListWidgetService : RemoteViewsService {
    public constructor() : super()

    public override fun onGetViewFactory(intent: Intent): ItemListWidgetFactory {
        // The widget id comes from the binding intent; 0 is used when the extra is absent.
        val appWidgetId = intent.getIntExtra("appWidgetId", 0)
        return ItemListWidgetFactory(applicationContext, intent, appWidgetId)
    }

    companion object {
        fun getInstance(): Any {
            throw UTSError("Method not implemented.")
        }
    }
}
