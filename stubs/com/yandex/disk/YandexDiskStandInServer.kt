// Stand-in for the Yandex Disk REST API (cloud-api.yandex.net), which can't be had here: a small
// server on 127.0.0.1 keeping real files and folders in memory, answering the paths, methods and
// JSON the app sends (resources, upload/download links, folders, deletes, the disk's user).
// Start it and set -Dcalendarapp.yandex.disk.api=<baseUrl> to point the app at it.
package com.yandex.disk

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class YandexDiskStandInServer(private val login: String = "standin-user") : AutoCloseable {
    private class Node(val dir: Boolean, var bytes: ByteArray = ByteArray(0), var modified: Instant = Instant.now(), val created: Instant = Instant.now())

    private val nodes = sortedMapOf("/" to Node(true))
    private val links = ConcurrentHashMap<String, Pair<String, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** Tokens answered with 401, as for an expired sign-in. */
    val rejectedTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { synchronized(nodes) { handle(it) } } }
        server.start()
    }

    /** Files and folders, by path under app:/, for checks. */
    fun paths(): Set<String> = synchronized(nodes) { nodes.keys.toSet() }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("OAuth ")?.trim()
        if (token.isNullOrEmpty() || token in rejectedTokens) return reply(exchange, 401, error("UnauthorizedError"))
        val target = query["path"]?.let(::normalize)
        val method = exchange.requestMethod
        when {
            path.startsWith("/transfer/") -> {
                val (kind, file) = links[path.removePrefix("/transfer/")] ?: return reply(exchange, 404, error("NotFound"))
                if (kind == "PUT" && method == "PUT") {
                    if (nodes[parent(file)]?.dir != true) return reply(exchange, 409, error("DiskPathDoesntExistsError"))
                    nodes[file] = Node(false, exchange.requestBody.readBytes(), created = nodes[file]?.created ?: Instant.now())
                    touch(parent(file))
                    reply(exchange, 201, "")
                } else if (kind == "GET" && method == "GET") {
                    val node = nodes[file] ?: return reply(exchange, 404, error("DiskNotFoundError"))
                    reply(exchange, 200, node.bytes, "application/octet-stream")
                } else reply(exchange, 405, error("MethodNotAllowed"))
            }
            // The uid is made from the login's hash and total_space is fixed at 10 GiB, whereas
            // the real service reports the account's own values.
            path == "/v1/disk" || path == "/v1/disk/" ->
                reply(exchange, 200, """{"user":{"uid":"${login.hashCode().toUInt()}","login":${quote(login)}},"total_space":10737418240,"used_space":${nodes.values.sumOf { it.bytes.size }}}""")
            target == null -> reply(exchange, 400, error("FieldValidationError"))
            path == "/v1/disk/resources" && method == "GET" -> {
                val node = nodes[target] ?: return reply(exchange, 404, error("DiskNotFoundError"))
                val limit = query["limit"]?.toInt() ?: 20
                val offset = query["offset"]?.toInt() ?: 0
                // Only sort=-modified changes the order; any other sort value leaves children in
                // path order. The real API also sorts by name, path, created and size.
                val children = children(target).let { list ->
                    if (query["sort"] == "-modified") list.sortedByDescending { nodes.getValue(it).modified } else list
                }
                val embedded = if (!node.dir) "" else ""","_embedded":{"path":${quote(appPath(target))},"limit":$limit,"offset":$offset,"total":${children.size},"items":[${
                    children.drop(offset).take(limit).joinToString(",") { describe(it) }}]}"""
                reply(exchange, 200, describe(target).dropLast(1) + embedded + "}")
            }
            path == "/v1/disk/resources" && method == "PUT" -> when {
                target in nodes -> reply(exchange, 409, error("DiskPathPointsToExistentDirectoryError"))
                nodes[parent(target)]?.dir != true -> reply(exchange, 409, error("DiskPathDoesntExistsError"))
                else -> { nodes[target] = Node(true); touch(parent(target)); reply(exchange, 201, link(appPath(target), "GET")) }
            }
            // Deletion always finishes at once with 204, even for folders with contents. The real
            // API may answer 202 and delete asynchronously.
            path == "/v1/disk/resources" && method == "DELETE" -> {
                if (target !in nodes || target == "/") return reply(exchange, 404, error("DiskNotFoundError"))
                nodes.keys.filter { it == target || it.startsWith("$target/") }.forEach { nodes.remove(it) }
                touch(parent(target))
                reply(exchange, 204, "")
            }
            path == "/v1/disk/resources/upload" && method == "GET" -> when {
                nodes[parent(target)]?.dir != true -> reply(exchange, 409, error("DiskPathDoesntExistsError"))
                target in nodes && query["overwrite"] != "true" -> reply(exchange, 409, error("DiskResourceAlreadyExistsError"))
                else -> reply(exchange, 200, transfer(target, "PUT"))
            }
            // Folders get 404 here, whereas the real API also gives download links for folders,
            // served as zip archives.
            path == "/v1/disk/resources/download" && method == "GET" ->
                if (nodes[target]?.dir == false) reply(exchange, 200, transfer(target, "GET")) else reply(exchange, 404, error("DiskNotFoundError"))
            else -> reply(exchange, 404, error("NotFound"))
        }
    }

    private fun normalize(raw: String): String =
        "/" + raw.substringAfter(':').trim('/').split('/').filter(String::isNotEmpty).joinToString("/")

    private fun parent(path: String) = path.substringBeforeLast('/').ifEmpty { "/" }

    private fun appPath(path: String) = "app:$path"

    private fun children(path: String) = nodes.keys.filter { it != path && parent(it) == path }

    private fun touch(path: String) { nodes[path]?.modified = Instant.now() }

    private fun describe(path: String): String {
        val node = nodes.getValue(path)
        val name = path.substringAfterLast('/')
        val time = { at: Instant -> quote(at.atOffset(ZoneOffset.UTC).toString()) }
        return """{"name":${quote(name)},"path":${quote(appPath(path))},"type":"${if (node.dir) "dir" else "file"}",""" +
            (if (node.dir) "" else """"size":${node.bytes.size},""") + """"created":${time(node.created)},"modified":${time(node.modified)}}"""
    }

    /**
     * Transfer links are never removed, so they stay valid for any number of uses, unlike the real
     * service's links, which expire.
     */
    private fun transfer(path: String, method: String): String {
        val id = UUID.randomUUID().toString()
        links[id] = method to path
        return """{"href":${quote("$baseUrl/transfer/$id")},"method":"$method","templated":false}"""
    }

    private fun link(path: String, method: String) =
        """{"href":${quote("$baseUrl/v1/disk/resources?path=$path")},"method":"$method","templated":false}"""

    private fun error(name: String) = """{"error":"$name","description":"$name"}"""

    private fun quote(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun reply(exchange: HttpExchange, status: Int, body: String) = reply(exchange, status, body.toByteArray(), "application/json")

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (status == 204 || body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty() && status != 204) exchange.responseBody.use { it.write(body) }
    }
}
