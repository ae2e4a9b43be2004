/*
 * Wraps either a Swing or a JavaFX macro editor behind one Handle, so callers use the same calls
 * whichever toolkit backs it. Each factory builds a Backend, and Handle forwards every call
 * straight to it. The Swing backend adapts a single ZPEMacroInterface window, which all of its
 * methods capture and share. It reports a null view and offers that window as the dialog owner.
 * The JavaFX factories pass a ZPEMacroInterfaceFX as the backend directly.
 */
package solnotra.zpe.gui;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;

import java.awt.Frame;
import java.awt.Window;
import java.util.HashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.scene.Node;

import javax.swing.SwingUtilities;

public final class ZPEMacroEditor
{
	private ZPEMacroEditor()
	{
	}

	public static Handle create(ZPERuntimeEnvironment runtime, ZPEObject[] linkedObjects, HashMap<String, String> existingMacros)
	{
		// The default editor is the Swing one, so callers of create get a window-based backend
		// whose getView is null.
		return createSwing(runtime, linkedObjects, existingMacros);
	}

	/**
	 * Creates the Swing macro editor.
	 */
	public static Handle createSwing(ZPERuntimeEnvironment runtime, ZPEObject[] linkedObjects, HashMap<String, String> existingMacros)
	{
		// This one window is captured by every backend method below, so handlers, opening and
		// disposal all act on the same instance.
		final ZPEMacroInterface macroInterface = new ZPEMacroInterface(runtime, linkedObjects, existingMacros);
		return new Handle(new Backend()
		{
			@Override
			public void onSaveAsNew(Consumer<String> handler)
			{
				// The method reference turns the caller's Consumer into the listener type that the
				// window expects.
				macroInterface.addAddNewMacroButtonListener(handler::accept);
			}

			@Override
			public void onSaveExisting(BiConsumer<String, String> handler)
			{
				macroInterface.addSaveMacroButtonListener(handler::accept);
			}

			@Override
			public void setTraverseAction(Runnable traverse)
			{
				macroInterface.setTraverseAction(traverse);
			}

			@Override
			public Node getView()
			{
				return null;
			}

			@Override
			public Window getDialogOwner()
			{
				return macroInterface;
			}

			@Override
			public void open(Window owner, String name, String code)
			{
				// A null name opens the editor without loading a macro into it.
				if (name != null)
				{
					macroInterface.openMacro(name, code);
				}
				macroInterface.setLocationRelativeTo(owner);
				// Restores the window to normal if it was minimized before it is shown again.
				macroInterface.setState(Frame.NORMAL);
				macroInterface.setVisible(true);
				// Briefly toggle always-on-top so the editor is brought in front of other windows
				SwingUtilities.invokeLater(() ->
				{
					// The deferred task runs later on the event thread, and the window may have
					// been disposed in the meantime.
					if (!macroInterface.isDisplayable())
					{
						return;
					}
					macroInterface.setAlwaysOnTop(true);
					macroInterface.setAlwaysOnTop(false);
					macroInterface.toFront();
					macroInterface.requestFocus();
					macroInterface.requestFocusInWindow();
				});
			}

			@Override
			public void dispose()
			{
				macroInterface.dispose();
			}

			@Override
			public boolean isDisplayable()
			{
				return macroInterface.isDisplayable();
			}
		});
	}

	/**
	 * Creates the JavaFX macro editor.
	 */
	public static Handle createJavaFX(ZPERuntimeEnvironment runtime, ZPEObject[] linkedObjects, HashMap<String, String> existingMacros, boolean selfStyle)
	{
		// The JavaFX editor is a Backend itself, so no adapter is needed.
		return new Handle(new ZPEMacroInterfaceFX(runtime, linkedObjects, existingMacros, selfStyle));
	}

	public static Handle createJavaFX(ZPERuntimeEnvironment runtime, ZPEObject[] linkedObjects, HashMap<String, String> existingMacros)
	{
		// When no choice is given, the JavaFX editor styles itself.
		return createJavaFX(runtime, linkedObjects, existingMacros, true);
	}

	/**
	 * Each toolkit implements these operations. Dark mode defaults to doing nothing, so only
	 * backends that override it react.
	 */
	interface Backend
	{
		void onSaveAsNew(Consumer<String> handler);

		void onSaveExisting(BiConsumer<String, String> handler);

		void setTraverseAction(Runnable traverse);

		default void setDarkMode(boolean darkMode)
		{
		}

		Node getView();

		Window getDialogOwner();

		void open(Window owner, String macroName, String macroCode);

		void dispose();

		boolean isDisplayable();
	}

	/**
	 * The constructor is private, so a Handle can only be obtained from the factory methods above,
	 * each with a backend already attached.
	 */
	public static final class Handle
	{
		private final Backend backend;

		private Handle(Backend backend)
		{
			this.backend = backend;
		}

		public void onSaveAsNew(Consumer<String> handler)
		{
			backend.onSaveAsNew(handler);
		}

		public void onSaveExisting(BiConsumer<String, String> handler)
		{
			backend.onSaveExisting(handler);
		}

		public void setTraverseAction(Runnable traverse)
		{
			backend.setTraverseAction(traverse);
		}

		/**
		 * Passes the dark mode setting to the backend; backends without support ignore it.
		 */
		public void setDarkMode(boolean darkMode)
		{
			backend.setDarkMode(darkMode);
		}

		public Node getView()
		{
			return backend.getView();
		}

		public Window getDialogOwner()
		{
			return backend.getDialogOwner();
		}

		public void open(Window owner, String macroName, String macroCode)
		{
			backend.open(owner, macroName, macroCode);
		}

		public void dispose()
		{
			backend.dispose();
		}

		public boolean isDisplayable()
		{
			return backend.isDisplayable();
		}
	}
}
