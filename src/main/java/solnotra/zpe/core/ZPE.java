/*
 * Parses the ZPE command line and acts on its first argument, the ZAC (ZPE Argument Command), to
 * analyse, compile, run, debug, transpile, serve or configure YASS code. main records the start
 * time and loads settings, except in lite mode. It then builds an argument map, checks a native
 * executable for an appended bundle and applies global flags to the shared ZPEInstance state. It
 * creates one runtime, z, before a switch on the ZAC picks a branch, and many branches end with
 * System.exit, so exit codes are part of their behaviour. The other static methods handle
 * printing, logging, version reporting and the error and warning helpers, which turn messages into
 * exceptions by the configured error level.
 */
package solnotra.zpe.core;

import solnotra.generic.JBPair;
import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.BalfLafManager;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.NoEntryPointException;
import solnotra.zpe.core.exceptions.NonExecutableFileException;
import solnotra.zpe.core.exceptions.PasswordException;
import solnotra.zpe.core.exceptions.TranspilerNotFoundException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.executables.ZPEBundledAppLoader;
import solnotra.zpe.core.executables.ZPEBundledAppPackage;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPELibrary;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.UndefinedPath;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.core.zenlang.ZPELanguage;
import solnotra.zpe.gui.CommandWindow;
import solnotra.zpe.gui.ZPEConsole;
import solnotra.zpe.gui.editor.ZPEEditor;
import solnotra.zpe.hypr.HYPR;
import solnotra.zpe.hypr.HYPRPlanCache;
import solnotra.zpe.zen.YASSExecutablePage;
import solnotra.zpe.zen.ZENClient;
import solnotra.zpe.zen.ZENServer;
import solnotra.zpe.zen.ZENWebParser;
import solnotra.zpe.zen.ZPEDevelopmentWebServer;
import solnotra.zpe.zen.routing.ZPEWebRouteSourceCompilation;
import solnotra.zpe.zen.routing.ZPEWebRouteSourceCompiler;
import solnotra.zpe.zpe_pm.ZPEPMClient;
import solnotra.zpe.zpe_pm.ZPEPMServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.fusesource.jansi.AnsiConsole;
import org.jline.reader.LineReader;

/**
 * The main ZPE entry point. Runs the application depending on the ZPE Argument
 * Command specified. Launches the relevant runtime layers to compile the
 * specified yas code.
 */
public class ZPE {

    /**
     * The major version number of the package.
     */
    public static final String VERSION_NUMBER_MAJOR = "1.14";

    /**
     * The minor version number of the package.
     */
    public static final String VERSION_NUMBER_MINOR = "10";

    /**
     * The CLI version number.
     */
    public static final String CLI_VERSION_NUMBER = "1.8.1";

    /**
     * The current YASS version name (not number, just name).
     */
    public static final String YASS_VERSION_NAME = "YASS 26.9";

    /**
     * The year of the current YASS version.
     */
    public static final String YASS_VERSION_YEAR = "2026";

    /**
     * The name of this version of ZPE.
     */
    public static final String VERSION_NAME = "Ousegate";

    /**
     * The date of release for the current version.
     */
    public static final String VERSION_DATE = "October 2026";

    /**
     * The lowest level for warnings are shown in the stderr feed.
     */
    public static final int ERROR_WARNING_LEVEL = 1;

    /**
     * The level that exceptions are shown and throw exceptions.
     */
    public static final int ERROR_EXCEPTION_LEVEL = 2;

    /**
     * The level which Java errors are shown and throw exception.
     */
    public static final int ERROR_JAVA_LEVEL = 3;

    /**
     * The Undefined null variable.
     */
    public static final Undefined UNDEFINED = Undefined.getInstance();

    /**
     * The undefined path value.
     */
    public static final UndefinedPath UNDEFINED_PATH = UndefinedPath.getInstance();

    /**
     * The time that ZPE was started. Allows to check how long ZPE has been
     * running.
     */
    public static long ZPEStartTime = -1;

    /**
     * Stores if the startup configuration section should be ignored. Only set
     * to true if you do not want ZPE to check its own configurations.
     */
    public static boolean IGNORE_STARTUP = false;

    /**
     * An array of String program arguments.
     */
    public static String[] programArguments = new String[0];

