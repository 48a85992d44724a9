/*
 * Provides the widget-support functions of a UTS module. Per-widget settings and user credentials
 * are stored in the SharedPreferences file "YourlistWidgetPrefs", click intents are built for
 * RemoteViews, and ItemListWidget is asked to redraw one widget or all of them. Per-widget keys
 * embed the widget id (widget<id>_group_id, widget<id>_item_type, widget<id>_group_data), so each
 * reader and writer must build them the same way. Writers such as shareUserInfo and shareItemsInfo
 * save first and then trigger a redraw, so the widget reads fresh values. The ...ByJs functions
 * forward to the Kotlin functions, and myApi/myApiSync return fixed sample results.
 */
package uts.sdk.modules.yourWidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

val UniErrorSubject = "uts-api"

/**
 * Maps each numeric error code to its message text; the failure branch of myApi uses code 9010001.
 */
val MyAPIErrors = Map<Number, String>(
  _uA(
    _uA(
      9010001,
      "custom error mseeage1"
    ),
    _uA(
      9010002,
      "custom error mseeage2"
    )
  )
)

/**
 * Reports through callbacks rather than a return value. When paramA is true, success and then
 * complete receive the same fixed result (fieldA 85, fieldB true). When it is false, fail and then
 * complete receive an error built from code 9010001. Null callbacks are skipped by the safe calls.
 */
val myApi = fun(options: MyApiOptions){
  var paramA = options.paramA
  if (paramA) {
    val result = MyApiResult(
      fieldA = 85,
      fieldB = true,
      fieldC = "some message"
    )
    options.success?.invoke(result)
    options.complete?.invoke(result)
    return
  } else {
    val errImpl = MyApiFailImpl(errCode = 9010001)
    options.fail?.invoke(errImpl)
    options.complete?.invoke(errImpl)
    return
  }
}

/**
 * Synchronous counterpart of myApi that has no failure path: fieldB echoes paramA, so
 * myApiSync(false) yields fieldA 85, fieldB false, fieldC "some message".
 */
val myApiSync = fun(paramA: Boolean): MyApiResult{
  return  MyApiResult(
    fieldA = 85,
    fieldB = paramA,
    fieldC = "some message"
  )
}

// Action, 表示通知列表数据请求
val NORMAL_ACTION = "com.example.tasklist.action.ITEM_LIST_NORMAL_ACTION"
// Action, 表示自定义 ListView 的某一项被按下
val LISTVIEW_ACTION = "com.example.tasklist.action.ITEM_LIST_LISTVIEW_ACTION"

// API base; the system property yourWidget.apiBase points it at another server
val API_BASE: String = System.getProperty("yourWidget.apiBase", "https://api.example")
// 【API】获取待办项列表
val GET_LIST_API_URL = API_BASE + "/wxappservice/do.php?action=getUserItemList"
// 【API】完成目标项目
val FINISH_USER_GOAL_ITEM_URL = API_BASE + "/wxappservice/do.php?action=finishUserGoalItem"
// 【API】坚持习惯项目，打卡
val SIGN_USER_HABIT_ITEM_URL = API_BASE + "/wxappservice/do.php?action=signUserHabitItem"



/**
 * Clearing the hour, minute, second and millisecond fields gives local midnight in the device's
 * default time zone. Dividing by 1000 turns milliseconds into seconds before narrowing to Int, so
 * every call on the same local day returns the same value.
 */
fun getTodayStartTimestamp(): Int {
  val currentDate = Calendar.getInstance()
  currentDate.set(Calendar.HOUR_OF_DAY,0) // 设置为 0 时
  currentDate.set(Calendar.MINUTE,0)  // 设置为 0 分钟
  currentDate.set(Calendar.SECOND,0)  // 设置为 0 秒
  currentDate.set(Calendar.MILLISECOND,0)  // 设置为 0 毫秒
  val timestamp = (currentDate.timeInMillis / 1000).toInt()
  return timestamp
}
/**
 * Makes the date view visible and writes today's date with pattern M月d日, which has no zero
 * padding, so 5 March shows as 3月5日. The Number view id is narrowed to Int because RemoteViews
 * takes Int ids.
 */
