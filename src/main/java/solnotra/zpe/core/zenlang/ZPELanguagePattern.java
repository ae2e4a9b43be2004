package solnotra.zpe.core.zenlang;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small matcher that can be written to and read from a binary stream.
 *
 * It implements a subset of regular-expression syntax without relying on the standard regular-expression classes.
 */
final class ZPELanguagePattern {

  /** Matches an empty pattern. */
  private static final byte EMPTY = 0;

  /** Matches exactly one character. */
  private static final byte LITERAL = 1;

  /** Matches any character except a line terminator. */
  private static final byte ANY = 2;

  /** Matches a character range, a built-in class such as <code>\s</code>, or a negation. */
  private static final byte CHARACTER_CLASS = 3;

  /** Matches one pattern immediately followed by another. */
  private static final byte SEQUENCE = 4;

  /** Matches one of several alternatives. */
  private static final byte CHOICE = 5;

  /** Repeats a pattern a bounded or unbounded number of times using greedy or lazy backtracking. */
  private static final byte REPEAT = 6;

  /** Records the matched slice under a named group while the enclosing pattern continues matching. */
  private static final byte CAPTURE = 7;

  /** Matches the input start or a position immediately after a line terminator. */
  private static final byte START = 8;

  /** Matches the input end, or a position immediately before a line terminator. */
  private static final byte END = 9;

  /** Root parsed expression. */
  private final Node root;

  /**
   * Creates a compiled matcher from a parsed expression tree.
   *
   * @param root root node
   */
  private ZPELanguagePattern(Node root) {
    this.root = root;
  }

  /**
   * Compiles matcher text.
   *
   * @param expression matcher text
   * @return compiled pattern
   * @throws ZPELanguageException when the matcher text is invalid
   */
  static ZPELanguagePattern compile(String expression) throws ZPELanguageException {
    Parser parser = new Parser(expression);
    Node root = parser.parseExpression();
    // parseExpression stops at an unmatched ')', so anything left over means an unbalanced close
    // bracket or trailing text.
    if (!parser.atEnd()) {
      throw parser.error("Unexpected character");
    }
    return new ZPELanguagePattern(root);
  }

  /**
   * Matches the pattern at a specific logical position.
   *
   * @param source source text
   * @param offset logical start offset
   * @return match result, or null
   */
  Match match(String source, int offset) {
    // Captures start empty and are copied on each new group, so every branch keeps its own map and
    // alternatives never see each other's captures.
    State initial = new State(offset, new LinkedHashMap<>());
    // Every continuation is built before one is picked, so cost grows with the number of paths
    // rather than stopping at the first success.
    List<State> matches = root.match(source, initial);
    if (matches.isEmpty()) {
      return null;
    }
    // The first state wins: nodes return continuations in priority order, so this is the
    // greedy-first or lazy-first result, not the longest match.
    State result = matches.get(0);
    return new Match(result.position, result.captures);
  }

  /**
   * Writes this matcher instruction tree to a compiled pipeline.
   *
   * @param output binary output
   * @throws IOException when writing fails
   */
  void write(DataOutputStream output) throws IOException {
    root.write(output);
  }

  /**
   * Reads a matcher instruction tree from a compiled pipeline.
   *
   * @param input binary input
   * @return decoded pattern
   * @throws IOException when reading or decoding fails
   */
  static ZPELanguagePattern read(DataInputStream input) throws IOException {
    return new ZPELanguagePattern(readNode(input));
  }

  /**
   * Result of a successful pattern match.
   */
  static final class Match {

    /** Logical end offset. */
    private final int end;
    /** Captured groups. */
    private final Map<String, String> captures;

    /**
     * Creates a match result.
     *
     * @param end logical end offset
     * @param captures captured values
     */
    private Match(int end, Map<String, String> captures) {
      this.end = end;
      this.captures = captures;
    }

    /**
     * Returns the logical end offset.
     *
     * @return end offset
     */
    int end() {
      return end;
    }

