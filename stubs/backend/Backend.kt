// Stand-in for the app's servers: the API gateway (auth, customers, fulfillment, orders, payments) on
// 127.0.0.1:3001 under /api/, and the catalog service on 127.0.0.1:3003. State lives in memory and is
// seeded from stubs/backend/seed.json (relative to the working directory, the project dir under Maven).
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

/** An error reply: HTTP status, a code the app knows (AuthErrorMessages), a message and optional details. */
class ApiFail(val status: Int, val code: String, message: String, val details: Any? = null) : Exception(message)

/** A reply sent as is, without the {"data", "meta"} envelope. */
private class Bare(val json: Any)

/** One request: method, path segments (after /api/ on the gateway), query parameters, JSON body, exchange. */
private class Req(val method: String, val path: List<String>, val query: Map<String, String>, val body: JsonObject, val ex: HttpExchange) {
    /** True when the method matches and each segment equals the pattern's ("*" matches any one segment). */
    fun on(m: String, vararg p: String) =
        m == method && p.size == path.size && p.indices.all { p[it] == "*" || p[it] == path[it] }
    fun str(k: String): String? = body.get(k)?.takeUnless { it.isJsonNull }?.asString
}

object Backend {
    const val GATEWAY_PORT = 3001
    const val CATALOG_PORT = 3003
    const val OTP_TTL_S = 300L
    const val OTP_MAX_MISSES = 5
    const val ACCESS_TTL_S = 900L
    const val REFRESH_TTL_S = 30L * 24 * 3600

    private class Customer(val id: String, val countryCode: String, val phone: String) {
        var name = ""; var email: String? = null; var gender: String? = null; var dob: String? = null; var deleted = false
    }
    private class Otp(val code: String, var expiresAt: Long) { var misses = 0 }
    /** One token pair; a refresh makes a new pair in the same family, and logout revokes the family. */
    private class Session(val customerId: String, val family: String) {
        val access = token("at_"); val refresh = token("rt_")
        var accessExp = System.currentTimeMillis() + ACCESS_TTL_S * 1000
        val refreshExp = System.currentTimeMillis() + REFRESH_TTL_S * 1000
        var refreshUsed = false; var revoked = false
    }

    private val gson = GsonBuilder().serializeNulls().create()
    private val random = SecureRandom()
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    private var servers: List<HttpServer>? = null

    private val customers = mutableMapOf<String, Customer>()      // by id
    private val otps = mutableMapOf<String, Otp>()                // by country code + number
    private val lastOtps = mutableMapOf<String, String>()         // by number, for tests
    private val sessions = mutableListOf<Session>()
    private val addresses = linkedMapOf<String, JsonObject>()     // by id; each carries customer_id
    private val orders = linkedMapOf<String, JsonObject>()        // by order_id, oldest first; each carries customer_id
    private var seed = JsonObject()
    private var products = listOf<JsonObject>()                   // each with its "variants"

