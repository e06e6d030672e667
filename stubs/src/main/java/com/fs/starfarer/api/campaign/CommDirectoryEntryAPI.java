// Stand-in for the engine API: one entry of a comm directory.
package com.fs.starfarer.api.campaign;

public interface CommDirectoryEntryAPI {
    enum EntryType {
        PERSON
    }

    EntryType getType();

    Object getEntryData();
}
