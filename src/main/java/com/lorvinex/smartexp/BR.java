package com.lorvinex.smartexp;

/**
 * Ids of the data-binding variables, as the binding classes use them in setVariable and
 * notifyPropertyChanged. _all stands for a change of the whole observed value.
 */
public class BR {
  public static final int _all = 0;

  public static final int viewTitle = 1;

  public static final int viewmodel = 2;
}
