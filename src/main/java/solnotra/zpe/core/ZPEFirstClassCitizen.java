package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEFunctionInterface;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPERecord;
import solnotra.zpe.core.variables.ZPEObjectVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents elements that are first-class in the ZPE scripting language.
 * Includes functions, programs and objects.
 */
abstract class ZPEFirstClassCitizen implements ZPEPropertyWrapper, ZPEType {

  // Container for registered methods.
  final static ArrayList<HashMap<String, ZPEFunctionInterface>> methods = new ArrayList<>();

  protected ZPERuntimeEnvironment ownerRuntime;
  Map<String, ZPEStructure> structureMap = new HashMap<>();
  Map<String, ZPERecord> recordMap = new HashMap<>();


  // Raw models. The definitions.
  Map<String, AbstractStructure> abstractStructureMap = new HashMap<>();
  Map<String, AbstractRecord> abstractRecordMap = new HashMap<>();
  Map<String, AbstractInterface> abstractInterfaceMap = new HashMap<>();

  /**
   * Finds an interface definition by name. Looks in itself and parent scopes.
   *
   * @param id The name of the interface.
   * @return The AbstractInterface.
   */
  public AbstractInterface getAbstractInterface(String id) {
    // Walks outward through parents only while each parent is itself a ZPEFirstClassCitizen; the
    // first parent of another kind ends the search, and null is returned.
    ZPEFirstClassCitizen cur = this;
    while (cur != null) {
      AbstractInterface i = cur.abstractInterfaceMap.get(id);
      if (i != null) {
        return i;
      }
      // Check parent scope
      ZPEPropertyWrapper parent = cur.getParent();
      cur = (parent instanceof ZPEFirstClassCitizen) ? (ZPEFirstClassCitizen) parent : null;
    }
    return null;
  }

  public AbstractStructure getAbstractStructure(String id) {
    ZPEFirstClassCitizen cur = this;
    while (cur != null) {
      // Uses the key test rather than a null check, so a name mapped to null in a nearer scope
      // stops the search and yields null.
      if (cur.hasStructure(id)) {
        return cur.abstractStructureMap.get(id);
      }

      // Check parent scope
      ZPEPropertyWrapper parent = cur.getParent();
      cur = (parent instanceof ZPEFirstClassCitizen) ? (ZPEFirstClassCitizen) parent : null;
    }
    return null;
  }

  protected ZPERuntimeEnvironment getRuntime() {
    return ownerRuntime;
  }

  public AbstractRecord getAbstractRecord(String id) {
    ZPEFirstClassCitizen cur = this;
    while (cur != null) {
      if (cur.hasRecord(id)) {
        return cur.abstractRecordMap.get(id);
      }

      // Check parent scope
      ZPEPropertyWrapper parent = cur.getParent();
      cur = (parent instanceof ZPEFirstClassCitizen) ? (ZPEFirstClassCitizen) parent : null;
    }
    return null;
  }

  /**
   * Converts a model to an actual object to be used in the runtime space
   *
   * @param id Name of the structure
   * @param caller The caller
   * @param owner The creation context
   * @return A ZPEObject
   * @throws ZPEException
   * @throws ExitHalt
   * @throws BreakPointHalt
   * @throws InternalException
   */

