/*
 * Checks that user errors end as one line on standard error and a non-zero exit code: a missing
 * input file and a non-OME input give 1, and an unknown option gives 2. The first run helper swaps
 * System.err for a UTF-8 buffer around ROIConverter.run and restores it in finally. The second
 * does the same with the default locale.
 */
package com.jallaro.roi_converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ROIConverterTest {

    @TempDir
    Path dir;

    /**
     * @return the exit code and what the command wrote to standard error
     */
    static String run(String... args) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on, so every write reaches the buffer before it is turned into text below.
        System.setErr(new PrintStream(captured, true, "UTF-8"));
        try {
            // Exit code and stderr text are joined by one space, as in "2 Unknown option:
            // '--bogus'\n".
            return ROIConverter.run(args) + " " + captured.toString("UTF-8");
        } finally {
            System.setErr(err);
        }
    }

    /**
     * @return the exit code of a command run in another default locale
     */
    static int run(Locale locale, String... args) {
        Locale before = Locale.getDefault();
        Locale.setDefault(locale);
        try {
            return ROIConverter.run(args);
        } finally {
            // Restoring the default keeps one test's locale from leaking into later tests in the
            // same JVM.
            Locale.setDefault(before);
        }
    }

    @Test
    void userMistakesEndInOneLineAndNonZeroExit() throws Exception {
        File missing = dir.resolve("missing.xml").toFile();
        File output = dir.resolve("out.xml").toFile();
        assertEquals("1 roi-converter: " + missing + " (No such file or directory)\n",
            run("aperio-to-ome", missing.getPath(), output.getPath()));

        File aperio = dir.resolve("slide.xml").toFile();
        Files.write(aperio.toPath(), AperioTest.APERIO.getBytes("UTF-8"));
        assertEquals("1 roi-converter: " + aperio + " is not OME-XML\n",
            run("ome-to-aperio", aperio.getPath(), output.getPath()));

        // Option errors exit with 2, not 1, and their message has no roi-converter prefix.
        assertEquals("2 Unknown option: '--bogus'\n",
            run("aperio-to-ome", "--bogus", aperio.getPath(), output.getPath()));
    }
}
