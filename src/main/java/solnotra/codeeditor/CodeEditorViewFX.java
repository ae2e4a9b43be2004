/*
 * Wraps a RichTextFX InlineCssTextArea in a virtualized scroll pane and adds syntax colouring, a
 * line-number gutter with toggleable breakpoint markers, zoom, and a popup that completes the word
 * before the caret. Each text change drives two paths: requestHighlight, which defers inside
 * runBatchUpdate or else tokenizes a snapshot of the rules on a background pool and applies CSS
 * spans back on the FX thread, and updateAutoComplete, which filters candidate names against the
 * current prefix. Theme, dark mode, font and zoom setters feed applyEditorStyle, which writes
 * inline CSS and rebuilds the gutter factory. Palette turns the chosen theme and mode into the
 * colours shared by the editor, the gutter and the spans.
 */
package solnotra.codeeditor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.InlineCssTextArea;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;

/**
 * A reusable RichTextFX-backed code editor for ZIDE documents.
 */
public final class CodeEditorViewFX {
	/**
	 * Static, so every editor instance shares these two threads; they are daemon threads, so
	 * pending highlight work never keeps the JVM from exiting.
	 */
	private static final ExecutorService HIGHLIGHT_EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
		Thread thread = new Thread(runnable, "zide-syntax-highlighter");
		thread.setDaemon(true);
		return thread;
	});

	public enum AutoCompleteItemType { Keyword, Type, Function, Variable, Doc }

	private final CodeSyntaxModel syntax = new CodeSyntaxModel();
	private final InlineCssTextArea editor = new InlineCssTextArea();
	private final VirtualizedScrollPane<InlineCssTextArea> scrollPane = new VirtualizedScrollPane<>(editor);
	/**
	 * Global candidates, kept across documents; setDocumentAutoCompleteItems fills the
	 * per-document map below instead, and both are merged when suggestions are built.
	 */
	private final Map<String, AutoCompleteItemType> autoCompleteItems = new LinkedHashMap<>();
	private final Map<String, AutoCompleteItemType> documentAutoCompleteItems = new LinkedHashMap<>();
	private final ContextMenu autoCompletePopup = new ContextMenu();
	private List<String> visibleSuggestions = new ArrayList<>();
	/**
	 * Start offset of the word being completed, or -1 when no prefix has been computed since the
	 * popup was last hidden.
	 */
	private int autoCompleteStart = -1;
	private int selectedSuggestion;
	/**
	 * True while spans are being written back, so highlight ignores any calls made during that
	 * write.
	 */
	private boolean applyingStyles;
	/**
	 * Nesting depth of runBatchUpdate; while above zero, highlight requests only set
	 * highlightPending.
	 */
	private int updateDepth;
	private boolean highlightPending;
	/**
	 * Bumped on every highlight call; background results carrying an older value are thrown away.
	 */
	private final AtomicLong highlightGeneration = new AtomicLong();
	private boolean darkMode;
	/**
	 * False until the first style pass, which lets the constructor's setDarkMode(false) run even
	 * though darkMode already starts false.
	 */
	private boolean editorStyleApplied;
	private int fontSize = 16;
	private String fontFamily = "Menlo";
	private String lightTheme = "ZIDE";
	private String darkTheme = "ZIDE";
	private double zoomFactor = 1.0;

	private Consumer<Integer> lineNumberClickListener;
	/**
	 * One-based line numbers whose gutter shows a marker instead of the number.
	 */
	private final Set<Integer> breakpointLines = new java.util.HashSet<>();

	/**
	 * The gutter factory is installed before any style exists; the final setDarkMode(false) then
	 * writes the first inline CSS and reinstalls it with real colours.
	 */
	public CodeEditorViewFX() {
		scrollPane.getStyleClass().add("code-editor-scroll-pane");
		editor.getStyleClass().add("zpe-code-area");
		autoCompletePopup.getStyleClass().add("glass-context-menu");
		syntax.setLineCommentMarkers("//");
		syntax.setBlockCommentMarkers("/*", "*/");
		installLineNumberFactory();

		editor.setWrapText(false);
		// Every text change, whether typed or set through setText, both re-colours and refreshes
		// the completion popup.
		editor.textProperty().addListener((obs, oldValue, newValue) -> {
			requestHighlight();
			updateAutoComplete();
		});
		// A filter rather than a handler, so arrow, Enter, Tab and Escape reach the popup logic
		// before the text area moves the caret or inserts text.
		editor.addEventFilter(KeyEvent.KEY_PRESSED, this::handleAutoCompleteKeys);
		scrollPane.addEventFilter(ScrollEvent.SCROLL, this::handleZoomScroll);
		scrollPane.addEventFilter(ZoomEvent.ZOOM, this::handlePinchZoom);
		setDarkMode(false);
	}

	public Node getView() {
		return scrollPane;
	}

	public InlineCssTextArea getEditor() {
		return editor;
	}

	public String getText() {
		return editor.getText();
	}

	/**
	 * Null becomes an empty document; the whole content is replaced, which fires the text
	 * listener.
	 */
	public void setText(String text) {
		editor.replaceText(text == null ? "" : text);
	}

	public String getSelectedText() {
		return editor.getSelectedText();
	}

	public IndexRange getSelection() {
		return editor.getSelection();
	}

	public int getCaretPosition() {
		return editor.getCaretPosition();
	}

	public void setCaretPosition(int position) {
		// Clamped to the document, e.g. -5 goes to 0 and 1000 in a 10-character text goes to 10.
		editor.moveTo(Math.max(0, Math.min(position, editor.getLength())));
	}

	public void requestFocus() {
		editor.requestFocus();
	}

	public void setEditable(boolean editable) {
		editor.setEditable(editable);
	}

	public boolean isEditable() {
		return editor.isEditable();
	}

	public void undo() {
		editor.undo();
	}

	public void redo() {
		editor.redo();
	}

	public void copy() {
		// With nothing selected the clipboard is left as it was.
		if (editor.getSelection().getLength() == 0) {
			return;
		}
		ClipboardContent content = new ClipboardContent();
		content.putString(editor.getSelectedText());
		Clipboard.getSystemClipboard().setContent(content);
	}

	public void cut() {
		if (!editor.isEditable() || editor.getSelection().getLength() == 0) {
			return;
		}
		// Copies first, then deletes the same range; a read-only editor or empty selection changes
		// nothing.
		copy();
		IndexRange selection = editor.getSelection();
		editor.replaceText(selection.getStart(), selection.getEnd(), "");
	}

	public void paste() {
		if (!editor.isEditable()) {
			return;
		}
		Clipboard clipboard = Clipboard.getSystemClipboard();
		if (clipboard.hasString()) {
			// Replaces the selection, or inserts at the caret when the selection is empty.
			editor.replaceText(editor.getSelection(), clipboard.getString());
		}
	}

	public void selectAll() {
		editor.selectAll();
	}

	public void setLineNumberClickListener(Consumer<Integer> listener) {
		lineNumberClickListener = listener;
		// Reinstalled so existing gutter cells pick up the hand cursor and the new click target.
		installLineNumberFactory();
	}

	public void setWordWrap(boolean wrap) {
		editor.setWrapText(wrap);
	}

	/**
	 * Sets the base size of the editor text.
	 *
	 * @param size font size in pixels
	 */
	public void setFontSize(int size) {
		// Sizes below 8 are raised to 8, e.g. 6 becomes 8.
		fontSize = Math.max(8, size);
		applyEditorStyle();
		requestHighlight();
	}

	/**
	 * Sets the default editor font family.
	 *
	 * @param family JavaFX font family
	 */
	public void setFontFamily(String family) {
		// Null or blank names keep the current family.
		if (family == null || family.isBlank()) {
			return;
		}
		fontFamily = family.trim();
		applyEditorStyle();
	}

	/**
	 * Selects the light and dark syntax themes. Supported names: ZIDE, GITHUB, SOLARIZED, MONOKAI, DRACULA, NORD
	 */
	public void setSyntaxThemes(String light, String dark) {
		// Unknown or null names fall back to ZIDE.
		lightTheme = supportedTheme(light);
		darkTheme = supportedTheme(dark);
		applyEditorStyle();
		requestHighlight();
	}

	public void setZoomFactor(double factor) {
		// Clamped to 0.5..3.0, e.g. 5.0 becomes 3.0; a change under 0.001 after clamping does
		// nothing, so repeated events at a limit don't restyle.
		double bounded = Math.max(0.5d, Math.min(3.0d, factor));
		if (Math.abs(bounded - zoomFactor) < 0.001d) {
			return;
		}
		zoomFactor = bounded;
		hideAutoComplete();
		applyEditorStyle();
	}

	public double getZoomFactor() {
		return zoomFactor;
	}

	public void resetZoom() {
		setZoomFactor(1.0d);
	}

	public void setLineCommentMarkers(String... markers) {
		syntax.setLineCommentMarkers(markers);
		requestHighlight();
	}

	public void setBlockCommentMarkers(String start, String end) {
		syntax.setBlockCommentMarkers(start, end);
		requestHighlight();
	}

	public void setQuoteDelimiters(String delimiters) {
		syntax.setQuoteDelimiters(delimiters);
		requestHighlight();
	}

	public void setVariableDelimiters(String delimiters) {
		syntax.setVariableDelimiters(delimiters);
		requestHighlight();
	}

	public void clearKeywords() {
		syntax.clearKeywords();
		requestHighlight();
	}

	public void clearContextualKeywords() {
		syntax.clearContextualKeywords();
		requestHighlight();
	}

	public void addKeyword(String keyword, CodeSyntaxModel.Style style) {
		syntax.addKeyword(keyword, style);
		requestHighlight();
	}

	public void addContextualKeyword(String context, String keyword, CodeSyntaxModel.Style style) {
		syntax.addContextualKeyword(context, keyword, style);
		requestHighlight();
	}

	public void setContextSeparator(String separator) {
		syntax.setContextSeparator(separator);
		requestHighlight();
	}

	public void addAutoCompleteItem(String item, AutoCompleteItemType type) {
		if (item == null || item.trim().isEmpty()) {
			return;
		}
		// Blank names are ignored, a null type becomes Keyword, and re-adding a name overwrites
		// its type.
		autoCompleteItems.put(item, type == null ? AutoCompleteItemType.Keyword : type);
	}

	public void removeAutoCompleteItem(String item) {
		autoCompleteItems.remove(item);
	}

	public void clearAutoCompleteItems() {
		autoCompleteItems.clear();
		hideAutoComplete();
	}

	/**
	 * Replaces document-local auto-complete candidates such as the current file's functions and variables.
	 */
	public void setDocumentAutoCompleteItems(Map<String, AutoCompleteItemType> items) {
		// Replaces the whole map; here a null type becomes Variable, and the popup is neither
		// refreshed nor hidden.
		documentAutoCompleteItems.clear();
		if (items != null) {
			items.forEach((name, type) -> {
				if (name != null && !name.isBlank()) {
					documentAutoCompleteItems.put(name, type == null ? AutoCompleteItemType.Variable : type);
				}
			});
		}
	}

	public void setDarkMode(boolean enabled) {
		// The first call always applies styles; later calls with an unchanged mode return early.
		if (editorStyleApplied && darkMode == enabled) {
			return;
		}
		darkMode = enabled;
		// Removing before adding keeps the dark class from being listed twice.
		autoCompletePopup.getStyleClass().remove("glass-context-menu-dark");
		if (enabled) {
			autoCompletePopup.getStyleClass().add("glass-context-menu-dark");
		}
		applyEditorStyle();
		requestHighlight();
	}

	public boolean isDarkMode() {
		return darkMode;
	}

	/**
	 * Nested batches only highlight once, when the outermost one ends; e.g. fifty addKeyword calls
	 * inside one batch cause a single highlight. The finally block restores the depth even if the
	 * update throws.
	 */
	public void runBatchUpdate(Runnable update) {
		updateDepth++;
		try {
			update.run();
		} finally {
			updateDepth--;
			if (updateDepth == 0 && highlightPending) {
				highlightPending = false;
				highlight();
			}
		}
	}

	public void goToLine(int line) {
		int target = Math.max(0, line - 1);
		int paragraph = Math.min(target, Math.max(0, editor.getParagraphs().size() - 1));
		editor.showParagraphInViewport(paragraph);
		editor.moveTo(editor.getAbsolutePosition(paragraph, 0));
		editor.requestFocus();
	}

	private void applyEditorStyle() {
		Palette palette = palette(darkMode);
		String background = palette.background();
		String gutterBackground = palette.gutter();
		String foreground = palette.foreground();
		// Single quotes are stripped so the family can't close the quoted CSS name early; the
		// listed fonts are fallbacks.
		String fontStack = "'" + fontFamily.replace("'", "") +
				"', 'Menlo', 'JetBrains Mono', 'Cascadia Mono', 'Consolas', 'Monospaced'";
		double zoomedFontSize = effectiveFontSize();
		double gutterWidth = gutterWidth(zoomedFontSize);
		// Two background layers: the gutter colour fills the whole area and the editor colour is
		// inset from the left by the gutter width, e.g. insets "0, 0 0 0 48.0", so the gutter
		// strip continues below the last line.
		String layeredBackground = gutterBackground + ", " + background;
		String backgroundInsets = "0, 0 0 0 " + gutterWidth;
		editor.setStyle("-fx-background-color: " + layeredBackground + "; " +
				"-fx-background-insets: " + backgroundInsets + "; " +
				"-fx-control-inner-background: " + background + "; " +
				"-fx-font-family: " + fontStack + "; " +
				"-fx-font-size: " + zoomedFontSize + "px; " +
				"-fx-font-style: normal; -fx-font-weight: normal; " +
				"-fx-text-fill: " + foreground + ";");
		scrollPane.setStyle("-fx-background: " + background + "; " +
				"-fx-background-color: " + layeredBackground + "; " +
				"-fx-background-insets: " + backgroundInsets + ";");
		editorStyleApplied = true;
		// Rebuild the gutter so it picks up the new colours, font size and width.
		installLineNumberFactory();
	}

	private void installLineNumberFactory() {
		// The factory runs once per visible paragraph and reads mode, font and zoom at that
		// moment, so setting it again is what makes existing cells restyle.
		editor.setParagraphGraphicFactory(paragraph -> {
			Label number = new Label(Integer.toString(paragraph + 1));
			Palette palette = palette(darkMode);
			String gutterBackground = palette.gutter();
			String gutterForeground = palette.gutterForeground();
			double zoomedFontSize = effectiveFontSize();
			number.setStyle("-fx-font-family: '" + fontFamily.replace("'", "") +
					"', 'Menlo', 'JetBrains Mono', 'Consolas', 'Monospaced'; " +
					"-fx-font-size: " + zoomedFontSize + "px; " +
					"-fx-font-style: normal; -fx-font-weight: normal; " +
					"-fx-text-fill: " + gutterForeground + ";");
			number.setMaxWidth(Double.MAX_VALUE);
			number.setAlignment(Pos.CENTER_RIGHT);
			number.setMouseTransparent(true);
			StackPane gutter = new StackPane();
			double gutterWidth = gutterWidth(zoomedFontSize);
			gutter.setMinWidth(gutterWidth);
			gutter.setPrefWidth(gutterWidth);
			gutter.setMaxWidth(gutterWidth);
			gutter.setPickOnBounds(true);
			gutter.setStyle("-fx-background-color: " + gutterBackground + "; -fx-padding: 0 9 0 7;");
			// A breakpoint line shows a red dot in place of its number.
			if (breakpointLines.contains(paragraph + 1)) {
				Circle marker = new Circle(5, Color.web("#E65665"));
				marker.setMouseTransparent(true);
				gutter.getChildren().add(marker);
			} else {
				gutter.getChildren().add(number);
			}
			if (lineNumberClickListener != null) {
				gutter.setCursor(Cursor.HAND);
				gutter.getChildren().forEach(child -> child.setCursor(Cursor.HAND));
			}
			// Set.add returns false when the line is already present, so a press adds or removes
			// its breakpoint before the listener hears of it. Press, release and click are all
			// consumed so they stop at the gutter; the press is consumed even when no listener is
			// set.
			gutter.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
				if (lineNumberClickListener != null && event.getButton() == MouseButton.PRIMARY) {
					int line = paragraph + 1;
					if (!breakpointLines.add(line)) {
						breakpointLines.remove(line);
					}
					lineNumberClickListener.accept(line);
					// Rebuild the gutter so the toggled breakpoint marker is shown.
					installLineNumberFactory();
				}
				event.consume();
			});
			gutter.addEventFilter(MouseEvent.MOUSE_RELEASED, Event::consume);
			gutter.addEventFilter(MouseEvent.MOUSE_CLICKED, Event::consume);
			return gutter;
		});
	}

	private double gutterWidth(double zoomedFontSize) {
		// Grows with the digit count of the paragraph count but never below 48: at 16px, 99 lines
		// give 2*16*0.62+18 = 37.84, so 48; 1234 lines give 57.68.
		int lineDigits = Integer.toString(Math.max(1, editor.getParagraphs().size())).length();
		return Math.max(48.0, lineDigits * zoomedFontSize * 0.62 + 18.0);
	}

	private double effectiveFontSize() {
		// Rounded to a whole pixel with a floor of 8, e.g. 16*1.1 gives 18 and 12*0.5 gives 8.
		return Math.max(8L, Math.round(fontSize * zoomFactor));
	}

	private void handleZoomScroll(ScrollEvent event) {
		// Only scrolls with Ctrl or the shortcut key zoom; plain scrolling passes through.
		if ((!event.isControlDown() && !event.isShortcutDown()) || event.getDeltaY() == 0.0d) {
			return;
		}
		// Exponential in the wheel delta: deltaY 40 multiplies zoom by about 1.062, and a negative
		// delta zooms out.
		setZoomFactor(zoomFactor * Math.pow(1.0015d, event.getDeltaY()));
		event.consume();
	}

	private void handlePinchZoom(ZoomEvent event) {
		// Non-positive factors are ignored; valid ones multiply the current zoom.
		if (event.getZoomFactor() <= 0.0d) {
			return;
		}
		setZoomFactor(zoomFactor * event.getZoomFactor());
		event.consume();
	}

	private void highlight() {
		if (applyingStyles) {
			return;
		}
		String source = editor.getText();
		// The generation is bumped before the empty check, so clearing the text still cancels any
		// results in flight; empty text gets no new spans.
		long generation = highlightGeneration.incrementAndGet();

		if (source.isEmpty()) {
			return;
		}

		// The rules and mode are captured on the FX thread so the worker works only from these
		// copies.
		CodeSyntaxModel rules = syntax.snapshot();
		boolean useDarkMode = darkMode;
		HIGHLIGHT_EXECUTOR.execute(() -> {
			// Skips tokenizing if a newer request arrived while this task waited in the queue.
			if (generation != highlightGeneration.get()) {
				return;
			}

			List<CodeSyntaxModel.Span> spans = rules.tokenize(source);
			StyleSpansBuilder<String> builder = new StyleSpansBuilder<>();
			for (CodeSyntaxModel.Span span : spans) {
				builder.add(styleFor(span.getStyle(), useDarkMode), span.getLength());
			}

			StyleSpans<String> styled = builder.create();
			Platform.runLater(() -> {
				// Back on the FX thread the result is dropped if a newer request exists or the
				// text changed since it was read.
				if (generation != highlightGeneration.get() || !source.equals(editor.getText())) {
					return;
				}
				applyingStyles = true;
				try {
					// The spans are applied only when their total length equals the text length.
					if (styled.length() == editor.getLength()) {
						editor.setStyleSpans(0, styled);
					}
				} finally {
					applyingStyles = false;
				}
			});
		});
	}

	private void requestHighlight() {
		// Inside a batch the request is only recorded, and runBatchUpdate runs it once at the end.
		if (updateDepth > 0) {
			highlightPending = true;
		} else {
			highlight();
		}
	}

	/**
	 * Maps a token style to inline CSS; NULL and any other unlisted style use the plain foreground
	 * colour.
	 */
	private String styleFor(CodeSyntaxModel.Style style, boolean dark) {
		Palette palette = palette(dark);
		return switch (style) {
			case COMMENT -> "-fx-fill: " + palette.comment() + "; -fx-font-style: italic;";
			case STRING -> "-fx-fill: " + palette.string() + ";";
			case KEYWORD -> "-fx-fill: " + palette.keyword() + "; -fx-font-weight: bold;";
			case FUNCTION -> "-fx-fill: " + palette.function() + ";";
			case VARIABLE -> "-fx-fill: " + palette.variable() + ";";
			case BOOLEAN -> "-fx-fill: " + palette.booleanValue() + ";";
			case NULL -> "-fx-fill: " + palette.foreground() + ";";
			case DOC -> "-fx-fill: " + palette.doc() + "; -fx-font-weight: bold;";
			case TYPE -> "-fx-fill: " + palette.type() + ";";
			case SPECIAL -> "-fx-fill: " + palette.special() + ";";
			default -> "-fx-fill: " + palette.foreground() + ";";
		};
	}

	private String supportedTheme(String name) {
		if (name == null) {
			return "ZIDE";
		}
		// Case-insensitive and trimmed, e.g. " nord " selects NORD.
		return switch (name.trim().toUpperCase(java.util.Locale.ROOT)) {
			case "SOLARIZED" -> "SOLARIZED";
			case "GITHUB" -> "GITHUB";
			case "DRACULA" -> "DRACULA";
			case "MONOKAI" -> "MONOKAI";
			case "NORD" -> "NORD";
			default -> "ZIDE";
		};
	}

	private Palette palette(boolean dark) {
		// A new Palette is built on every call from whichever theme matches the requested mode.
		String selected = dark ? darkTheme : lightTheme;
		if ("SOLARIZED".equals(selected)) {
			return dark
					? new Palette("#002b36", "#073642", "#eee8d5", "#586e75", "#2aa198", "#859900",
					"#268bd2", "#b58900", "#d33682", "#6c71c4", "#eee8d5", "#2aa198")
					: new Palette("#fdf6e3", "#e9e4d3", "#657b83", "#93a1a1", "#2aa198", "#859900",
					"#268bd2", "#b58900", "#d33682", "#6c71c4", "#586e75", "#2aa198");
		}
		if ("GITHUB".equals(selected)) {
			return dark
					? new Palette("#0d1117", "#161b22", "#e6edf3", "#8b949e", "#a5d6ff", "#ff7b72",
					"#d2a8ff", "#79c0ff", "#f778ba", "#d2a8ff", "#e6edf3", "#7ee787")
					: new Palette("#ffffff", "#edf0f3", "#24292f", "#6e7781", "#0a3069", "#0a3069",
					"#8250df", "#0550ae", "#cf222e", "#8250df", "#24292f", "#116329");
		}
		if ("DRACULA".equals(selected)) {
			return dark
					? new Palette("#282a36", "#21222c", "#f8f8f2", "#6272a4", "#f1fa8c", "#ff79c6",
					"#50fa7b", "#8be9fd", "#bd93f9", "#ffb86c", "#8be9fd", "#8be9fd")
					: new Palette("#faf9fc", "#e8e6ee", "#282a36", "#777184", "#7259a5", "#a33272",
					"#347d45", "#276e80", "#8b5cf6", "#7259a5", "#282a36", "#347d45");
		}
		if ("MONOKAI".equals(selected)) {
			return dark
					? new Palette("#272822", "#20211b", "#f8f8f2", "#75715e", "#e6db74", "#f92672",
					"#a6e22e", "#66d9ef", "#ae81ff", "#fd971f", "#a1efe4", "#a1efe4")
					: new Palette("#fffef7", "#ece8d6", "#272822", "#898775", "#806900", "#c2185b",
					"#527a16", "#007b8a", "#7540a8", "#b45f06", "#297c72", "#297c72");
		}
		if ("NORD".equals(selected)) {
			return dark
					? new Palette("#2e3440", "#272c36", "#d8dee9", "#616e88", "#a3be8c", "#81a1c1",
					"#88c0d0", "#d8dee9", "#b48ead", "#ebcb8b", "#8fbcbb", "#8fbcbb")
					: new Palette("#f8fafc", "#e7edf3", "#2e3440", "#788398", "#4f772d", "#365f91",
					"#3d7c88", "#405a77", "#8b5c8e", "#8b5c8e", "#2e3440", "#3d7c88");
		}
		return dark
				? new Palette("#282d37", "#21262f", "#e6edf3", "#aaaaaa", "#c678dd", "#ff5572",
				"#61afef", "#66d9ef", "#bd93f9", "#e5c07b", "#2e9faf", "#00c800")
				: new Palette("#ffffff", "#e9edf2", "#000000", "#008000", "#a31515", "#af00db",
				"#795e26", "#001080", "#0000ff", "#267f99", "#008000", "#af00db");
	}

	/**
	 * Constructed positionally, so every Palette call above must pass its twelve colours in this
	 * field order.
	 */
	private record Palette(String background, String gutter, String foreground, String comment, String string,
			String keyword, String function, String variable, String booleanValue, String type, String doc, String special) {
			/**
			 * The same grey in every theme and mode.
			 */
			private String gutterForeground() {
				return "#858585";
			}
	}

	private void updateAutoComplete() {
		// The popup opens only while the editor has focus and the global item map is non-empty;
		// document items alone don't open it.
		if (autoCompleteItems.isEmpty() || !editor.isFocused()) {
			hideAutoComplete();
			return;
		}
		String prefix = currentAutoCompletePrefix();
		if (prefix.length() < 1) {
			hideAutoComplete();
			return;
		}

		String foldedPrefix = prefix.toLowerCase(java.util.Locale.ROOT);
		visibleSuggestions = new ArrayList<>();
		LinkedHashSet<String> candidates = new LinkedHashSet<>(autoCompleteItems.keySet());
		candidates.addAll(documentAutoCompleteItems.keySet());
		for (String item : candidates) {
			// Matching ignores case, but an exact case-sensitive match is left out: with prefix
			// "print", "printf" is offered and "print" is not.
			if (item.toLowerCase(java.util.Locale.ROOT).startsWith(foldedPrefix) && !item.equals(prefix)) {
				visibleSuggestions.add(item);
			}
		}
		// Sorted case-insensitively and cut to the first 12.
		visibleSuggestions.sort(java.util.Comparator.comparing(String::toLowerCase));
		if (visibleSuggestions.size() > 12) {
			visibleSuggestions = new ArrayList<>(visibleSuggestions.subList(0, 12));
		}
		if (visibleSuggestions.isEmpty()) {
			hideAutoComplete();
			return;
		}

		selectedSuggestion = 0;
		rebuildAutoCompletePopup();
		// Placed at the caret's lower-left corner; when the caret has no bounds the list is built
		// but not shown.
		editor.getCaretBounds().ifPresent(bounds -> autoCompletePopup.show(editor, bounds.getMinX(), bounds.getMaxY()));
	}

	/**
	 * Scans back from the caret over identifier characters and records the start in
	 * autoCompleteStart, e.g. for "x = foo_b" with the caret at the end the prefix is "foo_b".
	 */
	private String currentAutoCompletePrefix() {
		String text = editor.getText();
		int caret = editor.getCaretPosition();
		int start = caret;
		while (start > 0 && isAutoCompleteCharacter(text.charAt(start - 1))) {
			start--;
		}
		autoCompleteStart = start;
		return text.substring(start, caret);
	}

	private static boolean isAutoCompleteCharacter(char character) {
		return Character.isLetterOrDigit(character) || character == '_' || character == '$';
	}

	private void rebuildAutoCompletePopup() {
		autoCompletePopup.getItems().clear();
		autoCompletePopup.setStyle("-fx-padding: 3px; -fx-background-insets: 0;");
		double suggestionFontSize = 13;
		// A rough monospace width: longest name length times 13 times 0.62 plus 14, clamped to
		// 56..280; a 10-character name gives 94.6.
		double rowWidth = visibleSuggestions.stream()
				.mapToInt(String::length)
				.max()
				.orElse(1) * suggestionFontSize * 0.62 + 14;
		rowWidth = Math.max(56, Math.min(280, rowWidth));
		for (int i = 0; i < visibleSuggestions.size(); i++) {
			int suggestionIndex = i;
			boolean selected = i == selectedSuggestion;
			Label label = new Label(visibleSuggestions.get(i));
			label.setAlignment(Pos.CENTER_LEFT);
			label.setPrefWidth(rowWidth);
			label.setMaxWidth(rowWidth);
			label.setStyle(autoCompleteItemStyle(selected));
			// The true flag hides the popup once an item is clicked.
			CustomMenuItem item = new CustomMenuItem(label, true);
			item.setStyle("-fx-padding: 0; -fx-background-insets: 0; -fx-background-radius: 0; -fx-background-color: transparent;");
			item.setOnAction(event -> acceptSuggestion(suggestionIndex));
			autoCompletePopup.getItems().add(item);
		}
	}

	private String autoCompleteItemStyle(boolean selected) {
		String foreground = selected || darkMode ? "#ffffff" : "#000000";
		String background = selected ? "#087dbb" : darkMode ? "#282d37" : "#ffffff";
		return "-fx-font-family: 'Menlo', 'JetBrains Mono', 'Consolas', 'Monospaced'; "
				+ "-fx-font-size: 13px; "
				+ "-fx-font-style: normal; "
				+ "-fx-alignment: center-left; "
				+ "-fx-padding: 1 7 1 7; "
				+ "-fx-background-insets: 0; "
				+ "-fx-background-radius: 0; "
				+ "-fx-background-color: " + background + "; "
				+ "-fx-text-fill: " + foreground + ";";
	}

	private void handleAutoCompleteKeys(KeyEvent event) {
		if (!autoCompletePopup.isShowing()) {
			return;
		}
		if (event.getCode() == KeyCode.DOWN || event.getCode() == KeyCode.UP) {
			int direction = event.getCode() == KeyCode.DOWN ? 1 : -1;
			// Wraps at both ends, e.g. UP from index 0 with 5 items selects 4; the popup is
			// rebuilt to move the highlight.
			selectedSuggestion = Math.floorMod(selectedSuggestion + direction, visibleSuggestions.size());
			rebuildAutoCompletePopup();
			event.consume();
		} else if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) {
			// Consumed so Enter or Tab inserts the suggestion instead of a newline or tab.
			acceptSuggestion(selectedSuggestion);
			event.consume();
		} else if (event.getCode() == KeyCode.ESCAPE) {
			hideAutoComplete();
			event.consume();
		}
	}

	private void acceptSuggestion(int index) {
		// A stale index or a cleared start after the popup was hidden makes this a no-op.
		if (index < 0 || index >= visibleSuggestions.size() || autoCompleteStart < 0) {
			return;
		}
		// Replaces the text from the prefix start, found again at the current caret, up to the
		// caret. The text change then reruns updateAutoComplete, and the exact match is filtered
		// out, so the popup hides.
		currentAutoCompletePrefix();
		editor.replaceText(autoCompleteStart, editor.getCaretPosition(), visibleSuggestions.get(index));
		hideAutoComplete();
	}

	/**
	 * Clearing the start to -1 blocks acceptSuggestion until a new prefix is computed.
	 */
	private void hideAutoComplete() {
		autoCompletePopup.hide();
		visibleSuggestions = new ArrayList<>();
		autoCompleteStart = -1;
	}

}
