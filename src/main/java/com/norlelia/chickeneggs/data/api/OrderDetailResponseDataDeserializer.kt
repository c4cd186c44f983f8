/*
 * Lets Gson build OrderDetailResponseData by finding the element that holds the order. Gson's
 * context then maps that element, so OrderDetail's @SerializedName keys still apply.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Accepts the order either wrapped as `{ "order": { ... } }` or as the bare
 * order object.
 */
class OrderDetailResponseDataDeserializer : JsonDeserializer<OrderDetailResponseData> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): OrderDetailResponseData {
        // Throws if the element is not a JSON object.
        val obj = json.asJsonObject

        val orderElement = if (obj.has("order")) obj.get("order") else json
        // The !! throws if the order element maps to null.
        val order = context.deserialize<OrderDetail>(orderElement, OrderDetail::class.java)!!

        return OrderDetailResponseData(order)
    }
}
