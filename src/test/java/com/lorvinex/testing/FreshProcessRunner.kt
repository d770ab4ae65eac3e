package com.lorvinex.testing

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox

/**
 * Runs each test in a new Robolectric sandbox, so the app's static state starts fresh, as each
 * start of the app on a phone gets a new process.
 */
class FreshProcessRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun getSandbox(method: FrameworkMethod): AndroidSandbox {
        val manager = RobolectricTestRunner::class.java.getDeclaredField("sandboxManager")
            .apply { isAccessible = true }.get(this)
        (manager.javaClass.getDeclaredField("sandboxesByKey").apply { isAccessible = true }
            .get(manager) as MutableMap<*, *>).clear()
        return super.getSandbox(method)
    }
}
