/*
 * Checks that App.main prints the greeting by catching standard output in a buffer while main
 * runs.
 */
package com.drabevex.android.rfid;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;

public class AppTest {

    @Test
    public void mainPrintsTheGreeting() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            App.main(new String[0]);
        } finally {
            // Restored in finally, so even a throwing main leaves later output going to the real
            // console.
            System.setOut(out);
        }
        assertEquals("Hello World!", buffer.toString().trim());
    }
}
