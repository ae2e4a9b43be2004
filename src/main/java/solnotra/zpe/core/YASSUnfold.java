/*
 * Turns a compiled YASS syntax tree into English descriptions in three forms. The forms are a flat
 * list of sentences (explain), a tree of chunks that keeps nesting (structured), and a module,
 * structure, function and test report in plain text or HTML (render). Every form walks sibling
 * chains through next, and child chains through left, middle or an IAST held in value, switching
 * on the numeric node type. explainStatement and explainExpression build the sentence text. A set
 * of pattern detectors replaces a function's step-by-step text with a one-line algorithm summary
 * when the body matches a known shape. The asHtml field is shared state read while wording is
 * built, so each entry point sets it before walking.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.CompileException;

import java.util.ArrayList;
import java.util.List;

/**
 * Transforms the Abstract Syntax Tree produced by the YASS compiler into a natural
 * language explanation of what the application is intended to do.
 * <p>
 * The unfolder is descriptive rather than interpretive: it explains the source in terms
 * of programming concepts such as modules, structures, interfaces, functions, tests,
 * branching, loops, assignment, expressions, and imports without executing the application.
 */

class YASSUnfold {

    /**
     * Read only by emphasise and literal. When true, names are wrapped in em tags and literals are
     * HTML-escaped. It persists between calls, so explain(IAST) uses whatever mode the previous
     * call left.
     */
    private boolean asHtml;

    /**
     * Converts a compiled AST into nested explanations while retaining the source hierarchy.
     */
    ArrayList<YASSUnfoldChunk> structured(IAST program) {
        // Chunk text is kept plain; the root node itself is never described, only the chain after
        // it.
        asHtml = false;
        return chunks(program == null ? null : program.next);
    }

    /**
     * Builds one chunk per described statement in the sibling chain, recursing into each
     * statement's child chains so the chunk tree mirrors the source nesting.
     */
    private ArrayList<YASSUnfoldChunk> chunks(IAST first) {
        ArrayList<YASSUnfoldChunk> result = new ArrayList<>();

        for (IAST node = first; node != null; node = node.next) {
            // Computed before the children so an undescribed node can be dropped below, together
            // with any children gathered for it.
            String description = explainStatement(node);
            ArrayList<YASSUnfoldChunk> children = new ArrayList<>();

            switch (node.type) {
                // These types keep their contents in an IAST stored in value. child returns null
                // when value holds something else, which yields no children.
                case -29, -20, -17, 64 -> children.addAll(chunks(child(node.value)));
                case -22, 12, 30, 31, 52, 112 -> children.addAll(chunks(node.left));
                // The first node of the left chain is skipped, matching explainFor and
                // explainForTo, which also read the body from left.next.
                case 32, 33 -> children.addAll(chunks(node.left == null ? null : node.left.next));
                case 61 -> children.addAll(chunks(node.middle));
                // The true branch comes from left; the middle chain holds the else-if and else
                // branches, each shown as a labelled child chunk with its own nested statements.
                case 21 -> {
                    children.addAll(chunks(node.left));
                    for (IAST branch = node.middle; branch != null; branch = branch.next) {
                        // A branch of type 23 carries its own condition in value and is labelled
                        // with it; any other branch type is treated as a plain otherwise.
                        children.add(chunk(branch,
                                branch.type == 23 ? "otherwise, checks whether " + explainExpression(child(branch.value)) : "otherwise",
                                chunks(branch.left)));
                    }
                }
                // Each case branch in the value chain becomes a labelled chunk. branch.value is
                // printed as is, so a case value of 3 gives the label when the value is 3.
                case 24 -> {
                    for (IAST branch = child(node.value); branch != null; branch = branch.next) {
                        children.add(chunk(branch, "when the value is " + branch.value, chunks(branch.left)));
                    }
                    // The default branch is the middle chain itself, with no branch node, so a
                    // bare node anchors it and the label is kept whatever the first statement is.
                    if (node.middle != null) children.add(chunk(new IAST(), "otherwise", chunks(node.middle)));
                }
                // The try body is left; a non-null middle chain is treated as the error handler
                // and shown under its own label.
                case 75 -> {
                    children.addAll(chunks(node.left));
                    if (node.middle != null) children.add(chunk(new IAST(), "if an error occurs", chunks(node.middle)));
                }
                default -> {
                }
            }

            // explainStatement returns an empty string for unhandled types, so those nodes and
            // their gathered children never appear in the result.
            if (description != null && !description.isBlank()) {
                result.add(chunk(node, description, children));
            }
        }

        return result;
    }

    /**
     * Builds a chunk whose short text is a one-line heading for container types. When there are
     * children, the long text is that heading followed by each child's long text, so it repeats
     * the nesting already held in the chunk list.
     */
    private YASSUnfoldChunk chunk(IAST node, String description, ArrayList<YASSUnfoldChunk> children) {
        String shortDescription = description;

        switch (node.type) {
            case -29, 64 -> {
                // Types 64 and -29 share this case: 64 is worded as a structure and may name the
                // parent found in middle.id; -29 is worded as an interface.
                shortDescription = "defines the " + (node.type == 64 ? "structure" : "interface") + " '" + node.id + "'";
                if (node.type == 64 && node.middle != null && node.middle.id != null && !node.middle.id.isEmpty()) {
                    shortDescription += " inheriting from '" + node.middle.id + "'";
                }
            }
            // Unlike the flat explanation, the heading uses the compact signature, for example
            // defines the function 'add'(a, b).
            case 12, 112 -> shortDescription = "defines the function '" + safeName(node.id, "anonymous function") + "'" + functionSignature(node);
            case -22 -> shortDescription = "defines the test '" + node.id + "'";
            case -17 -> shortDescription = "defines the module '" + safeName(node.id, "anonymous module") + "'";
            case 21 -> shortDescription = "checks whether " + explainExpression(child(node.value));
            case 24 -> shortDescription = "selects a branch using " + (node.id == null ? "a value" : emphasise(node.id));
            case 30 -> shortDescription = "repeats while " + explainExpression(child(node.value));
            case 31 -> shortDescription = "repeats until " + explainExpression(child(node.value));
            case 52 -> shortDescription = "runs at least once, then repeats while " + explainExpression(child(node.value));
            case 75 -> shortDescription = "attempts the following code and handles errors";
            case 32, 33, 61 -> {
                // Branch labels such as "otherwise" do not contain the loop body part
                int end = description.indexOf("; on every pass");
                // Cuts the body part out of the loop sentence. For example, loops i from 0 towards
                // 10; on every pass the program prints i becomes loops i from 0 towards 10.
                if (end >= 0) shortDescription = description.substring(0, end);
            }
            case -20 -> shortDescription = "creates a scoped block";
            default -> {
            }
        }

        // With children, the long text is rebuilt from them and the description passed in is
        // dropped. Without children, the full statement sentence is kept as the long text.
        if (!children.isEmpty()) {
            StringBuilder detailed = new StringBuilder(shortDescription);
            for (YASSUnfoldChunk nested : children) {
                detailed.append("\n\n").append(nested.getLongDescription());
            }

            // The lead-in goes straight after the heading and before the first child. For example,
            // checks whether x is greater than 1 becomes checks whether x is greater than 1. If
            // true:, followed by a blank line and the body text.
            if (node.type == 21) {
                detailed.insert(shortDescription.length(), ". If true:");
            } else if (node.type == 12 || node.type == 112) {
                detailed.insert(shortDescription.length(), ". When called:");
            }

            description = detailed.toString();
        }

        return new YASSUnfoldChunk(node, shortDescription, description, children);
    }

