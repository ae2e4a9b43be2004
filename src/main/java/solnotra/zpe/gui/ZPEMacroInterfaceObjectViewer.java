/*
 * Modal dialog that lists a macro object's property names and describes the selected one. The
 * constructor copies and sorts the names into methods, and refreshMethods copies the ones matching
 * the filter text into the model behind the JList. Choosing an entry runs showMethod, which stores
 * selectedMethod and rebuilds the signature, return type and parameter cards for native methods.
 * Copy and Insert both read selectedMethod and build the call text with callFor. Copy puts it on
 * the clipboard. Insert passes it to the optional handler and closes the dialog.
 */
package solnotra.zpe.gui;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ZPEMacroInterfaceObjectViewer extends JDialog {

  private static final Color BACKGROUND = new Color(247, 247, 250);
  private static final Color CARD = Color.WHITE;
  private static final Color BORDER = new Color(225, 225, 231);
  private static final Color ACCENT = new Color(99, 72, 148);

  private final ZPEObject object;
  private final Consumer<String> insertHandler;
  /**
   * The list shows only this filtered model, while methods keeps the full sorted list that every
   * filter starts from.
   */
  private final DefaultListModel<String> visibleMethods = new DefaultListModel<>();
  private final ArrayList<String> methods = new ArrayList<>();
  private final JList<String> methodList = new JList<>(visibleMethods);
  private final JLabel signature = new JLabel("Choose a method");
  private final JLabel returnType = new JLabel("Select a method to see its parameters.");
  private final JPanel parameterCards = new JPanel();
  /**
   * Null until something is selected and reset to null when the selection clears. Copy and Insert
   * do nothing while it is null.
   */
  private String selectedMethod;
  
  public ZPEMacroInterfaceObjectViewer(ZPEObject obj) {
    // Without a handler the Insert button is hidden.
    this(obj, null);
  }

  public ZPEMacroInterfaceObjectViewer(ZPEObject obj, Consumer<String> insertHandler) {
    // The dialog has no owner frame and is modal, so showing it blocks input to other windows
    // until it closes.
    super((Frame) null, obj.getId() + " API Reference", true);
    this.object = obj;
    this.insertHandler = insertHandler;
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setMinimumSize(new Dimension(680, 470));
    setSize(800, 540);
    // Sorting uses natural String order, which is case-sensitive: "Zeta" sorts before "alpha"
    // because capitals compare lower.
    for (String method : obj.getProperties()) {
      methods.add(method);
    }
    methods.sort(Comparator.naturalOrder());

    JPanel root = new JPanel(new BorderLayout(0, 0));
    root.setBackground(BACKGROUND);
    root.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
    root.add(createHeader(), BorderLayout.NORTH);
    root.add(createContent(), BorderLayout.CENTER);
    setContentPane(root);
    // The selection listener is registered in createContent, which runs before this point.
    // Selecting index 0 therefore fills the detail pane at once. With no properties the
    // placeholder texts from the field initializers stay.
    if (!methods.isEmpty()) {
      refreshMethods("");
      methodList.setSelectedIndex(0);
    }
  }

  private JComponent createHeader() {
    JPanel header = new JPanel(new BorderLayout(12, 0));
    header.setOpaque(false);
    header.setBorder(BorderFactory.createEmptyBorder(0, 2, 14, 2));

    JPanel text = new JPanel();
    text.setOpaque(false);
    text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
    JLabel title = new JLabel(object.getId() + " API");
    title.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.BOLD, 20));
    title.setForeground(new Color(42, 42, 48));
    JLabel subtitle = new JLabel("Methods available to this macro object");
    subtitle.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 12));
    subtitle.setForeground(new Color(110, 110, 118));
    text.add(title);
    text.add(Box.createVerticalStrut(3));
    text.add(subtitle);
    header.add(text, BorderLayout.WEST);
    return header;
  }

  private JComponent createContent() {
    JPanel methodsPanel = new JPanel(new BorderLayout(0, 9));
    methodsPanel.setBackground(CARD);
    methodsPanel.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER), BorderFactory.createEmptyBorder(12, 12, 12, 12)));
    JLabel label = new JLabel("METHODS");
    label.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.BOLD, 11));
    label.setForeground(new Color(110, 110, 118));
    JTextField search = new JTextField();
    // The placeholder appears only under look-and-feels that read this client property.
    search.putClientProperty("JTextField.placeholderText", "Filter methods");
    search
        .getDocument()
        .addDocumentListener(
            new DocumentListener() {
              // Every edit, whether an insert, a removal or an attribute change, re-filters the
              // list using the field's whole text.
              @Override
              public void insertUpdate(DocumentEvent event) {
                refreshMethods(search.getText());
              }

              @Override
              public void removeUpdate(DocumentEvent event) {
                refreshMethods(search.getText());
              }

              @Override
              public void changedUpdate(DocumentEvent event) {
                refreshMethods(search.getText());
              }
            });
    JPanel searchPanel = new JPanel(new BorderLayout(0, 6));
    searchPanel.setOpaque(false);
    searchPanel.add(label, BorderLayout.NORTH);
    searchPanel.add(search, BorderLayout.CENTER);
    methodsPanel.add(searchPanel, BorderLayout.NORTH);
    methodList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    methodList.setBorder(BorderFactory.createEmptyBorder());
    methodList.setBackground(CARD);
    methodList.setCellRenderer(
        (list, value, index, selected, focus) -> {
          JLabel item = new JLabel(value + "()");
          item.setOpaque(true);
          item.setBorder(BorderFactory.createEmptyBorder(9, 9, 9, 9));
          item.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 13));
          item.setBackground(selected ? new Color(234, 228, 246) : CARD);
          item.setForeground(selected ? ACCENT : new Color(45, 45, 51));
          return item;
        });
    methodList.addListSelectionListener(
        event -> {
          // Intermediate events during a drag are skipped, so the detail pane is rebuilt once per
          // settled selection.
          if (!event.getValueIsAdjusting()) {
            showMethod(methodList.getSelectedValue());
          }
        });
    methodsPanel.add(new JScrollPane(methodList), BorderLayout.CENTER);

    JPanel detail = new JPanel(new BorderLayout(0, 14));
    detail.setBackground(CARD);
    detail.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER),
            BorderFactory.createEmptyBorder(20, 22, 18, 22)));
    JPanel description = new JPanel();
    description.setOpaque(false);
    description.setLayout(new BoxLayout(description, BoxLayout.Y_AXIS));
    signature.setFont(new Font(Font.MONOSPACED, Font.BOLD, 18));
    signature.setForeground(new Color(40, 40, 48));
    returnType.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 13));
    returnType.setForeground(new Color(105, 105, 114));
    description.add(signature);
    description.add(Box.createVerticalStrut(8));
    description.add(returnType);
    detail.add(description, BorderLayout.NORTH);

    parameterCards.setOpaque(false);
    parameterCards.setLayout(new BoxLayout(parameterCards, BoxLayout.Y_AXIS));
    detail.add(parameterCards, BorderLayout.CENTER);

    JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    actions.setOpaque(false);
    JButton copy = new JButton("Copy Call");
    copy.addActionListener(event -> copyCall());
    JButton insert = new JButton("Insert into Script");
    insert.setVisible(insertHandler != null);
    insert.addActionListener(
        event -> {
          // The button is visible only when insertHandler is non-null, so the handler can be
          // called here without a check.
          if (selectedMethod != null) {
            insertHandler.accept(callFor(selectedMethod));
            dispose();
          }
        });
    actions.add(copy);
    actions.add(insert);
    detail.add(actions, BorderLayout.SOUTH);

    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, methodsPanel, detail);
    // The list starts 250 pixels wide. On resize it gets 32% of any extra width and the detail
    // pane gets the rest.
    split.setDividerLocation(250);
    split.setResizeWeight(0.32);
    split.setDividerSize(1);
    split.setBorder(BorderFactory.createEmptyBorder());
    return split;
  }

  private void refreshMethods(String filter) {
    // Matching is a case-insensitive substring test on trimmed text. For example, " Get " matches
    // "getName". An empty query keeps every method, since every string contains "".
    String query = filter == null ? "" : filter.trim().toLowerCase();
    visibleMethods.clear();
    for (String method : methods) {
      if (method.toLowerCase().contains(query)) {
        visibleMethods.addElement(method);
      }
    }
  }

  private void showMethod(String name) {
    selectedMethod = name;
    parameterCards.removeAll();
    // Properties that are not native methods get the same placeholder as having no selection, and
    // no parameter cards.
    if (name == null || !(object.getProperty(name) instanceof ZPEObjectNativeMethod)) {
      signature.setText("Choose a method");
      returnType.setText("Select a method to see its parameters.");
      return;
    }
    ZPEObjectNativeMethod method = (ZPEObjectNativeMethod) object.getProperty(name);
    signature.setText(object.getId() + "->" + callFor(name));
    returnType.setText("Returns: " + readableReturnType(method));
    String[] parameters = method.getParameterNames();
    String[] types = method.getParameterTypes();
    if (parameters.length == 0) {
      JLabel none = new JLabel("No parameters required.");
      none.setForeground(new Color(110, 110, 118));
      parameterCards.add(none);
    } else {
      JLabel heading = new JLabel("PARAMETERS");
      heading.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.BOLD, 11));
      heading.setForeground(new Color(110, 110, 118));
      parameterCards.add(heading);
      parameterCards.add(Box.createVerticalStrut(7));
      for (int index = 0; index < parameters.length; index++) {
        // Parameter names decide how many cards appear. If there are fewer types than names, the
        // rest show "value". For example, names [a, b] with types [int] show a as int and b as
        // value. Extra types are ignored.
        String type = index < types.length ? types[index] : "value";
        JLabel parameter =
            new JLabel(
                "<html><b>"
                    + escape(parameters[index])
                    + "</b><br><span style='color:#634894'>"
                    + escape(type)
                    + "</span></html>");
        parameter.setOpaque(true);
        parameter.setBackground(new Color(247, 245, 250));
        parameter.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(232, 226, 242)),
                BorderFactory.createEmptyBorder(7, 9, 7, 9)));
        parameterCards.add(parameter);
        parameterCards.add(Box.createVerticalStrut(6));
      }
    }
    // The panel may already be on screen, so it must be laid out and painted again after removeAll
    // and the new cards.
    parameterCards.revalidate();
    parameterCards.repaint();
  }

  /**
   * The call text lists only parameter names, joined with ", ". For example, a method "add" with
   * names [x, y] gives "add(x, y)". Non-method properties give "name()".
   */
  private String callFor(String name) {
    if (!(object.getProperty(name) instanceof ZPEObjectNativeMethod)) {
      return name + "()";
    }
    ZPEObjectNativeMethod method = (ZPEObjectNativeMethod) object.getProperty(name);
    StringBuilder call = new StringBuilder(name).append("(");
    for (int index = 0; index < method.getParameterNames().length; index++) {
      if (index > 0) {
        call.append(", ");
      }
      call.append(method.getParameterNames()[index]);
    }
    return call.append(")").toString();
  }

  /**
   * The copied text has the object id and "->" in front, the same as the signature line. The
   * Insert button passes callFor's text without that prefix.
   */
  private void copyCall() {
    if (selectedMethod == null) {
      return;
    }
    Toolkit.getDefaultToolkit()
        .getSystemClipboard()
        .setContents(new StringSelection(object.getId() + "->" + callFor(selectedMethod)), null);
  }

  /**
   * A null or empty return type is shown as "value".
   */
  private static String readableReturnType(ZPEObjectNativeMethod method) {
    String type = method.getReturnObjectType();
    return type == null || type.isEmpty() ? "value" : type;
  }

  private static String escape(String value) {
    // The ampersand is replaced first so that the entities added for < and > are not escaped
    // again. For example, "<T>" becomes "&lt;T&gt;".
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
