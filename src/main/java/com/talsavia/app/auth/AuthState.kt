/*
 * Immutable holder of an optional user id, email and error text.
 */
package com.talsavia.app.auth

data class AuthState(val userId: String? = null, val email: String = "", val error: String? = null)
