/*
 * Wraps one CustomPublicKeyCredentialRequestOptions value in an immutable data class for starting
 * a login.
 */
package com.lorvinex.auth.data.model

data class StartLoginRequest(val publicKeyCredentialRequestOptions: CustomPublicKeyCredentialRequestOptions)
