package solnotra.zpe.core;

import java.util.ArrayList;

/**
 * One statement of a program explained in English by YASS Unfold: a short description (one
 * line) and a long description (the short one followed by the explanations of the nested
 * statements). Its string form is the short description.
 */
public class YASSUnfoldChunk {
    private final String shortDescription;
    private final String longDescription;

    /**
     * Creates a chunk.
     *
     * @param node the statement explained
     * @param shortDescription its one-line description
     * @param longDescription its description with the nested statements
     * @param children the chunks of the nested statements (already part of the long description)
     */
    public YASSUnfoldChunk(IAST node, String shortDescription, String longDescription,
                           ArrayList<YASSUnfoldChunk> children) {
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
    }

    /**
     * The description of the statement followed by those of its nested statements.
     */
    public String getLongDescription() {
        return longDescription;
    }

    @Override
    public String toString() {
        return shortDescription;
    }
}
