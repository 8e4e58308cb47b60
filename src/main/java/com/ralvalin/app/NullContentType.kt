/*
 * Content-type function that ignores its item and always returns null.
 */
package com.ralvalin.app

private object NullContentType : Function1<Any, Any?> { override fun invoke(p1: Any): Nothing? = null }