    /**
     * Returns a named capture.
     *
     * @param name capture name
     * @return captured value, or null
     */
    String group(String name) {
      return captures.get(name);
    }

  }

  /**
   * Internal transition state carrying the current input position and capture set.
   */
  private static final class State {

    /** Current logical position. */
    private final int position;
    /** Captures accumulated so far. */
    private final Map<String, String> captures;

    /**
     * Creates a matcher state.
     *
     * @param position current position
     * @param captures capture map
     */
    private State(int position, Map<String, String> captures) {
      this.position = position;
      this.captures = captures;
    }

    /**
     * Returns a copy of this state at another position.
     *
     * @param position new position
     * @return moved state
     */
    private State move(int position) {
      // The capture map is shared, not copied; this is safe only because capture always makes a
      // new map.
      return new State(position, captures);
    }

    /**
     * Returns a copy of this state with one additional capture.
     *
     * @param name capture name
     * @param value captured value
     * @return updated state
     */
    private State capture(String name, String value) {
      // The map is copied rather than changed in place, because states from other branches share
      // the previous map.
      Map<String, String> updated = new LinkedHashMap<>(captures);
      updated.put(name, value);
      return new State(position, updated);
    }
  }

  /**
   * Executable instruction-tree node. Each node returns all possible continuation states so optional, repeated, and
   * alternative paths can be explored deterministically.
   */
  private interface Node {

    /**
     * Matches this node in a source line.
     *
     * @param source full source line
     * @param state current match state
     * @return possible continuation states in greedy priority order
     */
    List<State> match(String source, State state);

    /**
     * Writes this instruction.
     *
     * @param output binary output
     * @throws IOException when writing fails
     */
    void write(DataOutputStream output) throws IOException;
  }

  /**
   * Matches an empty expression.
   */
  private static final class EmptyNode implements Node {

    /**
     * Non-consuming match.
     * @inheritDoc
     */
    @Override
    public List<State> match(String source, State state) {
      return one(state);
    }

    /**
     * Writes an empty instruction.
     * @inheritDoc
     */
    @Override
    public void write(DataOutputStream output) throws IOException {
      output.writeByte(EMPTY);
    }
  }

  /**
   * Matches one literal character.
   */
  private static final class LiteralNode implements Node {

    /** Literal character. */
    private final char value;

    /**
     * Creates a literal instruction.
     *
     * @param value literal value
     */
    private LiteralNode(char value) {
      this.value = value;
    }

    /**
     * Matches the stored literal.
     * @inheritDoc
     */
    @Override
    public List<State> match(String source, State state) {
      if (state.position < source.length() && source.charAt(state.position) == value) {
        return one(state.move(state.position + 1));
      }
      return none();
    }

    /**
     * Writes the literal instruction.
     * @inheritDoc
     */
    @Override
    public void write(DataOutputStream output) throws IOException {
      output.writeByte(LITERAL);
      output.writeChar(value);
    }
  }

  /**
   * Matches one character that is not a line terminator.
   */
  private static final class AnyNode implements Node {

    /**
     * Matches a single non-newline character.
     * @inheritDoc
     */
    @Override
    public List<State> match(String source, State state) {
      // Only '\n' is excluded, so '\r' in a CRLF line still matches '.'.
      if (state.position < source.length() && source.charAt(state.position) != '\n') {
        return one(state.move(state.position + 1));
      }
      return none();
    }

    /**
     * Writes the any-character instruction.
     * @inheritDoc
     */
    @Override
    public void write(DataOutputStream output) throws IOException {
      output.writeByte(ANY);
    }
  }

  /**
   * Matches a character class including ranges, built-ins, and optional negation.
   */
  private static final class CharacterClassNode implements Node {

    /** Whether the listed set is inverted. */
    private final boolean negated;
    /** Literal ranges included in the class. */
    private final List<Range> ranges;
    /** Whether <code>\s</code> is included. */
    private final boolean whitespace;
    /** Whether <code>\d</code> is included. */
    private final boolean digit;
    /** Whether <code>\w</code> is included. */
    private final boolean word;

