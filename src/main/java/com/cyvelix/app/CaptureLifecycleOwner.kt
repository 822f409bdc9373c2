/*
 * Supplies a LifecycleOwner whose state is moved by hand through its public registry, which starts
 * at INITIALIZED.
 */
package com.cyvelix.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

private class CaptureLifecycleOwner : LifecycleOwner {
    val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry
}
