/*
 * Runs the widget as a demo and checks nothing. It places a goals widget and a habits widget, then
 * shares user 7 and each widget's group. It waits until each widget's title matches its stored
 * group, and prints the widget's date, title and visible hint, followed by its rows with [x]
 * marking the checked ones.
 */
package uts.sdk.modules.yourWidget

import io.dcloud.uni_modules.uts_nativepage.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.yourWidget.WidgetHost.checked
import uts.sdk.modules.yourWidget.WidgetHost.shows
import uts.sdk.modules.yourWidget.WidgetHost.text
import uts.sdk.modules.yourWidget.WidgetHost.title
import uts.sdk.modules.yourWidget.WidgetHost.view

/**
 * The start (not a test): Robolectric hosts the widget, WidgetHost starts the web API stand-in on
 * stubs/webapi/data.json, and this plays the app's script, then prints what each widget shows.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetStart {
    @Test
    fun start() {
        WidgetHost.start()
        val goals = WidgetHost.place()
        val habits = WidgetHost.place()
        shareUserInfoByJs(7, "jwt-user-7")
        shareItemsInfoByJs(goals, 7, 1, 11)
        shareItemsInfoByJs(habits, 7, 3, 31)
        for (id in listOf(goals, habits)) {
            // Stays false until the fetched group is stored, since the stored title is null until
            // then. A group that never arrives makes waitFor time out after ten seconds.
            WidgetHost.waitFor { getSpGroupData(WidgetHost.context, id)?.title == text(id, R.id.item_list_widget_module_title) }
            val hint = when {
                shows(view(id, R.id.item_list_wait_login)) -> "login hint"
                shows(view(id, R.id.item_list_wait_settings)) -> "settings hint"
                else -> "no hint"
            }
            println("widget $id: ${text(id, R.id.item_list_widget_module_date)} ${text(id, R.id.item_list_widget_module_title)} ($hint)")
            for (row in WidgetHost.rows(id)) println("  [${if (checked(row)) "x" else " "}] ${title(row)}")
        }
    }
}
