/*
 * Runs script code in one runtime environment, given as source text or as an already compiled
 * tree, after preloading global variables and a map of function trees. Both run methods set the
 * global function's code to the node after the root, push each global value, then turn every entry
 * of the functions map into a ZPEFunction by walking its parameter list. setFunctions must be
 * called before run for those functions to exist, and runs reuse the same runtime with variable
 * state retained.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class ZPEExecutor {

	private ZPERuntimeEnvironment rt;
	private YASSCompiler compiler;
	/**
	 * setOut also forwards to the runtime, so rt must already exist, which both constructors
	 * ensure.
	 */
	private PrintStream out = System.out;

	public void setOut(PrintStream out){
		this.out = out;
		rt.setOut(out);
	}

	public ZPEExecutor(){
		rt = new ZPERuntimeEnvironment();
		compiler = new YASSCompiler();
	}

	public ZPEExecutor(ZPERuntimeEnvironment rt){
		this.rt = rt;
		compiler = new YASSCompiler();
	}

	/**
	 * Maps a function name to its tree; the node's value holds the first parameter, each next
	 * points to the following parameter.
	 */
	private HashMap<String, IAST> functions = new HashMap<>();

	public ZPEType run(String code, Map<String, ZPEType> globalVariables) throws ZPEException, ExitHalt, BreakPointHalt
	{
		// Global names are registered with the compiler before compiling so the code can refer to
		// them.
		for(String g : globalVariables.keySet())
		{
			compiler.addGlobalVariable(g);
		}

		// The returned root is skipped and code starts at its next node.
		IAST tree = compiler.compile(code);
		rt.globalFunction.code = tree.next;

		for(String g : globalVariables.keySet())
		{
			rt.globalFunction.pushProperty(g, new ZPEVariable(g, globalVariables.get(g), rt.globalFunction));
		}

		for(String f : functions.keySet()){
			IAST func = functions.get(f);

			ZPEFunction fn = new ZPEFunction(rt, f, func, false);
			fn.parent = rt.globalFunction;
			// Walks the parameter chain until a node without next; a function whose value is null
			// gets no parameters.
			IAST current_node = (IAST) func.value;
			boolean working = true;

			while(working)
			{
				if(current_node != null)
				{
					String id = current_node.id;

					// Variadic parameter
					if(current_node.type == -7)
					{
						fn.acceptInfiniteParams = true;
						fn.addParameter(id);
					}
					// Parameter with a declared type
					else if (current_node.type == -13)
					{
						// A typed parameter keeps its name in left and its type in middle; a
						// collection descriptor is used when one can be built, otherwise the plain
						// type code.
						id = current_node.left.id;
						ZPETypeDescriptor collectionType = ZPEHelperFunctions.declaredCollectionType(current_node.middle);
						if (collectionType != null)
						{
							fn.addParameter(id, collectionType);
						}
						else
						{
							fn.addParameter(id, current_node.middle.type);
						}
					}
					else
					{
						fn.addParameter(id);
					}
				}

				if(current_node != null && current_node.next != null)
				{
					current_node = current_node.next;
				}
				else
				{
					working = false;
				}
			}
			// Return types are copied only when declared, leaving the function's own value
			// otherwise.
			if (func.returnTypes != null)
			{
				fn.returnTypes = func.returnTypes;
			}
			rt.globalFunction.functionMap.put(f, fn);
		}

		// Set before each run so the global function keeps variables between runs.
		rt.retainVariableState = true;
		return rt.globalFunction.run();
	}

	/**
	 * Takes an already compiled tree, so the compiler is not told the global names here.
	 */
	public ZPEType run(IAST code, Map<String, ZPEType> globalVariables) throws ZPEException, ExitHalt, BreakPointHalt
	{
		rt.globalFunction.code = code.next;

		for(String g : globalVariables.keySet())
		{
			rt.globalFunction.pushProperty(g, new ZPEVariable(g, globalVariables.get(g), rt.globalFunction));
		}

		for(String f : functions.keySet()){
			// Unlike the text version, the body is the node after each stored function tree, while
			// parameters still come from the stored tree's value and return types from the body
			// node.
			IAST func = functions.get(f).next;

			ZPEFunction fn = new ZPEFunction(rt, f, func, false);
			fn.parent = rt.globalFunction;

			IAST current_node = (IAST)functions.get(f).value;
			boolean working = true;

			while(working)
			{
				if(current_node != null)
				{
					String id = current_node.id;

					// Variadic parameter
					if(current_node.type == -7)
					{
						fn.acceptInfiniteParams = true;
						fn.addParameter(id);
					}
					// Parameter with a declared type
					else if (current_node.type == -13)
					{
						id = current_node.left.id;
						ZPETypeDescriptor collectionType = ZPEHelperFunctions.declaredCollectionType(current_node.middle);
						if (collectionType != null)
						{
							fn.addParameter(id, collectionType);
						}
						else
						{
							fn.addParameter(id, current_node.middle.type);
						}
					}
					else
					{
						fn.addParameter(id);
					}
				}

				if(current_node != null && current_node.next != null)
				{
					current_node = current_node.next;
				}
				else
				{
					working = false;
				}
			}
			if (func.returnTypes != null)
			{
				fn.returnTypes = func.returnTypes;
			}
			rt.globalFunction.functionMap.put(f, fn);
		}

		rt.retainVariableState = true;

		return rt.globalFunction.run();
	}

	/**
	 * Replaces the map, not a copy, so later changes by the caller show in the next run.
	 */
	public void setFunctions(HashMap<String, IAST> functions) {
		this.functions = functions;
	}
}
