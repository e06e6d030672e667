// Stand-in for the engine API: a jump point leading to other locations.
package com.fs.starfarer.api.campaign;

import java.util.List;

public interface JumpPointAPI extends SectorEntityToken {
    class JumpDestination {
        private final SectorEntityToken destination;
        private final String labelInInteractionDialog;
        private float minDistFromToken;
        private float maxDistFromToken;

        public JumpDestination(SectorEntityToken destination, String labelInInteractionDialog) {
            this.destination = destination;
            this.labelInInteractionDialog = labelInInteractionDialog;
        }

        public SectorEntityToken getDestination() {
            return destination;
        }

        public void setMinDistFromToken(float minDistFromToken) {
            this.minDistFromToken = minDistFromToken;
        }

        public void setMaxDistFromToken(float maxDistFromToken) {
            this.maxDistFromToken = maxDistFromToken;
        }

        public float getMinDistFromToken() {
            return minDistFromToken;
        }

        public float getMaxDistFromToken() {
            return maxDistFromToken;
        }
    }

    List<JumpDestination> getDestinations();

    void addDestination(JumpDestination destination);

    StarSystemAPI getDestinationStarSystem();

    boolean isStarAnchor();

    /** How the jump point looks: the stand-in draws nothing, so it keeps nothing. */
    void setStandardWormholeToStarfieldVisual();
}
