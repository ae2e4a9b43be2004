package solnotra.zpe.gui;

import solnotra.codeeditor.CodeEditorView;
import solnotra.codeeditor.CodeSyntaxModel;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;

import java.util.Map;

import javax.swing.text.SimpleAttributeSet;

/**
 * The code editor for YASS: it highlights the words of {@link ZPEKit#getKeywordSet} (keywords,
 * types, built-in functions and structures, directives, true/false/null), "$" variables, "//" and
 * "/* *&#47;" comments and strings in either quote, and offers those words for completion. Linked
 * objects of a host program and the modules of a runtime can be added to its words.
 */
public class YASSCodeEditor extends CodeEditorView {

    /**
     * Creates an editor with the YASS words.
     *
     * @param darkMode true to use the dark colours whatever the global dark-mode setting
     */
    public YASSCodeEditor(boolean darkMode) {
        syntax.setVariableDelimiters("$");
        syntax.setQuoteDelimiters("\"'");
        syntax.setContextSeparator("->");
        Map<String, SimpleAttributeSet> words = ZPEKit.getKeywordSet(this);
        words.forEach((word, attributes) -> {
            syntax.addKeyword(word, styleOf(attributes));
            addCompletion(word);
        });
        if (darkMode) {
            setDarkPalette();
        }
    }

    /**
     * Creates an editor with the YASS words and the modules of the given runtime.
     *
     * @param darkMode true to use the dark colours whatever the global dark-mode setting
     * @param runtime  the runtime whose modules are highlighted
     */
    public YASSCodeEditor(boolean darkMode, ZPERuntimeEnvironment runtime) {
        this(darkMode);
        addRuntimeStructures(runtime);
    }

    private CodeSyntaxModel.Style styleOf(SimpleAttributeSet attributes) {
        if (attributes == DEFAULT_TYPE) {
            return CodeSyntaxModel.Style.TYPE;
        } else if (attributes == DEFAULT_KEYWORD) {
            return CodeSyntaxModel.Style.KEYWORD;
        } else if (attributes == DEFAULT_NULL) {
            return CodeSyntaxModel.Style.NULL;
        } else if (attributes == DEFAULT_BOOLEAN) {
            return CodeSyntaxModel.Style.BOOLEAN;
        } else if (attributes == DEFAULT_VAR) {
            return CodeSyntaxModel.Style.VARIABLE;
        } else if (attributes == DEFAULT_DOC) {
            return CodeSyntaxModel.Style.DOC;
        } else if (attributes == DEFAULT_PREDEFINED_FUNCTION) {
            return CodeSyntaxModel.Style.FUNCTION;
        }
        return CodeSyntaxModel.Style.SPECIAL;
    }

    /**
     * Highlights a host program's object under its id, and its public members after "id->".
     */
    public void addLinkedObjectVariable(ZPEObject object) {
        syntax.addKeyword(object.getId(), CodeSyntaxModel.Style.VARIABLE);
        addCompletion(object.getId());
        for (String member : object.getProperties()) {
            syntax.addContextualKeyword(object.getId(), member, CodeSyntaxModel.Style.FUNCTION);
        }
        rehighlight();
    }

    /**
     * Highlights the names of the runtime's modules.
     */
    public void addRuntimeStructures(ZPERuntimeEnvironment runtime) {
        Map<String, ?> modules = ZPEKit.getRuntimeModules(runtime);
        if (modules == null) {
            return;
        }
        for (String module : modules.keySet()) {
            syntax.addKeyword(module, CodeSyntaxModel.Style.SPECIAL);
            addCompletion(module);
        }
        rehighlight();
    }
}
