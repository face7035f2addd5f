/*
 * Runs console lines through a Rig to check two permission rules: how deepin.bypass and its
 * enchants, tool and beacon children decide whether digging deepslate gives haste, and how the
 * preset subcommands fall back to operator status when a player has no setting for deepin.preset.
 * Each test gets a fresh Rig in a temporary folder, closed by try-with-resources, and each run
 * call acts on the state that earlier calls left.
 */
package com.obnevik.deepin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bypass nodes with their parent, and the operator fallback of the preset gate. */
class PermissionRulesTest {
    @TempDir
    Path root;

    @Test
    void theParentBypassGrantsEveryBypassUnlessAChildIsFalse() throws Exception {
        try (Rig rig = Rig.start(root)) {
            // No beacon, a pickaxe without efficiency and no haste: only bypasses can give a belt.
            rig.run("setblock 5 0 5 deepslate", "join alex 3.5 1 3.5", "hold alex diamond_pickaxe", "dig alex 5 0 5", "tick 2");
            assertEquals(-1, rig.haste("alex"));
            rig.run("perm alex deepin.bypass true", "dig alex 5 0 5", "tick 1");
            assertEquals(9, rig.haste("alex"), "the first tool config stands in for an unlisted tool");
            rig.run("perm alex deepin.bypass.enchants false", "tick 1");
            // With the parent still true but enchants set false, the expected 0 is the grace
            // amplifier, not a belt from a beacon.
            assertEquals(0, rig.haste("alex"), "grace haste, with no beacon behind it");
            rig.run("perm alex deepin.bypass false", "perm alex deepin.bypass.enchants true", "perm alex deepin.bypass.tool true",
                    "perm alex deepin.bypass.beacon true", "dig alex 5 0 5", "tick 1");
            assertEquals(9, rig.haste("alex"), "each child on its own");
        }
    }

    @Test
    void presetCommandsFallBackToOperatorStatus() throws Exception {
        try (Rig rig = Rig.start(root)) {
            // Bob is an operator but holds an explicit false, which is expected to outweigh
            // operator status.
            rig.run("join alex 0 1 0", "join bob 0 1 0", "op bob", "perm bob deepin.preset false");
            String denied = "You do not have permission to use this command\n";
            assertEquals("[alex] " + denied, rig.run("as alex deepin preset list"));
            assertEquals("[bob] " + denied, rig.run("as bob deepin preset deepslate off"));
            rig.run("op alex");
            assertTrue(rig.run("as alex deepin preset list").startsWith("[alex] deepslate: on"));
            rig.run("join carl 0 1 0", "perm carl deepin.preset true");
            // Carl is no operator, so the true node alone is expected to offer preset beside
            // reload.
            assertEquals("reload, preset\n", rig.run("tab as carl deepin "));
        }
    }
}
