/*
 * Lists the two strange terrain variants, which select the terrain name shown.
 */
package org.mirinor.campaign.terrain;

enum WHStrangeTerrainType {
    VOID,
    PULSE
}
