/*
 * Subclass of WHStrangeM2Intel whose constructor only forwards the fleet id and deadline to the
 * parent.
 */
package org.mirinor.intel;

public class WHStrangeM2TriTachyonIntel extends WHStrangeM2Intel {
    public WHStrangeM2TriTachyonIntel(String fleetId, long deadlineTs) {
        super(fleetId, deadlineTs);
    }
}
