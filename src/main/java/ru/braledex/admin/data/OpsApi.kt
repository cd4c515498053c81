/*
 * Wraps an admin HTTP API as one singleton. Every endpoint function builds a JSON body or query
 * string and goes through req, which sends a blocking OkHttp call, adds a Bearer header when token
 * is set, and always hands back a JSONObject. baseUrl and token are mutable state shared by all
 * calls: login stores the token that later requests send, and clearSession empties it. Operations
 * such as checks, installs and backups return only a job_id string, which job and cancelJob
 * accept. List endpoints go through arr, which reads the "items" array that req builds from a bare
 * JSON array response.
 */
package ru.braledex.admin.data

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/** Клиент к admin API (Bearer-токен). */
object OpsApi {
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * Paths passed to req begin with "/", so baseUrl is joined as-is, e.g. baseUrl + "/api/quick";
     * a trailing slash here would produce "//api".
     */
    var baseUrl: String = "https://ops.example"
    /**
     * Blank means no Authorization header is sent.
     */
    var token: String = ""

    /**
     * One lazily built client serves every call; the 300 s read timeout lets slow responses finish
     * before the call fails.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Only POST gets a "{}" fallback when body is null; GET and DELETE ignore any body; other
     * methods pass b through, possibly null. execute() blocks the calling thread until a response
     * or a timeout.
     */
    private fun req(method: String, path: String, body: JSONObject? = null): JSONObject {
        val b = body?.toString()?.toRequestBody(JSON)
        val rb = Request.Builder().url(baseUrl + path)
        when (method) {
            "GET" -> rb.get()
            "POST" -> rb.post(b ?: "{}".toRequestBody(JSON))
            "DELETE" -> rb.delete()
            else -> rb.method(method, b)
        }
        if (token.isNotBlank()) rb.header("Authorization", "Bearer $token")
        // use closes the response even when the error branch throws.
        client.newCall(rb.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // If the error body is JSON with "detail", that text becomes the message;
                // otherwise the raw body is used, and runCatching covers bodies that are not JSON
                // at all. A 502 with an empty body gives "HTTP 502".
                val detail = runCatching { JSONObject(text).optString("detail", text) }.getOrDefault(text)
                throw RuntimeException(detail.ifBlank { "HTTP ${resp.code}" })
            }
            // JSON-массив оборачиваем
            if (text.isBlank()) return JSONObject()
            // A body such as [1,2] becomes {"items":[1,2]}; an empty body becomes an empty object,
            // so callers using getString("job_id") then get a JSONException.
            if (text.trimStart().startsWith("[")) {
                return JSONObject().put("items", JSONArray(text))
            }
            return JSONObject(text)
        }
    }

    /**
     * Returns an empty array when "items" is absent, so callers never see null.
     */
    private fun arr(path: String): JSONArray {
        val r = req("GET", path)
        return r.optJSONArray("items") ?: JSONArray()
    }

    // --- endpoints ---
    fun clearSession() { token = "" }
    /**
     * getString throws when access_token is missing, leaving the old token untouched; the returned
     * name falls back to the given user.
     */
    fun login(user: String, pass: String): String {
        val r = req("POST", "/api/auth/login", JSONObject().put("username", user).put("password", pass))
        token = r.getString("access_token")
        return r.optString("username", user)
    }
    fun dashboard(): JSONObject = req("GET", "/api/dashboard")
    fun catalog(): JSONObject = req("GET", "/api/catalog")
    fun profiles(): JSONArray = arr("/api/profiles")

    /**
     * Each job_id lookup throws JSONException if the server omits the field.
     */
    fun vpsCheck(ip: String, password: String, port: Int = 22): String =
        req("POST", "/api/vps/check", JSONObject().put("server_ip", ip).put("server_password", password).put("ssh_port", port))
            .getString("job_id")

    fun preflight(profile: String, ip: String, password: String, domain: String = "",
                  bridgeIp: String = "", clientDomain: String = "", nodeDomain: String = ""): String =
        req("POST", "/api/preflight", JSONObject().put("profile", profile).put("server_ip", ip)
            .put("server_password", password).put("domain", domain).put("bridge_ip", bridgeIp)
            .put("client_domain", clientDomain).put("node_domain", nodeDomain)).getString("job_id")

    /**
     * Every field is always sent; unused optional ones go out as empty strings, and run_preflight
     * defaults to true.
     */
    fun install(profile: String, nodeName: String, country: String, ip: String, password: String,
                squad: String, hostTag: String, useShared: Boolean, domain: String, bridgeIp: String = "",
                bridgePassword: String = "", clientDomain: String = "", nodeDomain: String = "",
                runPreflight: Boolean = true, force: Boolean = false): String =
        req("POST", "/api/install", JSONObject()
            .put("profile", profile).put("node_name", nodeName).put("country_code", country)
            .put("server_ip", ip).put("server_password", password).put("squad", squad).put("host_tag", hostTag)
            .put("use_shared", useShared).put("domain", domain).put("bridge_ip", bridgeIp)
            .put("bridge_password", bridgePassword).put("client_domain", clientDomain).put("node_domain", nodeDomain)
            .put("run_preflight", runPreflight).put("force", force)).getString("job_id")

    fun diagnose(ip: String, password: String, nodeName: String = ""): String =
        req("POST", "/api/diagnose", JSONObject().put("server_ip", ip).put("server_password", password).put("node_name", nodeName))
            .getString("job_id")

    fun diagnoseSmart(ip: String, password: String = "", nodeName: String = ""): String =
        req("POST", "/api/diagnose/smart", JSONObject().put("server_ip", ip).put("server_password", password).put("node_name", nodeName))
            .getString("job_id")

    fun backupOps(): JSONArray = arr("/api/backups/ops")
    fun backupFiles(): JSONArray = arr("/api/backups/files")
    fun runBackup(opId: String, filename: String = ""): String =
        req("POST", "/api/backups/run", JSONObject().put("op_id", opId).put("filename", filename)).getString("job_id")

    fun infraHosts(): JSONObject = req("GET", "/api/infra/hosts")

    fun saveInfraHosts(bot: JSONObject, panel: JSONObject): JSONObject =
        req("POST", "/api/infra/hosts", JSONObject().put("bot", bot).put("panel", panel))

    fun presets(): JSONArray = arr("/api/presets")
    fun history(): JSONArray = arr("/api/history/installs")

    fun job(id: String): JSONObject = req("GET", "/api/jobs/$id")
    fun jobs(): JSONArray = arr("/api/jobs")

    fun cancelJob(id: String): JSONObject = req("POST", "/api/jobs/$id/cancel", JSONObject())
    fun cancelQueued(): JSONObject = req("POST", "/api/jobs/cancel-queued", JSONObject())
    fun jobsByBatch(batchId: String): JSONArray = arr("/api/jobs/batch/$batchId")

    /**
     * With openOnly false, no query string is added at all.
     */
    fun alerts(openOnly: Boolean = false): JSONArray =
        arr("/api/alerts" + if (openOnly) "?open_only=true" else "")
    /**
     * The response is discarded; only a failure (thrown exception) is visible to the caller.
     */
    fun ackAlert(id: Int) { req("POST", "/api/alerts/$id/ack", JSONObject()) }

    fun telegramTest(): JSONObject = req("POST", "/api/telegram/test", JSONObject().put("text", "BraleDex Admin test ✅"))

    fun clonePreview(sourceName: String, newIp: String = "", newName: String = ""): JSONObject =
        req("POST", "/api/clone/preview", JSONObject().put("source_name", sourceName).put("new_ip", newIp).put("new_name", newName))

    /**
     * Always sends run_preflight true, and returns the whole response rather than extracting
     * job_id.
     */
    fun cloneInstall(sourceName: String, nodeName: String, ip: String, password: String, profile: String, country: String): JSONObject =
        req("POST", "/api/clone/install", JSONObject().put("source_name", sourceName).put("node_name", nodeName)
            .put("server_ip", ip).put("server_password", password).put("profile", profile).put("country_code", country).put("run_preflight", true))

    fun batchParse(csv: String): JSONObject = req("POST", "/api/batch/parse", JSONObject().put("csv_text", csv))

    fun batchInstall(csv: String): JSONObject = req("POST", "/api/batch/install", JSONObject().put("csv_text", csv))

    fun latencyNodes(): JSONObject = req("GET", "/api/latency/nodes")
    fun traffic(): JSONObject = req("GET", "/api/traffic")
    fun voiceStatus(): JSONObject = req("GET", "/api/voice/status")
    fun opsShare(): JSONObject = req("GET", "/api/ops/share")
    fun notes(): JSONObject = req("GET", "/api/notes")
    /**
     * favorite is added only when non-null, so the server gets no key instead of false.
     */
    fun saveNote(nodeName: String, note: String, favorite: Boolean? = null): JSONObject {
        val b = JSONObject().put("node_name", nodeName).put("note", note)
        if (favorite != null) b.put("favorite", favorite)
        return req("POST", "/api/notes", b)
    }

    /**
     * Both values are URL-encoded, with a space turned into "+"; count is fixed at 5.
     */
    fun suggestNames(country: String, prefix: String = ""): JSONObject =
        req("GET", "/api/names/suggest?country_code=${URLEncoder.encode(country, "UTF-8")}" +
            "&prefix=${URLEncoder.encode(prefix, "UTF-8")}&count=5")

    fun offlineDiagnoseAll(): JSONObject = req("POST", "/api/offline/diagnose-all", JSONObject())
    fun cockpit(): JSONObject = req("GET", "/api/cockpit")
    fun quick(): JSONObject = req("GET", "/api/quick")
    fun latencyWorst(): JSONObject = req("GET", "/api/latency/worst?limit=8")
    fun appVersion(): JSONObject = req("GET", "/api/app/version")
    fun vault(): JSONArray = arr("/api/vault")
    /**
     * Makes two requests: the POST result is ignored, then a fresh GET returns the updated list.
     */
    fun saveVault(label: String, host: String, password: String, note: String = ""): JSONArray {
        req("POST", "/api/vault", JSONObject().put("label", label).put("host", host).put("password", password).put("note", note))
        return vault()
    }
}
