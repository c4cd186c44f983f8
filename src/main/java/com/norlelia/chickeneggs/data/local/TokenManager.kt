/*
 * Stores the access token, the refresh token and the signed-in user in one private
 * SharedPreferences file and reads them back from it on every access. Tokens arrive together from
 * sign-in through saveTokens, or one at a time from a refresh. clearAll wipes the whole session,
 * the user included. The user is kept as Gson JSON.
 */
package com.norlelia.chickeneggs.data.local

import android.content.Context
import com.google.gson.Gson
import com.norlelia.chickeneggs.data.api.AuthTokens
import com.norlelia.chickeneggs.data.api.AuthUser

/**
 * Keeps the session in SharedPreferences, not in memory, so every TokenManager built on the same
 * app (AuthRepository's, PaymentApiClient's) sees the same tokens at once.
 */
class TokenManager(context: Context) {

    /**
     * Taking applicationContext keeps the preferences from holding on to an Activity passed in.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    val accessToken: String?
        get() = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    fun saveTokens(tokens: AuthTokens) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // any reader sees the new tokens immediately.
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, tokens.accessToken)
            .putString(KEY_REFRESH_TOKEN, tokens.refreshToken)
            .apply()
    }

    /**
     * Lifetimes are not kept: a rejected access token (401) is what starts a refresh.
     */
    fun updateAccessToken(token: String, expiresInSeconds: Int) {
        prefs.edit().putString(KEY_ACCESS_TOKEN, token).apply()
    }

    fun updateRefreshToken(token: String, expiresInSeconds: Int?) {
        prefs.edit().putString(KEY_REFRESH_TOKEN, token).apply()
    }

    fun setCurrentUser(user: AuthUser) {
        prefs.edit().putString(KEY_USER, gson.toJson(user)).apply()
    }

    /** Null when no user is stored or the stored JSON cannot be read. */
    fun getCurrentUser(): AuthUser? {
        val json = prefs.getString(KEY_USER, null) ?: return null
        return try {
            gson.fromJson(json, AuthUser::class.java)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * True while both tokens are stored; whether the server still accepts them is found out by
     * the refresh that follows.
     */
    fun hasValidSession(): Boolean =
        !accessToken.isNullOrBlank() && !getRefreshToken().isNullOrBlank()

    fun clearAll() {
        // Clears every key in this file, so the tokens and the stored user are removed together.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS_NAME = "auth_session"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_USER = "current_user"
    }
}
