/*
 * Holds a process-wide, synchronized map from profiler server address to that server's last
 * reported ProfilerState. It is used to read the local server's state and to test whether every
 * known server is in one state.
 */
package com.dornemex.qingprofile.common;

import com.dornemex.qingprofile.ProfilerManager;

import java.util.HashMap;
import java.util.Map;

public class GlobalProfilerSeverStates
{
    private static Map<String, ProfilerState> allProfilerStates = new HashMap<>();

    public synchronized static void updateStates(String profilerServer, ProfilerState state) {
        allProfilerStates.put(profilerServer, state);
    }

    public synchronized static ProfilerState getLocalState() {
        return allProfilerStates.get(ProfilerManager.getLocalProfilerAddress());
    }

    public static synchronized boolean isAllSameState(ProfilerState compareState)
    {
        int count = 0;
        for (ProfilerState state : allProfilerStates.values()) {
            if (state == compareState) {
                count ++;
            }
        }
        // Returns true for an empty map, because a count of zero equals a size of zero. States are
        // compared with ==.
        return count == allProfilerStates.size();
    }
}
