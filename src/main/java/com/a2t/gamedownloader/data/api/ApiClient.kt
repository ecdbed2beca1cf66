/*
 * Talks to the A2T backend over HTTP with OkHttp and Gson. It checks an 8-digit device code
 * against /api/status, and on a 401 it posts the code for activation and retries the status call
 * once. It also pages through /api/apps to build the game list. The WAN IP found by fetchWanIp is
 * cached in wanIp, and clientHeaders adds it only once it is set, so prepareClient runs before the
 * headers are built. All network work blocks on Dispatchers.IO, and each response body is read
 * once, by parseJson or apiErrorMessage.
 */
package com.a2t.gamedownloader.data.api

import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * HTTP client cho backend A2T.
 * Header X-Device-Code, lấy WAN IP qua nhiều nguồn (fallback).
 */
class ApiClient(serverUrl: String) {

    companion object {
        const val APP_VERSION = "1.0.0"
        const val APP_NAME = "A2TGameDownloader"
        /**
         * checkCode requires exactly this many digits after cleanCode has stripped every non-digit
         * character.
         */
        const val TOKEN_DIGITS = 8
        /**
         * These are tried in list order, and the first one to return a non-empty body of at most
         * 45 characters wins.
         */
        private val WAN_IP_URLS = listOf(
            "https://api.ipify.org",
            "https://ifconfig.me/ip",
        )
    }

    private val baseUrl: String = serverUrl.trimEnd('/')
    private val gson = Gson()
    /**
     * An empty value means no source has succeeded yet, so the next fetchWanIp call tries the
     * network again.
     */
    private var wanIp: String = ""

    /**
     * This one client serves every call. The 120-second read timeout leaves room for slow paged
     * list responses.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * For example, "1234-5678" becomes "12345678", and input with no digits becomes "".
     */
    fun cleanCode(code: String): String = code.filter { it.isDigit() }