    /**
     * Creates a character-class instruction.
     *
     * @param negated negation flag
     * @param ranges explicit ranges
     * @param whitespace whether <code>\s</code> is included
     * @param digit whether <code>\d</code> is included
     * @param word whether <code>\w</code> is included
     */
    private CharacterClassNode(boolean negated, List<Range> ranges, boolean whitespace, boolean digit, boolean word) {
      this.negated = negated;
      this.ranges = ranges;
      this.whitespace = whitespace;
      this.digit = digit;
      this.word = word;
    }

    /**
     * Matches one character when it is inside the represented class.
     * @inheritDoc
     */
    @Override
    public List<State> match(String source, State state) {
      if (state.position >= source.length()) {
        return none();
      }
      char value = source.charAt(state.position);
      // Built-in classes and explicit ranges are combined with OR before negation, so "[^\d,]"
      // rejects digits and commas alike.
      boolean accepted = whitespace && Character.isWhitespace(value)
              || digit && Character.isDigit(value)
              || word && (Character.isLetterOrDigit(value) || value == '_');
      for (Range range : ranges) {
        // Ranges are inclusive on both ends; a range written backwards, such as "z-a", never
        // matches because start is above end.
        accepted |= value >= range.start && value <= range.end;
      }
      if (negated) {
        accepted = !accepted;
      }
      return accepted ? one(state.move(state.position + 1)) : none();
    }

    /**
     * Writes the class instruction.
     * @inheritDoc
     */
    @Override
    public void write(DataOutputStream output) throws IOException {
      // Field order here must match readNode exactly; the flags are written in a different order
      // from the constructor arguments.
      output.writeByte(CHARACTER_CLASS);
      output.writeBoolean(negated);
      output.writeBoolean(whitespace);
      output.writeBoolean(digit);
      output.writeBoolean(word);
      output.writeInt(ranges.size());
      for (Range range : ranges) {
        output.writeChar(range.start);
        output.writeChar(range.end);
      }
    }
  }

  /**
   * Matches child nodes in order.
   */
  private static final class SequenceNode implements Node {

    /** Ordered children. */
    private final List<Node> nodes;

    /**
     * Creates a sequence instruction.
     *
     * @param nodes ordered child instructions
     */
    private SequenceNode(List<Node> nodes) {
      this.nodes = nodes;
    }

    /**
     * Applies each child to every continuation from the previous child.
     * @inheritDoc
     */
    @Override
    public List<State> match(String source, State state) {
      List<State> states = one(state);
      // Each child runs once for every surviving continuation of the previous child, so the state
      // list can grow multiplicatively across nested repeats and choices.
      for (Node node : nodes) {
        List<State> next = new ArrayList<>();
        for (State current : states) {
          next.addAll(node.match(source, current));
        }
        // Returning early as soon as one child has no continuation skips the remaining children;
        // the empty list is the failure result.
        if (next.isEmpty()) {
          return next;
        }
        states = next;
      }
      return states;
    }

    /**
     * Writes the sequence instruction.
     * @inheritDoc
     */
    @Override
    public void write(DataOutputStream output) throws IOException {
      output.writeByte(SEQUENCE);
      output.writeInt(nodes.size());
      for (Node node : nodes) {
        node.write(output);
      }
    }
  }

  /**
   * Matches any of several alternatives, retaining possible continuations from each branch in order.
   */
  private static final class ChoiceNode implements Node {

    /** Available alternatives. */
    private final List<Node> choices;

    /**
     * Creates a choice instruction.
     *
     * @param choices available alternatives
     */
    private ChoiceNode(List<Node> choices) {
      this.choices = choices;
    }

    /**
     * Collects continuations from all matching alternatives.
     * @inheritDoc
     */
    @Override
    public List<State> match(String source, State state) {
      List<State> matches = new ArrayList<>();
      // Alternatives are tried in written order and all their states are kept, so a later branch
      // can still succeed when an earlier one's continuation fails further on.
      for (Node choice : choices) {
        matches.addAll(choice.match(source, state));
      }
      return matches;
    }

