package com.lorvinex.framer

/**
 * If the message is over a certain length and the end-of-message
 * delimiter has not been detected. This probably indicates not a valid message.
 */
class BufferOverflowException : DeFrameException {
    /**
     * Constructs an BufferOverflowException with a detail message.
     * @param message The detail message.
     */
    constructor(message: String) : super(message)

    /**
     * Constructs an BufferOverflowException with no detail message.
     */
    constructor() : super()
}
