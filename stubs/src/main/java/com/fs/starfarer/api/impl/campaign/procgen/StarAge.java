// Stand-in for the engine API: the age of a star or constellation.
package com.fs.starfarer.api.impl.campaign.procgen;

public enum StarAge {
    YOUNG, AVERAGE, OLD, ANY
}