    /**
     * Compiles YASS source and returns a description of the application it represents.
     *
     * @param code the YASS source code to compile and describe
     * @return a list of natural language statements describing the application
     * @throws CompileException if the supplied source cannot be compiled
     */
    ArrayList<String> explain(String code) throws CompileException {
        return explain(code, false);
    }

    /**
     * Compiles YASS source and returns a description of the application it represents.
     *
     * @param code   the YASS source code to compile and describe
     * @param asHtml whether symbols should be emphasised using HTML for later output
     * @return a list of natural language statements describing the application
     * @throws CompileException if the supplied source cannot be compiled
     */
    ArrayList<String> explain(String code, boolean asHtml) throws CompileException {
        // A new compiler is created per call. A CompileException stops here before the mode flag
        // changes.
        YASSCompiler compiler = new YASSCompiler();
        IAST result = compiler.compile(code);
        // Must be set before traverse, because emphasise and literal read it while the sentences
        // are being built.
        this.asHtml = asHtml;
        // The compiled root is skipped; its next chain holds the top-level statements.
        ArrayList<String> results = traverse(result.next);
        // Turns any platform line separator inside a description into a br tag, so multi-line text
        // stays on separate lines in HTML.
        if (this.asHtml) {
            results.replaceAll(s -> s.replace(System.lineSeparator(), "<br>"));
        }

        return results;
    }

    /**
     * Returns a natural language description of an already-compiled AST.
     *
     * @param node the root of a YASS AST
     * @return a list of natural language statements describing the application
     */
    ArrayList<String> explain(IAST node) {
        // Unlike the other entry points, this leaves asHtml unchanged and describes the node
        // given, including the root itself, rather than starting at next.
        return traverse(node);
    }

    /**
     * Compiles YASS source and renders a modular report for the source hierarchy.
     *
     * @param code   the YASS source code to compile and describe
     * @param asHtml whether the report should be returned as HTML
     * @return a natural language report of modules, structures, functions, and tests
     * @throws CompileException if the supplied source cannot be compiled
     */
    String render(String code, boolean asHtml) throws CompileException {
        YASSCompiler compiler = new YASSCompiler();
        IAST result = compiler.compile(code);
        return render(result, asHtml);
    }

    /**
     * Returns a modular natural language report for an already-compiled AST.
     *
     * @param code the root of a YASS AST
     * @param html whether the report should be returned as HTML
     * @return a hierarchical natural language application explanation
     */
    String render(IAST code, boolean html) {
        // Forced off so names come out unmarked. renderHtml escapes everything once; with em tags
        // already added they would be escaped into visible text.
        asHtml = false;

        // Like the other entry points, the compiled root is skipped and only its next chain is
        // reported.
        UnfoldNode program = buildProgram(code == null ? null : code.next);
        return html ? renderHtml(program) : renderPlainText(program);
    }

    /**
     * Builds the report tree under a single PROGRAM root with fixed name and summary and no module
     * or structure context.
     */
    private UnfoldNode buildProgram(IAST code) {
        UnfoldNode program = new UnfoldNode(
                UnfoldKind.PROGRAM,
                "YASS program",
                "Contains the following compiled definitions and executable code.",
                null,
                null);

        addChildren(program, code, null, null);
        return program;
    }

    /**
     * Fills parent from one sibling chain. Modules and structures recurse with their name as
     * context, records, functions and tests become leaf nodes, and all other statements are merged
     * into one CODE node.
     */
    private void addChildren(UnfoldNode parent, IAST code, String module, String structure) {
        // Gathers the described statements of this level only; nested definitions get their own
        // CODE node inside their own container.
        ArrayList<String> executable = new ArrayList<>();

        for (IAST current = code; current != null; current = current.next) {
            if (current.type == -17) {
                String name = safeName(current.id, "anonymous module");
                UnfoldNode child = new UnfoldNode(UnfoldKind.MODULE,
                        name,
                        "Groups related structures, functions and executable code.",
                        name,
                        null);

                // A module starts a fresh context: the structure context is reset to null for
                // everything inside it.
                addChildren(child, child(current.value), name, null);
                parent.children.add(child);
            } else if (current.type == 64) {
                String name = safeName(current.id, "anonymous structure");
                // A non-empty parent id in middle switches the summary to the inheritance wording.
                String parentName = current.middle == null ? null : current.middle.id;
                String summary = parentName != null && !parentName.isEmpty()
                        ? "Defines an object inheriting from '" + parentName + "'."
                        : "Defines an object with state and behaviour.";

                UnfoldNode child = new UnfoldNode(UnfoldKind.STRUCTURE, name, summary, module, name);
                // The module context is passed on, so members of a structure inside module Geo
                // carry both names in their parent line.
                addChildren(child, child(current.value), module, name);
                parent.children.add(child);
            } else if (current.type == 110) {
                parent.children.add(new UnfoldNode(UnfoldKind.RECORD,
                        safeName(current.id, "anonymous record"),
                        "Defines a record for storing related fields.",
                        module,
                        structure));
            } else if (current.type == 12 || current.type == 112) {
                // Function and test bodies are not recursed into; their content is condensed into
                // the summary by compactFunctionSummary.
                UnfoldNode function = new UnfoldNode(UnfoldKind.FUNCTION,
                        safeName(current.id, "anonymous function"),
                        compactFunctionSummary(current),
                        module,
                        structure);
                function.signature = functionSignature(current);
                parent.children.add(function);
            } else if (current.type == -22) {
                UnfoldNode test = new UnfoldNode(UnfoldKind.TEST,
                        safeName(current.id, "anonymous test"),
                        compactFunctionSummary(current),
                        module,
                        structure);
                test.signature = functionSignature(current);
                parent.children.add(test);
            } else {
                String description = explainStatement(current);
                if (description != null && !description.isBlank()) {
                    executable.add(description);
                }
            }
        }

        if (!executable.isEmpty()) {
            // Inserted at index 0 so the level's executable code is listed before its definitions,
            // even though it was gathered from the whole chain.
            parent.children.add(0, new UnfoldNode(UnfoldKind.CODE,
                    "Executable code",
                    compactActions(executable),
                    module,
                    structure));
        }
    }

    /**
     * Produces a one- or two-sentence summary for the report. A recognised algorithm is used
     * first, then the single action when there is only one, and otherwise counts of statement
     * kinds with an optional return clause.
     */
    private String compactFunctionSummary(IAST function) {
        String semantic = explainFunctionSemantics(function);
        if (semantic != null) {
            return capitaliseSentence(semantic) + ".";
        }

        // Only used for its size and the one-action case; the loop below scans the same top-level
        // chain directly.
        ArrayList<String> actions = traverse(function.left);

        if (actions.isEmpty()) {
            return "Contains no described executable statements.";
        }

        if (actions.size() == 1) {
            return capitaliseSentence(actions.get(0)) + ".";
        }

        // Counting uses the same type groups that explainStatement sends to loops, conditionals,
        // printing, calls and returns. Only top-level statements are counted, so a loop inside an
        // if counts only as a condition.
        int loops = 0;
        int conditions = 0;
        int output = 0;
        int calls = 0;
        IAST returnNode = null;

        for (IAST statement = function.left; statement != null; statement = statement.next) {
            if (statement.type == 30 || statement.type == 31
                    || statement.type == 52 || statement.type == 32
                    || statement.type == 33 || statement.type == 61) {
                loops++;
            } else if (statement.type == 21 || statement.type == 24) {
                conditions++;
            } else if (statement.type == 127) {
                output++;
            } else if (statement.type == 3) {
                calls++;
            } else if (statement.type == 84) {
                // Overwritten on each return found, so the last top-level return supplies the
                // Returns clause.
                returnNode = statement;
            }
        }

        ArrayList<String> facts = new ArrayList<>();
        // For example, two while loops and one print give Processes values using 2 loops and
        // produces output.
        if (loops > 0) facts.add("processes values using " + quantity(loops, "loop"));
        if (conditions > 0) facts.add("makes decisions using " + quantity(conditions, "conditional branch"));
        if (calls > 0) facts.add("calls " + quantity(calls, "other function"));
        if (output > 0) facts.add("produces output");

        StringBuilder summary = new StringBuilder();

        if (!facts.isEmpty()) {
            summary.append(capitaliseSentence(naturalList(facts))).append(".");
        } else {
            // Reached when no counted kind is present. The number is the count of described
            // statements, not of all nodes in the chain.
            summary.append("Performs ").append(actions.size()).append(" operations.");
        }

        // A return with no value in left adds nothing, so a bare return leaves the summary without
        // a Returns clause.
        if (returnNode != null && returnNode.left != null) {
            summary.append(" Returns ").append(explainExpression(returnNode.left)).append(".");
        }

        return summary.toString();
    }

