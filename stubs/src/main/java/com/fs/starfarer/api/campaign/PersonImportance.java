// Stand-in for the engine API: how important a contact is.
package com.fs.starfarer.api.campaign;

public enum PersonImportance {
    VERY_LOW, LOW, MEDIUM, HIGH, VERY_HIGH
}
