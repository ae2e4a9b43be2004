package solnotra.zpe.core;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.IncorrectParameterValue;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.PluginSecurityException;
import solnotra.zpe.core.exceptions.UnacceptableTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECallable;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPERecord;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.core.variables.ZPEListVariable;
import solnotra.zpe.core.variables.ZPEMapVariable;
import solnotra.zpe.core.variables.ZPEObjectVariable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents an executable YASS function in the ZPE runtime.
 * A function encapsulates:
 * <ul>
 *   <li>a lexical symbol table (local variables),</li>
 *   <li>parameter definitions,</li>
 *   <li>its executable AST body,</li>
 *   <li>runtime metadata such as declared return types.</li>
 * </ul>
 *
 * <p>
 * Functions are first-class values and follow scoping rules consistent with
 * statement-based languages: local shadowing is permitted and parent lookups
 * are permitted for non-object parents.
 * </p>
 */

public class ZPEFunction extends ZPEFirstClassCitizen implements ZPEPropertyWrapper, ZPECallable, Serializable {

  public static final byte TYPE = 124;

  @Override
  public byte getTypeCode()
  {
    return TYPE;
  }
  private static final long serialVersionUID = -850016119239300066L;
  private static final ZPEVariable[] EMPTY_VARIABLE_SLOTS = new ZPEVariable[0];

  /**
   * Owner of this function's definition-bound storage.
   */
  ZPEPropertyWrapper parent = null;

  /**
   * Function scope identifier used by the compiler/runtime (implementation detail).
   */
  int scope = 0;

  /**
   * Function name (empty for anonymous).
   */
  String name;

  /**
   * The declared object type that contributed this function member, if any.
   */
  String declaringStructure;

  /**
   * Local variables declared in this function's unique scope.
   */
  HashMap<String, ZPEVariable> variableMap;

  /**
   * Slot-indexed hot-path view of local variables for compiled functions.
   * Public APIs still resolve and store through variableMap.
   */
  private ZPEVariable[] compiledLocalSlots;

  /**
   * Parameters declared for this function (name -> variable holder).
   */
  Map<String, ZPEVariable> parameterMap;

  /**
   * Canonical parameter type definitions used to reset activation parameters.
   * Concrete values are stored in parameterMap, copied from these templates.
   */
  Map<String, ZPEVariable> parameterTemplateMap = null;

  /**
   * Fast slot-indexed view of parameter variables used by the compiled parser.
   * The public parameterMap remains the source of truth for name-based APIs.
   */
  ZPEVariable[] parameterSlots;

  /**
   * Ordered list of parameter names for predictable ordering.
   */
  ArrayList<String> parameterNames;

  /**
   * Nested/local function definitions (name to function).
   */
  Map<String, ZPEFunction> functionMap;

  /**
   * Optional documentation attached to the function.
   */
  Object documentation = null;

  /**
   * The structure or block wrapper that owns this function, if any.
   */
  ZPEBlockScope scopeOwner = null;

  /**
   * Flag indicating if this function is a test function
   */
  boolean isTestFunction = false;

  /**
   * Executable AST for the function body.
   */
  IAST code;

  /**
   * The current return value (if any) produced when traversing the body.
   */
  ZPEType currentReturnValue = null;

  /**
   * When true the function should stop traversing and return immediately.
   */
  boolean mustReturn = false;

  /**
   * Counts nested breaks that must unwind to the containing loop.
   */
  int breakBubbles = 0;

  /**
   * Returns true if this function accepts an arbitrary number of params.
   */
  boolean acceptInfiniteParams = false;

  /**
   * Indicates whether this function is anonymous.
   */
  boolean isAnAnonymousFunction;

  /**
   * The acceptable return types at runtime.
   */
  byte[] returnTypes = new byte[]{118};

  /**
   * The acceptable object-type names when returnTypes permits objects.
   */
  String[] returnObjectTypes = new String[0];

  /**
   * The label node to resume from after a goto.
   */
  private IAST gotoTarget;

  /**
   * Unchecked control-flow signal thrown by traverse on a goto; only run catches it, then resumes
   * traversal from gotoTarget.
   */
  private static final class GotoControlSignal extends RuntimeException {
    private GotoControlSignal()
    {
      // No cause or message, and no suppression or stack trace, so the one shared instance below
      // can be thrown over and over as a jump with no per-throw allocation.
      super(null, null, false, false);
    }
  }

  /**
   * A single shared instance is enough because the jump target travels in gotoTarget, not in the
   * exception.
   */
  private static final GotoControlSignal GOTO_JUMP = new GotoControlSignal();

  @Override
  public ZPEPropertyWrapper getParent()
  {
    return parent;
  }

  @Override
  public ZPERuntimeEnvironment getRuntime()
  {
    return ownerRuntime;
  }

  void setParent(ZPEPropertyWrapper parent)
  {
    this.parent = parent;
  }

  public ArrayList<String> getParameterNames()
  {
    return parameterNames;
  }

  /**
   * Adds a declared parameter without copying an argument.
   */
  void addParameter(String parName) throws ZPERuntimeException
  {
    addParameter(parName, (byte) 118);
  }

  public boolean isTestFunction()
  {
    return isTestFunction;
  }

  /**
   * Adds a typed parameter to the function.
   * If a parameter with the same name already exists, the declaration is ignored.
   *
   * @param parName the parameter name
   * @param type    the parameter type; use 118 for untyped
   * @throws ZPERuntimeException forwarded from variable construction
   */
  public void addParameter(String parName, byte type) throws ZPERuntimeException
  {
    addParameter(parName, type, null);
  }

