package solnotra.codeeditor;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CodeSyntaxModelTest {

    /** Renders the spans as "STYLE:text" for the styled ones, in order. */
    private static String styled(CodeSyntaxModel model, String text) {
        List<CodeSyntaxModel.Span> spans = model.tokenize(text);
        int covered = 0;
        for (CodeSyntaxModel.Span span : spans) {
            assertEquals(covered, span.getStart(), "spans must be contiguous");
            covered += span.getLength();
        }
        assertEquals(text.length(), covered, "spans must cover the text");
        return spans.stream().filter(s -> s.getStyle() != CodeSyntaxModel.Style.PLAIN)
                .map(s -> s.getStyle() + ":" + text.substring(s.getStart(), s.getStart() + s.getLength()))
                .collect(Collectors.joining(" "));
    }

    private static CodeSyntaxModel yassLike() {
        CodeSyntaxModel model = new CodeSyntaxModel();
        model.setLineCommentMarkers(new String[]{"//", "\\"});
        model.setBlockCommentMarkers("/*", "*/");
        model.setVariableDelimiters("$");
        model.addKeyword("for", CodeSyntaxModel.Style.KEYWORD);
        model.addKeyword("#breakpoint#", CodeSyntaxModel.Style.SPECIAL);
        model.addContextualKeyword("Math", "sqrt", CodeSyntaxModel.Style.FUNCTION);
        return model;
    }

    @Test
    void keywordsAreWholeWordsAndCommentsStringsAndVariablesWinInsideThem() {
        CodeSyntaxModel model = yassLike();
        assertEquals("KEYWORD:for VARIABLE:$i STRING:\"for \\\" $x\" COMMENT:// for",
                styled(model, "for $i format \"for \\\" $x\" // for\nx"));
        assertEquals("COMMENT:/* a\nfor */ KEYWORD:for COMMENT:\\ rest", styled(model, "/* a\nfor */ for \\ rest"));
        assertEquals("SPECIAL:#breakpoint#", styled(model, "#breakpoint#"));
    }

    @Test
    void unterminatedCommentsAndStringsStopAtTheirEnd() {
        CodeSyntaxModel model = yassLike();
        assertEquals("COMMENT:/* never closed", styled(model, "/* never closed"));
        assertEquals("STRING:'open KEYWORD:for", styled(model, "'open\nfor"));
    }

    @Test
    void contextualKeywordsNeedTheirContextAndSeparatorRightBefore() {
        CodeSyntaxModel model = yassLike();
        assertEquals("FUNCTION:sqrt", styled(model, "Math::sqrt(4) Math:: sqrt sqrt Other::sqrt"));
        model.setContextSeparator("->");
        assertEquals("FUNCTION:sqrt", styled(model, "Math->sqrt Math::sqrt"));
    }

    @Test
    void aSnapshotKeepsTheRulesItWasTakenWith() {
        CodeSyntaxModel model = yassLike();
        CodeSyntaxModel snapshot = model.snapshot();
        model.clearKeywords();
        model.clearContextualKeywords();
        model.setLineCommentMarkers("#");
        assertEquals("", styled(model, "for Math::sqrt"));
        assertEquals("KEYWORD:for FUNCTION:sqrt COMMENT:// x", styled(snapshot, "for Math::sqrt // x"));
    }
}