    /**
     * Builds a compact signature from the value chain and returnTypes, turning type codes into
     * text through YASSByteCodes.symbolToString. Two untyped parameters a and b with no return
     * types give (a, b).
     */
    private String functionSignature(IAST function) {
        ArrayList<String> parameters = new ArrayList<>();
        IAST current = child(function.value);

        // A leading -5 node is skipped; other chains start directly with the first parameter.
        if (current != null && current.type == -5) {
            current = current.next;
        }

        YASSByteCodes byteCodes = new YASSByteCodes();

        for (; current != null; current = current.next) {
            String type = null;
            String name;

            // For -13, the name is left.id when left is present and the type is read from
            // middle.type. Type 16 takes its name from middle.id instead.
            if (current.type == -13) {
                name = current.left == null ? current.id : current.left.id;
                if (current.middle != null) type = byteCodes.symbolToString(current.middle.type);
            } else if (current.type == 16) {
                name = current.middle == null ? current.id : current.middle.id;
            } else {
                name = current.id;
            }

            // Parameters whose name is null or blank are left out instead of printing an empty
            // slot.
            if (name != null && !name.isBlank()) {
                parameters.add(type == null ? name : type + " " + name);
            }
        }

        StringBuilder signature = new StringBuilder("(")
                .append(String.join(", ", parameters))
                .append(")");

        if (function.returnTypes != null && function.returnTypes.length > 0) {
            ArrayList<String> returns = new ArrayList<>();
            for (byte returnType : function.returnTypes) {
                returns.add(byteCodes.symbolToString(returnType));
            }
            // Each return type is written after an arrow, joined with a vertical bar between
            // alternatives.
            signature.append(" → ").append(String.join(" | ", returns));
        }

        return signature.toString();
    }

    /**
     * Shows at most the first three actions and condenses the rest into a count. Five actions give
     * the first three joined and then Also performs 2 additional operations.
     */
    private String compactActions(List<String> actions) {
        int limit = Math.min(actions.size(), 3);
        ArrayList<String> compact = new ArrayList<>();

        for (int i = 0; i < limit; i++) {
            compact.add(actions.get(i));
        }

        String result = capitaliseSentence(naturalList(compact)) + ".";

        if (actions.size() > limit) {
            // The singular form is chosen when exactly one action is left over.
            result += " Also performs " + (actions.size() - limit) + " additional " + ((actions.size() - limit) == 1 ? "operation." : "operations.");
        }

        return result;
    }

    /**
     * Pluralises simply: quantity(2, "conditional branch") gives 2 conditional branches and
     * quantity(3, "other function") gives 3 other functions, while a count of 1 keeps the noun
     * unchanged.
     */
    private String quantity(int count, String noun) {
        if (count == 1) return count + " " + noun;
        return count + " " + noun + (noun.endsWith("branch") ? "es" : "s");
    }

    /**
     * Also replaces whitespace-only names, not just null.
     */
    private String safeName(String name, String fallback) {
        return name == null || name.isBlank() ? fallback : name;
    }

