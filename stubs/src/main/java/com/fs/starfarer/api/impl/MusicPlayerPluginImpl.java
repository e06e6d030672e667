// Stand-in for the engine API: picks campaign music; a location's memory may name its music set.
package com.fs.starfarer.api.impl;

public class MusicPlayerPluginImpl {
    public static final String MUSIC_SET_MEM_KEY = "$musicSetId";
}
