/*
 * A two-case result: Success or Error, each carrying one message.
 */
package com.example.hyperautoresponder.data

sealed class LoginResult {
    data class Success(val message: String) : LoginResult()
    data class Error(val message: String) : LoginResult()
}
