/*
 * Sets the owner's status TextView to the given text when run, skipping a null view.
 */
package com.weather.privacy.ui

class StatusTextRunnable(private val owner: UpdateStatusTextListener,
                         private val id: String) : Runnable {
    override fun run() {
        owner.statusText?.text = id
    }

}
