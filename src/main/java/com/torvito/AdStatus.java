/*
 * Tracks whether an ad was shown, clicked and closed, notifying a PropertyChangeListener under the
 * names showed, clicked and closed whenever a flag actually changes value.
 */
package com.torvito;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

class AdStatus {

  private boolean mShowed = false;

  private boolean mClicked = false;

  private boolean mClosed = false;

  protected PropertyChangeSupport mPropertyChangeSupport;

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    // A new support object is created on each call, so only the listener from the latest call is
    // notified.
    mPropertyChangeSupport = new PropertyChangeSupport(this);
    mPropertyChangeSupport.addPropertyChangeListener(listener);
  }

  public void reset() {
    // Clears all three flags without firing any events.
    mShowed = mClicked = mClosed = false;
  }

  public void setClicked(boolean b) {
    boolean old = mClicked;
    mClicked = b;
    if (old != mClicked) {
      if (mPropertyChangeSupport != null) {
        mPropertyChangeSupport.firePropertyChange("clicked", old, mClicked);
      }
    }
  }

  public void setClosed(boolean b) {
    boolean old = mClosed;
    mClosed = b;
    if (old != mClosed) {
      if (mPropertyChangeSupport != null) {
        mPropertyChangeSupport.firePropertyChange("closed", old, mClosed);
      }
    }
  }

  public void setShowed(boolean b) {
    boolean old = mShowed;
    mShowed = b;
    if (old != mShowed) {
      if (mPropertyChangeSupport != null) {
        mPropertyChangeSupport.firePropertyChange("showed", old, mShowed);
      }
    }
  }
}
