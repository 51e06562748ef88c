/*
 * Extends a movement suggestion with the untyped vpnResults list; the constructor takes each field
 * from the given suggestion.
 */
package co.miveza.mgcsc.entities;

import java.util.List;

public class MovementSuggestionDebug extends MovementSuggestion {
    public List vpnResults;

    public MovementSuggestionDebug(MovementSuggestion ms) {
        status = ms.status;
        zoomRatio = ms.zoomRatio;
        moveX = ms.moveX;
        moveY = ms.moveY;
        angle = ms.angle;
        shutterTimer = ms.shutterTimer;
        // Unlike MovementSuggestion.copy, the display item is shared rather than duplicated, so
        // changes show in both objects.
        suggestionItem = ms.suggestionItem;
        benchmarkMap = ms.benchmarkMap;
        suggestionMode = ms.suggestionMode;
        smartCropRects = ms.smartCropRects;
    }
}
