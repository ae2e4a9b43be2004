/*
 * Stores and restores the HYPR execution plans of one source file as a binary file under the ZPE
 * cache directory, named from a SHA-1 of the source's absolute path. put writes a header followed
 * by each named plan with its locals, captured slots and instructions. The header holds the format
 * marker, version, path, modification time, size, SHA-256 of the contents and runtime version. get
 * reads the same fields in the same order and returns null on any mismatch, bad count or read
 * error, so callers treat null as a miss. Writes go to a temporary file that is moved into place,
 * and a failed write deletes the temporary file and leaves any existing entry alone.
 */
package solnotra.zpe.hypr;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Persists compiled HYPR execution plans in ZPE's cache directory. Each file
 * records the source identity and SHA-256 fingerprint, the runtime version,
 * and every plan needed to avoid re-lowering the AST on a later run.
 */
public final class HYPRPlanCache {

	private static final int MAGIC = 0x48595052;
	/**
	 * get treats files written with any other format version as misses.
	 */
	private static final short VERSION = 4;
	/**
	 * Upper bound for every count read back, so a corrupt file cannot request a huge list
	 * allocation.
	 */
	private static final int MAX_ITEMS = 1_000_000;
	private static final String EXTENSION = ".hypr";

	private HYPRPlanCache() {
	}

