/*
 * Checks the script-facing API functions without touching the network. It covers the order and
 * payloads of myApiByJs's callbacks, whether myApiSyncByJs echoes paramA, the read-once queue of
 * modified item types, and the intent that goToHomeScreenByJs starts. Every test begins with
 * WidgetHost.start(), which clears the widget data map.
 */
package uts.sdk.modules.yourWidget

import android.content.Intent
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.yourWidget.WidgetHost.context

@RunWith(RobolectricTestRunner::class)
class ScriptApiTest {
    @Before
    fun setUp() = WidgetHost.start()

    /**
     * Records each callback as its name and first argument, in call order. The list is returned as
     * soon as myApiByJs returns, so the checks below expect every callback to have run before that
     * return.
     */
    private fun call(paramA: Boolean): List<Pair<String, Any?>> {
        val calls = mutableListOf<Pair<String, Any?>>()
        fun callback(name: String) = object : UTSCallback() {
            override fun invoke(vararg args: Any?) = calls.add(name to args[0])
        }
        myApiByJs(MyApiOptionsJSONObject().apply {
            this.paramA = paramA
            success = callback("success")
            fail = callback("fail")
            complete = callback("complete")
        })
        return calls
    }

    @Test
    fun myApiCallsSuccessOrFailThenComplete() {
        val ok = call(true)
        assertEquals(listOf("success", "complete"), ok.map { it.first })
        val result = ok[0].second as MyApiResult
        assertEquals(listOf<Any>(85, true, "some message"), listOf(result.fieldA, result.fieldB, result.fieldC))
        // complete receives the very object that success got, not an equal copy.
        assertSame(result, ok[1].second)

        val failed = call(false)
        assertEquals(listOf("fail", "complete"), failed.map { it.first })
        // On failure the same pattern holds: fail gets a MyApiFail with the code, subject and
        // message checked below, and complete gets that same object.
        val error = failed[0].second as MyApiFail
        assertEquals(listOf<Any>(9010001, "uts-api", "custom error mseeage1"), listOf(error.errCode, error.errSubject, error.errMsg))
        assertSame(error, failed[1].second)
    }

    @Test
    fun myApiSyncGivesParamA() {
        assertFalse(myApiSyncByJs(false).fieldB)
        assertTrue(myApiSyncByJs(true).fieldB)
    }

    @Test
    fun modifiedItemTypesAreConsumedOnce() {
        logModifiedItemTypeInWidget(context, 3)
        logModifiedItemTypeInWidget(context, 1)
        logModifiedItemTypeInWidget(context, 1)
        // Types logged as 3, 1, 1 come back as 1, 3: duplicates collapse and the result is sorted.
        // The second read is empty because the first one consumed the queue.
        assertEquals(listOf<Number>(1, 3), getAndConsumeWidgetModifiedItemTypeByJs())
        assertEquals(emptyList<Number>(), getAndConsumeWidgetModifiedItemTypeByJs())
    }

    @Test
    fun goToHomeScreenStartsHome() {
        goToHomeScreenByJs()
        // started() pops the next activity from the application's shadow, so this is the intent
        // that goToHomeScreenByJs launched.
        val started = WidgetHost.started()
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME))
    }
}
