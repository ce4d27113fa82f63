package com.miterio.cgpushsdk;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import com.miterio.core.util.HexCodec;
import com.miterio.crypto.KeyManager;
import com.miterio.crypto.OtpGenerator;

/**
 * The mOTP token of this device. The device ID and serial number are made once and kept on the
 * device, encrypted with the KeyManager's key; one token serves the device. OTPs are HMAC-SHA1
 * values of {@link OtpGenerator} keyed with the IK followed by the device ID, the two values the
 * GSS server holds after registration.
 */
public class MotpEngine {
    public static final String DEVICE_FILE = "MOTPDEV";

    public Context context;
    public KeyManager keyManager;
    public String ik;
    /** device ID and serial number, once read or made */
    public String[] device;

    public MotpEngine(Activity activity, KeyManager keyManager) {
        this.context = activity;
        this.keyManager = keyManager;
    }

    /**
     * Luhn sum of the IK's digits; the last digit of a valid IK makes it a multiple of 10.
     *
     * @return the sum, or -1 when the IK holds a character that is no digit
     */
    public long computeIkCheck(String ik) {
        long sum = 0;
        for (int i = 0; i < ik.length(); i++) {
            int d = Character.digit(ik.charAt(ik.length() - 1 - i), 10);
            if (d < 0) {
                return -1;
            }
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum;
    }

    public void setIk(String ik) {
        this.ik = ik;
    }

    /** Reads the device's token data, making it on first use. */
    public void init() throws IOException {
        readDevice(true);
    }

    /** @return the token's serial number, or null when it cannot be read or made */
    public String getSn() {
        try {
            return readDevice(true)[1];
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @param create whether to make the token data when the device has none yet
     * @return the device ID, or null when there is none or it cannot be read
     */
    public String getDeviceId(boolean create) {
        try {
            String[] data = readDevice(create);
            return data == null ? null : data[0];
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** @return the device ID of the registered token, or null when there is none */
    public String getMotpDeviceId() {
        return getDeviceId(false);
    }

    /**
     * Time-based OTP (RFC 6238: 30-second steps, 6 digits).
     *
     * @param stepOffset time steps added to the current one
     */
    public String generateOtp(int stepOffset) throws IOException {
        long step = System.currentTimeMillis() / 30000L + stepOffset;
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        new DataOutputStream(msg).writeLong(step);
        return OtpGenerator.generateOtp(ik.getBytes("UTF-8"), readDevice(true)[0].getBytes("UTF-8"),
                msg.toByteArray(), -1, 6);
    }

    /**
     * RFC 6287 OCRA value for a suite with HMAC-SHA1 and a question, optionally a time step
     * (e.g. OCRA-1:HOTP-SHA1-6:QA64-T30S). The question's bytes fill the 128-byte Q field.
     */
    public String generateOcraOtp(String suite, String question) throws IOException {
        String[] parts = suite.split(":");
        int digits = Integer.parseInt(parts[1].substring(parts[1].lastIndexOf('-') + 1));
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(msg);
        out.write(suite.getBytes("UTF-8"));
        out.write(0);
        for (String input : parts[2].split("-")) {
            if (input.charAt(0) == 'Q') {
                byte[] q = new byte[128];
                byte[] given = question.getBytes("UTF-8");
                System.arraycopy(given, 0, q, 0, given.length);
                out.write(q);
            } else if (input.charAt(0) == 'T') {
                char unit = input.charAt(input.length() - 1);
                long seconds = Long.parseLong(input.substring(1, input.length() - 1))
                        * (unit == 'H' ? 3600 : unit == 'M' ? 60 : 1);
                out.writeLong(System.currentTimeMillis() / 1000L / seconds);
            }
        }
        return OtpGenerator.generateOtp(ik.getBytes("UTF-8"), readDevice(true)[0].getBytes("UTF-8"),
                msg.toByteArray(), -1, digits);
    }

    /** @return {device ID, serial number}; null when there is none and create is false */
    private String[] readDevice(boolean create) throws IOException {
        if (device != null) {
            return device;
        }
        try (InputStream in = context.openFileInput(DEVICE_FILE)) {
            byte[] data = new byte[in.available()];
            in.read(data);
            byte[] plain = keyManager.decrypt(data);
            if (plain == null) {
                throw new IOException("device data unreadable");
            }
            device = new String(plain, "UTF-8").split(",");
            return device;
        } catch (FileNotFoundException e) {
            if (!create) {
                return null;
            }
        }
        SecureRandom random = new SecureRandom();
        byte[] id = new byte[8];
        random.nextBytes(id);
        String sn = String.format("%012d", (random.nextLong() >>> 1) % 1000000000000L);
        String[] made = {HexCodec.bytesToHex(id), sn};
        try (FileOutputStream out = context.openFileOutput(DEVICE_FILE, Context.MODE_PRIVATE)) {
            out.write(keyManager.encrypt((made[0] + "," + made[1]).getBytes("UTF-8")));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        device = made;
        return device;
    }
}
