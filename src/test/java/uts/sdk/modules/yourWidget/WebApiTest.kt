/*
 * Drives the widget's network jobs end to end against the local web API server that WidgetHost
 * starts from data.json. The jobs are storing a group choice, fetching and drawing the group,
 * redrawing on request, and ticking rows that post changes back. Every test first shares user 7
 * with its jwt, which is what the server matches to find the user. Fetches run off the test
 * thread, so each check is awaited with waitFor, which idles the main looper until the widget
 * reaches the expected state. Offline behaviour is forced by routing every connection through a
 * proxy port that nothing listens on.
 */
package uts.sdk.modules.yourWidget

import android.os.Looper
import android.os.Vibrator
import android.view.View
import dc.squareup.okhttp3.FormBody
import dc.squareup.okhttp3.OkHttpClient
import dc.squareup.okhttp3.Request
import io.dcloud.uni_modules.uts_nativepage.R
import io.dcloud.uts.JSON
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import uts.sdk.modules.yourWidget.WidgetHost.checked
import uts.sdk.modules.yourWidget.WidgetHost.context
import uts.sdk.modules.yourWidget.WidgetHost.place
import uts.sdk.modules.yourWidget.WidgetHost.prefs
import uts.sdk.modules.yourWidget.WidgetHost.rows
import uts.sdk.modules.yourWidget.WidgetHost.shows
import uts.sdk.modules.yourWidget.WidgetHost.text
import uts.sdk.modules.yourWidget.WidgetHost.title
import uts.sdk.modules.yourWidget.WidgetHost.view
import uts.sdk.modules.yourWidget.WidgetHost.waitFor

/** The jobs that fetch from or post to the web API stand-in (stubs/webapi, data.json). */
@RunWith(RobolectricTestRunner::class)
class WebApiTest {
    @Before
    fun setUp() {
        WidgetHost.start()
        // Without this jwt the server finds no user and replies with a failure to every request.
        shareUserInfoByJs(7, "jwt-user-7")
    }

    private fun widgetTitle(id: Int) = text(id, R.id.item_list_widget_module_title)

    /** A placed widget, set as the app's script sets it, once its group is fetched. */
    private fun showing(itemType: Int, groupId: Int, groupTitle: String): Int {
        // Returns only once the title view shows groupTitle, so callers can read rows and stored
        // data without waiting again.
        val id = place()
        assertTrue(shareItemsInfoByJs(id, 7, itemType, groupId))
        waitFor { widgetTitle(id) == groupTitle }
        return id
    }

    /**
     * Posts straight to the server, bypassing the widget, with user 7's jwt added ahead of the
     * given fields. The call runs synchronously on the test thread and returns the raw reply body.
     */
    private fun post(url: String, vararg fields: Pair<String, String>): String {
        val form = FormBody.Builder().add("jwt", "jwt-user-7")
        for ((name, value) in fields) form.add(name, value)
        return OkHttpClient().newCall(Request.Builder().url(url).post(form.build()).build()).execute().body()!!.string()
    }

    /** The item as the server now holds it. */
    private fun onServer(itemType: Int, groupId: Int, position: Int) =
        JSON.parse<GetUserItemListResponse>(post(GET_LIST_API_URL, "itemType" to "$itemType", "groupId" to "$groupId"))!!.groups[0].items[position]

    @Test
    fun shareItemsInfoStoresTheGroupAndFetchesIt() {
        val id = place()
        assertTrue(shareItemsInfoByJs(id, 7, 1, 11))
        // The group id is stored as a Long and the item type as an Int, both keyed by widget id.
        // Reading either with the other getter would throw a ClassCastException.
        assertEquals(11L, prefs().getLong("widget${id}_group_id", 0))
        assertEquals(1, prefs().getInt("widget${id}_item_type", 0))
        waitFor { widgetTitle(id) == "本周目标" }
        // Once a group is drawn, the settings hint is hidden.
        assertFalse(shows(view(id, R.id.item_list_wait_settings)))
        assertEquals("本周目标", getSpGroupData(context, id)!!.title)
        assertEquals(listOf("读完一本书", "整理书桌"), rows(id).map { title(it) })
    }

    @Test
    fun sharedItemsInfoGivesTheFetchedTitle() {
        val id = showing(1, 11, "本周目标")
        // The shared info combines the stored ids with the fetched group's title, in this key
        // order.
        assertEquals("""{"groupId":11,"itemType":1,"groupTitle":"本周目标"}""", JSON.stringify(getSharedItemsInfoByWidgetIdByJs(id)))
    }

    @Test
    fun updateWidgetByIdRedrawsFromTheServer() {
        val id = showing(1, 12, "年度目标")
        assertFalse(checked(rows(id)[0]))
        // Item 121, the group's first item, is marked finished on the server behind the widget's
        // back, so only a fresh fetch can turn the first row's check on.
        post(FINISH_USER_GOAL_ITEM_URL, "id" to "121", "finished" to "1")
        updateWidgetByIdByJs(id)
        waitFor { getSpGroupData(context, id)!!.items[0].finishTime != null }
        assertTrue(checked(rows(id)[0]))
    }

