/*
 * Checks the widget's drawing and intents without the network. Data is written straight into the
 * shared preferences and the stored group, and taps and broadcasts are delivered by idling the
 * main looper. It covers the signed-out and signed-in hints, check marks for goal and habit rows,
 * what tapping rows and buttons starts or broadcasts, unreadable stored groups, cleanup when a
 * widget is deleted, and the ByJs wrappers forwarding to the provider.
 */
package uts.sdk.modules.yourWidget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import io.dcloud.uni_modules.uts_nativepage.R
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.yourWidget.WidgetHost.checked
import uts.sdk.modules.yourWidget.WidgetHost.context
import uts.sdk.modules.yourWidget.WidgetHost.place
import uts.sdk.modules.yourWidget.WidgetHost.prefs
import uts.sdk.modules.yourWidget.WidgetHost.rows
import uts.sdk.modules.yourWidget.WidgetHost.shows
import uts.sdk.modules.yourWidget.WidgetHost.startedEntry
import uts.sdk.modules.yourWidget.WidgetHost.text
import uts.sdk.modules.yourWidget.WidgetHost.title
import uts.sdk.modules.yourWidget.WidgetHost.view
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @Before
    fun setUp() = WidgetHost.start()

    /**
     * Gives the visibility of the login hint and then the settings hint.
     */
    private fun hints(id: Int) = listOf(shows(view(id, R.id.item_list_wait_login)), shows(view(id, R.id.item_list_wait_settings)))

    /** A widget showing a stored group of the given type, as a fetch leaves it. */
    private fun stored(itemType: Int, vararg items: ListItem): Int {
        // Writes the item type and the group the way a fetch leaves them, without any server. The
        // group always has id 5 and title "group".
        val id = place()
        prefs().edit().putInt("widget${id}_item_type", itemType).apply()
        saveSpGroupData(context, id, Group(5, "group", _uA(*items)))
        return id
    }

    private fun broadcast(id: Int, subAction: String) {
        context.sendBroadcast(Intent(context, ItemListWidget::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("sub_action", subAction))
        // The broadcast names ItemListWidget explicitly, and idling delivers it before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun signedOutShowsDateTitleAndLoginHint() {
        val id = place()
        // The date label shows the month and day without leading zeros, formatted in the default
        // locale.
        assertEquals(SimpleDateFormat("M月d日", Locale.getDefault()).format(Date()), text(id, R.id.item_list_widget_module_date))
        assertEquals("有爱清单", text(id, R.id.item_list_widget_module_title))
        // Signed out, only the login hint shows.
        assertEquals(listOf(true, false), hints(id))
    }

    @Test
    fun shareUserInfoStoresTheUserAndRedraws() {
        val id = place()
        assertTrue(shareUserInfoByJs(7, "jwt-user-7"))
        assertEquals(7L, prefs().getLong("user_id", 0))
        assertEquals("jwt-user-7", prefs().getString("user_jwt", null))
        // Storing a user redraws the placed widget at once. The login hint gives way to the
        // settings hint, since no group has been chosen yet.
        assertEquals(listOf(false, true), hints(id))
    }

    @Test
    fun rowsShowTitlesCheckMarksAndFillIns() {
        // A goal row is checked when finishTime is set; item 2 has none.
        val goals = rows(stored(1, ListItem(1, "done", finishTime = 100), ListItem(2, "open")))
        assertEquals(listOf("done", "open"), goals.map { title(it) })
        assertEquals(listOf(true, false), goals.map { checked(it) })

        // A habit row is checked only when lastSignTime falls after the start of today. Here one
        // item was signed 60 seconds after that start and the other 60 seconds before it, giving
        // true then false.
        val today = getTodayStartTimestamp()
        val id = stored(3, ListItem(3, "today", lastSignTime = today + 60), ListItem(4, "yesterday", lastSignTime = today - 60))
        val habits = rows(id)
        assertEquals(listOf(true, false), habits.map { checked(it) })

        // Both taps on the second row send broadcasts; the last two sent are the tick and the
        // title tap, in that order.
        habits[1].findViewById<View>(R.id.item_list_check_transparent_overlay).performClick()
        habits[1].findViewById<View>(R.id.item_list_item_title).performClick()
        val (tick, titleTap) = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.takeLast(2)
        for ((intent, subAction) in listOf(tick to "clickCheckItem", titleTap to "clickItemTitle")) {
            assertEquals(LISTVIEW_ACTION, intent.action)
            // Each broadcast carries the widget id, which tap it was, and the row position 1.
            assertEquals(listOf<Any?>(id, subAction, 1),
                listOf(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), intent.getStringExtra("sub_action"), intent.getIntExtra("position", -1)))
        }
    }

    @Test
    fun anUnreadableStoredGroupIsNoGroup() {
        // Text that is not JSON and a group lacking its title both read back as no group and draw
        // no rows.
        for (stored in listOf("{broken", """{"id":5,"items":[]}""")) {
            val id = place()
            prefs().edit().putInt("widget${id}_item_type", 1).putString("widget${id}_group_data", stored).apply()
            assertNull(getSpGroupData(context, id))
            assertEquals(0, rows(id).size)
        }
    }

    @Test
    fun tappingARowTitleOpensTheItem() {
        val id = stored(1, ListItem(41, "first"), ListItem(42, "second"))
        // Tapping the second row's title opens the app's entry activity.
        rows(id)[1].findViewById<View>(R.id.item_list_item_title).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // item_type, the item id 42 and the widget id arrive as string extras, not numbers.
        val started = startedEntry()
        assertEquals(listOf("goto", "item", "1", "42", id.toString()),
            listOf("action", "sub_action", "item_type", "user_item_id", "app_widget_id").map { started.getStringExtra(it) })
    }

    @Test
    fun loginButtonAndSettingsIconOpenTheApp() {
        val id = place()
        // The login button and the settings overlay both open the entry activity with the widget
        // id; they differ only in sub_action.
        for ((viewId, subAction) in listOf(R.id.item_list_login_btn to "login",
                R.id.item_list_module_head_setting_icon_transparent_overlay to "item_list_widget_settings")) {
            view(id, viewId).performClick()
            // startedEntry pops the next started activity, so each pass checks only its own click.
            val started = startedEntry()
            assertEquals(listOf("goto", subAction), listOf(started.getStringExtra("action"), started.getStringExtra("sub_action")))
            assertEquals(id, started.getIntExtra("app_widget_id", 0))
        }
    }

    @Test
    fun settingsAndLoginBroadcastsStartTheApp() {
        val id = place()
        // Both broadcasts start the entry activity; for clickLogin only the target activity is
        // checked.
        broadcast(id, "clickSettings")
        assertEquals("item_list_widget_settings", startedEntry().getStringExtra("sub_action"))
        broadcast(id, "clickLogin")
        startedEntry()
    }

    @Test
    fun deletingAWidgetForgetsOnlyItsData() {
        val kept = stored(1, ListItem(1, "kept"))
        val deleted = stored(1, ListItem(2, "deleted"))
        // Both widgets share group id 5, so the cleanup must go by widget id rather than by group.
        prefs().edit().putLong("widget${deleted}_group_id", 5).putLong("widget${kept}_group_id", 5).apply()
        // The deleted broadcast names only the second widget. Afterwards the kept widget's three
        // keys are the only widget keys left.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, ItemListWidget::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, deleted))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("widget${kept}_group_data", "widget${kept}_group_id", "widget${kept}_item_type"),
            prefs().all.keys.filter { it.startsWith("widget") }.sorted())
    }

    @Test
    fun byJsForwardsDrawAndUpdate() {
        val id = place()
        val widget = ItemListWidgetByJs()
        val manager = AppWidgetManager.getInstance(context)
        prefs().edit().putLong("user_id", 7).apply()
        // The ByJs update draws from the stored user id: 7 gives the settings hint, and 0 gives
        // the login hint.
        widget.onUpdateByJs(context, manager, intArrayOf(id))
        assertEquals(listOf(false, true), hints(id))
        prefs().edit().putLong("user_id", 0).apply()
        ItemListWidgetByJs.updateAppWidgetByJs(context, manager, id)
        assertEquals(listOf(true, false), hints(id))

        prefs().edit().putInt("widget${id}_item_type", 1).apply()
        // onDeletedByJs removes the widget's keys, as the deleted broadcast does.
        widget.onDeletedByJs(context, intArrayOf(id))
        assertFalse(prefs().contains("widget${id}_item_type"))
        // The intent has no action and is still handled, going by sub_action alone.
        widget.onReceiveByJs(context, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("sub_action", "clickSettings"))
        assertEquals("item_list_widget_settings", startedEntry().getStringExtra("sub_action"))
    }
}