    /**
     * Writes the choice instruction.
     * @inheritDoc
     */
    @Override
    public void write(DataOutputStream output) throws IOException {
      output.writeByte(CHOICE);
      output.writeInt(choices.size());
      for (Node choice : choices) {
        choice.write(output);
      }
    }
  }

  /**
   * Applies a child matcher a bounded or unbounded number of times using greedy or lazy backtracking order.
   */
  private static final class RepeatNode implements Node {

    /** Pattern being repeated. */
    private final Node child;
    /** Minimum number of repetitions. */
    private final int minimum;
    /** Maximum number of repetitions, or -1 for unlimited. */
    private final int maximum;
    /** Whether greedy longest-prefix behavior is selected. */
    private final boolean greedy;

    /**
     * Creates a repeat instruction.
     *
     * @param child repeated child
     * @param minimum minimum count
     * @param maximum maximum count, or -1
     * @param greedy whether to prefer longer matches
     */
    private RepeatNode(Node child, int minimum, int maximum, boolean greedy) {
      this.child = child;
      this.minimum = minimum;
      this.maximum = maximum;
      this.greedy = greedy;
    }

    /**
     * Collects repeated continuations and orders them according to greediness.
     * @inheritDoc
     */
    @Override
    public List<State> match(String source, State state) {
      List<List<State>> levels = new ArrayList<>();
      levels.add(one(state));
      // Unlimited repeats are capped at the remaining length plus one; since every kept step must
      // consume at least one character, more levels could never be reached. At position 3 of a
      // 10-character line the cap is 8.
      int effectiveMaximum = maximum < 0 ? source.length() - state.position + 1 : maximum;
      for (int count = 1; count <= effectiveMaximum; count++) {
        List<State> next = new ArrayList<>();
        for (State current : levels.get(levels.size() - 1)) {
          for (State candidate : child.match(source, current)) {
            // Iterations that consume nothing are dropped; without this a child such as an empty
            // group under '*' would repeat forever or fill levels with identical states.
            if (candidate.position != current.position) {
              next.add(candidate);
            }
          }
        }
        // An empty level ends the loop, so levels.size() - 1 is the highest count reached; when it
        // is below minimum the loops below add nothing and the repeat fails.
        if (next.isEmpty()) {
          break;
        }
        levels.add(next);
      }
      List<State> matches = new ArrayList<>();
      if (greedy) {
        // Greedy order lists the highest repetition count first and stops at minimum; lazy order
        // is the same levels reversed. For "a{1,3}" on "aaa" greedy yields ends 3, 2, 1.
        for (int i = levels.size() - 1; i >= minimum; i--) {
          matches.addAll(levels.get(i));
        }
      } else {
        for (int i = minimum; i < levels.size(); i++) {
          matches.addAll(levels.get(i));
        }
      }
      return matches;
    }

    /**
     * Writes the repeat instruction.
     * @inheritDoc
     */
    @Override
    public void write(DataOutputStream output) throws IOException {
      output.writeByte(REPEAT);
      output.writeInt(minimum);
      output.writeInt(maximum);
      output.writeBoolean(greedy);
      child.write(output);
    }
  }

  /**
   * Captures the slice matched by a child pattern under a named group.
   */
  private static final class CaptureNode implements Node {

    /** Capture name. */
    private final String name;
    /** Child pattern being captured. */
    private final Node child;

    /**
     * Creates a capture instruction.
     *
     * @param name capture name
     * @param child captured child
     */
    private CaptureNode(String name, Node child) {
      this.name = name;
      this.child = child;
    }

    /**
     * Records the matched slice for every child match.
     * @inheritDoc
     */
    @Override
    public List<State> match(String source, State state) {
      List<State> matches = child.match(source, state);
      List<State> captured = new ArrayList<>(matches.size());
      for (State match : matches) {
        // The slice runs from the position where this group started to each child end, so each
        // continuation records its own capture; a repeated group keeps only its last value because
        // put overwrites the name.
        captured.add(match.capture(name, source.substring(state.position, match.position)));
      }
      return captured;
    }

