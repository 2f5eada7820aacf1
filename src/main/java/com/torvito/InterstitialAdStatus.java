/*
 * Relays interstitial events between two objects that share only an int id. The InterstitialAd's
 * instance holds the listener support, and register puts it in a static map. The activity's
 * instance, built from the same id, fires through that map entry. Entries live from register until
 * setClosed removes them, and events for ids without an entry are dropped.
 */
package com.torvito;

import android.util.SparseArray;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Interstitial status
 */
class InterstitialAdStatus {
	private static final String TAG = "[TorviTo]InterstitialAdStatus";

    /**
     * Identifier for interstitial ad
     */
    private int mEventId = 0;


    /**
     * Counter for interstitial ads id
     */
    private static int mEventIdCounter = 1;


    /**
     * Property change support per event id
     */
	private static SparseArray<PropertyChangeSupport> mPropertyChangeSupportMap;

    /**
     * The listener's support; it is in the map only from show until the ad's activity closes
     */
    private PropertyChangeSupport mSupport;
	
	static {
		mPropertyChangeSupportMap = new SparseArray<PropertyChangeSupport>();
	}
	
    /**
     * Create new interstitial status
     */
	public InterstitialAdStatus() {
		// Ids come from a static counter starting at 1, so successive ads in one process get 1, 2,
		// 3 and so on.
		mEventId = mEventIdCounter++;
	}

	/**
	 * Care of event firing
	 */
	private void fireEvent(final String property_name, boolean state) {
		// Looks up the support by id rather than using mSupport, so the activity's instance, which
		// never had a listener added, still reaches the InterstitialAd's listener. Old and new
		// values are always false and true, so PropertyChangeSupport, which skips events whose
		// values are equal, always delivers them.
		PropertyChangeSupport support = mPropertyChangeSupportMap.get(mEventId);
		if (support != null) {
			support.firePropertyChange(property_name, false, true);
		}

	}

	/**
	 * Add property listener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Each call replaces the support object, so only the most recently added listener is kept.
        mSupport = new PropertyChangeSupport(this);
        mSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Register the listener for the ad's activity; setClosed removes it
	 */
	public void register() {
		// Putting again under the same id overwrites the earlier entry. If no listener was added
		// yet, null is stored, and fireEvent ignores it.
		mPropertyChangeSupportMap.put(mEventId, mSupport);
	}
	
	public int getEventId() {
		return mEventId;
	}

	/**
	 * Reset ad status
	 */
	public void reset() {

	}


	public void setClicked(boolean value) {
        if (value)
		    fireEvent("clicked", value);
	}
	
	public void setClosed(boolean value) {
        if (value) {
    		fireEvent("closed", value);
    		mPropertyChangeSupportMap.remove(mEventId);
        }
	}
	
	public void setShowed(boolean value) {
        if (value)
    		fireEvent("showed", value);
	}

    public InterstitialAdStatus(int eventId) {
        mEventId = eventId;
    }

}
