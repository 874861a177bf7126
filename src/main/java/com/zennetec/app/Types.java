/*
 * Maps ten numeric type tags (i8 through f64) to a byte width, a float flag and a signed flag, and
 * uses these to turn text values into little-endian bytes, read raw bytes back, compare two values
 * of one type, render a read value as a display row in JSON, and parse address input. The three
 * maps are filled once in the static block, and every other method looks the type up in them. Only
 * pack runs check first, so the other methods expect a known tag.
 */
package com.zennetec.app;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 纯 JVM 数值辅助工具：类型元数据 + 值格式化与比较。
 */
public final class Types {

    private Types() {}

    /**
     * The key set of SIZE is the set of valid type tags that check accepts.
     */
    public static final Map<String, Integer>  SIZE   = new HashMap<>();
    public static final Map<String, Boolean> FLOAT  = new HashMap<>();
    public static final Map<String, Boolean> SIGNED = new HashMap<>();

    static {
        String[] names = {"i8","u8","i16","u16","i32","u32","i64","u64","f32","f64"};
        int[]    sizes = {1,1,2,2,4,4,8,8,4,8};
        boolean[] isFloat = {false,false,false,false,false,false,false,false,true,true};
        // f32 and f64 are marked signed, but every comparison tests FLOAT first, so that flag is
        // not used for them.
        boolean[] isSigned = {true,false,true,false,true,false,true,false,true,true};
        for (int i = 0; i < names.length; i++) {
            SIZE.put(names[i], sizes[i]);
            FLOAT.put(names[i], isFloat[i]);
            SIGNED.put(names[i], isSigned[i]);
        }
    }

    // ================= 编解码 =================

    public static void check(String type) throws EngineException {
        if (!SIZE.containsKey(type)) throw new EngineException("未知类型: " + type);
    }

    public static byte[] pack(String type, String value) throws EngineException {
        check(type);
        int n = SIZE.get(type);
        try {
            ByteBuffer bb = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
            if (FLOAT.get(type)) {
                double d = Double.parseDouble(value.trim());
                if (n == 4) bb.putFloat((float) d); else bb.putDouble(d);
            } else {
                String s = value.trim().toLowerCase();
                // Hex and plain decimal are parsed as unsigned, so u64 input up to
                // 18446744073709551615 fits; only a leading minus goes through signed parsing.
                long v = s.startsWith("0x")
                        ? Long.parseUnsignedLong(s.substring(2), 16)
                        : s.startsWith("-") ? Long.parseLong(s) : Long.parseUnsignedLong(s);
                // The narrowing casts keep only the low bytes, so out-of-range input wraps instead
                // of failing. For example, "300" as u8 becomes 300 & 0xFF = 44, and "-1" as u8
                // becomes 0xFF.
                switch (n) {
                    case 1: bb.put((byte) v); break;
                    case 2: bb.putShort((short) v); break;
                    case 4: bb.putInt((int) v); break;
                    default: bb.putLong(v);
                }
            }
            return bb.array();
        } catch (Exception e) {
            // Any parse failure is rethrown as EngineException, including a NumberFormatException
            // for input that is not a number.
            throw new EngineException("数值 " + value + " 不适用于类型 " + type + ": " + e.getMessage());
        }
    }

    /**
     * For f32, the (int) cast drops the sign extension that unpackBits adds.
     */
    public static double unpackFloat(byte[] data, int offset, String type) {
        int n = SIZE.get(type);
        long bits = unpackBits(data, offset, n);
        if (n == 4) return Float.intBitsToFloat((int) bits);
        return Double.longBitsToDouble(bits);
    }

