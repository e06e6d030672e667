/*
 * Enumerates three damage kinds: HULL, CR, or HULL_AND_CR for both.
 */
package org.mirinor.campaign.terrain;

enum WHStrangeTerrainDamageType {
    HULL,
    CR,
    HULL_AND_CR;
}
