/*
 * Exposes a script object named "Converter" whose commands each return one shared converter for a
 * quantity: distance, mass, temperature, area, speed, volume, energy, time, data size, pressure,
 * power, angle, frequency or fuel economy. A script calls a category command such as distance(),
 * then set_value(value, unit) on the converter it gets back, then one of that converter's to_…
 * commands. set_value has to come first in each thread, because until then the stored unit code is
 * empty and the base step turns it into 0.0. Each converter maps a free-form unit name to a short
 * code, converts the stored value into one base unit, and then converts from that base into the
 * target unit. The converter instances are static and are built on the first ConverterObject
 * construction, so every instance shares them; the value and unit each converter holds are kept
 * separately per thread.
 */
package solnotra.zpe.core.objects;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * The script-visible root object; its only native methods are the fourteen category commands, and
 * its constructor makes sure the shared converters exist before any of those commands can run.
 */
public class ConverterObject extends ZPEStructure {

  /**
   * The set of commands
   */
  private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(new distance_Command(),
      new mass_Command(), new temperature_Command(), new area_Command(), new speed_Command(), new volume_Command(),
      new energy_Command(), new time_Command(), new data_size_Command(), new pressure_Command(), new power_Command(),
      new angle_Command(), new frequency_Command(), new fuel_Command());

  /**
   * Shared converters, one per category, returned by the matching *_Command classes at the end of
   * this class. Being static, they are the same objects for every ConverterObject. Being volatile,
   * a thread that reads them outside the synchronized initialiser sees references whose
   * construction has completed.
   */
  private static volatile DistanceConverterObject distance_converter;
  private static volatile MassConverterObject mass_converter;
  private static volatile TemperatureConverterObject temperature_converter;
  private static volatile AreaConverterObject area_converter;
  private static volatile SpeedConverterObject speed_converter;
  private static volatile VolumeConverterObject volume_converter;
  private static volatile EnergyConverterObject energy_converter;
  private static volatile TimeConverterObject time_converter;
  private static volatile DataSizeConverterObject data_size_converter;
  private static volatile PressureConverterObject pressure_converter;
  private static volatile PowerConverterObject power_converter;
  private static volatile AngleConverterObject angle_converter;
  private static volatile FrequencyConverterObject frequency_converter;
  private static volatile FuelEconomyConverterObject fuel_converter;

  /**
   * Keys are the category command names that getName() returns. Values are internal object type
   * names that must also appear as keys in getInternalObjects.
   * InternalConverterCommand.getReturnObjectType looks names up here, so a new category needs an
   * entry under exactly its command name.
   */
  private static final Map<String, String> INTERNAL_RETURN_TYPES = Map.ofEntries(
      Map.entry("distance", "DistanceConverter"),
      Map.entry("mass", "MassConverter"),
      Map.entry("temperature", "TemperatureConverter"),
      Map.entry("area", "AreaConverter"),
      Map.entry("speed", "SpeedConverter"),
      Map.entry("volume", "VolumeConverter"),
      Map.entry("energy", "EnergyConverter"),
      Map.entry("time", "TimeConverter"),
      Map.entry("data_size", "DataSizeConverter"),
      Map.entry("pressure", "PressureConverter"),
      Map.entry("power", "PowerConverter"),
      Map.entry("angle", "AngleConverter"),
      Map.entry("frequency", "FrequencyConverter"),
      Map.entry("fuel", "FuelEconomyConverter"));

