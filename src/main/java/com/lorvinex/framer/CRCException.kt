package com.lorvinex.framer

/**
 * The checksum of a received incoming message could not be validated.
 */
class CRCException : FramerException {
    /**
     * Constructs a CRCException with a detail message.
     * @param message The detail message for this exception.
     */
    constructor(message: String) : super(message)

    /**
     * Constructs a CRCException with no detail message.
     */
    constructor() : super()
}
