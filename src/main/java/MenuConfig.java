/**
* Reads menu entries and score settings from the application descriptor.
* <p>
* The menu entries are read once and kept in static attributes.
*/
public final class MenuConfig
{
    /** Flag to know whether the app descriptor information has 
    * been read or not. */
    private static boolean loaded = false;

    private static int entryCount = 0;
    private static String[] menuNames = new String[5];
    private static String[] messages = new String[5];
    private static String[] urls = new String[5];
    
    /** Current state of the pseudorandom generator. */
    private static int randomState = 0;

    /** Number of chars that can appear in a scrambled String. */
    private static final int alphabetLength = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".length();

    public static int getEntryCount()
    {
        loadEntries();
        return entryCount;
    }

    public static String getMenuName(int index)
    {
        loadEntries();
        if (index >= 0 && index < entryCount) return menuNames[index];

        return null;
    }

    public static String getMessage(int index)
    {
        loadEntries();
        if (index >= 0 && index < entryCount) return messages[index];

        return null;
    }

    public static String getUrl(int index)
    {
        loadEntries();
        if (index >= 0 && index < entryCount) return urls[index];

        return null;
    }

    /**
    * Accesses the application descriptor properties and caches the info.
    */
    private static void loadEntries()
    {
        if (!loaded)
        {
            while (entryCount < 5)
            {  
                String idx = "" + entryCount;
                
                String menu = readProperty(idx + "-Menu");
                String text = readProperty(idx + "-Message");
                String url = readProperty(idx + "-URL");
                
                if (menu == null || text == null || url == null) break;
                
                menuNames[entryCount] = menu;
                messages[entryCount] = text;
                urls[entryCount] = url;
                entryCount++;
            }
            
            loaded = true;
        }
    }

    /**
    * Returns if there is an URL for the scores in the jad.
    *
    * @return  True if the URL is set, false otherwise.
    */
    public static boolean hasScoreUrl()
    {
        if (readProperty("Scores-URL") != null)
        { 
            return true; 
        }
        
       return false;
    }

    /**
    * Requests the scores from the server with operation "0".
    *
    * @return The server response split at ';'. Null if error.
    */
    public static String[] fetchScores(String nickname, String code, int difficulty, int points)
    {
        return fetchScoresFromServer("0", nickname, code, difficulty, points);
    }

    /**
    * Sends a scrambled request to the Scores-URL of the descriptor.
    *
    * @return The server response split at ';'. Null if no URL is set or on error.
    */
    private static String[] fetchScoresFromServer(String operation, String nickname, String code, int difficulty, int points)
    { 
      
      String scoreUrl = null;
      
      if ((scoreUrl = readProperty("Scores-URL")) != null)
      {        
        try
        {
          return GameText.split(new String(Clock.download(scoreUrl + "auth=" + encode(operation + ';' + nickname + ';' + code + ';' + getJarCode() + ';' + difficulty + ';' + points), null)), ';');            
        }
        catch (Exception error)
        {
        }
      }      
      return null;
    }

    /**
    * Obtains the value of a descriptor property, solving all indirections and 
    * escaping.
    * @param  propertyName Property whose value is to be read.
    * @return              The property value. Null if not found.
    */
    private static String readProperty(String propertyName)
    {
        String initialValue = AppLink.midlet.getAppProperty(propertyName);
        return decodeProperty(initialValue);
    }

    /**
    * Analyzes an input text, solving indirections and escaping, that is, resolving 
    * the prefixes specified.
    * @param   inputString Property value read.
    * @return              The property value with the indirections and escaping. 
    *                      Null if not found.
    */
    private static String decodeProperty(String inputString)
    {
        try
        {
            // Trim the whitespaces
            if (inputString != null && (inputString = inputString.trim()).length() != 0)
            {
                // Check if the text has the minimum length to hold a prefix
                // (4 characters)
                if (inputString.length() > 4)
                {
                  String prefix;
                  String value;                
                  prefix = inputString.substring(0, 4).toLowerCase();
                  value = inputString.substring(4).trim();
                  
                  // Solve String indirection: the nth entry of the string table
                  if (prefix.equals("str:"))
                  {
                      return decodeProperty(GameText.loadStrings("")[Integer.parseInt(decodeProperty(value))]);
                  }
                  
                  // Unscramble the obfuscated String
                  else if (prefix.equals(""))
                  {
                      return decodeProperty(decode(value));
                  }
                  
                  // Solve the property Name indirection
                  else if (prefix.equals("ref:"))
                  {
                      return decodeProperty(readProperty(decodeProperty(value)));
                  }
                  
                  // Otherwise ignore any prefix
                  else
                  { 
                      return inputString;
                  }
                }
                
                // If no prefix, return the string
                else
                {  
                    return inputString;
                }
            }
        }
        catch (Exception error)
        {
        }
        
        // Property not found
        return null;
    }
    
    /**
    * Reads the Jar code from the descriptor.
    *
    * @return  The Jar code, scrambled together with the IMEI digits. Blank if not found.
    */
    private static String getJarCode()
    {        
        String jarCode;
        
        // Obtain the jar code and scramble it with the IMEI digits
        if ((jarCode = readProperty("Jar-Code")) != null && jarCode.startsWith(""))
        {
            return encode(jarCode + readImei());
        }
        
        // Return jar code
        else if (jarCode != null)
        {
            return jarCode;
        }
            
        // If not found, return blank text
        else
        {
            return "";
        }
    }    
    