  /**
   * Initialise the converter object
   *
   * @param z      the current runtime environment
   * @param parent the parent property wrapper
   * @throws ZPERuntimeException something bad happened
   */
  public ConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
    super(z, parent, "Converter");
    // Called on every construction, but only the first successful call builds converters; later
    // calls return at once from the check inside.
    initialiseConverters(z);
  }

  /**
   * Synchronized on the class, so two threads constructing ConverterObject at the same time cannot
   * both build the set. The converters are built with the environment of whichever construction
   * gets here first and with a null parent, and later environments reuse those same objects.
   */
  private static synchronized void initialiseConverters(ZPERuntimeEnvironment z) throws ZPERuntimeException {
    // distance_converter is assigned first and acts as the done-flag for the whole group. The
    // check runs inside the lock, so it sees what the previous lock holder wrote.
    if (distance_converter != null) {
      return;
    }
    distance_converter = new DistanceConverterObject(z, null);
    mass_converter = new MassConverterObject(z, null);
    temperature_converter = new TemperatureConverterObject(z, null);
    area_converter = new AreaConverterObject(z, null);
    speed_converter = new SpeedConverterObject(z, null);
    volume_converter = new VolumeConverterObject(z, null);
    energy_converter = new EnergyConverterObject(z, null);
    time_converter = new TimeConverterObject(z, null);
    data_size_converter = new DataSizeConverterObject(z, null);
    pressure_converter = new PressureConverterObject(z, null);
    power_converter = new PowerConverterObject(z, null);
    angle_converter = new AngleConverterObject(z, null);
    frequency_converter = new FrequencyConverterObject(z, null);
    fuel_converter = new FuelEconomyConverterObject(z, null);
  }

  @Override
  protected Map<String, ZPEVariable> getStaticNativeMethods() {
    // Every ConverterObject returns this one static table, so they all expose the same fourteen
    // category commands.
    return STATIC_NATIVE_METHODS;
  }

  @Override
  public Map<String, BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ? extends ZPEObject>> getInternalObjects() {
    // Builds a fresh map on every call, from internal type names to constructor references. The
    // keys match the values of INTERNAL_RETURN_TYPES, which lets the runtime build an object of
    // the type a category command declares. The casts fix each constructor reference to a
    // BiFunction that returns ZPEObject.
    return Map.ofEntries(
        Map.entry("DistanceConverter", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, solnotra.zpe.core.ZPEObject>) DistanceConverterObject::new),
        Map.entry("MassConverter", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, solnotra.zpe.core.ZPEObject>) MassConverterObject::new),
        Map.entry("TemperatureConverter", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, solnotra.zpe.core.ZPEObject>) TemperatureConverterObject::new),
        Map.entry("AreaConverter", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, solnotra.zpe.core.ZPEObject>) AreaConverterObject::new),
        Map.entry("SpeedConverter", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, solnotra.zpe.core.ZPEObject>) SpeedConverterObject::new),
        Map.entry("VolumeConverter", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, solnotra.zpe.core.ZPEObject>) VolumeConverterObject::new),
        Map.entry("EnergyConverter", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, solnotra.zpe.core.ZPEObject>) EnergyConverterObject::new),
        Map.entry("TimeConverter", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, solnotra.zpe.core.ZPEObject>) TimeConverterObject::new),
        Map.entry("DataSizeConverter", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, solnotra.zpe.core.ZPEObject>) DataSizeConverterObject::new),
        Map.entry("PressureConverter", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, solnotra.zpe.core.ZPEObject>) PressureConverterObject::new),
        Map.entry("PowerConverter", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, solnotra.zpe.core.ZPEObject>) PowerConverterObject::new),
        Map.entry("AngleConverter", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, solnotra.zpe.core.ZPEObject>) AngleConverterObject::new),
        Map.entry("FrequencyConverter", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, solnotra.zpe.core.ZPEObject>) FrequencyConverterObject::new),
        Map.entry("FuelEconomyConverter", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, solnotra.zpe.core.ZPEObject>) FuelEconomyConverterObject::new));
  }

  /**
   * Default command shape, extended by every to_… command and by the frequency and fuel set_value
   * commands. It declares two parameters named value and type, permission level 0, an empty name,
   * and a run that returns null. Subclasses override run and getName. The to_… commands also
   * override the parameter lists to empty, while the frequency and fuel set_value commands keep
   * the value/type pair from here.
   */
  private static class baseCommand implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[] { "value", "type" };
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] { "number", "string" };
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
      return null;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "";
    }

    @Override
    public byte[] returnTypes() {
      // Any subclass that does not override this returns this code, which covers all the to_…
      // commands and both the frequency and fuel set_value commands. AbstractUnitConverter's
      // set_value and the category commands declare 9 instead.
      return new byte[] { 120 };
    }
  }

  /**
   * Base of the category commands. It adds only the return object type, which comes from the
   * subclass's name through INTERNAL_RETURN_TYPES; a name with no entry there gives null.
   */
  private static abstract class InternalConverterCommand implements ZPEObjectNativeMethod {

    @Override
    public String getReturnObjectType() {
      // Depends on getName() matching a key of INTERNAL_RETURN_TYPES exactly, including the
      // underscore in "data_size".
      return ConverterObject.INTERNAL_RETURN_TYPES.get(getName());
    }
  }

  /**
   * Template for every converter that works through a single base unit. A subclass supplies
   * getType to map unit names to codes, plus toBaseUnit and fromBaseUnit. This class keeps the
   * pending value and unit code and chains the two steps. The frequency and fuel-economy
   * converters do not extend it and keep equivalent state of their own.
   */
  public static abstract class AbstractUnitConverter extends ZPEStructure {

    private static final long serialVersionUID = 1L;

    /**
     * Pending input for one thread: the number and the unit code stored by set_value. type starts
     * as the empty string, and every toBaseUnit in this class's subclasses turns that into 0.0.
     */
    private static final class ConversionState {

      private double value;
      private String type = "";
    }

    /**
     * One ConversionState per thread per converter instance. The category commands hand out shared
     * static converters, and this is what stops threads calling set_value on the same converter
     * from overwriting each other's value. Within one thread, the most recent set_value applies to
     * every later to_… call, and the state stays in place after a conversion rather than being
     * reset.
     */
    private final ThreadLocal<ConversionState> state = ThreadLocal.withInitial(() -> new ConversionState());

    public AbstractUnitConverter(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent, String objectName)
        throws ZPERuntimeException {
      super(z, parent, objectName);
    }

    /**
     * Maps a free-form unit name to the short code that toBaseUnit and fromBaseUnit switch on.
     * Every subclass here returns the empty string for null or unrecognised names.
     */
    protected abstract String getType(String type);

    /**
     * Converts a value in the given unit code to the subclass's base unit. Every subclass here
     * returns 0.0 for an empty or unknown code.
     */
    protected abstract double toBaseUnit(String type, double value);

    /**
     * Converts a base-unit value to the given unit code, with the same 0.0 result for an empty or
     * unknown code.
     */
    protected abstract double fromBaseUnit(String type, double baseValue);

    /**
     * Reads this thread's state and converts it to the base unit. The to_… command whose target is
     * the base unit calls this directly instead of convertTo, which skips a fromBaseUnit step that
     * would return its input unchanged.
     */
    protected double currentToBase() {
      ConversionState current = this.state.get();
      return this.toBaseUnit(current.type, current.value);
    }

    /**
     * Two-step conversion through the base unit. With 3 ft set, currentToBase gives 3 × 0.3048 =
     * 0.9144 m, and fromBaseUnit("in") gives 0.9144 / 0.0254 = 36. An empty or unknown code on
     * either side makes that step return 0.0, so the result is 0.0. The exception is a temperature
     * target, which still converts the 0.0 it receives as 0 K.
     */
    protected double convertTo(String type) {
      double base = this.currentToBase();
      return this.fromBaseUnit(type, base);
    }

    /**
     * Parses the value's string form with HelperFunctions.stringToDouble rather than casting, so
     * the result depends only on the text the value prints as.
     */
    protected double parseNumber(ZPEType t) {
      return HelperFunctions.stringToDouble(t.toString());
    }

    /**
     * True for any non-empty code; it does not check the code against the subclass's list of
     * units.
     */
    protected boolean isValidUnit(String type) {
      return type != null && !type.isEmpty();
    }

    /**
     * The set_value shared by every AbstractUnitConverter subclass. It casts the object it is
     * called on, so it must only be registered in the tables of such subclasses.
     */
    protected static final class set_value_Command implements ZPEObjectNativeMethod {

      @Override
      public String[] getParameterNames() {
        return new String[] { "value", "type" };
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] { "number", "string" };
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent)  {
        // parent is the converter the script called set_value on; any other object makes this cast
        // throw ClassCastException.
        AbstractUnitConverter converter = (AbstractUnitConverter) parent;
        ConversionState current = converter.state.get();
        // If the value or type entry is missing, toString is called on null and throws
        // NullPointerException, so both parameters are required.
        current.value = converter.parseNumber(parameters.get("value"));
        // The unit name is mapped to its code once, here, so later conversions switch on the short
        // code. An unknown name is stored as the empty string without any error and only shows up
        // later as 0.0 results.
        current.type = converter.getType(parameters.get("type").toString());
        // Returning the converter itself lets a script chain set_value straight into a to_… call.
        return converter;
      }

      @Override
      public int getRequiredPermissionLevel() {
        return 0;
      }

      @Override
      public String getName() {
        return "set_value";
      }

      @Override
      public byte[] returnTypes() {
        return new byte[] { 9 };
      }
    }

  }

  /**
   * Distance converter with metres as the base unit. Metric units scale by powers of ten, and
   * imperial and nautical units use exact metre factors.
   */
  public static class DistanceConverterObject extends AbstractUnitConverter {

    /**
     * set_value_Command here is AbstractUnitConverter's protected nested command, reached through
     * inheritance. Each converter's table pairs it with that converter's own to_… commands.
     */
    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
        new set_value_Command(),
        new to_kilometres_Command(),
        new to_metres_Command(),
        new to_miles_Command(),
        new to_yards_Command(),
        new to_feet_Command(),
        new to_centimetres_Command(),
        new to_millimetres_Command(),
        new to_micrometres_Command(),
        new to_nanometres_Command(),
        new to_picometers_Command(),
        new to_inches_Command(),
        new to_nautical_miles_Command());

    private static final long serialVersionUID = -6254945662973500054L;

    // Base unit: metres
    private static final double MILES_TO_METRES = 1609.344;
    /**
     * Each constant is the number of metres in one of the named unit, so toBaseUnit multiplies by
     * it and fromBaseUnit divides by it.
     */
    private static final double YARDS_TO_METRES = 0.9144;
    private static final double FEET_TO_METRES = 0.3048;
    private static final double INCHES_TO_METRES = 0.0254;
    private static final double NAUTICAL_MILES_TO_METRES = 1852.0;

    public DistanceConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
      super(z, parent, "DistanceConverter");
    }

    /**
     * This table, not the root Converter table, is what makes set_value and the to_… commands
     * callable on a distance converter.
     */
    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
      return STATIC_NATIVE_METHODS;
    }

    @Override
    protected String getType(String tech_name) {
      if (tech_name == null) {
        return "";
      }

      // Trimming and lower-casing happen before the switch, so " Km " and "KM" both match "km".
      // Inner spaces are kept, which is why the nautical-mile case lists both spaced and joined
      // forms.
      tech_name = tech_name.trim().toLowerCase();

      return switch (tech_name) {
        case "yards", "yard", "yd", "yr" -> "yd";
        case "miles", "mile", "mi" -> "mi";
        // Nautical miles are reached through "nmi" or "nmile", because "nm" is taken by nanometres
        // further down.
        case "nauticalmiles", "nautical miles", "nauticalmile", "nautical mile", "nmi", "nmile" -> "nmi";
        case "feet", "foot", "ft" -> "ft";
        case "inches", "inch", "in" -> "in";
        case "kilometers", "kilometres", "kilometer", "kilometre", "km" -> "km";
        case "meters", "metres", "meter", "metre", "m" -> "m";
        case "centimeters", "centimetres", "centimeter", "centimetre", "cm" -> "cm";
        case "millimeters", "millimetres", "millimeter", "millimetre", "mm" -> "mm";
        // Both the ASCII "um" and the micro-sign form "µm" (U+00B5) map to "um". The Greek small
        // mu (U+03BC) is a different character and does not match.
        case "micrometers", "micrometres", "micrometer", "micrometre", "um", "\u00b5m" -> "um";
        case "nanometers", "nanometres", "nanometer", "nanometre", "nm" -> "nm";
        case "picometers", "picometres", "picometer", "picometre", "pm" -> "pm";
        default -> "";
      };
    }

    @Override
    protected double toBaseUnit(String type, double value) {
      // Handles the empty code that getType returns for unknown names; the switch default covers
      // any other code.
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      // Example: 2.5 km gives 2.5 × 1000 = 2500 m, and 12 in gives 12 × 0.0254 = 0.3048 m.
      return switch (type) {
        case "m" ->
          // Metres
          value;
        case "km" ->
          // Kilometres
          value * 1000;
        case "cm" ->
          // Centimetres
          value / 100;
        case "mm" ->
          // Millimetres
          value / 1000;
        // Math.pow with these integer arguments is exact in double, so this divides by exactly one
        // million; the nano and pico cases work the same way with 10^9 and 10^12.
        case "um" ->
          // Micrometres
          value / Math.pow(10, 6);
        case "nm" ->
          // Nanometres
          value / Math.pow(10, 9);
        case "pm" ->
          // Picometers
          value / Math.pow(10, 12);
        case "mi" ->
          // Miles
          value * MILES_TO_METRES;
        case "yd" ->
          // Yards
          value * YARDS_TO_METRES;
        case "ft" ->
          // Feet
          value * FEET_TO_METRES;
        case "in" ->
          // Inches
          value * INCHES_TO_METRES;
        case "nmi" ->
          // Nautical miles
          value * NAUTICAL_MILES_TO_METRES;
        default -> 0.0;
      };
    }

    @Override
    protected double fromBaseUnit(String type, double metres) {
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      // Inverts toBaseUnit case by case: each multiplication there is a division here, and each
      // division a multiplication. Example: 8046.72 m gives 8046.72 / 1609.344 = 5 mi.
      return switch (type) {
        case "m" ->
          // Metres
          metres;
        case "km" ->
          // Kilometres
          metres / 1000;
        case "cm" ->
          // Centimetres
          metres * 100;
        case "mm" ->
          // Millimetres
          metres * 1000;
        case "um" ->
          // Micrometres
          metres * Math.pow(10, 6);
        case "nm" ->
          // Nanometres
          metres * Math.pow(10, 9);
        case "pm" ->
          // Picometers
          metres * Math.pow(10, 12);
        case "mi" ->
          // Miles
          metres / MILES_TO_METRES;
        case "yd" ->
          // Yards
          metres / YARDS_TO_METRES;
        case "ft" ->
          // Feet
          metres / FEET_TO_METRES;
        case "in" ->
          // Inches
          metres / INCHES_TO_METRES;
        case "nmi" ->
          // Nautical miles
          metres / NAUTICAL_MILES_TO_METRES;
        default -> 0.0;
      };
    }

    /**
     * Each to_… command in this converter takes no parameters and reads the state of the converter
     * it is called on. They differ only in the target code passed to convertTo and in the name a
     * script calls.
     */
    private static final class to_kilometres_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // After set_value(1, "mile"), this yields 1609.344 / 1000 = 1.609344.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("km"));
      }

      @Override
      public String getName() {
        return "to_kilometres";
      }
    }

    /**
     * Metres are the base unit, so this command returns currentToBase() directly; with 3 ft set it
     * gives 0.9144.
     */
    private static final class to_metres_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // When it's just to_metres(), no target unit is needed
        return new ZPENumber(((AbstractUnitConverter) (parent)).currentToBase());
      }

      @Override
      public String getName() {
        return "to_metres";
      }
    }

    private static final class to_miles_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 10 km becomes 10000 m in the base step, then 10000 / 1609.344 ≈ 6.2137 miles.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("mi"));
      }

      @Override
      public String getName() {
        return "to_miles";
      }
    }

    private static final class to_yards_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 100 m stays 100 m in the base step and becomes 100 / 0.9144 ≈ 109.361 yd.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("yd"));
      }

      @Override
      public String getName() {
        return "to_yards";
      }
    }

    private static final class to_feet_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 mi becomes 1609.344 m, then 1609.344 / 0.3048 ≈ 5280 ft.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("ft"));
      }

      @Override
      public String getName() {
        return "to_feet";
      }
    }

    private static final class to_centimetres_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 2 ft becomes 0.6096 m, then 0.6096 × 100 = 60.96 cm.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("cm"));
      }

      @Override
      public String getName() {
        return "to_centimetres";
      }
    }

    private static final class to_millimetres_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // Multiplies the metres by 1000, so 0.25 in becomes 0.00635 m and then 6.35 mm.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("mm"));
      }

      @Override
      public String getName() {
        return "to_millimetres";
      }
    }

    private static final class to_micrometres_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 mm becomes 0.001 m, then 0.001 × 10^6 = 1000 µm, up to double rounding.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("um"));
      }

      @Override
      public String getName() {
        return "to_micrometres";
      }
    }

    private static final class to_nanometres_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // The code "nm" means nanometres here; 1 µm gives 1000 nm.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("nm"));
      }

      @Override
      public String getName() {
        return "to_nanometres";
      }
    }

    /**
     * The name scripts call uses the -meters spelling, unlike the -metres names of the other
     * commands here, and must be called exactly as getName returns it.
     */
    private static final class to_picometers_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 nm becomes 1e-9 m, then 1e-9 × 10^12 = 1000 pm, up to double rounding.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("pm"));
      }

      @Override
      public String getName() {
        return "to_picometers";
      }
    }

    private static final class to_inches_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 yd becomes 0.9144 m, then 0.9144 / 0.0254 = 36 in.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("in"));
      }

      @Override
      public String getName() {
        return "to_inches";
      }
    }

    private static final class to_nautical_miles_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // One nautical mile is exactly 1852 m here, so 3704 m gives 2.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("nmi"));
      }

      @Override
      public String getName() {
        return "to_nautical_miles";
      }
    }

  }

  /**
   * Mass converter with kilograms as the base unit. Each factor is the number of kilograms in one
   * of the named unit, so the same constant is multiplied on the way in and divided on the way
   * out.
   */
  public static class MassConverterObject extends AbstractUnitConverter {

    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
        new set_value_Command(),
        new to_kilograms_Command(),
        new to_grams_Command(),
        new to_milligrams_Command(),
        new to_micrograms_Command(),
        new to_pounds_Command(),
        new to_ounces_Command(),
        new to_stone_Command(),
        new to_tonnes_Command(),
        new to_us_tons_Command(),
        new to_uk_tons_Command());

    private static final long serialVersionUID = -6254945662973500054L;

    // "Normalised" unit is Kilogram.
    private static final double GRAMS_TO_KG = 0.001;
    private static final double MILLIGRAMS_TO_KG = 0.000001;
    private static final double MICROGRAMS_TO_KG = 0.000000001;

    /**
     * The pound factor is exact, and the ounce factor is the pound factor divided by 16
     * (0.45359237 / 16 = 0.028349523125). The stone factor below is 14 × 0.45359237.
     */
    private static final double POUNDS_TO_KG = 0.45359237;
    private static final double OUNCES_TO_KG = 0.028349523125;
    private static final double STONE_TO_KG = 6.35029318; // stone is weight in the UK (not US)

    // Ton_uk is the "Long Ton" (2,240lb).
    // Ton_us is the "Short Ton" (2,000lb).
    // Tonne/metric ton is an SI unit (1,000kg).
    private static final double TONNE_TO_KG = 1000.0;
    /**
     * US_TON_TO_KG is 2000 × 0.45359237 and UK_TON_TO_KG is 2240 × 0.45359237, which matches the
     * pound counts given above.
     */
    private static final double US_TON_TO_KG = 907.18474;
    private static final double UK_TON_TO_KG = 1016.0469088;

    public MassConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
      super(z, parent, "MassConverter");
    }

    /**
     * This table gives mass converters set_value plus their own to_… commands.
     */
    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
      return STATIC_NATIVE_METHODS;
    }

    @Override
    protected String getType(String tech_name) {
      if (tech_name == null) {
        return "";
      }

      // Names are only trimmed and lower-cased, not stripped of inner spaces, so multi-word names
      // are listed in both spaced and joined forms, such as "us ton" and "uston".
      tech_name = tech_name.trim().toLowerCase();

      return switch (tech_name) {
        // A bare "t" means the metric tonne; US and UK tons can only be reached through their
        // longer names or the ton_us and ton_uk codes.
        case "kg", "kilogram", "kilograms", "kilogramme", "kilogrammes" -> "kg";
        case "g", "gram", "grams", "gramme", "grammes" -> "g";
        case "mg", "milligram", "milligrams", "milligramme", "milligrammes" -> "mg";
        // As with distance, only the micro sign U+00B5 is accepted alongside the ASCII "ug".
        case "ug", "\u00b5g", "microgram", "micrograms", "microgramme", "microgrammes" -> "ug";
        case "lb", "lbs", "pound", "pounds" -> "lb";
        case "oz", "ounce", "ounces" -> "oz";
        case "st", "stone", "stones" -> "st";
        case "t", "tonne", "tonnes", "metric ton", "metric tons", "metric tonne", "metric tonnes" -> "t";
        case "us ton", "us tons", "short ton", "short tons", "ton_us", "uston", "ustons" -> "ton_us";
        case "uk ton", "uk tons", "long ton", "long tons", "imperial ton", "imperial tons", "ton_uk", "ukton",
            "uktons" ->
          "ton_uk";
        default -> "";
      };
    }

    @Override
    protected double toBaseUnit(String type, double value) {
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      // Example: 3 lb gives 3 × 0.45359237 = 1.36077711 kg, and 500 g gives 0.5 kg.
      return switch (type) {
        case "kg" ->
          // Kilograms
          value;
        case "g" ->
          // Grams
          value * GRAMS_TO_KG;
        case "mg" ->
          // Milligrams
          value * MILLIGRAMS_TO_KG;
        case "ug" ->
          // Micrograms
          value * MICROGRAMS_TO_KG;
        case "lb" ->
          // Pounds
          value * POUNDS_TO_KG;
        case "oz" ->
          // Ounces
          value * OUNCES_TO_KG;
        case "st" ->
          // Stone
          value * STONE_TO_KG;
        case "t" ->
          // Tonne
          value * TONNE_TO_KG;
        case "ton_us" ->
          // short US ton (2,000lb)
          value * US_TON_TO_KG;
        case "ton_uk" ->
          // UK ton (2,240lb)
          value * UK_TON_TO_KG;
        default -> 0.0;
      };
    }

    @Override
    protected double fromBaseUnit(String type, double kilograms) {
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      // Example: 1.36077711 kg / 0.028349523125 = 48 oz, which is 3 lb, up to double rounding.
      return switch (type) {
        case "kg" ->
          // Kilograms
          kilograms;
        case "g" ->
          // Grams
          kilograms / GRAMS_TO_KG;
        case "mg" ->
          // Milligrams
          kilograms / MILLIGRAMS_TO_KG;
        case "ug" ->
          // Micrograms
          kilograms / MICROGRAMS_TO_KG;
        case "lb" ->
          // Pounds
          kilograms / POUNDS_TO_KG;
        case "oz" ->
          // Ounces
          kilograms / OUNCES_TO_KG;
        case "st" ->
          // Stone
          kilograms / STONE_TO_KG;
        case "t" ->
          // Tonne
          kilograms / TONNE_TO_KG;
        case "ton_us" ->
          // short US ton (2,000lb)
          kilograms / US_TON_TO_KG;
        case "ton_uk" ->
          // UK ton (2,240lb)
          kilograms / UK_TON_TO_KG;
        default -> 0.0;
      };
    }

    /**
     * Kilograms are the base unit, so this command returns currentToBase() directly; 2 st gives
     * 12.70058636 kg.
     */
    private static final class to_kilograms_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // When it's just to_kilograms(), no target unit is needed
        return new ZPENumber(((AbstractUnitConverter) (parent)).currentToBase());
      }

      @Override
      public String getName() {
        return "to_kilograms";
      }
    }

    private static final class to_grams_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 lb becomes 0.45359237 kg, and dividing by 0.001 gives 453.59237 g.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("g"));
      }

      @Override
      public String getName() {
        return "to_grams";
      }
    }

    private static final class to_milligrams_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 0.002 g becomes 0.000002 kg, then 2 mg.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("mg"));
      }

      @Override
      public String getName() {
        return "to_milligrams";
      }
    }

    private static final class to_micrograms_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // Divides the kilograms by 1e-9; 1 mg gives 1000 µg, up to double rounding.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("ug"));
      }

      @Override
      public String getName() {
        return "to_micrograms";
      }
    }

    private static final class to_pounds_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 st becomes 6.35029318 kg, then 6.35029318 / 0.45359237 = 14 lb.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("lb"));
      }

      @Override
      public String getName() {
        return "to_pounds";
      }
    }

    private static final class to_ounces_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 lb becomes 0.45359237 kg, then 16 oz.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("oz"));
      }

      @Override
      public String getName() {
        return "to_ounces";
      }
    }

    private static final class to_stone_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 70 kg gives 70 / 6.35029318 ≈ 11.023 st.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("st"));
      }

      @Override
      public String getName() {
        return "to_stone";
      }
    }

    private static final class to_tonnes_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 2500 kg gives 2.5 t.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("t"));
      }

      @Override
      public String getName() {
        return "to_tonnes";
      }
    }

    private static final class to_us_tons_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // One long ton becomes 1016.0469088 kg, then 1016.0469088 / 907.18474 = 1.12 short tons.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("ton_us"));
      }

      @Override
      public String getName() {
        return "to_us_tons";
      }
    }

    private static final class to_uk_tons_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String getName() {
        return "to_uk_tons";
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // One short ton becomes 907.18474 kg, then / 1016.0469088 ≈ 0.892857 long tons, which is
        // 2000 / 2240.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("ton_uk"));
      }
    }
  }

  /**
   * Temperature converter with kelvin as the base unit. The conversions add an offset as well as
   * scaling, so unlike most converters here there is no single factor per unit.
   */
  public static class TemperatureConverterObject extends AbstractUnitConverter {

    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
        new set_value_Command(),
        new to_celsius_Command(),
        new to_fahrenheit_Command(),
        new to_kelvin_Command());

    private static final long serialVersionUID = -6254945662973500054L;

    public TemperatureConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
      super(z, parent, "TemperatureConverter");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
      return STATIC_NATIVE_METHODS;
    }

    @Override
    protected String getType(String tech_name) {
      if (tech_name == null) {
        return "";
      }

      tech_name = tech_name.trim().toLowerCase();

      // enable the script to use °C / °F
      tech_name = tech_name.replace("\u00b0", "");
      // Removes the degree sign and then every space, so "°C", "° C" and "c" all become "c". A
      // name such as "degrees celsius" becomes "degreescelsius", which is not in the list.
      tech_name = tech_name.replace(" ", "");

      // Only single letters and the full names are accepted; anything else, including "degc",
      // gives the empty code.
      return switch (tech_name) {
        case "c", "celsius" -> "c";
        case "f", "fahrenheit" -> "f";
        case "k", "kelvin" -> "k";
        default -> "";
      };
    }

    @Override
    protected double toBaseUnit(String type, double value) {
      // The 0.0 returned for an empty code is read by fromBaseUnit as 0 K. So before a valid
      // set_value, to_celsius gives -273.15 and to_fahrenheit gives about -459.67, not 0.
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      // Example: 25 °C gives 298.15 K, and 98.6 °F gives (66.6 × 5/9) + 273.15 = 37 + 273.15 =
      // 310.15 K.
      return switch (type) {
        // Keep Kelvin natively.
        case "k" -> value;

        // °C → K : K = °C + 273.15
        case "c" -> value + 273.15;

        // °F → K : K = (°F - 32) × 5/9 + 273.15
        case "f" -> ((value - 32.0) * (5.0 / 9.0)) + 273.15;

        default -> 0.0;
      };
    }

    @Override
    protected double fromBaseUnit(String type, double kelvin) {
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      // Example: 310.15 K gives 37 °C, and (37 × 9/5) + 32 = 98.6 °F, up to double rounding.
      return switch (type) {
        // Keep Kelvin natively.
        case "k" -> kelvin;

        // K → °C : °C = K − 273.15
        case "c" -> kelvin - 273.15;

        // K → °F : °F = (K − 273.15) × 9/5 + 32
        case "f" -> ((kelvin - 273.15) * (9.0 / 5.0)) + 32.0;

        default -> 0.0;
      };
    }

    private static final class to_celsius_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // Goes through kelvin, so 212 °F becomes 373.15 K and then 100 °C.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("c"));
      }

      @Override
      public String getName() {
        return "to_celsius";
      }
    }

    private static final class to_fahrenheit_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 0 °C becomes 273.15 K and then 32 °F.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("f"));
      }

      @Override
      public String getName() {
        return "to_fahrenheit";
      }
    }

    private static final class to_kelvin_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // Kelvin is the base, so currentToBase is the answer; 0 °C gives 273.15.
        return new ZPENumber(((AbstractUnitConverter) (parent)).currentToBase());
      }

      @Override
      public String getName() {
        return "to_kelvin";
      }
    }

  }

  /**
   * Area converter with square metres as the base unit. unitToM2 holds a single factor per unit,
   * and toBaseUnit and fromBaseUnit both use that one table.
   */
  public static class AreaConverterObject extends AbstractUnitConverter {

    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
        new set_value_Command(),
        new to_square_metres_Command(),
        new to_square_kilometres_Command(),
        new to_square_centimetres_Command(),
        new to_square_millimetres_Command(),
        new to_hectares_Command(),
        new to_ares_Command(),
        new to_square_inches_Command(),
        new to_square_feet_Command(),
        new to_square_yards_Command(),
        new to_acres_Command(),
        new to_square_miles_Command());

    private static final long serialVersionUID = -6254945662973500054L;

    // Base unit: square metres

    // Conversions:
    // 1 square metre = 10 000 square centimetres
    private static final double M2_PER_CM2 = 1.0 / 10000.0;
    // 1 square metre = 1 000 000 square millimetres
    private static final double M2_PER_MM2 = 1.0 / 1_000_000.0;
    // 1 square kilometre = 1,000,000 square metres
    private static final double M2_PER_KM2 = 1_000_000.0;
    // 1 hectare = 10,000 square metres
    private static final double M2_PER_HA = 10_000.0;
    // 1 are = 100 square metres
    private static final double M2_PER_ARE = 100.0;
    // 1 square metre = 1 550.0031 square inches
    private static final double M2_PER_IN2 = 0.00064516;
    // 1 square metre = 10.76391 square feet
    private static final double M2_PER_FT2 = 0.09290304;
    // 1 square metre = 1.19599 square yards
    private static final double M2_PER_YD2 = 0.83612736;
    // 1 acre = 4,046.8564224 square metres
    private static final double M2_PER_ACRE = 4046.8564224;
    // 1 square metre = 3.861E-7 miles (square)
    private static final double M2_PER_MI2 = 2_589_988.110336;

    public AreaConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
      super(z, parent, "AreaConverter");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
      return STATIC_NATIVE_METHODS;
    }

    /**
     * Returns the number of square metres in one of the given unit, with 0.0 as the marker for an
     * empty or unknown code. Both callers test for that marker rather than multiplying or dividing
     * by it.
     */
    private double unitToM2(String type) {
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      return switch (type) {
        case "m2" -> // Square metres
          1.0;
        case "cm2" -> // Square centimetres
          M2_PER_CM2;
        case "mm2" -> // Square millimetres
          M2_PER_MM2;
        case "km2" -> // Square kilometres
          M2_PER_KM2;
        case "ha" -> // Hectares
          M2_PER_HA;
        case "a" -> // Ares
          M2_PER_ARE;
        case "in2" -> // Sq inches
          M2_PER_IN2;
        case "ft2" -> // Square feet
          M2_PER_FT2;
        case "yd2" -> // Square yards
          M2_PER_YD2;
        case "acre" -> // Acres
          M2_PER_ACRE;
        case "mi2" -> // Square miles
          M2_PER_MI2;
        default -> 0.0;
      };
    }

    @Override
    protected String getType(String tech_name) {
      if (tech_name == null) {
        return "";
      }

      tech_name = tech_name.trim().toLowerCase();

      // The superscript two and "^2" become a plain 2 before spaces are removed, so "m²", "m^2"
      // and "m 2" all reach the "m2" case, and "square metres" becomes "squaremetres".
      tech_name = tech_name.replace("\u00b2", "2");
      tech_name = tech_name.replace("^2", "2");
      tech_name = tech_name.replace(" ", "");

      // Abbreviations such as "sq m" or "sqft" are not listed and give the empty code; "a" on its
      // own means the are (100 m²).
      return switch (tech_name) {
        case "m2", "squaremetre", "squaremetres", "squaremeter", "squaremeters" -> "m2";
        case "cm2", "squarecentimetre", "squarecentimetres", "squarecentimeter", "squarecentimeters" -> "cm2";
        case "mm2", "squaremillimetre", "squaremillimetres", "squaremillimeter", "squaremillimeters" -> "mm2";
        case "km2", "squarekilometre", "squarekilometres", "squarekilometer", "squarekilometers" -> "km2";
        case "ha", "hectare", "hectares" -> "ha";
        case "a", "are", "ares" -> "a";
        case "in2", "squareinch", "squareinches" -> "in2";
        case "ft2", "squarefoot", "squarefeet" -> "ft2";
        case "yd2", "squareyard", "squareyards" -> "yd2";
        case "acre", "acres" -> "acre";
        case "mi2", "squaremile", "squaremiles" -> "mi2";
        default -> "";
      };
    }

    @Override
    protected double toBaseUnit(String type, double value) {
      // Example: 2 acres gives 2 × 4046.8564224 = 8093.7128448 m².
      double f = unitToM2(type);
      // A zero factor means the code was not recognised. Returning 0.0 here also covers an
      // infinite or NaN value, which multiplied by 0 would give NaN.
      if (f == 0.0) {
        return 0.0;
      }
      return value * f;
    }

    @Override
    protected double fromBaseUnit(String type, double square_metres) {
      double f = unitToM2(type);
      // Here the guard is what stops a division by the zero marker, which would give an infinity
      // or NaN instead of 0.0.
      if (f == 0.0) {
        return 0.0;
      }
      // Example: 8093.7128448 m² / 10000 = 0.80937128448 ha.
      return square_metres / f;
    }

    /**
     * Square metres are the base unit, so this returns the base value directly; 1 ha gives 10000.
     */
    private static final class to_square_metres_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // When it's just to_square_metres(), no target unit is needed
        return new ZPENumber(((AbstractUnitConverter) (parent)).currentToBase());
      }

      @Override
      public String getName() {
        return "to_square_metres";
      }
    }

    private static final class to_square_kilometres_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 3 mi² becomes 3 × 2589988.110336 m², then divided by 1e6 ≈ 7.76996 km².
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("km2"));
      }

      @Override
      public String getName() {
        return "to_square_kilometres";
      }
    }

    private static final class to_square_centimetres_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 m² / (1/10000) = 10000 cm², because the factor is the number of square metres in one
        // square centimetre.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("cm2"));
      }

      @Override
      public String getName() {
        return "to_square_centimetres";
      }
    }

    private static final class to_square_millimetres_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 cm² becomes 0.0001 m², then 100 mm², up to double rounding of the fractional factors.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("mm2"));
      }

      @Override
      public String getName() {
        return "to_square_millimetres";
      }
    }

    private static final class to_hectares_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 5 km² becomes 5,000,000 m², then 500 ha.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("ha"));
      }

      @Override
      public String getName() {
        return "to_hectares";
      }
    }

    private static final class to_ares_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 ha becomes 10000 m², then 100 ares.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("a"));
      }

      @Override
      public String getName() {
        return "to_ares";
      }
    }

    private static final class to_square_inches_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 ft² becomes 0.09290304 m², then 0.09290304 / 0.00064516 = 144 in².
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("in2"));
      }

      @Override
      public String getName() {
        return "to_square_inches";
      }
    }

    private static final class to_square_feet_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 yd² becomes 0.83612736 m², then 9 ft².
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("ft2"));
      }

      @Override
      public String getName() {
        return "to_square_feet";
      }
    }

    private static final class to_square_yards_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 acre becomes 4046.8564224 m², then 4046.8564224 / 0.83612736 = 4840 yd².
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("yd2"));
      }

      @Override
      public String getName() {
        return "to_square_yards";
      }
    }

    private static final class to_acres_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 mi² becomes 2589988.110336 m², then 640 acres.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("acre"));
      }

      @Override
      public String getName() {
        return "to_acres";
      }
    }

    private static final class to_square_miles_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 10 km² becomes 10,000,000 m², then ≈ 3.861 mi².
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("mi2"));
      }

      @Override
      public String getName() {
        return "to_square_miles";
      }
    }

  }

  /**
   * Speed converter with metres per second as the base unit. Each unit's factor is the number of
   * metres per second in one of that unit.
   */
  public static class SpeedConverterObject extends AbstractUnitConverter {

    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
        new set_value_Command(),
        new to_metres_per_second_Command(),
        new to_kilometres_per_hour_Command(),
        new to_miles_per_hour_Command(),
        new to_knots_Command(),
        new to_feet_per_second_Command());

    private static final long serialVersionUID = -6254945662973500054L;

    // Base unit: metres per second (mps)
    private static final double MPS_PER_KPH = 1000.0 / 3600.0;
    /**
     * 0.44704 is 1609.344 m / 3600 s, and the knot factor is 1852 m / 3600 s. The km/h factor
     * above is kept as the expression 1000 / 3600 rather than a rounded decimal.
     */
    private static final double MPS_PER_MPH = 0.44704;
    private static final double MPS_PER_KNOT = 1852.0 / 3600.0;
    private static final double MPS_PER_FPS = 0.3048;

    public SpeedConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
      super(z, parent, "SpeedConverter");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
      return STATIC_NATIVE_METHODS;
    }

    /**
     * Uses the same 0.0-for-unknown marker as the other factor tables, and both conversion
     * directions test for it.
     */
    private double unitToMps(String type) {
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      return switch (type) {
        case "mps" -> // Metres per second
          1.0;
        case "kph" -> // Kilometres per hour
          MPS_PER_KPH;
        case "mph" -> // Miles per hour
          MPS_PER_MPH;
        case "kt" -> // Knots (nautical miles per hour)
          MPS_PER_KNOT;
        case "fps" -> // Feet per second
          MPS_PER_FPS;
        default -> 0.0;
      };
    }

    @Override
    protected String getType(String tech_name) {
      if (tech_name == null) {
        return "";
      }

      tech_name = tech_name.trim().toLowerCase();
      // Spaces are removed after lower-casing, so "km / h" becomes "km/h" and "metres per second"
      // becomes "metrespersecond". Slashes and carets are kept and must match the listed forms.
      tech_name = tech_name.replace(" ", "");

      return switch (tech_name) {
        // Only the listed spellings match; "kmph" and "mi/hr", for example, give the empty code
        // and later 0.0 results.
        case "mps", "m/s", "ms-1", "ms^-1", "metrespersecond", "meterspersecond" -> "mps";
        case "kph", "kmh", "km/h", "kilometresperhour", "kilometersperhour" -> "kph";
        case "mph", "mi/h", "milesperhour" -> "mph";
        case "kt", "knot", "knots" -> "kt";
        case "fps", "ft/s", "feetpersecond", "footpersecond" -> "fps";
        default -> "";
      };
    }

    @Override
    protected double toBaseUnit(String type, double value) {
      // Example: 36 km/h gives 36 × 1000/3600 = 10 m/s.
      double f = unitToMps(type);
      if (f == 0.0) {
        return 0.0;
      }
      return value * f;
    }

    @Override
    protected double fromBaseUnit(String type, double mps) {
      double f = unitToMps(type);
      if (f == 0.0) {
        return 0.0;
      }
      // Example: 10 m/s / 0.44704 ≈ 22.369 mph.
      return mps / f;
    }

    private static final class to_metres_per_second_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // Metres per second are the base unit, so this returns currentToBase; 1 knot gives 1852 /
        // 3600 ≈ 0.514444.
        return new ZPENumber(((AbstractUnitConverter) (parent)).currentToBase());
      }

      @Override
      public String getName() {
        return "to_metres_per_second";
      }
    }

    private static final class to_kilometres_per_hour_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 60 mph becomes 26.8224 m/s, then 26.8224 / (1000/3600) = 96.56064 km/h.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("kph"));
      }

      @Override
      public String getName() {
        return "to_kilometres_per_hour";
      }
    }

    private static final class to_miles_per_hour_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 100 km/h becomes 27.777… m/s, then ≈ 62.137 mph.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("mph"));
      }

      @Override
      public String getName() {
        return "to_miles_per_hour";
      }
    }

    private static final class to_knots_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 mph becomes 0.44704 m/s, then 0.44704 / 0.514444… ≈ 0.868976 knots.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("kt"));
      }

      @Override
      public String getName() {
        return "to_knots";
      }
    }

    private static final class to_feet_per_second_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 30 mph becomes 13.4112 m/s, then 13.4112 / 0.3048 = 44 ft/s.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("fps"));
      }

      @Override
      public String getName() {
        return "to_feet_per_second";
      }
    }

  }

  /**
   * Volume converter with litres as the base unit. US customary and UK imperial units are kept as
   * separate codes.
   */
  public static class VolumeConverterObject extends AbstractUnitConverter {

    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
        new set_value_Command(),
        new to_litres_Command(),
        new to_millilitres_Command(),
        new to_microlitres_Command(),
        new to_cubic_metres_Command(),
        new to_cubic_centimetres_Command(),
        new to_us_gallons_Command(),
        new to_uk_gallons_Command(),
        new to_us_quarts_Command(),
        new to_us_pints_Command(),
        new to_uk_pints_Command(),
        new to_us_cups_Command(),
        new to_us_fluid_ounces_Command(),
        new to_uk_fluid_ounces_Command());

    private static final long serialVersionUID = -6254945662973500054L;

    // Base unit: litres

    // 1 millilitre = 0.001 litres
    private static final double L_PER_ML = 0.001;
    // 1 microlitre = 1×10⁻⁶ litres
    private static final double L_PER_UL = 1.0e-6;
    // 1 cubic metre = 1000 litres
    private static final double L_PER_M3 = 1000.0;
    // 1 cubic centimetre (cc) = 0.001 litres
    private static final double L_PER_CM3 = 0.001;

    // US liquid gallon = 3.785411784 litres (exact: 231 cubic inches)
    private static final double L_PER_US_GAL = 3.785411784;
    // US liquid quart = 0.946352946 litres (1/4 of US gal)
    private static final double L_PER_US_QUART = 0.946352946;
    // US liquid pint = 0.473176473 litres (1/8 of US gal)
    private static final double L_PER_US_PINT = 0.473176473; // 16 US fl oz
    // US customary cup = 0.2365882365 litres (half a US pint)
    private static final double L_PER_US_CUP = 0.2365882365;
    // US fluid ounce = 0.0295735295625 litres (1/128 of US gal)
    private static final double L_PER_US_FLOZ = 0.0295735295625;

    // UK imperial gallon = 4.54609 litres
    private static final double L_PER_UK_GAL = 4.546090;
    // 1 imperial pint = 0.56826125 litres
    private static final double L_PER_UK_PINT = L_PER_UK_GAL / 8.0;
    // 1 imperial fluid ounce = 0.0284130625 litres
    private static final double L_PER_UK_FLOZ = 0.0284130625;

    public VolumeConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
      super(z, parent, "VolumeConverter");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
      return STATIC_NATIVE_METHODS;
    }

    /**
     * Returns the litres in one of each unit. The imperial pint factor is derived as gallon / 8 =
     * 0.56826125; the other factors are written out.
     */
    private double unitToL(String type) {
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      return switch (type) {
        case "l" ->
          // Litres
          1.0;
        case "ml" ->
          // Millilitres
          L_PER_ML;
        case "ul" ->
          // Microlitres
          L_PER_UL;
        case "m3" ->
          // Cubic metres
          L_PER_M3;
        case "cm3" ->
          // Cubic centimetres
          L_PER_CM3;

        // US units
        case "usgal" ->
          // US liquid gallon
          L_PER_US_GAL;
        case "ukgal" ->
          // UK imperial gallons (volume -> volume)
          L_PER_UK_GAL;

        case "usqt" ->
          // US liquid quarts
          L_PER_US_QUART;
        case "uspt" ->
          // US pints
          L_PER_US_PINT;
        case "ukpt" ->
          // UK imperial pints
          L_PER_UK_PINT;
        case "uscup" ->
          // US cups
          L_PER_US_CUP;

        case "usfloz" ->
          // US fluid ounces
          L_PER_US_FLOZ;
        case "ukfloz" ->
          // UK fluid ounces
          L_PER_UK_FLOZ;

        default -> 0.0;
      };
    }

    @Override
    protected String getType(String tech_name) {
      if (tech_name == null) {
        return "";
      }

      tech_name = tech_name.trim().toLowerCase();
      // After spaces are removed, parentheses and carets stay, so "gallon (US)" becomes
      // "gallon(us)" and matches, and "US gal" becomes "usgal".
      tech_name = tech_name.replace(" ", "");

      return switch (tech_name) {
        case "l", "litre", "litres", "liter", "liters" -> "l";
        case "ml", "millilitre", "millilitres", "milliliter", "milliliters" -> "ml";
        case "ul", "\u00b5l", "microlitre", "microlitres", "microliter", "microliters" -> "ul";
        case "m3", "m^3", "m\u00b3", "cubicmetre", "cubicmetres", "cubicmeter", "cubicmeters" -> "m3";
        case "cm3", "cm^3", "cm\u00b3", "cubiccentimetre", "cubiccentimetres", "cubiccentimeter", "cubiccentimeters" ->
          "cm3";
        // "cc" is another name for the cubic-centimetre code and converts exactly as "cm3" does.
        case "cc" -> "cm3";

        // Gallons
        case "usgal", "usgallon", "usgallons", "gallon(us)", "gallonus" -> "usgal";
        // A bare "gallon" is not listed in either gallon case, so it gives the empty code.
        case "ukgal", "impgal", "imperialgallon", "imperialgallons", "gallon(uk)", "gallonimp" -> "ukgal";

        // Quarts / pints / cups
        case "quart", "quarts", "usquart", "usquarts", "qt", "usqt" -> "usqt";
        // Unqualified names go different ways: "quart", "qt" and "cup" mean the US units, while
        // "pint", "pt", "floz" and "fluid ounce" mean the UK ones.
        case "uspint", "uspints", "pt(us)", "uspt" -> "uspt";
        case "pint", "pints", "ukpint", "ukpints", "pt", "ukpt" -> "ukpt";
        case "cup", "cups", "uscup" -> "uscup";

        // Fluid ounces
        case "usfloz", "floz(us)", "usfluidounce", "usfluidounces" -> "usfloz";
        // "impoz" is also accepted here as the imperial fluid ounce.
        case "ukfloz", "impoz", "floz", "fluidounce", "fluidounces", "imperialfluidounce", "imperialfluidounces" ->
          "ukfloz";

        default -> "";
      };
    }

    @Override
    protected double toBaseUnit(String type, double value) {
      // Example: 2 US gallons gives 2 × 3.785411784 = 7.570823568 L.
      double f = unitToL(type);
      if (f == 0.0) {
        return 0.0;
      }
      return value * f;
    }

    @Override
    protected double fromBaseUnit(String type, double litres) {
      double f = unitToL(type);
      if (f == 0.0) {
        return 0.0;
      }
      // Example: 7.570823568 L / 4.54609 ≈ 1.66535 UK gallons.
      return litres / f;
    }

    private static final class to_litres_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // Litres are the base unit, so currentToBase is returned; 1 UK pint gives 0.56826125.
        return new ZPENumber(((AbstractUnitConverter) (parent)).currentToBase());
      }

      @Override
      public String getName() {
        return "to_litres";
      }
    }

    private static final class to_millilitres_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 0.25 L gives 250 ml.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("ml"));
      }

      @Override
      public String getName() {
        return "to_millilitres";
      }
    }

    private static final class to_microlitres_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 ml becomes 0.001 L, then 0.001 / 1e-6 = 1000 µl, up to double rounding.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("ul"));
      }

      @Override
      public String getName() {
        return "to_microlitres";
      }
    }

    private static final class to_cubic_metres_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 2500 L gives 2.5 m³.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("m3"));
      }

      @Override
      public String getName() {
        return "to_cubic_metres";
      }
    }

    private static final class to_cubic_centimetres_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // Uses the same factor as millilitres, so 1 L gives 1000 cm³.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("cm3"));
      }

      @Override
      public String getName() {
        return "to_cubic_centimetres";
      }
    }

    private static final class to_us_gallons_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 UK gallon becomes 4.54609 L, then ≈ 1.20095 US gallons.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("usgal"));
      }

      @Override
      public String getName() {
        return "to_us_gallons";
      }
    }

    private static final class to_uk_gallons_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 US gallon becomes 3.785411784 L, then ≈ 0.832674 UK gallons.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("ukgal"));
      }

      @Override
      public String getName() {
        return "to_uk_gallons";
      }
    }

    private static final class to_us_quarts_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 US gallon becomes 3.785411784 L, then 4 US quarts.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("usqt"));
      }

      @Override
      public String getName() {
        return "to_us_quarts";
      }
    }

    private static final class to_us_pints_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 US quart becomes 0.946352946 L, then 2 US pints.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("uspt"));
      }

      @Override
      public String getName() {
        return "to_us_pints";
      }
    }

    private static final class to_uk_pints_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 L gives 1 / 0.56826125 ≈ 1.75975 UK pints.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("ukpt"));
      }

      @Override
      public String getName() {
        return "to_uk_pints";
      }
    }

    private static final class to_us_cups_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 US pint becomes 0.473176473 L, then 0.473176473 / 0.2365882365 = 2 cups.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("uscup"));
      }

      @Override
      public String getName() {
        return "to_us_cups";
      }
    }

    private static final class to_us_fluid_ounces_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 US cup becomes 0.2365882365 L, then 8 US fl oz.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("usfloz"));
      }

      @Override
      public String getName() {
        return "to_us_fluid_ounces";
      }
    }

    private static final class to_uk_fluid_ounces_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 UK pint becomes 0.56826125 L, then 0.56826125 / 0.0284130625 = 20 UK fl oz.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("ukfloz"));
      }

      @Override
      public String getName() {
        return "to_uk_fluid_ounces";
      }
    }

  }

  /**
   * Energy converter with joules as the base unit. Electronvolt results are very large numbers; 1
   * J is about 6.24e18 eV.
   */
  public static class EnergyConverterObject extends AbstractUnitConverter {

    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
        new set_value_Command(),
        new to_joules_Command(),
        new to_kilojoules_Command(),
        new to_megajoules_Command(),
        new to_watt_hours_Command(),
        new to_kilowatt_hours_Command(),
        new to_calories_Command(),
        new to_kilocalories_Command(),
        new to_electron_volts_Command());

    private static final long serialVersionUID = -6254945662973500054L;

    // Base unit: joules (exact SI)
    private static final double J_PER_KJ = 1_000.0;
    private static final double J_PER_MJ = 1_000_000.0;
    private static final double J_PER_WH = 3_600.0;
    private static final double J_PER_KWH = 3_600_000.0;
    /**
     * The calorie here is 4.184 J (the small calorie), and the kilocalorie is 1000 of them; the
     * electronvolt factor is the exact SI value.
     */
    private static final double J_PER_CAL = 4.184;
    private static final double J_PER_KCAL = 4184.0;
    private static final double J_PER_EV = 1.602_176_634e-19;

    public EnergyConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
      super(z, parent, "EnergyConverter");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
      return STATIC_NATIVE_METHODS;
    }

    /**
     * Returns the joules in one of each unit; toBaseUnit and fromBaseUnit test for its 0.0 result,
     * which marks an unknown code.
     */
    private double unitToJ(String type) {
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      return switch (type) {
        case "j" ->
          // Joule
          1.0;
        case "kj" ->
          // Kilojoule
          J_PER_KJ;
        case "mj" ->
          // Megajoule
          J_PER_MJ;
        case "wh" ->
          // Watt-hour
          J_PER_WH;
        case "kwh" ->
          // Kilowatt-hour
          J_PER_KWH;
        case "cal" ->
          // Calorie (NOTE: small calorie)
          J_PER_CAL;
        case "kcal" ->
          // Kilocalorie (Calorie)
          J_PER_KCAL;
        case "ev" ->
          // Electronvolt
          J_PER_EV;
        default -> 0.0;
      };
    }

    @Override
    protected String getType(String tech_name) {
      if (tech_name == null) {
        return "";
      }

      tech_name = tech_name.trim().toLowerCase();
      // Spaces are removed but hyphens kept, so "watt hour" becomes "watthour", and "watt-hour"
      // matches its own entry.
      tech_name = tech_name.replace(" ", "");

      return switch (tech_name) {
        case "j", "joule", "joules" -> "j";
        case "kj", "kilojoule", "kilojoules" -> "kj";
        case "mj", "megajoule", "megajoules" -> "mj";

        // Watt-hours
        case "wh", "watthour", "watthours", "watt-hour", "watt-hours" -> "wh";
        case "kwh", "kilowatthour", "kilowatthours", "kilowatt-hour", "kilowatt-hours" -> "kwh";

        // Calories (small vs Calorie/food calorie)
        case "cal", "calorie", "calories" -> "cal";
        // "calorie" on its own selects the small calorie above. Food-energy Calories have to be
        // given as "kcal", "kilocalorie", "calorie (large)" or "food calorie".
        case "kcal", "kilocalorie", "kilocalories", "calorie(large)", "foodcalorie" -> "kcal";

        // eV
        case "ev", "electronvolt", "electronvolts" -> "ev";

        default -> "";
      };
    }

    @Override
    protected double toBaseUnit(String type, double value) {
      // Example: 2 kWh gives 2 × 3,600,000 = 7,200,000 J.
      double f = unitToJ(type);
      if (f == 0.0) {
        return 0.0;
      }
      return value * f;
    }

    @Override
    protected double fromBaseUnit(String type, double joules) {
      double f = unitToJ(type);
      if (f == 0.0) {
        return 0.0;
      }
      // Example: 7,200,000 J / 4184 ≈ 1720.84 kcal.
      return joules / f;
    }

    private static final class to_joules_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // Joules are the base unit; 1 kcal gives 4184.
        return new ZPENumber(((AbstractUnitConverter) (parent)).currentToBase());
      }

      @Override
      public String getName() {
        return "to_joules";
      }
    }

    private static final class to_kilojoules_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 Wh becomes 3600 J, then 3.6 kJ.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("kj"));
      }

      @Override
      public String getName() {
        return "to_kilojoules";
      }
    }

    private static final class to_megajoules_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 kWh becomes 3,600,000 J, then 3.6 MJ.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("mj"));
      }

      @Override
      public String getName() {
        return "to_megajoules";
      }
    }

    private static final class to_watt_hours_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 kJ becomes 1000 J, then ≈ 0.27778 Wh.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("wh"));
      }

      @Override
      public String getName() {
        return "to_watt_hours";
      }
    }

    private static final class to_kilowatt_hours_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 MJ becomes 1,000,000 J, then ≈ 0.27778 kWh.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("kwh"));
      }

      @Override
      public String getName() {
        return "to_kilowatt_hours";
      }
    }

    private static final class to_calories_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 kcal becomes 4184 J, then 1000 cal.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("cal"));
      }

      @Override
      public String getName() {
        return "to_calories";
      }
    }

    private static final class to_kilocalories_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 kWh becomes 3,600,000 J, then ≈ 860.42 kcal.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("kcal"));
      }

      @Override
      public String getName() {
        return "to_kilocalories";
      }
    }

    private static final class to_electron_volts_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 kJ becomes 1000 J, then 1000 / 1.602176634e-19 ≈ 6.2415e21 eV.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("ev"));
      }

      @Override
      public String getName() {
        return "to_electron_volts";
      }
    }

  }

  /**
   * Time converter with seconds as the base unit. It offers only fixed-length units, from
   * nanoseconds up to weeks.
   */
  public static class TimeConverterObject extends AbstractUnitConverter {

    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
        new set_value_Command(),
        new to_seconds_Command(),
        new to_milliseconds_Command(),
        new to_microseconds_Command(),
        new to_nanoseconds_Command(),
        new to_minutes_Command(),
        new to_hours_Command(),
        new to_days_Command(),
        new to_weeks_Command());

    private static final long serialVersionUID = -6254945662973500054L;

    // Base unit: seconds
    private static final double S_PER_MS = 1.0 / 1_000.0;
    private static final double S_PER_US = 1.0 / 1_000_000.0;
    private static final double S_PER_NS = 1.0 / 1_000_000_000.0;
    /**
     * Minutes through weeks are whole numbers of seconds, so those factors are exact; the
     * sub-second ones are written as 1 / 10^n.
     */
    private static final double S_PER_MIN = 60.0;
    private static final double S_PER_HOUR = 3_600.0;
    private static final double S_PER_DAY = 86_400.0;
    private static final double S_PER_WEEK = 604_800.0;

    public TimeConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
      super(z, parent, "TimeConverter");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
      return STATIC_NATIVE_METHODS;
    }

    /**
     * Returns the seconds in one of each unit, or 0.0 for an empty or unknown code.
     */
    private double unitToSeconds(String type) {
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      return switch (type) {
        case "s" ->
          // Seconds
          1.0;
        case "ms" ->
          // Milliseconds
          S_PER_MS;
        case "us" ->
          // Microseconds
          S_PER_US;
        case "ns" ->
          // Nanoseconds
          S_PER_NS;
        case "min" ->
          // Minutes
          S_PER_MIN;
        case "h" ->
          // Hours
          S_PER_HOUR;
        case "d" ->
          // Days
          S_PER_DAY;
        case "w" ->
          // Weeks
          S_PER_WEEK;
        default -> 0.0;
      };
    }

    @Override
    protected String getType(String tech_name) {
      if (tech_name == null) {
        return "";
      }

      tech_name = tech_name.trim().toLowerCase();
      tech_name = tech_name.replace(" ", "");

      // A bare "m" is not listed, so minutes need "min", "mins", "minute" or "minutes"; both "us"
      // and the micro-sign form mean microseconds.
      return switch (tech_name) {
        // Seconds
        case "s", "sec", "secs", "second", "seconds" -> "s";

        // Milliseconds
        case "ms", "millisecond", "milliseconds" -> "ms";

        // Microseconds
        case "us", "\u00b5s", "microsecond", "microseconds" -> "us";

        // Nanoseconds
        case "ns", "nanosecond", "nanoseconds" -> "ns";

        // Minutes
        case "min", "mins", "minute", "minutes" -> "min";

        // Hours
        case "h", "hr", "hrs", "hour", "hours" -> "h";

        // Days
        case "d", "day", "days" -> "d";

        // Weeks
        case "w", "wk", "wks", "week", "weeks" -> "w";

        default -> "";
      };
    }

    @Override
    protected double toBaseUnit(String type, double value) {
      // Example: 90 min gives 90 × 60 = 5400 s.
      double f = unitToSeconds(type);
      if (f == 0.0) {
        return 0.0;
      }
      return value * f;
    }

    @Override
    protected double fromBaseUnit(String type, double seconds) {
      double f = unitToSeconds(type);
      if (f == 0.0) {
        return 0.0;
      }
      // Example: 5400 s / 3600 = 1.5 h.
      return seconds / f;
    }

    private static final class to_seconds_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // Seconds are the base unit; 2 h gives 7200.
        return new ZPENumber(((AbstractUnitConverter) (parent)).currentToBase());
      }

      @Override
      public String getName() {
        return "to_seconds";
      }
    }

    private static final class to_milliseconds_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1.5 s gives 1500 ms, up to double rounding of the 1/1000 factor.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("ms"));
      }

      @Override
      public String getName() {
        return "to_milliseconds";
      }
    }

    private static final class to_microseconds_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 ms becomes 0.001 s, then 1000 µs.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("us"));
      }

      @Override
      public String getName() {
        return "to_microseconds";
      }
    }

    private static final class to_nanoseconds_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 µs becomes 1e-6 s, then 1000 ns.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("ns"));
      }

      @Override
      public String getName() {
        return "to_nanoseconds";
      }
    }

    private static final class to_minutes_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 h becomes 3600 s, then 60 min.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("min"));
      }

      @Override
      public String getName() {
        return "to_minutes";
      }
    }

    private static final class to_hours_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 d becomes 86400 s, then 24 h.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("h"));
      }

      @Override
      public String getName() {
        return "to_hours";
      }
    }

    private static final class to_days_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 w becomes 604800 s, then 7 d.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("d"));
      }

      @Override
      public String getName() {
        return "to_days";
      }
    }

    private static final class to_weeks_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 30 d becomes 2,592,000 s, then ≈ 4.2857 weeks.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("w"));
      }

      @Override
      public String getName() {
        return "to_weeks";
      }
    }

  }

  /**
   * Data-size converter with bytes as the base unit. It offers decimal SI prefixes (kb = 1000
   * bytes) alongside binary IEC ones (kib = 1024 bytes).
   */
  public static class DataSizeConverterObject extends AbstractUnitConverter {

    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
        new set_value_Command(),
        new to_bytes_Command(),
        new to_kilobytes_Command(),
        new to_megabytes_Command(),
        new to_gigabytes_Command(),
        new to_terabytes_Command(),
        new to_kibibytes_Command(),
        new to_mebibytes_Command(),
        new to_gibibytes_Command(),
        new to_tebibytes_Command());

    private static final long serialVersionUID = -6254945662973500054L;

    // Base unit: bytes
    // SI byte
    private static final double B_PER_B = 1.0;
    /**
     * The decimal multiples are powers of 1000 and the binary ones below are powers of 1024, so 1
     * TiB is 1,099,511,627,776 bytes, about 10% more than 1 TB.
     */
    private static final double B_PER_KB = 1_000.0;
    private static final double B_PER_MB = 1_000_000.0;
    private static final double B_PER_GB = 1_000_000_000.0;
    private static final double B_PER_TB = 1_000_000_000_000.0;

    // IEC binary
    private static final double B_PER_KIB = 1_024.0;
    private static final double B_PER_MIB = 1_048_576.0;
    private static final double B_PER_GIB = 1_073_741_824.0;
    private static final double B_PER_TIB = 1_099_511_627_776.0;

    public DataSizeConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
      super(z, parent, "DataSizeConverter");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
      return STATIC_NATIVE_METHODS;
    }

    /**
     * Returns the bytes in one of each unit, or 0.0 for an empty or unknown code.
     */
    private double unitToB(String type) {
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      return switch (type) {
        case "b" ->
          // Bytes
          B_PER_B;
        case "kb" ->
          // Kilobytes
          B_PER_KB;
        case "mb" ->
          // Megabytes
          B_PER_MB;
        case "gb" ->
          // Gigabytes
          B_PER_GB;
        case "tb" ->
          // Terabytes
          B_PER_TB;

        case "kib" ->
          // Kibibytes
          B_PER_KIB;
        case "mib" ->
          // Mebibytes
          B_PER_MIB;
        case "gib" ->
          // Gibibytes
          B_PER_GIB;
        case "tib" ->
          // Tebibytes
          B_PER_TIB;
        default -> 0.0;
      };
    }

    @Override
    protected String getType(String tech_name) {
      if (tech_name == null) {
        return "";
      }

      // Trims, lower-cases and removes spaces in one chain. Because of the lower-casing, "KB" and
      // "kB" both mean 1000 bytes, and only the "ib" spellings give binary units; bits are not
      // listed.
      tech_name = tech_name.trim().toLowerCase().replace(" ", "");

      return switch (tech_name) {
        case "b", "byte", "bytes" -> "b";

        case "kb", "kilobyte", "kilobytes" -> "kb";
        case "mb", "megabyte", "megabytes" -> "mb";
        case "gb", "gigabyte", "gigabytes" -> "gb";
        case "tb", "terabyte", "terabytes" -> "tb";

        case "kib", "kibibyte", "kibibytes" -> "kib";
        case "mib", "mebibyte", "mebibytes" -> "mib";
        case "gib", "gibibyte", "gibibytes" -> "gib";
        case "tib", "tebibyte", "tebibytes" -> "tib";

        default -> "";
      };
    }

    @Override
    protected double toBaseUnit(String type, double value) {
      // Example: 1 GiB gives 1,073,741,824 bytes.
      double f = unitToB(type);
      if (f == 0.0) {
        return 0.0;
      }
      return value * f;
    }

    @Override
    protected double fromBaseUnit(String type, double bytes) {
      double f = unitToB(type);
      if (f == 0.0) {
        return 0.0;
      }
      // Example: 1,073,741,824 bytes / 1e9 = 1.073741824 GB.
      return bytes / f;
    }

    private static final class to_bytes_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // Bytes are the base unit; 2 KiB gives 2048.
        return new ZPENumber(((AbstractUnitConverter) (parent)).currentToBase());
      }

      @Override
      public String getName() {
        return "to_bytes";
      }
    }

    private static final class to_kilobytes_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 KiB becomes 1024 bytes, then 1.024 kB.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("kb"));
      }

      @Override
      public String getName() {
        return "to_kilobytes";
      }
    }

    private static final class to_megabytes_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 MiB becomes 1,048,576 bytes, then 1.048576 MB.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("mb"));
      }

      @Override
      public String getName() {
        return "to_megabytes";
      }
    }

    private static final class to_gigabytes_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 500 MB becomes 5e8 bytes, then 0.5 GB.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("gb"));
      }

      @Override
      public String getName() {
        return "to_gigabytes";
      }
    }

    private static final class to_terabytes_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 TiB becomes 1,099,511,627,776 bytes, then ≈ 1.0995 TB.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("tb"));
      }

      @Override
      public String getName() {
        return "to_terabytes";
      }
    }

    private static final class to_kibibytes_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 MB becomes 1,000,000 bytes, then 976.5625 KiB.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("kib"));
      }

      @Override
      public String getName() {
        return "to_kibibytes";
      }
    }

    private static final class to_mebibytes_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 GB becomes 1e9 bytes, then ≈ 953.674 MiB.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("mib"));
      }

      @Override
      public String getName() {
        return "to_mebibytes";
      }
    }

    private static final class to_gibibytes_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 TB becomes 1e12 bytes, then ≈ 931.323 GiB.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("gib"));
      }

      @Override
      public String getName() {
        return "to_gibibytes";
      }
    }

    private static final class to_tebibytes_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 4 TB becomes 4e12 bytes, then ≈ 3.638 TiB.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("tib"));
      }

      @Override
      public String getName() {
        return "to_tebibytes";
      }
    }

  }

  /**
   * Pressure converter with pascals as the base unit.
   */
  public static class PressureConverterObject extends AbstractUnitConverter {

    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
        new set_value_Command(),
        new to_pascals_Command(),
        new to_kilopascals_Command(),
        new to_megapascals_Command(),
        new to_bar_Command(),
        new to_millibar_Command(),
        new to_psi_Command(),
        new to_atmospheres_Command(),
        new to_torr_Command());

    private static final long serialVersionUID = -6254945662973500054L;

    // Base unit: pascal (Pa)
    private static final double PA_PER_KPA = 1_000.0;
    private static final double PA_PER_MPA = 1_000_000.0;
    private static final double PA_PER_BAR = 100_000.0;
    private static final double PA_PER_MBAR = 100.0; // millibar = 100 Pa
    /**
     * The psi factor is one pound-force per square inch in pascals. The torr factor is 101325 /
     * 760, one 760th of a standard atmosphere.
     */
    private static final double PA_PER_PSI = 6_894.757293168361;
    private static final double PA_PER_ATM = 101_325.0;
    private static final double PA_PER_TORR = 133.32236842105263;

    public PressureConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
      super(z, parent, "PressureConverter");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
      return STATIC_NATIVE_METHODS;
    }

    /**
     * Returns the pascals in one of each unit, or 0.0 for an empty or unknown code.
     */
    private double unitToPa(String type) {
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      return switch (type) {
        case "pa" -> // Pascal
          1.0;
        case "kpa" -> // Kilopascal
          PA_PER_KPA;
        case "mpa" -> // Megapascal
          PA_PER_MPA;
        case "bar" -> // (Metric) bar
          PA_PER_BAR;
        case "mbar" -> // Millibar (a.k.a. hPa)
          PA_PER_MBAR;
        case "psi" -> // Pounds per square inch (lbf/in²)
          PA_PER_PSI;
        case "atm" -> // Standard atmosphere
          PA_PER_ATM;
        case "torr" -> // Torr
          PA_PER_TORR;
        default -> 0.0;
      };
    }

    @Override
    protected String getType(String tech_name) {
      if (tech_name == null) {
        return "";
      }

      tech_name = tech_name.trim().toLowerCase().replace(" ", "");

      return switch (tech_name) {
        // Pascal / kilopascal / megapascal
        case "pa", "pascal", "pascals" -> "pa";
        case "kpa", "kilopascal", "kilopascals" -> "kpa";
        case "mpa", "megapascal", "megapascals" -> "mpa";

        // Bar / millibar
        case "bar", "bars" -> "bar";
        // "hpa" shares the millibar code because both are 100 Pa, and "mmhg" further down is
        // treated as torr, using the same 133.322… factor.
        case "mbar", "millibar", "millibars", "hpa" -> "mbar";

        // Pounds per square inch
        case "psi" -> "psi";

        // Atmosphere
        case "atm", "atmosphere", "atmospheres" -> "atm";

        // Torr
        case "torr", "mmhg" -> "torr";

        default -> "";
      };
    }

    @Override
    protected double toBaseUnit(String type, double value) {
      // Example: 2 bar gives 2 × 100,000 = 200,000 Pa.
      double f = unitToPa(type);
      if (f == 0.0) {
        return 0.0;
      }
      return value * f;
    }

    @Override
    protected double fromBaseUnit(String type, double pascals) {
      double f = unitToPa(type);
      if (f == 0.0) {
        return 0.0;
      }
      // Example: 200,000 Pa / 6894.757293168361 ≈ 29.0075 psi.
      return pascals / f;
    }

    private static final class to_pascals_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // Pascals are the base unit; 1 atm gives 101325.
        return new ZPENumber(((AbstractUnitConverter) (parent)).currentToBase());
      }

      @Override
      public String getName() {
        return "to_pascals";
      }
    }

    private static final class to_kilopascals_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 bar becomes 100,000 Pa, then 100 kPa.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("kpa"));
      }

      @Override
      public String getName() {
        return "to_kilopascals";
      }
    }

    private static final class to_megapascals_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 atm becomes 101325 Pa, then 0.101325 MPa.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("mpa"));
      }

      @Override
      public String getName() {
        return "to_megapascals";
      }
    }

    private static final class to_bar_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 atm becomes 101325 Pa, then 1.01325 bar.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("bar"));
      }

      @Override
      public String getName() {
        return "to_bar";
      }
    }

    private static final class to_millibar_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 bar becomes 100,000 Pa, then 1000 mbar.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("mbar"));
      }

      @Override
      public String getName() {
        return "to_millibar";
      }
    }

    private static final class to_psi_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 atm becomes 101325 Pa, then ≈ 14.6959 psi.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("psi"));
      }

      @Override
      public String getName() {
        return "to_psi";
      }
    }

    private static final class to_atmospheres_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 bar becomes 100,000 Pa, then ≈ 0.986923 atm.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("atm"));
      }

      @Override
      public String getName() {
        return "to_atmospheres";
      }
    }

    private static final class to_torr_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 atm becomes 101325 Pa, then 760 torr, up to double rounding.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("torr"));
      }

      @Override
      public String getName() {
        return "to_torr";
      }
    }

  }

  /**
   * Power converter with watts as the base unit. Mechanical and metric horsepower are separate
   * units, about 1.4% apart.
   */
  public static class PowerConverterObject extends AbstractUnitConverter {

    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
        new set_value_Command(),
        new to_watts_Command(),
        new to_kilowatts_Command(),
        new to_megawatts_Command(),
        new to_horsepower_Command(),
        new to_metric_horsepower_Command());

    private static final long serialVersionUID = -6254945662973500054L;

    // Base unit: watt (W)
    private static final double W_PER_KW = 1_000.0;
    private static final double W_PER_MW = 1_000_000.0;

    // Mechanical (imperial/US) horsepower (hp) = 745.6998715822702 W (exact)
    private static final double W_PER_HP_MECH = 745.6998715822702;
    // Metric horsepower (PS/CV) = 735.49875 W (exact)
    private static final double W_PER_HP_METRIC = 735.49875;

    public PowerConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
      super(z, parent, "PowerConverter");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
      return STATIC_NATIVE_METHODS;
    }

    /**
     * Returns the watts in one of each unit, or 0.0 for an empty or unknown code.
     */
    private double unitToW(String type) {
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      return switch (type) {
        case "w" -> // Watt
          1.0;
        case "kw" -> // Kilowatt
          W_PER_KW;
        case "mw" -> // Megawatt
          W_PER_MW;
        case "hp" -> // Mechanical horsepower (a.k.a. imperial/US)
          W_PER_HP_MECH;
        case "ps" -> // Metric horsepower (Pferdestärke/CV)
          W_PER_HP_METRIC;
        default -> 0.0;
      };
    }

    @Override
    protected String getType(String tech_name) {
      if (tech_name == null) {
        return "";
      }

      // Only spaces are removed, so "metric hp" becomes "metrichp", which is not listed;
      // "metric_hp" and "metric horsepower" do match. Lower-casing makes "mW" the same as "MW", so
      // "mw" always means megawatts.
      tech_name = tech_name.trim().toLowerCase().replace(" ", "");

      return switch (tech_name) {
        // Watts
        case "w", "watt", "watts" -> "w";

        // Kilowatts
        case "kw", "kilowatt", "kilowatts" -> "kw";

        // Megawatts
        case "mw", "megawatt", "megawatts" -> "mw";

        // Mechanical horsepower (US)
        case "hp", "horsepower" -> "hp";

        // Metric horsepower (PS / CV / Pferdestärke)
        case "ps", "metric_hp", "metrichorsepower", "pferdestarke" -> "ps";

        default -> "";
      };
    }

    @Override
    protected double toBaseUnit(String type, double value) {
      // Example: 100 PS gives 100 × 735.49875 = 73,549.875 W.
      double f = unitToW(type);
      if (f == 0.0) {
        return 0.0;
      }
      return value * f;
    }

    @Override
    protected double fromBaseUnit(String type, double watts) {
      double f = unitToW(type);
      if (f == 0.0) {
        return 0.0;
      }
      // Example: 73,549.875 W / 745.6998715822702 ≈ 98.632 hp.
      return watts / f;
    }

    private static final class to_watts_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // Watts are the base unit; 1 kW gives 1000.
        return new ZPENumber(((AbstractUnitConverter) (parent)).currentToBase());
      }

      @Override
      public String getName() {
        return "to_watts";
      }
    }

    private static final class to_kilowatts_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 hp becomes ≈ 745.7 W, then ≈ 0.7457 kW.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("kw"));
      }

      @Override
      public String getName() {
        return "to_kilowatts";
      }
    }

    private static final class to_megawatts_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1500 kW becomes 1,500,000 W, then 1.5 MW.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("mw"));
      }

      @Override
      public String getName() {
        return "to_megawatts";
      }
    }

    // Mechanical (US/imperial) horsepower
    private static final class to_horsepower_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 kW becomes 1000 W, then ≈ 1.34102 hp.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("hp"));
      }

      @Override
      public String getName() {
        return "to_horsepower";
      }
    }

    // Metric horsepower (PS/CV)
    private static final class to_metric_horsepower_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 kW becomes 1000 W, then ≈ 1.35962 PS.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("ps"));
      }

      @Override
      public String getName() {
        return "to_metric_horsepower";
      }
    }

  }

  /**
   * Angle converter with radians as the base unit.
   */
  public static class AngleConverterObject extends AbstractUnitConverter {

    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
        new set_value_Command(),
        new to_radians_Command(),
        new to_degrees_Command(),
        new to_revolutions_Command());

    private static final long serialVersionUID = -6254945662973500054L;

    // Base unit: radian
    private static final double RAD_PER_DEG = Math.PI / 180.0;
    /**
     * Both factors come from Math.PI, so degree and turn conversions are only as exact as double
     * arithmetic allows; 180° gives a value equal to or very close to Math.PI.
     */
    private static final double RAD_PER_REV = 2.0 * Math.PI; // 1 rev = 2π rad

    public AngleConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
      super(z, parent, "AngleConverter");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
      return STATIC_NATIVE_METHODS;
    }

    /**
     * Returns the radians in one of each unit, or 0.0 for an empty or unknown code.
     */
    private double unitToRad(String type) {
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      return switch (type) {
        case "rad" -> // Radian
          1.0;
        case "deg" -> // Degree
          RAD_PER_DEG;
        case "rev" -> // Revolution / turn
          RAD_PER_REV;
        default -> 0.0;
      };
    }

    @Override
    protected String getType(String tech_name) {
      if (tech_name == null) {
        return "";
      }

      // Spaces are removed first, and then a degree sign becomes "deg", so "°" on its own maps to
      // degrees. Input such as "° degrees" becomes "degdegrees" and does not match.
      tech_name = tech_name.trim().toLowerCase().replace(" ", "");

      // accept the degree sign
      tech_name = tech_name.replace("\u00b0", "deg");

      return switch (tech_name) {
        // Radians
        case "rad", "radian", "radians" -> "rad";

        // Degrees
        case "deg", "degree", "degrees" -> "deg";

        // Revolutions / turns
        case "rev", "revolution", "revolutions", "turn", "turns" -> "rev";

        default -> "";
      };
    }

    @Override
    protected double toBaseUnit(String type, double value) {
      // Example: 180° gives 180 × π/180 = π rad.
      double f = unitToRad(type);
      if (f == 0.0) {
        return 0.0;
      }
      return value * f;
    }

    @Override
    protected double fromBaseUnit(String type, double radians) {
      double f = unitToRad(type);
      if (f == 0.0) {
        return 0.0;
      }
      // Example: π rad / 2π = 0.5 rev.
      return radians / f;
    }

    private static final class to_radians_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // Radians are the base unit; 90° gives π/2 ≈ 1.5708.
        return new ZPENumber(((AbstractUnitConverter) (parent)).currentToBase());
      }

      @Override
      public String getName() {
        return "to_radians";
      }
    }

    private static final class to_degrees_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 1 rad gives ≈ 57.2958°.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("deg"));
      }

      @Override
      public String getName() {
        return "to_degrees";
      }
    }

    private static final class to_revolutions_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        // 720° becomes 4π rad, then 2 revolutions.
        return new ZPENumber(((AbstractUnitConverter) (parent)).convertTo("rev"));
      }

      @Override
      public String getName() {
        return "to_revolutions";
      }
    }

  }

  /**
   * Frequency converter built directly on ZPEStructure instead of AbstractUnitConverter. It has
   * hertz as the base unit, its own per-thread state, private conversion helpers and its own
   * set_value command.
   */
  public static class FrequencyConverterObject extends ZPEStructure {

    /**
     * set_value_Command here resolves to this class's private nested command, not
     * AbstractUnitConverter's, because this class does not extend it.
     */
    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
        new set_value_Command(),
        new to_hz_Command(),
        new to_khz_Command(),
        new to_mhz_Command(),
        new to_ghz_Command(),
        new to_thz_Command(),
        new to_rpm_Command(),
        new to_rad_per_sec_Command());

    private static final long serialVersionUID = -6254945662973500054L;

    /**
     * Pending input for one thread, with the same shape as AbstractUnitConverter's
     * ConversionState; type starts empty, and toHz maps that to 0.0.
     */
    private static final class FrequencyState {

      private double value;
      private String type = "";
    }

    /**
     * One state per thread per converter. As with the other converters, frequency() hands out a
     * shared instance, so this is what keeps threads apart.
     */
    private final ThreadLocal<FrequencyState> state = ThreadLocal.withInitial(() -> new FrequencyState());

    public FrequencyConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
      super(z, parent, "FrequencyConverter");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
      return STATIC_NATIVE_METHODS;
    }

    /**
     * Converts to hertz, treating rotational rates as cycles: rpm divides by 60, and the "rad"
     * code (radians per second) divides by 2π. Example: 3000 rpm gives 50 Hz.
     */
    private double toHz(String type, double value) {
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      return switch (type) {
        case "hz" -> value;
        case "khz" -> value * 1000.0;
        case "mhz" -> value * 1E06;
        case "ghz" -> value * 1E09;
        case "thz" -> value * 1E12;
        // rev/min
        case "rpm" -> value / 60.0;
        // rad/s
        case "rad" -> value / (2.0 * Math.PI);
        default -> 0.0;
      };
    }

    /**
     * Inverse of toHz: 50 Hz gives 3000 rpm, or 100π ≈ 314.159 rad/s.
     */
    private double fromHz(String type, double hz) {
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      return switch (type) {
        case "hz" -> hz;
        case "khz" -> hz / 1000.0;
        case "mhz" -> hz / 1E06;
        case "ghz" -> hz / 1E09;
        case "thz" -> hz / 1E12;
        // rev/min
        case "rpm" -> hz * 60.0;
        // rad/s
        case "rad" -> hz * (2.0 * Math.PI);
        default -> 0.0;
      };
    }

    private String getType(String tech_name) {
      if (tech_name == null) {
        return "";
      }

      tech_name = tech_name.trim().toLowerCase();
      // After spaces are removed, "rad/s", "rads" and "rad per sec" reach the last case. The
      // internal code for radians per second is "rad", the same target that to_rad_per_sec passes.
      tech_name = tech_name.replace(" ", "");

      // Lower-casing makes "MHz" and "mHz" the same, so "mhz" always means megahertz.
      return switch (tech_name) {
        // Hz / kHz / MHz / GHz / THz
        case "hz", "hertz" -> "hz";
        case "khz", "kilohz", "kilohertz" -> "khz";
        case "mhz", "megahz", "megahertz" -> "mhz";
        case "ghz", "gigahz", "gigahertz" -> "ghz";
        case "thz", "terahz", "terahertz" -> "thz";

        // rpm
        case "rpm", "rev/min", "revs/min", "revpermin", "revolutionsperminute" -> "rpm";

        case "rad/s", "rads", "radianspersecond", "radpersec" -> "rad";

        default -> "";
      };
    }

    /**
     * Converts this thread's value to hertz and then to the target. For "hz" the second step is
     * skipped, though fromHz("hz", hz) would give the same number.
     */
    private ZPENumber out(String target) {
      FrequencyState current = this.state.get();
      double hz = this.toHz(current.type, current.value);
      return new ZPENumber(
              "hz".equals(target) ? hz : this.fromHz(target, hz));
    }

    /**
     * Reads the parameters "value" and "type", names it inherits from baseCommand, since this
     * class overrides only run and getName. It also inherits baseCommand's return-type code, not
     * the one AbstractUnitConverter's set_value declares.
     */
    private static final class set_value_Command extends baseCommand {

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent)  {
        FrequencyConverterObject converter = (FrequencyConverterObject) parent;
        FrequencyState current = converter.state.get();
        // Parsed from the value's text with HelperFunctions.stringToDouble, as in
        // AbstractUnitConverter.parseNumber; a missing parameter makes toString throw
        // NullPointerException.
        current.value = HelperFunctions.stringToDouble(parameters.get("value").toString());
        current.type = converter.getType(parameters.get("type").toString());
        // Returns the converter so the script can chain a to_… call.
        return converter;
      }

      @Override
      public String getName() {
        return "set_value";
      }
    }

    private static final class to_hz_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        FrequencyConverterObject conv = (FrequencyConverterObject) parent;
        // Hertz is the base unit; 2.4 GHz gives 2.4e9.
        return conv.out("hz");
      }

      @Override
      public String getName() {
        return "to_hz";
      }
    }

    private static final class to_khz_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        FrequencyConverterObject conv = (FrequencyConverterObject) parent;
        // 440 Hz gives 0.44 kHz.
        return conv.out("khz");
      }

      @Override
      public String getName() {
        return "to_khz";
      }
    }

    private static final class to_mhz_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        FrequencyConverterObject conv = (FrequencyConverterObject) parent;
        // 2.4 GHz becomes 2.4e9 Hz, then 2400 MHz.
        return conv.out("mhz");
      }

      @Override
      public String getName() {
        return "to_mhz";
      }
    }

    private static final class to_ghz_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        FrequencyConverterObject conv = (FrequencyConverterObject) parent;
        // 5000 MHz becomes 5e9 Hz, then 5 GHz.
        return conv.out("ghz");
      }

      @Override
      public String getName() {
        return "to_ghz";
      }
    }

    private static final class to_thz_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        FrequencyConverterObject conv = (FrequencyConverterObject) parent;
        // 500 GHz becomes 5e11 Hz, then 0.5 THz.
        return conv.out("thz");
      }

      @Override
      public String getName() {
        return "to_thz";
      }
    }

    private static final class to_rpm_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        FrequencyConverterObject conv = (FrequencyConverterObject) parent;
        // 60 Hz gives 3600 rpm.
        return conv.out("rpm");
      }

      @Override
      public String getName() {
        return "to_rpm";
      }
    }

    private static final class to_rad_per_sec_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        FrequencyConverterObject conv = (FrequencyConverterObject) parent;
        // Passes the internal "rad" code; 1 Hz gives 2π ≈ 6.28319 rad/s.
        return conv.out("rad");
      }

      @Override
      public String getName() {
        return "to_rad_per_sec";
      }
    }

  }

  /**
   * Fuel-economy converter with litres per 100 km as the base unit. Consumption (L/100 km) and
   * economy (distance per unit of fuel) are reciprocals, so most conversions divide a constant by
   * the value instead of multiplying by a factor. That is why this class keeps its own helpers
   * rather than extending AbstractUnitConverter.
   */
  public static class FuelEconomyConverterObject extends ZPEStructure {

    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
        new set_value_Command(),
        new to_l_per_100km_Command(),
        new to_km_per_litre_Command(),
        new to_miles_per_litre_Command(),
        new to_mpg_uk_Command(),
        new to_mpg_us_Command());

    private static final long serialVersionUID = -6254945662973500054L;

    /**
     * These repeat values from the distance and volume converters: 1.609344 km per mile, 4.54609 L
     * per imperial gallon and 3.785411784 L per US gallon.
     */
    private static final double KM_PER_MILE = 1.609344;
    // imperial gallon
    private static final double L_PER_IMP_GAL = 4.546_09;
    private static final double L_PER_US_GAL = 3.785_411_784;

    /**
     * Pending value and unit code for one thread, as in the other converters; the empty initial
     * code makes toLPer100Km return 0.0.
     */
    private static final class FuelState {

      private double value;
      private String type = "";
    }

    /**
     * Per-thread state on a converter instance that fuel() shares with every caller.
     */
    private final ThreadLocal<FuelState> state = ThreadLocal.withInitial(() -> new FuelState());

    public FuelEconomyConverterObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
      super(z, parent, "FuelEconomyConverter");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
      return STATIC_NATIVE_METHODS;
    }

    /**
     * Each economy unit maps to consumption by dividing a constant by the value. A value of
     * exactly 0.0 gives 0.0 instead of the infinity that division would produce.
     */
    private double toLPer100Km(String type, double value) {
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      return switch (type) {
        // direct
        case "l/100km" -> value;

        // inverse (km/L) → (L/100 km): invert then ×100
        case "km/l" -> {
          // Zero km/L would mean infinite consumption, so 0.0 is returned instead.
          if (value == 0.0) {
            yield 0.0;
          }
          // Example: 20 km/L gives 100 / 20 = 5 L/100 km.
          yield 100.0 / value;
        }

        // miles per litre (mi/L) → convert to km/L first, then invert
        case "mi/l" -> {
          if (value == 0.0) {
            yield 0.0;
          }
          // Example: 10 mi/L becomes 16.09344 km/L, then 100 / 16.09344 ≈ 6.2137 L/100 km.
          double kmPerL = value * KM_PER_MILE; // (mi→km)
          yield 100.0 / kmPerL;
        }

        // MPG conversions: L/100 km = 100 × litres per gallon ÷ km per gallon
        // UK MPG (imperial)
        case "mpg_uk" -> {
          if (value == 0.0) {
            yield 0.0;
          }
          // Example: 50 UK mpg gives 454.609 / (50 × 1.609344) = 454.609 / 80.4672 ≈ 5.6496 L/100
          // km.
          yield 100.0 * L_PER_IMP_GAL / (value * KM_PER_MILE);
        }

        // US MPG
        case "mpg_us" -> {
          if (value == 0.0) {
            yield 0.0;
          }
          // Example: 40 US mpg gives 378.5411784 / 64.37376 ≈ 5.8804 L/100 km.
          yield 100.0 * L_PER_US_GAL / (value * KM_PER_MILE);
        }

        default ->
          0.0;
      };
    }

    /**
     * Each branch inverts the matching toLPer100Km branch. The mpg formulas have the same shape in
     * both directions because x ↦ C / (x × k) is its own inverse.
     */
    private double fromLPer100Km(String type, double l100km) {
      if (type == null || type.isEmpty()) {
        return 0.0;
      }

      return switch (type) {
        // direct
        case "l/100km" -> l100km;

        // L/100 km → km/L : invert then ×100
        case "km/l" -> {
          // Zero consumption would mean infinite economy, so 0.0 is returned instead.
          if (l100km == 0.0) {
            yield 0.0;
          }
          yield 100.0 / l100km;
        }

        // L/100 km → mi/L: first convert to km/L, then invert to mi/L
        case "mi/l" -> {
          if (l100km == 0.0) {
            yield 0.0;
          }
          // Example: 5 L/100 km becomes 20 km/L, then 20 / 1.609344 ≈ 12.4274 mi/L.
          double kmPerL = 100.0 / l100km;
          yield kmPerL / KM_PER_MILE;
        } // km per litre → mi per litre

        // L/100 km → UK MPG (imperial): mpgUK = 100 × 4.54609 ÷ (L/100 km × 1.609344)
        case "mpg_uk" -> {
          if (l100km == 0.0) {
            yield 0.0;
          }
          // Example: 5.8804 L/100 km gives 454.609 / (5.8804 × 1.609344) ≈ 48.04 UK mpg, so 40 US
          // mpg is about 48 UK mpg.
          yield 100.0 * L_PER_IMP_GAL / (l100km * KM_PER_MILE);
        }

        // L/100 km → US MPG: mpgUS = 100 × 3.785411784 ÷ (L/100 km × 1.609344)
        case "mpg_us" -> {
          if (l100km == 0.0) {
            yield 0.0;
          }
          // Example: 5.6496 L/100 km gives 378.5411784 / (5.6496 × 1.609344) ≈ 41.63 US mpg.
          yield 100.0 * L_PER_US_GAL / (l100km * KM_PER_MILE);
        }

        default ->
          0.0;
      };
    }

    private String getType(String tech_name) {
      if (tech_name == null) {
        return "";
      }

      // normalise: trim, lowercase, remove spaces
      tech_name = tech_name.trim().toLowerCase();
      // Spaces are removed but slashes, underscores and parentheses are kept, so "l / 100 km"
      // matches "l/100km" and "mpg (uk)" matches "mpg(uk)". A bare "mpg" is not listed and gives
      // the empty code.
      tech_name = tech_name.replace(" ", "");

      return switch (tech_name) {
        // L/100 km family
        case "l/100km", "lper100km", "litresper100km", "litersper100km" -> "l/100km";

        // km/L family
        case "km/l", "kmperlitre", "kmperliter", "kpl" -> "km/l";

        // miles per litre
        case "mi/l", "milesperlitre", "milesperliter", "mpl" -> "mi/l";

        // UK MPG (imperial)
        case "mpguk", "mpg_uk", "ukmpg", "mpg(uk)", "imperialmpg" -> "mpg_uk";

        // US MPG
        case "mpgus", "mpg_us", "usmpg", "mpg(us)", "usmpgallon" -> "mpg_us";

        default ->
          "";
      };
    }

    /**
     * Always goes through L/100 km, even for the l/100km target, where fromLPer100Km returns its
     * input unchanged.
     */
    private ZPENumber out(String target) {
      FuelState current = this.state.get();
      return new ZPENumber(this.fromLPer100Km(target, this.toLPer100Km(current.type, current.value)));
    }

    /**
     * Same contract as the frequency set_value: it inherits the value and type parameter names
     * from baseCommand and returns the converter for chaining.
     */
    private static final class set_value_Command extends baseCommand {

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent)  {
        FuelEconomyConverterObject converter = (FuelEconomyConverterObject) parent;
        FuelState current = converter.state.get();
        // A missing value or type parameter makes toString throw NullPointerException; an unknown
        // unit is stored as the empty code.
        current.value = HelperFunctions.stringToDouble(parameters.get("value").toString());
        current.type = converter.getType(parameters.get("type").toString());
        return converter;
      }

      @Override
      public String getName() {
        return "set_value";
      }
    }

    private static final class to_l_per_100km_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        FuelEconomyConverterObject conv = (FuelEconomyConverterObject) parent;
        // Base unit; 20 km/L gives 5.
        return conv.out("l/100km");
      }

      @Override
      public String getName() {
        return "to_l_per_100km";
      }
    }

    private static final class to_km_per_litre_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        FuelEconomyConverterObject conv = (FuelEconomyConverterObject) parent;
        // 5 L/100 km gives 20 km/L.
        return conv.out("km/l");
      }

      @Override
      public String getName() {
        return "to_km_per_litre";
      }
    }

    private static final class to_miles_per_litre_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        FuelEconomyConverterObject conv = (FuelEconomyConverterObject) parent;
        // 10 L/100 km becomes 10 km/L, then ≈ 6.2137 mi/L.
        return conv.out("mi/l");
      }

      @Override
      public String getName() {
        return "to_miles_per_litre";
      }
    }

    private static final class to_mpg_uk_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        FuelEconomyConverterObject conv = (FuelEconomyConverterObject) parent;
        // 40 US mpg becomes ≈ 5.8804 L/100 km, then ≈ 48.04 UK mpg.
        return conv.out("mpg_uk");
      }

      @Override
      public String getName() {
        return "to_mpg_uk";
      }
    }

    private static final class to_mpg_us_Command extends baseCommand {

      @Override
      public String[] getParameterNames() {
        return new String[] {};
      }

      @Override
      public String[] getParameterTypes() {
        return new String[] {};
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent)  {
        FuelEconomyConverterObject conv = (FuelEconomyConverterObject) parent;
        // 8 L/100 km gives 378.5411784 / (8 × 1.609344) ≈ 29.40 US mpg.
        return conv.out("mpg_us");
      }

      @Override
      public String getName() {
        return "to_mpg_us";
      }
    }

  }

  /**
   * Each category command below takes no parameters and returns the shared converter for its
   * category. set_value on that object then stores state for the calling thread only. The static
   * fields they read are filled by initialiseConverters when the first ConverterObject is
   * constructed.
   */
  private static final class mass_Command extends InternalConverterCommand {

    @Override
    public String[] getParameterNames() {
      return new String[] {};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] {};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
      // Returns the same MassConverterObject on every call, whichever ConverterObject it is called
      // on; mass(), then set_value(3, "lb"), then to_kilograms() gives 1.36077711.
      return ConverterObject.mass_converter;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    /**
     * "mass" is also the key into INTERNAL_RETURN_TYPES, so renaming this command needs a matching
     * map entry, or the declared return object type becomes null.
     */
    @Override
    public String getName() {
      return "mass";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[] {9};
    }
  }

  private static final class distance_Command extends InternalConverterCommand {

    @Override
    public String[] getParameterNames() {
      return new String[] {};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] {};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
      // Typical flow from here: distance(), then set_value(5, "miles"), then to_kilometres() gives
      // 8.04672.
      return ConverterObject.distance_converter;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "distance";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[] {9};
    }
  }

  private static final class temperature_Command extends InternalConverterCommand {

    @Override
    public String[] getParameterNames() {
      return new String[] {};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] {};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
      // temperature(), then set_value(100, "°C"), then to_fahrenheit() gives 212.
      return ConverterObject.temperature_converter;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "temperature";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[] {9};
    }
  }

  private static final class area_Command extends InternalConverterCommand {

    @Override
    public String[] getParameterNames() {
      return new String[] {};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] {};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
      // area(), then set_value(1, "hectare"), then to_acres() gives about 2.47105.
      return ConverterObject.area_converter;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "area";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[] {9};
    }
  }

  private static final class speed_Command extends InternalConverterCommand {

    @Override
    public String[] getParameterNames() {
      return new String[] {};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] {};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
      // speed(), then set_value(100, "km/h"), then to_miles_per_hour() gives about 62.137.
      return ConverterObject.speed_converter;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "speed";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[] {9};
    }
  }

  private static final class volume_Command extends InternalConverterCommand {

    @Override
    public String[] getParameterNames() {
      return new String[] {};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] {};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
      // volume(), then set_value(1, "US gallon"), then to_litres() gives 3.785411784; the space in
      // the unit name is removed before matching.
      return ConverterObject.volume_converter;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "volume";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[] {9};
    }
  }

  private static final class energy_Command extends InternalConverterCommand {

    @Override
    public String[] getParameterNames() {
      return new String[] {};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] {};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
      // energy(), then set_value(1, "kWh"), then to_joules() gives 3,600,000.
      return ConverterObject.energy_converter;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "energy";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[] {9};
    }
  }

  private static final class time_Command extends InternalConverterCommand {

    @Override
    public String[] getParameterNames() {
      return new String[] {};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] {};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
      // time(), then set_value(1, "day"), then to_hours() gives 24.
      return ConverterObject.time_converter;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "time";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[] {9};
    }
  }

  private static final class data_size_Command extends InternalConverterCommand {

    @Override
    public String[] getParameterNames() {
      return new String[] {};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] {};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
      // data_size(), then set_value(1, "GiB"), then to_megabytes() gives 1073.741824.
      return ConverterObject.data_size_converter;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "data_size";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[] {9};
    }
  }

  private static final class pressure_Command extends InternalConverterCommand {

    @Override
    public String[] getParameterNames() {
      return new String[] {};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] {};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
      // pressure(), then set_value(1, "atm"), then to_kilopascals() gives 101.325.
      return ConverterObject.pressure_converter;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "pressure";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[] {9};
    }
  }

  private static final class power_Command extends InternalConverterCommand {

    @Override
    public String[] getParameterNames() {
      return new String[] {};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] {};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
      // power(), then set_value(1, "hp"), then to_watts() gives about 745.7.
      return ConverterObject.power_converter;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "power";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[] {9};
    }
  }

  private static final class angle_Command extends InternalConverterCommand {

    @Override
    public String[] getParameterNames() {
      return new String[] {};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] {};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
      // angle(), then set_value(1, "turn"), then to_degrees() gives 360, up to double rounding.
      return ConverterObject.angle_converter;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "angle";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[] {9};
    }
  }

  private static final class frequency_Command extends InternalConverterCommand {

    @Override
    public String[] getParameterNames() {
      return new String[] {};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] {};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
      // Returns the FrequencyConverterObject, whose own set_value and to_… commands follow the
      // same flow; set_value(3000, "rpm") then to_hz() gives 50.
      return ConverterObject.frequency_converter;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "frequency";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[] {9};
    }
  }

  private static final class fuel_Command extends InternalConverterCommand {

    @Override
    public String[] getParameterNames() {
      return new String[] {};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] {};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
      // fuel(), then set_value(40, "US mpg"), then to_l_per_100km() gives about 5.88.
      return ConverterObject.fuel_converter;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "fuel";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[] {9};
    }
  }

}
