/*
 * Wraps a single java.util.Date for the ZPE runtime and exposes it to scripts through thirteen
 * native methods held in one static map that every instance shares. Each method is a stateless
 * nested class: its run receives the calling object as parent, casts it to DateObject, and reads
 * or replaces that object's date field. set_date and set_to_now replace the date. The field
 * accessors and convert_to_string format it with SimpleDateFormat, while date_diff and
 * compare_date read a second DateObject passed as the "date" parameter. The date starts as the
 * construction time, so an object used before any setter reports the moment it was created.
 */
package solnotra.zpe.core.objects;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The native date class.
 */
public class DateObject extends ZPEStructure {
  private static final long serialVersionUID = 5509274683876442075L;

  /**
   * Built once when the class loads and returned for every instance, so the command objects must
   * keep no per-object state; they reach the right date only through the parent argument given to
   * run.
   */
  private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
      new set_date_Command(),
      new set_to_now_Command(),
      new convert_to_string_Command(),
      new date_diff_Command(),
      new hour_Command(),
      new minute_Command(),
      new second_Command(),
      new day_Command(),
      new month_Command(),
      new year_Command(),
      new time_Command(),
      new _beautify_Command(),
      new compare_date_Command()
  );
  /**
   * Package-private so the nested command classes can read and replace it directly; it holds the
   * time the object was constructed until set_date, set_to_now or setDate replaces it.
   */
  Date date = new Date();

  /**
   * Passes the fixed structure name "DateObject" to the superclass; the date itself is set by the
   * field initializer, not here.
   */
  public DateObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper p) throws ZPERuntimeException {
    super(z, p, "DateObject");
  }

  @Override
  protected Map<String, ZPEVariable> getStaticNativeMethods() {
    // Hands back the shared static map rather than building one per instance.
    return STATIC_NATIVE_METHODS;
  }

  /**
   * Returns the held Date reference itself, so mutating the result changes this object's date
   * until a setter swaps in another Date.
   */
  public Date getRawDate(){
    return date;
  }
    
  /**
   * Stores the given reference as is; a later set_date or set_to_now replaces the field and leaves
   * the caller's Date untouched.
   */
  public void setDate(Date d){
    date = d;
  }

  @Override
  public String toString(){
    // Uses Date.toString, so the text follows the JVM default time zone; _beautify returns the
    // same string.
    return date.toString();
  }
  
  /**
   * Shared by the single-field accessors below; a new SimpleDateFormat is built on each call,
   * using the default time zone and locale, and the result is always text even for numeric fields.
   */
  private ZPEString getIt(String format){
    DateFormat dateFormat = new SimpleDateFormat(format);
    return new ZPEString(dateFormat.format(date));
  }
  
  
  
  /**
   * Parses a script-supplied string into a new Date for the parent object, using an optional
   * pattern.
   */
  private static final class set_date_Command implements ZPEObjectNativeMethod {
      @Override
      public String[] getParameterNames() {
          return new String[] {"date", "format"};
      }
  
      @Override
      public String[] getParameterTypes() {
          return new String[] {"string", "string"};
      }
  
      @Override
      @SuppressWarnings("unused")
      public ZPEType run(final HashMap<String, ZPEType> parameters, final ZPEObject parent) throws ZPERuntimeException {
          // Used when the caller passes no "format" key, so "2024-03-05" parses with no second
          // argument.
          String format="yyyy-MM-dd";
          if(parameters.containsKey("format")){
              format=parameters.get("format").toString();
          }
          // Any exception from parsing, including a malformed pattern, is turned into one
          // ZPERuntimeException, so the caller cannot tell a bad pattern from text that does not
          // match it.
          try {
              ((DateObject)parent).date = HelperFunctions.stringToDate(parameters.get("date").toString(), format);
          } 
          catch( Exception e) {
              throw new ZPERuntimeException("Date creation failed. Possible format issue");
          }
          // Reached only when parsing succeeded; on failure the old date is kept because the
          // assignment never happens.
          return new ZPEBoolean(true);
      }
  
      @Override
      public int getRequiredPermissionLevel() {
          return 0;
      }
  
      @Override
      public String getName() {
          return "set_date";
      }
  
      @Override
      public byte[] returnTypes() {
          return new byte[] {121};
      }
  }

  private static final class set_to_now_Command implements ZPEObjectNativeMethod {
      @Override
      public String[] getParameterNames() {
          return new String[]{};
      }
  
      @Override
      public String[] getParameterTypes() {
          return new String[]{};
      }
  
      @Override
      @SuppressWarnings("unused")
      public ZPEType run(final HashMap<String, ZPEType> parameters, final ZPEObject parent) {
          DateObject d = (DateObject)parent;
          // Replaces the field with a fresh Date rather than mutating the old one, so a Date
          // obtained earlier through getRawDate keeps its old value.
          d.date = new Date();
          // Returns the new date in Date.toString form, the same text _beautify gives.
          return new ZPEString(d.date.toString());
      }
  
      @Override
      public int getRequiredPermissionLevel() {
          return 0;
      }
  
      @Override
      public String getName() {
          return "set_to_now";
      }
  
      @Override
      public byte[] returnTypes() {
          return new byte[] {119};
      }
  }

  /**
   * Formats the date with a pattern built from readable tokens; for example
   * "FULL_YEAR-SHORT_MONTH-SHORT_DAY" becomes "yyyy-MM-dd" before it reaches SimpleDateFormat.
   */
  private static final class convert_to_string_Command implements ZPEObjectNativeMethod {
      @Override
      public String[] getParameterNames() {
          return new String[]{"format"};
      }
  
      @Override
      public String[] getParameterTypes() {
          return new String[]{"string"};
      }
  
      @Override
      @SuppressWarnings("unused")
      public ZPEType run(final HashMap<String, ZPEType> parameters, final ZPEObject parent) throws ZPERuntimeException {
          // Tokens are replaced as plain text, so a token containing another, as MILLISECONDS
          // holds SECONDS, must be replaced before it. Text outside the tokens reaches
          // SimpleDateFormat as is, so letters there act as pattern letters unless quoted.
          String format = parameters.get("format").toString();
          format = format.replace("FULL_YEAR", "yyyy");
          format = format.replace("SHORT_YEAR", "yy");
          format = format.replace("FULL_MONTH", "MMM");
          format = format.replace("SHORT_MONTH", "MM");
          format = format.replace("FULL_DAY", "EEE");
          format = format.replace("SHORT_DAY", "dd");
          // SHORT_HOUR maps to H, the 0 to 23 hour, and FULL_HOUR maps to h, the 1 to 12 hour, so
          // 15:00 prints as "15" and "3" respectively.
          format = format.replace("SHORT_HOUR", "H");
          format = format.replace("FULL_HOUR", "h");
          format = format.replace("MINUTES", "mm");
          format = format.replace("MILLISECONDS", "SSS");
          format = format.replace("SECONDS", "ss");
          format = format.replace("AM_OR_PM", "a");
          format = format.replace("DAY_IN_YEAR", "D");
          format = format.replace("WEEK_IN_YEAR", "w");
          format = format.replace("WEEK_IN_MONTH", "W");
          // An invalid pattern makes the SimpleDateFormat constructor throw
          // IllegalArgumentException, which lands in the catch below.
          try{
              DateFormat dateFormat = new SimpleDateFormat(format);
              return new ZPEString(dateFormat.format(((DateObject) parent).date));
          }
          catch(Exception e){
              // A bad pattern does not stop the script: an error is printed and an empty string is
              // returned in place of a result.
              ZPE.printError("convert_to_string: Invalid date format");
              return new ZPEString("");
          }
          
      }
  
      @Override
      public int getRequiredPermissionLevel() {
          return 0;
      }
  
      @Override
      public String getName() {
          return "convert_to_string";
      }
  
      @Override
      public byte[] returnTypes() {
          return new byte[] {119};
      }
  }

  /**
   * Returns how far the parent's date lies after the argument's date, in a chosen unit; the result
   * is negative when the argument is later.
   */
  private static final class date_diff_Command implements ZPEObjectNativeMethod {
      @Override
      public String[] getParameterNames() {
          return new String[]{"date", "format"};
      }
  
      @Override
      public String[] getParameterTypes() {
          return new String[]{"string", "string"};
      }
  
      @Override
      @SuppressWarnings("unused")
      public ZPEType run(final HashMap<String, ZPEType> parameters, final ZPEObject parent) throws IncorrectDataTypeException {
          // The "date" argument must be a DateObject, not a string, otherwise the call fails with
          // an IncorrectDataTypeException for argument 1.
          if(parameters.get("date") instanceof DateObject){
              String type="days";
              DateObject d1 = (DateObject)parent;
              DateObject d2 = (DateObject)parameters.get("date");
              // Without a "format" key, or with an unknown unit, the difference is given in days.
              if(parameters.containsKey("format")){
                  type=parameters.get("format").toString();
              }
              switch (type) {
                  case "seconds":
                      // Long division truncates toward zero, and the long quotient is then cast to
                      // int. A 90-second gap gives 1 minute, and a gap of -90 seconds gives -1
                      // minute. In seconds, an int holds about 68 years of difference before the
                      // cast wraps.
                      return new ZPENumber((int) ((d1.date.getTime() - d2.date.getTime()) / 1000));
                  case "minutes":
                      return new ZPENumber((int) ((d1.date.getTime() - d2.date.getTime()) / 60000));
                  case "hours":
                      return new ZPENumber((int) ((d1.date.getTime() - d2.date.getTime()) / 3600000));
                  case "days":
                      // Days here are plain 86400000-millisecond blocks, not calendar days, so
                      // 23:00 to 01:00 the next day counts as 0 days.
                      return new ZPENumber((int) ((d1.date.getTime() - d2.date.getTime()) / 86400000));
                  case "weeks":
                      // Divides by days first and then by 7, both truncating; 13 days of
                      // difference gives 1 week.
                      return new ZPENumber((int) ((d1.date.getTime() - d2.date.getTime()) / 86400000 / 7));
                  default:
                      return new ZPENumber((int) ((d1.date.getTime() - d2.date.getTime()) / 86400000));
              }
          }
          else{
              throw new IncorrectDataTypeException("DateObject", "date_diff", "1");
          }
      }
  
      @Override
      public int getRequiredPermissionLevel() {
          return 0;
      }
  
      @Override
      public String getName() {
          return "date_diff";
      }
  
      @Override
      public byte[] returnTypes() {
          return new byte[] {120};
      }
  }

  private static final class hour_Command implements ZPEObjectNativeMethod {
      @Override
      public String[] getParameterNames() {
          return new String[]{};
      }
  
      @Override
      public String[] getParameterTypes() {
          return new String[]{};
      }
  
      @Override
      @SuppressWarnings("unused")
      public ZPEType run(final HashMap<String, ZPEType> parameters, final ZPEObject parent) {
          // Uses pattern h, so the result is a 1 to 12 hour with no leading zero and no AM or PM
          // marker; 15:00 gives "3".
          return ((DateObject)parent).getIt("h");
      }
  
      @Override
      public int getRequiredPermissionLevel() {
          return 0;
      }
  
      @Override
      public String getName() {
          return "hour";
      }
  
      @Override
      public byte[] returnTypes() {
          return new byte[] {119};
      }
  }

  private static final class minute_Command implements ZPEObjectNativeMethod {
      @Override
      public String[] getParameterNames() {
          return new String[]{};
      }
  
      @Override
      public String[] getParameterTypes() {
          return new String[]{};
      }
  
      @Override
      @SuppressWarnings("unused")
      public ZPEType run(final HashMap<String, ZPEType> parameters, final ZPEObject parent) {
          // Two-digit minute, so 9 past the hour gives "09" as text rather than a number.
          return ((DateObject)parent).getIt("mm");
      }
  
      @Override
      public int getRequiredPermissionLevel() {
          return 0;
      }
  
      @Override
      public String getName() {
          return "minute";
      }
  
      @Override
      public byte[] returnTypes() {
          return new byte[] {119};
      }
  }

  private static final class second_Command implements ZPEObjectNativeMethod {
      @Override
      public String[] getParameterNames() {
          return new String[]{};
      }
  
      @Override
      public String[] getParameterTypes() {
          return new String[]{};
      }
  
      @Override
      @SuppressWarnings("unused")
      public ZPEType run(final HashMap<String, ZPEType> parameters, final ZPEObject parent) {
          // Two-digit second within the minute, returned as a string.
          return ((DateObject)parent).getIt("ss");
      }
  
      @Override
      public int getRequiredPermissionLevel() {
          return 0;
      }
  
      @Override
      public String getName() {
          return "second";
      }
  
      @Override
      public byte[] returnTypes() {
          return new byte[] {119};
      }
  }

  private static final class day_Command implements ZPEObjectNativeMethod {
      @Override
      public String[] getParameterNames() {
          return new String[]{};
      }
  
      @Override
      public String[] getParameterTypes() {
          return new String[]{};
      }
  
      @Override
      @SuppressWarnings("unused")
      public ZPEType run(final HashMap<String, ZPEType> parameters, final ZPEObject parent) {
          // Day of the month, zero-padded to two digits, for example "05".
          return ((DateObject)parent).getIt("dd");
      }
  
      @Override
      public int getRequiredPermissionLevel() {
          return 0;
      }
  
      @Override
      public String getName() {
          return "day";
      }
  
      @Override
      public byte[] returnTypes() {
          return new byte[] {119};
      }
  }

  private static final class month_Command implements ZPEObjectNativeMethod {
      @Override
      public String[] getParameterNames() {
          return new String[]{};
      }
  
      @Override
      public String[] getParameterTypes() {
          return new String[]{};
      }
  
      @Override
      @SuppressWarnings("unused")
      public ZPEType run(final HashMap<String, ZPEType> parameters, final ZPEObject parent) {
          // Numeric month counted from 1, so March gives "03".
          return ((DateObject)parent).getIt("MM");
      }
  
      @Override
      public int getRequiredPermissionLevel() {
          return 0;
      }
  
      @Override
      public String getName() {
          return "month";
      }
  
      @Override
      public byte[] returnTypes() {
          return new byte[] {119};
      }
  }

  private static final class year_Command implements ZPEObjectNativeMethod {
      @Override
      public String[] getParameterNames() {
          return new String[]{};
      }
  
      @Override
      public String[] getParameterTypes() {
          return new String[]{};
      }
  
      @Override
      @SuppressWarnings("unused")
      public ZPEType run(final HashMap<String, ZPEType> parameters, final ZPEObject parent) {
          // Four-digit year as text.
          return ((DateObject)parent).getIt("yyyy");
      }
  
      @Override
      public int getRequiredPermissionLevel() {
          return 0;
      }
  
      @Override
      public String getName() {
          return "year";
      }
  
      @Override
      public byte[] returnTypes() {
          return new byte[] {119};
      }
  }

  private static final class time_Command implements ZPEObjectNativeMethod {
      @Override
      public String[] getParameterNames() {
          return new String[]{};
      }
  
      @Override
      public String[] getParameterTypes() {
          return new String[]{};
      }
  
      @Override
      @SuppressWarnings("unused")
      public ZPEType run(final HashMap<String, ZPEType> parameters, final ZPEObject parent) {
          // Unlike the field accessors, this returns a number: the milliseconds since the epoch
          // from Date.getTime, independent of time zone.
          return new ZPENumber(((DateObject)parent).date.getTime());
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
          return new byte[] {120};
      }
  }

  private static final class _beautify_Command implements ZPEObjectNativeMethod {
      @Override
      public String[] getParameterNames() {
          return new String[]{};
      }
  
      @Override
      public String[] getParameterTypes() {
          return new String[]{};
      }
  
      @Override
      @SuppressWarnings("unused")
      public ZPEType run(final HashMap<String, ZPEType> parameters, final ZPEObject parent) {
          // Gives the same text as toString, following the default time zone.
          return new ZPEString(((DateObject)parent).date.toString());
      }
  
      @Override
      public int getRequiredPermissionLevel() {
          return 0;
      }
  
      @Override
      public String getName() {
          return "_beautify";
      }
  
      @Override
      public byte[] returnTypes() {
          return new byte[] {119};
      }
  }

  /**
   * Orders the parent's date against another DateObject: 1 if the parent is later, -1 if earlier,
   * 0 if the instants are equal.
   */
  private static final class compare_date_Command implements ZPEObjectNativeMethod {
      @Override
      public String[] getParameterNames() {
          return new String[]{"date"};
      }
  
      @Override
      public String[] getParameterTypes() {
          return new String[]{"string"};
      }
  
      @Override
      @SuppressWarnings("unused")
      public ZPEType run(final HashMap<String, ZPEType> parameters, final ZPEObject parent) throws IncorrectDataTypeException {
          if(parameters.get("date") instanceof DateObject){
              Date d1 = ((DateObject)parent).date;
              Date d2 = ((DateObject)parameters.get("date")).date;
              // after, before and equals on Date all compare the millisecond values, so dates that
              // differ only by milliseconds still order as 1 or -1.
              if(d1.after(d2)){
                  return new ZPENumber(1);
              }
              else if(d1.before(d2)){
                  return new ZPENumber(-1);
              }
              else if(d1.equals(d2)){
                  return new ZPENumber(0);
              }
              else{
                  return new ZPEBoolean(false);
              }
          }
          else{
              // As with date_diff, a non-DateObject argument fails with an
              // IncorrectDataTypeException for argument 1.
              throw new IncorrectDataTypeException("DateObject", "compare_date", "1");
          }
      }
  
      @Override
      public int getRequiredPermissionLevel() {
          return 0;
      }
  
      @Override
      public String getName() {
          return "compare_date";
      }
  
      @Override
      public byte[] returnTypes() {
          return new byte[] {120, 121};
      }
  }

  /**
   * Returns this instance itself, so whoever holds the result shares its date and sees later
   * set_date or set_to_now changes.
   */
  @Override
  public ZPEType copyOfMe() {
      return this;
  }
}
