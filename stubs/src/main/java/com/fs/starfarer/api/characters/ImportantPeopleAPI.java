// Stand-in for the engine API: the registry of named people of the sector.
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.MarketAPI;

public interface ImportantPeopleAPI {
    interface PersonLocationAPI {
        MarketAPI getMarket();

        void setMarket(MarketAPI market);

        SectorEntityToken getEntity();

        void setEntity(SectorEntityToken entity);
    }

    interface PersonDataAPI {
        PersonAPI getPerson();

        PersonLocationAPI getLocation();
    }

    void addPerson(PersonAPI person);

    PersonAPI getPerson(String id);

    PersonDataAPI getData(String id);
}
