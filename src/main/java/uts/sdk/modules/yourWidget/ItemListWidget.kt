/*
 * Drives a home-screen list widget. Each refresh reads the signed-in user, the token, and the
 * per-widget item type and group id from the "YourlistWidgetPrefs" preferences. It then builds the
 * header and empty-state views and binds the list to ItemListWidgetService. When a user and a type
 * are set, it posts a form request on an io dispatcher, and the first returned group becomes the
 * widget's data. That group is cached per widget id in the shared companion map and written
 * through saveSpGroupData. Row, icon and button taps come back as broadcasts that onReceive routes
 * by the "sub_action" extra, and checking an item toggles it locally, stores it, redraws the list
 * and then reports the change in the background.
 */
package uts.sdk.modules.yourWidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import dc.squareup.okhttp3.FormBody
import dc.squareup.okhttp3.OkHttpClient
import dc.squareup.okhttp3.Request
import io.dcloud.uni_modules.uts_nativepage.R
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.resolveUTSKeyIterator
import io.dcloud.uts.toString
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implementation of App Widget functionality.
 */
open class ItemListWidget: AppWidgetProvider() {
    companion object {
        /**
         * Cache of each widget's current group, keyed by app widget id. It lives in the companion,
         * so all provider instances in the process share it. It is written both from the io task
         * in updateAppWidget and from onReceive. A null value means no group is loaded, and the
         * click handlers answer that by reloading from storage.
         */
        var widgetDataMap: Map<Number, Group?> = Map<Number, Group?>()

        /**
         * Rebuilds one widget's whole RemoteViews. With a logged-in user and a stored item type,
         * the views are pushed only from the background task and only after the server answers
         * with ret 1. In every other case they are pushed synchronously before returning.
         */
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            console.log("widget 进入方法 appWidgetId:" + appWidgetId)

            console.log("updateAppWidget", "进入方法 appWidgetId:" + appWidgetId)
            console.log("Widget context:" + context)

            // Defaults used when a key is missing. A value of 0 reads as not logged in or not
            // configured, and the empty token is sent as it is.
            var userId:Number = 0
            var itemType:Number = 0
            var groupId:Number = 0
            var userJwt:String? = ""

            // 获取sharedPreferences
            console.log("获取sharedPreferences开始")
            val sharedPreferences: SharedPreferences? = context.getSharedPreferences("YourlistWidgetPrefs", Context.MODE_PRIVATE)
            sharedPreferences?.let {
                userId = it.getLong("user_id", 0)
                userJwt = it.getString("user_jwt", "")
                // Per-widget keys are built from the id, e.g. widget 42 reads "widget42_item_type"
                // and "widget42_group_id". onDeleted removes these same keys.
                itemType = it.getInt("widget" + appWidgetId + "_item_type", 0)
                groupId = it.getLong("widget" + appWidgetId + "_group_id", 0)
            }
            console.log("获取sharedPreferences结束")

            // 构造 RemoteViews 对象
            val views = RemoteViews(context.packageName, R.layout.item_list_widget_provider)
            refreshDate(views, R.id.item_list_widget_module_date)

            // 判断是否登录
            if (userId > 0){
                views.setViewVisibility(R.id.item_list_wait_login, View.GONE)
                if (!numberEquals(itemType, 0) && !numberEquals(groupId, 0)) {
                    views.setViewVisibility(R.id.item_list_wait_settings, View.GONE)
                } else {
                    views.setViewVisibility(R.id.item_list_wait_settings, View.VISIBLE)
                }
            } else {
                views.setViewVisibility(R.id.item_list_wait_login, View.VISIBLE)
                views.setViewVisibility(R.id.item_list_wait_settings, View.GONE)
            }

            // 构造 intent
            val serviceIntent = Intent(context, ItemListWidgetService::class.java)
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // Intent equality ignores extras, so the whole intent, including its widget id, is
            // embedded as the data URI. This gives each widget a distinct service intent, so
            // widgets do not share one list adapter.
            serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))

            // 设置列表视图的 Adapter
            views.setRemoteAdapter(R.id.item_list_container, serviceIntent)

            // 设置标题
            views.setTextViewText(R.id.item_list_widget_module_title, "有爱清单")


            // Each setup call attaches a click target. The "clickRefresh" tag passed on the last
            // call matches the sub_action branch in onReceive that calls this method again.
            setupWidgetListViewClick(context, ItemListWidget::class.java, views, R.id.item_list_container)
            setupWidgetLaunchApp(context, appWidgetId, views, R.id.item_list_login_btn, "goto", "login");
            setupWidgetLaunchApp(context, appWidgetId, views, R.id.item_list_module_head_setting_icon_transparent_overlay, "goto", "item_list_widget_settings");
            setupWidgetClick(context, appWidgetId, ItemListWidget::class.java, views, R.id.item_list_module_head_refresh_icon_transparent_overlay, NORMAL_ACTION, "clickRefresh");


            // Only the item type is tested here, not the group id. A widget with a type but group
            // id 0 still requests data and sends "0" as groupId.
            if ((userId > 0) && (itemType > 0)) {
                console.log("【updateAppWidget】准备拉取数据")
                console.log("【updateAppWidget】准备异步执行")

                // The work makes two hops: first onto the main dispatcher, then the network call
                // is queued on the io dispatcher. Each hop checks the current thread's name and
                // drops the work if it is not "main" or does not contain "DefaultDispatcher". In
                // that case nothing is rendered.
                UTSAndroid.getDispatcher("main").async({ _: Any? ->
                    console.log("当前任务执行在1", Thread.currentThread().getName())
                    if (Thread.currentThread().getName() != "main") {
                        console.log("【updateAppWidget】main thread error")
                        return@async
                    }

                    UTSAndroid.getDispatcher("io").async({ _: Any? ->
                        console.log("【updateAppWidget】当前任务执行在", Thread.currentThread().getName())
                        if (!Thread.currentThread().getName().contains("DefaultDispatcher")) {
                            console.log("io thread error")
                            return@async
                        }
                        try {
                            // A new OkHttpClient is built for each refresh. The form carries the
                            // type and group id as base-10 strings, plus the token.
                            val client = OkHttpClient();
                            // 调用API方法
                            val formBody = FormBody.Builder().add("itemType", itemType.toString(10))
                                .add("groupId", groupId.toString(10))
                                .add("jwt", userJwt).build();
                            val request = Request.Builder().url(GET_LIST_API_URL).post(formBody).build();
                            console.log("【updateAppWidget】发起请求");
                            // execute() blocks until the response arrives, which is why this runs
                            // on the io thread rather than the caller's.
                            val response = client.newCall(request).execute();
                            if (!response.isSuccessful) {
                                console.log("【updateAppWidget】fail")
                            }
                            val respBody = response.body()!!.string();
                            val respData = JSON.parse<GetUserItemListResponse>(respBody);
                            // A reply other than ret 1, or a body that does not parse, leaves the
                            // widget as it was. No views are pushed and the cache keeps its
                            // previous value.
                            if (respData != null && numberEquals(respData.ret, 1)) {
                                console.warn("【updateAppWidget】ret=1");
                                if (respData.groups != null && respData.groups.length > 0) {
                                    // Only the first returned group is shown. It goes to both the
                                    // in-memory map and persistent storage, so later clicks can
                                    // reload it.
                                    val data = respData.groups[0]
                                    widgetDataMap[appWidgetId] = data
                                    console.warn("【updateAppWidget】准备持久化存储数据")
                                    // 持久化存储data
                                    saveSpGroupData(context, appWidgetId, data)
                                    views.setTextViewText(R.id.item_list_widget_module_title, data.title)
                                    views.setViewVisibility(R.id.item_list_wait_settings, View.GONE)
                                } else {
                                    // An empty or missing group list resets the title, shows the
                                    // settings prompt, and clears both the cached and the stored
                                    // data for this widget.
                                    console.log("【updateAppWidget】no group")
                                    views.setTextViewText(R.id.item_list_widget_module_title, "有爱清单")
                                    views.setViewVisibility(R.id.item_list_wait_settings, View.VISIBLE)
                                    widgetDataMap[appWidgetId] = null
                                    removeSpGroupData(context, appWidgetId)
                                }
                                console.warn("【updateAppWidget】准备调用appWidgetManager.updateAppWidget")
                                // The views object is the one built before the async hop, so the
                                // header visibility chosen earlier is pushed together with the
                                // title set here. The data-changed notice that follows makes the
                                // list's factory reload its rows.
                                appWidgetManager.updateAppWidget(appWidgetId, views)
                                // 更新列表
                                appWidgetManager.notifyAppWidgetViewDataChanged(
                                    appWidgetId,
                                    R.id.item_list_container
                                )
                            }
                        } catch (e: Exception) {
                            console.log(e);
                        }
                    }, null)
                }, null)

                console.log("继续向下执行")
            } else {
                // With no user or no type, the default title and prompts are pushed at once, and
                // the list is still asked to reload.
                console.log("userId或itemType未就位，暂不拉取数据")
                views.setTextViewText(R.id.item_list_widget_module_title, "有爱清单")
                appWidgetManager.updateAppWidget(appWidgetId, views)

                // 更新列表
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.item_list_container)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // 当有新的桌面小部件被创建时，会被调用
        // 可以在这里更新小部件的 UI 和数据
        Log.d("onUpdate", "onUpdate")
        // Each id in the batch is refreshed on its own, and each schedules its own background
        // request.
        for (appWidgetId in resolveUTSKeyIterator(appWidgetIds)) {
            console.log("遍历appWidgetId:" + appWidgetId)
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // super.onReceive already dispatches the standard widget broadcasts to onUpdate, onDeleted
        // and onDisabled. The code below only acts on broadcasts that carry a single widget id and
        // a sub_action.
        super.onReceive(context, intent)
        console.log("received")
        Log.d("onReceive", "received")

        val extras = intent?.getExtras()

        // 更新小部件
        if (extras != null) {
            val appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            // Broadcasts without EXTRA_APPWIDGET_ID stop here, such as the system's batch update,
            // which carries the plural id array.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;
            val appWidgetManager = AppWidgetManager.getInstance(context!!)

            val sub_action = extras.getString("sub_action")
            console.log("sub_action " + sub_action)

            when (sub_action) {
                "clickItemTitle" -> {
                    // The row position comes from the click's extras. A value of -1 means it was
                    // absent, and the click is ignored.
                    val position = extras.getInt("position", -1)
                    console.log("position" + position)

                    if (position != -1) {
                        // 获取对应条目的itemid

                        // 强制从持久化存储重新读取数据
                        widgetDataMap[appWidgetId] = null
                        // The cache entry was just cleared, so this branch always runs and the
                        // item is always looked up in the stored copy. If nothing is stored, the
                        // click is dropped.
                        if (widgetDataMap[appWidgetId] == null) {
                            console.log("获取持久化存储")
                            widgetDataMap[appWidgetId] = getSpGroupData(context, appWidgetId)
                            console.log("获取持久化存储结束")
                            if (widgetDataMap[appWidgetId] == null) {
                                return;
                            }
                        }

                        // A position past the end of the stored items ends the handler without
                        // opening anything, e.g. position 5 in a three-item group.
                        val clickedItem = widgetDataMap[appWidgetId]!!.items.getOrNull(position) ?: return
                        val user_item_id = clickedItem.id

                        // 获取需要的参数
                        var itemtype: Number = 0

                        // The item type is reread from preferences rather than taken from the
                        // group data, so the app receives the widget's configured type.
                        val sharedPreferences: SharedPreferences? = context.getSharedPreferences("YourlistWidgetPrefs", Context.MODE_PRIVATE)
                        sharedPreferences?.let {
                            itemtype = it.getInt("widget" + appWidgetId + "_item_type", 0)
                        }

                        console.log("itemtype" + itemtype.toString(10))

                        val start_intent = Intent();
                        // Opens the host app's entry activity explicitly. FLAG_ACTIVITY_NEW_TASK
                        // is required because a broadcast receiver has no activity task to start
                        // into.
                        start_intent.setComponent(ComponentName("com.example.tasklist", "io.dcloud.PandoraEntry"));
                        start_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        start_intent.putExtra("action", "goto");
                        start_intent.putExtra("sub_action", "item");
                        // The type and the item id are sent as base-10 strings, so the receiving
                        // page gets text rather than numbers.
                        start_intent.putExtra("item_type", itemtype.toString(10));
                        start_intent.putExtra("user_item_id", user_item_id.toString(10));
                        start_intent.putExtra("app_widget_id", appWidgetId.toString());

                        val now: Calendar = Calendar.getInstance();
                        val df = SimpleDateFormat("HHmmss", Locale.getDefault());  // 24小时制

                        // The time is formatted as six digits of hour, minute and second in
                        // 24-hour form, e.g. 14:05:09 becomes "140509".
                        start_intent.putExtra("time", df.format(now.getTime()));

                        // The data URI is the intent's own serialized form, so it changes with the
                        // time extra on every click.
                        start_intent.setData(Uri.parse(start_intent.toUri(Intent.URI_INTENT_SCHEME)));

                        console.log("read to start activity")
                        try {
                            context.startActivity(start_intent);
                            console.log("start activity done")
                        } catch (e: Throwable) {
                            console.log(e)
                        }
                    }
                }
                "clickSettings" -> {
                    // Opens the widget's settings page in the host app, using the same entry
                    // activity and flags as the item branch.
                    console.log("widget clickSettings")
                    val start_intent = Intent();
                    start_intent.setComponent(ComponentName("com.example.tasklist", "io.dcloud.PandoraEntry"));
                    start_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    start_intent.putExtra("action", "goto");
                    start_intent.putExtra("sub_action", "item_list_widget_settings");
                    start_intent.putExtra("app_widget_id", appWidgetId);

                    val now: Calendar = Calendar.getInstance();
                    val df = SimpleDateFormat("HHmmss", Locale.getDefault());  // 24小时制

                    start_intent.putExtra("time", df.format(now.getTime()));

                    start_intent.setData(Uri.parse(start_intent.toUri(Intent.URI_INTENT_SCHEME)));

                    context.startActivity(start_intent);
                }
                "clickRefresh" -> {
                    console.log("clickRefresh")
                    console.log(widgetDataMap)
                    // Refresh reruns the full update, which fetches from the server again when a
                    // user and a type are stored.
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }
                "clickLogin" -> {
                    // Login launches the host app's default launcher activity.
                    val launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.example.tasklist");
                    context.startActivity(launchIntent);
                }
                "clickCheckItem" -> {
                    // A check-box tap toggles the item at this position. Goals (type 1) use
                    // finishTime and habits (type 3) use lastSignTime, both in seconds since the
                    // epoch.
                    val position = extras.getInt("position", -1)
                    if (position != -1) {
                        Log.d("onReceive", "position " + position)
                        console.log("【onReceive：clickCheckItem】position . " + position)
                        var item_type: Number = 0
                        var user_jwt: String? = ""
                        var item_finished: Number = 0
                        var user_item_id: Number = 0

                        // 强制从持久化存储重新读取数据
                        widgetDataMap[appWidgetId] = null
                        // As with item clicks, the cache is emptied first, so the toggle is always
                        // applied to the stored copy. If no group is stored, the tap is ignored.
                        if (widgetDataMap[appWidgetId] == null) {
                            console.log("【onReceive：clickCheckItem】获取持久化存储")
                            widgetDataMap[appWidgetId] = getSpGroupData(context, appWidgetId)
                            console.log("【onReceive：clickCheckItem】获取持久化存储结束")
                            if (widgetDataMap[appWidgetId] == null) {
                                return;
                            }
                        }

                        if (widgetDataMap[appWidgetId]!!.items.getOrNull(position) == null) {
                            return;
                        }
                        // The getOrNull check above guarantees this index is in range.
                        user_item_id = widgetDataMap[appWidgetId]!!.items[position].id

                        val sharedPreferences: SharedPreferences? = context.getSharedPreferences("YourlistWidgetPrefs", Context.MODE_PRIVATE)
                        sharedPreferences?.let {
                            item_type = it.getInt("widget" + appWidgetId + "_item_type", 0)
                            user_jwt = it.getString("user_jwt", "")
                        }
                        Log.d("click", "$appWidgetId click $position")
                        // Only the branches that clear a mark set this to 0. A goal whose
                        // finishTime is non-null but not positive, or any other type, keeps 1 and
                        // leaves the item unchanged.
                        item_finished = 1  // 使用中断执行来代替if

                        console.log("【onReceive：clickCheckItem】准备更新item" + user_item_id.toString(10) + "打卡状态为" + item_finished.toString(10));
                        do {
                            if (numberEquals(item_type, 1)) {
                                // 目标
                                val finish_time = widgetDataMap[appWidgetId]!!.items[position].finishTime
                                if (finish_time == null) {
                                    // 0 -> 1  本地修改，后面再统一同步
                                    widgetDataMap[appWidgetId]!!.items[position].finishTime = (Date().getTime() / 1000).toInt()
                                    item_finished = 1

                                    val vibrator = context.getSystemService(Vibrator::class.java)
                                    if (vibrator.hasVibrator()) {
                                        @Suppress("DEPRECATION")
                                        vibrator.vibrate(100L)
                                    }

                                    break
                                } else if (finish_time > 0) {
                                    // 1 -> 0  本地修改，后面再统一同步
                                    widgetDataMap[appWidgetId]!!.items[position].finishTime = null
                                    item_finished = 0
                                    break
                                }
                            } else if (numberEquals(item_type, 3)) {
                                // 习惯
                                val todayStartTimestamp = getTodayStartTimestamp()
                                if (widgetDataMap[appWidgetId]!!.items[position].lastSignTime != null && widgetDataMap[appWidgetId]!!.items[position].lastSignTime!! >= todayStartTimestamp) {
                                    if (widgetDataMap[appWidgetId]!!.items[position].lastSignTime!! > todayStartTimestamp) {
                                        widgetDataMap[appWidgetId]!!.items[position].lastSignTime = null
                                        item_finished = 0
                                    }
                                    break
                                }

                                widgetDataMap[appWidgetId]!!.items[position].lastSignTime = (Date().getTime() / 1000).toInt()
                                item_finished = 1

                                val vibrator = context.getSystemService(Vibrator::class.java)
                                if (vibrator.hasVibrator()) {
                                    @Suppress("DEPRECATION")
                                    vibrator.vibrate(100L)
                                }

                                break
                            }
                        } while (false)

                        console.log("【onReceive：clickCheckItem】更新后的data:")
                        console.log(widgetDataMap[appWidgetId])

                        // 持久化存储data
                        saveSpGroupData(context, appWidgetId, widgetDataMap[appWidgetId])

                        console.log("【onReceive：clickCheckItem】准备提交notifyAppWidgetViewDataChanged（根据交互即时响应，后续再调API）");
                        // The toggled group is stored just before this notice, so the list factory
                        // redraws the new state at once, ahead of the server call. Nothing below
                        // changes the stored state.
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.item_list_container)


                        // io thread 有爱api
                        console.log("【onReceive：clickCheckItem】准备异步执行调用sign或finish api");
                        // The report makes the same main-then-io hop as updateAppWidget and is
                        // dropped if either thread-name check fails. It captures item_type,
                        // user_item_id, item_finished and user_jwt as they stand after the toggle.
                        UTSAndroid.getDispatcher("main").async({ _: Any? ->
                            console.log("【onReceive：clickCheckItem】当前任务执行在", Thread.currentThread().getName())
                            if (Thread.currentThread().getName() != "main") {
                                console.log("main thread error")
                                return@async
                            }

                            UTSAndroid.getDispatcher("io").async({ _: Any? ->
                                console.log("【onReceive：clickCheckItem】当前任务执行在", Thread.currentThread().getName())
                                if (!Thread.currentThread().getName().contains("DefaultDispatcher")) {
                                    console.log("io thread error")
                                    return@async
                                }
                                // fetch调用API
                                var url = ""
                                // The endpoint depends on the type. Goals send a "finished" field
                                // and habits a "sign" field, both as 0 or 1.
                                when {
                                    numberEquals(item_type, 1) -> {
                                        url = FINISH_USER_GOAL_ITEM_URL
                                    }
                                    numberEquals(item_type, 3) -> {
                                        url = SIGN_USER_HABIT_ITEM_URL
                                    }
                                }

                                var formBody: FormBody
                                if (numberEquals(item_type, 1)) {
                                    formBody = FormBody.Builder().add("id", user_item_id.toString(10))
                                        .add("finished", item_finished.toString(10))
                                        .add("jwt", user_jwt).build();
                                } else if (numberEquals(item_type, 3)) {
                                    formBody = FormBody.Builder().add("id", user_item_id.toString(10))
                                        .add("sign", item_finished.toString(10))
                                        .add("jwt", user_jwt).build();
                                } else {
                                    // Any other type returns before a request is built, so the
                                    // empty url is never requested.
                                    return@async
                                }

                                val client = OkHttpClient();
                                val request = Request.Builder().url(url).post(formBody).build();
                                try {
                                    val response = client.newCall(request).execute();
                                    if (!response.isSuccessful) {
                                        console.log("fail")
                                    }
                                    console.log("【onReceive：clickCheckItem】准备获取respBody")
                                    val respBody = response.body()!!.string();
                                    val o = JSON.parse<SignItemResponse>(respBody);
                                    if (numberEquals(o?.ret, 1)) {
                                    }

                                    console.log("【onReceive：clickCheckItem】准备提交notifyAppWidgetViewDataChanged（来自调用API完成后）");
                                    // The list is told to reload again after the call. Then
                                    // logModifiedItemTypeInWidget receives the type that was
                                    // changed.
                                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.item_list_container)
                                    logModifiedItemTypeInWidget(context, item_type)
                                } catch (e: Exception) {
                                    console.log(e);
                                }
                            }, null)
                        }, null)
                    }
                }
            }
        }

    }

    /**
     * Nothing is cleared when the last widget goes away. Per-widget keys are removed in onDeleted,
     * and the shared user keys stay.
     */
    override fun onDisabled(context: Context) {
        console.log("onDisabled")
        console.log("'onDisabled done'")
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // 删除保存的属性
        console.log("onDeleted")
        // Only the three per-widget keys are removed. "user_id" and "user_jwt" are shared by all
        // widgets and remain, and widgetDataMap entries are not touched here.
        val sharedPreferences: SharedPreferences = context.getSharedPreferences("YourlistWidgetPrefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit();
        for (appWidgetId in resolveUTSKeyIterator(appWidgetIds)) {
            // 删除持久化存储
            editor.remove("widget" + appWidgetId + "_group_data")
            editor.remove("widget" + appWidgetId + "_group_id")
            editor.remove("widget" + appWidgetId + "_item_type")
        }
        // apply() writes in the background and does not report failure. All removals for the batch
        // go through this one edit.
        editor.apply();  // 异步提交
        console.log("onDeleted done")
    }
}