    /**
     * Only the first character is changed, and null or blank input gives an empty string rather
     * than null.
     */
    private String capitaliseSentence(String value) {
        if (value == null || value.isBlank()) return "";
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Writes a fixed header and the root summary, then each top-level node at depth zero.
     */
    private String renderPlainText(UnfoldNode root) {
        StringBuilder output = new StringBuilder();
        output.append("YASS UNFOLD REPORT").append(System.lineSeparator());
        output.append("==================").append(System.lineSeparator());
        output.append(root.summary).append(System.lineSeparator()).append(System.lineSeparator());

        for (UnfoldNode child : root.children) {
            renderPlainNode(child, 0, output);
        }

        // Strips the blank line left after the last node.
        return output.toString().stripTrailing();
    }

    /**
     * Writes the kind in upper case with the name, then optional signature, summary and context
     * lines, each indented two spaces more than the heading, and recurses with one more level of
     * indent.
     */
    private void renderPlainNode(UnfoldNode node, int depth, StringBuilder output) {
        String indent = "  ".repeat(depth);

        output.append(indent).append(node.kind.name()).append(": ").append(node.name).append(System.lineSeparator());
        if (node.signature != null) {
            output.append(indent).append("  Signature: ").append(node.signature).append(System.lineSeparator());
        }
        output.append(indent).append("  ").append(node.summary).append(System.lineSeparator());
        String parent = parentDescription(node);
        // Left out for nodes that have no module or structure context to report.
        if (!parent.isEmpty()) output.append(indent).append("  — ").append(parent).append(System.lineSeparator());
        output.append(System.lineSeparator());

        for (UnfoldNode child : node.children) {
            renderPlainNode(child, depth + 1, output);
        }
    }

    /**
     * Top-level nodes start at h2 because h1 is used for the report title.
     */
    private String renderHtml(UnfoldNode root) {
        StringBuilder output = new StringBuilder();
        output.append("<article class=\"yass-unfold\">")
                .append("<h1>YASS Unfold report</h1>")
                .append("<p>").append(escapeHtml(root.summary)).append("</p>");

        for (UnfoldNode child : root.children) {
            renderHtmlNode(child, 2, output);
        }

        output.append("</article>");
        return output.toString();
    }

    private void renderHtmlNode(UnfoldNode node, int headingLevel, StringBuilder output) {
        // Heading levels stop at h6. Since the clamped level plus one is passed on, nesting gives
        // h2, h3, h4, h5, h6 and then h6 for every deeper level.
        int level = Math.min(headingLevel, 6);

        // The section class uses the lower-cased kind, for example unfold-function.
        output.append("<section class=\"unfold-").append(node.kind.name().toLowerCase()).append("\">")
                .append("<h").append(level).append(">")
                .append(escapeHtml(title(node.kind))).append(": ").append(escapeHtml(node.name))
                .append("</h").append(level).append(">");
        if (node.signature != null) {
            output.append("<p class=\"unfold-signature\"><code>").append(escapeHtml(node.signature)).append("</code></p>");
        }
        output.append("<p>").append(escapeHtml(node.summary)).append("</p>");
        String parent = parentDescription(node);
        if (!parent.isEmpty()) {
            output.append("<p class=\"unfold-parent\"><small>").append(escapeHtml(parent)).append("</small></p>");
        }

        for (UnfoldNode child : node.children) {
            renderHtmlNode(child, level + 1, output);
        }

        output.append("</section>");
    }

    /**
     * Turns an enum name into title case, for example FUNCTION gives Function.
     */
    private String title(UnfoldKind kind) {
        String value = kind.name().toLowerCase();
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Builds the context line. A function in structure Shape of module Geo gives In structure
     * Shape, module Geo. A structure never reports itself as its own context, and a module never
     * reports itself as its own module.
     */
    private String parentDescription(UnfoldNode node) {
        if (node.structure != null && node.module != null && node.kind != UnfoldKind.STRUCTURE) {
            return "In structure " + node.structure + ", module " + node.module;
        }
        if (node.structure != null && node.kind != UnfoldKind.STRUCTURE) {
            return "In structure " + node.structure;
        }
        // Structures reach this check and get In module Geo when defined inside a module.
        if (node.module != null && node.kind != UnfoldKind.MODULE) {
            return "In module " + node.module;
        }
        return "";
    }

    /**
     * Null gives an empty string so callers can append without checks.
     */
    private String escapeHtml(String value) {
        if (value == null) return "";
        // The ampersand is replaced first; otherwise the ampersands of the entities added
        // afterwards would be escaped a second time.
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * One constant per report node kind. The name is shown in plain text, title-cased in HTML
     * headings and used lower-cased in CSS classes.
     */
    private enum UnfoldKind {
        PROGRAM,
        MODULE,
        STRUCTURE,
        RECORD,
        FUNCTION,
        TEST,
        CODE
    }

    /**
     * A report tree node. Context, name and summary are fixed at creation, while children are
     * appended by addChildren.
     */
    private static final class UnfoldNode {
        private final UnfoldKind kind;
        private final String name;
        private final String summary;
        private final String module;
        private final String structure;
        private final ArrayList<UnfoldNode> children = new ArrayList<>();
        /**
         * Set after construction, and only for functions and tests; null suppresses the signature
         * line in both renderers.
         */
        private String signature;

        private UnfoldNode(UnfoldKind kind, String name, String summary, String module, String structure) {
            this.kind = kind;
            this.name = name;
            this.summary = summary;
            this.module = module;
            this.structure = structure;
        }
    }

    /**
     * Describes each statement in a sibling chain without descending. Nested bodies are covered
     * because the explain methods call traverse on their own child chains.
     */
    private ArrayList<String> traverse(IAST node) {
        ArrayList<String> output = new ArrayList<>();

        for (IAST current = node; current != null; current = current.next) {
            String description = explainStatement(current);
            if (description != null && !description.isBlank()) output.add(description);
        }

        return output;
    }

    /**
     * Dispatches a statement node to its describer by type. Containers such as loops, conditionals
     * and blocks recurse through traverse, so their whole body ends up inline in one sentence.
     */
    private String explainStatement(IAST node) {
        switch (node.type) {
            case -17 -> {
                return explainModule(node);
            }
            case 64 -> {
                return explainStructure(node);
            }
            case -29 -> {
                return explainInterface(node);
            }
            case 110 -> {
                return explainRecord(node);
            }
            case 12, 112 -> {
                return explainFunction(node);
            }
            case -22 -> {
                return explainTest(node);
            }
            case 114 -> {
                return "makes " + emphasise(node.id) + " available in the global scope";
            }
            case 82 -> {
                return "imports the '" + literal(node.id) + "' library";
            }
            case 16, 105 -> {
                return explainAssignment(node);
            }
            case 48 -> {
                return explainNumericAssignment(node, "adds");
            }
            case 49 -> {
                return explainNumericAssignment(node, "subtracts");
            }
            case 102 -> {
                return explainNumericAssignment(node, "multiplies");
            }
            case 103 -> {
                return explainNumericAssignment(node, "divides");
            }
            case 104 -> {
                return explainNumericAssignment(node, "raises");
            }
            case 44, 45 -> {
                // Types 44 and 45 share the wording, as do 46 and 47, so both variants of each
                // read the same.
                return "increments " + explainExpression(node.left);
            }
            case 46, 47 -> {
                return "decrements " + explainExpression(node.left);
            }
            case 15 -> {
                return "removes " + explainExpression(node.left);
            }
            case 127 -> {
                return explainPrint(node);
            }
            case 84 -> {
                return explainReturn(node);
            }
            case 3 -> {
                return "calls the " + explainFunctionCall(node);
            }
            case 21 -> {
                return explainIf(node);
            }
            case 24 -> {
                return explainWhen(node);
            }
            case 30 -> {
                return explainWhile(node);
            }
            case 52 -> {
                return explainDo(node);
            }
            case 31 -> {
                return explainUntil(node);
            }
            case 32 -> {
                return explainFor(node);
            }
            case 33 -> {
                return explainForTo(node);
            }
            case 61 -> {
                return explainEach(node);
            }
            case 75 -> {
                return explainTry(node);
            }
            case 85 -> {
                return "leaves the current loop or control structure";
            }
            case -20 -> {
                // The block's statements are held in value, like modules and structures.
                return "creates a scoped block in which the program " + joinActions(traverse(child(node.value)));
            }
            case 93 -> {
                return "asserts that " + explainExpression(child(node.value));
            }
            // An empty string marks an undescribed node; every caller drops blank descriptions.
            default -> {
                return "";
            }
        }
    }

    /**
     * Describes an expression node recursively. Operands come from left and right, and single
     * operands from the IAST in value.
     */
    private String explainExpression(IAST node) {
        // Lets callers pass missing operands or children without checks.
        if (node == null) return "no value";

        switch (node.type) {
            case 5, 6, 7 ->
                    { return literal(String.valueOf(node.value)); }
            // Only type 8 values are quoted; types 5, 6 and 7 are printed bare.
            case 8 -> { return "'" + literal(String.valueOf(node.value)) + "'"; }
            case 4, 87 -> { return emphasise(node.id); }
            case 11 -> { return explainAssociation(node); }
            case 10 -> { return "[" + explainParameters(child(node.value), null) + "]"; }
            case -11 -> { return explainExpression(node.left) + " converted to the requested type"; }
            case 91 -> { return "negative " + explainExpression(child(node.value)); }
            case 86 -> { return "not " + explainExpression(child(node.value)); }
            // These types only wrap another expression and add no words of their own.
            case -9, -8 ->
                    { return explainExpression(child(node.value)); }
            case 77 -> { return "the concatenation of " + explainExpression(node.left) + " and " + explainExpression(right(node)); }
            case 55 -> { return binary(node, "+"); }
            case 57 -> { return binary(node, "−"); }
            case 56 -> { return binary(node, "×"); }
            case 58 -> { return binary(node, "÷"); }
            case 59 -> { return binary(node, "modulo"); }
            case 60 -> { return binary(node, "to the power of"); }
            case -27 -> { return binary(node, "floor divided by"); }
            case 34 -> { return binary(node, "is equal to"); }
            case 35 -> { return binary(node, "is not equal to"); }
            case 40 -> { return binary(node, "is exactly equal to"); }
            case 41 -> { return binary(node, "is not exactly equal to"); }
            case 36 -> { return binary(node, "is greater than"); }
            case 37 -> { return binary(node, "is less than"); }
            case 38 -> { return binary(node, "is greater than or equal to"); }
            case 39 -> { return binary(node, "is less than or equal to"); }
            case 42 -> { return binary(node, "and"); }
            case 43 -> { return binary(node, "or"); }
            case 94 -> { return explainExpression(node.left) + " inherits from '" + literal(node.id) + "'"; }
            case -30 -> { return explainExpression(node.left) + " implements interface '" + literal(node.id) + "'"; }
            case -15 -> { return "the type of " + explainExpression(child(node.value)); }
            case -26 -> { return explainExpression(node.left) + " is of type '" + literal(node.id) + "'"; }
            case 14 -> { return "whether " + explainExpression(node.left) + " is set"; }
            case 13 -> { return "whether " + explainExpression(node.left) + " is empty"; }
            // Uses left when present and otherwise the child in value.
            case 95 -> { return "the number of elements in " + explainExpression(node.left != null ? node.left : child(node.value)); }
            case 16, 105 -> { return explainAssignment(node); }
            case 71 -> { return "the result returned by calling " + explainExpression(node.left); }
            case 18 -> { return "(" + explainExpression(child(node.value)) + ")"; }
            case 101 -> { return explainMatcher(node); }
            case 88 -> { return explainExpression(node.left) + " at index " + explainExpression(child(node.value)); }
            case 9 -> { return "an object"; }
            case -4 -> { return "null"; }
            case -3 -> { return "undefined"; }
            case 3 -> { return "the result returned by the " + explainFunctionCall(node); }
            case 65 -> { return "a new " + literal(node.id) + explainParameters(child(node.value), "actual"); }
            case 111 -> { return emphasise(node.id) + "." + (node.left == null ? "field" : literal(node.left.id)); }
            case 66 -> { return explainMemberAccess(node, "->"); }
            case 67 -> { return explainMemberAccess(node, "."); }
            default -> {
                // Fallback for types without their own wording: the node's id, then a nested IAST
                // in value, then the value text, and finally a generic phrase.
                if (node.id != null && !node.id.isBlank()) return emphasise(node.id);
                if (node.value instanceof IAST) return explainExpression((IAST) node.value);
                return node.value == null ? "an expression" : literal(String.valueOf(node.value));
            }
        }
    }

    /**
     * Joins the two operands with the operator text. For example, a node for x and 1 with + gives
     * x + 1.
     */
    private String binary(IAST node, String operator) {
        return explainExpression(node.left) + " " + operator + " " + explainExpression(right(node));
    }

    /**
     * The second operand is read from middle when set, otherwise from the node's next sibling.
     */
    private IAST right(IAST node) {
        return node.middle != null ? node.middle : node.next;
    }

    /**
     * A null-safe cast: any value that is not an IAST, null included, gives null, which the
     * explainers treat as absent.
     */
    private IAST child(Object value) {
        return value instanceof IAST ? (IAST) value : null;
    }

    /**
     * A null name becomes unnamed value. In HTML mode the name is escaped before being wrapped, so
     * markup in names stays as text.
     */
    private String emphasise(String value) {
        String safe = value == null ? "unnamed value" : value;
        return asHtml ? "<em>" + escapeHtml(safe) + "</em>" : safe;
    }

    /**
     * Null gives the text null in both modes; escaping happens only in HTML mode.
     */
    private String literal(String value) {
        if (value == null || !asHtml) return String.valueOf(value);
        return escapeHtml(value);
    }

    /**
     * Joins actions into a sequence. Three actions a, b and c give a, b, and then c; two give a,
     * and then b; none give the no-actions phrase so the sentence still ends sensibly.
     */
    private String joinActions(List<String> actions) {
        if (actions == null || actions.isEmpty()) return "performs no described actions";
        if (actions.size() == 1) return actions.get(0);

        StringBuilder output = new StringBuilder();
        for (int i = 0; i < actions.size(); i++) {
            if (i > 0) output.append(i == actions.size() - 1 ? ", and then " : ", ");
            output.append(actions.get(i));
        }
        return output.toString();
    }

    private String explainTypedParameter(IAST node) {
        return node.left == null ? emphasise(node.id) : emphasise(node.left.id);
    }

    /**
     * Lists the arguments or parameters in a chain. The kind picks the lead-in: null gives the
     * bare list, actual gives with, and any other value gives with parameters.
     */
    private String explainParameters(IAST node, String parameterKind) {
        // A leading -5 or -6 node is skipped before listing.
        if (node != null && (node.type == -5 || node.type == -6)) {
            node = node.next;
        }

        ArrayList<String> values = new ArrayList<>();
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == -13) {
                values.add(explainTypedParameter(current));
            } else if (current.type == -7) {
                // A -7 node is shown as a name followed by a note that more arguments may follow.
                values.add(emphasise(current.id) + " (and any additional arguments)");
            } else if (current.type == -10) {
                // A -10 node is shown as its id followed by as and its value.
                values.add(literal(current.id) + " as " + explainExpression(child(current.value)));
            } else {
                IAST value = child(current.value);
                // Other nodes are described by their child in value when present, otherwise by
                // themselves.
                values.add(explainExpression(value != null ? value : current));
            }
        }

        String parameters = naturalList(values);
        // An empty list gives an empty string whatever the kind, so a call with no arguments ends
        // right after the function name.
        if (parameterKind == null || values.isEmpty()) return parameters;
        return "actual".equals(parameterKind) ? " with " + parameters : " with parameters " + parameters;
    }

    /**
     * Uses a serial comma: a, b, and c for three items, a and b for two.
     */
    private String naturalList(List<String> values) {
        if (values.isEmpty()) return "";
        if (values.size() == 1) return values.get(0);
        if (values.size() == 2) return values.get(0) + " and " + values.get(1);
        return String.join(", ", values.subList(0, values.size() - 1))
                + ", and " + values.get(values.size() - 1);
    }

    /**
     * Reads the loop variable from value.value.left.id and the checked limit from
     * value.value.middle. When the inner node is missing, the outer child is described as the
     * limit instead.
     */
    private String explainFor(IAST node) {
        IAST condition = child(node.value);
        IAST loop = condition == null ? null : child(condition.value);
        String variable = loop != null && loop.left != null ? emphasise(loop.left.id) : "the loop variable";
        String limit = loop != null ? explainExpression(loop.middle) : explainExpression(condition);
        // Matches the chunk builder, which also starts the body at left.next.
        IAST body = node.left == null ? null : node.left.next;

        return "loops by updating " + variable + " on each pass while checking " + limit
                + "; on every pass the program " + joinActions(traverse(body));
    }

    /**
     * Reads the initialiser from middle.left, with the variable in its middle and the start value
     * in its value. The bound comes from the value wrapper's inner value, or from the raw value
     * when value is not an IAST.
     */
    private String explainForTo(IAST node) {
        IAST initialiser = node.middle == null ? null : node.middle.left;
        String variable = initialiser != null &&
                initialiser.middle != null ? emphasise(initialiser.middle.id) : "the local loop variable";
        String initialValue = initialiser == null ? "an initial value" : explainExpression(child(initialiser.value));
        IAST limitWrapper = child(node.value);
        String limit = limitWrapper == null ? literal(String.valueOf(node.value)) : explainExpression(child(limitWrapper.value));
        IAST body = node.left == null ? null : node.left.next;

        return "loops " + variable + " from " + initialValue + " towards " + limit
                + "; on every pass the program " + joinActions(traverse(body));
    }

    /**
     * The loop's left holds the iteration setup: its left is the iterable and its middle the
     * target. The body is the loop's middle chain.
     */
    private String explainEach(IAST node) {
        IAST assignment = node.left;
        IAST target = assignment == null ? null : assignment.middle;
        String variables = "each value";

        // A type-11 target names two variables, read from the value of its left and middle, for
        // example k and v.
        if (target != null && target.type == 11) {
            variables = emphasise(target.left == null ? null : String.valueOf(target.left.value)) + " and " +
                    emphasise(target.middle == null ? null : String.valueOf(target.middle.value));
        } else if (target != null) {
            variables = emphasise(String.valueOf(target.value));
        }

        String iterable = assignment == null ? "the iterable value" : explainExpression(assignment.left);
        return "iterates through " + iterable + ", assigning " + variables
                + "; on every pass the program " + joinActions(traverse(node.middle));
    }

    /**
     * The target name is picked in order: middle.id, then the middle expression, then the left
     * expression. The assigned value is always the child in value.
     */
    private String explainAssignment(IAST node) {
        String variable;

        if (node.middle != null && node.middle.id != null && !node.middle.id.isBlank()) {
            variable = emphasise(node.middle.id);

        } else if (node.middle != null) {
            variable = explainExpression(node.middle);

        } else {
            variable = explainExpression(node.left);
        }
        return "assigns " + explainExpression(child(node.value)) + " to " + variable;
    }

    /**
     * Words an update as operation, value, using, target. For example, a node with value 1 and
     * target x gives adds 1 using x.
     */
    private String explainNumericAssignment(IAST node, String operation) {
        return operation + " " + explainExpression(child(node.value)) + " using " + explainExpression(node.left);
    }

    private String explainFunctionCall(IAST node) {
        // Replaces each ~ in the call id with ::, and a missing id becomes unknown.
        String name = node.id == null ? "unknown" : node.id.replace("~", "::");
        return "'" + literal(name) + "' function" + explainParameters(child(node.value), "actual");
    }

    private String explainWhile(IAST node) {
        return "while " + explainExpression(child(node.value)) + ", the program "
                + joinActions(traverse(node.left)) + "; it repeats while that condition remains true";
    }

    private String explainDo(IAST node) {
        return "performs the following at least once: " + joinActions(traverse(node.left))
                + "; it then repeats while " + explainExpression(child(node.value));
    }

    private String explainUntil(IAST node) {
        return "until " + explainExpression(child(node.value)) + ", the program "
                + joinActions(traverse(node.left));
    }

    /**
     * The true branch comes from left, and each middle branch adds an else-if clause when of type
     * 23 or a plain otherwise clause for any other type.
     */
    private String explainIf(IAST node) {
        StringBuilder output = new StringBuilder("checks whether ").append(explainExpression(child(node.value)))
                .append("; if true, the program ").append(joinActions(traverse(node.left)));

        for (IAST branch = node.middle; branch != null; branch = branch.next) {
            if (branch.type == 23) {
                output.append("; otherwise, if ").append(explainExpression(child(branch.value)))
                        .append(", the program ").append(joinActions(traverse(branch.left)));
            } else {
                output.append("; otherwise, the program ").append(joinActions(traverse(branch.left)));
            }
        }

        return output.toString();
    }

    /**
     * Each case value in the value chain is printed through literal, and a non-null middle chain
     * becomes the otherwise clause.
     */
    private String explainWhen(IAST node) {
        StringBuilder output = new StringBuilder("selects a branch using ")
                .append(node.id == null ? "a value" : emphasise(node.id));

        for (IAST branch = child(node.value); branch != null; branch = branch.next) {
            output.append("; when it is ").append(literal(String.valueOf(branch.value))).append(", the program ")
                    .append(joinActions(traverse(branch.left)));
        }

        if (node.middle != null) {
            output.append("; otherwise, the program ").append(joinActions(traverse(node.middle)));
        }

        return output.toString();
    }

    private String explainFunction(IAST node) {
        IAST parameters = child(node.value);
        // The first node of the value chain is always skipped here, whereas functionSignature only
        // skips it when its type is -5.
        if (parameters != null) parameters = parameters.next;

        String semanticSummary = explainFunctionSemantics(node);
        // A recognised algorithm replaces the step-by-step body description rather than being
        // added to it.
        if (semanticSummary != null) {
            return "defines the function '" + literal(node.id) + "'"
                    + explainParameters(parameters, "formal")
                    + "; when called, it " + semanticSummary;
        }

        return "defines the function '" + literal(node.id) + "'"
                + explainParameters(parameters, "formal")
                + "; when called, it " + joinActions(traverse(node.left));
    }

    /**
     * Tries the algorithm detectors first, then checks each top-level type-61 loop for the
     * sequential-search shape; the first match is returned, and null means no pattern matched.
     */
    private String explainFunctionSemantics(IAST function) {
        String algorithm = explainKnownAlgorithm(function);
        if (algorithm != null) {
            return algorithm;
        }

        for (IAST statement = function.left; statement != null; statement = statement.next) {
            if (statement.type == 61) {
                String summary = explainSequentialSearch(statement);
                if (summary != null) {
                    return summary;
                }
            }
        }

        return null;
    }

    // Recognises common algorithms from characteristic library calls and node types in the body
    private String explainKnownAlgorithm(IAST function) {
        // Each test below counts over the whole body tree, nested statements and nested functions
        // included, so position inside the body does not matter.
        IAST body = function.left;
        ArrayList<String> behaviours = new ArrayList<>();

        // The additive-sequence check runs first and, when it matches, returns alone, skipping
        // every other detector.
        String additiveSequence = explainAdditiveSequence(function);
        if (additiveSequence != null) {
            return additiveSequence;
        }

        boolean convertsCharactersToNumbers =
                containsFunctionCall(body, "character_to_integer");
        boolean convertsNumbersToCharacters =
                containsFunctionCall(body, "integer_to_character");
        boolean iteratesCharacters =
                countNodesOfType(body, (byte) 61) > 0;
        boolean usesRepeatingKey =
                containsNodeType(body, (byte) 88)
                        && containsNodeType(body, (byte) 59)
                        && containsFunctionCall(body, "string_get_length");

        // The text-shift group needs both conversion calls and at least one type-61 loop. Its
        // checks run in order and the first match returns at once.
        if (convertsCharactersToNumbers
                && convertsNumbersToCharacters
                && iteratesCharacters) {
            if (containsNodeType(body, (byte) 12)
                    && usesRepeatingKey
                    && containsNodeType(body, (byte) 55)) {
                return "encrypts text using either a fixed Caesar-style "
                        + "character shift or a repeating key-derived shift, "
                        + "preserving spaces in the keyed mode";
            }
            // Once the first check fails, a repeating key together with a type-57 node is worded
            // as decryption, before the type-55 check.
            if (usesRepeatingKey && containsNodeType(body, (byte) 57)) {
                return "decrypts text by subtracting repeating key-derived "
                        + "character shifts from each non-space character";
            }
            if (usesRepeatingKey && containsNodeType(body, (byte) 55)) {
                return "encrypts text by adding repeating key-derived "
                        + "character shifts to each non-space character";
            }
            if (containsNodeType(body, (byte) 59)
                    && containsNodeType(body, (byte) 55)) {
                return "encrypts text using a Caesar-style fixed character "
                        + "shift, wrapping shifted character values within "
                        + "the supported alphabet";
            }
        }

        // Sums four loop types. For example, one type-32 loop and one type-30 loop give 2, which
        // with a swap call and no nested function meets the bubble sort test.
        int loops = countNodesOfType(body, (byte) 32)
                + countNodesOfType(body, (byte) 33)
                + countNodesOfType(body, (byte) 30)
                + countNodesOfType(body, (byte) 61);
        boolean swapsElements = containsFunctionCall(body, "list_swap_elements");
        boolean writesAtIndex = containsFunctionCall(body, "list_set_at_index");
        boolean slicesLists = containsFunctionCall(body, "list_slice");
        boolean hasNestedFunction = containsNodeType(body, (byte) 12);
        boolean comparesUsingOrderingRule = containsFunctionCall(body, "isBefore");
        boolean concatenatesDuringIteration = countNodesOfType(body, (byte) 61) > 0
                && containsNodeType(body, (byte) 77);

        // All six conditions must hold, for example at least two length calls, two type-30 loops
        // and four type-88 nodes.
        boolean buildsPrefixFallbackTable = writesAtIndex
                && countFunctionCalls(body, "string_get_length") >= 2
                && countNodesOfType(body, (byte) 30) >= 2
                && countNodesOfType(body, (byte) 88) >= 4
                && containsNodeType(body, (byte) 34)
                && containsNodeType(body, (byte) 84);

        // Unlike the checks above, these tests do not return at once; each match adds a phrase, so
        // one function can be described as several behaviours.
        if (swapsElements && loops >= 2 && !hasNestedFunction) {
            behaviours.add("sorts a collection using bubble sort by repeatedly comparing adjacent values and swapping those that are out of order");
        }

        if (writesAtIndex && countNodesOfType(body, (byte) 32) > 0
                && countNodesOfType(body, (byte) 30) > 0
                && comparesUsingOrderingRule
                && (containsNodeType(body, (byte) 47)
                || containsNodeType(body, (byte) 46))) {
            behaviours.add("sorts a collection using insertion sort by moving larger preceding values to make room for each element");
        }

        if (swapsElements && hasNestedFunction && countNodesOfType(body, (byte) 30) >= 2) {
            behaviours.add("sorts a collection using a partition-based quicksort process by selecting a pivot, moving values to the appropriate side and recursively sorting the partitions");
        }

        if (slicesLists && hasNestedFunction && countNodesOfType(body, (byte) 30) >= 3) {
            behaviours.add("sorts a collection using merge sort by recursively dividing it into smaller parts and merging those parts in order");
        }

        // Skipped when the body calls character_to_integer, so a text-shift body is not also
        // described as plain concatenation.
        if (concatenatesDuringIteration && !convertsCharactersToNumbers) {
            behaviours.add("concatenates the iterated elements into a string");
        }

        if (buildsPrefixFallbackTable) {
            behaviours.add("searches the resulting text for the first occurrence of a pattern using Knuth-Morris-Pratt matching, building a longest-prefix-suffix table to avoid rechecking text after mismatches and returning the match position or -1 when absent");
        }

        // The graph check needs the key, maximum and removal calls, at least two ordered-map
        // creations, a type-30 loop and a type-61 loop.
        boolean createsNodeSet = containsFunctionCall(body, "map_get_keys");
        boolean usesInfinity = containsFunctionCall(body, "max_integer");
        boolean removesVisitedCandidate = containsFunctionCall(body, "list_remove_element");
        boolean usesMaps = countFunctionCalls(body, "map_create_ordered") >= 2;

        if (createsNodeSet
                && usesInfinity
                && removesVisitedCandidate
                && usesMaps
                && countNodesOfType(body, (byte) 30) > 0
                && countNodesOfType(body, (byte) 61) > 0) {
            behaviours.add(
                    "finds shortest paths through a weighted graph using "
                            + "Dijkstra's algorithm, tracking tentative "
                            + "distances and predecessors, repeatedly "
                            + "selecting the nearest unvisited node and "
                            + "relaxing its outgoing edges");
        }

        // Matched phrases are joined with naturalList, and null tells the caller to fall back to
        // other descriptions.
        return behaviours.isEmpty() ? null : naturalList(behaviours);
    }

    /**
     * Matches a loop that appends values and advances two variables by their sum. For c = a + b; a
     * = b; b = c, the result is c, previous is a and current is b, and both follow-up assignments
     * are found.
     */
    private String explainAdditiveSequence(IAST function) {
        // Only the first type-30 node found depth-first is examined, even if later loops match the
        // shape.
        IAST loop = findFirstNodeOfType(function.left, (byte) 30);
        if (loop == null || !containsFunctionCall(loop.left, "put")) {
            return null;
        }

        // Only the loop body's top-level chain is scanned; assignments nested deeper are ignored.
        for (IAST statement = loop.left; statement != null; statement = statement.next) {
            if (statement.type != 16) continue;

            IAST value = unwrapExpression(child(statement.value));
            if (value == null || value.type != 55) continue;

            // Both operands must be plain type-4 names after unwrapping; literal operands such as
            // a + 1 are skipped.
            IAST first = unwrapExpression(value.left);
            IAST second = unwrapExpression(right(value));
            if (first == null || second == null
                    || first.type != 4
                    || second.type != 4) {
                continue;
            }

            String result = assignmentTargetId(statement);
            String previous = first.id;
            String current = second.id;

            // Also needs a type-10 node and a type-84 node somewhere in the function, not just in
            // the loop.
            if (result != null
                    && previous != null
                    && current != null
                    && containsSimpleAssignment(loop.left, previous, current)
                    && containsSimpleAssignment(loop.left, current, result)
                    && containsNodeType(function.left, (byte) 10)
                    && containsNodeType(function.left, (byte) 84)) {
                return "generates a Fibonacci-style additive sequence, "
                        + "repeatedly adding the previous two values, "
                        + "appending the result and advancing both values";
            }
        }

        return null;
    }

    /**
     * Looks for the assigned name in left.id, then middle.id, then the node's own id, which may be
     * null.
     */
    private String assignmentTargetId(IAST assignment) {
        if (assignment == null) return null;
        if (assignment.left != null && assignment.left.id != null && !assignment.left.id.isBlank()) {
            return assignment.left.id;
        }
        if (assignment.middle != null && assignment.middle.id != null && !assignment.middle.id.isBlank()) {
            return assignment.middle.id;
        }
        return assignment.id;
    }

    /**
     * Checks only the given sibling chain for an assignment of a plain variable source to target.
     */
    private boolean containsSimpleAssignment(IAST node, String target, String source) {
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == 16 && target.equals(assignmentTargetId(current))) {
                IAST value = unwrapExpression(child(current.value));
                if (value != null && value.type == 4 && source.equals(value.id)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Searches preorder: the node itself, then left, middle, an IAST in value, then next. This
     * decides which node comes first when several match.
     */
    private IAST findFirstNodeOfType(IAST node, byte type) {
        if (node == null) return null;
        if (node.type == type) return node;

        IAST found = findFirstNodeOfType(node.left, type);
        if (found != null) return found;

        found = findFirstNodeOfType(node.middle, type);
        if (found != null) return found;

        if (node.value instanceof IAST) {
            found = findFirstNodeOfType((IAST) node.value, type);
            if (found != null) return found;
        }

        return findFirstNodeOfType(node.next, type);
    }

    private boolean containsNodeType(IAST node, byte type) {
        return countNodesOfType(node, type) > 0;
    }

    /**
     * Counts matching nodes in the whole reachable tree; following next means every later sibling
     * is counted too.
     */
    private int countNodesOfType(IAST node, byte type) {
        if (node == null) return 0;

        int count = node.type == type ? 1 : 0;
        count += countNodesOfType(node.left, type);
        count += countNodesOfType(node.middle, type);

        if (node.value instanceof IAST) {
            count += countNodesOfType((IAST) node.value, type);
        }

        count += countNodesOfType(node.next, type);
        return count;
    }

    private boolean containsFunctionCall(IAST node, String name) {
        return countFunctionCalls(node, name) > 0;
    }

    /**
     * Counts only type-3 nodes whose id exactly equals the name; call nodes inside value chains,
     * such as member calls, are reached and counted as well.
     */
    private int countFunctionCalls(IAST node, String name) {
        if (node == null) return 0;

        int count = node.type == 3 && name.equals(node.id) ? 1 : 0;
        count += countFunctionCalls(node.left, name);
        count += countFunctionCalls(node.middle, name);

        if (node.value instanceof IAST) {
            count += countFunctionCalls((IAST) node.value, name);
        }

        count += countFunctionCalls(node.next, name);
        return count;
    }

    /**
     * Recognises a loop whose body is a single if comparing the current item with something and
     * returning, followed by a return after the loop. Any other shape gives null.
     */
    private String explainSequentialSearch(IAST loop) {
        IAST assignment = loop.left;
        IAST targetNode = assignment == null ? null : assignment.middle;
        // Two-variable targets of type 11 are rejected.
        if (assignment == null || targetNode == null || targetNode.type == 11) return null;

        // The item name comes from the target's value when present, otherwise from its id.
        String itemId = targetNode.value == null ? targetNode.id : String.valueOf(targetNode.value);
        if (itemId == null || itemId.isBlank()) return null;

        // The body is the loop's middle chain, with leading -14 and -19 nodes skipped.
        IAST conditionStatement = firstMeaningful(loop.middle);
        // The if must have no else branches, since middle carries them.
        if (conditionStatement == null || conditionStatement.type != 21 || conditionStatement.middle != null) return null;

        IAST comparison = unwrapExpression(child(conditionStatement.value));
        if (comparison == null || (comparison.type != 34 && comparison.type != 40)) return null;

        IAST left = comparison.left;
        IAST right = right(comparison);
        IAST searchedValue;

        // The item variable may be on either side of the comparison; the other side is taken as
        // the value searched for.
        if (isVariable(left, itemId)) {
            searchedValue = right;
        } else if (isVariable(right, itemId)) {
            searchedValue = left;
        } else {
            return null;
        }

        IAST successReturn = onlyReturn(conditionStatement.left);
        // The fallback is the first meaningful statement after the loop in the same chain, and it
        // must be a return.
        IAST fallbackReturn = firstMeaningful(loop.next);

        if (successReturn == null || fallbackReturn == null || fallbackReturn.type != 84) return null;

        IAST successValue = successReturn.left;
        IAST fallbackValue = fallbackReturn.left;
        if (successValue == null || fallbackValue == null) return null;

        String collection = explainExpression(assignment.left);
        String sought = explainExpression(searchedValue);

        // For each item in list, if item == target return true, then return false gives searches
        // list sequentially for target, returning true when it is found and false after searching
        // the whole collection.
        if (isBoolean(successValue, true) && isBoolean(fallbackValue, false)) {
            return "searches " + collection + " sequentially for " + sought + ", returning true when it is found and false after searching the whole collection";
        }
        if (isBoolean(successValue, false) && isBoolean(fallbackValue, true)) {
            return "searches " + collection + " sequentially for " + sought + ", returning false when it is found and true when it is absent";
        }
        // Returning the item itself is worded as the matching value; other return values are
        // described as expressions.
        if (isVariable(successValue, itemId)) {
            return "searches " + collection + " sequentially for " + sought + ", returning the matching value when found and " + explainExpression(fallbackValue) + " when it is absent";
        }
        return "searches " + collection + " sequentially for " + sought + ", returning "
                + explainExpression(successValue) + " when found and "
                + explainExpression(fallbackValue) + " when it is absent";
    }

    /**
     * Strips any stack of -9 and -8 wrappers whose value is an IAST, returning the first other
     * node, or null for null input.
     */
    private IAST unwrapExpression(IAST node) {
        while (node != null && (node.type == -9 || node.type == -8) && node.value instanceof IAST) {
            node = (IAST) node.value;
        }
        return node;
    }

    /**
     * Skips leading -14 and -19 nodes in a chain; null is returned when only such nodes remain.
     */
    private IAST firstMeaningful(IAST node) {
        while (node != null && (node.type == -14 || node.type == -19)) {
            node = node.next;
        }
        return node;
    }

    /**
     * Gives the return node only when it is the sole meaningful statement in the chain.
     */
    private IAST onlyReturn(IAST node) {
        node = firstMeaningful(node);
        return node != null && node.type == 84 && firstMeaningful(node.next) == null ? node : null;
    }

    /**
     * Types 4 and 87 both count as a variable, matching how explainExpression shows both as names.
     */
    private boolean isVariable(IAST node, String id) {
        node = unwrapExpression(node);
        return node != null && (node.type == 4 || node.type == 87) && id.equals(node.id);
    }

    /**
     * Boolean.parseBoolean accepts only true, ignoring case, so a type-7 node with any other text
     * counts as false.
     */
    private boolean isBoolean(IAST node, boolean value) {
        node = unwrapExpression(node);
        return node != null && node.type == 7 && Boolean.parseBoolean(String.valueOf(node.value)) == value;
    }

    private String explainTest(IAST node) {
        return "defines the test '" + literal(node.id) + "'; when run, it " + joinActions(traverse(node.left));
    }

    private String explainModule(IAST node) {
        // The module's statements are held in value, so they are walked from the child there.
        return "defines the module '" + literal(node.id) + "', which " + joinActions(traverse(child(node.value)));
    }

    private String explainStructure(IAST node) {
        // An empty parent id counts as no parent, so the inheritance clause is left out.
        String parentName = node.middle == null ? null : node.middle.id;
        String inheritance = parentName == null || parentName.isEmpty() ? "" : " inheriting from '" + literal(parentName) + "'";
        return "defines the structure '" + literal(node.id) + "'" + inheritance + ", which "
                + joinActions(traverse(child(node.value)));
    }

    private String explainInterface(IAST node) {
        return "defines the interface '" + literal(node.id) + "', requiring "
                + joinActions(traverse(child(node.value)));
    }

    /**
     * The text is fixed; the matcher's contents are not described.
     */
    private String explainMatcher(IAST node) {
        return "creates a reusable matcher that selects a result for its input";
    }

    private String explainRecord(IAST node) {
        return "defines the record '" + literal(node.id) + "'";
    }

    /**
     * Several returned values are chained through next, so returning a and b gives returns a and
     * b.
     */
    private String explainReturn(IAST node) {
        ArrayList<String> values = new ArrayList<>();
        for (IAST value = node.left; value != null; value = value.next) {
            values.add(explainExpression(value));
        }
        return values.isEmpty() ? "returns from the current function"
                : "returns " + naturalList(values);
    }

    private String explainPrint(IAST node) {
        IAST arguments = node.left;
        // A print with no arguments, or whose argument node has no value, counts as a blank line.
        if (arguments == null || arguments.value == null) return "prints a blank line";
        // A null kind lists the arguments without a with lead-in.
        return "prints " + explainParameters(arguments, null);
    }

    /**
     * The try body is left, and a non-null middle chain adds the error clause.
     */
    private String explainTry(IAST node) {
        String output = "attempts to " + joinActions(traverse(node.left));
        if (node.middle != null) {
            output += "; if an error occurs, the program " + joinActions(traverse(node.middle));
        }
        return output;
    }

    private String explainAssociation(IAST node) {
        // An association with neither side is described as an empty-map literal.
        if (node.left == null && node.middle == null) return "a map";
        return explainExpression(node.left) + " associated with " + explainExpression(node.middle);
    }

    /**
     * Builds an access path from the owner in middle, falling back to left, and each member in the
     * value chain. For a.b.c(), the call wraps everything before it, giving the result of a.b.c().
     */
    private String explainMemberAccess(IAST node, String separator) {
        IAST member = child(node.value);
        String owner = explainExpression(node.middle != null ? node.middle : node.left);

        if (member == null) return owner + separator + "member";

        // A call member wraps the whole path built so far, so each later member refers to the
        // call's result.
        for (IAST current = member; current != null; current = current.next) {
            if (current.type == 3) {
                owner = "the result of " + owner + separator + literal(current.id) + "()"
                        + explainParameters(child(current.value), "actual");
            } else {
                owner += separator + explainExpression(current);
            }
        }

        return owner;
    }
}
