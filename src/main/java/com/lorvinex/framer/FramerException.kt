package com.lorvinex.framer

/**
 * Indicates a problem occurred with serial framing of a data stream.
 */
open class FramerException : Exception {
    /**
     * Constructs a new exception with `null` as its
     * detail message.  The cause is not initialized, and may subsequently be
     * initialized by a call to [.initCause].
     */
    constructor() : super()

    /**
     * Constructs a new exception with the specified detail message.  The
     * cause is not initialized, and may subsequently be initialized by
     * a call to [.initCause].
     *
     * @param   message   the detail message. The detail message is saved for
     * later retrieval by the [.getMessage] method.
     */
    constructor(message: String) : super(message)
}