    /** Starts both servers once; later calls return the running instance. */
    @Synchronized fun start(): Backend {
        if (servers != null) return this
        if (products.isEmpty()) loadSeed()
        servers = listOf(Triple(GATEWAY_PORT, "api", ::gateway), Triple(CATALOG_PORT, null, ::catalog)).map { (port, prefix, routes) ->
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
                createContext("/") { serve(it, prefix, routes) }
                start()
            }
        }
        return this
    }

    /** Clears customers, sessions, OTPs, addresses and orders, and reloads the seed. */
    @Synchronized fun reset() {
        customers.clear(); otps.clear(); lastOtps.clear(); sessions.clear(); addresses.clear(); orders.clear()
        loadSeed()
    }

    // ---- test hooks ----

    /** The last OTP code issued for a 10-digit number. */
    @Synchronized fun lastOtp(phoneNumber: String): String? = lastOtps[phoneNumber]

    /** The addresses of the customer with this 10-digit number, as served. */
    @Synchronized fun addressesOf(phoneNumber: String): List<JsonObject> {
        val id = customers.values.find { it.phone == phoneNumber }?.id
        return addresses.values.filter { it.get("customer_id").asString == id }.map { it.deepCopy() }
    }

    /** An order as GET orders/{id} serves it, or null. */
    @Synchronized fun order(orderId: String): JsonObject? = orders[orderId]?.deepCopy()

    /** Moves an order on, as the store's own staff would (e.g. to PREPARING). */
    @Synchronized fun setStatus(orderId: String, status: String) =
        orders.getValue(orderId).run { addProperty("status", status); addProperty("updated_at", now()) }

    /** Changes a stored order in place, e.g. to give it charges the stand-in never adds itself. */
    @Synchronized fun editOrder(orderId: String, change: JsonObject.() -> Unit) = orders.getValue(orderId).change()

    /**
     * Stops serving, as when the device is offline; start() serves the same state again. The servers stop outside
     * the lock: a server's stop waits for the request in its handler, and that request may be waiting for the lock.
     */
    fun stop() = synchronized(this) { servers.also { servers = null } }?.forEach { it.stop(0) }

    /** Makes every access token expired, so the next call needs a refresh. */
    @Synchronized fun expireAccessTokens() = sessions.forEach { it.accessExp = 0 }

    /** Makes every issued OTP expired. */
    @Synchronized fun expireOtps() = otps.values.forEach { it.expiresAt = 0 }

    /** Marks the account of this number deleted: profile updates then fail with 409. */
    @Synchronized fun deleteAccount(phoneNumber: String) = customers.values.filter { it.phone == phoneNumber }.forEach { it.deleted = true }

    // ---- HTTP plumbing ----

    private fun serve(ex: HttpExchange, prefix: String?, routes: (Req) -> Any?) {
        var status = 200
        val out: Any = try {
            var segs = ex.requestURI.rawPath.split("/").filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
            if (prefix != null) {
                if (segs.firstOrNull() != prefix) notFound("Route")
                segs = segs.drop(1)
            }
            val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
                val (k, v) = it.split("=", limit = 2); URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject() else
                runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { bad("Body is not a JSON object") }
            val result = synchronized(this) { routes(Req(ex.requestMethod, segs, query, body, ex)) }
            if (result is Bare) result.json else mapOf("data" to result, "meta" to meta(ex))
        } catch (e: ApiFail) {
            status = e.status
            mapOf("error" to mapOf("code" to e.code, "message" to e.message, "details" to e.details), "meta" to meta(ex))
        } catch (e: Exception) {
            status = 500
            mapOf("error" to mapOf("code" to "INTERNAL_ERROR", "message" to e.toString(), "details" to null))
        }
        val bytes = gson.toJson(out).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun meta(ex: HttpExchange) =
        mapOf("request_id" to (ex.requestHeaders.getFirst("X-Request-Id") ?: UUID.randomUUID().toString()), "timestamp" to now())

    private fun now(): String = stamp.format(Instant.now())
    private fun token(prefix: String) = prefix + ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun bad(message: String, vararg fields: Pair<String, String>): Nothing = throw ApiFail(
        400, "VALIDATION_ERROR", message, fields.map { mapOf("field" to it.first, "message" to it.second) }.ifEmpty { null })
    private fun notFound(what: String): Nothing = throw ApiFail(404, "NOT_FOUND", "$what not found")
    private fun conflict(message: String): Nothing = throw ApiFail(409, "CONFLICT", message)
    private fun JsonObject.s(k: String): String? = get(k)?.takeUnless { it.isJsonNull }?.asString

    // ---- seed ----

    private fun loadSeed() {
        seed = JsonParser.parseString(File("stubs/backend/seed.json").readText()).asJsonObject
        val all = seed.getAsJsonArray("products").map { it.asJsonObject }.toMutableList()
        // A series expands into "count" numbered products, each variant's prices raised by "price_step" a step.
        seed.getAsJsonArray("product_series")?.forEach { s ->
            val o = s.asJsonObject
            for (i in 1..o.get("count").asInt) {
                val id = "${o.s("id_prefix")}-%02d".format(i)
                val step = o.get("price_step").asDouble * (i - 1)
                all += o.deepCopy().apply {
                    listOf("count", "id_prefix", "price_step").forEach { remove(it) }
                    addProperty("id", id); addProperty("name", "${o.s("name")} $i"); addProperty("is_featured", i == 1)
                    getAsJsonArray("variants").forEachIndexed { k, v ->
                        v.asJsonObject.apply {
                            addProperty("id", "$id-v${k + 1}"); addProperty("sku", s("sku") + "-%02d".format(i))
                            addProperty("sale_price", get("sale_price").asDouble + step); addProperty("mrp", get("mrp").asDouble + step)
                        }
                    }
                }
            }
        }
        all.forEach { p -> p.getAsJsonArray("variants").forEach { it.asJsonObject.addProperty("product_id", p.s("id")) } }
        products = all
    }

    // ---- catalog (:3003) ----

    private fun catalog(r: Req): Any? = when {
        r.on("GET", "categories") -> mapOf("items" to seed.getAsJsonArray("categories").map { it.asJsonObject }
            .filter { r.query["status"] == null || it.s("status") == r.query["status"] })
        r.on("GET", "products") -> {
            val q = r.query
            fun match(k: String, v: String?) = q[k].isNullOrEmpty() || q[k] == v
            val search = q["search"]?.trim()?.lowercase() ?: ""
            val found = products.filter { p ->
                match("category_id", p.s("category_id")) && match("status", p.s("status")) && match("is_featured", p.s("is_featured")) &&
                    "${p.s("name")} ${p.s("description")}".lowercase().contains(search)
            }
            val (page, limit) = paging(q)
            mapOf("items" to found.drop((page - 1) * limit).take(limit).map(::productOut), "page" to page, "limit" to limit, "total" to found.size)
        }
        r.on("GET", "products", "*") -> productOut(product(r.path[1]))
        r.on("GET", "products", "*", "variants") -> mapOf("items" to product(r.path[1]).getAsJsonArray("variants"))
        else -> notFound("Route")
    }

    private fun product(id: String) = products.find { it.s("id") == id } ?: notFound("Product")
    private fun productOut(p: JsonObject) = p.deepCopy().apply { remove("variants") }
    private fun paging(q: Map<String, String>) =
        (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1) to (q["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100)

    // ---- gateway (:3001/api) ----

    private fun gateway(r: Req): Any? = when {
        r.on("GET", "health") -> mapOf("status" to "ok")
        r.on("POST", "auth", "send-otp") -> sendOtp(r)
        r.on("POST", "auth", "verify-otp") -> verifyOtp(r)
        r.on("POST", "auth", "refresh-token") -> refresh(r)
        r.on("GET", "auth", "me") -> authUser(customer(r))
        r.on("POST", "auth", "logout") -> logout(r)
        r.on("GET", "customers", "me") -> profile(customer(r))
        r.on("PUT", "customers", "me") -> updateProfile(customer(r), r)
        r.on("GET", "customers", "me", "addresses") -> customer(r).let { c ->
            mapOf("items" to addresses.values.filter { it.s("customer_id") == c.id }) }
        r.on("POST", "customers", "me", "addresses") -> createAddress(customer(r), r)
        r.on("PUT", "customers", "me", "addresses", "*") -> updateAddress(address(r), r)
        r.on("DELETE", "customers", "me", "addresses", "*") -> deleteAddress(address(r))
        r.on("POST", "customers", "me", "addresses", "*", "default") -> { makeDefault(address(r)); mapOf("default_set" to true) }
        r.on("GET", "fulfillment", "slots") -> mapOf("slots" to slots(r.query["pincode"], r.query["date"]))
        r.on("POST", "orders") -> placeOrder(customer(r), r)
        r.on("GET", "orders") -> listOrders(customer(r), r.query)
        r.on("GET", "orders", "*") -> mapOf("order" to order(r))
        r.on("POST", "orders", "*", "cancel") -> mapOf("order" to cancel(order(r), r.str("reason")))
        r.on("POST", "orders", "*", "capture") -> orderData(capture(order(r), r))
        r.on("POST", "payments", "razorpay", "order") -> Bare(razorpayOrder(r))
        else -> notFound("Route")
    }

    // ---- auth ----

    /** The OTP key: country code (default +91) and a 10-digit number starting 6-9. */
    private fun phoneOf(r: Req): Pair<String, String> {
        val number = r.str("phone_number") ?: ""
        if (!number.matches(Regex("[6-9][0-9]{9}"))) bad("Invalid phone number", "phone_number" to "Must be 10 digits starting with 6-9")
        return (r.str("phone_country_code")?.ifBlank { null } ?: "+91") to number
    }

    private fun sendOtp(r: Req): Any {
        val (cc, number) = phoneOf(r)
        val code = "%06d".format(random.nextInt(1_000_000))
        otps[cc + number] = Otp(code, System.currentTimeMillis() + OTP_TTL_S * 1000)
        lastOtps[number] = code
        return mapOf("otp_sent" to true, "channel" to "SMS", "expires_in_seconds" to OTP_TTL_S, "otp_for_testing" to code)
    }

    private fun verifyOtp(r: Req): Any {
        val (cc, number) = phoneOf(r)
        val otp = otps[cc + number] ?: throw ApiFail(400, "OTP_INVALID", "No code was requested for this number")
        if (System.currentTimeMillis() > otp.expiresAt) throw ApiFail(400, "OTP_EXPIRED", "The code has expired")
        if (otp.misses >= OTP_MAX_MISSES) throw ApiFail(429, "OTP_ATTEMPTS_EXCEEDED", "Too many wrong attempts")
        if (r.str("otp") != otp.code) {
            otp.misses++
            throw ApiFail(400, "OTP_INVALID", "The code is not correct", listOf(mapOf("field" to "otp", "message" to "${OTP_MAX_MISSES - otp.misses} attempts left")))
        }
        otps.remove(cc + number)
        val c = customers.values.find { it.countryCode == cc && it.phone == number }
            ?: Customer("cus_" + UUID.randomUUID().toString().take(13), cc, number).also { customers[it.id] = it }
        val s = Session(c.id, UUID.randomUUID().toString()).also { sessions += it }
        return mapOf("tokens" to tokens(s), "user" to authUser(c))
    }

    private fun tokens(s: Session) = mapOf("access_token" to s.access, "refresh_token" to s.refresh, "token_type" to "Bearer",
        "access_expires_in_seconds" to ACCESS_TTL_S, "refresh_expires_in_seconds" to REFRESH_TTL_S)

    /** Rotates: the refresh token is spent and a new pair issued; earlier access tokens live out their time. */
    private fun refresh(r: Req): Any {
        val t = r.str("refresh_token")
        val s = sessions.find { !it.revoked && !it.refreshUsed && it.refresh == t }
            ?: throw ApiFail(401, "REFRESH_TOKEN_INVALID", "Refresh token is invalid or revoked")
        if (System.currentTimeMillis() > s.refreshExp) throw ApiFail(401, "REFRESH_TOKEN_EXPIRED", "Refresh token expired")
        s.refreshUsed = true
        return tokens(Session(s.customerId, s.family).also { sessions += it })
    }

    private fun session(r: Req): Session {
        val auth = r.ex.requestHeaders.getFirst("Authorization") ?: ""
        return sessions.find { !it.revoked && auth == "Bearer ${it.access}" && System.currentTimeMillis() < it.accessExp }
            ?: throw ApiFail(401, "UNAUTHORIZED", "Missing, invalid or expired access token")
    }

    private fun customer(r: Req): Customer = customers.getValue(session(r).customerId)

    /** Revokes every token of the caller's session family, and of the named refresh token's. */
    private fun logout(r: Req): Any {
        val families = setOfNotNull(session(r).family, sessions.find { it.refresh == r.str("refresh_token") }?.family)
        sessions.filter { it.family in families }.forEach { it.revoked = true }
        return mapOf("logged_out" to true)
    }

    private fun authUser(c: Customer) = mapOf("id" to c.id, "phone_country_code" to c.countryCode, "phone_number" to c.phone, "name" to c.name)

    // ---- customers ----

    private fun profile(c: Customer) = authUser(c) + mapOf("email" to c.email, "gender" to c.gender, "dob" to c.dob)

    /** Changes the fields given (null ones stay); email must look like one and dob be a real YYYY-MM-DD date. */
    private fun updateProfile(c: Customer, r: Req): Any {
        if (c.deleted) conflict("This account has been deleted")
        val email = r.str("email"); val dob = r.str("dob")
        val errors = listOfNotNull(
            ("email" to "Invalid email format").takeIf { email != null && !email.matches(Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")) },
            ("dob" to "Date of birth must be a real date as YYYY-MM-DD").takeIf {
                dob != null && (!dob.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) || runCatching { LocalDate.parse(dob) }.isFailure) })
        if (errors.isNotEmpty()) bad("Validation failed", *errors.toTypedArray())
        r.str("name")?.let { c.name = it.trim() }
        email?.let { c.email = it }; dob?.let { c.dob = it }; r.str("gender")?.let { c.gender = it }
        return profile(c)
    }

    private fun address(r: Req): JsonObject {
        val c = customer(r)
        return addresses[r.path[3]]?.takeIf { it.s("customer_id") == c.id } ?: notFound("Address")
    }

    /** Takes the client's fields, null ones left as they were; the server owns id, customer_id and is_default. */
    private fun copyFields(from: JsonObject, to: JsonObject) {
        for ((k, v) in from.entrySet()) if (!v.isJsonNull && k !in setOf("id", "customer_id", "is_default")) to.add(k, v)
    }

    private fun createAddress(c: Customer, r: Req): Any {
        val a = JsonObject().apply { addProperty("id", "addr_" + UUID.randomUUID().toString().take(13)); addProperty("customer_id", c.id) }
        copyFields(r.body, a)
        a.addProperty("is_default", false)
        addresses[a.s("id")!!] = a
        val first = addresses.values.count { it.s("customer_id") == c.id } == 1
        if (first || r.body.get("is_default")?.takeUnless { it.isJsonNull }?.asBoolean == true) makeDefault(a)
        return a
    }

    private fun updateAddress(a: JsonObject, r: Req): Any {
        copyFields(r.body, a)
        if (r.body.get("is_default")?.takeUnless { it.isJsonNull }?.asBoolean == true) makeDefault(a)
        return a
    }

    /** The newest remaining address takes over a deleted default, so a customer with addresses has one. */
    private fun deleteAddress(a: JsonObject): Any {
        addresses.remove(a.s("id"))
        if (a.get("is_default").asBoolean) addresses.values.lastOrNull { it.s("customer_id") == a.s("customer_id") }?.let(::makeDefault)
        return mapOf("deleted" to true)
    }

    private fun makeDefault(a: JsonObject) =
        addresses.values.filter { it.s("customer_id") == a.s("customer_id") }.forEach { it.addProperty("is_default", it === a) }

    // ---- fulfillment ----

    /** The day's slots from the templates for a serviceable pincode and a date from today on; none otherwise. Ids carry the date. */
    private fun slots(pincode: String?, date: String?): List<Map<String, Any?>> {
        if (pincode.isNullOrBlank()) bad("pincode is required", "pincode" to "Required")
        val day = if (date.isNullOrBlank()) LocalDate.now() else runCatching { LocalDate.parse(date) }.getOrElse { bad("Invalid date", "date" to "Must be YYYY-MM-DD") }
        if (seed.getAsJsonArray("serviceable_pincodes").none { it.asString == pincode } || day.isBefore(LocalDate.now())) return emptyList()
        return seed.getAsJsonArray("slot_templates").map { it.asJsonObject }.map { t ->
            mapOf("slot_id" to "${t.s("slot_id")}_$day", "label" to t.s("label"), "name" to t.s("name"), "date" to day.toString(),
                "start_time" to t.s("start_time"), "end_time" to t.s("end_time"), "available" to true)
        }
    }

    // ---- orders and payments ----

    /** Prices each line from the catalog; COD is CONFIRMED at once, ONLINE waits in CREATED for its payment. */
    private fun placeOrder(c: Customer, r: Req): Any {
        val items = r.body.getAsJsonArray("items")?.map { it.asJsonObject }.orEmpty()
        if (items.isEmpty()) bad("Validation failed", "items" to "At least one item is required")
        val mode = r.str("payment_mode")
        if (mode != "COD" && mode != "ONLINE") bad("Validation failed", "payment_mode" to "Must be COD or ONLINE")
        val addr = addresses[r.str("address_id")]?.takeIf { it.s("customer_id") == c.id } ?: bad("Validation failed", "address_id" to "Address not found")
        val pincode = r.str("pincode") ?: addr.s("pincode")
        val slotId = r.str("slot_id") ?: ""
        val slot = slots(pincode, slotId.substringAfterLast('_').takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) })
            .find { it["slot_id"] == slotId } ?: bad("Validation failed", "slot_id" to "No such slot for pincode $pincode")
        val lines = JsonArray()
        var subtotal = 0.0
        items.forEachIndexed { i, it ->
            val vid = it.s("variant_id")
            val (p, v) = products.firstNotNullOfOrNull { p -> p.getAsJsonArray("variants").map { it.asJsonObject }.find { it.s("id") == vid }?.let { p to it } }
                ?: bad("Validation failed", "items[$i].variant_id" to "Unknown variant $vid")
            val qty = it.get("qty")?.asInt ?: 0
            if (qty < 1) bad("Validation failed", "items[$i].qty" to "Quantity must be at least 1")
            val price = v.get("sale_price").asDouble
            subtotal += price * qty
            lines.add(gson.toJsonTree(mapOf("variant_id" to vid, "product_id" to p.s("id"), "product_name" to p.s("name"),
                "variant_name" to v.s("name"), "sku" to v.s("sku"), "qty" to qty, "price" to price, "tax" to 0.0, "total" to price * qty)))
        }
        val id = UUID.randomUUID().toString()
        val created = now()
        val o = gson.toJsonTree(mapOf(
            "order_id" to id, "customer_id" to c.id, "status" to if (mode == "COD") "CONFIRMED" else "CREATED",
            "payment_status" to "PENDING", "payment_mode" to mode, "total_amount" to subtotal, "payable_amount" to subtotal,
            "wallet_used" to 0.0, "items" to lines, "created_at" to created, "updated_at" to created,
            "delivery_date" to slot["date"], "delivery_slot_name" to slot["name"],
            "delivery_address_summary" to "${addr.s("address_line1")}, ${addr.s("city")} - ${addr.s("pincode")}",
            "delivery_address" to addr.deepCopy().apply { remove("customer_id") },
            "slot_details" to mapOf("slot_id" to slotId, "slot_name" to slot["name"], "delivery_date" to slot["date"],
                "start_time" to slot["start_time"], "end_time" to slot["end_time"]),
            "payment_details" to mapOf("subtotal" to subtotal, "tax" to 0.0, "delivery_charges" to 0.0, "discount" to 0.0,
                "wallet_amount_used" to 0.0, "total_amount" to subtotal),
            "cancellation_details" to null, "razorpay_order_id" to null, "razorpay_payment_id" to null, "razorpay_signature" to null,
        )).asJsonObject
        orders[id] = o
        return orderData(o)
    }

    /** The flat order the app reads after place and capture, and as a row of the list. */
    private fun orderData(o: JsonObject) = JsonObject().apply {
        listOf("order_id", "status", "payment_status", "payment_mode", "total_amount", "payable_amount", "created_at", "delivery_date",
            "delivery_slot_name", "delivery_address_summary", "razorpay_order_id").forEach { add(it, o.get(it) ?: JsonNull.INSTANCE) }
    }

    private fun order(r: Req): JsonObject {
        val c = customer(r)
        return orders[r.path[1]]?.takeIf { it.s("customer_id") == c.id } ?: notFound("Order")
    }

    private fun listOrders(c: Customer, q: Map<String, String>): Any {
        val (page, limit) = paging(q)
        val mine = orders.values.reversed().filter { it.s("customer_id") == c.id && (q["status"].isNullOrEmpty() || it.s("status") == q["status"]) }
        return mapOf("items" to mine.drop((page - 1) * limit).take(limit).map(::orderData),
            "page" to page, "limit" to limit, "total" to mine.size, "has_more" to (page * limit < mine.size))
    }

    private fun cancel(o: JsonObject, reason: String?): JsonObject {
        val status = o.s("status")
        if (status != "CREATED" && status != "CONFIRMED") conflict("An order in status $status cannot be cancelled")
        o.addProperty("status", "CANCELLED")
        if (o.s("payment_status") == "PAID") o.addProperty("payment_status", "REFUNDED")
        o.add("cancellation_details", gson.toJsonTree(mapOf("cancelled_at" to now(), "cancelled_by" to "CUSTOMER", "reason" to reason)))
        o.addProperty("updated_at", now())
        return o
    }

    /** Records the gateway's payment: PENDING becomes PAID and the order CONFIRMED. */
    private fun capture(o: JsonObject, r: Req): JsonObject {
        if (o.s("payment_mode") != "ONLINE" || o.s("status") == "CANCELLED") conflict("This order cannot take an online payment")
        if (o.s("payment_status") != "PENDING") conflict("Payment already captured")
        val paymentId = r.str("razorpay_payment_id")
        if (paymentId.isNullOrBlank()) bad("Validation failed", "razorpay_payment_id" to "Required")
        if (o.s("razorpay_order_id") != null && r.str("razorpay_order_id") != o.s("razorpay_order_id"))
            bad("Validation failed", "razorpay_order_id" to "Does not match this order's payment order")
        listOf("razorpay_payment_id", "razorpay_order_id", "razorpay_signature").forEach { k -> r.str(k)?.let { o.addProperty(k, it) } }
        o.addProperty("payment_status", "PAID"); o.addProperty("status", "CONFIRMED"); o.addProperty("updated_at", now())
        return o
    }

    /** Opens a payment-gateway order for an order awaiting payment; the amount is its payable amount, in paise. */
    private fun razorpayOrder(r: Req): Any {
        val o = orders[r.str("order_id")] ?: notFound("Order")
        if (o.s("payment_status") != "PENDING" || o.s("status") == "CANCELLED") conflict("This order is not awaiting payment")
        val gatewayId = "order_" + token("").take(14)
        o.addProperty("razorpay_order_id", gatewayId)
        return mapOf("razorpay_order_id" to gatewayId, "amount" to Math.round(o.get("payable_amount").asDouble * 100), "currency" to "INR")
    }
}

/** Runs the stand-in alone until killed. */
fun main() {
    Backend.start()
    println("Backend stand-in: gateway http://127.0.0.1:${Backend.GATEWAY_PORT}/api/, catalog http://127.0.0.1:${Backend.CATALOG_PORT}/")
    Thread.currentThread().join()
}