    /**
     * Writes the capture instruction.
     * @inheritDoc
     */
    @Override
    public void write(DataOutputStream output) throws IOException {
      output.writeByte(CAPTURE);
      output.writeUTF(name);
      child.write(output);
    }
  }

  /**
   * Matches at the beginning of input or after a line terminator.
   */
  private static final class StartNode implements Node {

    /**
     * Non-consuming start-of-line position assertion.
     * @inheritDoc
     */
    @Override
    public List<State> match(String source, State state) {
      // Position 0 is tested first so charAt(position - 1) is never called with -1.
      return state.position == 0 || source.charAt(state.position - 1) == '\n' ? one(state) : none();
    }

    /**
     * Writes the start-of-line assertion.
     * @inheritDoc
     */
    @Override
    public void write(DataOutputStream output) throws IOException {
      output.writeByte(START);
    }
  }

  /**
   * Matches at the end of input or immediately before a line terminator.
   */
  private static final class EndNode implements Node {

    /**
     * Non-consuming end-of-line position assertion.
     * @inheritDoc
     */
    @Override
    public List<State> match(String source, State state) {
      // The length check comes first so charAt is never called past the end; only '\n' counts as a
      // line end, so a lone '\r' does not.
      return state.position == source.length() || source.charAt(state.position) == '\n' ? one(state) : none();
    }

    /**
     * Writes the end-of-line assertion.
     * @inheritDoc
     */
    @Override
    public void write(DataOutputStream output) throws IOException {
      output.writeByte(END);
    }
  }

  /**
   * Inclusive character range.
   */
  private static final class Range {

    /** First character in the range. */
    private final char start;
    /** Last character in the range. */
    private final char end;

    /**
     * Creates a character range.
     *
     * @param start first character
     * @param end last character
     */
    private Range(char start, char end) {
      this.start = start;
      this.end = end;
    }
  }