    /**
     * Get the ZPE Copyright information.
     *
     * @return The contents of the copyright file as a String.
     */
    public static String getCopyrightInfo() {
        // A missing or unreadable resource gives an empty string instead of an exception, so
        // callers can print the result without checking it.
        try {
            return HelperFunctions.getResource("/files/zpe_copyright.txt");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Get a change log of what has had changed in this version.
     *
     * @return The contents of the changelog file as a string.
     */
    public static String getChangeLog() {
        try {
            return HelperFunctions.getResource("/files/zpe_changelog.txt");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Recursively collects all files below a directory.
     *
     * @param dir The directory to traverse
     * @return The set of all files found
     */
    static Collection<File> listFileTree(File dir) {
        // Files go into a HashSet, so the result has no order and a file reached twice is kept
        // once.
        Set<File> fileTree = new HashSet<File>();
        // A null directory, or one that listFiles cannot read (not a directory, or an I/O error),
        // returns the empty set instead of failing.
        if (dir == null || dir.listFiles() == null) {
            return fileTree;
        }
        for (File entry : Objects.requireNonNull(dir.listFiles())) {
            // Only plain files are kept. Every other entry is treated as a directory and searched,
            // so the recursion is as deep as the tree is nested.
            if (entry.isFile()) {
                fileTree.add(entry);
            } else {
                fileTree.addAll(listFileTree(entry));
            }
        }
        return fileTree;
    }

    /**
     * Prints the ZPE Logo to the command line.
     */
    static void PrintZPELogo() {
        try {
            String logo = HelperFunctions.getResource("/files/logo.txt");
            // Native builds read a different logo resource. If either read throws, the plain word
            // ZPE is printed instead.
            if (HelperFunctions.isNativeImage()) {
                logo = HelperFunctions.getResource("/files/logox.txt");
            }
            System.out.println(ZPEHelperFunctions.setConsoleEffectToYellow(logo));
        } catch (Exception e) {
            System.out.println("ZPE");
        }
    }

    /**
     * Prints out helping information for the help ZACs.
     */
    static void printHelpInformation() {
        // These sub-commands match cases in the -h branch of main. That branch also handles
        // keywords and functions, which are not listed here.
        System.out.println("\"-h bytes\"      : command to list all byte codes in this version of ZPE.");
        System.out.println("\"-h changes\"    : command list all changes in the current ZPE version.");
        System.out.println("\"-h commands\"   : command to get all commands in this version of ZPE.");
        System.out.println("\"-h config\"     : command to get a list of all properties set.");
        System.out.println("\"-h doc\"        : command to get documentation on the contents of a file.");
        System.out.println("\"-h log\"        : command to view the ZPE Log.");
    }

    /**
     * Prints the introduction to ZPE to the console.
     */
    static void printIntroduction(String[] args) {

        // Skip the introduction when -clear is given or the first argument is not a ZAC.
        boolean printIntro = true;
        // The loop stops at the first -clear. The second test looks only at args[0], so a first
        // argument that is not a ZAC turns off the intro on the first pass. With an empty array
        // the loop never runs and the intro is always printed, which is how
        // printStartupInformation and the update path call it.
        for(String arg : args){
            if(arg.equals("-clear") || !args[0].startsWith("-")){
                printIntro = false;
                break;
            }
        }

        if (printIntro) {

            // maxMemory is the JVM heap limit in bytes, used for the memory line below.
            long heap = Runtime.getRuntime().maxMemory();

            String output = "";
            // The X suffix and the Native tag mark a native build. The rest of the banner comes
            // from the version constants and the build information.
            output += "ZPE Programming Environment (ZPE" + (HelperFunctions.isNativeImage() ? "X" : "") + ")" + (HelperFunctions.isNativeImage() ? " (Native) " : " ");
            output += VERSION_NUMBER_MAJOR + "." + VERSION_NUMBER_MINOR + " build ";
            output += getBuildVersion() + " (" + VERSION_DATE + ") built on ";
            output += getBuildDate() + " at " + getBuildTime() + ".";
            System.out.println(ZPEHelperFunctions.setConsoleEffectToMagenta(output));

            System.out.println(ZPEHelperFunctions.setConsoleEffectToCyan("ZPE CLI version " + CLI_VERSION_NUMBER + ", " + YASS_VERSION_NAME + ", ZEN 20, LAME " + LAMEX3.VERSION + ", ZPE-PM 1.0, HYPR JIT 0.1.0, Zenith Parsing Engine 1.6"));

            // The closing year is the third dash-separated field of the build date, so the build
            // date needs at least three such fields for this line to work.
            System.out.println("Copyright (c) Example Author 2007 - 2011, 2015 - " + ZPEBuildInformation.date.split("-")[2] + ".");
            System.out.println();

            double heapGB = heap / (1024.0 * 1024.0 * 1024.0);
            double heapMB = heap / (1024.0 * 1024.0);

            String heapDisplay;

            // Values above 1024 MB switch to gigabytes. A 4294967296-byte heap is 4096 MB and
            // prints 4.00GB, and 536870912 bytes prints 512.00MB. Exactly 1024 MB prints 1024.00MB
            // because the test is strictly greater.
            if(heapMB > 1024){
                heapDisplay = String.format("%.2f", heapGB) + "GB";
            }else{
                heapDisplay = String.format("%.2f", heapMB) + "MB";
            }

            // The terminal type is added only when the TERM environment variable is set.
            System.out.println("Current maximum memory allocated to ZPE is " + heapDisplay + ". "
                    + ((System.getenv("TERM") != null) ? "Terminal type " + System.getenv("TERM") + "." : ""));
            System.out.println();

            System.out.println("Executable path: " + ZPEInstance.EXECUTABLE_PATH);
            System.out.println();
            System.out.println("Information and contributions can be found at:");
            System.out.println("https://www.zpe-docs.example/projects/zpe/");

            if (ZPEInstance.EXPERIMENTAL) {
                System.out.println(ZPEHelperFunctions.setConsoleEffectToRed("Running in experimental mode!"));
            }

            System.out.println();

        }

        // The background update check and the notice below run even when the intro block is
        // skipped. The notice depends only on a zpe.update marker file in the install path and on
        // silent mode being off.
        ZPEUpdater.checkForUpdateInBackground(false);

        File f = new File(ZPEInstance.INSTALL_PATH + "/zpe.update");
        if (f.exists() && !ZPEInstance.SILENT) {
            System.out.println(ZPEHelperFunctions.setConsoleEffectToYellow("A new version of ZPE is available. Please run the --update command to install it."));
        }
    }

    /**
     * Print the title for a section for a ZAC in the ZPE startup screen.
     *
     * @param t             The title
     * @param supportsNi    if the message supports Native-Image
     */
    private static void printTitle(String t, boolean supportsNi) {
        // Titles always print on a JVM. On a native build they print only when flagged as
        // supported, so GUI-only ZACs disappear from the native help.
        if(!HelperFunctions.isNativeImage() || supportsNi) {
            System.out.println(ZPEHelperFunctions.setConsoleEffectToGreen(t));
        }
    }

    /**
     * Print the message for a ZAC in the ZPE startup screen.
     *
     * @param m             The message
     * @param supportsNi    if the message supports Native-Image
     */
    private static void printBelow(String m, boolean supportsNi) {
        // Uses the same native-image filter as printTitle, with a four-space indent so the
        // description sits under its title.
        if(!HelperFunctions.isNativeImage() || supportsNi) {
            System.out.println("    " + m);
        }
    }

    /**
     * Prints the compile duration for the HYPR JIT path. The timer is stopped after
     * HYPR has generated the final callable so the value only represents JIT compilation.
     *
     * @param startTime the nanosecond timestamp captured before JIT compilation begins.
     */
    private static void printHYPRCompileTime(long startTime) {
        // Both conditions must hold: completion messages are enabled and silent mode is off. The
        // nanoTime difference divided by 1000000D gives milliseconds with a fraction; for example,
        // 2500000 ns prints 2.5ms.
        if (ZPEInstance.SHOW_COMPLETE_MESSAGES && !ZPEInstance.SILENT) {
            System.out.println(ZPEHelperFunctions.setConsoleEffectToGreen("Compile finished in " + ((System.nanoTime() - startTime) / 1000000D) + "ms"));
            System.out.println();
        }
    }

    /**
     * Prints the execution duration for the HYPR JIT path.
     *
     * @param startTime the nanosecond timestamp captured before the JIT invocation begins.
     */
    private static void printHYPRExecutionTime(long startTime) {
        // Uses the same gating as the compile timer. A blank line first separates the timing from
        // the program's own output.
        if (ZPEInstance.SHOW_COMPLETE_MESSAGES && !ZPEInstance.SILENT) {
            System.out.println();
            System.out.println(ZPEHelperFunctions.setConsoleEffectToGreen("Execution completed in " + ((System.nanoTime() - startTime) / 1000000D) + "ms"));
            System.out.println();
        }
    }

    /**
     * Compiles the supplied YASS source to a native executable using a C compiler.
     *
     * @param sourceFile   the YASS source file to compile.
     * @param requestedOutput the optional path supplied with the CLI arguments.
     * @throws Exception if the source cannot be read or native compilation fails.
     */
    private static void compileToNativeSystem(File sourceFile, String requestedOutput) throws Exception {
        String sourceName = sourceFile.getName();
        int extension = sourceName.lastIndexOf('.');
        // The application name is the file name without its last extension. hello.yas becomes
        // hello and archive.tar.yas becomes archive.tar. .profile stays whole because a dot at
        // index 0 fails the extension > 0 test.
        String applicationName = extension > 0 ? sourceName.substring(0, extension) : sourceName;

        File outputFile;
        // Without -o the executable goes beside the source under the application name, so
        // /work/hello.yas gives /work/hello. The current directory is used when the source has no
        // parent folder.
        if (requestedOutput == null || requestedOutput.isEmpty()) {
            File parent = sourceFile.getAbsoluteFile().getParentFile();
            outputFile = new File(parent == null ? new File(".") : parent, applicationName);
        } else {
            outputFile = new File(requestedOutput);
        }

        long started = System.nanoTime();
        // The whole source is read as UTF-8 and passed to ZPECNativeCompiler with the application
        // name, the output file and the source's folder.
        String source = FileHelperFunctions.readFileAsString(sourceFile.getAbsolutePath(), "utf-8");
        ZPECNativeCompiler.Result result = ZPECNativeCompiler.compile(source, applicationName, outputFile,
                sourceFile.getAbsoluteFile().getParentFile());
        System.out.println("Native executable written to " + result.output.getAbsolutePath());
        System.out.println("C compiler: " + result.compiler);
        // The timing covers reading the file and the C compilation together, because started is
        // taken before the read.
        System.out.println("Native compilation completed in " + ((System.nanoTime() - started) / 1000000D) + "ms");
    }

    /**
     * The indentation used when printing paths.
     *
     * @return A tab character.
     */
    private static String indentText() {
        return "\t";
    }

    /**
     * Print the start up ZPE command information for getting started.
     */
    static void printStartupInformation() {
        // An empty argument array makes printIntroduction print its banner before the logo and the
        // ZAC list.
        printIntroduction(new String[] {});
        PrintZPELogo();
        System.out.println();
        System.out.println(ZPEHelperFunctions.setConsoleEffectToRed("You must specify a run command."));
        System.out.println();
        System.out.println(ZPEHelperFunctions.setConsoleEffectToMagenta("The following ZPE Argument Commands (ZACs) are currently supported:"));
        System.out.println();
        // Each ZAC is a printTitle and printBelow pair whose boolean says whether it works in a
        // native build. Pairs marked false are hidden there, which matches the ZACs that main
        // returns early for: -g, -q and --update.
        printTitle("-a $filepath [--diagnose]", true);
        printBelow("Analyses code. Checks if the code is well-formed and valid.", true);
        printTitle("-b $filepath [--verbose]", true);
        printBelow("Byte code view. Prints a byte code tokenisation of the program.", true);
        printTitle("-c $filepath [-o $outfile] [-k $key] [-f $include_directory] [-optimise $boolean] [--native [--wait] | --binary]", true);
        printBelow("Compile code. Compiles the code to a file for distribution.", true);
        printTitle("-d $filepath [-port $port] [-level $permission] [-args $args...] [--directory] [-resource-root $directory] [--use_zpe_events]", true);
        printBelow("Debug mode. Accepts YASS source or a serialized .iast program.", true);
        printTitle("-e list | -e $filepath -t $language [-o $outfile] [-n $class_name]", true);
        printBelow("Export code. Exports code to another language.", true);
        printTitle("-g [$filepath] [--simple] [--console [--debugging] [--top]]", false);
        printBelow("GUI mode. This mode features a basic GUI for editing and running code.", false);
        printTitle("-h [changes | log | bytes | commands | config | keywords | functions | doc -f $filepath]", true);
        printBelow("Help mode. A bunch of help and information commands for ZPE.", true);
        printTitle("-i [$code] [-level $permission]", true);
        printBelow("Interactive mode. Interactive interpreter for commands from the command line or execute $code.", true);
        printTitle("-l $filename [-p $port] [-h $host] [--verbose] [-t $timeout]", true);
        printBelow("Lite mode. ZPE talks to a ZPE-PM instance. If no port is stated, it will use the default 8940 port.", true);
        printTitle("-m $language_definition --train | -m $filepath $language [-args $args...]", true);
        printBelow("ZenLang mode. Trains a reusable syntax from a .zlang definition, or compiles and runs a source file with a trained language.", true);
        printTitle("-n $port [-k $key] [-level $permission] [-f $prepend_file] | -n $port -h $host [-k $key] [-r $command]", true);
        printBelow("Network mode. Opens a ZENServer or ZENClient. If -h is provided it runs as a ZENClient.", true);
        printTitle("-o [$hash] [-f]", true);
        printBelow("Online download. Lists all public downloads or downloads a public ZPE Online file.", true);
        printTitle("-p [$port] [--jit] [--v | --vv | --vvv]", true);
        printBelow("Process Manager mode. Starts a new instance of ZPE-PM - the ZPE daemon for running scripts over sockets.", true);
        printTitle("-q [-level $permission]", false);
        printBelow("Quickfire mode. A GUI single-line-read mode.", false);
        printTitle("-r $filepath [-level $permission] [-args $args...] [--jit] [--use_zpe_events] [--directory] [-resource-root $directory]", true);
        printBelow("Runtime mode. Compiles and runs code using the compiler and runtime.", true);
        printTitle("-s $filepath [--clean]", true);
        printBelow("String view. Prints a string tokenisation of the program.", true);
        printTitle("-t $filepath", true);
        printBelow("Tree view. Prints the code tree of the code from a file.", true);
        printTitle("-u $filepath [--html]", true);
        printBelow("YASS Unfold. Explains the code entered into the program.", true);
        printTitle("-v $filepath", true);
        printBelow("Validate mode. Compiles without running and prints a source contents and capability report.", true);
        printTitle("-w $filepath [-o $output_file] [--execute]", true);
        printBelow("Web parser mode. Executes a HTML page with YASS code.", true);
        printTitle("-x $filepath [-at $time] [-on $date] [--once] [-level $permission]", true);
        printBelow("Cron mode. With -at, runs a YASS source file daily, once with --once, or once on YYYY-MM-DD with -on.", true);
        printTitle("-y $compiledFile", true);
        printBelow("ZPE Program Decompiler (ZPD). Reconstructs YASS from a compiled application.", true);
        printTitle("-z $directory [-p $port] [--verbose]", true);
        printBelow("Development web server. Serves local HTML, CSS, JavaScript and YASS web pages.", true);
        printTitle("$filepath [$args...] [-k $passcode] [-level $permission] [--info]", true);
        printBelow("Runs a compiled YASS script, or reports source capabilities when a .yas file is followed by --info.", true);
        System.out.println();
        printTitle("--configure", true);
        printBelow("Configure mode. Reinstall the default ZPE settings files.", true);
        printTitle("--copyright", true);
        printBelow("Copyright information. Displays the full copyright information for ZPE", true);
        printTitle("--install [-memory $megabytes] [-lib true|false] [-plugins true|false]", true);
        printBelow("Install mode. Installs ZPE to the zpe folder and creates a command line shortcut.", true);
        printTitle("--log", true);
        printBelow("Log mode. Prints the ZPE log file.", true);
        printTitle("--man $command_name [--html | --json]", true);
        printBelow("Manual mode. Searches internal documentation for an internal function, similar to Unix man pages.", true);
        printTitle("--plugins [--info [--json]] | --plugins add $plugin_file [--force] | --plugins $plugin_jar --vet", true);
        printBelow("Plugins mode. Lists plugins, installs ZPE JARs or ZPEX native builds, or vets a Java plugin.", true);
        printTitle("--properties [-k $key [-v $value]] [-t gui]", true);
        printBelow("Properties mode. Lists all properties. Add the -k argument to set a specific property.", true);
        printTitle("--tools plugin_validator", true);
        printBelow("Tools. These are different tools that can be used with ZPE.", true);
        printTitle("--update [--force] [--nightly]", false);
        printBelow("Download the latest version of the ZPE and install it.", false);
        printTitle("--version [--verbose | --json | --short | --major | --minor]", true);
        printBelow("Version information. Prints the current version information to the console.", true);
        printTitle("--zpec list | purge", true);
        printBelow("ZPE Performance Enhanced Cache. Allows you to list or purge the cache.", true);
        printTitle("--zule list | install [--plugins] | install $plugin_name", true);
        printBelow("ZULE download. Downloads a file from the ZPE Uploaded Library Extensions (ZULE) repository.", true);
        System.out.println();
        System.out.println("There is more at https://www.zpe-docs.example/projects/zpe/documentation/getting-started/running-zpe/");
        System.out.println();
        System.out.println("All ZACs can be run with the --silent argument to run silently and hide this message.");
    }

    /**
     * Runs a bundle appended to a ZPEX executable (or, on the JVM, to the zpex stand-in).
     *
     * @param payload the bundle's zip bytes.
     * @param args the command line arguments.
     */
    private static void runBundledPayload(byte[] payload, String[] args) {
        // The package is built from the zip bytes before the try block, so any exception from that
        // step is outside the error report below.
        ZPEBundledAppPackage appPackage = ZPEBundledAppPackage.fromZipBytes(payload);
        try {
            // When the first argument is --build-info, manifest data is printed instead of running
            // the app. Alone or with --json it prints the raw manifest JSON. With any other second
            // argument it decodes the manifest and prints the value under that key, for example
            // --build-info name.
            if (args.length >= 1 && args[0].equals("--build-info")) {
                String json = appPackage.getManifestJson();

                if (args.length >= 2) {
                    if (args[1].equals("--json")) {
                        System.out.println(json);
                    } else {
                        ZenithJSONParser parser = new ZenithJSONParser();
                        ZPEType data = parser.jsonDecode(json, false);
                        // The manifest must decode to a JSON object. Any other top-level type
                        // fails this cast, and the catch below reports it.
                        ZPEMap map = (ZPEMap) data;
                        System.out.println(map.get(args[1]));
                    }
                } else {
                    System.out.println(json);
                }

            } else {
                runBundledApplication(appPackage, args);
            }

        } catch (Exception e) {
            // Any failure prints a one-line message, writes the message and stack trace to the ZPE
            // log, and ends the process with status 1.
            System.err.println("Failed to run bundled application: " + e.getMessage());
            StringBuilder st = new StringBuilder();
            for (StackTraceElement ste : e.getStackTrace()) {
                st.append(ste.toString()).append("\n");
            }
            log(e.getMessage());
            log(st.toString());
            System.exit(1);
        }
    }

    /**
     * Runs an embedded application using the bundled runtime resources and AST payload.
     *
     * @param appPackage the embedded application package.
     * @param args the command line arguments supplied after the application name.
     * @throws Exception when the embedded runtime fails.
     */
    private static void runBundledApplication(ZPEBundledAppPackage appPackage, String[] args) throws Exception {
        byte[] astBytes = appPackage.getAstBytes();

        boolean wait = false;

        // The manifest is optional. Waiting is turned on only by a wait entry whose string form is
        // exactly true; any other value, or no such key, leaves it off.
        String json = appPackage.getManifestJson();
        if (json != null) {
            ZenithJSONParser parser = new ZenithJSONParser();
            ZPEMap data = (ZPEMap) parser.jsonDecode(json, false);
            if (data.containsKey("wait")) {
                if (data.get("wait").toString().equals("true")) {
                    wait = true;
                }
            }
        }

        // The tree is rebuilt from the serialized bytes, so a bundled app starts without compiling
        // any source.
        IAST ast = IAST.fromBytes(astBytes);
        HashMap<String, ZPEType> params = new HashMap<>();
        ZPEList argv = new ZPEList();
        // The bundled program receives every CLI argument as $args, and main's declared parameters
        // get them in order (those beyond its parameters are dropped unless it has a rest one).
        argv.addAll(Arrays.asList(args));
        // The map entry and the positional array made from argv are the two ways the arguments
        // reach the program.
        params.put("$args", argv);

        try {
            // The assets are attached before execution starts, so they are available from the
            // program's first statement.
            ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(5);
            runtime.setBundledResources(appPackage.getAssets());
            try {
                // HYPR is tried first through its portable entry point, the same kind the
                // native-image branch of -r uses.
                HYPR.HYPRCallTarget target = HYPR.portableEntryPoint(ast);
                HYPR.invokeWithCaptures(target, runtime, argv.toArray(new ZPEType[0]), params);
            } catch (HYPR.HYPRUnsupportedNodeException unsupported) {
                // Fall back to the standard runtime when HYPR cannot handle the program.
                runtime.runCode(ast, params);
            }

            // Waiting applies only when the program has not started a hosted application.
            // System.in.read returns after one byte of input, usually the newline from Enter, and
            // the process then exits with 0.
            if (wait && !runtime.hasHostedApplicationStarted()) {
                System.out.println("Press enter/return to close the application.");
                System.in.read();
                System.exit(0);
            }
        } catch (ExitHalt e) {
            // An ExitHalt from the bundled program ends with the exit value it carried.
            System.exit(HelperFunctions.stringToInteger(e.getMessage()));
        }

    }

    /**
     * Prints a breakpoint report using the results of
     * ZPEHelperFunctions.listAllVariables().
     *
     * @param rt The instance of the ZPE Runtime Environment to extract the variables from
     * @see ZPEHelperFunctions#listAllVariables
     */
    public static void ThrowBreakPointException(ZPERuntimeEnvironment rt) {
        // Two blank lines on each side of the red header separate the report from program output.
        // Each variable then prints as name [owning function] -> value.
        HelperFunctions.printBlankLines(2);
        System.out.println(ZPEHelperFunctions.setConsoleEffectToRed("YASS Program Breakpoint: "));
        HelperFunctions.printBlankLines(2);
        // The map comes from ZPEHelperFunctions.listAllVariables. The owning function's name is
        // read from each entry's func field.
        Map<String, ZPEHelperFunctions.VariableInformation> vars = ZPEHelperFunctions.listAllVariables(rt);
        for (String s : vars.keySet()) {
            System.out.println(s + " [" + vars.get(s).func.name + "] -> " + vars.get(s).value);
        }
    }

    /**
     * Prints the elapsed time of one startup phase. Profiling is disabled by default and
     * is enabled with ZPE_PROFILE_STARTUP=true.
     *
     * @param enabled whether profiling is active.
     * @param phase the phase that has completed.
     * @param phaseStart the nanosecond timestamp when the phase began.
     * @return the current nanosecond timestamp, or the original timestamp when profiling is disabled.
     */
    private static long profileStartupPhase(boolean enabled, String phase, long phaseStart) {
        // When profiling is off the incoming timestamp is returned unchanged, so each call in main
        // costs only one comparison.
        if (!enabled) {
            return phaseStart;
        }
        long now = System.nanoTime();
        // Each line shows the phase name padded to 24 characters and the elapsed milliseconds to
        // three decimals. Returning now makes the next phase start where this one ended.
        System.err.printf("[startup] %-24s %8.3f ms%n", phase, (now - phaseStart) / 1_000_000D);
        return now;
    }

    /**
     * The main ZPE run command. This is the entry point to the application.
     *
     * @param args The command line arguments
     * @throws IOException
     * @throws ExitHalt
     */
    public static void main(String[] args) throws IOException, ExitHalt {
        // The start time is taken first, so the startup profile and the total before dispatch
        // cover everything main does.
        ZPEStartTime = System.nanoTime();
        // Profiling is on only when ZPE_PROFILE_STARTUP equals true, ignoring case. An unset
        // variable gives false, because equalsIgnoreCase is called on the literal and accepts
        // null.
        boolean profileStartup = "true".equalsIgnoreCase(System.getenv("ZPE_PROFILE_STARTUP"));
        long startupPhaseStart = ZPEStartTime;

        // On macOS the application name is set only when -g is the first argument.
        if (HelperFunctions.isMac()) {
            if (args.length > 0 && args[0].equals("-g")) {
                HelperFunctions.setMacOSApplicationName("ZPE Editor " + VERSION_NUMBER_MAJOR + "." + VERSION_NUMBER_MINOR);
            }
        }
        startupPhaseStart = profileStartupPhase(profileStartup, "platform setup", startupPhaseStart);

        // The raw arguments are kept in a public static field for other classes. The parsing below
        // works on the same array.
        programArguments = args;

        // Lite mode clients do not load the settings.
        boolean liteMode = args.length > 0 && "-l".equals(args[0]);
        // Settings are loaded before the flag handling below, which reads and overrides
        // ZPEInstance values.
        if (!liteMode) {
            ZPEStartup.loadSettings();
        }
        startupPhaseStart = profileStartupPhase(profileStartup, "settings", startupPhaseStart);

        // Uses the path to remove the executable file and get the parent directory.
        // This is for files being run using relative paths and allows imports of other modules to run.
        try {
            // The last separator and everything after it are removed, so /opt/zpe/zpe.jar becomes
            // /opt/zpe. A path with no separator makes substring throw; that error is logged and
            // the path is left unchanged.
            ZPEInstance.EXECUTABLE_PATH = ZPEInstance.EXECUTABLE_PATH.substring(0, ZPEInstance.EXECUTABLE_PATH.lastIndexOf(File.separator));
        } catch (Exception e) {
            log(e.getMessage());
        }

        // Go through all of the arguments provided in the command..
        ArrayList<String> program_arguments = new ArrayList<>();
        boolean found = false;
        // Every argument after the first -args is copied in order, including any later -args
        // token. For example, -r app.yas -args x y gives the list x, y.
        for (String arg : args) {

            // Once -args is found, start adding arguments to the argument array
            if (found) {
                program_arguments.add(arg);
            }

            // Found the -args command
            if (arg.equals("-args")) {
                found = true;
            }
        }

        // Generate a map to provide the arguments using the HelperFunctions.generateArgumentMap function...
        // Putting these into a Map<> allows for arbitrary access.
        HashMap<String, String> argv;
        try {
            // generateArgumentMap throws when an option that needs a value has none. The message
            // is printed and the process exits with 1. The return is only there so the compiler
            // sees argv as assigned.
            argv = HelperFunctions.generateArgumentMap(args);
        } catch (HelperFunctions.NoArgumentValueProvided e) {
            System.err.println(e.getMessage());
            System.exit(1);
            return;
        }
        startupPhaseStart = profileStartupPhase(profileStartup, "arguments", startupPhaseStart);

        /*
         * If the native image is enabled and the executable has a payload, then run the bundled application
         */
        if (HelperFunctions.isNativeImage()) {
            // The current process's command path is made absolute and normalized. When the command
            // is unknown, the empty string resolves to the working directory.
            Path executable = Paths.get(ProcessHandle.current().info().command().orElse("")).toAbsolutePath().normalize();
            byte[] payload = ZPEBundledAppLoader.loadBundledPayload(executable);
            // A non-null payload means data is appended to this executable. It runs as a bundled
            // app, and none of the ZAC handling below applies.
            if (payload != null) {
                runBundledPayload(payload, args);
                return;
            }
        }
        startupPhaseStart = profileStartupPhase(profileStartup, "bundled-app probe", startupPhaseStart);

        // No arguments are provided when run, then fire the console or GUI application
        if (args.length == 0) {
            // With no arguments, a headless or pure command-line session gets the usage text and
            // exits with 0. A desktop session opens the GUI chosen by GUI_START: 0 opens the
            // editor and 1 the command window.
            if (HelperFunctions.isHeadless() || ZPEHelperFunctions.isTrulyCommandLine()) {
                printStartupInformation();
            } else {
                // System.err is saved before the GUI starts, so the failure message below goes to
                // the original stream even if the GUI replaced it.
                PrintStream err = System.err;
                try {
                    if (ZPEInstance.GUI_START == 0) {
                        ZPEEditor.StartEditor(false);
                    } else if (ZPEInstance.GUI_START == 1) {
                        CommandWindow c = new CommandWindow();
                        c.setVisible(true);
                    }
                } catch (Exception e) {
                    log(e.getMessage());
                    System.setErr(err);
                    System.err.println("Cannot initialise graphics device. Check that you have a display output and not just a command line.");
                    System.exit(1);
                }
                // Returning instead of exiting leaves the windows just opened running; System.exit
                // would close them.
                return;
            }
            System.exit(0);
        }

        // First argument MUST be a ZPE Argument Command (ZAC)
        String ZAC = args[0];
        // ZAC_value is the map's value for the ZAC itself, such as the file path after -r, or null
        // when none was given.
        Object ZAC_value = null;
        if (argv.containsKey(ZAC)) {
            ZAC_value = argv.get(ZAC);
        }

        // Whether it is an experimental standalone ZPE package.
        if (argv.containsKey("--experimental")) {
            // Some global flags are removed from the map once applied, so later checks and
            // branches do not see them as options.
            ZPEInstance.EXPERIMENTAL = true;
            argv.remove("--experimental");
        }

        // Enables experimental UI features.
        if (argv.containsKey("--experimentalui")) {
            BalfLafManager.getInstance().setUseExperimentalFeatures(true);
        }

        // Gets the user-defined error level for ZPE. This overwrites the error property in the configuration file.
        if (argv.containsKey("-error")) {
            // -error replaces the configured error level for this run only. The value is converted
            // with stringToInteger.
            ZPEInstance.ERROR_LEVEL = HelperFunctions.stringToInteger(argv.get("-error"));
            argv.remove("-error");
        }

        // Enables all commands.
        if (argv.containsKey("--enable_all_commands")) {
            // --enable_all_commands clears the switch that disables built-in commands, for this
            // run only.
            YASSPredefinedFunctions.DISABLE_COMMANDS = false;
        }

        // Set the color of the Text output to the console to true.
        if (argv.containsKey("--color")) {
            ZPEInstance.USE_COLOR = true;
            argv.remove("--color");
        }

        // Disable colour output but do not modify the current config file.
        if (argv.containsKey("--colorless")) {
            ZPEInstance.FORCE_DISABLE_COLOUR = true;
            argv.remove("--colorless");
        }

        // On Windows with colour output in use, Jansi's AnsiConsole.systemInstall wraps the
        // standard streams so ANSI colour codes display. It runs after --color and --colorless
        // have been applied.
        if (ZPEInstance.getUseColorProperty() && HelperFunctions.isWindows()) {
            AnsiConsole.systemInstall();
        }

        // Print the introduction text block as long as the --silent argument is not added.
        if (!argv.containsKey("--silent") && !ZAC.equals("--version") && !ZAC.equals("-l") && !ZAC.equals("-m") && !ZAC.equals("-r") && ZAC.startsWith("-")) {
            // The banner is skipped for --version, -l, -m and -r, and when the first argument is a
            // script path rather than a ZAC.
            printIntroduction(args);
        } else if (argv.containsKey("--silent")) {
            // When --silent is present the first condition is false, so this branch always runs
            // for it and the banner is never printed.
            ZPEInstance.SILENT = true;
            argv.remove("--silent");
        }

        // User defined permission could be changed by this.
        if (argv.containsKey("-level")) {
            // A locked permission level ignores -level, the -n server's included.
            if (ZPEInstance.PERMISSION_LEVEL_LOCKED) {
                // A locked permission level ignores the -level value completely. The message goes
                // to stderr and startup continues.
                System.err.println("The permission level is locked.");
            } else {
                String t = argv.get("-level");
                if (HelperFunctions.isNumeric(t)) {
                    // Numeric levels are floored, so -level 3.7 gives 3. A non-numeric value
                    // prints a message and leaves the level unchanged.
                    ZPEInstance.USER_DEFINED_PERMISSION_LEVEL = (int) Math.floor(HelperFunctions.stringToDouble(t));
                } else {
                    System.out.println("The $permission_level argument must be numeric.");
                }
            }
        }

        // Whether to disable the file cache (ZPEC or YASSCompiler).
        if (argv.containsKey("--disable_file_cache")) {
            ZPEInstance.DISABLE_FILE_CACHE = true;
        }
        startupPhaseStart = profileStartupPhase(profileStartup, "CLI setup", startupPhaseStart);

        // The HYPR-ready runtime is built only for -r with JIT turned on, either in the
        // configuration or by --jit. -d and every other ZAC get a standard runtime.
        final boolean hyprRuntime = "-r".equals(ZAC)
                && (ZPEInstance.getUseJitProperty() || argv.containsKey("--jit"));

        // Create a reusable runtime for the selected ZAC. Lite-mode file requests
        // are executed by ZPE-PM and therefore do not require a client-side runtime.
        ZPERuntimeEnvironment z = ZAC.equals("-l")
                ? null
                : hyprRuntime
                ? ZPERuntimeEnvironment.createHYPRRuntime(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL)
                : new ZPERuntimeEnvironment(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);
        // z stays null for -l, so that branch must never use it.
        startupPhaseStart = profileStartupPhase(profileStartup, "runtime construction", startupPhaseStart);
        if (profileStartup) {
            // The total is measured from ZPEStartTime to the end of the last profiled phase, which
            // is everything before the switch.
            System.err.printf("[startup] %-24s %8.3f ms%n", "total before dispatch",
                    (startupPhaseStart - ZPEStartTime) / 1_000_000D);
        }

        // If it is a native image, these do not work or will cause issues.
        if (HelperFunctions.isNativeImage()) {
            // On a native build, -g, -q and --update end here with no output.
            if (ZAC.equals("-g") || ZAC.equals("-q") || ZAC.equals("--update")) {
                return;
            }
        }

        // Switches the ZAC to see what to do.
        switch (ZAC) {

            // Without --diagnose, -a only reports pass or fail, and a CompileException from
            // validateCode counts as invalid.
            case "-a" -> {
                if (argv.containsKey("-a")) {

                    File q = new File(argv.get("-a"));
                    // A missing path or a directory exits with -1, which POSIX systems report as
                    // status 255.
                    if (!q.exists() || q.isDirectory()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }

                    long start = System.nanoTime();
                    String code = FileHelperFunctions.readFileAsString(argv.get("-a"), "utf-8");

                    if (argv.containsKey("--diagnose")) {
                        // Diagnostic mode prints each entry as severity at line n: message. It
                        // then prints the time in whole milliseconds (integer division), and No
                        // errors found. when the list is empty.
                        List<YASSDiagnostic> result = ZPEKit.analyseCode(code);

                        for (YASSDiagnostic d : result) {

                            System.out.println(d.getSeverity() + " at line " + d.getLine() + ": " + d.getMessage());
                        }

                        long end = System.nanoTime();
                        System.out.println("Time: " + ((end - start) / 1000000L) + "ms");

                        if (result.isEmpty()) {
                            System.out.println("No errors found.");
                        }

                        return;

                    } else {
                        boolean result;

                        try {
                            result = ZPEKit.validateCode(code);
                        } catch (CompileException e) {
                            result = false;
                        }

                        if (result) {
                            System.out.println("The provided code is valid code and would compile using the YASS Compiler.");
                            return;
                        } else {
                            System.out.println("The provided code has errors and is not valid code.");
                            return;
                        }
                    }

                }
                System.out.println("The -a ZAC has the following syntax:");
                System.out.println("-a $filepath");
                return;
            }

            case "-v" -> {
                // -v compiles without running. A successful compile prints the source report and
                // exits with 0; a compile error prints a short invalid report and exits with 1.
                String sourcePath = argv.get("-v");
                File sourceFile = sourcePath == null ? null : new File(sourcePath);
                // sourceFile is checked for null before isFile, so a missing -v value reaches the
                // message instead of a NullPointerException.
                if (sourceFile == null || !sourceFile.isFile()) {
                    System.err.println("The -v ZAC requires a YASS source file.");
                    System.exit(1);
                }
                try {
                    String source = FileHelperFunctions.readFileAsString(sourceFile.getAbsolutePath(), "utf-8");
                    IAST program = ZPEKit.compile(source);
                    printSourceInformation(sourceFile, program);
                } catch (CompileException exception) {
                    print();
                    print("YASS source validation");
                    print("File path                    : " + sourceFile.getAbsolutePath());
                    print("Valid                        : no");
                    print("Compiler error               : " + exception.getMessage());
                    print();
                    System.exit(1);
                }
                System.exit(0);
            }

            case "-m" -> {
                // -m reads fixed positions instead of the argument map: args[1] is the definition
                // or source file, and args[2] is either --train or the language name.
                if (args.length < 3) {
                    System.err.println("The -m ZAC requires source and language arguments.");
                    System.err.println("Usage: zpe -m language.zlang --train");
                    System.err.println("   or: zpe -m source.txt language [-args ...]");
                    System.exit(1);
                }
                if ("--train".equals(args[2])) {
                    try {
                        // Training returns the path of the installed syntax, which is printed. Any
                        // exception exits with 1.
                        Path trained = ZPELanguage.train(Path.of(args[1]));
                        System.out.println("Trained syntax installed: " + trained);
                    } catch (Exception exception) {
                        System.err.println("Language training failed: " + exception.getMessage());
                        System.exit(1);
                    }
                    return;
                }
                Path sourceFile = Path.of(args[1]).toAbsolutePath().normalize();
                if (!Files.isRegularFile(sourceFile)) {
                    System.err.println("Source file not found: " + sourceFile);
                    System.exit(1);
                }
                String languageName = args[2];
                List<String> mappedArguments = new ArrayList<>();
                boolean collectArguments = false;
                // Only arguments after a -args token, from index 3 on, go to the program. Anything
                // between the language name and -args is ignored.
                for (int i = 3; i < args.length; i++) {
                    if ("-args".equals(args[i])) {
                        collectArguments = true;
                    } else if (collectArguments) {
                        mappedArguments.add(args[i]);
                    }
                }
                try {
                    // The language is looked up by name, with the source file's folder also
                    // passed. The source is read as UTF-8 and run on the shared runtime z.
                    ZPELanguage language = ZPELanguage.load(languageName, sourceFile.getParent());
                    String source = Files.readString(sourceFile, StandardCharsets.UTF_8);
                    language.execute(z, source, mappedArguments.toArray(String[]::new));
                } catch (Exception exception) {
                    System.err.println("Language mapping failed: " + exception.getMessage());
                    System.exit(1);
                }
                return;
            }

            case "-b" -> {
                // -b prints each token byte as hex followed by a space. The symbol name is looked
                // up for every byte but printed in parentheses only with --verbose.
                if (ZAC_value != null) {
                    File q = new File(ZAC_value.toString());
                    if (!q.exists() || q.isDirectory()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }

                    boolean verbose = argv.containsKey("--verbose");
                    String code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                    YASSByteCodes b = new YASSByteCodes();
                    for (byte symb : z.parseToBytes(code)) {
                        byte[] str = {symb};
                        String s;
                        try {
                            // If the hex conversion throws, the byte's signed decimal value is
                            // printed instead.
                            s = HelperFunctions.getHexString(str);
                            System.out.print(s + " ");
                        } catch (Exception e) {
                            System.out.print(symb + " ");
                        }
                        String symbol = b.symbolToString(symb);
                        if (verbose) {
                            System.out.print("(" + symbol + ") ");
                        }
                    }

                    return;
                }

                System.out.println("The -b ZAC has the following syntax:");
                System.out.println("-b $filepath [--verbose]");
                return;
            }

            case "-c" -> {
                // -c starts the background update check before it validates its arguments.
                ZPEUpdater.checkForUpdateInBackground(false);
                if (ZAC_value == null) {
                    System.out.println("The -c ZAC has the following syntax:");
                    System.out.println("-c $filepath");
                    System.out.println("-c $filepath -o $output_file_name");
                    System.out.println("-c $filepath --binary [-o $output_file_name]");
                    System.out.println("-c $file_or_project_directory -o $output_file_name --native [--wait]");
                    System.out.println("-c $filepath -o $output_file_name -n $class_name");
                    System.out.println("-c $filepath -o $output_file_name -n $class_name -k $passcode");
                    System.exit(-1);
                }

                // Then set the code to the file given to the -c ZAC
                StringBuilder code = new StringBuilder();
                if (argv.containsKey("-c")) {
                    // The old --bundle option is refused outright, so a command using it stops
                    // with -1 instead of compiling.
                    if (argv.containsKey("--bundle")) {
                        System.err.println("--bundle has been renamed to --native.");
                        System.exit(-1);
                    }

                    // --binary goes through the C compiler path and returns early. Combining it
                    // with --native exits with -1, and so does a path that is not a regular file.
                    if (argv.containsKey("--binary")) {
                        if (argv.containsKey("--native")) {
                            System.err.println("--native and --binary select different compilation targets and cannot be used together.");
                            System.exit(-1);
                        }
                        File f = new File(argv.get("-c"));
                        if (!f.isFile()) {
                            System.err.println("File not found.");
                            System.exit(-1);
                        }
                        try {
                            compileToNativeSystem(f, argv.get("-o"));
                        } catch (Exception exception) {
                            System.err.println("Native compilation failed: " + exception.getMessage());
                            System.exit(1);
                        }
                        return;
                    }

                    // A relative include resolves against -resource-root when given, otherwise
                    // against the script's folder, as for -r.
                    if (argv.containsKey("-resource-root")) {
                        // -resource-root takes priority. Otherwise SCRIPT_DIRECTORY becomes the
                        // parent of the -c file; for a directory argument it is left as it was.
                        ZPEInstance.SCRIPT_DIRECTORY = argv.get("-resource-root");
                    } else if (new File(argv.get("-c")).isFile()) {
                        ZPEInstance.SCRIPT_DIRECTORY = new File(argv.get("-c")).getParent();
                    }

                    // --native builds a standalone executable with the installed zpex runner. Each
                    // path through this branch ends with System.exit unless an exception escapes.
                    if (argv.containsKey("--native")) {
                        File f = new File(argv.get("-c"));
                        if (!f.exists()) {
                            System.err.println("File not found.");
                            System.exit(-1);
                        }

                        String zpexPath = ZPEInstance.getInstallPath() + "/zpex";

                        // When zpex is missing, an install is attempted and the branch continues
                        // either way. The version calls below then run whatever is at that path.
                        if (!(new File(zpexPath).exists())) {
                            System.err.println("ZPEX is not installed. Please install ZPEX and try again.");
                            ZPEInstaller.installZPEXIfMissing();
                        }

                        System.out.println("Compiling native application from " + ZAC_value + " to " + argv.get("-o") + " using bundled ZPEX at " + new File(ZPEInstance.getInstallPath() + "/zpex"));
                        // runScript returns only the first line the runner prints: once in plain
                        // form for display, and once as JSON for the check below.
                        String res = runScript(zpexPath, new String[]{"--version"});
                        System.out.println("ZPEX version: " + res);
                        System.out.println();

                        res = runScript(zpexPath, new String[]{"--version", "--json"});

                        // Refuse to compile with a ZPEX runner older than this ZPE.
                        try {
                            // If the output is not valid JSON, the exception is discarded and
                            // compilation goes ahead without the version check. A decoded null
                            // also skips the check.
                            ZPEMap m = (ZPEMap) ZenithJSONParser.json_decode(res);
                            if (m != null) {
                                // The runner's JSON uses the same keys as the --version --json
                                // output of this class: major_version, minor_version and build.
                                String zpex_major = m.get(ZPEString.newStr("major_version")).toString();
                                String zpex_minor = m.get(ZPEString.newStr("minor_version")).toString();
                                String zpex_build = m.get(ZPEString.newStr("build")).toString();

                                // Get the major version from the zpex version (1.14 etc...)
                                String[] splits = zpex_major.split("\\.");
                                // Only the part after the dot of a two-part major version is
                                // compared, so 1.14 gives 14. For example, runner 1.14, minor 10,
                                // build 5 is stale against this 1.14, minor 10, build 7; build 9
                                // or minor 11 is not stale.
                                if (splits.length == 2) {
                                    int major = Integer.parseInt(splits[1]);
                                    int minor = Integer.parseInt(zpex_minor);
                                    int build = Integer.parseInt(zpex_build);

                                    // The versions of this ZPE
                                    splits = ZPE.VERSION_NUMBER_MAJOR.split("\\.");
                                    int currentMajor = Integer.parseInt(splits[1]);
                                    int currentMinor = Integer.parseInt(ZPE.VERSION_NUMBER_MINOR);
                                    int currentBuild = ZPE.getBuildVersion();

                                    boolean stale = major < currentMajor
                                            || (major == currentMajor && minor < currentMinor)
                                            || (major == currentMajor && minor == currentMinor && build < currentBuild);
                                    if (stale) {
                                        System.err.println("ZPEX version 1." + currentMajor + "." + currentMinor + "." + currentBuild + " or higher is required to compile a native application with this version of ZPE.");
                                        System.err.println("The installed ZPEX runner is build " + build + "; rebuild or update ZPEX, then compile the native application again.");
                                        // A stale runner is deleted before exiting with -1, so the
                                        // next --native run takes the missing-runner path above.
                                        new File(zpexPath).delete();
                                        System.exit(-1);
                                    }
                                }
                            }
                        } catch (MalformedJSONException e) {}

                        // A TreeMap keeps bundled resources sorted by relative path, so the same
                        // project always gives the same resource order.
                        Map<String, byte[]> bundleResources = new TreeMap<>();
                        String program;
                        if (f.isDirectory()) {
                            Path projectRoot = f.toPath().toRealPath();
                            ArrayList<Path> sourceFiles = new ArrayList<>();
                            ArrayList<Path> projectFiles = new ArrayList<>();
                            // Files.walk lists the whole tree. Sorting fixes the order in which
                            // .yas files are joined, and try-with-resources closes the stream.
                            try (Stream<Path> paths = Files.walk(projectRoot)) {
                                paths.filter(Files::isRegularFile).sorted().forEach(projectFiles::add);
                            }
                            for (Path projectFile : projectFiles) {
                                // Paths are made relative to the project root with forward
                                // slashes, so assets\img.png on Windows becomes assets/img.png.
                                // The extension tests ignore case.
                                String relative = projectRoot.relativize(projectFile).toString().replace(File.separatorChar, '/');
                                if (relative.toLowerCase(Locale.ROOT).endsWith(".yas")) {
                                    sourceFiles.add(projectFile);
                                } else if (relative.toLowerCase(Locale.ROOT).endsWith(".yex") || relative.toLowerCase(Locale.ROOT).endsWith(".zex")) {
                                    // Exclude build intermediates.
                                } else {
                                    // Every file that is not a .yas source or a .yex or .zex
                                    // output is read fully into memory as a bundled resource.
                                    bundleResources.put(relative, Files.readAllBytes(projectFile));
                                }
                            }
                            if (sourceFiles.isEmpty()) {
                                System.err.println("No .yas source files were found in the selected project directory.");
                                System.exit(-1);
                            }
                            // Sources are joined in sorted path order with a line separator after
                            // each. With main.yas before util.yas, the result is main's text, a
                            // newline, util's text and a newline.
                            StringBuilder projectSource = new StringBuilder();
                            for (Path sourceFile : sourceFiles) {
                                projectSource.append(Files.readString(sourceFile, StandardCharsets.UTF_8)).append(System.lineSeparator());
                            }
                            program = projectSource.toString();
                        } else {
                            program = FileHelperFunctions.readFileAsString(f.getAbsolutePath(), "utf-8");
                        }
                        // The application name is asked for even in silent mode, unlike the .zex
                        // path below.
                        String applicationName = readLine("Please insert the script name for the compiled file.");
                        boolean wait = argv.containsKey("--wait");

                        // compileNativeBinary reports failure by returning false, which exits with
                        // 1. On success the absolute output path is printed and the process exits
                        // with 0.
                        if (!ZPEKit.compileNativeBinary(program, applicationName, argv.get("-o"), wait, bundleResources)) {
                            System.exit(1);
                        }

                        print("Status code: 0x00. Successful compile.");
                        print("Compile output located at " + new File(argv.get("-o")).getAbsolutePath() + ".");
                        System.exit(0);
                    }

                    // The output name is normalized to .zex. The default is out.zex, app.yex
                    // becomes app.zex and app becomes app.zex. App.ZEX is left as it is because
                    // the test lowercases a copy.
                    String filename = "out.zex";
                    if (argv.containsKey("-o")) {
                        filename = argv.get("-o");
                    }

                    String lowerFilename = filename.toLowerCase(Locale.ROOT);
                    if (lowerFilename.endsWith(".yex")) {
                        filename = filename.substring(0, filename.length() - 4) + ".zex";
                    } else if (!lowerFilename.endsWith(".zex")) {
                        filename = filename + ".zex";
                    }

                    File q = new File(argv.get("-c"));
                    if (!q.exists()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }

                    Map<String, byte[]> projectResources = null;
                    // A directory is read as a project by ZPEKit.readProject, which fills
                    // projectResources and returns null when it finds no .yas source. For a single
                    // file, projectResources stays null.
                    if (q.isDirectory()) {
                        System.out.println("Compiling project directory");
                        projectResources = new TreeMap<>();
                        String projectSource = ZPEKit.readProject(q.toPath().toRealPath(), projectResources);
                        if (projectSource == null) {
                            System.err.println("No .yas source files were found in the selected project directory.");
                            System.exit(-1);
                        }
                        code.append(projectSource);
                    } else {
                        code = new StringBuilder(FileHelperFunctions.readFileAsString(argv.get("-c"), "utf-8"));
                    }

                    String passcode = null;

                    if (argv.containsKey("-k")) {
                        passcode = argv.get("-k");
                    }

                    ArrayList<String> file_list = new ArrayList<>();
                    // -f names an include directory, and its direct entries are passed as absolute
                    // paths. requireNonNull throws a NullPointerException when the path cannot be
                    // listed.
                    if (argv.containsKey("-f")) {
                        File dir = new File(argv.get("-f"));
                        for (File f : Objects.requireNonNull(dir.listFiles())) {
                            file_list.add(f.getAbsolutePath());
                        }
                    }

                    if (argv.containsKey("-optimise")) {
                        ZPEInstance.OPTIMISE_COMPILES = ZPEHelperFunctions.ToBoolean(argv.get("-optimise"));
                    }

                    YASSCompiler c = new YASSCompiler();
                    YASSCompiler.CompileDetails details = new YASSCompiler.CompileDetails();

                    String name = "";
                    String author = System.getProperty("user.name");

                    // In silent mode no prompts are shown: the name stays empty and the author is
                    // the user.name system property.
                    if (!ZPEInstance.SILENT) {
                        name = readLine("Please insert the script name for the compiled file.");

                        print("Would you like to add the author as " + System.getProperty("user.name") + "? Type n to change it.");
                        // Only n or N changes the author. Any other answer, including an empty
                        // line, keeps user.name.
                        if (readLine().equalsIgnoreCase("n")) {
                            author = readLine("Please insert the name of the author for the compiled file.");
                        }
                    }

                    details.name = name;
                    details.author = author;

                    long startTime = Instant.now().toEpochMilli();
                    print("Compiling code from " + argv.get("-c") + " using Zenith Parsing Engine 1.6 to " + filename + ".");

                    String[] fList = new String[file_list.size()];
                    int i = 0;
                    for (String s : file_list) {
                        fList[i] = s;
                        i++;
                    }

                    try {
                        // The result's name holds a status string: 0 means success, 1 a syntax
                        // failure, and 2 code with no functions. The compile time and alias count
                        // are printed for every status.
                        JBPair result = c.compile(code.toString(), filename, details, passcode, fList, projectResources);
                        if (result.getName().toString().equals("0")) {
                            print("Status code: 0x00. Successful compile.");
                            print("Compile output located at " + filename + ".");
                            print();
                        }

                        if (result.getName().toString().equals("1")) {
                            print("Status code: 0x01. Unsuccessful compile.");
                            print("Please check syntax.");
                        }

                        if (result.getName().toString().equals("2")) {
                            print("Status code: 0x02. Unsuccessful compile.");
                            print("There are no functions within this code. Although ZPE can interpret this code using the -i ZAC, it cannot compile it to be run later.");
                        }

                        print("Compiled in " + (Instant.now().toEpochMilli() - startTime) + "ms");
                        print("Replaced " + c.replacedAliasesCount + " aliases.");
                    } catch (StackOverflowError e) {
                        // A StackOverflowError during compilation is caught and reported as status
                        // 0x03 instead of ending the JVM with a stack trace.
                        print("Status code: 0x03. Stack overflow. ZPE out of memory.");
                    } catch (CompileException ex) {
                        print("Status code: 0x01. Unsuccessful compile.");
                        print(ex.getMessage());
                    }

                    return;
                }
                System.out.println("The -c ZAC has the syntax:");
                System.out.println("-c $filepath [-o $outfile] [-k $key] [-optimise $boolean] [--library]");
                System.out.println("-c $filepath --binary [-o $output_file]");
                System.out.println("-c $file_or_project_directory -o $output_file --native [--wait]");
                return;
            }

            case "--copyright" ->
                System.out.println(getCopyrightInfo());

            case "-e" -> {
                ZPEUpdater.checkForUpdateInBackground(false);
                // Built-in transpilers are registered first, so both the list and getTranspiler
                // can see them.
                ZPEKit.addAllBuiltInTranspilers();
                // -e list prints each registered transpiler name and exits with 0.
                if (ZAC_value != null && ZAC_value.toString().equals("list")) {
                    for (String t : ZPEPluginManager.listTranspilerNames()) {
                        System.out.println(t);
                    }
                    System.exit(0);
                }

                if (argv.containsKey("-e") && argv.containsKey("-t")) {
                    File q = new File(argv.get("-e"));
                    if (!q.exists() || q.isDirectory()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }

                    String className = "output";
                    if (argv.containsKey("-n")) {
                        // -n is reduced to a bare class name: the directory part is dropped and
                        // everything from the first dot on is removed. src/Main.java gives Main,
                        // and a.b.c gives a.
                        File temp = new File(argv.get("-n"));
                        className = temp.getName();
                        className = className.replaceAll("\\..*", "");
                    }

                    String code = FileHelperFunctions.readFileAsString(argv.get("-e"), "utf-8");
                    ZPESyntaxTranspiler c = ZPEPluginManager.getTranspiler(argv.get("-t"));

                    String s = "";
                    try {
                        try {
                            // A ZPERuntimeException from transpiling is rethrown unchecked, and
                            // the catches below do not handle it. Other failures print a message
                            // and exit with -1 or 1. A general ZPEException prints its message and
                            // continues with an empty result.
                            s = ZPEKit.transpileCode(code, className, c);
                        } catch (ZPERuntimeException e) {
                            throw new RuntimeException(e);
                        }
                    } catch (CompileException e) {
                        System.out.println("Compile failed. It is possible the code is not valid.");
                        System.exit(-1);
                    } catch (TranspilerNotFoundException e) {
                        System.out.println("The specified transpiler was not found or did not start correctly.");
                        System.exit(-1);
                    } catch (ZPEException e) {
                        System.out.println(e.getMessage());
                    } catch (IllegalArgumentException e) {
                        // A construct the transpiler refuses.
                        System.err.println(e.getMessage());
                        System.exit(1);
                    }

                    if (argv.containsKey("-o")) {
                        // -o writes the output with a FileWriter that overwrites the file (append
                        // is false). A write error prints a message, but the branch still returns
                        // normally.
                        try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(argv.get("-o"), false)));) {
                            out.print(s);
                        } catch (Exception e) {
                            System.out.println("Write failed...");
                        }

                        return;
                    }
                    System.out.println(s);
                    return;
                }

                System.out.println("The -e ZAC has the following syntax:");
                System.out.println("-e $filepath -o $outfile -n $class_name -t $language | -e --list");
                return;
            }

            case "-g" -> {
                ZPEUpdater.checkForUpdateInBackground(false);
                PrintStream err = System.err;

                // A headless environment exits with 1, with a different message for native builds.
                if (HelperFunctions.isHeadless()) {
                    if (HelperFunctions.isNativeImage()) {
                        System.err.println("This application cannot be run because graphical interfaces are not supported on ZPE Native.");
                    } else {
                        System.err.println("This application cannot be run because it is being run in a headless (non-GUI supporting) environment.");
                    }
                    System.exit(1);
                }

                boolean basicUI = argv.containsKey("--simple");

                try {
                    if (argv.containsKey("-g")) {

                        // Runs the file in the console window.
                        if (argv.containsKey("--console")) {
                            // --console runs the file's code in the console window. --debugging
                            // and --top are read as flags, and --top keeps the window on top.
                            boolean debugging = false;
                            boolean top = false;
                            if (argv.containsKey("--debugging")) {
                                debugging = true;
                            }
                            if (argv.containsKey("--top")) {
                                top = true;
                            }
                            String code = FileHelperFunctions.readFileAsString(argv.get("-g"));
                            startConsole(code, debugging, top);

                        } else {
                            System.out.println("Starting Editor...");
                            // When a second argument exists, it is passed to the editor as the
                            // file to open.
                            if (args.length > 1) {
                                ZPEEditor.StartEditor(args[1], basicUI);
                            } else {
                                ZPEEditor.StartEditor(basicUI);
                            }
                        }
                    } else {
                        System.out.println("Starting Editor...");
                        ZPEEditor.StartEditor(basicUI);
                    }
                } catch (Exception e) {
                    // Restores the stream saved before the editor started, as the no-argument GUI
                    // path does, then exits with 1.
                    System.setErr(err);
                    System.err.println("Cannot initialise graphics device. Check that you have a display output and not just a command line.");
                    System.exit(1);
                }
            }

            case "-h" -> {
                // -h with no sub-command or an unknown one prints the help list.
                if (ZAC_value != null) {
                    String path;
                    switch (ZAC_value.toString()) {
                        case "changes" ->
                            System.out.println(getChangeLog());
                        case "log" -> {
                            path = ZPEInstance.INSTALL_PATH + "/log.txt";
                            if (new File(path).exists()) {
                                // The log file is read whole and printed. A missing file prints a
                                // message instead.
                                String log = FileHelperFunctions.readFileAsString(path);
                                print(log);
                            } else {
                                print("Log file not found. Ensure the log exists before trying to access it.");
                            }
                        }
                        case "bytes" -> {
                            for (int b : ZPEKit.getByteCodes().keySet()) {
                                StringBuilder bx = new StringBuilder("" + b);
                                // Byte codes are right-aligned to a width of three, so 7 prints as
                                // '  7 : ' and 120 as '120 : '.
                                while (bx.length() < 3) {
                                    bx.insert(0, " ");
                                }
                                print(bx + " : " + ZPEKit.getByteCodes().get(b));
                            }
                        }
                        case "commands" -> {
                            Manual.printCommands();
                            System.out.println("Disabled commands:");
                            // After the command list, every name in DISABLED_FUNCTIONS is printed
                            // with a four-space indent.
                            for (String c : ZPEInstance.DISABLED_FUNCTIONS) {
                                System.out.println("    " + c);
                            }
                            System.out.println();
                            System.out.println(
                                    "You can find more information on all of the built-in commands at:");
                            System.out.println("https://www.zpe-docs.example/projects/zpe/");
                        }
                        case "doc" -> {
                            if (argv.containsKey("-f")) {
                                String file = argv.get("-f");
                                try {
                                    // Load failures are ignored, so a bad file lists whatever
                                    // functions the runtime already holds.
                                    z.openCompiledFile(file, null);
                                } catch (Exception e) {
                                }
                                System.out.println("All available function names for " + argv.get("-f") + ": ");
                                System.out.println();
                                for (String s : z.globalFunction.functionMap.keySet()) {
                                    // Only functions whose scope equals 2 are listed, each
                                    // followed by the lines getFunctionDocumentation returns.
                                    if (z.globalFunction.functionMap.get(s).scope == 2) {
                                        System.out.println("[+] " + s + ":");
                                        for (String doc : ZPEKit.getFunctionDocumentation(z.globalFunction.functionMap.get(s))) {
                                            System.out.println(doc);
                                        }
                                        System.out.println();
                                    }
                                }
                                return;
                            }
                            System.out.println("The -h doc command has the syntax:");
                            System.out.println("-h doc -f $filepath");
                            return;
                        }
                        case "config" -> {
                            System.out.println();
                            System.out.println("The configuration file contains the following properties:");
                            System.out.println();
                            Properties p = ZPEStartup.loadProperties();
                            // Keys are padded to the longest key's length so the colons line up.
                            // With the keys a and colour, a gets five spaces before ' : '.
                            int longest = -1;
                            for (Object prop : p.keySet()) {
                                if (prop.toString().length() > longest) {
                                    longest = prop.toString().length();
                                }
                            }

                            for (Object prop : p.keySet()) {
                                StringBuilder output = new StringBuilder("  " + ZPEHelperFunctions.setConsoleEffectToGreen(prop.toString()));
                                for (int i = prop.toString().length(); i < longest; i++) {
                                    output.append(" ");
                                }
                                output.append(" : ").append(p.get(prop));
                                System.out.println(output);
                            }
                            System.out.println();
                            System.out.println("The constants file contains the following constants:");
                            System.out.println();

                            // The same alignment is repeated for the constants, printing each
                            // constant's value field.
                            longest = -1;
                            for (String constant : ZPEInstance.CONSTANTS.keySet()) {
                                if (constant.length() > longest) {
                                    longest = constant.length();
                                }
                            }

                            for (String constant : ZPEInstance.CONSTANTS.keySet()) {
                                StringBuilder output = new StringBuilder("  " + ZPEHelperFunctions.setConsoleEffectToGreen(constant));
                                for (int i = constant.length(); i < longest; i++) {
                                    output.append(" ");
                                }
                                output.append(" : ").append(ZPEInstance.CONSTANTS.get(constant).value);
                                System.out.println(output);
                            }
                            System.out.println();

                            // The executable location printed here is EXECUTABLE_PATH after main
                            // has cut it down to its folder.
                            File exe = new File(ZPEInstance.EXECUTABLE_PATH);
                            System.out.println("The executable location for the application can be found at:");
                            System.out.println(indentText() + exe.getAbsolutePath());

                            File config = new File(ZPEInstance.CONFIGURATION_PATH);
                            System.out.println("The configuration file for the application can be found at:");
                            System.out.println(indentText() + config.getAbsolutePath());

                            File lib = new File(ZPEInstance.LIBRARY_IMPORT_DIRECTORY);
                            System.out.println("The library directory for the application can be found at:");
                            System.out.println(indentText() + lib.getAbsolutePath());

                            File plugin = new File(ZPEInstance.PLUGIN_DIRECTORY);
                            System.out.println("The plugin directory for the application can be found at:");
                            System.out.println(indentText() + plugin.getAbsolutePath());

                            System.out.println("The executable file for the application can be found at:");
                            System.out.println(indentText() + ZPEInstance.getJarExecPath());

                        }
                        case "keywords" -> {
                            String[] keywords = ZPEKit.getKeywords();
                            StringBuilder output = new StringBuilder();
                            // Keywords are joined with a comma and space, with no separator after
                            // the last one, so if, else and while print as if, else, while.
                            for (int i = 0; i < keywords.length; i++) {
                                output.append(keywords[i]);
                                if (i + 1 < keywords.length) {
                                    output.append(", ");
                                }
                            }
                            System.out.println(output);
                        }
                        case "functions" -> {
                            // For each built-in function, the manual header is printed and call is
                            // then invoked with null arguments. Any exception from that call is
                            // discarded.
                            for (String s : YASSPredefinedFunctions.getFunctions()) {
                                ZPEPredefinedFunction f = YASSPredefinedFunctions.getInternalFunctionInstance(s);
                                System.out.println(f.manualHeader());
                                try {
                                    f.call(null, null);
                                } catch (Exception e) {}
                            }
                        }

                        default -> printHelpInformation();
                    }

                } else {
                    printHelpInformation();
                }
                return;
            }

            case "-i" -> {
                // No code, or an empty string, starts the interactive interpreter. Otherwise the
                // -i value runs as code on z.
                if (ZAC_value == null || ZAC_value.equals("")) {
                    System.out.println("ZPE interactive shell");
                    System.out.println();
                    if (ZPEInstance.USE_SANDBOX) {
                        System.out.println("Running in file sandbox mode");
                    }
                    System.out.println("For help, type 'help()'");
                    System.out.println("Type 'exit()' to leave the interactive mode YASS interpreter. Permission level " + ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);
                    // Start the interactive interpreter
                    new YASSInteractiveInterpreter();

                } else {
                    if (!ZPEInstance.SILENT) {
                        System.out.println("Running code: " + ZAC_value);
                    }
                    try {
                        // A compile error exits with -1, and ExitHalt exits with the status in its
                        // message. A breakpoint prints the variable report, and a runtime error is
                        // rethrown unchecked.
                        ZPEKit.runCode(z, ZAC_value.toString(), null);
                    } catch (CompileException e) {
                        System.exit(-1);
                    } catch (ZPERuntimeException e) {
                        throw new RuntimeException(e);
                    } catch (ExitHalt e) {
                        System.exit(HelperFunctions.stringToInteger(e.getMessage()));
                    } catch (BreakPointHalt e) {
                        ThrowBreakPointException(z);
                    }
                }
                return;
            }

            case "-l" -> {
                boolean ok = false;
                // ok starts as false, so a usage error or a caught connection failure ends with
                // status 1; only a successful run gives 0.
                if (ZAC_value != null && !ZAC_value.equals("")) {
                    ZPEPMClient client = new ZPEPMClient();

                    // The host of the server. By default set to localhost
                    String host = "localhost";

                    // Sets the default as 8940
                    int port = 8940;

                    boolean verbose = false;

                    // -p replaces the default port 8940 using Integer.parseInt, so a non-numeric
                    // port throws NumberFormatException out of main.
                    if (argv.containsKey("-p")) {
                        port = Integer.parseInt(argv.get("-p"));
                    }
                    if (argv.containsKey("-h")) {
                        host = argv.get("-h");
                    }
                    if (argv.containsKey("--verbose")) {
                        verbose = true;
                    }

                    // -t selects the streaming call with a fixed 60000 ms timeout. Each output
                    // chunk is printed and its stream flushed as it arrives, so stdout and stderr
                    // show in arrival order.
                    if (argv.containsKey("-t")) {
                        final int timeoutMs = 60000;
                        try {
                            ok = client.streamFile(host, port, ZAC_value.toString(), timeoutMs, new ZPEPMClient.ZPEPMStreamListener() {
                                @Override
                                public void onStdout(String text) {
                                    // Each stdout chunk is printed as it arrives.
                                    System.out.print(text);
                                    System.out.flush();
                                }

                                @Override
                                public void onStderr(String text) {
                                    System.err.print(text);
                                    System.err.flush();
                                }

                                // onEnd only ends the output with a newline. Success comes from
                                // the value streamFile returns.
                                @Override
                                public void onEnd(boolean ok, String error, long execMs) {
                                    System.out.println();
                                }
                            });
                        } catch (ConnectException e) {
                            // ConnectException and NoRouteToHostException print a hint. Any other
                            // exception is rethrown unchecked.
                            System.out.println("Connection to " + host + ":" + port + " timed out. It is possible ZPE-PM is not running on this port.");
                        } catch (NoRouteToHostException e) {
                            System.out.println("Connection to " + host + ":" + port + " is not possible. It may not be enabled or accessible.");
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        try {
                            // Without -t the whole file runs in one request, with the --verbose
                            // setting passed along.
                            ok = client.runFile(host, port, ZAC_value.toString(), verbose);
                        } catch (ConnectException e) {
                            System.out.println("Connection to " + host + ":" + port + " timed out. It is possible ZPE-PM is not running on this port.");
                        } catch (NoRouteToHostException e) {
                            System.out.println("Connection to " + host + ":" + port + " is not possible. It may not be enabled or accessible.");
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                } else {
                    System.out.println("-l usage:");
                    System.out.println("-l filename [-h host] [-p port]");
                }
                System.exit(ok ? 0 : 1);
            }

            case "--man" -> {
                if (ZAC_value != null) {
                    // --html is checked before --json, so giving both prints HTML.
                    if (argv.containsKey("--html")) {
                        System.out.println(ZPEKit.getFunctionManualEntryAsHtml(ZAC_value.toString()));
                        return;
                    } else if (argv.containsKey("--json")) {
                        // --json prints nothing when there is no entry, while the plain form
                        // prints No manual entry found.
                        HashMap<String, String> r = Manual.getManualEntry(z, ZAC_value.toString());
                        if (r != null) {
                            ZenithJSONParser parser = new ZenithJSONParser();
                            System.out.println(parser.jsonEncode(r));
                        }

                    } else {
                        HashMap<String, String> r = Manual.getManualEntry(z, ZAC_value.toString());
                        if (r == null) {
                            print("No manual entry found.");
                        } else {
                            String returnType = "";
                            // When the entry has a return_type, it is added after the header, so a
                            // header foo(x) with type number prints foo(x) -> number.
                            if (r.containsKey("return_type")) {
                                returnType = " -> " + r.get("return_type");
                            }
                            manualPrint(r.get("header") + returnType, r.get("entry"), r.get("permission_level"));
                        }
                    }
                    return;
                }
                System.out.println("The --man ZAC has the following syntax:");
                System.out.println("--man $command_name");
            }

            case "-n" -> {
                if (argv.containsKey("-n")) {
                    // A missing -n value falls back to port 6001. With -h the branch runs a
                    // client; otherwise it runs a server.
                    String port = argv.get("-n");
                    String file = null;
                    if (port == null) {
                        port = "6001";
                    }
                    boolean server = !argv.containsKey("-h");

                    if (server) {
                        String password = null;

                        // The server runs at the user-defined permission level, which -level has
                        // already set above.
                        int p = ZPEInstance.USER_DEFINED_PERMISSION_LEVEL;

                        if (argv.containsKey("-k")) {
                            password = argv.get("-k");
                        } else {
                            try {
                                // At exception error level or above, printWarning throws and the
                                // server does not start.
                                printWarning("You are opening a new ZENServer instance without a password. Any communication between ZENClients will be in plain text.");
                            } catch (ZPERuntimeException e) {
                                System.out.println("The server will not start as a result of this.");
                                return;
                            }
                        }

                        if (argv.containsKey("-f")) {
                            // A -f file that does not exist is silently ignored, and no file is
                            // prepended.
                            if (new File(argv.get("-f")).exists()) {
                                file = argv.get("-f");
                                System.out.println("Prepending file " + file + " to server requests.");
                            }
                        }

                        // With SERVER_AUTO_UPDATE on, an available update is installed before the
                        // server opens. Update failures are ignored.
                        if (ZPEInstance.SERVER_AUTO_UPDATE) {
                            if (ZPEUpdater.getInstance().isUpdateAvailable()) {
                                try {
                                    ZPEUpdater.getInstance().runUpdate(false);
                                } catch (Exception e) {}
                            }
                        }
                        System.out.println("Opening ZENServer on port " + port + " on " + InetAddress.getLocalHost());

                        ZENServer s = new ZENServer();
                        s.Start(HelperFunctions.stringToInteger(port), p, password, file);
                    } else {
                        String host = argv.get("-h");
                        ZENClient client;
                        // Clients get their own new runtime at the user permission level instead
                        // of z. -k selects the constructor that takes a key.
                        if (argv.containsKey("-k")) {
                            client = new ZENClient(host, argv.get("-k"), (HelperFunctions.stringToInteger(port)), new ZPERuntimeEnvironment(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL));
                        } else {
                            client = new ZENClient(host, (HelperFunctions.stringToInteger(port)), new ZPERuntimeEnvironment(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL));
                        }

                        // -r sends one command over a new connection and exits with 0 when a
                        // result comes back, or 1 when it is null. An exception prints its
                        // message, and the branch returns without an explicit exit.
                        if (argv.containsKey("-r")) {
                            try {
                                String cmd = argv.get("-r");
                                client.openConnection();
                                Object result = client.sendZPECommand(cmd);
                                if (result != null) {
                                    System.out.println(result);
                                    System.exit(0);
                                } else {
                                    System.out.println("Failure.");
                                    System.exit(1);
                                }
                            } catch (Exception e) {
                                System.err.println(e.getMessage());
                            }
                        } else {
                            // Without -r the client opens a persistent connection.
                            client.openPersistentConnection();
                        }
                    }
                    return;
                }
                System.err.println("No port number specified.");
                System.out.println("The -n ZAC has the following syntax:");
                System.out.println("-n $port [-level $permissions] [-k $key]");
                System.out.println("-n $port -h $host [-k $k]");

            }

            case "-o" -> {
                // Listing runs when no hash is given, downloading when one is.
                if (ZAC_value == null) {
                    try {
                        // Each listed entry is a map, printed as name => hash on its own line.
                        ZPEList list = ZPEOnline.listAllFiles();
                        StringBuilder output = new StringBuilder();
                        for (Object item : list) {
                            ZPEMap map = (ZPEMap) item;
                            output.append(map.get(new ZPEString("name")))
                                    .append(" => ")
                                    .append(map.get(new ZPEString("hash")))
                                    .append(System.lineSeparator());
                        }
                        System.out.println(output);
                    } catch (Exception e) {
                        // On error the stack trace, the message and a connection notice are
                        // printed, and the process is not exited.
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                        System.err.println("There was an error connecting to ZPE Online.");
                    }
                } else {
                    String hash = argv.get("-o");
                    try {
                        // The download returns a map whose code entry holds the source. Without -f
                        // the source is printed. With -f it is compiled to that path with ZPE
                        // Online as the last two arguments, and the process exits with 0.
                        Map<String, String> output = ZPEOnline.downloadAndCompileLibraryFile(hash);

                        if (!argv.containsKey("-f")) {
                            System.out.println(output.get("code"));
                        } else {
                            ZPEKit.compile(output.get("code"), argv.get("-f"), "ZPE Online", "ZPE Online");
                            System.out.println("Done and stored in " + argv.get("-f"));
                            System.exit(0);
                        }
                    } catch (CompileException e) {
                        System.err.println(e.getMessage());
                    } catch (Exception e) {
                        System.err.println("There was an error connecting to ZPE Online.");
                    }
                }
            }

            case "-p" -> {
                int port = -1;
                final int verbosity;

                // --v is checked first, then --vv, then --vvv, giving verbosity 1, 2 or 3, or 0
                // when none is given. When several are given, the lowest wins.
                verbosity = argv.containsKey("--v") ? 1 : (argv.containsKey("--vv") ? 2 : (argv.containsKey("--vvv") ? 3 : 0));

                try {
                    if (ZAC_value != null) {
                        port = Integer.parseInt(ZAC_value.toString());
                        // JIT for the server is on when the configuration enables it or --jit is
                        // given.
                        ZPEPMServer.start(port, verbosity, ZPEInstance.getUseJitProperty() || argv.containsKey("--jit"));
                    } else {
                        ZPEPMServer.start(8940, verbosity, ZPEInstance.getUseJitProperty() || argv.containsKey("--jit"));
                    }
                } catch (BindException e) {
                    // port is still -1 when the default was used, so the message reports 8940 in
                    // that case.
                    if (port == -1) {
                        port = 8940;
                    }
                    System.err.println("Failed to start the ZPE-PM Server. The port " + port + " is already in use.");
                    System.exit(1);
                } catch (Exception e) {
                    System.err.println("Failed to start the ZPE-PM Server.");
                    System.err.println(e.getMessage());
                    System.exit(1);
                }
            }

            case "-q" -> {
                if (HelperFunctions.isHeadless()) {
                    if (HelperFunctions.isNativeImage()) {
                        System.err.println("This application cannot be run because graphical interfaces are not supported on ZPE Native.");
                    } else {
                        System.err.println("This application cannot be run because it is being run in a headless (non-GUI supporting) environment.");
                    }
                    System.exit(1);
                }

                // -q opens the command window and returns without exiting, so the window stays
                // open.
                CommandWindow c = new CommandWindow();
                c.setVisible(true);
                return;
            }

            case "-r", "-d" -> {
                if (ZAC_value != null) {
                    // --use_zpe_events is applied before the script is read.
                    if (argv.containsKey("--use_zpe_events")) {
                        ZPEInstance.USE_ZPE_EVENTS = true;
                    }

                    String code = null;
                    boolean debugging = ZAC.equals("-d");

                    boolean runningProjectDirectory = false;
                    boolean directoryRequested = argv.containsKey("--directory");
                    String filepath = ZAC_value.toString();
                    if (!ZAC_value.toString().startsWith("http://") && !ZAC_value.toString().startsWith("https://")) {
                        File q = new File(ZAC_value.toString());
                        ZPEInstance.SCRIPT_PATH = q;
                        // SCRIPT_DIRECTORY starts as the script's parent folder. -resource-root
                        // must name an existing directory, or the run exits with -1; when it does,
                        // its canonical path replaces the parent.
                        ZPEInstance.SCRIPT_DIRECTORY = q.getParent();
                        if (argv.containsKey("-resource-root")) {
                            File resourceRoot = new File(argv.get("-resource-root"));
                            if (!resourceRoot.isDirectory()) {
                                System.err.println("Resource root " + resourceRoot + " is not a directory.");
                                System.exit(-1);
                            }
                            ZPEInstance.SCRIPT_DIRECTORY = resourceRoot.getCanonicalPath();
                        }
                        // The existence check comes after SCRIPT_PATH and SCRIPT_DIRECTORY are
                        // set. A missing file exits with -1.
                        if (!q.exists()) {
                            System.err.println("File " + q + "  not found.");
                            System.exit(-1);
                        }
                        // A directory needs --directory, and --directory needs a directory; either
                        // mismatch exits with -1.
                        if (q.isDirectory()) {
                            if (!directoryRequested) {
                                System.err.println(q + " is a directory. Use --directory to run or debug a YASS project directory.");
                                System.exit(-1);
                            }
                            try {
                                // The project source is read from the canonical directory.
                                // SCRIPT_DIRECTORY moves to that directory only when no
                                // -resource-root was given, so an explicit root keeps priority.
                                code = ZPEKit.readProjectSourceDirectory(q.getCanonicalPath());
                                if (!argv.containsKey("-resource-root")) {
                                    ZPEInstance.SCRIPT_DIRECTORY = q.getCanonicalPath();
                                }
                                runningProjectDirectory = true;
                            } catch (IOException exception) {
                                System.err.println(exception.getMessage());
                                System.exit(-1);
                            }
                        } else if (directoryRequested) {
                            System.err.println("--directory requires a local project directory, not " + q + ".");
                            System.exit(-1);
                        }
                    } else {
                        code = HelperFunctions.readString(ZAC_value.toString());
                    }

                    // Program arguments from -args become ZPEString parameters in the same order.
                    ZPEString[] params = new ZPEString[program_arguments.size()];
                    for (int i = 0; i < program_arguments.size(); i++) {
                        params[i] = new ZPEString(program_arguments.get(i));
                    }

                    try {
                        ZPEType out;
                        if (debugging) {
                            // Debug mode uses port 45678 unless -port gives another number. The
                            // port is logged only when -port is used.
                            int debugPort = 45678;
                            if (argv.containsKey("-port")) {
                                debugPort = HelperFunctions.stringToInteger(argv.get("-port"));
                                log("Starting debug with " + debugPort);
                            }

                            File debugFile = new File(filepath);
                            // A regular file ending in .iast, in any case, is loaded as a
                            // serialized tree. Anything else is treated as source, reusing project
                            // code already read.
                            if (debugFile.isFile() && filepath.toLowerCase().endsWith(".iast")) {
                                byte[] bytes = Files.readAllBytes(debugFile.toPath());
                                out = z.debug(IAST.fromBytes(bytes), params, debugPort);
                            } else {
                                if (code == null) {
                                    code = FileHelperFunctions.readFileAsString(filepath, "utf-8");
                                }
                                out = z.debug(code, params, debugPort);
                            }
                        } else {
                            // HYPR JIT on the JVM.
                            if ((ZPEInstance.USE_JIT || argv.containsKey("--jit")) && !HelperFunctions.isNativeImage()) {
                                // The JVM JIT path is chosen by USE_JIT or --jit, and only outside
                                // a native image. The native-image branch below has the same steps
                                // but uses portable entry points.
                                try {
                                    long hyprCompileStart = System.nanoTime();
                                    File sourceFile = new File(filepath);
                                    HYPR.HYPRCallTarget target;

                                    // When the ZPEC is enabled here, the compiled IAST tree and the
                                    // lowered HYPR plans are cached for this file and reused on later runs.
                                    if (ZPEInstance.USE_ZPEC && sourceFile.isFile()) {
                                        // With ZPEC on and a real file, the compiled tree is taken
                                        // from a cache keyed by the file path, and is compiled and
                                        // stored on a miss. A second run of the same path skips
                                        // compilation.
                                        ZPEPerformanceEnhancedCache cache = ZPEPerformanceEnhancedCache.getCache();
                                        IAST compiled = cache.get(filepath);
                                        if (compiled == null) {
                                            if (code == null) {
                                                code = FileHelperFunctions.readFileAsString(filepath, "utf-8");
                                            }
                                            compiled = ZPEKit.compile(code);
                                            cache.add(filepath, compiled);
                                        }

                                        // Lowered HYPR plans are cached separately under the same
                                        // path. The full runtime is initialised only when the
                                        // plans need runtime globals.
                                        Map<String, HYPR.HYPRExecutionPlan> plans = HYPRPlanCache.get(filepath);
                                        if (plans == null) {
                                            plans = HYPR.lowerCacheablePlans(compiled);
                                            HYPRPlanCache.put(filepath, plans);
                                        }
                                        if (HYPR.requiresRuntimeGlobals(plans)) {
                                            z.ensureFullRuntimeInitialisation();
                                        }
                                        target = HYPR.jitEntryPoint(compiled, plans);
                                    } else {
                                        // Without the cache, the runtime is always fully
                                        // initialised and the source is compiled straight to a JIT
                                        // target.
                                        z.ensureFullRuntimeInitialisation();
                                        if (code == null) {
                                            code = FileHelperFunctions.readFileAsString(filepath, "utf-8");
                                        }
                                        target = HYPR.jitEntryPoint(code);
                                    }
                                    // The compile timer stops before the program is invoked, so it
                                    // covers cache lookups, compilation and lowering but no
                                    // execution.
                                    printHYPRCompileTime(hyprCompileStart);
                                    long hyprExecutionStart = System.nanoTime();
                                    // Arguments are passed twice: as positional parameters and as
                                    // a $args list in the captures map.
                                    out = HYPR.invokeWithCaptures(target, z, params, Map.of("$args", new ZPEList(program_arguments)));
                                    printHYPRExecutionTime(hyprExecutionStart);
                                } catch (HYPR.HYPRUnsupportedNodeException unsupported) {
                                    // An unsupported node prints a notice to stderr, fully
                                    // initialises the runtime and falls back to interpreting the
                                    // source.
                                    System.err.println("HYPR: " + unsupported.getMessage() + " Falling back to the standard ZPE runtime.");
                                    z.ensureFullRuntimeInitialisation();
                                    if (code == null) {
                                        code = FileHelperFunctions.readFileAsString(filepath, "utf-8");
                                    }
                                    out = z.interpret(code, params);
                                }
                            } else if (ZPEInstance.USE_JIT || argv.containsKey("--jit")) {
                                // Native images use HYPR's portable entry points.
                                try {
                                    long hyprCompileStart = System.nanoTime();
                                    File sourceFile = new File(filepath);
                                    HYPR.HYPRCallTarget target;

                                    // These are the same caching steps as the JVM branch, ending
                                    // in portableEntryPoint instead of jitEntryPoint.
                                    if (ZPEInstance.USE_ZPEC && sourceFile.isFile()) {
                                        ZPEPerformanceEnhancedCache cache = ZPEPerformanceEnhancedCache.getCache();
                                        IAST compiled = cache.get(filepath);
                                        if (compiled == null) {
                                            if (code == null) {
                                                code = FileHelperFunctions.readFileAsString(filepath, "utf-8");
                                            }
                                            compiled = ZPEKit.compile(code);
                                            cache.add(filepath, compiled);
                                        }

                                        Map<String, HYPR.HYPRExecutionPlan> plans = HYPRPlanCache.get(filepath);
                                        if (plans == null) {
                                            plans = HYPR.lowerCacheablePlans(compiled);
                                            HYPRPlanCache.put(filepath, plans);
                                        }
                                        if (HYPR.requiresRuntimeGlobals(plans)) {
                                            z.ensureFullRuntimeInitialisation();
                                        }
                                        target = HYPR.portableEntryPoint(compiled, plans);
                                    } else {
                                        z.ensureFullRuntimeInitialisation();
                                        if (code == null) {
                                            code = FileHelperFunctions.readFileAsString(filepath, "utf-8");
                                        }
                                        target = HYPR.portableEntryPoint(code);
                                    }
                                    printHYPRCompileTime(hyprCompileStart);
                                    long hyprExecutionStart = System.nanoTime();
                                    out = HYPR.invokeWithCaptures(target, z, params, Map.of("$args", new ZPEList(program_arguments)));
                                    printHYPRExecutionTime(hyprExecutionStart);
                                } catch (HYPR.HYPRUnsupportedNodeException unsupported) {
                                    System.err.println("HYPR: " + unsupported.getMessage() + " Falling back to the standard ZPEX runtime.");
                                    z.ensureFullRuntimeInitialisation();
                                    if (code == null) {
                                        code = FileHelperFunctions.readFileAsString(filepath, "utf-8");
                                    }
                                    out = z.interpret(code, params);
                                }
                            } else if (ZPEInstance.USE_ZPEC && !runningProjectDirectory && code == null) {
                                // Without JIT, ZPEC is used only for a single local file whose
                                // code has not been read yet. Project directories and URL code,
                                // which already fill code, are interpreted directly.
                                out = z.runOrCacheFile(filepath, params);
                            } else {
                                if (code == null) {
                                    code = FileHelperFunctions.readFileAsString(filepath, "utf-8");
                                }

                                out = z.interpret(code, params);
                            }
                        }
                        // A result is printed only when it is not null, not UNDEFINED, and has a
                        // non-empty string form.
                        if (out != null && out != UNDEFINED && !out.toString().isEmpty()) {
                            System.out.println("Returned: " + out);
                        }
                    } catch (ExitHalt e) {
                        // ExitHalt ends the process with the status in its message. A breakpoint
                        // prints a report only in debug mode.
                        System.exit(HelperFunctions.stringToInteger(e.getMessage()));
                    } catch (BreakPointHalt e) {
                        if (debugging) {
                            ZPEHelperFunctions.throwBreakPointException(z);
                        }
                    } catch (ZPERuntimeException e) {
                        // printError throws a ZPERuntimeException when errors are not suppressed,
                        // so a runtime error here can still leave main as an exception.
                        printError(e.getMessage());
                    } catch (Exception e) {
                        // At the Java error level the stack trace is printed before the message.
                        if (ZPEInstance.ERROR_LEVEL >= ZPE.ERROR_JAVA_LEVEL) {
                            StringBuilder s = new StringBuilder();
                            for (StackTraceElement stackO : e.getStackTrace()) {
                                s.append(stackO.toString()).append("\n");
                            }
                            printError(s.toString());
                        }
                        printError(e.getMessage());
                    }

                    return;
                }
                System.out.println("The " + ZAC + " ZAC has the following syntax:");
                System.out.println(ZAC + " $filepath [-args $args]");
                return;
            }

            case "-s" -> {
                if (ZAC_value != null) {
                    File q = new File(ZAC_value.toString());
                    if (!q.exists() || q.isDirectory()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }

                    String code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                    // --clean prints the cleaned source. Otherwise the tokens are printed
                    // separated by spaces.
                    if (argv.containsKey("--clean")) {

                        System.out.println(ZPEKit.cleanUpString(code));
                    } else {

                        for (String s : ZPEKit.parseToString(code)) {
                            System.out.print(s + " ");
                        }
                    }

                    return;
                }
                System.out.println("The -s ZAC has the following syntax:");
                System.out.println("-s $filepath [-c $clean_up]");
                return;
            }

            case "-t" -> {
                if (ZAC_value != null) {
                    File q = new File(ZAC_value.toString());
                    if (!q.exists() || q.isDirectory()) {
                        // The message uses args[1], which is the path when it directly follows -t.
                        System.err.println("File " + args[1] + " not found.");
                        System.exit(-1);
                    }

                    String code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                    // A compile or runtime error prints a fixed message and returns, so the tree
                    // is printed only on success.
                    try {
                        System.out.println("Parse tree for " + q.getName() + ":");
                        System.out.print(ZPEKit.getCodeTree(code));
                        System.out.println();
                        return;
                    } catch (CompileException | ZPERuntimeException e) {
                        System.err.println("Compilation error when trying to compile the code. Tree could not be generated.");
                        return;
                    }
                } else {
                    System.out.println("The -t ZAC has the following syntax:");
                    System.out.println("-t $filepath");
                    return;
                }
            }

            case "-u" -> {
                if (ZAC_value != null) {
                    try {
                        boolean asHtml = argv.containsKey("--html");
                        // A missing file prints a notice. The read that follows then fails, and
                        // the catch logs it and prints the unfold failure message.
                        if (!new File(ZAC_value.toString()).exists()) {
                            System.err.println("File does not exist.");
                        }
                        String file = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                        // --html selects HTML output from unfold.
                        print(ZPEKit.unfold(file, asHtml));
                    } catch (Exception e) {
                        log(e.getMessage());
                        System.err.println("YASS Unfold failure. Check that the file exists.");
                    }
                    return;
                }
                System.out.println("The -u ZAC has the following syntax:");
                System.out.println("-u $filepath [--html]");
            }

            case "-y" -> {
                if (ZAC_value != null) {
                    try {
                        print(ZPEKit.decompileFile(ZAC_value.toString()));
                    } catch (Exception e) {
                        log(e.getMessage());
                        System.err.println("ZPD failure: " + e.getMessage());
                    }
                    return;
                }
                System.out.println("The -y ZAC has the following syntax:");
                System.out.println("-y $compiledFile");
            }

            case "--version" -> {
                // --short prints major.minor.build and exits with 0.
                if (argv.containsKey("--short")) {
                    System.out.println(VERSION_NUMBER_MAJOR + "." + VERSION_NUMBER_MINOR + "." + getBuildVersion());
                    System.exit(0);
                }

                // --json writes a flat map with build as a number and all other fields as strings.
                // The -c --native branch reads major_version, minor_version and build from this
                // output, so those keys are depended on.
                if (argv.containsKey("--json")) {
                    ZenithJSONParser parser = new ZenithJSONParser();
                    ZPEMap props = new ZPEMap();

                    props.put(new ZPEString("name"), new ZPEString(VERSION_NAME));
                    props.put(new ZPEString("version"), new ZPEString(getVersionNumber()));
                    props.put(new ZPEString("date"), new ZPEString(VERSION_DATE));
                    props.put(new ZPEString("major_version"), new ZPEString(VERSION_NUMBER_MAJOR));
                    props.put(new ZPEString("minor_version"), new ZPEString(VERSION_NUMBER_MINOR));
                    props.put(new ZPEString("build"), new ZPENumber(Integer.valueOf(getBuildVersion())));
                    props.put(new ZPEString("build_date"), new ZPEString(getBuildDate()));
                    props.put(new ZPEString("build_time"), new ZPEString(getBuildTime()));
                    props.put(new ZPEString("parser_version"), new ZPEString("1.6"));
                    props.put(new ZPEString("zpe-pm_version"), new ZPEString("1.0"));
                    props.put(new ZPEString("zpe_cli_version"), new ZPEString(CLI_VERSION_NUMBER));
                    props.put(new ZPEString("yass_version"), new ZPEString(YASS_VERSION_NAME));
                    props.put(new ZPEString("zen_version"), new ZPEString(ZENServer.ZEN_VERSION));
                    System.out.println(parser.jsonEncode(props));
                    return;
                }

                // --major and --minor each print one field. Otherwise the one-line banner prints,
                // and --verbose adds the component list and the Java version, vendor and home.
                if (argv.containsKey("--major")) {
                    System.out.println(VERSION_NUMBER_MAJOR);
                } else if (argv.containsKey("--minor")) {
                    System.out.println(VERSION_NUMBER_MINOR);
                } else {
                    String nativeInfo = "";
                    if (HelperFunctions.isNativeImage()) {
                        nativeInfo = " Extreme (Native Image)";
                    }

                    System.out.print("ZPE Programming Environment" + nativeInfo + " version "
                            + ZPEHelperFunctions.setConsoleEffectToCyan(getVersionNumber())
                            + " \""
                            + ZPEHelperFunctions.setConsoleEffectToItalic(VERSION_NAME)
                            + "\" " + VERSION_DATE + " [" + ZPEBuildInformation.date + " @ " + ZPEBuildInformation.time + "]");

                    if (argv.containsKey("--verbose")) {
                        HelperFunctions.printBlankLines(2);
                        System.out.println("ZPE CLI version                        : " + CLI_VERSION_NUMBER);
                        System.out.println("YASS syntax version                    : " + YASS_VERSION_NAME + " (" + YASS_VERSION_YEAR + ")");
                        System.out.println("LAME                                   : " + LAMEX3.VERSION);
                        System.out.println("ZPE-PM                                 : 1.0");
                        System.out.println("Package version major                  : " + VERSION_NUMBER_MAJOR);
                        System.out.println("Package version minor                  : " + VERSION_NUMBER_MINOR);
                        System.out.println("Package build version                  : " + getBuildVersion());
                        System.out.println("Package build date/time                : " + ZPEBuildInformation.date + " @ " + ZPEBuildInformation.time);
                        System.out.println("Runtime version name                   : " + VERSION_NAME);
                        System.out.println("Runtime date                           : " + VERSION_DATE);
                        System.out.println("ZEN version                            : 20");
                        System.out.println("ZPE-PM version                         : 1.0");
                        System.out.println("Zenith Parsing Engine version          : 1.6");
                        System.out.println(System.getProperty("java.version"));
                        System.out.println(System.getProperty("java.vendor"));
                        System.out.println(System.getProperty("java.home"));
                    }
                    HelperFunctions.printBlankLines(2);
                }
                // Every form except --json ends with status 0; --json returns from main instead.
                System.exit(0);
            }

            case "-w" -> {
                if (ZAC_value != null) {
                    File q = new File(ZAC_value.toString());
                    // Script path and directory are set before the existence check, as in -r.
                    ZPEInstance.SCRIPT_PATH = q;
                    ZPEInstance.SCRIPT_DIRECTORY = q.getParent();
                    if (!q.exists() || q.isDirectory()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }

                    // The parser gets the page's folder and path as context before any of the
                    // three modes runs.
                    ZENWebParser webParser = new ZENWebParser(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);

                    webParser.setWebPageContext(q.toPath().toAbsolutePath().getParent(), q.toPath());
                    // -o compiles the page. Route declarations are extracted first and the
                    // remaining executable source is parsed to a tree. The tree, router flag and
                    // route table are then saved together as a YASS executable page.
                    if (argv.containsKey("-o")) {
                        try {
                            String code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                            ZPEWebRouteSourceCompilation routing = ZPEWebRouteSourceCompiler.compile(code);
                            IAST res = webParser.parseToIAST(routing.getExecutableSource());
                            YASSExecutablePage page = new YASSExecutablePage(res, routing.isRouterEnabled(), routing.getRouteTable());
                            YASSExecutablePage.save(page, argv.get("-o"));
                            System.out.println("YASS Web Page compiled to YASS Executable Page and saved to " + argv.get("-o") + " successfully.");
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (argv.containsKey("--execute")) {
                        // --execute treats the path as a saved executable page and runs its stored
                        // structure with an empty parameter map.
                        try {
                            YASSExecutablePage f = YASSExecutablePage.load(ZAC_value.toString());
                            System.out.println(webParser.runCompiledWebpage(f.getStructure(), new HashMap<>()));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        // With neither option, the page is parsed and run directly from source.
                        String code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                        System.out.println(webParser.parse(code, new HashMap<>()));
                    }
                } else {
                    System.out.println("The -w ZAC has the following syntax:");
                    System.out.println("-w $filepath [-o $output_file] [--execute]");
                }
                // Every -w path, including the usage text, exits with status 0 unless an exception
                // escapes.
                System.exit(0);
            }

            case "-x" -> {
                if (ZAC_value == null) {
                    System.err.println("The -x ZAC requires a YASS filepath or cron schedule filepath.");
                } else {
                    try {
                        // Without -at, the file is a schedule file run by the crontab scheduler.
                        // With -at, the file is a YASS script run at that time, either daily, once
                        // with --once, or on the -on date.
                        if (!argv.containsKey("-at")) {
                            ZPECrontabScheduler scheduler = new ZPECrontabScheduler(
                                    Paths.get(ZAC_value.toString()), ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);
                            scheduler.run();
                        } else {
                            // Time and date are parsed with the default ISO formats of LocalTime
                            // and LocalDate. A bad value goes to the DateTimeParseException catch.
                            LocalTime at = LocalTime.parse(argv.get("-at"));
                            LocalDate on = argv.containsKey("-on") ? LocalDate.parse(argv.get("-on")) : null;
                            ZPECronScheduler scheduler = new ZPECronScheduler(
                                    Paths.get(ZAC_value.toString()), on, at, argv.containsKey("--once"),
                                    ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);
                            scheduler.run();
                        }
                    } catch (DateTimeParseException exception) {
                        System.err.println("Invalid cron date or time. Use -on YYYY-MM-DD and -at HH:mm or HH:mm:ss.");
                    } catch (IOException | IllegalArgumentException exception) {
                        System.err.println(exception.getMessage());
                    } catch (InterruptedException exception) {
                        // An interrupt restores the thread's interrupted status and lets main
                        // return.
                        Thread.currentThread().interrupt();
                    }
                }
            }

            case "-z" -> {
                if (ZAC_value == null) {
                    System.out.println("The -z ZAC has the following syntax:");
                    System.out.println("-z $directory [-p $port] [--verbose]");
                    System.exit(-1);
                }

                // The port defaults to the server's DEFAULT_PORT. It must parse as a number from 1
                // to 65535, or the run exits with -1.
                int port = ZPEDevelopmentWebServer.DEFAULT_PORT;
                if (argv.containsKey("-p")) {
                    try {
                        port = Integer.parseInt(argv.get("-p"));
                    } catch (NumberFormatException exception) {
                        System.err.println("The web server port must be a number.");
                        System.exit(-1);
                    }
                }
                if (port < 1 || port > 65535) {
                    System.err.println("The web server port must be between 1 and 65535.");
                    System.exit(-1);
                }

                boolean verbose = argv.containsKey("--verbose");
                try {
                    // startAndWait blocks while the server runs. An interrupt sets the flag again,
                    // and an IOException exits with -1.
                    ZPEDevelopmentWebServer.startAndWait(
                            Paths.get(ZAC_value.toString()), port, verbose);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                } catch (IOException exception) {
                    System.err.println("Could not start the ZPE development web server: "
                            + exception.getMessage());
                    System.exit(-1);
                }
                return;
            }

            case "--plugins" -> {
                // --plugins add reads its file from args[2], not from the map, and the file must
                // be a regular file.
                if (ZAC_value != null && "add".equalsIgnoreCase(ZAC_value.toString())) {
                    if (args.length < 3) {
                        System.err.println("Usage: zpe --plugins add <plugin.jar|plugin.dll|plugin.dylib|plugin.so>");
                        System.exit(1);
                    }
                    Path source = Path.of(args[2]).toAbsolutePath().normalize();
                    if (!Files.isRegularFile(source)) {
                        System.err.println("Plugin file not found: " + source);
                        System.exit(1);
                    }
                    String filename = source.getFileName().toString();
                    String lowerFilename = filename.toLowerCase(Locale.ROOT);
                    String pluginKind;
                    String destinationDirectory;
                    // The extension decides the target folder. .jar goes to PLUGIN_DIRECTORY as a
                    // Java plugin. .dll, .dylib, .so, versioned names such as libfoo.so.1, and
                    // .jnilib go to NATIVE_PLUGIN_DIRECTORY. Anything else exits with 1.
                    if (lowerFilename.endsWith(".jar")) {
                        pluginKind = "Java";
                        destinationDirectory = ZPEInstance.PLUGIN_DIRECTORY;
                    } else if (lowerFilename.endsWith(".dll") || lowerFilename.endsWith(".dylib")
                            || lowerFilename.endsWith(".so") || lowerFilename.contains(".so.")
                            || lowerFilename.endsWith(".jnilib")) {
                        pluginKind = "ZPEX native";
                        destinationDirectory = ZPEInstance.NATIVE_PLUGIN_DIRECTORY;
                    } else {
                        System.err.println("Unsupported plugin file type: " + filename);
                        System.err.println("Supported extensions are .jar, .dll, .dylib, .so and .jnilib.");
                        System.exit(1);
                        return;
                    }
                    // Only the file name is kept, so the plugin goes directly into the target
                    // folder wherever it came from.
                    Path destination = Path.of(destinationDirectory).resolve(filename).normalize();
                    try {
                        Files.createDirectories(destination.getParent());
                        // An existing plugin is replaced only with --force; without it the run
                        // exits with 1. The plain Files.copy below would also refuse to overwrite
                        // a file.
                        if (Files.exists(destination) && !argv.containsKey("--force")) {
                            System.err.println("Plugin already installed: " + destination);
                            System.err.println("Use --force to replace it.");
                            System.exit(1);
                        }
                        if (argv.containsKey("--force")) {
                            Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                        } else {
                            Files.copy(source, destination);
                        }
                        System.out.println(pluginKind + " plugin installed successfully:");
                        System.out.println(destination);
                    } catch (IOException exception) {
                        System.err.println("Could not install plugin: " + exception.getMessage());
                        System.exit(1);
                    }
                    return;
                }

                if (ZAC_value != null && argv.containsKey("--vet")) {
                    // Like the other plugin paths, vetting loads no jar under lockdown.
                    if (ZPEInstance.isLockedDown()) {
                        System.err.println("ZPE is locked down: plugins cannot be vetted.");
                        return;
                    }
                    Path path = Path.of(ZAC_value.toString());
                    // Trust is checked from the jar before it is loaded, so the trusted line in
                    // the report does not depend on loading.
                    boolean trustedPlugin = ZPEPluginManager.isTrustedPluginJar(path.toFile());
                    try {
                        // A jar that fails to load, or does not produce a ZPELibrary, is reported
                        // as invalid and the process exits with 0.
                        Object p = ZPEPluginManager.loadPlugin(path.toFile());
                        if (!(p instanceof ZPELibrary)) {
                            System.out.println("The plugin " + path.getFileName() + " is not a valid plugin.");
                            System.out.println();
                            System.exit(0);
                        }
                    } catch (Exception e) {
                        System.out.println("The plugin " + path.getFileName() + " is not a valid plugin.");
                        System.out.println();
                        System.exit(0);
                    }

                    ZPEPluginVetter vetter = new ZPEPluginVetter();
                    // The vetter's result is shown unless the plugin is trusted, when a fixed
                    // trusted message replaces it. Findings are listed only after the user answers
                    // y.
                    ZPEPluginVetter.VetReport report = vetter.vet(path);

                    System.out.println();
                    System.out.println();
                    System.out.println("Plugin Vet Report");
                    System.out.println("File: " + report.getJarPath());
                    System.out.println("SHA-256: " + report.getSha256());
                    if(trustedPlugin){
                        System.out.println("Result: This plugin is signed and trusted.");
                    }else{
                        System.out.println("Result: " + report.getResult());
                    }
                    System.out.println();

                    System.out.println("Display full results [y/n]?");

                    String res = readLine();

                    if (res.equalsIgnoreCase("y")) {
                        System.out.println();
                        for (ZPEPluginVetter.VetFinding finding : report.getFindings()) {
                            System.out.println("[" + finding.getSeverity() + "] " + finding.getOwner() + " in " + finding.getClassName() + "::" + finding.getMethodName() + " - " + finding.getMessage());
                        }
                        System.out.println();
                    }
                    System.out.println();
                    System.exit(0);
                }

                // Without --info only names are listed, with trusted ones marked. --info prints
                // details, and --info --json collects them into one map printed at the end.
                boolean info = argv.containsKey("--info");

                boolean json = argv.containsKey("--json");

                ZPEMap outerMap = new ZPEMap();

                // Build and print the objects / functions
                if (!info) {
                    System.out.println();
                    System.out.println("All plugins are listed below:");
                    System.out.println();

                }

                // Plugins are loaded from PLUGIN_DIRECTORY into IMPORTED_PLUGINS before listing,
                // and the count below comes from that map.
                ZPEPluginManager.traverseDirectory(ZPEInstance.PLUGIN_DIRECTORY);

                List<String> trustedPlugins = Arrays.asList(ZPEPluginManager.getTrustedPlugins());

                for (String plugin : ZPEPluginManager.IMPORTED_PLUGINS.keySet()) {
                    if (!info) {
                        if (trustedPlugins.contains(plugin)) {
                            System.out.println(plugin + ZPEHelperFunctions.setConsoleEffectToGreen(" (Trusted Plugin)"));
                        } else {
                            System.out.println(plugin);
                        }
                    } else {


                        if (json) {
                            ZPEMap pluginInfo = new ZPEMap();

                            ZPELibrary l = ZPEPluginManager.IMPORTED_PLUGINS.get(plugin);

                            boolean trusted = trustedPlugins.contains(plugin);

                            // Functions and objects are recorded by name only. A null map from the
                            // library leaves the list empty.
                            pluginInfo.put("trusted", trusted);
                            pluginInfo.put("name", l.getName());
                            pluginInfo.put("version", l.getVersionInfo());
                            pluginInfo.put("supports_linux", l.supportsLinux());
                            pluginInfo.put("supports_macos", l.supportsMacOs());
                            pluginInfo.put("supports_windows", l.supportsWindows());

                            ZPEList functions = new ZPEList();

                            if (l.getFunctions() != null) {
                                functions.addAll(l.getFunctions().keySet());
                            }

                            ZPEList objects = new ZPEList();

                            if (l.getObjects() != null) {
                                objects.addAll(l.getObjects().keySet());
                            }

                            pluginInfo.put("functions", functions);
                            pluginInfo.put("objects", objects);

                            outerMap.put(plugin, pluginInfo);

                        } else {
                            ZPELibrary l = ZPEPluginManager.IMPORTED_PLUGINS.get(plugin);

                            boolean trusted = trustedPlugins.contains(plugin);

                            System.out.println();

                            System.out.println(plugin);
                            if (trusted) {
                                System.out.println("Trusted Plugin");
                            } else {
                                System.out.println("Standard Plugin");
                            }

                            System.out.println("Version: " + l.getVersionInfo());

                            System.out.println("Supports Linux: " + l.supportsLinux());
                            System.out.println("Supports MacOS: " + l.supportsMacOs());
                            System.out.println("Supports Windows: " + l.supportsWindows());

                            ZPEList functions = new ZPEList();

                            if (l.getFunctions() != null) {
                                if (!l.getFunctions().isEmpty()) {
                                    System.out.println("Functions:");

                                    for (String function : l.getFunctions().keySet()) {
                                        System.out.println("  " + function);
                                    }
                                }
                            }

                            ZPEList objects = new ZPEList();

                            if (l.getObjects() != null) {
                                if (!l.getObjects().isEmpty()) {
                                    System.out.println("Objects:");

                                    for (String object : l.getObjects().keySet()) {
                                        System.out.println("  " + object);
                                    }
                                }
                            }
                        }
                    }
                }

                // With no plugins, the zero-count message prints and the process exits with 0
                // before any JSON output.
                if (ZPEPluginManager.IMPORTED_PLUGINS.isEmpty()) {
                    System.out.println("0 plugins have been imported.");
                    System.out.println();
                    System.exit(0);
                }

                System.out.println();

                System.out.println(ZPEPluginManager.IMPORTED_PLUGINS.size() + " plugins have been imported.");

                System.out.println();

                if (info && json) {
                    ZenithJSONParser parser = new ZenithJSONParser();

                    String s = parser.jsonEncode(outerMap);
                    try {
                        // The JSON is beautified starting at indent 0. If beautify raises
                        // BreakPointHalt, the unformatted JSON is printed instead.
                        System.out.println(ZPEHelperFunctions.beautify(new ZPEString(s), 0));
                    } catch (BreakPointHalt e) {
                        System.out.println(s);
                    }
                }
            }

            case "--properties" -> {
                // The main configuration is loaded first. -t gui switches to gui.properties under
                // the install path, using an empty set when that file does not exist.
                Properties p = ZPEStartup.loadProperties();
                String path = ZPEInstance.CONFIGURATION_PATH;

                if (argv.containsKey("-t") && argv.get("-t").equals("gui")) {
                    path = ZPEInstance.getInstallPath() + "gui.properties";
                    File f = new File(path);
                    if (!f.exists()) {
                        p = new Properties();
                    } else {
                        p = HelperFunctions.readProperties(path);
                    }
                }
                // A null property set means the configuration file is missing, and the run exits
                // with 1.
                if (p == null) {
                    System.err.println("Properties file does not exist. Please run ZPE configuration to create it.");
                    System.exit(1);
                }
                String key = "";
                // -k or -v switches to edit mode, and -v without a usable -k exits with 1.
                if (argv.containsKey("-k") || argv.containsKey("-v")) {
                    if (argv.containsKey("-k") && argv.get("-k") != null) {
                        key = argv.get("-k");
                    } else {
                        System.err.println("No -k argument given.");
                        System.exit(1);
                    }
                    // Only existing keys can be set. A new key is refused and the run exits with
                    // 1.
                    if (p.containsKey(key)) {
                        String value;
                        // Without -v, the current value is shown and a new one is read from
                        // standard input.
                        if (argv.containsKey("-v") && argv.get("-v") != null) {
                            value = argv.get("-v");
                        } else {
                            System.err.println();
                            System.out.println(
                                    "Property " + key + " has the following value: " + p.getProperty(key));
                            System.err.println();
                            print("Please insert a value for the property " + key + ".");
                            System.err.println();
                            InputStreamReader converter = new InputStreamReader(System.in);
                            BufferedReader in = new BufferedReader(converter);
                            value = in.readLine();
                        }
                        // An empty value changes nothing and shows the current value. Otherwise
                        // the whole property set is written back to path and the new value is
                        // confirmed.
                        if (!value.isEmpty()) {
                            p.setProperty(key, value);
                            try {
                                OutputStream output = new FileOutputStream(path);
                                p.store(output, null);
                                System.out.println("Value for " + key + " is set to " + value);
                            } catch (Exception e) {
                                System.err.println("Failed to write the properties file. Please ensure that "
                                        + path + " is writeable by ZPE.");
                                System.exit(1);
                            }
                        } else {
                            System.out.println(
                                    "The value for the property \"" + key + "\" is \"" + p.getProperty(key) + "\"");
                        }
                    } else {
                        System.err.println("Property " + key + " does not exist and will not be set.");
                        System.exit(1);
                    }
                } else {
                    // The listing prints CONFIGURATION_PATH as its header, followed by every key
                    // and value in p.
                    System.out.println(ZPEInstance.CONFIGURATION_PATH);
                    System.out.println("All set properties:");
                    System.out.println();
                    for (Object prop : p.keySet()) {
                        System.out.println(ZPEHelperFunctions.setConsoleEffectToGreen(prop.toString()) + " : " + p.get(prop));
                    }
                    System.out.println();
                }
                System.exit(0);
            }

            case "--install" -> {
                boolean installStandardLibrary;
                // -lib true installs the standard library without asking, and any other -lib value
                // skips it. Without -lib the user is asked, and only y or Y counts as yes.
                if (argv.containsKey("-lib")) {
                    installStandardLibrary = "true".equalsIgnoreCase(argv.get("-lib"));
                } else {
                    installStandardLibrary = "y".equalsIgnoreCase(
                            readLine("Would you like to add the standard library to the install?"));
                }
                if (installStandardLibrary) {
                    try {
                        ZPEInstaller.installStandardLibrary();
                    } catch (Exception e) {
                        // A failure here prints a message, and the install continues.
                        System.err.println("Standard Library could not be compiled.");
                    }
                }
                // Trusted plugins are not installed on native images.
                if (!HelperFunctions.isNativeImage()) {
                    boolean installTrustedPlugins;
                    // -plugins follows the same rules as -lib.
                    if (argv.containsKey("-plugins")) {
                        installTrustedPlugins = "true".equalsIgnoreCase(argv.get("-plugins"));
                    } else {
                        installTrustedPlugins = "y"
                                .equalsIgnoreCase(readLine("Would you like to add the trusted plugins to the install?"));
                    }
                    if (installTrustedPlugins) {
                        try {
                            ZULEPackageManager.installDefaultPlugins(true);
                        } catch (Exception e) {
                            System.err.println("Trusted plugins could not be installed.");
                        }
                    }
                }
                if (argv.containsKey("-memory")) {
                    String memory = argv.get("-memory");
                    // A numeric -memory value becomes a size with an M suffix, so 2048 gives
                    // 2048M. A non-numeric value installs with the default memory.
                    if (HelperFunctions.isNumeric(memory)) {
                        System.out.println("Setting memory limit to " + memory + " MB.");
                        ZPEInstaller.installZPE(memory + "M");
                    } else {
                        ZPEInstaller.installZPE();
                    }
                } else {
                    ZPEInstaller.installZPE();
                }
            }

            case "--tools" -> {
                if (ZAC_value == null) {
                    System.out.println("The --tools ZAC has the following syntax:");
                    System.out.println("--tools plugin_validator");
                    System.exit(0);
                }
                // Only plugin_validator is known; any other tool name does nothing.
                switch (ZAC_value.toString()) {
                    case "plugin_validator" -> {
                        System.out.println("Welcome to the ZPE Plugin Validator");
                        System.out.println("This tool will validate a plugin for ZPE and determine if it is a trusted plugin or not.");
                        System.out.println("Please enter the path to the plugin you would like to validate.");
                        System.out.println("The path should be relative to the current directory.");
                        // The entered path is made absolute against the working directory. A
                        // missing path prints an error, but validation still runs.
                        String path = new File(readLine()).getAbsolutePath();
                        if (!(new File(path).exists())) {
                            System.err.println("The specified path does not exist.");
                        }
                        System.out.println("Validating plugin at " + path);

                        int result = ZPEPluginManager.getLibrary(new File(path));
                        // getLibrary returns 0 for a failed load, 1 for a loaded but untrusted
                        // plugin and 2 for a trusted one. Any other value is reported as unknown.
                        if (result == 1) {
                            System.out.println("The plugin is plugin loaded correctly but is not a trusted plugin.");
                        } else if (result == 2) {
                            System.out.println("The plugin is trusted plugin.");
                        } else if (result == 0) {
                            System.out.println("The plugin was not loaded correctly.");
                        } else {
                            System.out.println("An unknown error occurred.");
                        }
                        System.exit(0);
                    }
                }
            }

            case "--zule" -> {
                if (ZAC_value == null) {
                    System.out.println("The --zule ZAC has the following syntax:");
                    System.out.println("--zule list");
                    System.out.println("--zule install $file [-d $zpe_directory]");
                    System.out.println("--zule install plugin $plugin_name");
                    System.out.println("--zule install --plugins");
                    System.exit(0);
                }
                // install reads its target from args[2], and for install plugin also from args[3];
                // --plugins installs the default set. All three paths exit with 0 on success and 1
                // on any exception, including a missing argument.
                String n = ZAC_value.toString();
                if (n.equals("install")) {
                    try {
                        n = args[2];
                        if (n.equals("--plugins")) {
                            System.out.println("Searching the main repository...");
                            ZULEPackageManager.installDefaultPlugins(true);
                        } else if (n.equalsIgnoreCase("plugin")) {
                            if (args.length < 4) {
                                throw new IllegalArgumentException("A plugin name must be specified.");
                            }
                            n = args[3];
                            System.out.println("Searching the main repository...");
                            ZULEPackageManager.installPlugin(n);
                        } else {
                            System.out.println("Searching the main repository...");
                            ZULEPackageManager.install(n);
                        }
                        System.exit(0);
                    } catch (Exception e) {
                        System.err.println("Could not install " + n + ": " + e.getMessage());
                        System.exit(1);
                    }
                }
                // list prints the repository packages. After install this check is never reached,
                // because the install branch always exits.
                if (n.equals("list")) {
                    try {
                        ZULEPackageManager.list();
                    } catch (ZPERuntimeException | MalformedJSONException e) {
                        System.err.println("ZULE Packages could not be listed.");
                    }
                    System.out.println();
                }
            }

            case "--configure" -> {
                // Writes the default properties file.
                ZPEStartup.writeDefaultProperties();
            }

            case "--update" -> {
                boolean force = argv.containsKey("--force");
                boolean nightly = argv.containsKey("--nightly");

                // The check runs first, so isUpdateAvailable and the version getters below report
                // the state it fetched. The nightly flag goes to both the check and the update.
                ZPEUpdater.getInstance().checkForUpdate(nightly);

                // --force offers the latest version even when no update is reported. The version
                // name is shown in quotes only when it is not empty.
                if (force || ZPEUpdater.getInstance().isUpdateAvailable()) {

                    if (force) {
                        String name = ZPEUpdater.getInstance().getUpdateVersionName();
                        String number = ZPEUpdater.getInstance().getUpdateVersionNumber();

                        if (!name.isEmpty()) {
                            name = " (\"" + name + "\")";
                        }

                        System.out.println("Version " + number + name + " is available to download.");
                        System.out.println("Would you like to download this version of ZPE? Type y to update or anything else to quit.");
                    } else if (ZPEUpdater.getInstance().isUpdateAvailable()) {
                        String name = ZPEUpdater.getInstance().getUpdateVersionName();
                        String number = ZPEUpdater.getInstance().getUpdateVersionNumber();

                        if (!name.isEmpty()) {
                            name = " (\"" + name + "\")";
                        }

                        System.out.println("There is an update available for ZPE. Version " + number + name + " is now available to download.");
                        System.out.println("You are currently running version " + VERSION_NUMBER_MAJOR + "." + VERSION_NUMBER_MINOR + "." + getBuildVersion() + " (" + VERSION_NAME + ").");
                        System.out.println("Would you like to update? Type y to update or anything else to quit.");
                    }

                    InputStreamReader converter = new InputStreamReader(System.in);
                    BufferedReader in = new BufferedReader(converter);
                    String answer = in.readLine();

                    // Only an exact lower-case y starts the update. Any other answer, including Y,
                    // ends main without a message.
                    if (answer.equals("y")) {
                        try {
                            ZPEUpdater.getInstance().runUpdate(nightly);
                            System.out.println("ZPE has been updated successfully.");
                            printIntroduction(new String[]{});
                            System.exit(0);
                        } catch (Exception e) {
                            System.err.println("An error occurrences while trying to update. Please check https://www.zpe-docs.example/system-status/to see if the ZPE Updater service is running and then try again later.");
                            System.out.println(e.getMessage());
                            System.exit(1);
                        }
                    }
                } else {
                    System.out.println("No updates are available at this time.");
                    System.out.println("The latest release version is " + ZPEUpdater.getInstance().getUpdateVersionNumber() + " (" + ZPEUpdater.getInstance().getUpdateVersionName() + ") and you are running " + getVersionNumber() + " (" + getVersionName() + ").");
                    System.exit(0);
                }

            }
            case "--log" -> {
                // --log prints the log from getInstallPath, and prints nothing when the file does
                // not exist.
                String fileName = ZPEInstance.getInstallPath() + "/log.txt";
                if (new File(fileName).exists()) {
                    String log = FileHelperFunctions.readFileAsString(fileName, "utf-8");
                    System.out.println(log);
                }
            }

            case "--zpec" -> {
                System.out.println("ZPE Performance Enhanced Cache tools");
                System.out.println();

                if (ZAC_value == null) {
                    System.out.println("The --zpec ZAC has the following syntax:");
                    System.out.println("--zpec list");
                    System.out.println("--zpec purge");
                    System.out.println();
                    System.exit(0);
                }

                // list prints every cache name, plus a notice when there are none, and purge
                // removes all caches. An unknown value prints only the heading.
                if (ZAC_value.toString().equals("list")) {

                    System.out.println("ZPEC Caches:");
                    System.out.println();

                    int count = 0;
                    for(String cache : ZPEPerformanceEnhancedCache.listCaches()){
                        System.out.println(cache);
                        count++;
                    }

                    if(count == 0){
                        System.out.println("No ZPEC caches are currently installed.");
                    }

                    System.out.println();

                    System.exit(0);
                }
                if (ZAC_value.toString().equals("purge")) {
                    ZPEPerformanceEnhancedCache.purge();
                    System.out.println("ZPEC caches have been purged.");
                    System.out.println();
                    System.exit(0);
                }

            }
            default -> {
                // Any first argument not starting with - is treated as a script path. An unknown
                // ZAC that starts with - matches no case, and main simply returns.
                if (!ZAC.startsWith("-")) {
                    File f = new File(ZAC);
                    ZPEInstance.SCRIPT_PATH = f;
                    ZPEInstance.SCRIPT_DIRECTORY = f.getParent();

                    // A missing file or a directory falls through to File could not be found and
                    // exit -1.
                    if (f.exists() && !f.isDirectory()) {
                        String passcode = argv.get("-k");

                        // --info never runs the program. .yas files, in any case, are compiled for
                        // a source report; other files are read as compiled applications for their
                        // header.
                        if(argv.containsKey("--info")){
                            String lowerName = f.getName().toLowerCase(Locale.ROOT);
                            if(lowerName.endsWith(".yas")){
                                String source = FileHelperFunctions.readFileAsString(f.getAbsolutePath(), "utf-8");
                                try{
                                    IAST program = ZPEKit.compile(source);
                                    printSourceInformation(f, program);
                                } catch (CompileException exception){
                                    print();
                                    print("YASS source validation");
                                    print("File path                    : " + f.getAbsolutePath());
                                    print("Valid                        : no");
                                    print("Compiler error               : " + exception.getMessage());
                                    print();
                                    System.exit(1);
                                }
                                System.exit(0);
                            }
                            // A null result means the file header could not be read.
                            YASSCompiler.YASSCompiledExecutable exe = z.readCompiledApplication(ZAC);
                            if (exe != null) {
                                print();
                                print("File path            : " + f.getAbsolutePath());
                                print("File name            : " + exe.name);
                                print("Author               : " + exe.getAuthor());
                                print("Compiler version     : " + exe.getCompilerVersion());
                                print("Compiler build       : " + exe.compiler_build);
                                print("Compiler build date  : " + exe.compiler_build_date);
                                print("Compiled timestamp   : " + new Date(exe.getCompiledTime()));
                                print("YASS version         : " + exe.yass_version);
                                print("YASS year            : " + exe.yass_year);
                                // Files without programInfo show only the header fields and a note
                                // that the minimum permission was not recorded.
                                if(exe.programInfo != null){
                                    print("Functions            : " + formatInfoValues(exe.programInfo.getDeclaredFunctions()));
                                    print("Modules              : " + formatInfoValues(exe.programInfo.getModules()));
                                    print("Structures           : " + formatInfoValues(exe.programInfo.getStructures()));
                                    print("Records              : " + formatInfoValues(exe.programInfo.getRecords()));
                                    print("Entry point          : " + (exe.programInfo.getEntryPoint().isEmpty() ? "none" : exe.programInfo.getEntryPoint()));
                                    print("Minimum permission   : " + exe.programInfo.getPermissionLevel());
                                    print("Built-in categories  : " + formatInfoValues(exe.programInfo.getCategories()));
                                    print("Built-in functions   : " + formatInfoValues(exe.programInfo.getFunctionNames()));
                                    print("Uses file functions  : " + (exe.programInfo.getFileFunctionNames().isEmpty() ? "no" : "yes"));
                                    if(!exe.programInfo.getFileFunctionNames().isEmpty()){
                                        print("File functions       : " + formatInfoValues(exe.programInfo.getFileFunctionNames()));
                                    }
                                }else{
                                    print("Minimum permission   : not recorded (older compiled program)");
                                }
                                print();
                            } else {
                                print("Version could not be ascertained from the file.");
                            }
                            System.exit(0);
                        }

                        // The arguments after the script (argument 0) are the program's, but for -k
                        // and -level and their values wherever they stand.
                        ArrayList<ZPEString> arguments = new ArrayList<>();
                        // -k and -level are skipped together with the value after each, so app.zex
                        // a -k secret b gives the program a and b.
                        for (int i = 1; i < args.length; i++) {
                            if (args[i].equals("-k") || args[i].equals("-level")) {
                                i++;
                            } else {
                                arguments.add(new ZPEString(args[i]));
                            }
                        }
                        ZPEString[] params = arguments.toArray(new ZPEString[0]);

                        File executableFile = new File(ZAC);
                        // The legacy magic is checked before anything runs, and a match exits with
                        // 6.
                        if (ZYEXFormat.hasLegacyJavaMagic(executableFile)) {
                            System.err.println("Legacy compiled executables are no longer supported. Recompile the original source.");
                            System.exit(6);
                        }
                        // Files without the ZEX magic are run as source.
                        if (!ZYEXFormat.hasMagic(executableFile)) {
                            // Source runs exit with 0 on success, 8 on a compile error, 9 on a
                            // runtime error, 0 on a breakpoint, or the ExitHalt status.
                            try {
                                Object out = z.runOrCacheFile(ZAC, params);
                                if (out != null && !out.toString().isEmpty()) {
                                    System.out.println("Returned: " + out);
                                }
                                System.exit(0);
                            } catch (CompileException ex) {
                                System.err.println(ex.getMessage());
                                System.exit(8);
                            } catch (ZPERuntimeException ex) {
                                System.err.println(ex.getMessage());
                                System.exit(9);
                            } catch (BreakPointHalt ex) {
                                System.err.println(ex.getMessage());
                                System.exit(0);
                            } catch (ExitHalt ex) {
                                System.exit(HelperFunctions.stringToInteger(ex.getMessage()));
                            }
                        }
                        try {
                            // Compiled applications run with the USE_JIT setting and the -k
                            // passcode, which is null when -k is absent.
                            Object out = z.runApplication(ZAC, params, passcode, ZPEInstance.USE_JIT);
                            // Unlike the source path, the result is printed without the Returned:
                            // prefix.
                            if (out != null && out != UNDEFINED && !out.toString().isEmpty()) {
                                System.out.println(out);
                            }
                            System.exit(0);
                        } catch (IOException e) {
                            print("File does not exist!");
                            System.exit(1);
                        } catch (PasswordException e) {
                            // A password is prompted for only when none was given with -k. A wrong
                            // -k value is reported and exits with 6, without a retry.
                            if (passcode == null) {
                                print("Please insert the password for the compiled ZPE/YASS file " + ZAC + ".");
                                // The password is read without echo through System.console(),
                                // which is null when no console is attached.
                                passcode = String.valueOf(System.console().readPassword());
                                try {
                                    Object out = z.runApplication(ZAC, params, passcode, ZPEInstance.USE_JIT);
                                    if (out != null && out != UNDEFINED && !out.toString().isEmpty()) {
                                        System.out.println(out);
                                    }
                                    System.exit(0);
                                } catch (NonExecutableFileException | IOException | NoEntryPointException | PasswordException e2) {
                                    // After a failed retry, a file with ZEX magic is reported as
                                    // invalid or incompatible and exits with 6. For other files
                                    // only the message is printed, and main returns.
                                    if (ZYEXFormat.hasMagic(new File(ZAC))) {
                                        System.err.println("The compiled ZEX file is invalid or incompatible with this version of ZPE.");
                                        System.exit(6);
                                    } else {
                                        System.err.println(e2.getMessage());
                                    }
                                } catch (Exception e2) {

                                    // Other failures on the retry print a hint to pass the
                                    // password with -k.
                                    System.err.print("Could not open file. Check that password is correct and provided with the -k argument.");
                                }
                            } else {
                                System.err.println(e.getMessage());
                                System.exit(6);
                            }
                            // Reached after a failed retry or a reported error, so main returns
                            // here without an explicit exit.
                            return;
                        } catch (ExitHalt e) {
                            // Exit statuses from a compiled run are ExitHalt's own value, 7 for no
                            // entry point, 0 for a breakpoint, 6 for an invalid file and 9 for a
                            // runtime error.
                            System.exit(HelperFunctions.stringToInteger(e.getMessage()));
                        } catch (NoEntryPointException e) {
                            System.err.println(e.getMessage());
                            System.exit(7);
                        } catch (BreakPointHalt ex) {
                            System.err.println(ex.getMessage());
                            System.exit(0);
                        } catch (NonExecutableFileException e) {
                            System.err.println(e.getMessage());
                            System.err.println("The compiled ZEX file is invalid or incompatible with this version of ZPE.");
                            System.exit(6);
                        } catch (ZPERuntimeException e) {
                            System.err.println(e.getMessage());
                            System.exit(9);
                        }
                    }
                    System.err.println("File could not be found");
                    System.exit(-1);
                }
            }
        }
    }

    private static String formatInfoValues(Collection<String> values){
        // An empty collection prints none. Others are joined in iteration order, so [main, helper]
        // prints main, helper.
        return values.isEmpty() ? "none" : String.join(", ", values);
    }

    private static void printSourceInformation(File file, IAST program){
        // A tree with no stored program info is inspected on the spot, so the report always has
        // permission and function data.
        YASSProgramInfo programInfo = program.getProgramInfo();
        if(programInfo == null){
            programInfo = YASSProgramInfo.inspect(program);
        }
        CompiledProgramIndex index = program.getCompiledProgramIndex();
        print();
        print("YASS source information");
        print("File path                    : " + file.getAbsolutePath());
        print("Valid                        : yes");
        // The declaration lines need the compiled index and are left out when it is null.
        if(index != null){
            print("Functions                    : " + formatInfoValues(index.functions().keySet()));
            print("Modules                      : " + formatInfoValues(index.modules().keySet()));
            print("Structures                   : " + formatInfoValues(index.structures().keySet()));
            print("Records                      : " + formatInfoValues(index.records().keySet()));
            print("Entry point                  : " + (index.entryPoint() == null ? "none" : index.entryPoint().id));
        }
        print("Minimum known permission     : " + programInfo.getPermissionLevel());
        print("Built-in categories used     : " + formatInfoValues(programInfo.getCategories()));
        print("Built-in functions used      : " + formatInfoValues(programInfo.getFunctionNames()));
        print("Uses file functions          : " + (programInfo.getFileFunctionNames().isEmpty() ? "no" : "yes"));
        if(!programInfo.getFileFunctionNames().isEmpty()){
            print("File functions used          : " + formatInfoValues(programInfo.getFileFunctionNames()));
        }
        print("Uses includes or imports     : " + (programInfo.hasIncludes() ? "yes" : "no"));
        print("Has indirect callable calls  : " + (programInfo.hasIndirectCalls() ? "yes" : "no"));
        // The permission note prints when either includes or indirect callable calls are present.
        if(programInfo.hasIndirectCalls() || programInfo.hasIncludes()){
            print("Note                         : dynamic calls or loaded code may require additional permissions.");
        }
        print();
    }

    /**
     * Gets the version number including the build number.
     *
     * @return The version number as a string.
     */
    public static String getVersionNumber() {
        // Joins the two version constants with the numeric build, so major 1.14, minor 10 and
        // build 42 give 1.14.10.42.
        return VERSION_NUMBER_MAJOR + "." + VERSION_NUMBER_MINOR + "." + getBuildVersion();
    }

    /**
     * Gets the CLI version number.
     */
    public static String getCLIVersionNumber() {
        return CLI_VERSION_NUMBER;
    }

    /**
     * Gets the version date (excluding the build date)
     *
     * @return The version date as a string.
     */
    public static String getVersionDate() {
        return VERSION_DATE;
    }

    /**
     * Gets the name of this ZPE version.
     *
     * @return The version name as a string.
     */
    public static String getVersionName() {
        return VERSION_NAME;
    }

    /**
     * Prints an empty line.
     */
    public static void print() {
        // print adds its own separator, so passing one writes two line breaks in a row.
        print(System.lineSeparator());
    }

    /**
     * Prints the string followed by a line separator.
     */
    public static void print(String s) {
        // System.lineSeparator is used instead of a fixed newline, so output uses the platform's
        // line ending.
        System.out.print(s + System.lineSeparator());

    }

    /**
     * Makes printing easier, it replaces System.out.println.
     *
     * @param s The text to print
     * @param same_line Whether to stay on the same line
     */
    public static void print(String s, boolean same_line) {
        if (same_line) {
            System.out.print(s);
        } else {
            print(s);
        }
    }

    /**
     * Reads a line from the terminal.
     *
     * @return The entered line as a String..
     */
    public static String readLine() {
        return readLine("");
    }

    /**
     * Reads a line from the terminal.
     *
     * @param out an optional header text to print before the cursor
     * @return The entered line as a String..
     */
    public static String readLine(String out) {
        // Buffered program output is flushed first so it appears before the prompt.
        ZPEOutput.flushDefault();

        // An empty prompt prints nothing, so readLine() with no argument shows no text.
        if (!out.isEmpty()) {
            print(out, false);
        }
        String line;
        try {
            // Input comes from the same reader the built-in input functions use. On an IOException
            // the message goes to stderr and an empty string is returned.
            line = YASSPredefinedFunctions.readInputLine();
        } catch (IOException e) {
            System.err.println(e.getMessage());
            line = "";
        }
        return line;
    }

    /**
     * Prints a warning to the console. If the ERROR_WARNING_LEVEL is enabled, this will be used.
     */
    public static void printWarning(String s) {
        // Passes no exception message and no stack, so any exception thrown carries s.
        printWarning(s, null, null);
    }

    /**
     * Prints a warning to the console. If the ERROR_WARNING_LEVEL is enabled, this will be used.
     */
    public static void printWarning(String s, String eMessage, StackTraceElement[] stack) throws ZPERuntimeException {

        // Enabled
        if (ZPEInstance.getErrorLevelProperty() >= ERROR_EXCEPTION_LEVEL) {
            // At ERROR_EXCEPTION_LEVEL (2) or above, the stack, if any, is printed to stderr and
            // an exception is thrown, using eMessage over s when both are given. The warning line
            // below is then never reached. At level 1 only the warning prints, and at 0 nothing
            // does.
            if (stack != null) {
                for (StackTraceElement ste : stack) {
                    System.err.println("    " + ste.toString());
                }
            }
            if (eMessage == null) {
                throw new ZPERuntimeException("ZPE EXCEPTION : " + s);
            } else {
                throw new ZPERuntimeException("ZPE EXCEPTION : " + eMessage);
            }
        }
        if (ZPEInstance.getErrorLevelProperty() >= ERROR_WARNING_LEVEL) {
            System.err.println("ZPE WARNING : " + s);
        }
    }

    /**
     * Prints an error to the console if suppress errors is enabled, otherwise a ZPERuntimeException is thrown.
     */
    public static void printError(String err) throws ZPERuntimeException {
        // Suppressed errors are printed. Otherwise every error becomes an exception for the caller.
        if (!ZPEInstance.getSuppressErrorsProperty()) {
            throw new ZPERuntimeException(err);
        }
        // The one-argument form passes a null reader, so suppressed errors go to stderr.
        printError(err, null);
    }

    /**
     * Prints an error to the console, above the JLine prompt when one is given: the interactive interpreter prints
     * its errors this way and goes on.
     */
    public static void printError(String err, LineReader r) {
        // With a JLine LineReader, the red message is printed above the prompt and the current
        // input line is redrawn. Without one it goes to stderr with no colour.
        if(r != null){
            r.printAbove(ZPEHelperFunctions.setConsoleEffectToRed(err));
        }else {
            System.err.println(err);
        }
    }

    /**
     * Prints a warning to the console. If the ERROR_WARNING_LEVEL is enabled, this will be used.
     */
    public static void printCompileWarning(String s) throws CompileException {
        // Unlike printWarning, this prints the warning first and then throws at level 2 or more.
        // At exception level the text therefore appears both on the console and in the
        // CompileException.
        if (ZPEInstance.getErrorLevelProperty() >= ERROR_WARNING_LEVEL) {
            print("ZPE WARNING : " + s);
        }
        if (ZPEInstance.getErrorLevelProperty() >= ERROR_EXCEPTION_LEVEL) {
            throw new CompileException(null, "ZPE EXCEPTION : " + s);
        }

    }

    /**
     * Prints an error to the console if suppress errors is enabled, otherwise a CompileException is thrown.
     */
    public static void printCompileError(String err) throws CompileException {
        // Suppressed errors go to stderr and the caller continues. Otherwise a CompileException is
        // thrown with a null first argument.
        if (ZPEInstance.getSuppressErrorsProperty()) {
            System.err.println(err);
        } else {
            throw new CompileException(null, err);
        }
    }

    /**
     * Converts an IAST to a string representation
     *
     * @param node The IAST node.
     * @return The string representation of the node with indentation matching the levels.
     */
    public static String ASTtoString(IAST node) {
        // A null root gives an empty string instead of throwing.
        if (node == null) {
            return "";
        }

        StringBuilder output = new StringBuilder();
        appendAST(node, 0, output);
        return output.toString();
    }

    private static void appendAST(IAST node, int depth, StringBuilder output) {
        if (node == null) {
            return;
        }

        // A new YASSByteCodes instance is made for each node to turn its type byte into a name.
        YASSByteCodes b = new YASSByteCodes();
        String s = b.symbolToString(node.type);

        output.append(tabulate(depth)).append(s);

        // The id is added as {ID:...} only when it is not empty.
        if (node.id != null && !node.id.isEmpty()) {
            output.append(" : {ID:").append(node.id).append('}');
        }
        output.append('\n');

        // left, middle and an IAST held in value are children printed at depth + 1, while next is
        // a sibling printed at the same depth. The recursion gets deeper with long next chains as
        // well as with nesting.
        if (node.left != null) {
            appendAST(node.left, depth + 1, output);
        }
        if (node.middle != null) {
            appendAST(node.middle, depth + 1, output);
        }
        // The pattern match binds value to childAst only when it is an IAST, so other value types
        // are not printed.
        if (node.value instanceof IAST childAst) {
            appendAST(childAst, depth + 1, output);
        }
        if (node.next != null) {
            appendAST(node.next, depth, output);
        }
    }

    /**
     * Format White space in to a tabulated format.
     *
     * @param levels The number of indentation levels at the start
     * @return The tabulation string.
     */
    static String tabulate(int levels) {
        StringBuilder out = new StringBuilder();
        // Each level adds two spaces, so tabulate(3) returns six spaces and a level of 0 or less
        // returns an empty string.
        for (int i = 0; i < levels; i++) {
            out.append("  ");
        }
        return out.toString();
    }

    /**
     * Gets the build version number.
     *
     * @return The build number
     */
    public static int getBuildVersion() {
        // ZPEBuildInformation.build is a string converted with stringToInteger. The -c --native
        // version check compares against this value.
        return HelperFunctions.stringToInteger(ZPEBuildInformation.build);
    }

    /**
     * Gets the build date.
     *
     * @return The date of this ZPE build.
     */
    public static String getBuildDate() {
        return ZPEBuildInformation.date;
    }

    /**
     * Gets the build time.
     *
     * @return The time of this ZPE build.
     */
    public static String getBuildTime() {
        return ZPEBuildInformation.time;
    }

    /**
     * Simply adds a log file to the root folder and logs the given
     * string to it.
     *
     * @param s The error to log.
     */
    public static void log(String s) {

        // Entries go to log.txt in the install path. Before writing, a file over 2000000 bytes is
        // renamed into the log folder with a nanosecond suffix, or deleted if the rename fails.
        String fileName = ZPEInstance.getInstallPath() + "/log.txt";

        if (new File(fileName).length() > 2000000) {
            try {
                boolean res = new File(fileName).renameTo(new File(ZPEInstance.getLogPath() + "/log-" + System.nanoTime() + ".txt"));
                if (!res) {
                    new File(fileName).delete();
                }
            } catch (Exception e) {}
        }

        File logDirectory = new File(ZPEInstance.getLogPath());

        // When the log folder holds more than three files, the one with the oldest modification
        // time is deleted. Only one file is removed per call.
        File[] files = logDirectory.listFiles();

        // If the log directory has more than three files, delete the oldest one.
        if (files != null && files.length > 3) {
            try {
                Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                files[0].delete();
            } catch (Exception e) {}
        }

        try {
            // The writer appends, and newLine ends each entry with the platform line separator.
            // Any failure is ignored, so logging never throws.
            FileWriter fw = new FileWriter(fileName, true);
            BufferedWriter bw;
            bw = new BufferedWriter(fw);
            bw.write(s);
            bw.newLine();
            bw.close();
        } catch (Exception e) {
            // A log file could not be created.
        }
    }

    /**
     * Starts the ZPE Console and runs the given code.
     *
     * @param code The code to run
     */
    public static void startConsole(String code, boolean debugging, boolean top) {
        try {
            // The console window runs the code with no program arguments. --top makes it stay
            // above other windows.
            ZPEConsole c = new ZPEConsole(5);

            if (top) {
                c.setAlwaysOnTop(true);
            }

            c.runCode(code, false, new ZPEString[0], true);
        } catch (Exception e) {
            System.err.println("Could not run console. Please try again later.");
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Prints a manual entry to the console.
     *
     * @param manualHeader     The function header
     * @param manualEntry      The manual entry for the function
     * @param permissionLevel  The minimum permission level of the function
     */
    public static void manualPrint(String manualHeader, String manualEntry, String permissionLevel) {
        // The header prints in yellow. A level of exactly 0 prints as none in magenta; any other
        // value prints as given.
        String s = ZPEHelperFunctions.setConsoleEffectToYellow(manualHeader);
        print(s);
        print();
        print(manualEntry);
        print();
        if (permissionLevel.equals("0")) {
            System.out.println(ZPEHelperFunctions.setConsoleEffectToMagenta("Minimum permission level: none"));
        } else {
            print("Minimum permission level: " + permissionLevel);
        }
        print();
    }

    /**
     * Run command line program
     *
     * @param script The program to run
     * @param params The parameters for execution
     * @return The first line of output from the program
     * @throws IOException
     */
    static String runScript(String script, String[] params) throws IOException {
        // The command line is the script followed by params, so runScript(path, {--version}) runs
        // path --version.
        String[] args = new String[params.length + 1];
        args[0] = script;
        System.arraycopy(params, 0, args, 1, params.length);
        // exec starts the process directly, without a shell. Only the first line of its standard
        // output is read and returned, or null when it prints nothing.
        Process p = Runtime.getRuntime().exec(args);
        BufferedReader b = new BufferedReader(new InputStreamReader(p.getInputStream()));
        return b.readLine();
    }
}
