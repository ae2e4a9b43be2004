/*
 * Connects a running program to an external debugger over TCP, and also serves the front end that
 * talks to it. On the program side, the constructor sets the environment's debug flags, connects
 * with retries and starts a profiler thread that measures memory, CPU and the current function.
 * The profiler buffers these readings and sends them in batches as "profile_samples" events.
 * onBreakpoint sends a "breakpoint_hit" event and blocks until a command line comes back, and
 * close flushes the samples, sends the final events and closes the socket. On the front-end side,
 * the static respond method accepts one connection, reads one JSON event per line and hands
 * breakpoints and samples to the static listener lists.
 */
package solnotra.zpe.core;

import solnotra.helpers.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZPEDebugger {


	/**
	 * Outside a native image the profiler samples every 10 ms and sends a batch once 100 ms have
	 * passed, so about ten samples per batch; in a native image it samples every 1 ms and batches
	 * every 6 ms.
	 */
	private static final long PROFILE_INTERVAL_MILLISECONDS = 10;
	private static final long PROFILE_SEND_INTERVAL_NANOSECONDS = 100_000_000;
	private static final long ZPEX_PROFILE_INTERVAL_MILLISECONDS = 1;
	private static final long ZPEX_PROFILE_SEND_INTERVAL_NANOSECONDS = 6_000_000;
	/**
	 * Set once in the constructor from the native-image check and read by startProfiler.
	 */
	private final long profileIntervalMilliseconds;
	private final long profileSendIntervalNanoseconds;

	public interface BreakPointReachedListener {

		void onBreakPointReached(BreakPoint b, ZPEMap vars);
	}

	/**
	 * Immutable view of one profiler reading as decoded by notifyProfileSample; a numeric field is
	 * -1 when the event lacked that key.
	 */
	public static final class ProfileSample {
		public final long elapsedNanoseconds;
		public final long heapUsed;
		public final long heapCommitted;
		public final long heapMaximum;
		public final long nonHeapUsed;
		public final long nonHeapCommitted;
		public final long processCpuNanoseconds;
		public final double processCpuLoad;
		public final int threadCount;
		public final String functionName;

		public ProfileSample(long elapsedNanoseconds, long heapUsed, long heapCommitted, long heapMaximum,
				long nonHeapUsed, long nonHeapCommitted, long processCpuNanoseconds, double processCpuLoad,
				int threadCount, String functionName) {
			this.elapsedNanoseconds = elapsedNanoseconds;
			this.heapUsed = heapUsed;
			this.heapCommitted = heapCommitted;
			this.heapMaximum = heapMaximum;
			this.nonHeapUsed = nonHeapUsed;
			this.nonHeapCommitted = nonHeapCommitted;
			this.processCpuNanoseconds = processCpuNanoseconds;
			this.processCpuLoad = processCpuLoad;
			this.threadCount = threadCount;
			// A missing name is stored as the empty string, so functionName is never null.
			this.functionName = functionName != null ? functionName : "";
		}
	}

	public interface ProfileSampleListener {
		void onProfileSample(ProfileSample sample);
	}

	@FunctionalInterface
	public interface BreakPointStopAction {

		void stop();
	}

	@FunctionalInterface
	public interface BreakPointStepAction {

		void step();
	}

	@FunctionalInterface
	public interface BreakPointResumeAction {

		void resume();
	}

	/**
	 * Handed to breakpoint listeners; each method writes one command line back to the debugged
	 * program, which waitForDebuggerCommand reads there.
	 */
	public static class BreakPoint {

		private final BreakPointResumeAction resume;
		private final BreakPointStopAction stop;
		private final BreakPointStepAction step;
		/**
		 * The whole JSON line that reported the breakpoint, kept so a listener can read fields
		 * beyond the variables.
		 */
		private final String rawEventLine;

		public BreakPoint(BreakPointResumeAction resume, BreakPointStopAction stop, BreakPointStepAction step, String rawEventLine) {
			this.resume = resume;
			this.stop = stop;
			this.step = step;
			this.rawEventLine = rawEventLine;
		}

		public void stopExecution() {
			ZPE.log("Stopping breakpoint");
			stop.stop();
		}

		public void stepOver() {
			ZPE.log("Step over breakpoint");
			step.step();
		}

		public void resume() {
			ZPE.log("Resuming breakpoint");
			resume.resume();
		}

		public String getRawEventLine() {
			return rawEventLine;
		}

	}

	/**
	 * Static, so every respond connection notifies the same listeners, and they are called on the
	 * "zpe-debug-accept" thread.
	 */
	private static final ArrayList<BreakPointReachedListener> breakPointReachedListeners = new ArrayList<>();
	private static final ArrayList<ProfileSampleListener> profileSampleListeners = new ArrayList<>();

	public static void addBreakPointReachedListener(BreakPointReachedListener listener) {
		breakPointReachedListeners.add(listener);
	}

	public static void addProfileSampleListener(ProfileSampleListener listener) {
		profileSampleListeners.add(listener);
	}

	/**
	 * Returns at once; the accept, the reading and all listener calls happen on a new thread, and
	 * only the first connection on the server socket is served.
	 */
	public static void respond(ServerSocket debugServer) {
		ZenithJSONParser parser = new ZenithJSONParser();

		ServerSocket finalDebugServer = debugServer;
		Thread t = new Thread(() -> {
			try {
				// Blocks the new thread until the debugged program connects.
				Socket s = finalDebugServer.accept();

				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);

				boolean loop = true;

				String line;
				AtomicBoolean stepping = new AtomicBoolean(false);

				// Reading ends on end of stream, or after a "done" or "failure" event clears loop;
				// events with other names fall through the switch and are skipped.
				while ((line = in.readLine()) != null && loop) {

					try {
						// Each line must be one JSON object, such as the lines written by
						// sendDebugEvent on the program side.
						ZPEMap pline = (ZPEMap) parser.jsonDecode(line, false);

						String event = pline.get("event").toString();

						switch (event) {
							case "done" -> loop = false;
							case "breakpoint_hit" -> {
								Object o = pline.get("vars");
								ZPEMap vars = (ZPEMap) o;


								// The three actions write "continue", "stop" and "step", the words
								// waitForDebuggerCommand looks for; out autoflushes only on
								// println, so write is followed by an explicit flush.
								BreakPoint b = new BreakPoint(() -> {
									out.write("continue\n");
									stepping.set(false);
									out.flush();
								}, () -> {
									out.write("stop\n");
									out.flush();
								}, () -> {
									out.write("step\n");
									stepping.set(true);
									out.flush();
								}, line);

								// Each listener gets the same BreakPoint, so if several call
								// resume, several "continue" lines are sent.
								for (BreakPointReachedListener listener : breakPointReachedListeners) {
									listener.onBreakPointReached(b, vars);
								}
							}
							case "failure" -> {
								System.out.println("failure");
								loop = false;
							}
							case "profile_sample" -> notifyProfileSample(pline);
							// Batched form sent by queueProfileSample; entries that are not maps
							// are skipped.
							case "profile_samples" -> {
								Object samplesObject = pline.get("samples");
								if (samplesObject instanceof ZPEList samples) {
									for (Object sampleObject : samples) {
										if (sampleObject instanceof ZPEMap sample) {
											notifyProfileSample(sample);
										}
									}
								}
							}
						}

					} catch (MalformedJSONException e) {
						throw new RuntimeException(e);
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}, "zpe-debug-accept");

		t.start();
	}

	private static void notifyProfileSample(ZPEMap data) {
		// Missing keys become -1 through getLong and getDouble; thread_count is parsed as a long
		// and then cast to int.
		ProfileSample sample = new ProfileSample(
				getLong(data, "elapsed_ns"),
				getLong(data, "heap_used"),
				getLong(data, "heap_committed"),
				getLong(data, "heap_max"),
				getLong(data, "non_heap_used"),
				getLong(data, "non_heap_committed"),
				getLong(data, "process_cpu_ns"),
				getDouble(data, "process_cpu_load"),
				(int) getLong(data, "thread_count"),
				getString(data, "function")
		);

		for (ProfileSampleListener listener : profileSampleListeners) {
			listener.onProfileSample(sample);
		}
	}

	/**
	 * Parses the value's text, so a JSON number decoded as a string or number both work; text that
	 * is not an integer makes parseLong throw NumberFormatException.
	 */
	private static long getLong(ZPEMap map, String key) {
		Object value = map.get(key);
		return value == null ? -1 : Long.parseLong(value.toString());
	}

	private static double getDouble(ZPEMap map, String key) {
		Object value = map.get(key);
		return value == null ? -1 : Double.parseDouble(value.toString());
	}

	private static String getString(ZPEMap map, String key) {
		Object value = map.get(key);
		return value == null ? "" : value.toString();
	}


	private Socket debugSocket;
	private BufferedReader debugIn;
	private PrintWriter debugOut;
	/**
	 * Guards every write to debugOut and the closed flag, so lines from the profiler thread and
	 * the interpreter thread are not interleaved and nothing is written after close.
	 */
	private final Object debugOutputLock = new Object();

	private final ZPERuntimeEnvironment env;

	private ScheduledExecutorService profilerExecutor;
	/**
	 * Guards pendingProfilePayloads and lastProfileSendTime, which are touched by the profiler
	 * thread and by close.
	 */
	private final Object profileBufferLock = new Object();
	private final ArrayList<String> pendingProfilePayloads = new ArrayList<>(12);
	private final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
	private final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
	private final OperatingSystemMXBean operatingSystemBean = ManagementFactory.getOperatingSystemMXBean();
	private long profilerStartTime;
	/**
	 * -1 means no earlier reading yet, so the first sample reports a CPU load of -1.
	 */
	private long previousProfileWallTime = -1;
	private long previousProfileCpuTime = -1;
	private long lastProfileSendTime;
	/**
	 * Volatile because close clears these on one thread while the profiler thread reads them.
	 */
	private volatile boolean profilerActive;
	private volatile boolean closed;

	ZPEDebugger(ZPERuntimeEnvironment env, String host, int port) throws IOException {
		this.env = env;
		boolean zpex = HelperFunctions.isNativeImage();
		this.profileIntervalMilliseconds = zpex ? ZPEX_PROFILE_INTERVAL_MILLISECONDS : PROFILE_INTERVAL_MILLISECONDS;
		this.profileSendIntervalNanoseconds = zpex ? ZPEX_PROFILE_SEND_INTERVAL_NANOSECONDS : PROFILE_SEND_INTERVAL_NANOSECONDS;
		// The debug flags are set before connecting, and the profiler starts only after the
		// "connected" event, so that event is the first line the debugger sees.
		env.isDebugging = true;
		env.useZPEEvents = true;

		connectToDebugger(host, port);
		startProfiler();
	}

	private void connectToDebugger(String host, int port) throws IOException {
		IOException last = null;

		// Up to 20 attempts with a 100 ms pause between them, so about two seconds plus connect
		// time before the last IOException is thrown; an interrupt during the pause is ignored.
		for (int i = 0; i < 20; i++) {
			try {
				debugSocket = new Socket(host, port);
				debugIn = new BufferedReader(new InputStreamReader(debugSocket.getInputStream()));
				debugOut = new PrintWriter(debugSocket.getOutputStream(), true);
				sendDebugEvent("connected", "\"status\":\"ok\"");
				return;
			} catch (IOException e) {
				last = e;
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignored) {
				}
			}
		}

		throw (last != null ? last : new IOException("Could not connect to debugger"));
	}

	/**
	 * Returns the command code from waitForDebuggerCommand: 0 continue, 1 step, 2 stop, or -1 if
	 * the stream ended; the caller's thread blocks until then.
	 */
	int onBreakpoint(ZPEMap vars) throws MalformedJSONException {
		ZenithJSONParser p = new ZenithJSONParser();

		ZPEMap m = new ZPEMap();
		m.put("event", "breakpoint_hit");
		// The line field is always "0" here; the position is not taken from the program.
		m.put("line", "0");
		m.put("vars", vars);

		String varData = p.jsonEncode(m);
		ZPE.log(varData);

		sendRawDebugEvent(varData);
		return waitForDebuggerCommand();
	}

	/**
	 * Lines are checked by substring in the order continue, step, stop, and lines matching none
	 * are skipped; for example "step\n" returns 1.
	 */
	private int waitForDebuggerCommand() {
		try {
			String line;
			while ((line = debugIn.readLine()) != null) {
				if (line.contains("continue")) {
					return 0; 		// run
				}
				if (line.contains("step")) {
					return 1; 		// step
				}
				if (line.contains("stop")) {
					return 2; 		// stop
				}
			}
			return -1;
		} catch (IOException e) {
			return 2; // treat as stop on disconnect
		}
	}

	/**
	 * The payload is spliced in as raw JSON members, so sendDebugEvent("connected",
	 * "\"status\":\"ok\"") yields {"event":"connected","status":"ok"}; the event name is not
	 * escaped.
	 */
	public void sendDebugEvent(String event, String payload) {
		sendRawDebugEvent("{\"event\":\"" + event + "\"," + payload + "}");
	}

	/** Sends the failure event with the message of the error that ended the program. */
	void sendFailure(RuntimeException failure) {
		// String.valueOf turns a null message into the text "null".
		sendDebugEvent("failure", "\"message\":\"" + escapeJsonString(String.valueOf(failure.getMessage())) + "\"");
	}

	/**
	 * Lines sent before connecting or after close are dropped; println flushes because debugOut
	 * was created with autoflush.
	 */
	private void sendRawDebugEvent(String event) {
		synchronized (debugOutputLock) {
			if (!closed && debugOut != null) {
				debugOut.println(event);
			}
		}
	}

	private void startProfiler() {
		profilerActive = true;
		profilerStartTime = System.nanoTime();
		lastProfileSendTime = profilerStartTime;
		// A daemon thread, so a profiler still running does not keep the JVM alive.
		profilerExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "ZPE-Debug-Profiler");
			t.setDaemon(true);
			return t;
		});
		// The first sample runs at once, with no initial delay.
		profilerExecutor.scheduleAtFixedRate(this::sendProfileSample, 0, profileIntervalMilliseconds,
				TimeUnit.MILLISECONDS);
	}

	/**
	 * Runs only on the profiler thread, which is why the previous wall and CPU times need no lock.
	 */
	private void sendProfileSample() {
		if (!profilerActive) {
			return;
		}

		// Any exception is swallowed, because a task scheduled at a fixed rate that throws is not
		// run again.
		try {
			long now = System.nanoTime();

			Runtime runtime = Runtime.getRuntime();
			long heapCommitted = runtime.totalMemory();
			long heapUsed = heapCommitted - runtime.freeMemory();
			long heapMaximum = runtime.maxMemory();
			MemoryUsage nonHeap = memoryBean.getNonHeapMemoryUsage();

			long processCpuTime = -1;
			double processCpuLoad = -1;
			// CPU time is only available through the com.sun.management extension; without it both
			// CPU values stay -1.
			if (operatingSystemBean instanceof com.sun.management.OperatingSystemMXBean) {
				com.sun.management.OperatingSystemMXBean extendedOperatingSystemBean =
						(com.sun.management.OperatingSystemMXBean) operatingSystemBean;
				processCpuTime = extendedOperatingSystemBean.getProcessCpuTime();

				// CPU load is CPU time over wall time per processor, clamped to 0..1; for example
				// 20 ms of CPU in 10 ms of wall time on 4 processors gives 2 / 4 = 0.5.
				if (previousProfileWallTime >= 0 && previousProfileCpuTime >= 0 && now > previousProfileWallTime &&
						processCpuTime >= previousProfileCpuTime) {
					double cpuTimeDifference = processCpuTime - previousProfileCpuTime;
					double wallTimeDifference = now - previousProfileWallTime;
					int processors = Math.max(1, extendedOperatingSystemBean.getAvailableProcessors());
					processCpuLoad = cpuTimeDifference / wallTimeDifference / processors;
					processCpuLoad = Math.max(0, Math.min(1, processCpuLoad));
				}
			}
			// Stored even when CPU time is -1, so the next sample's previousProfileCpuTime >= 0
			// check skips the load again.
			previousProfileWallTime = now;
			previousProfileCpuTime = processCpuTime;

			ZPEFunction currentFunction = env.getCurrentFunction();
			String currentFunctionName = currentFunction != null && currentFunction.getName() != null
					? currentFunction.getName() : "";

			// Built by hand rather than through the JSON parser; only the function name is
			// escaped, since every other value is a number.
			String payload = "{"
					+ "\"elapsed_ns\":" + (now - profilerStartTime)
					+ ",\"heap_used\":" + heapUsed
					+ ",\"heap_committed\":" + heapCommitted
					+ ",\"heap_max\":" + heapMaximum
					+ ",\"non_heap_used\":" + nonHeap.getUsed()
					+ ",\"non_heap_committed\":" + nonHeap.getCommitted()
					+ ",\"process_cpu_ns\":" + processCpuTime
					+ ",\"process_cpu_load\":" + processCpuLoad
					+ ",\"thread_count\":" + threadBean.getThreadCount()
					+ ",\"function\":\"" + escapeJsonString(currentFunctionName) + "\""
					+ "}";

			queueProfileSample(payload, now);
		} catch (Exception ignored) {
		}
	}

	private String escapeJsonString(String value) {
		StringBuilder escaped = new StringBuilder(value.length() + 8);

		for (int i = 0; i < value.length(); i++) {
			char character = value.charAt(i);
			switch (character) {
				case '\\' -> escaped.append("\\\\");
				case '"' -> escaped.append("\\\"");
				case '\b' -> escaped.append("\\b");
				case '\f' -> escaped.append("\\f");
				case '\n' -> escaped.append("\\n");
				case '\r' -> escaped.append("\\r");
				case '\t' -> escaped.append("\\t");
				default -> {
					if (character < 0x20) {
						escaped.append(String.format("\\u%04x", (int) character));
					} else {
						escaped.append(character);
					}
				}
			}
		}

		return escaped.toString();
	}

	/**
	 * The batch is built under profileBufferLock but sent after releasing it, so this lock and
	 * debugOutputLock are never held together here.
	 */
	private void queueProfileSample(String payload, long sampleTime) {
		String batch = null;
		synchronized (profileBufferLock) {
			if (!profilerActive) {
				return;
			}

			pendingProfilePayloads.add(payload);

			// With the 100 ms interval, samples at about 0, 10, ..., 100 ms build up until the one
			// at 100 ms, which sends all eleven and resets the timer.
			if (sampleTime - lastProfileSendTime >= profileSendIntervalNanoseconds) {
				batch = takeProfileBatch();
				lastProfileSendTime = sampleTime;
			}
		}

		if (batch != null) {
			sendDebugEvent("profile_samples", "\"samples\":" + batch);
		}
	}

	/**
	 * Sends whatever is buffered regardless of the interval; used by close so the last samples
	 * come before "profile_complete".
	 */
	private void flushProfileSamples() {
		String batch;
		synchronized (profileBufferLock) {
			batch = takeProfileBatch();
		}

		if (batch != null) {
			sendDebugEvent("profile_samples", "\"samples\":" + batch);
		}
	}

	/**
	 * Callers must hold profileBufferLock; returns null when nothing is buffered, else a JSON
	 * array of the payloads, and empties the buffer.
	 */
	private String takeProfileBatch() {
		if (pendingProfilePayloads.isEmpty()) {
			return null;
		}

		// 192 characters is a capacity guess per payload; the builder grows if it is short.
		StringBuilder batch = new StringBuilder(pendingProfilePayloads.size() * 192);
		batch.append('[');
		for (int i = 0; i < pendingProfilePayloads.size(); i++) {
			if (i > 0) {
				batch.append(',');
			}
			batch.append(pendingProfilePayloads.get(i));
		}
		batch.append(']');
		pendingProfilePayloads.clear();
		return batch.toString();
	}

	/**
	 * A second call returns at once once closed is set.
	 */
	public void close() {
		if (closed) {
			return;
		}

		// Cleared before shutdown so a sample that is already running stops at
		// queueProfileSample's check instead of adding to the buffer.
		profilerActive = false;

		if (profilerExecutor != null) {
			profilerExecutor.shutdownNow();
			profilerExecutor = null;
		}

		// Must come before the final events, since sendRawDebugEvent drops everything once closed
		// is set.
		flushProfileSamples();

		synchronized (debugOutputLock) {
			if (debugOut != null) {
				debugOut.println("{\"event\":\"profile_complete\",\"status\":\"ok\"}");
				debugOut.println("{\"event\":\"done\",\"status\":\"ok\"}");
			}
			// Set inside the lock after the final lines, so no profiler or breakpoint line can
			// follow "done".
			closed = true;
			if (debugOut != null) {
				debugOut.flush();
			}
		}

		try {
			if (debugSocket != null) {
				debugSocket.close();
			}
		} catch (IOException ignored) {
		}
	}

	/**
	 * Escapes only backslashes and double quotes, unlike escapeJsonString, which also handles
	 * control characters.
	 */
	private String escapeJson(String s) {
		return s.replace("\\", "\\\\")
				.replace("\"", "\\\"");
	}

}
