/*
 * Declares a memberless class; instances carry no data, so only the type matters.
 */
package com.lorvinex.event

class UpdateWebUISessionTokenEvent
