/*
 * Holds a mutable integer title, which defaults to zero.
 */
package com.lorvinex

data class ViewTitle(var title: Int = 0)
