package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;
import solnotra.zpe.parser.v6.ZenithParsingEngine;

import java.util.ArrayList;

/**
 * A class capable of converting a template string into a tree of IAST nodes.
 *
 * Plain text becomes word nodes and each {{ expression }} is compiled into an
 * interpolated node holding the expression. Does NOT run any ZPE code.
 */
public class YASSTemplateCompiler {

    /**
     * Tokeniser for template strings.
     */
    public static class TemplateByteCodes implements Tokeniser{

        public static final byte DOLLAR = 1;
        public static final byte LBRACE = 2;
        public static final byte RBRACE = 3;
        public static final byte STRING = 4;

        /**
         * Converts common string literals and lexemes to ZPE tags, such as in a switch statement
         * Required for the generation of ZPE IAST trees
         *
         * @param w The string literal to be converted.
         * @return The code corresponding to a token.
         */
        @Override
        public byte stringToByteCode(String w) {
            return switch (w) {
                case "$" -> DOLLAR;
                case "{" -> LBRACE;
                case "}" -> RBRACE;
                default -> STRING;
            };
        }

        /**
         * Converts an integer value to a symbol.
         *
         * @param i Byte code to be converted
         * @return Always an empty string.
         */
        @Override
        public String symbolToString(int i) {
            return "";
        }

        /**
         * Outputs a list of characters that are used exclusively for the language's punctuation.
         *
         * @return a string containing all punctuation characters.
         */
        @Override
        public String delimiterCharacters() {
            return "{}$";
        }

        /**
         * Outputs a list where position 0 and 1 correspond to the symbol used to mark the opening and closing or quotes.
         * E.g. ""
         *
         * @return a list of characters
         */
        @Override
        public String quoteTypes() {
            // Quote marks are set to '~', so a tilde in template text is treated as a quote by the
            // tokeniser.
            return "~~";
        }

        /**
         * outputs a list of characters that can possibly occur directly after the current symbol.
         * For example, when processing -, the following characters >- can be specified because --, -- and ->
         * are all valid concatenations.
         * Prevents containing any portion of delimiter characters or quote types
         * It is advised to keep the number of strings in the array minimum
         *
         * @return an array of all characters that can occur after the current symbol.
         */
        @Override
        public String[] listOfSubsequentCharacters() {
            return new String[0];
        }

        /**
         * Lists all letter words that can be searched for during lexical analysis.
         * It is advised to keep the number of strings in the array minimum
         *
         * @return an array of all strings that are bound by non-space characters.
         */
        @Override
        public String[] listOfBoundWords() {
            return new String[]{"$"};
        }

        /**
         * Lists all the types of whitespace that can occur in this language: space and the line separator.
         *
         * @return an array containing all contained whitespace characters
         */
        @Override
        public String[] listOfWhitespaces() {
            // Only spaces and the platform line separator count as whitespace; tabs and a bare
            // '\n' on Windows are kept in words.
            return new String[]{" ", System.lineSeparator()};
        }

        /**
         * Returns a list of ZPE comments that can be found in the list of code. Templates have none.
         *
         * @return an Arraylist of all the comment types.
         */
        @Override
        public ArrayList<ZPEComment> listOfComments() {
            return new ArrayList<>();
        }
    }

    private final ZenithParsingEngine parser;
    private final YASSCompiler compiler = new YASSCompiler();

    public YASSTemplateCompiler(String str) {
        parser = new ZenithParsingEngine(str, false, new TemplateByteCodes());
    }

    /**
     * Adds anything that is compatible with the source compiler to this one. This allows imported libraries to be used.
     * @param basis The source compiler.
     */
    void addGlobals(YASSCompiler basis) {
        // Global scope is rebuilt from the source compiler so template expressions can refer to
        // its functions and variables.
        compiler.global = new YASSCompiler.CompilerFunction(basis);
        for (YASSCompiler.CompilerFunction f : basis.functionList) {
            for (String v : f.keySet())
                compiler.global.setVariable(v, f.get(v));
        }
    }

    /**
     * Converts the template into a tree of IAST nodes. This can then be passed to the interpreter.
     * @return The root of the IAST tree.
     * @throws CompileException Thrown if anything fails to compile.
     */
    public IAST toIAST() throws CompileException {
        // Escape processing is turned off so backslashes in template text pass through unchanged.
        parser.disableEscapeCharacters(true);
        IAST top = new IAST(), current = top;
        parser.getNextSymbol(); //   set up first token
        while (true) {
            // The white space the engine skipped before the token, or before the end of the
            // template, is template text too.
            if(!parser.getWhitespace().isEmpty()) {
                current.next = new IAST();
                current = current.next;
                current.type = 8;
                current.value = parser.getWhitespace();
            }
            if (!parser.hasNext()) {
                break;
            }
            // A lone '{' not followed by another '{' is kept as literal text.
            if(parser.getCurrentSymbol() == TemplateByteCodes.LBRACE && parser.peekAhead() == TemplateByteCodes.LBRACE) {
                parser.getNextSymbol();   //  advance onto the next token
                IAST expression = new IAST();
                // Node type -9 marks an interpolated expression; type 8 below holds literal
                // text.
                expression.type = -9;

                //  the parseTo method is used because it ignores whitespace
                final String s = parser.parseTo(TemplateByteCodes.RBRACE);
                // Wrapping in print(...) lets the normal compiler parse one expression; its
                // argument node is taken and the print call itself is discarded.
                IAST res = compiler.compile("print(" + s + ")");
                IAST print = res.next;
                expression.value = print == null ? null : print.left;
                // Consumes the second closing brace of "}}" when present; a single '}' also
                // ends the expression.
                if(parser.peekAhead() == TemplateByteCodes.RBRACE)
                    parser.getNextSymbol();

                current.next = expression;
                current = current.next;
            } else {
                IAST n = new IAST();
                n.type = 8;
                n.value = parser.getCurrentWord();

                current.next = n;
                current = current.next;
            }

            parser.getNextSymbol();
        }
        // The empty head node only anchors the list; null is returned for an empty template.
        return top.next;

    }
}
