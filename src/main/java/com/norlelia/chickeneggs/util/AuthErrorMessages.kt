/*
 * Maps server auth error codes to short messages for users; any other code returns the caller's
 * fallback text.
 */
package com.norlelia.chickeneggs.util

object AuthErrorMessages {
    fun userMessage(code: String, fallback: String): String {
        // Refresh-token and revocation codes all share one sign-in prompt. For an unknown code, a
        // blank or whitespace-only fallback is replaced by a generic message.
        return when (code) {
            "VALIDATION_ERROR" -> "Please check your input."
            "RATE_LIMITED" -> "Too many attempts. Try again later."
            "OTP_ATTEMPTS_EXCEEDED" -> "Too many wrong attempts. Request a new code."
            "OTP_EXPIRED" -> "Code expired. Request a new code."
            "OTP_ALREADY_USED" -> "This code was already used. Request a new one."
            "OTP_INVALID" -> "Invalid OTP. Please try again."
            "OTP_DELIVERY_FAILED" -> "Could not send code. Try again later."
            "UNAUTHORIZED",
            "TOKEN_REVOKED",
            "REFRESH_TOKEN_INVALID",
            "REFRESH_TOKEN_EXPIRED",
            "REFRESH_TOKEN_REVOKED" -> "Session expired. Please sign in again."
            "FORBIDDEN" -> "You don't have permission."
            "NOT_FOUND" -> "User not found."
            "CONFLICT" -> "This code was already used. Request a new one."
            "INTERNAL_ERROR" -> "Something went wrong. Try again later."
            else -> fallback.ifBlank { "Something went wrong. Try again." }
        }
    }
}