fun refreshDate(
  views: RemoteViews,
  showDateViewId:Number
){
  console.log("【refreshDate】准备设置日期")
  views.setViewVisibility(showDateViewId.toInt(), View.VISIBLE)
  val currentDate = Calendar.getInstance()
  val dateFormat = SimpleDateFormat("M月d日", Locale.getDefault())
  val formattedDate = dateFormat.format(currentDate.time)
  views.setTextViewText(showDateViewId.toInt(), formattedDate)
}

/**
 * Looks up every placed ItemListWidget instance by explicit package and class name and redraws
 * each one through ItemListWidget.updateAppWidget. It then notifies the list container so the
 * collection rows are reloaded. With no instances, nothing is redrawn or notified.
 */
fun updateAllWidget() {

  console.warn("updateAllWidget")

  // 获取 AppWidgetManager 实例
  val context = UTSAndroid.getAppContext()
  console.warn("Widget updateAllWidget context:"+context.toString())
  val appWidgetManager = AppWidgetManager.getInstance(context)

  val componentName = ComponentName("com.example.tasklist", "uts.sdk.modules.yourWidget.ItemListWidget")
  console.warn("Widget componentName:"+componentName.toString())

  // 获取所有活跃的 widget ID
  val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
  console.warn("updateAllWidget.size:"+appWidgetIds.size.toString())

  // 更新每个 widget 的数据
  if (appWidgetIds.size > 0) {
    console.log("appWidgetIds.size:" + appWidgetIds.size.toString())
    for (widgetId in appWidgetIds) {
      // 通过 ItemListWidget 更新单个 widget
      ItemListWidget.updateAppWidget(context!!, appWidgetManager, widgetId)
    }
    // 通知多个 widget 数据变更
    appWidgetManager.notifyAppWidgetViewDataChanged(
      appWidgetIds,
      io.dcloud.uni_modules.`uts_nativepage`.R.id.item_list_container // 更新 ListView 内容
    )
  }
}

/**
 * Binds a click on clickableViewId to a broadcast to targetClass that carries the widget id and
 * sub_action. The data URI is built after the extras, so it includes them and makes intents that
 * differ only in extras compare unequal. appWidgetId as request code keeps each widget's
 * PendingIntent separate, so FLAG_UPDATE_CURRENT does not overwrite another widget's extras.
 */