  /**
   * Adds a typed parameter, optionally binding an object type name.
   *
   * @param parName     parameter name
   * @param type        declared type byte
   * @param objectTypeName optional declared object type
   * @throws ZPERuntimeException forwarded from variable construction
   */
  public void addParameter(String parName, byte type, String objectTypeName) throws ZPERuntimeException
  {
    // Parameters already declared, in the map or as a template, are left unchanged, so the first
    // declaration wins.
    if (!hasParameterDefinition(parName)) {
      ZPEVariable var = createGeneralVariable(parName, null, 1, this, type, objectTypeName);
      parameterMap.put(parName, var);
      parameterNames.add(parName);
      ensureParameterSlotCapacity(parameterNames.size());
      // The slot index equals the name's position in parameterNames, so slots and names stay
      // aligned.
      parameterSlots[parameterNames.size() - 1] = var;
    }
  }

  /**
   * Adds a parameter using a declared (possibly nested) type descriptor and binds element types for later mutation checks.
   */
  public void addParameter(String parName, ZPETypeDescriptor descriptor) throws ZPERuntimeException
  {
    if (descriptor == null) {
      addParameter(parName);
      return;
    }
    addParameter(parName, descriptor.getType());
    // The element and key/value descriptors are bound only to the variable created here. An
    // existing definition keeps its original descriptors.
    ZPEVariable var = parameterMap.get(parName);
    if (var instanceof ZPEListVariable) {
      ((ZPEListVariable) var).setElementTypeDescriptor(descriptor.getElementType());
    } else if (var instanceof ZPEMapVariable) {
      ((ZPEMapVariable) var).setTypeDescriptors(descriptor.getKeyType(), descriptor.getValueType());
    }
  }

  /**
   * Adds a union-typed parameter with permitted types/objects.
   *
   * @param parName         parameter name
   * @param acceptedTypes   array of permitted type bytes
   * @param objectTypeNames array of object type names for OBJECT entries
   * @throws ZPERuntimeException forwarded from variable construction
   */
  public void addParameter(String parName, byte[] acceptedTypes, String[] objectTypeNames) throws ZPERuntimeException
  {
    if (!hasParameterDefinition(parName)) {
      ZPEVariable var = ZPEHelperFunctions.createUnionVariable(parName, null, 1, this, acceptedTypes, objectTypeNames);
      parameterMap.put(parName, var);
      parameterNames.add(parName);
      ensureParameterSlotCapacity(parameterNames.size());
      parameterSlots[parameterNames.size() - 1] = var;
    }
  }

  /**
   * Sets the activation parameter bound to parName.
   * Undefined parameters are ignored.
   *
   * @param parName parameter name
   * @param val     value to place in the parameter variable
   * @throws ZPERuntimeException if the value does not fit the parameter
   */
  public void setParameter(String parName, ZPEType val) throws ZPERuntimeException
  {
    try {
      // Parameter variables are created lazily from templates, so each activation gets its own
      // holder copied from the definition.
      ZPEVariable parVar = getOrCreateParameterVariable(parName);
      if (parVar != null) {
        parVar.setValue(val);
        cacheParameterSlot(parName, parVar);
      }
    } catch (ClassCastException ce) {
      if (name.isEmpty()) {
        throw new IncorrectParameterValue(parName, "Anonymous function");
      } else {
        throw new IncorrectParameterValue(parName, this.name);
      }
    }
  }

  /** Sets an already evaluated activation argument by its compiled parameter slot. */
  void setParameter(int parameterIndex, ZPEType val) throws ZPERuntimeException
  {
    // Out-of-range indexes are ignored silently, matching the name-based setter's handling of
    // unknown names.
    if (parameterIndex < 0 || parameterIndex >= parameterNames.size()) {
      return;
    }
    try {
      // The slot array may be shorter than the name list when activations share definitions, so it
      // is grown before indexing.
      ensureParameterSlotCapacity(parameterNames.size());
      ZPEVariable parameter = parameterSlots[parameterIndex];
      if (parameter == null) {
        String parName = parameterNames.get(parameterIndex);
        parameter = parameterMap.get(parName);
        if (parameter == null && parameterTemplateMap != null) {
          ZPEVariable template = parameterTemplateMap.get(parName);
          if (template != null) {
            parameter = copyParameterTemplate(parName, template);
            parameterMap.put(parName, parameter);
          }
        }
        parameterSlots[parameterIndex] = parameter;
      }
      if (parameter != null) {
        parameter.setValue(val);
      }
    } catch (ClassCastException ce) {
      String parName = parameterNames.get(parameterIndex);
      if (name.isEmpty()) {
        ZPE.printError(getIncorrect() + " type passed for parameter `" + parName + "` in anonymous function");
        throw new IncorrectParameterValue(parName, "Anonymous function");
      } else {
        throw new IncorrectParameterValue(parName, this.name);
      }
    }
  }


  private boolean hasParameterDefinition(String parName)
  {
    return parameterMap.containsKey(parName) || (parameterTemplateMap != null && parameterTemplateMap.containsKey(parName));
  }

  private ZPEVariable getOrCreateParameterVariable(String parName) throws ZPERuntimeException
  {
    ZPEVariable parVar = parameterMap.get(parName);
    if (parVar != null) {
      cacheParameterSlot(parName, parVar);
      return parVar;
    }
    if (parameterTemplateMap != null) {
      ZPEVariable template = parameterTemplateMap.get(parName);
      if (template != null) {
        ZPEVariable clone = copyParameterTemplate(parName, template);
        parameterMap.put(parName, clone);
        cacheParameterSlot(parName, clone);
        return clone;
      }
    }
    return null;
  }

  private ZPEVariable copyParameterTemplate(String parName, ZPEVariable template) throws ZPERuntimeException
  {
    if (template instanceof ZPEUnionVariable) {
      ZPEUnionVariable unionTemplate = (ZPEUnionVariable) template;
      // Copies are created with scope 0, while the template was declared with scope 1, and they
      // start from the template's current value.
      return ZPEHelperFunctions.createUnionVariable(parName, template.getValue(), 0, this,
          unionTemplate.getAcceptedTypes(), unionTemplate.getAcceptedObjectTypes());
    }

    ZPEVariable clone = ZPEHelperFunctions.createTypedVariable(parName, template.getValue(), 0,
        this, template.getAssignedType(), getNominalObjectTypeName(template));
    // Collection descriptors are copied onto the clone so element type checks still apply per
    // activation.
    if (template instanceof ZPEListVariable) {
      ((ZPEListVariable) clone).setElementTypeDescriptor(((ZPEListVariable) template).getElementTypeDescriptor());
    } else if (template instanceof ZPEMapVariable) {
      ZPEMapVariable mapTemplate = (ZPEMapVariable) template;
      ((ZPEMapVariable) clone).setTypeDescriptors(mapTemplate.getKeyTypeDescriptor(), mapTemplate.getValueTypeDescriptor());
    }
    return clone;
  }

