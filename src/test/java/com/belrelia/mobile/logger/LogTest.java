package com.belrelia.mobile.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private static String logFile() throws Exception {
        File file = new File(new com.belrelia.mobile.logger.slf4j.SLF4JLogFactory().getFileName());
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void initWritesClassLoggersAndLevelsToTheRollingFile() throws Exception {
        // Only the first init takes effect: forget one that an earlier test ran in this JVM.
        java.lang.reflect.Field factory = Log.class.getDeclaredField("logFactory");
        factory.setAccessible(true);
        factory.set(null, null);
        Log.init(new LogConfig(30, "100mb", "2mb", LogLevel.INFO, LogLevel.DEBUG));
        Logger logger = Log.getLogger(LogTest.class);
        logger.info("class logger line");
        logger.debug("hidden debug line");
        Log.d("Pay", "debug dropped");
        Log.setLogger("LOGCAT", LogLevel.DEBUG);
        Log.d("Pay", "ok");
        Log.getLogger("Pinpad").debug("pinpad debug line");

        String text = logFile();
        assertTrue(text, text.contains("class logger line"));
        assertFalse(text.contains("hidden debug line"));
        assertFalse(text.contains("debug dropped"));
        assertTrue(text.contains("Pay:ok"));
        assertTrue(text.contains("pinpad debug line"));
    }
}
