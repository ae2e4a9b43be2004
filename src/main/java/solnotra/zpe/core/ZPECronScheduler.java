package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs one YASS script at a time of day (-x FILE -at HH:mm[:ss] [-on YYYY-MM-DD] [--once]).
 *
 * <p>With a date the script runs once, at that time on that date. Without one it runs every day
 * at the time, or only at the next occurrence with --once. A shutdown hook (SIGTERM) stops the
 * wait.</p>
 */
public class ZPECronScheduler {

    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss z");

    private final Path script;
    private final LocalDate date;
    private final LocalTime time;
    private final boolean once;
    private final int permissionLevel;
    private final CountDownLatch stopped = new CountDownLatch(1);

    /**
     * Creates a scheduler for one script.
     *
     * @param script the YASS file to run
     * @param date the day to run it on, or null for every day
     * @param time the time of day to run it at
     * @param once true to run it only at the next occurrence of the time
     * @param permissionLevel the permission level the script runs at
     */
    public ZPECronScheduler(Path script, LocalDate date, LocalTime time, boolean once, int permissionLevel) {
        this.script = script.toAbsolutePath().normalize();
        this.date = date;
        this.time = time;
        this.once = once || date != null;
        this.permissionLevel = permissionLevel;
    }

    /**
     * Waits for each run time and runs the script, until the last run or until the process is
     * told to stop.
     *
     * @throws IllegalArgumentException if the script is not readable or the date and time have
     * passed
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public void run() throws InterruptedException {
        if (!Files.isRegularFile(script) || !Files.isReadable(script)) {
            throw new IllegalArgumentException("YASS source file is not readable: " + script);
        }
        ZonedDateTime next = nextRun(ZonedDateTime.now(), date, time);
        if (next == null) {
            throw new IllegalArgumentException("The scheduled time " + date + " " + time + " has already passed.");
        }
        Thread shutdownHook = new Thread(stopped::countDown, "zpe-cron-shutdown");
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        try {
            while (next != null) {
                System.out.println("ZPE cron: next run of " + script + " is " + LOG_TIME.format(next) + ".");
                // The timed wait follows another clock than the wall clock, so it is repeated
                // until the wall clock has reached the run time.
                ZonedDateTime now;
                while ((now = ZonedDateTime.now()).isBefore(next)) {
                    if (stopped.await(Duration.between(now, next).toMillis() + 1, TimeUnit.MILLISECONDS)) {
                        return;
                    }
                }
                runScript();
                next = once ? null : nextRun(ZonedDateTime.now(), null, time);
            }
        } finally {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException ignored) {
                // The JVM is already shutting down.
            }
        }
    }

    /**
     * Works out when the script next runs: at the time on the given date, or, without a date, at
     * the first occurrence of the time after now (today if it is still to come, else tomorrow).
     *
     * @return the next run, or null when the given date and time are already past
     */
    static ZonedDateTime nextRun(ZonedDateTime now, LocalDate date, LocalTime time) {
        if (date != null) {
            ZonedDateTime at = ZonedDateTime.of(date, time, now.getZone());
            return at.isBefore(now) ? null : at;
        }
        ZonedDateTime at = ZonedDateTime.of(now.toLocalDate(), time, now.getZone());
        return at.isAfter(now) ? at : ZonedDateTime.of(now.toLocalDate().plusDays(1), time, now.getZone());
    }

    private void runScript() {
        System.out.println("ZPE cron: running " + script + " at " + LOG_TIME.format(ZonedDateTime.now()) + ".");
        try {
            ZPEInstance.SCRIPT_PATH = script.toFile();
            ZPEInstance.SCRIPT_DIRECTORY = script.getParent().toString();
            new ZPERuntimeEnvironment(permissionLevel).runOrCacheFile(script.toString(), new ZPEString[0]);
            System.out.println("ZPE cron: completed " + script + ".");
        } catch (ExitHalt exit) {
            System.out.println("ZPE cron: job requested exit status " + exit.getMessage() + ".");
        } catch (BreakPointHalt breakpoint) {
            System.err.println("ZPE cron: job stopped at a breakpoint.");
        } catch (IOException | CompileException | RuntimeException exception) {
            System.err.println("ZPE cron: " + script + " failed: " + exception.getMessage());
        }
    }
}
