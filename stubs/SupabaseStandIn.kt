// A plain stand-in for the app's Supabase project, written from the app's own calls, for tests and
// local runs (see README): password and refresh-token auth for the one admin account in
// data/admin.json, the REST tables and RPCs the app calls, and the public storage files. Its data is
// kept in memory, loaded at start from the files in stubs/data. It listens with HTTPS on
// 127.0.0.1:443 with the self-signed certificate the build makes (target/standin.p12).
package cat.penyafeed.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class SupabaseStandIn(dataDir: File = File("stubs/data"), private val keystore: File = File("target/standin.p12")) {
    private val admin = JSONObject(File(dataDir, "admin.json").readText())
    private val tables = File(dataDir, "tables").listFiles()!!.associate { file ->
        file.nameWithoutExtension to JSONArray(file.readText()).let { rows -> MutableList(rows.length()) { rows.getJSONObject(it) } }
    }
    private val storage = File(dataDir, "storage").listFiles()!!.associate { it.name to it.readText() }.toMutableMap()
    private val accessTokens = mutableMapOf<String, Long>()
    private val refreshTokens = mutableSetOf<String>()
    private lateinit var server: HttpsServer

    fun start(): SupabaseStandIn {
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASSWORD) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange -> synchronized(this) { try { handle(exchange) } finally { exchange.close() } } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** The live rows of a table, for a caller that arranges or reads data between requests. */
    fun rows(table: String): MutableList<JSONObject> = tables.getValue(table)

    @Synchronized fun putFile(name: String, content: String) { storage[name] = content }

    /** Forgets every access token it issued, as when they are revoked; refresh tokens stay. */
    @Synchronized fun revokeAccessTokens() = accessTokens.clear()

    @Synchronized fun revokeRefreshTokens() = refreshTokens.clear()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val body = exchange.requestBody.bufferedReader().readText()
        // Public storage files are served to anyone; auth and REST need the project's API key.
        if (!path.startsWith(STORAGE) && exchange.requestHeaders.getFirst("apikey") != admin.getString("anon_key")) {
            return reply(exchange, 401, error("message", "Invalid API key"))
        }
        when {
            path == "/auth/v1/token" -> token(exchange, query["grant_type"], JSONObject(body))
            path.startsWith(STORAGE) -> storage[path.removePrefix(STORAGE)]?.let { reply(exchange, 200, it) }
                ?: reply(exchange, 404, error("message", "Object not found"))
            path.startsWith("/rest/v1/rpc/") -> rpc(exchange, path.removePrefix("/rest/v1/rpc/"), JSONObject(body))
            path.startsWith("/rest/v1/") -> table(exchange, path.removePrefix("/rest/v1/"), query, body)
            else -> reply(exchange, 404, error("message", "Not found"))
        }
    }

    private fun token(exchange: HttpExchange, grant: String?, body: JSONObject) {
        val granted = when (grant) {
            "password" -> body.optString("email") == admin.getString("email") && body.optString("password") == admin.getString("password")
            "refresh_token" -> refreshTokens.remove(body.optString("refresh_token"))
            else -> false
        }
        if (!granted) {
            val message = if (grant == "password") "Invalid login credentials" else "Invalid Refresh Token: Refresh Token Not Found"
            return reply(exchange, 400, error("msg", message))
        }
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        val expiresAt = System.currentTimeMillis() / 1000 + 3600
        accessTokens[access] = expiresAt
        refreshTokens += refresh
        val user = JSONObject().put("id", admin.getString("user_id")).put("email", admin.getString("email"))
        reply(exchange, 200, JSONObject().put("access_token", access).put("token_type", "bearer").put("expires_in", 3600)
            .put("expires_at", expiresAt).put("refresh_token", refresh).put("user", user).toString())
    }

    /** The caller's user id when it sends an access token this server issued and still holds. */
    private fun signedInUser(exchange: HttpExchange): String? {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val expiresAt = accessTokens[token] ?: return null
        return admin.getString("user_id").takeIf { expiresAt > System.currentTimeMillis() / 1000 }
    }

    private fun rpc(exchange: HttpExchange, name: String, args: JSONObject) {
        when (name) {
            "register_app_install" -> tables.getValue("app_installs") += args
            "register_app_release_event" -> tables.getValue("app_release_events") += args
            "apply_news_editorial_correction_v2" -> {
                val user = signedInUser(exchange) ?: return reply(exchange, 401, error("message", "JWT expired"))
                val row = tables.getValue("news").firstOrNull { it.optString("id") == args.optString("p_news_id") }
                    ?: return reply(exchange, 400, error("message", "News item not found"))
                row.put("title", args.getString("p_title")).put("section", args.getString("p_section"))
                    .put("tag", args.getString("p_tag")).put("importance", args.getString("p_importance"))
                tables.getValue("news_editorial_feedback") += JSONObject(args.toString()).put("user_id", user)
            }
            else -> return reply(exchange, 404, error("message", "Could not find the function $name"))
        }
        reply(exchange, 204, "")
    }

    private fun table(exchange: HttpExchange, name: String, query: Map<String, String>, body: String) {
        val rows = tables[name] ?: return reply(exchange, 404, error("message", "relation \"$name\" does not exist"))
        val method = exchange.requestMethod
        val user = signedInUser(exchange)
        if ((method != "GET" || name in SIGNED_IN_READS) && user == null) {
            return reply(exchange, 401, error("message", "JWT expired"))
        }
        val filters = query.filterKeys { it !in setOf("select", "order", "limit", "on_conflict") }
        // Every other query key is a filter compared as text after dropping an eq. prefix.
        // PostgREST also reads operators such as neq., gt. or in. and the offset parameter, which
        // this code matches literally or as a column, so no rows match.
        val matching = rows.filter { row -> filters.all { (column, value) -> row.opt(column)?.toString() == value.removePrefix("eq.") } }
        when (method) {
            "GET" -> {
                val order = query["order"]?.split('.')
                // Sorts by the first ordered column only, comparing text. PostgREST orders by the
                // column's type and honours several comma-separated columns, so numbers or a
                // second key can come out in another order here.
                val sorted = if (order == null) matching else matching.sortedBy { it.opt(order[0])?.toString().orEmpty() }
                    .let { if (order.getOrNull(1) == "desc") it.reversed() else it }
                val columns = query["select"]?.takeIf { it != "*" }?.split(',')
                val selected = sorted.take(query["limit"]?.toInt() ?: sorted.size).map { row ->
                    if (columns == null) row else JSONObject().also { out -> columns.forEach { out.put(it, row.opt(it)) } }
                }
                reply(exchange, 200, JSONArray(selected).toString())
            }
            "POST" -> {
                val conflict = query["on_conflict"]?.split(',').orEmpty()
                val row = JSONObject(body)
                // user_id defaults to the caller, like a column default of auth.uid().
                if ("user_id" in conflict && !row.has("user_id")) row.put("user_id", user)
                // Without on_conflict a POST always appends. With it, a matching row is merged
                // regardless of the Prefer header, whereas PostgREST merges only under Prefer
                // resolution=merge-duplicates and otherwise answers a conflict with an error.
                val existing = rows.firstOrNull { old -> conflict.isNotEmpty() && conflict.all { old.opt(it)?.toString() == row.opt(it)?.toString() } }
                if (existing == null) rows += row else row.keys().forEach { existing.put(it, row.get(it)) }
                reply(exchange, 201, "")
            }
            "PATCH" -> {
                val changes = JSONObject(body)
                matching.forEach { row -> changes.keys().forEach { row.put(it, changes.get(it)) } }
                reply(exchange, 204, "")
            }
            else -> reply(exchange, 405, error("message", "Method not allowed"))
        }
    }

    private fun error(key: String, message: String) = JSONObject().put(key, message).toString()

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private companion object {
        const val STORAGE = "/storage/v1/object/public/app-downloads/"
        val PASSWORD = "changeit".toCharArray()
        val SIGNED_IN_READS = setOf("news_reviews")
    }
}

fun main() {
    SupabaseStandIn().start()
    println("Supabase stand-in for https://penyafeed.supabase.co listening on 127.0.0.1:443")
}
