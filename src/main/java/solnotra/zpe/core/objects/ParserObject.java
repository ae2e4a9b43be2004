/*
 * Lets a script tokenise text with its own word table. set_tokens stores a map from words to
 * numeric codes, load or read builds a parsing engine over a file's or a string's contents, and
 * parse and has_next then step through that input one symbol at a time. The engine is given a
 * SimpleTokeniser, an inner class that reads this object's tokenMap field each time it converts a
 * word, so it uses whichever map the latest set_tokens call stored. Each parse call returns a new
 * ParseValue structure pairing a symbol's code with its text. load or read must have succeeded
 * before parse or has_next, since both use the engine directly.
 */
package solnotra.zpe.core.objects;

import solnotra.helpers.FileHelperFunctions;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;
import solnotra.zpe.parser.v6.ZenithParsingEngine;

import java.io.IOException;
import java.io.Serial;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class ParserObject extends ZPEStructure {
    @Serial
    private static final long serialVersionUID = 1194414315008940360L;
    /**
     * Built once per class and shared by every ParserObject; getStaticNativeMethods hands out this
     * same map, so these five commands are the script-visible methods of each instance.
     */
    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(new set_tokens_Command(),
            new load_Command(), new read_Command(), new parse_Command(), new has_next_Command());
    /**
     * Null until load or read runs; each of those calls replaces it with a fresh engine, so
     * stepping starts over on the new input.
     */
    ZenithParsingEngine parser = null;

    /**
     * Set only by set_tokens and read by SimpleTokeniser at lookup time; keys are ZPEString words
     * and values are expected to be ZPENumber codes.
     */
    ZPEMap tokenMap = null;       // word -> byte code

    /**
     * Kept so that parse can construct its ParseValue results in the same runtime as this object.
     */
    ZPERuntimeEnvironment runtime;

    public ParserObject(ZPERuntimeEnvironment _runtime, ZPEPropertyWrapper parent) throws ZPERuntimeException {
        super(_runtime, parent, "ParserObject");
        runtime = _runtime;
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        return STATIC_NATIVE_METHODS;
    }

    @Override
    public Map<String, BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ? extends ZPEObject>> getInternalObjects() {
        // Registers the ParseValue type under the same name that parse_Command reports from
        // getReturnObjectType, which ties a parse result to this structure.
        return Map.of("ParseValue", (runtime, parent) -> new ParseValueObject(runtime, parent));
    }

    /**
     * Result record for one parse step; byteCode and text stay null unless parse_Command fills
     * them, which it never does for instances made through the internal-object factory.
     */
    public static class ParseValueObject extends ZPEStructure {
        @Serial
        private static final long serialVersionUID = 1194414315008940360L;
        private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS =
                createNativeMethods(new bytecode_Command(), new text_Command());
        ZPENumber byteCode;
        ZPEString text;

        protected ParseValueObject(ZPERuntimeEnvironment _runtime, ZPEPropertyWrapper parent) {
            super(_runtime, parent, "ParseValueObject");
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return STATIC_NATIVE_METHODS;
        }

        @Override
        public String toString() {
            // A field that parse has not set prints as null, e.g. {bytecode : null, text : null}
            // for a factory-made instance.
            return "{bytecode : " + byteCode + ", text : " + text + "}";
        }

        private final static class bytecode_Command implements ZPEObjectNativeMethod {
            @Override
            public String[] getParameterNames() {
                return new String[]{};
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                // Returns the stored field itself rather than building a new number, so the caller
                // receives the same ZPENumber object this value holds.
                return ((ParseValueObject) parent).byteCode;
            }

            @Override
            public int getRequiredPermissionLevel() {
                return 0;
            }

            @Override
            public String getName() {
                return "bytecode";
            }

            @Override
            public byte[] returnTypes() {
                return new byte[]{120};
            }
        }

        private final static class text_Command implements ZPEObjectNativeMethod {
            @Override
            public String[] getParameterNames() {
                return new String[]{};
            }

            @Override
            public String[] getParameterTypes() {
                return new String[0];
            }

            @Override
            public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
                return ((ParseValueObject) parent).text;
            }

            @Override
            public int getRequiredPermissionLevel() {
                return 0;
            }

            @Override
            public String getName() {
                return "text";
            }

            @Override
            public byte[] returnTypes() {
                return new byte[]{119};
            }
        }
    }

    private final static class set_tokens_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{"token_map"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"list"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            ParserObject op = ((ParserObject) parent);
            // Keeps a reference to the passed map rather than a copy, so in-place changes the
            // script later makes to that map are seen by subsequent word lookups.
            op.tokenMap = (ZPEMap) parameters.get("token_map");
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "set_tokens";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    private final static class load_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{"filename"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            ParserObject op = ((ParserObject) parent);
            ZPEString filename = (ZPEString) parameters.get("filename");

            try {
                // Reads the whole file as UTF-8 and builds the engine over it with a new
                // SimpleTokeniser bound to this object; the boolean argument is false here, as in
                // read.
                op.parser = new ZenithParsingEngine(
                        FileHelperFunctions.readFileAsString(filename.toString(), "utf-8"),
                        false, op.new SimpleTokeniser());
            } catch (IOException e) {
                // The assignment above never happens when the read fails, so any previous engine
                // stays in place and the script gets false instead of an exception.
                ZPE.printWarning("File could not be loaded into ZenithParser.");
                return new ZPEBoolean(false);
            }
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "load";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    private final static class read_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{"text"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            ParserObject op = ((ParserObject) parent);
            ZPEString text = (ZPEString) parameters.get("text");

            // Same as load but over the given string, so there is no file I/O and no failure
            // branch; true is returned once the engine is built.
            op.parser =  new ZenithParsingEngine(text.toString(), false, op.new SimpleTokeniser());

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "read";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    private final static class parse_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            ParserObject op = ((ParserObject) parent);

            // A new result object on each call, parented to this parser, so results from earlier
            // steps are not overwritten by later ones.
            ParseValueObject v = new ParseValueObject(op.runtime, parent);

            // The symbol is fetched before the word; swapping these two lines would change which
            // engine state getCurrentWord sees.
            v.byteCode = new ZPENumber(Byte.valueOf(op.parser.getNextSymbol()));
            v.text = new ZPEString(op.parser.getCurrentWord());

            return v;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "parse";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "ParseValue";
        }
    }

    private final static class has_next_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // Asks the current engine whether another symbol remains, so a script loop of has_next
            // then parse walks the whole input.
            return new ZPEBoolean(((ParserObject) parent).parser.hasNext());
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "has_next";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    /**
     * A non-static inner class, so each instance reads the tokenMap of the ParserObject that
     * created it through op.new in load and read; set_tokens must have run before the engine
     * converts any word, because the lookup dereferences tokenMap.
     */
    public class SimpleTokeniser implements Tokeniser {
        @Override
        public byte stringToByteCode(String word) {
            // The word is wrapped as a ZPEString to match the map's key type, and the map is
            // consulted twice: once to test for the key and once to fetch its value.
            if(tokenMap.containsKey(new ZPEString(word))) {
                // The code is narrowed to a byte, so values outside -128 to 127 wrap around: 200
                // becomes -56, and 255 becomes -1, the same as the not-found result below.
                return (byte)((ZPENumber)tokenMap.get(new ZPEString(word))).intValue();
            }

            // -1 marks a word that has no entry in the table.
            return -1;
        }

        @Override
        public String symbolToString(int code) {
            // Every code maps to an empty string, so this tokeniser gives no way back from a code
            // to its word.
            return "";
        }

        @Override
        public String delimiterCharacters() {
            // Only space, carriage return and newline are given as delimiter characters.
            return " \r\n";
        }

        /**
         * No multi-character sequences, bound words or comment forms are defined, so the engine
         * receives empty lists for each of these.
         */
        @Override
        public String[] listOfSubsequentCharacters() {
            return new String[0];
        }

        @Override
        public String quoteTypes() {
            return null;
        }

        @Override
        public String[] listOfBoundWords() {
            return new String[0];
        }

        @Override
        public String[] listOfWhitespaces() {
            // System.lineSeparator is appended so the platform's own line ending is in the list
            // even if it differs from the ones written out.
            return new String[]{" ", "\n", "\r", "\r\n", "\t", "\u00A0", System.lineSeparator()};
        }

        @Override
        public ArrayList<ZPEComment> listOfComments() {
            return new ArrayList<>();
        }
    }


}