    /** Lấy IP WAN — thử nhiều nguồn (fallback), giữ kết quả đầu tiên hợp lệ. */
    suspend fun fetchWanIp(): String = withContext(Dispatchers.IO) {
        // Once an IP is cached, this returns it without any network call.
        if (wanIp.isNotEmpty()) return@withContext wanIp
        for (url in WAN_IP_URLS) {
            try {
                val req = Request.Builder().url(url).build()
                // The use block closes the response. A non-2xx reply yields "", so the loop moves
                // on to the next source.
                val ip = http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) "" else (resp.body?.string()?.trim() ?: "")
                }
                // 45 characters fits the longest textual form of an IPv6 address.
                if (ip.isNotEmpty() && ip.length <= 45) {
                    wanIp = ip
                    break
                }
            } catch (_: Exception) { /* thử nguồn kế */ }
        }
        // This is still "" if every source failed or threw.
        wanIp
    }

    /** Header chuẩn gửi kèm mỗi request. */
    fun clientHeaders(code: String): Map<String, String> {
        // The code is cleaned again here, so callers may pass it raw.
        val headers = mutableMapOf(
            "User-Agent" to "$APP_NAME/$APP_VERSION",
            "X-Client-Type" to "android",
            "X-Client-Version" to APP_VERSION,
            "X-Device-Code" to cleanCode(code),
        )
        // This header is present only after a successful fetchWanIp.
        if (wanIp.isNotEmpty()) headers["X-Client-Wan-Ip"] = wanIp
        return headers
    }

    /** Chuẩn bị client trước khi gọi API (lấy WAN IP). */
    suspend fun prepareClient(code: String) {
        fetchWanIp()
    }

    /**
     * This only builds the URL; no request is made.
     */
    fun buildDownloadUrl(appId: Int): String = "$baseUrl/api/download/$appId"

    /** Kiểm tra code (tự kích hoạt khi status trả 401). */
    suspend fun checkCode(code: String): CheckCodeResult = withContext(Dispatchers.IO) {
        val clean = cleanCode(code)
        // For example, "1234 567" cleans to 7 digits and is rejected with no network call.
        if (clean.length != TOKEN_DIGITS) {
            return@withContext CheckCodeResult(false, message = "Code phải đủ $TOKEN_DIGITS số.")
        }
        prepareClient(clean)
        val statusReq = Request.Builder()
            .url("$baseUrl/api/status")
            .apply { clientHeaders(clean).forEach { (k, v) -> header(k, v) } }
            .build()

        // The status code decides between success, denial, activation or a plain HTTP error.
        http.newCall(statusReq).execute().use { resp ->
            when (resp.code) {
                200 -> return@withContext statusResult(resp, clean)
                403, 503 -> {
                    return@withContext CheckCodeResult(
                        ok = false,
                        message = apiErrorMessage(resp, "Không được phép sử dụng app"),
                    )
                }
                // A 401 triggers activation. The body carries only digits, so interpolating it
                // into the JSON needs no escaping. Only User-Agent is sent, without the device
                // headers.
                401 -> {
                    val activateReq = Request.Builder()
                        .url("$baseUrl/api/device/tinfoil-activate")
                        .post(
                            """{"tinfoil_code":"$clean"}""".toRequestBody(
                                "application/json".toMediaType()
                            )
                        )
                        .header("User-Agent", "$APP_NAME/$APP_VERSION")
                        .build()
                    http.newCall(activateReq).execute().use { act ->
                        when (act.code) {
                            // After activation succeeds, the same statusReq object is sent once
                            // more.
                            200 -> {
                                // Gọi lại status sau khi kích hoạt
                                http.newCall(statusReq).execute().use { resp2 ->
                                    when (resp2.code) {
                                        // On the retry, any code other than 200, 403 or 503 is
                                        // still parsed as a status body, and mapStatus returns
                                        // ok=true.
                                        200 -> return@withContext statusResult(resp2, clean)
                                        403, 503 -> return@withContext CheckCodeResult(
                                            ok = false,
                                            message = apiErrorMessage(resp2, "Không được phép sử dụng app"),
                                        )
                                        else -> return@withContext mapStatus(
                                            parseJson(resp2, StatusResponse::class.java), clean
                                        )
                                    }
                                }
                            }
                            // A 404 from activation is reported as ok with status "not_found", not
                            // as an error.
                            404 -> return@withContext CheckCodeResult(true, status = "not_found")
                            else -> return@withContext CheckCodeResult(
                                ok = false,
                                message = apiErrorMessage(act, "Không kích hoạt được code"),
                            )
                        }
                    }
                }
                else -> return@withContext CheckCodeResult(ok = false, message = "HTTP ${resp.code}")
            }
        }
    }

    /**
     * Danh sách game — lấy đủ mọi page, kèm [games2Ids] từ nguồn games2.
     */
    suspend fun fetchGameList(code: String): GameListResult = withContext(Dispatchers.IO) {
        // The list takes two full paging passes: the main source first, then games2.
        prepareClient(code)
        val apps = fetchAllApps(code)
        val games2Apps = fetchAllApps(code, source = "games2")
        // Ids of zero or below are dropped, and duplicate ids collapse into the set.
        val games2Ids = games2Apps.map { it.id }.filter { it > 0 }.toSet()
        GameListResult(apps, games2Ids)
    }

    /**
     * Pages are fetched 100 at a time starting from page 1. Any non-2xx reply or success=false
     * throws a RuntimeException, which discards the pages already collected and propagates out of
     * fetchGameList.
     */
    private suspend fun fetchAllApps(
        code: String,
        source: String? = null,
    ): List<BackendApp> {
        val clean = cleanCode(code)
        val all = mutableListOf<BackendApp>()
        var page = 1
        var done = false
        while (!done) {
            val urlBuilder = StringBuilder("$baseUrl/api/apps?page=$page&limit=100")
            // The source filter is added only when it is non-empty.
            if (!source.isNullOrEmpty()) urlBuilder.append("&source=").append(source)
            val req = Request.Builder()
                .url(urlBuilder.toString())
                .apply { clientHeaders(clean).forEach { (k, v) -> header(k, v) } }
                .build()
            val data = http.newCall(req).execute().use { resp ->
                when (resp.code) {
                    in 200..299 -> {}
                    403 -> throw RuntimeException(
                        apiErrorMessage(resp, "Thiết bị chưa được kích hoạt")
                    )
                    503 -> throw RuntimeException(
                        apiErrorMessage(resp, "Danh sách game tạm tắt cho app")
                    )
                    else -> throw RuntimeException(
                        apiErrorMessage(resp, "Không tải được danh sách game")
                    )
                }
                // The body is read here only for 2xx replies. The error branches above read it in
                // apiErrorMessage instead.
                val parsed = parseJson(resp, AppsResponse::class.java)
                if (!parsed.success) {
                    throw RuntimeException(
                        parsed.error.ifEmpty { "Không tải được danh sách game" }
                    )
                }
                parsed
            }
            all.addAll(data.apps)
            val per = page * 100
            // Paging stops on an empty page or once page*100 reaches total. With total=250, page 3
            // gives 300≥250 and stops. The empty-page check still ends the loop if total is
            // overstated.
            if (data.apps.isEmpty() || per >= data.total) done = true
            else page++
        }
        return all
    }

    private fun mapStatus(data: StatusResponse, code: String): CheckCodeResult {
        // When the server sends no status, it is "pending" only if the subscription is inactive
        // and the device is not activated, and "active" otherwise.
        val status = data.status.ifEmpty {
            if (!data.subscriptionActive && !data.isActivated) "pending" else "active"
        }
        // human takes priority over remainHuman.
        val remainHuman = when {
            data.human.isNotEmpty() -> data.human
            data.remainHuman.isNotEmpty() -> data.remainHuman
            else -> ""
        }
        // The server's expiry date is used when present. Otherwise "Không giới hạn" is shown only
        // for an active status whose remaining time is "Vĩnh viễn".
        val expiresDate = when {
            !data.subscriptionExpiresAt.isNullOrBlank() -> data.subscriptionExpiresAt
            status == "active" && remainHuman == "Vĩnh viễn" -> "Không giới hạn"
            else -> ""
        }
        return CheckCodeResult(
            ok = true,
            status = status,
            remainHuman = remainHuman,
            expiresDate = expiresDate,
        )
    }

    /**
     * This handles a 200 status reply. A success=false body becomes ok=false with the server's
     * error, and anything else goes through mapStatus.
     */
    private fun statusResult(resp: Response, clean: String): CheckCodeResult {
        val data = parseJson(resp, StatusResponse::class.java)
        // resp's body was already read by parseJson, so the server's error comes from data.
        if (!data.success) {
            return CheckCodeResult(
                ok = false,
                message = data.error.ifEmpty { "Không xác thực được code" },
            )
        }
        return mapStatus(data, clean)
    }

    /**
     * This consumes the body. From a JSON object it returns the trimmed "error" or else "message"
     * value, so {"error":"Denied"} gives "Denied". It falls back to the raw body text when both
     * keys are missing or empty. Blank bodies and parse failures return fallback.
     */
    private fun apiErrorMessage(resp: Response, fallback: String): String {
        return try {
            val text = resp.body?.string() ?: ""
            if (text.isBlank()) return fallback
            val map = gson.fromJson(text, Map::class.java)
            (map?.get("error") ?: map?.get("message"))
                ?.toString()?.trim()?.ifEmpty { text.trim().ifEmpty { fallback } }
                ?: text.trim().ifEmpty { fallback }
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * This consumes the response body, so it can be called at most once per response.
     */
    private fun <T> parseJson(resp: Response, type: Class<T>): T {
        val text = resp.body?.string() ?: ""
        return gson.fromJson(text, type)
    }
}
