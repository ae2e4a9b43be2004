/*
 * Exposes a native desktop UI to scripts as a tree of ZPEStructure objects. The static UI object
 * creates windows; each window creates controls, menus, dialogs and layouts; layouts and tab
 * containers then arrange controls. Each script-visible method is a small Command subclass whose
 * run method casts its target to the expected structure, converts the named parameters into Java
 * values and forwards them, with the target's long handle, to ZPENativeUI, wrapping any returned
 * handle in a new structure. Method tables are static maps built once per structure class, and
 * every UIControl subclass gets the shared control methods appended by controlMethods. Function
 * arguments become callback ids through ZPENativeUI.registerCallback before they are bound.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPENativeUI;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Root structure created with the type name "UI". Its methods check availability, create windows,
 * set the application icon and start or stop the native loop. Its static properties supply the
 * action and chart-type strings that the on and chart commands accept.
 */
public final class UIObject extends ZPEStructure {
    /**
     * Built once when the class loads and returned by getStaticNativeMethods for every instance,
     * so the table holds no per-instance state.
     */
    private static final Map<String, ZPEVariable> METHODS = createNativeMethods(
            new Available(), new Window(), new SetIcon(), new Run(), new Stop());

    public UIObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
        super(runtime, parent, "UI");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        return METHODS;
    }

    @Override
    public ZPEType getNativeStaticProperty(String path) {
        // Paths are tilde-separated, for example "Button~Action~click" yields the string "click",
        // which is exactly what the on command accepts. The list, toggle and tab container change
        // constants share one case and give the same "change" string as the slider constant. The
        // chart constants give the three types the chart command allows. Any unknown path falls
        // through to null.
        return switch (path) {
            case "Button~Action~click" -> new ZPEString("click");
            case "Button~Action~mouseover" -> new ZPEString("mouseover");
            case "Button~Action~mouseout" -> new ZPEString("mouseout");
            case "Slider~Action~change" -> new ZPEString("change");
            case "List~Action~change", "Toggle~Action~change", "TabContainer~Action~change" -> new ZPEString("change");
            case "Chart~Type~line" -> new ZPEString("line");
            case "Chart~Type~bar" -> new ZPEString("bar");
            case "Chart~Type~pie" -> new ZPEString("pie");
            case "Control~Action~keypress" -> new ZPEString("keypress");
            default -> null;
        };
    }

    /**
     * Lets the nested window and run commands reach the runtime through the UIObject target they
     * receive.
     */
    private ZPERuntimeEnvironment runtime() {
        return getRuntime();
    }

    @Override
    public Map<String, BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ? extends ZPEObject>>
    getInternalObjects() {
        // Maps each script-visible type name to a factory that builds an instance with handle 0,
        // without calling into ZPENativeUI. Menus and layouts get a null owning window, and the
        // layout is built in constraint mode with zero spacing. Map.ofEntries returns a new
        // immutable map on every call, so callers cannot add types to it.
        return Map.ofEntries(
                Map.entry("UIWindow", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>) (runtime, parent) ->
                        new UIWindow(runtime, parent, 0)),
                Map.entry("UIButton", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>) (runtime, parent) ->
                        new UIButton(runtime, parent, 0)),
                Map.entry("UILabel", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>) (runtime, parent) ->
                        new UILabel(runtime, parent, 0)),
                Map.entry("UIImage", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>) (runtime, parent) ->
                        new UIImage(runtime, parent, 0)),
                Map.entry("UITextField", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>) (runtime, parent) ->
                        new UITextField(runtime, parent, 0)),
                Map.entry("UICheckbox", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>) (runtime, parent) ->
                        new UICheckbox(runtime, parent, 0)),
                Map.entry("UITextArea", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>) (runtime, parent) ->
                        new UITextArea(runtime, parent, 0)),
                Map.entry("UISlider", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>) (runtime, parent) ->
                        new UISlider(runtime, parent, 0)),
                Map.entry("UIProgressBar", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>) (runtime, parent) ->
                        new UIProgressBar(runtime, parent, 0)),
                Map.entry("UISeparator", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>) (runtime, parent) ->
                        new UISeparator(runtime, parent, 0)),
                Map.entry("UIList", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>) (runtime, parent) ->
                        new UIList(runtime, parent, 0)),
                Map.entry("UIToggle", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>) (runtime, parent) ->
                        new UIToggle(runtime, parent, 0)),
                Map.entry("UITabContainer", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>) (runtime, parent) ->
                        new UITabContainer(runtime, parent, 0)),
                Map.entry("UIChart", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>) (runtime, parent) ->
                        new UIChart(runtime, parent, 0)),
                Map.entry("UIMenu", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>) (runtime, parent) ->
                        new UIMenu(runtime, parent, null, 0)),
                Map.entry("UILayout", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>) (runtime, parent) ->
                        new UILayout(runtime, parent, null, "constraint", 0, 0)));
    }

    /**
     * Converts each list element with toString and keeps the list order, so numbers or other
     * values are accepted as their text. An empty list gives an empty array. List items and chart
     * labels are built this way.
     */
    private static String[] strings(ZPEList items) {
        String[] output = new String[items.size()];
        for (int i = 0; i < output.length; i++) {
            output[i] = items.get(i).toString();
        }
        return output;
    }

    /**
     * Unlike strings, rejects any element that is not a ZPENumber and throws on the first bad one.
     * For example, [1, 2.5] gives {1.0, 2.5}, while [1, "x"] fails at index 1 before any native
     * call is made.
     */
    private static double[] numbers(ZPEList items) {
        double[] output = new double[items.size()];
        for (int i = 0; i < output.length; i++) {
            ZPEType value = items.get(i);
            if (!(value instanceof ZPENumber)) {
                throw new ZPERuntimeException("Chart values must be numbers.");
            }
            output[i] = ((ZPENumber) value).doubleValue();
        }
        return output;
    }

    /**
     * Casts the named parameter straight to ZPENumber and converts it with intValue. A missing
     * parameter gives null and so a NullPointerException, and a non-number gives a
     * ClassCastException; neither is a ZPERuntimeException.
     */
    private static int number(HashMap<String, ZPEType> params, String name) {
        return ((ZPENumber) params.get(name)).intValue();
    }

    /**
     * Common base for every script-visible method in this file. It fixes the required permission
     * level at 0, so each subclass only supplies its name, its parameter names and types, its
     * return type and run.
     */
    private static abstract class Command implements ZPEObjectNativeMethod {
        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }
    }

    /**
     * Base of every widget wrapper. It keeps the native handle that each ZPENativeUI call needs,
     * and the size hints that Add falls back on when a layout option gives no size.
     */
    public abstract static class UIControl extends ZPEStructure {
        /**
         * Native id returned by the matching ZPENativeUI create call. It is final, and commands
         * pass it back unchanged.
         */
        private final long handle;
        /**
         * Default height that Add uses in vertical stacks and constraint layouts when no height
         * option is given. Each subclass passes its own constant, for example 32 for buttons, 22
         * for labels and 1 for separators.
         */
        private final int preferredHeight;

        private UIControl(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String type,
                          long handle, int preferredHeight) {
            super(runtime, parent, type);
            this.handle = handle;
            this.preferredHeight = preferredHeight;
        }

        public final long handle() {
            return handle;
        }

        public final int preferredHeight() {
            return preferredHeight;
        }

        /**
         * Default width that Add uses in horizontal stacks and constraint layouts. It is 140
         * unless a subclass overrides it, as images (160), lists (200), spreadsheets (520),
         * toggles (44), tab containers (260) and charts (320) do.
         */
        public int preferredWidth() {
            return 140;
        }

        public final ZPERuntimeEnvironment runtime() {
            return getRuntime();
        }

        /**
         * Builds a method map with the subclass's own commands first and the nine shared control
         * commands after them; set fill appears twice for its two spellings. The array is sized to
         * the specific count plus 9, so the nine fixed slots exactly fill it. Adding a shared
         * command therefore means raising the 9 and adding a slot. With no arguments, as for
         * separators, the map holds only the shared commands.
         */
        protected static Map<String, ZPEVariable> controlMethods(
                ZPEObjectNativeMethod... specificMethods) {
            ZPEObjectNativeMethod[] methods =
                    new ZPEObjectNativeMethod[specificMethods.length + 9];
            // Subclass commands occupy indices 0 to n-1, so each shared command below is written
            // at index n plus its offset.
            System.arraycopy(specificMethods, 0, methods, 0, specificMethods.length);
            methods[specificMethods.length] = new Enabled();
            methods[specificMethods.length + 1] = new SetEnabled();
            methods[specificMethods.length + 2] = new Visible();
            methods[specificMethods.length + 3] = new SetVisible();
            methods[specificMethods.length + 4] = new Focus();
            methods[specificMethods.length + 5] = new SetTooltip();
            methods[specificMethods.length + 6] = new Style();
            methods[specificMethods.length + 7] = new SetControlFill("setFill");
            methods[specificMethods.length + 8] = new SetControlFill("set_fill");
            return createNativeMethods(methods);
        }
    }

    /**
     * Shared control command, created twice in controlMethods with the names setFill and set_fill
     * so that both spellings call the same native setter.
     */
    private static final class SetControlFill extends Command {
        private final String name;

        private SetControlFill(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"fill"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"boolean"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setControlFill(((UIControl) target).handle(),
                    ZPEHelperFunctions.ToBoolean(params.get("fill")));
            return (UIControl) target;
        }

    }

    /**
     * Lets scripts ask ZPENativeUI whether a native UI can be used before they try to create a
     * window.
     */
    private static final class Available extends Command {
        @Override
        public String getName() {
            return "available";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            return new ZPEBoolean(ZPENativeUI.available());
        }

    }

    /**
     * Creates a top-level native window. This is the only command on UI that returns a new
     * structure.
     */
    private static final class Window extends Command {
        @Override
        public String getName() {
            return "window";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"title", "width", "height"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string", "number", "number"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UIWindow";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            long handle = ZPENativeUI.createWindow(params.get("title").toString(),
                    ((ZPENumber) params.get("width")).intValue(),
                    ((ZPENumber) params.get("height")).intValue());
            return new UIWindow(((UIObject) target).runtime(), target, handle);
        }

    }

    /**
     * Starts the UI loop through the runtime rather than through ZPENativeUI directly.
     */
    private static final class Run extends Command {
        @Override
        public String getName() {
            return "run";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ((UIObject) target).runtime().runOrDeferNativeUI();
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Unlike run, calls ZPENativeUI.stop directly without going through the runtime.
     */
    private static final class Stop extends Command {
        @Override
        public String getName() {
            return "stop";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.stop();
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Wraps one native window handle. Every control, menu, dialog and layout command is registered
     * on this type, and the window handle is passed as the owner in each of their native calls.
     */
    public static final class UIWindow extends ZPEStructure {
        /**
         * Several commands appear under more than one name through a name field, for example
         * GetInput("getInput") and GetInput("get_input"). Key bindings have three spellings, and
         * tabContainer and tabs build the same tab container. The WindowDimension entries pair
         * each spelling with an index from 0 to 3 that picks the limit they set.
         */
        private static final Map<String, ZPEVariable> METHODS = createNativeMethods(
                new Button(), new Label(), new Image(), new TextField(),
                new Checkbox(), new TextArea(), new Slider(),
                new ProgressBar(), new Separator(), new ListControl(), new Spreadsheet(), new Toggle(),
                new TabContainer("tabContainer"), new TabContainer("tabs"), new Chart(),
                new Menu(), new ApplicationMenu("applicationMenu"), new ApplicationMenu("application_menu"),
                new Alert(), new Confirm(), new GetInput("getInput"), new GetInput("get_input"),
                new OpenFileDialog("openFileDialog"), new OpenFileDialog("open_file_dialog"),
                new SaveFileDialog("saveFileDialog"), new SaveFileDialog("save_file_dialog"),
                new OpenDirectoryDialog("openDirectoryDialog"), new OpenDirectoryDialog("open_directory_dialog"),
                new VerticalLayout(), new HorizontalLayout(), new GridLayout("gridLayout"),
                new GridLayout("grid_layout"), new ConstraintLayout(),
                new EnableDefaultKeyBindings("enableDefaultKeyBindings"), new EnableDefaultKeyBindings("enable_default_key_bindings"),
                new EnableDefaultKeyBindings("enable_default_keybindings"), new Fullscreen(), new Frameless(), new Resizable(),
                new Settings(), new WindowDimension("minWidth", 0), new WindowDimension("min_width", 0),
                new WindowDimension("minHeight", 1), new WindowDimension("min_height", 1),
                new WindowDimension("maxWidth", 2), new WindowDimension("max_width", 2),
                new WindowDimension("maxHeight", 3), new WindowDimension("max_height", 3),
                new Show(), new Close());

        /**
         * Native window id given to every creation and dialog call on this window. Constraint
         * layouts also reach it later through UILayout.window.
         */
        private final long handle;

        /**
         * Private, so scripts obtain windows only through UI.window or the internal-object
         * factory.
         */
        private UIWindow(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            super(runtime, parent, "UIWindow");
            this.handle = handle;
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }

        private ZPERuntimeEnvironment runtime() {
            return getRuntime();
        }
    }

    /**
     * Creates a titled native menu on this window. The resulting UIMenu records the window,
     * because the item commands need the window's runtime to register their handlers.
     */
    private static final class Menu extends Command {
        @Override
        public String getName() {
            return "menu";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"title"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UIMenu";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            return new UIMenu(window.runtime(), window, window,
                    ZPENativeUI.createMenu(window.handle, params.get("title").toString()));
        }

    }

    /**
     * Unlike menu, takes no title and wraps whatever menu getApplicationMenu returns for this
     * window. It is registered as applicationMenu and application_menu.
     */
    private static final class ApplicationMenu extends Command {
        private final String name;

        private ApplicationMenu(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UIMenu";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            return new UIMenu(window.runtime(), window, window,
                    ZPENativeUI.getApplicationMenu(window.handle));
        }

    }

    /**
     * Shows a message dialog tied to this window's handle and returns UNDEFINED. Both arguments
     * are converted with toString.
     */
    private static final class Alert extends Command {
        @Override
        public String getName() {
            return "alert";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"title", "message"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string", "string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.showAlert(((UIWindow) target).handle, params.get("title").toString(),
                    params.get("message").toString());
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Like alert, but returns the native dialog's boolean answer wrapped as a ZPEBoolean.
     */
    private static final class Confirm extends Command {
        @Override
        public String getName() {
            return "confirm";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"title", "message"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string", "string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            return new ZPEBoolean(ZPENativeUI.showConfirmDialog(((UIWindow) target).handle,
                    params.get("title").toString(), params.get("message").toString()));
        }

    }

    /**
     * Asks the user for text in a dialog tied to this window and wraps the native result in a
     * ZPEString. It is registered as getInput and get_input.
     */
    private static final class GetInput extends Command {
        private final String name;

        private GetInput(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"title", "message"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string", "string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{119};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            return new ZPEString(ZPENativeUI.showInputDialog(((UIWindow) target).handle,
                    params.get("title").toString(), params.get("message").toString()));
        }

    }

    /**
     * File-picker dialog tied to this window. The chosen path comes back as a ZPEString. It is
     * registered as openFileDialog and open_file_dialog.
     */
    private static final class OpenFileDialog extends Command {
        private final String name;

        private OpenFileDialog(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"title"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{119};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            return new ZPEString(
                    ZPENativeUI.showOpenFileDialog(((UIWindow) target).handle, params.get("title").toString()));
        }

    }

    /**
     * Save dialog tied to this window. suggested_name is passed on as the initial file name, and
     * the chosen path is returned as a ZPEString.
     */
    private static final class SaveFileDialog extends Command {
        private final String name;

        private SaveFileDialog(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"title", "suggested_name"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string", "string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{119};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            return new ZPEString(
                    ZPENativeUI.showSaveFileDialog(((UIWindow) target).handle, params.get("title").toString(),
                            params.get("suggested_name").toString()));
        }

    }

    /**
     * Directory-picker counterpart of the file dialogs, with the same window ownership and
     * ZPEString result.
     */
    private static final class OpenDirectoryDialog extends Command {
        private final String name;

        private OpenDirectoryDialog(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"title"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{119};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            return new ZPEString(
                    ZPENativeUI.showOpenDirectoryDialog(((UIWindow) target).handle, params.get("title").toString()));
        }

    }

    /**
     * Wraps a native menu handle together with the window that owns it. Its commands add plain
     * items, items with a shortcut, separators and an about window.
     */
    public static final class UIMenu extends ZPEStructure {
        private static final Map<String, ZPEVariable> METHODS = createNativeMethods(
                new MenuItem(), new ShortcutMenuItem("itemWithShortcut"), new ShortcutMenuItem("item_with_shortcut"),
                new ApplicationAbout(),
                new MenuSeparator());
        /**
         * Item commands read this to reach the runtime through window.runtime() when they register
         * handlers.
         */
        private final UIWindow window;
        private final long handle;

        private UIMenu(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent,
                       UIWindow window, long handle) {
            super(runtime, parent, "UIMenu");
            this.window = window;
            this.handle = handle;
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }
    }

    /**
     * Adds a menu item with a keyboard shortcut. It is registered as itemWithShortcut and
     * item_with_shortcut.
     */
    private static final class ShortcutMenuItem extends Command {
        private final String name;

        private ShortcutMenuItem(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"title", "shortcut", "handler"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string", "string", "function"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIMenu menu = (UIMenu) target;
            long callback = ZPENativeUI.registerCallback(menu.window.runtime(),
                    params.get("handler"));
            ZPENativeUI.addMenuItemWithShortcut(menu.handle, params.get("title").toString(),
                    params.get("shortcut").toString(), callback);
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Adds a plain titled menu item that calls the script handler when chosen.
     */
    private static final class MenuItem extends Command {
        @Override
        public String getName() {
            return "item";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"title", "handler"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string", "function"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIMenu menu = (UIMenu) target;
            long callback = ZPENativeUI.registerCallback(menu.window.runtime(),
                    params.get("handler"));
            ZPENativeUI.addMenuItem(menu.handle, params.get("title").toString(), callback);
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Shares the name separator with the window command, but because it sits in UIMenu's table it
     * adds a menu separator and returns nothing instead of creating a control.
     */
    private static final class MenuSeparator extends Command {
        @Override
        public String getName() {
            return "separator";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.addMenuSeparator(((UIMenu) target).handle);
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Links a script window to this menu as the application's about window.
     */
    private static final class ApplicationAbout extends Command {
        @Override
        public String getName() {
            return "about";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"window"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"UIWindow"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setApplicationAboutWindow(
                    ((UIMenu) target).handle,
                    ((UIWindow) params.get("window")).handle);
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Creates a push button. It accepts either the full positioned form or a compact form with
     * only a title and a handler.
     */
    private static final class Button extends Command {
        @Override
        public String getName() {
            return "button";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"title", "x", "y", "width", "height", "on_click"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string", "number", "number", "number", "number", "function"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UIButton";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            // Compact form: button(title, handler) with the handler passed in place of x
            boolean compact = !params.containsKey("y");
            ZPEType binding = compact ? params.get("x") : params.get("on_click");
            // With no handler the callback id is 0 and nothing is registered with the runtime.
            long callback = binding == null
                    ? 0
                    : ZPENativeUI.registerCallback(window.runtime(), binding);
            int x = compact ? 0 : number(params, "x");
            int y = compact ? 0 : number(params, "y");
            // The compact size 140 by 32 matches UIControl's default width and UIButton's
            // preferred height.
            int width = compact ? 140 : number(params, "width");
            int height = compact ? 32 : number(params, "height");
            long handle = ZPENativeUI.createButton(window.handle,
                    params.get("title").toString(), x, y, width, height, callback);
            return new UIButton(window.runtime(), window, handle);
        }

    }

    /**
     * Creates a text label on this window. The text is converted with toString, so numbers are
     * accepted as text.
     */
    private static final class Label extends Command {
        @Override
        public String getName() {
            return "label";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"text"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UILabel";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            return new UILabel(window.runtime(), window,
                    ZPENativeUI.createLabel(window.handle, params.get("text").toString()));
        }

    }

    /**
     * Creates an image control from a path that is passed on as given. set_icon on UI, by
     * contrast, makes its path absolute first.
     */
    private static final class Image extends Command {
        @Override
        public String getName() {
            return "image";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"path"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UIImage";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            return new UIImage(window.runtime(), window,
                    ZPENativeUI.createImage(window.handle, params.get("path").toString()));
        }

    }

    /**
     * Creates an empty single-line text field. It takes no arguments; the text is set later with
     * set_text and read with text.
     */
    private static final class TextField extends Command {
        @Override
        public String getName() {
            return "textField";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UITextField";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            return new UITextField(window.runtime(), window,
                    ZPENativeUI.createTextField(window.handle));
        }

    }

    /**
     * Creates a titled checkbox. Its state is read and written with checked and set_checked.
     */
    private static final class Checkbox extends Command {
        @Override
        public String getName() {
            return "checkbox";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"title"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UICheckbox";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            return new UICheckbox(window.runtime(), window,
                    ZPENativeUI.createCheckbox(window.handle, params.get("title").toString()));
        }

    }

    /**
     * Multi-line counterpart of textField. It gets the same text methods but a preferred height of
     * 90.
     */
    private static final class TextArea extends Command {
        @Override
        public String getName() {
            return "textArea";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UITextArea";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            return new UITextArea(window.runtime(), window,
                    ZPENativeUI.createTextArea(window.handle));
        }

    }

    /**
     * Creates a slider. Minimum, maximum and value are each converted with number, and nothing
     * here checks that the value lies between the other two.
     */
    private static final class Slider extends Command {
        @Override
        public String getName() {
            return "slider";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"minimum", "maximum", "value"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "number", "number"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UISlider";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            return new UISlider(window.runtime(), window,
                    ZPENativeUI.createSlider(window.handle, number(params, "minimum"),
                            number(params, "maximum"), number(params, "value")));
        }

    }

    /**
     * Creates a progress bar from a start value converted with number. Later updates through
     * set_value use doubleValue instead.
     */
    private static final class ProgressBar extends Command {
        @Override
        public String getName() {
            return "progressBar";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"value"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UIProgressBar";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            return new UIProgressBar(window.runtime(), window,
                    ZPENativeUI.createProgressBar(window.handle, number(params, "value")));
        }

    }

    /**
     * Creates a separator control on this window. It shares the name separator with the menu
     * command, but this one returns a UISeparator.
     */
    private static final class Separator extends Command {
        @Override
        public String getName() {
            return "separator";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UISeparator";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            return new UISeparator(window.runtime(), window,
                    ZPENativeUI.createSeparator(window.handle));
        }

    }

    /**
     * Registered as listView.
     */
    private static final class ListControl extends Command {
        @Override
        public String getName() {
            return "listView";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"items"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"list"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UIList";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            // If items is not a ZPEList, for example when it is omitted, the list starts empty
            // instead of failing. set_items, by contrast, casts its argument directly.
            ZPEType items = params.get("items");
            return new UIList(window.runtime(), window,
                    ZPENativeUI.createList(window.handle, items instanceof ZPEList
                            ? strings((ZPEList) items) : new String[0]));
        }

    }

    /**
     * Creates a grid of editable text cells.
     */
    private static final class Spreadsheet extends Command {
        @Override
        public String getName() {
            return "spreadsheet";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"rows", "columns"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "number"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UISpreadsheet";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            int rows = ((ZPENumber) params.get("rows")).intValue();
            int columns = ((ZPENumber) params.get("columns")).intValue();
            // Rows and columns are checked before any native call. For example, spreadsheet(0, 3)
            // throws, while spreadsheet(1, 1) is the smallest accepted grid.
            if (rows < 1 || columns < 1) {
                throw new ZPERuntimeException("A spreadsheet needs at least one row and column.");
            }
            return new UISpreadsheet(window.runtime(), window,
                    ZPENativeUI.createSpreadsheet(window.handle, rows, columns));
        }

    }

    /**
     * Creates an on/off toggle. Its starting state is the checked argument converted with
     * ToBoolean.
     */
    private static final class Toggle extends Command {
        @Override
        public String getName() {
            return "toggle";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"checked"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"boolean"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UIToggle";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            ZPEType checked = params.get("checked");
            return new UIToggle(window.runtime(), window,
                    ZPENativeUI.createToggle(window.handle,
                            ZPEHelperFunctions.ToBoolean(checked)));
        }

    }

    /**
     * Registered as tabContainer and tabs. The window is passed as the parent, which lets
     * UITabContainer record it for later tab layouts.
     */
    private static final class TabContainer extends Command {
        private final String name;

        private TabContainer(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UITabContainer";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            return new UITabContainer(window.runtime(), window,
                    ZPENativeUI.createTabContainer(window.handle));
        }

    }

    /**
     * Creates a chart of one of three kinds. Series and labels are added afterwards through the
     * chart's own methods.
     */
    private static final class Chart extends Command {
        @Override
        public String getName() {
            return "chart";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"type"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UIChart";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            // The type is lowercased with the ROOT locale, so "Bar" becomes "bar". Anything other
            // than line, bar or pie throws before the native chart is created. The allowed values
            // match UI's Chart~Type constants.
            String type = params.get("type").toString().toLowerCase(Locale.ROOT);
            if (!type.equals("line") && !type.equals("bar") && !type.equals("pie")) {
                throw new ZPERuntimeException("ZUI chart type must be line, bar or pie.");
            }
            return new UIChart(window.runtime(), window,
                    ZPENativeUI.createChart(window.handle, type));
        }

    }

    /**
     * Creates a native vertical stack layout on this window. Controls added to it are placed one
     * below another by Add.
     */
    private static final class VerticalLayout extends Command {
        @Override
        public String getName() {
            return "verticalLayout";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"spacing"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UILayout";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            // The spacing goes to createStackLayout as given, while UILayout stores Math.max(0,
            // spacing). A spacing of -4 therefore reaches native code as -4 but is recorded as 0.
            int spacing = ((ZPENumber) params.get("spacing")).intValue();
            return new UILayout(window.runtime(), window, window, "vertical", spacing,
                    ZPENativeUI.createStackLayout(window.handle, "vertical", spacing));
        }
    }

    /**
     * Horizontal counterpart of verticalLayout. Add then sizes controls by width instead of
     * height.
     */
    private static final class HorizontalLayout extends Command {
        @Override
        public String getName() {
            return "horizontalLayout";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"spacing"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UILayout";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            int spacing = ((ZPENumber) params.get("spacing")).intValue();
            return new UILayout(window.runtime(), window, window, "horizontal", spacing,
                    ZPENativeUI.createStackLayout(window.handle, "horizontal", spacing));
        }
    }

    /**
     * Registered as layout.
     */
    private static final class ConstraintLayout extends Command {
        @Override
        public String getName() {
            return "layout";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UILayout";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            return new UILayout(window.runtime(), window, window, "constraint", 0, 0);
        }
    }

    /**
     * Creates a native grid layout. It is registered as gridLayout and grid_layout.
     */
    private static final class GridLayout extends Command {
        private final String name;

        private GridLayout(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"rows", "columns", "spacing"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "number", "number"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UILayout";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            int rows = ((ZPENumber) params.get("rows")).intValue();
            int columns = ((ZPENumber) params.get("columns")).intValue();
            int spacing = ((ZPENumber) params.get("spacing")).intValue();
            // Rows and columns must each be at least 1, for example a 2 by 0 grid throws. Spacing
            // is not checked here.
            if (rows < 1 || columns < 1) {
                throw new ZPERuntimeException("A ZUI grid layout needs at least one row and one column.");
            }
            return new UILayout(window.runtime(), window, window, "grid", spacing,
                    ZPENativeUI.createGridLayout(window.handle, rows, columns, spacing));
        }
    }

    /**
     * Makes the window visible through ZPENativeUI. Controls can be created before or after this
     * call.
     */
    private static final class Show extends Command {
        @Override
        public String getName() {
            return "show";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.showWindow(((UIWindow) target).handle);
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Turns full-screen mode on or off for this window, depending on the ToBoolean value of
     * enabled.
     */
    private static final class Fullscreen extends Command {
        @Override
        public String getName() {
            return "fullscreen";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"enabled"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"boolean"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setWindowFullscreen(((UIWindow) target).handle,
                    ZPEHelperFunctions.ToBoolean(params.get("enabled")));
            return ZPE.UNDEFINED;
        }
    }

    /**
     * Turns the window frame on or off from the ToBoolean value of enabled.
     */
    private static final class Frameless extends Command {
        @Override
        public String getName() {
            return "frameless";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"enabled"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"boolean"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setWindowFrameless(((UIWindow) target).handle,
                    ZPEHelperFunctions.ToBoolean(params.get("enabled")));
            return ZPE.UNDEFINED;
        }
    }

    /**
     * Controls whether the user can resize the window, from the ToBoolean value of enabled.
     */
    private static final class Resizable extends Command {
        @Override
        public String getName() {
            return "resizable";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"enabled"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"boolean"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setWindowResizable(((UIWindow) target).handle,
                    ZPEHelperFunctions.ToBoolean(params.get("enabled")));
            return ZPE.UNDEFINED;
        }
    }

    /**
     * One class covers the four size limits. The dimension index given at construction picks which
     * native setter run calls.
     */
    private static final class WindowDimension extends Command {
        private final String name;
        // 0 = minimum width, 1 = minimum height, 2 = maximum width, otherwise maximum height
        private final int dimension;

        private WindowDimension(String name, int dimension) {
            this.name = name;
            this.dimension = dimension;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"size"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            long window = ((UIWindow) target).handle;
            int size = Math.max(0, number(params, "size"));
            switch (dimension) {
                case 0 -> ZPENativeUI.setWindowMinimumWidth(window, size);
                case 1 -> ZPENativeUI.setWindowMinimumHeight(window, size);
                case 2 -> ZPENativeUI.setWindowMaximumWidth(window, size);
                default -> ZPENativeUI.setWindowMaximumHeight(window, size);
            }
            return ZPE.UNDEFINED;
        }
    }

    /**
     * Registers the handler with the window's runtime and passes the resulting callback id to the
     * native side as this window's settings handler.
     */
    private static final class Settings extends Command {
        @Override
        public String getName() {
            return "settings";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"handler"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"function"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UIWindow window = (UIWindow) target;
            ZPENativeUI.setWindowSettingsHandler(window.handle,
                    ZPENativeUI.registerCallback(window.runtime(), params.get("handler")));
            return ZPE.UNDEFINED;
        }
    }

    /**
     * Sits in UI's method table, not in a window's, so it sets one application-wide icon.
     */
    private static final class SetIcon extends Command {
        @Override
        public String getName() {
            return "set_icon";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"path"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            // File.getAbsolutePath resolves a relative path against the working directory and does
            // not check that the file exists, so a missing file only shows up in native code.
            String path = new File(params.get("path").toString()).getAbsolutePath();
            ZPENativeUI.setApplicationIcon(path);
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Turns on the native default key handling for this window. It is registered as
     * enableDefaultKeyBindings, enable_default_key_bindings and enable_default_keybindings.
     */
    private static final class EnableDefaultKeyBindings extends Command {
        private final String name;

        private EnableDefaultKeyBindings(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.enableDefaultKeyBindings(((UIWindow) target).handle);
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Closes this window through ZPENativeUI. The UIWindow object and its handle field stay as
     * they are.
     */
    private static final class Close extends Command {
        @Override
        public String getName() {
            return "close";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.closeWindow(((UIWindow) target).handle);
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Push-button wrapper with a preferred height of 32. Its own commands are set_title, on and
     * set_background; controlMethods appends the shared ones.
     */
    public static final class UIButton extends UIControl {
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new SetTitle(), new On(), new SetBackground());

        private UIButton(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            super(runtime, parent, "UIButton", handle, 32);
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }
    }

    /**
     * Button-only title setter. The target is cast to UIButton, while charts have their own
     * set_title that casts to UIChart.
     */
    private static final class SetTitle extends Command {
        @Override
        public String getName() {
            return "set_title";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"title"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setButtonTitle(((UIButton) target).handle(), params.get("title").toString());
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Text label wrapper with a preferred height of 22. It can set its text but has no text
     * getter.
     */
    public static final class UILabel extends UIControl {
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new SetText(), new On(), new SetBackground());

        private UILabel(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            super(runtime, parent, "UILabel", handle, 22);
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }
    }

    /**
     * Image wrapper. It is 160 wide and 120 high by default and offers set_source and on besides
     * the shared commands.
     */
    public static final class UIImage extends UIControl {
        private static final Map<String, ZPEVariable> METHODS = controlMethods(new SetImageSource(), new On());

        private UIImage(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            super(runtime, parent, "UIImage", handle, 120);
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }

        @Override
        public int preferredWidth() {
            return 160;
        }
    }

    /**
     * Replaces the image shown by a UIImage. The path is passed on as given.
     */
    private static final class SetImageSource extends Command {
        @Override
        public String getName() {
            return "set_source";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"path"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setImageSource(((UIImage) target).handle(), params.get("path").toString());
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Single-line text input with a preferred height of 28. It supports reading and writing its
     * text.
     */
    public static final class UITextField extends UIControl {
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new GetText(), new SetText(), new On(), new SetBackground());

        private UITextField(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            super(runtime, parent, "UITextField", handle, 28);
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }
    }

    /**
     * Checkbox wrapper with a preferred height of 24. It shares checked and set_checked with
     * UIToggle.
     */
    public static final class UICheckbox extends UIControl {
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new Checked(), new SetChecked(), new On(), new SetBackground());

        private UICheckbox(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            super(runtime, parent, "UICheckbox", handle, 24);
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }
    }

    /**
     * Multi-line text input. It uses the same text commands as UITextField but a preferred height
     * of 90.
     */
    public static final class UITextArea extends UIControl {
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new GetText(), new SetText(), new On(), new SetBackground());

        private UITextArea(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            super(runtime, parent, "UITextArea", handle, 90);
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }
    }

    /**
     * Slider wrapper with a preferred height of 28. It reads and writes its position through value
     * and set_value.
     */
    public static final class UISlider extends UIControl {
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new GetValue(), new SetValue(), new On(), new SetBackground());

        private UISlider(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            super(runtime, parent, "UISlider", handle, 28);
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }
    }

    /**
     * Progress bar wrapper with a preferred height of 20. Besides the shared commands it only has
     * value and set_value, with no on or set_background.
     */
    public static final class UIProgressBar extends UIControl {
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new GetValue(), new SetValue());

        private UIProgressBar(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            super(runtime, parent, "UIProgressBar", handle, 20);
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }
    }

    /**
     * Separator wrapper with a preferred height of 1. It has only the shared control commands.
     */
    public static final class UISeparator extends UIControl {
        private static final Map<String, ZPEVariable> METHODS = controlMethods();

        private UISeparator(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            super(runtime, parent, "UISeparator", handle, 1);
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }
    }

    /**
     * List-view wrapper, 200 by 120 by default. It supports selection and item editing.
     */
    public static final class UIList extends UIControl {
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new SelectedIndex(), new SelectedItem(), new SelectItem(),
                new SetItems(), new AddItem(), new RemoveItem(), new On(), new SetBackground());

        private UIList(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            super(runtime, parent, "UIList", handle, 120);
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }

        @Override
        public int preferredWidth() {
            return 200;
        }
    }

    /**
     * Spreadsheet wrapper, 520 by 260 by default. Cells are addressed by row and column numbers.
     */
    public static final class UISpreadsheet extends UIControl {
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new SpreadsheetCell(), new SetSpreadsheetCell(), new SetSpreadsheetColumnName(), new On(),
                new SetBackground());

        private UISpreadsheet(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            super(runtime, parent, "UISpreadsheet", handle, 260);
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }

        @Override
        public int preferredWidth() {
            return 520;
        }
    }

    /**
     * Returns the text of one cell. Row and column are converted with intValue and passed on
     * without a range check here.
     */
    private static final class SpreadsheetCell extends Command {
        @Override
        public String getName() {
            return "cell";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"row", "column"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "number"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{119};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            return new ZPEString(ZPENativeUI.getSpreadsheetCell(((UISpreadsheet) target).handle(),
                    ((ZPENumber) params.get("row")).intValue(),
                    ((ZPENumber) params.get("column")).intValue()));
        }
    }

    /**
     * Writes one cell. The value is converted with toString, so numbers are stored as text.
     */
    private static final class SetSpreadsheetCell extends Command {
        @Override
        public String getName() {
            return "set_cell";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"row", "column", "value"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "number", "string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setSpreadsheetCell(((UISpreadsheet) target).handle(),
                    ((ZPENumber) params.get("row")).intValue(),
                    ((ZPENumber) params.get("column")).intValue(),
                    params.get("value").toString());
            return ZPE.UNDEFINED;
        }
    }

    /**
     * Renames a column header. The column index is converted with intValue.
     */
    private static final class SetSpreadsheetColumnName extends Command {
        @Override
        public String getName() {
            return "set_column_name";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"column", "name"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setSpreadsheetColumnName(((UISpreadsheet) target).handle(),
                    ((ZPENumber) params.get("column")).intValue(),
                    params.get("name").toString());
            return ZPE.UNDEFINED;
        }
    }

    /**
     * Toggle wrapper, 44 by 24 by default. It shares checked and set_checked with checkboxes.
     */
    public static final class UIToggle extends UIControl {
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new Checked(), new SetChecked(), new On(), new SetBackground());

        private UIToggle(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            super(runtime, parent, "UIToggle", handle, 24);
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }

        @Override
        public int preferredWidth() {
            return 44;
        }
    }

    /**
     * Tab-container wrapper, 260 by 180 by default. It holds tabs of controls or layouts and can
     * build stack layouts meant for tab content.
     */
    public static final class UITabContainer extends UIControl {
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new AddTab(), new TabLayout("verticalLayout", "vertical"),
                new TabLayout("horizontalLayout", "horizontal"),
                new SelectedTab(), new SelectTab(), new On(), new SetBackground());
        /**
         * The owning window, or null when the parent is not a UIWindow. TabLayout refuses to build
         * a layout when this is null.
         */
        private final UIWindow window;

        private UITabContainer(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            super(runtime, parent, "UITabContainer", handle, 180);
            window = parent instanceof UIWindow ? (UIWindow) parent : null;
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }

        @Override
        public int preferredWidth() {
            return 260;
        }
    }

    /**
     * Adds a tab whose content is either a control or a layout.
     */
    private static final class AddTab extends Command {
        @Override
        public String getName() {
            return "add";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"title", "control"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string", "object"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPEType value = params.get("control");
            // UILayout is not a UIControl, so it is checked separately. The layout flag tells
            // addTab which kind of handle follows. The added value is returned, not the container.
            boolean layout = value instanceof UILayout;
            if (!(value instanceof UIControl) && !layout) {
                throw new ZPERuntimeException("A tab can only contain a ZUI control or layout.");
            }
            long handle = layout ? ((UILayout) value).handle : ((UIControl) value).handle();
            ZPENativeUI.addTab(((UITabContainer) target).handle(), params.get("title").toString(),
                    handle, layout);
            return value;
        }

    }

    /**
     * Builds a vertical or horizontal stack layout for tab content. It is registered as
     * verticalLayout and horizontalLayout on tab containers.
     */
    private static final class TabLayout extends Command {
        private final String name;
        private final String direction;

        private TabLayout(String name, String direction) {
            this.name = name;
            this.direction = direction;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"spacing"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UILayout";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UITabContainer tabs = (UITabContainer) target;
            if (tabs.window == null) {
                throw new ZPERuntimeException("The tab container is not attached to a window.");
            }
            int spacing = ((ZPENumber) params.get("spacing")).intValue();
            return new UILayout(tabs.runtime(), tabs, tabs.window, direction, spacing,
                    ZPENativeUI.createTabLayout(tabs.window.handle, direction, spacing));
        }
    }

    /**
     * Returns the index of the tab currently selected, as a ZPENumber.
     */
    private static final class SelectedTab extends Command {
        @Override
        public String getName() {
            return "selected_index";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{120};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            return new ZPENumber(ZPENativeUI.getSelectedTab(((UITabContainer) target).handle()));
        }

    }

    /**
     * Selects a tab by index. The index is converted with intValue and not checked here.
     */
    private static final class SelectTab extends Command {
        @Override
        public String getName() {
            return "select";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"index"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setSelectedTab(((UITabContainer) target).handle(),
                    ((ZPENumber) params.get("index")).intValue());
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Chart wrapper, 320 by 220 by default. Its data is set through labels and series commands and
     * can be cleared with clear_series.
     */
    public static final class UIChart extends UIControl {
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new SetChartTitle(), new SetChartLabels(), new AddChartSeries(), new ClearChartSeries(),
                new SetChartLegendVisible(), new SetBackground());

        private UIChart(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            super(runtime, parent, "UIChart", handle, 220);
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }

        @Override
        public int preferredWidth() {
            return 320;
        }
    }

    /**
     * Sets the chart heading. It shares the name set_title with the button command but casts its
     * target to UIChart.
     */
    private static final class SetChartTitle extends Command {
        @Override
        public String getName() {
            return "set_title";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"title"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setChartTitle(((UIChart) target).handle(), params.get("title").toString());
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Replaces the category labels. Each element is turned into text by strings, and a non-list
     * argument fails on the cast.
     */
    private static final class SetChartLabels extends Command {
        @Override
        public String getName() {
            return "set_labels";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"labels"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"list"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setChartLabels(((UIChart) target).handle(),
                    strings((ZPEList) params.get("labels")));
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Adds one named series to the chart.
     */
    private static final class AddChartSeries extends Command {
        @Override
        public String getName() {
            return "add_series";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"name", "values", "colour"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string", "list", "string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            // The values must all be numbers or numbers throws. When colour is missing it is sent
            // as an empty string, so the native side receives text either way.
            ZPEType colour = params.get("colour");
            ZPENativeUI.addChartSeries(((UIChart) target).handle(), params.get("name").toString(),
                    numbers((ZPEList) params.get("values")), colour == null ? "" : colour.toString());
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Removes every series from the chart through clearChartSeries. Labels and the title are not
     * passed in this call.
     */
    private static final class ClearChartSeries extends Command {
        @Override
        public String getName() {
            return "clear_series";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.clearChartSeries(((UIChart) target).handle());
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Shows or hides the chart legend, depending on the ToBoolean value of visible.
     */
    private static final class SetChartLegendVisible extends Command {
        @Override
        public String getName() {
            return "set_legend_visible";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"visible"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"boolean"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setChartLegendVisible(((UIChart) target).handle(),
                    ZPEHelperFunctions.ToBoolean(params.get("visible")));
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Script-side layout that decides how Add places a control. It stores the owning window, a
     * mode string of vertical, horizontal, grid or constraint, the spacing and the native handle.
     */
    public static final class UILayout extends ZPEStructure {
        private static final Map<String, ZPEVariable> METHODS = createNativeMethods(new Add(),
                new SetLayoutFill("setFill"), new SetLayoutFill("set_fill"));
        /**
         * Window whose handle constraint placement uses. For tab layouts it is the tab container's
         * window, not the parent.
         */
        private final UIWindow window;
        /**
         * Selects the branch taken by Add and whether set_fill is allowed. Only "grid" and
         * "constraint" are compared directly; any other mode is treated as a stack.
         */
        private final String mode;
        private final int spacing;
        /**
         * Native layout id. It is 0 for constraint layouts, which place controls directly on the
         * window.
         */
        private final long handle;

        private UILayout(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent,
                         UIWindow window, String mode, int spacing, long handle) {
            super(runtime, parent, "UILayout");
            this.window = window;
            this.mode = mode;
            // Negative spacing is stored as 0. The native layout was already created with the raw
            // value before this constructor runs.
            this.spacing = Math.max(0, spacing);
            this.handle = handle;
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }
    }

    /**
     * Grid-only fill setter, registered as setFill and set_fill.
     */
    private static final class SetLayoutFill extends Command {
        private final String name;

        private SetLayoutFill(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"fill"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"boolean"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String getReturnObjectType() {
            return "UILayout";
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UILayout layout = (UILayout) target;
            if (!layout.mode.equals("grid")) {
                throw new ZPERuntimeException("Fill can only be changed on a ZUI grid layout.");
            }
            ZPENativeUI.setGridLayoutFill(layout.handle,
                    ZPEHelperFunctions.ToBoolean(params.get("fill")));
            return layout;
        }
    }

    /**
     * Places a control in a layout. How the control is placed depends on the layout's mode and on
     * an optional options map.
     */
    private static final class Add extends Command {
        /**
         * Counts how many of the given values are set, with NaN marking an option that was not
         * given. For example, (10, NaN, 100, NaN) gives 2.
         */
        private static int count(double... values) {
            int count = 0;
            for (double value : values) {
                if (!Double.isNaN(value)) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Reads a boolean option with ToBoolean. It returns the fallback when the map is null or
         * the key is absent.
         */
        private static boolean booleanOption(ZPEMap options, String name, boolean fallback) {
            if (options == null) {
                return fallback;
            }
            ZPEType value = options.get(new ZPEString(name));
            return value == null ? fallback : ZPEHelperFunctions.ToBoolean(value);
        }

        /**
         * Reads a numeric option that may be a number or text with an optional px suffix. The
         * fallback is returned when the map or the key is missing.
         */
        private static double option(ZPEMap options, String name, double fallback) {
            if (options == null) {
                return fallback;
            }
            ZPEType value = options.get(new ZPEString(name));
            if (value == null) {
                return fallback;
            }
            if (value instanceof ZPENumber) {
                return ((ZPENumber) value).doubleValue();
            }
            // Text is trimmed and lowercased before the suffix test, so " 8 PX " becomes "8 px",
            // then "8", which parses to 8.0. "auto" throws, and the message names the option.
            String text = value.toString().trim().toLowerCase(Locale.ROOT);
            if (text.endsWith("px")) {
                text = text.substring(0, text.length() - 2).trim();
            }
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException error) {
                throw new ZPERuntimeException(
                        "ZUI layout option `" + name + "` must be a number or px value.");
            }
        }

        @Override
        public String getName() {
            return "add";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"control", "options"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"object", "map"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            UILayout layout = (UILayout) target;
            // Anything other than a UIControl is rejected, including layouts. Nested layouts are
            // only possible through tabs.
            ZPEType value = params.get("control");
            if (!(value instanceof UIControl)) {
                throw new ZPERuntimeException("A layout can only contain ZUI controls.");
            }
            UIControl control = (UIControl) value;
            // An options value that is not a map is treated as no options, so every default
            // applies.
            ZPEMap options = params.get("options") instanceof ZPEMap ? (ZPEMap) params.get("options") : null;
            if (layout.mode.equals("grid")) {
                // Grid positions are truncated to int, so row 1.7 becomes row 1. Row and column
                // default to 0 and spans to 1; a negative position or a span below 1 throws.
                int row = (int) option(options, "row", 0);
                int column = (int) option(options, "column", 0);
                int rowSpan = (int) option(options, "row-span", 1);
                int columnSpan = (int) option(options, "column-span", 1);
                if (row < 0 || column < 0 || rowSpan < 1 || columnSpan < 1) {
                    throw new ZPERuntimeException(
                            "ZUI grid positions must be non-negative and spans must be at least one.");
                }
                ZPENativeUI.addToGridLayout(layout.handle, control.handle(), row, column,
                        rowSpan, columnSpan);
                return value;
            }
            // Every mode other than grid and constraint is handled as a stack.
            if (!layout.mode.equals("constraint")) {
                // A vertical stack sizes controls by height and a horizontal one by width. For
                // example, a button added to a vertical stack with no options gets 32, and it does
                // not grow unless grow is true.
                String dimension = layout.mode.equals("vertical") ? "height" : "width";
                double preferred = option(options, dimension,
                        layout.mode.equals("vertical") ? control.preferredHeight() : control.preferredWidth());
                boolean grow = booleanOption(options, "grow", false);
                ZPENativeUI.addToStackLayout(layout.handle, control.handle(), preferred, grow);
                return value;
            }

            // Unset constraint options stay NaN so that count can tell which edges were given.
            double left = option(options, "left", Double.NaN);
            double top = option(options, "top", Double.NaN);
            double right = option(options, "right", Double.NaN);
            double bottom = option(options, "bottom", Double.NaN);
            double width = option(options, "width", Double.NaN);
            double height = option(options, "height", Double.NaN);
            // center-x is tried first and centre-x is only its fallback, so when both are given
            // center-x wins.
            double centreX = option(options, "center-x", option(options, "centre-x", Double.NaN));
            double centreY = option(options, "center-y", option(options, "centre-y", Double.NaN));
            // Each axis may have at most two fixed positions. For example, left, right and width
            // together throw, while left with right lets the native side size the width.
            int horizontal = count(left, right, width, centreX);
            int vertical = count(top, bottom, height, centreY);
            if (horizontal > 2 || vertical > 2) {
                throw new ZPERuntimeException(
                        "A constraint layout accepts at most two horizontal and two vertical positions.");
            }

            // Fill in defaults so that each axis is fully constrained
            if (horizontal == 0) {
                // With nothing set on the x axis, the control is pinned to the left edge at its
                // preferred width.
                left = 0;
                width = control.preferredWidth();
            } else if (horizontal == 1) {
                // With one value set: if it was left, right or centre-x, the preferred width is
                // added; if only width was given, left becomes 0. So {left: 10} gives width =
                // preferredWidth(), and {width: 100} gives left = 0.
                if (Double.isNaN(width)) {
                    width = control.preferredWidth();
                } else {
                    left = 0;
                }
            }
            // The y axis follows the same rules. No vertical option gives top 0 and the preferred
            // height; a lone height gets top 0.
            if (vertical == 0) {
                top = 0;
                height = control.preferredHeight();
            } else if (vertical == 1) {
                if (Double.isNaN(height)) {
                    height = control.preferredHeight();
                } else {
                    top = 0;
                }
            }
            // All eight values are sent, and those still NaN are left for the native side. The
            // window handle is used because constraint layouts have no native handle of their own.
            ZPENativeUI.setControlConstraints(layout.window.handle, control.handle(),
                    left, top, right, bottom, width, height, centreX, centreY);
            return value;
        }

    }

    /**
     * Reads the current text of the control through getText. It is shared by text fields and text
     * areas.
     */
    private static final class GetText extends Command {
        @Override
        public String getName() {
            return "text";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{119};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            return new ZPEString(ZPENativeUI.getText(((UIControl) target).handle()));
        }

    }

    /**
     * Writes a control's text after converting the argument with toString. It is shared by labels,
     * text fields and text areas.
     */
    private static final class SetText extends Command {
        @Override
        public String getName() {
            return "set_text";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"text"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setText(((UIControl) target).handle(), params.get("text").toString());
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Returns the checked state of a checkbox or toggle as a ZPEBoolean.
     */
    private static final class Checked extends Command {
        @Override
        public String getName() {
            return "checked";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            return new ZPEBoolean(ZPENativeUI.isChecked(((UIControl) target).handle()));
        }

    }

    /**
     * Returns the list's selected index as a ZPENumber. It shares its name with the tab container
     * command but casts its target to UIList.
     */
    private static final class SelectedIndex extends Command {
        @Override
        public String getName() {
            return "selected_index";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{120};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            return new ZPENumber(ZPENativeUI.getListSelectedIndex(((UIList) target).handle()));
        }

    }

    /**
     * Returns the text of the selected list item as a ZPEString.
     */
    private static final class SelectedItem extends Command {
        @Override
        public String getName() {
            return "selected_item";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{119};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            return new ZPEString(ZPENativeUI.getListSelectedItem(((UIList) target).handle()));
        }

    }

    /**
     * Selects a list row by index, converted with intValue.
     */
    private static final class SelectItem extends Command {
        @Override
        public String getName() {
            return "select";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"index"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setListSelectedIndex(((UIList) target).handle(),
                    ((ZPENumber) params.get("index")).intValue());
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Replaces all items at once. Unlike listView, the argument is cast directly to ZPEList, so a
     * non-list fails.
     */
    private static final class SetItems extends Command {
        @Override
        public String getName() {
            return "set_items";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"items"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"list"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setListItems(((UIList) target).handle(),
                    strings((ZPEList) params.get("items")));
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Appends one item, converted with toString.
     */
    private static final class AddItem extends Command {
        @Override
        public String getName() {
            return "add_item";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"item"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.addListItem(((UIList) target).handle(), params.get("item").toString());
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Removes the item at the given index. The index is converted with intValue and not checked
     * here.
     */
    private static final class RemoveItem extends Command {
        @Override
        public String getName() {
            return "remove_item";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"index"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.removeListItem(((UIList) target).handle(),
                    ((ZPENumber) params.get("index")).intValue());
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Sets the checked state of a checkbox or toggle from the ToBoolean value of checked.
     */
    private static final class SetChecked extends Command {
        @Override
        public String getName() {
            return "set_checked";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"checked"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"boolean"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setChecked(((UIControl) target).handle(),
                    ZPEHelperFunctions.ToBoolean(params.get("checked")));
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Binds a script handler to a control event.
     */
    private static final class On extends Command {
        @Override
        public String getName() {
            return "on";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"action", "handler"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string", "function"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            // The action is lowercased, so "Click" becomes "click". Only click, mouseover,
            // mouseout, change and keypress pass, the same strings UI's Action constants return.
            // Whether an action suits a given control type is not checked here.
            String action = params.get("action").toString().toLowerCase(Locale.ROOT);
            if (!action.equals("click") && !action.equals("mouseover")
                    && !action.equals("mouseout") && !action.equals("change")
                    && !action.equals("keypress")) {
                throw new ZPERuntimeException("Unsupported ZUI action `" + action + "`.");
            }
            UIControl control = (UIControl) target;
            // The handler is registered with the control's runtime first, and the resulting id is
            // bound to the lowercased action.
            long callback = ZPENativeUI.registerCallback(control.runtime(),
                    params.get("handler"));
            ZPENativeUI.bindEvent(control.handle(), action, callback);
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Reads the numeric value of a slider or progress bar and wraps it as a ZPENumber.
     */
    private static final class GetValue extends Command {
        @Override
        public String getName() {
            return "value";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{120};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            return new ZPENumber(ZPENativeUI.getNumericValue(((UIControl) target).handle()));
        }

    }

    /**
     * Sets the numeric value with doubleValue. Creation, by contrast, passes the start value
     * through number and intValue.
     */
    private static final class SetValue extends Command {
        @Override
        public String getName() {
            return "set_value";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"value"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setNumericValue(((UIControl) target).handle(),
                    ((ZPENumber) params.get("value")).doubleValue());
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Sets the background colour. The colour text is passed on as given, with no parsing here.
     */
    private static final class SetBackground extends Command {
        @Override
        public String getName() {
            return "set_background";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"colour"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setBackground(((UIControl) target).handle(), params.get("colour").toString());
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Shared control command that reports whether the native control is enabled.
     */
    private static final class Enabled extends Command {
        @Override
        public String getName() {
            return "enabled";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            return new ZPEBoolean(ZPENativeUI.isControlEnabled(((UIControl) target).handle()));
        }

    }

    /**
     * Shared command that enables or disables the control from the ToBoolean value of enabled.
     */
    private static final class SetEnabled extends Command {
        @Override
        public String getName() {
            return "set_enabled";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"enabled"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"boolean"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setControlEnabled(((UIControl) target).handle(),
                    ZPEHelperFunctions.ToBoolean(params.get("enabled")));
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Shared command that reports whether the native control is visible.
     */
    private static final class Visible extends Command {
        @Override
        public String getName() {
            return "visible";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            return new ZPEBoolean(ZPENativeUI.isControlVisible(((UIControl) target).handle()));
        }

    }

    /**
     * Shared command that shows or hides the control from the ToBoolean value of visible.
     */
    private static final class SetVisible extends Command {
        @Override
        public String getName() {
            return "set_visible";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"visible"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"boolean"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setControlVisible(((UIControl) target).handle(),
                    ZPEHelperFunctions.ToBoolean(params.get("visible")));
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Asks the native side to focus the control and returns its boolean result, so a script can
     * tell whether focus was taken.
     */
    private static final class Focus extends Command {
        @Override
        public String getName() {
            return "focus";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            return new ZPEBoolean(ZPENativeUI.focusControl(((UIControl) target).handle()));
        }

    }

    /**
     * Shared command that sets hover text, converted with toString.
     */
    private static final class SetTooltip extends Command {
        @Override
        public String getName() {
            return "set_tooltip";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"tooltip"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{-3};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPENativeUI.setControlTooltip(((UIControl) target).handle(),
                    params.get("tooltip").toString());
            return ZPE.UNDEFINED;
        }

    }

    /**
     * Applies several style properties from one map, with one native call per entry.
     */
    private static final class Style extends Command {
        @Override
        public String getName() {
            return "style";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"properties"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"map"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject target) {
            ZPEMap properties = (ZPEMap) params.get("properties");
            UIControl control = (UIControl) target;
            for (Map.Entry<ZPEType, ZPEType> property : properties.entrySet()) {
                // Keys are trimmed and lowercased and values are trimmed. For example, {"
                // Font-Size ": " 14px "} is sent as "font-size" and "14px". Entries are sent in
                // the map's iteration order, and the control is returned so calls can be chained.
                String name = property.getKey().toString().trim().toLowerCase(Locale.ROOT);
                ZPENativeUI.setControlStyle(control.handle(), name,
                        property.getValue().toString().trim());
            }
            return control;
        }
    }
}
