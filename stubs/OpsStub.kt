// Stand-in for the Ops admin server (the real one commands the VPN machines, so it is not rebuilt).
// A plain in-memory HTTP server on a loopback port that answers every OpsApi path with the JSON
// fields the app reads, computed from its state: a handful of nodes, notes, alerts, vault entries,
// infra hosts, install history, backups and jobs. It checks the login it was started with and the
// Bearer token, and moves a job forward on each poll. Nothing leaves this machine.
package ru.braledex.admin.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class OpsStub(private val user: String, private val password: String) {
    private class HttpError(val code: Int, msg: String) : Exception(msg)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"
    private var token = ""
    private val nodes = mutableListOf<JSONObject>()
    private val notes = JSONObject()
    private val alerts = mutableListOf<JSONObject>()
    private val vault = mutableListOf<JSONObject>()
    private val hosts = JSONObject().put("bot", JSONObject().put("host", "")).put("panel", JSONObject().put("host", ""))
    private val jobs = mutableListOf<JSONObject>()
    private val history = mutableListOf<JSONObject>()
    private val backupFiles = mutableListOf<JSONObject>()
    private val profiles = JSONArray()
        .put(JSONObject().put("id", "A").put("title", "VLESS Reality").put("needs_two_domains", false))
        .put(JSONObject().put("id", "tcp-reality").put("title", "TCP Reality").put("needs_two_domains", false))
        .put(JSONObject().put("id", "B").put("title", "Bridge, два домена").put("needs_two_domains", true))
    private val backupOps = JSONArray()
        .put(JSONObject().put("id", "panel-db").put("title", "База панели").put("description", "pg_dump панели"))
        .put(JSONObject().put("id", "bot").put("title", "Бот").put("description", "bot.py и data"))
    private val presets = JSONArray()
        .put(JSONObject().put("name", "NL").put("country", "NL").put("profile", "A").put("host_tag", "nl").put("squad_name", "Default"))
        .put(JSONObject().put("name", "FI").put("country", "FI").put("profile", "tcp-reality").put("host_tag", "fi").put("squad_name", "North"))

    init {
        addNode("NL-1", "203.0.113.11", "NL", "A", true, 14, 52_000_000_000L, 38)
        addNode("FI-1", "203.0.113.12", "FI", "tcp-reality", true, 6, 9_800_000_000L, 51)
        addNode("DE-1", "203.0.113.13", "DE", "A", false, 0, 1_200_000_000L, null)
        addNode("US-1", "203.0.113.14", "US", "A", false, 0, 300_000_000L, null)
        addNode("SE-1", "203.0.113.15", "SE", "A", true, 2, 640_000_000L, 44)
        vault += JSONObject().put("label", "DE-1 root").put("host", "203.0.113.13").put("password", "de-secret").put("note", "")
        nodes.filter { !it.getBoolean("online") }.forEach {
            alerts += JSONObject().put("id", alerts.size + 1).put("node", it.getString("name")).put("text", "${it.getString("name")} offline").put("acked", false)
        }
        server.createContext("/") { ex -> handle(ex) }
    }

    private fun addNode(name: String, address: String, cc: String, profile: String, online: Boolean, users: Int, bytes: Long, ms: Int?) {
        nodes += JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", name).put("address", address).put("country_code", cc)
            .put("profile", profile).put("online", online).put("usersOnline", users).put("trafficUsedBytes", bytes).put("ping_ms", ms)
    }

    fun start(): OpsStub { server.start(); return this }
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            val text = ex.requestBody.readBytes().decodeToString()
            val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            synchronized(this) { 200 to route(ex, if (text.isBlank()) JSONObject() else JSONObject(text), query) }
        } catch (e: HttpError) {
            e.code to JSONObject().put("detail", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("detail", e.message)
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, b: JSONObject, q: Map<String, String>): Any {
        val path = ex.requestURI.path
        val call = "${ex.requestMethod} $path"
        if (call == "POST /api/auth/login") {
            if (b.optString("username") != user || b.optString("password") != password) throw HttpError(401, "Неверный логин или пароль")
            token = UUID.randomUUID().toString()
            return JSONObject().put("access_token", token).put("username", user)
        }
        if (token.isEmpty() || ex.requestHeaders.getFirst("Authorization") != "Bearer $token") throw HttpError(401, "Not authenticated")
        val seg = path.split("/")
        return when {
            call == "GET /api/dashboard" -> JSONObject().put("nodes", JSONArray(nodes.map { JSONObject(it.toString()).apply { remove("ping_ms") } }))
            call == "GET /api/catalog" -> JSONObject().put("profiles", profiles)
            call == "GET /api/profiles" -> profiles
            call == "POST /api/vps/check" -> newJob("vps-check", b.need("server_ip"), "", "ssh ${b.optInt("ssh_port", 22)}")
            call == "POST /api/preflight" || call == "POST /api/install" -> {
                val ip = b.need("server_ip")
                b.need("server_password")
                newJob(seg[2], ip, b.optString("node_name"), b.optString("profile")).also { job(it.getString("job_id")).put("request", b) }
            }
            call == "POST /api/diagnose" || call == "POST /api/diagnose/smart" -> newJob("diagnose", b.need("server_ip"), nodeName(b), "")
            call == "GET /api/backups/ops" -> backupOps
            call == "GET /api/backups/files" -> JSONArray(backupFiles.reversed())
            call == "POST /api/backups/run" -> newJob("backup", "", "", b.optString("op_id")).also { job(it.getString("job_id")).put("op_id", b.need("op_id")) }
            call == "GET /api/infra/hosts" -> JSONObject().put("bot", publicHost("bot")).put("panel", publicHost("panel"))
            call == "POST /api/infra/hosts" -> {
                for (k in listOf("bot", "panel")) {
                    val new = b.getJSONObject(k)
                    if (!new.has("password")) hosts.getJSONObject(k).optString("password").takeIf { it.isNotEmpty() }?.let { new.put("password", it) }
                    hosts.put(k, new)
                }
                JSONObject().put("bot", publicHost("bot")).put("panel", publicHost("panel"))
            }
            call == "GET /api/presets" -> presets
            call == "GET /api/history/installs" -> JSONArray(history.reversed())
            call == "GET /api/jobs" -> JSONArray(jobs.reversed().map { it.publicJob() })
            call == "POST /api/jobs/cancel-queued" -> JSONObject().put("cancelled", jobs.filter { it.getString("status") == "queued" }.onEach { it.put("status", "cancelled") }.size)
            path.startsWith("/api/jobs/batch/") -> JSONArray(jobs.filter { it.optString("batch_id") == seg[4] }.map { it.publicJob() })
            call == "POST /api/jobs/${seg.getOrNull(3)}/cancel" -> job(seg[3]).let {
                if (it.getString("status") !in setOf("queued", "running")) throw HttpError(409, "Job уже завершён: ${it.getString("status")}")
                it.put("status", "cancelled").publicJob()
            }
            call == "GET /api/jobs/${seg.getOrNull(3)}" -> advance(job(seg[3])).publicJob()
            call == "GET /api/alerts" -> JSONArray(alerts.filter { q["open_only"] != "true" || !it.getBoolean("acked") })
            call == "POST /api/alerts/${seg.getOrNull(3)}/ack" ->
                (alerts.firstOrNull { it.getInt("id").toString() == seg[3] } ?: throw HttpError(404, "Нет alert ${seg[3]}")).put("acked", true)
            call == "POST /api/telegram/test" -> JSONObject().put("ok", true).put("text", b.optString("text"))
            call == "POST /api/clone/preview" -> clonePreview(b)
            call == "POST /api/clone/install" -> {
                val src = findNode(b.need("source_name"))
                newJob("clone", b.need("server_ip"), b.optString("node_name"), b.optString("profile"))
                    .put("cloned_from", JSONObject().put("name", src.getString("name")))
            }
            call == "POST /api/batch/parse" -> parseCsv(b.optString("csv_text")).let { JSONObject().put("count", it.size).put("items", JSONArray(it.map { i -> JSONObject(i.toString()).apply { remove("password") } })) }
            call == "POST /api/batch/install" -> {
                val batch = UUID.randomUUID().toString().take(8)
                val items = parseCsv(b.optString("csv_text"))
                items.forEach { job(newJob("install", it.getString("ip"), it.getString("name"), it.getString("profile")).getString("job_id")).put("batch_id", batch) }
                JSONObject().put("batch_id", batch).put("count", items.size)
            }
            call == "GET /api/latency/nodes" -> JSONObject().put("ok", nodes.count { it.getBoolean("online") }).put("fail", nodes.count { !it.getBoolean("online") })
                .put("panel_online", nodes.count { it.getBoolean("online") }).put("panel_total", nodes.size)
                .put("items", JSONArray(nodes.map {
                    JSONObject().put("name", it.getString("name")).put("country", it.getString("country_code")).put("host", it.getString("address"))
                        .put("best_ms", it.opt("ping_ms")).put("ok", it.getBoolean("online"))
                }))
            call == "GET /api/traffic" -> traffic()
            call == "GET /api/voice/status" -> voice()
            call == "GET /api/quick" -> JSONObject().put("voice", voice())
                .put("offline_names", JSONArray(nodes.filter { !it.getBoolean("online") }.map { it.getString("name") }))
                .put("hot", JSONArray(nodes.filter { it.getInt("usersOnline") > 0 }.sortedByDescending { it.getInt("usersOnline") }
                    .map { JSONObject().put("name", it.getString("name")).put("users", it.getInt("usersOnline")) }))
            call == "GET /api/ops/share" -> JSONObject().put("host", "127.0.0.1:${server.address.port}").put("url", "$baseUrl/")
                .put("login_hint", "логин: $user")
            call == "GET /api/notes" -> notes
            call == "POST /api/notes" -> {
                val name = b.need("node_name")
                val n = notes.optJSONObject(name) ?: JSONObject().put("favorite", false)
                n.put("note", b.optString("note"))
                if (b.has("favorite")) n.put("favorite", b.getBoolean("favorite"))
                notes.put(name, n)
            }
            call == "GET /api/names/suggest" -> suggest(q["country_code"].orEmpty(), q["prefix"].orEmpty(), q["count"]?.toIntOrNull() ?: 5)
            call == "POST /api/offline/diagnose-all" -> {
                val off = nodes.filter { !it.getBoolean("online") }
                val withPass = off.filter { n -> vault.any { it.getString("host") == n.getString("address") && it.optString("password").isNotEmpty() } }
                val ids = withPass.map { newJob("diagnose", it.getString("address"), it.getString("name"), "").getString("job_id") }
                JSONObject().put("offline_total", off.size).put("queued", ids.size).put("skipped", off.size - ids.size)
                    .put("hint", "без пароля в vault: ${(off - withPass.toSet()).joinToString { it.getString("name") }}").put("jobs", JSONArray(ids))
            }
            call == "GET /api/cockpit" -> JSONObject().put("nodes_total", nodes.size).put("online", nodes.count { it.getBoolean("online") })
                .put("jobs_running", jobs.count { it.getString("status") == "running" }).put("alerts_open", alerts.count { !it.getBoolean("acked") })
            call == "GET /api/app/version" -> JSONObject().put("version", "4.4.1").put("version_code", 19)
            call == "GET /api/latency/worst" -> {
                val limit = q["limit"]?.toIntOrNull() ?: 8
                val byMs = nodes.sortedByDescending { if (it.isNull("ping_ms")) Int.MAX_VALUE else it.getInt("ping_ms") }
                JSONObject().put("probed", nodes.size)
                    .put("worst", JSONArray(byMs.take(limit).map { JSONObject().put("name", it.getString("name")).put("host", it.getString("address")).put("ms", it.opt("ping_ms")) }))
                    .put("best", JSONArray(byMs.filter { !it.isNull("ping_ms") }.reversed().take(limit).map { JSONObject().put("name", it.getString("name")).put("ms", it.getInt("ping_ms")) }))
            }
            call == "GET /api/vault" -> JSONArray(vault.map {
                JSONObject().put("label", it.getString("label")).put("host", it.getString("host")).put("note", it.optString("note"))
                    .put("has_password", it.optString("password").isNotEmpty())
            })
            call == "POST /api/vault" -> {
                val label = b.need("label")
                if (b.optString("host").isBlank()) throw HttpError(400, "host обязателен")
                vault.removeAll { it.getString("label") == label }
                vault += JSONObject().put("label", label).put("host", b.getString("host")).put("password", b.optString("password")).put("note", b.optString("note"))
                JSONObject().put("ok", true)
            }
            else -> throw HttpError(404, "Not found: $call")
        }
    }

    private fun JSONObject.need(key: String): String = optString(key).trim().ifEmpty { throw HttpError(400, "$key обязателен") }

    private fun publicHost(k: String) = hosts.getJSONObject(k).let { h ->
        JSONObject().put("host", h.optString("host")).put("has_password", h.optString("password").isNotEmpty())
    }

    private fun findNode(s: String) = nodes.firstOrNull { it.getString("name") == s || it.getString("address") == s }
        ?: throw HttpError(404, "Нода '$s' не найдена")

    private fun nodeName(b: JSONObject) = b.optString("node_name").ifBlank { nodes.firstOrNull { it.getString("address") == b.optString("server_ip") }?.getString("name").orEmpty() }

    private fun suggest(cc: String, prefix: String, count: Int): JSONObject {
        val taken = (nodes.map { it.getString("name") } + history.map { it.getString("node_name") }).toSet()
        val base = prefix.ifBlank { cc.uppercase() }
        return JSONObject().put("suggestions", JSONArray(generateSequence(1) { it + 1 }.map { "$base-$it" }.filter { it !in taken }.take(count).toList()))
    }

    private fun clonePreview(b: JSONObject): JSONObject {
        val src = findNode(b.need("source_name"))
        val cc = src.getString("country_code")
        val name = b.optString("new_name").ifBlank { suggest(cc, "", 1).getJSONArray("suggestions").getString(0) }
        return JSONObject().put("source", JSONObject().put("name", src.getString("name")).put("address", src.getString("address")))
            .put("suggested", JSONObject().put("node_name", name).put("profile", src.getString("profile")).put("country_code", cc))
            .put("hint", if (b.optString("new_ip").isBlank()) "укажи новый IP" else "${src.getString("name")} → ${b.getString("new_ip")}")
    }

    private fun parseCsv(csv: String) = csv.lines().map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") && !it.lowercase().startsWith("name,") }
        .map { line ->
            val f = line.split(",").map { it.trim() }
            if (f.size < 4) throw HttpError(400, "Строка '$line': нужно name,country,ip,password")
            JSONObject().put("name", f[0]).put("country", f[1]).put("ip", f[2]).put("password", f[3]).put("profile", f.getOrNull(4) ?: "A")
        }

    private fun traffic(): JSONObject {
        val byCountry = nodes.groupBy { it.getString("country_code") }.map { (cc, ns) ->
            JSONObject().put("country", cc).put("online", ns.count { it.getBoolean("online") }).put("total", ns.size).put("users", ns.sumOf { it.getInt("usersOnline") })
        }
        return JSONObject().put("online", nodes.count { it.getBoolean("online") }).put("total_nodes", nodes.size)
            .put("top_traffic", JSONArray(nodes.sortedByDescending { it.getLong("trafficUsedBytes") }.map {
                JSONObject().put("name", it.getString("name")).put("trafficUsedBytes", it.getLong("trafficUsedBytes")).put("usersOnline", it.getInt("usersOnline"))
            }))
            .put("top_users", JSONArray(nodes.sortedByDescending { it.getInt("usersOnline") }.map { JSONObject().put("name", it.getString("name")).put("usersOnline", it.getInt("usersOnline")) }))
            .put("by_country", JSONArray(byCountry))
    }

    private fun voice(): JSONObject {
        val online = nodes.count { it.getBoolean("online") }
        val off = nodes.filter { !it.getBoolean("online") }.joinToString { it.getString("name") }
        return JSONObject().put("short", "$online/${nodes.size} online")
            .put("text", "Онлайн $online нод из ${nodes.size}." + if (off.isEmpty()) "" else " Недоступны: $off.")
    }

    private fun newJob(kind: String, ip: String, node: String, profile: String): JSONObject {
        val id = UUID.randomUUID().toString().take(12)
        jobs += JSONObject().put("id", id).put("kind", kind).put("profile", profile).put("node_name", node).put("server_ip", ip)
            .put("status", "queued").put("progress", JSONObject().put("percent", 0).put("stage", "в очереди"))
            .put("log", "$kind ${node.ifEmpty { "-" }} @ ${ip.ifEmpty { "-" }} ${profile}".trimEnd() + "\n").put("polls", 0)
        return JSONObject().put("job_id", id)
    }

    private fun job(id: String) = jobs.firstOrNull { it.getString("id") == id } ?: throw HttpError(404, "Job $id не найден")

    private fun JSONObject.publicJob() = JSONObject(toString()).apply { remove("polls"); remove("request") }

    // Each poll moves a live job one step: 30 %, 70 %, then done with its result.
    private fun advance(j: JSONObject): JSONObject {
        if (j.getString("status") !in setOf("queued", "running")) return j
        val step = j.getInt("polls") + 1
        j.put("polls", step)
        val (pct, stage) = when (step) { 1 -> 30 to "подключение"; 2 -> 70 to j.getString("kind"); else -> 100 to "готово" }
        j.put("status", if (pct == 100) "done" else "running").put("progress", JSONObject().put("percent", pct).put("stage", stage))
        j.put("log", j.getString("log") + "[$pct%] $stage\n")
        if (pct == 100) finish(j)
        return j
    }

    private fun finish(j: JSONObject) {
        val now = java.time.Instant.now().toString()
        when (j.getString("kind")) {
            "install" -> j.optJSONObject("request")?.let { r ->
                history += JSONObject().put("node_name", r.optString("node_name")).put("profile", r.optString("profile"))
                    .put("server_ip", r.optString("server_ip")).put("country_code", r.optString("country_code")).put("status", "done").put("finished_at", now)
            }
            "backup" -> {
                val name = "${j.getString("op_id")}-${backupFiles.size + 1}.tar.gz"
                backupFiles += JSONObject().put("name", name).put("size", 1024L * (backupFiles.size + 1) * 1536).put("created_at", now)
                j.put("log", j.getString("log") + "файл $name\n")
            }
            "diagnose" -> j.put("log", j.getString("log") + "${j.getString("node_name")} ${j.getString("server_ip")}: ssh ok, xray " +
                (if (nodes.any { it.getString("address") == j.getString("server_ip") && it.getBoolean("online") }) "active" else "inactive") + "\n")
        }
    }
}