fun setupWidgetClick(
  context: Context,
  appWidgetId: Int,
  targetClass: Class<ItemListWidget>,
  views: RemoteViews,
  clickableViewId: Int,
  actionStr: String,
  subActionStr: String
) {
  // 设置点击事件
  val intent = Intent(context, targetClass)
    .apply {
      action = actionStr
      putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
      putExtra("sub_action", subActionStr)
      data = Uri.parse(this.toUri(Intent.URI_INTENT_SCHEME)) // 确保 Intent 唯一
    }
  views.setOnClickPendingIntent(
    clickableViewId,
    PendingIntent.getBroadcast(
      context,
      appWidgetId,
      intent,
      PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
  )
}


/**
 * Registers one template PendingIntent for the whole list. When a row is tapped, the framework
 * merges that row's fill-in intent into this template, and LISTVIEW_ACTION lets the receiver tell
 * row taps apart. The request code is 0 for every widget; the template holds only the action and
 * its own URI.
 */
fun setupWidgetListViewClick(
  context: Context,
  targetClass: Class<ItemListWidget>,
  views: RemoteViews,
  listViewId: Int
){
  // 对 ListView 设置点击事件
  // 1. 设置 Intent
  val listViewClickIntent = Intent(context, targetClass)
    .apply {
      action = LISTVIEW_ACTION  // 指定唯一的 Action
      data = Uri.parse(this.toUri(Intent.URI_INTENT_SCHEME)) // 确保 Intent 唯一
    }
  // 2。 设置 PendingIntent
  val pendingIntent = PendingIntent.getBroadcast(
    context,
    0,
    listViewClickIntent,
    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
  )
  // 3. 设置 PendingIntentTemplate
  views.setPendingIntentTemplate(
    // ListView ID
    listViewId,
    // PendingIntent
    pendingIntent
  )
}

/**
 * Binds a click that opens the app's entry activity, passing the widget id, action, sub_action and
 * a time extra. FLAG_ACTIVITY_SINGLE_TOP reuses that activity if it is already on top instead of
 * stacking another copy.
 */
fun setupWidgetLaunchApp(
  context: Context,
  appWidgetId: Int,
  views: RemoteViews,
  clickableViewId: Int,
  actionStr: String,
  subActionStr: String
) {
  // 设置一个点击，点击小组件时启动应用
  val intent = Intent().apply {
    // 设置组件和 Class
    component = ComponentName(
      "com.example.tasklist",
      "io.dcloud.PandoraEntry"
    )

    // 设置启动模式
    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

    // 传递参数
    putExtra("app_widget_id", appWidgetId)
    // 自定义数据
    putExtra("action", actionStr)
    putExtra("sub_action", subActionStr)
    // 添加时间戳以确保唯一性
    val now = Calendar.getInstance()
    // Seconds resolution: 14:05:09 gives "140509". The value is folded into the data URI below, so
    // intents built in different seconds compare unequal.
    val time = SimpleDateFormat("HHmmss", Locale.getDefault()).format(now.time)
    putExtra("time", time)
    data = Uri.parse(this.toUri(Intent.URI_INTENT_SCHEME)) // 确保 Intent 唯一
  }
  // 3. 将 Intent 和 RemoteViews 绑定
  views.setOnClickPendingIntent(
    clickableViewId,
    PendingIntent.getActivity(context,
      Date().time.toInt(),
      intent,
      PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
  )
}



/**
 * Serialises the group with JSON.stringify and stores it under widget<id>_group_data. apply()
 * updates the in-memory preferences at once and writes to disk later, so an immediate
 * getSpGroupData sees the new value. A null context throws at the !! before anything is written.
 */
fun saveSpGroupData(context: Context?, appWidgetId: Int, group: Group?) {
  // 1. 获取 SharedPreferences 实例
  val prefs = context!!.getSharedPreferences("YourlistWidgetPrefs", Context.MODE_PRIVATE)
  val editor = prefs.edit()

  // 2. 构建唯一的 key（必须包含 widgetId）
  val jsonKey = "widget${appWidgetId}_group_data"

  // 3. 将 Group 对象转换为 JSON 字符串
  val jsonString = JSON.stringify(group)

  // 4. 写入数据
  editor.putString(jsonKey, jsonString)

  // 5. 提交更改
  editor.apply()
}

/**
 * Clears both the group JSON and the item type of one widget in a single apply().
 */
fun removeSpGroupData(context: Context?, appWidgetId: Int) {
  val prefs = context!!.getSharedPreferences("YourlistWidgetPrefs", Context.MODE_PRIVATE)
  val editor = prefs.edit()

  val jsonKey = "widget${appWidgetId}_group_data"

  editor.remove(jsonKey)
  editor.remove("widget${appWidgetId}_item_type")
  editor.apply()
}

/**
 * Reads back what saveSpGroupData wrote; a missing key is logged and returns null.
 */
fun getSpGroupData(context: Context?, appWidgetId: Int): Group? {
  val prefs = context!!.getSharedPreferences("YourlistWidgetPrefs", Context.MODE_PRIVATE)
  val jsonKey = "widget${appWidgetId}_group_data"
  // 1. 从 SharedPreferences 获取 JSON 字符串
  val jsonString = prefs.getString(jsonKey, null) ?: run {
    console.log("获取持久化存储失败")
   return null
  }

  // 2. 将 JSON 字符串转换回 Group 对象，解析失败时返回 null
  return JSON.parse<Group>(jsonString)
}



// 记录通知组件中的数据变动，以等在应用show生命周期时，重新加载数据
// itemType: 任务或习惯
fun logModifiedItemTypeInWidget (
  context: Context?,
  itemType: Number
){
  console.log("【logModifiedItemTypeInWidget】")
  val prefs = context!!.getSharedPreferences("YourlistWidgetPrefs", Context.MODE_PRIVATE)
  val editor = prefs.edit()
  // Example: itemType 3 sets widget_itemtype_3_modified to 1. getAndConsumeWidgetModifiedItemType
  // later reads and resets the flag, and it only checks types 1 and 3.
  editor.putInt("widget_itemtype_" + itemType.toString(10) + "_modified", 1)
  editor.apply()
}

/**
 * Redraws a single widget with the application context; a null context throws at the !!.
 */
fun updateWidgetById(appWidgetId: Int){
  // 获取 AppWidgetManager 实例
  val context = UTSAndroid.getAppContext()
  val appWidgetManager = AppWidgetManager.getInstance(context)

  ItemListWidget.updateAppWidget(context!!, appWidgetManager, appWidgetId)
}
/**
 * Redraws only the widgets whose stored group id and item type both match the arguments. Widgets
 * that were never configured read the defaults 0 and 0, so they match only a call with itemType 0
 * and groupId 0.
 */
fun updateWidgetByItemTypeAndGroupId(itemType: Number, groupId: Number){
  console.log("【updateWidgetByItemTypeAndGroupId】")

  // 获取 AppWidgetManager 实例
  val context = UTSAndroid.getAppContext()
  val appWidgetManager = AppWidgetManager.getInstance(context)

  // 获取所有小组件的 ID
  val appWidgetIds = appWidgetManager.getAppWidgetIds(
    ComponentName(context!!, ItemListWidget::class.java)
  )


  for (appWidgetId in appWidgetIds) {
    console.log("【updateWidgetByItemTypeAndGroupId】appWidgetId:"+appWidgetId.toString())
    // 遍历所有 widget ID

    // 直接从 SharedPreferences 读取数据
    val prefs = context.getSharedPreferences("YourlistWidgetPrefs", Context.MODE_PRIVATE)
    // These keys are the ones shareItemsInfo writes with putLong and putInt; reading them with a
    // different getter type throws ClassCastException.
    val widgetGroupId = prefs.getLong("widget${appWidgetId}_group_id", 0)
    val widgetItemType = prefs.getInt("widget${appWidgetId}_item_type", 0)
    if (numberEquals(widgetGroupId, groupId) && numberEquals(widgetItemType, itemType)) {
      updateWidgetById(appWidgetId)
    }

  }
}


// 传送用户信息【wxappservice】
fun shareUserInfo(userId: Number, jwt: String): Boolean{
   // Stores the user id as a long and the token under user_jwt, then redraws every widget through
   // updateAllWidget. It returns true once the writes are queued.
   val context = UTSAndroid.getAppContext()!!
  // 初始化 SharedPreferences
  val prefs = context.getSharedPreferences("YourlistWidgetPrefs", Context.MODE_PRIVATE)
  val editor = prefs.edit()
  // 存储用户 id 和 jwt
  editor.putLong("user_id", userId.toLong())
  editor.putString("user_jwt", jwt)
  editor.apply()

  // 然后更新小组件
  updateAllWidget()
  return true
}

// 发送用户选择的条目分组信息：ItemType，groupId，【wxappservice】
fun shareItemsInfo(widgetId: Number, userId: Number, itemType: Number, groupId: Number): Boolean{
  val context = UTSAndroid.getAppContext()!!
  // 初始化 SharedPreferences
  val prefs = context.getSharedPreferences("YourlistWidgetPrefs", Context.MODE_PRIVATE)
  val editor = prefs.edit()
  // Keys use the decimal widget id, so widget 42 writes widget42_group_id and widget42_item_type;
  // only that one widget is then redrawn.
  editor.putLong("widget${widgetId.toString(10)}_group_id", groupId.toLong())
  editor.putInt("widget${widgetId.toString(10)}_item_type", itemType.toInt())
  editor.apply()

  // 用户成功选择修改条目配置时，刷新当前小组件
  updateWidgetById(widgetId.toInt())
  return true
}

// 根据 widgetId 获取共享数据的用户所选项目信息
fun getSharedItemsInfoByWidgetId(widgetId: Number): Any? {
  val context = UTSAndroid.getAppContext()!!
  // Returns groupId and itemType (0 when unset) and an empty groupTitle. groupTitle is filled from
  // ItemListWidget.widgetDataMap only when that map holds an entry for this widget id.
  val prefs = context.getSharedPreferences("YourlistWidgetPrefs", Context.MODE_PRIVATE) ?: return null

  val data = object : UTSJSONObject() {
    var groupId = prefs.getLong("widget${widgetId.toString(10)}_group_id", 0L)
    var itemType = prefs.getInt("widget${widgetId.toString(10)}_item_type", 0)
    var groupTitle = ""
  }

  // 检查 widgetDataMap 中的数据
  if (ItemListWidget.widgetDataMap[widgetId] != null) {
    data.set("groupTitle", ItemListWidget.widgetDataMap[widgetId]!!.title)
  }

  return data
}

fun goToHomeScreen() {
  val intent = Intent(Intent.ACTION_MAIN)
  intent.addCategory(Intent.CATEGORY_HOME)
  // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context, not
  // from an activity.
  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  val context = UTSAndroid.getAppContext()!!
  context.startActivity(intent)
}

// key参数
// "widget_itemtype_" + itemType + "_modified"
// 需要检查的 itemType：[1, 3]
// 返回，被标记修改过的数据
fun getAndConsumeWidgetModifiedItemType (): UTSArray<Number> {
  console.log("getAndConsumeWidgetModifiedItemType")

  val context = UTSAndroid.getAppContext()!!
  val prefs = context.getSharedPreferences("YourlistWidgetPrefs", Context.MODE_PRIVATE)
  val result = UTSArray<Number>()

  val needsList = _uA<Number>(1, 3)

  // Collects the types whose flag is 1 and resets both flags to 0 in one apply(). If only type 3
  // was logged, the result is [3], and a second call with no new writes in between returns an
  // empty array.
  if (prefs != null) {
    val editor = prefs.edit()
    for (itemType in needsList) {
      var value = prefs.getInt("widget_itemtype_" + itemType.toString(10) + "_modified", 0)
      if (value == 1) {
        result.push(itemType)
      }
      // 自动清理标记
      editor.putInt("widget_itemtype_" + itemType.toString(10) + "_modified", 0)
    }
    editor.apply()
  }

  return result
}


/**
 * Adapts the JSON-object options from the JS side to MyApiOptions, wrapping each callback so that
 * a null JS callback is simply not invoked.
 */
fun myApiByJs (options: MyApiOptionsJSONObject){
  myApi(
    MyApiOptions(
      paramA = options.paramA,
      success = fun(res: MyApiResult){
        options.success?.invoke(res)
      },
      fail = fun(res: MyApiFail){
        options.fail?.invoke(res)
      },
      complete = fun(res: Any){
        options.complete?.invoke(res)
      }
    )
  )
}

fun myApiSyncByJs (paramA: Boolean): MyApiResult{
  return myApiSync(paramA)
}


/**
 * This wrapper and those below it pass their arguments straight to the matching functions above
 * and return their results.
 */
fun updateWidgetByIdByJs (
  appWidgetId: Int
){
  return updateWidgetById(appWidgetId)
}


fun updateWidgetByItemTypeAndGroupIdByJs (
  itemType: Number,
  groupId: Number
){
  return updateWidgetByItemTypeAndGroupId(itemType, groupId)
}

fun shareUserInfoByJs (
  userId: Number,
  jwt: String
): Boolean {
  return shareUserInfo(userId, jwt)
}

fun shareItemsInfoByJs (
  widgetId: Number,
  userId: Number,
  itemType: Number,
  groupId: Number
): Boolean {
  return shareItemsInfo(widgetId, userId, itemType, groupId)
}

fun getSharedItemsInfoByWidgetIdByJs (
  widgetId: Number
): Any? {
  return getSharedItemsInfoByWidgetId(widgetId)
}
fun goToHomeScreenByJs () {
  return goToHomeScreen()
}
fun getAndConsumeWidgetModifiedItemTypeByJs (
): UTSArray<Number> {
  return getAndConsumeWidgetModifiedItemType()
}
