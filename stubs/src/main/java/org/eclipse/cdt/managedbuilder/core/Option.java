/* Stand-in for Eclipse CDT (served by no registry): only the members that the plug-in and the host example call. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * An option of one configuration's tool chain or tool. Its type and value fall back to the option
 * it derives from: the created option's superclass, or the definition's superclass chain.
 */
final class Option implements IOption {
    /**
     * Only these eight valueType names map to their own types here, and any other name, such as
     * includeFiles or libPaths, is read as STRING in this stub, unlike CDT, which gives those
     * names their own value types.
     */
    private static final String[] TYPES = { "boolean", "enumerated", "string", "stringList", "includePath",
            "definedSymbols", "libs", "userObjs" };
    private final String id;
    private final IConfigurationElement definition;
    final Option superOption;
    Integer valueType;
    Object value;

    Option(IConfigurationElement definition) {
        this.id = definition.getAttribute("id");
        this.definition = definition;
        this.superOption = null;
    }

    Option(Option superOption, String id) {
        this.id = id;
        this.definition = null;
        this.superOption = superOption;
    }

    @Override
    public String getId() {
        return id;
    }

    boolean isA(String superClassId) {
        return id.equals(superClassId) || (definition != null ? Definitions.isA(definition, superClassId)
                : superOption.isA(superClassId));
    }

    int getValueType() {
        if (valueType != null) {
            return valueType;
        }
        if (superOption != null) {
            return superOption.getValueType();
        }
        String type = Definitions.attribute(definition, "valueType");
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(type)) {
                return i;
            }
        }
        return STRING;
    }

    @Override
    public void setValueType(int type) {
        valueType = type;
    }

    private Object value() {
        if (value != null) {
            return value;
        }
        if (superOption != null) {
            return superOption.value();
        }
        for (IConfigurationElement e = definition; e != null; e = Definitions.superOf(e)) {
            if (e.getAttribute("defaultValue") != null) {
                return e.getAttribute("defaultValue");
            }
            List<IConfigurationElement> values = List.of(e.getChildren("listOptionValue"));
            if (!values.isEmpty()) {
                return values.stream().map(v -> v.getAttribute("value")).toArray(String[]::new);
            }
        }
        return null;
    }

    @Override
    public String getStringValue() throws BuildException {
        if (getValueType() >= STRING_LIST) {
            throw new BuildException(id + " holds a list");
        }
        Object v = value();
        return v instanceof String[] ? String.join(" ", (String[]) v) : v == null ? "" : (String) v;
    }

    @Override
    public String[] getBasicStringListValue() throws BuildException {
        if (getValueType() < STRING_LIST) {
            throw new BuildException(id + " holds no list");
        }
        Object v = value();
        return v instanceof String[] ? ((String[]) v).clone() : v == null ? new String[0] : new String[] { (String) v };
    }

    @Override
    public void setValue(String value) throws BuildException {
        this.value = value;
    }

    @Override
    public void setValue(String[] value) throws BuildException {
        this.value = value.clone();
    }
}