  private static String getNominalObjectTypeName(ZPEVariable variable)
  {
    return variable instanceof ZPEObjectVariable ? ((ZPEObjectVariable) variable).getObjectTypeName() : null;
  }

  int resolveParameterSlot(String parName)
  {
    return parameterNames.indexOf(parName);
  }

  ZPEType getParameterValue(int parameterIndex)
  {
    if (parameterIndex < 0 || parameterIndex >= parameterNames.size()) {
      return ZPE.UNDEFINED;
    }
    ensureParameterSlotCapacity(parameterNames.size());
    ZPEVariable parameter = parameterSlots[parameterIndex];
    if (parameter == null) {
      try {
        // Template-clone failures are reported as UNDEFINED rather than thrown, so a slot read
        // never raises.
        parameter = getOrCreateParameterVariable(parameterNames.get(parameterIndex));
      } catch (ZPERuntimeException ignored) {
        return ZPE.UNDEFINED;
      }
    }
    return parameter == null ? ZPE.UNDEFINED : parameter.getValue();
  }

  private void cacheParameterSlot(String parName, ZPEVariable parVar)
  {
    int index = resolveParameterSlot(parName);
    if (index >= 0) {
      ensureParameterSlotCapacity(parameterNames.size());
      parameterSlots[index] = parVar;
    }
  }

  private void ensureParameterSlotCapacity(int requiredSize)
  {
    if (parameterSlots.length < requiredSize) {
      parameterSlots = Arrays.copyOf(parameterSlots, requiredSize);
    }
  }

  private String getIncorrect()
  {
    return "Incorrect";
  }

  /**
   * Returns the list of declared parameter ids (template ids if present).
   */
  ZPEList getParameterIds()
  {
    ZPEList output = new ZPEList();
    // Template ids are preferred because an activation's parameterMap may hold only the parameters
    // touched so far.
    if (parameterTemplateMap != null) {
      output.addAll(parameterTemplateMap.keySet());
    } else {
      output.addAll(parameterMap.keySet());
    }
    return output;
  }

  @Override
  public String toString()
  {
    if (this.name.isEmpty()) {
      return "FUNCTION: {Anonymous}";
    }
    return "FUNCTION: {" + this.name + "}";
  }

  /**
   * Creates an anonymous function object.
   */
  public ZPEFunction(ZPERuntimeEnvironment runtime)
  {
    initialiseDefinitionStorage();
    this.name = "";
    this.code = null;
    this.isAnAnonymousFunction = true;
    this.ownerRuntime = runtime;
  }

  /**
   * Creates a function using explicit runtime environment and code root.
   * Anonymous functions store only the body; named functions store the full statement-function AST.
   */
  ZPEFunction(ZPERuntimeEnvironment runtime, String name, IAST code, boolean isAnonymous)
  {
    this(runtime, name, code, isAnonymous, true);
  }

  ZPEFunction(ZPERuntimeEnvironment runtime, String name, IAST code, boolean isAnonymous,
              boolean allocateDefinitionStorage)
  {
    // Skipping allocation lets activations share definitions. The shared empty arrays are grown on
    // first use, and a later putFunction replaces the immutable map.
    if (allocateDefinitionStorage) {
      initialiseDefinitionStorage();
    } else {
      this.compiledLocalSlots = EMPTY_VARIABLE_SLOTS;
      this.parameterSlots = EMPTY_VARIABLE_SLOTS;
      this.functionMap = Collections.emptyMap();
    }
    this.name = name;
    this.code = code;
    this.isAnAnonymousFunction = isAnonymous;
    this.ownerRuntime = runtime;
  }

  private void initialiseDefinitionStorage()
  {
    variableMap = new HashMap<>();
    compiledLocalSlots = EMPTY_VARIABLE_SLOTS;
    parameterMap = new HashMap<>();
    parameterSlots = EMPTY_VARIABLE_SLOTS;
    parameterNames = new ArrayList<>();
    functionMap = new HashMap<>();
  }

  /**
   * Returns true if the given identifier exists in this function's lexical scope.
   */
  @Override
  public boolean hasVariable(String id)
  {
    return variableMap.containsKey(id);
  }

  /**
   * Removes a local variable from this function's unique storage.
   */
  @Override
  public void removeProperty(String id)
  {
    ZPEVariable local = variableMap.remove(id);
    if (local != null) {
      local.destroy();
      clearCompiledLocalSlot(local);
      int slot = resolveParameterSlot(id);
      // A parameter of the same name loses its slot, so the next slot access reloads it from the
      // maps.
      if (slot >= 0 && slot < parameterSlots.length) {
        parameterSlots[slot] = null;
      }
      return;
    }
    // Object parents are never searched, so object fields are not removed through a method's
    // unqualified name.
    if (parent != null && !(parent instanceof ZPEObject) && parent.hasVariable(id)) {
      parent.removeProperty(id);
    } else if (ownerRuntime.globalVariableExists(id)) {
      ownerRuntime.removeGlobalVariable(id);
    }
  }

  public String getName()
  {
    return name;
  }

  /**
   * Creates or updates a lexical variable.
   */
  @Override
  public void setProperty(String id, ZPEType var) throws ZPERuntimeException
  {
    setProperty(id, var, (byte) 118);
  }

  @Override
  public void setProperty(String id, ZPEType var, byte assignedType) throws ZPERuntimeException
  {
    setProperty(id, var, assignedType, null);
  }