    /** 小端序读取 n 字节并符号扩展为 long（不区分有符号/浮点）。 */
    public static long unpackBits(byte[] data, int offset, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            // Byte i fills bits 8i to 8i+7. For example, the bytes FE FF with n=2 give 0xFFFE.
            v |= ((long) (data[offset + i] & 0xFF)) << (8 * i);
        }
        // 符号扩展到 64 位
        int shift = (8 - n) * 8;
        // With n=2 the shift is 48, so 0xFFFE becomes -2. With n=8 the shift is 0 and the value is
        // unchanged.
        return (v << shift) >> shift;
    }

    // ================= 值比较 =================

    public static boolean valueEquals(byte[] a, int offA, byte[] b, int offB, String type) {
        int n = SIZE.get(type);
        if (FLOAT.get(type)) {
            // Double.compare treats two NaNs as equal and 0.0 as different from -0.0, unlike ==.
            return Double.compare(unpackFloat(a, offA, type), unpackFloat(b, offB, type)) == 0;
        }
        if (!SIGNED.get(type)) {
            return Long.compareUnsigned(unpackBits(a,offA,n), unpackBits(b,offB,n)) == 0;
        }
        return unpackBits(a,offA,n) == unpackBits(b,offB,n);
    }

    public static boolean lessThan(byte[] a, int offA, byte[] b, int offB, String type) {
        int n = SIZE.get(type);
        if (FLOAT.get(type)) {
            // A NaN operand makes this false, and it does the same in greaterThan.
            return unpackFloat(a, offA, type) < unpackFloat(b, offB, type);
        }
        long va = unpackBits(a, offA, n);
        long vb = unpackBits(b, offB, n);
        if (SIGNED.get(type)) {
            return va < vb;
        }
        // Sign extension keeps the unsigned order within one width. For u8, 0x80 becomes 0xFF…80,
        // which still compares above 0x7F.
        return Long.compareUnsigned(va, vb) < 0;
    }

    public static boolean greaterThan(byte[] a, int offA, byte[] b, int offB, String type) {
        int n = SIZE.get(type);
        if (FLOAT.get(type)) {
            return unpackFloat(a, offA, type) > unpackFloat(b, offB, type);
        }
        long va = unpackBits(a, offA, n);
        long vb = unpackBits(b, offB, n);
        if (SIGNED.get(type)) {
            return va > vb;
        }
        return Long.compareUnsigned(va, vb) > 0;
    }

    public static boolean notEquals(byte[] a, int offA, byte[] b, int offB, String type) {
        return !valueEquals(a, offA, b, offB, type);
    }

    // ================= 行格式化（UI 输出） =================

    /**
     * 把一行字节格式化成展示用 JSONObject。
     * data 为原始字节；data 为 null 表示读取失败。
     */
    public static JSONObject formatRow(long address, String type, byte[] data) {
        JSONObject row = new JSONObject();
        // This prints 16 hex digits, and parseAddress reads a 16-digit string back as hex.
        row.put("address", String.format("%016X", address));
        row.put("type", type);

        // Only the first n bytes are used, and a shorter or null buffer produces an error row
        // instead.
        if (data == null || data.length < SIZE.get(type)) {
            row.put("value", JSONObject.NULL);
            row.put("error", "读取失败");
            return row;
        }

        int n = SIZE.get(type);
        long raw = unpackBits(data, 0, n);
        // The mask undoes the sign extension. For i16, the bytes FE FF give raw -2, v 0xFFFE and
        // hex "FFFEh".
        long v; // 截断为类型宽度的无符号位模式
        switch (n) {
            case 1: v = raw & 0xFFL; break;
            case 2: v = raw & 0xFFFFL; break;
            case 4: v = raw & 0xFFFFFFFFL; break;
            default: v = raw;
        }
        row.put("hex", Long.toHexString(v).toUpperCase() + "h");

        if (FLOAT.get(type)) {
            // For float types, dec holds the bit pattern and not the numeric value.
            row.put("dec", v);
            row.put("float", sixDecimals(unpackFloat(data, 0, type)));
        } else {
            // 十进制
            if (SIGNED.get(type)) {
                row.put("dec", raw);
            } else {
                if (n == 8) {
                    // A BigInteger keeps u64 values above Long.MAX_VALUE positive, so raw -1 is
                    // shown as 18446744073709551615.
                    row.put("dec", new BigInteger(Long.toUnsignedString(raw)));
                } else {
                    row.put("dec", v);
                }
            }
            // 按浮点解释同一位模式
            if (n == 4) {
                row.put("float", sixDecimals(Float.intBitsToFloat((int) v)));
            } else {
                // One-, two- and eight-byte integers are viewed as a double. A small pattern such
                // as u8 0x01 gives a subnormal near 4.9e-324, which rounds to 0.0.
                row.put("float", sixDecimals(Double.longBitsToDouble(v)));
            }
        }
        return row;
    }

    /**
     * Rounds the float view to six decimals. A value too large for that keeps all its digits, and
     * NaN or an infinity, which JSON has no number for, is shown as text.
     */
    private static Object sixDecimals(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return String.valueOf(value);
        // The 9e12 bound keeps value × 1,000,000 below about 9e18, inside the long range that
        // Math.round returns.
        return Math.abs(value) < 9e12 ? Math.round(value * 1_000_000) / 1_000_000.0 : value;
    }

    // ================= 地址解析 =================

    /**
     * 把用户输入解析为地址。输入可为数字或形如 0xDEAD / 1234 / 1234h 的字符串
     * （末尾 'h' 表示十六进制）。
     */
    public static long parseAddress(Object input) throws EngineException {
        // longValue truncates a fractional Number.
        if (input instanceof Number) return ((Number) input).longValue();
        String t = String.valueOf(input).trim();
        try {
            // 末尾 h/H 视为十六进制
            boolean hexSuffix = false;
            // The suffix is stripped first, so "0x10h" still parses as 0x10.
            if (t.endsWith("h") || t.endsWith("H")) {
                t = t.substring(0, t.length() - 1);
                hexSuffix = true;
            }
            if (t.startsWith("0x") || t.startsWith("0X")) {
                // Signed parsing limits this to 0x7FFFFFFFFFFFFFFF, and anything larger ends in
                // EngineException.
                return Long.parseLong(t.substring(2), 16);
            }
            // 带 h 后缀，或含 A-F 但不含 0x 的，或 formatRow 打印的 16 位，按十六进制
            if (hexSuffix || (t.matches("(?i)[0-9a-f]+") && (t.length() == 16 || t.matches("(?i).*[a-f].*")))) {
                return Long.parseLong(t, 16);
            }
            return Long.parseLong(t);
        } catch (NumberFormatException e) {
            // A null input turns into the text "null", which fails every parse and ends here.
            throw new EngineException("无法解析地址: " + input);
        }
    }

    // ================= 异常 =================

    public static class EngineException extends Exception {
        /**
         * This checked exception carries every failure from check, pack and parseAddress.
         */
        public EngineException(String m) { super(m); }
    }
}
