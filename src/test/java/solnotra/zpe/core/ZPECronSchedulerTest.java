package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The -x jobs and the time rules of ZPECronScheduler.
 */
class ZPECronSchedulerTest {

    @TempDir
    Path home;

    private String soon() {
        return LocalTime.now().plusSeconds(4).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private String runWithin30Seconds(String... args) throws Exception {
        Files.writeString(home.resolve("tick.yas"), "print(\"tick\")\n");
        Process process = ZPEChildJvm.start(home, "", args);
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the scheduler did not end");
        return new String(process.getInputStream().readAllBytes());
    }

    @Test
    void nextRunIsTodayUntilTheTimeThenTomorrowAndADatePinsOneRun() {
        ZonedDateTime noon = ZonedDateTime.of(2026, 12, 31, 12, 0, 0, 0, ZoneOffset.UTC);
        assertEquals(noon.withHour(13), ZPECronScheduler.nextRun(noon, null, LocalTime.of(13, 0)));
        assertEquals(noon.plusDays(1), ZPECronScheduler.nextRun(noon, null, LocalTime.NOON));
        assertEquals(ZonedDateTime.of(2027, 1, 1, 9, 0, 0, 0, ZoneOffset.UTC),
                ZPECronScheduler.nextRun(noon, null, LocalTime.of(9, 0)));
        assertEquals(noon, ZPECronScheduler.nextRun(noon, noon.toLocalDate(), LocalTime.NOON));
        assertEquals(noon.plusDays(2).withHour(8),
                ZPECronScheduler.nextRun(noon, LocalDate.of(2027, 1, 2), LocalTime.of(8, 0)));
        assertNull(ZPECronScheduler.nextRun(noon, noon.toLocalDate(), LocalTime.of(11, 59, 59)));
    }

    @Test
    void atTimeOnceRunsTheScriptThenEnds() throws Exception {
        String output = runWithin30Seconds("-x", "tick.yas", "-at", soon(), "--once", "--silent");
        assertTrue(output.contains("running " + home.resolve("tick.yas")) && output.contains("tick\n"), output);
    }

    @Test
    void onDateRunsOnceOnThatDayAndAPassedDateIsRefused() throws Exception {
        String output = runWithin30Seconds("-x", "tick.yas", "-at", soon(), "-on", LocalDate.now().toString(), "--silent");
        assertTrue(output.contains("tick\n") && output.contains("completed"), output);
        output = runWithin30Seconds("-x", "tick.yas", "-at", "10:00", "-on", "2020-01-01", "--silent");
        assertTrue(output.contains("The scheduled time 2020-01-01 10:00 has already passed."), output);
    }

    @Test
    void crontabAndDailySchedulesWaitUntilSigterm() throws Exception {
        Files.writeString(home.resolve("tick.yas"), "print(\"tick\")\n");
        Files.writeString(home.resolve("jobs.cron"), "# every minute\n* * * * * tick.yas\n");
        String earlier = LocalTime.now().minusMinutes(1).truncatedTo(ChronoUnit.MINUTES).toString();
        for (String[] args : new String[][]{{"-x", "jobs.cron", "--silent"}, {"-x", "tick.yas", "-at", earlier, "--silent"}}) {
            Process process = ZPEChildJvm.start(home, "", args);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            while (line != null && !line.startsWith("ZPE cron:")) {
                line = reader.readLine();
            }
            assertTrue(line.startsWith("ZPE cron: next run of " + home.resolve("tick.yas")), line);
            process.destroy();
            assertEquals(143, process.waitFor());
        }
    }

    @Test
    void crontabJobNeverRunsBeforeItsMinute() throws Exception {
        Files.writeString(home.resolve("tick.yas"), "print(\"tick\")\n");
        Files.writeString(home.resolve("jobs.cron"), "* * * * * tick.yas\n");
        Process process = ZPEChildJvm.start(home, "", "-x", "jobs.cron", "--silent");
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = reader.readLine();
        while (line != null && !line.startsWith("ZPE cron: running")) {
            line = reader.readLine();
        }
        process.destroy();
        assertTrue(line.matches(".* \\d\\d:\\d\\d:00 .*"), line);
    }
}