  void setProperty(String id, ZPEType var, byte assignedType, String objectTypeName) throws ZPERuntimeException
  {
    try {
      ZPERuntimeEnvironment runtime = this.ownerRuntime;
      // Debug watch: prints when the watched "$" variable in the watched function changes. The
      // check runs before the assignment, so it also fires when the assignment then fails.
      if (runtime.monitorFunction != null && runtime.monitorVar != null && name.equals(runtime.monitorFunction) && id.equals("$" + runtime.monitorVar)) {
        System.out.println(ZPEHelperFunctions.setConsoleEffectToMagenta("<Watched variable `$" + runtime.monitorVar + "` in function `" + runtime.monitorFunction + "` has changed to " + var + ">"));
      }
      ZPEVariable property = variableMap.get(id);
      if (property != null) {
        property.setValue(var);
      } else {
        // On first local assignment, a bound parameter is dropped from parameterMap and replaced
        // by an untyped local, so the parameter's declared type no longer applies.
        property = parameterMap.get(id);
        if (property != null) {
          parameterMap.remove(id);
          pushProperty(id, createGeneralVariable(id, var, 0, this, (byte) 118));
        } else if (parameterTemplateMap != null && parameterTemplateMap.containsKey(id)) {
          pushProperty(id, createGeneralVariable(id, var, 0, this, (byte) 118));
        } else {
          // Resolution order for new names: an existing variable in a non-object parent, then an
          // existing global, then the block scope owner, and only then a new local.
          if (parent != null && !(parent instanceof ZPEObject) && parent.hasVariable(id)) {
            parent.getRawVariable(id).setValue(var);
            return;
          }
          if (runtime.globalVariableExists(id)) {
            // Assigning to an existing global rewrites it through the runtime and creates no local
            // copy.
            runtime.addGlobalVariable(id, var, 0, assignedType, objectTypeName);
          } else {
            if (scopeOwner != null) {
              scopeOwner.setVariable(id, var, assignedType, objectTypeName);
            } else {
              pushProperty(id, createGeneralVariable(id, var, 0, this, assignedType, objectTypeName));
            }
          }
        }
      }
    } catch (ClassCastException ce) {
      if (name.isEmpty()) {
        throw new IncorrectParameterValue(id, "Anonymous function");
      } else {
        throw new IncorrectParameterValue(id, this.name);
      }
    }
  }

  /**
   * Sets or updates a union-typed variable on this function.
   *
   * @param id           variable name
   * @param var          value to store
   * @param acceptedTypes permitted type bytes
   * @param objectTypeNames permitted object type names
   * @throws ZPERuntimeException forwarded when construction/assignment is illegal
   */
  void setUnionProperty(String id, ZPEType var, byte[] acceptedTypes, String[] objectTypeNames) throws ZPERuntimeException
  {
    ZPEVariable property = variableMap.get(id);
    if (property != null) {
      property.setValue(var);
    } else {
      pushProperty(id, ZPEHelperFunctions.createUnionVariable(id, var, 0, this, acceptedTypes, objectTypeNames));
    }
  }

  /**
   * Sets or updates a fixed-length array variable within this function.
   *
   * @param id          variable name
   * @param var         value to assign
   * @param scope       lexical scope constant from {@link ZPEVariable}
   * @param elementType expected element type
   * @param length      required length
   * @throws ZPERuntimeException forwarded from construction/assignment
   */
  void setArrayProperty(String id, ZPEType var, int scope, byte elementType, int length) throws ZPERuntimeException
  {
    ZPEVariable property = variableMap.get(id);
    if (property != null) {
      property.setValue(var);
    } else {
      pushProperty(id, ZPEHelperFunctions.createArrayVariable(id, var, scope, this, elementType, length));
    }
  }

  @Override
  public ZPEVariable getRawVariable(String id)
  {
    return variableMap.get(id);
  }

  /**
   * Adds or replaces a local variable slot in this function.
   * No type enforcement is performed here.
   *
   * @param id  name
   * @param variable the variable object
   */
  void pushProperty(String id, ZPEVariable variable)
  {
    variableMap.put(id, variable);
    cacheParameterSlot(id, variable);
  }

  ZPEType getCompiledLocalValue(int slot, int slotCount, String id)
  {
    if (slot >= 0 && slot < slotCount) {
      // The local slot array is sized lazily from the compiled slot count. Growing it allocates a
      // fresh array and drops all cached slots.
      if (compiledLocalSlots.length < slotCount) {
        compiledLocalSlots = new ZPEVariable[slotCount];
      }
      ZPEVariable variable = compiledLocalSlots[slot];
      if (variable == null) {
        variable = variableMap.get(id);
        // Names that are not yet local fall back to full scoped lookup and are not cached, so a
        // local created later still gets a slot.
        if (variable == null) {
          return getVariable(id);
        }
        compiledLocalSlots[slot] = variable;
      }
      return variable.getValue();
    }
    return getVariable(id);
  }

  /** Low-level removal of a local variable and its compiled slot. */
  void removeLocalProperty(String id)
  {
    ZPEVariable removed = variableMap.remove(id);
    if (removed == null) {
      return;
    }
    for (int index = 0; index < compiledLocalSlots.length; index++) {
      if (compiledLocalSlots[index] == removed) {
        compiledLocalSlots[index] = null;
        return;
      }
    }
  }

  private void clearCompiledLocalSlot(ZPEVariable variable)
  {
    for (int index = 0; index < compiledLocalSlots.length; index++) {
      if (compiledLocalSlots[index] == variable) {
        compiledLocalSlots[index] = null;
        return;
      }
    }
  }

  private void replaceCompiledLocalSlot(ZPEVariable previous, ZPEVariable replacement)
  {
    if (previous == null) {
      return;
    }
    for (int index = 0; index < compiledLocalSlots.length; index++) {
      if (compiledLocalSlots[index] == previous) {
        compiledLocalSlots[index] = replacement;
        return;
      }
    }
  }

