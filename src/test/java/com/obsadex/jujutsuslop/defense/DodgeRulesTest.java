/*
 * Checks DodgeRules directly, with no booted game: the point cost of an investment level, whether
 * an array of investments fits a budget, and that a dodge's per-tick steps add up to its full
 * distance.
 */
package com.obsadex.jujutsuslop.defense;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DodgeRulesTest {
    @Test
    void investmentCostAndBudget() {
        // Cost equals the level at 4 but grows faster above it: 8 costs 12 and 10 costs 20.
        assertEquals(4, DodgeRules.cost(4));
        assertEquals(12, DodgeRules.cost(8));
        assertEquals(20, DodgeRules.cost(10));
        // Four 4s cost 16, within 30. Two 10s cost 40, over 30. A single 11 fails even under 45,
        // and an array of three is rejected.
        assertTrue(DodgeRules.valid(new int[]{4, 4, 4, 4}, 30));
        assertFalse(DodgeRules.valid(new int[]{10, 10, 0, 0}, 30));
        assertFalse(DodgeRules.valid(new int[]{11, 0, 0, 0}, 45));
        assertFalse(DodgeRules.valid(new int[]{1, 1, 1}, 30));
    }

    @Test
    void travelCoversTheWholeDistance() {
        DodgeRules.Stats s = DodgeRules.stats(new int[]{0, 0, 0, 0});
        double sum = 0;
        // Steps for ages 0 to travel - 1 must sum to the distance, and the step at age travel is
        // 0, so the motion stops exactly at the end.
        for (int age = 0; age < s.travel(); age++) sum += DodgeRules.step(s, age);
        assertEquals(s.distance(), sum, 1e-9);
        assertEquals(0, DodgeRules.step(s, s.travel()));
    }
}
