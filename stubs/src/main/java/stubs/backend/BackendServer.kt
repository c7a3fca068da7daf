// Stand-in for the terminal's backend server (the real one cannot be had): serves every Api endpoint from a data file.
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.text.Charsets.UTF_8

/**
 * Serves the Api endpoints on 127.0.0.1. `auth/{sn}` issues a token for a registered device; every
 * other endpoint except `images/<name>` wants `Authorization: Bearer <token>` and acts for the
 * device the token belongs to. Everything noteworthy is recorded in [log].
 */
class BackendServer(dataFile: File) {
    private class Reply(val status: Int, val body: ByteArray, val type: String)
    private class HttpError(val status: Int, message: String) : Exception(message)

    private val data = JsonParser.parseString(dataFile.readText(UTF_8)).asJsonObject
    private val imageDir = File(dataFile.absoluteFile.parentFile, "images")
    private val devices: Map<String, JsonObject> =
        data.getAsJsonObject("devices").entrySet().associate { it.key to it.value.asJsonObject }
    private val declining: Map<String, String> =
        data.getAsJsonObject("declining_accounts").entrySet().associate { it.key to it.value.asString }
    private val customers: List<JsonObject> = data.getAsJsonArray("customers").map { it.asJsonObject }
    private val ads = data.getAsJsonObject("ads")
    private val facepayAuth = data.getAsJsonObject("facepay_auth")

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val tokens = ConcurrentHashMap<String, String>()   // token -> device SN
    private val orderIds = AtomicInteger()
    private val random = SecureRandom()
    private val entries = ArrayList<String>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Called with each log line as it is recorded (main prints them). */
    @Volatile var onLog: ((String) -> Unit)? = null

    val log: List<String> get() = synchronized(entries) { entries.toList() }
    val port: Int get() = server?.address?.port ?: error("BackendServer is not started")
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    @Synchronized
    fun start(port: Int = 0): BackendServer {
        check(server == null) { "BackendServer is already started" }
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            setExecutor(pool)
            start()
        }
        executor = pool
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun record(line: String) {
        synchronized(entries) { entries += line }
        onLog?.invoke(line)
    }

    // ---- plumbing ----

