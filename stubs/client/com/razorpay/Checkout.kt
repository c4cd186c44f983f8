// Stand-in for the Razorpay Android checkout (com.razorpay:checkout): Checkout, PaymentResultWithDataListener
// and PaymentData. No payment sheet and no network: open() answers unpaid (onPaymentError) unless a test
// has called Checkout.succeedNextPayment(), in which case that one payment succeeds. The answer is posted to
// the main Looper, as the real sheet reports back on the main thread.
package com.razorpay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

interface PaymentResultWithDataListener {
    fun onPaymentSuccess(razorpayPaymentId: String?, data: PaymentData?)
    fun onPaymentError(code: Int, response: String?, data: PaymentData?)
}

class PaymentData internal constructor(val paymentId: String?, val orderId: String?, val signature: String?)

class Checkout {
    /** No account stands behind this stand-in, so the key is not checked. */
    fun setKeyID(keyId: String) {}

    /** Answers the activity (a PaymentResultWithDataListener) for the payment of options' "order_id". */
    fun open(activity: Activity, options: JSONObject) {
        val listener = activity as? PaymentResultWithDataListener ?: return
        val orderId = options.optString("order_id").ifEmpty { null }
        val succeed = succeedNext
        succeedNext = false
        Handler(Looper.getMainLooper()).post {
            if (succeed) {
                val paymentId = "pay_" + UUID.randomUUID().toString().replace("-", "").take(14)
                // A plain SHA-256 of order and payment id, not the HMAC-SHA256 under the key
                // secret that real Razorpay signs with, so it does not verify against a secret.
                val signature = MessageDigest.getInstance("SHA-256").digest("$orderId|$paymentId".toByteArray())
                    .joinToString("") { "%02x".format(it) }
                listener.onPaymentSuccess(paymentId, PaymentData(paymentId, orderId, signature))
            } else {
                val response = JSONObject().put("error", JSONObject()
                    .put("code", "BAD_REQUEST_ERROR")
                    .put("description", "Payment processing cancelled by user")).toString()
                listener.onPaymentError(PAYMENT_CANCELED, response, PaymentData(null, orderId, null))
            }
        }
    }

    companion object {
        const val PAYMENT_CANCELED = 0

        @Volatile
        private var succeedNext = false

        /** Test hook: the next open() (one only) answers a successful payment. */
        @JvmStatic
        fun succeedNextPayment() {
            succeedNext = true
        }
    }
}
