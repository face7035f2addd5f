/*
 * Sends malformed or disallowed /deepin commands through a Rig, checks the exact reply text for
 * each, and then confirms config.json reads the same as before any of them ran.
 */
package com.obnevik.deepin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The answers of /deepin to what it cannot do. */
class CommandRulesTest {
    @TempDir
    Path root;

    @Test
    void badPresetCommandsAreAnsweredAndChangeNothing() throws Exception {
        try (Rig rig = Rig.start(root)) {
            String config = rig.config();
            assertEquals("Invalid number: ten\n", rig.run("deepin preset deepslate set hasteDuration ten"));
            // 2147483648 is one more than Integer.MAX_VALUE, so a number too big for an int is
            // refused just like a word.
            assertEquals("Invalid number: 2147483648\n", rig.run("deepin preset deepslate set hasteDuration 2147483648"));
            assertEquals("Unknown preset: nether\n", rig.run("deepin preset nether"));
            assertTrue(rig.run("deepin preset all set hasteAmplifier 3").startsWith("The 'all' target only supports on/off and reset; set numbers"));
            assertTrue(rig.run("deepin preset all add block stone").startsWith("The 'all' target only supports on/off and reset; add/remove"));
            assertEquals("Unknown block id \"minecraft:glowstone\"\n", rig.run("deepin preset deepslate add block glowstone"));
            // Matching the text read at the start shows that none of the refused commands wrote
            // the config.
            assertEquals(config, rig.config());
            String usage = rig.run("deepin preset deepslate tier");
            // A tier command with no tier name gets the full usage reply rather than a one-line
            // error.
            assertTrue(usage.startsWith("Usage: /deepin preset [list] |"), usage);
            assertTrue(usage.contains("\n/deepin reload | preset [list]"), "plugin.yml's usage follows");
            assertTrue(rig.run("deepin").startsWith("Usage: /deepin reload | preset"));
        }
    }
}