	/**
	 * Returns null when the source or entry is missing, when any header field differs from the
	 * current file and runtime, or on any exception while reading. Plans come back in the order
	 * they were written.
	 */
	public static Map<String, HYPR.HYPRExecutionPlan> get(String sourcePath) {
		File source = new File(sourcePath).getAbsoluteFile();
		File entry = entryFor(source);
		if (!source.isFile() || entry == null || !entry.isFile()) {
			return null;
		}
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(entry)))) {
			// The || chain reads fields in write order and stops at the first mismatch, so the
			// whole-file SHA-256 is computed only once path, timestamp and size already agree.
			if (in.readInt() != MAGIC || in.readShort() != VERSION
					|| !source.getAbsolutePath().equals(in.readUTF())
					|| source.lastModified() != in.readLong()
					|| source.length() != in.readLong()
					|| !sourceFingerprint(source).equals(in.readUTF())
					|| !runtimeVersion().equals(in.readUTF())) {
				return null;
			}
			int count = checkedCount(in.readInt());
			Map<String, HYPR.HYPRExecutionPlan> plans = new LinkedHashMap<String, HYPR.HYPRExecutionPlan>();
			for (int i = 0; i < count; i++) {
				plans.put(in.readUTF(), readPlan(in));
			}
			return plans;
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Does nothing when the source is gone, the cache location cannot be resolved, plans is null,
	 * or the directory cannot be created.
	 */
	public static void put(String sourcePath, Map<String, HYPR.HYPRExecutionPlan> plans) {
		File source = new File(sourcePath).getAbsoluteFile();
		File entry = entryFor(source);
		if (!source.isFile() || entry == null || plans == null) {
			return;
		}
		File directory = entry.getParentFile();
		if (!directory.exists() && !directory.mkdirs()) {
			return;
		}
		File temporary = null;
		try {
			// The temporary file is created in the target directory so the final move stays on one
			// file system, where an atomic rename is possible; readers therefore never see a
			// half-written entry.
			temporary = File.createTempFile("hypr-", ".tmp", directory);
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))) {
				out.writeInt(MAGIC);
				out.writeShort(VERSION);
				out.writeUTF(source.getAbsolutePath());
				out.writeLong(source.lastModified());
				out.writeLong(source.length());
				out.writeUTF(sourceFingerprint(source));
				out.writeUTF(runtimeVersion());
				out.writeInt(plans.size());
				for (Map.Entry<String, HYPR.HYPRExecutionPlan> plan : plans.entrySet()) {
					out.writeUTF(plan.getKey());
					writePlan(out, plan.getValue());
				}
			}
			Files.move(temporary.toPath(), entry.toPath(),
					StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception ignored) {
			if (temporary != null) {
				temporary.delete();
			}
		}
	}

	/**
	 * If resolving the cache directory or hashing fails, null makes both get and put skip the
	 * cache.
	 */
	private static File entryFor(File source) {
		try {
			File directory = new File(ZPEInstance.getCacheDirectory(), "hypr");
			return new File(directory, HelperFunctions.sha1(source.getAbsolutePath()) + EXTENSION);
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Entries made by a different build no longer match this string, so get reports a miss for
	 * them.
	 */
	private static String runtimeVersion() {
		return "1.14.9." + ZPE.getBuildVersion();
	}

	/**
	 * Lowercase hex of the digest: 32 bytes give 64 characters.
	 */
	private static String sourceFingerprint(File source) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(source.toPath()));
		StringBuilder value = new StringBuilder(digest.length * 2);
		for (byte item : digest) {
			// Masking gives a value from 0 to 255, so each byte prints as exactly two hex digits,
			// for example -1 becomes ff.
			value.append(String.format("%02x", item & 0x0FF));
		}
		return value.toString();
	}

	/**
	 * Per plan, writes the name, argument count, local count and names, and the captured slot
	 * count and slots. Per instruction it then writes the opcode ordinal, operand, a flag with an
	 * optional name, and a tagged constant. readPlan must mirror this field for field.
	 */
	private static void writePlan(DataOutputStream out, HYPR.HYPRExecutionPlan plan) throws IOException {
		out.writeUTF(plan.functionName());
		out.writeInt(plan.argumentCount());
		out.writeInt(plan.localCount());
		for (int slot = 0; slot < plan.localCount(); slot++) {
			out.writeUTF(plan.localName(slot));
		}
		out.writeInt(plan.capturedLocalSlots().size());
		for (Integer slot : plan.capturedLocalSlots()) {
			out.writeInt(slot);
		}
		out.writeInt(plan.instructions().size());
		for (HYPR.HYPRInstruction instruction : plan.instructions()) {
			// Opcodes are stored by enum ordinal, so reordering HYPROpcode changes the meaning of
			// existing files unless VERSION also differs.
			out.writeShort(instruction.opcode().ordinal());
			out.writeInt(instruction.operand());
			out.writeBoolean(instruction.name() != null);
			if (instruction.name() != null) {
				out.writeUTF(instruction.name());
			}
			writeConstant(out, instruction.constant());
		}
	}

	/**
	 * Every count passes checkedCount before use, and an unknown opcode or constant tag throws
	 * IOException, which get turns into a miss.
	 */
	private static HYPR.HYPRExecutionPlan readPlan(DataInputStream in) throws IOException {
		String functionName = in.readUTF();
		int argumentCount = checkedCount(in.readInt());
		int localCount = checkedCount(in.readInt());
		List<String> localNames = new ArrayList<String>(localCount);
		for (int slot = 0; slot < localCount; slot++) {
			localNames.add(in.readUTF());
		}
		int capturedCount = checkedCount(in.readInt());
		Set<Integer> captures = new LinkedHashSet<Integer>();
		for (int index = 0; index < capturedCount; index++) {
			captures.add(in.readInt());
		}
		int instructionCount = checkedCount(in.readInt());
		List<HYPR.HYPRInstruction> instructions = new ArrayList<HYPR.HYPRInstruction>(instructionCount);
		HYPR.HYPROpcode[] opcodes = HYPR.HYPROpcode.values();
		for (int index = 0; index < instructionCount; index++) {
			int ordinal = in.readUnsignedShort();
			// Ordinals are read unsigned, so only the upper bound needs checking.
			if (ordinal >= opcodes.length) {
				throw new IOException("Unknown HYPR opcode");
			}
			HYPR.HYPROpcode opcode = opcodes[ordinal];
			int operand = in.readInt();
			String name = in.readBoolean() ? in.readUTF() : null;
			ZPEType constant = readConstant(in);
			HYPR.HYPRInstruction instruction;
			// CONSTANT instructions are rebuilt from the constant alone, ignoring the stored
			// operand and name; other opcodes use the name when one was written, and otherwise
			// just the operand.
			if (opcode == HYPR.HYPROpcode.CONSTANT) {
				instruction = HYPR.HYPRInstruction.constant(constant);
			} else if (name != null) {
				instruction = HYPR.HYPRInstruction.named(opcode, name, operand);
			} else {
				instruction = HYPR.HYPRInstruction.withOperand(opcode, operand);
			}
			instructions.add(instruction);
		}
		return new HYPR.HYPRExecutionPlan(functionName, argumentCount, localCount,
				localNames, captures, instructions);
	}

	/**
	 * Tags are 0 null, 1 Undefined, 2 boolean, 3 integral number as long, 4 other number as double
	 * and 5 string. An Integer 7 is written as tag 3 and long 7 and comes back as a Long, so
	 * integral widths are not preserved.
	 */
	private static void writeConstant(DataOutputStream out, ZPEType value) throws IOException {
		if (value == null) {
			out.writeByte(0);
		} else if (value instanceof Undefined) {
			out.writeByte(1);
		} else if (value instanceof ZPEBoolean) {
			out.writeByte(2);
			out.writeBoolean(((ZPEBoolean) value).getValue());
		} else if (value instanceof ZPENumber) {
			Number number = ((ZPENumber) value).currentValue();
			boolean integral = number instanceof Byte || number instanceof Short
					|| number instanceof Integer || number instanceof Long;
			out.writeByte(integral ? 3 : 4);
			if (integral) {
				out.writeLong(number.longValue());
			} else {
				out.writeDouble(number.doubleValue());
			}
		} else if (value instanceof ZPEString) {
			out.writeByte(5);
			out.writeUTF(value.toString());
		} else {
			// Any other type aborts the whole put, so plans holding such constants are not cached.
			throw new IOException("Unsupported HYPR cached constant");
		}
	}

	private static ZPEType readConstant(DataInputStream in) throws IOException {
		switch (in.readUnsignedByte()) {
			case 0:
				return null;
			case 1:
				return Undefined.getInstance();
			case 2:
				return in.readBoolean() ? ZPEBoolean.TRUE() : ZPEBoolean.FALSE();
			case 3:
				return new ZPENumber(Long.valueOf(in.readLong()));
			case 4:
				return new ZPENumber(Double.valueOf(in.readDouble()));
			case 5:
				return new ZPEString(in.readUTF());
			default:
				throw new IOException("Unknown HYPR constant type");
		}
	}

	/**
	 * Also applied to argumentCount; both -1 and 1,000,001 fail.
	 */
	private static int checkedCount(int count) throws IOException {
		if (count < 0 || count > MAX_ITEMS) {
			throw new IOException("Invalid HYPR count");
		}
		return count;
	}
}
