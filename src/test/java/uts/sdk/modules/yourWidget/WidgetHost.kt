/*
 * Plays the Android launcher and main thread for the widget tests, through Robolectric's shadows.
 * It places widgets, reads views out of whatever the widget manager last drew, builds list rows
 * from ItemListWidgetService the way a launcher would, and pumps the main looper while waiting. It
 * also starts the local web API once per loading of this object and publishes the server's address
 * in the yourWidget.apiBase system property. Tests call start() before anything else, so the
 * server exists and the widget data map is empty.
 */
package uts.sdk.modules.yourWidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import io.dcloud.PandoraEntry
import io.dcloud.uni_modules.uts_nativepage.R
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import webapi.WebApiServer
import java.io.File

/**
 * The hosts' part: Android's main thread and launcher (placing widgets, drawing them and binding
 * the list's service), and the web API stand-in that the API base setting points at.
 */
object WidgetHost {
    val context: Context get() = RuntimeEnvironment.getApplication()
    private val manager get() = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * The server starts lazily on first use, reading the users and groups from data.json, and sets
     * the system property to its base address as it starts.
     */
    private val server by lazy {
        WebApiServer(File("stubs/webapi/data.json")).also { System.setProperty("yourWidget.apiBase", it.base) }
    }

    fun start() {
        // Touching the property forces the lazy start.
        server
        Thread.currentThread().name = "main"
        // Clears the widget's shared data map so entries from an earlier test don't carry over.
        ItemListWidget.widgetDataMap.clear()
    }

    /**
     * Returns the new widget id, which the shadow manager draws with the provider layout.
     */
    fun place(): Int = manager.createWidget(ItemListWidget::class.java, R.layout.item_list_widget_provider)

    /**
     * Searches the view the shadow manager currently holds for the widget, so the result reflects
     * the latest update.
     */
    fun view(id: Int, viewId: Int): View = manager.getViewFor(id).findViewById(viewId)

    fun text(id: Int, viewId: Int) = (view(id, viewId) as TextView).text.toString()

    fun shows(view: View) = view.visibility == View.VISIBLE

    /** The next activity that the app started. */
    fun started(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** The next activity started, which must be the app's entry activity. */
    fun startedEntry(): Intent = started().also { assertEquals(ComponentName(context, PandoraEntry::class.java), it.component) }

    fun prefs() = context.getSharedPreferences("YourlistWidgetPrefs", Context.MODE_PRIVATE)

    /** The list's rows as the launcher draws them from ItemListWidgetService, inside the widget's list. */
    fun rows(id: Int): List<View> {
        // Intents that differ only in extras compare equal. The intent's own URI, which includes
        // the widget id, is therefore set as its data to keep one widget's intent distinct from
        // another's.
        val intent = Intent(context, ItemListWidgetService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
        // The service is built with this intent and asked for its factory directly, with no
        // launcher binding in between.
        val factory = Robolectric.buildService(ItemListWidgetService::class.java, intent).create().get().onGetViewFactory(intent)
        // As a launcher does, onCreate and then onDataSetChanged run before the count or any row
        // is read.
        factory.onCreate()
        factory.onDataSetChanged()
        val list = view(id, R.id.item_list_container) as ListView
        list.adapter = object : BaseAdapter() {
            override fun getCount() = factory.count
            override fun getItem(position: Int) = null
            override fun getItemId(position: Int) = factory.getItemId(position)
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = factory.getViewAt(position)
                // Marks the row as a collection child, as the launcher does, so its fill-in click
                // intents take effect when the row is tapped.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD)
                return row.apply(context, parent)
            }
        }
        // Measuring and laying out at 480 by 960 makes the ListView create its children; before
        // layout childCount is zero. Only rows that fit in 960 pixels are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 960)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun title(row: View) = (row.findViewById<TextView>(R.id.item_list_item_title)).text.toString()

    fun checked(row: View) = shows(row.findViewById(R.id.item_list_item_checked_icon))

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    fun waitFor(condition: () -> Boolean) {
        // Fails with "timed out" after ten seconds. Each pass idles the main looper so posted work
        // runs, then sleeps 20 ms so background threads can progress.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
