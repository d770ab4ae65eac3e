package com.lorvinex.framer

/**
 * This should never happen. (!) It indicates some out-of-order operation
 * or malformed or overly large message.
 *
 *
 * This might be thrown if the message that is being framed is much too long.
 *
 *
 * This exception may also be thrown on de-framing if the serial stream
 * does not contain a valid frame.
 */
open class DeFrameException : FramerException {
    /**
     * Construct a DeFrameException with a detail message.
     *
     * @param message The detail message.
     */
    constructor(message: String) : super(message)

    /**
     * Construct a DeFrameException with no detail message.
     */
    constructor() : super()
}
