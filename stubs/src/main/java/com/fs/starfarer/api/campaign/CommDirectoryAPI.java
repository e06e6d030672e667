// Stand-in for the engine API: the people listed at a market's comm directory.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.PersonAPI;

import java.util.List;

public interface CommDirectoryAPI {
    List<CommDirectoryEntryAPI> getEntriesCopy();

    CommDirectoryEntryAPI getEntryForPerson(String personId);

    void addPerson(PersonAPI person);

    void addPerson(PersonAPI person, int index);
}
