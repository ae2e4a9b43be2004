/*
 * Reads a restricted cron schedule file and runs each listed YASS script at the minutes its five
 * time fields match. `run` must call `load` first, because only `load` fills `entries`; it then
 * queues one timed task per entry on a single executor thread. After each job ends, its task
 * computes and queues that job's next run. `close` is the shared stop point: it sets `closed`,
 * which makes pending tasks return at once, shuts the executor down and releases the latch that
 * `run` waits on.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs YASS jobs from a restricted Crontab-like schedule file.
 *
 * <p>Each non-comment line contains five cron time fields followed by the script path,
 * which is resolved relative to the schedule file when it is not absolute.</p>
 */
public final class ZPECrontabScheduler implements AutoCloseable
{

	private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss z");

	private final Path scheduleFile;
	private final int permissionLevel;
	/**
	 * A single non-daemon thread runs every job, so jobs never overlap and a long job delays the
	 * others; while the executor is alive this thread keeps the JVM running.
	 */
	private final ScheduledExecutorService executor;
	private final CountDownLatch stopped = new CountDownLatch(1);
	private final AtomicBoolean closed = new AtomicBoolean(false);
	private final List<Entry> entries = new ArrayList<>();

	/**
	 * Creates a scheduler for a Crontab-like file.
	 *
	 * @param scheduleFile the restricted Crontab-like schedule file
	 * @param permissionLevel the permission level used when running scheduled scripts
	 */
	public ZPECrontabScheduler(Path scheduleFile, int permissionLevel)
	{
		this.scheduleFile = scheduleFile.toAbsolutePath().normalize();
		this.permissionLevel = permissionLevel;
		this.executor = Executors.newSingleThreadScheduledExecutor(task -> {
			Thread thread = new Thread(task, "zpe-crontab");
			thread.setDaemon(false);
			return thread;
		});
	}

	/**
	 * Loads the schedule and runs until {@link #close()} is called.
	 *
	 * @throws IOException if the schedule file cannot be read
	 * @throws InterruptedException if the current thread is interrupted while waiting
	 */
	public void run() throws IOException, InterruptedException
	{
		load();
		// The hook makes a JVM shutdown call `close`, which releases the latch that `run` is
		// blocked on.
		Thread shutdownHook = new Thread(this::close, "zpe-crontab-shutdown");
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		try
		{
			for (Entry entry : entries)
			{
				schedule(entry);
			}
			// Blocks until `close` counts the latch down, from the shutdown hook or another
			// thread.
			stopped.await();
		}
		finally
		{
			close();
			try
			{
				// Removal is only needed after a normal stop; during JVM shutdown the runtime
				// refuses it with `IllegalStateException`.
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			}
			catch (IllegalStateException ignored)
			{
				// JVM shutdown is already in progress.
			}
		}
	}

