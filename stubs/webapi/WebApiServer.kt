// Stand-in for the app's web API (wxappservice/do.php), which can't be had here: a small working
// server on 127.0.0.1 that answers getUserItemList, finishUserGoalItem and signUserHabitItem from
// the users and groups of a JSON data file, keeping their changes in memory.
package webapi

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId

class WebApiServer(dataFile: File) {
    private class Item(val id: Long, val title: String, var lastSignTime: Long?, var finishTime: Long?)
    private class Group(val itemType: Int, val id: Long, val title: String, val items: List<Item>)
    private class User(val jwt: String, val groups: List<Group>)
    private class Data(val users: List<User>)

    private val gson = Gson()
    private val users = gson.fromJson(dataFile.readText(), Data::class.java).users
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base address that replaces the app's API host. */
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/wxappservice/do.php", ::handle)
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val user = users.find { it.jwt == form["jwt"] }
        val reply = if (user == null) failure("unknown jwt") else when (exchange.requestURI.query?.removePrefix("action=")) {
            "getUserItemList" -> mapOf("ret" to 1, "groups" to user.groups
                .filter { it.itemType.toString() == form["itemType"] && it.id.toString() == form["groupId"] }
                .map { group -> mapOf("id" to group.id, "title" to group.title, "items" to group.items.map { reply(group, it) }) })
            "finishUserGoalItem" -> change(user, 1, form["id"]) { item, now -> item.finishTime = now.takeIf { form["finished"] == "1" } }
            "signUserHabitItem" -> change(user, 3, form["id"]) { item, now -> item.lastSignTime = now.takeIf { form["sign"] == "1" } }
            else -> failure("unknown action")
        }
        val body = gson.toJson(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun change(user: User, itemType: Int, id: String?, update: (Item, Long) -> Unit): Any {
        val group = user.groups.find { group -> group.itemType == itemType && group.items.any { it.id.toString() == id } }
            ?: return failure("no such item")
        val item = group.items.first { it.id.toString() == id }
        val now = System.currentTimeMillis() / 1000
        update(item, now)
        return mapOf("ret" to 1, "time" to now, "item" to reply(group, item))
    }

    private fun reply(group: Group, item: Item): Any {
        val todayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        return mapOf("id" to item.id, "title" to item.title, "lastSignTime" to item.lastSignTime, "finishTime" to item.finishTime,
            "isSignedToday" to if (group.itemType == 3) (item.lastSignTime ?: 0) >= todayStart else null)
    }

    private fun failure(msg: String) = mapOf("ret" to 0, "msg" to msg)
}
