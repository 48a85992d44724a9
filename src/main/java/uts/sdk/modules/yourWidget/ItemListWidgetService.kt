package uts.sdk.modules.yourWidget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.RemoteViewsService

import io.dcloud.uts.UTSError

public open class ItemListWidgetService : RemoteViewsService {
    public constructor() : super()

    public override fun onGetViewFactory(intent: Intent): ItemListWidgetFactory {
        // The widget id comes from the binding intent; INVALID_APPWIDGET_ID is used when it is absent.
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        return ItemListWidgetFactory(applicationContext, intent, appWidgetId)
    }

    companion object {
        fun getInstance(): Any {
            throw UTSError("Method not implemented.")
        }
    }
}
