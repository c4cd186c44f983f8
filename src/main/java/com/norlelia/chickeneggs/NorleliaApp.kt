/*
 * Application class that holds one lazily built instance of each data repository for screens to
 * share during the process lifetime. On startup it forces the light theme and initialises the
 * error logger.
 */
package com.norlelia.chickeneggs

import android.app.Application

import androidx.appcompat.app.AppCompatDelegate

import com.norlelia.chickeneggs.data.api.PaymentApiClient
import com.norlelia.chickeneggs.data.repository.AuthRepository
import com.norlelia.chickeneggs.data.repository.CatalogRepository
import com.norlelia.chickeneggs.data.repository.CustomerRepository
import com.norlelia.chickeneggs.data.repository.FulfillmentRepository
import com.norlelia.chickeneggs.data.repository.PaymentRepository
import com.norlelia.chickeneggs.util.ErrorLogger

class NorleliaApp : Application() {

    /**
     * Each repository is built on first access; lazy's default synchronized mode means concurrent
     * first calls still get one instance.
     */
    val authRepository: AuthRepository by lazy { AuthRepository(this) }
    val customerRepository: CustomerRepository by lazy { CustomerRepository(this) }
    val catalogRepository: CatalogRepository by lazy { CatalogRepository() }
    val fulfillmentRepository: FulfillmentRepository by lazy { FulfillmentRepository(this) }

    /**
     * Both the payment and order APIs are taken from the one client that getInstance returns.
     */
    val paymentRepository: PaymentRepository by lazy {
        val client = PaymentApiClient.getInstance(this)
        PaymentRepository(client.paymentApi, client.orderApi)
    }

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        ErrorLogger.init(applicationContext)
    }
}
