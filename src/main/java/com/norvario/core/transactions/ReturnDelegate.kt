/*
 * Callback pair for asynchronous results: a value on success or an error message.
 */
package com.norvario.core.transactions

abstract class ReturnDelegate<T> {
    abstract fun receive(value: T)
    abstract fun error(error: String)
}