	private void load() throws IOException
	{
		if (!Files.isRegularFile(scheduleFile) || !Files.isReadable(scheduleFile))
		{
			throw new IllegalArgumentException("Cron schedule file is not readable: " + scheduleFile);
		}
		Path directory = scheduleFile.getParent();
		List<String> lines = Files.readAllLines(scheduleFile, StandardCharsets.UTF_8);
		for (int index = 0; index < lines.size(); index++)
		{
			String line = lines.get(index).trim();
			if (line.isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			// A limit of 6 keeps spaces inside the path, so `0 5 * * 1 jobs/my job.yass` gives the
			// last part `jobs/my job.yass`.
			String[] parts = line.split("\\s+", 6);
			if (parts.length != 6)
			{
				throw error(index, "expected five time fields followed by a YASS filepath");
			}
			try
			{
				CronExpression expression = new CronExpression(
						parts[0], parts[1], parts[2], parts[3], parts[4]);
				// A relative path is resolved against the schedule file's directory, not the
				// working directory.
				Path source = (directory == null
						? Path.of(parts[5]) : directory.resolve(parts[5])).normalize().toAbsolutePath();
				if (!Files.isRegularFile(source) || !Files.isReadable(source))
				{
					throw error(index, "YASS source file is not readable: " + source);
				}
				entries.add(new Entry(expression, source));
			}
			catch (IllegalArgumentException exception)
			{
				// Messages already built by `error` pass through unchanged; field parse errors get
				// the line prefix added here.
				if (exception.getMessage().startsWith("Cron schedule line "))
				{
					throw exception;
				}
				throw error(index, exception.getMessage());
			}
		}
		if (entries.isEmpty())
		{
			throw new IllegalArgumentException("Cron schedule file contains no jobs: " + scheduleFile);
		}
	}

	private IllegalArgumentException error(int zeroBasedLine, String message)
	{
		return new IllegalArgumentException("Cron schedule line " + (zeroBasedLine + 1)
				+ " in " + scheduleFile + ": " + message);
	}

	private void schedule(Entry entry)
	{
		if (closed.get())
		{
			return;
		}
		ZonedDateTime now = ZonedDateTime.now();
		ZonedDateTime next = entry.expression.nextAfter(now);
		// The clamp to zero keeps a next time that is already due from giving a negative delay.
		long delay = Math.max(0L, Duration.between(now, next).toMillis());
		System.out.println("ZPE cron: next run of " + entry.source + " is " + LOG_TIME.format(next) + ".");
		executor.schedule(() -> executeAndContinue(entry, next), delay, TimeUnit.MILLISECONDS);
	}

	private void executeAndContinue(Entry entry, ZonedDateTime due)
	{
		if (closed.get())
		{
			return;
		}
		// The executor's delay can end before the clock reaches the due time (the delay is
		// truncated to milliseconds and timed on another clock), so an early wake waits again.
		ZonedDateTime now = ZonedDateTime.now();
		if (now.isBefore(due))
		{
			// The extra millisecond offsets the truncation in `toMillis`, so the retry wakes at or
			// after `due`.
			executor.schedule(() -> executeAndContinue(entry, due),
					Duration.between(now, due).toMillis() + 1, TimeUnit.MILLISECONDS);
			return;
		}
		System.out.println("ZPE cron: running " + entry.source + " at " + LOG_TIME.format(ZonedDateTime.now()) + ".");
		try
		{
			// These static fields are set before every run; the single executor thread means no
			// two jobs write them at once.
			ZPEInstance.SCRIPT_PATH = entry.source.toFile();
			Path parent = entry.source.getParent();
			ZPEInstance.SCRIPT_DIRECTORY = parent == null ? "" : parent.toString();
			// Each run uses a fresh runtime at the configured permission level and gets no script
			// arguments.
			ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(permissionLevel);
			ZPEType result = runtime.runOrCacheFile(entry.source.toString(), new ZPEString[0]);
			if (result != null && result != ZPE.UNDEFINED && !result.toString().isEmpty())
			{
				System.out.println("ZPE cron: returned " + result + ".");
			}
			System.out.println("ZPE cron: completed " + entry.source + ".");
		}
		catch (ExitHalt exit)
		{
			System.out.println("ZPE cron: job requested exit status " + exit.getMessage() + ".");
		}
		catch (BreakPointHalt breakpoint)
		{
			System.err.println("ZPE cron: job stopped at a breakpoint.");
		}
		catch (IOException | CompileException | RuntimeException exception)
		{
			System.err.println("ZPE cron: " + entry.source + " failed: " + exception.getMessage());
		}
		finally
		{
			// Rescheduling happens in `finally`, so a failing job still runs again. The next time
			// is counted from the moment the job ends. For example, a `* * * * *` job due at 10:00
			// that runs until 10:03:20 next runs at 10:04, and the missed minutes are skipped.
			schedule(entry);
		}
	}

	@Override
	public void close()
	{
		// Both the shutdown hook and `run`'s `finally` call `close`; the compare-and-set lets only
		// the first call act.
		if (!closed.compareAndSet(false, true))
		{
			return;
		}
		// `shutdownNow` drops queued runs and interrupts a running job.
		executor.shutdownNow();
		stopped.countDown();
	}

	private static final class Entry
	{
		private final CronExpression expression;
		private final Path source;

		private Entry(CronExpression expression, Path source)
		{
			this.expression = expression;
			this.source = source;
		}
	}

	static final class CronExpression
	{
		private final Field minute;
		private final Field hour;
		private final Field dayOfMonth;
		private final Field month;
		private final Field dayOfWeek;

		CronExpression(String minute, String hour, String dayOfMonth, String month, String dayOfWeek)
		{
			this.minute = new Field(minute, 0, 59, false);
			this.hour = new Field(hour, 0, 23, false);
			this.dayOfMonth = new Field(dayOfMonth, 1, 31, false);
			this.month = new Field(month, 1, 12, false);
			// Day of week accepts 0 to 7, so that both 0 and 7 can stand for Sunday.
			this.dayOfWeek = new Field(dayOfWeek, 0, 7, true);
		}

		boolean matches(ZonedDateTime time)
		{
			if (!minute.matches(time.getMinute()) || !hour.matches(time.getHour())
					|| !month.matches(time.getMonthValue()))
			{
				return false;
			}
			boolean dom = dayOfMonth.matches(time.getDayOfMonth());
			// `DayOfWeek` numbers Monday 1 to Sunday 7; modulo 7 turns Sunday into 0 and leaves
			// the other days as they are.
			int dow = time.getDayOfWeek().getValue() % 7;
			boolean weekday = dayOfWeek.matches(dow);
			if (!dayOfMonth.wildcard && !dayOfWeek.wildcard)
			{
				return dom || weekday;
			}
			return dom && weekday;
		}

		ZonedDateTime nextAfter(ZonedDateTime time)
		{
			// The search starts at the next whole minute, so a time that matches exactly is never
			// returned for itself.
			ZonedDateTime candidate = time.withSecond(0).withNano(0).plusMinutes(1);
			// Dates that never exist, such as `0 0 31 2 *`, never match. The minute-by-minute scan
			// then runs about 4.2 million steps over eight years before it throws.
			ZonedDateTime limit = candidate.plusYears(8);
			while (candidate.isBefore(limit))
			{
				if (matches(candidate))
				{
					return candidate;
				}
				candidate = candidate.plusMinutes(1);
			}
			throw new IllegalArgumentException(
					"Cron expression has no matching date in the next eight years");
		}
	}

	private static final class Field
	{
		/**
		 * `values[v - minimum]` marks whether value `v` is allowed.
		 */
		private final boolean[] values;
		private final int minimum;
		private final boolean sundayAlias;
		private final boolean wildcard;

		private Field(String text, int minimum, int maximum, boolean sundayAlias)
		{
			this.minimum = minimum;
			this.sundayAlias = sundayAlias;
			this.wildcard = text.equals("*");
			this.values = new boolean[maximum - minimum + 1];
			for (String item : text.split(","))
			{
				add(item, maximum);
			}
		}

		private void add(String item, int maximum)
		{
			// The `-1` limit keeps empty parts, so `5/` fails to parse its step instead of
			// silently using step 1.
			String[] stepParts = item.split("/", -1);
			if (stepParts.length > 2)
			{
				throw new IllegalArgumentException("invalid cron field `" + item + "`");
			}
			int step = stepParts.length == 2 ? number(stepParts[1], item) : 1;
			if (step < 1)
			{
				throw new IllegalArgumentException("cron step must be greater than zero in `" + item + "`");
			}
			int start;
			int end;
			if (stepParts[0].equals("*"))
			{
				start = minimum;
				end = maximum;
			}
			else
			{
				// `10-20/5` marks 10, 15 and 20. A single value with a step, such as `5/10`, has
				// `end = start` and marks only 5. A leading minus, as in `-5`, leaves an empty
				// first part that fails to parse.
				String[] range = stepParts[0].split("-", -1);
				if (range.length > 2)
				{
					throw new IllegalArgumentException("invalid cron range `" + item + "`");
				}
				start = number(range[0], item);
				end = range.length == 2 ? number(range[1], item) : start;
			}
			if (start < minimum || end > maximum || start > end)
			{
				throw new IllegalArgumentException("cron value is out of range in `" + item + "`");
			}
			for (int value = start; value <= end; value += step)
			{
				values[value - minimum] = true;
			}
		}

		private int number(String text, String item)
		{
			try
			{
				return Integer.parseInt(text);
			}
			catch (NumberFormatException exception)
			{
				throw new IllegalArgumentException("invalid number in cron field `" + item + "`");
			}
		}

		private boolean matches(int value)
		{
			// The range check rejects values outside the field before the array is indexed.
			if (value >= minimum && value - minimum < values.length && values[value - minimum])
			{
				return true;
			}
			// Sunday given as 0 also matches a schedule that lists 7; this path only applies to
			// day of week, whose minimum is 0.
			return sundayAlias && value == 0 && values[7 - minimum];
		}
	}
}
