/*
 * Makes a per-call copy of a function definition. It shares the definition's code, return types,
 * parent and parameter name list, but has its own empty local variable map, parameter map and
 * parameter slot array. The shared name list is copied only when a parameter is added, so the
 * definition's list stays unchanged. New invocations are built from the stored definition, not
 * from this copy.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;

import java.util.ArrayList;
import java.util.HashMap;

final class ZPEFunctionInvocation extends ZPEFunction {
  private final ZPEFunction definition;

  ZPEFunctionInvocation(ZPEFunction definition) {
    super(definition.ownerRuntime, definition.name, definition.code, definition.isAnAnonymousFunction, false);

    this.definition = definition;
    this.returnTypes = definition.returnTypes;
    this.returnObjectTypes = definition.returnObjectTypes;
    this.parent = definition.parent;
    this.parameterNames = definition.parameterNames;
    this.parameterSlots = new ZPEVariable[this.parameterNames.size()];
    this.acceptInfiniteParams = definition.acceptInfiniteParams;
    this.isTestFunction = definition.isTestFunction;
    this.documentation = definition.documentation;
    this.scopeOwner = definition.scopeOwner;
    this.declaringStructure = definition.declaringStructure;

    if (definition.parameterMap.isEmpty()) {
      this.parameterMap = new HashMap<>(0);
      this.parameterTemplateMap = null;
    } else {
      // The capacity is one and a half times the definition's parameter count, with a floor of
      // four: 4 parameters give 4 + 2 = 6, and 1 parameter gives 4. The definition's own map is
      // kept as a template and is not copied.
      int initialCapacity = Math.max(4, definition.parameterMap.size() + (definition.parameterMap.size() >> 1));
      this.parameterMap = new HashMap<>(initialCapacity);
      this.parameterTemplateMap = definition.parameterMap;
    }

    // Each invocation starts with its own empty local variable map.
    this.variableMap = new HashMap<>(0);
  }

  private void detachParameterNames() {
    // This is a reference comparison, so the list is copied only while it is still the shared one.
    // Later additions go to the private list.
    if (parameterNames == definition.parameterNames) {
      parameterNames = new ArrayList<>(parameterNames);
    }
  }

  @Override
  void addParameter(String identifier) throws ZPERuntimeException {
    detachParameterNames();
    super.addParameter(identifier);
  }

  @Override
  public void addParameter(String identifier, byte type) throws ZPERuntimeException {
    detachParameterNames();
    super.addParameter(identifier, type);
  }

  @Override
  public void addParameter(String identifier, byte type, String objectDef) throws ZPERuntimeException {
    detachParameterNames();
    super.addParameter(identifier, type, objectDef);
  }

  @Override
  public void addParameter(String identifier, ZPETypeDescriptor typeDescriptor) throws ZPERuntimeException {
    detachParameterNames();
    super.addParameter(identifier, typeDescriptor);
  }

  @Override
  public ZPEFunction createInvocation() throws ZPERuntimeException {
    return new ZPEFunctionInvocation(definition);
  }

  @Override
  public ZPEFunction copyOfMe() {
    // Returns the original definition rather than this invocation.
    return definition;
  }
}
