package solnotra.ui.windows;

import solnotra.helpers.HelperFunctions;
import solnotra.ui.BalfLafManager;
import solnotra.ui.UIUtils;
import solnotra.ui.os.windows.WindowsEffects;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * A custom splash screen that displays application information during startup.
 * <p>
 * The splash screen is a borderless window that shows a title, a copyright
 * notice, a loading indicator, and optionally a logo.
 * It is designed to be displayed for a set duration and then automatically closed.
 * This screen uses the modern Windows 11 native effects when available.
 *
 * @see javax.swing.JWindow
 * @see solnotra.ui.os.windows.WindowsEffects
 * @see java.awt.Taskbar
 */
public class BalfSplashScreen extends JWindow
{

    /**
     * Base text without dots; the timer appends one to three dots to this value on each tick.
     */
    String loadingText;
    final JLabel loading;

    /**
     * Creates and initializes the modern splash screen.
     *
     * @param programName           the full name of the program
     * @param developerName         the name shown as the title of the splash screen
     * @param copyright             the copyright notice
     * @param loadingMessage        message label to show during loading
     * @param applicationLogoToShow the logo to be displayed on the splash screen
     * @param backgroundColour      the colour of the background of the application
     * @param programIcon           the program icon
     */
    public BalfSplashScreen(String programName, String developerName, String copyright, final String loadingMessage, ImageIcon applicationLogoToShow, Color backgroundColour, ImageIcon programIcon)
    {
        super();
        System.setProperty("apple.awt.application.name", programName);
        System.setProperty("apple.awt.application.appearance", "system");

        if (programIcon != null)
        {
            setIconImage(programIcon.getImage());

            try
            {
                // the below code should work on Java9+

                if (Taskbar.isTaskbarSupported())
                {
                    Taskbar taskbar = Taskbar.getTaskbar();
                    taskbar.setIconImage(programIcon.getImage());
                }

            } catch (Exception e)
            {
            }
        }
        int rounding = 30;
        // Windows 11 native effects draw their own rounded corners, so manual rounding is turned
        // off there.
        if (HelperFunctions.isWindows11() && WindowsEffects.nativeEffectsAvailable())
        {
            rounding = 0;
        }

        // The content pane is set to this container later, so everything visible must be added to
        // it rather than to the window directly.
        final JPanel container = UIUtils.roundFrame(this, rounding, backgroundColour);
        // Main panel
        final JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BorderLayout(10, 10));

        this.add(container);

        this.loadingText = loadingMessage;

        JLabel logoLabel = null;

        if (applicationLogoToShow != null)
        {
            // Scaled to a fixed 64 by 64 whatever the source size, so a non-square logo is
            // stretched.
            Image logo = applicationLogoToShow.getImage().getScaledInstance(64, 64, Image.SCALE_SMOOTH);
            logoLabel = new JLabel(new ImageIcon(logo), JLabel.CENTER);
            logoLabel.setHorizontalAlignment(JLabel.CENTER);

        }

        final JLabel title = new JLabel(developerName, JLabel.CENTER);
        title.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 14f));
        title.setForeground(Color.WHITE);
        title.setBorder(new EmptyBorder(8, 0, 8, 0));


        loading = new JLabel(loadingMessage, JLabel.CENTER);
        loading.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 14f));
        loading.setForeground(Color.LIGHT_GRAY);
        content.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));


        // Checked again because logoLabel stays null when no logo was given.
        if (applicationLogoToShow != null)
        {
            content.add(logoLabel, BorderLayout.NORTH);
        }

        JPanel main = new JPanel(new BorderLayout());
        JLabel copyrighted = new JLabel(copyright, JLabel.CENTER);
        copyrighted.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 14f));
        copyrighted.setForeground(Color.WHITE);
        copyrighted.setBorder(new EmptyBorder(0, 0, 20, 0));
        main.add(title, BorderLayout.NORTH);
        main.add(copyrighted, BorderLayout.CENTER);
        main.setOpaque(false);
        content.add(main, BorderLayout.CENTER);
        content.add(loading, BorderLayout.SOUTH);

        container.add(content, BorderLayout.CENTER);

        this.setContentPane(container);
        // Size is fixed at 350 by 220 and must be set before centring, or setLocationRelativeTo
        // would centre a zero-sized window.
        this.setSize(350, 220);
        this.setLocationRelativeTo(null);
        // Cycles the label every 600 ms: no dots, one, two, three, then back to none. The longest
        // suffix is tested first because "..." also ends with "." and "..".
        Timer t = new Timer(600, (ActionEvent e) -> {

            if (loading.getText().endsWith("..."))
            {
                this.loading.setText(loadingText);
            } else if (loading.getText().endsWith(".."))
            {
                this.loading.setText(loadingText + "...");
            } else if (loading.getText().endsWith("."))
            {
                this.loading.setText(loadingText + "..");
            } else
            {
                this.loading.setText(loadingText + ".");
            }
        });
        // The timer is never stopped here; it keeps a reference to this window after dispose.
        t.start();

        this.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowOpened(WindowEvent e)
            {
                // Native effects need a realised native window, so they are applied on open rather
                // than in the constructor.
                if (HelperFunctions.isWindows11() && WindowsEffects.nativeEffectsAvailable())
                {
                    WindowsEffects.applyModernWindowsEffects(BalfSplashScreen.this, false);
                }
            }
        });
    }

    /**
     * Shows the splash screen for a specified number of milliseconds.
     * <p>
     * After the specified duration, the splash screen is hidden and disposed.
     *
     * @param millis the duration in milliseconds to show the splash screen
     */
    public void showFor(int millis)
    {
        // Blocks the calling thread for the whole duration, so on the event dispatch thread the
        // splash would not repaint or animate.
        setVisible(true);

        try
        {
            Thread.sleep(millis);
        } catch (InterruptedException e)
        {
            // An interrupt only ends the wait early; the window is still hidden and disposed
            // below.
            e.printStackTrace();
        }
        this.setVisible(false);
        this.dispose();
    }


}
