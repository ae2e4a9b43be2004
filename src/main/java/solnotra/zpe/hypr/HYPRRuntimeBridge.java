package solnotra.zpe.hypr;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Synchronous fragment bridge used by JIT-compiled HYPR blocks. Generated
 * code refers to a registered AST fragment by a small integer block ID, so the
 * fragment executes through the interpreter without embedding the AST inside
 * the compiled instruction stream.
 */
public final class HYPRRuntimeBridge {

	/**
	 * incrementAndGet starts at 1, so id 0 is never registered.
	 */
	private static final AtomicInteger NEXT_ID = new AtomicInteger();
	/**
	 * Nothing in this class removes entries, so registered fragments stay reachable while the
	 * class is loaded.
	 */
	private static final ConcurrentHashMap<Integer, IAST> FRAGMENTS
			= new ConcurrentHashMap<Integer, IAST>();

	private HYPRRuntimeBridge() {
	}

	static int register(IAST fragment) {
		int id = NEXT_ID.incrementAndGet();
		FRAGMENTS.put(id, fragment);
		return id;
	}

	/**
	 * Always returns UNDEFINED; the block's own result is not passed back. ExitHalt and
	 * BreakPointHalt propagate unchanged.
	 */
	public static ZPEType runBlock(ZPERuntimeEnvironment runtime, int id)
			throws ExitHalt, BreakPointHalt {
		IAST block = FRAGMENTS.get(id);
		if (block == null || runtime == null) {
			throw new ZPERuntimeException("HYPR runtime bridge fragment is unavailable.");
		}
		try {
			runtime.executeHYPRBlock(block);
			return ZPE.UNDEFINED;
		} catch (InternalException exception) {
			// Only the message is kept when InternalException is rethrown as a
			// ZPERuntimeException.
			throw new ZPERuntimeException(exception.getMessage());
		}
	}
}