  /**
   * Reads one matcher node from compiled binary form.
   *
   * @param input binary input
   * @return decoded node
   * @throws IOException when the instruction is invalid
   */
  private static Node readNode(DataInputStream input) throws IOException {
    // Each tag byte must match the constants written by the node write methods; children follow
    // their parent depth-first.
    byte type = input.readByte();
    switch(type){
      case EMPTY:
        return new EmptyNode();
      case LITERAL:
        return new LiteralNode(input.readChar());
      case ANY:
        return new AnyNode();
      case CHARACTER_CLASS:
        boolean negated = input.readBoolean();
        boolean whitespace = input.readBoolean();
        boolean digit = input.readBoolean();
        boolean word = input.readBoolean();
        // The count is checked before it is used as an ArrayList capacity, so a corrupt count
        // cannot trigger a huge allocation or a negative-capacity exception.
        int count = checkedCount(input.readInt());
        List<Range> ranges = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
          ranges.add(new Range(input.readChar(), input.readChar()));
        }
        return new CharacterClassNode(negated, ranges, whitespace, digit, word);
      case SEQUENCE:
        return new SequenceNode(readNodes(input));
      case CHOICE:
        return new ChoiceNode(readNodes(input));
      case REPEAT:
        // Repeat bounds are read without checks, so the stream must carry a maximum of -1 or a
        // value at least equal to minimum.
        int minimum = input.readInt();
        int maximum = input.readInt();
        boolean greedy = input.readBoolean();
        return new RepeatNode(readNode(input), minimum, maximum, greedy);
      case CAPTURE:
        return new CaptureNode(input.readUTF(), readNode(input));
      case START:
        return new StartNode();
      case END:
        return new EndNode();
      default:
        throw new IOException("Unknown compiled language matcher instruction: " + type);
    }
  }

  /**
   * Reads a counted list of matcher nodes.
   *
   * @param input binary input
   * @return decoded nodes
   * @throws IOException when decoding fails
   */
  private static List<Node> readNodes(DataInputStream input) throws IOException {
    int count = checkedCount(input.readInt());
    List<Node> nodes = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      nodes.add(readNode(input));
    }
    return nodes;
  }

  /**
   * Validates a decoded instruction count.
   *
   * @param count decoded count
   * @return validated count
   * @throws IOException when the count is invalid
   */
  private static int checkedCount(int count) throws IOException {
    // Counts from 0 up to 100,000 inclusive are allowed; 0 gives an empty class or list.
    if (count < 0 || count > 100_000) {
      throw new IOException("Invalid matcher instruction count.");
    }
    return count;
  }

  /**
   * Creates a one-element state list.
   *
   * @param state state to include
   * @return state list
   */
  private static List<State> one(State state) {
    List<State> states = new ArrayList<>(1);
    states.add(state);
    return states;
  }

  /**
   * Creates an empty mutable state list.
   *
   * @return empty state list
   */
  private static List<State> none() {
    return new ArrayList<>(0);
  }

  /**
   * Recursive-descent parser for matcher syntax.
   */
  private static final class Parser {

    /** Expression being compiled. */
    private final String expression;
    /** Current character offset inside the expression. */
    private int position;

    /**
     * Creates a parser.
     *
     * @param expression matcher text
     */
    private Parser(String expression) {
      this.expression = expression;
    }

    /**
     * Indicates whether every character has been consumed.
     *
     * @return true at the end of the expression
     */
    private boolean atEnd() {
      return position >= expression.length();
    }

    /**
     * Parses alternatives at the current recursion level.
     *
     * @return parsed expression node
     * @throws ZPELanguageException when the expression is malformed
     */
    private Node parseExpression() throws ZPELanguageException {
      List<Node> choices = new ArrayList<>();
      choices.add(parseSequence());
      // Alternation binds loosest: "ab|c" parses as ("ab") or ("c").
      while (!atEnd() && peek() == '|') {
        position++;
        choices.add(parseSequence());
      }
      return choices.size() == 1 ? choices.get(0) : new ChoiceNode(choices);
    }

    /**
     * Parses consecutive quantified atoms until a group or alternative boundary.
     *
     * @return sequence node
     * @throws ZPELanguageException when the sequence is malformed
     */
    private Node parseSequence() throws ZPELanguageException {
      List<Node> nodes = new ArrayList<>();
      // Stopping at ')' lets the enclosing group's parseAtom consume it with expect; '|' is left
      // for parseExpression.
      while (!atEnd() && peek() != ')' && peek() != '|') {
        nodes.add(parseQuantified());
      }
      // An empty sequence, for example either side of "a|", becomes an EmptyNode that always
      // matches without consuming.
      if (nodes.isEmpty()) {
        return new EmptyNode();
      }
      return nodes.size() == 1 ? nodes.get(0) : new SequenceNode(nodes);
    }

    /**
     * Parses an atom and any following greedy or lazy quantifier.
     *
     * @return atom or repeat node
     * @throws ZPELanguageException when the quantifier is malformed
     */
    private Node parseQuantified() throws ZPELanguageException {
      Node atom = parseAtom();
      // Only one quantifier is read; in "a**" the second '*' becomes the atom of the next
      // parseQuantified call, where it is a literal.
      if (atEnd()) {
        return atom;
      }
      char quantifier = peek();
      int minimum;
      int maximum;
      if (quantifier == '*') {
        minimum = 0;
        maximum = -1;
        position++;
      } else if (quantifier == '+') {
        minimum = 1;
        maximum = -1;
        position++;
      } else if (quantifier == '?') {
        minimum = 0;
        maximum = 1;
        position++;
      } else if (quantifier == '{') {
        position++;
        minimum = readNumber();
        // "{n}" sets maximum to minimum; "{n,}" gives -1 for unlimited. No check ensures "{3,1}"
        // has maximum at least minimum.
        maximum = minimum;
        if (!atEnd() && peek() == ',') {
          position++;
          maximum = !atEnd() && Character.isDigit(peek()) ? readNumber() : -1;
        }
        expect('}');
      } else {
        return atom;
      }
      boolean greedy = true;
      // A '?' right after any quantifier, including a '?' quantifier, makes it lazy, so "a??"
      // prefers zero repetitions.
      if (!atEnd() && peek() == '?') {
        greedy = false;
        position++;
      }
      return new RepeatNode(atom, minimum, maximum, greedy);
    }

    /**
     * Parses a literal, wildcard, anchor, escape, class, or grouped expression.
     *
     * @return atom node
     * @throws ZPELanguageException when the atom is malformed
     */
    private Node parseAtom() throws ZPELanguageException {
      if (atEnd()) {
        throw error("Expected an expression");
      }
      // Any character not handled below is literal, including '*', '+', '?', '{' when no atom
      // precedes them, and a stray ']'.
      char value = expression.charAt(position++);
      if (value == '.') {
        return new AnyNode();
      }
      if (value == '^') {
        return new StartNode();
      }
      if (value == '$') {
        return new EndNode();
      }
      if (value == '[') {
        return parseCharacterClass();
      }
      if (value == '\\') {
        return escapedNode(false);
      }
      if (value == '(') {
        String capture = null;
        // "(?:" and plain "(" both leave capture null, so both just group without recording
        // anything.
        if (take("?:")) {
          capture = null;
        } else if (take("?<")) {
          // The name ends at the first '>' after the opening, wherever it occurs; the name is
          // checked before the pattern continues.
          int end = expression.indexOf('>', position);
          if (end < 0) {
            throw error("Unclosed named capture");
          }
          capture = expression.substring(position, end);
          if (!validCaptureName(capture)) {
            throw error("Invalid capture name");
          }
          position = end + 1;
        }
        Node child = parseExpression();
        expect(')');
        return capture == null ? child : new CaptureNode(capture, child);
      }
      return new LiteralNode(value);
    }

    /**
     * Parses a character class after its opening bracket has been consumed.
     *
     * @return class node
     * @throws ZPELanguageException when the class is malformed
     */
    private Node parseCharacterClass() throws ZPELanguageException {
      // A '^' is a negation only directly after '['; elsewhere in the class it is a literal.
      boolean negated = !atEnd() && peek() == '^';
      if (negated) {
        position++;
      }
      List<Range> ranges = new ArrayList<>();
      boolean whitespace = false;
      boolean digit = false;
      boolean word = false;
      while (!atEnd() && peek() != ']') {
        ClassValue first = readClassValue();
        if (first.kind == 's') {
          whitespace = true;
          continue;
        }
        if (first.kind == 'd') {
          digit = true;
          continue;
        }
        if (first.kind == 'w') {
          word = true;
          continue;
        }
        // A '-' starts a range only when a character follows it and that character is not ']', so
        // "[a-]" contains 'a' and '-'.
        if (!atEnd() && peek() == '-' && position + 1 < expression.length() && expression.charAt(position + 1) != ']') {
          position++;
          ClassValue last = readClassValue();
          // A range cannot end in \s, \d or \w; a range starting with one never reaches here
          // because those set flags and continue.
          if (last.kind != 'c') {
            throw error("A character range must end with a character");
          }
          ranges.add(new Range(first.value, last.value));
        } else {
          ranges.add(new Range(first.value, first.value));
        }
      }
      expect(']');
      return new CharacterClassNode(negated, ranges, whitespace, digit, word);
    }

    /**
     * Reads one character-class item or escape.
     *
     * @return parsed class value
     * @throws ZPELanguageException when the escape is incomplete
     */
    private ClassValue readClassValue() throws ZPELanguageException {
      if (atEnd()) {
        throw error("Unclosed character class");
      }
      char value = expression.charAt(position++);
      if (value != '\\') {
        return new ClassValue('c', value);
      }
      if (atEnd()) {
        throw error("Incomplete escape");
      }
      char escaped = expression.charAt(position++);
      if (escaped == 's' || escaped == 'd' || escaped == 'w') {
        // The built-in escape letter becomes the kind code, and its value is never read.
        return new ClassValue(escaped, (char) 0);
      }
      return new ClassValue('c', escapedCharacter(escaped));
    }

    /**
     * Converts a backslash escape to a matching node.
     *
     * @param ignored unused flag
     * @return literal or built-in class
     * @throws ZPELanguageException when the escape is incomplete
     */
    private Node escapedNode(boolean ignored) throws ZPELanguageException {
      if (atEnd()) {
        throw error("Incomplete escape");
      }
      char escaped = expression.charAt(position++);
      if (escaped == 's') {
        return new CharacterClassNode(false, new ArrayList<>(), true, false, false);
      }
      if (escaped == 'd') {
        return new CharacterClassNode(false, new ArrayList<>(), false, true, false);
      }
      if (escaped == 'w') {
        return new CharacterClassNode(false, new ArrayList<>(), false, false, true);
      }
      return new LiteralNode(escapedCharacter(escaped));
    }

    /**
     * Converts common literal escape names to characters.
     *
     * @param value escaped character name
     * @return resulting character
     */
    private char escapedCharacter(char value) {
      if (value == 'n') {
        return '\n';
      }
      if (value == 'r') {
        return '\r';
      }
      if (value == 't') {
        return '\t';
      }
      // Unknown escapes stand for the character itself, so "\." matches a dot and "\\" a
      // backslash.
      return value;
    }

    /**
     * Reads an unsigned decimal count.
     *
     * @return parsed number
     * @throws ZPELanguageException when no number is present
     */
    private int readNumber() throws ZPELanguageException {
      int start = position;
      while (!atEnd() && Character.isDigit(peek())) {
        position++;
      }
      if (start == position) {
        throw error("Expected a number");
      }
      // Digits were checked already, but a large enough count still makes parseInt throw
      // NumberFormatException instead of ZPELanguageException.
      return Integer.parseInt(expression.substring(start, position));
    }

    /**
     * Consumes an exact token when it is present.
     *
     * @param value token text
     * @return true when consumed
     */
    private boolean take(String value) {
      if (!expression.startsWith(value, position)) {
        return false;
      }
      position += value.length();
      return true;
    }

    /**
     * Validates a capture-group name.
     *
     * @param value candidate name
     * @return true when the name is valid
     */
    private boolean validCaptureName(String value) {
      if (value.isEmpty() || !(Character.isLetter(value.charAt(0)) || value.charAt(0) == '_')) {
        return false;
      }
      for (int i = 1; i < value.length(); i++) {
        char character = value.charAt(i);
        if (!(Character.isLetterOrDigit(character) || character == '_')) {
          return false;
        }
      }
      return true;
    }

    /**
     * Consumes one required character.
     *
     * @param value expected character
     * @throws ZPELanguageException when the character is absent
     */
    private void expect(char value) throws ZPELanguageException {
      if (atEnd() || expression.charAt(position) != value) {
        throw error("Expected '" + value + "'");
      }
      position++;
    }

    /**
     * Returns the current character without consuming it.
     *
     * @return current character
     */
    private char peek() {
      // Callers must check atEnd first; peek does no bounds check.
      return expression.charAt(position);
    }

    /**
     * Creates a located matcher diagnostic.
     *
     * @param message primary message
     * @return pipeline exception
     */
    private ZPELanguageException error(String message) {
      // The offset is the parser position when the error is raised, which for most checks is just
      // after the offending character.
      return new ZPELanguageException(message + " at language pattern offset " + position + " in \"" + expression + "\".");
    }

  }

  /**
   * Parsed literal or escaped class-member character.
   */
  private static final class ClassValue {

    /** Value kind code. */
    private final char kind;
    /** Literal character value. */
    private final char value;

    /**
     * Creates a parsed class value.
     *
     * @param kind value kind code
     * @param value literal value
     */
    private ClassValue(char kind, char value) {
      this.kind = kind;
      this.value = value;
    }
  }
}