  static ZPEObject abstractModelToObject(String id, ZPEFirstClassCitizen caller, ZPEFirstClassCitizen owner)
          throws ZPEException, ExitHalt, BreakPointHalt, InternalException {

    ZPEStructure newStructure = new ZPEStructure(owner.ownerRuntime, owner, id);
    AbstractStructure struct = owner.abstractStructureMap.get(id);
    newStructure.scope = (byte) struct.access;

    // Access 2 needs no check. Access 1 admits only callers inside the owner's chain. Access 0
    // also admits callers inside the global function's chain. A denied access returns null, which
    // getStructure passes on and generateStructure reports as not found.
    if (newStructure.scope != 2) {
      if ((newStructure.scope == 1) && !caller.isDescendantOf(owner)) {
        ZPE.printError("The structure " + id + " is private and cannot be accessed.");
        return null;
      } else if ((newStructure.scope == 0) && !caller.isDescendantOf(owner)
              && !caller.isDescendantOf(owner.ownerRuntime.globalFunction)) {
        ZPE.printError("The structure " + id + " is private and cannot be accessed.");
        return null;
      }
    }

    // This pseudo function does not actually do much.
    ZPEFunction definitionScope = new ZPEFunction(owner.ownerRuntime, "Structure " + id, new IAST(), true);

    // Populate scope
    if (struct.code != null) {

      // Get definitions from the model
      owner.ownerRuntime.traverseDefinitions(struct.code, definitionScope, new HashMap<>(), false);

      // Method templates go in first, so a variable of the same name from the definitions copied
      // next replaces the method.
      for (Map.Entry<String, ZPEFunction> entry : struct.getInstanceMethodTemplates(owner.ownerRuntime).entrySet()) {
        String name = entry.getKey();
        ZPEFunction func = entry.getValue();
        newStructure.putPropertyVariable(name, new ZPEVariable(name, func, func.scope, newStructure, (byte) 124));
      }

      // Copy in variables
      for (String name : definitionScope.variableMap.keySet()) {

        ZPEVariable variable = definitionScope.variableMap.get(name);

        // We assume the tree check worked and we won't have something like a string and an int funcCall
        newStructure.putPropertyVariable(name, owner.createGeneralVariable(name, variable.getValue(), variable.scope, newStructure, variable.type, (variable instanceof ZPEObjectVariable ? ((ZPEObjectVariable) variable).getObjectTypeName() : null)));
      }
      for (String name : definitionScope.abstractStructureMap.keySet()) {
        AbstractStructure abstractStructure = definitionScope.abstractStructureMap.get(name);
        newStructure.abstractStructureMap.put(name, abstractStructure);
      }

      // Inherited properties only fill names the structure lacks, so the structure's own members
      // override its parent's.
      if (!struct.inherits.isEmpty()) {
        ZPEObject inherit = owner.getStructure(struct.inherits, caller);
        if (inherit == null) {
          throw new ZPERuntimeException("Structure '" + struct.inherits + "' not found.");
        }

        //Copy onto this the parent's stuff
        for (String property : inherit.properties.keySet()) {
          if (!newStructure.properties.containsKey(property)) {
            newStructure.putPropertyVariable(property, inherit.properties.get(property));
          }
        }
      }

      // Set before the interface pass, so default functions attached below see the caller as the
      // object's parent.
      newStructure.parent = caller; // Save the parent so when calling methods we have the correct scope.

      java.util.Map<String, solnotra.zpe.core.IAST> inheritedDefaults = new java.util.HashMap<>();
      java.util.Map<String, String> defaultOwners = new java.util.HashMap<>();
      java.util.Set<String> requiredMethods = new java.util.LinkedHashSet<>();

      // Only interfaces with a body (left set) for a method the structure lacks supply a default.
      // If two different interfaces both do, that is an error. The same interface listed twice is
      // not, because putIfAbsent returns its own name.
      for (String interfaceName : struct.interfaces) {
        AbstractInterface iface = owner.getAbstractInterface(interfaceName);
        if (iface == null) throw new ZPERuntimeException("Interface '" + interfaceName + "' not found.");
        for (java.util.Map.Entry<String, solnotra.zpe.core.IAST> requirement : iface.methods.entrySet()) {
          String methodName = requirement.getKey();
          solnotra.zpe.core.IAST requiredFunction = requirement.getValue();
          requiredMethods.add(methodName);

          if (newStructure.getFunction(methodName) == null && requiredFunction.left != null) {
            String previousOwner = defaultOwners.putIfAbsent(methodName, interfaceName);
            if (previousOwner != null && !previousOwner.equals(interfaceName)) {
              throw new ZPERuntimeException("Structure '" + id + "' inherits conflicting default function '" + methodName + "' from interfaces '" + previousOwner + "' and '" + interfaceName + "'; define the function explicitly to resolve the conflict.");
            }
            inheritedDefaults.put(methodName, requiredFunction);
          }
        }
      }
      // Defaults are attached before the requirement check, so an inherited default satisfies the
      // requirement.
      for (java.util.Map.Entry<String, solnotra.zpe.core.IAST> entry : inheritedDefaults.entrySet()) {
        ZPEFunction fn = owner.ownerRuntime.astToFunction(entry.getValue());
        fn.declaringStructure = id;
        newStructure.putPropertyVariable(entry.getKey(), new ZPEVariable(entry.getKey(), fn, fn.scope, newStructure, (byte) 124));
      }
      // The insertion-ordered set makes the first missing method reported follow the declaration
      // order of the interfaces.
      for (String methodName : requiredMethods) {
        if (newStructure.getFunction(methodName) == null) {
          throw new ZPERuntimeException("Structure '" + id + "' implements an interface but does not define public function '" + methodName + "'.");
        }
      }

      return newStructure;

    } else {

      // A model with no code cannot be instantiated at all.
      throw new ZPERuntimeException("Empty structure was created.");

    }
  }


