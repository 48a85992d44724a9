/*
 * Exposes ItemListWidget's lifecycle callbacks and its per-widget update under ByJs names for
 * script callers; every method passes its arguments unchanged to the inherited or companion
 * member.
 */
package uts.sdk.modules.yourWidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

import io.dcloud.uts.Map

open class ItemListWidgetByJs : ItemListWidget() {
	open fun onUpdateByJs(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
		onUpdate(context = context, appWidgetManager = appWidgetManager, appWidgetIds = appWidgetIds);
	}

	open fun onReceiveByJs(context: Context?, intent: Intent?) {
		onReceive(context = context, intent = intent)
	}

	open fun onDisabledByJs(context: Context) {
		onDisabled(context)
	}
	
	open fun onDeletedByJs(context: Context, appWidgetIds: IntArray) {
		onDeleted(context, appWidgetIds)
	}

	companion object {
		/**
		 * Assigned from ItemListWidget.widgetDataMap when this companion initialises, so it refers
		 * to whatever map that property held at that moment.
		 */
		public var widgetDataMap: Map<Number, Group?> = ItemListWidget.widgetDataMap
		public fun updateAppWidgetByJs(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
			ItemListWidget.updateAppWidget(context = context, appWidgetManager = appWidgetManager, appWidgetId = appWidgetId)
		}
	}
}