    /**
    * Obtains the last 5 digits of the device's IMEI.
    *
    * @return The last 5 digits of the device's IMEI. 0 if not available or on error.
    */
    private static int readImei()
    {    
        try
        {
            String imei = null;
            
            // Try to obtain the IMEI
            if ((imei = System.getProperty("phone.imei")) != null
                || (imei = System.getProperty("device.imei")) != null
                || (imei = System.getProperty("com.nokia.imei")) != null)
            {
                // Extract the last 5 digits
                if (imei.length() > 5)
                {
                    imei = imei.substring(imei.length() - 5);
                }
                return Integer.parseInt(imei);
            }
        }
        catch (Exception error)
        {
        }
        
        return 0;
    }
    
    /**
    * Scrambles a given text with the pseudorandom sequence.
    *
    * @param  cleartext The String to scramble.
    * @return The scrambled text.
    */
    private static String encode(String cleartext)
    {
      byte[] response = new byte[cleartext.length() * 3 + 2];
      int character;
      int position;
      byte[] encondedValue;

      // The first and second bytes hold the pass ID.
      /*  The first char is always taken from the upper half of the alphabet,
      which is what decode checks for. */
      position = alphabetLength / 2 + nextRandom() % alphabetLength / 2;
      response[0] = (byte) ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(position));
      response[1] = (byte) ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(nextRandom()));

      // Scramble the characters from last to first
      int i = 0;
      for (int height = cleartext.length(); --height >= 0;)
      {
          // Find the next char to encrypt
          character = cleartext.charAt(height);

          // Encrypt the char
          character = (int) (character ^ advanceRandom());

          // Cipher the value into 3 chars to avoid serialization problems
          encondedValue = encodeTriple((short) character);

          // Store the encrypted character
          response[2 + i + 0] = encondedValue[0];
          response[2 + i + 1] = encondedValue[1];
          response[2 + i + 2] = encondedValue[2];

          // Increment array pointer
          i += 3;
      }

      return new String(response);
    }

    /**
    * Unscrambles a given obfuscated text.
    *
    * @param  encondedText The encrypted text.
    * @return The result String. Null if the text is not scrambled.
    */
    private static String decode(String encondedText)
    {
        int passID;
        int character;
        char[] response;
        int index;

        // Find the pass ID for the first char
        passID = "".indexOf(encondedText.charAt(0));

        // Use the generator with a pass-specific seed
        setSeed("".indexOf(encondedText.charAt(1)));

        // If the first char was not encrypted, it is a regular text
        if (passID < alphabetLength / 2)
        {
            return null;
        }

        response = new char[(encondedText.length() - 2) / 3];

        index = 2;

        for (int height = response.length; --height >= 0;)
        {
            // Find the next char to decrypt
            character = decodeTriple(encondedText.substring(index, index + 3));

            // Undo the scrambling
            character = (int) (character ^ advanceRandom());

            // Increment array pointer
            index += 3;

            //Store the unscrambled character
            response[height] = (char) character;
        }

        // Convert the resulting array to a string
        return new String(response);
    }

    /**
    * Reseeds the generator from the clock.
    *
    * @return A value between 0 and the alphabet length.
    */
    private static int nextRandom()
    {  
      int real = (int) (System.currentTimeMillis() + advanceRandom());
      real = Math.abs(real % alphabetLength);
      setSeed(real);
      return real;
    }

    /**
    * Sets the pseudorandom seed.
    *
    * @param  seed Seed number.
    */
    private static void setSeed(int seed)
    {
        randomState = 1473859260 * seed;

        // Make sure it is positive
        randomState = Math.abs(randomState);
    }

    /**
    * Advances the pseudorandom sequence to the next value.
    *
    * @return The next pseudorandom value.
    */
    private static long advanceRandom()
    {
        randomState = (1664525 * randomState + 1013904223) % 701239857;
        randomState = Math.abs(randomState);
        return randomState;
    }

    /**
    * Encodes the low 16 bits of a number as three alphabet characters.
    *
    * @param  number Number to encode.
    * @return Converted number with the current alphabet.
    */
    private static byte[] encodeTriple(int number)
    {
        // Discard the higher bits
      number = number & 0xFFFF;
      byte response[] = new byte[3];

      // Code the first retrieved byte
      response[0] = (byte) ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt((number / alphabetLength / alphabetLength) % alphabetLength));

      // Code the second retrieved byte
      response[1] = (byte) ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt((number / alphabetLength) % alphabetLength));

      // Code the third retrieved byte
      response[2] = (byte) ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(number % alphabetLength));

      // Return the result
      return response;
    }

    /**
    * Decodes a String of three chars.
    * @param  number Chars to decode.
    * @return        Decoded number.
    */
    private static int decodeTriple(String number)
    {
        return (alphabetLength * alphabetLength * ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(number.charAt(0)))
         + alphabetLength * ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(number.charAt(1)))
         + ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(number.charAt(2))));
    }
}