  /**
   * Resolves an identifier through this function, then its parent,
   * and finally the global scope if available.
   */
  @Override
  public ZPEType getVariable(String id)
  {

    // Lookup order is locals, parameters, lazily cloned parameter templates, an object parent's
    // own field (by its bare name), a non-object parent, scope owner, then globals. ZPE.UNDEFINED
    // means not found.
    ZPEVariable var = variableMap.get(id);
    if (var != null) {
      return var.getValue();
    }

    var = parameterMap.get(id);
    if (var != null) {
      cacheParameterSlot(id, var);
      return var.getValue();
    }
    if (parameterTemplateMap != null) {
      ZPEVariable template = parameterTemplateMap.get(id);
      if (template != null) {
        try {
          ZPEVariable clone = copyParameterTemplate(id, template);
          parameterMap.put(id, clone);
          cacheParameterSlot(id, clone);
          return clone.getValue();
        } catch (ZPERuntimeException ignored) {
          return ZPE.UNDEFINED;
        }
      }
    }

    // An object parent gives only its own fields, which a method reads by their bare names.
    String field = id.startsWith("$") ? id.substring(1) : id;
    if (parent instanceof ZPEObject && parent.hasVariable(field)) {
      return parent.getVariable(field);
    }
    if (parent != null && !(parent instanceof ZPEObject)) {
      ZPEType parentVar = parent.getVariable(id);
      if (parentVar != ZPE.UNDEFINED) {
        return parentVar;
      }
    }

    if (scopeOwner != null) {
      ZPEType scopeVar = scopeOwner.getVariable(id);
      if (scopeVar != ZPE.UNDEFINED) {
        return scopeVar;
      }
    }

    ZPERuntimeEnvironment runtime = this.ownerRuntime;
    if (runtime.globalVariableExists(id)) {
      return runtime.getGlobalVariable(id);
    }

    return ZPE.UNDEFINED;
  }

