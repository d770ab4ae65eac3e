/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorvinex.smartexp;

@SuppressWarnings("unused")
public class DataBindingTriggerClass {
}
