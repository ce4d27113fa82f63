package com.welnotix.twid.model.type;

/**
 * An enum stored in the database by its code.
 */
public interface CodedEnum {
  int getCode();
}
