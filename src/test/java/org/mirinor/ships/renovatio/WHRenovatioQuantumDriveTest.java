/*
 * Checks approachLevel(current, target, seconds) with worked cases: a rise of 0.5 takes 0.15
 * seconds, a fall of 0.5 takes 0.325, and a step that would pass the target stops exactly on it.
 */
package org.mirinor.ships.renovatio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WHRenovatioQuantumDriveTest {

    @Test
    void levelRisesInAThirdOfASecondFallsInOver06AndStopsAtTheTarget() {
        assertEquals(0.5f, WHRenovatioQuantumDrive.approachLevel(0f, 1f, 0.15f), 1e-6f);
        assertEquals(0.5f, WHRenovatioQuantumDrive.approachLevel(1f, 0f, 0.325f), 1e-6f);
        assertEquals(1f, WHRenovatioQuantumDrive.approachLevel(0.9f, 1f, 0.15f));
        assertEquals(0.3f, WHRenovatioQuantumDrive.approachLevel(0.31f, 0.3f, 0.1f));
    }
}
