/*
 * Exposes four cryptography functions to ZPE scripts under the module name Cryptography: string
 * encryption and decryption, and whole-file encryption and decryption. Each command turns its
 * arguments into strings, passes the password or key through HelperFunctions.padString, and hands
 * the real work to HelperFunctions and FileHelperFunctions. The file commands report their outcome
 * as numbers and need permission level 4. The string commands return text, fall back to an empty
 * string on any failure and need level 0.
 */
package solnotra.zpe.core.modules;

import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class CryptographyModule extends ZPEModule {

  public CryptographyModule() {
    super("Cryptography");
    addMethod(this, "aes_encrypt", new aes_encrypt_Command());
    addMethod(this, "aes_decrypt", new aes_decrypt_Command());
    addMethod(this, "file_encrypt", new file_encrypt_Command());
    addMethod(this, "file_decrypt", new file_decrypt_Command());
  }

  @Override
  public String getModuleDescription() {
    return "This module provides functions to encrypt and decrypt files and strings as well as other general cryptography functions.";
  }

    static class file_encrypt_Command implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
      // A null argument array yields null rather than a status number; otherwise the first three
      // arguments are read by index.
      if (parameters == null) {
        return null;
      }

      String path = parameters[0].toString();
      String newPath = parameters[1].toString();

      String password = parameters[2].toString();
      // The password goes through padString with a target of 16 before it is used as the key.
      password = HelperFunctions.padString(password, 16);

      File f = new File(path);

      // Status codes: -1 when the source path does not exist, 0 when reading, encrypting or
      // writing throws, 1 on success. For example a missing input.txt gives -1 and nothing is
      // written.
      if (!f.exists()) {
        return new ZPENumber(-1);
      }

      // Any exception from these three steps is swallowed and reported as 0, so the script sees
      // only the code and no message.
      try {
        byte[] content = FileHelperFunctions.readFile(f.getAbsolutePath());
        byte[] encrypted = HelperFunctions.writeEncryptedObject(content, password);
        FileHelperFunctions.writeByteFile(newPath, encrypted);
      } catch (Exception e) {
        return new ZPENumber(0);
      }
      return new ZPENumber(1);
    }

    @Override
    public String manualHeader() {
      return "file_encrypt ({string} filepath, {string} new_path, {string} password)";
    }

    @Override
    public String manualEntry() {
      return "Encrypts a file, __filepath__ using ZPE-based encryption and saves it at __new_path__. -1 means that the file doesn't exist, 0 means there was a non-specified error and 1 means success.";
    }

    @Override
    public int permissionLevel() {
      return 4;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{120};
    }
    /**
     * Three arguments are expected: source path, destination path and password.
     */
    public int MinimumParameters(){
      return 3;
    }

    @Override
    public String version() {
      return "1.0";
    }
  }

  static class file_decrypt_Command implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
      if (parameters == null) {
        return null;
      }

      String path = parameters[0].toString();
      String newPath = parameters[1].toString();
      String password = parameters[2].toString();
      password = HelperFunctions.padString(password, 16);

      File f = new File(path);

      // Unlike file_encrypt, a missing source file raises a runtime exception instead of returning
      // -1.
      if (!f.exists()) {
        throw new ZPERuntimeException("File does not exist.");
      }

      try {
        byte[] content = FileHelperFunctions.readFile(f.getAbsolutePath());
        // If decryption throws or the result is not a byte array, the catch below returns 0.
        byte[] decrypted = (byte[]) HelperFunctions.readEncryptedObject(content, password);

        FileHelperFunctions.writeByteFile(newPath, decrypted);
      } catch (Exception e) {
        return new ZPENumber(0);
      }
      return new ZPENumber(1);
    }

    @Override
    public String manualHeader() {
      return "file_decrypt ({string} filepath, {string} new_path, {string} password)";
    }

    @Override
    public String manualEntry() {
      return "Decrypts a file, __filepath__, that was encrypted using ZPE-based encryption and saves it to __new_path__.";
    }

    @Override
    public int permissionLevel() {
      return 4;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{120};
    }

    public int MinimumParameters(){
      return 3;
    }

    @Override
    public String version() {
      return "1.0";
    }
  }

  /**
   * A non-static inner class, so each instance is tied to the CryptographyModule whose constructor
   * created it.
   */
  class aes_encrypt_Command implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
      if (parameters == null) {
        return null;
      }

      String message = parameters[0].toString();
      String cipher = parameters[1].toString();

      int rounds = 0;
      // An optional third argument sets the number of rounds, parsed from its string form; zero or
      // a negative value selects the overload without a rounds count.
      if(parameters.length > 2){
       rounds = HelperFunctions.stringToInteger(parameters[2].toString());
      }

      // Keys are measured in UTF-8 bytes: a short key such as "secret" (6 bytes) goes through
      // padString with 16, while a key of 32 or more bytes is used unchanged.
      if (cipher.getBytes(StandardCharsets.UTF_8).length < 32) {
        cipher = HelperFunctions.padString(cipher, 16);
      }

      try {
        if(rounds>0) {
          // The same key string is passed as both of the first two arguments to
          // HelperFunctions.encrypt.
          return ZPEString.newStr(HelperFunctions.encrypt(cipher, cipher, message, rounds));
        }else{
          return ZPEString.newStr(HelperFunctions.encrypt(cipher, cipher, message));
        }
      } catch (Exception e) {
        // An empty string is the only failure signal, so a caller cannot tell an error apart from
        // an empty result.
        return ZPEString.newStr("");
      }
    }

    @Override
    public String manualHeader() {
      return "aes_encrypt ({string} message, {string} cipher_text)";
    }

    @Override
    public String manualEntry() {
      return "Returns an AES encrypted message.";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{119};
    }

    public int MinimumParameters(){
      return 2;
    }

    @Override
    public String version() {
      return "1.0";
    }
  }

  class aes_decrypt_Command implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
      if (parameters == null) {
        return null;
      }

      String message = parameters[0].toString();
      String cipher = parameters[1].toString();
      int rounds = 0;
      if(parameters.length > 2){
        rounds = HelperFunctions.stringToInteger(parameters[2].toString());
      }

      // Uses the same padding rule as aes_encrypt, so the key that encrypted a message turns into
      // the same padded key here.
      if (cipher.getBytes(StandardCharsets.UTF_8).length < 32) {
        cipher = HelperFunctions.padString(cipher, 16);
      }

      try {
        if(rounds>0) {
          return ZPEString.newStr(HelperFunctions.decrypt(cipher, cipher, message, rounds));
        }else{
          return ZPEString.newStr(HelperFunctions.decrypt(cipher, cipher, message));
        }
      } catch (Exception e) {
        // Any exception during decryption returns an empty string instead of propagating to the
        // script.
        return ZPEString.newStr("");
      }
    }

    @Override
    public String manualHeader() {
      return "aes_decrypt ({string} message, {string} cipher_text)";
    }

    @Override
    public String manualEntry() {
      return "Returns an decrypted AES message.";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{119};
    }

    public int MinimumParameters(){
      return 2;
    }

    @Override
    public String version() {
      return "1.0";
    }
  }

}