    @Test
    fun updateByItemTypeAndGroupIdRedrawsOnlyThoseWidgets() {
        val goals = showing(1, 11, "本周目标")
        val habits = showing(3, 31, "每日习惯")
        // Removing both stored groups makes any refetch visible, because a widget that is redrawn
        // from the server stores its group again.
        prefs().edit().remove("widget${goals}_group_data").remove("widget${habits}_group_data").apply()
        updateWidgetByItemTypeAndGroupIdByJs(1, 11)
        waitFor { getSpGroupData(context, goals) != null }
        // The sleep and idle give a fetch for the habits widget, had one been started, time to
        // finish and store its group before the check below.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(getSpGroupData(context, habits))
    }

    @Test
    fun aGroupTheServerLacksLeavesTheSettingsHint() {
        val id = showing(1, 11, "本周目标")
        // Group 99 is not in the server's data, so the fetch yields no group. The widget then
        // shows its default title and the settings hint again, and both the stored group and the
        // item type are dropped.
        shareItemsInfoByJs(id, 7, 1, 99)
        waitFor { widgetTitle(id) == "有爱清单" }
        assertTrue(shows(view(id, R.id.item_list_wait_settings)))
        assertNull(getSpGroupData(context, id))
        assertFalse(prefs().contains("widget${id}_item_type"))
    }

    @Test
    fun theRefreshIconFetchesAgain() {
        val id = showing(1, 11, "本周目标")
        // The stored group is removed first, so its reappearance proves that the refresh overlay
        // triggered a new fetch.
        prefs().edit().remove("widget${id}_group_data").apply()
        view(id, R.id.item_list_module_head_refresh_icon_transparent_overlay).performClick()
        waitFor { getSpGroupData(context, id) != null }
    }

    /** A tap on the first row's tick area, as the host delivers it. */
    private fun tickFirstRow(id: Int) {
        rows(id)[0].findViewById<View>(R.id.item_list_check_transparent_overlay).performClick()
        // The click sends a broadcast, and idling the main looper lets the widget handle it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tickingRowsFinishesGoalsAndSignsHabits() {
        val id = showing(1, 11, "本周目标")
        // The shadow vibrator records the duration of the last vibration.
        val vibrator = shadowOf(context.getSystemService(Vibrator::class.java))
        // The first tick finishes the goal and the second reopens it. Each time, the stored item
        // and the drawn check change as soon as the broadcast is handled, before the server is
        // asked.
        for (finished in listOf(true, false)) {
            tickFirstRow(id)
            assertEquals(finished, getSpGroupData(context, id)!!.items[0].finishTime != null)
            assertEquals(finished, checked(rows(id)[0]))
            // Only the finishing tick is checked for its 100 ms vibration.
            if (finished) assertEquals(100L, vibrator.milliseconds)
            // Waiting until type 1 appears in the consumed modified types is what lets the server
            // read below see the tick. Consuming the queue also empties it for the next pass.
            waitFor { getAndConsumeWidgetModifiedItemTypeByJs().contains(1) }
            assertEquals(finished, onServer(1, 11, 0).finishTime != null)
        }

        // Switching the same widget to the habits group. Ticking there signs today or clears the
        // sign instead of finishing.
        shareItemsInfoByJs(id, 7, 3, 31)
        waitFor { widgetTitle(id) == "每日习惯" }
        for (signed in listOf(true, false)) {
            tickFirstRow(id)
            assertEquals(signed, checked(rows(id)[0]))
            waitFor { getAndConsumeWidgetModifiedItemTypeByJs().contains(3) }
            // The server derives isSignedToday by comparing lastSignTime with the start of today
            // in the system zone.
            assertEquals(signed, onServer(3, 31, 0).isSignedToday)
        }
    }

    @Test
    fun offlineRefreshAndTickKeepTheAppAndTheWidget() {
        val id = showing(1, 11, "本周目标")
        // Exceptions that escape background threads reach the default handler. Collecting them
        // here lets the test assert that none happened.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // Offline: every connection goes through a proxy that no longer listens.
        val closedPort = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The port came from binding port 0 and was closed at once, so the proxy refuses every
        // connection.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), closedPort)))
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        try {
            view(id, R.id.item_list_module_head_refresh_icon_transparent_overlay).performClick()
            tickFirstRow(id)
            // Two failures are expected, one from the refresh and one from the tick. Each counts
            // whether it crashed a thread or was logged under the console tag as a
            // ConnectException. The assertion below then requires that neither was a crash.
            waitFor { crashes.size + ShadowLog.getLogsForTag("console").count { it.msg.contains("ConnectException") } == 2 }
        } finally {
            // Restoring the selector and the handler in finally keeps later tests online even when
            // the wait times out.
            ProxySelector.setDefault(null)
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(listOf<Throwable>(), crashes)
        // Offline, the widget keeps its fetched title, and the tick's local check stays on.
        assertEquals("本周目标", widgetTitle(id))
        assertTrue(checked(rows(id)[0]))
    }
}
