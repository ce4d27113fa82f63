/*
 * Exposes naming values and byte transforms backed by TWCANamingMembers, loading its native
 * library in the constructor when the members object reports it is not yet loaded. Each method
 * delegates to the members object and throws IllegalStateException if the members field is null.
 */
package com.welnotix.twid.keys;

import android.util.Log;

import com.welnotix.TWCANamingMembers;

import javax.inject.Inject;
import javax.inject.Singleton;

import app.util.NativeLoader;

@Singleton
public final class TwcaNamingProvider implements NamingProvider {

  public TWCANamingMembers members;

  @Inject public TwcaNamingProvider() {
    members = new TWCANamingMembers();

    // Load failures are only logged, so construction still succeeds and loaded stays false.
    if (!members.loaded) {
      try {
        NativeLoader.loadLibrary("namingmenbers");
        members.loaded = true;
      } catch (Exception e) {
        Log.d("TWCA", "load Exception," + e.getMessage());
      }
    }
  }

  @Override public String getNamingM2() {
    if (members == null) {
      throw new IllegalStateException("lib 未初始化");
    }
    return members.getM2();
  }

  @Override public byte[] processPrimary(byte[] keysetBuffer) {
    if (members == null) {
      throw new IllegalStateException("lib 未初始化");
    }
    // Passes the buffer straight to doC1; processSecondary does the same with doC2.
    return members.doC1(keysetBuffer);
  }

  @Override public String getNamingM3() {
    if (members == null) {
      throw new IllegalStateException("lib 未初始化");
    }
    return members.getM3();
  }

  @Override public byte[] processSecondary(byte[] kipBuffer) {
    if (members == null) {
      throw new IllegalStateException("lib 未初始化");
    }
    return members.doC2(kipBuffer);
  }

  @Override public String getNamingM4() {
    if (members == null) {
      throw new IllegalStateException("lib 未初始化");
    }
    return members.getM4();
  }

  @Override public byte[] getNamingM6Bytes() {
    if (members == null) {
      throw new IllegalStateException("lib 未初始化");
    }
    // Asks for 8 bytes; KeySetParser uses this value as the DESede IV, which is one 8-byte block.
    return members.getM6(8);
  }
}