  /**
   * Converts a record definition to a full record, complete with subvariables.
   *
   * @param id The name of the record
   * @return A new record, or null if no such record is defined.
   */
  public ZPERecord getZPERecord(String id) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    AbstractRecord prototype = this.getAbstractRecord(id);
    if (prototype == null) {
      return null;
    }
    IAST current = prototype.code;

    ZPERecord newRecord = new ZPERecord(this, id);
    // Fields form a linked list through next, and each field is evaluated in the context of this
    // scope.
    while (current != null) {
      String identifier = current.id;
      byte type = current.type;


      ZPEType value = null;
      if (current.value != null) {
        IAST expression = (IAST) current.value;
        if (ownerRuntime.isExpression(expression.type)) {
          value = ownerRuntime.evaluateExpression(expression, this);
        } else {
          // A value that is not a bare expression is wrapped so that evaluateExpression can take
          // it.
          IAST wrapper = new IAST();
          wrapper.type = -9;
          wrapper.value = expression;
          value = ownerRuntime.evaluateExpression(wrapper, this);
        }

      }

      newRecord.addField(identifier, this.createGeneralVariable(identifier, value, type));
      current = current.next;
    }

    // Locked only after every declared field is added; the field set is fixed from here on.
    newRecord.lock();
    return newRecord;
  }


  /**
   * Converts a structure to an object
   *
   * @param id The name of the structure
   * @param caller The caller
   * @return A ZPEObject
   * @throws ZPEException
   * @throws ExitHalt
   * @throws BreakPointHalt
   * @throws InternalException
   */
  public ZPEObject getStructure(String id, ZPEFirstClassCitizen caller) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEFirstClassCitizen cur = this;

    // Searches outward for the nearest scope defining the name, so an inner definition shadows an
    // outer one.
    while (cur != null && !cur.hasStructure(id)) {
      ZPEPropertyWrapper parent = cur.getParent();
      cur = (parent instanceof ZPEFirstClassCitizen) ? (ZPEFirstClassCitizen) parent : null;
    }

    // The name "object" never yields an instance, even when a scope defines it.
    if (id.equals("object") || cur == null) {
      // We can't create an instance of the base object
      return null;
    }

    ZPEObject newObject = abstractModelToObject(id, caller, cur);

    return newObject;
  }

  public boolean hasRecord(String key) {
    return abstractRecordMap.containsKey(key);
  }

  public boolean hasStructure(String key) {
    return abstractStructureMap.containsKey(key);
  }


  @Override
  public ZPEPropertyWrapper getParentObject() {
    // Skips any non-object parents, returning the nearest ancestor that is a ZPEObject, or null.
    if (getParent() != null) {
      if (getParent() instanceof ZPEObject) {
        return getParent();
      } else {
        return getParent().getParentObject();
      }
    } else {
      return null;
    }
  }

  /**
   * Can be used to generate a ZPEObject from an AST using the object's scope.
   * @param structure_tree AST that starts with a structure type
   * @param caller The method calling the creator. Can be an object, function or the global function
   * @return A new object
   * @throws ZPEException
   * @throws ExitHalt
   * @throws BreakPointHalt
   * @throws InternalException
   */
  public ZPEObject generateStructure(IAST structure_tree, ZPEFirstClassCitizen caller) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEObject out = this.getStructure(structure_tree.id, caller);
    if (out == null) {
      throw new ZPERuntimeException("Structure '" + structure_tree.id + "' not found.");
    }
    // Constructor failures are logged and passed on to the caller.
    try {
      out.construct((IAST) structure_tree.value);
    } catch (Exception e) {
      ZPE.log(e.getMessage());
      throw e;
    }
    return out;
  }

  /**
   * Can be used to generate a ZPERecord from an AST using the object's scope.
   * @param structure_tree AST that starts with a record type
   * @param caller The method calling the creator. Can be an object, function or the global function
   * @return A new record
   * @throws ZPEException
   * @throws ExitHalt
   * @throws BreakPointHalt
   * @throws InternalException
   */
  public ZPERecord generateRecord(IAST structure_tree, ZPEFunction caller) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPERecord out = this.getZPERecord(structure_tree.id);
    if (out == null) {
      return null;
    }
    ZPEType[] params = ownerRuntime.generateArguments((IAST) structure_tree.value);
    ZPEList fieldNames = out.getFieldNames();

    // Arguments fill fields by position in field-name order. For a record with three fields, two
    // arguments set the first two and the third keeps its evaluated default, while four arguments
    // throw.
    if (params.length > fieldNames.size()) {
      throw new ZPERuntimeException("Record '" + structure_tree.id + "' accepts at most " + fieldNames.size() + " constructor arguments but received " + params.length + ".");
    }

    int i = 0;
    for (ZPEType p : params) {
      String current = fieldNames.get(i).toString();
      out.setField(current, p);

      i++;
    }

    return out;
  }

  /**
   * Checks whether the current object instance is a descendant (or self) of the given instance.
   * Used for access-control checks in structures and objects.
   *
   * @param ancestor The instance to check against.
   * @return True if this is ancestor or a descendant of ancestor.
   */
  public boolean isDescendantOf(ZPEPropertyWrapper ancestor) {
    ZPEPropertyWrapper cur = this;
    while (cur != null) {
      // Compares by identity, and the start itself counts, so an object is a descendant of itself.
      if (cur == ancestor) {
        return true;
      }
      cur = cur.getParent();
    }
    return false;
  }

  public ZPEVariable createGeneralVariable(String id, ZPEType value, byte type) throws ZPERuntimeException {
    // Scope 0 with no parent.
    return createGeneralVariable(id, value, 0, null, type);
  }

  public ZPEVariable createGeneralVariable(String id, ZPEType value, int scope, ZPEPropertyWrapper parent, byte type) throws ZPERuntimeException {
    return ZPEHelperFunctions.createTypedVariable(id, value, scope, parent, type);
  }

  public ZPEVariable createGeneralVariable(String id, ZPEType value, int scope, ZPEPropertyWrapper parent, byte type, String objectTypeName) throws ZPERuntimeException {
    return ZPEHelperFunctions.createTypedVariable(id, value, scope, parent, type, objectTypeName);
  }

  @Override
  public abstract ZPEType getVariable(String id);

  @Override
  public abstract void setProperty(String id, ZPEType value) throws ZPERuntimeException;

  @Override
  public abstract void setProperty(String id, ZPEType value, byte type) throws ZPERuntimeException;

  @Override
  public abstract void removeProperty(String id);

  @Override
  public abstract boolean hasVariable(String id);

  @Override
  public abstract ZPEVariable getRawVariable(String id);

  @Override
  public abstract ZPEPropertyWrapper getParent();
}
