/*
 * Supplies a content-type function that returns null for every item.
 */
package com.ralvalin.app

private val DefaultItemContentType: (Any?) -> Any? = { null }
