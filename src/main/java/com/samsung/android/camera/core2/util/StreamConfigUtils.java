package com.samsung.android.camera.core2.util;

import android.util.Size;

import com.samsung.android.camera.core2.CamCapabilityContainer;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StreamConfigUtils {
    /**
     * Picks first over fit config from sourceStreamConfigList
     *
     * @param sourceStreamConfigList sourceStreamConfigList
     * @param baseSize               baseSize
     * @return first over fit config in sourceStreamConfigList
     */
    public static CamCapabilityContainer.RawStreamConfig getFirstOverFitRawStreamConfig
    (
            List<CamCapabilityContainer.RawStreamConfig> sourceStreamConfigList,
            Size baseSize) {
        // Returns the first match in list order, not the smallest. For a 1920x1080 base, 1920x1440
        // matches but 4000x1000 does not. Returns null if nothing matches.
        return sourceStreamConfigList.stream()
                .filter(x -> {
                    int width = x.getSize().getWidth();
                    int height = x.getSize().getHeight();

                    return width >= baseSize.getWidth() && height >= baseSize.getHeight();
                })
                .findFirst().orElse(null);
    }

    /**
     * Gets a list of distinct RawStreamConfig Object from candidate list
     *
     * @param rawStreamConfigCandidateList candidate list
     * @return Distinct list
     */
    public static List<CamCapabilityContainer.RawStreamConfig> getDistinctRawStreamConfigs
            (List<CamCapabilityContainer.RawStreamConfig> rawStreamConfigCandidateList) {

        if (rawStreamConfigCandidateList.isEmpty()) {
            return Collections.emptyList();
        }
        // The first element is always kept and stays at the front of the result.
        CamCapabilityContainer.RawStreamConfig firstStreamConfig = rawStreamConfigCandidateList.get(0);

        // filter out rawStreamConfig which have the same size as the first one
        Stream<CamCapabilityContainer.RawStreamConfig> filteredRawStreamConfigCandidateStream = rawStreamConfigCandidateList
                .stream().distinct()
                .filter((x) -> !Objects.equals(firstStreamConfig.getSize(), x
                        .getSize()));

        return Stream.concat(Stream.of(firstStreamConfig),
                filteredRawStreamConfigCandidateStream).collect(Collectors.toList());
    }

}
