package com.welnotix.twid.util;

import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.Arrays;

/**
 * Common utility methods.
 */
public class TwidUtils {
  public static final Logger LOG = LoggerFactory.getLogger(TwidUtils.class);

  /**
   * Join objects in a collection into a single string separated by a delimiter string.
   *
   * @param collection can be a list of Strings or anything where method toString() is informative; cannot be null
   * @param delimiter  string to delimit elements
   * @return joined string
   */
  public static String join(Collection collection, String delimiter) {
    // An empty collection gives "". A null element throws when toString() is called. Example: [a,
    // b, c] with ", " gives "a, b, c".
    if (collection.size() == 0) {
      return "";
    } else {
      final StringBuilder sb = new StringBuilder();
      final Iterator it = collection.iterator();
      Object next = it.next();
      if (next instanceof CharSequence) {
        sb.append(((CharSequence) next));
        while (it.hasNext()) {
          sb.append(delimiter);
          next = it.next();
          if (next instanceof CharSequence) {
            sb.append((CharSequence) next);
          } else {
            sb.append(next.toString());
          }
        }
      } else {
        CharSequence str = next.toString();
        sb.append(str);
        while (it.hasNext()) {
          sb.append(delimiter);
          next = it.next();
          if (next instanceof CharSequence) {
            str = (CharSequence) next;
          } else {
            str = next.toString();
          }
          sb.append(str);
        }
      }
      return sb.toString();
    }
  }

  /**
   * Get number of CPU cores, virtual or actual.
   *
   * @return number of CPU cores
   */
  public static int getCpuCount() {
    // availableProcessors is used from API 17; older versions count the cpuN entries in sysfs
    // instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return Runtime.getRuntime().availableProcessors();
    }
    return countCpuCores();
  }

  public static int countCpuCores() {
    try {
      // Get directory containing CPU info
      final class CpuFilter implements FileFilter {
        /**
         * Accepts cpu0, cpu12 and so on; entries such as cpufreq or cpuidle do not match.
         */
        @Override
        public boolean accept(File pathname) {
          // Check if filename is "cpu", followed by a number
          if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
            return true;
          } else {
            return false;
          }
        }
      }
      File dir = new File("/sys/devices/system/cpu/");
      // listFiles returns null when the directory is missing or unreadable; the resulting
      // exception falls back to 1.
      File[] files = dir.listFiles(new CpuFilter());
      return files.length;
    } catch (Exception e) {
      // Default to return 1 core
      return 1;
    }
  }

  /**
   * Return if an ID String is valid Taiwan ID.
   *
   * @param id a candidate ID string
   * @return true if the string contains a valid Taiwan ID
   */
  public static boolean isValidId(String id) {
    boolean result = false;
    // Checks shape only: one letter followed by nine digits, for example A123456789. The length
    // check plus the start and end positions require a full match.
    if (id != null && id.length() == 10) {
      Matcher matcher = Pattern.compile("[a-zA-Z][0-9]{9}").matcher(id);
      if (matcher.find() && matcher.start() == 0 && matcher.end() == id.length()) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Reverse the byte array.
   *
   * @param bytes data to be reversed
   * @return reversed bytes
   */
  public static byte[] reverseBytes(byte[] bytes) {
    return Arrays.reverse(bytes);
  }

  /**
   * Mask the 5th, 6th and 7th characters of a string.
   *
   * @param src an input string
   * @return null if the input is null, or a masked
   * string if not null
   */
  public static String maskMiddle(String src) {
    String target = null;
    if (src != null) {
      char ca[] = src.toCharArray();
      // Masks indexes 4 to 6; shorter strings are masked only as far as they reach. Example:
      // 0912345678 becomes 0912***678, and abcde becomes abcd*.
      for (int i = 4; i <= 6; i++) {
        if (i < ca.length) {
          ca[i] = '*';
        } else {
          break;
        }
      }
      target = new String(ca);
    }
    return target;
  }

  /**
   * Format a Date as Chinese date string in format yyyy年MM月dd日.
   *
   * @param target a Date object
   * @return formatted Chinese date in string format
   */
  public static String formatChineseDate(Date target) {
    // Uses the default locale and time zone, unlike formatTaipei.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
    return sdf.format(target);
  }

  /**
   * Format a Date as Taipei datetime string in format yyyyMMddHHmmss.
   *
   * @param target a Date object
   * @return formatted Taipei datetime in string format
   */
  public static String formatTaipei(Date target) {
    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN);
    // A fixed zone keeps the output independent of the device's time zone setting.
    fmt.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
    return fmt.format(target);
  }

  /**
   * Parse Taipei datetime String in format yyyyMMddHHmmss into corresponding Date.
   *
   * @param taipeiStr Taipei datetime in string format
   * @return a parsed Date
   * @throws ParseException
   */
  public static Date parseTaipei(String taipeiStr) throws ParseException {
    // A new formatter is created per call because a shared SimpleDateFormat is not thread-safe.
    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN);
    fmt.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
    // The parser is lenient by default and reads only a leading prefix, so trailing text is
    // ignored.
    return fmt.parse(taipeiStr);
  }

  /**
   * Uppercases the first letter at the start and after each whitespace run; other characters are
   * kept. Null or empty input is returned unchanged. Example: "1st place" becomes "1St Place".
   */
  public static String capitalizeWords(String value) {
    if (TextUtils.isEmpty(value)) {
      return value;
    } else {
      final char[] c = value.toCharArray();
      final StringBuilder sb = new StringBuilder();
      boolean capitalizeNext = true;
      for (char ch : c) {
        if (capitalizeNext && Character.isLetter(ch)) {
          sb.append(Character.toUpperCase(ch));
          capitalizeNext = false;
        } else {
          if (Character.isWhitespace(ch)) {
            capitalizeNext = true;
          }
          sb.append(ch);
        }
      }
      return sb.toString();
    }
  }

}
