// Stand-in for the engine API: generates star systems; its random is shared by all generation.
package com.fs.starfarer.api.impl.campaign.procgen;

import java.util.Random;

public class StarSystemGenerator {
    public static Random random = new Random();
}
