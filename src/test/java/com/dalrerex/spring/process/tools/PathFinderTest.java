/*
 * Checks PathFinder against the real PATH: sh must resolve to a regular file whose parent is one
 * of getPath()'s entries, and an unknown name must give null.
 */
package com.dalrerex.spring.process.tools;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.*;

public class PathFinderTest {

    @Test
    public void findsABinaryInAPathEntryAndNullForAnUnknownName() {
        PathFinder finder = PathFinder.getInstance();

        File sh = finder.findBinary("sh");
        assertNotNull(sh);
        assertTrue(sh.isFile());
        assertTrue(Arrays.asList(finder.getPath()).contains(sh.getParent()));

        assertNull(finder.findBinary("no-such-binary-on-this-path"));
    }
}
