package com.ibm.beeplite;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The profiles a session offers: a StartChannelListener and the tuning properties it requires,
 * by profile URI.
 */
public class ProfileRegistry implements Cloneable {

    // StartChannelProfile entries by uri
    private Hashtable _profiles = new Hashtable();

    public ProfileRegistry() {
    }

    /**
     * Registers the listener for the uri, replacing an earlier one. With tuning set, the profile
     * is offered only on sessions whose tuning properties hold the same values.
     */
    public void addStartChannelListener(String uri, StartChannelListener listener, Properties tuning) {
        // An existing entry is updated in place; clones hold their own entries.
        StartChannelProfile profile = (StartChannelProfile)_profiles.get(uri);

        if (profile == null)
            _profiles.put(uri, new StartChannelProfile(uri, listener, tuning));
        else
            profile.reset(listener, tuning);
    }

    /**
     * Returns the listener for the uri, or null if none is registered for a session with these
     * tuning properties.
     */
    public StartChannelListener getStartChannelListener(String uri, Properties sessionTuning) {
        StartChannelProfile profile = (StartChannelProfile)_profiles.get(uri);

        if (profile == null || !tuningMatches(profile._tuning, sessionTuning))
            return null;

        return profile._listener;
    }

    /**
     * Returns the greeting listing each profile advertised for the session.
     */
    public byte[] getGreeting(Session session, String features) {
        StringBuffer profiles = new StringBuffer();

        // Hashtable order, so the order of profiles in the greeting is unspecified.
        for (Enumeration e = _profiles.elements(); e.hasMoreElements(); ) {
            StartChannelProfile profile = (StartChannelProfile)e.nextElement();

            // advertiseProfile is asked only when the tuning matches.
            if (tuningMatches(profile._tuning, session.getTuningProperties())
                && profile._listener.advertiseProfile(session))
                profiles.append("<profile uri='").append(profile._uri).append("' />");
        }

        // Features "x" and one profile "u" give "<greeting features='x'><profile uri='u'
        // /></greeting>"; no features and no profiles give "<greeting />".
        String greeting = "<greeting" + ((features != null) ? (" features='" + features + "'") : "");

        return ((profiles.length() == 0) ? (greeting + " />")
            : (greeting + ">" + profiles + "</greeting>")).getBytes();
    }

    // a copy whose entries later changes to this registry leave alone
    public Object clone() {
        // Listeners and tuning Properties stay shared; only the entries are new, so adding a
        // listener to either registry leaves the other's entries as they were.
        ProfileRegistry registry = new ProfileRegistry();

        for (Enumeration e = _profiles.elements(); e.hasMoreElements(); ) {
            StartChannelProfile profile = (StartChannelProfile)e.nextElement();
            registry._profiles.put(profile._uri,
                new StartChannelProfile(profile._uri, profile._listener, profile._tuning));
        }

        return registry;
    }

    // true if every required property is held, with an equal value, by the session
    private static boolean tuningMatches(Properties required, Properties session) {
        // No requirements: offered on every session.
        if (required == null)
            return true;

        for (Enumeration e = required.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();

            // A session without tuning fails any requirement. A required value is never null,
            // because Properties is a Hashtable.
            if (session == null || !required.get(key).equals(session.get(key)))
                return false;
        }

        return true;
    }
}
