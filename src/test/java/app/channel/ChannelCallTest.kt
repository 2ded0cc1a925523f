/*
 * Exercises three channel adapters against one recording MethodChannel.Result. ChannelCall stores
 * results and turns them into maps, ChannelCallAdapter forwards every result to the wrapped
 * result, and ChannelResultAdapter forwards results without carrying arguments.
 */
package app.channel

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import h4.d_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ChannelCallTest {

    private val seen = mutableListOf<String>()
    private val target = object : MethodChannel.Result {
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { seen += "error $errorCode $errorMessage $errorDetails" }
        override fun success(result: Any?) { seen += "success $result" }
    }

    @Test
    fun callKeepsArgumentsAndBuildsErrorAndSuccessMaps() {
        val call = ChannelCall(mapOf("method" to "query", "id" to 7), false)
        // Error then success on the same call: the maps show both are kept, yet sendResult
        // forwards only the error.
        call.result.error("E1", "m", null)
        call.result.success(42)
        assertEquals("query", call.method)
        assertEquals(7, call.argument<Int>("id"))
        assertEquals(mapOf("error" to mapOf("code" to "E1", "message" to "m", "data" to null)), call.toErrorMap())
        assertEquals(mapOf("result" to 42), call.toSuccessMap())
        val list = mutableListOf<Map<String, Any?>>()
        call.addErrorTo(list)
        call.addSuccessTo(list)
        assertEquals(listOf(call.toErrorMap(), call.toSuccessMap()), list)
        // This call adds no error map, so the list stays at two entries.
        ChannelCall(mapOf(), true).addErrorTo(list)
        assertEquals(2, list.size)
        call.sendResult(target)
        assertEquals(listOf("error E1 m null"), seen)
    }

    @Test
    fun callAdapterReadsTheWrappedCallAndForwardsEachResult() {
        val adapter = ChannelCallAdapter(MethodCall("query", mapOf("id" to 7)), target)
        assertEquals(7, adapter.argument<Int>("id"))
        adapter.result.error("E2", "bad", "d")
        adapter.result.success(1)
        adapter.result.success(2)
        // Each result passes through at once and in order, including a second success.
        assertEquals(listOf("error E2 bad d", "success 1", "success 2"), seen)
    }

    @Test
    fun resultAdapterForwardsEachResultAndCarriesNoArguments() {
        val options = d_2()
        val adapter = ChannelResultAdapter(target, options, null)
        adapter.result.success("ok")
        adapter.error("E3", null, null)
        assertEquals(listOf("success ok", "error E3 null null"), seen)
        // options is the very object passed in; flag and argument both come back null.
        assertSame(options, adapter.options)
        assertNull(adapter.flag)
        assertNull(adapter.argument<Any>("id"))
    }
}
