/*
 * Exposes memory figures through static getters from three sources: a cached Debug.MemoryInfo
 * snapshot, fresh ActivityManager system memory queries, and live Runtime and native heap values.
 * The Debug-based getters read only the snapshot taken by the last UpdateMemoryInfo call and
 * return -1 until it has run once. The other getters query on every call.
 */
package com.cymeza.runtime_profiler;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public class RuntimeProfiler {
    /**
     * Replaces the snapshot on each call; without a call beforehand, the Debug getters return
     * figures from the previous snapshot, in kilobytes.
     */
    public static void UpdateMemoryInfo() {
        _lastLowLevelMemoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(_lastLowLevelMemoryInfo);
    }

    /**
     * -1 marks that no snapshot exists yet, which keeps it apart from a real zero reading.
     */
    public static long GetDalvikPssKb() {
        return (_lastLowLevelMemoryInfo == null) ? -1 : _lastLowLevelMemoryInfo.dalvikPss;
    }

    public static long GetDalvikPrivateDirtyKb() {
        return (_lastLowLevelMemoryInfo == null) ? -1 : _lastLowLevelMemoryInfo.dalvikPrivateDirty;
    }

    public static long GetDalvikSharedDirtyKb() {
        return (_lastLowLevelMemoryInfo == null) ? -1 : _lastLowLevelMemoryInfo.dalvikSharedDirty;
    }

    public static long GetNativePssKb() {
        return (_lastLowLevelMemoryInfo == null) ? -1 : _lastLowLevelMemoryInfo.nativePss;
    }

    public static long GetNativePrivateDirtyKb() {
        return (_lastLowLevelMemoryInfo == null) ? -1 : _lastLowLevelMemoryInfo.nativePrivateDirty;
    }

    public static long GetNativeSharedDirtyKb() {
        return (_lastLowLevelMemoryInfo == null) ? -1 : _lastLowLevelMemoryInfo.nativeSharedDirty;
    }

    public static long GetOtherPssKb() {
        return (_lastLowLevelMemoryInfo == null) ? -1 : _lastLowLevelMemoryInfo.otherPss;
    }

    public static long GetOtherPrivateDirtyKb() {
        return (_lastLowLevelMemoryInfo == null) ? -1 : _lastLowLevelMemoryInfo.otherPrivateDirty;
    }

    public static long GetOtherSharedDirtyKb() {
        return (_lastLowLevelMemoryInfo == null) ? -1 : _lastLowLevelMemoryInfo.otherSharedDirty;
    }

    /**
     * Shared by all nine Debug getters; only UpdateMemoryInfo writes it, with no synchronization.
     */
    private static Debug.MemoryInfo _lastLowLevelMemoryInfo = null;

    /**
     * Each device getter runs its own ActivityManager query, so reading total, available and
     * threshold takes three queries from different moments; values are in bytes, and -1 means the
     * activity service was unavailable.
     */
    public static long GetDeviceTotalMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = GetMemoryInfo(context);
        return (memoryInfo != null) ? memoryInfo.totalMem : -1;
    }

    public static long GetDeviceAvailableMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = GetMemoryInfo(context);
        return (memoryInfo != null) ? memoryInfo.availMem : -1;
    }

    public static long GetDeviceThresholdMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = GetMemoryInfo(context);
        return (memoryInfo != null) ? memoryInfo.threshold : -1;
    }

    /**
     * Returns false when the memory service is unavailable, so callers cannot tell that case from
     * memory that is not low.
     */
    public static boolean IsDeviceMemoryLow(Context context) {
        ActivityManager.MemoryInfo memoryInfo = GetMemoryInfo(context);
        return (memoryInfo != null) ? memoryInfo.lowMemory : false;
    }

    /**
     * Returns null when getSystemService yields no ActivityManager; the public getters map that to
     * -1 or false.
     */
    private static ActivityManager.MemoryInfo GetMemoryInfo(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            return memoryInfo;
        }
        return null;
    }

    /**
     * In bytes: totalMemory is the heap currently reserved, freeMemory the unused part of it, and
     * maxMemory the limit the heap may grow to.
     */
    public static long GetJVMTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public static long GetJVMAvailableMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public static long GetJVMMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Native heap sizes in bytes, read live from Debug on each call.
     */
    public static long GetNativeTotalMemory() {
        return Debug.getNativeHeapSize();
    }

    public static long GetNativeAvailableMemory() {
        return Debug.getNativeHeapFreeSize();
    }

    public static long GetNativeAllocatedMemory() {
        return Debug.getNativeHeapAllocatedSize();
    }
}
