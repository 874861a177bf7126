/*
 * Finds and changes values in the memory of another Android process, running commands through
 * SuShell and reading or writing memory either through an optional MemoryAccess backend or through
 * dd on /proc/pid/mem. A caller attaches to a PID, whose start time is recorded so later calls can
 * detect a restarted process. It then starts either an exact-value search or an unknown search
 * that snapshots writable memory, and narrows candidates with refineExact, filterChange and
 * removeResults. Candidates live either as an address list with each address's previous value
 * packed beside it, or, after a filter over snapshots leaves more than MAX_RESULTS, as per-region
 * bitsets over those snapshots. Results can be listed, read, written, edited in bulk or frozen,
 * with a daemon thread rewriting frozen values every 250 ms, and all shared state is guarded by
 * one lock.
 */
package com.zennetec.app;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidEngine implements Engine, AutoCloseable {
    /**
     * MAX_REGION bounds the size of a single mapping searchExact will scan (256 MiB). MAX_RESULTS
     * caps the hits of an exact search and is the count above which filtered results stay as
     * bitmaps. SCAN_CHUNK is the 1 MiB read unit.
     */
    private static final int MAX_REGION = 1 << 28, MAX_RESULTS = 200_000, SCAN_CHUNK = 1 << 20;
    /**
     * Default byte budget for all snapshots of one unknown search, 96 MiB.
     */
    private static final int UNKNOWN_TOTAL_CAP = 96 << 20;
    /**
     * Process names starting with any of these are left out of listProcesses; matching is by
     * prefix, so "com.google.android." covers every name under it.
     */
    private static final String[] SKIP_PROCS = {"com.android.systemui", "com.android.phone",
        "android.process.acore", "com.android.settings", "com.google.android.", "com.miui.home"};
    /**
     * One frozen address: data holds the exact bytes that are rewritten, while type and value are
     * only kept for listFrozen.
     */
    private static class Frozen { String type; double value; byte[] data; }
    /**
     * A run of target memory captured in snapshot, with one slot every step bytes from start; slot
     * i covers snapshot[i*step] onward for the value size. candidates null means every slot is
     * still a candidate, and count and ranks are only valid after index().
     */
    private static class Region {
        long start; int size; int step; byte[] snapshot; BitSet candidates; int count; int[] ranks;

        /** ranks[k] holds the number of candidates before block k of 4096 slots. */
        void index() {
            // Example with candidates at 5, 4100 and 9000: length is 9001, so there are 3 blocks;
            // the first loop gives ranks [0,1,1,1] and the prefix sums turn it into [0,1,2,3].
            count = candidates.cardinality();
            int blocks = (candidates.length() + 4095) / 4096;
            ranks = new int[blocks + 1];
            for (int bit = candidates.nextSetBit(0); bit >= 0; bit = candidates.nextSetBit(bit + 1)) ranks[bit / 4096 + 1]++;
            for (int i = 1; i < ranks.length; i++) ranks[i] += ranks[i - 1];
        }

        /** Returns the slot of the n-th candidate (0-based). */
        int select(int n) {
            int low = 0, high = ranks.length - 1;
            // Finds the last block whose rank does not exceed n; an empty block shares its rank
            // with the block after it, so taking the last one lands on the block that holds the
            // wanted bit. n must be below count.
            while (low < high) { int mid = (low + high + 1) >>> 1; if (ranks[mid] <= n) low = mid; else high = mid - 1; }
            int bit = candidates.nextSetBit(low * 4096);
            // With ranks [0,1,2,3] and n 1, low becomes 1, the scan starts at slot 4096 and
            // returns 4100 with no further steps; at most 4095 extra nextSetBit calls are ever
            // needed.
            for (int left = n - ranks[low]; left > 0; left--) bit = candidates.nextSetBit(bit + 1);
            return bit;
        }
    }
    /**
     * One line of /proc/pid/maps: end is exclusive, and perms holds the rest of the line, starting
     * with the permission letters.
     */
    private static class MapRegion { long start, end; String perms; }

    /**
     * Optional backend for target memory I/O; when the engine has none, readMem and writeMem fall
     * back to shell commands.
     */
    public interface MemoryAccess extends AutoCloseable {
        void attach(long pid) throws Exception;
        void detach() throws Exception;
        byte[] read(long address, int length) throws Exception;
        boolean write(long address, byte[] data) throws Exception;
        JSONObject status();
        /**
         * Backends that cannot switch keep this default, so configureMemory fails for them after
         * it has already detached.
         */
        default void setBackend(String backendId) throws Exception {
            throw new Types.EngineException("内存后端不支持切换");
        }
    }

    /**
     * lock guards every mutable field below; public methods and the freeze thread take it before
     * touching them.
     */
    private final SuShell su; private final MemoryAccess memory; private final int unknownTotalCap; private final Object lock = new Object();
    private long pid = 0; private String name = ""; private String processIdentity = "";
    /**
     * results is null before any search and after an unknown search, with unknownRegions holding
     * the snapshots. Otherwise it is either an address list with prevBits holding each address's
     * last seen value packed by bits(), index for index, or a BitmapResults whose regions carry
     * the old values while prevBits stays empty.
     */
    private List<Long> results = null; private List<Long> prevBits = new ArrayList<>();
    private final List<Region> unknownRegions = new ArrayList<>();
    /**
     * lastType fixes the value size for later filters, listings and editAll until a new search or
     * a reset back to i32.
     */
    private String lastType = "i32"; private boolean lastAligned = true; private boolean closed;
    /**
     * Counters from the most recent search or filter, merged into most JSON replies.
     */
    private ScanInfo scanInfo = new ScanInfo();
    private final Map<Long, Frozen> frozen = new LinkedHashMap<>(); private Thread freezeThread;

    /**
     * Filters start from a copy of the current counters, so counts such as readFailures add up
     * over a search and its later filters until a new search replaces them.
     */
    static class ScanInfo {
        boolean truncated, scopeLimited; long scannedBytes, skippedBytes, unreadableCandidates;
        int readFailures;
        private ScanInfo() {}
        ScanInfo copy() {
            ScanInfo copy = new ScanInfo(); copy.truncated = truncated; copy.scopeLimited = scopeLimited;
            copy.scannedBytes = scannedBytes; copy.skippedBytes = skippedBytes;
            copy.unreadableCandidates = unreadableCandidates; copy.readFailures = readFailures; return copy;
        }
        JSONObject put(JSONObject object) {
            return object.put("truncated", truncated).put("scope_limited", scopeLimited)
                .put("scan_scope", "private_writable").put("scanned_bytes", scannedBytes)
                .put("skipped_bytes", skippedBytes).put("read_failures", readFailures)
                .put("unreadable_candidates", unreadableCandidates);
        }
    }

    AndroidEngine(SuShell su, MemoryAccess memory, int unknownTotalCap) {
        // The budget must hold at least one 8-byte value.
        if (unknownTotalCap < 8) throw new IllegalArgumentException("snapshot budget must fit all types");
        this.su = su; this.memory = memory; this.unknownTotalCap = unknownTotalCap;
    }
    /**
     * With no MemoryAccess, all memory reads and writes go through shell commands.
     */
    public AndroidEngine() { this(new SuShell(), null); }
    public AndroidEngine(MemoryAccess memory) { this(new SuShell(), memory); }
    public AndroidEngine(SuShell su, MemoryAccess memory) { this(su, memory, UNKNOWN_TOTAL_CAP); }

    @Override public JSONObject configureMemory(String backendId) throws Exception {
        synchronized (lock) {
            if (closed) throw new Types.EngineException("内存引擎已关闭");
            if (!backendId.equals("wanmain") && !backendId.equals("snowflake") && !backendId.equals("auto")) throw new Types.EngineException("未知驱动后端: " + backendId);
            if (memory == null) throw new Types.EngineException("驱动后端未配置");
            // Detaching first drops results, snapshots and frozen addresses before the backend
            // changes.
            detach(); memory.setBackend(backendId); return status();
        }
    }
    public SuShell su() { return su; }
    @Override public boolean checkRoot() { return su.available(); }

    @Override public JSONArray listProcesses() throws Exception {
        // The script uses a 4096-byte page when getconf gives no number, reads the first line of
        // each cmdline, turns the resident page count from statm into KiB, and prints pid|name|kib
        // per process.
        SuShell.Result result = su.run("pg=$(getconf PAGE_SIZE 2>/dev/null); case \"$pg\" in ''|*[!0-9]*) pg=4096;; esac; "
            + "for p in /proc/[0-9]*; do n=''; k=''; [ -r \"$p/cmdline\" ] && IFS= read -r n < \"$p/cmdline\"; "
            + "if [ -r \"$p/statm\" ]; then IFS=' ' read -r _sz _rs _rest < \"$p/statm\"; k=$(( ${_rs:-0} * pg / 1024 )); fi; "
            + "case \"$n\" in *\\ :*) n=${n%%:*};; esac; echo \"${p##*/}|$n|$k\"; done",
            30000);
        JSONArray array = new JSONArray();
        for (String line : result.lines) {
            // Lines that do not split into three fields or lack a numeric PID are dropped.
            String[] fields = line.split("\\|", 3); if (fields.length != 3) continue;
            long parsedPid; try { parsedPid = Long.parseLong(fields[0]); } catch (NumberFormatException e) { continue; }
            String processName = fields[1].trim(); if (processName.isEmpty()) continue;
            // Only the part after the last slash is kept, so a path-like name shows as its final
            // component.
            if (processName.contains("/")) processName = processName.substring(processName.lastIndexOf('/') + 1);
            // PIDs 1 to 4 are always hidden.
            if (parsedPid <= 4 || processName.isEmpty()) continue;
            boolean skip = false; for (String prefix : SKIP_PROCS) if (processName.startsWith(prefix)) { skip = true; break; }
            if (skip) continue;
            // A missing or unparsable memory figure is reported as 0 instead of dropping the
            // process.
            long memoryKb = 0; try { memoryKb = Long.parseLong(fields[2].trim()); } catch (NumberFormatException ignored) {}
            JSONObject item = new JSONObject(); item.put("pid", parsedPid); item.put("name", processName); item.put("mem_kb", memoryKb); array.put(item);
        }
        return array;
    }

    @Override public JSONObject attach(long targetPid) throws Exception {
        synchronized (lock) {
            if (closed) throw new Types.EngineException("内存引擎已关闭");
            // PIDs above Integer.MAX_VALUE are rejected as invalid.
            if (targetPid <= 4 || targetPid > Integer.MAX_VALUE) throw new Types.EngineException("无效目标 PID");
            // Detaching first means a failed attach below leaves the engine unattached rather than
            // still bound to the previous process.
            detach();
            SuShell.Result result = su.run("test -d /proc/" + targetPid + " && echo ok", 5000);
            if (result.exitCode != 0 || result.lines.isEmpty() || !result.lines.get(0).equals("ok")) throw new Types.EngineException("进程 " + targetPid + " 不存在或已退出");
            // cmdline separates arguments with NUL bytes; removing them joins the arguments into
            // one string.
            String processName = su.run("cat /proc/" + targetPid + "/cmdline 2>/dev/null | tr -d '\\0'", 5000).joined().trim();
            if (processName.contains("/")) processName = processName.substring(processName.lastIndexOf('/') + 1);
            // The identity is read before the backend attaches, so a process that cannot be
            // confirmed never reaches the backend.
            String identity = readProcessIdentity(targetPid);
            if (memory != null) memory.attach(targetPid);
            // An empty cmdline is shown as "pid:" followed by the number.
            pid = targetPid; processIdentity = identity; name = processName.isEmpty() ? "pid:" + targetPid : processName; resetState();
            return status();
        }
    }
    @Override public JSONObject detach() throws Exception {
        // Frozen addresses are dropped along with results because they only apply to this process.
        synchronized (lock) { pid = 0; name = ""; processIdentity = ""; resetState(); frozen.clear(); if (memory != null) memory.detach(); return new JSONObject().put("ok", true); }
    }
    /**
     * Clears search state only; attachment fields and frozen addresses are cleared separately by
     * the callers that need it.
     */
    private void resetState() { results = null; prevBits = new ArrayList<>(); unknownRegions.clear(); lastType = "i32"; lastAligned = true; scanInfo = new ScanInfo(); }

    @Override public JSONObject status() {
        synchronized (lock) {
            // arch is reported as a fixed string and mem_mb as 0.
            JSONObject process = pid != 0 ? new JSONObject().put("pid", pid).put("name", name).put("arch", "arm64").put("mem_mb", 0) : null;
            // Slots per snapshot use the current lastType size: a 4096-byte region with 4-byte
            // values and step 1 has 4093 slots.
            int unknownSlots = 0; for (Region region : unknownRegions) unknownSlots += Math.max(0, (region.size - Types.SIZE.get(lastType)) / region.step + 1);
            JSONObject output = new JSONObject().put("attached", pid != 0).put("process", process == null ? JSONObject.NULL : process)
                .put("results_count", results != null ? results.size() : 0).put("unknown_slots", unknownSlots)
                .put("frozen_count", frozen.size()).put("last_type", lastType);
            if (memory != null) output.put("driver", memory.status());
            return scanInfo.put(output);
        }
    }

    private void requireAttached() throws Types.EngineException {
        // Called before operations on the target and again before storing scan results, so results
        // read from a process that restarted mid-scan are never installed.
        if (pid == 0) throw new Types.EngineException("尚未附加到进程,请先在首页点击「启动」选择目标");
        try {
            // PID numbers are reused; the recorded start time confirms it is still the same process.
            if (processIdentity.equals(readProcessIdentity(pid))) return;
        } catch (Exception ignored) {}
        // A mismatch or a failed identity read tears down all per-process state, freezes included,
        // and detaches the backend.
        pid = 0; name = ""; processIdentity = ""; resetState(); frozen.clear();
        try { if (memory != null) memory.detach(); } catch (Exception ignored) {}
        throw new Types.EngineException("目标进程已退出、重启或身份无法确认，旧快照和结果已清除，请重新附加");
    }

    private String readProcessIdentity(long target) throws Exception {
        SuShell.Result result = su.run("cat /proc/" + target + "/stat 2>/dev/null", 5000);
        String stat = result.joined().trim();
        // The command name sits in parentheses and may itself contain spaces or ')', so the last
        // ')' marks where the fixed fields begin.
        int close = stat.lastIndexOf(')');
        if (result.exitCode == 0 && close >= 0) {
            // After the command name: the state comes first, the start time is the 20th field.
            String[] remaining = stat.substring(close + 1).trim().split("\\s+");
            // Zombie (Z) and dead (X) processes count as gone.
            if (remaining.length > 19 && !remaining[0].equals("Z") && !remaining[0].equals("X")
                && remaining[19].matches("[0-9]+")) {
                // Example identity: PID 1234 started at tick 56789 gives "1234:56789".
                return target + ":" + remaining[19];
            }
        }
        throw new Types.EngineException("无法确认目标进程启动时间");
    }

    private byte[] readMem(long addr, int count) throws Exception {
        if (memory != null) return memory.read(addr, count);
        // dd with byte-based skip and count reads the exact range, and base64 keeps the binary
        // data intact in text output. The timeout is 20 s up to about 4 MB, then count/200 ms, so
        // 16 MiB allows about 83.9 s.
        SuShell.Result result = su.run("dd if=/proc/" + pid + "/mem iflag=skip_bytes,count_bytes skip=" + addr
            + " count=" + count + " 2>/dev/null | base64", Math.max(20000, count / 200));
        StringBuilder encoded = new StringBuilder();
        for (String line : result.lines) for (char ch : line.toCharArray()) if (!Character.isWhitespace(ch)) encoded.append(ch);
        // A failed read yields an empty array and a partial one a shorter array; callers compare
        // the length with what they asked for rather than catching errors.
        if (encoded.length() == 0) return new byte[0];
        try { return Base64.getDecoder().decode(encoded.toString()); } catch (IllegalArgumentException ignored) { return new byte[0]; }
    }

    private boolean writeMem(long addr, byte[] data) throws Exception {
        if (memory != null) return memory.write(addr, data);
        StringBuilder hex = new StringBuilder("printf '");
        // Each byte becomes a \xNN escape for printf, so the shell command carries only text.
        for (byte one : data) hex.append(String.format("\\x%02x", one));
        hex.append("'");
        // seek_bytes and notrunc write in place at the byte address; success is judged only by
        // dd's exit code.
        return su.run(hex + " | dd of=/proc/" + pid + "/mem oflag=seek_bytes conv=notrunc seek=" + addr
            + " bs=" + data.length + " 2>/dev/null", 15000).exitCode == 0;
    }

    /**
     * index is the position in results, buffer holds the bytes, and offset is where this address's
     * value starts in buffer.
     */
    interface ResultReader { void accept(int index, long address, byte[] buffer, int offset) throws Exception; }

    /**
     * Reads results from index from up to to, grouping addresses that ascend within one 4096-byte
     * page into one read. Example, 4-byte values at 0x1000, 0x1008 and 0x1ff8: one window of 0xffc
     * bytes from 0x1000, with offsets 0, 8 and 0xff8.
     */
    private void readResults(int from, int to, int type, ResultReader reader) throws Exception {
        for (int index = from; index < to;) {
            long blockStart = results.get(index), page = blockStart / 4096;
            // The group ends at the first address that goes backwards or leaves the page.
            int group = index++;
            while (index < to && results.get(index) >= results.get(index - 1) && results.get(index) / 4096 == page) index++;
            int windowSize = (int) (results.get(index - 1) - blockStart) + type;
            byte[] window = readMem(blockStart, windowSize); boolean complete = window.length >= windowSize;
            for (int offset = group; offset < index; offset++) {
                long address = results.get(offset);
                // If the window came back short, each address of a multi-address group is read on
                // its own with offset 0; a single-address group reuses the window, which already
                // starts at its address.
                byte[] source = complete || index == group + 1 ? window : readMem(address, type);
                reader.accept(offset, address, source, complete ? (int) (address - blockStart) : 0);
            }
        }
    }

    private List<MapRegion> writableRegions(long requestedMax, ScanInfo info) throws Exception {
        SuShell.Result maps = su.run("cat /proc/" + pid + "/maps", 20000);
        if (maps.exitCode != 0) throw new Types.EngineException("无法读取目标内存映射");
        List<MapRegion> result = new ArrayList<>();
        for (String line : maps.lines) {
            String[] fields = line.trim().split("\\s+", 2); if (fields.length < 1) continue;
            String[] addresses = fields[0].split("-"); if (addresses.length != 2) continue;
            try {
                // Both range ends are hexadecimal.
                MapRegion region = new MapRegion(); region.start = Long.parseLong(addresses[0], 16); region.end = Long.parseLong(addresses[1], 16);
                region.perms = fields.length > 1 ? fields[1] : "";
                // Mappings without write permission are dropped without being counted as skipped.
                if (region.perms.length() < 4 || region.perms.charAt(1) != 'w') continue;
                // Shared or oversized writable mappings are counted as skipped scope.
                if (region.perms.charAt(3) != 's' && region.end - region.start <= requestedMax) { result.add(region); continue; }
                info.scopeLimited = true; info.skippedBytes += region.end - region.start;
            } catch (NumberFormatException ignored) {}
        }
        return result;
    }

    @Override public JSONObject searchExact(String value, String type, boolean aligned) throws Exception {
        synchronized (lock) {
            requireAttached(); Types.check(type);
            // With aligned, only positions at multiples of the value size from each region's start
            // are tested; otherwise every byte is.
            byte[] needle = Types.pack(type, value); int step = aligned ? Types.SIZE.get(type) : 1;
            List<Long> hits = new ArrayList<>(); ScanInfo info = new ScanInfo(); boolean truncated = false; long scanned = 0;
            for (MapRegion region : writableRegions(MAX_REGION, info)) {
                // carry holds the tail of the previous chunk so values split across two chunks are
                // still found.
                byte[] carry = new byte[0]; long offset = 0;
                while (offset < region.end - region.start) {
                    int count = (int) Math.min(SCAN_CHUNK, region.end - region.start - offset); byte[] data = readMem(region.start + offset, count); scanned += data.length;
                    // A short read counts as a failure and its missing bytes as skipped scope.
                    if (data.length < count) { info.readFailures++; info.scopeLimited = true; info.skippedBytes += count - data.length; }
                    // After an empty read the carry is dropped, since the next chunk is not
                    // contiguous with the old tail.
                    if (data.length == 0) { carry = new byte[0]; offset += count; continue; }
                    byte[] block = carry.length > 0 ? new byte[carry.length + data.length] : data;
                    if (carry.length > 0) { System.arraycopy(carry, 0, block, 0, carry.length); System.arraycopy(data, 0, block, carry.length, data.length); }
                    // blockOffset is where block starts within the region, and at is the first
                    // in-block position at a multiple of step from the region start. Example, step
                    // 4 with 3 carried bytes at offset 1048576: blockOffset is 1048573, at is 3,
                    // so testing resumes at region offset 1048576.
                    long blockOffset = offset - carry.length; int at = (int) ((step - blockOffset % step) % step), found = indexOf(block, needle, at, step);
                    while (found != -1) {
                        // Hits stop at MAX_RESULTS and the scan is marked truncated.
                        hits.add(region.start + blockOffset + found); if (hits.size() >= MAX_RESULTS) { truncated = true; break; }
                        found = indexOf(block, needle, found + step, step);
                    }
                    // The carry is needle.length - 1 bytes, too short to hold a whole match, so no
                    // hit is found twice; after a short read it is cleared because the following
                    // bytes are not contiguous.
                    if (truncated) break; int keep = Math.min(needle.length - 1, block.length); carry = data.length == count ? Arrays.copyOfRange(block, block.length - keep, block.length) : new byte[0]; offset += count;
                }
                if (truncated) break;
            }
            // Confirms the process is still the same before replacing results with the new hits.
            requireAttached();
            // Every hit holds the searched value, so each prevBits entry is the packed needle.
            results = hits; prevBits = new ArrayList<>(); long bits = bits(needle, 0, needle.length); for (int i = 0; i < hits.size(); i++) prevBits.add(bits);
            unknownRegions.clear(); lastType = type; lastAligned = aligned;
            info.truncated = truncated; info.scannedBytes = scanned; scanInfo = info;
            // scanned_mb is rounded to one decimal: 3,670,016 bytes gives 3.5.
            JSONObject output = new JSONObject(); output.put("count", hits.size()); output.put("truncated", truncated); output.put("scanned_mb", Math.round(scanned / 1048576.0 * 10) / 10.0); return scanInfo.put(output);
        }
    }

    /** Returns the first position at or after from, in steps of step, where needle matches completely. */
    private static int indexOf(byte[] data, byte[] needle, int from, int step) {
        if (needle.length == 0 || data.length < needle.length) return -1;
        // Example: with 10 data bytes, a 4-byte needle, from 2 and step 4, only positions 2 and 6
        // are tested.
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i += step) {
            int j = 0; while (j < needle.length && data[i + j] == needle[j]) j++; if (j == needle.length) return i;
        }
        return -1;
    }

    @Override public JSONObject searchUnknown(String type, boolean aligned) throws Exception {
        synchronized (lock) {
            // Snapshots every private writable mapping up to the unknownTotalCap byte budget, and
            // each snapshot slot becomes a candidate.
            requireAttached(); Types.check(type); int size = Types.SIZE.get(type), step = aligned ? size : 1;
            List<Region> regions = new ArrayList<>(); ScanInfo info = new ScanInfo(); long total = 0; int slots = 0;
            // Mappings are not limited by size here; only the total budget bounds the scan.
            for (MapRegion mapped : writableRegions(Long.MAX_VALUE, info)) {
                for (long offset = 0, length = mapped.end - mapped.start; offset + size <= length;) {
                    // Once the budget cannot hold one more value, the rest of this mapping and of
                    // later mappings is counted as skipped.
                    long remaining = unknownTotalCap - total; if (remaining < size) { info.scopeLimited = true; info.skippedBytes += length - offset; break; }
                    // advance is how far offset moves, and it is kept a multiple of step. The read
                    // adds size - step bytes, so the last value starting inside advance is
                    // complete. Example, 1 MiB chunk: with 4-byte values and step 1, advance is
                    // 1048573 and count is 1048576, so the next chunk overlaps by 3 bytes and no
                    // slot is counted twice. With step 4 both are 1048576.
                    int advance = (int) Math.min(SCAN_CHUNK - size + step, Math.min(length - offset, remaining - size + step)); advance = advance / step * step;
                    // With remaining - size + step as the bound on advance, count never exceeds
                    // remaining, so total stays within unknownTotalCap.
                    int count = (int) Math.min(advance + size - step, length - offset);
                    byte[] data = readMem(mapped.start + offset, count); info.scannedBytes += data.length;
                    if (data.length < count) { info.readFailures++; info.scopeLimited = true; info.skippedBytes += count - data.length; }
                    // A read too short to hold one value adds no region, but advance still moves
                    // past it.
                    if (data.length >= size) {
                        // candidates is left null, which marks every slot of the snapshot as a
                        // candidate.
                        Region region = new Region(); region.start = mapped.start + offset; region.size = data.length; region.step = step; region.snapshot = data;
                        // Slots are counted from the bytes actually read, so a short read gives
                        // fewer slots.
                        regions.add(region); total += data.length; slots += (data.length - size) / step + 1;
                    }
                    offset += advance;
                }
            }
            // Installing the snapshots drops any previous results and prevBits.
            requireAttached(); unknownRegions.clear(); unknownRegions.addAll(regions); results = null; prevBits = new ArrayList<>(); lastType = type; lastAligned = aligned;
            scanInfo = info; JSONObject output = new JSONObject(); output.put("slots", slots); output.put("regions", unknownRegions.size());
            output.put("snapshot_mb", Math.round(total / 1048576.0 * 10) / 10.0); return scanInfo.put(output);
        }
    }

    @Override public JSONObject refineExact(String value, String type) throws Exception {
        synchronized (lock) {
            // A null or empty type falls back to lastType; any other type must equal it.
            requireAttached(); String filterType = type == null || type.isEmpty() ? lastType : type; Types.check(filterType);
            if (!filterType.equals(lastType)) throw new Types.EngineException("过滤类型必须与初始搜索一致，请重新搜索以切换类型");
            // After an unknown search the value is matched against the current memory of each
            // snapshot slot.
            byte[] needle = Types.pack(filterType, value); if (results == null) return unknownToExact(needle, filterType);
            if (results instanceof BitmapResults) return filterRegions(null, filterType, needle);
            List<Long> nextResults = new ArrayList<>(); List<Long> nextBits = new ArrayList<>(); int size = Types.SIZE.get(filterType);
            // Every kept address now holds the needle, so its packed bytes become the new previous
            // value.
            long oldBits = bits(needle, 0, size); ScanInfo info = scanInfo.copy();
            readResults(0, results.size(), size, (index, address, data, at) -> {
                // An address that cannot be read is dropped from results and counted.
                if (data.length - at < size) { info.unreadableCandidates++; info.readFailures++; return; }
                if (data.length - at >= size && Types.valueEquals(data, at, needle, 0, filterType)) { nextResults.add(address); nextBits.add(oldBits); }
            });
            requireAttached(); results = nextResults; prevBits = nextBits;
            scanInfo = info; JSONObject output = new JSONObject(); output.put("count", nextResults.size()); return scanInfo.put(output);
        }
    }

    private JSONObject unknownToExact(byte[] needle, String type) throws Exception {
        // Preserve byte alignment already used by the unknown snapshots.
        return filterRegions(null, type, needle);
    }

    @Override public JSONObject filterChange(String filterName) throws Exception {
        synchronized (lock) {
            // Only these four filter names are accepted.
            requireAttached(); if (!filterName.equals("changed") && !filterName.equals("unchanged") && !filterName.equals("increased") && !filterName.equals("decreased")) throw new Types.EngineException("未知过滤: " + filterName);
            // With results null, the filter compares the snapshots taken by searchUnknown.
            String type = lastType; int size = Types.SIZE.get(type); if (results == null) return filterUnknown(filterName, type);
            if (results.isEmpty()) throw new Types.EngineException("当前没有结果,请先搜索");
            if (results instanceof BitmapResults) return filterRegions(filterName, type, null);
            // oldData is reused for every entry; only its first type-size bytes are compared.
            List<Long> nextResults = new ArrayList<>(); List<Long> nextBits = new ArrayList<>(); byte[] oldData = new byte[8]; ScanInfo info = scanInfo.copy();
            readResults(0, results.size(), size, (index, address, data, at) -> {
                if (data.length - at < size) { info.unreadableCandidates++; info.readFailures++; return; }
                // Reverses bits(): byte i takes bits 8i to 8i+7, so 0x0201 gives 0x01, 0x02 and
                // then zeros.
                long oldBits = prevBits.get(index); for (int i = 0; i < 8; i++) oldData[i] = (byte) (oldBits >>> (8 * i));
                // Survivors store their current value, so the next filter compares against this
                // reading.
                if (match(filterName, data, at, oldData, 0, type)) { nextResults.add(address); nextBits.add(bits(data, at, size)); }
            });
            requireAttached(); results = nextResults; prevBits = nextBits;
            scanInfo = info; JSONObject output = new JSONObject(); output.put("count", nextResults.size()); return scanInfo.put(output);
        }
    }

    private JSONObject filterUnknown(String filterName, String type) throws Exception { return filterRegions(filterName, type, null); }

    /**
     * Re-reads each region whole and tests each candidate slot, against needle when one is given
     * and otherwise against the old snapshot bytes with the named filter. Regions with any hit
     * keep the fresh bytes as their new snapshot, so the next change filter compares with this
     * reading.
     */
    private JSONObject filterRegions(String filterName, String type, byte[] needle) throws Exception {
        // Works on the bitmap's regions when results is a BitmapResults, and otherwise on the
        // unknown-search snapshots.
        int size = Types.SIZE.get(type); List<Region> oldRegions = results instanceof BitmapResults ? ((BitmapResults) results).regions : unknownRegions;
        List<Region> nextRegions = new ArrayList<>(); ScanInfo info = scanInfo.copy();
        for (Region oldRegion : oldRegions) {
            byte[] current = readMem(oldRegion.start, oldRegion.size); if (current.length < oldRegion.size) info.readFailures++;
            // Slots come from the old region size; slots past a short re-read count as unreadable.
            BitSet nextBitset = new BitSet(); int slots = Math.max(0, (oldRegion.size - size) / oldRegion.step + 1);
            // With candidates null every slot is checked in turn; otherwise only set bits below
            // slots are visited.
            for (int i = oldRegion.candidates == null ? 0 : oldRegion.candidates.nextSetBit(0); i >= 0 && i < slots; i = oldRegion.candidates == null ? i + 1 : oldRegion.candidates.nextSetBit(i + 1)) {
                int offset = i * oldRegion.step;
                if (offset + size > current.length) { info.unreadableCandidates++; continue; }
                boolean hit = needle != null ? Types.valueEquals(current, offset, needle, 0, type)
                    : match(filterName, current, offset, oldRegion.snapshot, offset, type);
                if (hit) nextBitset.set(i);
            }
            // Regions left with no candidates are dropped.
            if (!nextBitset.isEmpty()) {
                Region next = new Region(); next.start = oldRegion.start; next.size = current.length; next.step = oldRegion.step;
                next.snapshot = current; next.candidates = nextBitset; nextRegions.add(next);
            }
        }
        // The unknown snapshots are cleared because their survivors now live in results.
        requireAttached(); installBitmap(nextRegions, size); unknownRegions.clear(); scanInfo = info;
        return scanInfo.put(new JSONObject().put("count", results.size()).put("candidate_storage", results instanceof BitmapResults ? "bitmap" : "list"));
    }

    /**
     * Above MAX_RESULTS candidates the regions stay as bitmaps whose snapshots hold the old
     * values; otherwise each candidate becomes an address with its old value packed into prevBits.
     * Example: 250,000 candidates stay a bitmap, 1,000 become a list.
     */
    private void installBitmap(List<Region> regions, int size) {
        BitmapResults bitmap = new BitmapResults(regions);
        if (bitmap.size() > MAX_RESULTS) { results = bitmap; prevBits = new ArrayList<>(); return; }
        List<Long> addresses = new ArrayList<>(bitmap.size()), bits = new ArrayList<>(bitmap.size());
        for (Region region : bitmap.regions) for (int index = region.candidates.nextSetBit(0); index >= 0; index = region.candidates.nextSetBit(index + 1)) {
            int offset = index * region.step; addresses.add(region.start + offset); bits.add(bits(region.snapshot, offset, size));
        }
        results = addresses; prevBits = bits;
    }

    /**
     * Read-only List view of candidate addresses spread over region bitsets, in region order then
     * slot order, without storing one Long per address.
     */
    private static class BitmapResults extends AbstractList<Long> {
        final List<Region> regions = new ArrayList<>(); final int count;
        BitmapResults(List<Region> source) {
            // Indexing each region sets count and ranks, and empty regions are left out so the
            // iterator and get never land in one.
            int total = 0; for (Region region : source) { region.index(); if (region.count != 0) { regions.add(region); total += region.count; } } count = total;
        }
        @Override public int size() { return count; }
        @Override public Iterator<Long> iterator() {
            return new Iterator<Long>() {
                // slot is the last slot returned from regions.get(regionIndex); emitted counts
                // addresses handed out.
                int regionIndex, slot = -1, emitted;
                @Override public boolean hasNext() { return emitted < count; }
                @Override public Long next() {
                    if (!hasNext()) throw new NoSuchElementException(); Region region = regions.get(regionIndex); slot = region.candidates.nextSetBit(slot + 1);
                    // When the current region has no more set bits, moves to the next one; hasNext
                    // guarantees one remains.
                    while (slot < 0) { region = regions.get(++regionIndex); slot = region.candidates.nextSetBit(0); }
                    emitted++; return region.start + (long) slot * region.step;
                }
            };
        }
        /**
         * Each call walks the regions subtracting counts, then uses select inside the region that
         * holds the index.
         */
        @Override public Long get(int index) {
            if (index < 0 || index >= count) throw new IndexOutOfBoundsException();
            for (Region region : regions) {
                if (index < region.count) return region.start + (long) region.select(index) * region.step;
                index -= region.count;
            }
            throw new IndexOutOfBoundsException();
        }
    }

    @Override public JSONObject removeResults(List<String> addressStrings) throws Exception {
        synchronized (lock) {
            // When results is null, unknown snapshots are left untouched.
            if (results != null) {
                // All addresses are parsed before any change, so one bad address leaves results as
                // they were.
                HashSet<Long> remove = new HashSet<>(); for (String text : addressStrings) remove.add(Types.parseAddress(text));
                if (results instanceof BitmapResults) {
                    List<Region> next = new ArrayList<>();
                    for (Region source : ((BitmapResults) results).regions) {
                        // Each region is copied with a cloned bitset so the current BitmapResults
                        // is not altered; snapshots are shared.
                        Region copy = new Region(); copy.start = source.start; copy.size = source.size; copy.step = source.step; copy.snapshot = source.snapshot; copy.candidates = (BitSet) source.candidates.clone();
                        // An address clears a slot only if it lies inside the region at a multiple
                        // of step from its start. Example: start 0x1000, step 4, address 0x1008
                        // clears slot 2.
                        for (long address : remove) { long delta = address - source.start; if (delta >= 0 && delta < source.size && delta % source.step == 0) copy.candidates.clear((int) (delta / source.step)); }
                        next.add(copy);
                    }
                    // installBitmap may turn the shrunken bitmap into an address list once it
                    // holds at most MAX_RESULTS.
                    installBitmap(next, Types.SIZE.get(lastType)); return new JSONObject().put("ok", true);
                }
                List<Long> nextResults = new ArrayList<>(), nextBits = new ArrayList<>();
                // prevBits is filtered index for index with results so the two lists stay
                // parallel.
                for (int i = 0; i < results.size(); i++) if (!remove.contains(results.get(i))) { nextResults.add(results.get(i)); nextBits.add(prevBits.get(i)); }
                results = nextResults; prevBits = nextBits;
            }
            return new JSONObject().put("ok", true);
        }
    }
    /**
     * Attachment, lastType and frozen addresses are kept.
     */
    @Override public JSONObject clearResults() { synchronized (lock) { results = null; prevBits = new ArrayList<>(); unknownRegions.clear(); scanInfo = new ScanInfo(); return new JSONObject().put("ok", true); } }

    @Override public JSONObject listResults(int offset, int limit) throws Exception {
        synchronized (lock) {
            if (offset < 0 || limit < 0 || limit > 1000) throw new Types.EngineException("结果分页要求 offset>=0，limit 在 0..1000 内");
            JSONArray items = new JSONArray(); JSONObject output = new JSONObject();
            // The end is computed in long so offset plus limit cannot overflow, and an offset past
            // the end gives an empty page; with 50 results, offset 40 and limit 20 list rows 40 to
            // 49. Rows whose bytes could not be read are formatted with null data.
            if (results != null) { requireAttached(); int size = Types.SIZE.get(lastType); readResults(Math.min(offset, results.size()), (int) Math.min(results.size(), (long) offset + limit), size, (index, address, data, at) -> items.put(Types.formatRow(address, lastType, data.length - at >= size ? Arrays.copyOfRange(data, at, at + size) : null))); output.put("total", results.size()); requireAttached(); }
            else output.put("total", 0); output.put("items", items); output.put("type", lastType); return scanInfo.put(output);
        }
    }

    /**
     * An unknown filter name matches nothing.
     */
    private static boolean match(String name, byte[] current, int offset, byte[] old, int oldOffset, String type) {
        switch (name) {
            case "changed": return Types.notEquals(current, offset, old, oldOffset, type);
            case "unchanged": return Types.valueEquals(current, offset, old, oldOffset, type);
            case "increased": return Types.greaterThan(current, offset, old, oldOffset, type);
            case "decreased": return Types.lessThan(current, offset, old, oldOffset, type);
            default: return false;
        }
    }
    /**
     * Packs length bytes little-endian into a long: bytes 0x01, 0x02 give 0x0201.
     */
    private static long bits(byte[] bytes, int offset, int length) { long result = 0; for (int i = length - 1; i >= 0; i--) result = result << 8 | (bytes[offset + i] & 0xFF); return result; }

    @Override public JSONObject readValue(String addressText, String type) throws Exception {
        synchronized (lock) {
            requireAttached(); Types.check(type); long address = Types.parseAddress(addressText); int size = Types.SIZE.get(type);
            byte[] data = readMem(address, size); if (data.length < size) throw new Types.EngineException("地址 " + address + " 不可读"); return Types.formatRow(address, type, data);
        }
    }
    @Override public JSONObject writeValue(String addressText, String value, String type) throws Exception {
        synchronized (lock) {
            requireAttached(); Types.check(type); long address = Types.parseAddress(addressText);
            if (!writeMem(address, Types.pack(type, value))) throw new Types.EngineException("写入 " + address + " 失败(地址不可写?)");
            // Unfreezing the address stops the freeze thread from overwriting the value just
            // written.
            frozen.remove(address); return new JSONObject().put("ok", true).put("address", String.format("%016X", address)).put("value", value);
        }
    }
    @Override public JSONObject editAll(String value) throws Exception {
        synchronized (lock) {
            // Values are packed with lastType.
            requireAttached(); if (results == null || results.isEmpty()) throw new Types.EngineException("当前没有结果"); byte[] data = Types.pack(lastType, value); int written = 0;
            // For a BitmapResults this walks its iterator; each address is unfrozen whether or not
            // its write succeeded.
            for (long address : results) { if (writeMem(address, data)) written++; frozen.remove(address); }
            return new JSONObject().put("written", written).put("total", results.size()).put("value", value);
        }
    }
    @Override public JSONObject freeze(List<String> addressTexts, String value, String type) throws Exception {
        synchronized (lock) {
            requireAttached(); if (type == null || type.isEmpty()) type = lastType; Types.check(type); int count = 0;
            for (String addressText : addressTexts) {
                long address = Types.parseAddress(addressText); Frozen state = new Frozen(); state.type = type; int size = Types.SIZE.get(type);
                // With a value given, data is the packed value and value its decimal parse;
                // without one, the current bytes are frozen and unreadable addresses are skipped
                // without error.
                if (value != null && !value.isEmpty()) { state.data = Types.pack(type, value); state.value = Double.parseDouble(value); }
                else { byte[] data = readMem(address, size); if (data.length < size) continue; state.data = Arrays.copyOf(data, size); state.value = Types.FLOAT.get(type) ? Types.unpackFloat(state.data, 0, type) : Types.formatRow(address, type, state.data).getDouble("dec"); }
                // Re-freezing an address replaces its entry while LinkedHashMap keeps its first
                // position.
                frozen.put(address, state); count++;
            }
            // A new thread is started only when none is alive.
            startFreezeThread(); return new JSONObject().put("frozen", count).put("total", frozen.size());
        }
    }
    @Override public JSONObject unfreeze(List<String> addressTexts) {
        synchronized (lock) {
            int stopped;
            // A null or empty list unfreezes everything; unparsable addresses are ignored.
            if (addressTexts == null || addressTexts.isEmpty()) { stopped = frozen.size(); frozen.clear(); }
            else { stopped = 0; for (String addressText : addressTexts) try { if (frozen.remove(Types.parseAddress(addressText)) != null) stopped++; } catch (Exception ignored) {} }
            return new JSONObject().put("unfrozen", stopped).put("total", frozen.size());
        }
    }
    @Override public JSONArray listFrozen() {
        synchronized (lock) { JSONArray array = new JSONArray(); for (Map.Entry<Long, Frozen> entry : frozen.entrySet()) { JSONObject item = new JSONObject().put("address", String.format("%016X", entry.getKey())).put("value", entry.getValue().value).put("type", entry.getValue().type); array.put(item); } return array; }
    }
    private void startFreezeThread() {
        if (freezeThread != null && freezeThread.isAlive()) return;
        // An interrupt from close ends the loop, while other exceptions are swallowed so freezing
        // goes on; as a daemon thread it does not keep the JVM running.
        freezeThread = new Thread(() -> {
            while (true) {
                try {
                    // Each pass, every 250 ms, rewrites all frozen values while holding lock.
                    Thread.sleep(250);
                    synchronized (lock) {
                        // continue releases the lock and waits for the next tick.
                        if (frozen.isEmpty() || pid == 0) continue;
                        // If the process has gone, requireAttached clears all state and throws;
                        // the loop catches it and keeps waiting.
                        requireAttached();
                        List<Long> stale = new ArrayList<>();
                        // Failed writes are collected and removed after the loop, since the map
                        // cannot be changed while it is being iterated.
                        for (Map.Entry<Long, Frozen> entry : frozen.entrySet()) try { if (!writeMem(entry.getKey(), entry.getValue().data)) stale.add(entry.getKey()); } catch (Exception ignored) { stale.add(entry.getKey()); }
                        for (long address : stale) frozen.remove(address);
                    }
                } catch (InterruptedException ignored) { break; } catch (Exception ignored) {}
            }
        }, "autogg-freeze"); freezeThread.setDaemon(true); freezeThread.start();
    }
    @Override public String lastType() { synchronized (lock) { return lastType; } }
    @Override public void close() throws Exception {
        synchronized (lock) {
            // Repeated calls do nothing, and interrupting the freeze thread ends its loop.
            if (closed) return; closed = true; if (freezeThread != null) freezeThread.interrupt(); pid = 0; name = ""; frozen.clear(); resetState();
            // Always stop the root shell, even if closing the backend fails.
            try { if (memory != null) memory.close(); } finally { su.kill(); }
        }
    }
}
