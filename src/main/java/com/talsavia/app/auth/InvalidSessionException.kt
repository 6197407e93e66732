/*
 * IOException subtype carrying a fixed message about an expired session.
 */
package com.talsavia.app.auth

import java.io.IOException

class InvalidSessionException : IOException("micbuffer session expired")
