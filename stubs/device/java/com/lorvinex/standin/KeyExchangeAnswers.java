/*
 * Stand-in for a mote that declines the key exchange (not app code), set on a StandInMote by a
 * test. The mote keeps its own certificate but trusts another root, so its DSec (the app's own
 * responder code) cannot verify the phone's certificate and ends the exchange failed, which sends
 * the phone KEY_EXCHANGE_FAILED (AM 0x87, type 0xFF). accept() gives the mote back its own key set.
 */
package com.lorvinex.standin;

public final class KeyExchangeAnswers {
    private KeyExchangeAnswers() { }

    /** From now on the mote declines: its key set (caId 0x0D) trusts otherRoot's public key instead of its own root's. */
    public static void decline(StandInMote mote, StandInCa ca, String otherRoot) {
        byte[] keySet = ca.deviceKeySet(mote.guid);
        System.arraycopy(ca.rootPublic(otherRoot), 0, keySet, 1, 42); // caId | rootX | rootY | ...
        mote.loadKeySet(keySet);
    }

    /** From now on the mote accepts again: its own key set. */
    public static void accept(StandInMote mote, StandInCa ca) {
        mote.loadKeySet(ca.deviceKeySet(mote.guid));
    }
}
