package com.welnotix.twid.store;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * One certificate filter: "key=value" items joined by '|', keys sn, class, issuer and subject
 * (the last two full DNs, e.g. "issuer=CN=TWCA,O=TW|sn=1A2B"). A DN's components are matched one
 * by one and its length must match in full matching.
 */
public final class CertFilter {
  public final String source;
  public boolean valid;
  public String serialNumber;
  public String certClass;
  public List<String> issuers = new ArrayList<>();
  public List<String> subjects = new ArrayList<>();
  public int issuerLength;
  public int subjectLength;

  public CertFilter(String source) throws ParseException {
    this.source = source;
    int offset = 0;
    for (String item : source.split("\\|")) {
      int eq = item.indexOf('=');
      if (eq <= 0) {
        throw new ParseException("invalid filter item: " + item, offset);
      }
      String key = item.substring(0, eq).trim().toLowerCase();
      String value = item.substring(eq + 1).trim();
      switch (key) {
        case "sn":
          serialNumber = value.toUpperCase();
          break;
        case "class":
          certClass = value;
          break;
        case "issuer":
          issuers = components(value);
          issuerLength = value.length();
          break;
        case "subject":
          subjects = components(value);
          subjectLength = value.length();
          break;
        default:
          throw new ParseException("unknown filter key: " + key, offset);
      }
      offset += item.length() + 1;
    }
    valid = serialNumber != null || certClass != null || !issuers.isEmpty() || !subjects.isEmpty();
  }

  private static List<String> components(String dn) {
    List<String> parts = new ArrayList<>();
    for (String part : dn.split("(?<!\\\\),")) {
      if (part.trim().length() > 0) {
        parts.add(part.trim());
      }
    }
    return parts;
  }
}