  /**
   * Validates the current return value against this function's declared return types.
   */
  private boolean isValidReturnType()
  {
    // Check for objects
    if (this.currentReturnValue instanceof ZPEObject) {
      // An object value passes as soon as it is an instance of any named return type, before the
      // plain type bytes are consulted.
      for (String retObj : this.returnObjectTypes) {
        if (((ZPEObject) this.currentReturnValue).isInstanceOf(retObj)) {
          return true;
        }
      }
    }

    // 118 is the untyped (any) return type
    if (this.returnTypes.length == 1 && this.returnTypes[0] == 118) {
      return true;
    }

    for (byte explicitType : this.returnTypes) {
      // Object returns with named types were already checked above
      if (explicitType == 125 && this.returnObjectTypes.length > 0) {
        continue;
      }
      if (ZPEHelperFunctions.checkType(this.currentReturnValue, explicitType)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Executes this function in the runtime environment.
   * Provides detailed error handling, goto handling, and return-type validation.
   *
   * @return {@link #currentReturnValue}, may be {@code null}
   */
  public ZPEType run() throws ExitHalt, ZPERuntimeException, BreakPointHalt
  {
    ZPERuntimeEnvironment runtime = this.ownerRuntime;
    try {
      // Per-activation state is reset on every run, so a reused activation does not start with a
      // stale return flag, value or goto target.
      mustReturn = false;
      currentReturnValue = null;
      gotoTarget = null;
      runtime.pushToCallStack(this);

      // Anonymous functions store only the body, while named functions store the whole declaration
      // AST whose left child is the body.
      IAST currentNode = isAnAnonymousFunction ? code : code.left;
      // Each goto unwinds the whole traversal to this loop and restarts from the label node. A
      // normal finish breaks out, and a null target ends the loop.
      while (currentNode != null) {
        try {
          traverse(currentNode);
          break;
        } catch (GotoControlSignal signal) {
          currentNode = gotoTarget;
          // Cleared so that a later exception with no new goto cannot resume from a stale label.
          gotoTarget = null;
        }
      }

      // The call-stack pop happens here on the normal path, and the cast and index handlers below
      // pop it too. When another exception escapes, the frame stays pushed, and printZPEStack below
      // drains the stack anyway.
      runtime.removeFromCallStack();
      // A null return value is never type-checked, so a typed function that falls off its end
      // passes.
      if (currentReturnValue != null && !isValidReturnType()) {
        YASSByteCodes bc = new YASSByteCodes();
        throw new UnacceptableTypeException("Runtime exception occurred in '"
            + name + "' => \"Incorrect data type " + bc.symbolToString(ZPEHelperFunctions.getDataType(currentReturnValue)) + " returned.\"");
      }
      return currentReturnValue;
    } catch (ClassCastException ex) {
      popOwnFrame(runtime);
      String errorMessage = "Casting error";
      ZPE.log(ex.getMessage());
      // Messages that mention Java internals are replaced by the generic text, so they are not
      // shown to the script user.
      if (!ex.getMessage().contains("java")) {
        errorMessage = "Casting error: " + ex.getMessage();
      }
      if (ZPEInstance.ERROR_LEVEL >= 3) {
        ZPE.printError("Java stack trace as follows:");
        ex.printStackTrace();
      }
      ZPE.printError("Runtime exception occurred in '" + name + "' => \"" + errorMessage + "\"");
    } catch (IndexOutOfBoundsException ex) {
      popOwnFrame(runtime);
      String errorMessage = "Index out of range";
      if (!ex.getMessage().contains("java")) {
        errorMessage += ": " + ex.getMessage();
      }
      ZPE.log(ex.getMessage());
      ZPE.printError("Runtime exception occurred in '" + name + "' => \"" + errorMessage + "\"");
      if (ZPEInstance.ERROR_LEVEL >= 3) {
        ZPE.printError("Java stack trace as follows:");
        ex.printStackTrace();
      }
    } catch (ExitHalt | BreakPointHalt | ZPERuntimeException ex) {
      // Script-level halts and runtime errors are re-thrown unchanged. Only Java-level failures
      // are reported here and turned into a null result.
      throw ex;
    } catch (StackOverflowError ex) {
      String errorMessage = "Stack overflow";
      ZPE.printError("Runtime exception occurred in '" + name + "' => \"" + errorMessage + "\"");
      if (ZPEInstance.ERROR_LEVEL >= 3) {
        ZPE.printError("Java stack trace as follows:");
        ex.printStackTrace();
      }
      // A stack overflow is reported and then re-thrown, so outer frames unwind instead of each
      // one carrying on with null.
      throw ex;
    } catch (PluginSecurityException ex) {
      ZPE.printError(ex.plugin + " attempted to use the " + ex.className + " class which violates ZPE Sandbox Security.");
    } catch (Exception ex) {
      ZPE.log(ex.getMessage());
      ZPE.printError("Runtime exception occurred in \"" + name + "\" => \"" + ex.getMessage() + "\"");
      printZPEStack();
      if (ZPEInstance.ERROR_LEVEL >= 3) {
        ZPE.printError("Java stack trace as follows:");
        ex.printStackTrace();
      }
    }
    return null;
  }

  private void popOwnFrame(ZPERuntimeEnvironment runtime)
  {
    ArrayList<ZPEFunction> stack = runtime.getCallStack();
    if (!stack.isEmpty() && stack.get(stack.size() - 1) == this) {
      runtime.removeFromCallStack();
    }
  }

  static ZPEType evaluateTemplate(ZPEFunction current,
                                  IAST expression) throws ExitHalt, BreakPointHalt, ZPEException
  {
    IAST part = (IAST) expression.value;
    ZPERuntimeEnvironment runtime = current.ownerRuntime;
    StringBuilder output = new StringBuilder();
    while (part != null) {
      // Type 8 parts are literal text; everything else is an embedded expression
      if (part.type == 8) {
        output.append(part.value);
      } else {
        output.append(runtime.evaluateExpression((IAST) part.value, current));
      }
      part = part.next;
    }
    return new ZPEString(output.toString());
  }

  private void setLocalVariableValue(String id, ZPEType value, int scope, byte assignedType, String objectTypeName) throws ZPERuntimeException
  {
    ZPEVariable var = variableMap.get(id);
    if (var != null) {
      var.setValue(value);
    } else {
      pushProperty(id, createGeneralVariable(id, value, scope, this, assignedType, objectTypeName));
    }
  }

  void assignVariable(IAST current, boolean isLet) throws ZPEException, ExitHalt, BreakPointHalt, InternalException
  {
    ZPEType res = null;
    IAST left = current.middle;
    Object valueExpression = current.value;
    ZPERuntimeEnvironment runtime = getRuntime();
    IAST referenceNode = findReferenceNode(valueExpression);
    // Reference assignment (&x): the local name is bound to the very same variable holder, so
    // later writes through either name are visible to both.
    if (referenceNode != null && left.type == 4) {
      ZPEVariable source = findVariableContainer(referenceNode.id);
      if (source == null) {
        throw new ZPERuntimeException("Referenced variable `" + referenceNode.id + "` does not exist");
      }
      ZPEVariable previous = variableMap.put(left.id, source);
      // Compiled slots that cached the replaced holder are repointed, so slot reads see the
      // aliased holder and not a stale one.
      replaceCompiledLocalSlot(previous, source);
      return;
    }
    if (valueExpression instanceof String) {
      res = new ZPEString((String) valueExpression);
    } else if (valueExpression instanceof IAST) {
      IAST expression = (IAST) valueExpression;
      Object expressionAttribute = expression.value;
      IAST expressionValue = expressionAttribute instanceof IAST ? (IAST) expressionAttribute : null;
      // Type -9 wrapping a plain identifier reads another variable, so core values are copied to
      // give value semantics rather than aliasing.
      if (expression.type == -9 && expressionValue != null && expressionValue.type == 4) {
        res = runtime.evaluateExpression(expression, this);
        if (res instanceof ZPECoreType) {
          res = ((ZPECoreType) res).copyOfMe();
        }
      } else if (expressionValue != null && expressionValue.type == -16) {
        res = evaluateTemplate(this, expressionValue);
      } else {
        res = runtime.evaluateExpression(expression, this);
        if (res instanceof ZPECoreType) {
          // Results whose expression (or its left operand) is a reference node (87) are kept
          // uncopied, so reference semantics survive.
          if (expressionValue != null && expressionValue.type != 87 && expressionValue.left != null && expressionValue.left.type != 87) {
            res = ((ZPECoreType) res).copyOfMe();
          }
        }
      }
    }
    // Type node 62 carries a declared type. Fixed-length arrays take priority, then unions with
    // more than one type, then single types.
    if (current.left != null && current.left.type == 62) {
      byte assignedType = (byte) current.left.value;
      ZPETypeDescriptor collectionDescriptor = ZPEHelperFunctions.declaredCollectionType(current.left);
      if (collectionDescriptor != null) {
        collectionDescriptor.bind(res);
      }
      int arrayLength = ZPEHelperFunctions.declaredArrayLength(current.left);
      if (arrayLength >= 0) {
        // let always uses scope 1. Otherwise the statement's own scope is kept.
        setArrayProperty(left.id, res, isLet ? 1 : current.scope, ZPEHelperFunctions.declaredArrayElementType(current.left), arrayLength);
        return;
      }
      byte[] acceptedTypes = ZPEHelperFunctions.declaredTypes(current.left);
      if (acceptedTypes.length > 1) {
        setUnionProperty(left.id, res, acceptedTypes, ZPEHelperFunctions.declaredObjectTypes(current.left));
        return;
      }
      if (isLet) {
        setLocalVariableValue(left.id, res, 1, assignedType, current.left.id);
      } else {
        setProperty(left.id, res, assignedType, current.left.id);
      }
    } else if (left.type == 4 && left.id != null && left.id.contains("~")) {
      runtime.setStaticProperty(left.id, res, this);
    } else if (left.type == 88) {
      ZPEType var = runtime.evaluateExpressionByReference(left.left, this);
      ZPEType pos = runtime.evaluateExpression((IAST) left.value, this);
      ZPEType temp = ZPERuntimeEnvironment.setIndex(var, pos, res);
      // Index assignment writes the value back into the container, then reassigns the whole
      // container to the variable named on the left.
      setProperty(left.id, temp);
    } else if (left.type == 111) {
      ZPEVariable holder = variableMap.get(left.id);
      ZPEType var = holder != null ? holder.getValue() : getVariable(left.id);
      // Field assignment silently does nothing when the target does not hold a record.
      if (var instanceof ZPERecord) {
        ZPERecord record = (ZPERecord) var;
        record.setField(left.left.id, res);
      }
    } else if (left.type == 66) {
      Object v;
      if (left.middle.type == 70) {
        v = getParentObject();
      } else {
        v = runtime.evaluateExpression(left.middle, this);
      }
      if (!(v instanceof ZPEObject)) {
        throw new IncorrectDataTypeException("object or structure", "accessor evaluate");
      }
      ZPEObject obj = (ZPEObject) v;
      IAST acc = (IAST) left.value;
      obj = obj.setInnerValue(acc, res, this);
      // setInnerValue may return a different object, so the result is stored back under the
      // accessor's base variable name.
      setProperty(left.middle.id, obj);

    } else if (res instanceof ZPEMultipleReturnArray) {
      // When a multi-value return is assigned to a single name, only the first value is kept.
      res = ((ZPEMultipleReturnArray) res).elements.get(0);
      setProperty(left.id, res, (byte) 118);
    } else {
      if (left.scope == 1 || isLet) {
        setLocalVariableValue(left.id, res, 1, (byte) 118, null);
      } else {
        setProperty(left.id, res, (byte) 118);
      }
    }
  }

  private static IAST findReferenceNode(Object value)
  {
    if (!(value instanceof IAST)) {
      return null;
    }
    IAST expression = (IAST) value;
    if (expression.type == 87) {
      return expression;
    }
    if (expression.type == -9 && expression.value instanceof IAST) {
      IAST inner = (IAST) expression.value;
      if (inner.type == 87) {
        return inner;
      }
      if (inner.left != null && inner.left.type == 87) {
        return inner.left;
      }
    }
    return null;
  }

  private ZPEVariable findVariableContainer(String id)
  {
    ZPEVariable variable = variableMap.get(id);
    if (variable == null) {
      variable = parameterMap.get(id);
    }
    if (variable == null && parent != null && !(parent instanceof ZPEObject)) {
      variable = parent.getRawVariable(id);
    }
    // The global function itself is skipped here to avoid a redundant self-lookup.
    if (variable == null && ownerRuntime != null && ownerRuntime.globalFunction != this) {
      variable = ownerRuntime.globalFunction.getRawVariable(id);
    }
    return variable;
  }

  /**
   * Prints the Java stack for debugging.
   */
  void printStack()
  {
    for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
      ownerRuntime.getOut().println(e.getMethodName());
    }
  }

  /**
   * Prints the ZPE call stack for debugging.
   */
  void printZPEStack()
  {
    ArrayList<ZPEFunction> theStack = ownerRuntime.getCallStack();
    if (theStack.size() > 0) {
      System.err.println("Call stack {" + this.hashCode() + "} as follows:");
    }
    // Draining removes frames from the runtime's live call stack. After printing, the stack is
    // empty.
    while (!theStack.isEmpty()) {
      System.err.println(theStack.remove(theStack.size() - 1));
    }
  }


  int breakPointID = 0;
  boolean mustContinue = false;
  /**
   * Resolves return statements and captures multiple return values.
   */
  private ZPEType handleReturn(IAST current) throws ZPEException, ExitHalt, BreakPointHalt
  {
    ZPERuntimeEnvironment runtime = this.ownerRuntime;
    // With more than one return expression, every value is collected in order, for example "return
    // a, b" gives a two-element array. A single expression returns its value unwrapped.
    if (current.left.next != null) {
      ZPEMultipleReturnArray arr = new ZPEMultipleReturnArray();
      IAST currentReturn = current.left;
      while (currentReturn != null) {
        arr.elements.add(runtime.LAME.evaluateExpressions(currentReturn));
        currentReturn = currentReturn.next;
      }
      currentReturnValue = arr;
      mustReturn = true;
      return arr;
    } else {
      ZPEType value = runtime.LAME.evaluateExpressions(current.left);
      currentReturnValue = value;
      mustReturn = true;
      return value;
    }
  }

  private ZPEMap collectDebugVariables()
  {
    // Enables the runtime's depth guard, presumably because value toString calls below can recurse
    // into nested structures.
    ownerRuntime.DEPTH_GUARD_ON = true;
    ZPEMap variables = new ZPEMap();
    ZPEPropertyWrapper currentFunc = this;
    while (currentFunc != null) {
      HashMap<String, ZPEVariable> vars;
      if (currentFunc instanceof ZPEObject) {
        vars = ((ZPEObject) currentFunc).properties;
      } else {
        vars = ((ZPEFunction) currentFunc).variableMap;
      }
      for (ZPEVariable v : vars.values()) {
        // Variables with scope 1 (let or parameter scope) are left out of the debugger snapshot.
        if (v.scope != 1) {
          ZPEMap map = new ZPEMap();
          ZPEType value = v.getValue();
          map.put(new ZPEString("id"), new ZPEString(v.id));
          if (value != null) {
            map.put("value", new ZPEString(value.toString()));
          }
          map.put("type", new ZPEString("" + v.type));
          if (currentFunc instanceof ZPEFunction) {
            map.put("function", new ZPEString(((ZPEFunction) currentFunc).name));
          } else {
            map.put("function", new ZPEString(((ZPEObject) currentFunc).getId()));
          }
          variables.put(new ZPEString(v.id), map);
        }
      }

      if (currentFunc instanceof ZPEObject) {
        currentFunc = ((ZPEObject) currentFunc).parent;
      } else {
        currentFunc = ((ZPEFunction) currentFunc).parent;
      }
      // The walk climbs through enclosing functions and objects but stops before a module. Names
      // seen later overwrite earlier ones, so outer scopes win on clashes.
      if (currentFunc instanceof ZPEModule) {
        break;
      }
    }
    return variables;
  }

  private void handlePausedState() throws ExitHalt
  {
    ZPERuntimeEnvironment runtime = this.ownerRuntime;
    if (!ZPEInstance.USE_ZPE_EVENTS) {
      System.out.println("Breakpoint hit");
      HelperFunctions.waitForEnter();
      runtime.state = ZPERuntimeEnvironment.ExecutionState.RUNNING;
      return;
    } else {
      try {
        int res = runtime.debugger.onBreakpoint(collectDebugVariables());
        // Debugger replies: 2 stops execution, 1 steps, 0 resumes. Any other value leaves the
        // state as it is, and the caller's loop will ask again.
        if (res == 2) {
          runtime.state = ZPERuntimeEnvironment.ExecutionState.STOPPED;
          throw new ExitHalt(3);
        } else if (res == 1) {
          runtime.state = ZPERuntimeEnvironment.ExecutionState.STEP;
        } else if (res == 0) {
          runtime.state = ZPERuntimeEnvironment.ExecutionState.RUNNING;
        }
      } catch (Exception e) {
        if (e instanceof ExitHalt) {
          throw (ExitHalt) e;
        }
      }
    }
    // Reached only on the debugger path; the console path returns before this point.
    breakPointID++;
  }

  ZPEType traverse(IAST code) throws ZPEException, ExitHalt, BreakPointHalt, InternalException
  {
    IAST current = code;
    ZPEType last = null;
    ZPERuntimeEnvironment runtime = this.ownerRuntime;
    while (current != null) {
      byte currentType = current.type;
      if (runtime.isDebugging) {
        // Breakpoint marker
        if (currentType == -14) {
          runtime.state = ZPERuntimeEnvironment.ExecutionState.PAUSED;
        }
      }
      // Return statement
      if (currentType == 84) {
        // Once mustReturn is set, later return nodes are skipped instead of overwriting the first
        // return value.
        if (!mustReturn) {
          return handleReturn(current);
        }
      }

      // Goto statement
      if (currentType == -18) {
        // Labels are looked up runtime-wide, so a goto can name a label outside the current block.
        // The jump itself is carried out by run.
        IAST label = runtime.labels.get(current.id);
        if (label == null) {
          throw new ZPERuntimeException("Label reference " + current.id + " in goto does not exist");
        }
        gotoTarget = label;
        throw GOTO_JUMP;
      }

      // Loops until the debugger or the Enter key moves the state out of PAUSED. A STEP result
      // lets exactly one node run and then pauses again below.
      while (runtime.state == ZPERuntimeEnvironment.ExecutionState.PAUSED) {
        handlePausedState();
      }

      // A compound chain may consume several nodes; current becomes the last consumed node, so the
      // next line steps past the whole chain.
      IAST consumedCompound = runtime.applyCompoundPropertyChain(current, this);
      if (consumedCompound != null) {
        current = consumedCompound;
      } else {
        last = ZPERuntimeEnvironment.constructTraverse(current, this, runtime);
      }
      current = current.next;
      if (runtime.traverseAction != null) {
        runtime.traverseAction.run();
      }

      if (runtime.isDebugging && runtime.state == ZPERuntimeEnvironment.ExecutionState.STEP) {
        runtime.state = ZPERuntimeEnvironment.ExecutionState.PAUSED;
      }
    }

    return last;

  }

  /**
   * Returns whether this function or caller function should stop looping.
   * Also resets the break count.
   */
  boolean mustBreak()
  {
    // Reading the flag also consumes it, so a pending break is reported to only one loop.
    if (breakBubbles > 0) {
      breakBubbles = 0;
      return true;
    }
    return false;
  }

  // Runtime-only resolution cache, cleared whenever a function is added.
  private HashMap<String, ZPEFunction> resolvedFunctionCache;
  /**
   * Resolves a function by name, caching successful lookups.
   */
  public ZPEFunction getFunction(String name)
  {
    // A cached result is returned without re-resolving. Only putFunction clears the cache, so
    // changes to enclosing scopes are not seen after the first hit.
    ZPEFunction cached = resolvedFunctionCache == null ? null : resolvedFunctionCache.get(name);
    if (cached != null) {
      return cached;
    }
    ZPEFunction found = ZPERuntimeEnvironment.resolveFunctionUncached(this, name);
    // Failed lookups are not cached, so a function added later elsewhere can still be found.
    if (found != null) {
      if (resolvedFunctionCache == null) {
        resolvedFunctionCache = new HashMap<>();
      }
      resolvedFunctionCache.put(name, found);
    }
    return found;
  }

  public void putFunction(String name, ZPEFunction function)
  {
    // Storage built without definition maps holds the immutable empty map, which is swapped for a
    // mutable copy on the first insert.
    if (!(functionMap instanceof HashMap)) {
      functionMap = new HashMap<>(functionMap);
    }
    functionMap.put(name, function);
    if (resolvedFunctionCache != null) {
      resolvedFunctionCache.clear();
    }
  }

  /** Creates a new activation of this function. */
  public ZPEFunction createInvocation() throws ZPERuntimeException
  {
    return new ZPEFunctionInvocation(this);
  }

  public ZPEType invoke(ZPEType... args) throws ZPERuntimeException, ExitHalt, BreakPointHalt
  {
    return ownerRuntime.runFunction(this, args);
  }

  @Override
  public ZPEType invoke(ZPERuntimeEnvironment runtime, ZPEType[] args) throws ZPERuntimeException, ExitHalt, BreakPointHalt
  {
    return invoke(args);
  }

  @Override
  public ZPEType copyOfMe()
  {
    // Functions are shared by reference. Copying a function value yields the same instance,
    // including its mutable activation state.
    return this;
  }
}