    private fun handle(ex: HttpExchange) {
        val reply = try {
            route(ex)
        } catch (e: HttpError) {
            text(e.status, e.message.orEmpty())
        } catch (e: Exception) {
            record("error ${ex.requestMethod} ${ex.requestURI}: $e")
            text(500, "服务器内部错误: ${e.message}")
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.write(reply.body)
    }

    private fun json(value: Any?) = Reply(200, gson.toJson(value).toByteArray(UTF_8), "application/json; charset=utf-8")
    private fun text(status: Int, msg: String) = Reply(status, msg.toByteArray(UTF_8), "text/plain; charset=utf-8")
    private fun ok() = json(linkedMapOf("success" to true, "message" to "ok"))
    private fun bad(msg: String): Nothing = throw HttpError(400, msg)

    /** Base for absolute URLs handed to the client: the host it used to reach us. */
    private fun base(ex: HttpExchange) = "http://${ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"}/"

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            val dec = { s: String -> URLDecoder.decode(s, UTF_8) }
            if (i < 0) dec(it) to "" else dec(it.substring(0, i)) to dec(it.substring(i + 1))
        }

    private fun body(ex: HttpExchange): JsonElement = try {
        JsonParser.parseString(ex.requestBody.readAllBytes().toString(UTF_8))
    } catch (e: JsonParseException) {
        bad("请求体不是有效的JSON")
    }

    private fun JsonObject.strings(): Map<String, String> = entrySet().associateTo(LinkedHashMap()) { (k, v) ->
        k to when {
            v.isJsonNull -> ""
            v.isJsonPrimitive -> v.asString
            else -> v.toString()
        }
    }

    private fun bodyMap(ex: HttpExchange): Map<String, String> =
        body(ex).takeIf { it.isJsonObject }?.asJsonObject?.strings() ?: bad("请求体应为JSON对象")

    private fun JsonObject.str(key: String): String = get(key)?.takeUnless { it.isJsonNull }?.asString.orEmpty()

    private fun device(ex: HttpExchange): String {
        val header = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val token = if (header.startsWith("Bearer ")) header.removePrefix("Bearer ").trim() else ""
        return tokens[token] ?: throw HttpError(401, "未授权的设备")
    }

    private fun route(ex: HttpExchange): Reply {
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.path.trim('/')
        val parts = path.split('/')
        if (method == "GET" && parts.size == 2 && parts[0] == "images") return image(parts[1])
        if (method == "GET" && parts.size == 2 && parts[0] == "auth") return auth(ex, parts[1])
        val action: ((String) -> Reply)? = when {
            method == "GET" && path == "shop/cashier" -> { sn -> json(cashier(sn)) }
            method == "GET" && path == "content/ad" -> { sn -> contentAd(ex, sn) }
            method == "POST" && path == "content/ad/report" -> { sn -> adReport(sn, body(ex)) }
            method == "POST" && path in PAYMENTS -> { sn -> pay(sn, path, bodyMap(ex)) }
            method == "POST" && path == "wechat/facepay/auth" -> { sn -> facepayAuth(sn, bodyMap(ex)) }
            method == "PUT" && parts.size == 2 && parts[0] == "device" -> { sn -> putDevice(sn, parts[1], bodyMap(ex)) }
            method == "POST" && path == "log" -> { sn -> clientLog(sn, body(ex)) }
            method == "GET" && path == "customer" -> { sn -> customer(sn, query(ex)) }
            else -> null
        }
        action ?: throw HttpError(404, "未找到: $method /$path")
        return action(device(ex))
    }

    // ---- endpoints ----

    private fun image(name: String): Reply {
        val file = File(imageDir, name)
        if (!name.matches(Regex("[\\w-][\\w.-]*")) || !file.isFile) throw HttpError(404, "未找到图片: $name")
        return Reply(200, file.readBytes(), URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream")
    }

    private fun auth(ex: HttpExchange, sn: String): Reply {
        val device = devices[sn]
        if (device == null) {
            record("auth sn=$sn refused: not registered")
            return json(linkedMapOf(
                "success" to false, "message" to "设备 $sn 尚未登记，请扫码绑定", "token" to "",
                "qrcode" to "${base(ex)}images/qrcode.png", "title" to "设备未授权", "error_code" to "DEVICE_NOT_FOUND",
                "shop_id" to 0, "merchant_id" to 0, "cashier_id" to 0, "device_params" to null,
            ))
        }
        val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = sn
        record("auth sn=$sn token=$token")
        val params = device.getAsJsonObject("device_params").deepCopy().apply { addProperty("sn", sn) }
        return json(linkedMapOf(
            "success" to true, "message" to "", "token" to token, "qrcode" to "", "title" to "", "error_code" to "",
            "shop_id" to device["shop_id"].asInt, "merchant_id" to device["merchant_id"].asInt,
            "cashier_id" to device["cashier_id"].asInt, "device_params" to params,
        ))
    }

    /** The app's Cashier reads cashierId/shopId/merchantId by property name; the snake_case twins are for other readers. */
    private fun cashier(sn: String): Map<String, Any> {
        val d = devices.getValue(sn)
        val c = d.getAsJsonObject("cashier")
        return linkedMapOf(
            "cashierId" to d["cashier_id"].asInt, "cashier_id" to d["cashier_id"].asInt, "cashier_name" to c.str("cashier_name"),
            "shopId" to d["shop_id"].asInt, "shop_id" to d["shop_id"].asInt, "shop_name" to c.str("shop_name"),
            "merchantId" to d["merchant_id"].asInt, "merchant_id" to d["merchant_id"].asInt, "merchant_name" to c.str("merchant_name"),
            "device_sn" to sn, "telephone" to c.str("telephone"), "address" to c.str("address"), "sn" to sn,
        )
    }

    private fun contentAd(ex: HttpExchange, sn: String): Reply {
        val base = base(ex)
        val result = JsonObject()
        for (slot in listOf("top", "paying", "payed")) {
            val list = JsonArray()
            ads.getAsJsonArray(slot)?.forEach { element ->
                val ad = element.asJsonObject.deepCopy()
                for (key in listOf("image", "video")) {
                    val name = ad.str(key)
                    if (name.isNotEmpty() && "://" !in name) ad.addProperty(key, "${base}images/$name")
                }
                list.add(ad)
            }
            result.add(slot, list)
        }
        record("content/ad id=${query(ex)["id"].orEmpty()} device_sn=$sn")
        return json(result)
    }

    private fun adReport(sn: String, body: JsonElement): Reply {
        val items = when {
            body.isJsonObject -> listOf(body.asJsonObject)
            body.isJsonArray && body.asJsonArray.all { it.isJsonObject } -> body.asJsonArray.map { it.asJsonObject }
            else -> bad("请求体应为JSON对象或对象数组")
        }
        val d = devices.getValue(sn)
        for (item in items) {
            // Fields the client left out are taken from the reporting device.
            val field = { key: String -> item.str(key).ifEmpty { d.str(key) } }
            record("ad/report id=${item.str("id")} shop_id=${field("shop_id")} cashier_id=${field("cashier_id")} " +
                "merchant_id=${field("merchant_id")} device_sn=${item.str("device_sn").ifEmpty { sn }}")
        }
        return ok()
    }

    private fun pay(sn: String, path: String, p: Map<String, String>): Reply {
        val face = path == "wechat/facepay"
        val outTradeNo = p["out_trade_no"].orEmpty().ifEmpty { bad("out_trade_no为空") }
        val fee = p["total_fee"]?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: bad("total_fee无效: ${p["total_fee"]}")
        val total: BigDecimal = if (face) fee.movePointLeft(2) else fee   // face pay sends fen, code pay sends yuan
        val account = (if (face) p["face_code"] else p["code"]).orEmpty().ifEmpty { bad(if (face) "face_code为空" else "code为空") }
        val openid = p["openid"].orEmpty()
        val line = "pay $path sn=$outTradeNo total=${total.stripTrailingZeros().toPlainString()} " +
            if (face) "openid=$openid face_code=$account" else "code=$account"

        val refusal = declining[account] ?: declining[openid].takeIf { face }
        if (refusal != null) {
            record("$line declined: $refusal")
            return json(linkedMapOf("id" to 0, "success" to false, "message" to refusal, "sn" to outTradeNo, "order" to EMPTY_ORDER))
        }
        val c = cashier(sn)
        val customerName = if (!face) "顾客" else
            customers.firstOrNull { it.str("openid") == openid }?.str("nickname") ?: openid.ifEmpty { "顾客" }
        val order = linkedMapOf(
            "merchant_name" to c["merchant_name"], "shop_name" to c["shop_name"], "customer_name" to customerName,
            "total" to total.toDouble(), "payment" to PAYMENTS.getValue(path), "cashier_name" to c["cashier_name"],
            "sn" to outTradeNo, "shop_telephone" to c["telephone"], "shop_address" to c["address"],
            "create_time" to LocalDateTime.now().format(TIME_FORMAT),
        )
        val id = orderIds.incrementAndGet()
        record("$line ok id=$id")
        return json(linkedMapOf("id" to id, "success" to true, "message" to "支付成功", "sn" to outTradeNo, "order" to order))
    }

    private fun facepayAuth(sn: String, p: Map<String, String>): Reply {
        val rawdata = p["rawdata"].orEmpty()
        if (rawdata.isBlank() || rawdata == "null") throw HttpError(400, "rawdata为空")
        val now = System.currentTimeMillis()
        val authinfo = MessageDigest.getInstance("SHA-256").digest("$rawdata|$sn|$now".toByteArray(UTF_8))
            .joinToString("") { "%02x".format(it) }
        val expiresIn = facepayAuth["expires_in"].asInt
        record("wechat/facepay/auth device_sn=$sn rawdata=${rawdata.take(24)} authinfo=$authinfo expires_in=$expiresIn")
        return json(linkedMapOf(
            "authinfo" to authinfo, "expires_in" to expiresIn, "appid" to facepayAuth.str("appid"),
            "mch_id" to facepayAuth.str("mch_id"), "sub_appid" to facepayAuth.str("sub_appid"),
            "sub_mch_id" to facepayAuth.str("sub_mch_id"), "store_id" to facepayAuth.str("store_id"),
        ))
    }

    private fun putDevice(sn: String, target: String, p: Map<String, String>): Reply {
        if (target != sn) throw HttpError(403, "设备 $target 与授权设备 $sn 不符")
        record("device/$target update " + p.entries.joinToString(" ") { "${it.key}=${it.value}" })
        return ok()
    }

    private fun clientLog(sn: String, body: JsonElement): Reply {
        record("log device_sn=$sn ${gson.toJson(body)}")
        return ok()
    }

    private fun customer(sn: String, q: Map<String, String>): Reply {
        val openid = q["openid"].orEmpty()
        val subOpenid = q["sub_openid"].orEmpty()
        val found = customers.firstOrNull {
            (openid.isNotEmpty() && it.str("openid") == openid) || (subOpenid.isNotEmpty() && it.str("sub_openid") == subOpenid)
        }
        record("customer openid=$openid sub_openid=$subOpenid device_sn=$sn found=${found != null}")
        return json(linkedMapOf(
            "id" to (found?.get("id")?.asInt ?: 0), "nickname" to found?.str("nickname").orEmpty(),
            "openid" to openid, "sub_openid" to subOpenid, "telephone" to found?.str("telephone").orEmpty(),
        ))
    }

    private companion object {
        val PAYMENTS = mapOf("wechat/micropay" to "微信支付", "alipay/pay" to "支付宝", "wechat/facepay" to "微信刷脸")
        val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val EMPTY_ORDER = linkedMapOf(
            "merchant_name" to "", "shop_name" to "", "customer_name" to "", "total" to 0.0, "payment" to "",
            "cashier_name" to "", "sn" to "", "shop_telephone" to "", "shop_address" to "", "create_time" to "",
        )
    }
}

/** Usage: BackendServer [port=8080] [dataFile=stubs/backend/data.json] */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val server = BackendServer(File(args.getOrNull(1) ?: "stubs/backend/data.json"))
    server.onLog = { println(it) }
    server.start(port)
    println("Backend stand-in listening at ${server.baseUrl}")
}
