/*
 * Plain mutable holder pairing a name with an Android Bundle.
 */
package com;

import android.os.Bundle;

public class ExtrasHolder {

  public String name;

  public Bundle extras;

}
