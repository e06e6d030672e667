// Stand-in for the engine API: where a ship variant comes from.
package com.fs.starfarer.api.loading;

public enum VariantSource {
    STOCK, REFIT, HULL
}
