/*
 * Supplies the rows of one widget's collection view, with the service creating one factory per
 * widget id. onCreate fills the shared ItemListWidget.widgetDataMap from SharedPreferences when
 * memory has no entry for the id. onDataSetChanged copies that entry's items and the stored item
 * type into fields, and getViewAt builds each row from those fields. Every row carries fill-in
 * intents holding the widget id, a sub_action and the position, so a tap identifies both the item
 * and the area touched.
 */
package uts.sdk.modules.yourWidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import io.dcloud.uni_modules.uts_nativepage.R
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals

public open class ItemListWidgetFactory : RemoteViewsService.RemoteViewsFactory {
    open var context : Context;
    open var appWidgetId: Int;

    open var intent : Intent;
    open var recentUpdateTimeStamp : Number = 0;

    open var itemList: UTSArray<ListItem> = UTSArray()

    /**
     * Evaluated once when the factory is built, so a factory that lives past the day still
     * compares sign times against that earlier day's start.
     */
    open var todayStartTimestamp : Int = getTodayStartTimestamp()

    // 1：任务，3：签到
    open var itemType: Number = 1;

    //构造函数
    public constructor(contextP: Context, intentP: Intent, appWidgetIdP: Int){
        context = contextP;
        intent = intentP;
        appWidgetId = appWidgetIdP;
    }
    
    // 内存中没有该组件的数据时，从SharedPreferences中读取
    public override fun onCreate():Unit {
        console.log("【onCreate】appWidigetId:${appWidgetId}");

        // Loads only when memory lacks the id; if SharedPreferences also returns null, no entry is
        // added and onDataSetChanged falls back to an empty list.
        if (ItemListWidget.widgetDataMap.get(appWidgetId) == null) {
            val groupData = getSpGroupData(context, appWidgetId);
    
            if (groupData != null) {
                ItemListWidget.widgetDataMap.put(appWidgetId, groupData);
            }
        }
    }

    override public fun onDataSetChanged():Unit {
        console.log("【onDataSetChanged】已进入")
        
        if (ItemListWidget.widgetDataMap.get(appWidgetId) != null) {
            val widgetGroup = ItemListWidget.widgetDataMap.get(appWidgetId)!!;
            itemList = widgetGroup.items;

            val prefs: SharedPreferences? = context.getSharedPreferences("YourlistWidgetPrefs", Context.MODE_PRIVATE);
            if (prefs != null) {
                // The default 0 matches neither type, so getViewAt then makes no visibility call
                // on the check icon; when the map has no entry this read is skipped and itemType
                // keeps its previous value.
                itemType = prefs.getInt("widget${appWidgetId}_item_type", 0);
            }
        } else {
            // widgetDataMap没有appWidgetId对应的数据时，不留null 返回空数组
            itemList = UTSArray()
        }

        val newViews = RemoteViews(context.getPackageName(), R.layout.item_list_widget_provider); //调用库里的方法，获得一个名叫views的对象
        console.log("【onDataSetChanged】准备调用refreshDate函数");
        refreshDate(newViews, R.id.item_list_widget_module_date);
        // A partial update changes only the views set on newViews and leaves the rest of the
        // widget's layout as it was.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, newViews)
    }
    
    override public fun onDestroy():Unit {
        console.log("【onDestroy】appWidigetId:${appWidgetId}")
    }

    override public fun getViewAt(position: Int):RemoteViews {
        console.log("【getViewAt】position：${position}");
        val item = itemList[position]

        val newViews = RemoteViews(context.getPackageName(), R.layout.item_list_widget_list_item);
        newViews.setTextViewText(R.id.item_list_item_title, item.title)

        if (numberEquals(itemType, 1)) {
            if(item.finishTime != null) {
                newViews.setViewVisibility(R.id.item_list_item_checked_icon, View.VISIBLE);
            } else {
                newViews.setViewVisibility(R.id.item_list_item_checked_icon, View.GONE);
            }
        } else if (numberEquals(itemType, 3)) {
            // Example: with todayStartTimestamp 1000, a lastSignTime of 1000 shows the icon and
            // 999 hides it.
            if (item.lastSignTime != null && item.lastSignTime!! >= todayStartTimestamp) {
                newViews.setViewVisibility(R.id.item_list_item_checked_icon, View.VISIBLE);
            } else {
                newViews.setViewVisibility(R.id.item_list_item_checked_icon, View.GONE);
            }
        }

        // 否则的话 什么也不用做

        val checkIntent = Intent();
        checkIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        checkIntent.putExtra("sub_action", "clickCheckItem");
        checkIntent.putExtra("position", position)
        // 点击打勾区域时填入的intent
        newViews.setOnClickFillInIntent(R.id.item_list_check_transparent_overlay, checkIntent);

        val titleIntent = Intent()
        titleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        titleIntent.putExtra("sub_action", "clickItemTitle");
        titleIntent.putExtra("position", position)
        // 点击标题时填入的intent
        newViews.setOnClickFillInIntent(R.id.item_list_item_title, titleIntent);
        return newViews;
    }

    override public fun getCount():Int {
        // length is a Number, converted to Int; an empty list gives 0 rows.
        return itemList.length.toInt();
    }

    override public fun getLoadingView():RemoteViews {
        return RemoteViews(context.getPackageName(), R.layout.empty_layout);
    }

    override public fun getItemId(position: Int):Long {
        // Row ids are positions, so an item's id changes when earlier items are removed.
        return position.toLong()
    }

    override public fun getViewTypeCount():Int {
        return 1;
    }

    override public fun hasStableIds():Boolean {
        return true;
    }
}
